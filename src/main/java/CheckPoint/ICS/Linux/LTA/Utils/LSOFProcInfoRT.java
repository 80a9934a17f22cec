/*
 * Answers the same PID-and-command lookup as the snapshot variant, but launches "lsof -p <pid>" on
 * every call, so the result reflects the process as it is now. Only lines whose fourth column is
 * "txt" are checked. The first such path whose last component contains cmd is returned, and no
 * state is kept between calls.
 */
package CheckPoint.ICS.Linux.LTA.Utils;

import CheckPoint.ICS.Utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LSOFProcInfoRT implements ILSOFProcessesInfo
{
	private static final String LOG_MODULE_NAME = "LSOFProcInfoRT";

	public String get_process_full_path_by_cmd ( int pid,
			                   					 String cmd )
	{
		String full_cmd = null,
			   regexp = null;

		Process proc = null;

		/*
		 *  run lsof: # lsof -p <pid>
		 */
		try
		{
			// The single command string is split on whitespace into "lsof", "-p" and the PID.
			proc = Runtime.getRuntime().exec( "lsof -p " + pid );
		}
		catch ( IOException e )
		{
            Logger.println("Can not run \"lsof\" tool", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return null;
		}

		InputStream       is  = proc.getInputStream();
		InputStreamReader isr = new InputStreamReader( is );
		BufferedReader    br  = new BufferedReader( isr );

		String str = null;
		try
		{
			str = br.readLine(); // first string is "Title"
            Logger.println("Header of lsof: " + str, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
			if ( str == null ) // lsof is not working
				return null;


			// Groups 1 to 5 are the first five columns (command, PID, user, FD, type), and group 6
			// is the path from the last whitespace-preceded '/'.
			Pattern pat =
				Pattern.compile(
						"\\s*([^\\s]+)\\s+(\\d+)\\s+([^\\s]+)\\s+([^\\s]+)\\s+([^\\s]+)\\s+.+\\s+(/[^\\s]+.*)");
			while ( (str = br.readLine()) != null )
			{
                Logger.println("New string from lsof: " + str, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);

				Matcher pat_res = pat.matcher( str );

				/*
				 *  * not reg. file
				 *  cwd     DIR   65,65     2048     2 /
				 *  txt     REG   65,65    98292 69713 /usr/local/bin/lsof
				 */
				if ( !pat_res.matches() ) continue;

				String s = pat_res.group( 4 );
                Logger.println("content type: " + s, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);

				// Only the program image line counts; cwd, mem and other descriptors are skipped.
				if ( s.compareTo( "txt" ) != 0 ) continue;

				full_cmd = pat_res.group( 6 );
				regexp =
					".*\\Q" + cmd + "\\E[^/]*";

				Pattern pat_cmd = Pattern.compile( regexp );
				Matcher pat_cmd_res = pat_cmd.matcher( full_cmd );

				// Applies the same last-component rule as the snapshot lookup. A non-matching txt
				// line resets full_cmd, so null is returned if no later line matches.
				if ( !pat_cmd_res.matches() )
				{
					full_cmd = null;
					continue;
				}

                Logger.println("set path: " + full_cmd, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
				break;
			} 
		}
		catch ( IOException e )
		{
            Logger.println("Can not read output of \"lsof\" tool", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return null;
		}
		finally
		{
			// the rest of the output is not needed, so lsof is stopped if still running
			proc.destroy();
		}

		return full_cmd;
	}
}
