/*
 * Serves one channel of a device's logged readings as a JSChart line dataset in XML, after a login
 * check. doGet parses the ID parameter as a channel number and passes it, with the MAC, to
 * writeToHtml. writeToHtml reads chartinfo.txt for the date, channel count and sensor keys. It
 * then reads MAC_1.csv from the same directory and prints one data point per row, placed at its
 * offset in seconds from the first row. Channel 1 plots the second CSV column and any other ID
 * plots the third, and the option block labels the axes from the chosen channel. Errors are
 * swallowed, so the client may receive an empty or truncated document.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class generateJSData extends HttpServlet {
    private static final int LINUXPLATFORM = 1;
    private static final int WINPLATFORM = 0;
    /**
     * Static and shared across threads; every request that passes the MAC check sets it again
     * before use.
     */
    static int win_linux = WINPLATFORM;   
    /**
     * Tail of the option set; it also closes the optionset and JSChart elements, so it must be
     * printed last.
     */
    private static final String CHART_FIXED = 
	"<option set=\"setAxisValuesColor\" value=\"'#38a4d9'\"/>" +
	"<option set=\"setAxisColor\" value=\"'#38a4d9'\"/>" +
	"<option set=\"setLineColor\" value=\"'#C71112'\"/>" +
	"\t<option set=\"setTitleColor\" value=\"'#383838'\"/>" +
	"<option set=\"setGraphExtend\" value=\"true\"/>" +
	"<option set=\"setGridColor\" value=\"'#38a4d9'\"/>" +
	"<option set=\"setSize\" value=\"616, 321\"/>" +
	"<option set=\"setAxisPaddingLeft\" value=\"140\"/>" +
	"<option set=\"setAxisPaddingRight\" value=\"140\"/>" +
	"<option set=\"setAxisPaddingTop\" value=\"60\"/>" +
	"<option set=\"setAxisPaddingBottom\" value=\"45\"/>" +
	"<option set=\"setTextPaddingLeft\" value=\"105\"/>" +
	"<option set=\"setTextPaddingBottom\" value=\"12\"/>" +
	"<option set=\"setBackgroundImage\" value=\"'chart_bg.jpg'\"/> " +
	    "</optionset></JSChart>"; 
    
    /**
     * Returns -1 for a malformed MAC or an ID above the channel count, and 0 in every other case,
     * including missing files and caught exceptions; doGet ignores the result.
     */
    private int writeToHtml(HashMap adaptermap, HttpServletResponse response,String mac, int id) 
	throws ServletException, IOException {
	char[] macaddr = new char[17];
	PrintWriter out = response.getWriter();
	boolean exists,csv_exist;
	
	// the MAC is used as a directory and file name, so path separators are rejected
	if(mac.length() != 12 || mac.contains("/") || mac.contains("\\")) {
	    return -1;
	}
	try{
	// the platform is detected by which path style finds the examples index
	String filename="webapps/examples/index.htm";
	boolean linux_exist = new File(filename).exists();
	filename = "webapps\\examples\\index.htm";
	boolean windows_exist = new File(filename).exists();
	
	// If both path styles exist the forward-slash style wins; if neither exists the backslash
	// style is assumed.
	if(linux_exist)
	    win_linux = LINUXPLATFORM;
	else if(windows_exist)
	    win_linux = WINPLATFORM;
	else
	    win_linux = WINPLATFORM;
	
	FileInputStream fstream;
	try{
	fstream = null;
	if(win_linux == LINUXPLATFORM)
	    filename = "webapps/examples/" + mac + "/" + "chartinfo.txt";
	else
	     filename = "webapps\\examples\\" + mac + "\\" + "chartinfo.txt";

	exists = new File(filename).exists();
	DataInputStream in = null;
	BufferedReader br =null;
	String date = null;
	String channel = null;
	
	int number_of_channels = 0;
	String keys[] = new String[5];
	String label[] = new String[5];
	String unit[] = new String[5];
	String value2=null;
	String strLine,value;
	String[] data;
	int channel_number = 0;
	
	// A missing chartinfo.txt returns before anything is written, leaving the body empty.
	if(!exists) {
	    return 0;
	}
	else {
	    fstream = new FileInputStream(filename);
	    in = new DataInputStream(fstream); 
	    br = new BufferedReader(new InputStreamReader(in));
	    
	    // Same key:value format as the settings servlet: Date, Total and the sensor keys for
	    // channels 1 to 4, with other lines ignored.
	    while ((strLine = br.readLine()) != null) {
		data = strLine.split(":");
		if(data[0].equals("Date")) {
		    date = data[1];
		    continue;
		}
			
		if(data[0].equals("Total")) {
		    number_of_channels= Integer.parseInt(data[1]);
		    continue;
		}
		    
				
		if(data[0].equals("1")) {
		    keys[1] = data[1];
		    continue;
		}
		if(data[0].equals("2")) {
		    keys[2] = data[1];
		    continue;
		}
		
		if(data[0].equals("3")) {
		    keys[3] = data[1];
		    continue;
		}
		
		if(data[0].equals("4")) {
		    keys[4] = data[1];
		    continue;
		}
		
	    }
	    
	    in.close();
	    
	    // Only the upper bound is checked; for example, Total 1 with ID 2 returns -1 before any
	    // output.
	    if(number_of_channels < id) {
		return -1;
	    }
	    
	    // Total must not exceed 4, and every channel up to Total needs a key line, or this loop
	    // throws.
	    for(channel_number = 1; channel_number <= number_of_channels; channel_number++) {
		if(keys[channel_number].equals("T")) {
		    label[channel_number] = "Temperature";
		    unit[channel_number] = "F";
		}
		else if(keys[channel_number].equals("H")) {
		    label[channel_number] = "Humidity";
		    unit[channel_number] = "%";
		}
		else if(keys[channel_number].equals("B")) {
		    label[channel_number] = "Pressure";
		    unit[channel_number] = "hPa";
		}
	    }
	    
	    // Readings always come from the MAC_1.csv file whatever the ID; the ID only picks the
	    // column.
	    if(win_linux == LINUXPLATFORM)
		filename = "webapps/examples/" + mac + "/" + mac + "_1.csv";
	    else
		filename = "webapps\\examples\\" + mac + "\\" + mac + "_1.csv";
		
	    csv_exist = new File(filename).exists();
	    if(!csv_exist) 
		return 0;
	    else {
		fstream = new FileInputStream(filename);
		in = new DataInputStream(fstream); 
		br = new BufferedReader(new InputStreamReader(in));
		
		String data_info[];
		String strip_name[] = null;
		String x_value;
		int i = 0;
		int j =0;
		int section_first = 0;
		int section_second = 0;
		int start_min = 0;
		int start_second = 0;
		int diffsecond = 0;
		String start_time = null;
		
		// The XML prologue and dataset element are written before any row is read, so an exception
		// inside the loop leaves the document unterminated.
		out.println("<?xml version=\"1.0\"?><JSChart><dataset type=\"line\">");
		while ((strLine = br.readLine()) != null) {
		    data_info = strLine.split(",");
		    x_value = data_info[0];
		    value = "";
		    value2 = "";
		    // Two fields fill only value and three fill both; any other field count leaves both
		    // empty, so that row adds no reading.
		    if(data_info.length == 2) {
			if(data_info[1] != null)
			    value = data_info[1].trim();
		    }
		    else {
			if(data_info.length == 3) {
			    if(data_info[1] != null)
				value = data_info[1].trim();
			    if(data_info[2] != null)
				value2 = data_info[2].trim();
			    
			}
		    }
		    
		    // The first field is read as colon-separated time, with minutes at index 1 and seconds
		    // at index 2; the part before the first colon is not used.
		    data_info = x_value.split(":");

		    section_first = Integer.parseInt(data_info[1].trim());
		    section_second = Integer.parseInt(data_info[2].trim());
			
		    // The first row fixes the reference time that every later offset is measured from.
		    if(j == 0) {
			start_min = section_first;
			start_second = section_second;
			start_time = x_value;
		    }
		    // Example: a start of 10:05:30 and a row at 10:07:10 give (7 - 5) * 60 + (10 - 30) =
		    // 100 seconds.
		    diffsecond = (section_first - start_min) *60 + (section_second - start_second);
		   
		    if(id == 1) {
			// The first row emits fixed points at 0 and 0.1 and places its own reading at 0.2
			// instead of its offset of 0. Later rows use diffsecond, and empty readings print
			// nothing.
			if(j == 0) {
			    out.println("<data unit=\"0\" value=\"0\"/>");
			    out.println("<data unit=\"0.1\" value=\"0.1\"/>");
	     	   	    if(value.length() != 0)
			    	out.println("<data unit=\"0.2\" value=\"" + value + "\"/>");
			}
			else {
			    if(value.length() != 0)
			    	out.println("<data unit=\"" + diffsecond + "\" value=\"" + value + "\"/>");
			}
		    }
		    else {
			//Temperature 2 - there is two values
			if(j == 0) {
			    out.println("<data unit=\"0\" value=\"0\"/>");
			    out.println("<data unit=\"0.1\" value=\"0.1\"/>");
			    if(value2.length() != 0)
				out.println("<data unit=\"0.2\" value=\"" + value2 + "\"/>");
			}
			else { 
			    if(value2.length() != 0)
				out.println("<data unit=\"" + diffsecond + "\" value=\"" + value2 + "\"/>");
			}
		    }
		    j++;
		}
		// The two branches differ only in whether channel 1 or channel 2 supplies the Y axis name,
		// unit suffix and title. The X axis name combines the chartinfo date with the raw time of
		// the first CSV row.
		if(id == 1) {
		    out.println("</dataset>");
		    out.println("<optionset>");
		    out.println("<option set=\"setAxisNameFontSize\" value=\"10\"/>");
		    out.println("<option set=\"setAxisNameX\" value=\"'Date:" + date +  " Start Time:"+ start_time+"Unit:Second'\"/>");
		    out.println("<option set=\"setAxisNameY\" value=\"'" + label[1] + "'\"/>");
		    out.println("<option set=\"setAxisNameColor\" value=\"'#787878'\"/>");
		    out.println("<option set=\"setAxisValuesNumberX\" value=\"6\"/>");
		    out.println("<option set=\"setAxisValuesNumberY\" value=\"1\"/>");
		    out.println("<option set=\"setAxisValuesDecimals\" value=\"0\"/>");
		    out.println("<option set=\"setAxisValuesSuffixY\" value=\"'" + unit[1] + "'\"/>");
		    out.println("<option set=\"setTitle\" value=\"'" + label[1] + "'\"/>");
		    out.println(CHART_FIXED);
		}
		else {
		    out.println("</dataset>");
		    out.println("<optionset>");
		    out.println("<option set=\"setAxisNameFontSize\" value=\"10\"/>");
		    out.println("<option set=\"setAxisNameX\" value=\"'Date:" + date  + " Start Time:"+ start_time+"Unit:Second'\"/>");
		    out.println("<option set=\"setAxisNameY\" value=\"'" + label[2] + "'\"/>");
		    out.println("<option set=\"setAxisNameColor\" value=\"'#787878'\"/>");
		    out.println("<option set=\"setAxisValuesNumberX\" value=\"6\"/>");
		    out.println("<option set=\"setAxisValuesNumberY\" value=\"1\"/>");
		    out.println("<option set=\"setAxisValuesDecimals\" value=\"0\"/>");
		    out.println("<option set=\"setAxisValuesSuffixY\" value=\"'" + unit[2] + "'\"/>");
		    out.println("<option set=\"setTitle\" value=\"'" + label[2] + "'\"/>");
		    out.println(CHART_FIXED);
		}

		in.close();
	    }
	}
	}
	catch(Exception e) {
	    //skip, do not care
	    return 0;
	}
	}
	catch (Exception e) {
	    //skip, do not care;
	    return 0;
	}
	
	return 0;
    }
		
    
    /**
     * Forwards to the login view when loginUtils.checkLogin rejects the request with the argument
     * 5; if the check throws, the response is left empty.
     */
    protected void doGet(HttpServletRequest request,  HttpServletResponse response) throws ServletException {
	try {
	    if (!loginUtils.checkLogin(request, 5)) {
		RequestDispatcher dispatcher = request.getRequestDispatcher(
							    "login");
		dispatcher.forward(request, response);
		return;
	    }
	} catch(Exception e){
	    //login state unknown, serve nothing
	    return;
	}
	
	int res=0;
	
	HashMap adaptermap = new HashMap();
	Connection conn=null;
	
	try{
	    // A missing or non-numeric ID throws while parsing, before writeToHtml runs, and a missing
	    // MAC throws inside it. Both are swallowed here, so the response stays empty.
	    writeToHtml(adaptermap, response,request.getParameter("MAC"),Integer.parseInt(request.getParameter("ID").trim()));
	} catch(Exception e){
	}
    }
    
    
    /**
     * POST requests get an empty response.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
    }
}
