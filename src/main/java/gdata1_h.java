/*
 * Serves, over GET or POST after a login check, the readings of one device as text records inside
 * a bare HTML body. The latest-reading CSV fixes the sensor labels, the units and the time window.
 * The device's dated CSV files inside the window, then its live reading file, are walked line by
 * line. getUpdatePeriod, or readPeriodFromDiag, gives the update period used to guess a seek
 * offset and to judge gaps. Readings fold into a min and max per time bucket, and after five
 * buckets a continuation record gives the file, timestamp and byte offset to resume from.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class gdata1_h extends HttpServlet {
	private final int CANEXECCOMMAND = 1;
	private final int CANNOTEXECCOMMAND = 0;
	private final int ticketServerPort = 50001;
	/**
	 * Values for the static platform field, which picks slash or backslash paths under Sys/Data.
	 */
	private final int LINUXPLATFORM = 1;
	private final int WINPLATFORM = 0;
	/**
	 * Number of reading slots carried per line and printed per record; the sensor-type labels fill
	 * at most the first four, so slots five and six print with empty labels.
	 */
	private final int NUMOFREADINGS = 6;
	/**
	 * Static, so one value is shared by every request and servlet instance; writeToHtml sets it on
	 * each call, from which index.htm path exists, before it builds any path.
	 */
	static int platform;

	/****************************************************************/
	/* read period from diag file */
	/****************************************************************/
	int readPeriodFromDiag(String MacFileName) {
		// Reads <name>_diag.csv, where each comma field after the first may hold a word and a
		// number split by a space or percent sign; the number after the last "period" word becomes
		// the result, and -1 comes back when the file is absent or has no such field.
		BufferedReader diaginput = null;
		int mread = 0;
		int count = 0;
		int i;
		int period = -1;
		String diagfile = "";
		String diagline = "";
		String[] diagline_dcm = null;
		String[] diagline_hl = null;
		String tmpstring = MacFileName;
		try {
			diagfile = tmpstring + "_diag.csv";
			File fDiag = new File(diagfile);
			if (fDiag.exists()) {
				// retry a few times while the diag file is still empty
				while (mread == 0 && count < 10) {
					// Each pass reopens the file, so a file that has just been created gets up to
					// ten chances, 5 ms apart, to gain a first line; mread counts every line read,
					// so any non-empty file ends the loop after one pass.
					diaginput = new BufferedReader(new FileReader(diagfile));
					while ((diagline = diaginput.readLine()) != null) {
						diagline_dcm = diagline.split(",", -1);
						for (i = 1; i < diagline_dcm.length; i++) {
							// Example: the field "period 30" splits into "period" and "30", which
							// sets period to 30.
							diagline_hl = diagline_dcm[i].split("[ %]", -1);
							if (diagline_hl[0].equals("period")) {
								period = Integer.parseInt(diagline_hl[1]);
							}
						}
						mread++;
					}
					diaginput.close();
					if (mread == 0) {
						Thread.sleep(5);
						count++;
					}
				}
				// After ten empty reads the failure is only logged and period stays -1.
				if (mread == 0) {
					System.out.println("gdata1_h: fail to read "
							+ tmpstring
							+ "_diag.csv");
				}
			} else {
				period = -1;
				System.out.println("gdata1_h:error period");
			}

		} catch (Exception e) {
			// A read or number failure is logged, and whatever period was found before it is
			// returned.
			System.out.println("gdata1_h: readPeriodFromDiag " + e);
		}
		return period;
	}

	/****************************************************************/
	/* getting update period from complete file */
	/****************************************************************/
	private int getUpdatePeriod(String file) {
		// Derives the update period in seconds for a data file path of the form <prefix>_<rest>.
		// For <rest> "reading.csv" it asks readPeriodFromDiag with the same prefix; otherwise it
		// scans <prefix>_complete_<rest> for a period field.
		FileInputStream fis = null;
		DataInputStream dis = null;
		BufferedReader br = null;
		String strLine = null;
		String[] data_line = null;
		String[] gps_line = null;
		int flag = 0;
		boolean returnvalue;
		int readsuccess = 0;
		String tfile = null;
		String[] tempMacfilename = null;
		int rate = -1;

		/* getting update period from complete file */
		try {
			// The directory and device id stay in piece zero and the stamp with its extension in
			// piece one, so the complete and diag files are looked up beside the data file.
			tempMacfilename = file.split("_");
			tfile = tempMacfilename[0] + "_complete_" + tempMacfilename[1];
			File fComplete = new File(tfile);
			returnvalue = fComplete.exists();

			// The live file takes its period from the diag file, since writeToHtml names it
			// <id>_reading.csv.
			if (tempMacfilename[1].equals("reading.csv")) {
				rate = readPeriodFromDiag(tempMacfilename[0]);
			} else {
				fis = new FileInputStream(tfile);
				dis = new DataInputStream(fis);
				br = new BufferedReader(new InputStreamReader(dis));

				// Fields are semicolon separated. Once a STATUS field followed by "3" has been
				// met, on this line or an earlier one, the first later field "period:N" gives N
				// and ends both loops; e.g. "STATUS;3;period:10" yields 10.
				while ((strLine = br.readLine()) != null && readsuccess == 0) {
					data_line = strLine.split(";");
					for (int i = 0; i < data_line.length; i++) {
						if (flag == 1) {
							gps_line = data_line[i].split(":");
							if (gps_line[0].equals("period")) {
								readsuccess = 1;
								rate = Integer.parseInt(gps_line[1]);
								break;
							}
						}
						if (data_line[i].equals("STATUS")
								&& data_line[i + 1].equals("3")) {
							flag = 1;
						}

					}
				}

			}
		} catch (Exception e) {
			// A missing complete file or a bad number lands here and gives -1, which callers treat
			// as an unknown period.
			rate = -1;
			System.out.println(" gdata1_h:error period");
		} finally {
			try {
				// Closing the reader also closes the streams under it; on the diag path br stays
				// null.
				if (br != null) br.close();
			} catch (IOException e) {
			}
		}
		return rate;

	}

	/**************************************************************************/
	/* write the output and read from the file */
	/**************************************************************************/
	private int writeToHtml(HashMap portHash, HttpServletResponse response,
			String MacFileName, String PERIOD, String SOURCE, String DATE,
			String key, long Readingposition, String fileTime, long REQ)
			throws ServletException, IOException {

		// Writes the whole response for one request and returns 0, or -1 when the id is rejected
		// or its latest-reading file is absent. key is the lowest file stamp to read, or "reading"
		// for the live file alone. Readingposition is the byte offset to start the first file at,
		// fileTime a yyyyMMddHHmmss bucket time to resume from, and REQ is only echoed back.
		DateFormat date1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
		// date1 matches the first CSV field, trailing space included, and formats lastupdate
		// values; longdate1 gives 14-digit stamps that compare correctly as longs.
		DateFormat longdate1 = new SimpleDateFormat("yyyyMMddHHmmss");
		// US symbols force a dot as the decimal separator, so no comma appears inside a value of
		// the comma-separated records; one to five decimals are printed, e.g. 21 prints as 21.0.
		DecimalFormat number = new DecimalFormat("####0.0####",
				new DecimalFormatSymbols(Locale.US));

		// Bucket width in seconds: 60 for hour, 1440 for day, 10800 for week, 43200 for month,
		// 518400 for a recorded year, and 2 for anything else, including a live year.
		int threshhold_period = 0;
		if (PERIOD.equals("hour")) {
			threshhold_period = 60;
		} else {
			if (PERIOD.equals("day")) {
				threshhold_period = 60 * 24;
			} else {
				if (PERIOD.equals("week")) {
					threshhold_period = 60 * 180;
				} else {
					if (PERIOD.equals("month")) {
						threshhold_period = 60 * (60 * 12);
					} else {
						if (PERIOD.equals("year") && SOURCE.equals("Recorded")) {
							threshhold_period = 60 * (60 * 144);
						} else {
							threshhold_period = 2;
						}
					}
				}
			}
		}

		int sensor_flag = 0;

		// c2 becomes the window start, c1 the end of a recorded day, c3 the time of the current
		// line and c4 the end of the open bucket; all four are reused by the latest-file pass and
		// the data-file pass.
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		Calendar c3 = Calendar.getInstance();
		Calendar c4 = Calendar.getInstance();

		String[] label_reading = new String[NUMOFREADINGS];
		String[] status = new String[NUMOFREADINGS];
		Double[] reading = new Double[NUMOFREADINGS];
		Double[] maxreading = new Double[NUMOFREADINGS];
		Double[] minreading = new Double[NUMOFREADINGS];
		String[] recordedreading_type = new String[NUMOFREADINGS];
		String[] reading_type = new String[NUMOFREADINGS];
		String[] labelcolumn = new String[NUMOFREADINGS];
		String[] latest_status = new String[NUMOFREADINGS];
		String[] recordedreading_type_print = new String[NUMOFREADINGS];

		// Offsets reported in the continuation record: start_position follows the last line that
		// only widened a bucket, while end_position and end2previous_offest follow the last and
		// the previous bucket-closing lines.
		long start_position = Readingposition;
		int needtoflip = 0;
		long end2previous_offest = Readingposition;
		long end_position = Readingposition;

		String last_file = new String();
		String start_file = new String();
		String strLine = null;
		String[] data_line = null;
		int flag = 0;
		int flag_re = 0;
		int low_sensor = 0;

		// Readings start at 0.0, but minreading and maxreading start null, which is how a slot
		// with no sample yet is told apart and printed as null.
		for (int i = 0; i < NUMOFREADINGS; i++) {
			label_reading[i] = "";
			status[i] = "";
			reading[i] = 0.0;
			recordedreading_type[i] = "";
			reading_type[i] = "";
			labelcolumn[i] = "";
			latest_status[i] = "";
			recordedreading_type_print[i] = "";
		}
		char[] MacOutput = new char[17];

		PrintWriter out = null;
		out = response.getWriter();
		// Only a 12-character id with no slash, backslash or ".." goes on to build file paths;
		// anything else gets an error page and -1.
		if (MacFileName.length() != 12 || MacFileName.contains("/")
				|| MacFileName.contains("\\") || MacFileName.contains("..")) {

			out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
			out.println("<html>");
			out.println("<head>");
			out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
			out.println("<title>Chart</title>");
			out.println("</head>");
			out.println("<body>");
			out.println("some thing wrong !");
			out.println("");
			out.println("<html>");
			out.println("<body>");
			return -1;
		} else {
			if (MacFileName.length() == 12) {
				int f = 0;
				// Copies the id two characters at a time, with a colon after each of the first
				// five pairs; AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF, exactly 17 chars.
				for (int j = 0; j < 12; j += 2) {
					MacOutput[f++] = MacFileName.charAt(j);
					MacOutput[f++] = MacFileName.charAt(j + 1);
					if (j < 10) {
						MacOutput[f++] = ':';
					}
				}
			}
		}

		/**************************************************************************/
		/* open directory */
		/**************************************************************************/

		String tempdir = "webapps/examples/index.htm";
		String tempdirly = "webapps\\examples\\index.htm";
		File linux = new File(tempdir);
		File windows = new File(tempdirly);
		boolean linux_boolean = linux.exists();
		boolean windows_boolean = windows.exists();
		// The platform is Linux only when the forward-slash path to index.htm exists; otherwise
		// backslash paths are used, whether or not the backslash path exists.
		if (linux_boolean) {
			platform = LINUXPLATFORM;
		} else {
			if (windows_boolean) {
				platform = WINPLATFORM;
			} else {
				platform = WINPLATFORM;
			}

		}

		FileInputStream fin = null;
		DataInputStream din = null;
		BufferedReader binput = null;
		String latestreading_file = null;
		String dirtemp = null;
		if (platform == LINUXPLATFORM) {
			// The latest-reading file gives the current values and units of the device; without it
			// the method answers "no data to show".
			latestreading_file = "Sys/Data/" + MacFileName + "_latestreading" + ".csv";
			dirtemp = "Sys/Data/";
		} else {
			latestreading_file = "Sys\\Data\\" + MacFileName + "_latestreading" + ".csv";
			dirtemp = "Sys\\Data\\";
		}

		/**************************************************************************/
		/* get the files from the folder */
		/**************************************************************************/
		File readfile = new File(dirtemp);
		File filename[] = readfile.listFiles();
		String date[] = new String[filename.length];
		String tempdate = new String();
		int rcount_temp = 0;
		// Data files are named <12-char id>_<14-digit stamp>.csv, 31 characters, so substring(13,
		// 27) is the stamp. Files stamped below key are dropped, an empty key keeps every stamp,
		// and key "reading" keeps none.
		for (int i = 0; i < filename.length; i++) {
			tempdate = filename[i].getName();
			if (tempdate.endsWith(".csv") && tempdate.startsWith(MacFileName)
					&& tempdate.length() == 31) {
				tempdate = tempdate.substring(13, 27);
				if (key.equals("")) {
					key = "0";
				}
				if (!key.equals("reading")) {
					if (Long.valueOf(tempdate) >= Long.valueOf(key)) {
						date[rcount_temp] = new String(tempdate);
						rcount_temp++;
					}
				}
			}
		}

		/* sorting the name */
		for (int i = 1; i <= rcount_temp - 1; i++) {
			// Exchange sort, comparing as longs; afterwards date[0] to date[rcount_temp - 1] run
			// from oldest to newest stamp.
			for (int j = 0; j <= i - 1; j++) {
				if (Long.valueOf(date[j]) > Long.valueOf(date[i])) {
					String temp = new String(date[j]);
					date[j] = new String(date[i]);
					date[i] = new String(temp);
				}
			}
		}
		// The live file <id>_reading.csv always comes last, so the walk below ends in it after the
		// dated files.
		date[rcount_temp] = "reading";
		boolean exist_latestreading = (new File(latestreading_file)).exists();

		if (exist_latestreading) {

			fin = new FileInputStream(latestreading_file);
			din = new DataInputStream(fin);
			binput = new BufferedReader(new InputStreamReader(din));

			// Every line is parsed, but only the last one's time, labels and units survive the
			// loop, so the newest line sets the window and the target units.
			while ((strLine = binput.readLine()) != null) {
				data_line = strLine.split(",", -1);
				// Lines whose first field is shorter than two characters, blank lines included,
				// are skipped.
				if (data_line == null || data_line[0].length() < 2) {
					continue;
				} else {
					try {
						if (data_line.length > 1) {
							// For a live request the window is measured back from the newest line:
							// c2 and c3 take its time before c2 is moved back by PERIOD.
							Date line_date = date1.parse(data_line[0]);
							c3.setTime(line_date);
							c2.setTime(line_date);
							// A recorded request anchors to DATE, given as year/month/day: c3
							// becomes that day at 23:59:59, and c2 and c1 one second later, the
							// midnight that ends the day.
							if (SOURCE.equals("Recorded")) {
								String dat[] = DATE.split("/", -1);

								c3.set(Integer.parseInt(dat[0]), Integer
										.parseInt(dat[1]) - 1, Integer
										.parseInt(dat[2]), 23, 59, 59);
								c2.set(Integer.parseInt(dat[0]), Integer
										.parseInt(dat[1]) - 1, Integer
										.parseInt(dat[2]), 23, 59, 59);
								c2.add(Calendar.SECOND, 1);

								c1.set(Integer.parseInt(dat[0]), Integer
										.parseInt(dat[1]) - 1, Integer
										.parseInt(dat[2]), 23, 59, 59);
								c1.add(Calendar.SECOND, 1);

							}

							// c2 moves back by the period to give the window start: one hour, 24
							// hours, seven days, one month, one recorded year, or one minute for
							// anything else.
							if (PERIOD.equals("hour")) {
								c2.add(Calendar.HOUR_OF_DAY, -1);
							} else {
								if (PERIOD.equals("day")) {
									c2.add(Calendar.HOUR_OF_DAY, -24);
								} else {
									if (PERIOD.equals("week")) {
										c2.add(Calendar.DAY_OF_WEEK, -7);
									} else {
										if (PERIOD.equals("month")) {
											c2.add(Calendar.MONTH, -1);
										} else {
											if (PERIOD.equals("year")
													&& SOURCE
															.equals("Recorded")) {
												c2.add(Calendar.YEAR, -1);
											} else {
												c2.add(Calendar.MINUTE, -1);
											}
										}
									}
								}
							}

							// c4 is the end of the first bucket, threshhold_period seconds after
							// the window start.
							c4.setTime(c2.getTime());
							c4.add(Calendar.SECOND, threshhold_period);

						}
					} catch (Exception e) {
						// A bad timestamp or DATE is only logged; the calendars keep their earlier
						// values and the fields are still parsed below.
						System.out.println("gdata1_h: date parse " + e);
					}

					/*
					 * get the port for this data_line and status
					 */

					int reading_index = 0;
					// Fields after the timestamp fill up to six slots in order. "Device N" sets
					// the sensor type and blank fields are skipped; any other field is a value or
					// status word followed by its unit words. e.g. "21.5 C" stores 21.5 and unit
					// C, and "Open" stores the status and an empty unit.
					for (int i = 1; reading_index < NUMOFREADINGS && i < data_line.length; i++) {
						String[] rdata = data_line[i].split(" ", -1);
						if (rdata[0].equals("Device") && rdata[1] != null) {
							sensor_flag = Integer.parseInt(rdata[1]);
						} else {
							if (rdata[0].equals("")) {
							} else {
								status[reading_index] = "";
								// Open, Disabled and Cal are status words, not numbers; here they
								// go to latest_status and the slot keeps its previous reading.
								if (!rdata[0].equals("Open")
										&& !rdata[0].equals("Disabled")
										&& !rdata[0].equals("Cal")) {
									try {
										if (!rdata[0].equals("")) {
											reading[reading_index] = Double.parseDouble(rdata[0]);
										}
									} catch (Exception e) {
										System.out.println("gdata1_h: parsedouble "
												+ e);
									}
								} else {
									latest_status[reading_index] = rdata[0];
								}

								String unit = "";
								// The unit is every token after the first, rejoined with single
								// spaces, so multi-word units survive.
								for (int g5 = 1; g5 < rdata.length; g5++) {
									unit += rdata[g5] + " ";
								}
								if (!unit.equals("")) {
									unit = unit.substring(0, unit.length() - 1);
								}
								reading_type[reading_index] = unit;
								reading_index++;
							}
						}
					}
					// The sensor type picks the labels of the first four slots. Type 0 marks all
					// four as No Sensor and Open, and a type not listed leaves the labels as they
					// were.
					switch (sensor_flag) {
					case 0:
						label_reading[0] = "No Sensor";
						label_reading[1] = "No Sensor";
						label_reading[2] = "No Sensor";
						label_reading[3] = "No Sensor";
						status[0] = "Open";
						status[1] = "Open";
						status[2] = "Open";
						status[3] = "Open";
						break;
					case 1:
					case 16:
						label_reading[0] = "Temperature";
						label_reading[1] = "";
						label_reading[2] = "";
						label_reading[3] = "";
						break;
					case 2:
						label_reading[0] = "Temperature 1";
						label_reading[1] = "Temperature 2";
						label_reading[2] = "Pressure";
						label_reading[3] = "";
						break;
					case 3:
						label_reading[0] = "Temperature 1";
						label_reading[1] = "Temperature 2";
						label_reading[2] = "Humidity";
						label_reading[3] = "";
						break;
					case 4:
					case 20:
						label_reading[0] = "Temperature 1";
						label_reading[1] = "Temperature 2";
						label_reading[2] = "";
						label_reading[3] = "";
						break;
					case 5:
					case 15:
						label_reading[0] = "Temperature";
						label_reading[1] = "Humidity";
						label_reading[2] = "";
						label_reading[3] = "";
						break;
					case 6:
						label_reading[0] = "Temperature 1";
						label_reading[1] = "Humidity";
						label_reading[2] = "Temperature 2";
						label_reading[3] = "Pressure";
						break;
					case 7:
						label_reading[0] = "Temperature 1";
						label_reading[1] = "Humidity 1";
						label_reading[2] = "Temperature 2";
						label_reading[3] = "Humidity 2";
						break;
					case 8:
						label_reading[0] = "Temperature 1";
						label_reading[1] = "Humidity";
						label_reading[2] = "Temperature 2";
						label_reading[3] = "";
						break;
					case 9:
					case 14:
						label_reading[0] = "Temperature";
						label_reading[1] = "Pressure";
						label_reading[2] = "";
						label_reading[3] = "";
						break;
					case 10:
						label_reading[0] = "Temperature 1";
						label_reading[1] = "Pressure 1";
						label_reading[2] = "Temperature 2";
						label_reading[3] = "Pressure 2";
						break;
					case 11:
						label_reading[0] = "Temperature 1";
						label_reading[1] = "Pressure";
						label_reading[2] = "Temperature 2";
						label_reading[3] = "Humidity";
						break;
					case 12:
						label_reading[0] = "Temperature 1";
						label_reading[1] = "Pressure";
						label_reading[2] = "Temperature 2";
						label_reading[3] = "";
						break;
					case 13:
						label_reading[0] = "Temperature";
						label_reading[1] = "Pressure";
						label_reading[2] = "Humidity";
						label_reading[3] = "";
						break;
					case 24:
						label_reading[0] = "Channel 1";
						label_reading[1] = "Channel 2";
						label_reading[2] = "";
						label_reading[3] = "";
						break;
					case 29:
						label_reading[0] = "Temperature";
						label_reading[1] = "Pressure";
						label_reading[2] = "";
						label_reading[3] = "";
						break;
					case 30:
						label_reading[0] = "Temperature 1";
						label_reading[1] = "Pressure 1";
						label_reading[2] = "Temperature 2";
						label_reading[3] = "Pressure 2";
						break;
					}

					// labelcolumn gives a default display unit from a label word. The next loop
					// replaces it with the unit from the latest-reading line wherever the two
					// differ, so the latest file fixes the units every record is converted to.
					for (int i = 0; i < NUMOFREADINGS; i++) {
						if (labelcolumn[i].indexOf("Temperature") != -1) {
							recordedreading_type_print[i] = "C";
						} else if (labelcolumn[i].indexOf("Pressure") != -1) {
							recordedreading_type_print[i] = "hPa";
						} else if (labelcolumn[i].indexOf("Humidity") != -1) {
							recordedreading_type_print[i] = "%";
						} else {
							recordedreading_type_print[i] = "";
						}
					}
					for (int i = 0; i < NUMOFREADINGS; i++) {
						if (!reading_type[i].equals(recordedreading_type_print[i])) {
							recordedreading_type_print[i] = reading_type[i];
						}
					}
				}

			}
			binput.close();
			// The window start as a 14-digit number, to compare with file stamps and line times;
			// datefromstring_original keeps the window start even after c2 moves to a resume time.
			Long start_time = Long.valueOf(longdate1.format(c2.getTime()));
			Calendar datefromstring_original;
			datefromstring_original = Calendar.getInstance();
			datefromstring_original.setTime(c2.getTime());
			/* find the first file starting at or after the start time */
			int found = 0;
			// readfrom is the first dated file whose stamp is at or after the window start, or the
			// live file when every dated file is older; files stamped before the window start are
			// not opened.
			for (int i = 0; i < rcount_temp; i++) {
				if (Long.valueOf(date[i]) >= start_time) {
					found = i + 1;
					break;
				}
			}
			int readfrom;
			if (found == 0) {
				readfrom = rcount_temp;
			} else {
				readfrom = found - 1;
			}
			// A resume request replaces the window start in c2 with fileTime, so buckets go on
			// from where the previous response ended, and the first bucket ends threshhold_period
			// seconds later.
			if (!fileTime.equals("")) {
				try {
					c2.setTime(longdate1.parse(fileTime));
				} catch (Exception e) {
					System.out
							.println("gdata1_h: timestamp date parse " + e);
				}

				c4.setTime(c2.getTime());
				c4.add(Calendar.SECOND, threshhold_period);
			}
			// The body starts with the marker old#, then a run of #-terminated records. Each holds
			// MAC, lastupdate, and for six slots rlabelN, rdN (min&max, null, blank or a single
			// space) and runitN.
			out.println("<html>");
			out.println("<body>");
			out.print("old#");

			int startflag = 0;
			long checknumbers = 0;
			long errornumbers = 0;
			int print_enable = 0;
			int printreading = 0;
			String d2date = "";
			String d2stamp = "";
			String last_date = "";
			String currentime = "";
			int[] disabledSensor = { 0, 0, 0, 0 };
			int minute_printing = 0;
			int printonly = 0;
			int no_more_data = 0;
			int missing = 0;

			// With a fileTime the start search below is skipped and every line goes straight to
			// bucket handling.
			if (!fileTime.equals("")) {
				startflag = 1;
			}
			int seekflag = 0;
			int seek_record = 0;
			long filepointer1 = 0;
			// Walks the chosen dated files and then the live file; a file that is no longer there
			// sets missing and ends the walk.
			for (int i = readfrom; i <= rcount_temp; i++) {
				/**************************************************************************/
				/* read the live data file */
				/**************************************************************************/
				File filelive = new File(dirtemp + MacFileName + "_" + date[i]
						+ ".csv");
				if (!(filelive.exists())) {
					missing = 1;
					break;
				}
				RandomAccessFile filecut = new RandomAccessFile(dirtemp
						+ MacFileName + "_" + date[i] + ".csv", "r");
				// The update period in seconds, or -1 when unknown; it drives the offset guess and
				// the gap test of 4000 * rate ms, four update periods.
				int rate = getUpdatePeriod(dirtemp + MacFileName + "_"
						+ date[i] + ".csv");

				int checked_filetime = 0;
				int past4000times = 0;
				long rs = 0;
				int perce = 99;

				// Only the first file opened starts at the offset P from the request; every later
				// file is read from its start.
				if (seekflag == 0) {
					filecut.seek(Readingposition);
					seekflag = 1;
				} else {
					filecut.seek(0);
				}
				// Each readLine advances the file pointer, so getFilePointer just after it is the
				// offset of the next line.
				while ((strLine = filecut.readLine()) != null) {
					data_line = strLine.split(",", -1);
					if (data_line == null || data_line[0].length() < 2) {
						continue;
					} else {
						try {
							if (data_line.length > 1) {
								Date line_date = date1.parse(data_line[0]);
								try {
									date1.parse(data_line[0]);
								} catch (ParseException e) {
								}

								/* step back through the file until the start time is passed */
								if (startflag == 0 && seek_record == 1 && past4000times == 0) {
									// After the first seek, a line still later than the window
									// start means the guess overshot. The next try goes to perce
									// percent of rs, one percent less each time, e.g. rs 54000
									// gives 53460 and then 52920; at 0 percent the stepping stops
									// and lines are taken as they come.
									if (Long.valueOf(longdate1.format(line_date)) > start_time) {
										if (perce == 0) {
											past4000times = 1;
										}
										long seekposition = (rs * perce) / 100;
										perce--;
										filecut.seek(seekposition);
										// The partial line after a raw seek is discarded, and
										// landing within two and a half line lengths of the file
										// start goes back to offset 0, so the first lines are read
										// in full.
										filecut.readLine();
										if (filecut.getFilePointer() < (filepointer1 * 2.5)) {
											filecut.seek(0);
										}
										continue;
									} else {
										past4000times = 1;
									}

								}
								/* find the position of the start point of the file */
								if (startflag == 0) {
									// The first line read fixes filepointer1, its end offset, used
									// as the line length estimate when reading began at offset 0,
									// and the time gap from that line to the window start.
									if (seek_record == 0) {
										seek_record = 1;
										Calendar lastreading;
										lastreading = Calendar.getInstance();
										lastreading.setTime(line_date);
										long lastreadingtime = lastreading
												.getTimeInMillis();
										filepointer1 = filecut
												.getFilePointer();
										long datediff = datefromstring_original
												.getTimeInMillis()
												- lastreadingtime;
										// When the first line is already past the window start
										// there is no seek: that line is only consumed and reading
										// goes on with the next one.
										if (datediff >= 0) {
											long length = filecut.length();
											// estimate the offset from the line size and the update period
											if (rate > 1) {
												// Lines in the gap times bytes per line: 100-byte
												// lines, a 3,600,000 ms gap and rate 10 give 100 *
												// 3600000 / 10000 = 36000 bytes, raised by half to
												// 54000. An unknown period, or one of a second or
												// less, is taken as three lines per second.
												rs = (filepointer1 * datediff) / (rate * 1000L);
											} else {
												rs = (filepointer1 * datediff * 3) / 1000;
											}
											rs = (long) (rs * 1.50);
											// A guess past the end falls back to the point two
											// line lengths before the last 0.5 percent of the
											// file, or to offset 0 if that would be negative.
											if (length < rs) {
												rs = length;
												if (length * 995 / 1000
														- 2 * filepointer1 < 0) {
													filecut.seek(0);
												} else {
													filecut.seek(length * 995 / 1000
															- 2 * filepointer1);
												}
											} else {
												filecut.seek(rs);
											}

											filecut.readLine();
											if (filecut.getFilePointer() < (filepointer1 * 2.5)) {
												filecut.seek(0);
											}
										}
										continue;
									} else {
										String temp1 = longdate1.format(line_date);
										// Once the start search is over, lines before the window
										// start are skipped; the first line at or after it opens
										// the first bucket.
										if (Long.valueOf(temp1) < start_time) {
											continue;
										}
										Calendar datefromstrings;
										datefromstrings = Calendar
												.getInstance();
										datefromstrings.setTime(longdate1
												.parse(temp1));
										long datediff = datefromstrings
												.getTimeInMillis()
												- datefromstring_original
														.getTimeInMillis();
										{
											// A first line within one bucket, one minute or four
											// update periods of the window start sets flag 2. A
											// farther line sets flag 1, but only on a fresh
											// request with no offset and no fileTime. Either
											// non-zero flag emits one all-null record ahead of the
											// data.
											if ((datediff < threshhold_period * 1000)
													|| (datediff <= 1000 * 60 || (datediff <= 4000
															* rate && rate != -1))) {
												flag = 2;
											} else {
												if (fileTime.equals("")
														&& Readingposition == 0) {
													flag = 1;
												}
											}

											c3.setTime(line_date);
											c4.setTime(line_date);
											if (SOURCE.equals("Recorded")) {
												c4.add(Calendar.SECOND,
														threshhold_period
																- ((int) ((c3
																		.getTimeInMillis() - c2
																		.getTimeInMillis()) / 1000))
																% threshhold_period);
											} else {
												c4.add(Calendar.SECOND,
														threshhold_period);
											}
											// From here on every line takes the bucket branch
											// below.
											startflag = 1;

										}
									}
								} else {

									/*
									 * in next point print the last reading
									 * using reading,status.and reset them
									 */

									if (startflag == 1) {

										if (!d2date.equals("") && d2date != null) {
											String previous_print = d2date;
											String previous_stamp = d2stamp;
										}
										Calendar datefromstrings;
										datefromstrings = Calendar
												.getInstance();
										// datefromstrings holds the previous line's time, or the
										// current clock time while no line has been handled yet.
										if (!currentime.equals("")) {
											datefromstrings.setTime(c3
													.getTime());
											last_date = currentime;
										}
										c3.setTime(line_date);
										currentime = longdate1.format(line_date);

										long previous_millis = datefromstrings
												.getTimeInMillis();
										long current_millis = c3.getTimeInMillis();
										Calendar myDate;
										myDate = Calendar.getInstance();
										{
											// On the first file, when fileTime is ten characters
											// long, the first line is checked once against
											// fileTime. A gap of at least one bucket, over a
											// minute and over four update periods (any length if
											// the period is unknown) sets flag_re.
											if (i == readfrom
													&& checked_filetime == 0
													&& !fileTime.equals("")
													&& fileTime
															.length() == 10) {
												myDate.setTime(longdate1
														.parse(fileTime));
												long datediff = current_millis
														- myDate.getTimeInMillis();
												{

													if ((datediff >= threshhold_period * 1000)
															&& (datediff > 1000 * 60)
															&& (datediff > 4000
																	* rate || rate == -1)) {
														flag_re = 1;
													}
												}
												checked_filetime = 1;
											}
										}

										// The same gap test runs between consecutive lines;
										// flag_re makes the next bucket close add an all-null
										// record after the bucket record, marking the gap.
										if (!currentime.equals("")
												&& !last_date.equals("")) {
											long datediff = current_millis - previous_millis;
											if (longdate1.format(c3.getTime())
													.equals("20110627105827")) {
											}
											if ((datediff >= (threshhold_period * 1000))
													&& ((datediff > 1000 * 60) && (datediff > 4000
															* rate || rate == -1))) {
												flag_re = 1;
												if (longdate1.format(
														c3.getTime())
														.equals("20110627105827")) {
												}
											}
										}

										String test_for_end_date = longdate1
												.format(c4.getTime());
										String end_date = longdate1
												.format(c1.getTime());
										// A recorded request stops at the first line at or past
										// c1, the end of the day. If the previous line passes the
										// same gap test against c1, c3 goes back to that line's
										// time and missing is set, so the closing records below
										// report a gap up to c1.
										if (SOURCE.equals("Recorded")
												&& Long.valueOf(currentime) >= Long
														.valueOf(end_date)) {
											no_more_data = 1;
											long datediff = c1
													.getTimeInMillis()
													- datefromstrings
															.getTimeInMillis();
											if ((datediff >= (threshhold_period * 1000))
													&& (datediff > 1000 * 60)
													&& (datediff > rate * 4000 || rate == -1)) {

												c3.setTime(datefromstrings.getTime());
												missing = 1;
											}
											break;
										}
										// Lines before c2, the window start or the resume time,
										// are ignored.
										if (Long.valueOf(currentime) < Long
												.valueOf(longdate1.format(c2
														.getTime()))) {
											continue;
										}
										// A line past c4 closes the current bucket: the bucket end
										// becomes the record's lastupdate, and c4 moves to the
										// next grid point after this line.
										if (Long.valueOf(currentime) > Long
												.valueOf(test_for_end_date)) {
											if (PERIOD.equals("minute")
													&& minute_printing == 0) {
												print_enable = 0;
												minute_printing = 1;
											}

											d2date = date1.format(c4.getTime());
											d2stamp = longdate1
													.format(c4.getTime());
											// When the update period exceeds the bucket width, c4
											// first moves on by the difference, which changes the
											// live count of elapsed seconds below.
											if (threshhold_period < rate) {
												c4.add(Calendar.SECOND, rate
														- threshhold_period);
											}

											long countseconds = 0;
											if (SOURCE.equals("Recorded")) {
												countseconds = (c3
														.getTimeInMillis() - c2
														.getTimeInMillis()) / 1000;
											} else {
												countseconds = (c3
														.getTimeInMillis() - c4
														.getTimeInMillis()) / 1000;
											}
											// Width 60 and 135 s elapsed give 60 - 15 = 45, so the
											// next bucket ends 45 s after this line; an exact
											// multiple gives a full width, not zero.
											int seconds_to_next_p = 0;
											seconds_to_next_p = threshhold_period
													- ((int) countseconds)
													% threshhold_period;

											c4.setTime(line_date);
											c4.add(Calendar.SECOND,
													seconds_to_next_p);

											print_enable = 1;

										} else {
											print_enable = 0;
										}
									}

								}
							}
						} catch (Exception e) {
							// A failure in the timing step is only logged; the fields of the line
							// are still parsed and counted below.
							System.out
									.println("gdata1_h: reading the file 1 date parse 2"
											+ e + " " + date[i]);
						}
						/*
						 * get the port for this data_line and status
						 */

						{
							// The same field parsing as for the latest file, except that a status
							// word goes to status, marking the slot in the current bucket, and the
							// unit goes to recordedreading_type, the unit the line was written in.
							int reading_index = 0;
							for (int j = 1; reading_index < NUMOFREADINGS && j < data_line.length; j++) {
								String[] rdata = data_line[j].split(" ", -1);

								if (rdata[0].equals("Device") && rdata[1] != null) {
									sensor_flag = Integer.parseInt(rdata[1]);
								} else {
									if (rdata[0].equals("")) {
									} else {
										status[reading_index] = "";
										if (!rdata[0].equals("Open")
												&& !rdata[0].equals("Disabled")
												&& !rdata[0].equals("Cal")) {
											try {
												if (!rdata[0].equals("")) {
													reading[reading_index] = Double.parseDouble(rdata[0]);
												}
											} catch (Exception e) {
												System.out
														.println("gdata1_h: parsedouble "
																+ e);
											}
										} else {
											status[reading_index] = rdata[0];
										}

										String unit = "";
										for (int g5 = 1; g5 < rdata.length; g5++) {
											unit += rdata[g5] + " ";
										}
										if (!unit.equals("")) {
											unit = unit.substring(0, unit.length() - 1);
										}
										recordedreading_type[reading_index] = unit;
										reading_index++;
									}
								}
							}
							// low_sensor stops at 2 and only records whether at least two lines
							// were handled; the closing record of a finished recorded day prints
							// labels and values only then.
							low_sensor++;
							if (low_sensor >= 2) {
								low_sensor = 2;
							}

						}

						// Labels are rebuilt for each line, so an unlisted sensor type leaves
						// every slot unlabelled, and slots five and six stay empty.
						label_reading[0] = "";
						label_reading[1] = "";
						label_reading[2] = "";
						label_reading[3] = "";
						label_reading[4] = "";
						label_reading[5] = "";
						switch (sensor_flag) {
						case 0:
							label_reading[0] = "No Sensor";
							label_reading[1] = "No Sensor";
							label_reading[2] = "No Sensor";
							label_reading[3] = "No Sensor";
							status[0] = "Open";
							status[1] = "Open";
							status[2] = "Open";
							status[3] = "Open";
							break;
						case 1:
						case 16:
							label_reading[0] = "Temperature";
							label_reading[1] = "";
							label_reading[2] = "";
							label_reading[3] = "";
							break;
						case 2:
							label_reading[0] = "Temperature 1";
							label_reading[1] = "Temperature 2";
							label_reading[2] = "Pressure";
							label_reading[3] = "";
							break;
						case 3:
							label_reading[0] = "Temperature 1";
							label_reading[1] = "Temperature 2";
							label_reading[2] = "Humidity";
							label_reading[3] = "";
							break;
						case 4:
						case 20:
							label_reading[0] = "Temperature 1";
							label_reading[1] = "Temperature 2";
							label_reading[2] = "";
							label_reading[3] = "";
							break;
						case 5:
						case 15:
							label_reading[0] = "Temperature";
							label_reading[1] = "Humidity";
							label_reading[2] = "";
							label_reading[3] = "";
							break;
						case 6:
							label_reading[0] = "Temperature 1";
							label_reading[1] = "Humidity";
							label_reading[2] = "Temperature 2";
							label_reading[3] = "Pressure";
							break;
						case 7:
							label_reading[0] = "Temperature 1";
							label_reading[1] = "Humidity 1";
							label_reading[2] = "Temperature 2";
							label_reading[3] = "Humidity 2";
							break;
						case 8:
							label_reading[0] = "Temperature 1";
							label_reading[1] = "Humidity";
							label_reading[2] = "Temperature 2";
							label_reading[3] = "";
							break;
						case 9:
						case 14:
							label_reading[0] = "Temperature";
							label_reading[1] = "Pressure";
							label_reading[2] = "";
							label_reading[3] = "";
							break;
						case 10:
							label_reading[0] = "Temperature 1";
							label_reading[1] = "Pressure 1";
							label_reading[2] = "Temperature 2";
							label_reading[3] = "Pressure 2";
							break;
						case 11:
							label_reading[0] = "Temperature 1";
							label_reading[1] = "Pressure";
							label_reading[2] = "Temperature 2";
							label_reading[3] = "Humidity";
							break;
						case 12:
							label_reading[0] = "Temperature 1";
							label_reading[1] = "Pressure";
							label_reading[2] = "Temperature 2";
							label_reading[3] = "";
							break;
						case 13:
							label_reading[0] = "Temperature";
							label_reading[1] = "Pressure";
							label_reading[2] = "Humidity";
							label_reading[3] = "";
							break;
						case 24:
							label_reading[0] = "Channel 1";
							label_reading[1] = "Channel 2";
							label_reading[2] = "";
							label_reading[3] = "";
							break;
						case 29:
							label_reading[0] = "Temperature";
							label_reading[1] = "Pressure";
							label_reading[2] = "";
							label_reading[3] = "";
							break;
						case 30:
							label_reading[0] = "Temperature 1";
							label_reading[1] = "Pressure 1";
							label_reading[2] = "Temperature 2";
							label_reading[3] = "Pressure 2";
							break;
						}
						// The placeholder record is dated at the original window start, even on a
						// resume.
						String datereadL = date1.format(datefromstring_original.getTime());
						if (flag != 0) {
							out.print("MAC="
									+ MacFileName
									+ ",");
							if (datereadL == null) {
								out.print("lastupdate=,");
							} else {
								out.print("lastupdate=" + datereadL + ",");
							}

							for (int i2 = 0; i2 < NUMOFREADINGS; i2++) {
								out.print("rlabel" + (i2 + 1) + "="
										+ "No Sensor" + ",");
								out.print("rd" + (i2 + 1) + "=null,");
								out.print("runit" + (i2 + 1) + "="
										+ recordedreading_type_print[i2] + ",");
							}
							out.print("#");
							flag = 0;
						}

						// Bucket close: the record is built from the min and max gathered so far,
						// then the current line's values start the next bucket.
						if (print_enable == 1) {
							String temp_toreturn = "";
							// end2previous_offest keeps the end of the previous closing line and
							// end_position takes the end of this one.
							end2previous_offest = end_position;
							end_position = filecut.getFilePointer();
							checknumbers = 0;
							errornumbers = 0;
							temp_toreturn += "MAC="
									+ MacFileName
									+ ",";
							if (c3 == null) {
								temp_toreturn += "lastupdate=,";
							} else {
								temp_toreturn += "lastupdate="
										+ d2date + ",";
							}

							printonly++;

							for (int i3 = 0; i3 < NUMOFREADINGS; i3++) {
								temp_toreturn += "rlabel" + (i3 + 1) + "="
										+ label_reading[i3] + ",";
								// An unlabelled slot prints a single space. A slot that reported a
								// status word during the bucket, or has no samples, prints null;
								// otherwise it prints min&max, e.g. rd1=20.5&21.0.
								if (label_reading[i3].equals("")) {
									temp_toreturn += "rd" + (i3 + 1) + "= ,";
								} else {
									if (disabledSensor[i3] == 1) {
										temp_toreturn += "rd" + (i3 + 1)
												+ "=null,";
									} else if (((minreading[i3] == null) || (maxreading[i3] == null))) {
										temp_toreturn += "rd" + (i3 + 1)
												+ "=null,";
									} else if (minreading[i3].equals("")
											|| maxreading[i3].equals("")) {
										temp_toreturn += "rd" + (i3 + 1)
												+ "=blank,";
									} else {
										temp_toreturn += "rd"
												+ (i3 + 1)
												+ "="
												+ number.format(minreading[i3])
												+ "&"
												+ number.format(maxreading[i3])
												+ ",";
									}
									// With no status, the current reading is converted from its
									// written unit to the display unit when they differ, e.g. 20 C
									// to F gives 20 * 9 / 5 + 32 = 68; unit pairs not listed stay
									// as written.
									if (status[i3].equals("")) {
										if (recordedreading_type[i3]
												.equals(recordedreading_type_print[i3]))
											;
										else {
											if (recordedreading_type[i3].equals("C")
													&& recordedreading_type_print[i3]
															.equals("F")) {
												reading[i3] = (reading[i3] * 9)
														/ 5 + 32;
											} else if (recordedreading_type[i3]
													.equals("F")
													&& recordedreading_type_print[i3]
															.equals("C")) {
												reading[i3] = ((reading[i3] - 32) * 5) / 9;
											} else if (recordedreading_type[i3]
													.equals("hPa")
													&& recordedreading_type_print[i3]
															.equals("inHg")) {
												reading[i3] = reading[i3] * 0.02953;
											} else if (recordedreading_type[i3]
													.equals("hPa")
													&& recordedreading_type_print[i3]
															.equals("mmHg")) {
												reading[i3] = reading[i3] * 0.750062;
											} else if (recordedreading_type[i3]
													.equals("inHg")
													&& recordedreading_type_print[i3]
															.equals("hPa")) {
												reading[i3] = reading[i3] * 33.8639;
											} else if (recordedreading_type[i3]
													.equals("inHg")
													&& recordedreading_type_print[i3]
															.equals("mmHg")) {
												reading[i3] = reading[i3] * 25.3999;
											} else if (recordedreading_type[i3]
													.equals("mmHg")
													&& recordedreading_type_print[i3]
															.equals("hPa")) {
												reading[i3] = reading[i3] * 1.333224;
											} else if (recordedreading_type[i3]
													.equals("mmHg")
													&& recordedreading_type_print[i3]
															.equals("inHg")) {
												reading[i3] = reading[i3] * 0.03937;
											}
										}
										// This line becomes the sole sample of the new bucket.
										minreading[i3] = reading[i3];
										maxreading[i3] = reading[i3];

										if (reading[i3] != null
												&& !(reading[i3].equals(""))) {
											checknumbers++;
										}
									} else if (!status[i3].equals("")
											&& status[i3] != null) {
										errornumbers++;
										disabledSensor[i3] = 1;
									}
								}
								temp_toreturn += "runit" + (i3 + 1) + "="
										+ recordedreading_type_print[i3] + ",";
							}
							temp_toreturn += "#";

							// printreading is 0 only until the first line has been handled, so a
							// bucket closed by that very line, which holds no earlier sample, is
							// not printed.
							if (printreading == 1) {
								out.print(temp_toreturn);
							}

							// The gap record comes after the bucket record, with the same
							// bucket-end time and null for every value.
							if (flag_re == 1) {

								String temp_ticket = "";
								temp_ticket += "";
								temp_ticket += "MAC="
										+ MacFileName
										+ ",";
								temp_ticket += "lastupdate=" + d2date
										+ ",";
								for (int i3 = 0; i3 < NUMOFREADINGS; i3++) {
									temp_ticket += "rlabel" + (i3 + 1) + "="
											+ label_reading[i3] + ",";
									temp_ticket += "rd" + (i3 + 1) + "=null,";
									temp_ticket += "runit" + (i3 + 1) + "="
											+ recordedreading_type_print[i3]
											+ ",";
								}
								temp_ticket += "#";
								out.print(temp_ticket);
								flag_re = 0;
							}

							// Status marks are cleared only for the first four slots, the ones
							// that can carry labels.
							print_enable = 0;

							disabledSensor[0] = 0;
							disabledSensor[1] = 0;
							disabledSensor[2] = 0;
							disabledSensor[3] = 0;

							printreading = 1;

						} else if (print_enable == 0) {

							printreading = 1;
							start_position = filecut.getFilePointer();
							needtoflip = 1;
							for (int o = 0; o < NUMOFREADINGS; o++) {
								if (!label_reading[o].equals("")) {
									if (!status[o].equals("")) {
										errornumbers++;
										disabledSensor[o] = 1;
									} else if ((minreading[o] == null)
											&& (maxreading[o] == null)) {
										// The first sample of a slot sets both bounds.
										if (reading[o].equals("Open")
												|| reading[o].equals("Disabled")
												|| reading[o]
														.equals("Cal")) {
											disabledSensor[o] = 1;
										} else {
											if (recordedreading_type[o]
													.equals(recordedreading_type_print[o]))
												;
											else {
												if (recordedreading_type[o]
														.equals("C")
														&& recordedreading_type_print[o]
																.equals("F")) {
													reading[o] = (reading[o] * 9) / 5 + 32;
												} else if (recordedreading_type[o]
														.equals("F")
														&& recordedreading_type_print[o]
																.equals("C")) {
													reading[o] = ((reading[o] - 32) * 5) / 9;
												} else if (recordedreading_type[o]
														.equals("hPa")
														&& recordedreading_type_print[o]
																.equals("inHg")) {
													reading[o] = reading[o] * 0.02953;
												} else if (recordedreading_type[o]
														.equals("hPa")
														&& recordedreading_type_print[o]
																.equals("mmHg")) {
													reading[o] = reading[o] * 0.750062;
												} else if (recordedreading_type[o]
														.equals("inHg")
														&& recordedreading_type_print[o]
																.equals("hPa")) {
													reading[o] = reading[o] * 33.8639;
												} else if (recordedreading_type[o]
														.equals("inHg")
														&& recordedreading_type_print[o]
																.equals("mmHg")) {
													reading[o] = reading[o] * 25.3999;
												} else if (recordedreading_type[o]
														.equals("mmHg")
														&& recordedreading_type_print[o]
																.equals("hPa")) {
													reading[o] = reading[o] * 1.333224;
												} else if (recordedreading_type[o]
														.equals("mmHg")
														&& recordedreading_type_print[o]
																.equals("inHg")) {
													reading[o] = reading[o] * 0.03937;
												}
											}
											minreading[o] = reading[o];
											maxreading[o] = reading[o];
											checknumbers++;
										}
									} else {
										if (reading[o].equals("Open")
												|| reading[o].equals("Disabled")
												|| reading[o]
														.equals("Cal")) {
											disabledSensor[o] = 1;
										} else {
											if (recordedreading_type[o]
													.equals(recordedreading_type_print[o]))
												;
											else {
												if (recordedreading_type[o]
														.equals("C")
														&& recordedreading_type_print[o]
																.equals("F")) {
													reading[o] = (reading[o] * 9) / 5 + 32;
												} else if (recordedreading_type[o]
														.equals("F")
														&& recordedreading_type_print[o]
																.equals("C")) {
													reading[o] = ((reading[o] - 32) * 5) / 9;
												} else if (recordedreading_type[o]
														.equals("hPa")
														&& recordedreading_type_print[o]
																.equals("inHg")) {
													reading[o] = reading[o] * 0.02953;
												} else if (recordedreading_type[o]
														.equals("hPa")
														&& recordedreading_type_print[o]
																.equals("mmHg")) {
													reading[o] = reading[o] * 0.750062;
												} else if (recordedreading_type[o]
														.equals("inHg")
														&& recordedreading_type_print[o]
																.equals("hPa")) {
													reading[o] = reading[o] * 33.8639;
												} else if (recordedreading_type[o]
														.equals("inHg")
														&& recordedreading_type_print[o]
																.equals("mmHg")) {
													reading[o] = reading[o] * 25.3999;
												} else if (recordedreading_type[o]
														.equals("mmHg")
														&& recordedreading_type_print[o]
																.equals("hPa")) {
													reading[o] = reading[o] * 1.333224;
												} else if (recordedreading_type[o]
														.equals("mmHg")
														&& recordedreading_type_print[o]
																.equals("inHg")) {
													reading[o] = reading[o] * 0.03937;
												}
											}
											// Bounds of 20.0 and 21.0 and a reading of 21.4 make
											// the max 21.4.
											if (reading[o] < minreading[o]) {
												minreading[o] = reading[o];
											}
											if (reading[o] > maxreading[o]) {
												maxreading[o] = reading[o];
											}
											checknumbers++;
										}

									}

								}
							}

						}

						// last_file ends up as the stamp of the file holding the previous line,
						// which the continuation record names.
						if (start_file != null) {
							last_file = new String(start_file);
						}
						start_file = new String(date[i]);

						// After five bucket closes, printed or not, the response ends with an end:
						// record. It gives the file stamp, the last bucket end as a 14-digit stamp
						// and the byte offset, the forms the FILE, TIMESTAMP and P parameters
						// take, plus REQ. The offset is start_position once an in-bucket line has
						// been seen, else the end of the previous closing line.
						if (printonly == 5) {
							long pointer;
							if (needtoflip == 1) {
								pointer = start_position;
							} else {
								pointer = end2previous_offest;
							}
							out.print("end:");
							out.print("file=" + last_file + ",");
							out.print("timestamp=" + d2stamp
									+ ",");
							out.print("pointer="
									+ pointer + ",");
							out.print("REQ=" + REQ + ",");
							filecut.close();
							out.println("</body>");
							out.println("</html>\t");
							filecut.close();
							return 0;
						}
					}
				}
				filecut.close();

			}
			// Here the files ran out, or a recorded day ended, before five buckets: the still open
			// bucket is written, and for a finished day a record dated c1 closes it.
			if (no_more_data == 1) {
				// With a gap before the day's end, the open bucket is dated at c3, the last line,
				// and an all-null record dated c1 follows.
				if (missing == 1) {
					out.print("MAC=" + MacFileName
							+ ",");
					if (c3 == null) {
						out.print("lastupdate=,");
					} else {
						out.print("lastupdate=" + date1.format(c3.getTime()) + ",");
					}
					for (int i1 = 0; i1 < NUMOFREADINGS; i1++) {
						out.print("rlabel" + (i1 + 1) + "=" + label_reading[i1]
								+ ",");
						if (minreading[i1] == null || maxreading[i1] == null) {
							out.print("rd" + (i1 + 1) + "=null,");
						} else {
							out.print("rd" + (i1 + 1) + "="
									+ number.format(minreading[i1])
									+ "&"
									+ number.format(maxreading[i1]) + ",");
						}
						out.print("runit" + (i1 + 1) + "="
								+ recordedreading_type_print[i1] + ",");
					}
					out.print("#");
					out.print("MAC=" + MacFileName
							+ ",");
					out.print("lastupdate=" + date1.format(c1.getTime()) + ",");
					for (int i1 = 0; i1 < NUMOFREADINGS; i1++) {
						out.print("rlabel" + (i1 + 1) + "=" + label_reading[i1]
								+ ",");
						out.print("rd" + (i1 + 1) + "=null,");
						out.print("runit" + (i1 + 1) + "="
								+ recordedreading_type_print[i1] + ",");
					}
					out.print("#");
				} else {
					// Without a gap, one record dated c1 carries the open bucket, but only when at
					// least two lines were handled; otherwise every slot reads No Sensor and null.
					out.print("MAC=" + MacFileName
							+ ",");
					out.print("lastupdate=" + date1.format(c1.getTime()) + ",");
					for (int i1 = 0; i1 < NUMOFREADINGS; i1++) {
						if (low_sensor > 1) {
							out.print("rlabel" + (i1 + 1) + "="
									+ label_reading[i1] + ",");
						} else {
							out.print("rlabel" + (i1 + 1) + "=No Sensor,");
						}
						if (minreading[i1] != null && maxreading[i1] != null
								&& low_sensor > 1) {
							out.print("rd" + (i1 + 1) + "="
									+ number.format(minreading[i1])
									+ "&"
									+ number.format(maxreading[i1]) + ",");
						} else {
							out.print("rd" + (i1 + 1) + "=null,");
						}
						out.print("runit" + (i1 + 1) + "="
								+ recordedreading_type_print[i1] + ",");
					}
					out.print("#");
				}

			} else {
				// The files ran out before any day end: the open bucket is dated at the last
				// handled line's time.
				out.print("MAC=" + MacFileName
						+ ",");
				if (c3 == null) {
					out.print("lastupdate=,");
				} else {
					out.print("lastupdate=" + date1.format(c3.getTime()) + ",");
				}
				for (int i1 = 0; i1 < NUMOFREADINGS; i1++) {
					out.print("rlabel" + (i1 + 1) + "=" + label_reading[i1]
							+ ",");
					if (minreading[i1] == null || maxreading[i1] == null) {
						out.print("rd" + (i1 + 1) + "=null,");
					} else {
						out.print("rd" + (i1 + 1) + "="
								+ number.format(minreading[i1]) + "&"
								+ number.format(maxreading[i1]) + ",");
					}
					out.print("runit" + (i1 + 1) + "="
							+ recordedreading_type_print[i1] + ",");
				}
				out.print("#");

			}
			// The end markers in place of file, timestamp and pointer show that there is nothing
			// left to resume from.
			out.print("end:");
			out.print("file=end,");
			out.print("timestamp=end,");
			out.print("pointer=end,");

			out.println("</body>");
			out.println("</html>\t");
			return 0;

		} else {
			// Without a latest-reading file there are no labels, units or window, so no data file
			// is read.
			System.out.println(" not exist ");
			out.println("<html>");
			out.println("<body>");
			out.println("no data to show");
			out.println("</body>");
			out.println("</html>\t");
			return -1;
		}

	}

	/**************************************************************************/
	/* process client requests */
	/**************************************************************************/

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {

		try {
			// Forwards to login when loginUtils.checkLogin returns false for this request with
			// argument 5, and returns without writing anything if that check throws.
			if (!loginUtils.checkLogin(request, 5)) {
				request.getRequestDispatcher("login").forward(request,
						response);
				return;
			}
		} catch (Exception e) {
			return;
		}

		HashMap portHash = new HashMap();

		try {
			// P and REQ must be whole numbers. A missing parameter, a bad number or any exception
			// from writeToHtml is swallowed by the empty catch, leaving only the output already
			// written.
			String MAC = request.getParameter("MAC");
			String PERIOD = request.getParameter("PERIOD").toString();
			String SOURCE = request.getParameter("SOURCE").toString();
			String DATE = request.getParameter("DATE").toString();
			// FILE becomes the lowest stamp to read, P the offset into the first file and
			// TIMESTAMP the resume time, matching the fields of the end: record.
			String file = request.getParameter("FILE").toString();
			Long Readingposition = Long.valueOf(request.getParameter("P")
					.toString());
			String timestamp = request.getParameter("TIMESTAMP").toString();
			Long REQ = Long.valueOf(request.getParameter("REQ").toString());
			writeToHtml(portHash, response, MAC, PERIOD, SOURCE, DATE, file,
					Readingposition, timestamp, REQ);
		} catch (Exception e) {
		}
	}

	/**************************************************************************/
	/* process client requests */
	/**************************************************************************/
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST is handled exactly like GET, with the same parameters.
		doGet(request, response);
	}

}
