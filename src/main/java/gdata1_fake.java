/*
 * Reports, for a device's latest reading file, the MAC and a last-update time taken from the DATE
 * request parameter rather than from the file. doGet checks the login and passes MAC and DATE to
 * writeToHtml. That method validates the MAC, picks the data path by detected platform, and parses
 * the reading file into six slots and a device type with the same field rules as the reading
 * servlet. On success the only values written are the MAC and lastupdate, formatted through a
 * static DateFormat that is locked while in use.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class gdata1_fake extends HttpServlet 
{

	// platform setting

	private final static int CANEXECCOMMAND = 1;

	private final static int CANNOTEXECCOMMAND = 0;

	private final static int ticketServerPort = 50001;

	// with this part, you can still execute the program in Windows and Linux

	private final static int LINUXPLATFORM = 1;

	private final static int WINPLATFORM = 0;
	
	/**
	 * Shared by all requests. SimpleDateFormat keeps mutable state, so every use is wrapped in
	 * synchronized.
	 */
	private static final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
	
	private static final DecimalFormat decf = new DecimalFormat("####0.0####", new DecimalFormatSymbols(Locale.US));

	// number of readings per line
	private final static int NUMOFREADINGS = 6;

	/**
	 * Static, so each request's platform detection overwrites it for all instances.
	 */
	static int platform;

	/**
	 * date is expected as year/month/day separated by slashes. Returns 0 after writing the result,
	 * or -1 for a rejected MAC or a missing reading file.
	 */
	private int writeToHtml(HashMap htmlParam,
							HttpServletResponse response, String macaddr, String date)
			throws ServletException, IOException {

		int DevType = 0;
		// Starts at the current time and keeps it if DATE is missing or malformed, because that
		// failure is only logged.
		Calendar currcal = Calendar.getInstance();

		String[] Rlabel = null;
		String[] Rflag = null;
		Double[] Rvalues = null;
		String[] Rspecials = null;

		Rlabel = new String[NUMOFREADINGS];
		Rflag = new String[NUMOFREADINGS];
		Rvalues = new Double[NUMOFREADINGS];
		Rspecials = new String[NUMOFREADINGS];
		for (int i = 0; i < NUMOFREADINGS; i++) {
			Rlabel[i] = "";
			Rflag[i] = "";
			Rvalues[i] = 0.0;
			Rspecials[i] = "";
		}

		String line = "";

		char[] newMac = new char[17];

		PrintWriter out = response.getWriter();

		// Only exactly 12 characters with no "..", "/" or "\" are accepted, since the MAC is
		// concatenated into the file path.
		if (macaddr.length() != 12 || macaddr.contains("..") || macaddr.contains("/") || macaddr.contains("\\")) {
			out
					.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
			out.println("<html>");
			out.println("<head>");
			out
					.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
			out.println("<title>Chart</title>");
			out.println("</head>");
			out.println("<body>");
			out.println("some thing wrong !");
			out.println("");
			out.println("<html>");
			out.println("<body>");
			return -1;
		}

		// build the colon-separated form of the MAC address
		if (macaddr.length() == 12) {
			// For example, "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff", with no colon after the
			// last pair.
			int l = 0;
			for (int i = 0; i < 12; i = i + 2) {
				newMac[l] = macaddr.charAt(i);
				newMac[l + 1] = macaddr.charAt(i + 1);
				l = l + 2;
				if (i < 10) {
					newMac[l] = ':';
					l++;
				}
			}
		}

		String pathname_m1 = "webapps/examples/index.htm";
		String pathname_m2 = "webapps\\examples\\index.htm";

		// The Linux index page wins if it exists. Otherwise backslash paths are used, even when
		// neither page exists.
		boolean linux_exist = new File(pathname_m1).exists();
		boolean windows_exist = new File(pathname_m2).exists();
		if (linux_exist == true) {
			platform = LINUXPLATFORM;
		} else if (windows_exist == true) {
			platform = WINPLATFORM;
		} else {
			platform = WINPLATFORM;
		}

		BufferedReader br = null;

		// read the latest reading file of this device
		String readingfile = null;

		if (platform == LINUXPLATFORM) {
			readingfile = "Sys/Data/" + macaddr + "_latestreading.csv";
		} else {
			readingfile = "Sys\\Data\\" + macaddr + "_latestreading.csv";
		}

		File fc = new File(readingfile);
		// When the file is missing, the else branch writes "no data to show".
		if (fc.exists() == true) {
			FileInputStream fstream = new FileInputStream(readingfile);
			DataInputStream in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in));
			while ((line = br.readLine()) != null) {

				String[] reading = line.split(",", -1);
				String[] tmp1;
				// Lines whose first field is shorter than two characters are skipped entirely,
				// including any Device field.
				if (reading == null || reading[0].length() < 2) {

				} else {
					try {
						if (reading.length > 1) {
							// the reported time is the end of the requested day
							String[] tmp2=	date.split("/", -1);
							currcal.set(Integer.parseInt(tmp2[0]), (Integer.parseInt(tmp2[1])-1),
									Integer.parseInt(tmp2[2]), 23, 59, 59);
							currcal.add(Calendar.SECOND,1);
						}

					} catch (Exception e) {
						System.out.println("gdata1_fake: date parse "+e);
					}

					int j = 0;
					// Each line restarts at slot 0. Device fields set DevType and empty fields are
					// skipped, neither taking a slot.
					for (int i = 1; i < reading.length && j < NUMOFREADINGS; i++) {
						tmp1 = reading[i].split(" ", -1);
						if (tmp1[0].equals("Device") && tmp1[1] != null) {
							DevType = Integer.parseInt(tmp1[1]);
						} else if (tmp1[0].equals("")) {
							// skip it;
						} else {
							Rflag[j] = "";

							// A flag word replaces the number for that slot.
							if (tmp1[0].equals("Open") || tmp1[0].equals("Disabled") || tmp1[0].equals("Cal")) {
								Rflag[j] = tmp1[0];

							} else {

								try {
									if (!tmp1[0].equals("")) {
										Rvalues[j] = Double
												.parseDouble(tmp1[0]);
									}

								} catch (Exception e) {
									System.out.println("gdata1_fake: parsedouble "+e);
								}
							}

							String Rspecial = "";

							// Tokens after the first are rejoined with single spaces, and the
							// trailing space is cut off.
							for (int k = 1; k < tmp1.length; k++) {
								Rspecial += tmp1[k] + " ";

							}

							if (!Rspecial.equals("")) {
								Rspecial = Rspecial.substring(0,Rspecial.length() - 1);
							}
							Rspecials[j] = Rspecial;

							j++;
						}
					}// for /
				}// //reading_error

			}// while
			in.close();

		// Types not listed leave every label empty.
		switch (DevType) {
			default:
				break;
			case (0):
				Rlabel[0] = "";
				Rlabel[1] = "";
				Rlabel[2] = "";
				Rlabel[3] = "";
				Rflag[0] = "Open";
				Rflag[1] = "Open";
				Rflag[2] = "Open";
				Rflag[3] = "Open";
				break;
			case (1):
				Rlabel[0] = "Temperature";
				break;
			case (16):
				Rlabel[0] = "Temperature";
				break;
			case (2):
				Rlabel[0] = "Temperature 1";
				Rlabel[1] = "Temperature 2";
				Rlabel[2] = "Pressure";
				break;
			case (3):
				Rlabel[0] = "Temperature 1";
				Rlabel[1] = "Temperature 2";
				Rlabel[2] = "Humidity";
				break;
			case (4):
				Rlabel[0] = "Temperature 1";
				Rlabel[1] = "Temperature 2";
				break;
			case (20):
				Rlabel[0] = "Temperature 1";
				Rlabel[1] = "Temperature 2";
				break;
			case (5):
				Rlabel[0] = "Temperature";
				Rlabel[1] = "Humidity";
				break;
			case (15):
				Rlabel[0] = "Temperature";
				Rlabel[1] = "Humidity";
				break;
			case (6):
				Rlabel[0] = "Temperature 1";
				Rlabel[1] = "Humidity";
				Rlabel[2] = "Temperature 2";
				Rlabel[3] = "Pressure";
				break;
			case (7):
				Rlabel[0] = "Temperature 1";
				Rlabel[1] = "Humidity 1";
				Rlabel[2] = "Temperature 2";
				Rlabel[3] = "Humidity 2";
				break;
			case (8):
				Rlabel[0] = "Temperature 1";
				Rlabel[1] = "Humidity";
				Rlabel[2] = "Temperature 2";
				break;
			case (9):
				Rlabel[0] = "Temperature";
				Rlabel[1] = "Pressure";
				break;
			case (14):
				Rlabel[0] = "Temperature";
				Rlabel[1] = "Pressure";
				break;
			case (10):
				Rlabel[0] = "Temperature 1";
				Rlabel[1] = "Pressure 1";
				Rlabel[2] = "Temperature 2";
				Rlabel[3] = "Pressure 2";
				break;
			case (11):
				Rlabel[0] = "Temperature 1";
				Rlabel[1] = "Pressure";
				Rlabel[2] = "Temperature 2";
				Rlabel[3] = "Humidity";
				break;
			case (12):
				Rlabel[0] = "Temperature 1";
				Rlabel[1] = "Pressure";
				Rlabel[2] = "Temperature 2";
				break;
			case (13):
				Rlabel[0] = "Temperature";
				Rlabel[1] = "Pressure";
				Rlabel[2] = "Humidity";
				break;
			case (24):
				Rlabel[0] = "Channel 1";
				Rlabel[1] = "Channel 2";
				break;
			case (29):
				Rlabel[0] = "Temperature";
		        Rlabel[1] = "Pressure";
		        break;
			case (30):
				Rlabel[0] = "Temperature 1";
	            Rlabel[1] = "Pressure 1";
	            Rlabel[2] = "Temperature 2";
	            Rlabel[3] = "Pressure 2";
	            break;
		}

		out.println("<html>");
		out.println("<body>");
		// Output has the form MAC=<mac>,lastupdate=<time>, where the time uses df's pattern,
		// including its trailing space.
		out.print("MAC=" + macaddr + ",");

		if (currcal == null) {
			out.print("lastupdate=" + "" + ",");
		} else {
			// Locks the shared formatter so that concurrent requests do not corrupt its internal
			// calendar.
			synchronized (df) {
				out.print("lastupdate=" + df.format(currcal.getTime()) + ",");
			}
		}

		out.println("</body>");
		out.println("</html>	");
		return 0;
		} else {
			// A missing reading file gives a "no data to show" page and -1.
			System.out.println("gdata1_fake :infor file not exist ");
			out.println("<html>");
			out.println("<body>");
			out.println("no data to show");
			out.println("</body>");
			out.println("</html>	");
			return -1;
		}

	}

	/**
	 * If the login check fails, the request is forwarded to "login". If the check throws, nothing
	 * is written.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException {

		try {
			if (!loginUtils.checkLogin(req, 5)) {
				req.getRequestDispatcher("login").forward(req, rsp);
				return;	// stop here once forwarded to the login page
			}
		} catch (Exception e1) {
			return;
		}

		int status = 0;
		HashMap<String, String> parames = new HashMap<String, String>();

		try {
			String macaddr = req.getParameter("MAC");
			// A missing MAC makes writeToHtml throw. Any exception is swallowed, so the response
			// keeps only what was already written.
			String date = req.getParameter("DATE");
			status = writeToHtml(parames, rsp, macaddr, date);
		} catch (Exception e) {

		}

	}

	protected void doPost(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(req, rsp);

	}

}
