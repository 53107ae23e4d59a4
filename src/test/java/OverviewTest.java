/*
 * Writes two transmitters to both Sys/Config and App lists, their latest readings under Data/, and
 * a status file for the first one only. The tests then check the landing page links, the clock and
 * uptime line of overviewPostRsp, the overviewSet boxes, the GetUnitList JSONP reply and
 * HelloServlet's echo and reading list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** Landing page, VC clock, network overview, unit list and HelloServlet (jobs 2, 19, 24, 25, 26). */
public class OverviewTest extends WebTestBase {

	@Before
	public void home() throws Exception {
		write("Sys/Config/transmitterList.txt", "00:00:00:00:04:11;Porch", "00:00:00:00:04:12;Shed");
		write("App/transmitterList.txt", "00:00:00:00:04:11;Porch", "00:00:00:00:04:12;Shed");
		write("Data/000000000411_latestreading.csv", "2026/01/02 03:04:05 ,Device 5,23.5 C,45.2 %");
		write("Data/000000000412_latestreading.csv", "2026/01/02 03:04:06 ,Device 1,19.0 F");
		// Only 0411 has a status file, so overviewSet shows a box for it and none for 0412.
		write("Data/000000000411_status.csv", "Date=2026/01/02 03-04-05 ", "SSID=lab", "dhcp=1", "staticIP=10.0.0.11", "period=30");
	}

	@Test
	public void landingPageLinksIntoTheApp() throws Exception {
		String page = new Browser().get("index.htm");
		assertTrue(page.contains("href=\"reading_html\"") && page.contains("href=\"servlet2\""));
	}

	@Test
	public void overviewPostRspGivesClockAndUptime() throws Exception {
		// 90061 s is 86400+3600+60+1, so uptime reads 1d 1h 1m 1s, or 2s if a second passes before
		// the reply.
		write("Sys/Data/uptime.dat", "2020/01/01 00:00:00", time(-90061));
		String reply = user().post("overviewPostRsp");
		assertTrue(reply, reply.matches("(?s).*\nlastupdate=\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d,uptime=1d 1h 1m [12]s ,\n.*"));
	}

	@Test
	public void overviewPostRspGivesTheClockWhenUptimeIsEmpty() throws Exception {
		write("Sys/Data/uptime.dat");
		String reply = user().post("overviewPostRsp");
		assertTrue(reply, reply.matches("(?s).*\nlastupdate=\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d,\n.*"));
	}

	@Test
	public void overviewSetShowsABoxPerTransmitter() throws Exception {
		String page = admin().get("overviewSet");
		assertTrue(page.contains("<td>MAC: 00:00:00:00:04:11</td>"));
		assertTrue(page.contains("SSID: \nlab</td>") && page.contains("DHCP: Enabled") && page.contains("Period: 30 second"));
		assertTrue(!page.contains("04:12"));
	}

	@Test
	public void unitListIsJsonpWithACleanedCallback() throws Exception {
		String expected = "([ { status:\"ok\"},{ MAC:\"000000000411\",name:\"Porch\"},{ MAC:\"000000000412\",name:\"Shed\"}])";
		assertEquals("cb" + expected, new Browser().get("GetUnitList?callback=cb"));
		// Characters other than the name are dropped, so alert(cb); becomes alertcb.
		assertEquals("alertcb" + expected, new Browser().get("GetUnitList?callback=alert(cb);"));
	}

	@Test
	public void unitListTakesALineWithoutLabelAndAnAbsentList() throws Exception {
		write("Sys/Config/transmitterList.txt", "00:00:00:00:04:11", "00:00:00:00:04:12;Shed");
		// A line without a semicolon gives an empty name, and a missing list gives status No
		// Device.
		assertEquals("cb([ { status:\"ok\"},{ MAC:\"000000000411\",name:\"\"},{ MAC:\"000000000412\",name:\"Shed\"}])",
				new Browser().get("GetUnitList?callback=cb"));
		new File("Sys/Config/transmitterList.txt").delete();
		assertEquals("cb([ { status:\"No Device\"}])", new Browser().get("GetUnitList?callback=cb"));
	}

	@Test
	public void helloServletEchoesAndListsLatestReadings() throws Exception {
		Browser user = user();
		assertTrue(user.get("HelloServlet?q=hi").contains("The paramter q was \"hi\"."));
		assertTrue(user.post("HelloServlet").contains(
				"Porch,2026/01/02 03:04:05 ,23.5 C,45.2 %,**Shed,2026/01/02 03:04:06 ,19.0 F,**"));
	}

	@Test
	public void helloServletTakesALineWithoutLabelAndFailsOnAMissingReadingFile() throws Exception {
		write("App/transmitterList.txt", "00:00:00:00:04:11;Porch", "00:00:00:00:04:12");
		Browser user = user();
		assertTrue(user.post("HelloServlet").contains("Porch,2026/01/02 03:04:05 ,23.5 C,45.2 %,**,2026/01/02 03:04:06 ,19.0 F,**"));
		// a transmitter without readings must not end the list as if it were complete
		write("App/transmitterList.txt", "00:00:00:00:04:13;Barn", "00:00:00:00:04:11;Porch");
		// Barn, listed first, has no latest reading file, so the request ends in 500 instead of a
		// short list.
		user.post("HelloServlet");
		assertEquals(500, user.status);
	}
}
