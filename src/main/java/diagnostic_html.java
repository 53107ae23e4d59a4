/*
 * Builds the Diagnostic page as one HTML response and ships it with a script that keeps a
 * transmitter status table current in the browser. doGet rejects users who are not signed in by
 * forwarding to login. It then sets the shared static platform fields from the file system,
 * resolves the group from the request or session and hands it to writeToHtml. In the browser, each
 * DiagServlet reply is cut into lines. The script adds, fills or removes rows so the table count
 * matches the reply, and the group selector reloads this servlet with a new group.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Serves the Diagnostic setup page for logged-in users. The page polls "DiagServlet" every two
 * seconds and builds one table row per transmitter from the reply.
 */
public class diagnostic_html extends HttpServlet {
    /**
     * Relative path resolved against the process working directory; checkPlatform takes its
     * presence as a Linux layout only when the backslash path is absent.
     */
    private static final String LINUX_TESTFILE = "webapps/examples/index.htm";
    /**
     * Checked first by checkPlatform, so if both test files resolve, Windows wins.
     */
    private static final String WIN_TESTFILE = "webapps\\examples\\index.htm";
    /**
     * Static, so one value is shared by every instance and request, and each successful
     * checkPlatform call in doGet rewrites it.
     */
    static int platform;
    private static final int LINUX_PLATFORM = 1;
    private static final int WIN_PLATFORM = 0;
    private static final int NUMOFREADINGS =6;
    /**
     * Directory prefix chosen by checkPlatform to match platform; also static and rewritten on
     * each request.
     */
    private static String htmlPath;
    /**
     * Writes the whole page in one pass and always returns 0. group must be non-empty: "0" means
     * no group, otherwise its first character picks the selector option. Markup order matters
     * because the inline script that sets the selector runs as soon as it is parsed, so the select
     * element has to be written before it.
     */
    private int writeToHtml(HttpServletResponse response, String group) throws ServletException, IOException {
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
        out.println("<html>");
        out.println("<head>");
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\" />");
        out.println("<title>Diagnostic</title>");
        out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");
        out.println("<script type=\"text/javascript\" src=\"js/prototype/prototype.js\"></script>");
        out.println("<script type=\"text/javascript\" src=\"js/bramus/jsProgressBarHandler.js\"></script>");
        out.println("<style>");
        out.println("td{font-size:0.8em;font-weight:bold;padding:1%;text-align:left;width:10%}");
        out.println("a.hypername");
        out.println("{");
        out.println("color: black;");
        out.println("text-decoration: none;");
        out.println("}");
        out.println("a.hypername:hover");
        out.println("{");
        out.println("color: black;");
        out.println("text-decoration: underline;");
        out.println("}");
        out.println("a.hypername:visited");
        out.println("{");
        out.println("color: black;");
        out.println("}");
        out.println("</style>");
        out.println("</head>");
        out.println("<body>");
        out.println("<div id=\"wrap\">");
        //Tabs
        out.println("<div id=\"tabs\">");
        out.println("<ul>");
        out.println("<li><a href=\"reading_html\"><span>Readings</span></a></li>");
        out.println("<li><a href=\"flashChartConf\"><span>Chart</span></a></li>");
        out.println("<li id=\"current\"><a href=\"servlet2\"><span>Setup</span></a></li>");
        out.println("<li><a href=\"retrieveSet\"><span>Data</span></a></li>");
        out.println("</ul>");
        out.println("</div>");
        //Header
        out.println("<div id='header'> &#160; </div>");
        //Sidemenu
        out.println("<div id=\"sidebar\">");
        out.println("<ul>");
        out.println("<li><a href=\"servlet2\">TX Configuration</a></li>");
        out.println("<li><a href=\"commandConf\"> VC Configuration </a></li>");
        out.println("<li><a href=\"management\"> Management </a></li>");
        out.println("<li><a href=\"security\"> Security </a></li>");
        // Inline bold black styling marks Diagnostic as the active sidebar entry.
        out.println("<li style=\"font-weight: bold\"><a style=\"color: #000000\" href=\"diagnostic_html\"> Diagnostic </a></li>");
        out.println("<li><a href=\"login?logout=1\"> Logout </a></li>");
        out.println("</ul>");
        out.println("</div>");
        //Main
        out.println("<div id=\"main\">");
        out.println("<script type=\"text/javascript\">");
        // Default for the page-level group variable; the script written after the selector
        // replaces it with the request's group before polling starts.
        out.println("var group=\"0\";");
        // Changing the selector reloads this servlet with the chosen value as the group parameter,
        // and doGet then stores it in the session.
        out.println("function gotoGroup() {var list = document.getElementById('selectgroup');window.location.href='diagnostic_html?group='+list.options[list.selectedIndex].value}");
        out.println("</script>");
        out.println("<div style='text-align:left;margin:5px'>");
        out.println("<div style='height:20px;float:right'><span style='font-weight:bold;'>Group <select name=\"selectgroup\" id=\"selectgroup\" onchange='gotoGroup()' >");
        // Option order matters: None is index 0 and A to Z follow at 1 to 26, which is the index
        // computed from group below.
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
        // Example: group "C" gives 'C' minus 'A' plus 1 = 3, selecting the fourth option (None, A,
        // B, C); group "0" leaves index 0. Only the first character is read, so "CD" also selects
        // C.
        int selectedIndex = 0;
        if(!group.equals("0"))
            selectedIndex = group.charAt(0)-'A'+1;
        //group is only used as a URL parameter, so encode it before embedding it in the script
        String safeGroup = URLEncoder.encode(group, "UTF-8");
        // Sets the selector and overwrites the page's group variable in one script; the encoded
        // value is what the poller later appends to the DiagServlet URL.
        out.println("<script type='text/javascript'>document.getElementById('selectgroup').selectedIndex="+selectedIndex+";group='"+safeGroup+"'</script>");

