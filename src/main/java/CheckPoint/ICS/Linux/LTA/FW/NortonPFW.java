/*
 * Reports a firewall application on Mac OS X by combining a MacIPFW instance with an application
 * file check and a preference flag. It counts as installed only when both the kernel filter
 * binaries and the application executable exist. Running defers entirely to MacIPFW, and enabled
 * needs "Filters Enabled" in the application's plist to hold a value containing "true".
 */
package CheckPoint.ICS.Linux.LTA.FW;

import CheckPoint.ICS.Linux.LTA.Utils.MacPLUTIL;
import CheckPoint.ICS.Utils.Logger;
import CheckPoint.ICS.Utils.PathHandler;

import java.io.File;
import java.util.regex.Matcher;

/**
 * This provider check installation, enabling and running of Norton Personal Firewall on Mac OS X.
 */
public class NortonPFW implements IValueProvider {

    /**
     * Holds the same value as MacIPFW's tag, so log lines from this class cannot be told apart
     * from MacIPFW's.
     */
    private final String LOG_MODULE_NAME = "MacIPFW";

    private MacIPFW _mac_fw;

    public NortonPFW () {
        _mac_fw = new MacIPFW();
    }


    /**
     * Check is NP Firewall is installed on Mac OS X.
     *
     * @return true if Mac IPFireWall and Norton Personal Firewall are installed, false otherwise
     */
    public boolean is_installed() {
        File f = new File("/Applications/Norton Solutions/Norton Personal Firewall.app/Contents/MacOS/Norton Personal Firewall");
        // && short-circuits, so the application path is checked only after the filter binaries are
        // found.
        return _mac_fw.is_installed() && f.exists();
    }


    public boolean is_running() {

        if (!is_installed()) return false;

        // Running means the kernel filter is active; no application process is checked.
        return _mac_fw.is_running();

    }


    public boolean is_enabled() {
        if (!is_running()) return false;

        String tmpdir = null;
        try {
            tmpdir = System.getProperty("java.io.tmpdir");
        } catch (SecurityException e) {
            tmpdir = "/tmp";
        }

        String filename = PathHandler.get_temp_file_name(tmpdir, "ics");
        // A null temp name ends the check with false before the plist is read.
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

        String path  = "/Library/Preferences/com.symantec.NPF.plist";
        String option = "Filters Enabled";

        MacPLUTIL u = new MacPLUTIL(path);

        // The key value must contain "true"; a missing key or any other value gives false.
        Matcher m = u.find_pattern_after_key(option, ".*true.*", true);
        if (m != null && m.matches())
            return true;

        return false;
    }

}
