/*
 * Serves a login-gated chart page for one transmitter, chosen by group and MAC from the request or
 * the session. Each request first sets the path fields by probing test files and reloads the
 * transmitter list. writeToHtml then reads the per-MAC chart settings, or derives default scales
 * from the device type, and writes HTML plus a script that pages readings from the gdata1 URLs and
 * draws min/max series with Flot. doPost stores the posted scale, display, source, period and date
 * choices in the settings file, then calls doGet to render. Path fields and lists are instance
 * state rewritten per request, so both handlers are synchronized.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet whose path and transmitter fields are refilled on every request by checkPlatform and
 * readTransmitterList. A container normally shares one servlet instance across requests, and
 * synchronized doGet and doPost keep one request from changing these fields while another is still
 * reading them.
 */
public class flashChartConf extends HttpServlet {
	/**
	 * checkPlatform looks for these files relative to the working directory, trying the Windows
	 * form first. The file's contents are never read; only its existence decides which path
	 * separator the other fields use.
	 */
	private final String LINUX_TESTFILE = "webapps/examples/index.htm";
	private final String WIN_TESTFILE = "webapps\\examples\\index.htm";	
	
	/**
	 * Upper bound on how many comma-separated fields after the first one checkDeviceType scans on
	 * each line of a latest-reading file while looking for the "Device N" entry.
	 */
	private final int NUMOFREADINGS = 6;
	/**
	 * Platform codes stored in platform. WIN_PLATFORM is also the fallback when neither test file
	 * exists, so backslash paths are used in that case.
	 */
	private final int LINUX_PLATFORM = 1;
	private final int WIN_PLATFORM = 0;
	
	/**
	 * Directory prefixes set by checkPlatform, each ending in a separator so a file name can be
	 * appended directly. sysConfigPath is the prefix for _chartSetting.csv and _sensorCfg.csv, and
	 * sysDataPath is the prefix for _latestreading.csv.
	 */
	private String sysConfigPath;
	private String sysDataPath;
	int platform;
	
	/**
	 * Relative path of the transmitter list, set by checkPlatform. It must be set before
	 * readTransmitterList runs, which is why both handlers call checkPlatform first.
	 */
	private String transmittersListFile;

