/*
 * Writes five transmitters, four in group A and one in group B, each with a sensor group, a latest
 * reading, a diag line and a status file whose ages are set by secondsAgo. The tests check the
 * readings, diagnostic and gauge pages and the replies they poll: readingsRsp, DiagServlet,
 * sensorPostRsp and the JSONP sensorPostRsp_no_sec1. line picks one transmitter's row out of a
 * multi-line reply, and now holds the time expected back for the transmitters written 0 s ago.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** Readings, diagnostic and gauge pages and the data URLs they poll (jobs 3-6, 12-14, 27, 31). */
public class ReadingsTest extends WebTestBase {
	/** The time written for the fresh transmitters, as the servlets print it back. */
	String now;

	/** One transmitter: group, latest reading and diag written secondsAgo, with its period. */
	static void transmitter(String mac12, String group, String reading, int period, int secondsAgo) throws Exception {
		String t = time(-secondsAgo) + " ,";
		write("Sys/Config/" + mac12 + "_sensorCfg.csv", "adjGeneralGroup=" + group + ";");
		write("Sys/Data/" + mac12 + "_latestreading.csv", t + reading);
		write("Sys/Data/" + mac12 + "_diag.csv", t + "ACAdaptor 0,Battery 1.45,RSSI 80,SucRate 95%,period " + period);
		// substring(10) keeps the MAC's last two digits, so 000000000401 gets 10.0.0.01.
		write("Sys/Data/" + mac12 + "_status.csv", "staticIP=10.0.0." + mac12.substring(10), "powersave=0");
	}

	@Before
	public void home() throws Exception {
		write("Sys/Config/transmitterList.txt", "00:00:00:00:04:01;Hall", "00:00:00:00:04:02;Roof",
				"00:00:00:00:04:03;Cellar", "00:00:00:00:04:04;Yard", "00:00:00:00:04:05;Attic");
		now = time(0) + " ";
		// Ages set the lost cases: Roof is 50 s old with period 10 and Cellar 100 s with period
		// 30, both under 60 s or four periods, while Attic at 70 s with period 10 is past both.
		transmitter("000000000401", "A", "Device 5,23.5 C,45.2 %", 10, 0);
		transmitter("000000000402", "A", "Device 6,21.0 C,40.0 %,19.5 C,1013.2 hPa", 10, 50);
		transmitter("000000000403", "A", "Device 5,20.0 C,50.0 %", 30, 100);
		transmitter("000000000404", "B", "Device 2,18.0 C,17.5 C,1000.1 hPa", 10, 0);
		transmitter("000000000405", "A", "Device 5,19.0 C,55.0 %", 10, 70);
		// Removed so the gauge page starts from its default scales.
		new File("Sys/Config/000000000401_gaugeSetting.csv").delete();
	}

	/** The reply line that starts with key=value, or "" when there is none. */
	static String line(String reply, String start) {
		// Returns the first line with the prefix, so callers must give enough of the MAC to tell
		// rows apart.
		for (String l : reply.split("\n"))
			if (l.startsWith(start)) return l;
		return "";
	}

	@Test
	public void readingsPagePollsReadingsOfItsGroup() throws Exception {
		String page = user().get("reading_html?group=A");
		assertTrue(page.contains("id=\"selectgroup\""));
		assertTrue(page.contains("selectedIndex=1;group='A'"));
		assertTrue(page.contains("request('readingsRsp?start=\"+start+\"&count=\"+count+\"&group=\"+group+\"')"));
	}

	@Test
	public void readingsGivesALinePerTransmitterOfTheGroup() throws Exception {
		Browser user = user();
		String reply = user.post("readingsRsp?start=0&count=12&group=A", "user", "datetime");
		assertTrue(line(reply, "mac=00:00:00:00:04:01").startsWith("mac=00:00:00:00:04:01,ip=10.0.0.01,label=Hall,"
				+ "rlabel1=Temperature,rd1=23.5,runit1=C,rlabel2=Humidity,rd2=45.2,runit2=%,rlabel3=,rd3= ,runit3=,"));
		assertTrue(line(reply, "mac=00:00:00:00:04:01").contains(",signal=80,battType=0,batt=1.45,errMsg1=,lastupdate=" + now + ","));
		// Yard is in group B, so it has no row and the total counts the four group A transmitters.
		assertEquals("", line(reply, "mac=00:00:00:00:04:04"));
		assertEquals("totaltransmitters=4,", line(reply, "totaltransmitters"));
		// start and count page through the group
		reply = user.post("readingsRsp?start=1&count=1&group=A");
		assertTrue(reply.contains("mac=00:00:00:00:04:02,") && !reply.contains("04:01,") && !reply.contains("04:03,"));
		assertTrue(user.post("readingsRsp?group=B").contains("mac=00:00:00:00:04:04,"));
	}

