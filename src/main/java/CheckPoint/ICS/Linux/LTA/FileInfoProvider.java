/*
 * Answers file and process questions for policy checks. Existence, checksum and age go to
 * FileInfo, while process checks look names up in the shared process list from ProcessesSingleton.
 */
package CheckPoint.ICS.Linux.LTA;

import CheckPoint.ICS.Errors.InternalException;
import CheckPoint.ICS.Linux.LTA.Utils.FileInfo;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessInfo;
import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessesSingleton;
import CheckPoint.ICS.Utils.Logger;

import java.util.Vector;

public class FileInfoProvider
{
    private static final String LOG_MODULE_NAME = "FileInfoProvider";

    public static boolean exists(String path)
    {
        return FileInfo.check_exists(path);
    }

    public static boolean running(String name){
        Processes procs = null;
        ProcessInfo[] info = null;

        procs = ProcessesSingleton.get_instance();
        // When no process list is available, the failure is logged and the process is treated as
        // not running.
        if(procs == null){
            Logger.println("Can not get processes list", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }

        info = procs.find_proc_by_name(name);
        // A name counts as running when at least one matching process is found.
        if(info == null || info.length <= 0)
            return false;

        return true;
    }

    public static String[] get_running_path(String name){
        Vector result = new Vector();
        Processes procs = null;
        ProcessInfo[] info = null;
        String tmp = null;
        final String[] ret = {};

        procs = ProcessesSingleton.get_instance();
        if(procs == null){
            Logger.println("Can not get processes list", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return ret;
        }

        info = procs.find_proc_by_name(name);
        int length = info.length;

        // Processes whose full path is null or empty are skipped, so the result can be shorter
        // than the match count.
        for(int i = 0; i < length; i++) {
            tmp = info[i].get_full_path();

            if(tmp == null || tmp.length() <= 0)
                continue;

            result.add(tmp);
        }

        // Copies the Vector into a String array; every stored element is a non-null String, so
        // each slot is filled.
        String[] t = new String[result.size()];

        for(int i = 0; i < t.length; i++){
            Object o = result.get(i);
            
            if(o != null && o instanceof String)
                t[i] = (String)o;
        }

        return t;
    }

    public static byte[] get_checksum(String path)
            throws InternalException
    {
        return FileInfo.calc_check_sum(path);
    }

    public static long get_days_old(String path)
    {
        return FileInfo.calc_days_old(path);
    }
}
