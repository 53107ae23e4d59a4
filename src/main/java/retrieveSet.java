/*
 * Serves the Data tab: a GET lists the transmitters whose sensor config puts them in the chosen
 * group, and a POST hands back a copy of one transmitter's current reading file. doGet checks the
 * login at level 5, calls checkPlatform to set the folder paths, rebuilds the transmitter and
 * label lists from transmitterList.txt, and passes the group to writeToHtml. writeToHtml calls
 * readGroupInfo for each transmitter and emits one form row per match. doPost relies on the list
 * size and paths left in static fields by earlier GET requests, copies the file with copyfile, and
 * redirects to the copy.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class retrieveSet extends HttpServlet {
    /**
     * First field of each transmitterList.txt line, in file order; replaced on every GET, and its
     * size bounds doPost's search for the pressed button.
     */
    static ArrayList<String> transmitterArrayList = null;
    /**
     * 0 for the Windows layout, 1 for the Linux layout; set only by checkPlatform.
     */
    static int platform;
    private static final int LINUXPLATFORM = 1;
    private static final int WINPLATFORM = 0;
    /**
     * Labels kept at the same index as their entry in transmitterArrayList; empty when a list line
     * has no label field.
     */
    private static ArrayList<String> deviceLabelArrayList = null;
    /**
     * Only the initial capacity of the label list; more transmitters can still be added.
     */
    private static final int NUMOFTRANSMITTER = 200;
    /**
     * The existence of one of these two files decides which path layout checkPlatform chooses.
     */
    private static final String LINUX_TESTFILE = "webapps/examples/index.htm";
    private static final String WIN_TESTFILE = "webapps\\examples\\index.htm";
    private static String confPath = "";
    private static String dataPath = "";
    private static String appPath = "";
    private static String tempPath = "";
    /**
     * Session id from the latest GET, written into each row as the hidden tempID field.
     */
    private static String sessionID = "";
    /**
     * Root of the per-device archive folders, which writeToHtml creates and links to as
     * archive/<mac>/.
     */
    private static String archivePath = "";

    /**
     * Writes the whole Data page into the response; group is "0" for None or a letter, and the
     * method returns 0 on every path.
     */
    private int writeToHtml(HttpServletResponse response, String group)
            throws ServletException, IOException {
        PrintWriter out;
        int port = 0;
        out = response.getWriter();
        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
        out.println("<html>");
        out.println("<head>");
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
        out.println("<title>Data</title>");
        out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");
        out.println("</head>");        
        out.println("<body >");
        out.println("<div id=\"wrap\">");
        out.println("<div id=\"tabs\">");
        out.println("<ul>");
        out.println("<li ><a href=\"reading_html\"><span>Readings</span></a></li>");
        out.println("<li ><a href=\"flashChartConf\"><span>Chart</span></a></li>");
        out.println("<li><a href=\"servlet2\"><span>Setup</span></a></li>");
        out.println("<li id=\"current\"><a href=\"retrieveSet\"><span>Data</span></a></li>");
        out.println("</ul>");
        out.println("</div>");        
        out.println("<div id='header'> &#160; </div>");
        
        out.println("<script type='text/javascript'>");
        // Changing the selection reloads this servlet by GET with group=<letter>, or group=0 for
        // None.
        out.println("function gotoGroup() {var list = document.getElementById('selectgroup');window.location.href='retrieveSet?group='+list.options[list.selectedIndex].value}");
        out.println("</script>");
        out.println("<div style='text-align:left;margin:5px'>");
        out.println("<div style='height:20px;float:right'><span style='font-weight:bold;'>Group <select name=\"selectgroup\" id=\"selectgroup\" onchange='gotoGroup()' >");
        out.println("<option value=\"0\">None</option>");
        out.println("<option value=\"A\">A</option>");
        out.println("<option value=\"B\">B</option>");
        out.println("<option value=\"C\">C</option>");
        out.println("<option value=\"D\">D</option>");
        out.println("<option value=\"E\">E</option>");
        out.println("<option value=\"F\">F</option>");
        out.println("<option value=\"G\">G</option>");
        out.println("<option value=\"H\">H</option>");
        out.println("<option value=\"I\">I</option>");
        out.println("<option value=\"J\">J</option>");
        out.println("<option value=\"K\">K</option>");
        out.println("<option value=\"L\">L</option>");
        out.println("<option value=\"M\">M</option>");
        out.println("<option value=\"N\">N</option>");
        out.println("<option value=\"O\">O</option>");
        out.println("<option value=\"P\">P</option>");
        out.println("<option value=\"Q\">Q</option>");
        out.println("<option value=\"R\">R</option>");
        out.println("<option value=\"S\">S</option>");
        out.println("<option value=\"T\">T</option>");
        out.println("<option value=\"U\">U</option>");
        out.println("<option value=\"V\">V</option>");
        out.println("<option value=\"W\">W</option>");
        out.println("<option value=\"X\">X</option>");
        out.println("<option value=\"Y\">Y</option>");
        out.println("<option value=\"Z\">Z</option>");
        out.println("</select></span>");
        out.println("</div></div>");

        // Option 0 is None and A..Z follow it, so for example "C" gives 'C'-'A'+1 = 3; only the
        // first character of group is used.
        int selectedIndex=0;
        if(!group.equals("0")) {
            selectedIndex=group.charAt(0)-'A'+1;
        }        
        out.println("<script type='text/javascript'>document.getElementById('selectgroup').selectedIndex="+selectedIndex+";</script>");

        // With no transmitters listed, the page ends here without a form.
        if ((transmitterArrayList.isEmpty())) {
            out.println("No transmitter has connected to this server");
            out.println("</div>");
            out.println("</div>");
            out.println("</body>");
            out.println("</html>");
        } else {
            out.println("<form action=\"retrieveSet\" method=\"post\">");
            out.println("<div id=\"main\" style='width:800px'>");
            out.println("<fieldset><legend> Download Recorded Data  </legend>");
            out.println("<table width=\"100%\">");
            out.println("<tr>");
            out.println("<td></td>");
            out.println("<td></td>");
            out.println("</tr>");       
            // Stays 1 until a row is printed for a transmitter in the selected group.
            int noDevices=1;
            for (int count = 0; count < transmitterArrayList.size(); count++) {
                String mac = transmitterArrayList.get(count);
                // indexOf gives the first occurrence, so when the same MAC appears twice, both
                // rows show the label of the first entry.
                int i = transmitterArrayList.indexOf(mac);
                String label = deviceLabelArrayList.get(i);
                // Only MACs with six colon-separated parts are shown; for example
                // "00:11:22:33:44:55" becomes "001122334455", the stem of its config, data and
                // archive names.
                String[] macComponent = mac.split(":");
                if (macComponent.length == 6) {
                    mac = macComponent[0] + macComponent[1] + macComponent[2] + macComponent[3] + macComponent[4] + macComponent[5];
                    // readGroupInfo returns "0" when no group is configured, so such devices
                    // appear under None.
                    String tempGroup= readGroupInfo(mac);
                    if(tempGroup.equals(group)) {
                    	DataInputStream configFile = null;
                    	String archiveNewPath = archivePath + mac;
                    	File archiveFolder = new File(archiveNewPath);
                    	// Creates archive/<mac> so the archive link has a folder behind it; mkdirs
                    	// does nothing if it already exists.
                    	archiveFolder.mkdirs();                    
                    	out.println("<tr>");
                    	out.println("<td>" + label + "</td>");
                    	// The button name and the hidden MAC field below share the list index
                    	// count, not the row number, and doPost pairs them by that index.
                    	out.println("<td><input type=\"submit\" name=\"create" + count + "\" id=\"create" + count + "\""
                            	+ "value=\"Download Current Recorded Data\" /></td>");
                    	out.println("<td> <a href=\"archive/" + mac + "/\"" + ">Access Archived Recorded Data</a>" + "</td>");
                    	out.println("<td><input type=\"hidden\" id=\"tempID\" name=\"tempID\" value=\"" + sessionID + "\"></td>");
                    	out.println("<td><input type=\"hidden\" id=\"MAC" + count + "\" name=\"MAC" + count + "\" value=\"" + mac + "\"></td>");
                    	out.println("</tr>");
                        noDevices=0;
                    }
                }
            }
            // Shown when the list has entries but none belongs to the selected group or has a
            // six-part MAC.
            if(noDevices==1) {
                out.println("<tr><td>No device detected</td></tr>");
            }
            out.println("</table>");
            out.println("</fieldset>");
            out.println("</div>");
            out.println("</form>");
            out.println("</div>");
            out.println("</div>");            
            out.println("</body>");
            out.println("</html>");
        }
        return 0;
    }

    /**
     * Handles the page view; an exception from checkLogin counts as not logged in, and the request
     * is forwarded to the login servlet.
     */
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        boolean loggedIn=false;
        try {
            loggedIn=loginUtils.checkLogin(request,5);
        } catch (Exception e) {
        }
        if (!loggedIn) {
            try {
                // send forward to the servlet to login
                RequestDispatcher rd =
                                            request.getRequestDispatcher("login");
                rd.forward(request, response);
            } catch (Exception e) {
            }
            return;
        }

        DataInputStream configFile = null;
        int pos=0;
        HttpSession session=null;
        try {
            // Must run before the list is read, because it sets confPath and the other paths that
            // later steps use.
            checkPlatform();
            session = request.getSession(true);
            sessionID=session.getId();
        } catch (Exception e) {
        }

        // Group comes from the query, then from the session, then defaults to "0"; it is saved
        // back so a later visit without the parameter keeps the same group.
        String group=request.getParameter("group");
        if(group==null || group.equals("")) {
            group=(String) session.getAttribute("group");
            if(group==null || group.equals("")) {
                group="0";
            }
        }
        session.setAttribute("group", group);

        String line;
        String transmitterlist = null;
        transmitterlist = confPath + "transmitterList.txt";
        // Both lists are rebuilt on each GET, so edits to the list file show on the next page
        // load.
        transmitterArrayList = new ArrayList<String>();
        deviceLabelArrayList = new ArrayList<String>(NUMOFTRANSMITTER);
        if (new File(transmitterlist).exists()) {
            FileInputStream fstream1 = new FileInputStream(transmitterlist);
            DataInputStream in1 = new DataInputStream(fstream1);
            BufferedReader br1 = new BufferedReader(new InputStreamReader(in1));
            try {
                // Each line has the form mac;label; for example the third line gets index 2, and
                // its label is inserted at 2, which keeps both lists aligned.
                while ((line = br1.readLine()) != null) {
                    String[] component = line.split(";");
                    transmitterArrayList.add(component[0]);
                    int index = transmitterArrayList.lastIndexOf(component[0]);
                    deviceLabelArrayList.add(index, component.length > 1 ? component[1] : "");
                }
            } finally {
                // Closing the outer stream also closes the file stream it wraps.
                in1.close();
            }
        }

        writeToHtml(response,group);

    }
    
    /**
     * Picks the Windows layout if its test file exists, otherwise Linux if that test file exists,
     * and Windows when neither exists; then sets every path relative to the working directory.
     */
    private static void checkPlatform() throws Exception{
        File file =null;
        file = new File(WIN_TESTFILE);
        if (file.exists()){
            platform=WINPLATFORM;
        }else if(new File(LINUX_TESTFILE).exists()){
            platform=LINUXPLATFORM;
        } else {            
            //default win
            platform=WINPLATFORM;
        }

        //change platform setup accordingly
        if(platform==WINPLATFORM) {
            confPath="Sys\\Config\\";
            dataPath="Sys\\Data\\";
            appPath="App\\";
            tempPath="webapps\\examples\\temp\\";
            archivePath="webapps\\examples\\archive\\";
        } else {
            confPath="Sys/Config/";
            dataPath="Sys/Data/";
            appPath="App/";
            tempPath="webapps/examples/temp/";
            archivePath="webapps/examples/archive/";
        }             
    }

    /**
     * Copies <dataPath><mac>_reading.csv line by line to <tempPath><mac>_<suffix>.csv, and returns
     * 0 on success or -1 on rejection or any exception, such as a missing source file.
     */
    private int copyfile(String mac,int suffix) {
        // the MAC comes from the request and must not leave the data and temp folders
        if(mac==null || mac.contains("..") || mac.contains("/") || mac.contains("\\")) {
            return -1;
        }
        try {
            String srcFile=dataPath+mac+"_reading.csv";
            // The suffix can be negative; for example mac 001122334455 with suffix -17 gives
            // 001122334455_-17.csv.
            String dstFile=tempPath+mac+"_"+suffix+".csv";
            FileInputStream fstreamR = new FileInputStream(srcFile);
            DataInputStream inR = new DataInputStream(fstreamR);
            BufferedReader brR = new BufferedReader(new InputStreamReader(inR));
            String FnameLine = "";
            File f = new File(dstFile);
            // false truncates an existing file, and println ends each copied line with the
            // platform line separator.
            PrintStream fwriteR = new PrintStream(new BufferedOutputStream(new FileOutputStream(f, false)));
            try {
                while ((FnameLine = brR.readLine()) != null) {
                    fwriteR.println(FnameLine);
                }
            } finally {
                // Both streams are closed even when reading or writing fails partway.
                inR.close();
                fwriteR.close();
            }
        } catch (Exception e) {
            System.out.println("copy:"+e);
            return -1;
        }

        return 0;
    }
    
    /**
     * Unlike doGet, an exception thrown by checkLogin here is not caught.
     */
    protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (!loginUtils.checkLogin(request,5)) {
            request.getRequestDispatcher("login").forward(request, response);
            return;
        }
        try {
            //copy to temp folder location
            String mac = "";
            String tempID = "";
            int i = 0;
            // The first create<count> parameter present selects the row; when none is present, i
            // stays 0 and MAC0 is used.
            for (int count = 0; count < transmitterArrayList.size(); count++) {
                String check = "create" + count;
                request.getParameter(check);
                if (request.getParameter(check) != null) {
                    i = count;
                    break;
                }
            }
            mac = request.getParameter("MAC" + i); //check which mac is selected
            tempID= request.getParameter("tempID");
            
            Random r = new Random();            
            // A random int gives each download its own file name in the temp folder.
            int suffix=r.nextInt();
            if(copyfile(mac,suffix)==0) {
                String contextPath=request.getContextPath();
                // The copy in the temp folder is fetched through temp/ under the context path,
                // encoded for session tracking if needed.
                String encodedURL = response.encodeRedirectURL(contextPath+"/temp/"+mac+"_"+suffix+".csv");
                response.sendRedirect(encodedURL);
            } else {
                // copyfile failed, so a short page is sent instead of the redirect.
                PrintWriter writer = response.getWriter();
                writer.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
                writer.println("<html>");
                writer.println("<head>");
                writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
                writer.println("<title>retrieve data</title>");
                writer.println("</head>");
                writer.println("<body>");
                writer.println("no current data file");
                writer.println("");
                writer.println("<html>");
                writer.println("<body>");
                return;
            }            
            
        } catch (Exception e) {
        }
    }   
    
    /**
     * Returns the value after the adjGeneralGroup key in <confPath><mac>_sensorCfg.csv, or "0"
     * when the file or key is missing or reading fails.
     */
    private String readGroupInfo(String mac) {
        String groupInfo="0";
        String filename="";
        String fillString="";
        String[] split=null;
        
        try {
            filename=confPath+mac+"_sensorCfg.csv";
            if(new File(filename).exists()) {
                boolean loadSensorCfg=false;
                int counter=0;
                // Any line read ends the retries, so only an empty file is tried again, up to 10
                // times with 5 ms between tries.
                while(!loadSensorCfg&&(counter<10)) {
                    BufferedReader brSlot = new BufferedReader(new FileReader(filename));
                    while ((fillString = brSlot.readLine()) != null) {
                        // Splits on =, :, ; and ","; the -1 limit keeps empty fields, so
                        // "adjGeneralGroup=B" gives ["adjGeneralGroup","B"] and returns "B".
                        split = fillString.split("[=,:;]", -1);
                        // A line that is just "adjGeneralGroup" yields one field, so split[1]
                        // throws; the catch below logs it and "0" is returned.
                        if ((split[0].equals("adjGeneralGroup"))&&(split[1]!=null)) {
                            groupInfo = split[1];                                                               
                            loadSensorCfg=true;
                            break;
                        }
                        loadSensorCfg=true;
                    }
                    brSlot.close();                
                    if(!loadSensorCfg) {
                        Thread.sleep(5);
                        counter++;
                    }
                }
                if(!loadSensorCfg) {
                    System.out.println("retrieveSet: fail to read "+mac+"_sensorCfg.csv");
                }
            }
        }catch(Exception e) {
            System.out.println("retrieveSet: readgroupinfo "+e);
        }
        return groupInfo;
    }
}
