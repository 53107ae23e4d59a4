/*
 * Serves the sensor setup page for one transmitter and saves its calibration and general settings.
 * A GET resolves the group and transmitter from parameters or the session, gathers values from the
 * transmitter's status, sensor configuration and latest-reading files into a map, and writeToHtml
 * renders the form from that map. A POST runs in two steps: a first submission echoes the values
 * in a read-only confirm page, and the confirm submission (hlpFormState=1) asks a ticket server on
 * localhost over a socket before rewriting the sensor configuration file and appending to the
 * command file. checkPlatform must run first in each request because it sets the path fields the
 * file helpers use, and readTransmitterList must fill the transmitter lists before rendering or
 * default selection. Per-request state such as cmdProc lives in instance fields, and doGet and
 * doPost are synchronized on the servlet.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Servlet implementation class sensorPost
 */
public class sensorPost extends HttpServlet {
	private final int CANEXECCOMMAND = 1;
	private final int CANNOTEXECCOMMAND = 0;
	/**
	 * Default port of the ticket server; getTicketServerPort replaces it with the ticketServerPort
	 * element of config.xml when that file parses, and the new value then stays for later
	 * requests.
	 */
	private int	ticketServerPort = 50001; 
	/**
	 * checkPlatform looks for these files, relative to the working directory, to choose Windows or
	 * Linux path separators; the Windows one is tested first.
	 */
	private final String LINUX_TESTFILE = "webapps/examples/index.htm";
	private final String WIN_TESTFILE = "webapps\\examples\\index.htm";
	/**
	 * Holds WIN_PLATFORM or LINUX_PLATFORM after checkPlatform, which is also the only method that
	 * reads it.
	 */
	int platform;
	private final int LINUX_PLATFORM = 1;
	private final int WIN_PLATFORM = 0;
	/**
	 * Number of reading slots; the loops over label1 to label6, adjN and the page scripts use this
	 * bound.
	 */
	private final int NUMOFREADINGS = 6;
	/**
	 * transmittersListFile and the three directories below are relative paths set by checkPlatform
	 * on each request; the file helpers append a MAC and a suffix to the directories, for example
	 * sysConfigPath plus the MAC plus _sensorCfg.csv.
	 */
	private String transmittersListFile;
	private String sysDataPath;
    private String sysConfigPath;
    private String commandFilePath;
    /**
     * True when no command file exists for the current transmitter; doGet and doPost set it
     * through checkCommandProcessed, and writeToHtml and checkDeviceTypeAndSensorCfg read it, so
     * it has to be set for the current device before they run.
     */
    private boolean cmdProc = true;
    /**
     * Parallel lists filled by readTransmitterList: index i of deviceLabelArrayList holds the
     * display label for the MAC at index i of transmitterArrayList, which keeps the colon form
     * read from the file.
     */
    private ArrayList<String> deviceLabelArrayList = null;
	private ArrayList<String> transmitterArrayList = null;
	
