/*
 * A stand-in for the Virtual Coordinator (VC), the gateway program that talks to the transmitters.
 * It is not the VC: it only lets the web pages run against the sample home (stubs/home).
 * Run from the home folder: java ../../stubs/VirtualCoordinator.java (run.sh does this).
 *
 * - Writes Sys/Data/uptime.dat with its start time.
 * - Answers one line per connection on 127.0.0.1 at <ticketServerPort> of Sys/Config/config.xml
 *   (default 50001): "STOP;" and "STOPRESTART;..." with "OK", "COMMANDSTART;<mac>" with
 *   "COMMANDSTART;<mac>;1" for a transmitter in Sys/Config/transmitterList.txt (else "ERROR"),
 *   "DEVICESTATUS;<mac>;<n>" with "DEVICESTATUS;<mac>;1". It logs each line it gets.
 * - Every cycle, each listed transmitter reports again: its latest reading is appended with the
 *   current time to Sys/Data/<mac12>_reading.csv, and _latestreading.csv and the time in _diag.csv
 *   are rewritten. A waiting Sys/Config/<mac12>_command.txt is applied: its key=value; pairs are
 *   merged into Sys/Data/<mac12>_status.csv with a new Date=, then the command file is deleted.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VirtualCoordinator {
	private static final int CYCLE_SECONDS = 10;
	private static final String CONFIG = "Sys/Config/";
	private static final String DATA = "Sys/Data/";

	public static void main(String[] args) throws Exception {
		int port = 50001;
		File config = new File(CONFIG + "config.xml");
		if (config.exists()) {
			Matcher m = Pattern.compile("<ticketServerPort>\\s*(\\d+)\\s*</ticketServerPort>").matcher(read(config));
			if (m.find())
				port = Integer.parseInt(m.group(1));
		}
		new File(DATA).mkdirs();
		write(new File(DATA + "uptime.dat"), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + "\n");

		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("VC stand-in: listening on 127.0.0.1:" + port);
		Thread cycle = new Thread(() -> {
			while (true) {
				try {
					for (String mac : transmitters())
						report(mac.replace(":", ""));
					Thread.sleep(CYCLE_SECONDS * 1000L);
				} catch (Exception e) {
					System.out.println("VC stand-in: cycle " + e);
				}
			}
		});
		cycle.setDaemon(true);
		cycle.start();
		while (true) {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String line = in.readLine();
				System.out.println("VC stand-in: got " + line);
				new PrintWriter(s.getOutputStream(), true).println(answer(line == null ? "" : line.trim()));
			} catch (IOException e) {
				System.out.println("VC stand-in: " + e);
			}
		}
	}

	/** The reply to one protocol line. */
	static String answer(String line) throws IOException {
		String[] f = line.split(";", -1);
		if (f[0].equals("STOP") || f[0].equals("STOPRESTART"))
			return "OK";
		if (f[0].equals("COMMANDSTART") && f.length > 1 && transmitters().contains(f[1]))
			return "COMMANDSTART;" + f[1] + ";1";
		if (f[0].equals("DEVICESTATUS") && f.length > 2)
			return "DEVICESTATUS;" + f[1] + ";1";
		return "ERROR";
	}

	/** The MACs (with colons) in Sys/Config/transmitterList.txt. */
	static List<String> transmitters() throws IOException {
		List<String> macs = new ArrayList<String>();
		File list = new File(CONFIG + "transmitterList.txt");
		if (list.exists())
			for (String line : Files.readAllLines(list.toPath()))
				if (!line.split(";")[0].equals(""))
					macs.add(line.split(";")[0]);
		return macs;
	}

	/** One transmitter reports again and takes its waiting settings. */
	static void report(String mac) throws IOException {
		String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ").format(new Date());
		File latest = new File(DATA + mac + "_latestreading.csv");
		if (latest.exists()) {
			String last = lastLine(latest);
			if (last.indexOf(',') > 0) {
				String reading = now + last.substring(last.indexOf(',')) + "\n";
				try (FileWriter w = new FileWriter(DATA + mac + "_reading.csv", true)) {
					w.write(reading);
				}
				write(latest, reading);
			}
		}
		File diag = new File(DATA + mac + "_diag.csv");
		if (diag.exists()) {
			String last = lastLine(diag);
			if (last.indexOf(',') > 0)
				write(diag, now + last.substring(last.indexOf(',')) + "\n");
		}
		File command = new File(CONFIG + mac + "_command.txt");
		// a command file younger than a second may still be being written: it waits for the next cycle
		if (command.exists() && command.lastModified() < System.currentTimeMillis() - 1000) {
			File status = new File(DATA + mac + "_status.csv");
			Map<String, String> settings = new LinkedHashMap<String, String>();
			if (status.exists())
				for (String line : Files.readAllLines(status.toPath()))
					if (line.indexOf('=') > 0)
						settings.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			settings.put("Date", new SimpleDateFormat("yyyy/MM/dd HH-mm-ss ").format(new Date()));
			for (String pair : read(command).split("[;\r\n]+"))
				if (pair.indexOf('=') > 0)
					settings.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> e : settings.entrySet())
				text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			write(status, text.toString());
			command.delete();
			System.out.println("VC stand-in: applied settings of " + mac);
		}
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	static String lastLine(File f) throws IOException {
		String last = "";
		for (String line : Files.readAllLines(f.toPath()))
			if (!line.trim().equals(""))
				last = line;
		return last;
	}

	/** Writes a whole file at once (a temporary file moved over it), so readers never see it half written. */
	static void write(File f, String text) throws IOException {
		File tmp = new File(f.getPath() + ".tmp");
		Files.write(tmp.toPath(), text.getBytes());
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
