/*
 * Reports the state of an antivirus scanner found at /usr/bin/sweep. Presence is a file check,
 * activity is a process-name lookup through the injected Processes, and enablement comes from a
 * property-list preference file. Signature version, signature date and engine version are parsed
 * from what "sweep -v" prints to standard output. Each getter first calls is_installed, then
 * launches its own sweep process, reads its output line by line against a regular expression and
 * destroys the process in a finally block. No state is kept between calls apart from the Processes
 * reference, so the methods may be called in any order.
 */
package CheckPoint.ICS.Linux.LTA.AV;

import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Utils.Logger;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sophos implements IValueProvider {

    private final String LOG_MODULE_NAME = "Sophos";
    private Processes _processes;

    public Sophos(Processes processes) {
        _processes = processes;
    }

    /**
     * Installed means only that /usr/bin/sweep exists; a SecurityException from the check is
     * logged as a warning and reported as not installed.
     */
    public boolean is_installed() {
        File file = new File("/usr/bin/sweep");
        try {
            if (file.exists() == true)
                return true;
        } catch (SecurityException e) {
            Logger.println("Error while check file /usr/bin/sweep for exists! " + e.getMessage(),
                    Logger.LEVEL_WARNING, LOG_MODULE_NAME);
            return false;
        }
        return false;
    }

    /**
     * Skips the process search when sweep is absent, otherwise true when at least one process with
     * the scanner daemon's name is found.
     */
    public boolean is_running() {
        if (is_installed() == false)
            return false;
        if (_processes.find_proc_by_name("SophosAntiVirus").length > 0)
            return true;
        else
            return false;
    }

    /**
     * Compares the text form of the AutoLaunch value with "true", ignoring case. A missing file
     * counts as enabled because the file need not exist after installation; read errors and any
     * other exception while parsing, casting or reading the key count as disabled.
     */
    public boolean is_enabled() {
        NSDictionary rootDict = null;
        try {
            rootDict = (NSDictionary)PropertyListParser.parse( new File("/Library/Preferences/com.sophos.sav.plist") );
            return rootDict.objectForKey("AutoLaunch").toString().equalsIgnoreCase("true");
        } catch (FileNotFoundException e) {
            Logger.println("Can not open file /Library/Preferences/com.sophos.sav.plist. " +
                    "By default Sophos doesn't creates it's config file after installation. " +
                    "So it believed to be enabled.", Logger.LEVEL_WARNING, LOG_MODULE_NAME);
            return true;
        } catch (IOException e) {
            Logger.println("Error in readLine() for /Library/Preferences/com.sophos.sav.plist. " + e.getMessage(),
                    Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        } catch (Exception e) {
            Logger.println("Error parsing /Library/Preferences/com.sophos.sav.plist. " + e.getMessage(),
                    Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }
    }

    /**
     * Returns null only when the process cannot be started; a missing sweep, no matching line or a
     * read error all give an empty string, so callers must handle both.
     */
    public String get_dat_file_version() {
        if (is_installed() == false)
            return "";

        Process proc;
        try {
            proc = Runtime.getRuntime().exec("/usr/bin/sweep -v");
        } catch (IOException e) {
            Logger.println("Can not run \"/usr/bin/sweep -v\". " + e.getMessage(),
                    Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return null;
        } catch (SecurityException e) {
            Logger.println("Can not run \"/usr/bin/sweep -v\". " + e.getMessage(),
                    Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return null;
        }
        if (proc == null)
            return null;

        InputStream stdout = proc.getInputStream();
        InputStreamReader isr = new InputStreamReader(stdout);
        BufferedReader br = new BufferedReader(isr);

        if (br != null) {
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    // matches() anchors the whole line and .+ needs at least one character before
                    // "data", so "Virus data version : 4.80.0 x" yields "4.80.0"; the first
                    // matching line wins.
                    Pattern p = Pattern.compile(".+data\\s+version[\\s\\t]*:\\s+([\\d\\.]+).*");
                    Matcher m = p.matcher(line);
                    if (m.matches()) {
                        return m.group(1);
                    }
                }
            } catch (IOException e) {
                Logger.println("Can not readLine() from proc.getInputStream() " + e.getMessage(),
                        Logger.LEVEL_ERROR, LOG_MODULE_NAME);
                return "";
            } finally {
                // Runs on every exit from the try, including the early return, so the sweep
                // process is killed as soon as the value is found.
                proc.destroy();
            }
        } else
            Logger.println("Can not get BufferedReader from \"/usr/bin/sweep -v\"",
                    Logger.LEVEL_ERROR, LOG_MODULE_NAME);

        return "";
    }

    public String get_dat_file_date() {
        if (is_installed() == false)
            return "";

        Process proc;
        try {
            proc = Runtime.getRuntime().exec("/usr/bin/sweep -v");
        } catch (IOException e) {
            Logger.println("Can not run \"/usr/bin/sweep -v\". " + e.getMessage(),
                    Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return null;
        } catch (SecurityException e) {
            Logger.println("Can not run \"/usr/bin/sweep -v\". " + e.getMessage(),
                    Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return null;
        }
        if (proc == null)
            return null;

        InputStream stdout = proc.getInputStream();
        InputStreamReader isr = new InputStreamReader(stdout);
        BufferedReader br = new BufferedReader(isr);

        if (br != null) {
            String line;
            try {
                // Holds the last matching line, not the first, because the loop reads to the end
                // and overwrites m on each match; it stays null if nothing matched.
                Matcher m = null;
                while ((line = br.readLine()) != null) {
                    // Group 1 is a two-digit day, group 2 the month text and group 3 a four-digit
                    // year; a one-digit day does not match.
                    Pattern p = Pattern.compile(".*Data file date[\\s\\t]*:\\s+(\\d{2})\\s+(.+)\\s+(\\d{4}).*");
                    Matcher m1 = p.matcher(line);
                    if (m1.matches()) {
                        m = m1;
                    }
                }
                return get_formatted_date_string(m);
            } catch (IOException e) {
                Logger.println("Can not readLine() from proc.getInputStream() " + e.getMessage(),
                        Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            } finally {
                proc.destroy();
            }
        } else
            Logger.println("Can not get BufferedReader from \"/usr/bin/sweep -v\"",
                    Logger.LEVEL_ERROR, LOG_MODULE_NAME);

        return "";
    }

    /**
     * Builds "yyyy-MM-dd 00:00:00 +00:00" text from the day, month and year groups. For day 07 and
     * month March, March maps to index 2, the code adds 1 and pads it to 03, so the result is
     * "yyyy-03-07 00:00:00 +00:00".
     */
    private String get_formatted_date_string(Matcher m) {
        if (m == null)
            return "";
        Map<String,Integer> map = new HashMap<String,Integer>();
        map.put("January",   new Integer(0));
        map.put("February",  new Integer(1));
        map.put("March",     new Integer(2));
        map.put("April",     new Integer(3));
        map.put("May",       new Integer(4));
        map.put("June",      new Integer(5));
        map.put("July",      new Integer(6));
        map.put("August",    new Integer(7));
        map.put("September", new Integer(8));
        map.put("October",   new Integer(9));
        map.put("November",  new Integer(10));
        map.put("December",  new Integer(11));
        // The lookup is exact and case-sensitive on full English month names; anything else,
        // including a space captured before the year, logs a warning and gives an empty string.
        if (map.get(m.group(2)) != null) {
            int month_num = map.get(m.group(2)).intValue();
            NumberFormat nf_day = NumberFormat.getInstance();
            nf_day.setGroupingUsed(false);
            nf_day.setParseIntegerOnly(true);
            // Two minimum and maximum digits pad months and days to two places; grouping is off so
            // the year prints without a separator.
            nf_day.setMinimumIntegerDigits(2);
            nf_day.setMaximumIntegerDigits(2);
            NumberFormat nf_year = NumberFormat.getInstance();
            nf_year.setGroupingUsed(false);
            nf_year.setParseIntegerOnly(true);
            nf_year.setMinimumIntegerDigits(4);
            nf_year.setMaximumIntegerDigits(4);
            return nf_year.format(Integer.parseInt(m.group(3))) + "-" + nf_day.format(month_num+1) +
                    "-" + nf_day.format(Integer.parseInt(m.group(1))) + " 00:00:00" + " +00:00";
        } else {
            Logger.println("Wrong date format:"+m.group(2), Logger.LEVEL_WARNING, LOG_MODULE_NAME);
            return "";
        }
    }


//	Re-use data file checking code to get engine version.
    public String get_engine_version() {
        // Starts its own sweep -v process and gives the same null and empty-string results as the
        // other getters.
        if (is_installed() == false)
            return "";

        Process proc;
        try {
            proc = Runtime.getRuntime().exec("/usr/bin/sweep -v");
        } catch (IOException e) {
            Logger.println("Can not run \"/usr/bin/sweep -v\". " + e.getMessage(),
                    Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return null;
        } catch (SecurityException e) {
            Logger.println("Can not run \"/usr/bin/sweep -v\". " + e.getMessage(),
                    Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return null;
        }
        if (proc == null)
            return null;

        InputStream stdout = proc.getInputStream();
        InputStreamReader isr = new InputStreamReader(stdout);
        BufferedReader br = new BufferedReader(isr);

        if (br != null) {
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    // matches() forces the line to start with "Engine"; the digits and dots after
                    // the colon are kept, so "Engine version : 3.79.0" yields "3.79.0".
                    Pattern p = Pattern.compile("Engine.+[\\s\\t]*:\\s*([\\d\\.]+).*");
                    Matcher m = p.matcher(line);
                    if (m.matches()) {
                        return m.group(1);
                    }
                }
            } catch (IOException e) {
                Logger.println("Can not readLine() from proc.getInputStream() " + e.getMessage(),
                        Logger.LEVEL_ERROR, LOG_MODULE_NAME);
                return "";
            } finally {
                proc.destroy();
            }
        } else
            Logger.println("Can not get BufferedReader from \"/usr/bin/sweep -v\"", Logger.LEVEL_ERROR, LOG_MODULE_NAME);

        return "";
    }

}
