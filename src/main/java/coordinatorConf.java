/*
 * Serves a two-field form for the coordinator's UDP and TCP ports and turns a submitted form into
 * a new config.xml. doGet and doPost both check the login first, then call checkPlatform to choose
 * the config directory. doPost writes the file, sends a restart request over a local socket, and
 * then renders the page through doGet. checkPlatform sets the static platform and allInfoFilePath
 * fields, which every request shares.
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

/**
 * Setup page for the UDP and TCP ports. GET serves an empty form; POST rewrites config.xml and
 * then asks the local server on ticketServerPort to restart, and answers with the page (with an
 * error status when the file cannot be written or the server does not answer).
 */
public class coordinatorConf extends HttpServlet
{
	private static final String LINUX_TESTFILE="webapps/examples/index.htm";
	private static final String WIN_TESTFILE="webapps\\examples\\index.htm";
	/**
	 * Static and shared by all requests; each checkPlatform call overwrites it, and here it only
	 * decides allInfoFilePath.
	 */
	static int platform;
	private static final int LINUX_PLATFORM=1;
	private static final int WIN_PLATFORM=0;
	private static final int NUMOFREADINGS=2;
	/**
	 * Directory prefix for config.xml, set by checkPlatform; it stays null until that method runs,
	 * and concatenating null would give the path "nullconfig.xml", so doPost calls checkPlatform
	 * before building the path.
	 */
	private static String allInfoFilePath;
	/**
	 * Local TCP port that receives the restart command; if nothing listens there, the Socket
	 * constructor throws.
	 */
	private static final int ticketServerPort=50001;
	private static final int STOPSUCCESS=0;
	private static final int STOPFAILED=-1;
	private static final int RESTARTSUCCESS=0;
	private static final int RESTARTFAILED=-1;

	
	
 /**
  * Writes the whole page each time; both inputs have empty value attributes, so the form is never
  * filled with the ports currently in config.xml. The return value is always 0.
  */
 private int writeToHtml(HttpServletResponse response) throws ServletException, IOException {
	 	
		PrintWriter out = response.getWriter();
		
		out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"); 
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
		out.println("<title>Command</title>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");
		out.println("</head>");
		out.println("<body>");
		out.println("<div id=\"wrap\">");
		out.println("<div id=\"tabs\">");
		out.println("<ul>");
		out.println("<li ><a href=\"reading_html\"><span>Readings</span></a></li>");
		out.println("<li><a href=\"flashChartConf\"><span>Chart</span></a></li>");
		out.println("<li id=\"current\"><a href=\"networkConf\"><span>Setup</span></a></li>");
		out.println("<li ><a href=\"diagnostic_html\"><span>Diagnostic</span></a></li>");
		out.println("</ul>");
		out.println("</div>");
		out.println("<div id='header'> &#160; </div>");
		out.println("<div id=\"sidebar\">");
		out.println("<ul>");
		out.println("<li><a href=\"overviewSet\"> Overview </a></li>");
		out.println("<li><a href=\"networkConf\"> Configuration </a></li>");
		out.println("<li style=\"font-weight: bold\"><a style=\"color: #000000\" href=\"coordinatorConf\">Coordinator Port Setup</a></li>\t");
		out.println("<li><a href=\"management\"> Management </a></li>");
		out.println("<li><a href=\"security\"> Security </a></li>");
		out.println("<li><a href=\"retrieveSet\"> Retrieve Data</a></li>");
		out.println("<li><a href=\"systemConf\"> System </a></li>");
		out.println("<li><a href=\"login?logout=1\"> Logout </a></li>");
		out.println("</ul>"); 
		out.println("</div>");
		out.println("<form name=\"f1\" id=\"f1\" method=\"post\" action=\"coordinatorConf\">");
		out.println("<div id=\"main\">");
		out.println("<fieldset>");
	    out.println("<legend> Servers running on Virtual Coordinator </legend>");
		out.println("<table width='100%'>");
		out.println("<tr>");
		out.println("<td>UDP Server<td><input class='textbox' type='text' name='udpPort' id='udpPort' value='' size='6' maxlength='7' /></td></td></tr>");
		out.println("<tr>");
		out.println("<td>TCP Server<td><input class='textbox' type='text' name='tcpPort' id='tcpPort' value='' size='6' maxlength='7' /></td></td></tr>");
		out.println("</table></fieldset>");
		out.println("<p>");
		out.println("<input type=\"submit\" value=\"Change Settings\" /> <input type=\"reset\" value=\"Reset\"  />"); 
		out.println("</p>");
		out.println("</div>");
		out.println("</form>");
		out.println("</div>");
		out.println("</body>");
		out.println("</html>");  
		return 0;

    }
    
  //-------------------------------------Manage HTTP request
    protected void doGet(HttpServletRequest request,HttpServletResponse response)
    throws ServletException
    {
    	 boolean loggedIn = false;
    	 try {
     		
 			/*---Check the validity of login info ---*/
 			loggedIn = loginUtils.checkLogin(request,9);
 			
 		} catch (Exception ex)
 		{
 		}
 		// Any exception from checkLogin leaves loggedIn false, so an error is treated like a
 		// failed login and the request is forwarded to the login page instead of getting the form.
 		if(!loggedIn)
 		{
 			try {
 				request.getRequestDispatcher("login").forward(request, response);
 			} catch (Exception ex)
 			{
 			}
 			return;
 		}
    	 try	
		{	
			// Runs only for its effect on the shared static fields; the page written below does
			// not use them.
			checkPlatform();
		}catch(Exception e){}
    	 
    	  try {
    		  // Errors while writing the page are swallowed, so a failed write leaves a partial or
    		  // empty response with no error status.
    		  writeToHtml(response);
    	  }catch(Exception e){}
    	
    }

