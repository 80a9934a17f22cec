/*
 * Wraps one property-list file for reading. convert runs the plutil tool to write a copy in a
 * chosen format to a fresh temporary file. find_pattern_after_key scans that copy line by line for
 * a key and tests the next non-blank line against a regular expression. The temporary file is the
 * state the two share, so convert must succeed before any two-argument lookup; the three-argument
 * form can convert to xml1 first. Each convert picks a new temporary file and later lookups read
 * only the latest one, with failures logged and reported as null or false.
 */
package CheckPoint.ICS.Linux.LTA.Utils;

import CheckPoint.ICS.Utils.Logger;
import CheckPoint.ICS.Utils.PathHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacPLUTIL
{
    private static final String LOG_MODULE_NAME = "MacPLUTIL";

    /**
     * Converted copy named by the latest convert call; null until convert has chosen a temporary
     * name.
     */
    private File _ftmp_plist = null;
    /**
     * Source file; it is handed to plutil and never opened here.
     */
    private String _plist_file_path;

    public MacPLUTIL ( String plist_file_path )
    {
        _plist_file_path = plist_file_path;
    }

    public String get_converted_file_path()
    {
        if ( _ftmp_plist != null )
            return _ftmp_plist.getPath();
        else
            return null;
    }

    public Matcher find_pattern_after_key ( String key,
                                            String regexp,
                                            boolean is_convert)
    {
        // Short-circuit: with is_convert false no conversion runs, and the copy from an earlier
        // convert is searched.
        if ( is_convert && !convert( "xml1" ) )
            return null;

        return find_pattern_after_key( key, regexp );
    }

    /**
     * Returns the Matcher so the caller can read the regexp's groups. Only the first line
     * containing key as a substring is considered. For a converted plist with
     * <key>CFBundleVersion</key> followed by <string>1.2</string>, key "CFBundleVersion" and
     * regexp \s*<string>(.*)</string> give a matcher whose group 1 is "1.2". A different next line
     * returns null rather than searching further.
     */
    public Matcher find_pattern_after_key ( String key,
							                String regexp )
    {
        if ( _ftmp_plist == null )
        {
			Logger.println( "Error trying to use unconverted file " +
							_plist_file_path +
							" with key=" + key + " and regexp=" + regexp,
							Logger.LEVEL_ERROR, LOG_MODULE_NAME );
			return null;
        }

        Matcher res = null;

        BufferedReader reader;
        String file_path = _ftmp_plist.getPath();

        try
        {
            reader = new BufferedReader( new FileReader(file_path) );
        }
        catch ( FileNotFoundException e )
        {
            Logger.println( "Error while create FileReader for " + file_path +
							" file " + e.getMessage(),
							Logger.LEVEL_ERROR, LOG_MODULE_NAME );
            return null;
        }
        catch ( SecurityException e )
        {
            Logger.println( "Error while create FileReader for " + file_path +
							" file " + e.getMessage(),
							Logger.LEVEL_ERROR, LOG_MODULE_NAME );
            return null;
        }

        if ( reader == null )
            return null;

        String str = null;

        // The reader is closed on each return inside this block as well as on IOException.
        try (reader)
        {
            while ( (str = reader.readLine()) != null )
            {
                if ( str.indexOf( key ) != -1 )
                {
                    // Lines after the key come from the same reader, so the value is only ever
                    // sought right after the key; blank lines in between are skipped.
                    while ( (str = reader.readLine()) != null )
                    {
                        if ( str.trim().length() == 0 )
                            continue;

                        Pattern pat = Pattern.compile( regexp );
                        res = pat.matcher( str );
                        if ( res.matches() )
                        {
                            return res;
                        }
                        else
                        {
                            Logger.println( "\"" + key +
											"\" is not followed by regexp=" +
											regexp + " but is " + str,
											Logger.LEVEL_ERROR,
											LOG_MODULE_NAME );
                            return null;
                        }
                    }
                }
            }

            // Also reached when the key sits on the file's last non-blank line, since the inner
            // loop then ends at end of file and the outer read also returns null.
            Logger.println( "Can not find \"" + key + "\" key in " + file_path +
							" file",
						    Logger.LEVEL_ERROR,
						    LOG_MODULE_NAME );

            return null;
        }
        catch ( IOException e )
        {
            Logger.println( "Error while read " + file_path + " file " +
	            			e.getMessage(),
    				        Logger.LEVEL_ERROR,
    				        LOG_MODULE_NAME );
            return null;
        }
    }

    /**
     * format goes straight to plutil's -convert option, e.g. "xml1" as used by
     * find_pattern_after_key.
     */
    public boolean convert ( String format )
    {
        Process plutil_proc = null;
        String plist_converted_file_path = null;

        String tmp_dir = null;
        try
        {
            // The temporary directory comes from java.io.tmpdir, with /tmp used when reading that
            // property is denied.
            tmp_dir = System.getProperty("java.io.tmpdir");
        }
        catch ( SecurityException e )
        {
            tmp_dir = "/tmp";
        }

        plist_converted_file_path =
            PathHandler.get_temp_file_name(tmp_dir, "ics");

        if ( plist_converted_file_path == null )
        {
            Logger.println( "Can not generate temp file",
                            Logger.LEVEL_ERROR,
                            LOG_MODULE_NAME );
            return false;
        }

        // The new path replaces any earlier one before plutil runs, so get_converted_file_path
        // reports it even if the steps below fail.
        _ftmp_plist = new File( plist_converted_file_path );

        try
        {
            // The copy is removed when the JVM exits; a denial is logged and conversion still goes
            // ahead.
            _ftmp_plist.deleteOnExit();
        }
        catch ( SecurityException e )
        {
            Logger.println( "Can not call deleteOnExit for file \"" +
							plist_converted_file_path + "\"" +
							e.getMessage(),
							Logger.LEVEL_ERROR,
							LOG_MODULE_NAME );
        }

        try
        {
            // Each path is passed as one argument, spaces and all; cmd is only logged.
            String cmd = "plutil -convert " + format + " " + _plist_file_path +
					     " -o " + plist_converted_file_path;
            plutil_proc =
                Runtime.getRuntime().exec(new String[] {"plutil", "-convert", format, _plist_file_path,
                                                        "-o", plist_converted_file_path});

            // Waiting for plutil to end lets the lookup read a finished file. Here true means
            // plutil ran to its end.
            plutil_proc.waitFor();
            plutil_proc.destroy(); // plutil has ended, so this only closes its pipes
            Logger.println( "Start cmd=" + cmd, Logger.LEVEL_DEBUG, LOG_MODULE_NAME );
        }
        catch ( IOException e )
        {
            Logger.println( "plutil error. " + e.getMessage(),
				            Logger.LEVEL_ERROR,
						    LOG_MODULE_NAME );
            return false;
        }
        catch ( InterruptedException e )
        {
            Logger.println( "Process \"plutil\" cause an InterruptedException",
                            Logger.LEVEL_ERROR,
                            LOG_MODULE_NAME );
            return false;
        }
        catch ( SecurityException e )
        {
            Logger.println( "plutil error. " + e.getMessage(),
				            Logger.LEVEL_ERROR,
						    LOG_MODULE_NAME );
            return false;
        }

        return true;
    }
}
