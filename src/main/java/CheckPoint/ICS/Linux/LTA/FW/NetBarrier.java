/*
 * Reports a firewall product's state from its preference files and processes. It counts as
 * installed when Firewall.plist or Switch.plist exists, and as running when installed and any of
 * three process names is found. It counts as enabled only when running and the plists show an
 * active state. Firewall.plist is read first for a "Firewall Set Index" integer; Switch.plist's
 * "Global" boolean is consulted only when that key is not found or the file cannot be read.
 */
package CheckPoint.ICS.Linux.LTA.FW;

import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This provider check installation, enabling and running of NetBarrier on Mac OS X.
 */
public class NetBarrier implements IValueProvider {

    private final String LOG_MODULE_NAME = "NetBarrier";

    /**
     * Used for process lookups; is_running dereferences it without a null check, so it must be
     * non-null.
     */
    private Processes _processes;

    public NetBarrier (Processes processes) {
        _processes = processes;
    }

    /**
     * Check is NetBarrier is installed
     *
     * @return true if NetBarrier is installed
     */
    public boolean is_installed() {
        String path = "/Library/Preferences/Intego/NetBarrier/Firewall.plist";
        File f = new File(path);
        try {
            if (f.exists())
                return true;
            // Switch.plist is checked only when Firewall.plist is absent.
            f = new File("/Library/Preferences/Intego/NetBarrier/Switch.plist");
            if (f.exists())
                return true;
        } catch (SecurityException e) {
            Logger.println("Error while check file " + path + " for exists! " + e.getMessage(), Logger.LEVEL_WARNING, LOG_MODULE_NAME);
        }
        return false;
    }

    /**
     * Check is NetBarrier running
     *
     * @return true if NetBarrier is running
     */
    public boolean is_running() {
        if (!is_installed())
            return false;
        // The three lookups short-circuit, so lookups stop at the first process name that is
        // found.
        return _processes.find_proc_by_name("integod").length > 0
                || _processes.find_proc_by_name("NetBarrier Daemon X4").length > 0
                || _processes.find_proc_by_name("NetBarrier").length > 0;
    }

    /**
     * Check status of NetBarrier service: load into memory or not
     * /Library/Preferences/Intego/NetBarrier/Firewall.plist file, then Switch.plist
     *
     * @return true if NetBarrier firewall is enabled
     */
    public boolean is_enabled() {
        if (!is_running())
            return false;

        String path = "/Library/Preferences/Intego/NetBarrier/Firewall.plist";
        BufferedReader r = null;
        String s = null;
        try (FileReader fr = new FileReader(path)) {
            r = new BufferedReader(fr);
            while ((s = r.readLine()) != null) {
                // The key's value sits on the next non-blank line.
                if (s.indexOf("Firewall Set Index") != -1) {
                    while ((s = r.readLine()) != null) {
                        if (s.trim().length() == 0) continue;
                        // Allows leading whitespace before <integer>; for example
                        // "\t<integer>3</integer>" captures 3 and gives true, while a captured 0
                        // gives false.
                        Pattern p = Pattern.compile("[\\s\\t]*<integer>\\s*(\\d+).*");
                        Matcher m = p.matcher(s);
                        if (m.matches()) {
                            int i = Integer.parseInt(m.group(1));
                            return i > 0;
                        }
                        // A first non-blank line that is not an integer element means disabled,
                        // and Switch.plist is not consulted.
                        return false;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A missing or unreadable Firewall.plist falls through to Switch.plist.
            Logger.println("Can not open file " + path + ". " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
        } catch (IOException e) {
            Logger.println("Error in readLine() for " + path + ". " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
        }

        path = "/Library/Preferences/Intego/NetBarrier/Switch.plist";
        try (FileReader fr = new FileReader(path)) {
            r = new BufferedReader(fr); 
            while ((s = r.readLine()) != null) {
                if (s.contains("Global")) {
                	// Only the line directly after "Global" is examined; unlike the first file,
                	// blank lines are not skipped.
                	s = r.readLine();
                	if (s != null && (s.contains("<true/>") || s.contains("<false/>"))) {
                		if (s.contains("<true/>")) {
                			return true;
                		}
                		if (s.contains("<false/>")) {
                			return false;
                		}
                	}
                } // if (s...)
            } // while ((s = r.readLine())
            // Reached when no "Global" line is followed by a <true/> or <false/> value.
            return false;
        } catch (FileNotFoundException e) {
            Logger.println("Can not open file " + path + ". " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
        } catch (IOException e) {
            Logger.println("Error in readLine() for " + path + ". " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
        }

        return false;
    }

}
