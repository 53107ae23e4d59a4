/*
 * Serves the latest readings of the transmitters in one group as plain comma-separated key=value
 * lines wrapped in a minimal html body. Each request checks the login, then checkPlatform sets the
 * relative file paths that every later read builds on. readTransmitterList fills a list from the
 * transmitter list file. Each entry's readGroupInfo filters by the requested group, and
 * readAllInfo loads its reading, diagnosis and status CSV files for the entries inside the
 * requested page. Each file read is retried up to ten times while it yields no lines.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* query latest readings */
public class readingsRsp extends HttpServlet
{
    /**
     * Whichever of these two test files exists decides the platform and so the path separator used
     * for every data and config path.
     */
    private final String LINUX_TESTFILE = "webapps/examples/index.htm";
    private final String WIN_TESTFILE = "webapps\\examples\\index.htm";
    /**
     * Platform codes stored in platform; WIN_PLATFORM is also the fallback when neither test file
     * exists.
     */
    private final int LINUX_PLATFORM = 1;
    private final int WIN_PLATFORM = 0;

    /**
     * These four fields are reassigned by checkPlatform at the start of every doPost and are
     * relative, so they resolve against the process working directory.
     */
    private int platform;
    private String transmittersListFile;
    private String sysDataPath;
    private String sysCfgPath;

    /**
     * Number of reading slots per transmitter; the slot arrays are sized by it and each output
     * line carries exactly this many rlabel/rd/runit groups.
     */
    private final int NUMOFREADINGS = 6;

    /* Transmitter information */
    private class Transmitter {
        /**
         * Colon-free form of the address, used only to build the per-transmitter file names such
         * as mac + "_diag.csv"; macWithColon is the form echoed in the output.
         */
        String mac;
        String macWithColon;
        String ipaddr;
        String name;
        /**
         * The four slot arrays are parallel and indexed by slot; a non-empty state replaces the
         * numeric reading in the output, and an empty label blanks the slot.
         */
        String last_readingLabels[] = new String[NUMOFREADINGS];
        String last_readingStates[] = new String[NUMOFREADINGS];
        Double last_readings[] = new Double[NUMOFREADINGS];
        String last_readingUnits[] = new String[NUMOFREADINGS];
        /**
         * Stays -1 until a "Device N" field is parsed, which makes readAllInfo label slot 0
         * "Wait".
         */
        int device_type;
        int last_ac;
        Double last_battery;
        int last_rssi;
        int last_successRate;
        int last_period;
        /**
         * Time of the latest reading line; while null the output leaves lastupdate empty and the
         * Lost check is skipped.
         */
        Date last_time;
        String errMsg1;
        /**
         * Group letter compared with the request's group; '0' is kept when no sensor config file
         * or no group line exists.
         */
        char group;

        /**
         * Builds the colon-free address by concatenating the colon-separated pieces, e.g.
         * "00:1A:2B" gives "001A2B", and sets every reading slot to empty text and 0.0.
         */
        public Transmitter(String macstr_withcolon, String namestr)
        {
            String macStr = "";
            String splitStrs[] = macstr_withcolon.split(":",-1);
            for (int n=0; n<splitStrs.length; n++)
                macStr += splitStrs[n]; 
            mac = macStr;
            macWithColon = macstr_withcolon;
            ipaddr = "";
            name = namestr;
            for (int n=0; n<NUMOFREADINGS; n++) {
                last_readingLabels[n] = "";
                last_readingStates[n] = "";
                last_readings[n] = 0.0; 
                last_readingUnits[n] = "";
            }
            device_type = -1;
            last_ac = 0;
            last_battery = 0.0;
            last_rssi = 0;
            last_successRate = 0;
            last_period = 0;
            last_time = null;
            errMsg1 = "";
            group = '0';
        }

