/*
 * Detects a Linux antivirus product by a fixed binary path and two process names, and derives its
 * signature date and version from directory names. get_dat_string finds the Engine<yyyyMMdd>
 * directory with the numerically largest eight-digit suffix. The two public dat methods then
 * reformat that same string as a version or a timestamp.
 */
package CheckPoint.ICS.Linux.LTA.AV;

import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Utils.Logger;

import java.io.File;

public class Norton implements IValueProvider {
	private final String LOG_MODULE_NAME = "Norton";

	public Norton(Processes processes)
	{
		_processes = processes;
	}
	public boolean is_installed()
	{
		File f = new File("/usr/bin/navx");
		try {
			if (!f.exists()) {
				return false;
			}
		} catch (SecurityException e) {
			Logger.println("Error while check file /usr/bin/navx for exists! " + e.getMessage(), Logger.LEVEL_WARNING, LOG_MODULE_NAME);
			return false;
		}
		return true;
	}
	/**
	 * Either daemon process counts as running, but is_enabled below requires NortonAutoProtect
	 * specifically.
	 */
	public boolean is_running()
	{
		if(!is_installed())
			return false;
		
		if((_processes.find_proc_by_name("NortonAutoProtect").length > 0) ||
			(_processes.find_proc_by_name("SymDaemon").length > 0))
			return true;
		return false;
		
	}
	public boolean is_enabled()
	{
		if (!is_running())
		{
			return false;
		}
		return _processes.find_proc_by_name("NortonAutoProtect").length > 0;
	}
	public String get_engine_version()
	{
		return "";
	}
	public String get_dat_file_version()
	{
		if(!is_installed())
			return "";
		String strFileVersion =  get_dat_string();
		  /*
		   * convert from 20071004 to 1.07.10.04 */
		if (strFileVersion != "")
		{
			// For 20071004: dropping two characters gives 071004, a dot at index 4 gives 0710.04,
			// and one at index 2 gives 07.10.04, so the result is 1.07.10.04. Inserting at the
			// higher index first keeps the lower index valid.
			StringBuffer sb = new StringBuffer (strFileVersion.substring(2));
			sb.insert(4,".");
			sb.insert(2,".");
			strFileVersion = "1." + sb.toString();
		}
		return strFileVersion;
	}
	public String get_dat_file_date()
	{
		if(!is_installed())
			return "";
		String strFileDate =  get_dat_string();
		  /*
		   * convert from 20071004 to 2007-10-04 00:00:00 +00:00 */
		if (strFileDate != "")
		{
			// For 20071004: a dash at 6 gives 200710-04, then one at 4 gives 2007-10-04, with
			// midnight UTC appended.
			StringBuffer sb = new StringBuffer (strFileDate);
			sb.insert(6,"-");
			sb.insert(4,"-");
			strFileDate = sb.toString() + " 00:00:00 +00:00";
		}
		return strFileDate;
	}
	private String get_dat_string()
	{
		// Only directories whose names start with Engine and carry a suffix are considered;
		// suffixes are compared as integers, and the largest is kept.
		String strFileDate = ""; /* will yield latest version */
		File f = new File("/Library/Application Support/Symantec/AntiVirus");

		File[] fileList = f.listFiles();
		int i;
		if (fileList != null)		
		{
			for(i=0; i < fileList.length ;i++)
			{
				if (fileList[i].isDirectory() && fileList[i].getName().startsWith("Engine"))
				{
					String strDateName = fileList[i].getName();
					 if(strDateName.length() > "Engine".length() ) //if more than "Engine" only so get the date string
					 {
						 String strDateLocal =  strDateName.substring("Engine".length());
						 try
						 {
							 // A single non-numeric suffix aborts the whole search with an empty
							 // string, even if other directories hold valid dates.
							 if ((strFileDate == "") || ( Integer.valueOf(strFileDate) < Integer.valueOf(strDateLocal)))
							 {
								 strFileDate = strDateLocal;
							 }
						 } catch (NumberFormatException e) {
							 Logger.println("Error while get Integer value from dirname " + strDateName + "! " + e.getMessage(), Logger.LEVEL_WARNING, LOG_MODULE_NAME);
							 return "";
						 }
					 }
				}
			}
		}
		/* make sure we get an 8 digit value */
		if (strFileDate.length() != 8)
		{
			// Anything but eight characters is rejected, so callers get either an empty string or
			// a value the fixed insert positions fit.
			strFileDate = "";
		}
		return strFileDate;
	}
	private Processes _processes;
}
