/*
 * Lets an administrator view and edit the SMTP mail settings kept in SMTPManagement.csv. Both
 * handlers first require a login with right 9, forwarding to the login servlet otherwise, and then
 * call checkPlatform to set the shared sysConfigPath. doGet reads the file into a key-to-value map
 * and renders it as a form through writeToHtml. doPost overwrites the file with the submitted
 * fields, clamping the numeric ones, and then calls doGet, so the page shows what was just saved.
 * The keys doPost writes are the keys writeToHtml looks up, so renaming one means changing both.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class management extends HttpServlet {
	private static final String LINUX_TESTFILE = "webapps/examples/index.htm";
	private static final String WIN_TESTFILE = "webapps\\examples\\index.htm";
	
	/**
	 * Set by checkPlatform on each request and used only to choose sysConfigPath.
	 */
	static	int 	platform;
	
	private static final int LINUX_PLATFORM = 1;
	private static final int WIN_PLATFORM = 0;
	
	private static final int NUMOFREADINGS = 6;
	
	/**
	 * Relative to the working directory; assigned by checkPlatform, which each handler calls
	 * before touching the file.
	 */
	private static String sysConfigPath;
	
	// Escapes text for use inside an HTML attribute value
	private static String escapeHtml(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Renders the setup page with the Management entry highlighted. A key missing from mailConf
	 * shows as an empty field, or as 0 for Remind and Delay. Text values are HTML-escaped because
	 * they go into single-quoted attributes.
	 */
	private int writeToHtml(HashMap mailConf, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter writer = response.getWriter();
		
		writer.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		writer.println("<html>");
		writer.println("<head>");
		writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
		writer.println("<title>Management</title>");
		writer.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");
		writer.println("</head>");
		writer.println("<body>");
		writer.println("<div id=\"wrap\">");
		writer.println("<div id=\"tabs\">");
		writer.println("<ul>");
		writer.println("<li ><a href=\"reading_html\"><span>Readings</span></a></li>");
		writer.println("<li ><a href=\"flashChartConf\"><span>Chart</span></a></li>");
		writer.println("<li id=\"current\"><a href=\"servlet2\"><span>Setup</span></a></li>");
		writer.println("<li><a href=\"retrieveSet\"><span>Data</span></a></li>");
		writer.println("</ul>");
		writer.println("</div>");
		writer.println("<div id='header'> &#160; </div>");
		writer.println("<div id=\"sidebar\">");
		writer.println("<ul>");
		writer.println("<li><a href=\"servlet2\">TX Configuration</a></li>");
        writer.println("<li><a href=\"commandConf\"> VC Configuration </a></li>");
        writer.println("<li style=\"font-weight: bold\"><a style=\"color: #000000\" href=\"management\"> Management </a></li>");
        writer.println("<li><a href=\"security\"> Security </a></li>");
	    writer.println("<li><a href=\"diagnostic_html\"> Diagnostic</a></li>");
	    writer.println("<li><a href=\"login?logout=1\"> Logout </a></li>");
	    writer.println("</ul>");
	    writer.println("</div>");
		writer.println("<form method=\"post\" action=\"management\">");
		writer.println("<div id=\"main\">");
		
		String checked = "";
		// Only the exact stored value "Enabled" ticks the box; doPost writes either Enabled or
		// Disabled.
		if (mailConf.get("SMTPEnabled") != null && mailConf.get("SMTPEnabled").toString().equals("Enabled")) checked = " checked='checked' ";
		String SMTPServerIP = "";
		if (mailConf.get("SMTPServer") != null) SMTPServerIP = escapeHtml(mailConf.get("SMTPServer").toString());
		String SMTPPort = "";
		if (mailConf.get("SMTPPort") != null) SMTPPort = escapeHtml(mailConf.get("SMTPPort").toString());
		String noneSelected = ""; String sslSelected = ""; String tlsSelected = "";
		// A Security value other than SSL or TLS, or no value at all, selects None.
		if (mailConf.get("Security") != null && mailConf.get("Security").toString().equals("SSL")) sslSelected = " selected='selected' ";
		else if (mailConf.get("Security") != null && mailConf.get("Security").toString().equals("TLS")) tlsSelected = " selected='selected' ";
		else noneSelected = " selected='selected' ";
		String SMTPUsername = "";
		if (mailConf.get("Username") != null) SMTPUsername = escapeHtml(mailConf.get("Username").toString());
		String SMTPPassword = "";
		if (mailConf.get("Password") != null) SMTPPassword = escapeHtml(mailConf.get("Password").toString());
		String SMTPFrom = "";
		if (mailConf.get("SMTPFrom") != null) SMTPFrom = escapeHtml(mailConf.get("SMTPFrom").toString());
		String SMTPTo = "";
		if (mailConf.get("SMTPTo") != null) SMTPTo = escapeHtml(mailConf.get("SMTPTo").toString());
		String SMTPSubject = "";
		if (mailConf.get("SMTPSubject") != null) SMTPSubject = escapeHtml(mailConf.get("SMTPSubject").toString());
		String Remind = "0";	
		if (mailConf.get("Remind") != null) Remind = escapeHtml(mailConf.get("Remind").toString());
		String Delay = "0";
		if (mailConf.get("Delay") != null) Delay = escapeHtml(mailConf.get("Delay").toString());
		// The stored password fills both password fields, so checkPassword passes when the user
		// leaves them unchanged.
		writer.println("<fieldset><legend> Simple Mail Transfer Protocol </legend>" + 
						"<table width='100%'>" +
						"<tr>" + "<td>Enabled</td><td><input type='checkbox' name='smtpEnabled' id='smtpEnabled' value='1'" + checked + "></td>" +
						"</tr>" +
						"<tr>" + "<td>SMTP Server</td>" + "<td><input type='text' name='smtpSrvrIP' id='smtpSrvrIP' value='" + SMTPServerIP + "' size='30' maxlength='100'></td>" + "</tr>" +
						"<tr>" + "<td>SMTP Server Port</td>" + "<td><input type='text' name='smtpSrvrPort' id='smtpSrvrPort' value='" + SMTPPort + "' size='5' maxlength='5'></td>" + "</tr>" +
						"<tr>" + "<td>Security</td>" + "<td>" + 
							"<select name='smtpSecurity' id='smtpSecurity' onChange='checkSecurity(true)'>" +
								"<option value='None'" + noneSelected + ">None</option>" +
								"<option value='SSL'" + sslSelected + ">SSL</option>" +
								"<option value='TLS'" + tlsSelected + ">TLS</option>" +
							"</select>" +
						"</td>" + "</tr>" +
						"<tr>" + "<td>Username</td>" + "<td><input type='text' name='smtpUsername' id='smtpUsername' value='" + SMTPUsername + "' size='30' maxlength='50'></td>" + "</tr>" +
						"<tr>" + "<td>Password</td>" + "<td><input type='password' name='smtpPassword' id='smtpPassword' value='" + SMTPPassword + "' size='30' maxlength='50'></td>" + "</tr>" +
						"<tr>" + "<td>Retype Password</td>" + "<td><input type='password' name='smtpRetypePassword' id='smtpRetypePassword' value='" + SMTPPassword + "' size='30' maxlength='50'></td>" + "</tr>" +
						"<tr>" + "<td>From:</td>" + "<td><input type='text' name='from' id='from' value='" + SMTPFrom + "' size='30' maxlength='50'></td>" + "</tr>" +
						"<tr>" + "<td>To:</td>" + "<td><input type='text' name='to' id='to' value='" + SMTPTo + "' size='30' maxlength='412'><div style='font-size:x-small'>E.g. abc1@example1.com, abc2@example2.com</div></td>" + "</tr>" +
						"<tr>" + "<td>Subject</td>" + "<td><input type='text' name='subject' id='subject' value='" + SMTPSubject + "' size='30' maxlength='100'></td>" + "</tr>" +
						"</table>" +
					"</fieldset>" +
					"<table width='100%'>" +
						"<tr>" + "<td>Reminder Interval</td>" + "<td><input type='text' name='reminderInterval' id='reminderInterval' value='" + Remind + "' size='5' maxlength='5'>mins<div style='font-size:x-small'>0 disables reminder</div></td>" + "</tr>" + 
						"<tr>" + "<td>Transmission Delay</td>" + "<td><input type='text' name='transmissionDly' id='transmissionDly' value='" + Delay + "' size='5' maxlength='5'>mins<div style='font-size:x-small'>0 disables delay</div></td>" + "</tr>" +
					"</table>");

		// checkSecurity disables the credential fields when Security is None. With defaultport
		// true, as on a user change, it also fills in the port for the choice: 25, 465 or 587. The
		// call at page load passes false so the stored port is kept. checkPassword returns false
		// when the two password fields differ.
		writer.println("<script type='text/javascript'>" + 
			"function checkSecurity(defaultport) {" + 
				"var security = document.getElementById('smtpSecurity');" +
				"if(security.options[security.selectedIndex].value=='None') {" + 
					"document.getElementById('smtpUsername').disabled='disabled';" + 
					"document.getElementById('smtpPassword').disabled='disabled';" + 
					"document.getElementById('smtpRetypePassword').disabled='disabled';" +
					"if(defaultport==true)document.getElementById('smtpSrvrPort').value='25';" +
				"} else {" + 
					"document.getElementById('smtpUsername').disabled='';" + 
					"document.getElementById('smtpPassword').disabled='';" + 
					"document.getElementById('smtpRetypePassword').disabled='';" +
					"if(defaultport==true&&security.options[security.selectedIndex].value=='SSL') {" +
						"document.getElementById('smtpSrvrPort').value='465';" +
					"} else if(defaultport==true&&security.options[security.selectedIndex].value=='TLS') {" +
						"document.getElementById('smtpSrvrPort').value='587';" +
					"}" +
				"}" + 
			"}" +
			"checkSecurity(false);" + 
			"function checkPassword() {" + 
				"if(document.getElementById('smtpPassword').value!=document.getElementById('smtpRetypePassword').value) {" + 
					"alert('Passwords do not match');" + 
					"return false;" + 
				"}return true" + 
			"}" +
		"</script>");
		
		writer.println("<p>");
		// A false result from checkPassword cancels the submit.
		writer.println("<input type=\"submit\" value=\"Save Changes\" onClick='return checkPassword();'> <input type=\"reset\" value=\"Reset\">");
		writer.println("</p>");
			
		writer.println("</div>");
		writer.println("</form>");
		writer.println("</div>");
		writer.println("</div>");
		writer.println("</body>");
		writer.println("</html>");
		
		// Always returns 0; neither caller uses the value.
		return 0;
	}


	/**
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
	   try {
			// On failure checkLogin has already set the url attribute, so after sign-in the login
			// page returns to this servlet.
			if (!loginUtils.checkLogin(request, 9)) {
				request.getRequestDispatcher("login").forward(request, response);
				return;
			}
       } catch (Exception e) {
       }
       
       try {
    	   checkPlatform();
       } catch (Exception e) {
       }
		
		HashMap mailConf = new HashMap();
		try {
			if (new File(sysConfigPath + "SMTPManagement.csv").exists()) {
				BufferedReader reader;
				String line;
				String[] fields;
				int records = 0;
				
				int trials = 0;
				// A read that yields no lines counts as a failure and is retried up to ten times
				// with a 5 ms pause.
				while (records == 0 && trials < 10){
					reader = new BufferedReader(new FileReader(sysConfigPath + "SMTPManagement.csv"));
				
					while ((line = reader.readLine()) != null) {
						fields = line.split(",", -1);
						String value = "";
						for (int i=1; i<fields.length; i++) value += fields[i] + ",";
						if (!value.equals("")) value = value.substring(0, value.length() - 1);
						
						mailConf.put(fields[0], value);
						records ++;
					}
				
					reader.close();
				
					if (records == 0) {
						Thread.sleep(5);
						trials ++;
					}
				}
				
				if (records==0) System.out.println("management: fail to read SMTPManagement.csv");
				
				// The form is rendered even after ten empty reads, with an empty map in that case.
				writeToHtml(mailConf, response);
			} else {
				// A missing file also gives an empty map, so the form shows blanks and zero
				// intervals.
				writeToHtml(mailConf, response);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// Same gate as doGet; when the request is forwarded, the login servlet's doPost
			// handles it.
			if (!loginUtils.checkLogin(request, 9)) {
				request.getRequestDispatcher("login").forward(request, response);
				return;
			}
       } catch (Exception e) {
       }
       
       try {
    	   checkPlatform();
       } catch (Exception e) {
       }
		
		// The file is truncated and rewritten whole, one "Key,value" line per setting in a fixed
		// order. A key whose parameter is absent is still written, with an empty value.
		File mailConf = new File(sysConfigPath + "SMTPManagement.csv");
		PrintStream mailUpdate = new PrintStream(new BufferedOutputStream(new FileOutputStream(mailConf)));
		
		mailUpdate.print("SMTPEnabled,");
		// A browser sends the checkbox only when it is ticked, with value 1; any other case stores
		// Disabled.
		if (request.getParameter("smtpEnabled") != null && request.getParameter("smtpEnabled").equals("1")) mailUpdate.println("Enabled");
		else mailUpdate.println("Disabled");
		mailUpdate.print("SMTPServer,");
		if (request.getParameter("smtpSrvrIP") != null) mailUpdate.print(request.getParameter("smtpSrvrIP"));
		mailUpdate.println("");
		mailUpdate.print("SMTPPort,");
		if (request.getParameter("smtpSrvrPort") != null) {
			String port = request.getParameter("smtpSrvrPort");
			try {
				// The port is clamped to 0..65535, and non-numeric input becomes 0: "70000" is
				// stored as "65535", "-3" and "abc" as "0". Values in range are stored exactly as
				// typed.
				if (Integer.parseInt(port)<0) port = "0";
				else if (Integer.parseInt(port)>65535) port = "65535";
			} catch (NumberFormatException e) {
				port = "0";
			}
			mailUpdate.print(port);
		}
		mailUpdate.println("");
		mailUpdate.print("Security,");
		// Stored as sent; on the next GET, any value other than SSL or TLS displays as None.
		if (request.getParameter("smtpSecurity") != null) mailUpdate.print(request.getParameter("smtpSecurity"));
		mailUpdate.println("");
		mailUpdate.print("Username,");
		if (request.getParameter("smtpUsername") != null) mailUpdate.print(request.getParameter("smtpUsername"));
		mailUpdate.println("");
		mailUpdate.print("Password,");
		if (request.getParameter("smtpPassword") != null) mailUpdate.print(request.getParameter("smtpPassword"));
		mailUpdate.println("");
		mailUpdate.print("SMTPFrom,");
		if (request.getParameter("from") != null)mailUpdate.print(request.getParameter("from"));
		mailUpdate.println("");
		mailUpdate.print("SMTPTo,");
		if (request.getParameter("to") != null) mailUpdate.print(request.getParameter("to"));
		mailUpdate.println("");
		mailUpdate.print("SMTPSubject,");
		if (request.getParameter("subject") != null) mailUpdate.print(request.getParameter("subject"));
		mailUpdate.println("");
		mailUpdate.print("Remind,");
		if (request.getParameter("reminderInterval") != null) {
			String remind = request.getParameter("reminderInterval");
			try {
				// Reminder minutes are clamped to 0..43200 the same way as the port, with
				// non-numeric input stored as 0.
				if (Integer.parseInt(remind)<0) remind = "0";
				else if (Integer.parseInt(remind)>43200) remind = "43200";
			} catch (NumberFormatException e) {
				remind = "0";
			}
			mailUpdate.print(remind);
		}
		mailUpdate.println("");
		mailUpdate.print("Delay,");
		if (request.getParameter("transmissionDly") != null) {
			String delay = request.getParameter("transmissionDly");
			try {
				// Delay minutes use the same 0..43200 clamp and non-numeric fallback as the
				// reminder.
				if (Integer.parseInt(delay)<0) delay = "0";
				else if (Integer.parseInt(delay)>43200) delay = "43200";
			} catch (NumberFormatException e) {
				delay = "0";
			}
			mailUpdate.print(delay);
		}
		mailUpdate.println("");
		
		// Closing flushes the buffered stream; the file must be complete before doGet reads it
		// back.
		mailUpdate.close();
		
		// doGet checks the login again and re-reads the file just written, so the response shows
		// the stored, clamped values.
		doGet(request, response);
	}
	
	/**
	 * Uses the same platform test as loginUtils, but the Linux path has no trailing dot, so the
	 * file is "Sys/Config/SMTPManagement.csv".
	 */
	private static void checkPlatform() throws Exception {
		if (new File(WIN_TESTFILE).exists()) platform = WIN_PLATFORM;
		else if (new File(LINUX_TESTFILE).exists()) platform = LINUX_PLATFORM;
		else platform = WIN_PLATFORM;
		
		if (platform == WIN_PLATFORM) {
			sysConfigPath = "Sys\\Config\\";
		}
		else {
			sysConfigPath = "Sys/Config/";
		}
	}
	
}
