package CheckPoint.ICS.Linux.LTA.FW;

import CheckPoint.ICS.Linux.LTA.Utils.ProcessInfo;
import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Utils.Logger;

import java.io.File;

/**
 * This provider check installation, enabling and running of CP Integrity Linux Agent on Linux.
 */
public class CPIntegrityLinuxAgent implements IValueProvider {
    private final String LOG_MODULE_NAME = "CPIntegrityLinuxAgent";
    private Processes _processes;

    public CPIntegrityLinuxAgent(Processes processes) {
        _processes = processes;
    }


    /**
     * Check is CP Integrity Linux Agent is installed.
     *
     * @return true if the agent binary exists or the agent is running, false otherwise
     */
    public boolean is_installed() {
        File f = new File("/usr/local/ilagent/bin/ilagentd");
        try {
            // A running daemon whose path contains /ilagent/bin/ilagentd also counts as installed,
            // so an agent under another prefix is still reported.
            if (f.exists())
                return true;
            else
                return is_running();
        } catch (SecurityException e) {
            Logger.println("Error while check file /usr/local/ilagent/bin/ilagentd for exists", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
        }
        return false;
    }

    public boolean is_running() {
        // Without a process list the daemon cannot be seen, so the answer is false.
        if (_processes!=null) {
        ProcessInfo[] v = _processes.find_proc_by_name("ilagentd");
        if (v.length == 0) {
            Logger.println("Vector = null ", Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
            return false;
        }

        Logger.println("Vector size: " + v.length , Logger.LEVEL_DEBUG, LOG_MODULE_NAME);

        String s=null;
        for (int i=0; i<v.length; i++) {
        	s = v[i].get_full_path();
            Logger.println("Vector: " + s, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
            if (s!=null) {
	        	
	        	// Only a process whose full path contains /ilagent/bin/ilagentd counts. A
	        	// same-named process elsewhere, or one with no known path, is skipped.
	        	if (s.indexOf ("/ilagent/bin/ilagentd") >= 0)
	            	return true;
            }
        }

        return false;
    }  else return false;
    }


    /**
     * Enabled has no setting of its own here and is the same as running.
     */
    public boolean is_enabled() {
    	return is_running();
    	}
	
	
    }
