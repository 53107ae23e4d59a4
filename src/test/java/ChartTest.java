/*
 * Checks the chart page and the servlets that feed it, using files that the @Before method writes
 * for three transmitters: A1 and A2 in group A, B1 in group B. A1 gets 180 live readings and a
 * chart folder under webapps/examples. A2 gets only a fresh latest reading and diag, and B1 gets
 * one archived day plus a latest reading in F. history walks gdata1_h page by page, passing each
 * page's end: values into the next request. The tests then match the reply text, or parse it with
 * xml when the servlet answers in XML.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/** The chart page and its data servlets: flashChartConf, gdata1_h, gdata1, gdata1_fake, generate*. */
public class ChartTest extends WebTestBase {
	static final String A1 = "000000000301", A2 = "000000000302", B1 = "000000000303";
	static final String[] LIST = { "00:00:00:00:03:01;Chart A1", "00:00:00:00:03:02;Chart A2", "00:00:00:00:03:03;Chart B1" };

	@Before
	public void home() throws Exception {
		write("Sys/Config/transmitterList.txt", LIST);
		write("Sys/Config/" + A1 + "_sensorCfg.csv", "adjGeneralGroup=A;");
		write("Sys/Config/" + A2 + "_sensorCfg.csv", "adjGeneralGroup=A;");
		write("Sys/Config/" + B1 + "_sensorCfg.csv", "adjGeneralGroup=B;");
		// Deleted so each test starts with no saved chart settings; saveChartSettings is the test
		// that writes this file.
		new File("Sys/Config/" + A1 + "_chartSetting.csv").delete();
		// A1: type 5 reporting every 10 s, 180 readings up to now
		String[] live = new String[180];
		// With k=179-i, entry i is stamped 10*k seconds back and holds 20+k%7 plus .5 C and
		// humidity 4, k%10, .0 %. The newest entry (k=0) is 20.5 C and 40.0 %, and the one before
		// it (k=1) is 21.5 C and 41.0 %.
		for (int i = 0; i < 180; i++) live[i] = time(-10 * (179 - i)) + " ,Device 5," + (20 + (179 - i) % 7) + ".5 C,4" + (179 - i) % 10 + ".0 %";
		write("Sys/Data/" + A1 + "_reading.csv", live);
		write("Sys/Data/" + A1 + "_latestreading.csv", live[179]);
		// A2 gets a latest reading from now with period 10 but no _reading.csv, so its history has
		// nothing to page through.
		reading(A2, 0, 10);
		// B1: 2020/05/01 archived in C every 10 min (05:00 and 05:10 missing), period 600 in its _complete_ file;
		// the latest reading is in F
		List<String> day = new ArrayList<>();
		// Slot i is hour i/6, minute i%6*10 and 10+i%5 C, so 00:00, 00:10 and 00:20 hold 10, 11
		// and 12 C, and 04:50 (i=29) holds 14 C.
		for (int i = 0; i < 144; i++) if (i != 30 && i != 31) day.add(String.format("2020/05/01 %02d:%02d:00 ,Device 1,%d.0 C", i / 6, i % 6 * 10, 10 + i % 5));
		write("Sys/Data/" + B1 + "_20200502000000.csv", day.toArray(new String[0]));
		write("Sys/Data/" + B1 + "_complete_20200502000000.csv", "MAC;00:00:00:00:03:03;STATUS;3;period:600;");
		write("Sys/Data/" + B1 + "_latestreading.csv", time(0) + " ,Device 1,70.0 F");
		write("Sys/Data/" + B1 + "_reading.csv", time(0) + " ,Device 1,70.0 F");
		write("webapps/examples/" + A1 + "/chartinfo.txt", "Date:2020/05/01", "Total:2", "1:T", "2:H");
		// Three rows 30 s apart: generateData must return this file unchanged, and generateJSData
		// with ID=2 must return its third column, 40.0, 41.0 and 42.0.
		write("webapps/examples/" + A1 + "/" + A1 + "_1.csv", "12:00:00,20.5,40.0", "12:00:30,21.0,41.0", "12:01:00,21.5,42.0");
	}

	/** A type 1 reading of mac secondsAgo old, with its diag period. */
	static void reading(String mac, int secondsAgo, int period) throws Exception {
		write("Sys/Data/" + mac + "_latestreading.csv", time(-secondsAgo) + " ,Device 1,22.5 C");
		write("Sys/Data/" + mac + "_diag.csv", time(-secondsAgo) + " ,ACAdaptor 0,Battery 1.45,RSSI 80,SucRate 95%,period " + period);
	}

