/*
 * Drives the admin configuration pages and checks both the replies and the files they write. The
 * pages covered are alarm limits, the VC command settings, coordinator ports, SMTP, user passwords
 * and recorded-data download. For the VC and coordinator saves, vc listens on the port named in
 * the config and received returns the message the servlet sent, so the tests see which parts are
 * restarted. Tests that change .pwd put back the two standard users in finally, so later tests can
 * still log in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;

/** Jobs 17, 18, 20, 21, 22, 23: alarms, VC and coordinator configuration, SMTP, users, downloads. */
public class ConfigTest extends WebTestBase {
	static final String READING = time(-20) + " ,Device 5,23.4 C,45.0 %\n" + time(-10) + " ,Device 5,23.5 C,45.2 %\n";

	@Before
	public void files() throws Exception {
		SensorPostTest.writeTransmitters();
		// Removed so the alarm form first shows its defaults, 100.0 high and 0.0 low.
		new File("Sys/Config/000000000501_alarmCfg.csv").delete();
		write("version.xml", "<version><releaseVersion>2.5</releaseVersion></version>");
		write("Sys/Config/SMTPManagement.csv", "SMTPEnabled,Disabled", "SMTPServer,mail.example.com", "SMTPPort,25", "Security,None");
		write("Sys/Data/000000000501_reading.csv", READING.trim().split("\n"));
		new File("webapps/examples/temp").mkdirs();
		new File("App").mkdirs();
	}

	@Test
	public void alarmFormSavesLimitsAndShowsDefaultsForEmptyOnes() throws Exception {
		Browser admin = admin();
		String page = admin.get("alarmPost?MAC=000000000501&group=A");
		assertTrue(page.contains("<td> Temperature <select name='rangeType1'") && page.contains("<td> Humidity <select name='rangeType2'"));
		assertTrue(page.contains("name='high1' id='high1' value='100.0'") && page.contains("name='low1' id='low1' value='0.0'"));
		// Empty low1, empty high2 and a non-number low2 test how gaps are saved; only smtp1 is
		// checked.
		page = admin.post("alarmPost", "MAC", "000000000501", "group", "A", "rangeType1", "high/low", "high1", "30", "low1", "",
				"msg1", "Hot", "smtp1", "1", "rangeType2", "high", "high2", "", "low2", "abc", "msg2", "");
		String[] lines = read("Sys/Config/000000000501_alarmCfg.csv").split("\n");
		// Empty fields stay empty in the file while the non-number low2 is saved as 0, and only
		// the checked reading is Enabled.
		assertEquals("reading1,Enabled,high/low,30,,Hot", lines[0]);
		assertEquals("reading2,Disabled,high,,0,", lines[1]);
		assertTrue(page.contains("name='high1' id='high1' value='30'") && page.contains("name='low1' id='low1' value='0.0'"));
		assertTrue(page.contains("name='high2' id='high2' value='100.0'") && page.contains("name='low2' id='low2' value='0'"));
		assertTrue(page.contains("name='smtp1' id='smtp1' value='1' checked='checked'"));
		new File("Sys/Config/transmitterList.txt").delete();
		assertTrue(admin.get("alarmPost?MAC=000000000501&group=A").contains("No Device Detected"));
	}

	/** commandConf's form as a browser sends it: text fields always, checked boxes only. */
	static String[] vcForm(String udpPort, String... checked) {
		// Six fixed entries plus a name/"1" pair per checked box; vcForm("50003", "timeStamp",
		// "readingUnit") gives ten entries, and unchecked boxes are absent as a browser leaves
		// them out.
		String[] form = new String[6 + 2 * checked.length];
		String[] fixed = {"udpPort", udpPort, "tcpPort", "50006", "localPort", "2000"};
		System.arraycopy(fixed, 0, form, 0, 6);
		for (int i = 0; i < checked.length; i++) {
			form[6 + 2 * i] = checked[i];
			form[7 + 2 * i] = "1";
		}
		return form;
	}

	@Test
	public void vcConfigurationSavesAndRestartsWhatChanged() throws Exception {
		Browser admin = admin();
		String page = admin.get("commandConf");
		assertTrue(page.contains("id='udpPort' value='50002'") && page.contains("<td>Version</td><td>2.5</td>"));
		CompletableFuture<String> vc = vc(50105, "OK");
		page = admin.post("commandConf", vcForm("50003", "timeStamp", "readingUnit"));
		// Only the UDP port changed, so UDP is the only part named after STOPRESTART.
		assertEquals("STOPRESTART;UDP;", received(vc));
		String config = read("Sys/Config/config.xml");
		assertTrue(config.contains("<UDPPort>50003</UDPPort>") && config.contains("<ticketServerPort>50105</ticketServerPort>"));
		assertTrue(page.contains("id='udpPort' value='50003'"));
	}

	@Test
	public void stopRestartNamesOnlyWhatChanged() throws Exception {
		Browser admin = admin();
		admin.get("commandConf");
		CompletableFuture<String> vc = vc(50105, "OK");
		admin.post("commandConf", vcForm("50002", "timeStamp", "readingUnit", "opcSrvr"));
		// Checking opcSrvr names COMMAND; posting the same form again changes nothing and leaves a
		// bare STOPRESTART.
		assertEquals("STOPRESTART;COMMAND;", received(vc));
		vc = vc(50105, "OK");
		admin.post("commandConf", vcForm("50002", "timeStamp", "readingUnit", "opcSrvr"));
		assertEquals("STOPRESTART;", received(vc));
	}