    /**
     * Sends "STOP;" as one line and maps a reply of "OK" to STOPSUCCESS (0) and any other reply to
     * STOPFAILED (-1).
     */
    private static int STOP() throws IOException
    {	
    	int status=-1;
    	Socket kkSocket = null;
    	PrintWriter out = null;
        BufferedReader in = null;
        kkSocket = new Socket("localhost", ticketServerPort);
        try {
        BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
        // Auto-flush is on, so println sends the command at once, before the reply is awaited.
        out = new PrintWriter(kkSocket.getOutputStream(), true);
        in = new BufferedReader(new InputStreamReader(kkSocket.getInputStream()));
        out.println(String.format("STOP;"));
        if(in.readLine().equals("OK"))
        {
        	status= STOPSUCCESS;
        }
        else
        {
        	status=STOPFAILED;
        }
        } finally { kkSocket.close(); }
        System.out.println("stop in coordinator conf"+status);
		return status;
    }
    
    /**
     * Sends "STOPRESTART;" as one line to localhost:ticketServerPort and reads exactly one reply
     * line; "OK" maps to RESTARTSUCCESS (0) and any other text to RESTARTFAILED (-1).
     */
    private static int STOPRESTART() throws IOException
    {	
    	int status=-1;
    	Socket kkSocket = null;
    	PrintWriter out = null;
        BufferedReader in = null;
        // The connection is opened before the try, so a refused connection throws IOException
        // before the finally exists; no open socket is left to close.
        kkSocket = new Socket("localhost", ticketServerPort);
        try {
        BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
        out = new PrintWriter(kkSocket.getOutputStream(), true);
        in = new BufferedReader(new InputStreamReader(kkSocket.getInputStream()));
        out.println(String.format("STOPRESTART;"));
        // readLine blocks until the server sends a full line or closes its end.
        if(in.readLine().equals("OK"))
        {
        	status= RESTARTSUCCESS;
        }
        else
        {
        	status=RESTARTFAILED;
        }
        } finally { kkSocket.close(); }
		return status;
    }
    
    
    protected void doPost(HttpServletRequest request,HttpServletResponse  response)
    throws
    ServletException,
    		IOException
    {
 	
    	boolean loggedIn = false;
    	try {
     		
 			/*---Check the validity of login info ---*/
 			loggedIn = loginUtils.checkLogin(request,9);
 			
 		} catch (Exception ex)
 		{
 		}
 		if(!loggedIn)
 		{
 			try {
 				request.getRequestDispatcher("login").forward(request, response);
 			} catch (Exception ex)
 			{
 			}
 			return;
 		}
    	 try	
		{	
			checkPlatform();
		}catch(Exception e){}
    	try
        {
    		
        	//------------------Read Parameters
        	//UDP
        	  String udpPort=request.getParameter("udpPort");
        	  System.out.println("udp:"+udpPort);
        	  
        	  String tcpPort=request.getParameter("tcpPort");
        	  System.out.println("tcp:"+tcpPort);
        	  String allSettings="";
        	  // Example: on the Linux branch this is "App/config.xml", resolved against the JVM
        	  // working directory.
        	  String filePath=allInfoFilePath+"config.xml";
        	  File testConfigFile = new File(filePath);
        	  // The append flag is false, so the file is truncated and replaced by the document
        	  // written below.
        	  PrintStream w1 = new PrintStream(new BufferedOutputStream(new FileOutputStream(testConfigFile,false)));
        	  
        	  
        	  w1.println("<?xml version = \"1.0\" ?>");
        	  w1.println("<Coordinator-Configuration>");
        	  w1.println("<UDPServer>");
        	  // A missing parameter reaches escapeXml as null, which returns null, so the
        	  // concatenation writes the text "null" into the element.
        	  w1.println("<UDPPort>"+escapeXml(udpPort)+"</UDPPort>");
        	  w1.println("</UDPServer>");
        	  w1.println("<TCPServer>");
        	  w1.println("<TCPPort>"+escapeXml(tcpPort)+"</TCPPort>");
        	  w1.println("</TCPServer>");
        	  w1.println("</Coordinator-Configuration>");
        	  // close flushes the buffered stream; the restart request comes after it so the
        	  // server can read the complete file.
        	  w1.close();
        	  //--------------------------------Restart servers
        	  STOPRESTART();
        	  
        }catch(Exception e){throw new ServletException("Coordinator ports not applied: " + e, e);}
    	// On success, the POST answers with the same empty form as GET, and doGet checks the login
    	// again.
    	doGet(request, response);
  
    }

    // Escapes XML markup characters; null stays null
    private static String escapeXml(String value)
    {
    	if (value == null) return null;
    	// "&" is replaced first so the entities added by the later replacements are not escaped
    	// again. For example, "<" becomes "&lt;", not "&amp;lt;".
    	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&apos;");
    }

  //------------------------Check the platform where JVM is running----//
    private static void checkPlatform() throws Exception
	{

		File linuxFile = new File(LINUX_TESTFILE);
		File winFile = new File(WIN_TESTFILE);
		// The Windows test file is checked first, and when neither file exists Windows is the
		// default, so allInfoFilePath becomes "App\\".
		if (winFile.exists()) platform = WIN_PLATFORM;
		else if (linuxFile.exists()) platform = LINUX_PLATFORM;
		else platform = WIN_PLATFORM;
		//------------ set config file directory
		if (platform == WIN_PLATFORM)
			allInfoFilePath = "App\\";
		else allInfoFilePath = "App/";
	}
  
    
}