        // Shown in place of the table while loading and whenever a reply is an HTML page, holds no
        // transmitters or has a non-200 status.
        out.println("<div style=\"display:inline-block;height:100px;text-align:center;font-weight:bold;\" name=\"msgboard\" id=\"msgboard\">");
        out.println("<span name=\"boardmsg\" id=\"boardmsg\">Loading ...</span>");
        out.println("</div>");
        // Hidden until the first successful reply; stateChanged toggles it against msgboard so
        // only one of the two is visible.
        out.println("<div style=\"display:none\" name=\"dashboard\" id=\"dashboard\">");
        // The header row has no id, so lookups by diagtbrw id never touch it.
        out.println("<table width=\"100%\" border=\"0\" name='diagtb' id='diagtb'>");
        out.println("<tr>");
        out.println("<td>Name</td>");
        out.println("<td>Latest</td>");
        out.println("<td>Power</td>");
        out.println("<td>Battery</td>");
        out.println("<td>Signal Strength</td>");
        out.println("<td>Success Rate</td>");
        out.println("<td>Update</td>");
        out.println("</tr>");
        out.println("</table>");
        out.println("</div>");
        out.println("</div>");//main content
        out.println("</div>");//wrap

        out.println("<script type=\"text/javascript\">");
        // Progress bars for the signal and success-rate columns, indexed by transmitter position
        // to line up with the row ids.
        out.println("var manualPB1 = new Array();");
        out.println("var manualPB2 = new Array();");
        // Count of rows currently built; each reply compares its new count against this to decide
        // which rows to add and which to drop.
        out.println("var NUMOFTRANSMITTER=0;");
        out.println("var everSet =0;");
        out.println("var xmlhttp;");
        // Sends a fixed form body by asynchronous POST; the global xmlhttp is replaced on every
        // call, so stateChanged reads whichever request was sent last.
        out.println("function request(url)");
        out.println("{");
        out.println("var params=\"user=datetime&seq=12345678\";");
        out.println("xmlhttp=GetXmlHttpObject();");
        out.println("if (xmlhttp!=null)");
        out.println("{");
        out.println("xmlhttp.open(\"POST\",url,true);");
        out.println("xmlhttp.setRequestHeader(\"Content-type\", \"application/x-www-form-urlencoded\");");
        out.println("xmlhttp.setRequestHeader(\"Content-length\", params.length);");
        out.println("xmlhttp.setRequestHeader(\"Connection\", \"close\");");
        out.println("xmlhttp.onreadystatechange=stateChanged;");
        out.println("xmlhttp.send(params);");
        out.println("}");
        out.println("else");
        out.println("{");
        out.println("alert(\"Your browser does not support XMLHTTP.\");");
        out.println("}");
        out.println("}");
        // Falls back to the ActiveX object when XMLHttpRequest is absent and returns null when
        // neither exists, which request turns into an alert.
        out.println("function GetXmlHttpObject()");
        out.println("{");
        out.println("xmlhttp=null;");
        out.println("if (window.XMLHttpRequest)");
        out.println("{");
        out.println("xmlhttp=new XMLHttpRequest();");
        out.println("}");
        out.println("else if (window.ActiveXObject)");
        out.println("{");
        out.println("xmlhttp=new ActiveXObject(\"Microsoft.XMLHTTP\");");
        out.println("}");
        out.println("return xmlhttp;");
        out.println("}");
        //add a row if not exist
        out.println("function createTransmitter(id)");
        out.println("{");
        // Rows are keyed one above the transmitter index (transmitter 0 lives in diagtbrw1), and
        // an existing row is left alone, so repeated calls for the same id add nothing.
        out.println("if(document.getElementById('diagtbrw'+(id+1))==null)");
        out.println("{");
        out.println("var tr=document.createElement(\"tr\");");
        // Cell ids follow a scheme read back by stateChanged: name and time plus the index, then
        // r, the index and a letter a to e for power, battery, signal, rate and update.
        out.println("tr.name='diagtbrw'+(id+1);");
        out.println("tr.id='diagtbrw'+(id+1);");
        out.println("var td=document.createElement(\"td\");");
        out.println("var anchor=document.createElement(\"a\");");
        out.println("anchor.name='name'+id;");
        out.println("anchor.id='name'+id;");
        out.println("anchor.className='hypername';");
        out.println("td.appendChild(anchor);");
        out.println("tr.appendChild(td);");
        out.println("td=document.createElement(\"td\");");
        out.println("td.name='time'+id;");
        out.println("td.id='time'+id;");
        out.println("tr.appendChild(td);");
        out.println("td=document.createElement(\"td\");");
        out.println("td.name='r'+id+'a';");
        out.println("td.id='r'+id+'a';");
        out.println("tr.appendChild(td);");
        out.println("td=document.createElement(\"td\");");
        out.println("td.name='r'+id+'b';");
        out.println("td.id='r'+id+'b';");
        out.println("tr.appendChild(td);");
        out.println("td=document.createElement(\"td\");");
        out.println("td.name='r'+id+'c';");
        out.println("td.id='r'+id+'c';");
        // The RSSI and RATE spans are the placeholders the progress bars below draw into.
        out.println("var span=document.createElement(\"span\");");
        out.println("span.name='RSSI'+id;");
        out.println("span.id='RSSI'+id;");
        out.println("td.appendChild(span);");
        out.println("tr.appendChild(td);");
        out.println("td=document.createElement(\"td\");");
        out.println("td.name='r'+id+'d';");
        out.println("td.id='r'+id+'d';");
        out.println("var span=document.createElement(\"span\");");
        out.println("span.name='RATE'+id;");
        out.println("span.id='RATE'+id;");
        out.println("td.appendChild(span);");
        out.println("tr.appendChild(td);");
        out.println("td=document.createElement(\"td\");");
        out.println("td.name='r'+id+'e';");
        out.println("td.id='r'+id+'e';");
        out.println("tr.appendChild(td);");
        out.println("document.getElementById('diagtb').appendChild(tr);");
        out.println("var RSSI = \"RSSI\"+id;");
        // Bars start at 0 percent and are built only with a new row, so each row gets one pair.
        out.println("manualPB1[id] = new JS_BRAMUS.jsProgressBar(");
        out.println("$(RSSI),");
        out.println("0,");
        out.println("{");
        out.println("showText\t: true,");
        out.println("animate\t\t: false,");
        out.println("width\t\t: 154,");
        out.println("height\t\t: 11,");
        out.println("boxImage\t: 'images/bramus/custom1_box.gif',");
        out.println("barImage\t: 'images/bramus/custom1_bar.gif'");
        out.println("}");
        out.println(");");

