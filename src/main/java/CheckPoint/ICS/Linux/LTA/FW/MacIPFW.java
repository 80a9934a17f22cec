/*
 * Reports whether the macOS kernel packet filter is present, active and enabled, with each stage
 * gated on the one before it. Installation is the existence of the ipfw or pfctl binary, running
 * is a nonzero value of the sysctl net.inet.ip.fw.enable, and enabled is a state value read from a
 * firewall plist through MacPLUTIL. Because is_enabled calls is_running, which calls is_installed,
 * one is_enabled call repeats the binary checks and starts sysctl once.
 */
package CheckPoint.ICS.Linux.LTA.FW;

import CheckPoint.ICS.Linux.LTA.Utils.MacPLUTIL;
import CheckPoint.ICS.Utils.Logger;
import CheckPoint.ICS.Utils.PathHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

/**
 * This provider check installation, enabling and running of Mac IPFireWall on Mac OS X.
 */
public class MacIPFW implements IValueProvider {

    private final String LOG_MODULE_NAME = "MacIPFW";


    /**
     * Check is Mac IPFireWall is installed on Mac OS X.
     *
     * @return true if Mac IPFireWall installed, false otherwise
     */
    public boolean is_installed() {
        // /sbin/pfctl is checked only when /sbin/ipfw is absent, so either binary alone counts as
        // installed.
        File f = new File("/sbin/ipfw");
        try {

            boolean b = false;

            b = f.exists();

            Logger.println("/sbin/ipfw=" + b, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);

            if (!b) {
                 f = new File("/sbin/pfctl");
                 b = f.exists();
            Logger.println("/sbin/pfctl=" + b, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
                }

            f = null;
            return b;

        } catch (SecurityException e) {
            Logger.println("Error while check file /sbin/ipfw for exists", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
        }
        // Reached only after a SecurityException from either existence check.
        return false;
    }


    public boolean is_running() {

        if (!is_installed()) return false;

        Process p = null;

        boolean ret = false;

        try {

            // With -n, sysctl prints only the value, such as "1" or "0", with no key name.
            p = Runtime.getRuntime().exec("/usr/sbin/sysctl -n net.inet.ip.fw.enable");

        } catch (java.io.IOException e) {
            Logger.println("Can not start sysctl. " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        } catch (java.lang.SecurityException e) {
            Logger.println("Can not start sysctl. " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }

        if (p == null) return false;

        InputStream is = p.getInputStream();

        InputStreamReader isr = new InputStreamReader(is);

        BufferedReader r = new BufferedReader(isr);

        try {
            // The first output line is parsed as base 10, so "1" gives true and "0" gives false;
            // no output (a null line) or non-numeric text throws and is caught below as false.
            String s = r.readLine();
            int i = Integer.parseInt(s, 10);
             ret = (i != 0) ? true : false;
        } catch (Exception e) {
            Logger.println("Can not determine result of sysctl. " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return ret;
        } finally {
            // Runs on both the success and the exception path, so the child process is released
            // either way.
            p.destroy();
        }

        return ret;
    }

    public boolean is_enabled() {
        if (!is_running()) return false;

        String tmpdir = null;
        try {
            tmpdir = System.getProperty("java.io.tmpdir");
        } catch (SecurityException e) {
            // If reading the property is denied, /tmp is used as the directory.
            tmpdir = "/tmp";
        }

        String filename = PathHandler.get_temp_file_name(tmpdir, "ics");
        // A null temp name ends the check with false before any plist is read.
        if (filename == null) return false;
        File tmpfile = new File (filename);
        try {
            tmpfile.deleteOnExit();
        } catch (SecurityException e) {
            Logger.println("Can not call deleteOnExit for file \"" + filename + "\"" + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
        }
        if (filename == null) {
            Logger.println("Can not generate temp file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }

        boolean b = false;
        File f = new File("/Library/Preferences/com.apple.alf.plist");

        try {

            b = f.exists();

            Logger.println("/Library/Preferences/com.apple.alf.plist=" + b, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
        } catch (SecurityException e) {
            Logger.println("Error while check file /Library/Preferences/com.apple.alf.plist for exists", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }

        String path;
        String option;
        Matcher m = null;

        // application layer firewall plist (newer systems) or the legacy sharing firewall plist
        boolean is_oac = false;

        // When com.apple.alf.plist exists, its globalstate key is read; otherwise the sharing
        // firewall plist and its state key are read.
        if (b) {
            path  = "/Library/Preferences/com.apple.alf.plist";
            option = "globalstate";
            is_oac = true;
        } else {
            path  = "/Library/Preferences/com.apple.sharing.firewall.plist";
            option = "state";
        }

        MacPLUTIL u = new MacPLUTIL(path);

        if (is_oac) {
            // A globalstate value containing 1 or 2 counts as enabled; for example a value of 2
            // matches ".*[12].*" and returns true.
            m = u.find_pattern_after_key(option, ".*[12].*", true);
            if (m != null && m.matches())
                return true;
            // A value containing 0 is explicitly disabled.
            m = u.find_pattern_after_key(option, ".*0.*", false);
            if (m != null && m.matches())
                return false;
        } else {
            // The sharing firewall plist stores a boolean, so any value containing "true" counts
            // as enabled.
            m = u.find_pattern_after_key(option, ".*true.*", true);
            if (m != null && m.matches())
                return true;
        }

        u = null;

        // No matching value in either plist is treated as disabled.
        return false;
    }

}