	@Test
	public void readingsLabelTheSensorsOfTypeSix() throws Exception {
		String roof = line(user().post("readingsRsp?group=A"), "mac=00:00:00:00:04:02");
		// Type 6 numbers its two temperatures and adds pressure, leaving the fifth slot empty.
		assertTrue(roof.contains("rlabel1=Temperature 1,rd1=21.0,runit1=C,rlabel2=Humidity,rd2=40.0,runit2=%,"
				+ "rlabel3=Temperature 2,rd3=19.5,runit3=C,rlabel4=Pressure,rd4=1013.2,runit4=hPa,rlabel5=,"));
	}

	@Test
	public void lostAfterFourPeriodsAndNoSoonerThanSixtySeconds() throws Exception {
		Browser admin = admin();
		String readings = admin.post("readingsRsp?group=A");
		String diag = admin.post("DiagServlet?group=A");
		for (String mac : new String[] {"02", "03", "05"}) {
			// Only Attic is past both limits, so only it carries Lost, in readingsRsp and
			// sensorPostRsp alike.
			String expected = mac.equals("05") ? "Lost" : "";
			assertTrue(mac, line(readings, "mac=00:00:00:00:04:" + mac).contains(",errMsg1=" + expected + ","));
			assertTrue(mac, admin.post("sensorPostRsp?device=00:00:00:00:04:" + mac).contains(",errMsg1=" + expected + ","));
		}
		// A lost transmitter's row has Lost where its time would be.
		assertTrue(line(diag, "Attic,").startsWith("Attic,Lost,ACAdaptor 0"));
		assertTrue(line(diag, "Roof,").matches("Roof,\\d{4}/.*,period 10,mac 000000000402"));
		assertTrue(line(diag, "Cellar,").matches("Cellar,\\d{4}/.*,period 30,mac 000000000403"));
	}

	@Test
	public void emptyTransmitterListShowsNoDevice() throws Exception {
		write("Sys/Config/transmitterList.txt");
		Browser user = user();
		assertTrue(user.get("GaugePost?group=A").contains("No Device Detected."));
		String reply = user.post("readingsRsp?group=A");
		assertTrue(reply.contains("totaltransmitters=0,") && !reply.contains("mac="));
	}

	@Test
	public void diagnosticPagePollsDiagServlet() throws Exception {
		String page = admin().get("diagnostic_html?group=A");
		assertTrue(page.contains("group='A'"));
		assertTrue(page.contains("request('DiagServlet?group=\"+group+\"')"));
	}

	@Test
	public void diagServletGivesARowPerTransmitterOfTheGroup() throws Exception {
		String reply = admin().post("DiagServlet?group=A", "user", "datetime");
		// The row is label, time, then the diag fields with SucRate's % dropped, ending with
		// period and mac.
		assertEquals("Hall," + now + ",ACAdaptor 0,Battery 1.45,RSSI 80,SucRate 95,period 10,mac 000000000401", line(reply, "Hall,"));
		assertEquals("", line(reply, "Yard,"));
	}

	@Test
	public void diagServletGoesOnPastAnEmptyDiagFile() throws Exception {
		// With Hall's diag file empty, Hall gets no row, yet the rows after it still come.
		write("Sys/Data/000000000401_diag.csv");
		String reply = admin().post("DiagServlet?group=A");
		assertEquals("", line(reply, "Hall,"));
		assertTrue(line(reply, "Roof,").endsWith(",period 10,mac 000000000402"));
	}

	@Test
	public void gaugePageFeedsOnSensorPostRspAndKeepsToTheGroup() throws Exception {
		Browser user = user();
		String page = user.get("GaugePost?MAC=000000000401&group=A");
		assertTrue(page.contains("var url1=\"sensorPostRsp?device=00:00:00:00:04:01\""));
		assertTrue(page.contains("<option value=\"000000000401\" selected=\"selected\">Hall</option>"));
		assertTrue(page.contains("id=\"jGaugeDemo4\"") && page.contains("value=\"60.0\""));
		assertFalse(page.contains("Yard"));
		// a transmitter of another group gives way to the group's first one
		page = user.get("GaugePost?MAC=000000000404&group=A");
		assertTrue(page.contains("device=00:00:00:00:04:01\""));
		assertTrue(user.get("GaugePost?MAC=000000000401&group=B").contains("device=00:00:00:00:04:04\""));
	}

