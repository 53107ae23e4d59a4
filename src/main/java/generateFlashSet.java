/*
 * Serves an XML chart-settings document for one device, chosen by the MAC request parameter, after
 * a login check. doGet checks the login and hands the response to writeToHtml. writeToHtml finds
 * the device's chartinfo.txt under webapps/examples and reads its date, channel count and
 * per-channel sensor keys from it. It then prints the fixed setting blocks around axes and graphs
 * built from the first one or two channels. The static win_linux flag is shared by all requests
 * and is set again by every request that passes the MAC check. Any failure after the login check
 * leaves the response with whatever was already written.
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

public class generateFlashSet extends HttpServlet {
    private static final int LINUXPLATFORM = 1;
    private static final int WINPLATFORM = 0;
    /**
     * Static and shared across threads; writeToHtml always assigns it before reading it.
     */
    static int win_linux = WINPLATFORM;
    /**
     * Opens the settings element with comma-separated CSV data; the matching </settings> is
     * printed at the end of writeToHtml, so the two must stay paired.
     */
    private static final String CHART_HEADER =
	"<settings> " +
	" <data_type>csv</data_type>" +
	" <csv_separator>,</csv_separator>" +
	"<reload_data_interval>3</reload_data_interval>" +
	"<add_time_stamp>true</add_time_stamp>" + 
	"  <digits_after_decimal>2</digits_after_decimal>" +
	" ";
	
    private static final String CHART_PLOTTING =
	
	"<plot_area><border_alpha>100</border_alpha><border_color>DAF0FD</border_color><margins><top>10</top><bottom>30</bottom>" +
	"<left>5</left><right>3</right></margins></plot_area>";
	
    private static final String CHART_GRID = 
	"<grid><x>" +
	"<color>DAF0FD</color>" +
	"<alpha>100</alpha>" +
	"<dashed>true</dashed>" + 
	"</x>" + 
  	"<y_left><color>DAF0FD</color><alpha>100</alpha></y_left>" +
  	"<y_right><color>DAF0FD</color><alpha>100</alpha><dashed>true</dashed></y_right>" + 
  	"  </grid>";

    private static final String CHART_AXES =
	"<axes><x><width>1</width>" +
	"<color>DAF0FD</color>" +
	"<alpha>100</alpha>" +
	"</x>" +
	"<y_left> <alpha>0</alpha></y_left>" +
  	"   <y_right><alpha>0</alpha></y_right>" +
  	"     </axes>";
  	
    /**
     * Also carries the legend block, so nothing else prints a legend.
     */
    private static final String CHART_INDICATOR =
	" <indicator> " +
	" <zoomable>false</zoomable>" + 
	" <color>92C7E7</color>" +
	"<x_balloon_text_color>FFFFFF</x_balloon_text_color>" +
	"<y_balloon_on_off></y_balloon_on_off>" + 
	"<selection_color>D84B3C</selection_color>" +
	"</indicator>" +
	"<legend> <enabled>true</enabled> </legend>";

    
    /**
     * Returns -1 when the MAC fails the format check or chartinfo.txt is absent, and 0 once the
     * whole document is printed; doGet ignores the result.
     */
    private int writeToHtml(HashMap adaptermap, HttpServletResponse response,String mac) 
	throws ServletException, IOException {

	char[] macaddr = new char[17];
	PrintWriter out = response.getWriter();
	
	
	// the MAC is used as a directory name, so path separators are rejected
	if(mac.length() != 12 || mac.contains("/") || mac.contains("\\")) {
	    // Nothing has been written yet, so the response body stays empty.
	    return -1;
	}
	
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
	fstream = null;
	
	// Example: MAC 001122334455 on the forward-slash branch gives
	// webapps/examples/001122334455/chartinfo.txt.
	if(win_linux == LINUXPLATFORM)
	    filename = "webapps/examples/" + mac + "/" + "chartinfo.txt";
	else
	     filename = "webapps\\examples\\" + mac + "\\" + "chartinfo.txt";

	boolean exists = new File(filename).exists();
	DataInputStream in = null;
	BufferedReader br =null;
	String date = null;
	String channel = null;
	
	int number_of_channels = 0;
	// Indexed by channel number 1 to 4 with slot 0 left empty, so Total must not exceed 4 or the
	// loop below runs past the arrays.
	String keys[] = new String[5];
	String label[] = new String[5];
	String unit[] = new String[5];
	String dateinfo=null;
	String strLine;
	String[] data;
	int channel_number = 0;
	
	if(exists) {
	    fstream = new FileInputStream(filename);
	    in = new DataInputStream(fstream); 
	    br = new BufferedReader(new InputStreamReader(in));
	    
	    // Each line is split on colons and only the text between the first and second colon is
	    // kept; for example 2:H sets keys[2] to H. Lines whose first field is not Date, Total or 1
	    // to 4 are ignored.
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
	    
	    // T maps to Temperature in F, H to Humidity in %, and B to Pressure in hPa. Every channel
	    // up to Total needs a key line, because equals on a missing key throws.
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
	    out.println(CHART_HEADER);
	    out.println(CHART_PLOTTING);
	    out.println(CHART_GRID);
	    out.println(CHART_AXES);
	    out.println("<values> ");
	  
	    out.println("   <x> ");
	    out.println("     <skip_first>true</skip_first>");
	    out.println("    <skip_last>false</skip_last>");
	    out.println("    <text_size>10</text_size>\t");
	    out.println("   </x>");
	    out.println("   <y_left>   ");
	    // The left axis takes the unit of channel 1; an unrecognised key prints no unit element.
	    if(keys[1].equals("T"))
		out.println("<unit>F</unit> ");
	    else if(keys[1].equals("H"))
		out.println("<unit>%</unit> ");
	    else if(keys[1].equals("B")) {
		out.println("<unit>hPa</unit> ");
	    }	    
	    out.println("     <unit_position>right</unit_position>");
	    out.println(" <inside>true</inside>");
	    out.println(" <skip_last>true</skip_last>");
	    out.println(" </y_left>");
	    
	    // The right axis appears only with two or more channels; only channels 1 and 2 are ever
	    // drawn.
	    if(number_of_channels>1) {
		out.println("<y_right>  ");
		out.println(" <enabled>true</enabled>");
		if(keys[2].equals("T"))
		    out.println("<unit>F</unit> ");
		else if(keys[2].equals("H"))
		    out.println("<unit>%</unit> ");
		else if(keys[2].equals("B"))
		    out.println("<unit>hPa</unit> ");
		out.println("     <unit_position>right</unit_position>");
		out.println("<inside>true</inside>");
		out.println(" <skip_last>true</skip_last> ");
		out.println("</y_right>");
	    }
	    
	    out.println(" </values>  ");
	    out.println(CHART_INDICATOR);
	    out.println("<graphs>");
	    
	    // Graph 1 uses the default left axis and starts selected; the {value} placeholder is
	    // emitted inside CDATA with the unit after it.
	    out.println(" <graph gid=\"1\">");
	    out.println("<title>" + label[1] + " </title>");
	    out.println("<color>D84B3C</color>");
	    out.println("<balloon_text_color>000000</balloon_text_color>");	    
	    out.println("\t  <balloon_text>");
	    out.println("<![CDATA[ {value} " + unit[1] + " ]]>");
	    out.println("</balloon_text>");
	    out.println("<bullet>round_outlined</bullet>");
	    out.println("<selected>true</selected>\t");
	    out.println("  </graph>");
	    
	    // Graph 2 is bound to the right axis, so it shares that axis's channel-count condition.
	    if(number_of_channels>1) {
		out.println("\t<graph gid=\"2\">");
		out.println("<axis>right</axis>");
		out.println(" <title>" + label[2] + " </title>");
		out.println(" <color>92C7E7</color>");
		out.println("<balloon_text_color>000000</balloon_text_color>");
		out.println("<balloon_text>");
		out.println(" <![CDATA[ {value}" + unit[2] + " ]]>");
	
		out.println("</balloon_text>");
		out.println("<bullet>round_outlined</bullet> ");
		out.println("</graph> ");
	    }
	    
	    out.println("</graphs>");
	    out.println("</settings>");
	    return 0;
	}
	else
	    return -1;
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
	    // A missing MAC makes the length check in writeToHtml throw. That error, and any I/O or
	    // parse error, is swallowed here, so the client gets nothing or a partly written document.
	    writeToHtml(adaptermap, response,request.getParameter("MAC"));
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
