/*
 * Servlet that answers a request for one sensor's latest reading with a JSONP-style reply built
 * from CSV files on disk. doGet passes the MAC and callback parameters to writeToHtml. writeToHtml
 * picks a path style, parses the latest-reading file into six value, state and unit slots, labels
 * those slots by device type and prints them inside the callback. It judges whether the reading is
 * stale with the update period from getUpdatePeriod, which sends "_reading.csv" names on to
 * readPeriodFromDiag. The platform field is rewritten on every writeToHtml call.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class sensorPostRsp_no_sec1 extends HttpServlet
{
	private final int CANEXECCOMMAND 	= 1;
	private final int CANNOTEXECCOMMAND = 0;
	private final int ticketServerPort = 50001;
	private final int LINUXPLATFORM 	= 1;
	private final int WINPLATFORM 		= 0;
	/**
	 * Number of reading slots: it caps how many readings are taken from a line and fixes the reply
	 * at exactly six label entries.
	 */
	private final int NUMOFREADINGS 	= 6;

	int platform;

	/**
	 * Opens bd_addr + "_diag.csv" in the working directory and returns the number after the last
	 * "period" key it finds, or -1 if the file is missing or anything throws. Example: the line
	 * "x,period 30" gives fields[1] = "period 30", which the space-or-percent split turns into
	 * ["period","30"], so the result is 30.
	 */
	int readPeriodFromDiag(String bd_addr)
	{
		String fileName, currDiag;
		int testPeriod;

		fileName = "";
		currDiag = "";
		testPeriod = -1;
		BufferedReader infile = null;

		try 
		{	
			fileName = bd_addr + "_diag.csv";
			File diagFile = new File(fileName);
			if(diagFile.exists())
			{
				int loop;
				int attempts;
				loop = 0;
				attempts = 0;
				// loop counts lines read, so only an empty file causes a retry, with a 5 ms pause
				// and at most 10 reads in all.
				while(loop == 0 && attempts < 10)
				{
					infile = new BufferedReader(new FileReader(bd_addr + "_diag.csv"));
		
					while ((currDiag = infile.readLine()) != null)
					{
						String fields[] = currDiag.split(",", -1);
						for (int i = 1; i < fields.length; ++i)
						{
 							String delim = "[ %]";
							
							String flds[] = fields[i].split(delim, -1);						

							// A bare "period" with no value has no flds[1], so parseInt is never
							// reached; the index error lands in the catch and the result is -1.
							if (flds[0].equals("period"))
							{
								// Field holds the update period
								testPeriod = Integer.parseInt(flds[1]);
							}
						}
						loop++;
					}
				
					// Free up resources.
					infile.close();
					
					if(loop == 0)
					{
						Thread.sleep(5);
						attempts++;
					}
				}	
			} 
			else
				 testPeriod = -1;		
		}
		catch(Exception e)
		{
			testPeriod = -1;
		}
		finally
		{
			// This covers the exception path, where the close inside the loop was skipped.
			try { if (infile != null) infile.close(); } catch (IOException e) {}
		}
		return testPeriod;
	}



	/**
	 * Splits the name on "_" into a header and a tail. For "Sys/Data/AABB_reading.csv" the tail is
	 * "reading.csv", so the period comes from "Sys/Data/AABB_diag.csv". Any other tail reads
	 * header + "_complete_" + tail instead.
	 */
	private int getUpdatePeriod(String fileName)
	{
		FileInputStream fstream = null;
		DataInputStream in = null;
		BufferedReader br = null;
		int loop = 0, foundStatus = 0;
		String strLine = null;
		int period = -1;

		try{

			String fileNames[] = fileName.split("_");
			String tmpHeader = fileNames[0];
			String tmpFields = fileNames[1];
	
			String completeFileName = tmpHeader + "_complete_" + tmpFields;
			new File(completeFileName).exists();

			if(tmpFields.equals("reading.csv"))
			{
				period = readPeriodFromDiag(tmpHeader);
			}
			else
			{
				fstream = new FileInputStream(completeFileName);
				// Get the object of DataInputStream
				in = new DataInputStream(fstream);
				br = new BufferedReader(new InputStreamReader(in));
						

				// The loop test runs after readLine, so reading stops once the line holding the
				// period has been handled.
				while ((strLine = br.readLine()) != null && loop == 0)   
				{
					String delim = "[;]";
		
					String fields[] = strLine.split(delim);
					for (int i = 0; i < fields.length; ++i)
					{
						if(foundStatus == 1)
						{
							delim = "[:]";
							String flds[] = fields[i].split(delim);
	

							if(flds[0].equals("period"))
							{
								loop = 1;
								period = Integer.parseInt(flds[1]);
								break;
							}
						}
		
						// Once a "STATUS" field followed by "3" is seen, later fields on this and
						// following lines are checked for "period:<n>". A "STATUS" as the last
						// field throws on i+1, which is caught and gives -1.
						if(fields[i].equals("STATUS") && fields[i+1].equals("3"))
						{
							foundStatus = 1;
						}
					}
				}
			}

		}catch (Exception e)
		{
			period = -1;
		}

		return period;
	}



	/**
	 * The separator is appended so that a sibling such as "Sys/Data2" does not pass as inside
	 * "Sys/Data". Canonical paths also resolve ".." segments before the comparison.
	 */
	private boolean isInsideDir(File file, String dir) throws IOException
	{
		String base = new File(dir).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns -1 without writing anything when the reading file is missing, lies outside the data
	 * directory, or the callback is rejected. Otherwise it prints the whole reply and returns 0.
	 */
	private int writeToHtml(HashMap formData, HttpServletResponse response, String mac, String callback)throws ServletException, IOException 
	{
		SimpleDateFormat dformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
		DecimalFormat f = new DecimalFormat("####0.0####", new DecimalFormatSymbols(Locale.US));
		int deviceType = 0;
		Date date = null;
		String label[] = new String[NUMOFREADINGS];
		String state[] = new String[NUMOFREADINGS];
		Double reading[] = new Double[NUMOFREADINGS];
		String unit[] = new String[NUMOFREADINGS];
		char macChar[] = new char[17];
	
		for(int i = 0; i < NUMOFREADINGS; ++i)
		{
			label[i] = "";
			state[i] = "";
			reading[i] = 0.0;
			unit[i] = "";
		}

	
		PrintWriter writeToPage = response.getWriter();

		//MAC Address
		for (int i = 0, inc = 0; mac.length() == 12 && i < 12; i+=2)
		{
			macChar[inc++] = mac.charAt(i);
			macChar[inc++] = mac.charAt(i+1);
			if (i < 10) macChar[inc++] = ':';
		}

		boolean lnx = false, win = false;
		// The path style follows whichever relative path exists; when neither exists, Windows
		// style is used.
		lnx = new File("webapps/examples/index.htm").exists();
		win = new File("webapps\\examples\\index.htm").exists();
		
		if(lnx == true)
			platform = LINUXPLATFORM;	
		else if(win == true)
			platform = WINPLATFORM;
		else
			platform = WINPLATFORM;	

		String mfile = null, dir = null;
		if(platform == LINUXPLATFORM)
		{
			mfile = ("Sys/Data/" + mac + "_latestreading.csv");		
			dir = "Sys/Data/";
		}
		else 
		{
			mfile = ("Sys\\Data\\" + mac + "_latestreading.csv");		
			dir = "Sys\\Data\\";
		}

		File inputFile = new File(mfile); 
		// The MAC comes straight from the request, so a value containing "../" that resolves
		// outside dir is refused here.
		if(inputFile.exists() && isInsideDir(inputFile, dir))
		{
			// Only plain JavaScript identifiers are accepted as JSONP callback
			if(callback != null && !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*"))
				return -1;
	
			String strLine = null;

			// Open the file
			FileInputStream fstream = new FileInputStream(mfile);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			try {
			while ((strLine = br.readLine()) != null)   
			{
				String delim = "[,]";
				String[] fields = strLine.split(delim, -1);
				// The first field is the timestamp. It is parsed only when more fields follow, and
				// a parse failure keeps the earlier date, so the last line with a valid time wins.
				if(fields != null && fields[0].length() >= 2)
				{
					try
					{
						if(fields.length > 1)
						{
							date = dformat.parse(fields[0]);		 		
						}
					}
					catch(Exception e)
					{}
				
					// Remaining fields are either "Device <type>" or "<value or state> <unit>"
					for(int i = 1, sensorind = 0; sensorind < NUMOFREADINGS && i < fields.length; ++i)
					{
						delim = " ";
						// "23.5 C" sets slot value 23.5 with unit "C", and "Open" sets state
						// "Open" with an empty unit. An empty first piece uses no slot. sensorind
						// restarts on each line, so later lines overwrite earlier slots.
						String flds[] = fields[i].split(delim, -1);

						// A non-numeric type, or "Device" with nothing after it, throws out of
						// this method and ends up as a ServletException.
						if(flds[0].equals("Device") && flds[1]!=null)
						{
							deviceType = Integer.parseInt(flds[1]);
						}
						else if(flds[0].equals(""))
						{ }
						else
						{
								state[sensorind] = "";
		
								if (flds[0].equals("Open") || 	flds[0].equals("Disabled") || flds[0].equals("Cal"))
									state[sensorind] = flds[0];
								else
								{
									try
									{
										if(!flds[0].equals(""))
											reading[sensorind] = (Double.parseDouble(flds[0]));
									}catch(Exception e)
									{}
								}

								// Joins the remaining pieces with single spaces, so "12.0 deg C"
								// gives the unit "deg C".
								String un = "";
								for(int nm = 1; nm < flds.length; nm++)
									un = un + flds[nm] + " ";
								if(!un.equals(""))
									un = un.substring(0, un.length()-1);
								unit[sensorind] = un;
								++sensorind;
						}
					}
				}
			}
			// Close the input stream
			} finally { in.close(); }

			label[0] = "";
			label[1] = "";
			label[2] = "";
			label[3] = "";
			label[4] = "";
			label[5] = "";
			
			// Maps slot order to sensor names for each device type. Unknown types leave every
			// label empty, and type 0 forces four "No Sensor" entries in the "Open" state.
			switch (deviceType)
			{
				case 1:
				case 16:
					label[0] = "Temperature";
				break;
				case 4:
				case 20:
					label[0] = "Temperature 1";
					label[1] = "Temperature 2";
				break;
				case 2:
					label[0] = "Temperature 1";
					label[1] = "Temperature 2";
					label[2] = "Pressure";
				break;
				case 9:
				case 14:
					label[0] = "Temperature";
					label[1] = "Pressure";
				break;
				case 12:
					label[0] = "Temperature 1";
					label[1] = "Pressure";
					label[2] = "Temperature 2";
				break;
				case 3:
					label[0] = "Temperature 1";
					label[1] = "Temperature 2";
					label[2] = "Humidity";
				break;
				case 5:
				case 15:
					label[0] = "Temperature";
					label[1] = "Humidity";
				break;
				case 7:
					label[0] = "Temperature 1";
					label[1] = "Humidity 1";
					label[2] = "Temperature 2";
					label[3] = "Humidity 2";
				break;
				case 8:
					label[0] = "Temperature 1";
					label[1] = "Humidity";
					label[2] = "Temperature 2";
				break;
				case 10:
					label[0] = "Temperature 1";
					label[1] = "Pressure 1";
					label[2] = "Temperature 2";
					label[3] = "Pressure 2";
				break;
				case 11:
					label[0] = "Temperature 1";
					label[1] = "Pressure";
					label[2] = "Temperature 2";
					label[3] = "Humidity";
				break;
				case 6:
					label[0] = "Temperature 1";
					label[1] = "Humidity";
					label[2] = "Temperature 2";
					label[3] = "Pressure";
				break;
				case 13:
					label[0] = "Temperature";
					label[1] = "Pressure";
					label[2] = "Humidity";
				break;
				case 29:
					label[0] = "Temperature";
					label[1] = "Pressure";
				break;
				case 30:
					label[0] = "Temperature 1";
					label[1] = "Pressure 1";
					label[2] = "Temperature 2";
					label[3] = "Pressure 2";
				break;
				case 24:
					label[0] = "Channel 1";
					label[1] = "Channel 2";
				break;
				
				case 0:
					label[0] = "No Sensor";
					label[1] = "No Sensor";
					label[2] = "No Sensor";
					label[3] = "No Sensor";

					state[0] = "Open";
					state[1] = "Open";
					state[2] = "Open";
					state[3] = "Open";
				break;
			}

			// The reply is callback([ {MAC}, {errMsg}, {time}, six label objects ]). Backslashes
			// and quotes in the MAC are escaped so the string literal stays closed.
			writeToPage.print(callback + "([ { MAC:\"" + mac.replace("\\", "\\\\").replace("\"", "\\\"") + "\"},");
			
			int peri = getUpdatePeriod(dir + mac + "_reading.csv");
			
			Date now = Calendar.getInstance().getTime();

			// Reading counts as lost after four update periods, at least 60 seconds
			int timeout = peri * 4;
			// Example: a 30-second period gives 120 s, while a failed lookup (-1) gives -4, which
			// is raised to 60.
			if(timeout < 60)
				timeout = 60;

			// With no parsed timestamp the reading is not reported as lost.
			if(date == null || (date.getTime() + (timeout*1000) >= now.getTime()))
				writeToPage.print("{ errMsg:\"\"},");			
			else
				writeToPage.print("{ errMsg:\"Lost\"},");			

			if(date == null)
				writeToPage.print("{ time:\"\"}");			
			else
				writeToPage.print("{ time:\"" + dformat.format(date)+"\"}");			

			for(int i = 0; i < NUMOFREADINGS; ++i)
			{
				// Empty labels still print a bare label entry, so the array always holds six of
				// them. Values print with at least one and at most five decimals, e.g. 20 becomes
				// "20.0".
				if(label[i].equals(""))	
					writeToPage.print(",{ label:\"");
				else if(state[i].equals(""))
					writeToPage.print( ",{ label:\"" + label[i] + "\",reading:\"" + f.format(reading[i]) + "\",unit:\"" + unit[i]);
				else
					writeToPage.print( ",{ label:\"" + label[i] + "\",state:\"" + state[i]);

				writeToPage.print("\"}");
			}				
			writeToPage.print("])");
		}
		else
		{
			return -1;
		}
	
		return 0;
	}		
	
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException 
	{
		HashMap formData = new HashMap();

		try 
		{
			// A failure gives an error status instead of a partly written reply.
			writeToHtml(formData,res,req.getParameter("MAC"), req.getParameter("callback"));
		}
		catch (Exception e) 
		{
			throw new ServletException(e);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException , IOException
	{
		// POST is served exactly like GET, taking the same MAC and callback parameters.
		doGet(req, res);
	}	
	
}
