package CheckPoint.ICS.Linux.LTA.FW;

import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Utils.Logger;

import java.io.File;

/**
 * This provider check installation, enabling and running of DoorStop X on Mac.
 */
public class DoorStop implements IValueProvider {

    private final String LOG_MODULE_NAME = "DoorStop";

    private Processes _processes;

    public DoorStop (Processes processes) {
        _processes = processes;
    }
    /**
     * Check is Doorstop is installed
     * @return true if Doorstop installed
     */
    public boolean is_installed() {
        String path = "/Library/Preferences/com.opendoor.doorstopx.plist";
        File f = new File(path);
        try {
            // A SecurityException is logged and treated as not installed.
            if (f.exists())
                return true;
        } catch (SecurityException e) {
            Logger.println("Error while check file " + path + " for exists! " + e.getMessage(), Logger.LEVEL_WARNING, LOG_MODULE_NAME);
        }
        return false;
    }

    /**
     * Check is DoorStop running
     *
     * @return true if DoorStops is running
     */
    public boolean is_running() {
    if (!is_installed())
            return false;
        // A process named "DoorStop X" or an existing startup item both count as running. Not
        // installed always gives false first.
        return _processes.find_proc_by_name("DoorStop X").length > 0 || is_enabled();
    }

    /**
     * Check status of Doorstop service: its startup item exists or not
     *
     * @return true if Doorstop startup parameters file exists
     */
    public boolean is_enabled() {
    	// A startup item alone is not enough; the preferences plist must also exist.
    	if (!is_installed())
            return false;
        String path = "/Library/StartupItems/DoorStopStartup/StartupParameters.plist";
        File f = new File(path);
        try {
            if (f.exists())
                return true;
        } catch (SecurityException e) {
            Logger.println("Error while check file " + path + " for exists! " + e.getMessage(), Logger.LEVEL_WARNING, LOG_MODULE_NAME);
        }
        return false;
    }

}
