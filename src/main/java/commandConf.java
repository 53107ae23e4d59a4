/*
 * Serves a setup page for the coordinator's port and flag settings and saves what is submitted. On
 * GET it checks the login, finds the config directory by probing for test files, loads config.xml
 * and version.xml into fields, and writes the form. The page's script then polls overviewPostRsp
 * for the date/time and uptime. On POST it compares each submitted value with the loaded field to
 * set static change flags, rewrites config.xml in full, then sends a STOPRESTART message naming
 * the changed parts to a localhost socket and re-renders through doGet. The static flags,
 * platform, path and port are shared by every instance, including the one STOPRESTART creates.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class commandConf extends HttpServlet 
{
	//for testing the correct platform
	private static final String LINUX_TESTFILE = "webapps/examples/index.htm";
	private static final String WIN_TESTFILE = "webapps\\examples\\index.htm";
	/**
	 * Static and set only by checkPlatform, so it holds whichever platform the last probe found.
	 */
	static int platform; //tells if it is windows or linux
	private static final int LINUX_PLATFORM = 1;
	private static final int WIN_PLATFORM = 0;
	private static final int NUMOFREADINGS = 2;
	/**
	 * Directory prefix ending in a separator, to which "config.xml" is appended; it stays null
	 * until checkPlatform first runs.
	 */
	private static String allInfoFilePath;

	
	/**
	 * Port of the localhost ticket server that STOP and STOPRESTART connect to; parse overwrites
	 * it from config.xml, and because it is static that update holds for every instance.
	 */
	private static int ticketServerPort = 50001;
	
private static final int STOPSUCCESS = 0;
private static final int STOPFAILED = -1;
private static final int RESTARTSUCCESS = 0;
private static final int RESTARTFAILED = -1;
/**
 * These defaults are what the form shows and doPost compares against until parse finds a
 * config.xml that sets them.
 */
private String udpPort = "50002";
private String tcpPort = "50006";

private String localPort = "2000";
private String closeConnection = "0";
private String timeStamp = "1";
private String opcSrvr = "0";
private String readingUnit="1";	
/**
 * Change flags set by doPost and read by STOPRESTART; they stay set until STOPRESTART has read a
 * reply and clears them.
 */
private static boolean udpPortChgd = false;
private static boolean tcpPortChgd = false;
private static boolean localPortChgd = false;
private static boolean closeConnectionChgd = false;
private static boolean timeStampChgd = false;
private static boolean opcSrvrChgd = false;
private static boolean readingUnitChgd = false;

/**
 * Shown in the page's Overview box; it keeps this value when version.xml is absent or unreadable.
 */
private String vcVerNum="1.00";