	/** Fetches history pages as the chart page does, following end:file=,timestamp=,pointer= until file=end. */
	static String history(Browser b, String query) throws Exception {
		// The first request has empty FILE and TIMESTAMP, P=0 and REQ=0; each later request
		// carries the previous page's end values.
		String all = "", page = b.get("gdata1_h?" + query + "&FILE=&P=0&TIMESTAMP=&REQ=0");
		for (int req = 1; !page.contains("end:file=end,"); req++) {
			// Each unfinished page must hold old# data and echo the REQ it was asked with; req<30
			// makes a servlet that never reaches file=end fail instead of looping.
			assertTrue(page, page.contains("old#") && page.contains(",REQ=" + (req - 1) + ",") && req < 30);
			// Splitting on = and , turns file=reading,timestamp=T,pointer=P, into file, reading,
			// timestamp, T, pointer, P, so end[1] is the file, end[3] the timestamp and end[5] the
			// pointer.
			String[] end = page.substring(page.indexOf("end:") + 4).split("[=,]");
			all += page;
			page = b.get("gdata1_h?" + query + "&FILE=" + end[1] + "&P=" + end[5] + "&TIMESTAMP=" + end[3] + "&REQ=" + req);
		}
		return all + page;
	}

	@Test
	public void chartPage() throws Exception {
		String page = user().get("flashChartConf?MAC=" + A2 + "&group=A");
		assertTrue(page.contains("<option value=\"" + A2 + "\" selected=\"selected\">Chart A2</option>"));
		assertTrue(page.contains("id='placeholder'"));
		assertTrue(page.contains("var url_begin = 'gdata1_h?MAC=" + A2 + "&PERIOD="));
		assertTrue(page.contains("var url_real = 'gdata1?MAC=" + A2 + "&PERIOD="));
		write("Sys/Config/transmitterList.txt");
		assertTrue(user().get("flashChartConf?MAC=" + A2 + "&group=A").contains("No Device Detected."));
	}

	@Test
	public void saveChartSettings() throws Exception {
		Browser b = user();
		b.get("flashChartConf?MAC=" + A1 + "&group=A");
		// Min1 and Max1 are saved as sb0 and se0, and the field named 0 as display0, all parsed as
		// numbers (5 becomes 5.0). Period hour is option 1 of the page's list.
		String page = b.post("flashChartConf", "save", "yes", "mac_str", A1, "Min1", "5", "Max1", "30", "0", "Max",
				"data_source", "Live", "period", "hour", "picker", "");
		String saved = read("Sys/Config/" + A1 + "_chartSetting.csv");
		assertTrue(saved, saved.startsWith("data_source=Live;period=hour;picker=;sb0=5.0;se0=30.0;display0=Max;"));
		assertTrue(page.contains("document.getElementById('Min1').value=5.0;"));
		assertTrue(page.contains("document.getElementById('Max1').value=30.0;"));
		assertTrue(page.contains("<span id='select0' >Max</span>"));
		assertTrue(page.contains("period_list.options[1].selected = 'selected';"));
		// a Min that is no number is saved empty, the rest as given
		b.post("flashChartConf", "save", "yes", "mac_str", A1, "Min1", "5,5", "Max1", "25", "data_source", "Live", "period", "day");
		assertEquals(200, b.status);
		assertTrue(read("Sys/Config/" + A1 + "_chartSetting.csv").startsWith("data_source=Live;period=day;picker=;sb0=null;se0=25.0;"));
	}

	/** Issue 5.1: the live Min/Max merge runs in the page's script (no script engine on Java 17), so this
	 * checks the script the servlet sends: each reading's max is compared with the max, as numbers. */
	@Test
	public void liveMinMaxCompareNumbers() throws Exception {
		String page = user().get("flashChartConf?MAC=" + A1 + "&group=A");
		for (int i = 0; i < 4; i++) {
			assertTrue(page.contains("else if (parseFloat(value) < parseFloat(min_value[" + i + "])||isNaN(value)) \nmin_value[" + i + "] = value;"));
			assertTrue(page.contains("else if (parseFloat(value) > parseFloat(max_value[" + i + "])||isNaN(value)) \nmax_value[" + i + "] = value;"));
		}
		// A bare value > min_value in the script would compare strings, where '9' sorts above
		// '10'.
		assertFalse(page.contains("value > min_value"));
	}

	@Test
	public void groupsInChartPage() throws Exception {
		// B1 is not in group A, so the page falls back to A1, the group's first transmitter, and
		// lists only group A.
		String page = user().get("flashChartConf?MAC=" + B1 + "&group=A");
		assertTrue(page.contains("<option value=\"" + A1 + "\" selected=\"selected\">Chart A1</option>"));
		assertTrue(page.contains(">Chart A2</option>"));
		assertFalse(page.contains("Chart B1"));
		assertTrue(page.contains("var url_real = 'gdata1?MAC=" + A1 + "&"));
		page = user().get("flashChartConf?MAC=" + B1 + "&group=B");
		assertTrue(page.contains("<option value=\"" + B1 + "\" selected=\"selected\">Chart B1</option>"));
		assertFalse(page.contains("Chart A"));
	}

