/*
 * Serves a gauge page for one sensor transmitter, chosen by group and MAC, and stores gauge scale
 * and red-range settings for each transmitter. doGet checks the login, calls checkPlatform to pick
 * Windows or Linux relative paths, and rebuilds the static transmitter lists with
 * readTransmitterList. It then resolves group and MAC from request parameters or the session,
 * falling back to findDefaultTx, and calls writeToHtml. doPost runs the same preamble and, when
 * the form's save flag is "yes", writes the four readings' settings to a csv file for that MAC in
 * the config folder; it then passes the same request to doGet to re-render. writeToHtml reads that
 * csv back and prints HTML with navigation, selectors, a settings form and JavaScript that polls
 * sensorPostRsp and drives four jGauge dials. The platform flag, paths and transmitter lists are
 * static, shared by all requests and rewritten by each one, so checkPlatform must run before any
 * method builds a file path.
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
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * doGet and doPost are synchronized on the servlet instance. When doPost calls doGet it already
 * holds that lock, and Java monitors are reentrant, so the nested call does not block.
 */
public class GaugePost extends HttpServlet {
	/**
	 * checkPlatform looks for these marker files relative to the working directory. Which one
	 * exists decides the path separator used for the data and config paths.
	 */
	private static final String LINUX_TESTFILE = "webapps/examples/index.htm";
	private static final String WIN_TESTFILE = "webapps\\examples\\index.htm";
	static int platform;//0:windows 1:linux
	private static final int LINUX_PLATFORM = 1;
	private static final int WIN_PLATFORM = 0;
	/**
	 * Arrays sized by this are used at indexes 1 to 4, one per gauge. Index 0 stays null, and
	 * index 5 is only written if a settings key carries the digit 5.
	 */
	private final static int NUMOFREADINGS = 6;
	/**
	 * These paths stay null until checkPlatform runs. Every request calls checkPlatform first, and
	 * each call overwrites the values.
	 */
	private static String sysDataPath;
	private static String sysConfigPath;
	private static String transmittersListFile;