	/**
	 * Writes the whole chart page for mac and returns 0, or writes a short error page and returns
	 * -1 when mac is neither empty nor 12 characters long. str picks the layout. The literal "No
	 * Device Detected." from the handlers prints only that message in the given colour. "NoDevice"
	 * prints a warning and the transmitter selector but no chart. Any other value, the handlers
	 * pass "", produces the full chart and script.
	 */
	private int writeToHtml(HashMap map, HttpServletResponse response,
			String mac, String group, String str, String color)
			throws ServletException, IOException {
		PrintWriter out = response.getWriter();

		char[] MAC = new char[17];
		// One slot per channel, index 0 to 3, filled from the sbN, seN and displayN keys of the
		// settings file. The Double arrays use null for an unset scale; null is written as "null"
		// in the settings text, and no Min/Max value is emitted for it later.
		Double[] scaleBegin = new Double[4];
		Double[] scaleEnd = new Double[4];
		String[] displayChoice = new String[4];

		// Defaults kept when the settings file is absent or lacks the key: live data, a one-minute
		// period and no end date. An empty picker_date is replaced by "Now" before it is written
		// into the script.
		String data_source = new String("Live");
		String period_setting = new String("minute");
		String picker_date = new String("");

		// Every channel starts as "Max Min", the first option of the per-channel selector, so a
		// missing displayN key shows both series.
		for (int i = 0; i < 4; i++) {
			displayChoice[i] = "Max Min";
		}
		String GET_value;
		GET_value = new String("");

		// Handlers strip colons before calling, so a valid MAC arrives as 12 characters. The empty
		// string is let through for the NoDevice and "No Device Detected." pages. Any other
		// length, for example the 17-character colon form, gets the error page and no chart.
		if (mac.length() != 12 && mac.length() != 0) {
			out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
			out.println("<html>");
			out.println("<head>");
			out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
			out.println("<title>Gauge</title>");
			out.println("</head>");
			out.println("<body>");
			out.println("some thing wrong !");

			out.println("");
			out.println("<html>");
			out.println("<body>");
			return -1;
		}

		// read settings from file, or derive default scales from the device type
		try {
			// The settings file is named after the colon-free MAC, for example
			// Sys/Config/<mac>_chartSetting.csv on the Unix layout. doPost writes it as one line
			// of name=value items separated by ';'.
			File sensorFile = new File(sysConfigPath + mac
					+ "_chartSetting.csv");
			if (sensorFile.exists()) {
				try {
					BufferedReader in = new BufferedReader(
							new InputStreamReader(new FileInputStream(
									sensorFile)));
					String line = "";

					// Every line is parsed the same way. Later items overwrite earlier ones with
					// the same key, so the last occurrence of a key in the file wins.
					while ((line = in.readLine()) != null) {

						String[] items = line.split(";");
						for (int i = 0; i < items.length; i++) {
							// The -1 limit keeps a trailing empty value, so "picker=" gives
							// ["picker", ""] and value[1] exists. An item without '=' gives a
							// one-element array, and value[1] then throws. That exception ends the
							// read, but the values parsed before it are kept.
							String[] value = items[i].split("=", -1);
							// The channel index is the single digit at position 2, so "sb0" gives
							// 0 and "se3" gives 3. A digit of 4 or more throws out of bounds, and
							// the catch below ends parsing. A stored "null" leaves the slot null.
							if (value[0].startsWith("sb")) {

								int index = Integer.parseInt(Character
										.toString(value[0].charAt(2)));
								if (!value[1].equals("null"))
									scaleBegin[index] = Double
											.valueOf(value[1]).doubleValue();
							} else if (value[0].startsWith("se")) {

								int index = Integer.parseInt(Character
										.toString(value[0].charAt(2)));
								if (!value[1].equals("null"))
									scaleEnd[index] = Double.valueOf(value[1])
											.doubleValue();
							} else if (value[0].startsWith("display")) {
								// The display key's index digit sits at position 7, so
								// "display2=Max" sets displayChoice[2] to "Max". The value is
								// taken as is and is escaped with htmlText only when it is written
								// into the page.
								displayChoice[Integer.parseInt(Character
										.toString(value[0].charAt(7)))] = value[1];
							} else if (value[0].startsWith("data_source")) {
								data_source = value[1];
							} else if (value[0].startsWith("period")) {
								period_setting = value[1];
							} else if (value[0].startsWith("picker")) {
								picker_date = value[1];
							}

						}

					}

				} catch (Exception e) {
					// A malformed file is only logged to standard output. The page is still drawn
					// from whatever was parsed plus the defaults.
					System.out.println("chart setting file reading:" + e);
				}
			} else {

				// Without a settings file the default scale comes from the device type.
				// checkDeviceType fills map2 with label1 to label6 for known types, and with only
				// deviceType for unknown ones.
				HashMap map2 = new HashMap();
				checkDeviceType(map2, mac);
				String tempString = new String("");				
				// Label N+1 drives channel N, and each start is 0.0. A label starting with
				// Pressure gives an end of 1200.0, Humidity gives 100.5, and any other label,
				// including "", gives 100.0. For device type 2, channel 2 ("Pressure") gets 0 to
				// 1200. For a type missing from the switch, every label is null and every scale
				// end stays null.
				for (int i = 0; i < 4; i++) {
					int tempi = i + 1;
					scaleBegin[i] = 0.0;
					String labelInfo = (String) map2.get("label" + tempi);
					if (labelInfo != null) {
						if (labelInfo.startsWith("Pressure")) {
							scaleEnd[i] = 1200.0;
						} else if (labelInfo.startsWith("Humidity")) {
							scaleEnd[i] = 100.5;
						} else
							scaleEnd[i] = 100.0;
					}

				}
				
			}

		} catch (Exception ex) {
			System.out.println("chart setting file reading:" + ex);
		}

		// Builds the settings in the same name=value; format the file uses, for example
		// "sb0=0.0;se0=100.0;display0=Max Min;". Null scales appear as "null".
		for (int i = 0; i < 4; i++) {
			GET_value += "sb" + i + "=" + scaleBegin[i] + ';';
			GET_value += "se" + i + "=" + scaleEnd[i] + ';';
			GET_value += "display" + i + "=" + displayChoice[i] + ';';

		}
		
		GET_value += "data_source=" + data_source + ';';
		GET_value += "period_setting=" + period_setting + ';';
		GET_value += "picker=" + picker_date + ';';

		// Send the web page back to the client.
		out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
		out.println("<title>Chart</title>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\">");
		out.println("</link>");
		// Conditional comment that loads the canvas shim only for Internet Explorer 8 and older,
		// which Flot needs there to draw.
		out.println("<!--[if lte IE 8]><script language=\"javascript\" type=\"text/javascript\" src=\"chart and gauge lib/flot/excanvas.min.js\"></script><![endif]-->");
		out.println("<script language='javascript' type='text/javascript' src=' chart and gauge lib/flot/jquery.js'></script>");
		out.println("<script language='javascript' type='text/javascript' src=' chart and gauge lib/flot/jquery.flot.js'></script>");
		out.println("<script language='javascript' type='text/javascript' src=' chart and gauge lib/flot/jquery.flot.time.js'></script>");
		out.println("<script language='javascript' type='text/javascript' src=' chart and gauge lib/flot/jquery.flot.symbol.js'></script>");
		out.println("<link rel=\"stylesheet\" href=\"chart and gauge lib/date picker/development-bundle/themes/base/jquery.ui.all.css\">");
		out.println("<script src=\"chart and gauge lib/date picker/development-bundle/ui/jquery.ui.core.js\"></script>");
		out.println("<script src=\"chart and gauge lib/date picker/development-bundle/ui/jquery.ui.widget.js\"></script>");
		out.println("<script src=\"chart and gauge lib/date picker/development-bundle/ui/jquery.ui.datepicker.js\"></script>");
		out.println("<style type=\"text/css\">");
		out.println("#highlightr2 { }");
		out.println("</style>");

		out.println("</head>");
		out.println("<body>");
		out.println("<div id='wrap'>");
		out.println("<div id='tabs'>");
		out.println("<ul>");
		// Tab links carry mac and group unescaped. The handlers only pass values matching
		// [0-9A-Za-z] (and colons for mac before they are stripped), so these stay plain URL text.
		out.println("<li ><a href='reading_html?group="+group+"'><span>Readings</span></a></li>");
		out.println("<li id='current'><a href='flashChartConf?MAC="+mac+"&group="+group+"'><span>Chart</span></a></li>");
		out.println("<li><a href='servlet2?MAC="+mac+"&group="+group+"'><span>Setup</span></a></li>");
		out.println("<li><a href='retrieveSet?group="+group+"'><span>Data</span></a></li>");
		out.println("</ul>");
		out.println("</div>");
		out.println("<div id='header'>");
		  out.println("<ul>");
		  out.println("<li> <a href='GaugePost?MAC="+mac+"&group="+group+"'>Gauge | </a> <a style='color: #ffffff;' href='flashChartConf?MAC="+mac+"&group="+group+"'>Chart</a> </li>");
		  out.println("</ul>");
		out.println("</div>");
		// Only the "No Device Detected." call takes this branch. Every other call, including
		// "NoDevice", goes on to the group and transmitter selectors.
		if(str == "No Device Detected.") out.println("<div style='margin-top:10px;color:" + color + "'>" + str + "</div>");
		else{
		// The form posts back to this servlet, so doPost handles OK. Its hidden save field decides
		// whether the settings file is rewritten before the page is drawn again.
		out.println("<form name=\"f1\" id=\"f1\" method=\"post\" action=\"flashChartConf\">");
		out.println("<script type='text/javascript'>");
		// Switching group reloads with only the group parameter. doGet then keeps the session MAC
		// if it belongs to that group, or picks the group's first transmitter through
		// findDefaultTx.
		out.println("function gotoGroup() {var list = document.getElementById('hlpselectgroup');window.location.href='flashChartConf?group='+list.options[list.selectedIndex].value}");
		out.println("</script>");
		out.println("<div style='text-align:left;margin:5px'>");
		  // Option position matters: index 0 is "None" (group "0"), and letters A to Z sit at
		  // indexes 1 to 26. The selectedIndex script emitted further down relies on that order.
		  out.println("<div style='height:20px;float:right'><span style='font-weight:bold;'>Group <select name=\"hlpselectgroup\" id=\"hlpselectgroup\" onchange='gotoGroup()'>");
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
		
		// Maps the group to its option index with the ASCII code: 'A' (65) gives 65-65+1 = 1, and
		// 'C' gives 3. Only "0" and a single uppercase letter land on a listed option, because the
		// handlers also accept digits, lowercase and longer values.
		int selector2=0;
		if(!group.equals("0")) selector2=(int)group.charAt(0)-65+1;
		
		out.println("<script type='text/javascript'>document.getElementById('hlpselectgroup').selectedIndex="+selector2+";</script>");
		
		out.println("<div style='text-align:left;margin:5px'>");
		if (str.equals("NoDevice")) out.println("<span style='color:red;font-weight:bold;'>No Device Detected</span>");
		out.println("<div style='float:right'><span style='font-weight:bold;'>Transmitter <select name=\"hlpMAC\" id=\"hlpMAC\" onchange='gotoDevice()'>");	
		// The transmitter selector lists only entries whose group, read from their _sensorCfg.csv,
		// equals the current group. That is one file read per listed transmitter on every page
		// render.
		for(int i=0; i< transmitterArrayList.size(); i++){			
			String dName = transmitterArrayList.get(i);
			// indexOf returns the first match, so when a MAC appears twice in the list, both
			// options show the label of the first entry.
			int pos = transmitterArrayList.indexOf(dName);
			String label =deviceLabelArrayList.get(pos);		
			
			String[] tempMac;
			// List entries are expected in colon form. Entries that do not split into exactly six
			// parts are left out, and the colons are dropped so the value matches the 12-character
			// mac used in URLs and file names.
			tempMac = dName.split(":");
			if(tempMac.length==6){
			String tempName = tempMac[0] + tempMac[1] + tempMac[2] + tempMac[3] + tempMac[4]+tempMac[5];
			String tempGroup = readGroupInfo(tempName);
			if(tempGroup.equals(group)){
				// Marks the current transmitter as selected. The option value is the colon-free
				// MAC that gotoDevice puts in the MAC parameter.
				if (tempName.equals(mac)){		
					out.println("<option value=\""+tempName+"\""+" selected=\"selected\">"+label+"</option>");
				} else {				
					out.println("<option value=\""+tempName+"\""+">"+label+"</option>");
				}	
			}
			}			
		}
		out.println("</select></span>");
		out.println("</div></div>");
		// The reading panel, the chart, the controls and the whole script are written only when a
		// device was found.
		if(!str.equals("NoDevice"))
		{
		out.println("<br>");
		out.println("<div style='position:relative;top:10px;left:0;display:inline-block;width:650px;height:80px; white-space: nowrap; padding: 2px 20px; text-align:left; font-size:14px;vertical-align:middle'>");
		  out.println("<span style='position:absolute;top:0px;left:60px;width:300px;'><div id=\"msgbg\">");
		  out.println("<div style='margin:2px'><span id='errMsg' style='color:red;font-weight:bold;font-size:16px'></span><span style='color: grey; font-size: 12px' id='curr_date'></span><em><span style='font-size=14pt;font-weight:bold' id='live_loading'></span></em><span style='font-size=14pt;font-weight:bold' id='load'> Loading...</span></div>");
		out.println("<div style='margin:2px' id='curr_readings1'></div>");
		out.println("<div style='margin:2px' id='curr_readings2'></div>");
		out.println("<div style='margin:2px' id='curr_readings3'></div>");
		out.println("<div style='margin:2px' id='curr_readings4'></div>");		
		out.println("</div></span>");
		out.println("<span style='position:absolute;top:0px;left:362px;width:240px;'><div style='margin: 2px' id=\"highlightbg\"><div style='color: grey; font-size: 12px; margin: 2px' id=\"highlightr2\">Tracker: --/--/-- --:--:--</div><div id=\"highlight\">Move curser over data...</div></div></span>");
		out.println("</div>");
		
		// Hidden spans serve as shared state for the script. select0 to select3 hold the display
		// choice per channel and are read by plotAccordingToChoices. The end, file, pointer and
		// timestamp spans hold the paging position taken from the server's "end" record. Values
		// from the settings file pass through htmlText so they cannot open tags.
		out.println("<span id='all_choice'  style=\"display:none\" ><span id='select0' >" + htmlText(displayChoice[0])	+ "</span><span id='select1' >" + htmlText(displayChoice[1])	+ "</span><span id='select2' >" + htmlText(displayChoice[2])	+ "</span><span id='select3' >" + htmlText(displayChoice[3])	+ "</span> ");
		out.println("end:<span id='end'></span>");
		out.println("name:<span id='file'></span>");
		out.println("p:<span id='pointer'></span>");		
		out.println("timestamp:<span id='timestamp'></span>");		
		out.println("lost:<span id='lost'></span>");	
		out.println("update_rate:<span id='up'></span>");	
		// fetchData reads the period, source and date back from these spans on every cycle and
		// compares them with the previous cycle to decide whether to discard the collected series.
		out.println("period:<span id='period_value'>" + htmlText(period_setting)	+ "</span>");
		out.println("source:<span id='source_value'>" + htmlText(data_source)+ "</span>");
		out.println("datepick:<span id='date_value'>" + htmlText(picker_date)+ "</span></span> ");
		out.println("<font size=\"5px\" color=\"red\"><div id='unitchange'></div></font>");
		out.println("<table style=' display:inline-block; ' cellpadding= '0' cellspacing= '0'>");
		out.println("<tr style='height:310px;'>");
		// Flot draws into this placeholder. plotAccordingToChoices and the reset code in fetchData
		// empty it before each redraw.
		out.println("<td colspan=\"3\"><div id='placeholder' style=' height:300px;width:96%'></div></td>");
		out.println("</tr>");
		out.println("<tr >");
		out.println("<td colspan=\"2\"><div style='float:left;display:inline-block'>");
		out.println("<span style='font-weight:bold;'>Data Source:</span>");
		// Changing the source only rearranges the period and date controls in the page. The new
		// choice takes effect after OK posts the form.
		out.println("<select name=\"data_source\" id=\"source\" onchange='refresh_list()' >");
		out.println("<option value=\"Live\">Live</option>");
		out.println("<option value=\"Recorded\" >Recorded</option>");
		out.println("</select>");
		out.println("<span style='font-weight:bold;'> Period:</span><span>1");
		out.println("<select name=\"period\" id=\"period\" >");
		out.println("<option value=\"minute\" >minute</option>");
		out.println("<option value=\"hour\" >hour</option>");
		out.println("<option value=\"day\" >day</option>");
		out.println("<option value=\"week\">week</option>");
		out.println("<option value=\"month\">month</option>");
		out.println("<option value=\"year\">year</option>");
		out.println("</select>");
		out.println("</span>");
		out.println("<span id=\"date_picker\"><span style='font-weight:bold;'> End Date:</span>");
		out.println("<input style='width:80px; ' type=\"text\" id=\"picker\" name=\"picker\" >");
		out.println("</span>");
		out.println("<span> ");
		// The click handler sets the hidden save field to "yes" before the form submits. That
		// makes doPost persist the current choices instead of only redrawing.
		out.println("<input style='width:50px; ' value='OK' type=\"submit\" id=\"ok\" onclick='save_setting()'>");
		out.println("</span>");
		out.println("</div></td>");
		out.println("<td rowspan='2' style='width:170px; display:inline-block height:200px;'><span style='font-size:12px' id='legend' ></span></td>");
		out.println("</tr>");
		out.println("<tr >");		
		out.println("<td style=' display:inline-block;height:150px;vertical-align:top'><fieldset style='width:310px;font-size:12px'>");
		out.println("<legend>Scale Setting</legend>");
		out.println("<span>");
		// Each scale box starts hidden. plotAccordingToChoices shows box N only when channel N-1
		// has a selector and at least one of its series is chosen.
		out.println("<div id='scale1' style='display:none'><span id='scalename1' style='width:125px;display:inline-block'></span> Min:");
		out.println("<input style=\"width:40px\" type=\"text\" id=\"Min1\" name=\"Min1\" >");	 
		out.println("Max:");
		out.println("<input style=\"width:40px\" type=\"text\" id=\"Max1\" name=\"Max1\" >");
		out.println("</div>");
		out.println("<div id='scale2' style='display:none'><span id='scalename2' style='width:125px;display:inline-block' ></span> Min:");
		out.println("<input style=\"width:40px\" type=\"text\" id=\"Min2\" name=\"Min2\" >");	 
		out.println("Max:");
		out.println("<input style=\"width:40px\" type=\"text\" id=\"Max2\" name=\"Max2\" >");
		out.println("</div>");
		out.println("<div id='scale3' style='display:none'><span id='scalename3' style='width:125px;display:inline-block'></span> Min:");
		out.println("<input style=\"width:40px\" type=\"text\" id=\"Min3\" name=\"Min3\" >");	 
		out.println("Max:");
		out.println("<input style=\"width:40px\" type=\"text\" id=\"Max3\" name=\"Max3\" >");
		out.println("</div>");
		out.println("<div id='scale4' style='display:none'><span id='scalename4' style='width:125px;display:inline-block'></span> Min:");
		out.println("<input style=\"width:40px\" type=\"text\" id=\"Min4\" name=\"Min4\" >");	 
		out.println("Max:");
		out.println("<input style=\"width:40px\" type=\"text\" id=\"Max4\" name=\"Max4\" >");
		out.println("</div>");
		out.println("</span>");
		out.println("<input id='save' name='save' style='display:none;' value=\"no\"/>");
		// mac_str sends the current colon-free MAC back with the form. Both handlers let it
		// replace the resolved MAC when it is alphanumeric.
		out.println("<input id='mac_str' name='mac_str' style='display:none;' value=\"" + mac + "\"/>");
		out.println("<script type=\"text/javascript\">");
		out.println("function save_setting() { ");
		out.println("document.getElementById('save').value=\"yes\";");
		out.println("}");
		out.println("</script>");
		out.println("</fieldset></td>");
		out.println("<td style=' display:inline-block;height:150px;vertical-align:top'><fieldset style='font-size:12px'>");
		out.println("<legend>Display Choice</legend>");
		out.println("<span id=\"choices\" ></span>");
		out.println("</fieldset></td>");
		out.println("</tr>");
		out.println("</table>");
		out.println("</form>");
		out.println("<script type='text/javascript'>");
		// Page-wide script state follows. It is shared by fetchData, the response parser
		// onDataReceived_latest, plotAccordingToChoices, checkreq and checkEnd, and it persists
		// across every polling cycle until a period, source or date change clears it.
		out.println("var period = \"\";");
		// GROUP_UNIT is the bucket width in seconds used to merge live readings into one min/max
		// point, and LENGTH is the live window in seconds. onDataReceived_latest sets both from
		// the period on every response.
		out.println("var GROUP_UNIT = 1; //sec");
		out.println("var scaleBe=new Array();");
		out.println("var scaleEn=new Array();");
		out.println("var scaleBe_pre=new Array();");
		out.println("var scaleEn_pre=new Array();");
		out.println("var fake_url_flag=0;");
		out.println("var LENGTH=60;");
		out.println("var update_flag = 0;");
		out.println("var initial_time;");
		out.println("var initial_flag = 0;");
		out.println("var max_value = new Array();");
		out.println("var min_value = new Array();");
		out.println("var next_begin;");
		out.println("var year, month, day;");
		out.println("var h, m, s;");
		out.println("//var color_array=new Array(\"#ff0000\", \"#00ff00\", \"#f0f000\",\"#0000ff\");");
		// Eight colours in series order: index 2k is channel k's min and 2k+1 its max. axis_color
		// is rewritten by plotAccordingToChoices so each drawn series keeps its channel colour
		// after hidden series are skipped.
		out.println("var color_array = new Array(\"rgb(255,130,130)\", \"rgb(255,50,50)\", \"rgb(0,120,240)\", \"rgb(0,64,128)\", \"rgb(79,221,79)\", \"rgb(25,128,25)\", \"rgb(255,72,164)\", \"rgb(128,0,64)\");");
		out.println("var axis_color = new Array(\"rgb(255,130,130)\", \"rgb(255,50,50)\", \"rgb(0,120,240)\", \"rgb(0,64,128)\", \"rgb(79,221,79)\", \"rgb(25,128,25)\", \"rgb(255,72,164)\", \"rgb(128,0,64)\");");
		out.println("//var axis_color=new Array(\"#ff0000\", \"#00ff00\", \"#f0f000\",\"#0000ff\");");
		out.println("var check_flag = 0;");
		out.println("var nosensor_flag=0;");
		out.println("var timestamp_cur = 0;");
		out.println("var timestamp_fake = 0;");
		out.println("var timestamp_pre=0;");
		out.println("var next_time_pre = 0;");
		out.println("var next_time_pre_diff=0;");
		out.println("var unit_begin = 0;");
		out.println("//for refresh");
		out.println("var period_pre = \"\";");
		out.println("var source = \"\";");
		out.println("var source_pre = \"\";");
		out.println("var date = \"\";");
		out.println("var date_pre = \"\";");
		out.println("var unit_pre = new Array();");
		out.println("var axislabel_pre = new Array();");
		// check_option_flag[p] marks a channel whose label changed in a way that needs a selector.
		// block_option_flag[p] marks a channel that already has one, and it also decides whether
		// its scale box and current reading are shown.
		out.println("var check_option_flag = new Array();");
		out.println("var block_option_flag = new Array();");
		out.println("  for(var p=0;p<4;p++)");
		out.println("{");
		out.println("block_option_flag[p]=0;");
		out.println("check_option_flag[p]=0;");
		out.println("}");
		
		out.println("var unit = new Array();");
		out.println("var axislabel = new Array();");
		out.println("var readingslabel = new Array();");
		out.println("var label = new Array();");
		out.println("var pointCount = 0;");
		// Series for channels 1 to 4 as [milliseconds, value] pairs. A value may also be the
		// marker "lost" (a gap) or "no" (no recorded reading), and the min and max arrays of a
		// channel are trimmed together.
		out.println("var res1_min = [];");
		out.println("var res1_max = [];");
		out.println("var res2_min = [];");
		out.println("var res2_max = [];");
		out.println("var res3_min = [];");
		out.println("var res3_max = [];");
		out.println("var res4_min = [];");
		out.println("var res4_max = [];");
		out.println("var res_temp = new Array(\"\");");
		out.println("var temp_index = 0;");
		out.println("var temp_num = 0;");
		out.println("var options;");
		out.println("var chart_data = [];");
		out.println("var url;");
		out.println("var number = 0;");
		out.println("var con = 0;");
		out.println("var url_flag = 0;");
		out.println("var unit_change_flag = 0;");
		out.println("var req_num=0;");
		out.println("var res_num;");
		out.println("var num = 0;");
		out.println("//var temp_num=0;");
		out.println("var first_last_flag=0;");
		out.println("var lost_flag=0;");
		out.println("var lost_pre_flag=0;");
		out.println("var loading_turn=0;");
		out.println("var state_flag= new Array(0,0,0,0);");
		out.println("var update_rate=0;");
		out.println("var group_time=\"\";");
		out.println("var group_time_pre=\"\";");
		// jQuery UI's 'yy/mm/dd' format gives a four-digit year, for example 2020/01/31. The
		// OK-button checks rely on the '/' to tell a picked date from the placeholder "choose".
		out.println("$(\"#picker\").datepicker({");
		out.println("showOn: \"button\",");
		out.println("buttonImage: \"chart and gauge lib/date picker/development-bundle/demos/datepicker/images/calendar.gif\",");
		out.println("buttonText: 'Choose a day',");
		out.println("dateFormat: 'yy/mm/dd',");
		out.println("currentText: 'Now',");
		out.println("buttonImageOnly: true");
		out.println("});");
		// Formats a millisecond timestamp in UTC with two-digit fields. For example 0 gives
		// "1970/01/01 00:00:00", matching the UTC times built from lastupdate.
		out.println("function timestampToDate(tmst) {");
		out.println("var theDate = new Date(tmst);");
		out.println("var year = theDate.getUTCFullYear(); ");
		out.println("var month = theDate.getUTCMonth() + 1;");
		out.println("if(parseInt(month)<10)month='0'+month;");
		out.println("var day = theDate.getUTCDate();");
		out.println("if(parseInt(day)<10)day='0'+day;");
		out.println("var hour=theDate.getUTCHours();");
		out.println("if(parseInt(hour)<10)hour='0'+hour;");
		out.println("var minute=theDate.getUTCMinutes();");
		out.println("if(parseInt(minute)<10)minute='0'+minute;");
		out.println("var second=theDate.getUTCSeconds(); ");
		out.println("if(parseInt(second)<10)second='0'+second;");
		out.println("var dateStr = year + '/' + month + '/' + day+' '+hour+':'+minute+':'+second;");
		out.println("theDate=[];");
		out.println("return dateStr;");
		out.println("}");
		// Before navigating it resets the period and date controls for the chosen source. The URL
		// carries only the MAC, so the server takes the group from the session.
		out.println("function gotoDevice() {");
		out.println("var list = document.getElementById('hlpMAC');");
		out.println("var list1 = document.getElementById('source');");
		out.println("var period_list = document.getElementById('period');");
		// Recorded mode forces "day" (index 2), disables minute and hour, enables year and asks
		// for a date. Live mode forces minute, disables year and fixes the date to "Now".
		out.println("if (list1.options[list1.selectedIndex].value == \"Recorded\") {");
		out.println("for (var i = 0; i < 6; i++) {");
		out.println("period_list.options[i].removeAttribute(\"selected\");");
		out.println("}");
		out.println("period_list.options[2].selected = 'selected';");
		out.println("period_list.options[0].disabled = \"disabled\";");
		out.println("period_list.options[1].disabled = \"disabled\";");
		out.println("period_list.options[5].removeAttribute('disabled');");
		out.println("document.getElementById('picker').value = \"choose\";");
		out.println("document.getElementById('picker').removeAttribute('disabled');");
		out.println("$(\"#picker\").datepicker(\"enable\");");
		out.println("} else if (list1.options[list1.selectedIndex].value == \"Live\") {");
		out.println("for (var i = 0; i < 6; i++) {");
		out.println("period_list.options[i].removeAttribute('selected');");
		out.println("}");
		out.println("period_list.options[0].selected = 'selected';");
		out.println("period_list.options[0].removeAttribute('disabled');");
		out.println("period_list.options[1].removeAttribute('disabled');");
		out.println("period_list.options[5].disabled = \"disabled\";");
		out.println("document.getElementById('picker').value = \"Now\";");
		out.println("document.getElementById('picker').disabled = \"disabled\";");
		out.println("$(\"#picker\").datepicker(\"disable\");");
		out.println("}");
		out.println("window.location.href = 'flashChartConf?MAC=' + list.options[list.selectedIndex].value;");
		out.println("list=null;");
		out.println("list1=null;");
		out.println("period_list=null;");
		out.println("}");
		out.println("function refresh_list() {");
		out.println("var list = document.getElementById('source');");
		out.println("var period_list = document.getElementById('period');");
		out.println("if (list.options[list.selectedIndex].value == \"Recorded\") {");
		out.println("for (var i = 0; i < 6; i++) {");
		out.println("period_list.options[i].removeAttribute(\"selected\");");
		out.println("}");
		out.println("period_list.options[2].selected = 'selected';");
		out.println("period_list.options[0].disabled = \"disabled\";");
		out.println("period_list.options[1].disabled = \"disabled\";");
		out.println("period_list.options[5].removeAttribute('disabled');");		
		out.println("document.getElementById('picker').value = \"choose\";");
		out.println("document.getElementById('picker').removeAttribute('disabled');");
		out.println("$(\"#picker\").datepicker(\"enable\");");
		out.println("} else if (list.options[list.selectedIndex].value == \"Live\") {");
		out.println("for (var i = 0; i < 6; i++) {");
		out.println("period_list.options[i].removeAttribute('selected');");
		out.println("}");
		out.println("period_list.options[0].selected = 'selected';");
		out.println("period_list.options[0].removeAttribute('disabled');");
		out.println("period_list.options[1].removeAttribute('disabled');");
		out.println("period_list.options[5].disabled = \"disabled\";");
		out.println("document.getElementById('picker').value = \"Now\";");
		out.println("document.getElementById('picker').disabled = \"disabled\";");
		out.println("$(\"#picker\").datepicker(\"disable\");");
		out.println("}");
		out.println("list = null;");
		out.println("period_list =null;");
		out.println("}");
		// Copies channel 0's display choice into its hidden span. In Recorded mode it also sets
		// fake_url_flag, so the next end-of-data request goes to gdata1_fake with full parameters.
		out.println("function select0() {");
		out.println("var list = document.getElementById('0');");
		out.println("document.getElementById('select0').innerHTML = list.options[list.selectedIndex].value.toString();");
		out.println("if(source.toString()==\"Recorded\")");
		out.println("fake_url_flag=1;");
		out.println("list = null;");
		out.println("}");
		out.println("function select1() {");
		out.println("var list = document.getElementById('1');");
		out.println("document.getElementById('select1').innerHTML = list.options[list.selectedIndex].value.toString();");
		out.println("if(source.toString()==\"Recorded\")");
		out.println("fake_url_flag=1;");
		out.println("list = null;");
		out.println("}");
		out.println("function select2() {");
		out.println("var list = document.getElementById('2');");
		out.println("document.getElementById('select2').innerHTML = list.options[list.selectedIndex].value.toString();");
		out.println("if(source.toString()==\"Recorded\")");
		out.println("fake_url_flag=1;");
		out.println("list = null;");
		out.println("}");
		out.println("function select3() {");
		out.println("var list = document.getElementById('3');");
		out.println("document.getElementById('select3').innerHTML = list.options[list.selectedIndex].value.toString();");
		out.println("if(source.toString()==\"Recorded\")");
		out.println("fake_url_flag=1;");
		out.println("list = null;");
		out.println("}");
		// Returns the MSIE version from appVersion, or 10 for other browsers. For "4.0
		// (compatible; MSIE 8.0; ...)", a[1] is " MSIE 8.0", its space split is ["", "MSIE",
		// "8.0"], and b[2] gives "8.0".
		out.println("function isIE(){");
		out.println("var a=navigator.appVersion.split(\";\");");
		out.println("if(a[1]!=null&&a[1].indexOf('MSIE')!=-1)");
		out.println("{");		
		out.println(" var b=a[1].split(\" \");");
		out.println(" return b[2];");
		out.println("}");
		out.println(" else ");
		out.println("return 10;");
		out.println("}");
		// Reads the Windows NT version from appVersion. A third segment " Windows NT 6.1" splits
		// into ["", "Windows", "NT", "6.1"]. Since 6.1-6.0 is not negative it returns 1, whereas
		// 5.1 returns 0 and a non-Windows agent returns 2.
		out.println("function plat_version(){");
		out.println("var a=navigator.appVersion.split(\";\");");
		out.println("if(a[2]!=null&&a[2].indexOf('Windows')!=-1)");
		out.println("{");		
		out.println(" var b=a[2].split(\" \");");
		out.println("if(b[3]-6.0<0)");
		out.println("return 0;//xp");
		out.println("else");
		out.println(" return 1;//vista or 7");
		out.println("}");
		out.println("else ");
		out.println("return 2;//not windows");
		out.println("}");
		out.println("function myrefresh()");
		out.println("{");		
		out.println("if(plat_version()-0==0)");
		out.println("alert(\"Memory usage is getting high, please click \\\"OK\\\" to refresh the page! \\n To aviod this popup message, please use other browsers(Firefox,Chrome,Safari or others).\");");
		out.println("else if(plat_version()-1==0)");
		out.println("alert(\"Memory usage is getting high, please click \\\"OK\\\" to refresh the page! \\n To aviod this popup message, please update Internet Explorer to 9.0+ or try other browsers.\");");
		out.println("location.href = 'flashChartConf?MAC=" + mac+ "';");
		out.println("}");
		// For Internet Explorer below 9, the page shows an alert and reloads after 600000 ms,
		// which is ten minutes.
		out.println("if(isIE()-9.0<0)");
  		out.println("{");
    		out.println("setTimeout('myrefresh()',600000); ");
  		out.println(" }");
		out.println("var NUMOFTRANSMITTERS = 12;");
		// Runs once after the document is ready. It restores the saved period, source and date
		// into the controls, defines the plotting and fetching functions, and starts the first
		// fetch.
		out.println("$(function () {");
		out.println("document.getElementById('lost').innerHTML=\"no\";");
		out.println("var placeholder = $('#placeholder');");
		out.println("var choiceContainer = $(\"#choices\");");
		out.println("res_temp = [];");
		out.println("temp_index = 0;");
		out.println("temp_num = 0;");
		out.println("document.getElementById('end').innerHTML = \"\";");
		out.println("//the refresh items");
		out.println("var period_list = document.getElementById('period');");
		// The saved period is turned into a select call on the matching option index, minute 0
		// through year 5. An unknown value only clears every option's selected attribute.
		if (period_setting != null
				&& !period_setting.equals(""))

		{
			out.println("for (var i = 0; i < 6; i++)");
			out.println("{");
			out.println("period_list.options[i].removeAttribute(\"selected\");");
			out.println("}");
			if (period_setting.equals("minute"))
				out.println("period_list.options[0].selected = 'selected';");
			else if (period_setting.equals("hour"))
				out.println("period_list.options[1].selected = 'selected';");
			else if (period_setting.equals("day"))
				out.println("period_list.options[2].selected = 'selected';");
			else if (period_setting.equals("week"))
				out.println("period_list.options[3].selected = 'selected';");
			else if (period_setting.equals("month"))
				out.println("period_list.options[4].selected = 'selected';");
			else if (period_setting.equals("year"))
				out.println("period_list.options[5].selected = 'selected';");
		}
		out.println("document.getElementById('period_value').innerHTML = period_list.options[period_list.selectedIndex].value;");
		out.println("var source_list = document.getElementById('source');");
		// Only "Recorded" selects the second option. Any other stored source, including an empty
		// one, is shown as Live.
		if (data_source
				.equals("Recorded")) {
			out.println("source_list.options[0].removeAttribute(\"selected\");");
			out.println("source_list.options[1].selected = 'selected';");
			out.println("document.getElementById('source_value').innerHTML='Recorded';");
		} else {
			out.println("source_list.options[1].removeAttribute(\"selected\");");
			out.println("source_list.options[0].selected = 'selected';");
			out.println("document.getElementById('source_value').innerHTML='Live';");
		}
		out.println("source = document.getElementById('source_value').innerHTML;");
		if (picker_date == null
				|| picker_date.equals(""))
			picker_date = "Now";
		out.println("document.getElementById('picker').value='" + jsString(picker_date)
				+ "';");
		out.println("var date_value = document.getElementById('picker').value;");
		out.println("document.getElementById('date_value').innerHTML = date_value;");
		out.println("if (source_list.options[source_list.selectedIndex].value == \"Recorded\") {");

		out.println("period_list.options[0].disabled = \"disabled\";");
		out.println("period_list.options[1].disabled = \"disabled\";");
		out.println("period_list.options[5].removeAttribute('disabled');");
		out.println("document.getElementById('picker').removeAttribute('disabled');");
		out.println("$(\"#picker\").datepicker(\"enable\");");
		out.println("//okay button");
		// In Recorded mode OK stays disabled until the picker holds a value containing '/', that
		// is, an actual date rather than "choose" or "Now".
		out.println("if (document.getElementById('picker').value.indexOf(\"/\") == -1) document.getElementById('ok').disabled = \"disabled\";");
		out.println("else document.getElementById('ok').removeAttribute('disabled');");
		out.println("} else if (source_list.options[source_list.selectedIndex].value == \"Live\") {");
		out.println("period_list.options[0].removeAttribute('disabled');");
		out.println("period_list.options[1].removeAttribute('disabled');");
		out.println("period_list.options[5].disabled = \"disabled\";");
		out.println("document.getElementById('picker').disabled = \"disabled\";");
		out.println("$(\"#picker\").datepicker(\"disable\");");
		out.println("document.getElementById('ok').removeAttribute('disabled');");
	    out.println("}");
		// Tick formatters for the four y axes. Each one prints the value with the axis's decimal
		// count and appends that channel's unit from the last runit field.
		out.println("function euroFormatter1(v, axis) {");
		out.println("return v.toFixed(axis.tickDecimals) + unit[0];");
		out.println("}");
		out.println("function euroFormatter2(v, axis) {");
		out.println("return v.toFixed(axis.tickDecimals) + unit[1];");
		out.println("}");
		out.println("function euroFormatter3(v, axis) {");
		out.println("return v.toFixed(axis.tickDecimals) + unit[2];");
		out.println("}");
		out.println("function euroFormatter4(v, axis) {");
		out.println("return v.toFixed(axis.tickDecimals) + unit[3];");
		out.println("}");
		// Builds the visible series from the per-channel selectors in #choices. Selector named k
		// maps to chart_data[2k] (min) and chart_data[2k+1] (max), so channel 2 (name "1") uses
		// indexes 2 and 3. That holds because chart_data always lists the series as rd1_min,
		// rd1_max, rd2_min and so on.
		out.println("function plotAccordingToChoices() {");
		out.println("var data = [];");
		out.println("var option_n = null;");
		out.println("var i = 0;");
		out.println("choiceContainer.find('select').each(function () {");
		out.println("var key_d = $(this).attr('name');");
		out.println("var key_d1 = parseInt(key_d) + 1;");
		out.println("var key1 = parseInt(key_d) * 2;");
		out.println("var key2 = parseInt(key_d) * 2 + 1;");

		out.println("var flag_key1 = 0;");
		out.println("var flag_key2 = 0;");


		out.println("var value = document.getElementById('select' + key_d).innerHTML;");        
		// "Max Min" turns on both series, "Max" only the max (key2), "Min" only the min (key1),
		// and "None" neither.
		out.println("if (value.substring(0, 7) == 'Max Min') {");  
        out.println("flag_key1 = 1;");  
        out.println("flag_key2 = 1;");  
        out.println("} else if (value == 'Max') flag_key2 = 1;");  
        out.println("else if (value == 'Min') flag_key1 = 1;");  


		out.println("if (chart_data[key1] && flag_key1 == 1) {");
		out.println("data.push(chart_data[key1]);");
		out.println("axis_color[i] = color_array[key1];");
		out.println("i++;");
		out.println("}");
		out.println("if (chart_data[key2] && flag_key2 == 1) {");
		out.println("data.push(chart_data[key2]);");
		out.println("axis_color[i] = color_array[key2];");
		out.println("i++;");
		out.println("}");
		
		// The scale box is hidden when nothing is shown or the channel has no selector. Otherwise
		// it shows "N:label(unit)", with an empty label replaced by 'No Sensor'.
		out.println("if ((flag_key1 == 0 && flag_key2 == 0)||block_option_flag[key_d]==0) document.getElementById(\"scale\" + key_d1).style.display = \"none\";");
		out.println("else {");
		out.println("if(axislabel[key_d]=='')");
		out.println("axislabel[key_d]='No Sensor';");
		out.println("document.getElementById(\"scale\" + key_d1).style.display = \"block\";");
		out.println("document.getElementById(\"scalename\" + key_d1).innerHTML = key_d1 + \":\" + axislabel[key_d] + '(' + unit[key_d] + ') ';");
		out.println("}");
		out.println("key_d=null;");
		out.println("value=null;");
		out.println("});");
		out.println("//tickSize: [10, 'second']");
		// Four y axes, two on the left and two on the right. Their min and max come straight from
		// the Min/Max boxes, so clearing a box leaves that bound empty for Flot to choose.
		out.println("options = {");
		out.println("xaxes: [{");
		out.println("mode: 'time',");
		out.println("ticks: 6");
		out.println("}],");
		out.println("grid: {");
		out.println("hoverable: true");
		out.println("},");
		out.println("// tooltip: true,");
		out.println("// tooltipOpts: {");
		out.println("// xValText: '',");
		out.println("// yValText: ','");
		out.println("// },");
		out.println("yaxes: [{");
		out.println("alignTicksWithAxis: 1,");
		out.println("position: 'left',");
		out.println("tickFormatter: euroFormatter1,");
        out.println("color: \"rgb(255,50,50)\",");
        out.println("min: document.getElementById(\"Min1\").value,");
        out.println("max: document.getElementById(\"Max1\").value,");      
        out.println("reserveSpace: true");
        out.println("},");
        out.println("{");
        out.println("alignTicksWithAxis: 1,");
        out.println("position: 'left',");
        out.println("tickFormatter: euroFormatter2,");
        out.println("color: \"rgb(0,64,128)\",");
        out.println("min: document.getElementById(\"Min2\").value,");
        out.println("max: document.getElementById(\"Max2\").value,");
        out.println("reserveSpace: true");
        out.println("},");
        out.println("{");
        out.println("alignTicksWithAxis: 1,");
        out.println("position: 'right',");
        out.println("tickFormatter: euroFormatter3,");
        out.println("color: \"rgb(25,128,25)\",");
        out.println("min: document.getElementById(\"Min3\").value,");
        out.println("max: document.getElementById(\"Max3\").value,");
        out.println("reserveSpace: true");
        out.println("},");
        out.println("{");
        out.println("alignTicksWithAxis: 1,");
        out.println("position: 'right',");
        out.println("color: \"rgb(128,128,64)\",");
        out.println("min: document.getElementById(\"Min4\").value,");
        out.println("max: document.getElementById(\"Max4\").value,");
        out.println("tickFormatter: euroFormatter4,");
        out.println("reserveSpace: true");
        out.println("}],");
        out.println("series: {");
        out.println("lines: {");
        out.println("show: true");
        out.println("},");
        out.println("lines: {");
        out.println("show: true");
        out.println("},");
        out.println("points: {");
        out.println("show: true,");
        out.println("radius: 1");
        out.println("},");
        out.println("points: {");
        out.println("show: true,");
        out.println("radius: 1");
        out.println("}");    
        out.println("},");
        out.println("shadowSize: 0,");
		// Colours are read from axis_color after the loop above has reordered it, so the nth drawn
		// series gets its own channel's colour even when earlier series are hidden.
		out.println("colors: [axis_color[0], axis_color[1], axis_color[2], axis_color[3], axis_color[4], axis_color[5], axis_color[6], axis_color[7]],");
        out.println("legend: {");
        out.println("container: $('#legend')");
        out.println("}");
		out.println("};");
		// With no series to draw, the legend container is blanked so entries from a previous plot
		// do not linger.
		out.println("if (data == \"\") {");
		out.println("document.getElementById('legend').innerHTML = ' ';");
		out.println("}");
		out.println("$('#placeholder').empty();");
		out.println("$.plot($('#placeholder'), data, options);");
		out.println("////////////////////////////////////////////////////////////////////////tooltip!!");
		
		 // The hover handler updates the tracker only when the hovered point changes. It splits a
		 // label such as "1 Min:Label(unit)" at the parentheses into "1 Min:Label" and "unit" for
		 // display.
		 out.println("var previousPoint = null;");
         out.println("$(\"#placeholder\").bind(\"plothover\", function (event, pos, item) {"); 
         out.println("//$(\"#x\").text(pos.x.toFixed(2));");        
         out.println("//$(\"#y\").text(pos.y.toFixed(2));");
        out.println("// if ($(\"#enableTooltip:checked\").length > 0) {");
         out.println("if (item) {");	
            out.println("if (previousPoint != item.dataIndex) {");
             out.println("previousPoint = item.dataIndex;");
         
             out.println("// $(\"#tooltip\").remove();");            
             out.println("var x =timestampToDate( item.datapoint[0]) ,");
             out.println("y = item.datapoint[1] ;");      
             out.println("//$(\"#y\").text(pos.x.toFixed(2));");
             out.println("var quote_l=item.series.label.indexOf(\"(\");");
             out.println("var quote_r=item.series.label.indexOf(\")\");");
             out.println("var series_label=item.series.label.substring(0,quote_l);");
             out.println("var unit_label=item.series.label.substring(quote_l+1,quote_r);");
             out.println("document.getElementById('highlight').innerHTML=series_label + \"<b> \" + y + \"</b> \" + unit_label;");
             out.println("document.getElementById('highlight').style.color=axis_color[item.seriesIndex];");
             out.println("document.getElementById('highlightr2').innerHTML='Tracker: '+x");
             out.println("//showTooltip(item.pageX, item.pageY, item.series.label + \" of \" + x + \" = \" + y);");
            out.println("}");             
            out.println("//$(\"#x\").text( item.series.label + \" of \" + x + \" = \" + y);");
          out.println("}"); 
          out.println("else {"); 
            out.println("//$(\"#tooltip\").remove();");
            out.println("previousPoint = null; ");            
         out.println("}");
         out.println("x=null;");
         out.println("// } ");
        out.println("}); ");
		
		out.println("/////////////////tooltip");
		out.println("document.getElementById('load').innerHTML = ' ';");
		
		out.println("//document.getElementById('highlight').style.visibility = 'visible';");
		out.println("data=[];");
		out.println("}");
		// One polling cycle. It records the previous period, source and date, picks a URL from the
		// paging state in the hidden spans, sends one POST, and lets onDataReceived_latest parse
		// the reply and redraw. checkreq or checkEnd schedule the next cycle.
		out.println("function fetchData() {");
		out.println("//get all the arg we need");
		// On the first cycle the *_pre values are taken from the spans themselves, so they equal
		// the current ones and no reset happens. After OK reloads the page, a changed choice shows
		// up as a difference and triggers the reset below.
		out.println("if (period != \"\") period_pre = period;");
		out.println("else period_pre = document.getElementById('period_value').innerHTML;");
		out.println("period = document.getElementById('period_value').innerHTML;");
		out.println("if (source != \"\") source_pre = source;");
		out.println("else source_pre = document.getElementById('source_value').innerHTML;");
		out.println("source = document.getElementById('source_value').innerHTML;");
        out.println("if (date != \"\") date_pre = date;");
		out.println("else date_pre = document.getElementById('date_value').innerHTML;");
		out.println("date = document.getElementById('date_value').innerHTML;");
        out.println("//for okay button");
        out.println("//okay button");
		out.println("var list_s = document.getElementById('source');");
		out.println("if (list_s.options[list_s.selectedIndex].value == \"Recorded\") {");
        out.println("if (document.getElementById('picker').value.indexOf(\"/\") == -1) document.getElementById('ok').disabled = \"disabled\";");
        out.println("else document.getElementById('ok').removeAttribute('disabled');");
   		out.println("} else document.getElementById('ok').removeAttribute('disabled');");   		
		// Collects every newline-separated line of a non-"old" response that contains "MAC" into
		// res_temp, advancing temp_num.
		out.println("function onDataReceived_latest1(series) {");
		out.println("//lost_flag=0;");
		out.println("var response = series;");
		out.println("if(response!=null&&response!=\"\")"); 
		out.println("{");
		out.println("if (response.indexOf(\"old\") == -1) {");  
		out.println("var res = response.split('\\n');");
		out.println("//initial_flag=1;");
		out.println("}");
		out.println("for (i = 0; i < res.length; i++) {");
		out.println("if (res[i].indexOf(\"MAC\") != -1) {");
		out.println("res_temp[temp_num] = res[i].toString();");
		out.println("temp_num++;");
		out.println("}");
		out.println("}");
		out.println("}");
		out.println("}");
		// Parses one server reply. Each record either carries the paging position ("end:...") or
		// is a comma-separated list of key=value fields that updates labels, units, readings and
		// timestamps, and the chart is redrawn at the end.
		out.println("function onDataReceived_latest(series) {");
		out.println("//lost_flag=0;");
		
		// Bucket width and window per period, in seconds: hour 60 and 3600, day 1440 and 86400,
		// week 10800 and 604800, month 43200 and 2592000, minute 1 and the initial 60. Year sets
		// only GROUP_UNIT, so LENGTH keeps its earlier value.
		out.println("if (period == \"hour\") ");
		out.println("{GROUP_UNIT = 60; //sec");
		out.println("LENGTH=3600;");
		out.println("}");		
		out.println("else if (period == \"day\")");
		out.println("{");
		out.println("GROUP_UNIT = 1440; //24 minute");
		out.println("LENGTH=86400;");
		out.println("}");		
		out.println("else if (period == \"week\") ");
		out.println("{");
		out.println("GROUP_UNIT = 10800; //3 hour");
		out.println("LENGTH=604800;");
		out.println("}");
		out.println("else if (period == \"month\")");
		out.println("{");
		out.println("GROUP_UNIT = 43200; //12 hour");
		out.println("LENGTH=2592000;");
		out.println("}");		
		out.println("else if (period == \"year\") ");
		out.println("{");
		out.println("GROUP_UNIT =518400; //6 DAYS");
		out.println("}");
		out.println("else {");
		out.println("GROUP_UNIT = 1;");
		out.println("}");
		
		out.println("var response = series;");
		out.println("var group_time_flag=0;");
		out.println("if(response!=null&&response!=\"\")"); 		
		out.println("{");
		
		out.println("check_flag=0;");
		// A reply containing "old" holds recorded records: everything up to four characters past
		// "old" is dropped and the rest is split on '#'. Any other reply is split into lines and
		// sets initial_flag, so lastupdate stops resetting the bucket origin.
		out.println("if (response.indexOf(\"old\") != -1) {");  
		out.println("var index_old = response.indexOf(\"old\");");
		out.println("response = response.slice(index_old + 4);");
		out.println("var res = response.split('#');");
		out.println("} else {");
		out.println("var res = response.split('\\n');");
		out.println("initial_flag = 1;");
		out.println("}");
		
		out.println("for (i = 0; i < res.length; i++) {");
		// A paging record: after "end:" come comma-separated file=, timestamp= and pointer= items
		// in that fixed order, and then an optional REQ=n. The values go into the hidden spans
		// that url_continue sends back.
		out.println("if (res[i].substring(0, 3) == \"end\") //get the file name, timestamp and pointer");
		out.println("{");
		out.println("//timestamp");
		out.println("var file_name;");
		out.println("var file_timestamp;");
		out.println("var file_pointer;");
		out.println("var end_str=res[i].split(':');//#end:file=xxxx,timestamp=20110527150541,pointer=484242");
		out.println("var end_str_sub=end_str[1].split(',');");
		out.println("var end_item=end_str_sub[0].split('=');");
		out.println("if( end_item[0]==\"file\")");
		out.println("{");
		out.println("file_name=end_item[1];");
		out.println("if(file_name!=undefined)");
		out.println("document.getElementById(\"file\").innerHTML = file_name;");
		out.println("}");
		
		out.println("end_item=end_str_sub[1].split('=');");
		out.println("if( end_item[0]==\"timestamp\")");
		out.println("{");
		out.println("file_timestamp=end_item[1];");
		out.println("if(file_timestamp!=undefined)");
		out.println("document.getElementById(\"timestamp\").innerHTML = file_timestamp;");
		out.println("}");
		
		out.println("end_item=end_str_sub[2].split('=');");
		out.println("if( end_item[0]==\"pointer\")");
		out.println("{");
		out.println("file_pointer=end_item[1];");
		out.println("if(file_pointer!=undefined)");
		out.println("document.getElementById(\"pointer\").innerHTML = file_pointer;");
		out.println("}");		
		
		// REQ echoes the request number the server answered. checkreq compares it with req_num to
		// know the reply for the current page has arrived.
		out.println("if(end_str_sub[3]!=null&&end_str_sub[3]!=\"\")");
		out.println("{");		
		out.println("var end_item1=end_str_sub[3].split('=');");
		out.println("if( end_item1[0]==\"REQ\")");
		out.println("{");
		out.println("res_num=parseInt(end_item1[1]);");
		out.println(" //console.log(\"res_num:\"+end_item1[1]);");
		out.println("}");		
		out.println("}");		
		
		// end_item is now the pointer item. A pointer value not starting with "end" means more
		// pages follow ('continue'), and one starting with "end" means paging is complete ('end').
		out.println("if (end_item[1].substring(0, 3) != \"end\")");
		out.println("{");
		out.println("document.getElementById(\"end\").innerHTML = 'continue';");
		out.println("//if(source == 'Live')");
		out.println("document.getElementById(\"live_loading\").innerHTML = ' Loading...';");
		out.println("//else");
		out.println("//document.getElementById(\"live_loading\").innerHTML = '';");
		out.println("/*if(loading_turn==0)document.getElementById(\"live_loading\").innerHTML = 'Loading recorded data';");
		out.println("else if(loading_turn==1)document.getElementById(\"live_loading\").innerHTML = 'Loading recorded data.';");
		out.println("else if(loading_turn==2)document.getElementById(\"live_loading\").innerHTML = 'Loading recorded data..';");
		out.println("else if(loading_turn==3)document.getElementById(\"live_loading\").innerHTML = 'Loading recorded data...';");
		out.println("loading_turn++;");
		out.println("loading_turn=loading_turn%4;*/");
		out.println("}");
		
		out.println("else {");
		out.println("document.getElementById(\"end\").innerHTML = 'end';");
		out.println("//if(source == 'Live')");
		out.println("//{");
		out.println("//document.getElementById(\"live_loading\").innerHTML = ' ';");
		out.println("/*if(loading_turn==0)document.getElementById(\"live_loading\").innerHTML = 'New data loading';");
		out.println("else if(loading_turn==1)document.getElementById(\"live_loading\").innerHTML = 'New data loading.';");
		out.println("else if(loading_turn==2)document.getElementById(\"live_loading\").innerHTML = 'New data loading..';");
		out.println("else if(loading_turn==3)document.getElementById(\"live_loading\").innerHTML = 'New data loading...';");
		out.println("loading_turn++;");
		out.println("loading_turn=loading_turn%4;*/");
		out.println("//}");
		
		out.println("var field = new Array();");
		
		out.println("//test");
		out.println("//temp_flag=1;");
		out.println("if (source == 'Recorded') {} else if (source == \"Live\") {");
		out.println("}");
		out.println("} ");

		out.println("}");

		out.println("else {");
		// Data records need at least ten comma fields, and shorter lines are ignored. Field order
		// inside a record matters, because lastupdate sets timestamp_cur and update_flag for the
		// rd fields that follow it.
		out.println("var field = res[i].split(',');");
		out.println("if (field.length >= 10) {");
		
		// Takes a copy of the labels before parsing, so the loop after the fields can tell which
		// channels changed label in this record.
		out.println("  for(var p=0;p<4;p++)");
		out.println("{");
		out.println("axislabel_pre[p]=axislabel[p];");
		out.println("}");
		
		out.println("for (var j = 0; j < field.length; j++) {");
		// The value is everything after the first '=', with any further '=' turned into spaces:
		// "a=b=c" gives "b c", and "key=" gives "".
		out.println("var getStr = field[j].split('=');");
		out.println("if (getStr.length >= 1) {");
		out.println("var value = '';");
		out.println("for (var k = 1; k < getStr.length; k++)");
		out.println("value += getStr[k] + ' ';");
		out.println("value = value.substring(0, value.length - 1);");
		out.println("if(getStr[0]=='update')");
		out.println("document.getElementById('up').innerHTML =getStr[1];");
		
		// Fields are matched by exact key. Unknown keys are ignored, so adding a server field
		// needs a case here before it has any effect.
		out.println("switch (getStr[0]) {");
		// rlabelN sets channel N-1's axis label. An empty label on a channel that already has a
		// selector shows as 'No Sensor' instead of disappearing.
		out.println("case 'rlabel1':"); 
		out.println("{");
		out.println("axislabel[0] = value;");
		out.println("if(block_option_flag[0]==1&&axislabel[0]=='')");
		out.println("axislabel[0]='No Sensor';");
		
		out.println("}");
		out.println("break;");
		out.println("case 'rlabel2':");
		out.println("{");
		out.println("axislabel[1] = value;");
		out.println("if(block_option_flag[1]==1&&axislabel[1]=='')");
		out.println("axislabel[1]='No Sensor';");
		out.println("}");
		out.println("break;");
		out.println("case 'rlabel3':");
		out.println("{");
		out.println("axislabel[2] = value;");
		out.println("if(block_option_flag[2]==1&&axislabel[2]=='')");
		out.println("axislabel[2]='No Sensor';");
		out.println("}");
		out.println("break;");
		out.println("case 'rlabel4':");
		out.println("{");
		out.println("axislabel[3] = value;");
		out.println("if(block_option_flag[3]==1&&axislabel[3]=='')");
		out.println("axislabel[3]='No Sensor';");
		out.println("}");
		out.println("break;");
		out.println("case 'rd1':");
		out.println("{");
		
		// live data: drop points that fell out of the displayed period
		out.println("if(source == \"Live\")");
		out.println("{");
		
		// Finds the first point within LENGTH seconds of the newest one. With LENGTH 60 and points
		// at 30000, 70000 and 120000 ms, 120000-30000 = 90000 is above 60000, while 120000-70000 =
		// 50000 is within, so in_del becomes 1.
		out.println("var in_del=0;");
		out.println("if(res1_min.length>0)");
		out.println("{");
		
		out.println("while(in_del<res1_min.length)//res1_min.length equals to res1_max.length");
		out.println("{");
		out.println("if(res1_min[in_del][0]!=\"\"&&(res1_min[res1_min.length-1][0]-res1_min[in_del][0]<=LENGTH*1000))");
		out.println("break;");
		out.println("else in_del++;");
		out.println("}");
		out.println("}");
		
		
		out.println("if(res1_min.length!=null&&res1_min.length!=0&&in_del!=res1_min.length)");
		out.println("{");
		out.println(" var pad_time=res1_min[res1_min.length-1][0]-LENGTH*1000;");
		out.println(" var pad=res1_min[in_del][0]-pad_time;");
		out.println("");
		// If the first kept point starts well after the window's left edge, the last dropped point
		// is moved to the edge as a "lost" marker to show a gap. In the example, pad_time is 60000
		// and pad is 10000, which is not above 60000, so the arrays are simply cut at in_del.
		out.println("if((pad>=GROUP_UNIT&&pad>60000&&pad>4000*update_rate)&&in_del!=0)//lost gap");
		out.println("{");
		out.println("res1_min[in_del-1][0]=pad_time;");
		out.println("res1_min[in_del-1][1]=\"lost\";");
		out.println("res1_max[in_del-1][0]=pad_time;");
		out.println("res1_max[in_del-1][1]=\"lost\";");
		out.println("");
		out.println("res1_min=res1_min.slice( in_del-1); ");
		out.println("res1_max=res1_max.slice( in_del-1);");
		out.println("");
		out.println("}");
		out.println("else{");
		out.println("res1_min=res1_min.slice( in_del); ");
		out.println("res1_max=res1_max.slice( in_del);");
		out.println("}");
		out.println("}");
		out.println("}");
		// A value without '&' is a live single reading. A value with '&' is a recorded "min&max"
		// pair, handled in the else branch below.
		out.println("if (value.indexOf('&') == -1 && value != null && value != 'null') //the reading from the latest reading");
		out.println("{");
		out.println("if (value != ' '&&value != 'fake' ) {");
		out.println("readingslabel[0] = value;");
		// update_flag 0 means the reading falls in the current bucket. The running min and max are
		// updated and the last point is replaced at timestamp_cur, so the open bucket is one point
		// that moves. A non-numeric value overwrites both and sets state_flag.
		out.println("if (update_flag == 0) {");
		// The first reading of a bucket seeds min and max only once timestamp_cur has reached
		// initial_time.
		out.println("if (min_value[0] == undefined&&timestamp_cur>=initial_time) ");
		out.println("min_value[0] = value;");
		out.println("else if (parseFloat(value) < parseFloat(min_value[0])||isNaN(value)) ");
		out.println("min_value[0] = value;");
		out.println("if (max_value[0] == undefined&&timestamp_cur>=initial_time)");
		out.println("max_value[0] = value;");
		out.println("else if (parseFloat(value) > parseFloat(max_value[0])||isNaN(value)) ");
		out.println("max_value[0] = value;");
		out.println("if(isNaN(value))");
		out.println("state_flag[0]=1;");
		out.println("res1_min.pop(); ");
		out.println("res1_min.push([timestamp_cur, min_value[0]]);");
		out.println("res1_max.pop();");
		out.println("res1_max.push([timestamp_cur, max_value[0]]); ");
		// update_flag 1 means lastupdate crossed into a new bucket. The moving point is replaced
		// by the closed bucket's value at unit_begin, optionally preceded by a "lost" marker at
		// unit_begin-1. Min and max then restart from the current value, and a new moving point is
		// added at timestamp_cur.
		out.println("} else if (update_flag == 1) { ");
		
		// A channel marked non-numeric earlier in the same record closes its bucket as "notnum"
		// rather than as a number.
		out.println("if(state_flag[0]==1 )");
		out.println("{");
		out.println("min_value[0]=\"notnum\";");
		out.println("max_value[0]=\"notnum\";");
		out.println("}");
		out.println("if(isNaN(value))");
		out.println("state_flag[0]=1;");
		// This channel also closes the bucket when either time is NaN. The other three channels
		// test only next_time_pre <= next_begin.
		out.println("if (next_time_pre <= next_begin||isNaN(next_time_pre)||isNaN(next_begin)) ");
		out.println("{");
		out.println("res1_min.pop(); ");
		out.println("if (min_value[0] == undefined) ");
		out.println("min_value[0] = value; ");

		out.println("else {");
		// The min side adds its closing point only after paging has finished ('end'). Readings
		// merged while older pages are still loading just carry the running minimum forward.
		out.println("if (document.getElementById(\"end\").innerHTML == 'end') {");
		out.println("//if(document.getElementById('lost').innerHTML==\"yes\")");
		// When buckets are one second wide or narrower than the update rate, the gap flag from the
		// previous timestamp (lost_pre_flag) decides the marker. Otherwise the flag from the
		// current timestamp (lost_flag) decides it.
		out.println("if(GROUP_UNIT==1||GROUP_UNIT<update_rate)");
		out.println("{");
		out.println("if(lost_pre_flag==1)");
		out.println("{");
		out.println("res1_min.push([unit_begin-1, \"lost\"]);");
		out.println("num++;}");
		out.println("}");
		out.println("else");
		out.println("{");
		out.println("if(lost_flag==1)");
		out.println("{");
		out.println("res1_min.push([unit_begin-1, \"lost\"]);");
		out.println("num++;}");
		out.println("}");
		out.println("//else");
		out.println("{");
		out.println("res1_min.push([unit_begin, min_value[0]]); ");
		out.println("num++;");
		out.println("}");
		out.println("} ");
		out.println("min_value[0] = value;");
		out.println("}");
		out.println("res1_min.push([timestamp_cur, min_value[0]]);");
		out.println("res1_max.pop();");
		out.println("if (max_value[0] == undefined) max_value[0] = value;");
		out.println("else {");
		out.println("//if(document.getElementById('lost').innerHTML==\"yes\")");
		out.println("if(GROUP_UNIT==1||GROUP_UNIT<update_rate)");
		out.println("{");
		out.println("if(lost_pre_flag==1)");
		out.println("res1_max.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("else");
		out.println("{");
		out.println("if(lost_flag==1)");
		out.println("res1_max.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("//else ");
		out.println("res1_max.push([unit_begin, max_value[0]]);");
		out.println("max_value[0] = value;");
		out.println("}");
		out.println("res1_max.push([timestamp_cur, max_value[0]]); ");
		out.println("number++;");
		out.println("}");
		out.println("}");
		out.println("}");
		
		out.println("}");
		// Recorded values: 'null' adds a "no" marker to both series at timestamp_fake, the time of
		// the last lastupdate. A "min&max" pair with two numeric parts adds one point to each
		// series.
		out.println("else { // the reading from the old csv files");
		out.println("if (value == 'null') {");
		out.println("res1_min.push([timestamp_fake, \"no\"]);");
		out.println("res1_max.push([timestamp_fake, \"no\"]);");		
		out.println("} ");
		out.println("var rd1 = value.split('&');");
		out.println("if (value != ' ' && (!isNaN(rd1[0])) && (!isNaN(rd1[1]))) {");
		out.println("res1_min.push([timestamp_fake, rd1[0]]);");
		out.println("res1_max.push([timestamp_fake, rd1[1]]);");
		out.println("//test");
		out.println("num++;");
		out.println("}");
		out.println("}");
		out.println("}");
	
		out.println("break;");
		// Channel 2 follows the same trimming, bucketing and recorded-pair rules as channel 1, on
		// res2_min and res2_max with index 1. Channels 3 and 4 below repeat it with indexes 2 and
		// 3.
		out.println("case 'rd2':");
		out.println("{");
		
		out.println("if(source == \"Live\")");
		out.println("{");
		
		out.println("var in_del=0;");
		out.println("if(res2_min.length>0)");
		out.println("{");
		
		out.println("while(in_del<res2_min.length)//res2_min.length equals to res2_max.length");
		out.println("{");
		out.println("if(res2_min[in_del][0]!=\"\"&&(res2_min[res2_min.length-1][0]-res2_min[in_del][0]<=LENGTH*1000))");
		out.println("break;");
		out.println("else in_del++;");
		out.println("}");
		out.println("}");
		
		out.println("if(res2_min.length!=null&&res2_min.length!=0&&in_del!=res2_min.length)");
		out.println("{");
		out.println(" var pad_time=res2_min[res2_min.length-1][0]-LENGTH*1000;");
		out.println(" var pad=res2_min[in_del][0]-pad_time;");
		out.println("");
		out.println("if((pad>=GROUP_UNIT&&pad>60000&&pad>4000*update_rate)&&in_del!=0)//lost gap");
		out.println("{");
		out.println("res2_min[in_del-1][0]=pad_time;");
		out.println("res2_min[in_del-1][1]=\"lost\";");
		out.println("res2_max[in_del-1][0]=pad_time;");
		out.println("res2_max[in_del-1][1]=\"lost\";");
		out.println("");
		out.println("res2_min=res2_min.slice( in_del-1); ");
		out.println("res2_max=res2_max.slice( in_del-1);");
		out.println("");
		out.println("}");
		out.println("else{");
		out.println("res2_min=res2_min.slice( in_del); ");
		out.println("res2_max=res2_max.slice( in_del);");
		out.println("}");
		out.println("}");
		out.println("}");
		out.println("if (value.indexOf('&') == -1&& value != null && value != 'null') //the reading from the latest reading");
		out.println("{");
		out.println("if (value != ' '&&value != 'fake' ) {");
		out.println("readingslabel[1] = value;");
		out.println("if (update_flag == 0) {");
		out.println("if (min_value[1] == undefined&&timestamp_cur>=initial_time) ");
		out.println("min_value[1] = value;");
		out.println("else if (parseFloat(value) < parseFloat(min_value[1])||isNaN(value)) ");
		out.println("min_value[1] = value;");
		out.println("if (max_value[1] == undefined&&timestamp_cur>=initial_time)");
		out.println("max_value[1] = value;");
		out.println("else if (parseFloat(value) > parseFloat(max_value[1])||isNaN(value)) ");
		out.println("max_value[1] = value;");
		out.println("if(isNaN(value))");
		out.println("state_flag[1]=1;");
		out.println("res2_min.pop(); ");
		out.println("res2_min.push([timestamp_cur, min_value[1]]);");
		out.println("res2_max.pop();");
		out.println("res2_max.push([timestamp_cur, max_value[1]]);");
		out.println("} else if (update_flag == 1) {");
		
		out.println("if(state_flag[1]==1 )");
		out.println("{");
		out.println("min_value[1]=\"notnum\";");
		out.println("max_value[1]=\"notnum\";");
		out.println("}");
		out.println("if(isNaN(value))");
		out.println("state_flag[1]=1;");
		out.println("if (next_time_pre <= next_begin) {");
		out.println("/* if (res2_min.length > TotalPoints) res2_min = res2_min.slice(res2_min.length - TotalPoints);");
		out.println("if (res2_max.length > TotalPoints) res2_max = res2_max.slice(res2_max.length - TotalPoints);*/");
		out.println("//\"exact\"");
		out.println("/*while(res2_min.length>0)//res2_min.length equals to res2_max.length");
		out.println("{");
		out.println("if(res2_min[0][0]!=\"\"&&(res2_min[res2_min.length-1][0]-res2_min[0][0]>GROUP_UNIT*60*1000))");
		out.println("{");
		out.println("//res2_min.splice(1,res2_min.length-1);");
		out.println("//res2_max.splice(1,res2_max.length-1);");
		out.println("res2_min=res2_min.slice(1);");
		out.println("res2_max=res2_max.slice(1);");
		out.println("}");
		out.println("else if(res2_min[res2_min.length-1][0]-res2_min[0][0]<=GROUP_UNIT*1000)");
		out.println("break;");
		out.println("}*/");
		
		
		out.println("res2_min.pop(); ");
		out.println("if (min_value[1] == undefined) min_value[1] = value;");
		out.println("else {");
		
		out.println("if (document.getElementById(\"end\").innerHTML == 'end')");
		out.println("{");
		out.println("//if(document.getElementById('lost').innerHTML==\"yes\")");
		out.println("if(GROUP_UNIT==1||GROUP_UNIT<update_rate)");
		out.println("{");
		out.println("if(lost_pre_flag==1)");
		out.println("res2_min.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("else");
		out.println("{");
		out.println("if(lost_flag==1)");
		out.println("res2_min.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("//else ");
		out.println("res2_min.push([unit_begin,min_value[1]]);");
		
		out.println("}");
		out.println("min_value[1] = value;");
		out.println("}");
		out.println("res2_min.push([timestamp_cur, min_value[1]]);");
		out.println("res2_max.pop();");
		out.println("if (max_value[1] == undefined) max_value[1] = value;");
		out.println("else {");
		out.println("//if(document.getElementById('lost').innerHTML==\"yes\")");
		out.println("if(GROUP_UNIT==1||GROUP_UNIT<update_rate)");
		out.println("{");
		out.println("if(lost_pre_flag==1)");
		out.println("res2_max.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("else");
		out.println("{");
		out.println("if(lost_flag==1)");
		out.println("res2_max.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("//else ");
		out.println("res2_max.push([unit_begin, max_value[1]]);");
		out.println("max_value[1] = value;");
		out.println("}");
		out.println("res2_max.push([timestamp_cur, max_value[1]]); ");
		out.println("}");
		out.println("}");
		out.println("}");
		out.println("}");
		out.println("else { // the reading from the old csv files");
		out.println("if (value == 'null') {");
		out.println("res2_min.push([timestamp_fake, \"no\"]);");
		out.println("res2_max.push([timestamp_fake, \"no\"]);");		
		out.println("} ");
		out.println("var rd2 = value.split('&');");
		out.println("if (value != ' ' && (!isNaN(rd2[0])) && (!isNaN(rd2[1]))) {");
		out.println("res2_min.push([timestamp_fake, rd2[0]]);");
		out.println("res2_max.push([timestamp_fake, rd2[1]]);");
		out.println("}");
		out.println("}");
		out.println("}");
	
		out.println("break;");
		out.println("case 'rd3':");
		out.println("{");
		
		out.println("if(source == \"Live\")");
		out.println("{");
		
		out.println("var in_del=0;");
		out.println("if(res3_min.length>0)");
		out.println("{");
		
		out.println("while(in_del<res3_min.length)//res3_min.length equals to res3_max.length");
		out.println("{");
		out.println("if(res3_min[in_del][0]!=\"\"&&(res3_min[res3_min.length-1][0]-res3_min[in_del][0]<=LENGTH*1000))");
		out.println("break;");
		out.println("else in_del++;");
		out.println("}");
		out.println("}");
		
		out.println("if(res3_min.length!=null&&res3_min.length!=0&&in_del!=res3_min.length)");
		out.println("{");
		out.println(" var pad_time=res3_min[res3_min.length-1][0]-LENGTH*1000;");
		out.println(" var pad=res3_min[in_del][0]-pad_time;");
		out.println("");
		out.println("if((pad>=GROUP_UNIT&&pad>60000&&pad>4000*update_rate)&&in_del!=0)//lost gap");
		out.println("{");
		out.println("res3_min[in_del-1][0]=pad_time;");
		out.println("res3_min[in_del-1][1]=\"lost\";");
		out.println("res3_max[in_del-1][0]=pad_time;");
		out.println("res3_max[in_del-1][1]=\"lost\";");
		out.println("");
		out.println("res3_min=res3_min.slice( in_del-1); ");
		out.println("res3_max=res3_max.slice( in_del-1);");
		out.println("");
		out.println("}");
		out.println("else{");
		out.println("res3_min=res3_min.slice( in_del); ");
		out.println("res3_max=res3_max.slice( in_del);");
		out.println("}");
		out.println("}");
		out.println("}");
		out.println("if (value.indexOf('&') == -1&& value != null && value != 'null') //the reading from the latest reading");
		out.println("{");
		out.println("if (value != ' '&&value != 'fake' ) {");
		out.println("readingslabel[2] = value;");
		out.println("if (update_flag == 0) {");
		out.println("if (min_value[2] == undefined&&timestamp_cur>=initial_time) ");
		out.println("min_value[2] = value;");
		out.println("else if (parseFloat(value) < parseFloat(min_value[2])||isNaN(value)) ");
		out.println("min_value[2] = value;");
		out.println("if (max_value[2] == undefined&&timestamp_cur>=initial_time)");
		out.println("max_value[2] = value;");
		out.println("else if (parseFloat(value) > parseFloat(max_value[2])||isNaN(value)) ");
		out.println("max_value[2] = value;");
	
		out.println("if(isNaN(value))");
		out.println("state_flag[2]=1;");
		out.println("res3_min.pop(); ");
		out.println("res3_min.push([timestamp_cur, min_value[2]]);");
		out.println("res3_max.pop();");
		out.println("res3_max.push([timestamp_cur, max_value[2]]); ");
		out.println("} else if (update_flag == 1) {");
		
		out.println("if(state_flag[2]==1 )");
		out.println("{");
		out.println("min_value[2]=\"notnum\";");
		out.println("max_value[2]=\"notnum\";");
		out.println("}");
		out.println("if(isNaN(value))");
		out.println("state_flag[2]=1;");
		out.println("if (next_time_pre <= next_begin) {");
		out.println("/* if (res3_min.length > TotalPoints) res3_min = res3_min.slice(res3_min.length - TotalPoints);");
		out.println("if (res3_max.length > TotalPoints) res3_max = res3_max.slice(res3_max.length - TotalPoints);*/");
		out.println("//\"exact\"");
		out.println("/*\twhile(res3_min.length>0)//res3_min.length equals to res3_max.length");
		out.println("{");
		out.println("if(res3_min[0][0]!=\"\"&&(res3_min[res3_min.length-1][0]-res3_min[0][0]>GROUP_UNIT*60*1000))");
		out.println("{");
		out.println("//res3_min.splice(1,res3_min.length-1);");
		out.println("//res3_max.splice(1,res3_max.length-1);");
		out.println("res3_min=res3_min.slice(1);");
		out.println("res3_max=res3_max.slice(1);");
		out.println("}");
		out.println("else if(res3_min[res3_min.length-1][0]-res3_min[0][0]<=GROUP_UNIT*1000)");
		out.println("break;");
		out.println("//if(res1_max[0][0]!=\"\"&&(res1_max[res1_max.length-1][0]-res1_max[0][0]>GROUP_UNIT*1000))");
		out.println("}*/");
		
		out.println("res3_min.pop(); ");
		out.println("if (min_value[2] == undefined) min_value[2] = value;");
		out.println("else {");
		out.println("if (document.getElementById(\"end\").innerHTML == 'end')");
		out.println("{");
		out.println("//if(document.getElementById('lost').innerHTML==\"yes\") ");

		out.println("if(GROUP_UNIT==1||GROUP_UNIT<update_rate)");
		out.println("{");
		out.println("if(lost_pre_flag==1)");
		out.println("res3_min.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("else");
		out.println("{");
		out.println("if(lost_flag==1)");
		out.println("res3_min.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("//else ");
		out.println("res3_min.push([unit_begin, min_value[2]]);");
		out.println("}");
		out.println("min_value[2] = value;");
		out.println("}");
		out.println("res3_min.push([timestamp_cur, min_value[2]]);");
		out.println("res3_max.pop();");
		out.println("if (max_value[2] == undefined) max_value[2] = value;");
		out.println("else {");
		out.println("//if(document.getElementById('lost').innerHTML==\"yes\")");
		out.println("if(GROUP_UNIT==1||GROUP_UNIT<update_rate)");
		out.println("{");
		out.println("if(lost_pre_flag==1)");
		out.println("res3_max.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("else");
		out.println("{");
		out.println("if(lost_flag==1)");
		out.println("res3_max.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("//else ");
		out.println("res3_max.push([unit_begin, max_value[2]]);");
		out.println("max_value[2] = value;");
		
		out.println("}");
		out.println("res3_max.push([timestamp_cur, max_value[2]]); ");
		out.println("}");
		
		out.println("}");
		out.println("}");
		out.println("}");
		out.println("else { // the reading from the old csv files");
		out.println("if (value == 'null') {");
		out.println("res3_min.push([timestamp_fake, \"no\"]);");
		out.println("res3_max.push([timestamp_fake, \"no\"]);");		
		out.println("} ");
		out.println("var rd3 = value.split('&');");
		out.println("if (value != ' ' && (!isNaN(rd3[0])) && (!isNaN(rd3[1]))) {");
		out.println("res3_min.push([timestamp_fake, rd3[0]]);");
		out.println("res3_max.push([timestamp_fake, rd3[1]]);");
		out.println("}");
		out.println("}");
		out.println("}");

		out.println("break;");
		out.println("case 'rd4':");
		out.println("{ ");
		
		out.println("if(source == \"Live\")");
		out.println("{");
		
		out.println("var in_del=0;");
		out.println("if(res4_min.length>0)");
		out.println("{");
		
		out.println("while(in_del<res4_min.length)//res4_min.length equals to res4_max.length");
		out.println("{");
		out.println("if(res4_min[in_del][0]!=\"\"&&(res4_min[res4_min.length-1][0]-res4_min[in_del][0]<=LENGTH*1000))");
		out.println("break;");
		out.println("else in_del++;");
		out.println("}");
		out.println("}");
		
		out.println("if(res4_min.length!=null&&res4_min.length!=0&&in_del!=res4_min.length)");
		out.println("{");
		out.println(" var pad_time=res4_min[res4_min.length-1][0]-LENGTH*1000;");
		out.println(" var pad=res4_min[in_del][0]-pad_time;");
		out.println("");
		out.println("if((pad>=GROUP_UNIT&&pad>60000&&pad>4000*update_rate)&&in_del!=0)//lost gap");
		out.println("{");
		out.println("res4_min[in_del-1][0]=pad_time;");
		out.println("res4_min[in_del-1][1]=\"lost\";");
		out.println("res4_max[in_del-1][0]=pad_time;");
		out.println("res4_max[in_del-1][1]=\"lost\";");
		out.println("");
		out.println("res4_min=res4_min.slice( in_del-1); ");
		out.println("res4_max=res4_max.slice( in_del-1);");
		out.println("");
		out.println("}");
		out.println("else{");
		out.println("res4_min=res4_min.slice( in_del); ");
		out.println("res4_max=res4_max.slice( in_del);");
		out.println("}");
		out.println("}");
		out.println("}");
		out.println("//if(url=='gdata1?MAC=0a0b0c0d0e02&a='+new Date().getTime()){");
		out.println("if (value.indexOf('&') == -1&& value != null && value != 'null') //the reading from the latest reading");
		out.println("{");
		out.println("if (value != ' '&&value != 'fake' ) {");
		out.println("readingslabel[3] = value;");

		out.println("if (update_flag == 0) {");
		out.println("if (min_value[3] == undefined&&timestamp_cur>=initial_time) ");
		out.println("min_value[3] = value;");
		out.println("else if (parseFloat(value) < parseFloat(min_value[3])||isNaN(value)) ");
		out.println("min_value[3] = value;");
		out.println("if (max_value[3] == undefined&&timestamp_cur>=initial_time)");
		out.println("max_value[3] = value;");
		out.println("else if (parseFloat(value) > parseFloat(max_value[3])||isNaN(value)) ");
		out.println("max_value[3] = value;");
		out.println("if(isNaN(value))");
		out.println("state_flag[3]=1;");
		out.println("res4_min.pop(); ");
		out.println("res4_min.push([timestamp_cur, min_value[3]]);");
		out.println("res4_max.pop();");
		out.println("res4_max.push([timestamp_cur, max_value[3]]); ");
		out.println("} else if (update_flag == 1) {");
		
		out.println("if(state_flag[3]==1 )");
		out.println("{");
		out.println("min_value[3]=\"notnum\";");
		out.println("max_value[3]=\"notnum\";");
		out.println("}");
		out.println("if(isNaN(value))");
		out.println("state_flag[3]=1;");
		out.println("if (next_time_pre <= next_begin) {");
		out.println("/* if (res4_min.length > TotalPoints) res4_min = res4_min.slice(res4_min.length - TotalPoints);");
		out.println("if (res4_max.length > TotalPoints) res4_max = res4_max.slice(res4_max.length - TotalPoints);*/");
		out.println("//\"exact\"");
		out.println("/*while(res4_min.length>0)//res4_min.length equals to res4_max.length");
		out.println("{");
		out.println("if(res4_min[0][0]!=\"\"&&(res4_min[res4_min.length-1][0]-res4_min[0][0]>GROUP_UNIT*60*1000))");
		out.println("{");
		out.println("//res4_min.splice(1,res4_min.length-1);");
		out.println("//res4_max.splice(1,res4_max.length-1);");
		out.println("res4_min=res4_min.slice(1);");
		out.println("res4_max=res4_max.slice(1);");
		out.println("}");
		out.println("else if(res4_min[res4_min.length-1][0]-res4_min[0][0]<=GROUP_UNIT*1000)");
		out.println("break;");
		out.println("//if(res1_max[0][0]!=\"\"&&(res1_max[res1_max.length-1][0]-res1_max[0][0]>GROUP_UNIT*1000))");
		out.println("}*/");
		
		out.println("res4_min.pop(); ");
		out.println("if (min_value[3] == undefined) min_value[3] = value;");
		out.println("else {");
		out.println("if (document.getElementById(\"end\").innerHTML == 'end') ");
		out.println("{");
		out.println("//if(document.getElementById('lost').innerHTML==\"yes\")");
		out.println("if(GROUP_UNIT==1||GROUP_UNIT<update_rate)");
		out.println("{");
		out.println("if(lost_pre_flag==1)");
		out.println("res4_min.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("else");
		out.println("{");
		out.println("if(lost_flag==1)");
		out.println("res4_min.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("//else ");
		out.println("res4_min.push([unit_begin, min_value[3]]);");
		out.println("}");
		out.println("min_value[3] = value;");
		out.println("}");
		out.println("res4_min.push([timestamp_cur, min_value[3]]);");
		out.println("res4_max.pop();");
		out.println("if (max_value[3] == undefined) max_value[3] = value;");
		out.println("else {");
		out.println("//if(document.getElementById('lost').innerHTML==\"yes\")");
		out.println("if(GROUP_UNIT==1||GROUP_UNIT<update_rate)");
		out.println("{");
		out.println("if(lost_pre_flag==1)");
		out.println("res4_max.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("else");
		out.println("{");
		out.println("if(lost_flag==1)");
		out.println("res4_max.push([unit_begin-1, \"lost\"]);");
		out.println("}");
		out.println("//else ");
		out.println("res4_max.push([unit_begin, max_value[3]]);");
		out.println("max_value[3] = value;");
		
		out.println("}");
		out.println("res4_max.push([timestamp_cur, max_value[3]]); ");
		out.println("}");
		
		out.println("}");
		out.println("}");
		out.println("}");
		out.println("else { // the reading from the old csv files");
		out.println("if (value == 'null') {");
		out.println("res4_min.push([timestamp_fake, \"no\"]);");
		out.println("res4_max.push([timestamp_fake, \"no\"]);");		
		out.println("} ");
		out.println("var rd4 = value.split('&');");
		out.println("if (value != ' ' && (!isNaN(rd4[0])) && (!isNaN(rd4[1]))) {");
		out.println("res4_min.push([timestamp_fake, rd4[0]]);");
		out.println("res4_max.push([timestamp_fake, rd4[1]]);");
		out.println("}");
		out.println("}");
		out.println("}");
		out.println("break;");
		// The first runitN fixes channel N-1's unit. A later change, unless both old and new are
		// empty, sets unit_change_flag, and in Live mode that makes the page alert and reload.
		out.println("case 'runit1':");
		out.println("{");
		out.println("if (unit[0] == undefined) unit[0] = value;");
		out.println("else {");
		out.println("if (unit[0] != \"\" || value != \"\") {");
		out.println("if (unit[0] != value) unit_change_flag = 1;");
		out.println("}");
		out.println("unit[0] = value;");
		out.println("}");
		out.println("}");
		out.println("break;");
		out.println("case 'runit2':");
		out.println("{");
		out.println("if (unit[1] == undefined) unit[1] = value;");
		out.println("else {");
		out.println("if (unit[1] != \"\" || value != \"\") {");
		out.println("if (unit[1] != value) unit_change_flag = 1;");
		out.println("}");
		out.println("unit[1] = value;");
		out.println("}");
		out.println("}");
		out.println("break;");
		out.println("case 'runit3':");
		out.println("{");
		out.println("if (unit[2] == undefined) unit[2] = value;");
		out.println("else {");
		out.println("if (unit[2] != \"\" || value != \"\") {");
		out.println("if (unit[2] != value) unit_change_flag = 1;");
		out.println("}");
		out.println("unit[2] = value;");
		out.println("}");
		out.println("}");
		out.println("break;");
		out.println("case 'runit4':");
		out.println("{");
		out.println("if (unit[3] == undefined) unit[3] = value;");
		out.println("else {");
		out.println("if (unit[3] != \"\" || value != \"\") {");
		out.println("if (unit[3] != value) unit_change_flag = 1;");
		out.println("}");
		out.println("unit[3] = value;");
		out.println("}");
		out.println("}");
		out.println("break;");
		// errMsg replaces the red message in the reading panel and clears it when the value is
		// empty.
		out.println("case 'errMsg':");
		out.println("{");
		out.println("if(value!='')document.getElementById('errMsg').innerHTML=value+' ';else document.getElementById('errMsg').innerHTML=''");
		out.println("}");
		out.println("break;");
		// lastupdate carries the record time as "year/month/day hour:minute:second". It refreshes
		// the reading panel and then drives the timing state: timestamp_cur, gap detection and
		// bucket boundaries.
		out.println("case 'lastupdate':");
		out.println("{");
		out.println("//lost_flag=0;");
		out.println("document.getElementById('lost').innerHTML=\"no\";");
		out.println("var dateTimeStr = value.split(' ');");
		out.println("var dateStr = dateTimeStr[0].split('/');");
		// Recorded mode shows 'Done' and clears the current readings. Live mode shows the latest
		// value of each channel that has a selector, but only once paging has ended.
		out.println("if (source == \"Recorded\")");
		out.println("{");
		out.println("document.getElementById(\"live_loading\").innerHTML = 'Done';");
		out.println("document.getElementById('curr_date').innerHTML =\"\";");
		out.println("document.getElementById('curr_readings1').innerHTML=''");		
		out.println("document.getElementById('curr_readings2').innerHTML=''");
		out.println("document.getElementById('curr_readings3').innerHTML=''");		
		out.println("document.getElementById('curr_readings4').innerHTML=''");
		out.println("}");
		out.println("//document.getElementById('date').innerHTML =\"Date:\"+ document.getElementById('picker').value;");
		out.println("else ");
		out.println("{");
		out.println("if(document.getElementById(\"end\").innerHTML == 'end')");
		out.println("{");
		out.println("if(readingslabel[0]!=undefined&&readingslabel[0]!='fake'&&block_option_flag[0]==1){");
		out.println("document.getElementById('curr_readings1').innerHTML = axislabel[0]+' <b>'+readingslabel[0]+'</b> '+unit[0];");
		out.println("document.getElementById('curr_readings1').style.color = color_array[1];");	
		out.println("}else document.getElementById('curr_readings1').innerHTML=''");
		out.println("if(readingslabel[1]!=undefined&&readingslabel[1]!='fake'&&block_option_flag[1]==1){");
		out.println("document.getElementById('curr_readings2').innerHTML = axislabel[1]+' <b>'+readingslabel[1]+'</b> '+unit[1];");
		out.println("document.getElementById('curr_readings2').style.color = color_array[3];");		
		out.println("}else document.getElementById('curr_readings2').innerHTML=''");
		out.println("if(readingslabel[2]!=undefined&&readingslabel[2]!='fake'&&block_option_flag[2]==1){");
		out.println("document.getElementById('curr_readings3').innerHTML = axislabel[2]+' <b>'+readingslabel[2]+'</b> '+unit[2];");
		out.println("document.getElementById('curr_readings3').style.color = color_array[5];");	
		out.println("}else document.getElementById('curr_readings3').innerHTML=''");
		out.println("if(readingslabel[3]!=undefined&&readingslabel[3]!='fake'&&block_option_flag[3]==1){");		
		out.println("document.getElementById('curr_readings4').innerHTML = axislabel[3]+' <b>'+readingslabel[3]+'</b> '+unit[3];");
		out.println("document.getElementById('curr_readings4').style.color = color_array[7];");
		out.println("}else document.getElementById('curr_readings4').innerHTML=''");
		out.println("document.getElementById('curr_date').innerHTML = 'Updated: '+ value;");
		out.println("document.getElementById(\"live_loading\").innerHTML = ' ';");
		out.println("}");
		out.println("else");
		out.println("{");
		out.println("document.getElementById('curr_date').innerHTML =\" \";");
		out.println("}");

		out.println("}");
		out.println("//document.getElementById('date').innerHTML = dateTimeStr[0];");
		out.println("year = dateStr[0];");
		out.println("month = dateStr[1];");
		out.println("day = dateStr[2];");
		out.println("if (dateTimeStr[1]) var timeStr = dateTimeStr[1].split(':');");
		out.println("h = timeStr[0];");
		out.println("m = timeStr[1];");
		out.println("s = timeStr[2];");
		// The time is taken as UTC, matching timestampToDate. Month is zero-based in Date.UTC,
		// hence month - 1. Math.round turns the Date into its millisecond value.
		out.println("var commonTime = new Date(Date.UTC(year, month - 1, day, h, m, s));");
		out.println("if(timestamp_cur!=\"\"&&timestamp_cur!=0)");
		out.println("timestamp_pre=timestamp_cur;");
		out.println("timestamp_cur = Math.round(commonTime);");		
		
		out.println("if(group_time_flag==0)");
		out.println("{");
		out.println("if(group_time!=\"\")");
		out.println("{");
		out.println("group_time_pre=group_time;");
		out.println("group_time=timestamp_cur;");
		out.println("group_time_flag=1;");
		out.println("}");
		out.println("}");
		out.println("if(group_time!=\"\"&&group_time_pre!=\"\")");
		out.println("{");
		out.println("if(source == \"Recorded\"&&group_time<=group_time_pre)");
		out.println("{");
		out.println("setTimeout(fetchData,1000);");
		out.println("return;");
		out.println("}");
		out.println("else if(source == \"Live\"&&group_time<group_time_pre)");
		out.println("setTimeout(fetchData,1000);");
		out.println("return;");
		
		out.println("} ");
		
		// Flags a gap when consecutive timestamps differ by at least GROUP_UNIT, more than 60000
		// ms and more than 4000 times update_rate. With update_rate 30 the last limit is 120000
		// ms, so a 150000 ms jump sets lost_flag, while the previous flag moves to lost_pre_flag.
		out.println("var time_diff1=timestamp_cur-timestamp_pre;");
		out.println("lost_pre_flag=lost_flag;");
		out.println("if(time_diff1>=GROUP_UNIT&&time_diff1>60000&&time_diff1>4000*update_rate)");
		out.println("{");
		out.println("//document.getElementById('lost').innerHTML=\"yes\";");
		out.println("lost_flag=1;");
		out.println("}");
		out.println("else ");
		out.println("//document.getElementById('lost').innerHTML=\"no\";");
		out.println("lost_flag=0;");

		
		// Before the first live response, each timestamp restarts the bucket grid: the origin is
		// initial_time and the first boundary is one bucket later. For hour, GROUP_UNIT 60 puts
		// next_begin 60000 ms after the origin.
		out.println("if (initial_flag == 0) //remember the first latest time");
		out.println("{");
		out.println("initial_time = timestamp_cur;");
		out.println("next_begin = initial_time+GROUP_UNIT * 1000;");
		out.println("unit_begin = initial_time;");
		out.println("}");
		// next_time_pre keeps the boundary in force before this record, and next_time_pre_diff the
		// largest boundary seen. The bucket-closing code and unit_begin use them.
		out.println("next_time_pre = next_begin;");
		out.println("if(next_begin>next_time_pre_diff)");
		out.println("next_time_pre_diff = next_begin;");
		out.println("if (timestamp_cur > next_begin) {");
		out.println("//console.log(\"next_begin :\"+next_begin);");
		out.println("update_flag = 1;");
		// Moves the boundary to the next grid line after timestamp_cur. With the origin at 0, a
		// 60000 ms bucket and timestamp_cur 130000, 130000 % 60000 = 10000, so next_begin = 130000
		// + 50000 = 180000, and unit_begin becomes 120000 in the last branch.
		out.println("next_begin = timestamp_cur + (GROUP_UNIT * 1000 - ((timestamp_cur - initial_time) % (GROUP_UNIT * 1000)));");
		out.println("//unit_begin = next_begin - GROUP_UNIT * 1000;");
		out.println("if(GROUP_UNIT==1||GROUP_UNIT<update_rate)");
		out.println("unit_begin = next_time_pre_diff- GROUP_UNIT* 1000;");		
		out.println("else if(GROUP_UNIT<update_rate)");
		out.println("unit_begin = next_time_pre_diff+(update_rate-GROUP_UNIT)* 1000;");
		out.println("else ");
		out.println("unit_begin = next_begin - GROUP_UNIT * 1000;");
		out.println("number++;");
		out.println("//document.getElementById(\"count\").innerHTML=parseInt(number);");
		out.println("}");
		// timestamp_fake keeps this record's time for recorded pairs, which carry no time of their
		// own.
		out.println("pointCount++;");
		out.println("timestamp_fake = timestamp_cur;");
		
		out.println("//con++;");
		out.println("}");
		
		out.println("break;");
		// update gives the reading interval used in the gap thresholds. Only a non-empty value
		// that differs from the current rate replaces it.
		out.println("case 'update':");
		out.println("{");
		out.println("var update_now=parseInt(value);");
		out.println("// console.log(\"up:\"+update_now);");
		out.println("//document.getElementById('up').innerHTML =value;");
		out.println("if(update_rate!=update_now&&update_now!=\"\")");
		out.println("update_rate=update_now;");
		out.println("//update_rate=value;");
		out.println("}");
		out.println("break;");
		out.println("case 'MAC':");
		out.println("MACString = value;");
		out.println("break;");
		out.println("}");
		out.println("//lost_flag=0;");
		out.println("}");
		out.println("}");
		// Per-record flags are cleared after each record, so a bucket crossing or a non-numeric
		// mark affects only the fields of the record that caused it.
		out.println("update_flag = 0;");
		out.println("state_flag[0]=0;");
		out.println("state_flag[1]=0;");
		out.println("state_flag[2]=0;");
		out.println("state_flag[3]=0;");
		out.println("//lost_flag=0;");
		out.println("for(var q=0;q<4;q++)");
		out.println("{");
		out.println("if(axislabel_pre[q]!=axislabel[q])");
		out.println("{");
		out.println("check_flag=1;");
	
		// A changed label requests a selector unless both the old and the new label mean no sensor
		// (empty, undefined or 'No Sensor'). A channel that already has a selector is always
		// refreshed.
		out.println("if((!((axislabel_pre[q]==''||axislabel_pre[q]==undefined||axislabel_pre[q]=='No Sensor')&&(axislabel[q]=='No Sensor'||axislabel[q]==''||axislabel[q]==undefined)))||block_option_flag[q]==1)");
		out.println("check_option_flag[q]=1;");
		out.println("}");
		out.println("}");

		out.println("}");
		// A unit change in Live mode reloads the page for this MAC, because the already plotted
		// points would carry the old unit.
		out.println("if (unit_change_flag == 1&&source == \"Live\") {");
		out.println("//document.getElementById('unitchange').innerHTML=\"Please refresh the page!\";");
		out.println("alert(\"Please refresh the page!\");");
		out.println("location.href = 'flashChartConf?MAC=" + mac + "';");
		out.println("unit_change_flag = 0;");
		out.println("unit_pre = unit;");
		out.println("}");
		// An empty array compares equal to false in script, because [] becomes "" and then 0. The
		// cases therefore count leading non-empty channels: only res1 gives two series, res1 and
		// res2 give four, and so on. A gap, such as an empty res2 with a filled res3, falls
		// through to all eight series.
		out.println("if (res1_min == false && res2_min == false && res3_min == false && res4_min == false) {");
		out.println("chart_data = [];");
		out.println("} else if (res1_min && res2_min == false && res3_min == false && res4_min == false) {");
		out.println("chart_data = [{");
		out.println("id: 'rd1_min',");
		out.println("data: res1_min,");
		out.println("label: '1 Min:' + axislabel[0] + '(' + unit[0] + ')'");
		out.println("},");
		out.println("{");
		out.println("id: 'rd1_max',");
		out.println("data: res1_max,");
		out.println("label: '1 Max:' + axislabel[0] + '(' + unit[0] + ')'");
		out.println("}];");
		out.println("} else if (res1_min && res2_min && res3_min == false && res4_min == false) {");
		out.println("chart_data = [{");
		out.println("id: 'rd1_min',");
		out.println("data: res1_min,");
		out.println("label: '1 Min:' + axislabel[0] + '(' + unit[0] + ')'");
		out.println("},");
		out.println("{");
		out.println("id: 'rd1_max',");
		out.println("data: res1_max,");
		out.println("label: '1 Max:' + axislabel[0] + '(' + unit[0] + ')'");
		out.println("},");
		out.println("{");
		out.println("id: 'rd2_min',");
		out.println("data: res2_min,");
		out.println("label: '2 Min:' + axislabel[1] + '(' + unit[1] + ')',");
		out.println("yaxis: 2");
		out.println("},");
		out.println("{");
		out.println("id: 'rd2_max',");
		out.println("data: res2_max,");
		out.println("label: '2 Max:' + axislabel[1] + '(' + unit[1] + ')',");
		out.println("yaxis: 2");
		out.println("}];");
		out.println("} else if (res1_min && res2_min && res3_min && res4_min == false) {");
		out.println("chart_data = [{");
		out.println("id: 'rd1_min',");
		out.println("data: res1_min,");
		out.println("label: '1 Min:' + axislabel[0] + '(' + unit[0] + ')'");
		out.println("},");
		out.println("{");
		out.println("id: 'rd1_max',");
		out.println("data: res1_max,");
		out.println("label: '1 Max:' + axislabel[0] + '(' + unit[0] + ')'");
		out.println("},");
		out.println("{");
		out.println("id: 'rd2_min',");
		out.println("data: res2_min,");
		out.println("label: '2 Min:' + axislabel[1] + '(' + unit[1] + ')',");
		out.println("yaxis: 2");
		out.println("},");
		out.println("{");
		out.println("id: 'rd2_max',");
		out.println("data: res2_max,");
		out.println("label: '2 Max:' + axislabel[1] + '(' + unit[1] + ')',");
		out.println("yaxis: 2");
		out.println("},");
		out.println("{");
		out.println("id: 'rd3_min',");
		out.println("data: res3_min,");
		out.println("label: '3 Min:' + axislabel[2] + '(' + unit[2] + ')',");
		out.println("yaxis: 3");
		out.println("},");
		out.println("{");
		out.println("id: 'rd3_max',");
		out.println("data: res3_max,");
		out.println("label: '3 Max:' + axislabel[2] + '(' + unit[2] + ')',");
		out.println("yaxis: 3");
		out.println("}];");
		out.println("} else {");
		out.println("chart_data = [{");
		out.println("id: 'rd1_min',");
		out.println("data: res1_min,");
		out.println("label: '1 Min:' + axislabel[0] + '(' + unit[0] + ')'");
		out.println("},");
		out.println("{");
		out.println("id: 'rd1_max',");
		out.println("data: res1_max,");
		out.println("label: '1 Max:' + axislabel[0] + '(' + unit[0] + ')'");
		out.println("},");
		out.println("{");
		out.println("id: 'rd2_min',");
		out.println("data: res2_min,");
		out.println("label: '2 Min:' + axislabel[1] + '(' + unit[1] + ')',");
		out.println("yaxis: 2");
		out.println("},");
		out.println("{");
		out.println("id: 'rd2_max',");
		out.println("data: res2_max,");
		out.println("label: '2 Max:' + axislabel[1] + '(' + unit[1] + ')',");
		out.println("yaxis: 2");
		out.println("},");
		out.println("{");
		out.println("id: 'rd3_min',");
		out.println("data: res3_min,");
		out.println("label: '3 Min:' + axislabel[2] + '(' + unit[2] + ')',");
		out.println("yaxis: 3");
		out.println("},");
		out.println("{");
		out.println("id: 'rd3_max',");
		out.println("data: res3_max,");
		out.println("label: '3 Max:' + axislabel[2] + '(' + unit[2] + ')',");
		out.println("yaxis: 3");
		out.println("},");
		out.println("{");
		out.println("id: 'rd4_min',");
		out.println("data: res4_min,");
		out.println("label: '4 Min:' + axislabel[3] + '(' + unit[3] + ')',");
		out.println("yaxis: 4");
		out.println("},");
		out.println("{");
		out.println("id: 'rd4_max',");
		out.println("data: res4_max,");
		out.println("label: '4 Max:' + axislabel[3] + '(' + unit[3] + ')',");
		out.println("yaxis: 4");
		out.println("}];");
		out.println("number_s = 4;");
		out.println("}");
		out.println("}");
		out.println("}");
		out.println("}");
		
		out.println("//if(flag)");
		out.println("{");
		out.println("// insert checkboxes ");
		
		// Rebuilds the display selectors when a label changed in this reply. The container is
		// emptied only when the first qualifying channel is found, so an unchanged set of channels
		// keeps its selectors.
		out.println(" if(check_flag==1) {");
	    out.println(" var empty_flag=0;");
		out.println("check_flag==0;");
		
		out.println("$.each(chart_data, function (key, val) {");
		out.println("var key_d = parseInt(key / 2);");
		// Only even indexes (min series) create a selector. substring(6) drops the "N Min:"
		// prefix, so '2 Min:Humidity(%)' gives 'Humidity(%)', while a label with an empty name and
		// unit gives '()' and is skipped.
		out.println("if ((parseInt(key) % 2) == 0&&val.label.substring(6) != \"\"&& val.label.substring(6) != \"()\"&&check_option_flag[key_d]==1) {");

		out.println(" if (empty_flag==0)");
		out.println("{");
		out.println("empty_flag=1;");
		out.println("choiceContainer.empty();");
		out.println("}");
		out.println("block_option_flag[key_d]=1;");
		// The select's name and id are the channel index. That is how plotAccordingToChoices finds
		// it and how doPost reads it back as parameter "0" to "3".
		out.println("choiceContainer.append('<div><span style=\"width:120px;display:inline-block\">' + val.label.substring(0, 1) + \":\" + val.label.substring(6) + '</span><select class=\"selector\" name=\"' + key_d + '\" id=\"' + key_d + '\" onchange=\"select' + key_d + '()\"><option value=\"Max Min\" >Max Min</option>' + '<option value=\"None\">None</option>' + '<option value=\"Max\">Max</option><option value=\"Min\">Min</option></select></div>');");
        out.println("var show_list = document.getElementById(key_d.toString());");
        out.println("if(document.getElementById('select' + key_d).innerHTML==\"Max Min\")");
    	out.println("show_list.options[0].selected = 'selected';");
    	out.println("else if (document.getElementById('select' + key_d).innerHTML==\"None\")");
    	out.println("show_list.options[1].selected = 'selected';");
    	out.println("else if (document.getElementById('select' + key_d).innerHTML==\"Max\")");
    	out.println("show_list.options[2].selected = 'selected';");
    	out.println("else if (document.getElementById('select' + key_d).innerHTML==\"Min\")");
    	out.println("show_list.options[3].selected = 'selected';");
        out.println("}");
        out.println("show_list=null;");
		out.println("});");			
		
		// The saved scales are written into the Min/Max boxes inside the rebuild block, so each
		// rebuild resets the boxes to the stored values. A null scale writes nothing, and 1200.0
		// for channel 3 becomes ...('Max3').value=1200.0;.
		for(int i=0;i<4;i++){
			int tempi=i+1;
			if(scaleBegin[i]!=null) out.println(" document.getElementById('Min"+tempi+"').value="+scaleBegin[i].toString()+";");
			if(scaleEnd[i]!=null)out.println(" document.getElementById('Max"+tempi+"').value="+scaleEnd[i].toString()+";");
		}		
		out.println("}");
		// When no channel has a selector and paging has ended, the panel shows 'No Sensor' and
		// clears the readings.
		out.println("nosensor_flag=0;");
		out.println("  for(var p=0;p<4;p++)");
		out.println("{");
		out.println("if(block_option_flag[p]==1)");
		out.println("nosensor_flag=1;");				
	    out.println("}");
		out.println("if(nosensor_flag==0&&document.getElementById(\"end\").innerHTML =='end')");
		out.println("{");
		
		out.println("document.getElementById(\"live_loading\").innerHTML = '<p>No Sensor';");
		out.println("document.getElementById('curr_readings1').innerHTML=''");		
		out.println("document.getElementById('curr_readings2').innerHTML=''");
		out.println("document.getElementById('curr_readings3').innerHTML=''");		
		out.println("document.getElementById('curr_readings4').innerHTML=''");				
		out.println("}");
		out.println("plotAccordingToChoices();");
		out.println("}");
		out.println("}");

		// A changed period, source or date discards every series, the paging position, the bucket
		// state and the units, and redraws an empty chart. The next request then starts from
		// url_begin.
		out.println("if (period_pre != period || source_pre != source || date_pre != date) //empty the res array");
		out.println("{");
		out.println("res1_min = [];");
		out.println("res1_max = [];");
		out.println("res2_min = [];");
		out.println("res2_max = [];");
		out.println("res3_min = [];");
		out.println("res3_max = [];");
		out.println("res4_min = [];");
		out.println("res4_max = [];");
		out.println("temp_num = 0;");
		out.println("temp_index = 0;");
		out.println("res_temp = [];");
		out.println("chart_data = [];");
		out.println("$('#placeholder').empty();");
		out.println("$.plot($('#placeholder'), chart_data, options);");
		out.println("url_flag = 0;");
		out.println("req_num=0;");
		out.println(" res_num=null;");
		out.println("initial_flag = 0;");
		out.println("unit_change_flag = 0;");
		out.println("unit_pre = [];");
		out.println("unit = [];");
		out.println("update_flag = 0;");
		out.println("state_flag[0]=0;");
		out.println("state_flag[1]=0;");
		out.println("state_flag[2]=0;");
		out.println("state_flag[3]=0;");
		out.println("max_value =[];");
		out.println("min_value = [];");
		out.println("document.getElementById('end').innerHTML = \"\";");
		out.println("}");
		
		// Compares the Min/Max boxes with the previous cycle. Any change sets scale_change_flag,
		// which routes the next end-of-data request through gdata1_fake with full parameters.
		out.println("var scale_change_flag=0;");
		out.println("");
		out.println(" for(var k=0;k<4;k++)");
		out.println(" {");		
		out.println(" var k1=k+1;");
		out.println(" scaleBe_pre[k]=scaleBe[k];");	
		out.println(" scaleBe[k]=document.getElementById(\"Min\"+k1).value;");
		out.println("");
		out.println(" scaleEn_pre[k]=scaleEn[k];");	
		out.println(" scaleEn[k]=document.getElementById(\"Max\"+k1).value;");
		out.println("");
		out.println(" if(scaleBe_pre[k]!=scaleBe[k]||scaleEn_pre[k]!=scaleEn[k])");
		out.println(" scale_change_flag=1;");
		out.println("");
		out.println(" }");
		out.println("   ");
		// Without a display or scale change the recorded poll URL carries no parameters.
		out.println("var url_fake = 'gdata1_fake';");
		out.println("if(fake_url_flag==1||scale_change_flag==1)");
		out.println("{");
		out.println(" url_fake = 'gdata1_fake?MAC="
			+ mac
			+ "&PERIOD=' + period + '&SOURCE=' + source + '&DATE=' + date + '&FILE=&P=0&TIMESTAMP=&a=' + new Date().getTime();");				
		out.println("fake_url_flag=0;");
		out.println("scale_change_flag=0;");
		out.println("}");
		
		// Live end-of-data URL. The a parameter is the current time in milliseconds, making every
		// request URL different.
		out.println("var url_real = 'gdata1?MAC=" + mac
				+ "&PERIOD=' + period + '&SOURCE=' + source + '&DATE=' + date + '&FILE=&P=0&TIMESTAMP=&&a=' + new Date().getTime();");
		
		out.println("var url_check = url_real;");
		// First page request: an empty file, pointer 0 and REQ=0 ask the server to start paging
		// from the beginning.
		out.println("var url_begin = 'gdata1_h?MAC=" + mac
				+ "&PERIOD=' + period + '&SOURCE=' + source + '&DATE=' + date + '&FILE=&P=0&TIMESTAMP=&REQ=0&a=' + new Date().getTime();");
	    out.println("var file_name=document.getElementById(\"file\").innerHTML ;");
	    out.println("if(file_name==\"reading\")");
	    out.println("file_name=\"reading\";");
	    out.println("var file_pointer=parseInt(document.getElementById(\"pointer\").innerHTML) ;");
	    out.println("//console.log(\"p:\"+file_pointer);");
	    out.println("var file_timestamp=document.getElementById(\"timestamp\").innerHTML ;");
		// Later page requests send back the file, pointer and timestamp from the last "end"
		// record, plus the current req_num.
		out.println("var url_continue='gdata1_h?MAC=" + mac
				+ "&PERIOD=' + period + '&SOURCE=' + source + '&DATE=' + date + '&FILE='+file_name+'&P='+file_pointer+'&TIMESTAMP='+file_timestamp+'&REQ='+req_num+'&a=' + new Date().getTime();");
		
		// Picks the URL. The first cycle (url_flag 0) uses url_begin, 'continue' uses
		// url_continue, and 'end' uses the source-specific poll URL. Exactly one POST is sent per
		// cycle, and checkreq or checkEnd schedules the next one.
		out.println("url=url_begin;");
		out.println("if(document.getElementById('end').innerHTML == \"end\") {");
		
		out.println("if (source == \"Recorded\") {");
		out.println("url = url_fake;");
		out.println("url_check = url_fake;");
		out.println("} else if (source == \"Live\") {");
		out.println("url = url_real;");
		out.println("url_check = url_real;");
		out.println("}");
		out.println("}");		
		out.println("if(url_flag == 0)");
		out.println("{");
		out.println("url=url_begin;");		
		out.println("url_flag=1;");
		out.println("checkreq();");
		out.println("}");
		out.println("else");
		out.println("{");
		out.println("if(document.getElementById('end').innerHTML == \"continue\")");
		out.println("{");
		out.println("url=url_continue;");
		out.println("checkreq();");
		out.println("}");
		out.println("else if(document.getElementById('end').innerHTML == \"end\")");
		out.println("checkEnd();");
		out.println("}");
		// The reply is read as plain text and parsed by onDataReceived_latest. The 500000 ms
		// timeout lets long recorded pages finish.
		out.println("$.ajax({");
		out.println("url: url,");
		out.println("//0a0b0c0d0e01 0a0b0c0d0e02 0a0b0c0d0e03");
		out.println("method: 'POST',");
		out.println("dataType: 'html',");		
		out.println("timeout:500000,");
		out.println("success: onDataReceived_latest");
		out.println("});");
		out.println("var repeat_time=0;");
		// Waits for the reply to the current page. When the echoed REQ equals req_num and more
		// pages follow, the next fetch runs in 10 ms and req_num advances. At 'end' control passes
		// to checkEnd. Otherwise it polls each second and resends after 60 polls once req_num is
		// above 0.
		out.println("function checkreq() {");
		out.println("if (res_num==req_num&&document.getElementById('end').innerHTML != \"end\") {");
		out.println("setTimeout(fetchData, 10);");
		out.println("req_num++;");
		out.println("} ");
		out.println(" else if (document.getElementById('end').innerHTML == \"end\")");
	    out.println("{");	
	    out.println("checkEnd();");
		out.println("} ");
		out.println("else { ");
		out.println("if(repeat_time>=60&&req_num!=0)");
		out.println("{");
		out.println("repeat_time=0;");
		out.println("setTimeout(fetchData, 10); //resend the request");
		out.println("}");		
		out.println("else");		
		out.println("{ ");
		out.println("repeat_time++;");
		out.println("setTimeout(checkreq, 1000);");
		out.println("}");	
		out.println("}");
		out.println("}");

		// Live and recorded polling: once the paging state reads 'end', the next fetch runs after
		// 2000 ms. Until then it rechecks every second.
		out.println("function checkEnd() {");
		out.println("if (document.getElementById('end').innerHTML != \"end\") {");
		out.println("if (source == \"Recorded\") {");
		out.println("url_check = url_fake;");		
		out.println("} else if (source == \"Live\") {");		
		out.println("url_check = url_real;");		
		out.println("}");		
		out.println("setTimeout(checkEnd, 1000);");
		out.println("} else {");
		out.println("url_flag = 1;");
		out.println("setTimeout(fetchData, 2000);");
		out.println("}");
		out.println("}");
		out.println("//piece by piece");
		out.println("/*if (url_flag == 0) checkEnd();");
		out.println("else {");
		out.println("setTimeout(fetchData, 5000);");
		out.println("}*/");
		out.println("list_s=null;");
		out.println("}");
		// The first cycle starts 10 ms after the ready handler has set up the controls.
		out.println("setTimeout(fetchData, 10);");
		out.println("$('#placeholder').empty();");
		out.println("$(\"#choices\").empty();");		
		out.println("period_list=null;");		
		out.println("source_list=null;");
		
		out.println("});");
		out.println("</script>");
		}
		}
		out.println("</div>");
		out.println("</body>");
		out.println("</html>");
		return 0;

	}

	/**
	 * Checks the login first and forwards to "login" on failure. An exception there returns with
	 * nothing written. Then it refreshes the paths and the transmitter list and shows "No Device
	 * Detected." when the list is empty. Exceptions in the later steps are swallowed, so a failure
	 * leaves whatever was already written.
	 */
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		try {
			if(!loginUtils.checkLogin(request, 5)){
				request.getRequestDispatcher("login").forward(request, response);
				return;
			}
		} catch (Exception e) {return;}
		
		try {
			checkPlatform();	
		    readTransmitterList();
		    if(transmitterArrayList.size()==0){
		    	String mac = "";
				String color = "red";
		    	writeToHtml(null, response, mac, "", "No Device Detected.", color);
		    	return;
		    }							
		} catch (Exception e) {}
		
		HashMap map = new HashMap();
		try {
			
			HttpSession session = request.getSession(true);			
			
			// The group comes from the parameter, then the session, then "0". Anything not purely
			// alphanumeric falls back to "0", and the result is stored for the next request.
			String group = request.getParameter("group");
			if(group == null || group.equals("")) {
				group = (String) session.getAttribute("group");
				if(group == null || group.equals("")) {
					group = "0";
				}
			}
			// the group id is written into the page as is
			if (!group.matches("[0-9A-Za-z]+")) group = "0";
			session.setAttribute("group", group);
			
			
			// The MAC comes from the parameter, then the session. It is replaced by the group's
			// first transmitter when it is missing, has other characters, or its _sensorCfg.csv
			// names a different group. findDefaultTx returns "" when the group has none.
			String mac = request.getParameter("MAC");

			if (mac == null || mac.equals("")) {
				mac = (String) session.getAttribute("mac");
			}

			// the MAC is used in file names and written into the page
			if (mac == null || mac.equals("") || !mac.matches("[0-9A-Za-z:]+") || !readGroupInfo(mac).equals(group) ){			
				mac = findDefaultTx(group);
			}				
			
			// A 17-character value in xx:xx:xx:xx:xx:xx form loses its colons here, giving the
			// 12-character form writeToHtml accepts and uses in file names.
			if (mac.length() == 17) {
				// strip the colons
				mac = mac.substring(0, 2) + mac.substring(3, 5)
						+ mac.substring(6, 8) + mac.substring(9, 11)
						+ mac.substring(12, 14) + mac.substring(15, 17);
			}
			
			session.setAttribute("mac", mac);
			
			// An empty MAC means the group has no transmitter. The NoDevice page still shows the
			// group and transmitter selectors.
			if (mac.equals("")) {
				writeToHtml(null, response, mac, group, "NoDevice", "red");
				return;
			}
			// The form's mac_str replaces the MAC after the group check, and only when it is
			// alphanumeric. The chart therefore follows the transmitter the form was drawn for.
			if (request.getParameter("mac_str") != null
					&& request.getParameter("mac_str").toString().matches("[0-9A-Za-z]+"))
				mac = request.getParameter("mac_str").toString();
			writeToHtml(map, response, mac, group, "", "");

		} catch (Exception ex) {

		}

	}

	/**
	 * Same login and list handling as doGet. It then rewrites the settings file when save is "yes"
	 * and always finishes by calling doGet, which repeats the checks and draws the page.
	 */
	protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		try {
			if(!loginUtils.checkLogin(request, 5)){
				request.getRequestDispatcher("login").forward(request, response);
				return;
			}
		} catch (Exception e) {return;}
		
		try {
			checkPlatform();
		    readTransmitterList();
		    if(transmitterArrayList.size()==0){
		    	String mac = "";
				String color = "red";
		    	writeToHtml(null, response, mac, "", "No Device Detected.", color);
		    	return;
		    }							
		} catch (Exception e) {}
		
		// The save field comes from the chart form. A POST without it throws here, before any
		// output.
		String save = request.getParameter("save").toString();
		Double[] scaleBegin = new Double[4];
		Double[] scaleEnd = new Double[4];
		String[] displayChoice = new String[4];

		String GET_value;
		GET_value = new String("");
		
		HttpSession session = request.getSession(true);			
		
		String group = request.getParameter("group");
		if(group == null || group.equals("")) {
			group = (String) session.getAttribute("group");
			if(group == null || group.equals("")) {
				group = "0";
			}
		}
		// the group id is written into the page as is
		if (!group.matches("[0-9A-Za-z]+")) group = "0";
		session.setAttribute("group", group);
		
		
		String mac = request.getParameter("MAC");

		if (mac == null || mac.equals("")) {
			mac = (String) session.getAttribute("mac");
		}

		// the MAC is used in file names and written into the page
		if (mac == null || mac.equals("") || !mac.matches("[0-9A-Za-z:]+") || !readGroupInfo(mac).equals(group) ){			
			mac = findDefaultTx(group);
		}				
		
		if (mac.length() == 17) {
			// strip the colons
			mac = mac.substring(0, 2) + mac.substring(3, 5)
					+ mac.substring(6, 8) + mac.substring(9, 11)
					+ mac.substring(12, 14) + mac.substring(15, 17);
		}
		
		session.setAttribute("mac", mac);
		if (mac.equals("")) {
			writeToHtml(null, response, mac, group, "NoDevice", "red");
			return;
		}
		if (save.equals("yes")) {
			if (request.getParameter("mac_str") != null
					&& request.getParameter("mac_str").toString().matches("[0-9A-Za-z]+"))
				mac = request.getParameter("mac_str").toString();

			// Scales are parsed per channel from Min1 to Max4. An empty box, or one that fails to
			// parse, stays null and is saved as "null", which writeToHtml skips on the next read.
			for (int i = 0; i < 4; i++) {
				int tempi = i + 1;
				try {
					if (request.getParameter("Min" + tempi) != null
							&& !request.getParameter("Min" + tempi).toString()
									.equals(""))
						scaleBegin[i] = Double.valueOf(
								request.getParameter("Min" + tempi)).doubleValue();
				} catch (NumberFormatException e) {} // a box without a number is saved empty, as a blank one
				
				try {
					if (request.getParameter("Max" + tempi) != null
							&& !request.getParameter("Max" + tempi).toString()
									.equals(""))
						scaleEnd[i] = Double.valueOf(
								request.getParameter("Max" + tempi)).doubleValue();
				} catch (NumberFormatException e) {} // a box without a number is saved empty, as a blank one
				
				// The display choice comes from the selectors named "0" to "3". A missing
				// selector, for example on a channel with no sensor, saves the default "Max Min".
				if (request.getParameter(Integer.toString(i)) != null
						&& !request.getParameter(Integer.toString(i))
								.toString().equals(""))
					displayChoice[i] = request.getParameter(Integer.toString(i))
							.toString();
				else
					displayChoice[i] = "Max Min";
			}
			
			// Source, period and date are copied as submitted, with Live, minute and an empty date
			// as defaults. On the next read they are restored, escaped with htmlText or jsString,
			// and put into the page.
			if (request.getParameter("data_source") != null
					&& !request.getParameter("data_source").toString()
							.equals(""))
				GET_value += "data_source="
						+ request.getParameter("data_source").toString() + ";";
			else
				GET_value += "data_source=Live;";
			if (request.getParameter("period") != null
					&& !request.getParameter("period").toString().equals(""))
				GET_value += "period="
						+ request.getParameter("period").toString() + ";";
			else
				GET_value += "period=minute;";
			
			if (request.getParameter("picker") != null
					&& !request.getParameter("picker").toString().equals(""))
				GET_value += "picker="
						+ request.getParameter("picker").toString() + ";";
			else
				GET_value += "picker=;";

			// The saved line looks like
			// "data_source=Live;period=minute;picker=;sb0=0.0;se0=100.0;display0=Max Min;..." and
			// lists all four channels.
			for (int i = 0; i < 4; i++) {
				GET_value += "sb" + i + "=" + scaleBegin[i] + ';';
				GET_value += "se" + i + "=" + scaleEnd[i] + ';';
				GET_value += "display" + i + "=" + displayChoice[i] + ';';
			}
			try {
				File sensorFile = new File(sysConfigPath + mac
						+ "_chartSetting.csv");
		
				if (!sensorFile.exists()) {	
					sensorFile.createNewFile();
				}
		
				// FileWriter truncates the file, so each save replaces all previous settings with
				// this single line.
				BufferedWriter out = new BufferedWriter(new FileWriter(sensorFile));
				out.write(GET_value);
				out.close();
				
			} catch (Exception ex) {
				System.out.println("chart setting file writing:"+ex);
			}

		}
		// Draws the page again. The form has no MAC field, so doGet resolves the MAC from the
		// session and mac_str.
		doGet(request, response);

	}
	/**
	 * Picks the path style by which test file exists, trying Windows first and falling back to
	 * Windows when neither is found. All paths are relative to the working directory.
	 */
	private void checkPlatform() throws Exception{
		if(new File(WIN_TESTFILE).exists())
			platform = WIN_PLATFORM;
		else if(new File(LINUX_TESTFILE).exists())
			platform = LINUX_PLATFORM;
		else
			platform = WIN_PLATFORM;

		// Every file name built elsewhere is this prefix plus a colon-free MAC and a suffix, so
		// these prefixes must end with the separator.
		if(platform == WIN_PLATFORM) {			
			transmittersListFile = "Sys\\Config\\transmitterList.txt";
			sysConfigPath = "Sys\\Config\\";
			sysDataPath = "Sys\\Data\\";
		} else { // unix filesystem
			
			transmittersListFile = "Sys/Config/transmitterList.txt";
			sysConfigPath = "Sys/Config/";
			sysDataPath = "Sys/Data/";	

		}

	}
	

	/**
	 * Parallel lists: the label at index i belongs to the transmitter at index i.
	 * readTransmitterList recreates both on each successful read.
	 */
	private ArrayList<String> deviceLabelArrayList = null;
	private ArrayList<String> transmitterArrayList = null;
	/**
	 * Returns false, keeping the previous lists, when the file is missing or reading fails.
	 * Otherwise the lists are rebuilt and it returns true, even when the file stayed empty through
	 * all retries.
	 */
	private boolean readTransmitterList(){
		try{
			File file = new File(transmittersListFile);

			if(!file.exists())
				return false;
					
			transmitterArrayList = new ArrayList<String>();
			deviceLabelArrayList = new ArrayList<String>();
					    
			BufferedReader in;
			String line;
			String [] items;
			
			// linenum counts every line read, blank ones included, so any non-empty file ends the
			// loop after the first pass. Up to ten passes with 5 ms sleeps cover a file that is
			// briefly empty.
			int linenum=0,retry=0;
			
			// retry a few times while the list file is still empty
			while(linenum == 0 && retry < 10){
				in = new BufferedReader(new FileReader(transmittersListFile));			
								    
				while ((line = in.readLine()) != null) {
					items = line.split(";");
					// A line is split on ';' into id and label. Lines with an empty first item are
					// skipped, and an entry without a label gets "".
					if(items.length>0 && !items[0].equals("")){					
						transmitterArrayList.add(items[0]);
						// lastIndexOf finds the entry just added, so the label is inserted at that
						// same index even when the MAC was listed before.
						int pos = transmitterArrayList.lastIndexOf(items[0]);
						deviceLabelArrayList.add(pos, items.length > 1 ? items[1] : "");					
					}
					linenum++;
				}
				in.close();
				
				if(linenum==0) {
					Thread.sleep(5);
		    		retry++;
				}
			}  
			
			if(linenum==0) System.out.println("Chart: fail to read transmitterList");
			return true;
		
		} catch (Exception ex){
			System.out.println("Err:" + ex);
			return false;
		}
	}	
	
	
	/**
	 * Reads the device type from the MAC's latest-reading file and fills map with deviceType and,
	 * for known types, label1 to label6. If the file is missing or unreadable, the type stays 20.
	 */
	private void checkDeviceType(HashMap<String, String> map , String MAC){		
		int deviceType = 20; // used when the latest reading doesn't tell the type

		try{
			if (new File(sysDataPath+MAC+"_latestreading.csv").exists()){
				int linenum=0,retry=0;
				// The file is reread up to ten times with 5 ms sleeps while it yields no lines.
				while(linenum == 0 && retry < 10){
					BufferedReader latestFile = new BufferedReader(new FileReader(sysDataPath+MAC+"_latestreading.csv"));			
					String[] items;
					String currentLine = null;				
					String [] values;
								
					while ((currentLine = latestFile.readLine()) != null) {
						items = currentLine.split(",", -1);			
						// Fields 1 to NUMOFREADINGS of each line are split on spaces. The first
						// one reading "Device N" sets the type, and setting i to the bound stops
						// the scan of that line. Later lines can override an earlier match.
						for(int i=0, j=1; i<NUMOFREADINGS && j<items.length  ; i++, j++) {
							values = items[j].split(" ", -1);				
							if(values[0].equals("Device") && values[1]!=null && !values[1].equals("")){
								deviceType = Integer.parseInt(values[1]);
								// A type that is not an integer throws. The catch below then keeps
								// the type found so far and skips the rest of the file.
								i = NUMOFREADINGS;
							}
						}					
						linenum++;					
					}				
					latestFile.close();
					if(linenum==0) {
						Thread.sleep(5);
			    		retry++;
					}
				}
				if(linenum==0) System.out.println("flashChartConf checkdevice: fail to read " + MAC+"_latestreading.csv");									
			}
		}catch(Exception ex){
			
		}
		
		map.put("deviceType",Integer.toString(deviceType));
		
    	// Maps the type to channel labels, with "" for unused channels. writeToHtml uses the label
    	// prefixes to choose default scale ends. Types missing from this switch put no labels at
    	// all.
    	switch(deviceType){
			case 1:
			case 16:
				map.put("label1","Temperature"); 
				map.put("label2","");
				map.put("label3",""); 
				map.put("label4","");	
				map.put("label5","");
				map.put("label6","");				
				break;
			case 2:
				map.put("label1","Temperature 1"); 
				map.put("label2","Temperature 2");
				map.put("label3","Pressure"); 
				map.put("label4","");	
				map.put("label5","");
				map.put("label6","");	
				break;
			case 3:
				map.put("label1","Temperature 1"); 
				map.put("label2","Temperature 2");
				map.put("label3","Humidity"); 
				map.put("label4","");
				map.put("label5","");
				map.put("label6","");
				break;
			case 4:
			case 20:
				map.put("label1","Temperature 1"); 
				map.put("label2","Temperature 2");
				map.put("label3",""); 
				map.put("label4","");	
				map.put("label5","");
				map.put("label6","");					
				break;
			case 5:
			case 15:
				map.put("label1","Temperature"); 
				map.put("label2","Humidity");
				map.put("label3","");
				map.put("label4","");
				map.put("label5","");
				map.put("label6","");				
				break;
			case 6:
				map.put("label1","Temperature 1"); 
				map.put("label2","Humidity");
				map.put("label3","Temperature 2"); 
				map.put("label4","Pressure");
				map.put("label5","");
				map.put("label6","");
				break; 
			case 7:
				map.put("label1","Temperature 1"); 
				map.put("label2","Humidity 1");
				map.put("label3","Temperature 2");
				map.put("label4","Humidity 2");
				map.put("label5","");
				map.put("label6","");				
				break;
			case 8:
				map.put("label1","Temperature 1"); 
				map.put("label2","Humidity");
				map.put("label3","Temperature 2");
				map.put("label4","");
				map.put("label5","");
				map.put("label6","");
				break;
			case 9:
			case 14:
				map.put("label1","Temperature"); 
				map.put("label2","Pressure");
				map.put("label3", "");
				map.put("label4", "");
				map.put("label5","");
				map.put("label6","");
				break;
			case 10:
				map.put("label1","Temperature 1"); 
				map.put("label2","Pressure 1");
				map.put("label3","Temperature 2");
				map.put("label4","Pressure 2");
				map.put("label5","");
				map.put("label6","");				
				break;
			case 11:
				map.put("label1","Temperature 1"); 
				map.put("label2","Pressure");
				map.put("label3","Temperature 2");
				map.put("label4","Humidity");
				map.put("label5","");
				map.put("label6","");
				break;
			case 12:
				map.put("label1","Temperature 1"); 
				map.put("label2","Pressure");
				map.put("label3","Temperature 2");
				map.put("label4","");
				map.put("label5","");
				map.put("label6","");
				break;
			case 13:
				map.put("label1","Temperature"); 
				map.put("label2","Pressure");
				map.put("label3","Humidity");
				map.put("label4","");	
				map.put("label5","");
				map.put("label6","");	
				break;
			case 24:
				map.put("label1","Channel 1"); 
				map.put("label2","Channel 2");
				map.put("label3", ""); 
				map.put("label4", "");
				map.put("label5","");
				map.put("label6","");
				break;
			case 29:
				map.put("label1","Temperature"); 
				map.put("label2","Pressure");
				map.put("label3", "");
				map.put("label4", "");
				map.put("label5","");
				map.put("label6","");
				break;
			case 30:
				map.put("label1","Temperature 1"); 
				map.put("label2","Pressure 1");
				map.put("label3","Temperature 2");
				map.put("label4","Pressure 2");
				map.put("label5","");
				map.put("label6","");
				break;
		}			
	}
	
	/**
	 * Returns the group named in the MAC's _sensorCfg.csv, or "0" when the file, the key or a
	 * readable value is missing. Colons are removed first, so both MAC forms point to the same
	 * file.
	 */
	private String readGroupInfo(String mac){
		if(mac.length() == 17) {			
			mac = mac.substring(0, 2) + mac.substring(3, 5)
					+ mac.substring(6, 8) + mac.substring(9, 11)
					+ mac.substring(12, 14) + mac.substring(15, 17);
		}		
		
		String group = "0";	
		String data= "";
		
		try {
			File sensorFile = new File(sysConfigPath + mac + "_sensorCfg.csv");
			if (sensorFile.exists()) {
					
				int linenum=0,retry=0;
				// Retries up to ten times with 5 ms sleeps while the file yields no lines. Finding
				// the key also counts as a line and stops the retries.
				while(linenum == 0 && retry<10){	
						BufferedReader in = new BufferedReader(
								new FileReader(sysConfigPath + mac + "_sensorCfg.csv"));
							String line = "";
				
						while ((line = in.readLine()) != null) {
							// The line is split on any of '=', ',', ':' or ';'.
							// "adjGeneralGroup=B" gives "B", and the first matching line wins. A
							// line holding only the key has no items[1], and the resulting
							// exception is caught, leaving "0".
							String[] items = line.split("[=,:;]",-1);
							if(items[0].equals("adjGeneralGroup") && items[1]!=null ) {
								group = items[1];
								linenum++;                      
								break;
							}
							linenum++;
						}
				
					in.close();	
					if(linenum == 0){
						Thread.sleep(5);
						retry++;
					}
				}
				if(linenum == 0) System.out.println("flashChartConf readGroupInfo: fail to read " + mac + "_sensorCfg.csv");
			}
		} catch (Exception ex) {
			System.out.println("flashChartConf: readgroupinfo " + ex);	
		}
		return group;	
	}
	
	/**
	 * Escapes the five characters that matter in HTML text and attributes, so "Max<Min" becomes
	 * "Max&lt;Min". String.valueOf turns null into "null".
	 */
	private static String htmlText(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String jsString(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '/' || c == ':' || c == '-' || c == '_' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the first list entry, as stored and possibly with colons, whose _sensorCfg.csv names
	 * the given group, or "" when none does. Each candidate costs one file read, so the result
	 * depends on the list order.
	 */
	private String findDefaultTx(String group){		
		String str = "";
		for(int i=0; i< transmitterArrayList.size(); i++){
			if(i<transmitterArrayList.size()){	
				String tempMac = transmitterArrayList.get(i);
				if (readGroupInfo(tempMac).equals(group)){			
					str = tempMac;
					break;
				}
			}
		}
		return str;			
	}
	
}
