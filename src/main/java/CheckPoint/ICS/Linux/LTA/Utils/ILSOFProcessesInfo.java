package CheckPoint.ICS.Linux.LTA.Utils;

/**
 * Interface to get full path to executable file of process.
 */
public interface ILSOFProcessesInfo
{
    /**
     * The implementations return null when no path for pid matches cmd.
     */
    String get_process_full_path_by_cmd ( int pid,
		                                  String cmd);
}
