/*
 * Detects one scanner in either of two layouts: a Linux layout needing both a config file and a
 * scanner binary, or a MacOS bundle path. The constructor checks each fixed path once and nulls
 * the field for any path that is missing, and every later method branches on which fields remain
 * set, so installs or removals after construction go unnoticed. is_enabled builds on is_running,
 * which builds on is_installed. The three version methods share _get_scanner_output, which runs
 * the scanner binary and keeps the first two lower-cased lines containing "version": the engine
 * version comes from the first, the definitions version and date from the second. Only the Linux
 * scanner gives that output, so on the MacOS layout alone these methods return "".
 */
package CheckPoint.ICS.Linux.LTA.AV;

import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Utils.CfgFileParser;
import CheckPoint.ICS.Utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IValueProvider implementation for AVG Anti-Virus Workstation 7.x Third party AV from Grisoft, Inc.
 */
public class AVGWS implements IValueProvider
{

    private final String LOG_MODULE_NAME = "AVGWS";

    /**
     * @param processes_param System Processes wrapper object
     */
    public AVGWS(Processes processes_param)
    {
        this._processes = processes_param;
        this._cfg_path = null;
        this._scanner_path = null;

        this._cfg_path = "/opt/grisoft/avg7/etc/avg.conf";

        File test_file = new File(_cfg_path);
        try
        {
            if (!test_file.exists())
            {
                Logger.println(_cfg_path + " not exists", Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
                this._cfg_path = null;
            }
        }
        catch (SecurityException se)
        {
            Logger.println("Error while check that file " + _cfg_path + " exists", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            this._cfg_path = null;
        }
        this._scanner_path = "/opt/grisoft/avg7/bin/avgscan";
        test_file = new File(_scanner_path);
        try
        {
            if (!test_file.exists())
            {
                Logger.println(_scanner_path + " not exists", Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
                this._scanner_path = null;
            }
        }
        catch (SecurityException se)
        {
            Logger.println("Error while check that file " + _scanner_path + " exists", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            this._scanner_path = null;
        }

        this._avg_path = "/Applications/AVG AntiVirus.app/Contents/AvgOnAccess.kext";
        test_file = new File(_avg_path);
        try
        {
            if (!test_file.exists())
            {
                Logger.println(_avg_path + " not exists", Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
                this._avg_path = null;
            }
        }
        catch (SecurityException se)
        {
            Logger.println("Error while check that file " + _avg_path + " exists", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            this._avg_path = null;
        }
    } // AVGWS

    /**
     * @return is avg ws for linux+dazuko installed
     */
    public boolean is_installed()
    {
        // Installed when both Linux paths exist or, failing that, when the MacOS bundle path
        // exists; with one Linux path missing and no bundle the answer is false.
        if ((this._scanner_path == null) || (this._cfg_path == null))
        {
            if (_avg_path == null)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * @return is avg ws for linux+dazuko running
     */
    public boolean is_running()
    {
        if (!is_installed())
        {
            return false;
        }

        // The "avgscan" process counts in either layout, but "avgscand" counts only when the MacOS
        // bundle path was found.
        return (_processes.find_proc_by_name("avgscan").length > 0) || ((_avg_path != null) && (_processes.find_proc_by_name("avgscand").length > 0));
    }

    /**
     * @return is avg ws for linux+dazuko is enabled and dazuko running by linux kernel
     */
    public boolean is_enabled()
    {
        if (!is_running()) {
            return false;
        }

        // AVG on MacOS
        if ((_avg_path != null) && (_processes.find_proc_by_name("avgscand").length > 0))
        {
            return true;
        } // AVG on MacOS
        if (_cfg_path == null) return false; // the MacOS layout alone has no config file

        RandomAccessFile cfgf = null;
        try
        {
            cfgf = new RandomAccessFile(_cfg_path, "r");
        }
        catch (FileNotFoundException fe)
        {
            Logger.println("Can not open " + _cfg_path + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            cfgf = null;
        }
        catch (SecurityException se)
        {
            Logger.println("Can not open " + _cfg_path + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            cfgf = null;
        }
        if (cfgf == null) return false;
        CfgFileParser cfg_parser = new CfgFileParser(cfgf);

        // The lookup is done before the file is closed below, since the parser was built on this
        // open file.
        String num = cfg_parser.get_value("numOfDaemons", "OnAccessScanner");
        try
        {
            // A failure to close is ignored because the value has already been read.
            cfgf.close();
        }
        catch (IOException ie)
        {
        }
        if (num == null)
        {
            return false;
        }
        // On-access scanning counts as enabled only if at least one daemon is configured; zero or
        // a negative count gives false.
        if (Integer.parseInt(num) <= 0)
        {
            return false;
        }

        FileReader modules = null;
        try
        {
            // Beyond the config, a loaded kernel module whose /proc/modules line contains "dazuko"
            // is required.
            modules = new FileReader("/proc/modules");
        }
        catch (FileNotFoundException ex)
        {
            Logger.println("Error while create FileReader for /proc/modules", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }
        catch (SecurityException sec)
        {
            Logger.println("Error while create FileReader for /proc/modules", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }
        if (modules == null) return false;

        BufferedReader mod_input = new BufferedReader(modules);

        String line = null;
        try (mod_input)
        {
            do
            {
                try
                {
                    line = mod_input.readLine();
                }

                catch (IOException ex1)
                {
                    Logger.println("Can not read /proc/modules", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
                    return false;
                }
                // Reaching the end of the module list without a match means the module is not
                // loaded.
                if (line == null) return false;
            } while (line.indexOf("dazuko") < 0);
        }
        catch (IOException ex2)
        {
            Logger.println("Can not close /proc/modules", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }

        return true;
    }

    /**
     * @return the version of AV virus definition file
     */
    public String get_dat_file_version()
    {
        String output[] = null;

        if (!is_installed())
        {
            return "";
        }

        output = _get_scanner_output();

        if (output == null)
        {
            return "";
        }

        Pattern ver_ptrn = null;
        Matcher ver_mtchr = null;
        String ver_str = null;

        // matches() must cover the whole lower-cased second line: the capture is everything
        // between "version" and a trailing yyyy-mm-dd date, e.g. "... version 12/34 yyyy-mm-dd"
        // captures "12/34", returned as "12.34".
        ver_ptrn = Pattern.compile(".+version\\s+(.+)\\s+\\d{4}-\\d{2}-\\d{2}\\.*");
        ver_mtchr = ver_ptrn.matcher(output[1]);
        if (!ver_mtchr.matches()) {
            return "";
        }
        ver_str = ver_mtchr.group(1);
        if (ver_str == null) {
            return "";
        }
        return ver_str.replace('/', '.');
    }

    /**
     * @return the date of AV virus definition file
     */
    public String get_dat_file_date()
    {

        String output[] = null;

        if (!is_installed())
        {
            return "";
        }

        output = _get_scanner_output();

        if (output == null)
        {
            return "";
        }

        Pattern ver_ptrn = null;
        Matcher ver_mtchr = null;

        // Same line and layout as get_dat_file_version, but the capture is the date, which is
        // given midnight and a +00:00 offset.
        ver_ptrn = Pattern.compile(".+version\\s+.+\\s+(\\d{4}-\\d{2}-\\d{2})\\.*");
        ver_mtchr = ver_ptrn.matcher(output[1]);
        if (!ver_mtchr.matches()) return "";

        return ver_mtchr.group(1) + " 00:00:00 +00:00";
    }

    /**
     * @return engine version
     */
    public String get_engine_version()
    {
        String output[] = null;

        if (!is_installed())
        {
            return "";
        }

        output = _get_scanner_output();

        if (output == null)
        {
            return "";
        }

        Pattern ver_ptrn = null;
        Matcher ver_mtchr = null;
        String ver_str = null;

        // Requires exactly three digits after "engine" at the end of the first line, optionally
        // followed by dots; any other form returns "".
        ver_ptrn = Pattern.compile(".+engine\\s+(\\d{3})\\.*");
        ver_mtchr = ver_ptrn.matcher(output[0]);
        if (!ver_mtchr.matches()) return "";
        ver_str = ver_mtchr.group(1);
        if (ver_str == null) return "";
        return ver_str;
    }

    private String[] _get_scanner_output()
    {
        if (_scanner_path == null)
        {
            return null;
        }
        Process proc = null;

        try
        {
            // The binary is run with no arguments and only its standard output is read.
            proc = Runtime.getRuntime().exec(_scanner_path);
        }
        catch (IOException ie)
        {
            Logger.println("ProcessesException. Error while running " + _scanner_path, Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            proc = null;
        }
        catch (SecurityException se)
        {
            Logger.println("ProcessesException. Error while running " + _scanner_path, Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            proc = null;
        }

        if (proc == null) return null;

        InputStreamReader isreader = new InputStreamReader(proc.getInputStream());
        BufferedReader rdr = new BufferedReader(isreader);

        String line = null;
        String sv_output[] = new String[2];
        int sv_out_ptr = 0;

        try
        {
            while ((line = rdr.readLine()) != null)
            {
                // Only the line length is logged, not its text.
                Logger.println("Read scanner output: " + line.length(), Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
                // Lower-casing makes the "version" test and the callers' patterns independent of
                // the scanner's letter case.
                line = line.toLowerCase();
                if (line.indexOf("version") >= 0)
                {
                    sv_output[sv_out_ptr++] = line;
                }
                // Reading stops once two matching lines are held, so later output is never read.
                if (sv_out_ptr >= 2)
                {
                    break;
                }
            } // while

            // Fewer than two version lines gives null, so callers never index a missing entry.
            if (sv_out_ptr != 2)
            {
                return null;
            }
        }
        catch (IOException e)
        {
            // A read error also gives null; the finally block still destroys the process on this
            // path and on the early return above.
            sv_output = null;
            Logger.println("Error while read output of " + _scanner_path + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
        }
        finally
        {
            // the rest of the output is not needed, so the scanner is stopped if still running
            proc.destroy();
        }

        return sv_output;
    }
    private Processes _processes;
    /**
     * _scanner_path, _cfg_path and _avg_path are null when the constructor found the path missing
     * or could not check it.
     */
    private String _scanner_path;
    private String _cfg_path;
    private String _avg_path;
} // AVGWS
