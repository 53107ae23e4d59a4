/*
 * Serves a page for viewing and saving the alarm settings of one transmitter, and keeps those
 * settings in a per-device CSV file. Both handlers check the login first. They then set the data
 * and config paths with checkPlatform and reload the transmitter list. Next they resolve the group
 * and MAC from the request, then from the session, then from the first transmitter in the group.
 * doGet fills a map with the reading labels for the device type and the stored alarm values, and
 * writeToHtml renders the map as a form. doPost rewrites the alarm file from the submitted form
 * and calls doGet to show the saved result. The paths and transmitter lists are static, so they
 * are shared between requests and rebuilt on each call, and both handlers are synchronized on the
 * servlet instance.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class alarmPost extends HttpServlet {

	/**
	 * checkPlatform tests whether these files exist, relative to the working directory, to tell
	 * which path separator to use. The Windows file is tested first.
	 */
	private static final String LINUX_TESTFILE = "webapps/examples/index.htm";
	private static final String WIN_TESTFILE   = "webapps\\examples\\index.htm";

	/**
	 * Set by checkPlatform on every request: 1 for Linux-style paths, 0 for Windows-style paths.
	 */
	static int platform;
	private final static int LINUX_PLATFORM 	= 1;
	private final static int WIN_PLATFORM		= 0;
	
	/**
	 * Bounds the reading slots. writeToHtml shows slots 1 to 5 (ii < 6), doPost writes lines
	 * reading1 to reading6 (ii < 7), and checkDeviceType scans at most six fields after the time.
	 */
	private final static int NUMOFREADINGS = 6;

	/**
	 * These three paths are null until checkPlatform runs, so every file access must come after
	 * it.
	 */
	private static String sysDataPath;
	private static String sysConfigPath;
	private static String transmittersListFile;
	
	// escapes text written into HTML attributes and content
	private static String escapeHtml(String s) {
		// A null input passes through as null rather than throwing.
		if (s == null)
			return null;
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped again. For example, a<b becomes a&lt;b and not a&amp;lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Returns -1 after writing a short error page when MAC is neither empty nor 12 characters
	 * long; otherwise it returns 0. A msg of "", "Confirm" or "NoDevice" renders the settings
	 * form, and any other msg is printed in the given colour in place of the form. The form reads
	 * map only when msg is not "NoDevice", so a null map is accepted only for that message or for
	 * a plain text message. group must be non-null in every case except the error page.
	 */
	private int writeToHtml(@SuppressWarnings("rawtypes") HashMap map,
			HttpServletResponse response, String MAC, String group, String msg, String color) throws ServletException, IOException {
				
		char[] device = new char[17];
		PrintWriter out = response.getWriter();
		
		// Only a compact 12-character MAC or an empty one passes. Callers strip the colons from a
		// 17-character MAC before calling.
		if (MAC.length() != 12 && MAC.length() != 0) {
			out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
			out.println("<html>");
			out.println("<head>");
			out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
			out.println("<title>Initial Configuration</title>");
		    out.println("</head>");
			out.println("<body>");
			out.println("some thing wrong !");
			out.println("");
			out.println("<html>");
			out.println("<body>");
			return -1;
		}
		// Escaping is done after the length check because MAC and group are inserted into link
		// attributes, hidden inputs and script text below.
		MAC = escapeHtml(MAC);
		group = escapeHtml(group);
		out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
		out.println("<title>Alarms</title>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");
	    out.println("</head>");
		
	    out.println("<body>");
		out.println("<div id=\"wrap\">");
		out.println("<div id=\"tabs\">");
		out.println("<ul>");
		
		// Each navigation link carries the group, and most carry the MAC, so the other pages open
		// on the same selection.
		out.println("<li ><a href=\"reading_html?group="+group+"\"><span>Readings</span></a></li>");
		out.println("<li><a href=\"flashChartConf?MAC="+MAC+"&group="+group+"\"><span>Chart</span></a></li>");
		out.println("<li id=\"current\"><a href=\"servlet2?MAC="+MAC+"&group="+group+"\"><span>Setup</span></a></li>");
		out.println("<li><a href=\"retrieveSet?group="+group+"\"><span>Data</span></a></li>");
		out.println("</ul>");
		out.println("</div>");
		out.println("<div id=\"header\">");
		out.println("<ul>");
		out.println("<li>");
		out.println("<a href=\"servlet2?MAC="+MAC+"&group="+group+"\">Network | </a> ");
		out.println("<a href=\"sensorPost?MAC="+MAC+"&group="+group+"\">Sensors | </a>");
		out.println("<a style=\"color: #ffffff;\" href=\"alarmPost?MAC="+MAC+"&group="+group+"\">Alarms | </a>");
		out.println("<a href=\"upgradePost?MAC="+MAC+"&group="+group+"\">System </a>");
		out.println("</li>");
		out.println("</ul> ");
		out.println("</div>");
		
		out.println( "<div id=\"sidebar\">");
		out.println("<ul>");
		
		out.println("<li style=\"font-weight: bold\"><a style=\"color: #000000\" href=\"servlet2?MAC="+MAC+"&group="+group+"\">TX Configuration</a></li>");
		out.println("<li><a href=\"commandConf\"> VC Configuration </a></li>");
		out.println("<li><a href=\"management\"> Management </a></li>");
		out.println("<li><a href=\"security\"> Security </a></li>");
		out.println("<li><a href=\"diagnostic_html?group="+group+"\"> Diagnostic</a></li>");
		
		out.println("<li><a href=\"login?logout=1\"> Logout </a></li>");
		out.println("</ul>");	
		out.println("</div>");
	
		// Decides whether the full form is drawn or only a status message.
		if (msg.equals("") || msg.equals("Confirm") || msg.equals("NoDevice")) {
			out.println("<form name=\"f1\" id=\"f1\" method=\"post\" action=\"alarmPost\">");
			
			out.println("<div id=\"main\">");
			
			out.println("<script type='text/javascript'>");
				// gotoGroup reloads the page with only the group. doGet then keeps the session MAC
				// if it belongs to that group, and otherwise picks the group's first transmitter.
				out.println("function gotoGroup() {" +
						"var list = document.getElementById('hlpselectgroup');"+
						"window.location.href='alarmPost?group='+list.options[list.selectedIndex].value}");
			out.println("</script>");
			
			out.println("<div style='text-align:left;margin:5px'>");
				out.println("<div style='height:20px;float:right'><span style='font-weight:bold;'>Group <select name=\"hlpselectgroup\" id=\"hlpselectgroup\" onchange='gotoGroup()' >");
		    	// Option order matters: index 0 is group "0" and index n is the nth letter. The
		    	// selectedIndex script below relies on this order.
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
		    // reset the combobox to match the group selected
		    int grp=0;
		    // Only the first character counts. For example, group "C" gives 67 - 65 + 1 = 3, which
		    // selects option C at index 3.
		    if (!group.equals("0"))
		    	grp = (int)group.charAt(0)-(int)'A'+1;
		    out.println("<script type='text/javascript'>document.getElementById('hlpselectgroup').selectedIndex="+grp+";</script>");
		    
			
			out.println("<div style='text-align:left;margin:5px'>");
				// "Confirm" and "NoDevice" add a status line above the transmitter selector.
				if (msg.equals("Confirm")) {
					out.println("<span style='color:green;font-weight:bold;font-size:larger;'>Please Confirm New Settings</span>");
				}
				else if (msg.equals("NoDevice")) {
					out.println("<span style='color:red;font-weight:bold;'>No Device Detected</span>");
				}
			
				out.println("<div style='float:right'><span style='font-weight:bold;'>Transmitter <select name=\"hlpMAC\" id=\"hlpMAC\" onchange='gotoDevice()'>");
					// Only transmitters whose config file gives the current group are listed.
					// readGroupInfo opens that file for each entry on every render. An entry that
					// does not split into six colon-separated parts is skipped. For example,
					// 00:11:22:33:44:55 is joined to 001122334455 and compared with MAC to mark
					// the selected option. indexOf returns the first match, so duplicate MACs show
					// the label of their first entry.
					for(int i = 0; i < transmitterArrayList.size(); i++) {
						String hexString = transmitterArrayList.get(i);
					    int idx = transmitterArrayList.indexOf(hexString);
						String devLabel = deviceLabelArrayList.get(idx);
						String[] arr = hexString.split(":");
						if(arr.length == 6) {
							String str = arr[0] + arr[1] + arr[2] + arr[3] + arr[4] + arr[5];
							if (readGroupInfo(str).equals(group)) {
								if (str.equals(MAC))
									out.println("<option value=\""+str+"\"" +" selected=\"selected\""+">" + devLabel + "</option>");
								else 
									out.println("<option value=\""+str+"\"" +">" + devLabel + "</option>");
							}
						}
					}
				out.println("</select></span>");
					
				// gotoDevice keeps the current group in the URL. resetForm sets the group selector
				// back to grp after form.reset, because the selection was applied by script and
				// not by a selected attribute, and then redraws the message placeholders.
				out.println("<script type='text/javascript'>" +
						"function gotoDevice() {" +
				    		"var list = document.getElementById('hlpMAC');"+
				    		"window.location.href='alarmPost?MAC='+list.options[list.selectedIndex].value+'&group="+group+"'"+ "}"+
				    		"" +
				    	"function resetForm() {"+
							"var form = document.getElementById('f1');"+
							"if(form!=null)"+
								"form.reset();"+
							"document.getElementById('hlpselectgroup').selectedIndex="+grp+";"+
							"resetInputs();"+
							"}"+
				    		
				    "</script>");
				out.println("</div></div>");

				// With no device there are no stored values to show, so the table and the submit
				// button are left out.
				if (!msg.equals("NoDevice")) {
				
					out.println("<table>");
					out.println("<tr>");
					out.println("<table width='100%' border='1' style='margin-top: 2px;border: 1px grey solid;border-collapse: collapse; text-align: left'><tr><th>Events</th><th>Email</th></tr>");
					// Rows come only from slots with a non-empty label, and the labels are set by
					// checkDeviceType. A device type with two sensors therefore shows two reading
					// rows.
					for (int ii = 1; ii < NUMOFREADINGS; ii++) {
						String label = "";
						if (map.get("label"+ii)!=null)
							label = map.get("label"+ii).toString();
						if (!label.equals("")) {
							String high    = "";
							String low     = "";
							String highlow = "";
							// A stored range type other than high, low or high/low leaves no
							// option marked, so the browser shows the first option.
							if (map.get("rangeType"+ii) != null) {
								if (map.get("rangeType"+ii).toString().equals("high")) {
									high = " selected='selected' ";
								}
								else if (map.get("rangeType"+ii).toString().equals("low")) {
									low = " selected='selected' ";
								}
								else if (map.get("rangeType"+ii).toString().equals("high/low")) {
									highlow = " selected='selected' ";
								}
							}
							
							// These defaults apply when the map has no entry for the slot, for
							// example when no alarm file exists yet. doGet applies the same
							// defaults to empty fields in the file.
							String highvalue = "100.0";
							if (map.get("high"+ii) != null) {
								highvalue = map.get("high"+ii).toString();
							}
							
							String lowvalue = "0.0";
							if (map.get("low"+ii) != null) {
								lowvalue = map.get("low"+ii).toString();
							}
							
							String msgstr = "";
							if (map.get("msg"+ii) != null) {
								msgstr = escapeHtml(map.get("msg"+ii).toString());
							}

							// The box is ticked only when the stored value is exactly "Enabled".
							// doPost writes "Enabled" when the box submits its value "1".
							String smtpstr = ""; 
							if (map.get("smtp"+ii) != null) {
								if (map.get("smtp"+ii).toString().equals("Enabled")) {
									smtpstr = " checked='checked' ";
								}
							}
							
							// The names rangeTypeN, highN, lowN, msgN and smtpN are the request
							// parameters that doPost reads back.
							out.println("<tr>" +
									"<td> " + label + " " +
										"<select name='rangeType"+ii+"' id='rangeType"+ii+"'>" +
										"<option value='high'"+high+">High</option>"+
										"<option value='low'"+low+">Low</option>"+
										"<option value='high/low'"+highlow+">High/Low</option>"+
										"</select>" +
										" High " +
										"<input type='text' name='high"+ii+"' id='high"+ii+"' value='"+highvalue+"' size='6' maxlength='7'>" +
										" Low " +
										"<input type='text' name='low"+ii+"' id='low"+ii+"' value='"+lowvalue+"' size='6' maxlength='7'>" +
											"<div style='margin:2px 0 2px 2px'><input type='text' name='msg"+ii+"' id='msg"+ii+"' value='"+msgstr+"' size='80' maxlength='100' onFocus='editMessage("+ii+")' onBlur='showMessage("+ii+")'></div>" +
										"</td>" +
									"<td> " +
										"<input type='checkbox' style='width: 100%' name='smtp"+ii+"' id='smtp"+ii+"' value='1'"+smtpstr+">" +
									"</td>" +
								"</tr>");
						}
					}
					
					// lost signal	
					int ii = 7;
					// Slots 7, 8 and 9 are fixed event rows that match the Lost, Open and
					// LowBattery lines of the alarm file. These rows have only a message and an
					// email box.
					String msgstr = "";
					if (map.get("msg"+ii) != null) {
						msgstr = escapeHtml(map.get("msg"+ii).toString());
					}

					String smtpstr = ""; 
					if (map.get("smtp"+ii) != null) {
						if (map.get("smtp"+ii).toString().equals("Enabled")) {
							smtpstr = " checked='checked' ";
						}
					}
					
					out.println("<tr>" +
							"<td> Lost Signal " +
									"<div style='margin:2px 0 2px 2px'><input type='text' name='msg"+ii+"' id='msg"+ii+"' value='"+msgstr+"' size='80' maxlength='100' onFocus='editMessage("+ii+")' onBlur='showMessage("+ii+")'></div>" +
								"</td>" +
							"<td> " +
								"<input type='checkbox' style='width: 100%' name='smtp"+ii+"' id='smtp"+ii+"' value='1'"+smtpstr+">" +
							"</td>" +
						"</tr>");

					// probe disconnected
					ii = 8;
					msgstr = "";
					if (map.get("msg"+ii) != null) {
						msgstr = escapeHtml(map.get("msg"+ii).toString());
					}

					smtpstr = ""; 
					if (map.get("smtp"+ii) != null) {
						if (map.get("smtp"+ii).toString().equals("Enabled")) {
							smtpstr = " checked='checked' ";
						}
					}
					
					out.println("<tr>" +
							"<td> Probe Disconnected " +
									"<div style='margin:2px 0 2px 2px'><input type='text' name='msg"+ii+"' id='msg"+ii+"' value='"+msgstr+"' size='80' maxlength='100' onFocus='editMessage("+ii+")' onBlur='showMessage("+ii+")'></div>" +
								"</td>" +
							"<td> " +
								"<input type='checkbox' style='width: 100%' name='smtp"+ii+"' id='smtp"+ii+"' value='1'"+smtpstr+">" +
							"</td>" +
						"</tr>");
		
					// low battery
					ii = 9;
					msgstr = "";
					if (map.get("msg"+ii) != null) {
						msgstr = escapeHtml(map.get("msg"+ii).toString());
					}

					smtpstr = ""; 
					if (map.get("smtp"+ii) != null) {
						if (map.get("smtp"+ii).toString().equals("Enabled")) {
							smtpstr = " checked='checked' ";
						}
					}
					
					out.println("<tr>" +
							"<td> Low Battery " +
									"<div style='margin:2px 0 2px 2px'><input type='text' name='msg"+ii+"' id='msg"+ii+"' value='"+msgstr+"' size='80' maxlength='100' onFocus='editMessage("+ii+")' onBlur='showMessage("+ii+")'></div>" +
								"</td>" +
							"<td> " +
								"<input type='checkbox' style='width: 100%' name='smtp"+ii+"' id='smtp"+ii+"' value='1'"+smtpstr+">" +
							"</td>" +
						"</tr>");
					
					out.println("</table>");
					out.println("</tr>");
					out.println("</table>");			
			
					// showMessage shows a grey "Message..." placeholder in an empty message field,
					// and editMessage clears it on focus. checkInputs tests each high and low
					// field that exists with parseFloat, and then checkMessages blanks the
					// placeholders so the text "Message..." is not submitted. The closing loop
					// draws the placeholders once when the page loads.
					out.println("<script type='text/javascript'>"+
						"function showMessage(i) {"+
						"var msg = document.getElementById('msg'+i);"+
						"if(msg!=null) {"+
							"if(msg.value==''||msg.value=='Message...') {"+
								"msg.value = 'Message...';"+
								"msg.style.color = 'grey';"+
							"}"+
							"else {"+
								"msg.style.color = 'black';"+
						"}"+
				    "}"+
				"}"+
			"function editMessage(i) {"+
				"var msg = document.getElementById('msg'+i);"+
				"if(msg!=null) {"+
					"if(msg.value==''||msg.value=='Message...') {"+
					"msg.value = '';"+
					"msg.style.color = 'black';"+
				"}"+
			"}"+
			"}"+
		"function checkInputs() {"+
		"for(var i=0;i<6;i++) {"+
			"var msg = document.getElementById('high'+i);"+
			"if(msg!=null) {"+
				"if(isNaN(parseFloat(msg.value))) {"+
				"alert('Alarm setpoints can only accept numbers');"+
				"return false;"+
				"}"+
			"}"+
			"var msg = document.getElementById('low'+i);"+
			"if(msg!=null) {"+
					"if(isNaN(parseFloat(msg.value))) {"+
					"alert('Alarm setpoints can only accept numbers');"+
					"return false;"+
				"}"+
			"}"+
		"}"+
		"checkMessages();"+
	"}"+
		"function checkMessages() {"+
		"for(var i=0;i<16;i++) {"+
			"var msg = document.getElementById('msg'+i);"+
			"if(msg!=null) {"+
				"if(msg.value==''||msg.value=='Message...') {"+
				"msg.value = '';"+
				"}"+
			"}"+
		"}"+
		"return true;"+
	"}"+
	"function resetInputs() {"+
	"for(var i=0;i<16;i++)"+
	"showMessage(i);"+
	"return false;"+
	"}"+
"for(var i=0;i<16;i++)"+
"showMessage(i);"+
			"</script>");
					
			new String(device);
			
			// The hidden MAC and group are posted back, so doPost resolves the same device and
			// group that this page showed.
			out.println("<input type=\"hidden\" id=\"MAC\" name=\"MAC\" value=\""+MAC+"\">");
			out.println("<input type=\"hidden\" id=\"group\" name=\"group\" value=\""+group+"\">");
			out.println("<p>");
			out.println("<input type=\"submit\" value=\"Save Changes\" onClick='return checkInputs()'/> <button type='button' onclick='resetForm();'>Reset</button>");				
			out.println("</p>");
			out.println("</div>");    
			out.println("</form>");
			}
		}
		else {
			// msg and color are written here as given.
			out.println("<div style='margin-top:10px;color:"+color+"'>"+msg+"</div>");
		}


		// These closing tags end the wrap and main sections for both branches.
		out.println("</div>");       
		out.println("</div>");
		out.println("</body>");
		out.println("</html>");
		return 0;
	}

	/**
	 * Forwards to the login page when checkLogin returns false or throws. Otherwise it renders the
	 * form for the resolved transmitter. Exceptions after the login check are swallowed, so a
	 * failure can leave a partial page or an empty one.
	 */
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		boolean loggedIn = false;
		try {
			loggedIn = loginUtils.checkLogin(request, 9);
		}
		catch (Exception e) {
		}
		if (!loggedIn) {
			try {
				request.getRequestDispatcher("login").forward(request, response);
			}
			catch (Exception e) {
			}
			return ;
		}
		
		try {
			// checkPlatform must run before readTransmitterList because it sets
			// transmittersListFile. An empty list ends the request with a message page.
			checkPlatform();
			readTransmitterList();
			if(transmitterArrayList.size() == 0) {
				writeToHtml(null, response, "", "", "No Device Detected.", "red");
				return;
			}
		}
		catch (Exception ex1) {} 
		
		@SuppressWarnings("rawtypes")
		HashMap map = new HashMap();
		try {
			String MAC = "";
			HttpSession session = request.getSession(true);
			// The group comes from the request, then from the session, then defaults to "0". It is
			// stored back so later requests without a group keep it.
			String group = request.getParameter("group");
			if(group == null || group.equals(""))
			{
				group = (String) session.getAttribute("group");
				if(group == null || group.equals(""))
					group = "0";
			}
			session.setAttribute("group", group);
			
			// check if the request parameter MAC can be got from 
			// the parameter
			MAC = request.getParameter("MAC");
			
			// if not get MAC from session
			if(MAC == null || MAC.equals(""))
				MAC = (String) session.getAttribute("mac");

			// if either group is change or cannot get a MAC from session
			// reset mac to the first device in that group
			if(MAC == null || MAC.equals("") || !MAC.matches("[0-9A-Za-z:]+") || !readGroupInfo(MAC).equals(group))
				MAC = findDefaultTx(group);

			// The colons are removed from a 17-character MAC. For example, 00:11:22:33:44:55
			// becomes 001122334455, the form used in file names and in writeToHtml.
			if (MAC.length() == 17)
				MAC = MAC.substring(0,2) + MAC.substring(3,5) + MAC.substring(6,8) + MAC.substring(9,11) + MAC.substring(12,14) + MAC.substring(15,17);
			session.setAttribute("mac", MAC);
			
			// This happens when findDefaultTx found no transmitter in the group.
			if (MAC.equals("")) {
				writeToHtml(null, response, MAC, group, "NoDevice", "red");
				return;
			}
			
			// The labels and deviceType are put in the map before the alarm values, and the labels
			// decide which reading rows are drawn.
			checkDeviceType(map, MAC);
			
			// Without an alarm file the form shows the default high and low values with all boxes
			// unticked.
			if(!new File(sysConfigPath+MAC+"_alarmCfg.csv").exists())
				writeToHtml(map, response, MAC, group, "", "");
			else {
				int found=0;
				int retry=0;
				
				// The file is reread up to 10 times, 5 ms apart, while it yields no lines. found
				// counts the lines read, so any content ends the loop.
				while(found==0 && retry<10) {
					BufferedReader br = new BufferedReader(new FileReader(sysConfigPath+MAC+"_alarmCfg.csv"));
					String line;
					while ((line = br.readLine()) != null) {
						// With the -1 limit, a line such as Lost,Enabled,,,,text still gives six
						// fields, so fields 3 and 4 can be indexed.
						String[] allFields = line.split(",",-1); // ensure all intermediate empty field is read
						
						int read = 0;
						String label = "";
						// Only one digit is read. For example, reading3 gives charAt(7) = '3', so
						// read is 3. A first field that is not recognised leaves read at 0, and
						// its keys end in 0, which the page never reads.
						if (allFields[0].startsWith("reading"))
							read = allFields[0].charAt(7)-'0';
						else if (allFields[0].equals("Lost"))
							read = 7;
						else if (allFields[0].equals("Open"))
							read = 8;
						else if (allFields[0].equals("LowBattery"))
							read = 9;
						map.put("smtp"+read, allFields[1]);				
						map.put("rangeType"+read, allFields[2]);
						// Empty high and low fields become 100.0 and 0.0, the same defaults that
						// writeToHtml uses.
						String tmp = "100.0";
						if (!allFields[3].equals("")) {
							tmp = allFields[3];
						}
						map.put("high"+read, tmp);
						tmp = "0.0";
						if (!allFields[4].equals("")) {
							tmp = allFields[4];
						}
						map.put("low"+read, tmp);
						tmp = "";
						// A message may contain commas, so fields 5 onward are joined again. For
						// example, fields Too and hot become Too,hot once the trailing comma is
						// removed.
						if (allFields.length > 5) {
							for (int j = 5; j < allFields.length; j++)
								tmp += allFields[j] + ",";
						}
						if (!tmp.equals("")) {
							tmp = tmp.substring(0, tmp.length()-1);
						}
						map.put("msg"+read, tmp);
						found++;
					}
					br.close();
					if (found==0) {
						Thread.sleep(5);
						retry++;
					}
				}
				// The page is still drawn, using only the labels and defaults in the map.
				if (found == 0) System.out.println("alarmPost: fail to read "+MAC+"_alarmCfg.csv");
				writeToHtml(map, response, MAC, group, "", "");
			}				
		} catch (Exception ex) {
		}		
	}

	/**
	 * Uses the same login check and group/MAC resolution as doGet. It then overwrites the alarm
	 * file of a 12-character MAC and calls doGet, which resolves the device again from the same
	 * parameters and reads back what was just written. The nested call takes the same instance
	 * lock it already holds.
	 */
	protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		boolean loggedIn = false;
		try {
			loggedIn = loginUtils.checkLogin(request, 9);
		}
		catch (Exception e) {
		}
		if (!loggedIn) {
			try {
				request.getRequestDispatcher("login").forward(request, response);
			}
			catch (Exception e) {
			}
			return ;
		}
		
		try {
			checkPlatform();
			readTransmitterList();
			if(transmitterArrayList.size() == 0) {
				writeToHtml(null, response, "", "", "No Device Detected.", "red");
				return;
			}
		}
		catch (Exception ex1) {} 
		
		String MAC = "";
		HttpSession session = request.getSession(true);
		String group = request.getParameter("group");
		if(group == null || group.equals(""))
		{
			group = (String) session.getAttribute("group");
			if(group == null || group.equals(""))
				group = "0";
		}
		session.setAttribute("group", group);
		
		// check if the request parameter MAC can be got from 
		// the parameter
		MAC = request.getParameter("MAC");
		
		// if not get MAC from session
		if(MAC == null || MAC.equals(""))
			MAC = (String) session.getAttribute("mac");

		// if either group is change or cannot get a MAC from session
		// reset mac to the first device in that group
		if(MAC == null || MAC.equals("") || !MAC.matches("[0-9A-Za-z:]+") || !readGroupInfo(MAC).equals(group))
			MAC = findDefaultTx(group);

		if (MAC.length() == 17)
			MAC = MAC.substring(0,2) + MAC.substring(3,5) + MAC.substring(6,8) + MAC.substring(9,11) + MAC.substring(12,14) + MAC.substring(15,17);
		session.setAttribute("mac", MAC);
		
		if (MAC.equals("")) {
			writeToHtml(null, response, MAC, group, "NoDevice", "red");
			return;
		}
		
		// For a MAC of any other length nothing is written and the request goes straight to doGet.
		if (MAC.length() == 12) {
			File file = new File(sysConfigPath+MAC+"_alarmCfg.csv");
			// FileOutputStream truncates the file, so the whole file is rebuilt from this one
			// request.
			PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
			// Each reading line is written as name,smtp,rangeType,high,low,message. For example:
			// reading1,Enabled,high,30,10,Too hot.
			for (int ii = 1; ii < NUMOFREADINGS+1; ii++) {
				ps.print("reading"+ii+",");
				if (request.getParameter("smtp"+ii) != null && request.getParameter("smtp"+ii).equals("1"))
					ps.print("Enabled,");
				else
					ps.print("Disabled,");
		
				
				if (request.getParameter("rangeType"+ii) != null) {
					ps.print(request.getParameter("rangeType"+ii)+",");
				}
				else {
					ps.print(",");
				}
				
				// Values are clamped to ±99999. For example, 150000 is stored as 99999 and -2e6 as
				// -99999, and text that does not parse is stored as 0. An empty value is left
				// empty, and doGet later shows 100.0 or 0.0 for it.
				if (request.getParameter("high"+ii) != null && !request.getParameter("high"+ii).toString().equals("")) {
					String s = request.getParameter("high"+ii);
					
					try {
						if (Double.parseDouble(s) < -99999)
							s = "-99999";
						else if (Double.parseDouble(s) > 99999)
							s = "99999"; 
					}
					catch (NumberFormatException nfe) {
						s = "0"; // if not number, simply reset it
					}
					ps.print(s+",");
				}
				else {
					ps.print(",");
				}
				
				if (request.getParameter("low"+ii) != null && !request.getParameter("low"+ii).toString().equals("")) {
					String s = request.getParameter("low"+ii);
					try {
						if (Double.parseDouble(s) < -99999)
							s = "-99999";
						else if (Double.parseDouble(s) > 99999)
							s = "99999"; 
					}
					catch (NumberFormatException nfe) {
						s = "0"; // if not number, simply reset it
					}
					ps.print(s+",");
				}
				else {
					ps.print(",");
				}

				// The message is written last, so any commas in it are joined back by doGet.
				if (request.getParameter("msg"+ii) != null) {
					ps.print(request.getParameter("msg"+ii));
				}
				ps.println("");
			}
			// The event lines leave the range, high and low fields empty. For example:
			// Lost,Disabled,,,,text.
			ps.print("Lost,");
			if (request.getParameter("smtp7") != null && request.getParameter("smtp7").equals("1"))
				ps.print("Enabled,");
			else
				ps.print("Disabled,");
			
			ps.print(",,,");
			
			if (request.getParameter("msg7") != null) {
				ps.print(request.getParameter("msg7"));
			}
			ps.println("");
			
			ps.print("Open,");
			if (request.getParameter("smtp8") != null && request.getParameter("smtp8").equals("1"))
				ps.print("Enabled,");
			else
				ps.print("Disabled,");
			
			
			ps.print(",,,");
			
			if (request.getParameter("msg8") != null) {
				ps.print(request.getParameter("msg8"));
			}
			ps.println("");
			
			ps.print("LowBattery,");
			if (request.getParameter("smtp9") != null && request.getParameter("smtp9").equals("1"))
				ps.print("Enabled,");
			else
				ps.print("Disabled,");
			
			// The low battery line always stores 1.0 in its low field. For example:
			// LowBattery,Enabled,,,1.0,text.
			ps.print(",,1.0,");
			
			if (request.getParameter("msg9") != null) {
				ps.print(request.getParameter("msg9"));
			}
			ps.println("");
			ps.close();
		}
			
		// doGet draws the resulting page, so a POST replies with the same view as a GET.
		doGet(request, response);
	}
	
	/**
	 * When neither test file exists, Windows paths are chosen. All three paths are relative to the
	 * working directory.
	 */
	private static void checkPlatform() throws Exception {

		if( (new File(WIN_TESTFILE)).exists() )	{
			platform = WIN_PLATFORM;
		}
		else if( (new File(LINUX_TESTFILE)).exists() ) {
			platform = LINUX_PLATFORM;
		}
		else	{
			platform = WIN_PLATFORM;
		}
		if(platform==WIN_PLATFORM) {								
			transmittersListFile = "Sys\\Config\\transmitterList.txt";
			sysDataPath = "Sys\\Data\\";
			sysConfigPath = "Sys\\Config\\";
		}
		else {
			transmittersListFile = "Sys/Config/transmitterList.txt";
			sysDataPath = "Sys/Data/";
			sysConfigPath = "Sys/Config/";
		}
	}
	/**
	 * The device type starts at 20 and is replaced by the number after a "Device " subfield in any
	 * of the first six fields after the time, in any line of the latest reading file. A missing
	 * file keeps 20, and an exception keeps whatever value was set before it. For example, "Device
	 * 5" gives labels Temperature and Humidity.
	 */
	private static void checkDeviceType(HashMap<String, String> map, String MAC) {
		int devtype = 20;	
		try {
			if(new File(sysDataPath+MAC+"_latestreading.csv").exists()) {
				int found=0;
				int retry=0;
				while (found==0 && retry<10) {
					BufferedReader br = new BufferedReader(new FileReader(sysDataPath+MAC+"_latestreading.csv"));
					String line;
					while ((line = br.readLine()) != null) {
						String[] allFields = line.split(",",-1); // ensure all intermediate empty field is read
						int fieldIdx=1; // not interested in the time
						for (int idx=0;idx<NUMOFREADINGS && fieldIdx<allFields.length;idx++,fieldIdx++) {
							String[] subfield = allFields[fieldIdx].split(" ",-1); 
							if (subfield[0].equals("Device") && !subfield[1].equals("")) {
								devtype = Integer.parseInt(subfield[1]);
								// Setting idx to the limit stops the scan of this line only. Later
								// lines are still scanned, so the last line that has a Device
								// field decides the type.
								idx=NUMOFREADINGS;
							}
						}
						found++;
					}
				
					br.close();
					if (found==0) {
						Thread.sleep(5);
						retry++;
					}
				}
				if (found == 0) System.out.println("alarmPost: fail to read "+MAC+"_latestreading.csv");
			}
		}
		catch (Exception ex) {
		}
		
		// add label value for different device type
		map.put("deviceType", Integer.toString(devtype));
		
		// Each known type sets all six labels, and empty labels hide their rows. A type not listed
		// here adds no labels, so only the three event rows appear.
		switch (devtype) {
		case 1:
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
		case 4:
		// The default type 20 shares the two-temperature layout of type 4.
		case 20:
			map.put("label1", "Temperature 1");
			map.put("label2", "Temperature 2");
			map.put("label3", "");
			map.put("label4", "");
			map.put("label5", "");
			map.put("label6", "");
			break;
		case 5:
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
		case 9:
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
		}
	}
	
	
	/**
	 * These lists are parallel: the label at each index belongs to the MAC at the same index. Both
	 * are rebuilt on each call to readTransmitterList.
	 */
	private static ArrayList<String> deviceLabelArrayList = null;
	private static ArrayList<String> transmitterArrayList = null;
    /**
     * Both lists are always reset, even when the file is missing, and false is then returned. Each
     * line has the form MAC;label;..., and lines whose first token is empty are skipped. The file
     * is reread up to 10 times, 5 ms apart, while it has no lines.
     */
    private static boolean readTransmitterList() {

    	try {
			transmitterArrayList = new ArrayList<String>();
			deviceLabelArrayList = new ArrayList<String>();
			if(!new File(transmittersListFile).exists()) {
				return false;
			}
			int found=0;
			int retry=0;
	    	while (found==0 && retry < 10) {
	    		// each line: MAC;label;...
	    		BufferedReader reader = new BufferedReader(new FileReader(transmittersListFile));
	    		String line;
	    		while((line = reader.readLine()) != null) {
	    			String[] tokens = line.split(";");
	    			if(tokens.length > 0 && !tokens[0].equals("")) {
						transmitterArrayList.add(tokens[0]);
			    		// After the add, lastIndexOf finds the entry just appended at index size -
			    		// 1, so the label is placed at the same index and the lists stay aligned.
			    		int idx = transmitterArrayList.lastIndexOf(tokens[0]);
			    		deviceLabelArrayList.add(idx, tokens.length > 1 ? tokens[1] : "");
	    			}
	    			found++;
	    		}
	    		reader.close();
	    		if (found==0) {
					Thread.sleep(5);
					retry++;		    			
	    		}
	    	}
	    	if (found==0) System.out.println("readingsRsp: fail to read transmitterList");
			return true;
		} catch(Exception ex) { 
			System.out.println("Err:"+ex);
			return false; 
		}
    }
    
	/**
	 * Accepts a MAC with or without colons. It reads the sensor config file and returns the value
	 * after adjGeneralGroup on the first line that has it. For example, adjGeneralGroup=B gives
	 * "B". A missing file or a missing key gives "0".
	 */
	private String readGroupInfo(String MAC) {
		
		if (MAC.length() == 17)
			MAC = MAC.substring(0,2) + MAC.substring(3,5) + MAC.substring(6,8) + MAC.substring(9,11) + MAC.substring(12,14) + MAC.substring(15,17);
		String group = "0";
		String line = "";
		try {
			if (new File(sysConfigPath+MAC+"_sensorCfg.csv").exists()) {
				int found=0;
				int retry=0;
				while (found==0 && retry<10) {
					BufferedReader br = new BufferedReader(new FileReader(sysConfigPath+MAC+"_sensorCfg.csv"));
					while ((line = br.readLine()) != null) {
						// Splitting on any of =,:; with the -1 limit keeps empty fields, so
						// adjGeneralGroup= gives an empty group.
						String[] s = line.split("[=,:;]",-1);
						if (s[0].equals("adjGeneralGroup") && s[1] != null) {
							group = s[1];
							found++;
							break;
						}
						// Every line read counts, so the retry loop repeats only when the file
						// reads as empty.
						found++;
					}
					br.close();
					if (found==0) {
						Thread.sleep(5);
						retry++;
					}										
				}
				if (found==0) System.out.println("sensorPost: fail to read "+MAC+"_sensorCfg.csv");
			}
		}
		catch (Exception ex) {
			System.out.println("sensorPost: readgroupinfo "+ex);
		}
		return group;
	}

	/**
	 * Returns the first transmitter, in list order, whose group matches, exactly as it appears in
	 * the list, possibly with colons. It returns "" when none matches. Group "0" also matches
	 * transmitters that have no sensor config file.
	 */
	private String findDefaultTx(String group) {
		String tx = "";
		for(int i = 0; i < transmitterArrayList.size(); i++) {
			if(i < transmitterArrayList.size()) {
				String mac = transmitterArrayList.get(i);
				if(readGroupInfo(mac).equals(group)) {
					tx = mac;
					break;
				}
			}
		}
		
		return tx;
	}

}
