/*
 * Reports the state of one scanner install from a fixed binary path, the output of its version
 * command and a definitions file in the user's home. is_running and is_enabled both delegate to
 * is_installed, so all three give the same file-existence answer. Every other method returns early
 * when that check fails. The two version methods each run "/usr/bin/avast -V" with a 5000 ms limit
 * and scan its lines for markers, while get_dat_file_date reformats the first date found at the
 * head of the definitions file.
 */
package CheckPoint.ICS.Linux.LTA.AV;

import CheckPoint.ICS.Linux.LTA.Utils.ProcessStarter;
import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Utils.Logger;
import CheckPoint.ICS.Utils.PathHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * IValueProvider implementation for avast! Third party AV from Avast Software a.s.
 */
public class AVAST4 implements IValueProvider
{

    private final String LOG_MODULE_NAME = "AVAST4";

    /**
     * @param processes_param System Processes wrapper object
     */
    public AVAST4(Processes processes_param)
    {
        this._processes = processes_param;
    } // AVAST4

    public boolean is_installed()
    {
        // Installation is judged solely by whether this binary exists; no process or version check
        // is made.
        File test_avast = new File("/usr/lib/avast4workstation/bin/avast");

        try
        {
            if (test_avast.exists())
            {
                return true;
            }
            return false;
        }
        catch (SecurityException se)
        {
            Logger.println("Error while check file /usr/lib/avast4workstation/bin/avast for exists! " + se.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return false;
        }
    }

    public boolean is_running()
    {
        // No process lookup is done, so running here means only that the binary is present.
        return is_installed();
    }

    public boolean is_enabled()
    {
        return is_installed();
    }

    public String get_dat_file_version()
    {
        if (!is_installed())
        {
            return "";
        }

        BufferedReader output = ProcessStarter.start_process("/usr/bin/avast -V", 5000L);
        // A null reader means no output could be obtained, and the method gives the empty string
        // as the interface asks for a missing version.
        if (output == null)
        {
            return "";
        }

        String line = null;
        String start_marker = "VPS:";
        String end_marker = "(date";
        int left = 0, right = 0;

        // Reads line by line until one contains both "VPS:" and "(date"; if the output ends first,
        // line is null and the method returns "".
        do
        {
            try
            {
                line = output.readLine();
            }
            catch (IOException e)
            {
                Logger.println("Can not readLine() from proc.getInputStream() " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
                line = null;
                break;
            }

            if (line == null)
            {
                break;
            }
            left = line.indexOf(start_marker);
            right = line.indexOf(end_marker);
        } while ((left == -1) || (right == -1));

        String ver = null;
        if (line != null)
        {
            // Takes the text between the end of "VPS:" and the character before "(date", e.g.
            // "VPS: 1234-5 (date" gives " 1234-5", which the return turns into "1234.5".
            ver = line.substring(left + start_marker.length(), right - 1);
        }

        if (ver == null)
        {
            return "";
        }

        return ver.trim().replace('-', '.');
    }

    public String get_dat_file_date()
    {
        if (!is_installed())
        {
            return "";
        }

        // The definitions file is located under the home of the user running this JVM, so the
        // result depends on that account; an unknown home gives null rather than "".
        String user_home = System.getProperty("user.home");

        if ((user_home == null) || (user_home.length() == 0))
        {
            return null;
        }

        String test_file = PathHandler.build_path(user_home, ".avast/400.vps");

        FileReader test_reader = null;

        try
        {
            test_reader = new FileReader(test_file);
        }
        catch (FileNotFoundException fnf)
        {
            Logger.println("Error while create FileReader for " + test_file + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return null;
        }
        catch (SecurityException secur)
        {
            Logger.println("Error while create FileReader for " + test_file + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return null;
        }

        if (test_reader == null)
        {
            return null;
        }

        BufferedReader br = new BufferedReader(test_reader);

        try (br)
        {
            char buf[] = new char[512];
            // Only the first 512 characters are read in one call, so a date beyond them, or beyond
            // what a single read returns, is not found.
            int count = br.read(buf, 0, 512);
            if (count > 0)
            {
                // Stopping at count - 10 keeps the highest index tested, i + 9, within the
                // characters actually read.
                for (int i = 0; i < count - 10; i++)
                {
                    // Accepts a dd?mm?yyyy layout: digits are required at offsets 0-1, 3-4 and
                    // 6-9, while the separators at offsets 2 and 5 may be any character.
                    if (!((Character.isDigit(buf[i])) && (Character.isDigit(buf[i + 1])) && (Character.isDigit(buf[i + 3])) && (Character.isDigit(buf[i + 4])) && (Character.isDigit(buf[i + 6])) && (Character.isDigit(buf[i + 7])) && (Character.isDigit(buf[i + 8])) && (Character.isDigit(buf[i + 9]))))
                    {
                        continue;
                    }
                    String day = new String(buf, i, 2);
                    String month = new String(buf, i + 3, 2);
                    String year = new String(buf, i + 6, 4);
                    // The first match wins and is rebuilt as year-month-day at midnight with a
                    // +00:00 offset, e.g. "dd.mm.yyyy" becomes "yyyy-mm-dd 00:00:00 +00:00".
                    return year + "-" + month + "-" + day + " 00:00:00 +00:00";
                } // for
            } // if count > 0
            return null;
        }
        catch (IOException ex)
        {
            Logger.println("Error while read " + test_file + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
            return null;
        }
    }

    public String get_engine_version()
    {
        if (!is_installed())
        {
            return "";
        }

        // Runs the same command as get_dat_file_version again rather than sharing its output.
        BufferedReader output = ProcessStarter.start_process("/usr/bin/avast -V", 5000L);
        if (output == null)
        {
            return "";
        }

        final String start_marker = "avast v";

        String line = null;
        int left = 0, right = 0;
        do
        {
            try
            {
                line = output.readLine();
            }
            catch (IOException e)
            {
                Logger.println("Can not readLine() from proc.getInputStream() " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);

                line = null;
                break;
            }

            if (line == null)
            {
                break;
            }
            left = line.indexOf(start_marker);
            // right is always the line length, so the loop ends at the first line containing
            // "avast v" and the version is the rest of that line, untrimmed.
            right = line.length();

        } while ((left == -1) || (right == -1));

        String ver = null;

        if (line != null)
        {
            ver = line.substring(left + start_marker.length(), right);
        }

        if (ver == null)
        {
            return "";
        }

        return ver;

    }

    private Processes _processes;
} // AVAST4
