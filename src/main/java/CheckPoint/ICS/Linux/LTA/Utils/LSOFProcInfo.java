/*
 * Runs lsof once at construction, limited to "txt" descriptors, and keeps each program path it
 * printed, grouped by PID, so later lookups launch no further processes.
 * get_process_full_path_by_cmd then picks, for one PID, the first stored path whose last component
 * contains the command name. The map is written only in the constructor. If lsof cannot be started
 * or read, the map stays empty or partly filled, and lookups return null for the PIDs it lacks.
 */
package CheckPoint.ICS.Linux.LTA.Utils;

import CheckPoint.ICS.Utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the "txt" paths of all processes from a single lsof run.
 */
public class LSOFProcInfo implements ILSOFProcessesInfo
{
    private static final String LOG_MODULE_NAME = "LSOFProcInfo";

    private class LSOFProcData
    {
        /**
         * Paths for one PID, in the order lsof printed them.
         */
        public Vector path = new Vector();
    }

    /**
     * Maps an Integer PID to its LSOFProcData; filled only by the constructor.
     */
    private Map _pid_info_map = new HashMap();

    public LSOFProcInfo()
    {
        Process proc = null;
        try
        {
            String cmd[] = new String[3];
            cmd[0] = "lsof";
            cmd[1] = "-d";
            cmd[2] = "txt";
            proc = Runtime.getRuntime().exec(cmd);
        }
        catch (IOException e)
        {
            Logger.println("Can not run \"lsof\" tool.", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return;
        }

        InputStream       is = proc.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader    br  = new BufferedReader(isr);
        String str = null;
        try
        {
            // Group 1 is the second column (the PID). Because .+ is greedy, group 2 runs from the
            // last whitespace-preceded '/' to the line end. The header line fails to match because
            // its second column is not digits.
            Pattern pat =
                    Pattern.compile(
                            "[^\\s]+\\s+(\\d+)\\s+.+\\s+(/[^\\s]+.*)");
            while ( (str = br.readLine()) != null )
            {
                Logger.println("New string from lsof: " + str, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);

                Matcher pat_res = pat.matcher(str);

                if (pat_res.matches())
                {
                    String path = pat_res.group(2);

                    if (path == null || path.length() <= 0)
                        continue;

                    int pid = Integer.parseInt(pat_res.group(1));

                    // A line for a PID already seen appends to that PID's existing list instead of
                    // replacing it.
                    Object list = _pid_info_map.get(new Integer(pid));

                    Logger.println("Add to pid=" + pid + ": " +
                                   path, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);

                    LSOFProcData data_obj = null;
                    if (list == null)
                    {
                        data_obj = new LSOFProcData();
                        _pid_info_map.put(new Integer(pid), data_obj);
                    }
                    else
                        data_obj = (LSOFProcData) list;

                    data_obj.path.add(path);
                }
            }
        }
        catch (IOException e)
        {
            Logger.println("Can not read output of \"lsof\" tool", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return;
        }
        finally
        {
            // Runs on every exit from the read loop, including the IOException return.
            proc.destroy();
        }
    }

    /**
     * Searches the snapshot taken at construction, so a process started later, or a PID absent
     * from lsof output, yields null.
     */
    public String get_process_full_path_by_cmd ( int pid,
			                   					 String cmd )
    {
		String full_cmd = null,
			   regexp = null;

        Object list = _pid_info_map.get(new Integer(pid) );

        if (list == null)
            return null;

		// \Q...\E takes cmd literally, and [^/]* forbids any later '/', so cmd must fall in the
		// last path component. For cmd "sshd", "/usr/sbin/sshd" and "/usr/sbin/sshd-keygen" match
		// but "/opt/sshd/bin/run" does not.
		regexp = ".*\\Q" + cmd + "\\E[^/]*";
		Pattern pat = Pattern.compile( regexp );

        LSOFProcData data_obj = (LSOFProcData) list;

        for (int i = 0; i < data_obj.path.size(); ++i)
        {
            String full_path = (String) data_obj.path.get(i);

            Matcher pat_res = pat.matcher( full_path );
            if ( pat_res.matches() )
            {
                full_cmd = full_path;
                break;
            }
        }

		return full_cmd;
	}
}
