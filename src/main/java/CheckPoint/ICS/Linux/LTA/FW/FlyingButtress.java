package CheckPoint.ICS.Linux.LTA.FW;

import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * This provider check installation, enabling and running of FlyingButtress on Maс.
 */
public class FlyingButtress implements IValueProvider {

    private final String LOG_MODULE_NAME = "FlyingButtress";

    private Processes _processes;


    public FlyingButtress(Processes processes) {
        _processes = processes;
    }

    /**
     * Check is FlyingButtress is installed
     * @return true if FlyingButtress is installed
     */
    public boolean is_installed() {
        // The same preferences file marks the install and holds the ENABLE_FIREWALL setting read
        // by is_enabled.
        String path = "/Library/Preferences/SystemConfiguration/com.brianhill.brickhouse";
        File f = new File(path);
        try {
            if (f.exists())
                return true;
        } catch (SecurityException e) {
            Logger.println("Error while check file " + path + " for exists! " + e.getMessage(), Logger.LEVEL_WARNING, LOG_MODULE_NAME);
        }
        return false;
    }

    /**
     * Check is FlyingButtress running
     *
     * @return true if FlyingButtress is running
     */
    public boolean is_running() {
        if (!is_installed())
            return false;
        // Either a "Flying Buttress" process or ENABLE_FIREWALL set to true counts as running.
        return _processes.find_proc_by_name("Flying Buttress").length > 0 || is_enabled();
    }

    /**
     * Check status of FlyingButtress service: load into memory or not
     * com.brianhill.brickhouse file
     *
     * @return true if FB service is loaded into memory
     */
    public boolean is_enabled() {
    	if (!is_installed())
            return false;
        String path = "/Library/Preferences/SystemConfiguration/com.brianhill.brickhouse";
        BufferedReader r = null;
        String s = null;
        try (FileReader fr = new FileReader(path)) {
            r = new BufferedReader(fr);
        	while ((s = r.readLine()) != null) {
        			if (s.indexOf("ENABLE_FIREWALL") != -1) {
        				// the first non-empty line after the key holds its value
        				while ((s = r.readLine()) != null) {
        					if (s.trim().length() == 0) continue;
        					if (s.indexOf("true") != -1)
        						return true;
        					break;
        				}
        			}
        	}
        } catch (FileNotFoundException e) {
            // A missing or unreadable file gives false rather than an error.
            Logger.println("Can not open file " + path + ". " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        } catch (IOException e) {
            Logger.println("Error in readLine() for " + path + ". " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }
        return false;
    }
}
