/*
 * Reports the state of an antivirus product that may be installed in one of three layouts: a
 * vscanx command-line scanner, a VShieldScanner install or an anti-malware service. is_installed
 * picks the layout from whichever executable it finds first and records it in shared fields:
 * _virex, _am and a MacPLUTIL over the matching plist. Every other public method calls
 * is_installed first, directly or through is_running, before it reads those fields. For the vscanx
 * layout, the getters parse "vscanx --version" output run through ProcessStarter with a 5000 ms
 * limit. Otherwise they fall back to a plist search after a named key.
 */
package CheckPoint.ICS.Linux.LTA.AV;

import CheckPoint.ICS.Linux.LTA.Utils.MacPLUTIL;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessStarter;
import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Virex implements IValueProvider {

    private final String LOG_MODULE_NAME = "Virex";
    private Processes _processes;
    /**
     * is_installed only ever sets these flags to true and never clears them, so a layout once seen
     * stays selected for this object.
     */
    private boolean _am;    // anti-malware
    private boolean _virex;
    /**
     * Stays null until the second or third layout is found; when vscanx is found, is_installed
     * returns before assigning it.
     */
    private MacPLUTIL _plutil;

    private final String VIREX_PLIST = "/Library/Preferences/com.mcafee.virex.prefs.plist";

    private final String VS_PLIST = "/Library/Preferences/com.mcafee.virusscan.plist";

    private final String AM_PLIST = "/Library/Preferences/com.mcafee.ssm.antimalware.plist";

    public Virex(Processes processes) {
        _virex = false;
        _am = false;
        _plutil = null;
        _processes = processes;
    }

    /**
     * Checks three paths in a fixed order and stops at the first that exists. A SecurityException
     * logs the path being checked at that moment and reports not installed.
     */
    public boolean is_installed() {
        File file = new File("/usr/local/vscanx/vscanx");
        try {
            if (file.exists() == true) {
                _virex = true;
                return true;
            }

            file = new File("/usr/local/vscanx/VShieldScanner");
            if (file.exists() == true) {
                _plutil = new MacPLUTIL(VS_PLIST);
                return true;
            }

            file = new File("/usr/local/McAfee/AntiMalware/VShieldService");
            if (file.exists() == true) {
                _am = true;
                _plutil = new MacPLUTIL(AM_PLIST);
                return true;
            }
            return false;
        } catch (SecurityException e) {
            Logger.println("Error while check file " + file.getPath() + " for exists! " + e.getMessage(),
                    Logger.LEVEL_WARNING, LOG_MODULE_NAME);
            return false;
        }
    }

    public boolean is_running() {
        if (is_installed() == false)
            return false;
        // The service layout counts as running if either of two process names exists; the other
        // layouts check five names in turn and stop at the first hit.
        if (_am == true) {
            if (_processes.find_proc_by_name("VShieldService").length > 0)
                return true;
            else if (_processes.find_proc_by_name("VShieldScanner").length > 0)
                return true;
        } else {
            if (_processes.find_proc_by_name("Virex").length > 0)
                return true;
            else if (_processes.find_proc_by_name("VShieldCore").length > 0)
                return true;
            else if (_processes.find_proc_by_name("VShieldCheck").length > 0)
                return true;
            else if (_processes.find_proc_by_name("VShield").length > 0)
                return true;
            else if (_processes.find_proc_by_name("VShieldScanner").length > 0)
                return true;
        }
        return false;
    }

    /**
     * Needs a running product. For vscanx it finds the first prefs line mentioning AutoDetectFore
     * and checks the next non-blank line: any "true" in it means enabled, anything else disabled.
     */
    public boolean is_enabled() {
        if (is_running() == false)
            return false;

        if (_virex == true) {
            try (FileReader file = new FileReader(VIREX_PLIST)) {
                BufferedReader bufr = new BufferedReader(file);
                String line;
                String str;
                while ((line = bufr.readLine()) != null) {
                    if (line.indexOf("AutoDetectFore") != -1) {
                        // The value follows on the next non-blank line
                        while ((str = bufr.readLine()) != null) {
                            if (str.trim().length() != 0) {
                                if (str.indexOf("true") != -1) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing prefs file, or a file without the key, falls through to the plist
                // check; a read error returns false at once.
                Logger.println("Can not open file " + VIREX_PLIST + ". " + e.getMessage(),
                        Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
            } catch (IOException e) {
                Logger.println("Error in readLine() for " + VIREX_PLIST + ". " + e.getMessage(),
                        Logger.LEVEL_ERROR, LOG_MODULE_NAME);
                return false;
            }
        }

//		Fall back to the plist values
        if (_plutil == null)
            return false;
        // True only when the matcher returned for OAS_Enable matches its whole input; .+ needs at
        // least one character before "true", and a null matcher means false.
        String pattern = ".+true.*";
        Matcher m = _plutil.find_pattern_after_key("OAS_Enable", pattern, true);
        if (m != null) {
            if (m.matches())
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Falls back to the plist only when vscanx gives no reader or no matching line; a read error
     * returns an empty string without trying the plist.
     */
    public String get_dat_file_version() {
        if (is_installed() == false)
            return "";

        if (_virex == true) {
            BufferedReader br = ProcessStarter.start_process("/usr/local/vscanx/vscanx --version", 5000L);
            if (br != null) {
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        // Captures only the digits right after "v", so "... data file v6123.0000"
                        // yields "6123".
                        Pattern p = Pattern.compile(".+data\\s+file\\s+v\\s*(\\d+).*");
                        Matcher m = p.matcher(line);
                        if (m.matches()) {
                            return m.group(1);
                        }
                    }
                } catch (IOException e) {
                    Logger.println("Can not readLine() from proc.getInputStream() " + e.getMessage(),
                            Logger.LEVEL_ERROR, LOG_MODULE_NAME);
                    return "";
                }
            }
        }

//		Fall back to the plist values
        if (_plutil == null)
            return "";
        // Takes the trimmed text inside the string tags, so "<string> 6123.0000 </string>" yields
        // "6123.0000"; the lazy group stops at the first "<".
        String pattern = ".*?string\\s*>\\s*(.+?)\\s*<.*";
        Matcher m = _plutil.find_pattern_after_key("Update_DATVersion", pattern, true);
        if (m != null) {
            if (m.matches())
                return m.group(1);
            else
                return "";
        }

        return "";
    }

    public String get_dat_file_date() {
        if (is_installed() == false)
            return "";

        if (_virex == true) {
            BufferedReader br = ProcessStarter.start_process("/usr/local/vscanx/vscanx --version", 5000L);
            if (br != null) {
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        // There is no trailing .*, so the year must end the line; group 1 is the
                        // month abbreviation, group 2 the two-digit day and group 3 the year.
                        Pattern p = Pattern.compile(".+data\\s+file\\s+.+created\\s+(.+)\\s+(\\d{2})\\s+(\\d{4})");
                        Matcher m = p.matcher(line);
                        if (m.matches()) {
                            Map<String,Integer> map = new HashMap<String,Integer>();
                            map.put("Jan",   new Integer(0));
                            map.put("Feb",  new Integer(1));
                            map.put("Mar",     new Integer(2));
                            map.put("Apr",     new Integer(3));
                            map.put("May",       new Integer(4));
                            map.put("Jun",      new Integer(5));
                            map.put("Jul",      new Integer(6));
                            map.put("Aug",    new Integer(7));
                            map.put("Sep", new Integer(8));
                            map.put("Oct",   new Integer(9));
                            map.put("Nov",  new Integer(10));
                            map.put("Dec",  new Integer(11));
                            if (map.get(m.group(1)) != null) {
                                // Same formatting as the full-name case: Mar maps to 2 and prints
                                // as 03, so Mar, 07 and year yyyy give "yyyy-03-07 00:00:00
                                // +00:00". An unknown abbreviation returns null rather than using
                                // the plist.
                                int month_num = map.get(m.group(1)).intValue();
                                NumberFormat nf_day = NumberFormat.getInstance();
                                nf_day.setGroupingUsed(false);
                                nf_day.setParseIntegerOnly(true);
                                nf_day.setMinimumIntegerDigits(2);
                                nf_day.setMaximumIntegerDigits(2);
                                NumberFormat nf_year = NumberFormat.getInstance();
                                nf_year.setGroupingUsed(false);
                                nf_year.setParseIntegerOnly(true);
                                nf_year.setMinimumIntegerDigits(4);
                                nf_year.setMaximumIntegerDigits(4);
                                return nf_year.format(Integer.parseInt(m.group(3))) + "-" + nf_day.format(month_num+1) +
                                        "-" + nf_day.format(Integer.parseInt(m.group(2))) + " 00:00:00" + " +00:00";
                            } else {
                                Logger.println("Wrong date format:"+m.group(1), Logger.LEVEL_WARNING, LOG_MODULE_NAME);
                                return null;
                            }
                        }
                    }
                } catch (IOException e) {
                    Logger.println("Can not readLine() from proc.getInputStream() " + e.getMessage(),
                            Logger.LEVEL_ERROR, LOG_MODULE_NAME);
                    return "";
                }
            }
        }

        if (_plutil == null)
            return "";
        // The service layout stores the update time as whole seconds since the epoch, the other
        // layout as date and time text, so each needs its own pattern.
        if (_am == true) {
            String pattern = ".*?string\\s*>\\s*(.+?)\\s*<.*";
            Matcher m = _plutil.find_pattern_after_key("Update_DAT_Time", pattern, true);
            if (m != null) {
                if (m.matches()) {
                    // The value is in seconds since the epoch
                    Calendar cal = Calendar.getInstance();
                    // Seconds are scaled to milliseconds, so 90 becomes 90000; the captured text
                    // must be a plain decimal integer for parseLong. The UTC zone makes the fixed
                    // +00:00 suffix match the printed time.
                    cal.setTimeInMillis(Long.parseLong(m.group(1))*1000L);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss +00:00");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return format.format(cal.getTime());
                }
            }
        } else {
            // Needs a non-digit before the date and between date and time, so
            // ">yyyy-mm-ddThh:mm:ss<" becomes "yyyy-mm-dd hh:mm:ss +00:00".
            String pattern = ".*\\D(\\d{4}-\\d{2}-\\d{2})\\D(\\d{2}:\\d{2}:\\d{2}).*";
            Matcher m = _plutil.find_pattern_after_key("Update_DAT_Time", pattern, true);
            if (m != null) {
                if (m.matches()) {
                    return m.group(1)+" "+m.group(2)+" +00:00";
                }
            }
        }

        return "";
    }

    /**
     * Uses the same order as get_dat_file_version (vscanx first, then the plist) and the same
     * error results, with its own pattern and key.
     */
    public String get_engine_version() {
        if (is_installed() == false)
            return "";

        if (_virex == true) {
            BufferedReader br = ProcessStarter.start_process("/usr/local/vscanx/vscanx --version", 5000L);
            if (br != null) {
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        // Matches lowercase "engine" with text before it and keeps the dots, so
                        // "... engine v5.4.1 ..." yields "5.4.1".
                        Pattern p = Pattern.compile(".+engine\\s+v\\s*([\\d\\.]+).*");
                        Matcher m = p.matcher(line);
                        if (m.matches()) {
                            return m.group(1);
                        }
                    }
                } catch (IOException e) {
                    Logger.println("Can not readLine() from proc.getInputStream() " + e.getMessage(),
                            Logger.LEVEL_ERROR, LOG_MODULE_NAME);
                    return "";
                }
            }
        }

//		Fall back to the plist values
        if (_plutil == null)
            return "";
        String pattern = ".*?string\\s*>\\s*(.+?)\\s*<.*";
        Matcher m = _plutil.find_pattern_after_key("Update_EngineVersion", pattern, true);
        if (m != null) {
            if (m.matches())
                return m.group(1);
            else
                return "";
        }

        return "";
    }

}