	/**
	 * Prints the whole response page and returns 0, or returns -1 after printing a short error
	 * page when the MAC has a bad length. The status argument selects the layout. "No Device
	 * Detected." prints only the navigation and the message in the given color. "NoDevice" adds
	 * the form with the group and transmitter selectors and a red notice. Any other value, in
	 * practice "", adds the gauges, the settings fields and the polling script.
	 */
	private int writeToHtml(HashMap in, HttpServletResponse response,String str_MAC,String group,String status,String color)throws ServletException, IOException{
		char[] mac=new char[17];
		int i;
		Double[] scale_begin=new Double[NUMOFREADINGS];
		Double[] scale_end=new Double[NUMOFREADINGS];
		Double[] red_begin=new Double[NUMOFREADINGS];
		Double[] red_end=new Double[NUMOFREADINGS];
		// Defaults for gauges 1 to 4: scale from 0 to 60, with the red range from 75% to 100% of
		// the dial. A settings file replaces only the keys it contains.
		for(i=1;i<=4;i++) {
			scale_begin[i]=(double) 0;
			scale_end[i]=(double)60;
			red_begin[i]=(double) 75;
			red_end[i]=(double)100;
		}
		String content=new String("");

		PrintWriter out = response.getWriter();

		// A usable MAC here has 12 characters, the colon-free form produced by doGet. Zero length
		// is accepted for the "No Device Detected." call, which never builds MAC-based URLs. Any
		// other length ends the method early.
		if(str_MAC.length()!=12&&str_MAC.length()!=0)//str_MAC string isn't correct
		{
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

		// Both values are URL-encoded once and reused in every link and script URL below.
		// urlEncode turns null into "".
		String groupParam = urlEncode(group);
		String macParam = urlEncode(str_MAC);

		//read the setting
		try {


			// The settings file name is the config path plus the 12-character MAC plus
			// "_gaugeSetting.csv", for example "Sys/Config/aabbccddeeff_gaugeSetting.csv" on
			// Linux. doPost writes the same file name.
			File settingFile = new File(sysConfigPath + str_MAC + "_gaugeSetting.csv");
			if (settingFile.exists() ) {

				BufferedReader br = null;
				try {
					br = new BufferedReader( new InputStreamReader(new FileInputStream(settingFile)));

					String line = "";

					// doPost writes the whole file as one line of sixteen "key=value;" entries.
					// Splitting on ';' with limit -1 keeps the trailing empty piece, which gives
					// 17 pieces. Any line with fewer than 4 pieces is ignored.
					while ((line = br.readLine()) != null) {

						String split[] = line.split(";", -1);

						if (split.length >= 4 ) {

							for (i=0;i<split.length;i++) {
								// The empty piece after the final ';' is skipped here, so it never
								// reaches the index parsing.
								if (split[i] != null && !split[i].equals("")) {

									// The gauge index is the third character of the key. For
									// "rb3=75.0" this is '3', so j = 3. A non-digit throws
									// NumberFormatException, and the surrounding catch then
									// abandons the rest of the file while keeping the values
									// already parsed.
									int j = Integer.parseInt(Character.toString(split[i].charAt(2)));
									String[] split1 = split[i].split("=", -1);
									// Keys are recognized by substring in the order sb, se, rb,
									// re, and the part after '=' is parsed as a double. A piece
									// with no '=' throws at split1[1] and is handled like any
									// other parse error.
									if(split1[0].indexOf("sb")!=-1)
										scale_begin[j]=Double.valueOf(split1[1]).doubleValue();
									else if(split1[0].indexOf("se")!=-1)
										scale_end[j]=Double.valueOf(split1[1]).doubleValue();
									else if(split1[0].indexOf("rb")!=-1)
										red_begin[j]=Double.valueOf(split1[1]).doubleValue();
									else if(split1[0].indexOf("re")!=-1)
										red_end[j]=Double.valueOf(split1[1]).doubleValue();

								}
							}
						}
					}
				} catch (Exception e) {
				} finally {
					// Closing happens in finally, so the file is released even after a parse
					// error. An exception from close reaches the outer catch, which only logs it.
					if (br != null) br.close();
				}
			}
			else{
				// With no settings file, the defaults set at the start of the method are written
				// again. This keeps all four gauges at 0 to 60 with red from 75 to 100.
				for(i=1;i<=4;i++) {
					scale_begin[i]=(double) 0;
					scale_end[i]=(double)60;
					red_begin[i]=(double) 75;
					red_end[i]=(double)100;
				}
			}
		} catch (Exception e) {
			System.out.println("gauge setting file reading:" + e);
		}

		// Builds the same "sbN=…;seN=…;rbN=…;reN=…;" text that doPost writes. For the defaults it
		// begins "sb1=0.0;se1=60.0;rb1=75.0;re1=100.0;". The loop variable runs 0 to 3, so each
		// key uses i+1.
		for(i=0;i<4;i++){
			content+="sb"+(i+1)+"="+scale_begin[i+1]+';';
			content+="se"+(i+1)+"="+scale_end[i+1]+';';
			content+="rb"+(i+1)+"="+red_begin[i+1]+';';
			content+="re"+(i+1)+"="+red_end[i+1]+';';
		}

		// The jGauge stylesheet and scripts, plus jQuery and jQueryRotate, load from the relative
		// "chart and gauge lib" folder. The generated script depends on these for the jGauge
		// constructor and autoPrefix.
		out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		out.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en-au\" lang=\"en-au\" dir=\"ltr\">");
		out.println("<head>");
		out.println("<title>Gauge</title>");
		out.println("<link rel=\"stylesheet\" href=\"chart and gauge lib/gauge/css/jgauge.css\" type=\"text/css\" /> <!-- CSS for jGauge styling. -->");

		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");
		out.println("<script language=\"javascript\" type=\"text/javascript\" src=\"chart and gauge lib/gauge/js/jquery-1.4.2.min.js\"></script> <!-- jQuery JavaScript library. -->");
		out.println("<script language=\"javascript\" type=\"text/javascript\" src=\"chart and gauge lib/gauge/js/jQueryRotate.min.js\"></script> <!-- jQueryRotate plugin used for needle movement. -->");
		out.println("<script language=\"javascript\" type=\"text/javascript\" src=\"chart and gauge lib/gauge/js/jgauge-0.3.0.a3.js\"></script> <!-- jGauge JavaScript. -->");

		out.println("</head>");

		// create() starts the polling. It is attached to onload for every status except
		// "NoDevice".
		if(status.equals("NoDevice"))out.println("<body>");
		else
			out.println("<body onload='create()'>");


		out.println("<div id=\"wrap\">");



		// page tabs
		out.println("<div id=\"tabs\">");
		// Tab links pass the encoded MAC and group to the sibling pages, so the selection carries
		// across tabs.
		out.println("<ul>");
		out.println("<li ><a href=\"reading_html?group=" + groupParam+"\"><span>Readings</span></a></li>");
		out.println("<li id=\"current\"><a href=\"flashChartConf?MAC="+macParam+"&group=" + groupParam+"\"><span>Chart</span></a></li>\t");
		out.println("<li><a href=\"servlet2?MAC=" + macParam + "&group=" + groupParam + "\"><span>Setup</span></a></li>");
		out.println("<li><a href=\"retrieveSet?group=" + groupParam + "\"><span>Data</span></a></li>");
		out.println("</ul>");
		out.println("</div>");



		//tabs2
		out.println("<div id=\"header\">");
		out.println("<ul>");
		out.println("<li>");
		// Second-level navigation: the Gauge link points back to this servlet and is drawn white
		// as the active entry.
		out.println("<a style=\"color: #ffffff;\" href=\"GaugePost?MAC=" + macParam + "&group=" + groupParam + "\">Gauge | </a> ");

		out.println("<a  href=\"flashChartConf?MAC=" + macParam + "&group=" + groupParam + "\">Chart </a>");

		out.println("</li>");
		out.println("</ul> ");
		out.println("</div>");

		// This exact status text comes only from the empty-transmitter-list case in doGet and
		// doPost. It prints just the message, with no form or script.
		if(status.equals("No Device Detected.")){

			out.println("<div style='margin-top:10px;color:"+color+"'>"+status+"</div>");

		}

		else{
			// Posting this form reaches doPost. It submits the hidden save and mac_str fields and
			// the sb1 to re4 inputs printed below.
			out.println("<form name=\"f1\" id=\"f1\" method=\"post\" action=\"GaugePost\">");

			//group and transmitter selection
			out.println("<script type='text/javascript'>");
			// Group changes reload the page with only the group parameter. doGet then picks a
			// transmitter from that group, because the session MAC is dropped when its group no
			// longer matches.
			out.println("function gotoGroup() {var list = document.getElementById('hlpselectgroup');window.location.href='GaugePost?group='+list.options[list.selectedIndex].value}");
			out.println("</script>");

			out.println("<div style='text-align:left;margin:5px'>");
			// Option order is None, then A to Z. An option's index is therefore 0 for "0" and the
			// letter's position in the alphabet plus one, which the index calculation further down
			// relies on.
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

			//send group back to javascript
			int pos=0;
			// Turns the group into the option index, for example "C" gives 'C' - 'A' + 1 = 3. The
			// result is written into a script that selects that option after the list exists.
			// Group "0" keeps index 0 (None).
			if(!group.equals("0")) pos=group.charAt(0)-'A'+1;
			out.println("<script type='text/javascript'>document.getElementById('hlpselectgroup').selectedIndex="+pos+";</script>");

			out.println("<div style='text-align:left;margin:5px'>");
			out.println("<div style='float:right'><span style='font-weight:bold;'>Transmitter <select name=\"hlpMAC\" id=\"hlpMAC\" onchange='gotoDevice()'>");

			// Only list entries in colon form, six parts separated by ':', are offered. Each is
			// shrunk to 12 characters, listed only if its configured group equals the current one,
			// and marked selected when it equals str_MAC.
			for(int j=0;j<transmitterArrayList.size();j++) {

				String tempMAC = transmitterArrayList.get(j);
				// indexOf returns the first position of this MAC. If the list holds the same MAC
				// twice, both options show the label stored with the first entry.
				int k = transmitterArrayList.indexOf(tempMAC);
				String tempName = deviceLabelArrayList.get(k);



				String str[] = tempMAC.split(":");
				if(str.length == 6){
					tempMAC = str[0] + str[1] + str[2] + str[3] + str[4] + str[5];

					// readGroupInfo reads that transmitter's sensor config file, so every render
					// does one file read per listed transmitter.
					String tempGroup=readGroupInfo(tempMAC);
					if(tempGroup.equals(group)){
						// Both the value and the label are HTML-escaped, because they come from
						// the transmitter list file and are printed inside markup.
						if (tempMAC.equals(str_MAC)) out.println("<option value=\""+htmlEncode(tempMAC)+"\""+" selected=\"selected\">"+htmlEncode(tempName)+"</option>");
						else out.println("<option value=\""+htmlEncode(tempMAC)+"\""+">"+htmlEncode(tempName)+"</option>");
					}
				}

			}

			out.println("</select></span>");

			out.println("</div></div>");
			// gotoDevice keeps the current group in the URL, so the new MAC is accepted by the
			// group check in doGet.
			out.println("<script type='text/javascript'>function gotoDevice() {var list = document.getElementById('hlpMAC');window.location.href='GaugePost?MAC='+list.options[list.selectedIndex].value+'&group="+groupParam+"'"+"}"+"</script>");


			if(status.equals("NoDevice")) out.println("<h4><span style='color:red;font-weight:bold;'>No Device Detected</span></h4>");

			// The rest of the page, up to the closing form and script, is printed only when a
			// transmitter is selected.
			if(!status.equals("NoDevice")){
				//  title of the reading update
				out.println("<h4>  <div style=\"display:inline-block;\">Last update:</div><div style=\"display:inline-block;\" id=\"lastupdate\"> Loading...</div></h4>");

				//warning for tx diconnected
				out.println("<font size=\"5px\" color=\"red\"><div id=\"lost\" align=\"center\" ></div></font> ");
				// The polling script hides this block when the server reports errMsg1, and shows
				// it again once a good response arrives.
				out.println("<div id=\"block\"> ");




				//<!-- gauges display-->

				out.println("<div name='dashboard' id='dashboard' style='visibility:hidden'>");
				// The dashboard starts hidden. stateChanged reveals it only after a poll returns
				// the same labels and units the page already shows.
				out.println("<div>");
				//read1
				out.println("<span style='display: inline-block;'>");
				// For each reading k, rlabelk holds the visible label, while rdk and runitk are
				// hidden spans. The script uses all three as its memory between polls.
				out.println("<div><span style='align:center;font-weight: bold' id='rlabel1'></span><span id=\"rd1\" style=\"display:none\"></span><span id=\"runit1\" style=\"display:none\"></span></div>");
				// warnk shows a reading that is not a number, such as a status word, in place of
				// the dial.
				out.println("<div><span style='align=:center;font-weight: bold' id='warn1'></span></div>");
				// jGaugeDemok is the placeholder that demoGauge[k-1] draws into. The script links
				// them by id.
				out.println("<div id=\"jGaugeDemo1\" class=\"jgauge\" style=\" margin:12px;\"></div>");
				out.println("</span>");

				//read2
				out.println("<span style='display: inline-block;'>");
				out.println("<div><span style='align:center;font-weight: bold' id='rlabel2'></span><span id=\"rd2\" style=\"display:none\"></span><span id=\"runit2\" style=\"display:none\"></span></div>");
				out.println("<div><span style='align=:center;font-weight: bold' id='warn2'></span></div>");
				out.println("<div id=\"jGaugeDemo2\" class=\"jgauge\" style=\" margin:12px;\" ></div>");
				out.println("</span>");

				//read3
				out.println("<span style='display: inline-block;'>");
				out.println("<div><span style='align:center;font-weight: bold' id='rlabel3'></span><span id=\"rd3\" style=\"display:none\"></span><span id=\"runit3\" style=\"display:none\"></span></div>");
				out.println("<div><span style='align=:center;font-weight: bold' id='warn3'></span></div>");
				out.println("<div id=\"jGaugeDemo3\" class=\"jgauge\" style=\" margin:12px;\" ></div>");
				out.println("</span>");

				//read4
				out.println("<span style='display: inline-block;'>");
				out.println("<div><span style='align:center;font-weight: bold' id='rlabel4'></span><span id=\"rd4\" style=\"display:none\"></span><span id=\"runit4\" style=\"display:none\"></span></div>");
				out.println("<div><span style='align=:center;font-weight: bold' id='warn4'></span></div>");
				out.println("<div id=\"jGaugeDemo4\" class=\"jgauge\"  style=\" margin:12px;\"></div>");
				out.println("</span>");

				out.println("</div>");

				//setting check

				out.println("<legend style=\"float:left\"><input type=\"checkbox\" id=\"check1\"   onclick=\"clickCheckbox()\"" + " >Settings" + "</legend> "  );
				out.println(" <br>");
				out.println(" <br>");
				out.println(" <div id=\"setting\" style=\"visibility:hidden\">");

				// Clicking Save sets the hidden save field to "yes" before the form submits.
				// Without that click doPost receives "no" and only re-renders.
				out.println(" <input type=\"submit\" value=\"Save Changes\" onclick=\"save_setting()\"/>");
				out.println("<input id='save' name='save' style='display:none;' value=\"no\"/>");
				// mac_str carries the 12-character MAC of the displayed transmitter. doPost uses
				// its file-name part to name the settings file, and doGet uses it to override the
				// resolved MAC when rendering.
				out.println("<input id='mac_str' name='mac_str' style='display:none;' value=\""+htmlEncode(str_MAC)+"\"/>");
				out.println("<script type=\"text/javascript\">");
				out.println("function save_setting() { ");
				out.println("document.getElementById('save').value=\"yes\";");
				out.println("}");
				out.println("</script>");
				// US symbols fix the decimal separator to '.', which JavaScript parseFloat and
				// Java Double.valueOf both accept. The pattern keeps one to five decimals: 60.0
				// prints "60.0" and 12.345678 prints "12.34568".
				DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
				DecimalFormat df = new DecimalFormat("####0.0####", otherSymbols);
				//read1
				out.println("<fieldset id=\"setting1\"><legend><span id=\"g1\"></span></legend><table width=\"100%\">");
				// Field names sb1, se1, rb1 and re1 match what doPost reads with "sb"+i and the
				// others. The ids match what change1 and the layout code read with "sb"+k. Any
				// edit calls change1 with 'b1' to check the values and redraw gauge 1.
				out.println("<tr><td>Start <input type=\"text\" name=\"sb1\" id=\"sb1\" size=\"6\" value=\""+df.format(scale_begin[1])+ "\" " + "onchange=\"change1('b1')\"" +  "> "+ "End"
						+" <input type=\"text\" id=\"se1\" name=\"se1\" size=\"6\" value=\""+df.format(scale_end[1])+"\" "+"onchange=\"change1('b1')\"" + "></td> ");
				out.println("<td>Red Range from <input type=\"text\" id=\"rb1\" name=\"rb1\" size=\"5\" value=\""+df.format(red_begin[1])+"\" "+"onchange=\"change1('b1')\"" + ">"  + "% to "
						+ "<input type=\"text\" id=\"re1\" name=\"re1\" size=\"5\" value=\""+df.format(red_end[1])+ "\" "+"onchange=\"change1('b1')\""
						+ ">%</td>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</fieldset>");
				out.println("<br>");

				//read2
				out.println("<fieldset id=\"setting2\"><legend><span id=\"g2\"></span></legend><table width=\"100%\">");
				out.println("<tr><td>Start <input type=\"text\" id=\"sb2\" name=\"sb2\" size=\"6\" value=\""+df.format(scale_begin[2])+ "\" " + "onchange=\"change1('b2')\"" +  "> "+ "End"
						+ " <input type=\"text\" id=\"se2\" name=\"se2\" size=\"6\" value=\""+df.format(scale_end[2])+"\" "+"onchange=\"change1('b2')\"" + "></td> ");
				out.println("<td>Red Range from <input type=\"text\" id=\"rb2\" name=\"rb2\" size=\"5\" value=\""+df.format(red_begin[2])+"\" "+"onchange=\"change1('b2')\"" + ">"  + "% to"
						+ " <input type=\"text\" id=\"re2\" name=\"re2\" size=\"5\" value=\""+df.format(red_end[2])+ "\" "+"onchange=\"change1('b2')\""+ ">" + "%"+"</td>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</fieldset>");
				out.println("<br>");

				//read3
				out.println("<fieldset id=\"setting3\"><legend><span id=\"g3\"></span></legend><table width=\"100%\">");
				out.println("<tr><td>Start <input type=\"text\" id=\"sb3\" name=\"sb3\" size=\"6\" value=\""+df.format(scale_begin[3])+"\" " + "onchange=\"change1('b3')\"" + "> "+ "End " +
						"<input type=\"text\" id=\"se3\" name=\"se3\" size=\"6\" value=\""+df.format(scale_end[3])+"\" "+"onchange=\"change1('b3')\"" + "></td> ");
				out.println("<td>Red Range from <input type=\"text\" id=\"rb3\" name=\"rb3\" size=\"5\" value=\""+df.format(red_begin[3])+"\" "+"onchange=\"change1('b3')\"" + ">" + "% to"
						+ " <input type=\"text\" id=\"re3\" name=\"re3\" size=\"5\" value=\""+df.format(red_end[3])+ "\" "+"onchange=\"change1('b3')\"" + ">%"+"</td>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</fieldset>");
				out.println("<br>");

				//read4
				out.println("<fieldset id=\"setting4\"><legend><span id=\"g4\"></span></legend><table width=\"100%\">");
				out.println("<tr><td>Start <input type=\"text\" id=\"sb4\" name=\"sb4\" size=\"6\" value=\""+df.format(scale_begin[4])+"\" " + "onchange=\"change1('b4')\""+"> "+ "End " +
						"<input type=\"text\" id=\"se4\" name=\"se4\" size=\"6\" value=\""+df.format(scale_end[4])+"\" "+"onchange=\"change1('b4')\"" + "></td> ");
				out.println("<td>Red Range from <input type=\"text\" id=\"rb4\" name=\"rb4\" size=\"5\" value=\""+df.format(red_begin[4])+"\" "+"onchange=\"change1('b4')\"" + ">" + "% to"
						+ " <input type=\"text\" id=\"re4\" name=\"re4\" size=\"5\" value=\""+df.format(red_end[4])+"\" "+"onchange=\"change1('b4')\"" + ">" +"%</td>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</fieldset>");
				out.println("</div>");
				out.println("</div>");

				out.println("</div>");
				//<!-- gauges display-->

				out.println("</div>");

				out.println("</form>");


				//java scripts

				out.println("<script type=\"text/javascript\">");
				// One shared XMLHttpRequest serves both request functions. Each response handler
				// issues the next request itself, so normally only one request is in flight at a
				// time.
				out.println("var xmlhttp;");
				// At most 12 response lines are examined per poll. The counter advances for every
				// line, whether it was parsed or not.
				out.println("var NUMOFTRANSMITTERS = 12;");

				out.println("var MACString;");

				out.println("var rd_value;");

				// Rebuilds the colon form for the sensor endpoint from the 12-character MAC,
				// encoding each pair, so "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff". The length
				// check at the start of the method guarantees 12 characters in this branch.
				out.println("var url1=\"sensorPostRsp?device="+urlEncode(str_MAC.substring(0, 2)) + ":" + urlEncode(str_MAC.substring(2, 4)) + ":" + urlEncode(str_MAC.substring(4, 6))+":" +urlEncode(str_MAC.substring(6, 8)) + ":" + urlEncode(str_MAC.substring(8, 10)) + ":" +urlEncode(str_MAC.substring(10, 12))+ "\";//00033400d46f 00033400d258 MAC=00033400d3ff");
				out.println("var demoGauge=new Array();");
				out.println("var runit=new Array();");
				// request1 posts a fixed parameter string and routes the reply to stateChanged1,
				// which rebuilds the gauge layout. request, below, differs only in routing the
				// reply to stateChanged for value updates.
				out.println("function request1(url) ");
				out.println("{");
				out.println("var params=\"user=datetime&seq=12345678\"; ");
				out.println("xmlhttp=GetXmlHttpObject(); ");
				out.println("if (xmlhttp!=null) ");
				out.println("{    ");
				out.println("xmlhttp.open(\"POST\",url,true);");
				out.println("xmlhttp.setRequestHeader(\"Content-type\", \"application/x-www-form-urlencoded\");  ");
				out.println("xmlhttp.setRequestHeader(\"Content-length\", params.length);");
				out.println("xmlhttp.setRequestHeader(\"Connection\", \"close\");");
				out.println("xmlhttp.onreadystatechange=stateChanged1;  ");
				out.println("xmlhttp.send(params); ");
				out.println("}  ");
				out.println("else    ");
				out.println("{ ");
				out.println("alert(\"Your browser does not support XMLHTTP.\");  ");
				out.println("}  ");
				out.println("} ");

				out.println("function request(url) ");
				out.println("{");
				out.println("var params=\"user=datetime&seq=12345678\"; ");
				out.println("xmlhttp=GetXmlHttpObject(); ");
				out.println("if (xmlhttp!=null) ");
				out.println("{    ");
				out.println("xmlhttp.open(\"POST\",url,true);");
				out.println("xmlhttp.setRequestHeader(\"Content-type\", \"application/x-www-form-urlencoded\");  ");
				out.println("xmlhttp.setRequestHeader(\"Content-length\", params.length);");
				out.println("xmlhttp.setRequestHeader(\"Connection\", \"close\");");
				out.println("xmlhttp.onreadystatechange=stateChanged;  ");
				out.println("xmlhttp.send(params); ");
				out.println("}  ");
				out.println("else    ");
				out.println("{ ");
				out.println("alert(\"Your browser does not support XMLHTTP.\");  ");
				out.println("}  ");
				out.println("} ");


				// Returns a native XMLHttpRequest when available, otherwise the ActiveX one,
				// otherwise null. A null return makes both request functions show an alert instead
				// of sending.
				out.println("function GetXmlHttpObject()  ");
				out.println("{   ");
				out.println(" xmlhttp=null;  ");
				out.println( "if (window.XMLHttpRequest) ");
				out.println("{    ");
				out.println("xmlhttp=new XMLHttpRequest();");
				out.println("}   ");
				out.println( "else if (window.ActiveXObject)");
				out.println( "{");
				out.println( "xmlhttp=new ActiveXObject(\"Microsoft.XMLHTTP\"); ");
				out.println( "}  ");
				out.println( " return xmlhttp;  ");
				out.println( "}   ");

				// Handles the layout pass. It copies labels, readings and units from the reply
				// into the page, styles and scales each of the four gauges, calls init on each,
				// and then starts value polling with request.
				out.println("function stateChanged1() { ");
				out.println("if (xmlhttp.readyState==4) { ");
				out.println("if(xmlhttp.status==200)\t{ ");
				out.println("var response = xmlhttp.responseText; ");
				out.println("var res=response.split('\\n'); ");
				out.println("var tx_cnt=0;");
				out.println("var period,timestamp_latest;");
				out.println("for (i=0;i<res.length;i++) { ");

				out.println("var field = res[i].split(\",\"); ");
				// A record is a line of at least 10 comma-separated "key=value" fields. Shorter
				// lines are treated as unrelated text and skipped.
				out.println("if(field.length>=10 && tx_cnt<NUMOFTRANSMITTERS) {//otherwise it is some unrelated info/page  ");

				out.println("for(var j=0;j<field.length;j++) {");
				out.println("var getStr = field[j].split(\"=\");  ");
				out.println("if(getStr.length >=1 ) { ");
				out.println("var value = \"\";  ");
				// The value is every piece after the first '=', joined with spaces, with the
				// trailing space removed. So "lastupdate=a=b" yields "a b", and "rd1=" yields "".
				out.println("for(var k=1;k<getStr.length;k++) ");
				out.println("value += getStr[k]+\" \";");
				out.println("value = value.substring(0,value.length-1); ");
				out.println("switch(getStr[0])  ");
				out.println("{ ");
				out.println("case \"rlabel1\":{");
				out.println("document.getElementById(\"rlabel1\").innerHTML = value;");
				out.println("document.getElementById(\"g1\").innerHTML = value;");
				out.println("}break;");
				out.println("case \"rlabel2\":");
				out.println("{document.getElementById(\"rlabel2\").innerHTML = value;");
				out.println("document.getElementById(\"g2\").innerHTML = value;");
				out.println("}break;  ");
				out.println("case \"rlabel3\":");
				out.println("{document.getElementById(\"rlabel3\").innerHTML = value;");
				out.println("document.getElementById(\"g3\").innerHTML = value;");
				out.println("}break; ");

				out.println("case \"rlabel4\":");
				out.println("{document.getElementById(\"rlabel4\").innerHTML = value;");
				out.println("document.getElementById(\"g4\").innerHTML = value;");
				out.println("}break;");

				out.println(" case \"rd1\":{document.getElementById(\"rd1\").innerHTML = value;}break;");
				out.println(" case \"rd2\":{document.getElementById(\"rd2\").innerHTML = value;}break; ");
				out.println(" case \"rd3\":{document.getElementById(\"rd3\").innerHTML = value;}break; ");
				out.println(" case \"rd4\":{document.getElementById(\"rd4\").innerHTML = value;}break;");


				// Units go into the runit array. The gauge loop below uses them as each gauge's
				// label suffix.
				out.println("case \"runit1\":{");
				out.println("runit[0]=value;");
				out.println("//demoGauge[0].label.suffix=value;");
				out.println("}break; ");
				out.println("case \"runit2\":{");
				out.println("runit[1]=value;");
				out.println("//demoGauge[1].label.suffix=value;");
				out.println("}break; ");
				out.println("case \"runit3\":{");
				out.println("runit[2]=value;");
				out.println("//demoGauge[2].label.suffix=value;");
				out.println("}break; ");
				out.println("case \"runit4\":{");
				out.println("runit[3]=value;");
				out.println("//demoGauge[3].label.suffix=value;");
				out.println("}break;");

				out.println("case \"lastupdate\":");
				out.println("{");
				out.println("document.getElementById(\"lastupdate\").innerHTML = value;");
				out.println("}break;");


				// A non-empty errMsg1 shows the message, hides the block, and retries in one
				// second through request. The return skips the gauge setup, so the retry reaches
				// stateChanged rather than this handler.
				out.println("case \"errMsg1\":");
				out.println("if(value!=\"\")");
				out.println("{");
				out.println("document.getElementById(\"lost\").innerHTML=value; ");
				out.println("document.getElementById(\"block\").style.display=\"none\";");
				out.println("setTimeout(\"request(url1)\",1000); ");
				out.println("return;");
				out.println("}break;");



				out.println("case \"MAC\":MACString=value;break;");
				out.println("} ");


				out.println("}  ");
				out.println("}");
				out.println("} ");
				out.println("tx_cnt++; ");
				out.println("}");


				// Runs after every record is parsed, so the labels and readings used below already
				// come from this reply.
				out.println("document.getElementById(\"block\").style.display=\"inline\";");
				out.println(" for(var j=0;j<4;++j)");
				out.println("{");
				out.println(" var k=j+1;//k=1,2,3,4");
				out.println(" ");
				out.println(" //demoGauge[j] = new jGauge(); // Create a new jGauge.");
				out.println("//demoGauge[j].id = 'jGaugeDemo'+k; // Link the new jGauge to the placeholder DIV.");
				// demoGauge[0] to [3] are created by the top-level statements at the end of this
				// script. Those run while the page loads, before the onload handler starts the
				// first request.
				out.println("demoGauge[j].label.suffix=runit[j];");
				out.println(" //demoGauge[0].init();");
				out.println("/*add some lines here for the warning rd==\"Open\"||rd==\"Disabled\"||rd==\"Cal\"||rd==\"Lost\"*/");
				out.println("/**********************/");

				out.println(" //check if the reading exists");
				// An empty label means the transmitter does not report this reading, so its dial,
				// settings fieldset and warning are hidden.
				out.println("if(document.getElementById(\"rlabel\"+k).innerHTML==\"\") {");
				out.println("document.getElementById(\"jGaugeDemo\"+k).style.display=\"none\";");
				out.println("document.getElementById(\"setting\"+k).style.visibility=\"hidden\";");
				out.println("document.getElementById(\"warn\"+k).style.visibility=\"hidden\";");
				out.println("}");

				out.println("else{//check the type of the reading Temperature:red Humidity:blue Pressure:green others:gray ");
				out.println("///genral setting");
				out.println("var shwnGge=1;");
				out.println("demoGauge[j].label.precision = 1;");
				out.println("demoGauge[j].ticks.labelPrecision = 1;");
				out.println("demoGauge[j].ticks.count = 9; ");

				out.println("//document.getElementById('setting'+k).style.visibility=\"visible\";");
				out.println(" //document.getElementById(\"warn\"+k).style.visibility=\"visible\";");
				out.println("//document.getElementById(\"rlabel\"+k).style.visibility=\"visible\";");
				// Labels match either the bare word or the word plus the gauge number, such as
				// "Temperature 2". Temperature gets red images, Humidity keeps the default images,
				// Pressure gets green, and Channel gets gray with a 0 to 1 scale and more
				// decimals.
				out.println("\tif((document.getElementById(\"rlabel\"+k).innerHTML==\"Temperature \"+k)||(document.getElementById(\"rlabel\"+k).innerHTML==\"Temperature\"))//red");
				out.println("\t{");
				out.println("\tdemoGauge[j].imagePath=\"chart and gauge lib/gauge/img/F_red.png\";");
				out.println("\tdemoGauge[j].needle.imagePath=\"chart and gauge lib/gauge/img/N_red.png\";");
				out.println("\tdemoGauge[j].range.color = 'rgb(245,173,156)';");
				out.println("\tdemoGauge[j].label.color = 'darkred';");
				out.println("\tdemoGauge[j].ticks.labelColor = 'darkred';");
				out.println("\tdocument.getElementById(\"rlabel\"+k).style.color=\"darkred\";");
				out.println("\t} ");
				out.println("else if((document.getElementById(\"rlabel\"+k).innerHTML==\"Humidity \"+k)||(document.getElementById(\"rlabel\"+k).innerHTML==\"Humidity\"))//blue default");
				out.println("{");
				out.println("document.getElementById(\"rlabel\"+k).style.color=\"#4682B4\";//");
				out.println("demoGauge[j].range.color = 'rgb(245,173,156)';");
				out.println("}");
				out.println("else if((document.getElementById(\"rlabel\"+k).innerHTML==\"Pressure \"+k)||(document.getElementById(\"rlabel\"+k).innerHTML==\"Pressure\"))//green");
				out.println("{");
				out.println("\tdemoGauge[j].imagePath=\"chart and gauge lib/gauge/img/F_green.png\";");
				out.println("\tdemoGauge[j].needle.imagePath=\"chart and gauge lib/gauge/img/N_green.png\";");
				out.println("\tdemoGauge[j].range.color = 'rgb(245,173,156)';");
				out.println("\tdemoGauge[j].label.color = 'darkgreen';");
				out.println("\tdemoGauge[j].ticks.labelColor = 'darkgreen';");
				out.println("\tdocument.getElementById(\"rlabel\"+k).style.color=\"darkgreen\";");
				out.println("//demoGauge1.label.suffix=document.getElementById(\"runit1\").innerHTML;");
				out.println("\t");
				out.println("}");
				out.println("else if((document.getElementById(\"rlabel\"+k).innerHTML==\"Channel \"+k)||(document.getElementById(\"rlabel\"+k).innerHTML==\"Channel\"))");
				out.println("{");
				out.println("\tdemoGauge[j].imagePath=\"chart and gauge lib/gauge/img/F_gray.png\";");
				out.println("\tdemoGauge[j].needle.imagePath=\"chart and gauge lib/gauge/img/N_gray.png\";");
				out.println("\tdemoGauge[j].range.color = 'rgb(245,173,156)';");
				out.println("\tdemoGauge[j].label.color = 'rgb(138, 138,138)';");
				out.println("\tdemoGauge[j].ticks.labelColor = 'rgb(138, 138,138)';");
				out.println("\tdemoGauge[j].ticks.labelPrecision = 2;");
				out.println("\tdemoGauge[j].label.precision = 5;");
				out.println("\tdocument.getElementById(\"rlabel\"+k).style.color=\"rgb(138, 138,138)\";");
				out.println("\t demoGauge[j].ticks.count=7;");
				out.println("\t demoGauge[j].ticks.end=1;");
				out.println("\tdemoGauge[j].updateTicks();");
				out.println("}");
				out.println("else");
				out.println("{//nothing");
				// An unrecognized label clears shwnGge. The dial, settings and warning then keep
				// whatever visibility they already had.
				out.println("shwnGge=0;");
				out.println("}");

				out.println("if(shwnGge==1){");
				out.println("document.getElementById(\"jGaugeDemo\"+k).style.display=\"inline\";");
				out.println("document.getElementById(\"setting\"+k).style.visibility=\"\";");
				out.println("document.getElementById(\"warn\"+k).style.visibility=\"\";");
				out.println("}");

				out.println("//read the setting ");
				out.println("  var sb,se;");

				out.println("//make sure the reading within the scale range ");
				// Widens the scale to include the current reading and writes the new bound back
				// into the input. With scale 0 to 60 and a reading of 72.5, the end becomes 72.5.
				// A non-numeric reading parses to NaN, both comparisons are false, and nothing
				// changes.
				out.println("sb= parseFloat(document.getElementById(\"sb\"+k).value);");
				out.println("if(sb>parseFloat(document.getElementById(\"rd\"+k).innerHTML))");
				out.println("{sb= parseFloat(document.getElementById(\"rd\"+k).innerHTML);");
				out.println(" document.getElementById(\"sb\"+k).value=sb;");
				out.println(" }");

				out.println("se= parseFloat(document.getElementById(\"se\"+k).value);");
				out.println("if(se<parseFloat(document.getElementById(\"rd\"+k).innerHTML))");
				out.println("{se=parseFloat(document.getElementById(\"rd\"+k).innerHTML);");
				out.println(" document.getElementById(\"se\"+k).value=se;");
				out.println(" } ");

				out.println("demoGauge[j].ticks.start = parseFloat(document.getElementById(\"sb\"+k).value); ");
				out.println("demoGauge[j].ticks.end = parseFloat(document.getElementById(\"se\"+k).value);  ");
				out.println("var rb,re;");
				out.println("rb=parseFloat(document.getElementById(\"rb\"+k).value);");
				out.println("re=parseFloat(document.getElementById(\"re\"+k).value); ");
				// Maps a red-range percentage to a dial angle: 0% gives -205 and 100% gives 25, a
				// sweep of 230 degrees. The default 75% gives -205 + 172.5 = -32.5.
				out.println("var rb_degree=(-205)+(rb*2.30);");
				out.println("var re_degree=(-205)+(re*2.30);");
				out.println("demoGauge[j].range.start = rb_degree; ");
				out.println("demoGauge[j].range.end = re_degree;  ");
				out.println("demoGauge[j].autoPrefix = autoPrefix.none;  ");
				out.println("demoGauge[j].width=180;");
				out.println( "demoGauge[j].label.suffix=document.getElementById(\"runit\"+k).innerHTML;");
				out.println("}");
				// init is called for all four gauges, including hidden ones, so every demoGauge
				// entry is ready before stateChanged calls setValue on it.
				out.println(" demoGauge[j].init();");
				out.println("}");


				// After the layout pass, polling continues through stateChanged.
				out.println("request(url1); ");
				out.println("} //200 4");
				out.println(" }");
				out.println("}");

				// Handles value polls. It records each label and unit as shown before this reply
				// and as sent in it, writes the new readings and texts, and then compares the two.
				// If nothing changed it reveals the dashboard and polls again after one second;
				// otherwise it calls request1 to rebuild the layout. On the first poll the page
				// labels are still empty, so any reported label triggers one layout pass.
				out.println("function stateChanged() { ");
				out.println("if (xmlhttp.readyState==4) { ");
				out.println("if(xmlhttp.status==200)\t{");
				out.println("var r1_pre,r1_cur,u1_pre,u1_cur,r2_pre,r2_cur,u2_pre,u2_cur,r3_pre,r3_cur,u3_pre,u3_cur,r4_pre,r4_cur,u4_pre,u4_cur;");
				out.println("var rd1,rd2,rd3,rd4;");
				out.println("var period,timestamp_latest;");
				out.println("var response = xmlhttp.responseText; ");
				out.println("var res=response.split('\\n'); ");
				out.println("var tx_cnt=0;");
				out.println("for (i=0;i<res.length;i++) { ");
				out.println("var field = res[i].split(\",\"); ");
				out.println("if(field.length>=10 && tx_cnt<NUMOFTRANSMITTERS) {//otherwise it is some unrelated info/page  ");
				out.println("for(var j=0;j<field.length;j++) {");
				out.println("var getStr = field[j].split(\"=\");  ");
				out.println("if(getStr.length >=1 ) { ");
				out.println("var value = \"\";  ");
				out.println("for(var k=1;k<getStr.length;k++) ");
				out.println("value += getStr[k]+\" \";");
				out.println("value = value.substring(0,value.length-1); ");
				out.println("switch(getStr[0])  ");
				out.println("{ ");
				out.println("case \"rlabel1\":{");
				out.println("r1_pre=document.getElementById(\"rlabel1\").innerHTML;");
				out.println("r1_cur=value;");
				out.println("}break;");
				out.println("case \"rlabel2\":");
				out.println("{");
				out.println("r2_pre=document.getElementById(\"rlabel2\").innerHTML;");
				out.println("r2_cur=value;");
				out.println("}");
				out.println("break;  ");
				out.println("case \"rlabel3\":");
				out.println("{");
				out.println("r3_pre=document.getElementById(\"rlabel3\").innerHTML;");
				out.println("r3_cur=value;");
				out.println("}break; ");

				out.println("case \"rlabel4\":{");
				out.println("r4_pre=document.getElementById(\"rlabel4\").innerHTML;");
				out.println("r4_cur=value;");
				out.println("}break;");

				out.println("case \"rd1\":{");
				out.println("\t\t\trd1=value;}break;");
				out.println("case \"rd2\":{//demoGauge[1].setValue(value);");
				out.println("\t\t\trd2=value;}break; ");
				out.println("case \"rd3\":{//demoGauge[2].setValue(value); ");
				out.println("\t\t\trd3=value;}break; ");
				out.println("case \"rd4\":{//demoGauge[3].setValue(value);");
				out.println("\t\t\trd4=value;}break;");

				out.println("case \"runit1\":{");
				out.println("u1_pre=document.getElementById(\"runit1\").innerHTML;");
				out.println("u1_cur=value;");
				out.println("}break; ");
				out.println("case \"runit2\":{");
				out.println("u2_pre=document.getElementById(\"runit2\").innerHTML;");
				out.println("u2_cur=value;}break; ");
				out.println("case \"runit3\":{");
				out.println("u3_pre=document.getElementById(\"runit3\").innerHTML;");
				out.println("u3_cur=value;}break;  ");
				out.println("case \"runit4\":{");
				out.println("u4_pre=document.getElementById(\"runit4\").innerHTML;");
				out.println("u4_cur=value;}break; ");
				out.println("case \"lastupdate\":");
				out.println("{");
				out.println("document.getElementById(\"lastupdate\").innerHTML = value;");
				out.println("}break;");

				out.println("case \"errMsg1\":");
				out.println("if(value!=\"\")");
				out.println("{");
				out.println("document.getElementById(\"lost\").innerHTML=value; ");
				out.println("document.getElementById(\"block\").style.display=\"none\";");
				out.println("setTimeout(\"request(url1)\",1000); ");
				out.println("return;");
				out.println("}break;");

				out.println("case \"MAC\":MACString=value;break;");
				out.println("} ");
				out.println("}  ");
				out.println("}");


				out.println("} ");
				out.println("tx_cnt++; ");
				out.println("}");
				out.println("document.getElementById(\"lost\").innerHTML =\"\";");


				out.println("document.getElementById(\"block\").style.display=\"inline\";");

				// isNaN is true for status text such as a word in place of a number, so that text
				// is shown in red and the dial is hidden. An empty reading converts to 0, so it is
				// not NaN; it then fails the second test and leaves the warning and dial
				// unchanged.
				out.println("if(isNaN(rd1))");
				out.println("{");
				out.println("document.getElementById(\"warn1\").innerHTML =rd1; ");
				out.println("document.getElementById(\"warn1\").style.color=\"red\";");
				out.println("document.getElementById(\"jGaugeDemo1\").style.visibility=\"hidden\";");
				out.println("//document.getElementById(\"setting1\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"warn1\").style.visibility=\"visible\";");
				out.println("}");
				out.println("else if (rd1!=\"\")");
				out.println("{");
				out.println("document.getElementById(\"warn1\").innerHTML =\"\";");
				out.println("document.getElementById(\"jGaugeDemo1\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"setting1\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"warn1\").style.visibility=\"visible\";");
				out.println("}");

				out.println("if(isNaN(rd2))");
				out.println("{");
				out.println("document.getElementById(\"warn2\").innerHTML =rd2; ");
				out.println("document.getElementById(\"warn2\").style.color=\"red\";");
				out.println("document.getElementById(\"jGaugeDemo2\").style.visibility=\"hidden\";");
				out.println("//document.getElementById(\"setting2\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"warn2\").style.visibility=\"visible\";");
				out.println("}");
				out.println("else if(rd2!=\"\")");
				out.println("{");
				out.println("document.getElementById(\"warn2\").innerHTML =\"\";");
				out.println("document.getElementById(\"jGaugeDemo2\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"setting2\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"warn2\").style.visibility=\"visible\";");
				out.println("}");
				out.println("if(isNaN(rd3))");
				out.println("{");
				out.println("document.getElementById(\"warn3\").innerHTML =rd3; ");
				out.println("document.getElementById(\"warn3\").style.color=\"red\";");
				out.println("document.getElementById(\"jGaugeDemo3\").style.visibility=\"hidden\";");
				out.println("//document.getElementById(\"setting3\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"warn3\").style.visibility=\"visible\";");
				out.println("}");
				out.println("else if(rd3!=\"\")");
				out.println("{");
				out.println("document.getElementById(\"warn3\").innerHTML =\"\";");
				out.println("document.getElementById(\"jGaugeDemo3\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"setting3\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"warn3\").style.visibility=\"visible\";");
				out.println("}");
				out.println("if(isNaN(rd4))");
				out.println("{");
				out.println("document.getElementById(\"warn4\").innerHTML =rd4; ");
				out.println("document.getElementById(\"warn4\").style.color=\"red\";");
				out.println("document.getElementById(\"jGaugeDemo4\").style.visibility=\"hidden\";");
				out.println("//document.getElementById(\"setting4\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"warn4\").style.visibility=\"visible\";");
				out.println("}");
				out.println("else if(rd4!=\"\")");
				out.println("{");
				out.println("document.getElementById(\"warn4\").innerHTML =\"\";");
				out.println("document.getElementById(\"jGaugeDemo4\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"setting4\").style.visibility=\"visible\";");
				out.println("//document.getElementById(\"warn4\").style.visibility=\"visible\";");
				out.println("}");

				out.println("  ");
				out.println("  ");
				// Readings are passed to the gauges as the raw strings taken from the reply.
				out.println("demoGauge[0].setValue(rd1);");
				out.println("demoGauge[1].setValue(rd2);");
				out.println("demoGauge[2].setValue(rd3);");
				out.println("demoGauge[3].setValue(rd4);");

				// The current labels and units are written back into the page, so the next poll
				// compares against this reply.
				out.println("document.getElementById(\"rlabel1\").innerHTML = r1_cur;");
				out.println("document.getElementById(\"rlabel2\").innerHTML = r2_cur;");
				out.println("document.getElementById(\"rlabel3\").innerHTML = r3_cur;");
				out.println("document.getElementById(\"rlabel4\").innerHTML = r4_cur;");

				out.println("document.getElementById(\"rd1\").innerHTML = rd1;");
				out.println("document.getElementById(\"rd2\").innerHTML = rd2;");
				out.println("document.getElementById(\"rd3\").innerHTML = rd3;");
				out.println("document.getElementById(\"rd4\").innerHTML = rd4;");

				out.println("document.getElementById(\"runit1\").innerHTML= u1_cur;");
				out.println("document.getElementById(\"runit2\").innerHTML= u2_cur;");
				out.println("document.getElementById(\"runit3\").innerHTML= u3_cur;");
				out.println("document.getElementById(\"runit4\").innerHTML= u4_cur;");
				// Readings are left out of the comparison, because a change in value alone needs
				// only setValue. A changed label or unit needs new colors, scale and suffix, which
				// only the stateChanged1 pass applies.
				out.println("if(r1_pre==r1_cur&&r2_pre==r2_cur&&r3_pre==r3_cur&&r4_pre==r4_cur&&u1_pre==u1_cur&&u2_pre==u2_cur&&u3_pre==u3_cur&&u4_pre==u4_cur){");
				out.println("setTimeout(\"request(url1)\",1000); ");
				out.println("document.getElementById('dashboard').style.visibility='visible';}");
				out.println("else");
				out.println("request1(url1);");
				out.println("} ");
				out.println("}");
				out.println("}");

				// Onload entry point. It resets the settings checkbox to match the hidden panel
				// and sends the first value poll.
				out.println("function create() { ");
				out.println("document.getElementById(\"check1\").checked=false;");
				out.println(" request(url1);");
				out.println("  //MAC=00033400d46f 00033400d258");
				out.println("} ");


				// These statements run once while the page is parsed. Every handler above indexes
				// demoGauge 0 to 3 and assumes these objects exist.
				out.println("demoGauge[0] = new jGauge(); // Create a new jGauge.");
				out.println("demoGauge[1] = new jGauge(); // Create a new jGauge. ");
				out.println("demoGauge[2] = new jGauge(); // Create a new jGauge.");
				out.println("demoGauge[3] = new jGauge(); // Create a new jGauge. ");
				out.println(" ");
				out.println("demoGauge[0].id = 'jGaugeDemo1'; // Link the new jGauge to the placeholder DIV.");
				out.println("demoGauge[1].id = 'jGaugeDemo2'; // Link the new jGauge to the placeholder DIV.");
				out.println("demoGauge[2].id = 'jGaugeDemo3'; // Link the new jGauge to the placeholder DIV. ");
				out.println("demoGauge[3].id = 'jGaugeDemo4'; // Link the new jGauge to the placeholder DIV.");


				out.println("//var url1=\"gdata1?MAC=00033400d258\";");
				out.println("//var intervalid=setInterval(\"request(url1)\",5000); ");

				//setting
				out.println("function clickCheckbox()");
				out.println("{");
				out.println("if(document.getElementById('check1').checked==true)");
				out.println("document.getElementById('setting').style.visibility=\"visible\";");
				out.println("else");
				out.println("document.getElementById('setting').style.visibility=\"hidden\";");
				out.println("}");

				// Checks one gauge's four inputs in order and stops at the first failure with an
				// alert. On success it applies them to the gauge immediately. Nothing is stored on
				// the server until the form is submitted with Save.
				out.println("function change1(id)");
				out.println("{");
				out.println("var sb,se,rb,re;");
				out.println("var id_n;");

				//string to int
				out.println("if(id==\"b1\")id_n=1;");
				out.println("if(id==\"b2\")id_n=2;");
				out.println("if(id==\"b3\")id_n=3;");
				out.println("if(id==\"b4\")id_n=4;");

				// isNaN on the raw input string rejects text that is not a number, before
				// parseFloat converts the value.
				out.println("if(isNaN(document.getElementById(\"sb\"+id_n).value))");
				out.println("{alert(\"Scale start should be a number!\");");
				out.println("return;}");
				out.println("else //sb=parseInt(document.getElementById(\"sb\"+id_n).value);");
				out.println("sb=parseFloat(document.getElementById(\"sb\"+id_n).value);  ");

				out.println("if(isNaN(document.getElementById(\"se\"+id_n).value))");
				out.println("{alert(\"Scale end should be a number!\");");
				out.println("return;");
				out.println("}");
				out.println("else //se=parseInt(document.getElementById(\"se\"+id_n).value);");
				out.println("//se=document.getElementById(\"se\"+id_n).value.substring(0,document.getElementById(\"se\"+id_n).value.length-1); ");
				out.println("se=parseFloat(document.getElementById(\"se\"+id_n).value);");

				out.println("if(isNaN(document.getElementById(\"rb\"+id_n).value))");
				out.println("{alert(\"Red range start should be a number!\");");
				out.println("return;");
				out.println("}");
				out.println("else //rb=parseInt(document.getElementById(\"rb\"+id_n).value);");
				out.println("rb=parseFloat(document.getElementById(\"rb\"+id_n).value);");

				out.println("if(isNaN(document.getElementById(\"re\"+id_n).value))");
				out.println("{alert(\"Red range end should be a number!\");");
				out.println("return;}");
				out.println("else //re=parseInt(document.getElementById(\"re\"+id_n).value);");
				out.println("re=parseFloat(document.getElementById(\"re\"+id_n).value);");

				// The reading is stored as span text, and comparing it with a number makes
				// JavaScript convert it. A reading of "72.5" with a scale end of 60 triggers the
				// second alert. A non-numeric reading becomes NaN and passes both checks.
				out.println("if(document.getElementById(\"rd\"+id_n).innerHTML<sb)");
				out.println("{");
				out.println("alert(\"Scale start cannot be bigger than the reading!\");");
				out.println("return;");
				out.println("}");

				out.println("if(document.getElementById(\"rd\"+id_n).innerHTML>se)");
				out.println("{");
				out.println("alert(\"Scale end cannot be smaller than the reading!\");");
				out.println("return;");
				out.println("}");

				out.println(" if(rb<0||rb>100)");
				out.println("{");
				out.println("alert(\"Red range start should be within the range 0~100!\");");
				out.println("return;");
				out.println("}");
				out.println("if(re<0||re>100)");
				out.println("{");
				out.println("alert(\"Red range end should be within the range 0~100!\");");
				out.println("return;");
				out.println("}");

				out.println("var rb_degree=(-205)+(rb*2.30);");
				out.println("var re_degree=(-205)+(re*2.30);");

				// The angle mapping only increases, so comparing angles is the same as requiring
				// rb < re. The equal case is rejected as well.
				out.println(" if(re_degree<=rb_degree)");
				out.println("{");
				out.println("alert(\"Red range start should be smaller than the red range end!\");");
				out.println("return;");
				out.println("}");
				out.println("  if(se<=sb)");
				out.println("{");
				out.println("alert(\"Scale range start should be smaller than the scale range end!\");");
				out.println("return;");
				out.println("}");
				// The new bounds go straight into the gauge. updateTicks and updateRange redraw it
				// without calling init again.
				out.println("demoGauge[id_n-1].ticks.start = sb; ");
				out.println("demoGauge[id_n-1].ticks.end = se;");
				out.println("demoGauge[id_n-1].range.start = rb_degree; ");
				out.println("demoGauge[id_n-1].range.end = re_degree; ");
				out.println("demoGauge[id_n-1].updateTicks(); ");
				out.println("demoGauge[id_n-1].updateRange(); ");
				out.println("}");
				out.println(" //");


				out.println("</script>");
			}
		}

		// Both status branches end here, so every successful render closes body and html.
		out.println("</body>");
		out.println("</html> ");

		// The return value only signals whether the MAC length check passed. Neither caller uses
		// it.
		return 0;
	}


