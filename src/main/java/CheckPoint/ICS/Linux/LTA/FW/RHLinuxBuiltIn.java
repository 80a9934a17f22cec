/*
 * Reports the iptables firewall state from files alone. It counts as installed when the init
 * script exists, and as running when both the subsys lock file and the saved rules file exist. It
 * counts as enabled when the first --enabled or --disabled marker in the firewall configuration
 * file is --enabled. Each stage calls the previous one, so is_enabled is false whenever any
 * earlier file is missing.
 */
package CheckPoint.ICS.Linux.LTA.FW;

import CheckPoint.ICS.Utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * This provider checks installation, enabling and running of Red Hat Linux built-in
 * firewall.
 */
public class RHLinuxBuiltIn implements IValueProvider {

    private final String LOG_MODULE_NAME = "RHLinuxBuiltIn";

    /**
     * Check is iptables service is installed.
     *
     * @return true if iptables installed
     */
    public boolean is_installed() {
        File f = new File("/etc/init.d/iptables");
        try {
            return f.exists();
        } catch (SecurityException e) {
            Logger.println("Error while check file /etc/init.d/iptables for exists", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
        }
        return false;
    }


    /**
     * Check if firewall module loaded to memory (= iptables now is running).
     *
     * @return true if iptable is running, false otherwise
     */
    public boolean is_running() {

        if (!is_installed()) return false;

        boolean b = false;
        File f = new File("/var/lock/subsys/iptables");

        try {

            b = f.exists();

            Logger.println("/var/lock/subsys/iptables=" + b, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);

            // Without the lock file the service is not running, whatever the saved rules file
            // shows.
            if (!b) return false;

        } catch (SecurityException e) {
            Logger.println("Error while check file /var/lock/subsys/iptables for exists", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }

        // Both files are required; for example, a lock file with no /etc/sysconfig/iptables gives
        // false.
        f = new File("/etc/sysconfig/iptables");
        try {

            b = f.exists();

            Logger.println("/etc/sysconfig/iptables=" + b, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
            return b;
        } catch (SecurityException e) {
            Logger.println("Error while check file /etc/sysconfig/iptables for exists", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
        }

        return false;
    }


    private String get_config_file_name() {
        File f = new File ("/etc/sysconfig/system-config-securitylevel");
        // The securitylevel file is preferred when present.
        if (f.exists()) return f.getAbsolutePath();
        // This fallback path is returned without an existence check, so if it is absent the
        // FileNotFoundException in is_enabled gives false.
        return "/etc/sysconfig/system-config-firewall";
    }


    public boolean is_enabled() {
        if (!is_running()) return false;

        String filename = get_config_file_name();

        FileReader fr = null;
        try {
            fr = new FileReader(filename);
        } catch (java.io.FileNotFoundException e) {
            Logger.println("Error while create FileReader for file " + filename, Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        } catch (java.lang.SecurityException e) {
            Logger.println("Security error while create FileReader for file " + filename, Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }

        if (fr == null)
            return false;

        BufferedReader r = new BufferedReader(fr);

        String s = null;

        // The try-with-resources closes the reader, and through it the FileReader, on every exit
        // path.
        try (r) {
            while ((s = r.readLine()) != null) {
                // The first line holding a marker decides; --enabled is tested first, so
                // "--enabled --port=22:tcp" gives true.
                if (s.indexOf("--enabled") != -1) return true;
                if (s.indexOf("--disabled") != -1) return false;
            }
        } catch (IOException e) {
            Logger.println("Error while read file " + filename, Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }

        // A file with neither marker is treated as disabled.
        Logger.println("Can not find \"--enabled\" or \"--disabled\" in file " + filename, Logger.LEVEL_ERROR, LOG_MODULE_NAME);
        return false;
    }

}
