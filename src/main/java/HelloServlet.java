import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelloServlet extends HttpServlet
{

  /*
   * Platform and platform constants.
   */
  static int platform;

  private final static int LINUXPLATFORM = 1;
  private final static int WINPLATFORM = 0;

  // Array lists to store all the transmitter labels
  static ArrayList<String> transmitterArrayList = null;
  private static ArrayList<String> deviceLabelArrayList = null;

  // array boundaries
  private final static int NUMOFTRANSMITTER = 200;

  /**
   * Called by the server (via the service method) to allow a servlet to handle a GET request.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

    //validate identity when page is loaded

    boolean loggedIn = false;
    try {
      loggedIn = loginUtils.checkLogin(request, 5);
    } catch (Exception e) {
      ;
    }
    if (!loggedIn) {
      RequestDispatcher dispatcher = request.getRequestDispatcher("login");
      dispatcher.forward(request, response);
      return;
    }

    String field = request.getParameter("q");

    PrintWriter out = response.getWriter();
    out.println("<html>");
    out.println("<body>");
    out.println("The paramter q was \"" + escapeHtml(field) + "\".");
    out.println("</body>");
    out.println("</html>");

  }

  // escapes HTML special characters; null stays null
  private static String escapeHtml(String text) {
    if (text == null) return null;
    return text.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void createTransmitterLabelList() throws IOException {
    // read the csv file from transmitterList
    FileInputStream fstream = null;
    DataInputStream in = null;
    BufferedReader br = null;

    String transmitterlabelfilename = "transmitterList.txt";
    String file;

    if (platform == LINUXPLATFORM)
      file = "App/transmitterList.txt";
    else file = "App\\transmitterList.txt";

    transmitterArrayList = new ArrayList<String>();
    deviceLabelArrayList = new ArrayList<String>(NUMOFTRANSMITTER);

    File f = new File(file);
    // the lists stay empty if the file does not exist
    if (f.exists()) {

      fstream = new FileInputStream(file);
      in = new DataInputStream(fstream);
      br = new BufferedReader(new InputStreamReader(in));

      String unitlabel = null;
      int numberOfTransmitter = 0;
      try {
        while ((unitlabel = br.readLine()) != null) {
          // cut the string into substrings
          String[] s = unitlabel.split(";");

          // count the transmitters read
          numberOfTransmitter++;
          transmitterArrayList.add(s[0]);
          int nIndex = transmitterArrayList.lastIndexOf(s[0]);
          deviceLabelArrayList.add(nIndex, s.length > 1 ? s[1] : "");
        }
      } finally {
        in.close();
      }
    }

  }

  /**
   * Called by the server (via the service method) to allow a servlet to handle a POST request.
   */
  protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

    //validate identify when page is loaded
    boolean loggedIn = false;
    try {
      loggedIn = loginUtils.checkLogin(request, 5);
    } catch (Exception e) {
      ;
    }
    if (!loggedIn) {
      RequestDispatcher dispatcher = request.getRequestDispatcher("login");
      dispatcher.forward(request, response);
      return;

    }

    // read the csv file from local memory
    FileInputStream fstream = null;
    DataInputStream in = null;
    BufferedReader br = null;
    BufferedReader reader = null;
    String file = "";

    String device_info;

    //this file is used to check the platform status
    String LINUX_TESTFILE = "webapps/examples/index.htm";
    String WIN_TESTFILE = "webapps\\examples\\index.htm";

    boolean exists0 = (new File(LINUX_TESTFILE)).exists();
    boolean exists1 = (new File(WIN_TESTFILE)).exists();

    if (exists0)
      platform = LINUXPLATFORM;
    else if (exists1)
      platform = WINPLATFORM;
    else
      platform = WINPLATFORM; //unknown platform, no test file

    createTransmitterLabelList();

    // read the field sent by the httpServletRequest
    request.getParameter("field");

    // set content type and other response header fields first
    PrintWriter out = response.getWriter(); // write in html string

    // then write the data of the response
    out.println("<html>");
    out.println("<body>");

    try {

      // read transmitterList.txt to get all transmitters
      if (platform == LINUXPLATFORM)
        file = "App/transmitterList.txt";
      else
        file = "App\\transmitterList.txt";

      fstream = new FileInputStream(file);
      in = new DataInputStream(fstream);
      br = new BufferedReader(new InputStreamReader(in));

      String unitlabel;
      while ((unitlabel = br.readLine()) != null) {
        // cut the string into substrings
        String[] s = unitlabel.split(";");

        if (s.length < 1)break;

        String[] transmitter_mac = s[0].split(":");
        if (transmitter_mac.length != 6) break;

        String mac = transmitter_mac[0] + transmitter_mac[1]
            + transmitter_mac[2] + transmitter_mac[3] + transmitter_mac[4]
            + transmitter_mac[5];

        // get the last reading of each transmitter
        if (platform == LINUXPLATFORM)
          file = "Data/" + mac + "_latestreading.csv";
        else
          file = "Data\\" + mac + "_latestreading.csv";
        FileInputStream readingStream = new FileInputStream(file);
        DataInputStream readingIn = new DataInputStream(readingStream);
        reader = new BufferedReader(new InputStreamReader(readingIn));
        String containsAllReadings;
        containsAllReadings = reader.readLine();
        String[] latestReadings = containsAllReadings.split(",");

        int idev = transmitterArrayList.indexOf(s[0]);
        String devNameLabel = deviceLabelArrayList.get(idev);
        device_info = ""; // display transmitter's label
        device_info += devNameLabel + ",";

        for (int i = 0; i < latestReadings.length; i++) {
          String tmpr = latestReadings[i].split(" ")[0];
          if (tmpr.equals("Device")) continue;
          device_info += latestReadings[i] + ",";
        }
        out.print(device_info + "**");
        readingIn.close();
      }
      in.close();
    } catch (Exception e) {
      throw new ServletException(e);
    }

    out.println("");

    out.println("</body>");
    out.println("</html>");

  }
}