	@Test
	public void gaugePageTakesALineWithoutLabelAndAnAbsentList() throws Exception {
		write("Sys/Config/transmitterList.txt", "00:00:00:00:04:01", "00:00:00:00:04:02;Roof");
		Browser user = user();
		assertTrue(user.get("GaugePost?MAC=000000000401&group=A").contains("<option value=\"000000000402\">Roof</option>"));
		new File("Sys/Config/transmitterList.txt").delete();
		assertTrue(user.get("GaugePost?group=A").contains("No Device Detected."));
	}

	@Test
	public void gaugeSaveWritesTheScales() throws Exception {
		Browser user = user();
		user.get("GaugePost?MAC=000000000401&group=A");
		String page = user.post("GaugePost", "save", "yes", "mac_str", "000000000401", "sb1", "-10", "se1", "50", "rb1", "80", "re1", "95");
		// Given values are saved as numbers, and the second gauge keeps its defaults 0.0, 60.0,
		// 75.0 and 100.0.
		assertTrue(read("Sys/Config/000000000401_gaugeSetting.csv").startsWith("sb1=-10.0;se1=50.0;rb1=80.0;re1=95.0;sb2=0.0;se2=60.0;rb2=75.0;re2=100.0;"));
		assertTrue(page.contains("id=\"sb1\" size=\"6\" value=\"-10.0\""));
		assertTrue(page.contains("id=\"re1\" name=\"re1\" size=\"5\" value=\"95.0\""));
		// the page closes the settings file it read (open files are listed on Linux)
		File[] open = new File("/proc/self/fd").listFiles();
		for (int i = 0; open != null && i < open.length; i++)
			assertFalse(open[i].getCanonicalPath().endsWith("000000000401_gaugeSetting.csv"));
	}

	@Test
	public void sensorPostRspGivesOneTransmittersReadings() throws Exception {
		String reply = user().post("sensorPostRsp?device=00:00:00:00:04:01", "user", "datetime");
		// Unlike readingsRsp, an empty slot here has rd3= with no space.
		assertTrue(reply.contains("MAC=00:00:00:00:04:01,rlabel1=Temperature,rd1=23.5,runit1=C,rlabel2=Humidity,rd2=45.2,runit2=%,"
				+ "rlabel3=,rd3=,runit3=,"));
		assertTrue(reply.contains(",lastupdate=" + now + ",errMsg1=,"));
	}

	@Test
	public void jsonpReadingsForOutsidePages() throws Exception {
		Browser outside = new Browser();
		String reply = outside.get("sensorPostRsp_no_sec1?MAC=000000000401&callback=cb");
		assertTrue(reply.startsWith("cb([ { MAC:\"000000000401\"},{ errMsg:\"\"},{ time:\"" + now + "\"},"
				+ "{ label:\"Temperature\",reading:\"23.5\",unit:\"C\"},{ label:\"Humidity\",reading:\"45.2\",unit:\"%\"},{ label:\"\"}"));
		assertTrue(reply.endsWith("])"));
		// Attic is past its lost limit, so the JSONP reply carries Lost too.
		assertTrue(outside.get("sensorPostRsp_no_sec1?MAC=000000000405&callback=cb").contains("{ errMsg:\"Lost\"}"));
		// a callback that is no plain name is not echoed
		assertFalse(outside.get("sensorPostRsp_no_sec1?MAC=000000000401&callback=alert(1)//").contains("alert"));
	}

	@Test
	public void readingAndDiagnosticServeTheirFiles() throws Exception {
		write("webapps/examples/reading.txt", "reading line 1", "reading line 2");
		write("webapps/examples/diagnostic.txt", "diagnostic line");
		Browser user = user();
		assertEquals("reading line 1\nreading line 2\n", user.get("reading"));
		assertEquals("diagnostic line\n", user.get("diagnostic"));
		Browser stranger = new Browser();
		stranger.get("reading");
		// Without a login, reading redirects to the login page instead of serving the file.
		assertEquals(302, stranger.status);
		assertTrue(stranger.location.endsWith("/examples/login"));
	}
}
