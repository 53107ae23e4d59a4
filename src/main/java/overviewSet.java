/*
 * Renders the Setup Overview page, with one table of network settings per known transmitter. doGet
 * is synchronized and checks the login. It then picks Linux or Windows path separators by probing
 * for a sample file and fills the static transmitterArrayList with MAC addresses from
 * App/transmitterList.txt. writeToHtml then reads a status CSV under Data for each MAC and prints
 * selected keys as table cells. The platform and the list are static, so doGet and writeToHtml
 * share them and they carry over between requests.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class overviewSet extends HttpServlet {
	/**
	 * Holds MAC strings loaded by doGet; stays null until a transmitter list file has been read
	 * once.
	 */
	static ArrayList<String> transmitterArrayList = null;
	static int platform;
	private static final int LINUXPLATFORM = 1;
	private static final int WINPLATFORM = 0;

	@SuppressWarnings("resource")
	private int writeToHtml(HttpServletResponse response) throws ServletException, IOException {

		BufferedReader br;
		PrintWriter out = response.getWriter();

		out.println(
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		out.println("<html>");
		out.println("<head>");

		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
		out.println("<title>Setup</title>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");
		out.println("<style> ");

		out.println("td{font-size:0.8em;" + "font-weight:bold;padding:1%;" + "text-align:left;width:15%}");

		out.println("</style>");
		out.println("</head>");

		out.println("<body >");
		out.println("<div id=\"wrap\">");

		out.println("<div id=\"tabs\">");
		out.println("<ul>");
		out.println("<li ><a href=\"reading_html\"><span>Readings</span></a></li>");
		out.println("<li ><a href=\"flashChartConf\"><span>Chart</span></a></li>");
		out.println("<li id=\"current\"><a href=\"servlet2\"><span>Setup</span></a></li>");
		out.println("<li ><a href=\"diagnostic_html\"><span>Diagnostic</span></a></li>");
		out.println("</ul>");
		out.println("</div>");

		out.println("<div id='header'> &#160; </div>");
		out.println("<div id=\"sidebar\">");
		out.println("<ul>");
		out.println("<li style=\"font-weight: bold\"><a style=\"color: #000000\" href=\"overviewSet\"> Overview </a></li>");
		out.println("<li ><a  href=\"servlet2\">TX Configuration</a></li>\t");
		out.println("<li><a href=\"commandConf\"> VC Configuration </a></li>");
		out.println("<li ><a  href=\"management\"> Management </a></li>");
		out.println("<li><a href=\"security\"> Security </a></li>");
		out.println("<li ><a  href=\"retrieveSet\"> Retrieve Data</a></li>");
		out.println("<li><a href=\"login?logout=1\"> Logout </a></li>");
		out.println("</ul>");
		out.println("</div>");

		if (transmitterArrayList == null || transmitterArrayList.isEmpty()) {
			out.println("No transmitter has connected to this server");
			out.println("</div>");
			out.println("</div>");

			out.println("</body>");
			out.println("</html>");
		} else {
			FileInputStream fstream = null;
			DataInputStream in = null;
			String strLine;
			String macStr = null;
			for (int i = 0; i < transmitterArrayList.size(); i++) {

				macStr = transmitterArrayList.get(i);
				// A MAC must split into exactly six colon-separated parts, otherwise the entry is
				// skipped without any output.
				String[] strAry = macStr.split(":");

				if (strAry.length != 6) {
					continue;
				}

				// Worked example: 00:1A:2B:3C:4D:5E becomes 001A2B3C4D5E, so the status file read
				// on Linux is Data/001A2B3C4D5E_status.csv.
				String macNoColon = strAry[0] + strAry[1] + strAry[2] + strAry[3] + strAry[4] + strAry[5];

				String fileName = null;
				if (platform == LINUXPLATFORM) {
					fileName = "Data/" + macNoColon
							+ "_status.csv";
				} else {
					fileName = "Data\\" + macNoColon
							+ "_status.csv";
				}

				File statusFile;
				statusFile = new File(fileName);

				// A transmitter with no status file gets no table at all.
				if (statusFile.exists()) {
					fstream = new FileInputStream(fileName);
					in = new DataInputStream(fstream);
					br = new BufferedReader(new InputStreamReader(in));
					Map<String, String> map = new HashMap<String, String>();

					// each line holds a key and a value separated by '=', ',' or ':'
					while ((strLine = br.readLine()) != null) {
						// Splitting on any of the three separators means only the first two tokens
						// count: SSID=home maps SSID to home, and a value that itself contains ':'
						// or ',' is cut at that character. Lines with fewer than two tokens are
						// ignored, and a repeated key keeps its last value.
						String[] statusStr = strLine.split("[=,:]");
						if (statusStr.length >= 2 && statusStr[0] != null && statusStr[1] != null) {
							map.put(statusStr[0], statusStr[1]);
						}
					}

					in.close();

					out.println("<div id=\"main\" >");
					out.println("<fieldset>");
					out.println("<table width=\"100%\">");
					out.println("<tr>");
					out.println("<td>MAC: " + macStr + "</td>");
					out.println("<td>SSID: ");
					if (map.get("SSID") != null) {
						out.println(map.get("SSID") + "</td>");
					}

					if (map.get("authentication") != null) {
						// The value must be an integer string; anything else throws
						// NumberFormatException out of writeToHtml, and integers other than 0, 1
						// and 2 print no cell.
						switch (Integer.parseInt(map.get("authentication")
								.toString())) {
						case 0:
							out.println("<td>authentication: No Security</td>");
							break;
						case 1:
							out.println("<td>authentication: WPA2-PSK</td>");
							break;
						case 2:
							out.println("<td>authentication: WEP-128</td>");
							break;

						default:
						}
					}
					out.println("</tr>");

					out.println("<tr>");
					// Only the exact value 1 counts as enabled; a missing or different dhcp value
					// shows Disabled.
					if ("1".equals(map.get("dhcp"))) {
						out.println("<td>DHCP: Enabled</td>");
					} else {
						out.println("<td>DHCP: Disabled</td>");
					}

					if (map.get("staticIP") != null) {
						out.println("<td>IP Address: " + map.get("staticIP") + "</td>");
					}

					if (map.get("netmask") != null) {
						out.println("<td>Netmask: " + map.get("netmask") + "</td>");
					}

					if (map.get("gateway") != null) {
						out.println("<td>Gateway: " + map.get("gateway") + "</td>");
					}
					out.println("</tr>");
					out.println("<tr>");
					if (map.get("protocol") != null) {
						// Same parsing rule as authentication: 0 is UDP, 1 is TCP, other integers
						// print nothing and non-integers throw.
						switch (Integer.parseInt(map.get("protocol").toString())) {
						case 0:
							out.println("<td>Protocol: UDP</td>");
							break;
						case 1:
							out.println("<td>Protocol: TCP</td>");
							break;
						default:
						}
					}
					if (map.get("serverIP") != null) {
						out.println("<td>Server IP: " + map.get("serverIP") + "</td>");
					}

					if (map.get("serverport") != null) {
						out.println("<td>Server Port: " + map.get("serverport") + "</td>");
					}

					if (map.get("period") != null) {
						out.println("<td>Period: " + map.get("period") + " second</td>");
					}

					out.println("</table>");
					out.println("</fieldset>");
					out.println("</div>");
				}
			}
			
			out.println("</table>");
			out.println("</div>");
			out.println("</div>");

			out.println("</body>");
			out.println("</html>");
		}
		return 0;

	}
	@SuppressWarnings("resource")
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		
		try{
			// A failed login forwards to the login servlet; an exception from the check ends the
			// request with nothing written.
			if(!loginUtils.checkLogin(request,9)){
				request.getRequestDispatcher("login").forward(request, response);
				return;
			}
		}
		catch(Exception exp){
			return;
		}

		FileInputStream fstream = null;
		DataInputStream in = null;
		BufferedReader br;
		String strLine;

		String LINUX_TESTFILE = "webapps/examples/index.htm";
		String WIN_TESTFILE = "webapps\\examples\\index.htm";
		boolean linuxExist, winExist;
		File testFile;
		testFile = new File(LINUX_TESTFILE);
		linuxExist = testFile.exists();
		testFile = new File(WIN_TESTFILE);
		winExist = testFile.exists();

		// The Linux probe wins here when both sample files exist; with neither, Windows is
		// assumed.
		if (linuxExist) {
			platform = LINUXPLATFORM;
		} else if (winExist) {
			platform = WINPLATFORM;
		} else {
			platform = WINPLATFORM;
		}

		String TransmitterListFile = null;
		if (platform == LINUXPLATFORM) {
			TransmitterListFile = "App/transmitterList.txt";
		} else {
			TransmitterListFile = "App\\transmitterList.txt";
		}

		testFile = new File(TransmitterListFile);
		// If the list file is absent the list is not reset, so the page shows whatever an earlier
		// request loaded, or the empty notice if none has.
		if (testFile.exists()) {
			transmitterArrayList = new ArrayList<String>();

			fstream = new FileInputStream(TransmitterListFile);
			in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in));

			// the MAC address is the first ';'-separated field of each line
			while ((strLine = br.readLine()) != null) {
				// Each line's first ';'-separated field is taken as the MAC, and a line without
				// ';' is used whole; an empty line adds an empty string, which writeToHtml then
				// skips.
				String[] strAry = strLine.split(";");
				transmitterArrayList.add(strAry[0]);
			}
			in.close();

		}

		writeToHtml(response);

	}

	/**
	 * POST requests get an empty response.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	}
}