        /**
         * Sets group from the first line of the sensor config file whose first token is
         * adjGeneralGroup, taking the first character of the next token; e.g. "adjGeneralGroup=B"
         * splits on = , : ; into ["adjGeneralGroup","B"] and gives 'B'. Returns true on every
         * path, including a missing file or a caught exception.
         */
        public boolean readGroupInfo()
        {
            String splitStrs[] = {""};
            BufferedReader br = null;
            try {
                /*** read sensor config ***/
                File file = new File(sysCfgPath + mac + "_sensorCfg.csv");
                if (!file.exists()) 
                    return true;
                int count = 0;
                int retry = 0;
                // count counts the lines read, up to and including the group line, so the file is
                // reopened after a 5 ms pause only when a read produced no lines at all.
                while (count == 0 && retry < 10) {
                    br = new BufferedReader(new FileReader(sysCfgPath + mac + "_sensorCfg.csv"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        splitStrs = line.split("[=,:;]",-1);
                        if (splitStrs[0].equals("adjGeneralGroup")) {
                            if (splitStrs[1] != null) 
                                group = splitStrs[1].charAt(0);
                            count++;
                            break;
                        }
                        count++;
                    }
                    br.close();
                    if (count == 0) {
                        Thread.sleep(5);
                        retry++;
                    }
                }
                if (count == 0)
                    System.out.println("readingsRsp: fail to read " + mac + "_sensorCfg.csv");
            }
            catch (Exception e) {
                System.out.println("readingRsp: readgroupinfo " + e);
            }
            finally {
                try { if (br != null) br.close(); } catch (IOException e) {}
            }
            return true;
        }

        /**
         * Loads the latest reading file, then the diagnosis file, then the status file, and
         * finally sets errMsg1. Returns false when any of the three files is missing, keeping
         * whatever the earlier files already set. A caught exception ends the sequence early but
         * still returns true, so doPost prints the partly filled fields.
         */
        public boolean readAllInfo()
        {
            String splitStrs[] = {""};
            BufferedReader br = null;
            try {
                int count;
                int retry;
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
                DecimalFormatSymbols df_symbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat readingFormat = new DecimalFormat("####0.0####", df_symbols);
                /*** read the latest reading and device type info ***/
                File file = new File(sysDataPath + mac + "_latestreading.csv"); 
                if (!file.exists())
                    return false;
                count = 0;
                retry = 0;
                while (count == 0 && retry < 10) {
                    br = new BufferedReader(new FileReader(sysDataPath + mac + "_latestreading.csv"));
                    String line;
                    // Every line is counted before the skip test, so a file holding only short
                    // lines still ends the retry loop; with several lines, each one rewrites slots
                    // from slot 0 and the last valid line wins per slot.
                    while ((line = br.readLine()) != null ) {
                        count++;
                        splitStrs = line.split(",",-1);
                        if (splitStrs == null || splitStrs[0].length() < 2)
                            continue;
                        // The first field is parsed as the timestamp only when the line has
                        // further fields; a parse failure throws to the outer catch.
                        if (splitStrs.length > 1)
                            last_time =  df.parse(splitStrs[0]);
                        int labelNum = 0;
                        // labelNum advances only for non-empty fields that are not "Device N", so
                        // device fields and empty fields use no slot; e.g. fields "23.5 C","Device
                        // 3","45 %RH" put 23.5/"C" in slot 0, set device_type 3 and put 45/"%RH"
                        // in slot 1.
                        for (int n=1; labelNum < NUMOFREADINGS && n < splitStrs.length; n++) {
                            String miniSplitStrs[] = splitStrs[n].split(" ",-1);
                            if (miniSplitStrs[0].equals("Device")) {
                                if (miniSplitStrs[1] != null) 
                                    device_type = Integer.parseInt(miniSplitStrs[1]);
                            } 
                            else if (!miniSplitStrs[0].equals("")) {
                                last_readingStates[labelNum] = "";
                                // These three words are kept as the slot state, and the slot's
                                // number keeps its earlier value; the output then prints the word
                                // instead of a number.
                                if (miniSplitStrs[0].equals("Open") || miniSplitStrs[0].equals("Disabled") || miniSplitStrs[0].equals("Cal")) 
                                    last_readingStates[labelNum] = miniSplitStrs[0];
                                else {
                                    // A value that does not parse is logged and the slot keeps its
                                    // earlier number with an empty state, so the old number is
                                    // printed.
                                    try { 
                                        if (!miniSplitStrs[0].equals(""))
                                            last_readings[labelNum] = Double.parseDouble(miniSplitStrs[0]); }
                                    catch (Exception e) {
                                        System.out.println("readingRsp: parsedouble " + e);
                                    }
                                }
                                // Rejoins the remaining space-separated tokens as the unit with
                                // single spaces, e.g. "12.0 deg C" gives unit "deg C", and drops
                                // the trailing space added by the loop.
                                String str = "";
                                for (int m=1; m<miniSplitStrs.length; m++)
                                    str += miniSplitStrs[m] + " ";
                                if (!str.equals(""))
                                    str = str.substring(0,str.length()-1);
                                last_readingUnits[labelNum] = str;
                                labelNum++;
                            }
                        }
                    }
                    br.close();
                    if (count == 0) { 
                        Thread.sleep(5);
                        retry++;
                    }
                }
                if (count == 0)
                    System.out.println("readingsRsp: fail to read " + mac + "_latestreading.csv");

                /* default labels (if no sensor is attached) */
                last_readingLabels[0] = "";
                last_readingLabels[1] = "";
                last_readingLabels[2] = "";
                last_readingLabels[3] = "";
                last_readingLabels[4] = "";
                last_readingLabels[5] = "";

                /* now change the labels (if sensor is attached) */  
                switch (device_type) {
                    case -1:
                        last_readingLabels[0] = "Wait";
                        last_readingStates[0] = "...";
                        break;
                    case 0:
                        last_readingLabels[0] = "No Sensor";
                        last_readingStates[0] = "...";
                        break;
                    // Leading-zero case labels are octal literals, but 01 to 07 equal their
                    // decimal values; 8 and 9 are written without the zero because 08 and 09 would
                    // not compile.
                    case 01:
                    case 16:
                        last_readingLabels[0] = "Temperature";
                        break;
                    case 02:
                        last_readingLabels[0] = "Temperature 1"; 
                        last_readingLabels[1] = "Temperature 2"; 
                        last_readingLabels[2] = "Pressure"; 
                        break;
                    case 03: 
                        last_readingLabels[0] = "Temperature 1";
                        last_readingLabels[1] = "Temperature 2";
                        last_readingLabels[2] = "Humidity";
                        break;
                    case 04:
                    case 20:
                        last_readingLabels[0] = "Temperature 1";
                        last_readingLabels[1] = "Temperature 2";
                        break;
                    case 05:
                    case 15:
                        last_readingLabels[0] = "Temperature";
                        last_readingLabels[1] = "Humidity";
                        break;
                    case 06:
                        last_readingLabels[0] = "Temperature 1";
                        last_readingLabels[1] = "Humidity";
                        last_readingLabels[2] = "Temperature 2";
                        last_readingLabels[3] = "Pressure";
                        break;
                    case 07: 
                        last_readingLabels[0] = "Temperature 1";
                        last_readingLabels[1] = "Humidity 1";
                        last_readingLabels[2] = "Temperature 2";
                        last_readingLabels[3] = "Humidity 2";
                        break;
                    case 8:
                        last_readingLabels[0] = "Temperature 1";
                        last_readingLabels[1] = "Humidity";
                        last_readingLabels[2] = "Temperature 2";
                        break;
                    case 9: 
                    case 14:
                        last_readingLabels[0] = "Temperature";
                        last_readingLabels[1] = "Pressure";
                        break;
                    case 10:
                        last_readingLabels[0] = "Temperature 1";
                        last_readingLabels[1] = "Pressure 1";
                        last_readingLabels[2] = "Temperature 2";
                        last_readingLabels[3] = "Pressure 2";
                        break;
                    case 11:
                        last_readingLabels[0] = "Temperature 1";
                        last_readingLabels[1] = "Pressure";
                        last_readingLabels[2] = "Temperature 2";
                        last_readingLabels[3] = "Humidity";
                        break;
                    case 12:
                        last_readingLabels[0] = "Temperature 1";
                        last_readingLabels[1] = "Pressure";
                        last_readingLabels[2] = "Temperature 2";
                        break;
                    case 13:
                        last_readingLabels[0] = "Temperature";
                        last_readingLabels[1] = "Pressure";
                        last_readingLabels[2] = "Humidity";
                        break;
                    case 24: 
                        last_readingLabels[0] = "Channel 1";
                        last_readingLabels[1] = "Channel 2";
                        break;
                    case 29:	
                        last_readingLabels[0] = "Temperature";
                        last_readingLabels[1] = "Pressure";
                        break;
                    case 30:
                        last_readingLabels[0] = "Temperature 1";
                        last_readingLabels[1] = "Pressure 1";
                        last_readingLabels[2] = "Temperature 2";
                        last_readingLabels[3] = "Pressure 2";
                        break;
                }
                
                /*** read diagnosis info ***/
                file = new File(sysDataPath + mac + "_diag.csv"); 
                if (!file.exists()) 
                    return false;
                count = 0;
                retry = 0;
                while (count == 0 && retry < 10) {
                    br = new BufferedReader(new FileReader(sysDataPath + mac + "_diag.csv"));
                    String line;
                    while ((line = br.readLine()) != null ) {
                        splitStrs = line.split(",",-1);
                        for (int n=1; n < splitStrs.length; n++) {
                            String miniSplitStrs[] = splitStrs[n].split("[ %]",-1);
                            if (miniSplitStrs[0].equals("ACAdaptor")) {
                                last_ac = Integer.parseInt(miniSplitStrs[1]);
                            }
                            else if (miniSplitStrs[0].equals("Battery")) {
                                if (!miniSplitStrs[1].equals(""))
                                    last_battery = Double.parseDouble(miniSplitStrs[1]);
                            }
                            else if (miniSplitStrs[0].equals("RSSI")) 
                                last_rssi = Integer.parseInt(miniSplitStrs[1]);
                            else if (miniSplitStrs[0].equals("SucRate")) 
                                last_successRate = Integer.parseInt(miniSplitStrs[1]);
                            else if (miniSplitStrs[0].equals("period")) 
                                last_period = Integer.parseInt(miniSplitStrs[1]);
                        }
                        count++;
                    }
                    br.close();
                    if (count == 0) {
                        Thread.sleep(5);
                        retry++;
                    }
                }
                if (count == 0)
                    System.out.println("readingsRsp: fail to read " + mac + "_diag.csv");
    
                /*** read status file ***/ 
                file = new File(sysDataPath + mac + "_status.csv"); 
                if (!file.exists())
                    return false;
                count = 0;
                retry = 0;
                while (count == 0 && retry < 10) {
                    br = new BufferedReader(new FileReader(sysDataPath + mac + "_status.csv"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        String miniSplitStrs[] = line.split("[=,:]",-1);
                        if (miniSplitStrs[0].equals("staticIP")) {
                                if (miniSplitStrs[1] != null)
                                    ipaddr = miniSplitStrs[1]; 
                        }
                        count++;
                    }
                    br.close();
                    if (count == 0) {
                        Thread.sleep(5);
                        retry++;
                    }
                }
                if (count == 0)
                    System.out.println("readingsRsp: fail to read " + mac + "_status.csv");
 
                /*** check if lost ***/
                Calendar cal = Calendar.getInstance();
                Date date = cal.getTime();
                int period = last_period * 4;
                if (period < 60) period = 60;
                if (last_time != null && last_time.getTime() + period * 1000 < date.getTime()) 
                    errMsg1 = "Lost";
                else errMsg1 = "";
            }
			catch (Exception e) {
                System.out.println("readingRsp: readallinfo " + e);
            }
            finally {
                try { if (br != null) br.close(); } catch (IOException e) {}
            }
            return true;
        }
    }

    /**
     * A false result from loginUtils.checkLogin or any exception it throws forwards the request to
     * "login"; otherwise the request is handled by doPost, which checks the login again.
     */
    protected void doGet (HttpServletRequest  req, HttpServletResponse res) throws ServletException, IOException
    {
        try { if (!loginUtils.checkLogin(req,5)) {
            req.getRequestDispatcher("login").forward(req,res);
            return; }
        }
        catch (Exception e) {
            System.out.println("readingRsp: loginUtil doGet" + e);
            req.getRequestDispatcher("login").forward(req,res);
            return;
        }
        doPost(req,res);
        return;
    }

    protected void doPost (HttpServletRequest  req, HttpServletResponse res) throws ServletException, IOException
    {
        // df formats lastupdate; readingFormat prints readings with one to five fraction digits
        // using US symbols, so the decimal separator is always '.', e.g. 23 gives "23.0" and
        // 1.234567 gives "1.23457".
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
        DecimalFormatSymbols df_symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat readingFormat = new DecimalFormat("####0.0####", df_symbols);
        try { if (!loginUtils.checkLogin(req,5)) {
            req.getRequestDispatcher("login").forward(req,res);
            return; }
        }
        catch (Exception e) {
            System.out.println("readingRsp: loginUtil doPost " + e);
            req.getRequestDispatcher("login").forward(req,res);
            return;
        }

        // The html and body tags only frame the payload; each transmitter is one
        // println-terminated line of key=value pairs ended by commas.
        PrintWriter op = res.getWriter();
        op.println("<html>");
        op.println("<body>");

        // start is the index of the first group-matching transmitter to print and count the most
        // to print, default 12; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of doPost.
        int start = 0;
        int count = 12;
        if (req.getParameter("start") != null && !req.getParameter("start").equals(""))
            start = Integer.parseInt(req.getParameter("start"));
        if (req.getParameter("count") != null && !req.getParameter("count").equals(""))
            count = Integer.parseInt(req.getParameter("count")); 
        // Only the first character of the group parameter is used; the default '0' matches
        // transmitters that have no group config.
        char group = '0';
        if (req.getParameter("group") != null && !req.getParameter("group").equals(""))
            group = req.getParameter("group").charAt(0);
        // Must run before readTransmitterList and the Transmitter reads, because they build their
        // paths from the fields it sets.
        checkPlatform();

        LinkedList<Transmitter> TransmitterList = new LinkedList<Transmitter>();
        readTransmitterList(TransmitterList);
        int cnt = 0;
        int viewNum = 0;
        // cnt counts every group-matching transmitter, so totaltransmitters is the group's size;
        // e.g. 30 matching with start=12 and count=12 prints entries 12 to 23 and
        // totaltransmitters=30. A false readAllInfo still advances cnt but not viewNum, and the
        // short-circuit calls readAllInfo only for entries inside the window.
        for (int n=0; n < TransmitterList.size(); n++) {
            if (n < TransmitterList.size()) { 
                Transmitter transmitter = TransmitterList.get(n);
                if (!transmitter.readGroupInfo())
                    continue; 
                if (transmitter.group != group)
                    continue;
                if (cnt >= start && viewNum < count && transmitter.readAllInfo()) {
                    op.print("mac="+transmitter.macWithColon+",");
                    op.print("ip="+transmitter.ipaddr+",");
                    op.print("label="+transmitter.name+",");
                    for (int m=0; m<NUMOFREADINGS; m++) {
                        op.print("rlabel"+(m+1)+"="+transmitter.last_readingLabels[m]+",");
                        // An unlabelled slot prints a blank reading, a slot with no state prints
                        // the formatted number, and otherwise the state text is printed.
                        if (transmitter.last_readingLabels[m].equals("")) 
                            op.print("rd"+(m+1)+"= ,");
                        else if (transmitter.last_readingStates[m].equals("")) 
                            op.print("rd"+(m+1)+"="+readingFormat.format(transmitter.last_readings[m])+",");
                        else op.print("rd"+(m+1)+"="+transmitter.last_readingStates[m]+",");
                        op.print("runit"+(m+1)+"="+transmitter.last_readingUnits[m]+",");
                    }
                    op.print("signal="+transmitter.last_rssi+",");
                    // battType is 1 when a "_acBatt.csv" file exists for this transmitter in the
                    // data directory, else 0.
                    String fileName_battType = sysDataPath + transmitter.mac + "_acBatt.csv";
                    if (new File(fileName_battType).exists()) 
                        op.print("battType=1,");
                    else 
                        op.print("battType=0,");
                    op.print("batt="+transmitter.last_battery+",");
                    op.print("errMsg1="+transmitter.errMsg1+",");
                    // When a time is known, the device type is appended after the last comma of
                    // the line; it is left out when the time is null.
                    if (transmitter.last_time == null)
                        op.println("lastupdate=,");
                    else op.println("lastupdate="+df.format(transmitter.last_time)+","+transmitter.device_type);
                    viewNum++;
                }
                cnt++;
            }
        }
        // Printed after all transmitter lines, so a client can size its paging from cnt even when
        // the page is short.
        op.println("totaltransmitters="+cnt+",");
        op.println("</body>");
        op.println("</html>");
        return;
    }

    /**
     * The Windows test file is checked first, so it wins if both test files exist; the catch only
     * logs, leaving the paths from the previous request.
     */
    private void checkPlatform()
    {
        try {
            if (new File(WIN_TESTFILE).exists())
                platform = WIN_PLATFORM;
            else if (new File(LINUX_TESTFILE).exists())
                platform = LINUX_PLATFORM;
            else platform = WIN_PLATFORM;  // default
            if (platform == WIN_PLATFORM) {
                transmittersListFile = "Sys\\Config\\transmitterList.txt";
                sysDataPath = "Sys\\Data\\";
                sysCfgPath = "Sys\\Config\\";
            }
            else {
                transmittersListFile = "Sys/Config/transmitterList.txt";
                sysDataPath = "Sys/Data/";
                sysCfgPath = "Sys/Config/";
            }
        }
        catch (Exception e) { 
            System.out.println("readingRsp: checkPlatform " + e);
        }
        return;
    }

    /**
     * Appends one Transmitter per line of the form "address;name" in file order, which is the
     * order used for paging; the name is optional. Lines with an empty address are skipped but
     * counted, so the retry loop runs only when the file yields no lines and never adds
     * duplicates. Returns false on a missing file or a caught exception, and doPost ignores the
     * result.
     */
    private boolean readTransmitterList(LinkedList<Transmitter> TransmitterList)
    {
        try {
            File file = new File(transmittersListFile); 
            if (!file.exists()) 
                return false;
            int count = 0;
            int retry = 0;
            while (count == 0 && retry < 10) {
                BufferedReader lineReader = new BufferedReader(new FileReader(transmittersListFile));
                String line2;
                while ((line2=lineReader.readLine()) != null) {
                    // split(";") drops trailing empty strings, so an empty line gives [""] and is
                    // skipped by the check below.
                    String[] splitStrs = line2.split(";");
                    if (splitStrs.length > 0 && !splitStrs[0].equals("")) {
                        String name = "";
                        if (splitStrs.length > 1 && splitStrs[1] != null) 
                            name = splitStrs[1];
                        TransmitterList.add(new Transmitter(splitStrs[0], name));
                    }
                    count++;
                }
                lineReader.close();
                if (count == 0) { 
                    Thread.sleep(5);
                    retry++;
                }
            }
            if (count == 0)
                System.out.println("readingsRsp: fail to read transmitterList");
        }
        catch (Exception e) { 
            System.out.println("readingRsp: readtransmitterlist "+ e); 
            return false;
        }
        return true;
    }
}
