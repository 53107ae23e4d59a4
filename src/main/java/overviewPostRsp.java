/*
 * Answers a logged-in request with a small HTML body holding the current time and the server
 * uptime as comma-terminated key=value text. Both doGet and doPost end in doPost. doPost first
 * calls checkPlatform to pick the Windows or Linux form of the data directory, then reads the
 * start time from the last line of uptime.dat there. The uptime is the gap between now and that
 * start time, split into days, hours, minutes and seconds.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class overviewPostRsp extends HttpServlet {
	private final String LINUX_TESTFILE="webapps/examples/index.htm";
	private final String WIN_TESTFILE = "webapps\\examples\\index.htm";
	private final int LINUX_PLATFORM = 1;
	private final int WIN_PLATFORM=0;
	private int platform;
	private String transmittersListFile;
	/**
	 * Set by checkPlatform and null until it has run, so doPost calls it before building the
	 * uptime.dat path.
	 */
	private String sysDataPath;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
			// A failed login forwards to the login servlet and an exception ends the request with
			// nothing written; doPost repeats the same check, so GET requests are checked twice.
			if(!loginUtils.checkLogin(request,5)){
				request.getRequestDispatcher("login").forward(request, response);
				return;
			}
		} 
		catch (Exception e) { 
			System.out.println("sensorPostRsp: loginUtil doGet"+e);
			return;
		}

		doPost(request,response);
	}

	@SuppressWarnings("resource")
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		DateFormat formatter;
		formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = Calendar.getInstance()
				.getTime();
		Calendar.getInstance().getTime();
		checkPlatform();
		try {
			if(!loginUtils.checkLogin(request,5)){
				request.getRequestDispatcher("login").forward(request, response);
				return;
			}
		} 
		catch (Exception e) {
			System.out.println("overviewPostRsp: loginUtil doPost "+e);
			return;
		}

		PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<body>");
		// This output and the start time read from uptime.dat both use the yyyy/MM/dd HH:mm:ss
		// pattern of formatter.
		out.print("lastupdate=" + formatter.format(date) + ",");

		// A missing uptime.dat throws out of doPost here, after the lastupdate text has already
		// been written.
		FileInputStream fstream = new FileInputStream(sysDataPath + "uptime.dat");
		DataInputStream in = new DataInputStream(fstream);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));

		// the last line of the file holds the start time
		String lastLine = "";
		String strLine;
		// Only the final line is kept, so earlier lines in the file have no effect.
		while ((strLine = br.readLine()) != null) {
			lastLine = strLine;
		}

		try {
			// An empty file leaves lastLine empty, which fails to parse; the catch below then
			// leaves the uptime out of the reply.
			Date startTime = formatter.parse(lastLine);

			long uptime = date.getTime() - startTime.getTime();
			long days = 0, hours = 0, minutes = 0, seconds = 0;

			// Worked example: an uptime of 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second,
			// since each field divides down to its unit and takes the remainder by the next unit
			// up.
			days = uptime / (1000 * 60 * 60 * 24);
			hours = (uptime / (1000 * 60 * 60)) % 24;
			minutes = (uptime / (1000 * 60)) % 60;
			seconds = (uptime / 1000) % 60;

			out.print("uptime=" + days + "d " + hours + "h " + minutes + "m " + seconds + "s ,");
		} catch (ParseException e) {
			System.out.println("Exception :" + e);
		}

		in.close();
		out.println("");

		out.println("</body>");
		out.println("</html>");

	}
	
	/**
     * Detects whether the server runs on Windows or Linux and sets the file paths accordingly.
     */
    private void checkPlatform() {
        try {
            File testFile;
            // The Windows probe is tried first, and Windows is also assumed when neither sample
            // file exists.
            testFile = new File(WIN_TESTFILE);
            if (testFile.exists()) {
                platform = WIN_PLATFORM;           // windows
            } else {
                testFile = new File(LINUX_TESTFILE);
                if (testFile.exists()) {
                    platform = LINUX_PLATFORM;     // Linux
                } else {
                    platform = WIN_PLATFORM;       // default windows
                }
            }
            if (platform == WIN_PLATFORM) {
                transmittersListFile = "Sys\\Config\\transmitterList.txt";
                sysDataPath = "Sys\\Data\\";
            } else {
                transmittersListFile = "Sys/Config/transmitterList.txt";
                sysDataPath = "Sys/Data/";
            }
        } catch (Exception e) {
            System.out.println("sensorPostRsp: checkPlatform "+e);
        }
    }
}