 	/**
	 * write to Http		
	 */	
	private int writeToHtml(HashMap map,HttpServletResponse response,String deviceMAC,String group,String msg,String clr)
			throws ServletException, IOException {
        // Builds the whole page from map, where msg selects the mode: a non-empty msg other than
        // Confirm and NoDevice gives a message-only page, NoDevice gives the selectors with no
        // fields, Confirm gives a read-only echo of posted values, and an empty msg gives the
        // editable form. Returns -1 for a malformed MAC and 0 otherwise. df keeps up to five
        // decimals for Channel rows and df2 one decimal for other readings; Locale.US fixes the
        // decimal point as a dot.
        DecimalFormat df = new DecimalFormat("####0.0####",new DecimalFormatSymbols(Locale.US));
        DecimalFormat df2 = new DecimalFormat("####0.0",new DecimalFormatSymbols(Locale.US));
		// Receives the colon form of a 12-character MAC: 12 hex characters plus 5 colons make 17.
		char[] tmpBuf = new char[17];
		PrintWriter out = response.getWriter();
		   //---------------------------------------------- html header -----------------------------------------
		if(deviceMAC.length()!=12 && deviceMAC.length()!=0) { 
			out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
			out.println("<html>");
			out.println("<head>");
			out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
			out.println("<title>Initial Configuration</title>");
			out.println("</head>");
   			out.println("<body>");
   			out.println("Write HTML got something wrong !");
			out.println("</body>");
			out.println("</html>");
			return -1;
		}
		// The raw values are kept for comparisons, the group select index and the hidden fields,
		// while the URL-encoded copies go into the query strings of links.
		String groupName = group;
		String macName = deviceMAC;
		group = URLEncoder.encode(group, "UTF-8");
		deviceMAC = URLEncoder.encode(deviceMAC, "UTF-8");
		out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
		out.println("<title>Sensors </title>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");
		String hlp1 = "";
		String hlp2 = "";
		if(msg.equals("Confirm")) { // confirm mode, no need to let user to edit any information
			out.println("<style type='text/css'>input.textbox {border:0px}</style>");
			hlp1 = "readonly='readonly'";
			// Disabled selects are left out of a form submission, which is why the Confirm button
			// calls enableSelects before posting; readonly text inputs are still submitted.
			hlp2 = "disabled='disabled'";
		}
		out.println("</head>");
		out.println("<body>");
		out.println("<div id=\"wrap\">");
		out.println("<div id=\"tabs\">");
		out.println("<ul>");
		out.println("<li ><a href=\"reading_html?group="+group+"\"><span>Readings</span></a></li>");
		out.println("<li ><a href=\"flashChartConf?MAC="+deviceMAC+"&group="+group+"\"><span>Chart</span></a></li>");
		out.println("<li id=\"current\"><a href=\"servlet2?MAC="+deviceMAC+"&group="+group+"\"><span>Setup</span></a></li>");
		out.println("<li><a href=\"retrieveSet?group="+group+"\"><span>Data</span></a></li>");
		out.println("</ul>");
		out.println("</div>");
		out.println("<div id=\"header\">");
		out.println("<ul>");
		out.println("<li>");
		out.println("<a  href=\"servlet2?MAC="+deviceMAC+"&group="+group+"\">Network | </a> ");
		out.println("<a style=\"color: #ffffff;\" href=\"sensorPost?MAC="+deviceMAC+"&group="+group+"\">Sensors | </a>");
		out.println("<a  href=\"alarmPost?MAC="+deviceMAC+"&group="+group+"\">Alarms | </a>");
		out.println("<a href=\"upgradePost?MAC="+deviceMAC+"&group="+group+"\">System </a>");
		out.println("</li>");
		out.println("</ul> ");
		out.println("</div>");
		out.println("<div id=\"sidebar\">");
		out.println("<ul>");
		out.println("<li style=\"font-weight: bold\"><a style=\"color: #000000\" href=\"servlet2?MAC="+deviceMAC+"&group="+group+"\">TX Configuration</a></li>");
		out.println("<li><a href=\"commandConf\"> VC Configuration </a></li>");
		out.println("<li><a href=\"management\"> Management </a></li>");
		out.println("<li><a href=\"security\"> Security </a></li>");
		out.println("<li><a href=\"diagnostic_html?group="+group+"\"> Diagnostic</a></li>");
		out.println("<li><a href=\"login?logout=1\"> Logout </a></li>");
		out.println("</ul>");
		out.println("</div>");
		   //---------------------------------------------- html details -----------------------------------------
		if(!msg.equals("")&&!msg.equals("Confirm") && !msg.equals("NoDevice")) {
			out.println("<div style='margin-top:10px;color:"+clr+"'>"+msg+"</div>");
		}
		else {
			out.println("<form name=\"mainform\" id=\"mainform\" method=\"post\" action=\"sensorPost\">");
			out.println("<div id=\"main\">");
			out.println("<script type='text/javascript'>");
			// gotoGroup reloads the page by GET with only the chosen group, so doGet falls back to
			// the first transmitter of that group unless the session MAC already belongs to it.
			out.println("function gotoGroup() {var list = document.getElementById('hlpselectgroup');" +
					"window.location.href='sensorPost?group='+list.options[list.selectedIndex].value}");
			out.println("</script>");
			out.println("<div style='text-align:left;margin:5px'>");
			out.println("<div style='height:20px;float:right'><span style='font-weight:bold;'>Group <select name=\"hlpselectgroup\" id=\"hlpselectgroup\" onchange='gotoGroup()' "+hlp2+">");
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
			int hlp3 = 0;
			if(!groupName.equals("0")) {
				// Maps the group letter to its option index, None being index 0; for group C the
				// index is 67 - 65 + 1 = 3, the fourth option. The select is set by script rather
				// than by a selected attribute.
				hlp3 = (int)groupName.charAt(0) - (int)'A' + 1;
			}
			out.println("<script type='text/javascript'>document.getElementById('hlpselectgroup').selectedIndex="+hlp3+";</script>");
			out.println("<div style='text-align:left;margin:5px'>");
			// check message
			if(msg.equals("Confirm")) {
				out.println("<span style='color:green;font-weight:bold;font-size:larger;'>Please Confirm New Settings</span>");
			}
			else if(msg.equals("NoDevice")) {
				out.println("<span style='color:red;font-weight:bold;'>No Device Detected</span>");
			}
			else if(cmdProc) {
		    	// Status line for the editable form: when no command is pending and the status
		    	// file gave a Date, the time is shown; otherwise Request Pending is shown.
		    	if(map.get("Date")!=null) {
		    		try {
			    		// The parse pattern expects hyphens between the time fields and a trailing
			    		// space, and the value is shown again with colons; a value that fails to
			    		// parse is dropped silently, so no status line appears.
			    		SimpleDateFormat df1 = new SimpleDateFormat("yyyy/MM/dd HH-mm-ss ");
			    		Date readDate = df1.parse(map.get("Date").toString());
			    		DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
					    String date = format.format(readDate);
			    		out.println("<span style='color:green;font-weight:bold;'>Last Updated: "+date+"</span>");
		    		}
		    		catch(Exception e) {}
		    	}
		    	else {
		    		out.println("<span style='color:red;font-weight:bold;'>Request Pending ...</span>");
		    	}
			}
			else {
				out.println("<span style='color:red;font-weight:bold;'>Request Pending ...</span>");
			}
			// check combo box for devices
			out.println("<div style='height:20px;float:right'><span style='font-weight:bold;'>Transmitter <select name=\"hlpMAC\" id=\"hlpMAC\" onchange='gotoDevice()' "+hlp2+">");	
			// Lists the transmitters of the current group: each stored MAC must split into six
			// colon-separated parts, which are joined into the 12-character value used in links,
			// and the one equal to macName is preselected. Entries in other groups or other
			// formats are left out.
			for(int i=0;i<transmitterArrayList.size();i++) {
				String tmpstr = transmitterArrayList.get(i);
				// indexOf returns the first match, so if the same MAC appears twice in the list
				// both options show the label of the first occurrence.
				int index = transmitterArrayList.indexOf(tmpstr);
				String label = deviceLabelArrayList.get(index);
				String tmpArr[] = tmpstr.split(":");
				if(tmpArr.length==6) {
					String dID = tmpArr[0]+tmpArr[1]+tmpArr[2]+tmpArr[3]+tmpArr[4]+tmpArr[5];
					// readGroupInfo opens that device's sensor configuration file, so rendering
					// reads one file per listed transmitter.
					if(readGroupInfo(dID).equals(groupName)) {
						if(dID.equals(macName))
							out.println("<option value=\""+dID+"\""+" selected=\"selected\">"+label+"</option>");
						else
							out.println("<option value=\""+dID+"\""+">"+label+"</option>");
					}
				}
			}
			out.println("</select></span>");
			// gotoDevice reloads with the chosen MAC and the encoded current group. resetForm
			// calls form.reset, which returns the group select to its markup default, None,
			// because its real choice came from script, so the index hlp3 is applied again
			// afterwards.
			out.println("<script type='text/javascript'>function gotoDevice() {var list = document.getElementById('hlpMAC');" +
					"window.location.href='sensorPost?MAC='+list.options[list.selectedIndex].value+'&group="+group+"'"+
					"}"+
					"function resetForm() {"+
					"var form = document.getElementById('mainform');"+
					"if(form!=null)"+
					"form.reset();"+
					"document.getElementById('hlpselectgroup').selectedIndex="+hlp3+";"+
					"}"+
					"</script>");
			out.println("</div></div>");
			// Fields are drawn for a real device; for NoDevice only the two selectors and the red
			// notice remain.
			if(!msg.equals("NoDevice")) {
				String checked = "checked='checked'";
				// Active is checked unless the posted confirm values lack adjGeneralActive, since
				// an unchecked box sends nothing, or the stored value is "0". With no value at all
				// outside Confirm, the box stays checked.
				if((msg.equals("Confirm")&&map.get("adjGeneralActive")==null)||
						(map.get("adjGeneralActive")!=null&&map.get("adjGeneralActive").toString().equals("0")))
					checked = "";
				String checked2 = "checked='checked'";
				if((msg.equals("Confirm")&&map.get("adjGeneralCommand")==null)||
						(map.get("adjGeneralCommand")!=null&&map.get("adjGeneralCommand").toString().equals("0")))
					checked2 = "";
				out.println("<fieldset>");
				out.println("<legend> General </legend>");
				out.println("<table width='100%'>");
				out.println("<tr>");
				out.println("<td>Active</td><td><input type='checkbox' name='adjGeneralActive' id='adjGeneralActive' value='1' "+checked+" "+hlp2+" onChange='deactivateWarning()'></td>");
				out.println("</tr>");
				out.println("<tr>");
				String selA = "";
				String selB = "";
				String selC = "";
				String selD = "";
				String selE = "";
				String selF = "";
				String selG = "";
				String selH = "";
				String selI = "";
				String selJ = "";
				String selK = "";
				String selL = "";
				String selM = "";
				String selN = "";
				String selO = "";
				String selP = "";
				String selQ = "";
				String selR = "";
				String selS = "";
				String selT = "";
				String selU = "";
				String selV = "";
				String selW = "";
				String selX = "";
				String selY = "";
				String selZ = "";
				// Marks the option matching the stored or posted group letter; "0" or any other
				// value marks none, so the browser shows the first option, None.
				if(map.get("adjGeneralGroup")!=null) {
					if(map.get("adjGeneralGroup").toString().equals("A"))
						selA = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("B"))
						selB = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("C"))
						selC = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("D"))
						selD = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("E"))
						selE = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("F"))
						selF = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("G"))
						selG = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("H"))
						selH = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("I"))
						selI = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("J"))
						selJ = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("K"))
						selK = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("L"))
						selL = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("M"))
						selM = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("N"))
						selN = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("O"))
						selO = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("P"))
						selP = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("Q"))
						selQ = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("R"))
						selR = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("S"))
						selS = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("T"))
						selT = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("U"))
						selU = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("V"))
						selV = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("W"))
						selW = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("X"))
						selX = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("Y"))
						selY = "selected=\"selected\"";
					else if(map.get("adjGeneralGroup").toString().equals("Z"))
						selZ = "selected=\"selected\"";
				}
				out.println("<td>Group</td><td><select name=\"adjGeneralGroup\" id=\"adjGeneralGroup\" "+hlp2+">");
				out.println("<option value=\"0\" >None</option>");
				out.println("<option value=\"A\" "+selA+">A</option>");
				out.println("<option value=\"B\" "+selB+">B</option>");
				out.println("<option value=\"C\" "+selC+">C</option>");
				out.println("<option value=\"D\" "+selD+">D</option>");
				out.println("<option value=\"E\" "+selE+">E</option>");
				out.println("<option value=\"F\" "+selF+">F</option>");
				out.println("<option value=\"G\" "+selG+">G</option>");
				out.println("<option value=\"H\" "+selH+">H</option>");
				out.println("<option value=\"I\" "+selI+">I</option>");
				out.println("<option value=\"J\" "+selJ+">J</option>");
				out.println("<option value=\"K\" "+selK+">K</option>");
				out.println("<option value=\"L\" "+selL+">L</option>");
				out.println("<option value=\"M\" "+selM+">M</option>");
				out.println("<option value=\"N\" "+selN+">N</option>");
				out.println("<option value=\"O\" "+selO+">O</option>");
				out.println("<option value=\"P\" "+selP+">P</option>");
				out.println("<option value=\"Q\" "+selQ+">Q</option>");
				out.println("<option value=\"R\" "+selR+">R</option>");
				out.println("<option value=\"S\" "+selS+">S</option>");
				out.println("<option value=\"T\" "+selT+">T</option>");
				out.println("<option value=\"U\" "+selU+">U</option>");
				out.println("<option value=\"V\" "+selV+">V</option>");
				out.println("<option value=\"W\" "+selW+">W</option>");
				out.println("<option value=\"X\" "+selX+">X</option>");
				out.println("<option value=\"Y\" "+selY+">Y</option>");
				out.println("<option value=\"Z\" "+selZ+">Z</option>");
				out.println("</select></td>");
				out.println("</tr>");
				
				out.println("</table>");
				out.println("</fieldset>");
				out.println("<br/>");
				// checkDeviceType puts deviceType and the labels into the map; when it was not
				// called, as when the status file is missing in the second branch of doGet,
				// deviceType stays "0" and all labels are empty, so no reading fieldsets follow.
				String deviceType = "0";
				if(map.get("deviceType")!=null) {
					deviceType = map.get("deviceType").toString();
				}
				String selTempC = "";
				String selTempF = "";
				// Unit codes map to options by position: temperature 0 is C and 1 is F, barometric
				// 0 hPa, 1 inHg and 2 mmHg, pressure 0 kPa, 1 PSI and 2 kg/cm2; an unknown code
				// selects nothing.
				if(map.get("ucTempUnit")!=null) {
					if(map.get("ucTempUnit").toString().equals("0"))
						selTempC = "selected=\"selected\"";
					else if(map.get("ucTempUnit").toString().equals("1"))
						selTempF = "selected=\"selected\"";
				}
				String selhPa = "";
				String selinHg = "";
				String selmmHg = "";
				if(map.get("ucBaroUnit")!=null) {
					if(map.get("ucBaroUnit").toString().equals("0"))
						selhPa = "selected=\"selected\"";
					else if(map.get("ucBaroUnit").toString().equals("1"))
						selinHg = "selected=\"selected\"";
					else if(map.get("ucBaroUnit").toString().equals("2"))
						selmmHg = "selected=\"selected\"";
				}
				String selkPa = "";
				String selpsi = "";
				String selkgcm = "";
				if(map.get("ucPresUnit")!=null) {
					if(map.get("ucPresUnit").toString().equals("0"))
						selkPa = "selected=\"selected\"";
					else if(map.get("ucPresUnit").toString().equals("1"))
						selpsi = "selected=\"selected\"";
					else if(map.get("ucPresUnit").toString().equals("2"))
						selkgcm = "selected=\"selected\"";
				}
				// Only the first reading of each kind gets the unit select; later ones get an
				// empty span named after the kind and slot number, which updateUnit fills with the
				// select's text. For device type 2, Temperature 1 gets ucTempUnit and Temperature
				// 2 gets the span tempUnit2.
				int hlpTmpUnit = 0;
				int hlpBaroUnit = 0;
				int hlpPresUnit = 0;
				// Slots run from 1 to NUMOFREADINGS and empty labels are skipped; the label prefix
				// decides the first row, so Humidity 1 and Humidity 2 both take the Humidity
				// layout.
				for(int i=1;i<=NUMOFREADINGS;i++) {
					String label = "";
					if(map.get("label"+i)!=null) {
						label = map.get("label"+i).toString();
					}
					if(!label.equals("")) {
						out.println("<fieldset>");
						out.println("<legend> "+label+" </legend>");
						out.println("<table width='100%'>");
						out.println("<tr>");
						// temp unit
						if(label.startsWith("Humidity")) {
							out.println("<td style='width:33%'>Unit %</td>");
							out.println("<td style='width:33%'></td>");
							out.println("<td style='width:33%'></td>");
						}
						else if(label.startsWith("Pressure")) {
							if(hlpPresUnit==0) {
								out.println("<td style='width:33%'>Unit <select name=\"ucPresUnit\" id=\"ucPresUnit\" onchange=\"updateUnit('presUnit','ucPresUnit')\" "+hlp2+">");
								out.println("<option value=\"0\" "+selkPa+">kPa</option>");
								out.println("<option value=\"1\" "+selpsi+">PSI</option>");
								out.println("<option value=\"2\" "+selkgcm+">kg/cm2</option>");
								out.println("</select></td>");
								hlpPresUnit = 1;
							}
							else
								out.println("<td style='width:33%'>Unit <span name=\"presUnit"+i+"\" id=\"presUnit"+i+"\"></span></td>");
							out.println("<td style='width:33%'></td>");
							out.println("<td style='width:33%'></td>");
						}
						else if(label.startsWith("Barometric")) {
							if(hlpBaroUnit==0) {
								out.println("<td style='width:33%'>Unit <select name=\"ucBaroUnit\" id=\"ucBaroUnit\" onchange=\"updateUnit('baroUnit','ucBaroUnit')\" "+hlp2+">");
								out.println("<option value=\"0\" "+selhPa+">hPa</option>");
								out.println("<option value=\"1\" "+selinHg+">inHg</option>");
								out.println("<option value=\"2\" "+selmmHg+">mmHg</option>");
								out.println("</select></td>");
								hlpBaroUnit = 1;
							}
							else
								out.println("<td style='width:33%'>Unit <span name=\"baroUnit"+i+"\" id=\"baroUnit"+i+"\"></span></td>");
							out.println("<td style='width:33%'></td>");
							out.println("<td style='width:33%'></td>");
						}
						else if(label.startsWith("Temperature")) {
							if(hlpTmpUnit==0) {
								out.println("<td style='width:33%'>Unit <select name=\"ucTempUnit\" id=\"ucTempUnit\" onchange=\"updateUnit('tempUnit','ucTempUnit')\" "+hlp2+">");
								out.println("<option value=\"0\" "+selTempC+">C</option> ");
								out.println("<option value=\"1\" "+selTempF+">F</option>");
					    		out.println("</select></td>");
					    		hlpTmpUnit = 1;
							}
							else
								out.println("<td style='width:33%'>Unit <span name=\"tempUnit"+i+"\" id=\"tempUnit"+i+"\"></span></td>");
							// temp sensor type
							if(deviceType.equals("20")) {
								String selTc0 = "";
								String selTc1 = "";
								String selTc2 = "";
								String selTc3 = "";
								String selTc4 = "";
								String selTc5 = "";
								String selTc6 = "";
								String selTc7 = "";
								String selTc8 = "";
								String selTc9 = "";
								String selTc10 = "";
								// Stored codes 0 to 9 select their own option; any other stored
								// value, including 10, selects Disabled, and no stored value
								// selects nothing, so the browser shows J.
								if(map.get("tc_type"+i)!=null) {
									if(map.get("tc_type"+i).toString().equals("0"))
										selTc0 = "selected=\"selected\"";
									else if(map.get("tc_type"+i).toString().equals("1"))
										selTc1 = "selected=\"selected\"";
									else if(map.get("tc_type"+i).toString().equals("2"))
										selTc2 = "selected=\"selected\"";
									else if(map.get("tc_type"+i).toString().equals("3"))
										selTc3 = "selected=\"selected\"";
									else if(map.get("tc_type"+i).toString().equals("4"))
										selTc4 = "selected=\"selected\"";
									else if(map.get("tc_type"+i).toString().equals("5"))
										selTc5 = "selected=\"selected\"";
									else if(map.get("tc_type"+i).toString().equals("6"))
										selTc6 = "selected=\"selected\"";
									else if(map.get("tc_type"+i).toString().equals("7"))
										selTc7 = "selected=\"selected\"";
									else if(map.get("tc_type"+i).toString().equals("8"))
										selTc8 = "selected=\"selected\"";
									else if(map.get("tc_type"+i).toString().equals("9"))
										selTc9 = "selected=\"selected\"";
									else
										selTc10 = "selected=\"selected\"";
								}
								out.println("<td style='width:33%'>TC Type <select name=\"tc_type"+i+"\" id=\"tc_type"+i+"\" onChange='showCjMsg()' "+hlp2+">");
					    		out.println("<option value=\"0\" "+selTc0+">J</option> ");
					    		out.println("<option value=\"1\" "+selTc1+">K</option>");
					    		out.println("<option value=\"2\" "+selTc2+">E</option>");
					    		out.println("<option value=\"3\" "+selTc3+">T</option>");
					    		out.println("<option value=\"4\" "+selTc4+">S</option>");
					    		out.println("<option value=\"5\" "+selTc5+">R</option>");
					    		out.println("<option value=\"6\" "+selTc6+">B</option>");
					    		out.println("<option value=\"7\" "+selTc7+">N</option>");
					    		out.println("<option value=\"8\" "+selTc8+">C</option>");
					    		out.println("<option value=\"9\" "+selTc9+">DINJ</option>");
					    		out.println("<option value=\"10\" "+selTc10+">Disabled</option>");
					    		out.println("</select></td>");
					    		out.println("<td style='width:33%'></td>");
							}
							else {
								out.println("<td style='width:33%'></td>");
								out.println("<td style='width:33%'></td>");
							}
						}
						else if(label.startsWith("Channel")){
							// Channel rows carry a free-text unit read from the map, escaped with
							// escapeHtml because it sits inside a quoted attribute; checkInputs
							// refuses ; : = and , in it, the characters the configuration and
							// status files are split on.
							String unitStr = "";
							if(map.get("cVIunit"+i)!=null)
								unitStr = map.get("cVIunit"+i).toString();
							out.println("<td>Unit <input class='textbox' type=\"text\" name=\"cVIunit"+i+"\" id=\"cVIunit"+i+"\" value=\""+escapeHtml(unitStr)+"\" size=\"6\" maxlength=\"15\" "+hlp1+"/></td>");
							String vi0 = "";
							String vi1 = "";
							String vi2 = "";
							String vi3 = "";
							String vi4 = "";
							// Analog input codes 0 to 4 select their option by position; other or
							// missing values select nothing, so the browser shows 100 mV.
							if(map.get("vi_type"+i)!=null) {
								if(map.get("vi_type"+i).toString().equals("0"))
									vi0 = "selected=\"selected\"";
								else if(map.get("vi_type"+i).toString().equals("1"))
									vi1 = "selected=\"selected\"";
								else if(map.get("vi_type"+i).toString().equals("2"))
									vi2 = "selected=\"selected\"";
								else if(map.get("vi_type"+i).toString().equals("3"))
									vi3 = "selected=\"selected\"";
								else if(map.get("vi_type"+i).toString().equals("4"))
									vi4 = "selected=\"selected\"";
							}
							out.println("<td>Analog Input <select name=\"vi_type"+i+"\" id=\"vi_type"+i+"\" "+hlp2+" "+hlp2+">");
				    		out.println("<option value=\"0\" "+vi0+">100 mV</option> ");
				    		out.println("<option value=\"1\" "+vi1+">1 V</option>");
				    		out.println("<option value=\"2\" "+vi2+">10 V</option>");
				    		out.println("<option value=\"3\" "+vi3+">20 mA</option>");
				    		out.println("<option value=\"4\" "+vi4+">Disabled</option>");
				    		out.println("</select></td>");
						}
						
						out.println("</tr>");
						out.println("<tr>");
						// default select offset
						String sel1 = "";
						String sel2 = "";
						if(map.get("adj"+i)!=null&&map.get("adj"+i).toString().equals("1")) {
							sel2 = "selected='selected'";
						}
						else {
							sel1 = "selected='selected'";
						}
						// input1ReadLow
						double readLow = 0;
						if(sel1.equals("")&&map.get("readLow"+i)!=null&&!map.get("readLow"+i).toString().equals(""))
							readLow = Double.parseDouble(map.get("readLow"+i).toString());
						// input1ReadHigh
						double readHigh = 100;
						if(sel1.equals("")&&map.get("readHigh"+i)!=null&&!map.get("readHigh"+i).toString().equals(""))
							readHigh = Double.parseDouble(map.get("readHigh"+i).toString());
						// input1fScale
						double scale = 1;
						if(sel1.equals("")&&map.get("fScale"+i)!=null&&!map.get("fScale"+i).toString().equals(""))
							scale = Double.parseDouble(map.get("fScale"+i).toString());
						// input1fOffset
						double offset = 0;
						if(map.get("fOffset"+i)!=null&&!map.get("fOffset"+i).toString().equals(""))
							offset = Double.parseDouble(map.get("fOffset"+i).toString());
						// ref low, high
						double refLow = 0;
						double refHigh = 100;
						// In Scale & Offset mode the reference points are rebuilt from the stored
						// calibration as reading times scale plus offset, and the offset box shows
						// 0 because the offset is folded into them. With readLow 0, readHigh 100,
						// scale 1.5 and offset 2, refLow is 2 and refHigh is 152; saveSensorConf
						// turns those points back into the same scale and offset.
						if(sel1.equals("")) {
							refLow = (readLow*scale)+offset;
							refHigh = (readHigh*scale)+offset;
							offset = 0;
						}
						// The confirm page shows what was posted, so submitted values replace the
						// ones derived above when they are present and non-empty.
						if(msg.equals("Confirm")) {
							if(map.get("adjReadLow"+i)!=null&&!map.get("adjReadLow"+i).toString().equals(""))
								readLow = Double.parseDouble(map.get("adjReadLow"+i).toString());
							if(map.get("adjReadHigh"+i)!=null&&!map.get("adjReadHigh"+i).toString().equals(""))
								readHigh = Double.parseDouble(map.get("adjReadHigh"+i).toString());
							if(map.get("adjRefLow"+i)!=null&&!map.get("adjRefLow"+i).toString().equals(""))
								refLow = Double.parseDouble(map.get("adjRefLow"+i).toString());
							if(map.get("adjRefHigh"+i)!=null&&!map.get("adjRefHigh"+i).toString().equals(""))
								refHigh = Double.parseDouble(map.get("adjRefHigh"+i).toString());
							if(map.get("adjOffset"+i)!=null&&!map.get("adjOffset"+i).toString().equals(""))
								offset = Double.parseDouble(map.get("adjOffset"+i).toString());
						}
						
						out.println("<td>Adjust by <select name='adj"+i+"' id='adj"+i+"' onChange='chooseSOInput("+i+")' "+hlp2+">");
			    		out.println("<option value=\"0\" "+sel1+">Offset</option> ");
			    		out.println("<option value=\"1\" "+sel2+">Scale & Offset</option>");
			    		out.println("</select></td>");
			    		String tmpStr;
			    		// Channel values use up to five decimals and other readings one, so an
			    		// offset of 1.23456 shows as 1.23456 on a Channel row and as 1.2
			    		// elsewhere.
			    		if(label.startsWith("Channel"))
			    			tmpStr = df.format(offset);
			    		else 
			    			tmpStr = df2.format(offset);
			    		out.println("<td>Offset <input class='textbox' type=\"text\" name=\"adjOffset"+i+"\" id=\"adjOffset"+i+"\" value=\""+tmpStr+"\" size=\"6\" maxlength=\"7\" "+hlp1+"/></td>");
			    		// The Latest spans, rd and runit plus the slot number, start empty and are
			    		// filled by the polling script written at the end of the form.
			    		out.println("<td><span>Latest: </span><span  name='rd"+i+"' id='rd"+i+"'></span><span  name='runit"+i+"' id='runit"+i+"' style='margin-left:5px'></span></td>");
			    		out.println("<tr><td></td>");
			    		if(label.startsWith("Channel"))
			    			tmpStr = df.format(readLow);
			    		else 
			    			tmpStr = df2.format(readLow);
			    		out.println("<td>Reading Low <input class='textbox' type=\"text\" name=\"adjReadLow"+i+"\" id=\"adjReadLow"+i+"\" value=\""+tmpStr+"\" size=\"6\" maxlength=\"7\" "+hlp1+"/></td>");
			    		if(label.startsWith("Channel"))
			    			tmpStr = df.format(refLow);
			    		else 
			    			tmpStr = df2.format(refLow);
			    		out.println("<td>Ref. Low <input class='textbox' type=\"text\" name=\"adjRefLow"+i+"\" id=\"adjRefLow"+i+"\" value=\""+tmpStr+"\" size=\"6\" maxlength=\"7\" "+hlp1+"/></td>");
			    		out.println("</tr>");
			    		out.println("<tr><td></td>");
			    		if(label.startsWith("Channel"))
			    			tmpStr = df.format(readHigh);
			    		else 
			    			tmpStr = df2.format(readHigh);
			    		out.println("<td>Reading High <input class='textbox' type=\"text\" name=\"adjReadHigh"+i+"\" id=\"adjReadHigh"+i+"\" value=\""+tmpStr+"\" size=\"6\" maxlength=\"7\" "+hlp1+"/></td>");
			    		if(label.startsWith("Channel"))
			    			tmpStr = df.format(refHigh);
			    		else 
			    			tmpStr = df2.format(refHigh);
			    		out.println("<td>Ref. High <input class='textbox' type=\"text\" name=\"adjRefHigh"+i+"\" id=\"adjRefHigh"+i+"\" value=\""+tmpStr+"\" size=\"6\" maxlength=\"7\" "+hlp1+"/></td>");
			    		out.println("</tr>");
			    		out.println("</tr>");
			    		out.println("</table>");
			    		out.println("</fieldset>");
			    		out.println("<br/>");
					}
				}
				// CJ compensation
				if(deviceType.equals("20")) {					
					String cjSel0 = "";
					String cjSel1 = "";
					String cjSel2 = "";
					String cjSel3 = "";
					if(map.get("ucDoCJcomp")!=null&&map.get("ucDoCJcomp").toString().equals("1"))
						cjSel1 = "selected='selected'";
					else if(map.get("ucDoCJcomp")!=null&&map.get("ucDoCJcomp").toString().equals("2"))
						cjSel2 = "selected='selected'";
					else if(map.get("ucDoCJcomp")!=null&&map.get("ucDoCJcomp").toString().equals("9"))
						cjSel3 = "selected='selected'";
					else
						cjSel0 = "selected='selected'";
					out.println("<fieldset>");
					out.println("<legend> Cold Junction Compensation </legend>");
					out.println("Operation <select name=\"ucDoCJcomp\" id=\"ucDoCJcomp\" onChange='showCjMsg()' "+hlp2+">");
					out.println("<option value=\"0\" "+cjSel0+">Normal</option> ");
					out.println("<option value=\"1\" "+cjSel1+">Compensate Channel 1</option>");
					out.println("<option value=\"2\" "+cjSel2+">Compensate Channel 2</option>");
					out.println("<option value=\"9\" "+cjSel3+">Compensated</option>");
					out.println("</select>");
					out.println("<div name='cjMsg' id='cjMsg' style='margin-top:5px;color:red'></div>");
					out.println("</fieldset>");
					out.println("<br/>");
				}
				// update states 
				out.println("<script type='text/javascript'>" +
						"function showCjMsg() {" +
						"var list = document.getElementById('ucDoCJcomp');" +
						"if(list!=null) {" +
						"var index = list.options[list.selectedIndex].value;" +
						"if(index=='1'||index=='2') {" +
						"var tclist = document.getElementById('tc_type'+index);" +
						"var tcIndex = tclist.options[tclist.selectedIndex].text;" +
						"if(tcIndex=='B') {" +
						"document.getElementById('cjMsg').innerHTML = 'B Type Thermocouple Cannot Measure Zero Degree Celcius.';" +
						"list.selectedIndex = 0;" +
						"}" +
						"else {" +
						"document.getElementById('cjMsg').innerHTML = 'Please Apply Zero Degree Celcius to Channel '+index+' before Proceeding.';" +
						"}" +
						"}" +
						"else {" +
						"document.getElementById('cjMsg').innerHTML = '';" +
						"}" +
						"}" +
						"}" +
						"function updateUnit(unit,sel) {" +
						"var list = document.getElementById(sel);" +
						"for(var i=0;i<"+NUMOFREADINGS+";i++) {" +
						"var x = document.getElementById(unit+(i+1));" +
						"if(x!=null && list!=null) {"+
						"x.innerHTML = list.options[list.selectedIndex].text}" +
						"}" +
						"}" +
						"function chooseSOInput(i) {" +
						"var x = document.getElementById('adj'+i);" +
						"if(x!=null) {" +
						"if(x.options[x.selectedIndex].text=='Offset') {" +
						"document.getElementById('adjOffset'+i).disabled = '';" +
						"document.getElementById('adjReadLow'+i).disabled = 'disabled';" +
						"document.getElementById('adjReadHigh'+i).disabled = 'disabled';" +
						"document.getElementById('adjRefLow'+i).disabled = 'disabled';" +
						"document.getElementById('adjRefHigh'+i).disabled = 'disabled';" +
						"}" +
						"else {" +
						"document.getElementById('adjOffset'+i).disabled = 'disabled';" +
						"document.getElementById('adjReadLow'+i).disabled = '';" +
						"document.getElementById('adjReadHigh'+i).disabled = '';" +
						"document.getElementById('adjRefLow'+i).disabled = '';" +
						"document.getElementById('adjRefHigh'+i).disabled = '';" +
						"}" +
						"}" +
						"}" +
						"function checkInputs() {" +
						"for(var i=0;i<"+NUMOFREADINGS+";i++) {" +
						"var msg = document.getElementById('adjRefHigh'+i);" +
						"if(msg!=null&&isNaN(parseFloat(msg.value))) {" +
						"alert('References can only accept numbers');" +
						"return false;" +
						"}" +
						"var msg = document.getElementById('adjRefLow'+i);" +
						"if(msg!=null&&isNaN(parseFloat(msg.value))) {" +
						"alert('References can only accept numbers');" +
						"return false;" +
						"}" +
						"var msg = document.getElementById('adjReadHigh'+i);" +
						"if(msg!=null&&isNaN(parseFloat(msg.value))) {" +
						"alert('Readings can only accept numbers');" +
						"return false;" +
						"}" +
						"var msg = document.getElementById('adjReadLow'+i);" +
						"if(msg!=null&&isNaN(parseFloat(msg.value))) {" +
						"alert('Readings can only accept numbers');" +
						"return false;" +
						"}" +
						"var msg = document.getElementById('adjOffset'+i);" +
						"if(msg!=null&&isNaN(parseFloat(msg.value))) {" +
						"alert('Offsets can only accept numbers');" +
						"return false;" +
						"}" +
						"var msg = document.getElementById('cVIunit'+i);" +
						"if(msg!=null&&(msg.value.indexOf(';')!=-1||msg.value.indexOf(':')!=-1||msg.value.indexOf('=')!=-1||msg.value.indexOf(',')!=-1)) {" +
						"alert('; : = and , are not allowed in units');" +
						"return false;" +
						"}" +
						"}" +
						"}" +
						"function enableSelects() {" +
						"var slt = document.getElementById('ucTempUnit');" +
						"if(slt!=null) {" +
						"slt.disabled='';" +
						"}" +
						"slt = document.getElementById('ucBaroUnit');" +
						"if(slt!=null) {" +
						"slt.disabled='';" +
						"}" +
						"slt = document.getElementById('ucPresUnit');" +
						"if(slt!=null) {" +
						"slt.disabled='';" +
						"}" +
						"slt = document.getElementById('ucDoCJcomp');" +
						"if(slt!=null) {" +
						"slt.disabled='';" +
						"}" +
						"slt = document.getElementById('adjGeneralActive');" +
						"if(slt!=null) {" +
						"slt.disabled='';" +
						"}" +
						"slt = document.getElementById('adjGeneralCommand');" +
						"if(slt!=null) {" +
						"slt.disabled='';" +
						"}" +
						"slt = document.getElementById('adjGeneralGroup');" +
						"if(slt!=null) {" +
						"slt.disabled='';" +
						"}" +
						"for(var i=0;i<"+NUMOFREADINGS+";i++) {" +
						"slt = document.getElementById('adj'+i);" +
						"if(slt!=null) {" +
						"slt.disabled='';" +
						"}" +
						"slt = document.getElementById('vi_type'+i);" +
						"if(slt!=null) {" +
						"slt.disabled='';" +
						"}" +
						"slt = document.getElementById('tc_type'+i);" +
						"if(slt!=null) {" +
						"slt.disabled='';" +
						"}" +
						"}" +
						"}" +
						"function deactivateWarning() {" +
						"if(document.getElementById('adjGeneralActive').checked=='') {" +
						"var resp=confirm('Transmitter will be deactivated. It will be reactivated once it reboots again. Continue to deactivate?');"+
						"if(resp==false) {document.getElementById('adjGeneralActive').checked='checked';} else {document.forms['mainform'].submit();}" +
						"}" +
						"}" +
						"showCjMsg();updateUnit('tempUnit','ucTempUnit');updateUnit('baroUnit','ucBaroUnit');updateUnit('presUnit','ucPresUnit');");
				// The script just printed defines showCjMsg, which warns when compensation targets
				// a channel and resets the choice if that channel's thermocouple is type B,
				// updateUnit, which copies a unit select's text into the matching spans, and
				// chooseSOInput, which enables either the offset box or the four point boxes
				// according to the mode. The load-time mode pass is skipped on the confirm page so
				// its fields stay locked.
				if(!msg.equals("Confirm"))
					out.println("for(var i=0;i<"+NUMOFREADINGS+";i++)chooseSOInput(i);");
				// checkInputs blocks submission on the first reference, reading or offset box that
				// parseFloat rejects, or on a unit containing ; : = or a comma. enableSelects
				// clears disabled on the selects before the confirm post so their values are sent.
				// deactivateWarning asks before unchecking Active and, if accepted, submits the
				// form at once.
				out.println("</script>");
				// save button
				if(macName.length()==12) {
					int tmpi = 0;
					for(int i=0;i<12;i+=2) {
						tmpBuf[tmpi++] = macName.charAt(i);
						tmpBuf[tmpi++] = macName.charAt(i+1);
						if(i<10)
							tmpBuf[tmpi++] = ':';
					}
				}
				String tmpStr = new String(tmpBuf);
				// doPost takes the MAC from this hidden field and strips its colons only when it
				// has 17 characters, and the ticket server requests also expect that 17-character
				// form.
				out.println("<input type=\"hidden\" id=\"MAC\" name=\"MAC\" value=\""+escapeHtml(tmpStr)+"\">");
				out.println("<input type=\"hidden\" id=\"group\" name=\"group\" value=\""+escapeHtml(groupName)+"\">");
				out.println("<p>");
				// The confirm page adds hlpFormState=1, which sends the next post to the saving
				// branch of doPost, and Cancel discards by reloading with GET. The editable page
				// submits without it, which leads to the confirm step.
				if(msg.equals("Confirm")) {
					out.println("<input type=\"hidden\" id=\"hlpFormState\" name=\"hlpFormState\" value=\"1\">");
					out.println("<input type=\"submit\" value=\"Confirm\" onClick=\"enableSelects()\"/>"+" "+
									"<input type=\"button\" value=\"Cancel\" onclick=\"location.href='sensorPost?MAC="+deviceMAC+"&group="+group+"'\"/>");
				}
				else {
					out.println("<input type=\"submit\" value=\"Save Changes\" onClick=\"return checkInputs()\"/> "+
								"<button type='button' onclick='resetForm();'>Reset</button>");
				}
				out.println("</p>");
				out.println("</div>"); // end div main
				out.println("</form>");
				// Outside confirm mode the page polls sensorPostRsp every 2000 ms by POST with the
				// colon MAC. Each response line of comma-separated key=value fields fills the rd
				// and runit spans; the unit picks a color, and the readings Open, Disabled, Cal or
				// Lost turn red. A reply that starts with a DOCTYPE declaration, such as an HTML
				// page, shows Please refresh, and a non-200 status shows No response.
				if(!msg.equals("Confirm")) {
					out.println("<script type='text/javascript'>function request(url) {" +
							"var params=\"user=datetime&seq=12345678\";" +
							"xmlhttp=GetXmlHttpObject();" +
							"if (xmlhttp!=null) {" +
								"xmlhttp.open(\"POST\",url,true);" +
								"xmlhttp.setRequestHeader(\"Content-type\", \"application/x-www-form-urlencoded\");" +
								"xmlhttp.setRequestHeader(\"Content-length\", params.length);" +
								"xmlhttp.setRequestHeader(\"Connection\", \"close\");" +
								"xmlhttp.onreadystatechange=stateChanged;" +
								"xmlhttp.send(params);" +
							"} else {" +
								"alert(\"Your browser does not support XMLHTTP.\");" +
							"}" +
						"}" +
						"function GetXmlHttpObject() {" +
							"xmlhttp=null;" +
							"if (window.XMLHttpRequest) {" +
								"xmlhttp=new XMLHttpRequest();" +
							"} else if (window.ActiveXObject) {" +
								"xmlhttp=new ActiveXObject(\"Microsoft.XMLHTTP\");" +
							"}" +
						"return xmlhttp;" +
						"}" +
						"function stateChanged() " +
						"{" +
						"if (xmlhttp.readyState==4) {" +
							"if(xmlhttp.status==200) {"  +
								"var response = xmlhttp.responseText;" +
								"var res=response.split(\"\\n\");" +
								"for (i=0;i<res.length;i++) {" +
									"var field = res[i].split(\",\");" +
									"if(field.length>=2) {"  +
										"for(var j=0;j<field.length;j++) {" +
											"var getStr = field[j].split(\"=\");" +
											"if(getStr.length >=1 ) {" +
												"var value = \"\";" +
												"for(var k=1;k<getStr.length;k++)value += getStr[k]+\" \";" +
												"value = value.substring(0,value.length-1);" +
												"if(getStr[0].indexOf(\"rd\") === 0 && document.getElementById(\"rd\"+getStr[0].charAt(2))!=null) {" +
													"document.getElementById(\"rd\"+getStr[0].charAt(2)).innerHTML = value;" +
												"}" +
												" else if(getStr[0].indexOf(\"runit\") === 0 && document.getElementById(\"rd\"+getStr[0].charAt(5))!=null) {" +
													"document.getElementById(\"runit\"+getStr[0].charAt(5)).innerHTML = value;" +
													"var clr=\"black\";" +
													"if(value==\"C\"||value==\"F\") {" +
															"clr = \"rgb(138,66,0)\";" +
													"}" +
													"else if(value==\"%\") {" +
															"clr = \"rgb(0,0,204)\";" +
													"}" +
													"else if(value==\"%\") {" +
															"clr = \"rgb(153,0,153)\";" +
													"}" +
													"else if(value==\"hPa\"||value==\"inHg\"||value==\"mmHg\") {" +
															"clr = \"rgb(0,128,0)\";" +
													"}" +
													"else {" +
															"clr = \"rgb(96,96,96)\";" +
													"}" +
													"var rdclr = clr;" +
													"var rd = document.getElementById(\"rd\"+getStr[0].charAt(5)).innerHTML;" +
													"if(rd==\"Open\"||rd==\"Disabled\"||rd==\"Cal\"||rd==\"Lost\")" +
															"rdclr = \"rgb(255,0,0)\";" +
													"document.getElementById(\"rd\"+getStr[0].charAt(5)).style.color = rdclr;" +
													"document.getElementById(\"runit\"+getStr[0].charAt(5)).style.color = clr;" +
												"}"+
											"}" +
										"}" +
									"}" +
									" else {" +
										"if(field[0].indexOf(\"<!DOCTYPE\") === 0) {" +
											"for(var i=1;i<7&&document.getElementById(\"rd\"+i)!=null;i++) {" +
													"document.getElementById(\"rd\"+i).innerHTML=\"Please refresh\";" +
													"document.getElementById(\"rd\"+i).style.color=\"red\";" +
													"document.getElementById(\"runit\"+i).innerHTML=\"\";" +
											"}" +
										"}" +
									"}" +
								"}" +
							"}"+
							" else {"+
								"for(var i=1;i<7&&document.getElementById(\"rd\"+i)!=null;i++) {"+
										"document.getElementById(\"rd\"+i).innerHTML=\"No response\";"+
										"document.getElementById(\"rd\"+i).style.color=\"red\";"+
										"document.getElementById(\"runit\"+i).innerHTML=\"\";"+
								"}" +
							"}"+
						"}"+
					"}"+
					"setInterval(\"request('sensorPostRsp?device="+URLEncoder.encode(tmpStr, "UTF-8")+"')\",2000);"+
					"</script>");
				}
			}
		}
		// Closes the wrap div opened for each page that passed the MAC check.
		out.println("</div>"); // end div wrap
		out.println("</body>");
		out.println("</html>");
		return 0;
	}

	/**
	 * Replaces the five characters with special meaning in HTML text and quoted attributes by
	 * entities, so a"b becomes a&quot;b; a null argument throws NullPointerException from
	 * s.length().
	 */
	private String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
	/**
	 * Do the HTTP get
	 */
	@SuppressWarnings("unchecked")
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		// doGet and doPost are synchronized, so one request at a time uses the shared fields of
		// this instance. A failed login check forwards to login; an exception during the check
		// ends the request with no output.
		try {
     		if (!loginUtils.checkLogin(request, 9))  {
    			request.getRequestDispatcher("login").forward(request, response);
    			return;
    		}
		}
		catch(Exception e) {
			return;
		}
		
		String deviceMAC ="";
		int result = 0;
		// Collects key-to-value strings from the status and configuration files for writeToHtml; a
		// later put replaces an earlier value with the same key.
		HashMap map = new HashMap<String, String>();
		
		// The whole handler runs inside a try whose catch is empty, so an exception leaves
		// whatever part of the page was already written.
		try {
      	 	// check OS  
        	checkPlatform();
        	
        	// read transmitters mac list
        	readTransmitterList();
        	// checkPlatform has to precede readTransmitterList because the list path comes from
        	// it; an empty or missing list gives a message page with an empty MAC, which
        	// writeToHtml accepts.
        	if(transmitterArrayList.size()==0) {
        		// update html
    			result = writeToHtml(null,response,"","","No Device Detected.","red"); 
    			return;
        	} 	
            // The group comes from the parameter, then the session, then "0" for no group, and is
            // saved back to the session for later requests.
            HttpSession session = request.getSession(true);
			String group = request.getParameter("group");
			if(group==null||group.equals("")) {
				group = (String)session.getAttribute("group");
				if(group==null||group.equals("")) {
 					group = "0";
 				}
			}
			session.setAttribute("group", group);
			
            deviceMAC = request.getParameter ("MAC");
            
            if(deviceMAC==null||deviceMAC.equals(""))
            	deviceMAC = (String)session.getAttribute("mac");
        	// The MAC falls back to the first transmitter of the group when it is missing,
        	// contains characters other than letters, digits and colons, or belongs to another
        	// group; readGroupInfo accepts both the 12- and the 17-character form.
        	if(deviceMAC==null || deviceMAC.equals("")||!deviceMAC.matches("[0-9A-Za-z:]+")||!readGroupInfo(deviceMAC).equals(group))
        		deviceMAC = findDefaultTx(group);
            // Strips colons so the file names below use the 12-character form: 00:11:AA:BB:CC:DD
            // becomes 0011AABBCCDD.
            if(deviceMAC.length()==17)
            	deviceMAC = deviceMAC.substring(0, 2)+deviceMAC.substring(3, 5)+deviceMAC.substring(6, 8)+
            				deviceMAC.substring(9, 11)+deviceMAC.substring(12, 14)+deviceMAC.substring(15, 17);
            session.setAttribute("mac", deviceMAC);
        	// findDefaultTx returns an empty string when no transmitter is in the group, which
        	// gives the NoDevice page.
        	if(deviceMAC.equals("")) {
    			result = writeToHtml(null,response,deviceMAC,group,"NoDevice","red");
    			return;
        	}
            // Has to run before the status and configuration reads, since
            // checkDeviceTypeAndSensorCfg and writeToHtml consult cmdProc.
            cmdProc = checkCommandProcessed(deviceMAC);
			// A sensor command is still pending and a sensor configuration file exists: with
			// cmdProc false, checkDeviceTypeAndSensorCfg has copied every configuration key line
			// into map, so the page shows the requested values, and only Date is taken from the
			// status file.
			if(!cmdProc && checkCommandProcessSensor(deviceMAC)&&checkDeviceTypeAndSensorCfg(map,deviceMAC)) {
				if(new File(sysDataPath+deviceMAC+"_status.csv").exists()) {
	        	    int rd = 0;
	        	    int loop = 0;
	        	    // The read is repeated up to 10 times with 5 ms pauses while it yields no
	        	    // lines at all; rd counts lines read, not matches.
	        	    while(rd==0&&loop<10) {
		        	    BufferedReader br = new BufferedReader(new FileReader(sysDataPath+deviceMAC+"_status.csv"));
		        	    String temp;
		        	    boolean flag=false;
		        	    String splitStr[];
		        	    // Stops at the Date line; splitting on '=', ',' and ':' keeps as the value
		        	    // only the text between the key and the next of those separators.
		        	    while((!flag)&&((temp = br.readLine()) != null)) {
		    		       	splitStr = temp.split("[=,:]");
		    		       	if(splitStr.length >= 2) {
		        				if(splitStr[0]!=null&&splitStr[1]!=null) {
		        					if(splitStr[0].equals("Date")) {
		        						flag=true;
		        						map.put(splitStr[0], splitStr[1]);
		        					}
		        				}
		    		       	}
		        	        rd++;
		        	    }
		        	    br.close();
	        	    	if(rd==0) {
	        	    		Thread.sleep(5);
	        	    		loop++;
		        	    }
	        	    }
	        	    if(rd==0)
	        	    	System.out.println("sensorPost: fail to read "+deviceMAC+"_status.csv");
	        	}
            	// update html
    			result = writeToHtml(map,response,deviceMAC,group,"","");
			}
			else {
				// Otherwise the status file supplies the values: the configuration read comes
				// first and, when cmdProc is true, adds only adj and read keys; then each status
				// line with a key and a value is added, replacing any configuration value with the
				// same key.
				if(new File(sysDataPath+deviceMAC+"_status.csv").exists()) {
					// check device type
					checkDeviceTypeAndSensorCfg(map,deviceMAC);
	        	    int rd = 0;
	        	    int loop = 0;
	        	    while(rd==0&&loop<10) {
		        	    BufferedReader br = new BufferedReader(new FileReader(sysDataPath+deviceMAC+"_status.csv"));
		        	    String temp;
		        	    String splitStr[];
		        	    while((temp = br.readLine()) != null) {
		    		       	// Each status line keeps its first two fields as key and value, so a
		    		       	// line fOffset1=2.5 stores 2.5 under fOffset1.
		    		       	splitStr = temp.split("[=,:]");
		    		       	if(splitStr.length >= 2) {
		        				if(splitStr[0]!=null&&splitStr[1]!=null) {
		        					map.put(splitStr[0], splitStr[1]);
		        				}
		    		       	}
		        	        rd++;
		        	    }
		        	    br.close();
	        	    	if(rd==0) {
	        	    		Thread.sleep(5);
	        	    		loop++;
		        	    }
	        	    }
	        	    if(rd==0)
	        	    	System.out.println("sensorPost: fail to read "+deviceMAC+"_status.csv");
	        	}
            	// update html
    			result = writeToHtml(map,response,deviceMAC,group,"","");
			}
          
 
		} catch (Exception e) {}
	}
	
	/**
	 * Reads config.xml from the configuration directory and takes the text of a ticketServerPort
	 * element as the port. A missing file leaves the current value, and a parse error, a
	 * non-number or an element with no child node is caught, leaving ticketServerPort as it was
	 * when the exception occurred.
	 */
	private void getTicketServerPort() {
        try {
           // default system path name
           String systemFile = sysConfigPath+"config.xml";
           File fp = null;
        
           fp = new File(systemFile);
		   if(fp.exists()) {
              NodeList nodeLst;
              DocumentBuilderFactory dbf = null;
              DocumentBuilder db = null;
              Document doc = null;
              
              dbf = DocumentBuilderFactory.newInstance();
              // keep external entities and DTDs out of the parsed configuration
              dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
              dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
              db = dbf.newDocumentBuilder();
              doc = db.parse(systemFile);
              // The wildcard returns all elements in document order, so with several
              // ticketServerPort elements the last one parsed wins unless an earlier failure stops
              // the loop.
              nodeLst = doc.getElementsByTagName("*");
              for(int i=0;i<nodeLst.getLength();i++) {
        	 	  Element ne = (Element)nodeLst.item(i);
         		  String val = ne.getFirstChild().getNodeValue();
         		  if(ne.getNodeName().equals("ticketServerPort")) {
         			  ticketServerPort = Integer.parseInt(val.trim());
         		  }
              }
		   }
        } catch(Exception e) {}
    }
	
	/**
	 * Asks the local ticket server whether this transmitter may take a command: it sends
	 * COMMANDSTART;mac and returns the number in the third field of a reply that echoes
	 * COMMANDSTART and the same MAC, so COMMANDSTART;00:11:AA:BB:CC:DD;1 returns 1. ERROR or any
	 * other reply returns 0, and a MAC not of 17 characters returns -1. A failed connection
	 * propagates as IOException, and once connected, finally closes the socket on every path.
	 */
	private int askTicketServer(String deviceMAC) throws IOException {
		String serverName = null;
 		getTicketServerPort();
 		serverName = "localhost";
 		
 		int port = ticketServerPort;
		Socket sock = new Socket(serverName,port);
		int needToDo = 0;
		try {

		if(deviceMAC.length()!=17) {
			return -1;
		}

			BufferedReader stdIn;
			stdIn = new BufferedReader(new InputStreamReader(System.in));

			PrintWriter os = new PrintWriter(sock.getOutputStream(), true);
			BufferedReader brSocket = new BufferedReader(new InputStreamReader(sock.getInputStream()));

			os.println(String.format("COMMANDSTART;%s",deviceMAC));
			String readLine = brSocket.readLine();
			
			if (readLine.equals("ERROR")) {
				needToDo = 0;
			} else {
				String arg[] = readLine.split(";");
				if(arg.length>=3&&arg[0].equals("COMMANDSTART")&&arg[1].equals(deviceMAC)) {
					needToDo = Integer.parseInt(arg[2]);
				}
				else {
					needToDo = 0;
				}
				
			}
		} finally { sock.close(); }

		return needToDo;
	}
	
	/**
	 * Do the HTTP post
	 */
	@SuppressWarnings("unchecked")
	protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
 		// Same login gate and serialization as doGet; the writer is fetched here for the
 		// plain-text lines printed after some results.
 		try {
     		if (!loginUtils.checkLogin(request, 9)) {
     			request.getRequestDispatcher("login").forward(request, response);
     			return;
     		}
		}
		catch(Exception e) {
			return;
		}
		PrintWriter out = null;out = response.getWriter();
		String deviceMAC;
		// firstly check OS  
		checkPlatform();
 		
		// read transmitters mac list
    	readTransmitterList();
    	// As in doGet, checkPlatform precedes readTransmitterList, and an empty list ends with a
    	// message page.
    	if(transmitterArrayList.size()==0) {
    		// update html
			writeToHtml(null,response,"","","No Device Detected.","red");
			return;

    	}
		
	    HttpSession session = request.getSession(true);
		String group = request.getParameter("group");
		if(group==null||group.equals("")) {
			group = (String)session.getAttribute("group");
			if(group==null||group.equals("")) {
				group = "0";
			}
		}
 		session.setAttribute("group", group);
 		
 		deviceMAC = request.getParameter ("MAC");
        
        if(deviceMAC==null||deviceMAC.equals(""))
        	deviceMAC = (String)session.getAttribute("mac");
        // Resolution follows doGet; the form's hidden MAC field carries the 17-character colon
        // form.
        if(deviceMAC==null || deviceMAC.equals("")||!deviceMAC.matches("[0-9A-Za-z:]+")||!readGroupInfo(deviceMAC).equals(group))
    		deviceMAC = findDefaultTx(group);
        // reformat macID
        String macID = "";
        // Only the 17-character colon form yields macID; a MAC of any other length leaves macID
        // empty and gives the NoDevice page.
        if(deviceMAC.length()==17) {
        	String mac_array[] = deviceMAC.split(":");
        	macID = mac_array[0]+mac_array[1]+mac_array[2]+mac_array[3]+mac_array[4]+mac_array[5];
        }
        session.setAttribute("mac", macID);
    	if(macID.equals("")) {
			writeToHtml(null,response,macID,group,"NoDevice","red");
			return;
    	}
        cmdProc = checkCommandProcessed(macID);

 		// First step, from the editable page: the Active checkbox sends "1" when checked and
 		// nothing when not, so absence means 0 and any other value keeps the stored state.
 		if(request.getParameter ("hlpFormState")==null) {
 			// update this value all the time, for activate or deactivate this transmitter
 			int currActive = checkGeneralActive(macID);
 			int tmpActive = currActive;
    		if(request.getParameter ("adjGeneralActive")!=null && request.getParameter ("adjGeneralActive").toString().equals("1"))
    			tmpActive = 1;
    		else if(request.getParameter ("adjGeneralActive")==null)
    			tmpActive = 0;
    		String currGroup = group;
    		String tmpGroup = currGroup;
    		if(request.getParameter ("adjGeneralGroup")!=null)
    			tmpGroup = request.getParameter ("adjGeneralGroup").toString();
    		// check command state
    		if(cmdProc || tmpActive!=currActive || !currGroup.equals(tmpGroup)) {
    			// The confirm page is offered when no command is pending, or when the submission
    			// changes Active or the group; otherwise the wait message is shown. For example,
    			// with a command file present and only an offset edited, the user is told to wait.
    			HashMap map = new HashMap<String, String>();
	    		// show format
	    		Enumeration<String> paramNames = request.getParameterNames();
	     		// Each parameter except MAC and those starting with hlp goes into map; the values
	     		// of a repeated parameter are concatenated with no separator.
	     		while(paramNames.hasMoreElements()) {
	     			String paramName = paramNames.nextElement();
	    			if(paramName.equals("MAC")||paramName.startsWith("hlp"))
	    				continue;
	        		String[] paramValues = request.getParameterValues (paramName);
	        		String tmpStr = "";
	        		for(int p=0;p<paramValues.length;p++) {
	        			tmpStr = tmpStr + paramValues[p];
	        		}
	        		map.put(paramName,tmpStr);
	     		}
	     		
	     	 	// check device type
	        	checkDeviceType(map,macID);
	
	    		// checkDeviceType has just added deviceType and the labels, which the posted
	    		// fields lack and which decide which fieldsets the confirm page draws.
	    		writeToHtml(map,response,macID,group,"Confirm","");
    		}
    		else {
        		writeToHtml(null,response,macID,group,"Please Wait until Last Request Complete.","red");
    		}
 		}
 		else if(request.getParameter ("hlpFormState")!=null && request.getParameter ("hlpFormState").equals("1")) {
 			// update this value all the time, for activate or deactivate this transmitter
 			int currActive = checkGeneralActive(macID);
 			// Second step, from the confirm page: hlpFormState is "1" and the requested Active
 			// value is derived as in the first step.
 			int tmpActive = currActive;
    		if(request.getParameter ("adjGeneralActive")!=null && request.getParameter ("adjGeneralActive").toString().equals("1"))
    			tmpActive = 1;
    		else if(request.getParameter ("adjGeneralActive")==null)
    			tmpActive = 0;
    		// A change of Active is sent first as a DEVICESTATUS request with the posted colon
    		// MAC; a nonzero answer ends with the Inactivated page, clears the session MAC and
    		// skips all saving. Otherwise, including when the server answers 0, the normal save
    		// path runs.
    		if(tmpActive!=currActive&&askTicketServerGeneralActive(request.getParameter ("MAC"),tmpActive)!=0) {
				writeToHtml(null,response,"","","Transmitter Inactivated.","green");
    			session.setAttribute("mac","");
				out.println();
    		}
    		else {
    	    	// The ticket server decides whether a command may be queued now: 0 means no, -1
    	    	// means the posted MAC was not in colon form, and other values allow writing the
    	    	// files.
    	    	int result = askTicketServer(request.getParameter ("MAC"));
    	    	
	    		if(result==0) {
	    			// change back group info
	    			String currGroup = group;
	    			String tmpGroup = currGroup;
	        		if(request.getParameter ("adjGeneralGroup")!=null)
	        			tmpGroup = request.getParameter ("adjGeneralGroup").toString();
	        		// With no command allowed, only a group change is stored, directly in the
	        		// sensor configuration file through changeServerSideSetting; anything else
	        		// gets the wait message.
	        		if(!tmpGroup.equals(currGroup)) {
	        			changeServerSideSetting(sysConfigPath+macID+"_sensorCfg.csv","adjGeneralGroup",tmpGroup);
	        			writeToHtml(null,response,macID,group,"Server Related Settings Are Saved.","green");
	        		}
	        		else 
	        			writeToHtml(null,response,macID,group,"Please Wait until Last Request Complete.","red");
	    		}
	    		else {
	    	    	if(result==-1){
	    	    		out.println("ticket server got somthing wrong");
	    	    		out.println("");
	    	    		return;
	    	    	}	    	    	
					// default value, for the switch of device
		 			int active = currActive;
					int generalCommand = 1;

		    		if(request.getParameter ("adjGeneralCommand")==null || request.getParameter ("adjGeneralCommand").toString().equals("0"))
		    			generalCommand = 0;
		    		// The sensor configuration file is rewritten from scratch while the command
		    		// file is opened for append, so lines from earlier saves stay in it; while it
		    		// exists, checkCommandProcessed reports a pending command.
		    		File writeFile1 = new File(sysConfigPath+macID+"_sensorCfg.csv");
		    		PrintStream putfile1 = new PrintStream(new BufferedOutputStream(new FileOutputStream(writeFile1)));
		    		File writeFile2 = new File(commandFilePath+macID+"_command.txt");
		    		PrintStream putfile2 = new PrintStream(new BufferedOutputStream(new FileOutputStream(writeFile2,true)));
		    		Enumeration<String> paramNames = request.getParameterNames();
			     	while(paramNames.hasMoreElements()) {
			    		String paramName = paramNames.nextElement();
			    		// Parameters named MAC or group, or starting with adj or hlp, are skipped;
			    		// saveSensorConf turns the adj calibration fields into scale and offset
			    		// instead. The rest go to both files as name=value;, so tc_type1 with 2
			    		// writes tc_type1=2; and an empty value writes tc_type1=;.
			    		if(paramName.equals("MAC")||paramName.equals("group")||paramName.startsWith("adj")||paramName.startsWith("hlp"))
			    			continue;
			    		else {
			    			putfile2.print(paramName);
			    			putfile1.print(paramName);
			    		}
			        	// begin set command box
		        		String[] paramValues = request.getParameterValues (paramName);
			        	if(paramValues.length==1) {
			        		String thisVal= paramValues[0];
				        	if(thisVal.length()==0) {
				        		putfile2.println("=;");
				        		putfile1.println("=;");
				        	}
				        	else {
				        		putfile2.println("="+thisVal+";");
				        		putfile1.println("="+thisVal+";");
				        	}
			        	}
			        	else {
			        		// A repeated parameter is written as its name followed directly by the
			        		// joined values, with no = or ;.
			        		for(int p=0;p<paramValues.length;p++){
								putfile2.print(paramValues[p]);
								putfile1.print(paramValues[p]);
			        		}
			        		putfile2.println("");
			        		putfile1.println("");
			        	}
			     	}
			     
			     	// saveSensorConf appends the per-slot calibration and the general settings
			     	// before both streams are closed, which flushes their buffered output.
			     	saveSensorConf(request,putfile1,putfile2,active,generalCommand);
			     	putfile2.close();
			     	putfile1.close();		        	
			        // complete write and clear all file
		        	writeToHtml(null,response,macID,group,"Configuration Will Be Applied in the Next Cycle","green");
					out.println("");
	    		}
    		}
     	} else { // got wrong command 
     		// Any other hlpFormState value renders the page as for a GET.
     		doGet(request,response);
     	}
	}
	
	/**
	 * Sets the four path fields for the detected platform; the Windows test file is checked first,
	 * and when neither test file exists the Windows paths are used. The command and configuration
	 * directories are the same.
	 */
	private void checkPlatform() {
    	try {
        	if (new File(WIN_TESTFILE).exists()) {    
           		platform = WIN_PLATFORM;
        	} else if(new File(LINUX_TESTFILE).exists()) {
           		platform = LINUX_PLATFORM;
        	} else {
           		platform = WIN_PLATFORM;
        	}
       		if(platform==WIN_PLATFORM) {
       			transmittersListFile = "Sys\\Config\\transmitterList.txt";
       			sysDataPath = "Sys\\Data\\";
       			sysConfigPath = "Sys\\Config\\";
       			commandFilePath = "Sys\\Config\\";
       		}
       		else {
       			transmittersListFile = "Sys/Config/transmitterList.txt";
       			sysDataPath = "Sys/Data/";
       			sysConfigPath = "Sys/Config/";
       			commandFilePath = "Sys/Config/";
       		}
    	} catch (Exception e) {}
	}
	
	/**
	 * Adds deviceType and the labels, then copies the sensor configuration file into map. Each
	 * line is split on '=' and ';' and the non-empty parts after the key are joined with single
	 * spaces, so readLow1=12.5; stores 12.5. With cmdProc false every key line is copied;
	 * otherwise only keys starting with adj or read, leaving other values to the status file.
	 * Returns true when the file exists, even if no line was read.
	 */
	private boolean checkDeviceTypeAndSensorCfg(HashMap<String, String> map,String deviceMAC) {
		boolean fileExist = false;
		// check device type
    	checkDeviceType(map,deviceMAC);

		try {
            if(new File(sysConfigPath+deviceMAC+"_sensorCfg.csv").exists()) {
       	        int rd = 0;
       	        int loop = 0;
       	        while(rd==0&&loop<10) {
    	        	BufferedReader br = new BufferedReader(new FileReader(sysConfigPath+deviceMAC+"_sensorCfg.csv"));
    	        	String temp;
    	    	    String interval;
    	    	    String splitStr[];
    	   	        while ((temp = br.readLine()) != null) {
    	   	       		splitStr = temp.split("[=;]",-1);
    	   	       		if(splitStr.length >= 2) {
    	   	       			interval = "";
    	   	       			for(int len=1;len<splitStr.length;len++) {
    	       	       			if(!splitStr[len].equals("")) {
    	   	       					interval += splitStr[len]+" ";
    	       	       			}
    	   	       			}
    	       	       		if(!interval.equals(""))
	       	       				interval = interval.substring(0, interval.length()-1);
	       	       			if(!cmdProc||splitStr[0].startsWith("adj")||splitStr[0].startsWith("read"))
	       	       				map.put(splitStr[0],interval);
	    	   	       	}
    	   	       	rd++;
    	   	   	}
    		   	br.close();
    	    	if(rd==0) {
    	    		Thread.sleep(5);
    	    		loop++;
    	    	}
       	        }
    			if(rd==0)
    				System.out.println("sensorPost: fail to read "+deviceMAC+"_sensorCfg.csv");
            	
           	fileExist = true;
            }
		} catch(Exception e) {}
		return fileExist;
	}
	
	/**
	 * Finds the device type in the latest-reading file and writes deviceType and label1 to label6
	 * into map. The type defaults to 20 when the file is missing or has no Device field, and a
	 * failure while reading is caught, keeping the type found so far.
	 */
	private void checkDeviceType(HashMap<String, String> map,String deviceMAC) {
		// default value 
		int deviceType = 20;
		try {
        	if(new File(sysDataPath+deviceMAC+"_latestreading.csv").exists()) {
	        	    int rd = 0;
	        	    int loop = 0;
	        	    while(rd==0&&loop<10) {
		        	    BufferedReader br = new BufferedReader(new FileReader(sysDataPath+deviceMAC+"_latestreading.csv"));
		        	    String temp;
		        	    String splitStr[];
		        	    String interval[];
		        	    while((temp = br.readLine()) != null) {
		    		       	// Fields after the first are checked, at most NUMOFREADINGS per line;
		    		       	// a field Device 24 sets the type to 24, and setting total to
		    		       	// NUMOFREADINGS ends the scan of that line. The file is read to its
		    		       	// end, so the last Device field wins.
		    		       	splitStr = temp.split(",",-1);
		    		       	int handlerIndex = 1;
		    			    int total = 0;
		    			    while(total<NUMOFREADINGS&&handlerIndex<splitStr.length) {
		        				interval = splitStr[handlerIndex++].split(" ",-1);
		        				if(interval[0].equals("Device")&&interval[1]!=null&&!interval[1].equals("")) {
		        					deviceType = Integer.parseInt(interval[1]);
		        					total=NUMOFREADINGS;
		        				}
		        				total++;
		    			    }
		        	        rd++;
		        	    }
		        	    br.close();
	    	        	if(rd==0) {
	    	        		Thread.sleep(5);
	    	        		loop++;
	    		        }
	        	    }
	        	    if(rd==0)
	        	    	System.out.println("sensorPost: fail to read "+deviceMAC+"_latestreading.csv");
        	}
	    } catch(Exception e) {}
        map.put("deviceType", Integer.toString(deviceType));
        // Types sharing a layout fall through to one case; an unlisted type sets no labels, so
        // writeToHtml draws no reading fieldsets. For example type 6 gives Temperature 1,
        // Humidity, Temperature 2 and Barometric Pressure in slots 1 to 4.
        switch(deviceType) {
        case 1: // same label as case 16
        case 16:
        	map.put("label1", "Temperature");
        	map.put("label2", "");
        	map.put("label3", "");
        	map.put("label4", "");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 2:
        	map.put("label1", "Temperature 1");
        	map.put("label2", "Temperature 2");
        	map.put("label3", "Barometric Pressure");
        	map.put("label4", "");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 3:
        	map.put("label1", "Temperature 1");
        	map.put("label2", "Temperature 2");
        	map.put("label3", "Humidity");
        	map.put("label4", "");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 4: // same label as case 20
        case 20:
        	map.put("label1", "Temperature 1");
        	map.put("label2", "Temperature 2");
        	map.put("label3", "");
        	map.put("label4", "");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 5: // same label as case 15
        case 15:
        	map.put("label1", "Temperature");
        	map.put("label2", "Humidity");
        	map.put("label3", "");
        	map.put("label4", "");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 6:
        	map.put("label1", "Temperature 1");
        	map.put("label2", "Humidity");
        	map.put("label3", "Temperature 2");
        	map.put("label4", "Barometric Pressure");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 7:
        	map.put("label1", "Temperature 1");
        	map.put("label2", "Humidity 1");
        	map.put("label3", "Temperature 2");
        	map.put("label4", "Humidity 2");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 8:
        	map.put("label1", "Temperature 1");
        	map.put("label2", "Humidity");
        	map.put("label3", "Temperature 2");
        	map.put("label4", "");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 9:	// same label with 14
        case 14:
        	map.put("label1", "Temperature");
        	map.put("label2", "Barometric Pressure");
        	map.put("label3", "");
        	map.put("label4", "");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 10:
        	map.put("label1", "Temperature 1");
        	map.put("label2", "Barometric Pressure 1");
        	map.put("label3", "Temperature 2");
        	map.put("label4", "Barometric Pressure 2");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 11:
        	map.put("label1", "Temperature 1");
        	map.put("label2", "Barometric Pressure");
        	map.put("label3", "Temperature 2");
        	map.put("label4", "Humidity");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 12:
        	map.put("label1", "Temperature 1");
        	map.put("label2", "Barometric Pressure");
        	map.put("label3", "Temperature 2");
        	map.put("label4", "");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 13:
        	map.put("label1", "Temperature");
        	map.put("label2", "Barometric Pressure");
        	map.put("label3", "Humidity");
        	map.put("label4", "");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 24:
        	map.put("label1", "Channel 1");
        	map.put("label2", "Channel 2");
        	map.put("label3", "");
        	map.put("label4", "");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 29:
        	map.put("label1", "Temperature");
        	map.put("label2", "Pressure");
        	map.put("label3", "");
        	map.put("label4", "");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        case 30:
        	map.put("label1", "Temperature 1");
        	map.put("label2", "Pressure 1");
        	map.put("label3", "Temperature 2");
        	map.put("label4", "Pressure 2");
        	map.put("label5", "");
        	map.put("label6", "");
        	break;
        default:
        	break;
        }
	}
	
	
	/**
	 * Appends adj, readLow and readHigh lines for slots 1 to NUMOFREADINGS to the configuration
	 * stream, and for slots 1 to 4 writes fScale and fOffset to both streams. Offset mode writes
	 * scale 1.0 and the posted offset as sent; Scale & Offset mode fits a line through the two
	 * points. A non-numeric value throws inside the try, which ends the method silently, so the
	 * general settings lines are then not written.
	 */
	private void saveSensorConf(HttpServletRequest request,PrintStream putfile1,PrintStream putfile2,int active,int command) {
        DecimalFormat df = new DecimalFormat("####0.0####",new DecimalFormatSymbols(Locale.US));
 		try {
	        double readLow,readHigh,refLow,refHigh,offset,Scale;
	        
    		for(int i=1;i<=NUMOFREADINGS;i++) {
    	 		String adj ="0";
    	 		String rl = "0.0";
     	 		String re = "100.0";
    	 		
    	 		//--------------------file1 (sensor configuration file) needs to set
    	 		if(request.getParameter ("adj"+i)!=null)
    	 			adj = request.getParameter ("adj"+i).toString();
    	 		if(request.getParameter ("adjReadLow"+i)!=null&&!request.getParameter ("adjReadLow"+i).toString().equals(""))
    	 			rl = request.getParameter ("adjReadLow"+i).toString();
     	 		if(request.getParameter ("adjReadHigh"+i)!=null&&!request.getParameter ("adjReadHigh"+i).toString().equals(""))
     	 			re = request.getParameter ("adjReadHigh"+i).toString();
     	 		
    	 		putfile1.println("adj"+i+"="+adj+";");
    	 		putfile1.println("readLow"+i+"="+rl+";");
    	 		putfile1.println("readHigh"+i+"="+re+";");
    	 		
    	 		//--------------------file2 (command file) needs to set
    	 		if(i<=4) {
	        		if(adj.equals("0")) {
    	 		
		    	 		String scale = "1.0";
		    	 		String offst = "0.0";
	   	      
		    	 		if(request.getParameter ("adjOffset"+i)!=null)
		    	 			offst = request.getParameter ("adjOffset"+i).toString();
		    	 		putfile2.println("fScale"+i+"="+scale+";");
		    	 		putfile2.println("fOffset"+i+"="+offst+";");

		 	 	 		// --------------------file1 (sensor configuration file) needs to set
		      	 		putfile1.println("fScale"+i+"="+scale+";");
		    	 		putfile1.println("fOffset"+i+"="+offst+";");
	        		}
	        		else if(adj.equals("1")) {
	        			if(rl.equals(""))
	        				readLow = 0;
	        			else
	        				readLow = Double.parseDouble(rl);
	        			if(re.equals(""))
	        				readHigh = 100;
	        			else
	        				readHigh = Double.parseDouble(re);
	        			
	        			refLow = 0;
	        			if(request.getParameter ("adjRefLow"+i)!=null && !request.getParameter ("adjRefLow"+i).toString().equals(""))
	        				refLow = Double.parseDouble(request.getParameter ("adjRefLow"+i).toString());
	        			refHigh = 100;
	        			if(request.getParameter ("adjRefHigh"+i)!=null && !request.getParameter ("adjRefHigh"+i).toString().equals(""))
	        				refHigh = Double.parseDouble(request.getParameter ("adjRefHigh"+i).toString());
	        			
		      			// Two-point fit: readings 0 and 100 with references 2 and 152 give Scale
		      			// (152 - 2) / (100 - 0) = 1.5 and offset 2 - 1.5 * 0 = 2, the inverse of
		      			// how writeToHtml rebuilds the references.
		      			Scale = (refHigh-refLow)/(readHigh-readLow);
		      			offset = refLow-(Scale*readLow);
		      			
	        			putfile2.println("fScale"+i+"="+df.format(Scale)+";");
	        			putfile2.println("fOffset"+i+"="+df.format(offset)+";");

		 	 	 		// --------------------file1 (sensor configuration file) needs to set
	        			putfile1.println("fScale"+i+"="+df.format(Scale)+";");
	        			putfile1.println("fOffset"+i+"="+df.format(offset)+";");
	        		}
    	 		}
    		}
    		// ----------------file1 (sensor configuration file) needs to set
  		  	putfile1.println("adjGeneralActive="+active+";");
  		  	putfile1.println("adjGeneralCommand="+command+";");
  		  	if(request.getParameter ("adjGeneralGroup")!=null)
  		  		putfile1.println("adjGeneralGroup="+request.getParameter ("adjGeneralGroup").toString()+";");
  		  	putfile1.println("");

 		} catch (Exception e) {}
 		
	}
		
	/**
	 * Reports the command as processed while no command file exists for the MAC; the file's
	 * existence alone marks a pending command.
	 */
	private boolean checkCommandProcessed(String deviceMAC) {
		boolean processDone = true;

		if(new File(commandFilePath+deviceMAC+"_command.txt").exists()) {
			processDone = false;
		}
		return processDone;
	}
	
	/**
	 * True when the command file has a line whose key starts with cVIunit, vi_type, fScale or
	 * fOffset, so the pending command touches the sensor keys this page edits. Existence is
	 * checked under commandFilePath and the content read under sysConfigPath, which checkPlatform
	 * sets to the same directory. A missing or unreadable file gives false.
	 */
	private boolean checkCommandProcessSensor(String deviceMAC) {
		boolean processDone = false;
 		try {
	     	if(new File(commandFilePath+deviceMAC+"_command.txt").exists()) {
	     		int rd = 0;
	     		int loop = 0;
	     		while(rd==0&&loop<10) {
		        	BufferedReader br = new BufferedReader(new FileReader(sysConfigPath+deviceMAC+"_command.txt"));
		        	String temp;
		    	    String interval[];
		   	        while ((temp = br.readLine()) != null) {
		   	       		interval = temp.split("[=;]",-1);
		   	       		// check sensor command
		   	       		if(interval[0].startsWith("cVIunit")||interval[0].startsWith("vi_type")||interval[0].startsWith("fScale")||interval[0].startsWith("fOffset")) {
		   	       			processDone = true;
		   	       			br.close(); 
		   	       			return processDone;
		   	       		}
		   	       		rd++;
		   	   		}
		        	br.close();
		        	if(rd==0) {
		        		Thread.sleep(5);
			       	    loop++;
		        	}
	     		}
	     		if(rd==0) {
	    			System.out.println("sensorPost: fail to read "+deviceMAC+"_command.txt");
	    			return (processDone);
	     		}
	     	}
	    } catch(Exception e) {}
		return processDone;
	}

	/**
	 * Returns the stored Active state: a value of "0" gives 0, anything else 1, and a missing
	 * file, a missing line or a read failure also gives 1. Parts after the key are joined as in
	 * checkDeviceTypeAndSensorCfg, so adjGeneralActive=0; reads as "0".
	 */
	private int checkGeneralActive(String deviceMAC) {
		int active = 1;
 		try {
	     	if(new File(sysConfigPath+deviceMAC+"_sensorCfg.csv").exists()) {
	     		int rd = 0;
	     		int loop = 0;
	     		while(rd==0&&loop<10) {
		        	BufferedReader br = new BufferedReader(new FileReader(sysConfigPath+deviceMAC+"_sensorCfg.csv"));
		        	String temp;
		    	    String interval;
		    	    String splitStr[];
		   	        while ((temp = br.readLine()) != null) {
		   	       		splitStr = temp.split("[=;]",-1);
		   	       		// check general active command
		   	       		if(splitStr[0].equals("adjGeneralActive")) {// general active
		   	   	       		if(splitStr.length >= 2) {
		   	   	       			interval = "";
		   	   	       			for(int len=1;len<splitStr.length;len++) {
					       			if(!splitStr[len].equals("")) {
						       	        	interval += splitStr[len]+" ";
					       			}
					       		}
					           	if(!interval.equals(""))
					       	       	interval = interval.substring(0, interval.length()-1);
		      	       			if(interval.equals("0"))
		      	       				active = 0;
		      	       			else
		      	       				active = 1;
		      	       			br.close();return(active);
		   	   	       		}
		   	       		}
		   	       		rd++;
		   	   		}
		        	br.close();
		        	if(rd==0) {
		        		Thread.sleep(5);
			       	    loop++;
		        	}
	     		}
	     		if(rd==0) {
	    			System.out.println("sensorPost: fail to read "+deviceMAC+"_sensorCfg.csv");
	    			return (active);
	     		}
	     	}
	    } catch(Exception e) {}
		return (active);
	}

	
	/**
	 * Sends DEVICESTATUS;mac;status to the local ticket server, where status is 1 for a
	 * deactivation request and 0 otherwise, and returns 1 only when the reply's third field is
	 * "1". ERROR, no reply, a short reply or an exception, which is logged, give 0; a MAC not of
	 * 17 characters gives -1.
	 */
	private int askTicketServerGeneralActive(String deviceMAC, int active) {
		if(deviceMAC.length()!=17)
			return -1;
		
		int needToDo = 0;
		
		try {
	 	   	BufferedReader brSocket;
	 	   	PrintWriter os;
	
	 	   	String serverName = null;
	 		serverName = "localhost";
	 		getTicketServerPort();
	 		int port = ticketServerPort;
	
	 		Socket sock = new Socket(serverName, port);
	
	 		os = new PrintWriter(sock.getOutputStream(), true);
	 		brSocket = new BufferedReader(new InputStreamReader(sock.getInputStream()));
	
	 		int deviceStatus = 0;
	 		if(active == 0)
		 		deviceStatus = 1;
	 		os.println(String.format("DEVICESTATUS;%s;%d",deviceMAC,deviceStatus));
	
	 	 	String readLine = brSocket.readLine();
	
	 		if (readLine == null || readLine.equals("ERROR")) {
	 			sock.close();
	 		} else {
	 			String arg[] = readLine.split(";");
	 			if(arg.length>=3&&arg[0].equals("DEVICESTATUS")&&arg[2].equals("1"))
	 				needToDo = 1;
	 			else 
	 				needToDo = 0;
	 			
	 			sock.close();
	 		}
		} catch (Exception e) {
			System.out.println("sensorPost:"+e);
		}
		
		return needToDo;
	}
	
	/**
	 * Rebuilds both lists from the transmitter list file, one line per transmitter as MAC;label,
	 * skipping lines with an empty MAC and using an empty label when none follows. lastIndexOf
	 * right after add returns the last index, so the label lands at the same position and the
	 * lists stay aligned. Returns false when the file is missing or reading fails, leaving the
	 * lists empty or partly filled.
	 */
	private boolean readTransmitterList() {
        try {
        	transmitterArrayList = new ArrayList<String>();
        	deviceLabelArrayList = new ArrayList<String>();
        	if(!new File(transmittersListFile).exists())
        		return false;
      	    int rd = 0;
      	    int loop = 0;
      	    while(rd==0&&loop<10) {
	        	BufferedReader br = new BufferedReader(new FileReader(transmittersListFile));
	            String temp;
	    		String splitStr[];
	    		int indx;
		        while((temp = br.readLine()) != null) {
		        	splitStr = temp.split(";");
		        	if(splitStr.length > 0) {
		        		if(!splitStr[0].equals("")) {
				        	transmitterArrayList.add(splitStr[0]);
				        	indx = transmitterArrayList.lastIndexOf(splitStr[0]);
				        	deviceLabelArrayList.add(indx, splitStr.length > 1 ? splitStr[1] : "");
		        		}
		        	}
		        	rd++;
		        }
	     		br.close();
		    	if(rd==0) {
		    		Thread.sleep(5);
		    		loop++;
		    	}
      	    }
      	    if(rd==0)
      	    	System.out.println("sensorPost: fail to read transmitterList");
      	    return true;
        }
        catch(Exception e) {
        	System.out.println("Err:"+e);
        	return false;
        }
	}
	
	/**
	 * Returns the adjGeneralGroup value from the device's sensor configuration file, or "0" when
	 * the file or line is missing or the read fails; colons are stripped from a 17-character MAC
	 * first. Splitting on '=', ',', ':' and ';' turns adjGeneralGroup=B; into B.
	 */
	private String readGroupInfo(String deviceMAC) {
		
		if(deviceMAC.length()==17)
            deviceMAC = deviceMAC.substring(0, 2)+deviceMAC.substring(3, 5)+deviceMAC.substring(6, 8)+
            			deviceMAC.substring(9, 11)+deviceMAC.substring(12, 14)+deviceMAC.substring(15, 17);
		
		String group = "0";
		String interval[];
		int rd = 0;
		try {
			if(new File(sysConfigPath+deviceMAC+"_sensorCfg.csv").exists()) {
	       	    int loop = 0;
	       	    while(rd==0&&loop<10) {
		        	BufferedReader br = new BufferedReader(new FileReader(sysConfigPath+deviceMAC+"_sensorCfg.csv"));
		        	String temp;
		   	        while ((temp = br.readLine()) != null) {
		   	       		interval = temp.split("[=,:;]",-1);
		   	       		if(interval[0].equals("adjGeneralGroup")&&interval[1]!=null) {
		   	       			group = interval[1];
		   	       			// Counting the match keeps the retry loop from repeating the read
		   	       			// after the break.
		   	       			br.close();rd++;break;
		   	       		}
		   	       		rd++;
		   	   		}
		        	br.close();
		        	if(rd==0) {
			       	    Thread.sleep(5);
			       	    loop++;
		        	}
	       	    }
	       	    if(rd==0)
	       	    	System.out.println("sensorPost: fail to read "+deviceMAC+"_sensorCfg.csv");
			}
        }
        catch(Exception e) {
        	System.out.println("sensorPost: readgroupinfo "+e);
        }
		return group;
	}
	
	/**
	 * Returns the first transmitter in list order whose group matches, in the colon form stored in
	 * the list, or an empty string when none does; each check reads that device's configuration
	 * file.
	 */
	private String findDefaultTx(String group) {
		String ret = "";
		String tmpstr;
		//loop check available mac
		for(int i=0;i<transmitterArrayList.size();i++) {
			if(i<transmitterArrayList.size()) {
				tmpstr = transmitterArrayList.get(i);
				if(readGroupInfo(tmpstr).equals(group)) {
					return tmpstr;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Rewrites fname with key set to value: each non-empty line whose key differs is kept in
	 * order, and the new key=value; line is appended last, followed by a blank line. Replacing
	 * adjGeneralGroup=A; with B moves that line to the end. If the file is missing, it is created
	 * with just the new line; line endings become CRLF.
	 */
	private void changeServerSideSetting(String fname,String key,String value) {
 		try {
 			String ret = "";
			File f;
		    String interval[];
			int rd = 0;
			if(new File(fname).exists()) {
	       	    int loop = 0;
	       	    while(rd==0&&loop<10) {
		        	BufferedReader br = new BufferedReader(new FileReader(fname));
		        	String temp;
		   	        while ((temp = br.readLine()) != null) {
		   	       		interval = temp.split("[=;]",-1);
		   	       		if(interval.length>=1&&!interval[0].equals(key)&&!temp.equals("")) {
		   	       			ret+=temp+"\r\n";
		   	       		}
		   	       		rd++;
		   	   		}
		        	br.close();
		        	if(rd==0) {
			       	    Thread.sleep(5);
			       	    loop++;
		        	}
	       	    }
	       	    if(rd==0)
	       	    	System.out.println("sensorPost: fail to read nwkcfg");
			}
			ret+=key+"="+value+";\r\n\r\n";
			f = new File(fname);
			PrintStream putfile2 = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
			putfile2.print(ret);
			putfile2.close();
 
 		} catch(Exception e) {}
	}

}
