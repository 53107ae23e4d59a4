import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetUnitList extends HttpServlet {


  // this file is used to check the platform status
  private static final String            LINUX_TESTFILE   =
      "webapps/examples/index.htm";
  private static final String            WIN_TESTFILE    =
      "webapps\\examples\\index.htm";

  static int                             platform;
  // platform constants
  private static final int               LINUX_PLATFORM  = 1;
  private static final int               WIN_PLATFORM    = 0;

  private static final int               NUMOFREADINGS   = 6;
  private static String          sysDataPath;
  private static String          sysConfigPath;

  private static String transmittersListFile;

  /**
   * Writes the unit list as a JSONP response.
   */
  private int writeToHtml(HttpServletResponse response, String sFileName, String callbackFunction)
    throws ServletException, IOException {
    String tmpString = new String("");

    //then write the data of the response

    PrintWriter out = response.getWriter();

    //report "No Device" when the transmitter list is empty
    if(sFileName.equals("NoDevice"))
    {
	    out.print(callbackFunction+"([ { status:\"No Device\"}");
    }
    else
    {
      out.print(callbackFunction+"([ { status:\"ok\"}");
    }

    //Go through all transmitters
    for (int ii=0;ii<transmitterArrayList.size();ii++)
    {
      String sTransName=       transmitterArrayList.get(ii) ;
      int nIndex = transmitterArrayList.indexOf(sTransName);
      String sDeviceLabel=  deviceLabelArrayList.get(nIndex) ;

      //write the MAC address without colons and the label of each device
      String[] sismacid=sTransName.split(":");
      if(sismacid.length==6)
      {
        String smacid=sismacid[0]+sismacid[1]+
                sismacid[2]+sismacid[3]+sismacid[4]+sismacid[5];

        out.print(",{ MAC:\"" + smacid + "\",name:\""+
          sDeviceLabel +"\"}");
      }
    }
    out.print("])");
    return 0;
  }



  /**
   * Called by the server (via the service method) to allow a servlet to handle a GET request.
   */
  protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException {

   try
    {
      String callbackFunction=request.getParameter("callback");
      if (callbackFunction != null) {
        // keep only characters valid in a JavaScript function name
        callbackFunction = callbackFunction.replaceAll("[^A-Za-z0-9_$.]", "");
      }
      checkPlatform();
      readTransmitterList();
      if(transmitterArrayList.size()==0)
      {
        writeToHtml(response, "NoDevice", callbackFunction);
        return;
      }
      writeToHtml(response, "", callbackFunction);
    }
    catch(Exception e)
    {
      throw new ServletException(e);
    }
  }


  /** Called by the server (via the service method)
   *  to allow a servlet to handle a POST request.
   */

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    doGet(request, response);
  }



  private static void checkPlatform () throws Exception {
    // detect the platform from the test files
    boolean exists1 = (new File (WIN_TESTFILE)).exists ();
    boolean exists0 = (new File (LINUX_TESTFILE)).exists ();
    if (exists1)
      platform = WIN_PLATFORM;
    else if (exists0)
      platform = LINUX_PLATFORM;
    else
      platform = WIN_PLATFORM; //unknown platform, no test file
    // re-assign path names based on the platform type
    if (platform == WIN_PLATFORM) {
      transmittersListFile = "Sys\\Config\\transmitterList.txt";
      sysDataPath = "Sys\\Data\\";
      sysConfigPath = "Sys\\Config\\";
    } else {
      transmittersListFile = "Sys/Config/transmitterList.txt";
      sysDataPath = "Sys/Data/";
      sysConfigPath = "Sys/Config/";
    }
  }

  private static ArrayList<String> deviceLabelArrayList    =null;
  private static ArrayList<String> transmitterArrayList       =null;

  private static boolean readTransmitterList()
  {
    try {
      //create the array lists
      transmitterArrayList=new ArrayList<String>();
      deviceLabelArrayList=new ArrayList<String>();

      if (!(new File (transmittersListFile)).exists ()) {
        return false;  // transmitter list does not exist
      }

      // read transmitterList.txt get all transmitter labels
      int isDataRead = 0;
      int tmpRepeatTime = 0;
      while (isDataRead==0 && tmpRepeatTime<10) {
        BufferedReader readerList = new BufferedReader(new FileReader(transmittersListFile));
        String transmitterLine;
        while ((transmitterLine = readerList.readLine()) != null) {
          String[] transmitterInfo = transmitterLine.split(";");
          if (transmitterInfo.length > 0 && !transmitterInfo[0].equals("")) {
            transmitterArrayList.add(transmitterInfo[0]);
            int nIndex = transmitterArrayList.lastIndexOf(transmitterInfo[0]);
            deviceLabelArrayList.add(nIndex,  transmitterInfo.length > 1 ? transmitterInfo[1] : "") ;
          }
          isDataRead++;
        }
        readerList.close();
        //check if the records have been read successfully. If no, delay 5ms
        if (isDataRead==0) {
          Thread.sleep(5);
          tmpRepeatTime++;
        }
      }
      if (isDataRead==0) {
        System.out.println("Gadget: fail to read transmitterList");
      }

    } catch (Exception e) {
      System.out.println ("Err:"+e);
      return false;
    }
    return true;
  }

  //Reads the group of the given transmitter from its sensor config file.
  private String readGroupInfo(String mac) {
    if(mac.length()==17)
      mac=mac.substring(0,2)+mac.substring(3,5)+mac.substring(6,8)
        +mac.substring(9,11)+mac.substring(12,14)+mac.substring(15,17);
    String sensorCfgLine = "";
    String result="0";
    try {
      if (!(new File (sysConfigPath+mac+"_sensorCfg.csv")).exists ()) {
        return result;
      }
      int isDataRead = 0;
      int tmpRepeatTime = 0;
      while (isDataRead==0 && tmpRepeatTime<10) {
        BufferedReader readerList = new BufferedReader(new FileReader(sysConfigPath+mac+"_sensorCfg.csv"));
        while ((sensorCfgLine = readerList.readLine()) != null) {
          String[] sensorCfgInfo = sensorCfgLine.split("[=,:;]",-1);
          if (sensorCfgInfo[0].equals("adjGeneralGroup")&& sensorCfgInfo[1]!=null) {
            result = sensorCfgInfo[1];
            isDataRead++;
            break;
          }
          isDataRead++;
        }
        readerList.close();
        //check if the records have been read successfully. If no, delay 5ms
        if (isDataRead==0) {
          Thread.sleep(5);
          tmpRepeatTime++;
        }
      }
      if (isDataRead==0) {
        System.out.println("Gadget: fail to read "+mac+"_sensorCfg.csv");
      }
    } catch (Exception e) {
      System.out.println("Gadget: readgroupinfo "+e);
    }
    return result;
  }

  private String findDefaultTx(String find_group) {
    String result="";
    for (int i=0;i<transmitterArrayList.size();i++) {
      if (i<transmitterArrayList.size()) {
        String mac=transmitterArrayList.get(i) ;
        String group=readGroupInfo(mac);
        if(group.equals(find_group))
        {
          result=mac;
          break;
        }
      }
    }
 	  return result;

  }
}