	/**
	 * Process a GET request for the specified resource.
	 *
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are producing
	 * @exception ServletException
	 *                if a servlet error occurs
	 */

	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException {
		
		// A failed login check forwards the request to the login page. Any exception during the
		// check ends the request with no output.
		try {
			if (!loginUtils.checkLogin(request, 5)) {
				request.getRequestDispatcher("login").forward(request, response);
				return;
			}
		} catch(Exception e) {return;}
		
		// checkPlatform sets the paths that readTransmitterList, readGroupInfo and the settings
		// file rely on, so it runs first. An empty transmitter list gets the "No Device Detected."
		// page. Exceptions here are swallowed and processing continues.
		try {
			checkPlatform();
			readTransmitterList();
			if(transmitterArrayList.size() == 0){
				writeToHtml(null, response, "", "", "No Device Detected.","red");
				return;
			}
		} catch (Exception e) {  }

		//read mac from request
		String str_MAC;
		HashMap in = new HashMap();
		try
		{
			HttpSession session = request.getSession(true);
			//Check group first
			String group = request.getParameter("group");
			if(group==null || group.equals("")){
				group = (String)session.getAttribute("group");
				if(group==null || group.equals("")){
					group = "0";
				}
			}
			session.setAttribute("group", group);
			// The MAC comes from the request, or the session if the request has none. Its colon or
			// plain form is normalized further down.
			str_MAC = request.getParameter("MAC");
			if(str_MAC==null || str_MAC.equals("")){
				str_MAC = (String)session.getAttribute("mac");
			}

			// A missing MAC, or one configured for a different group, is replaced by the first
			// listed transmitter in the current group. If the session MAC belongs to group B and
			// the request asks for group C, the first C transmitter is used; if C has none, the
			// result is "".
			if(str_MAC==null || str_MAC.equals("") || !readGroupInfo(str_MAC).equals(group)){
				str_MAC = findDefaultTx(group);
			}
			// A 17-character colon form keeps only the hex pairs, so "aa:bb:cc:dd:ee:ff" becomes
			// "aabbccddeeff". The session then always stores the 12-character form.
			if(str_MAC.length() == 17){
				str_MAC = str_MAC.substring(0, 2) + str_MAC.substring(3, 5) + str_MAC.substring(6, 8) + str_MAC.substring(9, 11) + str_MAC.substring(12, 14) + str_MAC.substring(15, 17);
			}
			session.setAttribute("mac", str_MAC);

			// With no transmitter in the group, the page still shows the selectors so the user can
			// switch group.
			if(str_MAC.equals("")){
				writeToHtml(null, response, str_MAC,group,"NoDevice","red");
				return;
			}

			// mac_str is present when doPost passes the submitted form here. It overrides the MAC
			// used for rendering, but the session keeps the value resolved above.
			if(request.getParameter("mac_str") != null && !request.getParameter("mac_str").toString().equals("")){
				str_MAC = request.getParameter("mac_str").toString();
			}

			// Exceptions from resolution or rendering are swallowed, so the client may receive a
			// partial page or an empty reply.
			writeToHtml(in, response, str_MAC, group, "", "");
		} catch(Exception e)
		{
		}

	}

