/*
 * Sends reading.txt line by line as the response body after an optional login check. checkPlatform
 * runs first on every GET to set the static htmlPath, so the file path always follows the latest
 * probe.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that returns the reading page by copying the contents of
 * reading.txt from the examples web directory.
 */
@SuppressWarnings("serial")
public class reading extends HttpServlet {
   private static final String LINUX_TESTFILE = "webapps/examples/index.htm";
   private static final String WIN_TESTFILE = "webapps\\examples\\index.htm";
   static int platform;
   private static final int LINUX_PLATFORM = 1;
   private static final int WIN_PLATFORM = 0;
   private static final int NUMOFREADINGS = 6;
   private static String htmlPath;

   protected void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {

      // Any exception from the platform probe is ignored and htmlPath keeps its earlier value,
      // which is null on a first call.
      try {
         checkPlatform();
      } catch (Exception e) {
      }

      try {
         // The login is checked only when passwordRequired reports that one is needed. A failure
         // redirects the browser to login rather than forwarding, and an exception ends the
         // request with no body.
         if (loginUtils.passwordRequired(5)) {
            if (!loginUtils.checkLogin(request, 5)) {
               response.sendRedirect("login");
               return;
            }
         }
      } catch (Exception e) {
         return;
      }

      PrintWriter out = response.getWriter();

      File readingFile;
      readingFile = new File(htmlPath + "reading.txt");

      // A missing reading.txt leaves the response empty.
      if (readingFile.exists()) {
         BufferedReader reader = new BufferedReader(
               new FileReader(htmlPath + "reading.txt"));
         try {
            String fileStr = "";
            for (int j = 0; (fileStr = reader.readLine()) != null; j++) {
               out.println(fileStr);

            }
         } finally {
            // Closing in finally releases the reader even if writing a line throws.
            reader.close();
         }

      }
   }

   /**
    * POST requests get an empty response.
    */
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {

   }

   private static void checkPlatform() throws Exception {
      File testFile;

      // Windows is probed first and is also chosen when neither sample file exists.
      testFile = new File(WIN_TESTFILE);
      if (testFile.exists()) {
         platform = WIN_PLATFORM; // windows
      } else {
         testFile = new File(LINUX_TESTFILE);
         if (testFile.exists()) {
            platform = LINUX_PLATFORM; // Linux
         } else {
            platform = WIN_PLATFORM; // default windows
         }
      }

      if (platform == WIN_PLATFORM) {
         htmlPath = "webapps\\examples\\";
      } else {
         htmlPath = "webapps/examples/";
      }
   }
}
