/*
 * Lists diagnostic readings for transmitters in one group, a page at a time, as comma-separated
 * lines inside an html body, but only after a login check passes. doGet checks login and hands off
 * to doPost, which checks again, reads the start, count and group parameters and calls
 * checkPlatform. doPost then loads the transmitter list and, for each transmitter whose group
 * matches, has the inner Transmitter read its config, diag and status files. The path fields set
 * by checkPlatform are shared between the servlet and every Transmitter, so checkPlatform must run
 * before any file is read.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiagServlet extends HttpServlet {

	// this file is used to check the platform status
	private final String LINUX_TESTFILE = "webapps/examples/index.htm";
	/**
	 * Whichever of these two test files exists decides whether later paths use backslashes or
	 * forward slashes.
	 */
	private final String WIN_TESTFILE = "webapps\\examples\\index.htm";

	private final int LINUXPLATFORM = 1;
	private final int WINPLATFORM = 0;

	// platform is only used in the file I/O operations and is re-detected
	// on each request.
	int platform;
	// platform constants
	private final int LINUX_PLATFORM = 1;
	private final int WIN_PLATFORM = 0;

	// file paths
	private String sysConfigPath;
	/**
	 * Set on every request by checkPlatform; _diag.csv and _status.csv are read from here, and
	 * _sensorCfg.csv from sysConfigPath.
	 */
	private String sysDataPath;
	private String commandFilePath;

	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	private String transmittersListFile;

	/**
	 * Called by the server (via the service method) to allow a servlet to
	 * handle a GET request.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// Stays false when checkLogin throws, so a failed check also forwards to the login page.
		boolean loggedIn = false;
		try {
			// validate identity when page is loaded
			loggedIn = loginUtils.checkLogin(request, 9);
		} catch (Exception e) {
			System.out.println("DiagServlet: loginUtil doGet" + e);
		}
		if (!loggedIn) {
			RequestDispatcher dispatcher = request
					.getRequestDispatcher("login");
			dispatcher.forward(request, response);
			return;

		}

		// doPost runs the login check a second time before producing output.
		doPost(request, response);
	}

	/**
	 * Called by the server (via the service method) to allow a servlet to
	 * handle a POST request.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		boolean loggedIn = false;
		try {
			// validate identity when page is loaded
			loggedIn = loginUtils.checkLogin(request, 9);
		} catch (Exception e) {
			System.out.println("DiagServlet: loginUtil doGet" + e);
		}
		if (!loggedIn) {
			RequestDispatcher dispatcher = request
					.getRequestDispatcher("login");
			dispatcher.forward(request, response);
			return;
		}

		// read the field sent by the httpServletRequest
		request.getParameter("field");

		// request variable
		int startval = 0, countval = 0;
		String tmpString;
		char groupNumber;
		// set content type and other response header fields first
		PrintWriter out = response.getWriter(); // write in html string
		// Same pattern readAllInfo parses, so times are printed in the form they are read.
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");

		// then write the data of the response
		out.println("<html>");
		out.println("<body>");

		try {

			// Defaults are start 0, count 12 and group '0'; '0' is also the group a Transmitter
			// keeps when its config gives none.
			startval = 0;
			countval = 12;
			groupNumber = '0';

			// Empty or absent parameters keep the defaults; a non-numeric start or count makes
			// parseInt throw, which ends the request through the ServletException below.
			if (request.getParameter("start") != null
					&& !request.getParameter("start").equals(""))
				startval = Integer.parseInt(request.getParameter("start"));
			if (request.getParameter("count") != null
					&& !request.getParameter("count").equals(""))
				countval = Integer.parseInt(request.getParameter("count"));
			// Only the first character is compared, so group "12" selects group '1'.
			if (request.getParameter("group") != null
					&& !request.getParameter("group").equals(""))
				groupNumber = request.getParameter("group").charAt(0);

			// Must come before readTransmitterList, which opens transmittersListFile as set here.
			checkPlatform();

			// read transmitterList.txt
			LinkedList<Transmitter> transmitterList = new LinkedList<Transmitter>();

			readTransmitterList(transmitterList);

			// recordID counts group matches seen and recordNum counts lines printed. For example,
			// with start=2, count=3 and six matches A to F, A and B are skipped, C, D and E are
			// printed, and F is dropped because recordNum has reached 3.
			int recordID = 0;
			int recordNum = 0;

			for (int i = 0; i < transmitterList.size(); i++) {
				if (i < transmitterList.size()) {
					Transmitter tmpDev = transmitterList.get(i);

					if (tmpDev.readGroupInfo() && tmpDev.group == groupNumber) {
						if (recordID >= startval && recordNum < countval) {

							if (tmpDev.readAllInfo()) {
								// time
								tmpString = dateFormat
										.format(tmpDev.last_time);
								// "Lost" replaces the timestamp when the last reading is older
								// than the timeout computed in readAllInfo.
								if (!tmpDev.errMsg1.equals(""))
									tmpString = tmpDev.errMsg1;

								// period
								String tmpPeriod = Integer
										.toString(tmpDev.last_period);
								// Power-save mode 2 shows "Cont." in place of a numeric period.
								if (tmpDev.powersavemode == 2)
									tmpPeriod = "Cont.";

								// name is the label from the transmitter list, and mac has its
								// colons removed.
								out.println(tmpDev.name + "," + tmpString
										+ ",ACAdaptor " + tmpDev.last_ac
										+ ",Battery " + tmpDev.last_battery
										+ ",RSSI " + tmpDev.last_rssi
										+ ",SucRate " + tmpDev.last_successRate
										+ ",period " + tmpPeriod + ",mac "
										+ tmpDev.mac);
								recordNum++;
							}

						}
						// Incremented for every group match, even when readAllInfo fails, so start
						// offsets count matching devices rather than printed lines.
						recordID++;
					}
				}
			}
		} catch (Exception e) {
			// Opening html tags are already written by the time any exception here is rethrown.
			throw new ServletException(e);
		}

		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * The Windows test file is checked first, and Windows paths are also used when neither test
	 * file exists.
	 */
	private void checkPlatform() {
		try {
			// detect the platform from the test files
			boolean exists1 = (new File(WIN_TESTFILE)).exists();
			boolean exists0 = (new File(LINUX_TESTFILE)).exists();
			if (exists1)
				platform = WINPLATFORM;
			else if (exists0)
				platform = LINUXPLATFORM;
			else
				platform = WINPLATFORM; // unknown platform, no test file

			// re-assign path names based on the platform type
			if (platform == WINPLATFORM) {
				transmittersListFile = "Sys\\Config\\transmitterList.txt";
				sysDataPath = "Sys\\Data\\";
				sysConfigPath = "Sys\\Config\\";
				commandFilePath = "Sys\\Config\\";
			} else {
				transmittersListFile = "Sys/Config/transmitterList.txt";
				sysDataPath = "Sys/Data/";
				sysConfigPath = "Sys/Config/";
				commandFilePath = "Sys/Config/";
			}
		} catch (Exception e) {
		}
	}

	private boolean readTransmitterList(
			LinkedList<Transmitter> transmitterList) {
		try {
			// A missing list leaves transmitterList empty, so doPost prints an empty body.
			if (!(new File(this.transmittersListFile)).exists()) {
				return false;
			}

			int isDataRead = 0;
			int tmpRepeatTime = 0;

			// Rereads the file up to 10 times, 5 ms apart, for as long as it yields no lines at
			// all; isDataRead counts every line, including those skipped for an empty first field.
			while (isDataRead == 0 && tmpRepeatTime < 10) {
				BufferedReader readerList = new BufferedReader(new FileReader(
						this.transmittersListFile));
				String transmitterLine;
				while ((transmitterLine = readerList.readLine()) != null) {
					// Each line is "mac;label". For example, "00:11:22:33:44:55;Lab" gives a
					// Transmitter with mac "001122334455" and name "Lab".
					String[] transmitterInfo = transmitterLine.split(";");
					if (transmitterInfo.length > 0
							&& !transmitterInfo[0].equals("")) {
						String transmitterlabel = "";
						if (transmitterInfo.length > 1)
							transmitterlabel = transmitterInfo[1];

						// build the transmitter element and add to the list
						Transmitter tmpTrans = new Transmitter(
								transmitterInfo[0], transmitterlabel);
						// A line without ';' gets an empty label, and repeated MACs are added
						// again.
						transmitterList.add(tmpTrans);
					}
					isDataRead++;
				}
				readerList.close();
				// check if the records have been read successfully. If no,
				// delay 5ms
				if (isDataRead == 0) {
					Thread.sleep(5);
					tmpRepeatTime++;
				}
			}
			if (isDataRead == 0) {
				System.out.println("DiagServlet: fail to read transmitterList");
				return true;
			}

		} catch (Exception e) {
			System.out.println("DiagServlet: readtransmitterlist " + e);
			return false;
		}
		return true;
	}

	/**
	 * Holds one device's latest values; the constructor's zeros and empty strings remain wherever
	 * a file lacks a field.
	 */
	private class Transmitter {
		String mac;
		String macWithColon;
		String name;
		char group;

		// reading
		int last_ac;
		Double last_battery;
		int last_rssi;
		int last_successRate;
		int last_period;
		Date last_time;
		int powersavemode;
		String errMsg1;

		public Transmitter(String macI, String name) {
			String tmpMac = "";
			// The -1 limit keeps empty pieces, and joining every piece removes all colons.
			String[] tmpMac_split = macI.split(":", -1);
			for (int i = 0; i < tmpMac_split.length; i++) {
				tmpMac += tmpMac_split[i];
			}
			mac = tmpMac;
			// For "00:11:22:33:44:55" this gives "33:44:55". A first field shorter than 9
			// characters throws here, and readTransmitterList catches it and returns with the list
			// only partly filled.
			macWithColon = macI.substring(9);

			this.name = name;
			last_ac = 0;
			last_battery = 0.0;
			last_rssi = 0;
			last_successRate = 0;
			last_period = 0;
			last_time = null;
			powersavemode = 0;
			errMsg1 = "";
			group = '0';
		}

		/**
		 * Leaves group at '0' when the file is missing or has no adjGeneralGroup line, and returns
		 * true on every path, so the caller's filter rests on group alone.
		 */
		public boolean readGroupInfo() {
			String sensorCfgLine = "";
			BufferedReader readerList = null;
			try {
				if (!(new File(sysConfigPath + mac + "_sensorCfg.csv"))
						.exists()) {
					// no config file: keep the default group
					return true;
				}

				int isDataRead = 0;
				int tmpRepeatTime = 0;
				while (isDataRead == 0 && tmpRepeatTime < 10) {
					readerList = new BufferedReader(
							new FileReader(sysConfigPath + mac
									+ "_sensorCfg.csv"));
					while ((sensorCfgLine = readerList.readLine()) != null) {
						// "adjGeneralGroup=3" splits into ["adjGeneralGroup", "3"] and sets group
						// to '3'; an empty value makes charAt throw, which is caught below.
						String[] sensorCfgInfo = sensorCfgLine.split("[=,:;]",
								-1);
						if (sensorCfgInfo[0].equals("adjGeneralGroup")
								&& sensorCfgInfo[1] != null) {
							group = sensorCfgInfo[1].charAt(0);
							isDataRead++;
							break;
						}
						isDataRead++;
					}
					readerList.close();
					// check if the records have been read successfully. If no,
					// delay 5ms
					if (isDataRead == 0) {
						Thread.sleep(5);
						tmpRepeatTime++;
					}
				}
				if (isDataRead == 0) {
					System.out.println("DiagServlet: fail to read " + mac
							+ "_sensorCfg.csv");
				}
			} catch (Exception e) {
				System.out.println("readingRsp: readgroupinfo " + e);
				return true;
			} finally {
				// Closes the reader again after the in-loop close; closing an already closed
				// BufferedReader has no effect.
				try { if (readerList != null) readerList.close(); } catch (IOException e) {}
			}
			return true;
		}

		public boolean readAllInfo() {
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
			String lastReadingLine = "";
			BufferedReader readerList = null;
			try {
				// Without a diag file the device is not printed and recordNum does not advance.
				if (!(new File(sysDataPath + mac + "_diag.csv")).exists()) {
					return false;
				}

				// read latestReading get diag information
				int isDataRead = 0;
				int tmpRepeatTime = 0;
				while (isDataRead == 0 && tmpRepeatTime < 10) {
					readerList = new BufferedReader(
							new FileReader(sysDataPath + mac + "_diag.csv"));
					// Every line overwrites the fields, so the last line in the file decides the
					// values.
					while ((lastReadingLine = readerList.readLine()) != null) {
						String[] lastReadingInfo = lastReadingLine.split(",",
								-1);
						if (lastReadingInfo.length > 1) {
							// The first field is parsed as the reading time, and text left after
							// the pattern is ignored.
							last_time = dateFormat.parse(lastReadingInfo[0]);
						}

						for (int j = 1; j < lastReadingInfo.length; j++) {
							// "Battery 87.5%" splits into ["Battery", "87.5", ""]. "Battery %"
							// leaves an empty number, which is skipped so the earlier value is
							// kept. A field with a leading space starts with an empty term and
							// matches nothing.
							String[] tmpTerms = lastReadingInfo[j].split(
									"[ %]", -1);
							if (tmpTerms[0].equals("ACAdaptor")) {
								last_ac = Integer.parseInt(tmpTerms[1]);
							} else if (tmpTerms[0].equals("Battery")
									&& !tmpTerms[1].equals("")) {
								last_battery = Double.parseDouble(tmpTerms[1]);
							} else if (tmpTerms[0].equals("RSSI")) {
								last_rssi = Integer.parseInt(tmpTerms[1]);
							} else if (tmpTerms[0].equals("SucRate")) {
								last_successRate = Integer
										.parseInt(tmpTerms[1]);
							} else if (tmpTerms[0].equals("period")) {
								last_period = Integer.parseInt(tmpTerms[1]);
							}
						}
						isDataRead++;
					}
					readerList.close();
					// check if the records have been read successfully. If no,
					// delay 5ms
					if (isDataRead == 0) {
						Thread.sleep(5);
						tmpRepeatTime++;
					}
				}
				if (isDataRead == 0) {
					System.out.println("DiagServlet: fail to read " + mac
							+ "_diag.csv");
				}

				// read status get powersave mode
				lastReadingLine = "";
				// A missing status file returns false even though the diag values were already
				// read.
				if (!(new File(sysDataPath + mac + "_status.csv")).exists()) {
					return false;
				}
				isDataRead = 0;
				tmpRepeatTime = 0;
				while (isDataRead == 0 && tmpRepeatTime < 10) {
					readerList = new BufferedReader(
							new FileReader(sysDataPath + mac + "_status.csv"));
					while ((lastReadingLine = readerList.readLine()) != null) {
						// "powersave=2" splits into ["powersave", "2"] and gives mode 2.
						String[] lastReadingInfo = lastReadingLine.split(
								"[=,:]", -1);
						if (lastReadingInfo[0].equals("powersave")
								&& lastReadingInfo[1] != null) {
							powersavemode = Integer
									.parseInt(lastReadingInfo[1]);
						}

						isDataRead++;
					}
					readerList.close();
					// check if the records have been read successfully. If no,
					// delay 5ms
					if (isDataRead == 0) {
						Thread.sleep(5);
						tmpRepeatTime++;
					}
				}
				if (isDataRead == 0) {
					System.out.println("DiagServlet: fail to read " + mac
							+ "_status.csv");
				}

				// check problem
				Date curr_time = Calendar.getInstance().getTime();
				// The timeout is the larger of 60 and four periods, in seconds, then turned into
				// milliseconds: period 30 gives 120000 ms, and period 10 gives 60000 ms.
				int tmpTimeout = (4 * last_period < 60 ? 60 : 4 * last_period);
				tmpTimeout *= 1000;
				if (last_time != null
						&& last_time.getTime() + tmpTimeout < curr_time
								.getTime())
					errMsg1 = "Lost";
				else
					errMsg1 = "";

			} catch (Exception e) {
				System.out.println("DiagServlet: readallinfo " + e);
				return false;
			} finally {
				try { if (readerList != null) readerList.close(); } catch (IOException e) {}
			}
			// True only if a reading time was parsed from the diag file.
			return last_time != null;
		}
	}
}