	@Test
	public void vcConfigurationSaveWithoutVcShowsError() throws Exception {
		// With ticketServerPort moved to 50199 nothing answers there, and the save ends in 500.
		write("Sys/Config/config.xml", read("Sys/Config/config.xml").replace("50105", "50199"));
		Browser admin = admin();
		admin.get("commandConf");
		admin.post("commandConf", vcForm("50002", "timeStamp", "readingUnit"));
		assertEquals(500, admin.status);
	}

	@Test
	public void coordinatorPortsSavedRestartedAndPageShown() throws Exception {
		Browser admin = admin();
		assertTrue(admin.get("coordinatorConf").contains("name='tcpPort'"));
		CompletableFuture<String> vc = vc(50001, "OK");
		String page = admin.post("coordinatorConf", "udpPort", "6001", "tcpPort", "6002");
		assertEquals("STOPRESTART;", received(vc));
		String config = read("App/config.xml");
		assertTrue(config.contains("<UDPPort>6001</UDPPort>") && config.contains("<TCPPort>6002</TCPPort>"));
		assertTrue(page.contains("Coordinator Port Setup") && page.contains("name='udpPort'"));
	}

	@Test
	public void coordinatorSaveWithoutConfigFolderShowsError() throws Exception {
		Browser admin = admin();
		// The App folder is emptied and removed, so writing App/config.xml fails and the page
		// answers 500.
		for (File file : new File("App").listFiles()) file.delete();
		new File("App").delete();
		admin.post("coordinatorConf", "udpPort", "6001", "tcpPort", "6002");
		assertEquals(500, admin.status);
	}

	@Test
	public void smtpSettingsSaved() throws Exception {
		Browser admin = admin();
		assertTrue(admin.get("management").contains("id='smtpSrvrIP' value='mail.example.com'"));
		String page = admin.post("management", "smtpEnabled", "1", "smtpSrvrIP", "smtp.local", "smtpSrvrPort", "587",
				"smtpSecurity", "TLS", "smtpUsername", "u", "smtpPassword", "p", "smtpRetypePassword", "p", "from", "a@b.c",
				"to", "d@e.f", "subject", "Alarm", "reminderInterval", "10", "transmissionDly", "0");
		assertEquals("SMTPEnabled,Enabled\nSMTPServer,smtp.local\nSMTPPort,587\nSecurity,TLS\nUsername,u\nPassword,p\n"
				+ "SMTPFrom,a@b.c\nSMTPTo,d@e.f\nSMTPSubject,Alarm\nRemind,10\nDelay,0\n", read("Sys/Config/SMTPManagement.csv"));
		assertTrue(page.contains("id='smtpSrvrIP' value='smtp.local'") && page.contains("<option value='TLS' selected='selected' >"));
	}

	@Test
	public void changedPasswordLogsInAndOldOneNoLonger() throws Exception {
		try {
			Browser admin = admin();
			assertTrue(admin.get("security").contains("admin (Administrator) "));
			assertTrue(admin.get("security?change=user").contains("id='nusername' value='user'"));
			admin.post("security", "usr", "user", "enabled", "enabled", "nusername", "user", "npwd", "newpw", "cpwd", "newpw");
			// Each .pwd line is name;password;number;, and only the user's password changed.
			assertEquals("admin;adminpw;9;\nuser;newpw;5;\n", read("Sys/Config/.pwd"));
			assertEquals(302, new Browser().login("user", "newpw").status);
			Browser old = new Browser();
			old.get("login");
			assertTrue(old.post("login", "login", "user", "pwd", "userpw", "url", "index.htm").contains("Wrong Password"));
		} finally {
			write("Sys/Config/.pwd", "admin;adminpw;9;", "user;userpw;5;");
		}
	}

	@Test
	public void userListShowsNamesAsTextAndNoPasswords() throws Exception {
		try {
			write("Sys/Config/.pwd", "admin;adminpw;9;", "Tom & Ann;userpw;5;");
			String page = admin().get("security");
			// The name is escaped as HTML text (&amp;) and URL-encoded in the link (+ and %26).
			assertTrue(page.contains(">Tom &amp; Ann </td>") && page.contains("href='security?change=Tom+%26+Ann'"));
			assertFalse(page.contains("adminpw") || page.contains("userpw"));
		} finally {
			write("Sys/Config/.pwd", "admin;adminpw;9;", "user;userpw;5;");
		}
	}

	@Test
	public void downloadHoldsTheReadingFile() throws Exception {
		Browser admin = admin();
		String page = admin.get("retrieveSet?group=A");
		assertTrue(page.contains("<td>Lab</td>") && page.contains("<td>Hall</td>") && !page.contains("<td>Roof</td>"));
		assertTrue(page.contains("name=\"create0\"") && page.contains("href=\"archive/000000000501/\""));
		assertTrue(new File("webapps/examples/archive/000000000501").isDirectory());
		admin.post("retrieveSet", "create0", "Download Current Recorded Data", "MAC0", "000000000501");
		assertEquals(302, admin.status);
		// 15 is the length of /examples/temp/, so name is the temp file's own name.
		String name = admin.location.substring(admin.location.indexOf("/examples/temp/") + 15);
		assertTrue(name.startsWith("000000000501_"));
		assertEquals(READING, read("webapps/examples/temp/" + name));
		Browser stranger = new Browser();
		stranger.post("retrieveSet", "create0", "Download Current Recorded Data", "MAC0", "000000000501");
		// A browser that is not logged in gets 200 rather than the 302 to a file.
		assertEquals(200, stranger.status);
	}
}
