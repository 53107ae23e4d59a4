/*
 * Serves a device's latest sensor readings as one line of comma-terminated key=value pairs inside
 * minimal HTML. doGet checks the login, then writeToHtml validates the MAC parameter and picks
 * slash or backslash paths according to which index page exists. It then parses the device's
 * latest reading file into up to six reading slots plus a device type, and labels the slots by
 * that type. writeToHtml also calls getUpdatePeriod, which may read the period through
 * readPeriodFromDiag; the period is printed and also sets how old the last update may be before
 * the device is reported as Lost.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class gdata1 extends HttpServlet {

  // platform setting
  private final  int CANEXECCOMMAND = 1;
  private final  int CANNOTEXECCOMMAND = 0;
  private final  int ticketServerPort = 50001;
  
  // with this part, you can still execute the program in Windows and Linux
  private final  int LINUXPLATFORM = 1;
  private final  int WINPLATFORM = 0;

  // number of readings per line
  private final  int NUMOFREADINGS = 6;

  /**
   * Rewritten by every writeToHtml call before it builds any path, so it only holds the result of
   * the latest detection.
   */
  int platform;
  
  
  /**
   * Returns the period found in <mac>_diag.csv, or -1 if the file is missing or has no period
   * field. mac may carry a directory prefix, as in the "Sys/Data/<mac>" that getUpdatePeriod
   * passes. Each line is split on commas and its first field is skipped. If a field holds more
   * than one period entry, a later match overwrites an earlier one.
   */
  int readPeriodFromDiag(String mac){
	  String string=null;
	  int period = -1;
	  String str="";
		try {
			if(new File(mac+"_diag.csv").exists()){
				  int lines = 0;
				  int trial = 0; 
				  // retry a few times while the diag file is still empty
				   while (lines == 0 && trial < 10) {
				   // The file is reopened on each attempt. Each empty read sleeps 5 ms, so ten
				   // empty attempts wait about 50 ms before giving up with period still -1.
				   BufferedReader filereader = new  BufferedReader(new FileReader(mac+"_diag.csv"));
				  
				   while ((string = filereader.readLine() )!= null) {
					   lines++;
					   String[] reading = string.split(",", -1);
						   int fieldCount=0;
						   if(reading != null){
							   for (int i=1;i<reading.length;i++) {
							   
								   String[] tmp1;
								   // The pattern splits on a space or a percent sign, so "period
								   // 30" and "period%30" both give ["period","30"] and set period
								   // to 30.
								   tmp1 = reading[i].split("[ %]", -1);
								   if(tmp1[0].equals("period")){
									   period=Integer.parseInt(tmp1[1]);
								   }
							 
								   fieldCount++;
							 
							   }
						   }
				   	}
				   filereader.close();
				   if (lines == 0) {
				   Thread.sleep(5);
				   trial++;
				   }
				   }
				   // After every retry came back empty, period is still -1.
				   if (lines == 0)
				   System.out.println("gdata1: fail to read "+mac+"_diag.csv");
				  
			  }else {
				  period = -1;
				  System.out.println("gdata1:error period");
			  }
		} catch (Exception e) {
			System.out.println("gdata1: readPeriodFromDiag "+e);
		}

	  
	  return period;
  }


  // get update period
  private int getUpdatePeriod(String filename) {
    // filename is split on underscores. For "Sys/Data/<mac>_reading.csv" this gives
    // ["Sys/Data/<mac>", "reading.csv"], so the period comes from the diag file. Any other second
    // part makes it read "<prefix>_complete_<second part>" instead.
    BufferedReader br = null;
    String strLine = null;
    String readingfile = null;
    String[] tmpparse = null;
    String[] csvread = null;
    boolean latest = false;
    boolean found = false;
    String[] databody = null;
    int period = -1;
    try {
      tmpparse = filename.split("_");
      readingfile = tmpparse[0] + "_" + "complete" + "_" + tmpparse[1];
      File fc = new File(readingfile);
      fc.exists();
      if (tmpparse[1].equals("reading.csv")) {
    	  period = readPeriodFromDiag(tmpparse[0]);
      } else {
        FileInputStream fstream = new FileInputStream(readingfile);
        DataInputStream in = new DataInputStream(fstream);
        br = new BufferedReader(new InputStreamReader(in));
        // found ends the outer loop after the first match. latest survives across lines, so the
        // STATUS 3 marker and the period entry may sit on different lines.
        while ((strLine = br.readLine()) != null && found == false) {
          // Fields are separated by semicolons. For "STATUS;3;period:60", index 0 sets latest,
          // index 1 ("3") is not a period entry, and index 2 yields 60.
          csvread = strLine.split(";");
          // look for the period entry that follows STATUS 3
          int i = 0;
          for (i = 0; i < csvread.length; i++) {
            if (latest == true) {
              databody = csvread[i].split(":");
              if (databody[0].equals("period")) {
                found = true;
                period = Integer.parseInt(databody[1]);
                break;
              }
            }
            if (csvread[i].equals("STATUS") && csvread[i + 1].equals("3")) {
              latest = true;
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure, such as a missing complete file or a non-numeric period, reports -1.
      period = -1;
      System.out.println(" gdata1:error period");
    }
    return period;
  }

  /**
   * Returns 0 after writing a data line, and -1 when the MAC is rejected or its latest reading
   * file does not exist.
   */
  private int writeToHtml(HashMap htmlParam, HttpServletResponse response, String macaddr)
      throws ServletException, IOException {
    DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
    int period = -1;
    String errMsg = "";
    // With Locale.US the decimal separator is always a dot. At least one and at most five fraction
    // digits appear, so 20 prints as "20.0" and 0.123456789 as "0.12346".
    DecimalFormat decf = new DecimalFormat("####0.0####", new DecimalFormatSymbols(Locale.US));
    Date dateLastUpdate = null;
    String[] Rlabel = null;
    String[] Rflag = null;
    Double[] Rvalues = null;
    String[] Rspecials = null;

    // Slot i is spread across these four arrays. The defaults make unfilled slots print an empty
    // label, the value 0 and an empty unit.
    Rlabel = new String[NUMOFREADINGS];
    Rflag = new String[NUMOFREADINGS];
    Rvalues = new Double[NUMOFREADINGS];
    Rspecials = new String[NUMOFREADINGS];
    for (int i = 0; i < NUMOFREADINGS; i++) {
      Rlabel[i] = "";
      Rflag[i] = "";
      Rvalues[i] = (double) 0;
      Rspecials[i] = "";
    }
    int DevType = 0;
    String line = "";
    FileInputStream fstream;
    DataInputStream in;

    char[] newMac = new char[17];
    PrintWriter out = response.getWriter();

    // The MAC goes straight into file paths, so only exactly 12 characters with no "..", "/" or
    // "\" are accepted.
    if (macaddr.length() != 12 || macaddr.contains("..") || macaddr.contains("/") || macaddr.contains("\\")) {
      out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
      out.println("<html>");
      out.println("<head>");
      out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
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
      // Six character pairs with a colon after each of the first five give 17 characters, for
      // example "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff".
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

    String pathname_m1 =
        "webapps/examples/index.htm";
    String pathname_m2 =
        "webapps\\examples\\index.htm";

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
    String datafolder = null;

    if (platform == LINUXPLATFORM) {
      readingfile = "Sys/Data/" + macaddr + "_latestreading.csv";
      datafolder = "Sys/Data/";
    } else {
      readingfile = "Sys\\Data\\" + macaddr + "_latestreading.csv";
      datafolder = "Sys\\Data\\";
    }

    File fc = new File(readingfile);
    if (fc.exists() == true) {
      fstream = new FileInputStream(readingfile);
      in = new DataInputStream(fstream);
      br = new BufferedReader(new InputStreamReader(in));
      try {
      // Every line restarts at slot 0, so a later line overwrites the slots filled by earlier
      // ones. dateLastUpdate ends with the date from the last line that parsed.
      while ((line = br.readLine()) != null) {
          
    	  String[] reading = line.split(",", -1);//segment by ","
        
          String[] tmp1;
        
          // A line whose first field is shorter than two characters is ignored entirely, including
          // any Device field it carries.
          if (reading == null || reading[0].length() < 2) {
              
          } else {
        	
        	  try {
               if (reading.length > 1) {
                 dateLastUpdate = formatter.parse(reading[0]);
               }

             } catch (Exception e) {
               // A bad date is only logged, leaving any date from an earlier line in place.
               System.out.println("gdata1: date parse "+e);
             }

          int j = 0;
          // Only value fields consume a slot. In "<date>,Device 5,23.5 C,41 %RH", DevType becomes
          // 5, slot 0 gets 23.5 with unit "C", and slot 1 gets 41 with unit "%RH".
          for (int i = 1; i < reading.length && j < NUMOFREADINGS; i++) {
        	
            // The split is on single spaces with empty strings kept, so a field starting with a
            // space yields an empty first token and is skipped.
            tmp1 = reading[i].split(" ", -1);
            if (tmp1[0].equals("Device") && tmp1[1] != null) {
              DevType = Integer.parseInt(tmp1[1]);
            } else if (tmp1[0].equals("")) {
              // skip it;
            } else {
              Rflag[j] = "";
              
              // These words replace the number. The slot's old value stays in Rvalues but is not
              // printed while a flag is set.
              if (tmp1[0].equals("Open") || tmp1[0].equals("Disabled")||tmp1[0].equals("Cal")) {
                Rflag[j] = tmp1[0];
                
              } else {
                try {
                  if (!tmp1[0].equals("")) {
                	  
                    Rvalues[j] = Double.parseDouble(tmp1[0]);
                    
                  }

                } catch (Exception e) {
                  System.out.println("gdata1: parsedouble "+e);
                }
              }
              String Rspecial = "";
              // The remaining tokens are rejoined with single spaces and the trailing space is cut
              // off, so "1.2 m /s" gives the unit "m /s".
              for (int k = 1; k < tmp1.length; k++) {
                Rspecial += tmp1[k] + " ";
              }
              
              if (!Rspecial.equals("")) {
                Rspecial = Rspecial.substring(0, Rspecial.length() - 1);
              }
              Rspecials[j] = Rspecial;
              j++;
            }
          }// for
        } // else{} //reading_error

      }// while
      } finally { in.close(); }

    // A type not listed here leaves all labels empty, so every rd field prints blank. Type 0,
    // which also applies when no Device field was read, labels the first four slots "No Sensor"
    // and flags them Open.
    switch (DevType) {
      default:
    	  break;
      case (0):
        Rlabel[0] = "No Sensor";
        Rlabel[1] = "No Sensor";
        Rlabel[2] = "No Sensor";
        Rlabel[3] = "No Sensor";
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

    // Output has the form MAC=<mac>,update=<period>,lastupdate=<time>, followed by rlabelN, rdN
    // and runitN for N from 1 to 6, then errMsg. Each pair ends with a comma.
    out.println("<html>");
    out.println("<body>");
    out.print("MAC=" + macaddr + ",");
    
    // This name makes getUpdatePeriod read Sys/Data/<mac>_diag.csv through readPeriodFromDiag.
    period = getUpdatePeriod(datafolder + macaddr + "_reading.csv");
    out.print("update=" + period + ",");

    if (dateLastUpdate == null) {
      out.print("lastupdate=" + "" + ",");
    } else {
       String LastUpdate = formatter.format(dateLastUpdate);
       out.print("lastupdate=" + LastUpdate + ",");
    }
    for (int i = 0; i < NUMOFREADINGS; i++) {
       out.print("rlabel" + (i + 1) + "=" + Rlabel[i] + ",");
       // An unlabelled slot prints a single space; a labelled one prints its flag if it has one,
       // otherwise its formatted number.
       if (Rlabel[i].equals("")) {
           out.print("rd" + (i + 1) + "=" + " " + ",");
        } else {
            if (Rflag[i].equals("")) {
                out.print("rd" + (i + 1) + "=" + decf.format(Rvalues[i]) + ",");
            } else {
                out.print("rd" + (i + 1) + "=" + Rflag[i] + ",");
            }
        }
        out.print("runit" + (i + 1) + "=" + Rspecials[i] + ",");
    }
    // the device counts as lost after four update periods, at least one minute
    Calendar currcal = Calendar.getInstance();
    Date currentDate = currcal.getTime();
    // A period of 30 gives 120 s, that is 120000 ms. A period of 10, or -1 when none was found, is
    // raised to 60 s.
    int winsec = period * 4;
    if (winsec < 60) winsec = 60;
    winsec = winsec * 1000;
    // Without a parsed date the device is never reported as Lost.
    if (dateLastUpdate != null
        && dateLastUpdate.getTime() + winsec < currentDate.getTime()) {
      out.print("errMsg=" + "Lost" + ",");
    } else {
      out.print("errMsg=" + errMsg + ",");
    }

    out.println("</body>");
    out.println("</html>	");
    return 0;
    }else{
    	// With no latest reading file, only a "no data to show" page is written.
    	System.out.println("chatinfo not exist ");
    	out.println("<html>");
        out.println("<body>");
        out.println("no data to show");
        out.println("</body>");
        out.println("</html>	");
    	return -1;
}
  }

  /**
   * If the login check fails, the request is forwarded to "login". If the check throws, the method
   * returns without writing anything.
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
      // A missing MAC parameter makes writeToHtml throw. The exception is swallowed, so the
      // response holds only what had already been written.
      status = writeToHtml(parames, rsp, macaddr);

    } catch (Exception e) {

    }
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse rsp)
      throws ServletException, IOException {
    // POST is handled exactly like GET.
    doGet(req, rsp);
  }
}
