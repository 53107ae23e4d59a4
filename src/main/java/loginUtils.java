/*
 * Authenticates users against a semicolon-separated password file and decides whether a given
 * right needs a password at all. checkPlatform sets the shared passwordPath, and both
 * getLoginAuthenticate and passwordRequired call it before reading the file. Each read is
 * repeated, up to ten tries, while the file reads as empty. checkLogin combines these checks for
 * servlets. On failure it leaves url and authorized request attributes, which the login servlet
 * reads after a forward.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class loginUtils {
	
	/**
	 * Result of a match; right is the number in the third field, 0 when that field is empty.
	 */
	public static class loginInfo {
		public String login;
		public boolean active;
		public int right;
	}
	
	public static String nvl(String message, String nullMessage) {
		if (message == null) return nullMessage;
		return message;
	}
	
	public static String nvl(String message) {
		if (message == null) return "";
		return message;
	}
	
	/**
	 * Returns the first "login;password;right" line whose first two fields equal the inputs. It
	 * returns null when no line matches, the file is absent or reading throws. Null inputs compare
	 * as empty strings; e.g. line "admin;secret;9" with admin/secret yields right 9.
	 */
	public static loginInfo getLoginAuthenticate(String login, String password) {
		loginInfo loginInfo = null;
		
		if (login == null) login = "";
		if (password == null) password = "";
		
		try {
			checkPlatform();
			
			if (new File(passwordPath + "pwd").exists()) {
				BufferedReader reader;
				String line;
				String[] fields;
				int records = 0;
				
				int trials = 0;
				// An empty read is retried up to ten times, 5 ms apart.
				while (records == 0 && trials < 10){
					reader = new BufferedReader(new FileReader(passwordPath + "pwd"));
				
					while (loginInfo == null && (line = reader.readLine()) != null) {
						// The -1 limit keeps trailing empty fields, so "u;p;" still has three
						// fields and yields right 0.
						fields = line.split(";", -1);
							
						if (fields.length > 2 && fields[0].equals(login) && fields[1].equals(password)) {
							if (loginInfo != null) {
								int right = 0;
								if (fields[2] != null && !fields[2].equals("")) right = Integer.parseInt(fields[2]);
								if (right > loginInfo.right) loginInfo.right = right;
							} else {
								loginInfo = new loginInfo();
								loginInfo.login = login;
								loginInfo.active = true;
								loginInfo.right = 0;
								if (fields[2] != null && !fields[2].equals("")) loginInfo.right = Integer.parseInt(fields[2]);	
							}
						}
						records ++;
					}
					
					reader.close();
					
					if (records == 0) {
						Thread.sleep(5);
						trials ++;
					}
				}
					
				if (records==0) System.out.println("loginUtils: fail to read pwd");
			}
		
		} catch (Exception e) {
		}
		
		return loginInfo;
	}
	
	/**
	 * Returns 0 when the session's stored credentials authenticate with at least the requested
	 * right, and -2 when they authenticate with a lower right. Returns -1 for no session, a
	 * session created by this request, or failed authentication.
	 */
	public static int checkAuthorize(HttpSession session, int right) {
		if (session == null) return -1;
		if (session.isNew()) return -1;
		
		loginInfo loginInfo = getLoginAuthenticate(nvl((String)session.getAttribute("login")), nvl((String)session.getAttribute("password")));
		if (loginInfo == null) return -1;
		if (loginInfo.right < right) return -2;
		return 0;
	}
	
	public static boolean checkLogin(HttpServletRequest req, int right) {	
		int authorize = 0;
		
		try {
			if (passwordRequired(right)) {
				authorize = loginUtils.checkAuthorize(req.getSession(true), right);
				if (authorize != 0) {
					// The full URL plus query string is saved so the login page can send the user
					// back here after signing in.
					String url = new String(req.getRequestURL());
		            if (req.getQueryString() != null) url += "?" + req.getQueryString();
		            req.setAttribute("url", url);
				}
				if (authorize == -2) req.setAttribute("authorized", "failed");
			}
		} catch (Exception e) {
		}
		
		if (authorize == 0) return true;
		else return false;
	}
	
	static	int 	platform;
	
	private static final String LINUX_TESTFILE = "webapps/examples/index.htm";
	private static final String WIN_TESTFILE = "webapps\\examples\\index.htm";
	
	private static final int LINUX_PLATFORM = 1;
	private static final int WIN_PLATFORM = 0;
	
	private static String passwordPath;
	
	private static void checkPlatform() throws Exception {
		// Paths are relative to the working directory. The Windows test file is checked first, and
		// when neither file exists Windows is also chosen.
		if (new File(WIN_TESTFILE).exists()) platform = WIN_PLATFORM;
		else if (new File(LINUX_TESTFILE).exists()) platform = LINUX_PLATFORM;
		else platform = WIN_PLATFORM;
		
		if (platform == WIN_PLATFORM) {
			passwordPath = "Sys\\Config\\";
		}
		else {
			// The trailing dot makes the Linux file "Sys/Config/.pwd".
			passwordPath = "Sys/Config/.";
		}
	}
	
	public static boolean passwordRequired(int right) {
		try {
			checkPlatform();
			if (new File(passwordPath + "pwd").exists()) {
				BufferedReader reader;
				String line;
				String[] fields;
				int records = 0;
				
				int trials = 0;
				while (records == 0 && trials < 10){
					reader = new BufferedReader(new FileReader(passwordPath + "pwd"));
				
					while ((line = reader.readLine()) != null) {
						fields = line.split(";", -1);
							
						// A right-5 or right-9 line marked "disabled" turns off the password for
						// any requested right up to its own. So "x;y;5;disabled" makes
						// passwordRequired(5) false but leaves passwordRequired(9) true.
						if (fields.length > 3 &&
								(fields[2].equals("5") && fields[3].equals("disabled") || fields[2].equals("9") && fields[3].equals("disabled"))) {
							int requiredRight = 0;
							if (fields[2] != null && !fields[2].equals("")) requiredRight = Integer.parseInt(fields[2]);
							if (requiredRight >= right) {
								reader.close();
								return false;
							}
						}
						
						records ++;
					}
					
					reader.close();
					
					if (records == 0) {
						Thread.sleep(5);
						trials ++;
					}
				}
					
				if (records==0) {
					System.out.println("loginUtils: fail to read pwd");
					return true;
				}
			}
			
			// A missing file, a file without such a line, or an exception all require a password.
			return true;
		} catch (Exception e) {
			return true;
		}
	}
}