	@Test
	public void liveHistoryPaged() throws Exception {
		Browser b = user();
		String all = history(b, "MAC=" + A1 + "&PERIOD=minute&SOURCE=Live&DATE=Now");
		assertTrue(all, all.contains("end:file=reading,"));
		assertTrue(all.contains("rlabel1=Temperature,rd1=21.5&21.5,runit1=C,rlabel2=Humidity,rd2=41.0&41.0,runit2=%,"));
		assertTrue(all.contains("rlabel1=Temperature,rd1=20.5&20.5,runit1=C,rlabel2=Humidity,rd2=40.0&40.0,runit2=%,"));
		// A MAC with non-digit characters gets the error text and no data rows.
		String refused = b.get("gdata1_h?MAC=0000000003..&PERIOD=minute&SOURCE=Live&DATE=Now&FILE=&P=0&TIMESTAMP=&REQ=0");
		assertTrue(refused.contains("some thing wrong !"));
		assertFalse(refused.contains("old#"));
		// A2 has a latest reading but neither a live file nor archives: the history still ends
		assertTrue(b.get("gdata1_h?MAC=" + A2 + "&PERIOD=minute&SOURCE=Live&DATE=Now&FILE=&P=0&TIMESTAMP=&REQ=0").contains("end:file=end,"));
	}

	@Test
	public void recordedDayFromArchiveInLatestUnit() throws Exception {
		String all = history(user(), "MAC=" + B1 + "&PERIOD=day&SOURCE=Recorded&DATE=2020/05/01");
		// 00:00-00:20 at 10, 11, 12 C, shown in F like the latest reading
		assertTrue(all, all.contains("lastupdate=2020/05/01 00:24:00 ,rlabel1=Temperature,rd1=50.0&53.6,runit1=F,"));
		// the 30 min gap is within 4 periods of 600 s (from _complete_): no lost mark
		assertTrue(all.contains("lastupdate=2020/05/01 05:12:00 ,rlabel1=Temperature,rd1=57.2&57.2,runit1=F,"));
		assertFalse(all.contains("rlabel1=Temperature,rd1=null"));
		// Labels step by 24 minutes; the span ending at 23:36 holds 23:20 at 10 C and 23:30 at 11
		// C, giving 50.0&51.8.
		assertTrue(all.contains("lastupdate=2020/05/01 23:36:00 ,rlabel1=Temperature,rd1=50.0&51.8,runit1=F,"));
	}

	@Test
	public void liveReading() throws Exception {
		String reply = user().get("gdata1?MAC=" + A2);
		// The first 20 characters are the timestamp and its trailing space, which is how
		// lastupdate prints it.
		String last = read("Sys/Data/" + A2 + "_latestreading.csv").substring(0, 20);
		assertTrue(reply, reply.contains("MAC=" + A2 + ",update=10,lastupdate=" + last + ","));
		assertTrue(reply.contains(",rlabel1=Temperature,rd1=22.5,runit1=C,rlabel2=,rd2= ,"));
		assertTrue(reply.contains(",errMsg=,"));
	}

	@Test
	public void lostAfterFourPeriodsAtLeastAMinute() throws Exception {
		Browser b = user();
		// Lost needs a reading older than four periods and at least 60 s. 90 s with period 30 is
		// under 120 s, and 150 s is past it. 70 s with period 5 is past the 60 s floor, although
		// four periods are only 20 s.
		reading(A2, 90, 30);
		assertTrue(b.get("gdata1?MAC=" + A2).contains(",errMsg=,"));
		reading(A2, 150, 30);
		assertTrue(b.get("gdata1?MAC=" + A2).contains(",errMsg=Lost,"));
		reading(A2, 70, 5);
		assertTrue(b.get("gdata1?MAC=" + A2).contains(",errMsg=Lost,"));
	}

	@Test
	public void recordedModePoll() throws Exception {
		assertTrue(user().get("gdata1_fake?MAC=" + A1 + "&DATE=2020/05/01").contains("MAC=" + A1 + ",lastupdate=2020/05/02 00:00:00 ,"));
	}

	@Test
	public void generateData() throws Exception {
		assertEquals(read("webapps/examples/" + A1 + "/" + A1 + "_1.csv"), user().get("generateData?MAC=" + A1));
	}

	static Document xml(String text) throws Exception {
		// Parsing throws on a reply that is not well-formed XML, so the parse itself is part of
		// each check.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void generateFlashSetIsWellFormed() throws Exception {
		Document settings = xml(user().get("generateFlashSet?MAC=" + A1));
		assertEquals("settings", settings.getDocumentElement().getTagName());
		assertEquals("true", settings.getElementsByTagName("dashed").item(0).getTextContent());
		assertEquals("Temperature ", settings.getElementsByTagName("title").item(0).getTextContent());
		assertEquals("Humidity ", settings.getElementsByTagName("title").item(1).getTextContent());
	}

	@Test
	public void generateJSData() throws Exception {
		Document chart = xml(user().get("generateJSData?MAC=" + A1 + "&ID=2"));
		assertEquals("JSChart", chart.getDocumentElement().getTagName());
		org.w3c.dom.NodeList data = chart.getElementsByTagName("data");
		// Of the five data elements, items 2 to 4 stand for the three rows of A1's _1.csv.
		assertEquals(5, data.getLength());
		String[] points = { "0.2=40.0", "30=41.0", "60=42.0" };
		for (int i = 0; i < 3; i++) {
			org.w3c.dom.Element e = (org.w3c.dom.Element) data.item(i + 2);
			assertEquals(points[i], e.getAttribute("unit") + "=" + e.getAttribute("value"));
		}
	}
}