	/**
	 * Repeats the preamble from doGet and saves settings only when save is "yes". It then calls
	 * doGet with the same request, which runs the login check, list read and MAC resolution again
	 * and renders from the file just written.
	 */
	protected synchronized void doPost(HttpServletRequest request,HttpServletResponse response)
			throws ServletException, IOException {
		
		try {
			if (!loginUtils.checkLogin(request, 5)) {
				request.getRequestDispatcher("login").forward(request, response);
				return;
			}
		} catch(Exception e) {return;}
		
		try {
			checkPlatform();
			readTransmitterList();
			if(transmitterArrayList.size() == 0){
				writeToHtml(null, response, "", "", "No Device Detected.","red");
				return;
			}
		} catch (Exception e) {  }

		String str_MAC;
		// The form's hidden save field always sends this parameter, as "no" or as "yes" after the
		// Save button is clicked.
		String save = request.getParameter("save").toString();

		// Four gauges, indexes 1 to 4, matching the slots used by writeToHtml.
		Double[] scale_begin=new Double[NUMOFREADINGS];
		Double[] scale_end=new Double[NUMOFREADINGS];
		Double[] red_begin=new Double[NUMOFREADINGS];
		Double[] red_end=new Double[NUMOFREADINGS];
		String content=new String("");

		// The group and MAC are resolved the same way as in doGet, including the session update
		// and the fallback to findDefaultTx.
		HttpSession session = request.getSession(true);
		//Check group first
		String group = request.getParameter("group");
		if(group==null || group.equals("")){
			group = (String)session.getAttribute("group");
			if(group==null || group.equals("")){
				group = "0";
			}
		}
		session.setAttribute("group", group);
		str_MAC = request.getParameter("MAC");
		if(str_MAC==null || str_MAC.equals("")){
			str_MAC = (String)session.getAttribute("mac");
		}

		if(str_MAC==null || str_MAC.equals("") || !readGroupInfo(str_MAC).equals(group)){
			str_MAC = findDefaultTx(group);
		}
		if(str_MAC.length() == 17){
			str_MAC = str_MAC.substring(0, 2) + str_MAC.substring(3, 5) + str_MAC.substring(6, 8) + str_MAC.substring(9, 11) + str_MAC.substring(12, 14) + str_MAC.substring(15, 17);
		}
		session.setAttribute("mac", str_MAC);
		if(str_MAC.equals("")){
			writeToHtml(null, response, str_MAC, group, "NoDevice","red");
			return;
		}


		// new File(...).getName() keeps only the last path element of mac_str, so the settings
		// file is always written directly in sysConfigPath.
		if(save.equals("yes"))
		{
			// only the file name part is used, so the setting file stays in the config folder
			if(request.getParameter("mac_str") != null && !request.getParameter("mac_str").toString().equals(""))
				str_MAC = new File(request.getParameter("mac_str").toString()).getName();

			// Each blank or missing field falls back to the same defaults writeToHtml uses: scale
			// 0 to 60, red 75 to 100.
			for(int i=1;i<=4;i++){
				if(request.getParameter("sb"+i) != null && !request.getParameter("sb"+i).toString().equals(""))
					scale_begin[i]=Double.valueOf(request.getParameter("sb"+i)).doubleValue();
				else scale_begin[i]=(double)0;

				if(request.getParameter("se"+i) != null && !request.getParameter("se"+i).toString().equals(""))
					scale_end[i]=Double.valueOf(request.getParameter("se"+i)).doubleValue();
				else scale_end[i]=(double)60;

				if(request.getParameter("rb"+i) != null && !request.getParameter("rb"+i).toString().equals(""))
					red_begin[i]=Double.valueOf(request.getParameter("rb"+i)).doubleValue();
				else red_begin[i]=(double)75;

				if(request.getParameter("re"+i) != null && !request.getParameter("re"+i).toString().equals(""))
					red_end[i]=Double.valueOf(request.getParameter("re"+i)).doubleValue();
				else red_end[i]=(double)100;
			}

			// Produces one line such as "sb1=0.0;se1=60.0;rb1=75.0;re1=100.0;…;re4=100.0;", which
			// is the format the reader in writeToHtml parses.
			for(int i=1;i<=4;i++){
				content+="sb"+i+"="+scale_begin[i]+';';
				content+="se"+i+"="+scale_end[i]+';';
				content+="rb"+i+"="+red_begin[i]+';';
				content+="re"+i+"="+red_end[i]+';';
			} 

			// FileWriter replaces any earlier contents. A failure to create or write the file is
			// only logged, and the page is still re-rendered from whatever file exists.
			try {
				File scalerangeFile = new File(sysConfigPath + str_MAC + "_gaugeSetting.csv");
				if (scalerangeFile.exists() == false)
					scalerangeFile.createNewFile();
				BufferedWriter scalerangeWriter  = new BufferedWriter(new FileWriter(scalerangeFile));
				scalerangeWriter.write(content);
				scalerangeWriter.close();
			} catch (Exception e) {
				System.out.println("gauge setting file writing:" + e);
			}
		}
		else
			System.out.println("save:no");

		// Rendering is handed to doGet, so the inputs show the values read back from the saved
		// file.
		doGet(request,response);


	}


