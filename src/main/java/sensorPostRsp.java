/*
 * Serves the latest readings of every transmitter listed under a requested device MAC, after a
 * login check. doGet checks the login and then hands the request to doPost, which checks it again
 * and calls checkPlatform. It then calls readDeviceFromTransmitterList to rebuild the transmitter
 * list, and readAllInfo on each entry to parse that transmitter's CSV files into a Transmitter
 * object. The results are written as one comma-separated key=value line inside a bare HTML page.
 * The instance fields transmittersListFile, sysDataPath and transmitterArrayList are shared across
 * requests. doPost is synchronized and every request passes through it, so requests use these
 * fields one at a time. checkPlatform must run before any file is read, because every path is
 * built from the fields it sets.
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

public class sensorPostRsp extends HttpServlet {
    /**
     * Both test files are relative paths, resolved against the working directory; checkPlatform
     * picks the path style from whichever one exists.
     */
    private final String LINUX_TESTFILE = "webapps/examples/index.htm";
    private final String WIN_TESTFILE = "webapps\\examples\\index.htm";
    private final int LINUX_PLATFORM = 1;
    private final int WIN_PLATFORM = 0;
    /**
     * Sizes every per-transmitter reading array, and doPost always prints exactly this many label,
     * reading and unit triples per transmitter.
     */
    private final int NUMOFREADINGS = 6;

    private int platform;
    private String transmittersListFile;
    private String sysDataPath;

    /**
     * Holds one transmitter's parsed state; as an inner class it builds its file paths from the
     * servlet's sysDataPath.
     */
    private class Transmitter {
        String mac;
        String macWithColon;
        String name;
        String ipaddr;
        int device_type;
        String []last_readingLabels = new String[NUMOFREADINGS];
        String []last_readingStates = new String[NUMOFREADINGS];
        Double []last_readings =  new Double [NUMOFREADINGS];
        String []last_readingUnits = new String[NUMOFREADINGS];
        int last_ac;
        Double last_battery;
        int last_rssi;
        int last_successRate;
        int last_period;
        /**
         * Stays null until a reading line with more than one field has its date parsed.
         */
        Date last_time;
        String errMsg1; // always check last_time against threshold to see if sensor last_time too old (lost).

        public Transmitter(String macIn, String nameIn) {
            // strip the ':' separators from the mac.
            String mac = "";
            // Removes the colons, so "00:11:22:33:44:55" becomes "001122334455", the prefix of the
            // data file names.
            String[] words = macIn.split(":", -1);

            for (int j = 0; j < words.length; j++)
                mac += words[j];
            this.mac = mac;
            // Keeps the text from index 9 on, e.g. "33:44:55" from the example above; the input
            // needs at least nine characters or this throws.
            this.macWithColon = macIn.substring(9);
            this.ipaddr = "";
            this.name = nameIn;

            for (int j = 0; j < NUMOFREADINGS; j++) {
                this.last_readingLabels[j] = "";
                this.last_readingStates[j] = "";
                this.last_readings[j] = 0.0;
                this.last_readingUnits[j] = "";
            }

            // Minus one means no "Device" field has been read; doPost leaves such transmitters
            // out.
            this.device_type = -1;
            this.last_ac = 0;
            this.last_battery = 0.0;
            this.last_rssi = 0;
            this.last_successRate = 0;
            this.last_period = 0;
            this.last_time = null;

            this.errMsg1 = "";
        }

        // read the latest readings, diagnostics and status files of the transmitter.
        public boolean readAllInfo() {
            String s;
            DateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
            BufferedReader br = null;

            try {
                // Each of the three files must exist, otherwise the method returns false before
                // reading any later file.
                if (!(new File(sysDataPath + mac + "_latestreading.csv")).exists()) { // must exist.
                    return false;
                }
                int linecount = 0;
                int numOfTries = 0;
                // Reopens the file up to ten times, sleeping 5 ms between tries, as long as it
                // reads back with no lines; a file that stays empty is only logged.
                while (linecount == 0 && numOfTries < 10) {
                    br = new BufferedReader(new FileReader(sysDataPath + mac + "_latestreading.csv"));
                    while ((s = br.readLine()) != null) {
                        linecount++;
                        String[] words = s.split(",", -1);
                        // split never returns null here; a line whose first field is shorter than
                        // two characters is skipped.
                        if (words == null || words[0].length() < 2)
                            continue; // with invalid date format.
                        // A date that cannot be parsed throws, which the outer catch turns into a
                        // false return.
                        if (words.length > 1) { // it's a valid reading.
                            last_time = dateformat.parse(words[0]);
                        }
                        int nid = 0;
                        // nid counts filled slots and stops at six. A field such as "Device 5"
                        // sets device_type without using a slot, and empty fields are skipped. For
                        // any other field the first token is the value or a state word and the
                        // rest is the unit, e.g. "23.5 deg C" gives 23.5 with unit "deg C".
                        for (int j = 1; nid < NUMOFREADINGS && j < words.length; j++) {
                            String []reading = words[j].split(" ", -1);
                            if (reading[0].equals("Device") && reading[1] != null) {
                                    device_type = Integer.parseInt(reading[1]);
                            } else if (reading[0].equals("")) { // no reading in this offset.
                                continue;
                            } else {
                                // The state is reset per slot; when a state word is found,
                                // last_readings keeps its earlier value.
                                last_readingStates[nid] = "";
                                // check various conditions to see the state
                                if (reading[0].equals("Open") || reading[0].equals("Disabled") || reading[0].equals("Cal"))
                                    last_readingStates[nid] = reading[0];
                                else {
                                    try {
                                        if (!reading[0].equals("")) // in case no reading yet.
                                            last_readings[nid] = Double.parseDouble(reading[0]);
                                    } catch (Exception e) {
                                        System.out.println("sensorPostRsp: parsedouble " + e);
                                    }
                                }
                                // Joins the remaining tokens with single spaces, then trims the
                                // one trailing space.
                                String combinedReading = "";
                                for (int r = 1; r < reading.length; r++)
                                    combinedReading += reading[r] + " ";
                                if (!combinedReading.equals("")) // remove space if reading is nonempty.
                                    combinedReading = combinedReading.substring(0, combinedReading.length() - 1);
                                last_readingUnits[nid] = combinedReading;
                                nid++;
                            }
                        }
                    }
                    // Closes the reader of each attempt; the finally block covers the reader that
                    // was open when an exception hit.
                    br.close();
                    if (linecount == 0) {
                        Thread.sleep(5);
                        numOfTries++;
                    }
                }
                if (linecount == 0)
                    System.out.println("sensorPostRsp: fail to read " + mac + "_latestreading.csv");

                // Clearing all labels first means a device_type with no case below leaves every
                // label empty, so doPost prints each slot with blank values.
                last_readingLabels[0] = "";
                last_readingLabels[1] = "";
                last_readingLabels[2] = "";
                last_readingLabels[3] = "";
                last_readingLabels[4] = "";
                last_readingLabels[5] = "";

                // Labels are assigned by slot position, so they only line up when the readings in
                // the file come in the order listed here.
                switch (device_type) {
                case 0: // No sensor
                    last_readingLabels[0] = "No Sensor";
                    last_readingStates[0] = "Open";
                    break;
                case 1:
                case 16:
                    last_readingLabels[0] = "Temperature";
                    break;
                case 5:
                case 15:
                    last_readingLabels[0] = "Temperature";
                    last_readingLabels[1] = "Humidity";
                    break;
                case 9:
                case 14:
                    last_readingLabels[0] = "Temperature";
                    last_readingLabels[1] = "Pressure";
                    break;
                case 13:
                    last_readingLabels[0] = "Temperature";
                    last_readingLabels[1] = "Pressure";
                    last_readingLabels[2] = "Humidity";
                    break;
                case 4:
                case 20:
                    last_readingLabels[0] = "Temperature 1";
                    last_readingLabels[1] = "Temperature 2";
                    break;
                case 8:
                    last_readingLabels[0] = "Temperature 1";
                    last_readingLabels[1] = "Humidity";
                    last_readingLabels[2] = "Temperature 2";
                    break;
                case 6:
                    last_readingLabels[0] = "Temperature 1";
                    last_readingLabels[1] = "Humidity";
                    last_readingLabels[2] = "Temperature 2";
                    last_readingLabels[3] = "Pressure";
                    break;
                case 7:
                    last_readingLabels[0] = "Temperature 1";
                    last_readingLabels[1] = "Humidity 1";
                    last_readingLabels[2] = "Temperature 2";
                    last_readingLabels[3] = "Humidity 2";
                    break;
                case 2:
                    last_readingLabels[0] = "Temperature 1";
                    last_readingLabels[1] = "Temperature 2";
                    last_readingLabels[2] = "Pressure";
                    break;
                case 30:
                    last_readingLabels[0] = "Temperature 1";
                    last_readingLabels[1] = "Pressure 1";
                    last_readingLabels[2] = "Temperature 2";
                    last_readingLabels[3] = "Pressure 2";
                    break;
                case 29:
                    last_readingLabels[0] = "Temperature";
                    last_readingLabels[1] = "Pressure";
                    break;
                case 3:
                    last_readingLabels[0] = "Temperature 1";
                    last_readingLabels[1] = "Temperature 2";
                    last_readingLabels[2] = "Humidity";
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
                case 24:
                    last_readingLabels[0] = "Channel 1";
                    last_readingLabels[1] = "Channel 2";
                    break;
                }
                if (!(new File(sysDataPath + mac + "_diag.csv")).exists()) { // must exist.
                    return false;
                }
                linecount = 0;
                numOfTries = 0;
                while (linecount == 0 && numOfTries < 10) {
                    br = new BufferedReader(new FileReader(sysDataPath + mac + "_diag.csv"));
                    while ((s = br.readLine()) != null) {
                        String[] table = s.split(",", -1);
                        int nid = 0;
                        for (int i = 1; i < table.length; i++) {
                            // Splits on spaces and percent signs, so "SucRate 95%" gives
                            // "SucRate", "95", "". Each match overwrites the field, so with
                            // several lines the last one wins.
                            String[] words = table[i].split("[ %]", -1);
                            if (words[0].equals("ACAdaptor")) {
                                last_ac = Integer.parseInt(words[1]);
                            } else if (words[0].equals("Battery")) {
                                // An empty battery value leaves last_battery at its previous
                                // value.
                                if (words[1].equals("")) // no battery value given
                                    ;
                                else
                                    last_battery = Double.parseDouble(words[1]);
                            } else if (words[0].equals("RSSI")) {
                                last_rssi = Integer.parseInt(words[1]);
                            } else if (words[0].equals("SucRate")) {
                                last_successRate = Integer.parseInt(words[1]);
                            } else if (words[0].equals("period")) {
                                last_period = Integer.parseInt(words[1]);
                            }
                        }
                        linecount++;
                    }
                    br.close();
                    if (linecount == 0) {
                        Thread.sleep(5);
                        numOfTries++;
                    }
                }
                if (linecount == 0)
                    System.out.println("sensorPostRsp: fail to read " + mac + "_diag.csv");

                if (!(new File(sysDataPath + mac + "_status.csv")).exists()) { // must exist.
                    return false;
                }
                linecount = 0;
                numOfTries = 0;
                while (linecount == 0 && numOfTries < 10) {
                    br = new BufferedReader(new FileReader(sysDataPath + mac + "_status.csv"));
                    while ((s = br.readLine()) != null) {
                        // Splits on '=', ',' or ':', so a line "staticIP=x" puts x in ipaddr.
                        String[] words = s.split("[=,:]", -1);
                        if (words[0].equals("staticIP")) {
                            if (words[1] != null)
                                ipaddr = words[1];
                        }
                        linecount++;
                    }
                    br.close();
                    if (linecount == 0) {
                        Thread.sleep(5);
                        numOfTries++;
                    }
                }
                if (linecount == 0)
                    System.out.println("sensorPostRsp: fail to read " + mac + "_status.csv");

                Date now = Calendar.getInstance().getTime();
                // A transmitter is marked lost once its reading is older than four periods, with a
                // floor of 60 s. For example, a period of 10 gives 40, raised to 60, i.e. 60000
                // ms; a period of 30 gives 120000 ms.
                int thres = last_period * 4;
                if (thres < 60) thres = 60; // use 60s minimum.
                thres = thres * 1000;
                if (last_time != null && last_time.getTime() + thres < now.getTime()) {
                    errMsg1 = "Lost";
                }
                else
                    errMsg1 = "";
            } catch (Exception e) {
                // Any exception, including a number parse in the diag file, returns false; fields
                // set before the failure keep their new values.
                System.out.println("sensorPostRsp: readallinfo " + e);
                return false;
            } finally {
                try { if (br != null) br.close(); } catch (IOException e) {}
            }

            return true;
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // Failing the check, or any exception while checking, forwards to "login" and writes
            // nothing else.
            if (!loginUtils.checkLogin(request, 5)) {
                request.getRequestDispatcher("login").forward(request, response);
                return;
            }
        } catch (Exception e) {
            System.out.println("sensorPostRsp: loginUtil doGet" + e);
            request.getRequestDispatcher("login").forward(request, response);
            return;
        }

        // doPost repeats the login check, so a GET is checked twice.
        doPost(request, response);
    }

    @Override
    protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        DateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
        // US symbols force a dot separator; at least one and at most five decimals are shown, e.g.
        // 23 prints as "23.0" and 1.234567 as "1.23457".
        DecimalFormat df = new DecimalFormat("####0.0####", new DecimalFormatSymbols(Locale.US));

        try {
            if (!loginUtils.checkLogin(request, 5)) {
                request.getRequestDispatcher("login").forward(request, response);
                return;
            }
        } catch (Exception e) {
            System.out.println("sensorPostRsp: loginUtil doPost " + e);
            request.getRequestDispatcher("login").forward(request, response);
            return;
        }

        // The body is one line: "MAC=...," then, for each transmitter in list order, the reading
        // triples, "lastupdate" and "errMsg1", each pair ending in a comma, with no separator
        // between transmitters.
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<body>");
        String mac = "";
        if (request.getParameter("device") != null)
            mac = request.getParameter("device");
        // escape the echoed parameter so it cannot inject markup.
        out.print("MAC=" + mac.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + ",");

        // Must run first, because readDeviceFromTransmitterList and readAllInfo build their paths
        // from the fields it sets.
        checkPlatform();
        readDeviceFromTransmitterList(mac);
        for (Transmitter n : transmitterArrayList) {
            // device_type stays -1 when no "Device" field was read. Such transmitters, and those
            // with a missing or unreadable file, are only logged and left out of the response.
            if (n.readAllInfo() == false || n.device_type == -1) {
                System.out.println("sensorPostRsp: failed to read all info detected " + n.name);
                continue;
            }
            // Three cases: an unlabelled slot prints an empty reading and unit; a slot with no
            // state prints the formatted number; a slot with a state word prints that word in
            // place of the number.
            for (int k = 0; k < NUMOFREADINGS; k++) {
                if (n.last_readingLabels[k].equals("")) // no this reading
                    out.print("rlabel" + (k+1) + "=" + n.last_readingLabels[k] + ",rd" + (k+1) + "=,runit" + (k+1) + "=,");
                else if (n.last_readingStates[k].equals("")) // number reading, state empty.
                    out.print("rlabel" + (k+1) + "=" + n.last_readingLabels[k] + ",rd" + (k+1) + "=" + df.format(n.last_readings[k]) + ",runit" + (k+1) + "=" + n.last_readingUnits[k] + ",");
                else // with state
                    out.print("rlabel" + (k+1) + "=" + n.last_readingLabels[k] + ",rd" + (k+1) + "=" + n.last_readingStates[k] + ",runit" + (k+1) + "=" + n.last_readingUnits[k] + ",");
            }
            // The pattern ends in a space, so the date is followed by a space before the comma.
            out.print("lastupdate=" + dateformat.format(n.last_time) + ",");
            out.print("errMsg1=" + n.errMsg1 + ",");
        }
        out.println("");
        out.println("</body>");
        out.println("</html>");
    }

    private void checkPlatform() {
        try {
            // The Windows test file is checked first; when neither file exists, Windows paths are
            // used.
            if ((new File(WIN_TESTFILE)).exists()) // found win test file
                platform = WIN_PLATFORM;
            else if ((new File(LINUX_TESTFILE)).exists()) // found linux test file
                platform = LINUX_PLATFORM;
            else
                platform = WIN_PLATFORM;
            if (platform == WIN_PLATFORM) {
                transmittersListFile = "Sys\\Config\\transmitterList.txt";
                sysDataPath = "Sys\\Data\\";
            } else {
                transmittersListFile = "Sys/Config/transmitterList.txt";
                sysDataPath = "Sys/Data/";
            }
        } catch (Exception e) {
            System.out.println("sensorPostRsp: checkPlatform " + e);
        }
    }

    /**
     * Rebuilt on each call of readDeviceFromTransmitterList and then read by doPost within the
     * same synchronized request.
     */
    private LinkedList<Transmitter> transmitterArrayList=null;
    // clear transmitterArrayList, read in those transmitters belonging to a device (mac).
    // assuming this function is always called or transmitterArrayList will have old transmitters from last time.
    private boolean readDeviceFromTransmitterList(String mac) {
        // The list is replaced before the MAC is checked, so an empty MAC or a missing list file
        // leaves it empty and the response holds only the MAC.
        transmitterArrayList = new LinkedList<Transmitter>();
        if (mac.equals(""))
            return (false); // invalid input received.

        try {
            if (!(new File(transmittersListFile)).exists()) { // must exist.
                return (false);
            }
            String s;
            int linecount = 0, numOfTries = 0;
            // Same retry scheme as the data files: up to ten reads, 5 ms apart, while the file
            // yields no lines.
            while (linecount == 0 && numOfTries < 10) {
                BufferedReader br = new BufferedReader(new FileReader(transmittersListFile));
                while ((s = br.readLine()) != null) {
                    // Lines have the form "mac;name". The first field must equal the request value
                    // exactly, colons included. Every matching line adds its own Transmitter, so a
                    // MAC listed twice is reported twice.
                    String[] words = s.split(";");
                    if (words.length > 0 && words[0].equals(mac)) {
                        String name = "";
                        // A line without a name part gives an empty name, used only in the log
                        // message of doPost.
                        if (words.length > 1 && words[1] != null)
                            name = words[1];
                        Transmitter n = new Transmitter(words[0], name);
                        transmitterArrayList.add(n);
                    }
                    linecount++;
                }
                br.close();

                if (linecount == 0) {
                    Thread.sleep(5);
                    numOfTries++;
                }
            }
            if (linecount == 0)
                System.out.println("sensorPostRsp: fail to read transmitterList");
        } catch (Exception e) {
            System.out.println("sensorPostRsp: readtransmitterlist " + e);
            return (false);
        }
        return (true);
    }
}
