/*
 * Serves a readings dashboard page to a logged-in user and leaves the live data to JavaScript that
 * the page carries. doGet checks the login and forwards to "login" on failure, runs checkPlatform,
 * works out the group from the request parameter, then the session, then "0", stores it back in
 * the session and calls writeToHtml. writeToHtml writes the whole HTML page in one pass: twelve
 * empty transmitter cards, paging links, a group selector, and script that POSTs to readingsRsp
 * every 2000 ms and fills the cards from the reply. checkPlatform sets the static platform and
 * htmlPath fields, which every request shares.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class reading_html extends HttpServlet {
	
	
	/**
	 * Relative paths that checkPlatform probes, resolved against the server's working directory,
	 * to decide which path separator style applies.
	 */
	private static final String LINUX_TESTFILE = "webapps/examples/index.htm";
	private static final String WIN_TESTFILE = "webapps\\examples\\index.htm";
	
	
	/**
	 * Static, so each request's checkPlatform call overwrites the one value that all requests see;
	 * holds LINUX_PLATFORM or WIN_PLATFORM.
	 */
	static int platform;
	private static final int LINUX_PLATFORM = 1;
	private static final int WIN_PLATFORM = 0;
	private static final int NUMOFREADINGS = 6;
	
	/**
	 * Set by checkPlatform to the examples directory, written with the separator that matches the
	 * detected platform.
	 */
	private static String htmlPath;
	
	/**
	 * Prints the page line by line to the response writer, with the client script first and the
	 * markup after it. Only the group selector and the script's group variable depend on group.
	 * Always returns 0.
	 */
	private int writeToHtml(HttpServletResponse response, String group) throws ServletException, IOException
	{

	PrintWriter out2 = response.getWriter();
	out2.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
	out2.println("<html>");
	out2.println("<head>");
	out2.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\" />");
	out2.println("<title>Readings</title>");
	out2.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");
	out2.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"readings.css\"></link>");
	//JS descrition for support AJAX
	out2.println("<script type=\"text/javascript\" src=\"js/prototype/prototype.js\"></script>");
	out2.println("<script type=\"text/javascript\" src=\"js/bramus/jsProgressBarHandler.js\"></script>");
	out2.println("</head>");
	
	out2.println("<body onload='create()'>");
	out2.println("<script type=\"text/javascript\">");
	out2.println("var xmlhttp;");
	out2.println("var NUMOFTRANSMITTERS = 12;");
	out2.println("function request(url)");
	out2.println("{");
	
	// Fixed POST body. The real query (start, count, group) travels in the URL that request() is
	// given.
	out2.println("var params=\"user=datetime&seq=12345678\";");
	out2.println("xmlhttp=GetXmlHttpObject();");
	out2.println("if (xmlhttp!=null)");
	out2.println("{");
	out2.println("xmlhttp.open(\"POST\",url,true);");
	out2.println("xmlhttp.setRequestHeader(\"Content-type\", \"application/x-www-form-urlencoded\");");
	out2.println("xmlhttp.setRequestHeader(\"Content-length\", params.length);");
	out2.println("xmlhttp.setRequestHeader(\"Connection\", \"close\");");
	out2.println("xmlhttp.onreadystatechange=stateChanged;");
	out2.println("xmlhttp.send(params);");
	out2.println("}");
	out2.println("else");
	out2.println("{");
	out2.println("alert(\"Your browser does not support XMLHTTP.\");");
	out2.println("}");
	out2.println("}");
	//For all browsers
	out2.println("function GetXmlHttpObject()");
	out2.println("{");
	// Stores the new object in the global xmlhttp that stateChanged reads, and returns null when
	// the browser offers neither API, which request() reports with an alert.
	out2.println("xmlhttp=null;");
	out2.println("if (window.XMLHttpRequest)");
	out2.println("{");
	out2.println("xmlhttp=new XMLHttpRequest();");
	out2.println("}");
	out2.println("else if (window.ActiveXObject)");
	out2.println("{");
	//for old versions of IE
	out2.println("xmlhttp=new ActiveXObject(\"Microsoft.XMLHTTP\");");
	out2.println("}");
	out2.println("return xmlhttp;");
	out2.println("}");
	// Check the request status
	out2.println("function stateChanged() {");
	// Once the request completes successfully...
	out2.println("if (xmlhttp.readyState==4) {");
	//check the error status
	out2.println("if(xmlhttp.status==200)\t{");
	//hide the err msg board and show the dashboard
	out2.println("document.getElementById(\"msgboard\").style.display=\"none\";");
	// On any 200 reply the dashboard is shown first. The no-device and full-page branches further
	// down can hide it again in the same pass.
	out2.println("document.getElementById(\"dashboard\").style.display=\"inline-block\";");
	
	// Get the HTTP Response Text (can be used for HTMl or JavaScript or JSon)
	out2.println("var response = xmlhttp.responseText;");
	//split the response into lines
	out2.println("var res=response.split(\"\\n\");");
	//Initial some variables
	out2.println("var tx_cnt=0,err=0;");
	//battery voltage threshold
	out2.println("var BattThreshold=1.0;");
	//Initial value for unit_label
	out2.println("var unit_label=\"\";//");
	//Iterate for each line
	out2.println("for (i=0;i<res.length;i++) {");
	//extract unit info between "label=" and "rlabel1"
	out2.println("var index0=res[i].indexOf(\"label=\")+6;//");
	out2.println("var index1=res[i].indexOf(\"rlabel1\");//");
	out2.println("unit_label=res[i].substring(index0,index1-1);//");
	//devide a line with ',' , which seperates items, together with device sn
	out2.println("var field = res[i].split(\",\");");
	
	//a transmitter line has at least 10 fields
	out2.println("if(field.length>=10 && tx_cnt<NUMOFTRANSMITTERS) {//otherwise it is some unrelated info/page");
	
	//iterate for each transmitter
	out2.println("for(var j=0;j<field.length;j++) {");
	//devide ',' to label and value for each item
	out2.println("var getStr = field[j].split(\"=\");");
	
	//update getStr[0]+tx_cnt value
	out2.println("if(getStr.length >=1 ) {");
	// Rejoins everything after the first '=' with spaces, so "rd1=23.5" gives "23.5" and "a=b=c"
	// gives "b c". A field with no '=' yields an empty value.
	out2.println("var value = \"\";");
	out2.println("for(var k=1;k<getStr.length;k++)");
	out2.println("value += getStr[k]+\" \";");
	out2.println("value = value.substring(0,value.length-1);");

	// The label uses unit_label rather than value, because splitting on commas would cut a label
	// that contains one.
	out2.println("if(getStr[0]==\"label\") ");
	out2.println("document.getElementById(getStr[0]+tx_cnt).innerHTML = unit_label;");		
	// These keys are copied as they are into the element whose id is the key plus the slot index.
	// For example, "rd2" on the third card writes to "rd22".
	out2.println("else if(getStr[0]==\"ip\"");
	out2.println("||getStr[0]==\"rlabel1\"||getStr[0]==\"rd1\"");
	out2.println("||getStr[0]==\"rlabel2\"||getStr[0]==\"rd2\"");
	out2.println("||getStr[0]==\"rlabel3\"||getStr[0]==\"rd3\"");
	out2.println("||getStr[0]==\"rlabel4\"||getStr[0]==\"rd4\"");
	out2.println("||getStr[0]==\"lastupdate\") {");
	out2.println("document.getElementById(getStr[0]+tx_cnt).innerHTML = value;");
	out2.println("}");
	out2.println("else if(getStr[0]==\"mac\") {");
	// The displayed MAC drops the first nine characters of value. The link splits value on ':' and
	// joins the first six pieces without colons into servlet2's MAC parameter.
	out2.println("document.getElementById(getStr[0]+tx_cnt).innerHTML = value.substring(9);");	//skip 'MAC address="
	out2.println("var macNoColon=value.split(\":\");");
	out2.println("document.getElementById('hyperName'+tx_cnt).href = \"servlet2?MAC=\"+macNoColon[0]+macNoColon[1]+macNoColon[2]+macNoColon[3]+macNoColon[4]+macNoColon[5];");
	out2.println("}");
	// charAt(5) takes the row digit from the key ("runit3" gives '3'), so that row's label,
	// reading and unit are recoloured together. The reading text checked for Open, Disabled, Cal
	// or Lost is whatever rdN holds at that moment, so it reflects this reply only if rdN came
	// earlier in the line.
	out2.println("else if((getStr[0]==\"runit1\"||getStr[0]==\"runit2\"||getStr[0]==\"runit3\"||getStr[0]==\"runit4\")){");
	//update label color in black if the unit has no unit data
	out2.println("document.getElementById(getStr[0]+tx_cnt).innerHTML = value;");
	out2.println("var clr=\"black\";");
	out2.println("if(value==\"C\"||value==\"F\") {");
	//update label color in brown if the unit is °C or °F
	out2.println("clr = \"rgb(138,66,0)\";");
	out2.println("}");
	out2.println("else if(value==\"%\") {");
	//update label color in blue if the unit is %
	out2.println("clr = \"rgb(0,0,204)\";");
	out2.println("}");
	out2.println("else if(value==\"hPa\"||value==\"inHg\"||value==\"mmHg\") {");
	//update label color in green if the unit is pressure
	out2.println("clr = \"rgb(0,128,0)\";");
	out2.println("}");
	out2.println("else {");
	//update label color in gray if the unit is not one of above
	out2.println("clr = \"rgb(96,96,96)\";");
	out2.println("}");
	//set what label color to use
	out2.println("var index=getStr[0].charAt(5);");
	//update label color
	out2.println("document.getElementById(\"rlabel\"+index+tx_cnt).style.color = clr;");
	//check error for reading itself (Open/Disabled/Cal/Lost -> red)
	out2.println("var rdclr = clr;");
	out2.println("var rd = document.getElementById(\"rd\"+index+tx_cnt).innerHTML;");
	out2.println("if(rd==\"Open\"||rd==\"Disabled\"||rd==\"Cal\"||rd==\"Lost\")");
	out2.println("rdclr = \"rgb(255,0,0)\";");
	//update reading value color
	out2.println("document.getElementById(\"rd\"+index+tx_cnt).style.color = rdclr;");
	out2.println("document.getElementById(\"runit\"+index+tx_cnt).style.color = clr;");
	out2.println("}");
	out2.println("else if(getStr[0]==\"signal\") {");
	//change receive signal value to 'Excellent', 'Good', 'Fair' or 'Poor'
	out2.println("var msg=\"\";");
	out2.println("var clr=\"black\";");
	// value is a string that JavaScript converts for the comparison. Each threshold is strict: 80
	// gives Excellent, 60 Good, 30 Fair, and exactly 25 gives Poor in red. The raw value also
	// feeds the signal bar's percentage.
	out2.println("if(value>75)");
	out2.println("msg=\"Excellent\";");
	out2.println("else if(value>50)");
	out2.println("msg=\"Good\";");
	out2.println("else if(value>25)");
	out2.println("msg=\"Fair\";");
	out2.println("else {");
	out2.println("msg=\"Poor\";");
	out2.println("clr=\"red\";");
	out2.println("}");
	out2.println("document.getElementById(getStr[0]+tx_cnt).innerHTML = msg;");
	out2.println("document.getElementById(getStr[0]+tx_cnt).style.color = clr;");
	//update progress bar
	out2.println("signalbararray[tx_cnt].setPercentage(value);");
	out2.println("}");
	out2.println("else if(getStr[0]==\"battType\") {");
	//change battery voltage threshold based on battery type. 1.2v for recharge battery, 1.0V for normal battery
	out2.println("if(value==1)");
	out2.println("BattThreshold=1.2;");
	out2.println("else");
	out2.println("BattThreshold=1.0;");
	out2.println("}");
	out2.println("else if(getStr[0]==\"batt\") {");
	//change battery value to 'Good' or 'LOW BATT'
	out2.println("var msg=\"\";");
	out2.println("var clr=\"black\";");
	// Good needs the voltage to be at least 0.01 above the threshold. With threshold 1.0, a value
	// of 1.01 is Good and 1.005 is LOW BATT.
	out2.println("if((value-BattThreshold)>=0.01)");
	out2.println("msg=\"Good\";");
	out2.println("else {");
	out2.println("msg=\"LOW BATT\";");
	out2.println("clr=\"red\";");
	out2.println("}");
	out2.println("document.getElementById(getStr[0]+tx_cnt).innerHTML = msg;");
	out2.println("document.getElementById(getStr[0]+tx_cnt).style.color = clr;");
	//update progress bar
	out2.println("value=(value-0.6)*100;// /(1.6-0.6)=/1;");
	out2.println("if(BattThreshold==1.2)//(1.6-0.8)=/1");
	out2.println("value=value-20;");
	out2.println("if(value<0)");
	out2.println("value=0;");
	out2.println("battbararray[tx_cnt].setPercentage(parseInt(value));");
	out2.println("}");
	out2.println("else if(getStr[0]==\"errMsg1\") {");

	// 'Lost' shows the card's Lost box, hides both bars and greys the battery and signal text. Any
	// other value undoes the box and the bars, but leaves the grey colour to the next batt or
	// signal field.
	out2.println("if(value=='Lost') {");
	//set the err msg board to show for the ascii content, and set the battbar and signal bar no show
	out2.println("document.getElementById(getStr[0]+tx_cnt).style.display = \"block\";");
	out2.println("document.getElementById(\"signalbar\"+tx_cnt).style.display = \"none\";");
	out2.println("document.getElementById(\"battbar\"+tx_cnt).style.display = \"none\";");
	//set the batt and signal color to no signal value gray=#7F7F7F 
	out2.println("document.getElementById(\"batt\"+tx_cnt).style.color = \"#7F7F7F\";");
	out2.println("document.getElementById(\"signal\"+tx_cnt).style.color = \"#7F7F7F\";");
	out2.println("}");
	out2.println("else {");

	//set the err msg board to show none and show the battbar&&signal bar
	out2.println("document.getElementById(getStr[0]+tx_cnt).style.display = \"none\";");
	out2.println("document.getElementById(\"signalbar\"+tx_cnt).style.display = \"inline-block\";");
	out2.println("document.getElementById(\"battbar\"+tx_cnt).style.display = \"inline-block\";");
	out2.println("}");

	out2.println("}");
	out2.println("}");
	out2.println("}");

	//set each transmitter to display mode (show the information)
	out2.println("document.getElementById(\"transmitter\"+tx_cnt).style.display=\"inline-block\";");

	out2.println("tx_cnt++;");
	out2.println("}");
	//Error handling
	out2.println("else");
	out2.println("{");
	
	//Handling partial new page or session change (user logout)
	out2.println("var getStr = field[0].split(\"=\");");
	
	//case 1. get total transmitters
	out2.println("if(getStr[0]==\"totaltransmitters\") {");
	// Next is hidden once the current page reaches the total. With start 0 and count 12, a total
	// of 12 hides it and a total of 13 shows it.
	out2.println("totaltransmitters = getStr[1];");
	out2.println("if((start+count)>=totaltransmitters)");
	out2.println("document.getElementById('next').style.display=\"none\";");
	out2.println("else");
	out2.println("document.getElementById('next').style.display=\"block\";");
	out2.println("}");
	
	//case 2. a full html page came back instead of readings
	out2.println("else if(getStr[0].indexOf(\"<!DOCTYPE\") === 0)");
	out2.println("{");
	out2.println("document.getElementById(\"boardmsg\").innerHTML=\"Please refresh\";");
	out2.println("document.getElementById(\"msgboard\").style.display=\"block\";");
	out2.println("document.getElementById(\"dashboard\").style.display=\"none\";");
	out2.println("err=1;");
	out2.println("}");
	out2.println("}");
	out2.println("}");
	//end of for (i=0;i<res.length;i++)
	//set all not used transimitters display none
	out2.println("for(var j=tx_cnt;j<NUMOFTRANSMITTERS;j++)");
	out2.println("{");
	out2.println("document.getElementById(\"transmitter\"+j).style.display=\"none\";");
	out2.println("}");
	//reset coupon size if needed
	//show the err board message if no device detected and result does not respond to redraw error
	out2.println("//reset coupon size if needed");
	//no transmitters connected
	out2.println("if(tx_cnt==0&&err==0) {");
	out2.println("document.getElementById(\"boardmsg\").innerHTML=\"No device detected\";");
	out2.println("document.getElementById(\"msgboard\").style.display=\"block\";");
	out2.println("document.getElementById(\"dashboard\").style.display=\"none\";");
	out2.println("}");
	// With two or fewer cards, every matching class switches to its 'Big' variant, and more cards
	// switch it back. Each swap leaves no element with the old name, so repeating it on every poll
	// changes nothing further.
	out2.println("if(tx_cnt<=2) {");
	out2.println("var divs = new Array('transmitterDiv','row1','label','rlabel','reading','unit','rowType3','statusLabel','errMsg1');");
	out2.println("for(var i=0;i<divs.length;i++)");
	out2.println("{");
	out2.println("replaceClass(divs[i],divs[i]+'Big');");
	out2.println("}");
	out2.println("}");
	out2.println("else {");
	out2.println("var divs = new Array('transmitterDiv','row1','label','rlabel','reading','unit','rowType3','statusLabel','errMsg1');");
	out2.println("for(var i=0;i<divs.length;i++)");
	out2.println("{");
	out2.println("replaceClass(divs[i]+'Big',divs[i]);");
	out2.println("}");
	out2.println("}");
	out2.println("}");
	out2.println("else");
	out2.println("{");
	// Any status other than 200 hides the dashboard and shows "No response".
	out2.println("document.getElementById(\"boardmsg\").innerHTML=\"No response\";");
	out2.println("document.getElementById(\"msgboard\").style.display=\"block\";");
	out2.println("document.getElementById(\"dashboard\").style.display=\"none\";");
	out2.println("}");

	//And browser cannot recieve a valid response
	out2.println("}");
	out2.println("}");
	
	//change class name dynamically
	out2.println("function replaceClass(oldclassname,newclassname) {");
	// Matches className exactly, so an element carrying several classes is never renamed.
	out2.println("node = document.getElementsByTagName(\"body\")[0];");
	//browsers will search elements properly depitite of it is child child above it.
	out2.println("var els = node.getElementsByTagName(\"*\");");
	out2.println("for(var i=0,j=els.length; i<j; i++)");
	out2.println("{");
	out2.println("if(els[i].className==oldclassname)");
	out2.println("els[i].className=newclassname;");
	out2.println("}");
	out2.println("return;");
	out2.println("}");

	// Runs on body load, after the dashboard script has written every signalbarN and battbarN
	// span. It attaches one signal bar and one battery bar per slot, which stateChanged later
	// updates by slot index.
	out2.println("function create() {");

	out2.println("var signalbar;");
	out2.println("var battbar;");
	out2.println("for(var i=0;i<NUMOFTRANSMITTERS;i++) {");
	out2.println("signalbar = \"signalbar\"+i;");
	out2.println("signalbararray[i] = new JS_BRAMUS.jsProgressBar(");
	out2.println("$(signalbar),");
	out2.println("0,");
	out2.println("{");
	out2.println("showText\t: false,");
	out2.println("animate\t\t: false,");
	out2.println("width\t\t: 80,");
	out2.println("height\t\t: 8,");
	out2.println("boxImage\t: 'images/bramus/custom1_box.gif',");
	out2.println("barImage\t: ");
	out2.println("'images/bramus/custom2_bar.png'");
	out2.println("}");
	out2.println(");");
	out2.println("battbar = \"battbar\"+i;");
	out2.println("battbararray[i] = new JS_BRAMUS.jsProgressBar(");
	out2.println("$(battbar),");
	out2.println("0,");
	out2.println("{");
	out2.println("showText\t: false,");
	out2.println("animate\t\t: false,");
	out2.println("width\t\t: 80,");
	out2.println("height\t\t: 8,");
	out2.println("boxImage\t: 'images/bramus/custom1_box.gif',");
	out2.println("barImage\t: Array(");
	out2.println("'images/bramus/custom5_bar.png',");
	out2.println("'images/bramus/custom5_bar.png',");
	out2.println("'images/bramus/custom2_bar.png',");
	out2.println("'images/bramus/custom2_bar.png',");
	out2.println("'images/bramus/custom2_bar.png'");
	out2.println(")");
	out2.println("}");
	out2.println(");");
	out2.println("}");
	
	out2.println("}");
	
	// Paging state shared by the handlers and stateChanged: start is the first transmitter offset,
	// count the page size, and totaltransmitters comes from the server's totaltransmitters line.
	out2.println("var start=0;");
	out2.println("var count=12;");
	out2.println("var group='0';");
	out2.println("var totaltransmitters=0;");
	
	// Advances one page, clamped to total minus 1. With total 20, start goes 0 to 12; with total
	// 10, 12 becomes 9. The poll is restarted with an immediate request and a new interval,
	// because the request strings are built when they are scheduled and must carry the new start.
	out2.println("function nextHandler()");
	out2.println("{");
	out2.println("start+=count;");
	out2.println("if(start>=totaltransmitters)");
	out2.println("start=totaltransmitters-1;");
	out2.println("if(start<=0)");
	out2.println("document.getElementById('prev').style.display=\"none\";");
	out2.println("else");
	out2.println("document.getElementById('prev').style.display=\"block\";");
	out2.println("clearInterval(intervalid);");
	out2.println("setTimeout(\"request('readingsRsp?start=\"+start+\"&count=\"+count+\"&group=\"+group+\"')\",0);");
	out2.println("intervalid=setInterval(\"request('readingsRsp?start=\"+start+\"&count=\"+count+\"&group=\"+group+\"')\",2000);");
	out2.println("}");
	
	// Steps back one page without going below 0. For example, 12 becomes 0, which hides Prev.
	out2.println("function prevHandler()");
	out2.println("{");
	out2.println("start-=count;");
	out2.println("if(start<0)");
	out2.println("start=0;");
	out2.println("clearInterval(intervalid);");
	out2.println("setTimeout(\"request('readingsRsp?start=\"+start+\"&count=\"+count+\"&group=\"+group+\"')\",0);");
	out2.println("intervalid=setInterval(\"request('readingsRsp?start=\"+start+\"&count=\"+count+\"&group=\"+group+\"')\",2000);");
	out2.println("if(start<=0)");
	out2.println("document.getElementById('prev').style.display=\"none\";");
	out2.println("else");
	out2.println("document.getElementById('prev').style.display=\"block\";");
	out2.println("}");
	
	// Reloads the page with the chosen group, so doGet stores it in the session and paging starts
	// again at 0.
	out2.println("function gotoGroup() {var list = document.getElementById('selectgroup');window.location.href='reading_html?group='+list.options[list.selectedIndex].value}");
	
	
	out2.println("function FormSubmit()");
	out2.println("{");
	out2.println("this.submit();");
	out2.println("}");
	out2.println("</script>");
	
	out2.println("<div id=\"wrap\">");
	out2.println("<div id=\"tabs\">");
	out2.println("<ul>");
	out2.println("<li id=\"current\"><a href=\"reading_html\"><span>Readings</span></a></li>");
	out2.println("<li><a href=\"flashChartConf\"><span>Chart</span></a></li>");
	out2.println("<li><a href=\"servlet2\"><span>Setup</span></a></li>");
	out2.println("<li><a href=\"retrieveSet\"><span>Data</span></a></li>");
	out2.println("</ul>");
	out2.println("</div>");
	out2.println("<div id='header'> &#160; </div>");

	out2.println("<div style='text-align:left;margin:5px'>");
	out2.println("<div style='height:20px;float:right'><span style='font-weight:bold;'>Group <select name=\"selectgroup\" id=\"selectgroup\" onchange='gotoGroup()' >");
	out2.println("<option value=\"0\">None</option>");
	out2.println("<option value=\"A\">A</option>");
	out2.println("<option value=\"B\">B</option>");
	out2.println("<option value=\"C\">C</option>");
	out2.println("<option value=\"D\">D</option>");
	out2.println("<option value=\"E\">E</option>");
	out2.println("<option value=\"F\">F</option>");
	out2.println("<option value=\"G\">G</option>");
	out2.println("<option value=\"H\">H</option>");
	out2.println("<option value=\"I\">I</option>");
	out2.println("<option value=\"J\">J</option>");
	out2.println("<option value=\"K\">K</option>");
	out2.println("<option value=\"L\">L</option>");
	out2.println("<option value=\"M\">M</option>");
	out2.println("<option value=\"N\">N</option>");
	out2.println("<option value=\"O\">O</option>");
	out2.println("<option value=\"P\">P</option>");
	out2.println("<option value=\"Q\">Q</option>");
	out2.println("<option value=\"R\">R</option>");
	out2.println("<option value=\"S\">S</option>");
	out2.println("<option value=\"T\">T</option>");
	out2.println("<option value=\"U\">U</option>");
	out2.println("<option value=\"V\">V</option>");
	out2.println("<option value=\"W\">W</option>");
	out2.println("<option value=\"X\">X</option>");
	out2.println("<option value=\"Y\">Y</option>");
	out2.println("<option value=\"Z\">Z</option>");
	out2.println("</select></span>");
	out2.println("</div></div>");

	// Only the first character counts. "C" gives 67-65+1 = 3, so option C is selected, and "CD"
	// also selects C.
	int i = 0;
	if(!group.equals("0"))
		i=group.charAt(0)-65+1;
	// group is only used as a URL parameter, in the script strings that setInterval and setTimeout
	// run, so encode it before embedding it in the script
	String safeGroup = URLEncoder.encode(group, "UTF-8");
	// Runs before the dashboard script, so the first polling interval already uses this group.
	// Encoding turns a quote into %27 and a space into '+', so the value cannot end the JavaScript
	// string literal.
	out2.println("<script type='text/javascript'>document.getElementById('selectgroup').selectedIndex="+i+";group='"+safeGroup+"'</script>");

	// "Loading ..." stays visible until the first 200 reply hides it.
	out2.println("<div style=\"display:inline-block;height:100px;text-align:center;font-weight:bold;\" name=\"msgboard\" id=\"msgboard\">");
	out2.println("<span name=\"boardmsg\" id=\"boardmsg\">Loading ...</span>");
	out2.println("</div>");

	out2.println("<div class=\"displayAreaDiv\" name=\"dashboard\" id=\"dashboard\">");
	out2.println("<script type=\"text/javascript\">");

	// Declared here and filled by create() on load, one progress bar per card slot.
	out2.println("var signalbararray = new Array();");
	out2.println("var battbararray = new Array();");
	
	// Writes twelve cards, four to a row: i%4==0 opens a div and i%4==3 closes it, giving rows
	// 0-3, 4-7 and 8-11. Every id is a field name plus the slot index, which is the scheme
	// stateChanged uses to look elements up.
	out2.println("for(var i=0;i<NUMOFTRANSMITTERS;i++)");
	out2.println("{");
	out2.println("if(i%4==0)");
	out2.println("document.write(\"<div>\");");
	out2.println("document.write(");
	out2.println("\"<span class='transmitterDiv' id='transmitter\"+i+\"' name='transmitter\"+i+\"'>\"+");
	out2.println("\"<div class='row1'>\"+");
	out2.println("\"<span class='ipaddress' id='ip\"+i+\"' name='ip\"+i+\"'></span><span id='mac\"+i+\"' name='mac\"+i+\"'></span>\"+");
	out2.println("\"</div>\"+");
	out2.println("\"<div class='rowType1'>\"+");
	out2.println("\"<a class='hypername' id='hyperName\"+i+\"' name='hyperName\"+i+\"' href=''><span class='label' id='label\"+i+\"' name='label\"+i+\"'></span></a>\"+");
	out2.println("\"</div>\"+");
	//Add four row
	out2.println("\"<div class='rowType2'>\"+");
	out2.println("\"<span class='rlabel' id='rlabel1\"+i+\"' name='rlabel1\"+i+\"'></span><span class='reading' id='rd1\"+i+\"' name='rd1\"+i+\"'></span><span class='unit' id='runit1\"+i+\"' name='runit1\"+i+\"'></span>\"+");
	out2.println("\"</div>\"+");
	out2.println("\"<div class='rowType2'>\"+");
	out2.println("\"<span class='rlabel' id='rlabel2\"+i+\"' name='rlabel2\"+i+\"'></span><span class='reading' id='rd2\"+i+\"' name='rd2\"+i+\"'></span><span class='unit' id='runit2\"+i+\"' name='runit2\"+i+\"'></span>\"+");
	out2.println("\"</div>\"+");
	out2.println("\"<div class='rowType2'>\"+");
	out2.println("\"<span class='rlabel' id='rlabel3\"+i+\"' name='rlabel3\"+i+\"'></span><span class='reading' id='rd3\"+i+\"' name='rd3\"+i+\"'></span><span class='unit' id='runit3\"+i+\"' name='runit3\"+i+\"'></span>\"+");
	out2.println("\"</div>\"+");
	out2.println("\"<div class='rowType2'>\"+");
	out2.println("\"<span class='rlabel' id='rlabel4\"+i+\"' name='rlabel4\"+i+\"'></span><span class='reading' id='rd4\"+i+\"' name='rd4\"+i+\"'></span><span class='unit' id='runit4\"+i+\"' name='runit4\"+i+\"'></span>\"+");
	out2.println("\"</div>\"+");
	//add a line to show signal and battery separately
	out2.println("\"<div class='rowType3'>\"+");
	out2.println("\"<span class='status' id='signal\"+i+\"' name='signal\"+i+\"'></span><span class='statusLabel'>Signal </span><span id='signalbar\"+i+\"' name='signalbar\"+i+\"'></span>\"+");
	out2.println("\"</div>\"+");
	out2.println("\"<div class='rowType3'>\"+");
	out2.println("\"<span class='status' id='batt\"+i+\"' name='batt\"+i+\"'></span><span class='statusLabel'>Battery </span><span id='battbar\"+i+\"' name='battbar\"+i+\"'></span>\"+");
	out2.println("\"</div>\"+");
	out2.println("\"<div class='row1'>\"+");
	out2.println("\"<span class='lastupdate' id='lastupdate\"+i+\"' name='lastupdate\"+i+\"'></span><span>Updated</span>\"+");		
	out2.println("\"</div>\"+");
	//if device is lost
	out2.println("\"<div class='errMsg1' id='errMsg1\"+i+\"' name='errMsg1\"+i+\"'> Lost </div>\"+");
	
	out2.println("\"</span>\"");
	out2.println(");");
	out2.println("if(i%4==3)");
	out2.println("document.write(\"</div>\");");
	out2.println("}");
	//Init set all transmitters display:none
	out2.println("for(var j=0;j<NUMOFTRANSMITTERS;j++)");
	out2.println("{");
	out2.println("document.getElementById(\"transmitter\"+j).style.display=\"none\";");
	out2.println("}");

	// The first request fires only after 2000 ms, and the URL string is fixed here with start 0
	// until a paging handler replaces the interval.
	out2.println("var intervalid=setInterval(\"request('readingsRsp?start=\"+start+\"&count=\"+count+\"&group=\"+group+\"')\",2000);");
	
	out2.println("</script>");

	out2.println("<div style='text-align: left;'>");
	// Both links start hidden. The server's total controls Next, and the paging handlers control
	// Prev.
	out2.println("<span style='margin-left:50px;display:inline-block;width:50px'><a style='display:none' id='prev' name='prev' href=\"#\" onClick='prevHandler();return false;'>Prev</a></span>");
	out2.println("<span style='margin-right:50px;float:right'><a style='display:none' id='next' name='next' href=\"#\" onClick='nextHandler();return false;'>Next</a></span>");
	out2.println("</div>");
	//coupon area end
	out2.println("</div>");

	out2.println("</div>");
	out2.println("</body>");
	out2.println("</html>");
	return 0;
	
	
	}
	

	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	 boolean loggedIn = false;
	 // Any exception from the login check counts as not logged in.
	 try{
		 loggedIn = loginUtils.checkLogin(request ,5);
		}
		catch(Exception ex){};
	 if( ! loggedIn)
	 {
	  // The request is handed to "login" and no dashboard is written.
	  request.getRequestDispatcher("login").forward(request,response);
	  return;
	 }
	 
		try
		{
			// A failure here is ignored, and platform and htmlPath keep whatever an earlier
			// request left in them.
			checkPlatform();	
		}
		catch(Exception ex){;}
		
		HttpSession session = request.getSession(true); 
		// Precedence is request parameter, then session, then "0". Saving the result lets later
		// visits without a parameter reuse it.
		String group = request.getParameter("group");
		if(group==null||group.equals(""))
			group=(String)session.getAttribute("group");
		if(group==null||group.equals(""))
			group="0";
		session.setAttribute("group",group);
		
		
		writeToHtml(response,group);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	}
	
	/**
	 * The Windows path is tried first. On a Unix file system its backslashes are ordinary filename
	 * characters, so it normally does not exist there and the Linux path is tried next. If neither
	 * file exists, the platform defaults to WIN_PLATFORM.
	 */
	private static void checkPlatform() throws Exception
	 {
	 
		 File file = new File(WIN_TESTFILE);
		 if(file.exists()){
		  platform = WIN_PLATFORM;
		  }
		 else{
		  file = new File(LINUX_TESTFILE);
		  if(file.exists()){
		   platform = LINUX_PLATFORM;
		   }
		  else
		   platform = WIN_PLATFORM;
		  }
		 
		 if(platform == WIN_PLATFORM){
		  htmlPath = "webapps\\examples\\";
		  }
		 else{
		  htmlPath = "webapps/examples/";
		  }
	 }
}