	/*********************************************************************************
	 * Check the current Platform
	 * Us a test filename to check the architecture
	 * Arg: void
	 * Ret: void
	 *********************************************************************************/
	private static void checkPlatform () throws Exception
	{
		// Check window architecture
		File file = new File (WIN_TESTFILE);
		// The Windows marker is checked first. If neither marker file exists, Windows is assumed.
		if ( file.exists() ) {
			platform = WIN_PLATFORM;
		} else {
			// Check linux architecture
			file = new File (LINUX_TESTFILE);
			if ( file.exists() ) {
				platform = LINUX_PLATFORM;
			} else {
				platform = WIN_PLATFORM;
			}
		}

		// All three paths are relative to the working directory and end in the separator where a
		// file name is appended, as in sysConfigPath + MAC + "_sensorCfg.csv".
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
	/**
	 * Read all the existing transmitters and their labels from the transmitter list file
	 * Arg: none
	 * Ret: boolean     false if the list file is missing or could not be read
	 */

	private static ArrayList <String> deviceLabelArrayList = null;
	/**
	 * Parallel lists: deviceLabelArrayList holds each transmitter's label at the same index as its
	 * MAC in transmitterArrayList.
	 */
	private static ArrayList <String> transmitterArrayList = null;
	/**
	 * Rebuilds both lists from transmitterList.txt, one "MAC;label" per line. Returns false if the
	 * file is missing, leaving the lists empty, or on an error. Otherwise it returns true, even if
	 * nothing was read.
	 */
	private static boolean readTransmitterList( )
	{
		try {

			/* Read transmitter No */
			File macList = new File (transmittersListFile);
			// Both lists are replaced before the existence check. A missing file therefore leaves
			// them empty, and callers show the no-device page.
			transmitterArrayList = new ArrayList <String> ();
			deviceLabelArrayList = new ArrayList <String> ();
			if ( macList.exists() == false )
				return false;
			BufferedReader in = null;
			String line = "";
			int success = 0, count = 0;
			// success counts lines read, so the loop retries only when the file has no lines at
			// all. It then tries up to 10 times with a 5 ms pause before logging the failure, and
			// still returns true.
			while ((success  == 0) && (count < 10) ) {
				in = new BufferedReader(new FileReader(transmittersListFile));

				while ((line = in.readLine()) != null) {
					// split drops trailing empty fields, so a line "aa:bb:cc:dd:ee:ff;" yields one
					// field and an empty label. Lines whose first field is empty are counted as
					// read but not stored.
					String fields [] = line.split (";");
					if ((fields.length > 0) && !(fields[0].equals(""))) {

						transmitterArrayList.add (fields [0]);
						int j = transmitterArrayList.lastIndexOf (fields [0]);
						// j is the last index, so the label lands at its MAC's position. A line
						// without a label field gets an empty label.
						deviceLabelArrayList.add (j, fields.length > 1 ? fields [1] : "");
					}
					success++;
				}
				in.close();
				if (success == 0) {
					Thread.sleep(5); // 5ms
					count++;
				}
			}
			if (success == 0) {
				System.out.println("Gauge: fail to read transmitterList");
			}

			return true;

		} catch (Exception e) {
			System.out.println("Err:"+e);
			return false;
		}
	}

	/**
	 * Returns the group from the transmitter's sensor config file, or "0" when the file is
	 * missing, the key is absent, or reading fails. MACs in either the 17-character or the
	 * 12-character form give the same file name.
	 */
	private String readGroupInfo(String MAC){
		if(MAC.length() == 17){
			MAC = MAC.substring(0, 2) + MAC.substring(3, 5) + MAC.substring(6, 8) + MAC.substring(9, 11) + MAC.substring(12, 14) + MAC.substring(15, 17);
		}
		String[] data;
		String  group="0";
		String line="";
		try {
			File fname = new File(sysConfigPath+MAC+"_sensorCfg.csv"); /* Get config file of the sensor */
			if (fname.exists()) {
				BufferedReader in = null;
				int success = 0, count = 0;
				// Retries up to 10 times, with a 5 ms pause, only when the file yields no lines.
				// Any line read ends the retries, whether or not it holds the group.
				while ( (success == 0) && (count < 10) ) {
					in = new BufferedReader (new FileReader (sysConfigPath+MAC+"_sensorCfg.csv"));
					while ((line = in.readLine()) != null) {
						// The line is split on any of '=', ',', ':' or ';', keeping empty pieces,
						// so "adjGeneralGroup=B" gives ["adjGeneralGroup", "B"] and the group is
						// "B". A line that is only "adjGeneralGroup" throws at data[1], and the
						// catch below returns "0".
						data= line.split("[=,:;]",-1);
						if(data[0].equals("adjGeneralGroup") && data[1]!= null){
							group=data[1];
							success++;
							break;
						}
						success++;
					}
					in.close();
					if (success == 0) {
						Thread.sleep(5); // 5ms
						count++;
					}
				}
				if (success == 0) {
					System.out.println("sensorPost: fail to read " + MAC+"_sensorCfg.csv");
				}
			}
		} catch (Exception e) {
			System.out.println ("sensorPost: readgroupinfo "+e);
		}

		return group;

	}

	/**
	 * Uses UTF-8 form encoding, so a space becomes '+' and ':' becomes "%3A". Null is encoded as
	 * "".
	 */
	private static String urlEncode(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/**
	 * Escapes the five characters that matter inside element text and inside single- or
	 * double-quoted attributes. For example, a"b<c becomes a&quot;b&lt;c, and null returns "".
	 */
	private static String htmlEncode(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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
	 * Scans the transmitter list in file order and returns the first MAC, in its stored form,
	 * whose configured group equals the given one; it returns "" if none matches. Each entry
	 * checked costs one config file read through readGroupInfo. Callers normalize the 17-character
	 * result themselves.
	 */
	private String findDefaultTx(String group){
		int i=0;
		String result="";
		while(true){
			if(i<transmitterArrayList.size()){
				String transmitterMAC = transmitterArrayList.get(i);
				if(readGroupInfo(transmitterMAC).equals(group)){
					result=transmitterMAC;
					break;
				}
			}
			else break;
			i++;
		}

		return result;
	}
}
