/*
 * Logs in through the login form: a wrong password is refused, the right one replaces the cookie
 * and redirects to the requested url, and logout sends back to index.htm and the login form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends WebTestBase {

	@Test
	public void logInWrongPasswordAndLogOut() throws Exception {
		Browser browser = new Browser();
		browser.get("login");
		assertTrue(browser.post("login", "login", "admin", "pwd", "nope", "url", "reading_html").contains("Wrong Password"));
		String before = browser.cookie;
		browser.post("login", "login", "admin", "pwd", "adminpw", "url", "reading_html");
		assertEquals(302, browser.status);
		assertNotEquals(before, browser.cookie);
		assertTrue(browser.location.endsWith("/examples/reading_html"));
		assertTrue(browser.get("reading_html").contains("selectgroup"));
		browser.get("login?logout=1");
		assertTrue(browser.location.endsWith("/examples/index.htm"));
		assertTrue(browser.get("reading_html").contains("name='pwd'"));
	}
}