        out.println("var RATE = \"RATE\"+id;");
        out.println("manualPB2[id] = new JS_BRAMUS.jsProgressBar(");
        out.println("$(RATE),");
        out.println("0,");
        out.println("{");
        out.println("showText\t: true,");
        out.println("animate\t\t: false,");
        out.println("width\t\t: 154,");
        out.println("height\t\t: 11,");
        out.println("boxImage\t: 'images/bramus/custom1_box.gif',");
        out.println("barImage\t: 'images/bramus/custom1_bar.gif'");
        out.println("}");
        out.println(");");
        out.println("}");
        out.println("}");
        //delete a row
        out.println("function removeTransmitter(id)");
        out.println("{");
        // Uses the same plus-one row id as createTransmitter, and a missing row is skipped. The
        // bar objects stay in the arrays and are rebuilt with the row if that index returns.
        out.println("var curr_node=document.getElementById('diagtbrw'+(id+1));");
        out.println("if(curr_node!=null)");
        out.println("{");
        out.println("document.getElementById('diagtb').removeChild(curr_node);");
        out.println("}");
        out.println("}");
        out.println("function stateChanged()");
        out.println("{");
        // Only a finished request (readyState 4) is handled; earlier state changes fall through.
        out.println("if (xmlhttp.readyState==4)");
        out.println("{");
        out.println("if(xmlhttp.status==200)");
        out.println("{");
        // The dashboard is shown first and hidden again below if the reply is an HTML page or
        // holds no transmitters.
        out.println("document.getElementById(\"msgboard\").style.display=\"none\";");
        out.println("document.getElementById(\"dashboard\").style.display=\"inline-block\";");
        out.println("var response = xmlhttp.responseText;");
        out.println("var err=0;");
        //login failure
        out.println("if(response.indexOf(\"<!DOCTYPE\") === 0) {");
        // A reply starting with <!DOCTYPE is a full page rather than status lines, so nothing is
        // parsed and the table stays hidden until a later reply parses; err stops the no-device
        // message from replacing this one.
        out.println("document.getElementById(\"boardmsg\").innerHTML=\"Please refresh\";");
        out.println("document.getElementById(\"msgboard\").style.display=\"block\";");
        out.println("document.getElementById(\"dashboard\").style.display=\"none\";");
        out.println("err=1;");
        out.println("}");
        //parse result
        out.println("else {");
        out.println("var res=response.split(\"\\n\");");
        out.println("res=res.slice(2,res.length-2);");
        out.println("var i=0;");
        //remove and add transmitters
        out.println("prev_NUMOFTRANSMITTER = NUMOFTRANSMITTER;");
        // The last kept line is not counted, so the three entries above make 2 transmitters,
        // indexes 0 and 1.
        out.println("NUMOFTRANSMITTER = res.length-1;");
        // Only indexes from the previous count upward get new rows; lower indexes reuse rows built
        // on earlier polls.
        out.println("for(i=prev_NUMOFTRANSMITTER;i<NUMOFTRANSMITTER;i++)");
        out.println("createTransmitter(i);");
        //set value
        out.println("for (i=0; i< NUMOFTRANSMITTER; i++){");
        // Each line is comma-separated; fields 2 to 7 are space-separated, and only the second
        // token, item[1], is used.
        out.println("var getStr = res[i].split(\",\");");
        // A line with fewer than the eight comma-separated fields read below leaves that row's
        // cells as they were.
        out.println("if(getStr.length >=8 ){");
        // A time of exactly "Lost" is shown in red; any other value resets it to black.
        out.println("document.getElementById(\"name\"+i).innerHTML=getStr[0];");
        out.println("document.getElementById(\"time\"+i).innerHTML=getStr[1];");
        out.println("if(getStr[1]==\"Lost\")");
        out.println("document.getElementById(\"time\"+i).style.color=\"red\";");
        out.println("else");
        out.println("document.getElementById(\"time\"+i).style.color=\"black\";");
        //ACadaptor
        out.println("var item = getStr[2].split(\" \");");
        // Example: a field "x 1" gives item[1] "1" and shows AC Adaptor; any other second token
        // shows Battery, and a field without a space clears the cell.
        out.println("if(item.length >=2)");
        out.println("{");
        out.println("if(item[1]==\"1\")");
        out.println("document.getElementById(\"r\"+i+\"a\").innerHTML=\"AC Adaptor\";");
        out.println("else");
        out.println("document.getElementById(\"r\"+i+\"a\").innerHTML=\"Battery\";");
        out.println("}");
        out.println("else");
        out.println("document.getElementById(\"r\"+i+\"a\").innerHTML=\"\";");
        out.println("item = getStr[3].split(\" \");");
        // The comparison coerces the string to a number, so "3.2" shows 3.2V in black while "0.9"
        // shows 0.9V Low Battery in red; a non-numeric or missing value also lands in the red
        // branch.
        out.println("var batteryV = item[1];");
        out.println("if(batteryV>1.0)");
        out.println("{");
        out.println("document.getElementById(\"r\"+i+\"b\").innerHTML=item[1] + \"V\";");
        out.println("document.getElementById(\"r\"+i+\"b\").style.color = \"black\";");
        out.println("}");
        out.println("else");
        out.println("{");
        out.println("document.getElementById(\"r\"+i+\"b\").innerHTML=item[1] + \"V Low Battery\";");
        out.println("document.getElementById(\"r\"+i+\"b\").style.color = \"red\";");
        out.println("}");
        out.println("item = getStr[4].split(\" \");");
        // The || turns a missing second token into an empty string so split still works. Example:
        // "x 75%" gives itemsub[0] "75", which setPercentage receives.
        out.println("var itemsub =(item[1]||\"\").split(\"%\");");
        // Progress bars are updated only for a field with a value, once the element with this id is
        // present in the page.
        out.println("if(item.length >=2&&document.getElementById('RSSI'+i+'_percentImage')!=null)");
        out.println("manualPB1[i].setPercentage(itemsub[0]);");
        // Same parsing as the signal column, feeding the second bar array for success rate.
        out.println("item = getStr[5].split(\" \");");
        out.println("itemsub =(item[1]||\"\").split(\"%\");");
        out.println("if(item.length >=2&&document.getElementById('RATE'+i+'_percentImage')!=null)");
        out.println("manualPB2[i].setPercentage(itemsub[0]);");
        out.println("item = getStr[6].split(\" \");");
        //latest
        out.println("if(item.length>=2)");
        out.println("{");
        out.println("document.getElementById(\"r\"+i+\"e\").innerHTML=item[1];");
        // A value starting with "Cont." is shown unchanged; anything else gets " sec" appended, so
        // "5" reads 5 sec.
        out.println("if(item[1].indexOf(\"Cont.\")!==0)");
        out.println("document.getElementById(\"r\"+i+\"e\").innerHTML+=\" sec\";");
        out.println("}");
        //MAC
        out.println("item = getStr[7].split(\" \");");
        out.println("if(item.length>=2)");
        out.println("{");
        // The name link opens TX Configuration for this transmitter, passing the second token as
        // the MAC parameter.
        out.println("document.getElementById(\"name\"+i).href=\"servlet2?MAC=\"+item[1];");
        out.println("}");
        out.println("}");
        out.println("}");
        // Runs after filling and removes rows from the new count up to the old one; going from 4
        // transmitters to 2 removes the rows for indexes 2 and 3.
        out.println("for(i=NUMOFTRANSMITTER;i<prev_NUMOFTRANSMITTER;i++)");
        out.println("removeTransmitter(i);");
        out.println("}");
        // Only a parsed reply with a count of exactly zero shows this; the HTML-page case has
        // already set its own message.
        out.println("if(NUMOFTRANSMITTER==0&&err==0)");
        out.println("{");
        out.println("document.getElementById(\"boardmsg\").innerHTML=\"No device detected\";");
        out.println("document.getElementById(\"msgboard\").style.display=\"block\";");
        out.println("document.getElementById(\"dashboard\").style.display=\"none\";");
        out.println("}");
        out.println("}");
        out.println("else");
        out.println("{");
        // Any completed status other than 200 hides the table but keeps its rows for the next good
        // reply.
        out.println("document.getElementById(\"boardmsg\").innerHTML=\"No response\";");
        out.println("document.getElementById(\"msgboard\").style.display=\"block\";");
        out.println("document.getElementById(\"dashboard\").style.display=\"none\";");
        out.println("}");
        out.println("}");
        out.println("}");
        //get the latest reading every 2 seconds
        out.println("setInterval(\"request('DiagServlet?group=\"+group+\"')\",2000);");
        out.println("</script>");
        out.println("</body>");
        out.println("</html>");
        return 0;
    }
    /**
     * Any exception from checkLogin counts as not signed in. A failed forward to login is ignored,
     * and in both cases the method returns without writing the page.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean loggedIn;
        try{
            loggedIn = loginUtils.checkLogin(request, 9);
        }
        catch(Exception e)
        {
            loggedIn = false;
        }
        if (!loggedIn)
        {
            try{
                RequestDispatcher rd;
                rd = request.getRequestDispatcher("login");
                rd.forward(request, response);
            }
            catch(Exception e)
            {

            }
            return;
        }

        try {
            checkPlatform();
        } catch (Exception e) {
        }

        // A session is created if absent so the chosen group can be remembered.
        HttpSession session = request.getSession(true);
        String g = request.getParameter("group");
        // Precedence is a non-empty group parameter, then a non-empty session group, then "0";
        // with no parameter and "B" in the session, g becomes "B".
        if(g==null||g.equals(""))
        {
            Object obj = session.getAttribute("group");
            if(obj==null||obj.equals(""))
                g="0";
            else
                g=(String)obj;
        }

        // Written back each time, so a group picked through the selector persists for later visits
        // that carry no parameter.
        session.setAttribute("group",g);

        writeToHtml(response,g);
    }
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }
    /**
     * Chooses platform by which test file exists relative to the working directory, checking the
     * Windows path first and defaulting to Windows when neither exists. It then sets htmlPath in
     * the matching separator style. Both results are static and shared by every request.
     */
    private static void checkPlatform() throws Exception {
        if (new File(WIN_TESTFILE).exists())
            platform = WIN_PLATFORM;
        else if(new File(LINUX_TESTFILE).exists())
            platform = LINUX_PLATFORM;
        else
            platform = WIN_PLATFORM;
        //html directory for the detected platform
        if (platform == WIN_PLATFORM)
            htmlPath = "webapps\\examples\\";
        else
            htmlPath = "webapps/examples/";

    }
}
