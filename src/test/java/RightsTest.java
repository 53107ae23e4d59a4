/*
 * Checks how pages enforce the login rights in Sys/Config/.pwd, whose lines read
 * name;password;right; with an optional trailing disabled. A right-5 user is sent to the
 * administrator login on the diagnostic page while the right-9 admin sees it. An anonymous browser
 * opens pages up to the right of a disabled line. Repeated loads under a disabled line must not
 * keep files open.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** The login rights the pages check: right 5 (user) and right 9 (administrator), and disabled lines. */
public class RightsTest extends WebTestBase {

	/**
	 * Every test shares one server and home, so the default two accounts are put back for the
	 * tests that follow.
	 */
	@After
	public void restorePasswords() throws Exception {
		write("Sys/Config/.pwd", "admin;adminpw;9;", "user;userpw;5;");
	}

	@Test
	public void userIsSentToLoginFromAnAdministratorPage() throws Exception {
		String page = user().get("diagnostic_html");
		assertTrue(page.contains("Please Login as Administrator") && page.contains("name='pwd'"));
		assertTrue(admin().get("diagnostic_html").contains("DiagServlet"));
	}

	@Test
	public void disabledLineOpensPagesUpToItsRight() throws Exception {
		write("Sys/Config/.pwd", "admin;adminpw;9;", "user;userpw;5;disabled");
		assertTrue(new Browser().get("reading_html").contains("selectgroup"));
		assertTrue(new Browser().get("diagnostic_html").contains("name='pwd'"));
		write("Sys/Config/.pwd", "admin;adminpw;9;disabled", "user;userpw;5;");
		assertTrue(new Browser().get("diagnostic_html").contains("DiagServlet"));
	}

	@Test
	public void disabledLineLeavesNoFileOpen() throws Exception {
		write("Sys/Config/.pwd", "admin;adminpw;9;", "user;userpw;5;disabled");
		Browser browser = new Browser();
		browser.get("reading_html");
		// Counts this process's open descriptors through /proc, which exists only on Linux; the
		// first load before counting lets one-time openings happen first.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) browser.get("reading_html");
		// Leaking one descriptor per request would add 50, which fails this bound of fewer than
		// 25.
		assertTrue(new File("/proc/self/fd").list().length < open + 25);
	}
}
