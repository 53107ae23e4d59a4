/*
 * Serves the login page and handles sign-in and sign-out for the web interface. Both GET and POST
 * run through doGet. It takes a return URL from the request parameter, or else from the attribute
 * a protected servlet set before forwarding here, and keeps it only if isLocalUrl accepts it. It
 * then either renders the form through writeToHtml or checks credentials with loginUtils.
 * Credentials live in session attributes, so the first request of a new session only records them;
 * a later request that brings the session cookie back is the one that authenticates.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class login extends HttpServlet {
		
	/**
	 * Sends url back out in a hidden field so the next submit returns to the same target, and
	 * shows message in red under the fields. Writer exceptions are swallowed.
	 */
	private void writeToHtml(HttpServletRequest req, HttpServletResponse resp, String message, String url) {
		try {
			PrintWriter out = resp.getWriter();

			out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
			out.println("<html>");
			out.println("<head>");
			out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
			out.println("<title>Login</title>");
			out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");
			out.println("</head>");
			out.println("<body onload='document.f.login.focus()'>");
			
			out.println("<div id=\"wrap\">");
			out.println("<div id=\"tabs\">");
			out.println("<ul>");
			out.println("<li ><a href=\"reading_html\"><span>Readings</span></a></li>");
			out.println("<li ><a href=\"flashChartConf\"><span>Chart</span></a></li>");
			out.println("<li ><a href=\"servlet2\"><span>Setup</span></a></li>");
			out.println("<li><a href=\"retrieveSet\"><span>Data</span></a></li>");
			out.println("</ul>");
			out.println("</div>");
			out.println("<div id='header'> &#160; </div>");
	
			out.println("<form name='f' id='f' method=\"post\" action=\"login\">");
	
			
			out.println("<table style='width:100%;clear:both'>");
			out.println("<tr><td style='text-align:center'>");
			out.println("<br><br><div style='margin-bottom:2px'>Username <input type='text' name='login' id='login' value='' maxlength='16'></div>");
			out.println("<div>Password <input type='password' name='pwd' id='pwd' value='' maxlength='16'></div>");
			out.println("<input type='hidden' name='url' id='url' value='" + escapeHtml(url) + "'>");
			out.println("<p><div style='color:red'>" + message + "</div>");
			out.println("</td></tr>");
			out.println("</table>");
			
			out.println("<p>");
			out.println("<input type=\"submit\" value=\"Login\"/>");
			out.println("</p>");
			
			out.println("</form>");
			out.println("</div>");
			out.println("</body>");
			out.println("</html>");
		} catch (Exception e) {
		}
	}
	
	// Escapes text for use inside an HTML attribute value
	private static String escapeHtml(String text) {
		if (text == null) return "";
		// Ampersand is replaced first so the entities added by the later replacements are not
		// escaped twice; "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	// Accepts relative URLs and absolute http(s) URLs pointing to this server
	private static boolean isLocalUrl(HttpServletRequest req, String url) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			// "index.htm" or "/reading_html" has neither scheme nor authority and is accepted.
			// "//other/x" has an authority, so it falls through, and its null scheme rejects it.
			if (scheme == null && uri.getRawAuthority() == null) return true;
			// Absolute URLs must be http or https and name the host that received the request,
			// compared case-insensitively; the port is not compared.
			return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(req.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		try {
			String login = req.getParameter("login");
			String password = req.getParameter("pwd");
			
			HttpSession session = req.getSession(true);
			if (req.getParameter("logout") != null) {
				session.invalidate();
				resp.sendRedirect("index.htm");
				return;
			}
			
			String url = "index.htm";
			// The parameter comes from the hidden field on submit. The attribute is set by
			// loginUtils.checkLogin before a protected servlet forwards here.
			if (req.getParameter("url") != null && !req.getParameter("url").equals("")) {
				url = req.getParameter("url");
			} else if (req.getAttribute("url") != null && !((String)req.getAttribute("url")).equals("")) {
				url = (String)req.getAttribute("url");
			}
			if (!isLocalUrl(req, url)) url = "index.htm";
			
			String status = "";
			// The authorized attribute means the stored credentials were valid but their right was
			// too low, so only the form with this message is shown.
			if (req.getAttribute("authorized") != null && !((String)req.getAttribute("authorized")).equals("")) {
				status = "failed";
			}
			
			if (!status.equals(""))
				writeToHtml(req, resp, "Please Login as Administrator", url);
			else if (session.isNew()) {
				session.setAttribute("login", loginUtils.nvl(login));
				session.setAttribute("password", loginUtils.nvl(password));
				if (req.getParameter("pwd") == null) {
					writeToHtml(req, resp, "", url);
				} else {
					writeToHtml(req, resp, "Please Enable Browser Cookies", url);
				}
			} else {
				// Missing parameters fall back to the session copy, so a plain GET on an
				// established session re-checks the stored credentials.
				login = loginUtils.nvl(login, (String)session.getAttribute("login"));
				password =  loginUtils.nvl(password, (String)session.getAttribute("password"));
				
				if (loginUtils.getLoginAuthenticate(login, password) != null) {
					// The session gets a new id before the credentials are stored, so the
					// signed-in session does not keep its pre-login id.
					req.changeSessionId();
					session.setAttribute("login", login);
					session.setAttribute("password", password);
					resp.sendRedirect(url);
				} else {
					if (req.getParameter("pwd") == null) {
						writeToHtml(req, resp, "", url);
					} else {
						writeToHtml(req, resp, "Wrong Password", url);
					}
				}
			}
		} catch (IOException e) {
		}
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		doGet(req, resp);
	}
}
