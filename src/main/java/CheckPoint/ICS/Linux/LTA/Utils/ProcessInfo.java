/*
 * Describes one running process from a pre-parsed ps line holding its PID and command, and
 * resolves the absolute path of its executable at construction. The constructor fills _pid and
 * _cmd. _find_full_path then tries the first argument in /proc/<pid>/cmdline and falls back to the
 * ILSOFProcessesInfo it was given, which may be a shared lsof snapshot or a per-call lsof run. The
 * getters only return what the constructor stored.
 */
package CheckPoint.ICS.Linux.LTA.Utils;

import CheckPoint.ICS.Errors.ErrorCodes;
import CheckPoint.ICS.Errors.InternalException;
import CheckPoint.ICS.Utils.Logger;
import CheckPoint.ICS.Utils.PathHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessInfo
{
    private static final String LOG_MODULE_NAME = "ProcessInfo";

    /**
     * Fallback path source. It is called only when cmdline yields no absolute path, so it must be
     * non-null for those processes.
     */
    private ILSOFProcessesInfo _lsof        = null;
    private ProcessInfoType    _type        = null;
    private String             _full_path   = null;
    private int                _pid;
    private String             _cmd;

    /**
     * Get full path strategy:
     * read the first argument from /proc/<pid>/cmdline
     *    and accept it if it ends with cmd and is absolute
     * otherwise
     *    ask the lsof helper for the "txt" path matching cmd
     */
    private String _find_full_path()
        throws InternalException
    {
        // $ lsof -p 2369
        // proc 2369  root  cwd   DIR   65,65     2048     2 /
        // proc 2369  root  txt   REG   65,65    98292 69713 /usr/local/bin/lsof
        String                     full_cmd = null;
        Process                    proc     = null;

        try
        {
            // A launch failure is ignored and leaves proc null, which sends the lookup straight to
            // _lsof.
            proc = Runtime.getRuntime().exec("cat /proc/" + _pid + "/cmdline");
        }
        catch (IOException e)
        {
        }

        InputStream        is    = null;
        InputStreamReader  isr   = null;
        BufferedReader     br    = null;
        if (proc != null)
        {
            is = proc.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);

            try
            {
                // /proc cmdline separates arguments with NUL rather than newlines, so one readLine
                // returns the whole argument list.
                full_cmd = br.readLine();
            }
            catch (IOException e)
            {
                throw new InternalException(
                    "ProcessInfoException. Can not read output of " +
                    "\"readlink\" tool");
            }
            finally
            {
                proc.destroy();
            }

            if (full_cmd != null)
            {
                // arguments in cmdline are separated by '\0'
                int null_index = full_cmd.indexOf(0, 0);
                // Keeps the text before the first NUL as the program argument; a line with no NUL,
                // or one starting with NUL, gives null. For "/usr/sbin/sshd\0-D\0" this yields
                // "/usr/sbin/sshd".
                if (null_index > 0)
                {
                    full_cmd = full_cmd.substring(0, null_index);
                }
                else
                {
                    full_cmd = null;
                }

                // Applies the same last-component rule as the lsof helpers: with _cmd "sshd",
                // "/usr/sbin/sshd" is kept and "/usr/bin/python" is dropped.
                if (full_cmd != null &&
                    !Pattern.compile(".*\\Q" + _cmd + "\\E[^/]*").matcher(full_cmd).matches())
                    full_cmd = null;
            }
        }

        /*
         * $ cat /proc/5062/cmdline
         * sofissvc.exe^@^@^@^@^@
         */
        if ( full_cmd == null || full_cmd.charAt(0) != '/' )
        {
            Logger.println("lsof start: " + _pid,
                    Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
            // A relative result such as "sofissvc.exe" also goes to lsof. If lsof finds nothing,
            // that relative value is returned unchanged.
            String s = _lsof.get_process_full_path_by_cmd(_pid, _cmd);
            if (s != null && s.length() > 0)
            {
                full_cmd = s;
            }
        }

        return full_cmd;
    }

    /**
     * parsed_ps_string must be a PID, whitespace, then the command: " 812 sshd" gives PID 812 and
     * command "sshd", and any later spaces stay in the command. LONG throws. Any other type, null
     * included, leaves PID 0 and command and path null.
     */
    public ProcessInfo(String parsed_ps_string,
                       ILSOFProcessesInfo lsof,
                       ProcessInfoType info_type)
            throws InternalException
    {
        _type = info_type;
        _lsof = lsof;

        if (_type == ProcessInfoType.STANDARD)
        {
            Pattern pat = Pattern.compile("\\s*(\\d+)\\s+(.+)");

            Matcher pat_res = pat.matcher(parsed_ps_string);

            if (!pat_res.matches())
            {
                throw new InternalException(
                        "ProcessInfoException. Unexpected format of parsed " +
                        "string: " + parsed_ps_string,
						ErrorCodes.WRONG_DATA_FORMAT);
            }

            // Group 1 is digits only; a number beyond int range throws NumberFormatException
            // rather than InternalException.
            _pid = Integer.parseInt(pat_res.group(1));
            _cmd = pat_res.group(2);

            _full_path = _find_full_path();
        }
        else if (_type == ProcessInfoType.LONG)
        {
            throw new InternalException(
                "ProcessInfoException. Unsupported ProcessInfoType");
        }
    }

    public int get_PID ()
    {
        return _pid;
    }

    public String get_full_path ()
    {
        return _full_path;
    }

    public String get_short_name ()
    {
        // Derived from the command text, not from the resolved path.
        return PathHandler.get_name_from_full_path(_cmd);
    }
}
