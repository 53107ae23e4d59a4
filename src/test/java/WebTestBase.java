/*
 * Runs the web application against the working directory as its home, for tests that set up files
 * and then drive pages over HTTP. The first startJetty call writes an index page and the default
 * two-account password file, then starts Jetty on a free port and keeps the server and base URL in
 * static fields that every later test class reuses. Tests write input files with write, read
 * output with read, and play the VC with vc and received. Browser carries one session cookie
 * across its requests, and admin and user log in with the default accounts.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Test harness: one embedded Jetty for the whole run, serving the real web.xml at /examples,
 * with the working directory (surefire workingDirectory) as the home the servlets read.
 */
public abstract class WebTestBase {
	/**
	 * Static, so one server serves every test class run in the same JVM.
	 */
	static Server server;
	static String base;

	@BeforeClass
	public static void startJetty() throws Exception {
		if (server != null) return;
		// Without a basedir property, the project root is taken as two folders above the working
		// directory.
		String basedir = System.getProperty("basedir", new File("../..").getAbsolutePath());
		write("webapps/examples/index.htm", "<html><body>index</body></html>");
		write("Sys/Config/.pwd", "admin;adminpw;9;", "user;userpw;5;");
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		server = new Server(0);
		WebAppContext context = new WebAppContext();
		context.setContextPath("/examples");
		context.setDescriptor(basedir + "/src/main/webapp/WEB-INF/web.xml");
		context.setResourceBase(basedir + "/src/main/webapp");
		// With parent loader priority, classes on the test classpath are loaded before the web
		// application's own.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/examples/";
	}

	/** Writes a file under the home, creating its folders. */
	static File write(String path, String... lines) throws Exception {
		File file = new File(path);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		// One line separator follows each line and an existing file is replaced; with no lines the
		// file ends up empty.
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
		return file;
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
	}

	/** The reading files' time format, seconds from now. */
	static String time(int secondsFromNow) {
		// The 1000L keeps the millisecond product in long arithmetic; -5 gives a time five seconds
		// ago.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() + secondsFromNow * 1000L));
	}

	/** Plays the VC for one connection: records the line it gets and answers reply. */
	static CompletableFuture<String> vc(int port, String reply) throws Exception {
		// The socket binds here in the caller's thread, and reusing the address lets a later test
		// bind the same fixed port right after an earlier one closed it.
		ServerSocket serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new java.net.InetSocketAddress("127.0.0.1", port));
		// If nothing connects within 20 seconds, accept fails and the future yields "no
		// connection: ..." text, so the assertion fails instead of hanging.
		serverSocket.setSoTimeout(20000);
		return CompletableFuture.supplyAsync(() -> {
			try (ServerSocket s = serverSocket; Socket socket = s.accept()) {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				int c;
				while ((c = in.read()) != -1 && c != '\n') line.write(c);
				OutputStream out = socket.getOutputStream();
				out.write((reply + "\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// trim drops a carriage return or spaces around the received line.
				return line.toString("ISO-8859-1").trim();
			} catch (Exception e) {
				return "no connection: " + e;
			}
		});
	}

	static String received(CompletableFuture<String> line) throws Exception {
		return line.get(30, TimeUnit.SECONDS);
	}

	/** A browser with its session cookie; redirects are not followed. */
	static class Browser {
		/**
		 * Holds only the name=value part of the last Set-Cookie, sent back on every later request.
		 */
		String cookie;
		int status;
		String location;

		String get(String path) throws Exception {
			return send("GET", path, null);
		}

		/** POSTs name, value, name, value ... as a form. */
		String post(String path, String... form) throws Exception {
			StringBuilder body = new StringBuilder();
			// Pairs are taken two at a time; a trailing name without a value is dropped.
			for (int i = 0; i + 1 < form.length; i += 2) {
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			return send("POST", path, body.toString());
		}

		String send(String method, String path, String body) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
			// Redirects are not followed, so status and location describe the page's own response.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod(method);
			connection.setReadTimeout(30000);
			if (cookie != null) connection.setRequestProperty("Cookie", cookie);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			}
			status = connection.getResponseCode();
			location = connection.getHeaderField("Location");
			String setCookie = connection.getHeaderField("Set-Cookie");
			if (setCookie != null) cookie = setCookie.split(";")[0];
			// The error stream is read for 4xx and 5xx responses and may be null, in which case
			// the result is an empty string.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
				in.close();
			}
			return bytes.toString("UTF-8");
		}

		/** Opens a session and logs in; returns the browser. */
		Browser login(String user, String password) throws Exception {
			get("login");
			// The GET before this gives the browser a session cookie, which this POST carries so
			// the login is tied to that session.
			post("login", "login", user, "pwd", password, "url", "index.htm");
			return this;
		}
	}

	/**
	 * The admin and user passwords match the default .pwd lines, rights 9 and 5.
	 */
	static Browser admin() throws Exception {
		return new Browser().login("admin", "adminpw");
	}

	static Browser user() throws Exception {
		return new Browser().login("user", "userpw");
	}
}
