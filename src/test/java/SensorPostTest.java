/*
 * Tests the transmitter setup page, which the sensorPost, servlet2 and networkConf URLs all
 * render. Each test starts from fixed files: three named transmitters in groups A and B, a status
 * file with units and adjustments, and a config.xml whose ticket server port the fake VC of
 * WebTestBase listens on. The tests check what the page shows, that it falls back when no device
 * is listed, and the two-step save. In that save the first post only asks for confirmation, and
 * the second writes the command file and per-transmitter config and tells the VC.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;

/** Jobs 15 and 16: the transmitter sensor setup page (sensorPost, servlet2, networkConf). */
public class SensorPostTest extends WebTestBase {
	/**
	 * Per-transmitter files are named by the MAC without colons, so 00:00:00:00:05:01 becomes
	 * 000000000501.
	 */
	static final String CFG = "Sys/Config/000000000501_sensorCfg.csv";
	static final String COMMAND = "Sys/Config/000000000501_command.txt";

	/** Lab (type 5) and Hall in group A, Roof in group B; the VC at 50105. */
	static void writeTransmitters() throws Exception {
		// Each line is MAC;display name; the page lists the names and maps them to the colon-free
		// file names.
		write("Sys/Config/transmitterList.txt", "00:00:00:00:05:01;Lab", "00:00:00:00:05:02;Hall", "00:00:00:00:05:03;Roof");
		write(CFG, "adj1=0;", "readLow1=0.0;", "readHigh1=100.0;", "adjGeneralActive=1;", "adjGeneralGroup=A;");
		write("Sys/Config/000000000502_sensorCfg.csv", "adjGeneralGroup=A;");
		write("Sys/Config/000000000503_sensorCfg.csv", "adjGeneralGroup=B;");
		// The latest reading is stamped five seconds in the past, so it is recent when the page
		// loads.
		write("Sys/Data/000000000501_latestreading.csv", time(-5) + " ,Device 5,23.5 C,45.2 %");
		// The page reaches the VC at ticketServerPort, 50105 here, the same port the tests pass to
		// vc().
		write("Sys/Config/config.xml", "<?xml version = \"1.0\" ?>", "<Coordinator-Configuration>",
				"<ticketServer>", "<ticketServerPort>50105</ticketServerPort>", "</ticketServer>",
				"<UDPServer>", "<UDPPort>50002</UDPPort>", "</UDPServer>", "<TCPServer>", "<TCPPort>50006</TCPPort>", "</TCPServer>",
				"<LocalServer>", "<LocalPort>2000</LocalPort>", "</LocalServer>",
				"<CloseConnectionFromServer>", "<CloseConnection>0</CloseConnection>", "</CloseConnectionFromServer>",
				"<TimeStampServer>", "<TimeStamp>1</TimeStamp>", "</TimeStampServer>", "<OPCServer>", "<OPCSrvr>0</OPCSrvr>", "</OPCServer>",
				"<ReadingUnitServer>", "<ReadingUnit>1</ReadingUnit>", "</ReadingUnitServer>", "</Coordinator-Configuration>");
	}

	@Before
	public void files() throws Exception {
		writeTransmitters();
		// The page shows this Date with colons, ucTempUnit=1 as F and fOffset1 as the adjOffset1
		// field, as the first test asserts.
		write("Sys/Data/000000000501_status.csv", "Date=2026/12/17 10-00-00 ", "ucTempUnit=1", "fScale1=1.0", "fOffset1=0.5");
		// A command file left by an earlier test would break the assertion that the first save
		// writes none.
		new File(COMMAND).delete();
	}

	@Test
	public void setupPageShowsUnitsAdjustmentsGroupAndLastUpdate() throws Exception {
		Browser admin = admin();
		for (String url : new String[] {"sensorPost", "servlet2", "networkConf"}) {
			String page = admin.get(url + "?MAC=000000000501&group=A");
			assertTrue(url, page.contains("<legend> Temperature </legend>") && page.contains("<legend> Humidity </legend>"));
			assertTrue(url, page.contains("<option value=\"1\" selected=\"selected\">F</option>"));
			assertTrue(url, page.contains("name=\"adjOffset1\" id=\"adjOffset1\" value=\"0.5\""));
			assertTrue(url, page.contains("<option value=\"A\" selected=\"selected\">A</option>"));
			assertTrue(url, page.contains("id='adjGeneralActive' value='1' checked='checked'"));
			assertTrue(url, page.contains("Last Updated: 2026/12/17 10:00:00"));
		}
		// With the list file missing and then empty, a GET and a POST naming a MAC both find no
		// device.
		new File("Sys/Config/transmitterList.txt").delete();
		assertTrue(admin.get("sensorPost").contains("No Device Detected"));
		assertTrue(admin.post("sensorPost", "MAC", "00:00:00:00:05:01").contains("No Device Detected"));
		write("Sys/Config/transmitterList.txt");
		assertTrue(admin.get("sensorPost").contains("No Device Detected"));
	}