String MACAddress = new String("00:03:34:00:d4:7d");

	// escapes markup characters so a value can go into XML text or an HTML attribute
	private static String escapeMarkup(String value)
	{
		// A null value returns null, which string concatenation then prints as "null".
		if (value == null)
			return null;
		// & is replaced first so that the & in entities added by the later replaces is not escaped
		// again; a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Builds the whole page from the current field values, so parse must run first for the form to
	 * reflect config.xml; it always returns 0.
	 */
	private int writeToHtml(HttpServletResponse resp) throws ServletException, IOException
	{
		PrintWriter pw = resp.getWriter();

		pw.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		pw.println("<html>");
		pw.println("<head>");
		pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
		pw.println("<title>VC Configuration</title>");
		pw.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");
		pw.println("</head>");

		pw.println("<body>");
		pw.println("<div id=\"wrap\">");

		pw.println("<div id=\"tabs\">");
		pw.println("<ul>");
		pw.println("<li ><a href=\"reading_html\"><span>Readings</span></a></li>");
		pw.println("<li><a href=\"flashChartConf\"><span>Chart</span></a></li>");
		pw.println("<li id=\"current\"><a href=\"servlet2\"><span>Setup</span></a></li>");
		pw.println("<li><a href=\"retrieveSet\"><span>Data</span></a></li>");
		pw.println("</ul>");
		pw.println("</div>");

		pw.println("<div id='header'> &#160; </div>");

		pw.println("<div id=\"sidebar\">"); 
		pw.println("<ul>");
		pw.println("<li><a href=\"servlet2\"> TX Configuration </a></li>");
		pw.println("<li style=\"font-weight: bold\"><a style=\"color: #000000\" href=\"commandConf\">VC Configuration</a></li>	");
		pw.println("<li><a href=\"management\"> Management </a></li>");
		pw.println("<li><a href=\"security\"> Security </a></li>");
		pw.println("<li><a href=\"diagnostic_html\"> Diagnostic</a></li>");
		pw.println("<li><a href=\"login?logout=1\"> Logout </a></li>");
		pw.println("</ul>");
		pw.println("</div>");

		pw.println("<form name=\"f1\" id=\"f1\" method=\"post\" action=\"commandConf\">");
		pw.println("<div id=\"main\">");
		pw.println("<fieldset>");
		pw.println("<legend>Virtual Coordinator Configuration</legend>");
		pw.println("<table width='100%'>");
		pw.println("<tr>");
		// Values go into single-quoted attributes, which is why escapeMarkup also escapes the
		// apostrophe.
		pw.println("<td>UDP Server Port" + "<td><input class='textbox' type='text' name='udpPort' " +
				   "id='udpPort' value='" + escapeMarkup(udpPort) + "' size='6' maxlength='7' /></td>" + "</td></tr>");
		pw.println("<tr>");
		pw.println("<td>TCP Server Port" + "<td><input class='textbox' type='text' name='tcpPort' " +
				   "id='tcpPort' value='" + escapeMarkup(tcpPort) + "' size='6' maxlength='7' /></td>" + "</td></tr>");
		pw.println("<tr>");
		pw.println("<td>Local Port" + "<td><input class='textbox' type='text' name='localPort' " +
				   "id='localPort' value='" + escapeMarkup(localPort) + "' size='6' maxlength='7' /></td>" + "</td></tr>");
		pw.println("<tr>");
		// A checkbox is checked only when its stored value is exactly "1"; any other string,
		// including an empty one, leaves it unchecked.
		if(closeConnection.equals("1"))
		{
			pw.println("<td>Close Connection After Data Sent" + "<td><input class='textbox' type='checkbox' " +
					   "name='closeConnection' id='closeConnection' checked=\"checked\" value='1'/></td></td></tr>");
		}
		else
		{
			pw.println("<td>Close Connection After Data Sent" + "<td><input class='textbox' type='checkbox' " +
					   "name='closeConnection' id='closeConnection' value='1'/></td></td></tr>");
		}

		pw.println("<tr>");
		if(opcSrvr.equals("1"))
		{
			pw.println("<td>OPC Server" + "<td><input class='textbox' type='checkbox' " +
					   "name='opcSrvr' id='opcSrvr' checked=\"checked\" value='1'/></td></td></tr>");
		}
		else
		{
			pw.println("<td>OPC Server" + "<td><input class='textbox' type='checkbox' " +
					   "name='opcSrvr' id='opcSrvr' value='1'/></td></td></tr>");
		}

	    pw.println("<tr>");
		if(timeStamp.equals("1"))
		{
			pw.println("<td>Time Stamp" + "<td><input class='textbox' type='checkbox' " +
					   "name='timeStamp' id='timeStamp' value='1' checked=\"checked\"/></td></td></tr>");
		}
		else
		{
			pw.println("<td>Time Stamp" + "<td><input class='textbox' type='checkbox' " +
					   "name='timeStamp' id='timeStamp' value='1'/></td></td></tr>");
		}
		
		if(readingUnit.equals("1"))
		{
			pw.println("<td>Reading Unit" + "<td><input class='textbox' type='checkbox' " +
					   "name='readingUnit' id='readingUnit' value='1' checked=\"checked\"/></td></td></tr>");
		}
		else
		{
			pw.println("<td>Reading Unit" + "<td><input class='textbox' type='checkbox' " +
					   "name='readingUnit' id='readingUnit' value='1'/></td></td></tr>");
		}
		pw.println("</table></fieldset>");


		pw.println("<fieldset>");
		pw.println("<legend>Overview</legend>");
		pw.println("<table width='100%'>");
		pw.println("<tr><td>Version</td><td>"+vcVerNum+"</td></tr>");
		pw.println("<tr><td>Date/Time</td><td><span name='lastupdate' id='lastupdate'></span></td></tr>");
		pw.println("<tr><td>Uptime</td><td><span name='uptime' id='uptime'></span></td></tr>");
		pw.println("</table></fieldset>");

		pw.println("<p>");
		pw.println("<input type=\"submit\" value=\"Save Changes\" onClick='return checkInputs()'/> <input type=\"reset\" value=\"Reset\"  />");
		pw.println("</p>");
		pw.println("</div>");
		pw.println("</form>");

// Each response line is split on commas and each field on "="; the pieces after the first "=" are
// joined with spaces, so lastupdate=a=b shows "a b". A line with fewer than two comma fields that
// starts with <!DOCTYPE marks lastupdate1 and lastupdate2 "Please refresh", and a non-200 status
// marks them "No response".
pw.println("<script type='text/javascript'>function request(url) {"+
		"var params=\"user=datetime&seq=12345678\";"+
		"xmlhttp=GetXmlHttpObject();if (xmlhttp!=null) {"+
		"xmlhttp.open(\"POST\",url,true);xmlhttp.setRequestHeader(\"Content-type\", \"application/x-www-form-urlencoded\");"+
		"xmlhttp.setRequestHeader(\"Content-length\", params.length);xmlhttp.setRequestHeader(\"Connection\", \"close\");"+
		"xmlhttp.onreadystatechange=stateChanged;xmlhttp.send(params);} else {"+
		"alert(\"Your browser does not support XMLHTTP.\");}}function GetXmlHttpObject() {"+
		"xmlhttp=null;if (window.XMLHttpRequest) {xmlhttp=new XMLHttpRequest();} else if (window.ActiveXObject) {"+
		"xmlhttp=new ActiveXObject(\"Microsoft.XMLHTTP\");}return xmlhttp;}"+

"function stateChanged() {if (xmlhttp.readyState==4) {"+
"if(xmlhttp.status==200) {"+
"var response = xmlhttp.responseText;"+
"var res=response.split(\"\\n\");"+
"for (i=0;i<res.length;i++) {"+
"var field = res[i].split(\",\");"+
"if(field.length>=2) {"+
"for(var j=0;j<field.length;j++) {"+
"var getStr = field[j].split(\"=\");"+
"if(getStr.length >=1 ) {"+
"var value = \"\";"+
"for(var k=1;k<getStr.length;k++)value += getStr[k]+\" \";value = value.substring(0,value.length-1);"+
"if(getStr[0].indexOf(\"lastupdate\") === 0 && document.getElementById(\"lastupdate\")!=null) {"+
"document.getElementById(\"lastupdate\").innerHTML = value;}"+
"if(getStr[0].indexOf(\"uptime\") === 0 && document.getElementById(\"uptime\")!=null) {"+
"document.getElementById(\"uptime\").innerHTML = value;}"+
"}"+
"}"+
"} else {"+
"if(field[0].indexOf(\"<!DOCTYPE\") === 0) {"+
"for(var i=1;i<3&&document.getElementById(\"lastupdate\"+i)!=null;i++) {"+
"document.getElementById(\"lastupdate\"+i).innerHTML=\"Please refresh\";document.getElementById(\"lastupdate\"+i).style.color=\"red\";"+
"}"+
"}"+
"}"+
"}"+
"} else {"+
"for(var i=1;i<3&&document.getElementById(\"lastupdate\"+i)!=null;i++) {"+
"document.getElementById(\"lastupdate\"+i).innerHTML=\"No response\";document.getElementById(\"lastupdate\"+i).style.color=\"red\";"+
"}"+
"}"+
"}"+
"}"+
"function checkInputs() {var ports=['udpPort','tcpPort','localPort'];"+
"for(var i=0;i<ports.length;i++) {if(isNaN(parseInt(document.getElementById(ports[i]).value))) {"+
"alert('Ports can only accept numbers');return false;}}return true;}"+
"setInterval(\"request('overviewPostRsp?device="+MACAddress+"')\",2000);"+
"</script>");

		pw.println("</div>");
		pw.println("</body>");
		pw.println("</html>");

		return 0;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException
	{
		// Any exception during the login check ends the request with nothing written.
		try {if(!loginUtils.checkLogin(req, 9)) {req.getRequestDispatcher("login").forward(req, resp); return;}} catch(Exception e) {return;}

		try {
			// Failure is ignored here because parse runs checkPlatform again and catches its own
			// errors.
			checkPlatform();
		} catch (Exception e) {
			//do nothing
		}

		try 
		{
			// Order matters: parse and getVerNum fill the fields that writeToHtml prints, and any
			// exception is swallowed, which can leave the response partly written.
			parse();
			getVerNum();
			writeToHtml(resp);
			          
		}
		catch(Exception e)
		{

		}

	}


	/**
	 * Sends "STOP;" to the ticket server and returns STOPSUCCESS only if the first reply line is
	 * exactly "OK", otherwise STOPFAILED.
	 */
	private static int STOP() throws IOException
	{
		BufferedReader sysIn = null;
		BufferedReader is = null;
		Socket echoSocket = new Socket("localhost", ticketServerPort);
		BufferedReader stdIn;
		PrintWriter os;

		int result = STOPSUCCESS;
		result = STOPFAILED;
		String response;
		try {
		stdIn = new BufferedReader(new InputStreamReader(System.in));
		os = new PrintWriter(echoSocket.getOutputStream(), true);
		is = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()));   
		String msg = String.format("STOP;");
		os.println(msg);
		// A closed connection makes readLine return null, and calling equals on it throws before
		// the socket is closed in finally.
		if ((response = is.readLine()).equals("OK"))
		{
			result = STOPSUCCESS;
		}
		else
		{
			result = STOPFAILED;
		}
		} finally { echoSocket.close(); }
		System.out.println("stop in coordinator conf"+result);
		return result;
	}

    /**
     * Builds a message from the change flags and returns 0 for an "OK" reply or -1 otherwise;
     * doPost calls it after config.xml is closed.
     */
    private static int STOPRESTART() throws IOException
	{
		BufferedReader sysIn = null;
		BufferedReader is=null;
		// The new instance is parsed only for its effect on the static ticketServerPort, read from
		// the freshly written file; its instance fields are discarded.
		commandConf cc = new commandConf();
		cc.parse();
		Socket echoSocket = new Socket("localhost", ticketServerPort);
		BufferedReader stdIn;
      	PrintWriter os;
      
		int result = STOPSUCCESS;
		result = STOPFAILED;
		String response;
		try {
		stdIn = new BufferedReader(new InputStreamReader(System.in));
       	os = new PrintWriter(echoSocket.getOutputStream(), true);
      	is = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()));
      	String msg = String.format("STOPRESTART;");
      	// For example, a changed UDP port plus a changed local port sends
      	// "STOPRESTART;UDP;COMMAND;"; with no changes it sends just "STOPRESTART;".
      	if(udpPortChgd == true)
      		msg += "UDP;";
      	if(tcpPortChgd == true)
      		msg += "TCP;";
      	// Any change to the local port or a flag is reported as a single COMMAND part.
      	if(localPortChgd == true ||closeConnectionChgd == true 
      		|| timeStampChgd == true || opcSrvrChgd == true
      		|| readingUnitChgd == true )
      		msg += "COMMAND;";
      	System.out.println(msg);
      	os.println(msg);

		if ((response = is.readLine()).equals("OK"))
		{
			result = STOPSUCCESS;
		}
		else
		{
			result = STOPFAILED;
		}
		} finally { echoSocket.close(); }
        cc=null;
        // The flags are cleared only when a reply was read without an exception, so after a
        // failure they carry over to the next save.
        localPortChgd = false;
        closeConnectionChgd = false;
        timeStampChgd = false;
        opcSrvrChgd = false;
        tcpPortChgd = false;
        udpPortChgd = false;
        readingUnitChgd = false;
		return result;
	}

	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
	IOException 
	{
		// The same login check as doGet; doPost is synchronized, so concurrent saves cannot
		// interleave their flag updates and file writes.
		try {if(!loginUtils.checkLogin(req, 9)) {req.getRequestDispatcher("login").forward(req, resp); return;}} catch(Exception e) {return;}


		try {
			checkPlatform();
			// Compared against the value held from this instance's last parse, not a fresh read of
			// the file. The three text fields must be present, because a missing one throws and
			// surfaces as the ServletException below.
			String udpPortS = req.getParameter("udpPort");
			if(udpPortS.equals(udpPort)) {}
			else {udpPortChgd = true;}
			
			String tcpPortS = req.getParameter("tcpPort");
			if(tcpPortS.equals(tcpPort)) {}
			else {tcpPortChgd = true;}
			
			String localPortS = req.getParameter("localPort");
			if(localPortS.equals(localPort)) {}
			else {localPortChgd = true;}

			// A browser submits an unchecked checkbox not at all, so null means "0". The flag is
			// set when that state differs from the stored one: unchecked with stored "1" sets it
			// true.
			String closeConnectionH = req.getParameter("closeConnection");
			if (closeConnectionH == null)
			{
				if(closeConnection.equals("0")) 
				{closeConnectionChgd = false;}
				else
				{closeConnectionChgd = true;}
			}
			else
			{
				if(closeConnection.equals("1")) 
				{closeConnectionChgd = false;}
				else
				{closeConnectionChgd = true;}
			}

			String timeStampH = req.getParameter("timeStamp");
			if (timeStampH == null)
			{
				if(timeStamp.equals("0")) 
				{timeStampChgd  = false;}
				else
				{timeStampChgd  = true;}
			}
			else
			{
				if(timeStamp.equals("1")) 
				{timeStampChgd  = false;}
				else
				{timeStampChgd  = true;}
			}
			String opcSrvrH = req.getParameter("opcSrvr");
			if (opcSrvrH == null)
			{
				if(opcSrvr.equals("0")) 
				{opcSrvrChgd  = false;}
				else
				{opcSrvrChgd  = true;}
			}
			else
			{
				if(opcSrvr.equals("1")) 
				{opcSrvrChgd  = false;}
				else
				{opcSrvrChgd  = true;}
			}
			String readingUnitH = req.getParameter("readingUnit");
			if (readingUnitH == null)
			{
				if(readingUnit.equals("0")) 
				{readingUnitChgd  = false;}
				else
				{readingUnitChgd  = true;}
			}
			else
			{
				if(readingUnit.equals("1")) 
				{readingUnitChgd  = false;}
				else
				{readingUnitChgd  = true;}
			}
			
			
			String command_line = "";
			
			// checkPlatform at the top of this try has already set allInfoFilePath, so the path
			// resolves relative to the working directory.
			String config_file_name = allInfoFilePath + "config.xml";
			File configfile = new File(config_file_name);
			// The false argument truncates the file, so each save rewrites every element rather
			// than only the changed ones.
			PrintStream out = new PrintStream(
                 new BufferedOutputStream(
                     new FileOutputStream(configfile,false))); 

			out.println("<?xml version = \"1.0\" ?>");
			out.println("<Coordinator-Configuration>");
			
			out.println("<releaseVersion>");
			out.println("1.0a");
			out.println("</releaseVersion>");
			
			out.println("<ticketServer>");
			// The current port is written back unchanged, so saving the form keeps the ticket
			// server setting.
			out.println("<ticketServerPort>"+Integer.toString(ticketServerPort)+"</ticketServerPort>");
			out.println("</ticketServer>");

			out.println("<UDPServer>");
			out.println("<UDPPort>"+escapeMarkup(udpPortS)+"</UDPPort>");
			out.println("</UDPServer>");

			out.println("<TCPServer>");
			out.println("<TCPPort>"+escapeMarkup(tcpPortS)+"</TCPPort>");
			out.println("</TCPServer>");

			out.println("<LocalServer>");
			out.println("<LocalPort>"+escapeMarkup(localPortS)+"</LocalPort>");
			out.println("</LocalServer>");

			out.println("<CloseConnectionFromServer>");
			// The file stores 1 or 0 from presence alone, whatever value the browser sent for the
			// checkbox.
			if (closeConnectionH != null)
			{out.println("<CloseConnection>1</CloseConnection>");}
			else
			{out.println("<CloseConnection>0</CloseConnection>");}
			out.println("</CloseConnectionFromServer>");
			
			out.println("<TimeStampServer>");
			if(timeStampH != null)
			{out.println("<TimeStamp>1</TimeStamp>");}
			else
			{out.println("<TimeStamp>0</TimeStamp>");}
			out.println("</TimeStampServer>");
			
			out.println("<OPCServer>");
			if(opcSrvrH != null)
			{out.println("<OPCSrvr>1</OPCSrvr>");}
			else
			{out.println("<OPCSrvr>0</OPCSrvr>");}
			out.println("</OPCServer>");

			out.println("<ReadingUnitServer>");
			if(readingUnitH != null)
			{out.println("<ReadingUnit>1</ReadingUnit>");}
			else
			{out.println("<ReadingUnit>0</ReadingUnit>");}
			out.println("</ReadingUnitServer>");
		

			out.println("</Coordinator-Configuration>");

			// The stream must be closed before STOPRESTART so that its cc.parse() reads the
			// complete new file.
			out.close();
			
            // Its return value is not checked here; only an exception turns into a failed save.
            STOPRESTART();
		}
		catch(Exception e)
		{
			System.out.println("Exception happened in doPost()");
			throw new ServletException("VC configuration not applied: " + e, e);
		}

		// Runs only after a successful save, so the page reloads from what config.xml now holds.
		doGet(req, resp);
	}
	private static void checkPlatform() throws Exception
	{
		// Windows is tried first, and it is also the fallback when neither test file exists under
		// the working directory.
		if(new File(commandConf.WIN_TESTFILE).exists())
			platform = WIN_PLATFORM;
		else if(new File(commandConf.LINUX_TESTFILE).exists())
			platform = LINUX_PLATFORM;
		else
			platform = WIN_PLATFORM;

		// The separator in this prefix is the only difference between platforms; parse appends the
		// file name to it.
		if (platform == WIN_PLATFORM)
			allInfoFilePath = "Sys\\Config\\";
		else
			allInfoFilePath = "Sys/Config/";
	}

	public void parse()
	{


		try
		{  String configPath = "";
	    // Called on every parse, so the platform and path always reflect the files present at that
	    // moment.
	    checkPlatform();
	    
	    if (platform == LINUX_PLATFORM)
	    {
	       configPath = allInfoFilePath + "config.xml";
	    }
	    else
	    {
	       configPath = allInfoFilePath + "config.xml";
	    }
		
	    File f = new File(configPath);
	    if(f.exists())
		{
		 
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	// With DOCTYPE declarations disallowed, such a file fails to parse and all fields keep
	    	// their previous values through the catch below.
	    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = builder.parse(configPath);
	        // "*" yields every element in document order, including the root, whose whitespace
	        // text matches no name below and is ignored.
	        NodeList nodes = doc.getElementsByTagName("*");

	        int i=0;
	        for(i=0; i < nodes.getLength(); i++)
	        {
	            Element element = (Element)nodes.item(i);
	            NodeList name = element.getChildNodes();
	            // An element with no child node, such as an empty one, gives an empty value.
	            String xmlVal=name.getLength() > 0 ? name.item(0).getNodeValue() : "";
	            

	            if (element.getNodeName().equals("ticketServerPort"))
		          {
		        	  // A non-numeric value throws NumberFormatException, which ends the loop; in
		        	  // the order doPost writes the file, none of the elements after this one are
		        	  // then read.
		        	  ticketServerPort = Integer.parseInt(xmlVal);
		          }
			
	            // This is a separate if rather than an else if, so ticketServerPort is matched
	            // independently of the other chain.
	            if( element.getNodeName().equals("UDPPort"))
	            {
	              udpPort=xmlVal;
	            }
	            else if( element.getNodeName().equals("TCPPort"))
	            {
	              tcpPort=xmlVal;
	            }
	            else if( element.getNodeName().equals("LocalPort"))
	            {
	              localPort=xmlVal;
	            }
	            else if( element.getNodeName().equals("CloseConnection"))
	            {
	              closeConnection=xmlVal;
	            }
	            else if( element.getNodeName().equals("TimeStamp"))
	            {
	              timeStamp=xmlVal;
	            }
	            else if( element.getNodeName().equals("OPCSrvr"))
	            {
	              opcSrvr=xmlVal;
	            }
	            else if (element.getNodeName().equals("ReadingUnit"))
	            {	              
	            	readingUnit = xmlVal; 
	            }
	          
	        }
		}
		else
		{
			System.out.print("File not found!");
		}
		}//end of try
		catch(Exception e)
		{
			// Errors are only logged, so the page then shows defaults or values from an earlier
			// successful parse.
			System.out.println("exception in xmlpaer"+e);
		}
}
	
	/**
	 * Reads version.xml from the working directory and takes the text of a releaseVersion element
	 * as vcVerNum.
	 */
	public void getVerNum()
	{

		try 
		{   String versionPath = "version.xml";
	    
	    File f = new File(versionPath);
	    if(f.exists())
		{
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = builder.parse(versionPath);
	        NodeList nodes = doc.getElementsByTagName("*");
	        
	        int i=0;
	        for(i=0; i < nodes.getLength(); i++)
	        {
	            Element element = (Element)nodes.item(i);
	            NodeList name = element.getChildNodes();
	            // Unlike parse, this takes the first child without a length check, so an empty
	            // element throws and the catch below keeps vcVerNum unchanged.
	            String xmlVal=name.item(0).getNodeValue();
	            
	            	            
	            // If several releaseVersion elements exist, the last one in document order wins.
	            if( element.getNodeName().equals("releaseVersion"))
	            {
	            	vcVerNum=xmlVal;

	            }
	        }
		}
		}//end of try
		catch(Exception e)
		{
			//Do nothing
		}
}
}//end of main class
