/*
 * Streams a device's raw data file back to the client line by line. doGet checks the login and
 * passes the MAC parameter to writeToHtml. That method rejects a malformed MAC without writing
 * anything, chooses slash or backslash paths according to which index page exists, and copies
 * webapps/examples/<mac>/<mac>_1.csv to the response.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class generateData extends HttpServlet {

  private static final int LINUXPLATFORM = 1;
  private static final int WINPLATFORM = 0;

  /**
   * Static and rewritten by each request's detection.
   */
  static int platform;


  private int writeToHtml(HashMap htmlParam, HttpServletResponse response, String macaddr)
      throws ServletException, IOException {
    char[] newMac = new char[17];
    PrintWriter out = response.getWriter();

    // A rejected MAC returns -1 with an empty response body.
    if (macaddr.length() != 12 || macaddr.contains("..") || macaddr.contains("/") || macaddr.contains("\\")) {
    	return -1;
    }
   
    String pathname_m1 =
        "webapps/examples/index.htm";
    String pathname_m2 =
        "webapps\\examples\\index.htm";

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

    String readingfile = null;

    // The file sits in a per-device folder named after the MAC, for example
    // webapps/examples/<mac>/<mac>_1.csv.
    if (platform == LINUXPLATFORM) {
      readingfile = "webapps/examples/" + macaddr +"/" + macaddr + "_1.csv";
    } else {
      readingfile = "webapps\\examples\\" + macaddr +"\\" + macaddr + "_1.csv";
    }

    // copy the device's data file to the response line by line
    File fc = new File(readingfile);
    // A missing file still returns 0 with nothing written. A read error ends the copy silently,
    // keeping the lines already sent.
    if (fc.exists() == true) {
    	 try {
    	      FileInputStream fstream = new FileInputStream(readingfile);
    	      DataInputStream in = new DataInputStream(fstream);
    	      br = new BufferedReader(new InputStreamReader(in));
    	      String line;
    	      // Line endings come from the writer's println, not from the file.
    	      while ((line = br.readLine()) != null) {
    	          out.println(line);
    	      }
    	      in.close();
    	    } catch (IOException e) {
    	    }
    }// fc exist
    
    
    return 0;

  }

  protected void doGet(HttpServletRequest req, HttpServletResponse rsp)
      throws ServletException {

	  try {
          // If the login check fails, the request is forwarded to "login". If the check throws,
          // the method returns without output.
          if (!loginUtils.checkLogin(req, 5)) {
              req.getRequestDispatcher("login").forward(req, rsp);
              return;	// stop here once forwarded to the login page
          }
      } catch (Exception e) {
          return;
      }

    int status = 0;
    HashMap<String, String> parames = new HashMap<String, String>();

    try {
      String macaddr = req.getParameter("MAC");

      // A missing MAC makes writeToHtml throw, and the exception is swallowed.
      status = writeToHtml(parames, rsp, macaddr);

    } catch (Exception e) {

    }

  }

  protected void doPost(HttpServletRequest req, HttpServletResponse rsp)
      throws ServletException, IOException {
  }
}