	/** The saved form: Temperature by two points (20 reads 30, 80 reads 105), Humidity by offset, to group B. */
	static final String[] FORM = {"MAC", "00:00:00:00:05:01", "group", "A", "adjGeneralActive", "1", "adjGeneralGroup", "B",
			"ucTempUnit", "0", "adj1", "1", "adjReadLow1", "20", "adjReadHigh1", "80", "adjRefLow1", "30", "adjRefHigh1", "105",
			"adj2", "0", "adjOffset2", "-1.5"};

	@Test
	public void deactivateThenChangeSettingsAfterConfirm() throws Exception {
		Browser admin = admin();
		// vc() binds the port before returning, so the fake VC is already listening when the page
		// connects.
		CompletableFuture<String> vc = vc(50105, "DEVICESTATUS;00:00:00:00:05:01;1");
		// The form leaves out adjGeneralActive, so the page reports the transmitter inactivated
		// and sends the VC a DEVICESTATUS line for it.
		assertTrue(admin.post("sensorPost", "MAC", "00:00:00:00:05:01", "group", "A", "adjGeneralGroup", "A", "hlpFormState", "1")
				.contains("Transmitter Inactivated."));
		assertEquals("DEVICESTATUS;00:00:00:00:05:01;1", received(vc));

		vc = vc(50105, "COMMANDSTART;00:00:00:00:05:01;1");
		// Without hlpFormState the page only echoes the values for confirmation, with 105 shown as
		// 105.0, and writes no command file yet.
		String confirm = admin.post("sensorPost", FORM);
		assertTrue(confirm.contains("Please Confirm New Settings"));
		assertTrue(confirm.contains("name=\"adjRefHigh1\" id=\"adjRefHigh1\" value=\"105.0\""));
		assertTrue(confirm.contains("name=\"hlpFormState\" value=\"1\""));
		assertFalse(new File(COMMAND).exists());

		// The same form plus hlpFormState=1 is the confirmation that makes the page save.
		String[] confirmed = java.util.Arrays.copyOf(FORM, FORM.length + 2);
		confirmed[FORM.length] = "hlpFormState";
		confirmed[FORM.length + 1] = "1";
		assertTrue(admin.post("sensorPost", confirmed).contains("Configuration Will Be Applied in the Next Cycle"));
		assertEquals("COMMANDSTART;00:00:00:00:05:01", received(vc));
		// The two points give scale (105 - 30) / (80 - 20) = 75 / 60 = 1.25 and offset 30 - 20 *
		// 1.25 = 5.0, so 80 reads 80 * 1.25 + 5 = 105; Humidity by offset alone gives scale 1.0
		// and offset -1.5.
		String command = read(COMMAND);
		for (String line : new String[] {"ucTempUnit=0;", "fScale1=1.25;", "fOffset1=5.0;", "fScale2=1.0;", "fOffset2=-1.5;"})
			assertTrue(line, command.contains(line + "\n"));
		// The new group is saved to the transmitter's config file, so the transmitter is now found
		// under group B.
		assertTrue(read(CFG).contains("adjGeneralGroup=B;"));
		// No VC applies the command file in this test, so the page still shows the request as
		// pending.
		assertTrue(admin.get("sensorPost?MAC=000000000501&group=B").contains("Request Pending"));
	}

	@Test
	public void listShowsOnlyTheGroupAndForeignMacFallsBackToItsFirst() throws Exception {
		Browser admin = admin();
		// Roof belongs to group B, so when asked under group A the page selects that group's first
		// transmitter, Lab, and its hidden MAC field carries Lab's colon form.
		String page = admin.get("sensorPost?MAC=000000000503&group=A");
		assertTrue(page.contains("<option value=\"000000000501\" selected=\"selected\">Lab</option>"));
		assertTrue(page.contains("<option value=\"000000000502\">Hall</option>"));
		assertFalse(page.contains(">Roof</option>"));
		assertTrue(page.contains("name=\"MAC\" value=\"00:00:00:00:05:01\""));
		page = admin.get("sensorPost?MAC=000000000503&group=B");
		assertTrue(page.contains("<option value=\"000000000503\" selected=\"selected\">Roof</option>"));
		assertFalse(page.contains(">Lab</option>"));
	}
}
