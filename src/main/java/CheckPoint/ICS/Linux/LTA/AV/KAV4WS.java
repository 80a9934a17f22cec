/*
 * Detects a Linux antivirus product and reports whether it is installed, running and enabled, plus
 * the date and version of its signature databases. The constructor looks for a config file once:
 * first under the subdirectories of /etc/kav, then at two fixed paths under /etc/opt/kaspersky. It
 * keeps that file open for the checks on older product layouts. The newer layout is probed through
 * fixed paths and a process name, and each query tries it first before falling back. The date
 * methods also fill _dat_version as a side effect, so the version getter depends on a date call
 * running first.
 */
package CheckPoint.ICS.Linux.LTA.AV;

import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Utils.CfgFileParser;
import CheckPoint.ICS.Utils.Logger;
import CheckPoint.ICS.Utils.PathHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KAV4WS implements IValueProvider {
	private final String LOG_MODULE_NAME = "KAV4WS";
	/**
	 * The config lookup happens only here, so a config file that appears later is not seen by this
	 * instance; a kav4unix.conf under /etc/kav wins over the kav4fs/kav4ws files when both exist.
	 */
	public KAV4WS(Processes processes){
		_processes = processes;
		_cfg_file = _find_cfg_file();
		if (_cfg_file == null)
			_cfg_file = find_cfg_file_v57();
	}
	/**
	 * Installed means either the newer control binary exists or a config file was found at
	 * construction.
	 */
	public boolean is_installed()
	{
		if(!is_installed_KES8())
			return is_installed_prev_versions();
		return true;
	}
	public boolean is_installed_prev_versions()
	{
		// if a config file was found then installed
		return ( _cfg_file != null); 
	}

	public boolean is_installed_KES8()
	{
		File f = new File("/opt/kaspersky/kes4lwks/bin/kes4lwks-control");
		try {
			return f.exists();
		} catch (SecurityException e) {
			Logger.println("Error while check file /opt/kaspersky/kes4lwks/bin/kes4lwks-control for exists! " + e.getMessage(), Logger.LEVEL_WARNING, LOG_MODULE_NAME);
			return false;
		}
	}
	public boolean is_running() 
	{
		if(!is_installed())
			return false;
		
		// Guards the process queries below; with no process list every running check reports false
		// instead of querying.
		if (_processes == null)
			return false;
		
		if(!is_running_KES8())
			return is_running_prev_versions();
		return true;
	}
	public boolean is_running_prev_versions() 
	{
		// A matching monitor process alone is not enough: the config must also name a PidFile
		// (section monitor.path) that exists on disk, so a process without its pid file still
		// yields false.
		if ((_processes.find_proc_by_name("kavmonitor").length == 0) && 
			(_processes.find_proc_by_name("/opt/kaspersky/kav4fs/sbin/kav4fs-kavmonitor").length == 0) &&
			(_processes.find_proc_by_name("/opt/kaspersky/kav4ws/sbin/kav4ws-kavmonitor").length == 0))
			return false;
		
		if (_cfg_file == null)
		{
			return false;
		}
		CfgFileParser parser = new CfgFileParser(_cfg_file); 
		String strPidFilePath = parser.get_value("PidFile", "monitor.path");
		if (strPidFilePath == null || strPidFilePath.length() == 0)
		{
			Logger.println("Can not find PidFile path in cfg", Logger.LEVEL_WARNING, LOG_MODULE_NAME);
			return false;
		}
		File f = new File(strPidFilePath);
		try {
			 return f.exists();
		} catch (SecurityException e) {
			Logger.println("Error while check that file " + strPidFilePath + " exists", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return false;
		}
	}

	public boolean is_running_KES8() 
	{
		if ((_processes.find_proc_by_name("kes4lwks-superv").length > 0))
			return true;
		
		return false;
		
	}
	/**
	 * Enabled means running and having a kernel module whose /proc/modules line contains kavmon or
	 * kav4fs_oas; the first such line returns true.
	 */
	public boolean is_enabled()
	{
		if (!is_running())
		{
			return false;
		}
		BufferedReader br = null;
		FileReader fr;
		try {
			fr = new FileReader("/proc/modules");
		} catch (FileNotFoundException e) {
			Logger.println("Error while create FileReader for /proc/modules", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return false;
		} catch (SecurityException e) {
			Logger.println("Error while create FileReader for /proc/modules", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return false;
		}
		if (fr != null)
		{
	        br = new BufferedReader(fr);
		}
		else
		{
			return false;
		}
		String line = null;
		// Try-with-resources closes the underlying FileReader on every exit, including the early
		// return on a match, which also covers the BufferedReader wrapping it.
		try (fr) {
			while ((line = br.readLine()) != null) 
			{
				if ((line.indexOf("kavmon") >= 0) ||
					(line.indexOf("kav4fs_oas") >= 0) )
					return true;
			}
		} catch (IOException e) {
			Logger.println("Can not read /proc/modules", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return false;
		}
		return false;
	}
	public String get_engine_version()
	{
		return "";
	}
	/**
	 * Uses the first entry named mod-kdb-* in listFiles order from the update bases directory,
	 * reads its UpdateDate= line, and returns an empty string on any failure so that
	 * get_dat_file_date falls back to the older layout.
	 */
	public String get_dat_file_date_KES8()
	{
		File f = new File("/var/opt/kaspersky/kes4lwks/update/avbases");
		try {
			if(!f.exists())
			{
				Logger.println("Couldn't find dir: /var/opt/kaspersky/kes4lwks/update/avbases");
				return "";
			}
			File[] fileList = f.listFiles();
			String strBasesDB = null;
			int i = 0;
			if (fileList != null)		
			{
				for(i=0; i < fileList.length ;i++)
				{
					if(fileList[i].getName().startsWith("mod-kdb-"))
					{
						strBasesDB =  fileList[i].getName();
						break;
					}
				}
			}
			if (strBasesDB == null || strBasesDB.length() <= 0) {
				return "";
			}
			
			// now open strBasesDB file
			BufferedReader br = null;
			FileReader fr;
			try {
				fr = new FileReader(f + "/" + strBasesDB);
			} catch (FileNotFoundException e) {
				Logger.println("Error while create FileReader for " + strBasesDB + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
				return "";
			} catch (SecurityException e) {
				Logger.println("Error while create FileReader for " + strBasesDB + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
				return "";
			}
			if (fr != null )
			{
				br = new BufferedReader(fr);
			}
			else
			{
				Logger.println("reader is empty", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
				return "";
			}
			String strDate = "";
			String line = null;
			while ((line = br.readLine()) != null) 
			{
				if(line.indexOf("UpdateDate=") != -1) // need to parse date from this line
				{
					// Offsets count from the start of the line, not from where the key was found:
					// the value runs from index 13 (key length 11 plus 2) to one character before
					// the end. A later matching line overwrites an earlier one.
					strDate = line.substring(2+"UpdateDate=".length(),line.length()-1);
				}	
			}
			br.close();
			if (strDate.length() <= 0)
				return strDate;				
			// The input is day, month, year, then hour (kk, 1-24) and minute, so "15032020 1430"
			// parses to 15 Mar 2020 14:30 and is written out as 2020-03-15 11:30:00 +00:00 after
			// the shift below.
			DateFormat fmtInput =  new SimpleDateFormat("ddMMyyyy kkmm", Locale.ENGLISH);
			DateFormat fmtOutput =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			try {
				Date date = fmtInput.parse(strDate);
				// calInput takes the time before the three-hour shift, so the version keeps the
				// unshifted day: 01:00 on 15 Mar gives a date string of 14 Mar 22:00 but a version
				// ending .03.15.
				Calendar calInput = new GregorianCalendar();
				calInput.setTime(date);
				// shift the time back by three hours
				date.setTime(date.getTime()-10800000);
				strDate = fmtOutput.format(date);
				strDate = strDate + " +00:00";

				// set the dat version
				NumberFormat nf =  NumberFormat.getInstance();
		        nf.setGroupingUsed(false);
		        nf.setParseIntegerOnly(true);
		        nf.setMinimumIntegerDigits(2);
		        nf.setMaximumIntegerDigits(2);
		        // Two-digit formatting keeps only the low-order digits: the year 2020 becomes
		        // 1920, shown as "20", so the result is 2.20.03.15.
		        _dat_version = "2." + nf.format(calInput.get(Calendar.YEAR)-100) + "." 
		        				+ nf.format(calInput.get(Calendar.MONTH)+1) + "." 
		        				+ nf.format(calInput.get(Calendar.DAY_OF_MONTH));
			} catch (ParseException pe) {
				Logger.println("Error while parsing date string", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
				return "";
			}
			return strDate;
		} catch (IOException e) {
			Logger.println("Error while read /var/opt/kaspersky/kes4lwks/update", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return "";
		} catch (SecurityException e) {
			Logger.println("Error while check file /usr/bin/sweep for exists! " + e.getMessage(), Logger.LEVEL_WARNING, LOG_MODULE_NAME);
			return "";
		}
	}
	
	/**
	 * Set only as a side effect of the date methods, and only on a successful parse;
	 * get_dat_file_date_prev resets it to null first, so it stays null when both layouts fail.
	 */
	private String _dat_version;
	/**
	 * The date result is discarded; the call is made only to refresh _dat_version.
	 */
	public String get_dat_file_version()
	{
		get_dat_file_date();
		return _dat_version;
	}
	// returns null on error
	public Calendar _get_date_from_file(String strFilePath)
	{		
		// now open the bases file
		BufferedReader br = null;
		// Skips the first line, then takes the first non-empty line among the next ten (null if
		// none) and parses a timestamp such as "... 21 Dec 2008 15:55:19" from it; any read or
		// match failure yields null.
		FileReader fr;
		try {
			fr = new FileReader(strFilePath);
		} catch (FileNotFoundException e) {
			Logger.println("Error while create FileReader for " + strFilePath + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return null;
		} catch (SecurityException e) {
			Logger.println("Error while create FileReader for " + strFilePath + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return null;
		}
		if (fr == null )
		{
			return null;
		}		
		br = new BufferedReader(fr);
		String line = null;
		try (fr) {
			line = br.readLine(); // skip first line
			if (line == null)
				return null;
			// look for the first non-empty line within the next 10 lines
			for (int i = 0; i < 10; i++)
			{
				line = br.readLine();
				if (line == null)
					return null;
				if (line.length() > 0)
					break;
			}
		} catch (IOException e) {
			Logger.println("Error while read " + strFilePath, Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return null;
		}
		
		// The greedy ".+" still leaves exactly two digits for the day, because the whole line must
		// match.
		Matcher matcher = Pattern.compile(".+(\\d{2})\\s+(\\w+)\\s+(\\d{4})\\s+(\\d{2}):(\\d{2}):(\\d{2}).*").matcher(line);
		if (!matcher.matches())
			return null;
		//groups are: 1-21 2-Dec 3-2008 4-15 5-55 6-19
		int year = Integer.parseInt(matcher.group(3)) - 1900; // year - 1900, i.e. 2008 - 1900 = 108
		int date = Integer.parseInt(matcher.group(1));
		int hour = Integer.parseInt(matcher.group(4));
		int minute = Integer.parseInt(matcher.group(5));
		int second = Integer.parseInt(matcher.group(6));				
		Integer iMonth = null;
		// Month names must match these three-letter English forms exactly, including case;
		// anything else logs a warning and returns null.
		Map months = new HashMap(); 
		months.put("Jan", new Integer(0)); // 0=JAN ... 11=DEC
		months.put("Feb", new Integer(1));
		months.put("Mar", new Integer(2));
		months.put("Apr", new Integer(3));
		months.put("May", new Integer(4));
		months.put("Jun", new Integer(5));
		months.put("Jul", new Integer(6));
		months.put("Aug", new Integer(7));
		months.put("Sep", new Integer(8));
		months.put("Oct", new Integer(9));
		months.put("Nov", new Integer(10));
		months.put("Dec", new Integer(11));		
		iMonth = (Integer)months.get(matcher.group(2));
		if (iMonth != null)
		{
			Calendar calInput = new GregorianCalendar();
			calInput.set(year, iMonth.intValue(), date, hour, minute, second);
			// With the shift, 21 Dec 2008 15:55:19 becomes 12:55:19 on the same day; an hour below
			// 3 rolls back into the previous day.
			calInput.add(Calendar.HOUR_OF_DAY, -3); // shift the time back by three hours
			return calInput;
		}
		else
		{
			Logger.println("Wrong date format:" + line, Logger.LEVEL_WARNING, LOG_MODULE_NAME);
		}
		return null;
	}
	
	/**
	 * An empty result from the newer layout triggers the older one, which may return null rather
	 * than an empty string.
	 */
	public String get_dat_file_date()
	{
		String strDate = get_dat_file_date_KES8();
		if ((strDate.length() == 0))
			return get_dat_file_date_prev();
		
		return strDate;
		
	}
	/**
	 * avp.set in the configured bases directory lists base file names. Every line containing "avc"
	 * is opened as a file relative to that directory, and the latest parsed timestamp wins.
	 */
	public String get_dat_file_date_prev()
	{
		_dat_version = null;
		
		if (_cfg_file == null)
			return null;
		
		CfgFileParser parser = new CfgFileParser(_cfg_file); 
				
		// If BasesPath (section path) is missing, the result goes straight into build_path, and
		// the behaviour then depends on that helper.
		String strBasesPath = parser.get_value("BasesPath", "path");
		String strAvpSetPath = PathHandler.build_path(strBasesPath, "avp.set");
		BufferedReader br = null;
		FileReader fr;
		try {
			fr = new FileReader(strAvpSetPath);
		} catch (FileNotFoundException e) {
			Logger.println("Error while create FileReader for " + strAvpSetPath + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return null;
		} catch (SecurityException e) {
			Logger.println("Error while create FileReader for " + strAvpSetPath + " file", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return null;
		}
		if (fr == null )
		{
			return null;
		}		
		br = new BufferedReader(fr);
		String line = null;
		try (fr) {
			Calendar calLatest = null;
			while ((line = br.readLine()) != null)
			{
				if (line.indexOf("avc") < 0) // looking only for lines with "avc"
					continue;
				
				Calendar calCurrent = _get_date_from_file(PathHandler.build_path(strBasesPath, line));
				// Unreadable or unparsable base files are skipped, not fatal.
				if (calCurrent == null)
					continue;
				
				if (calLatest == null)
				{
					calLatest = calCurrent;
					continue;
				}					
				if (calCurrent.after(calLatest))
				{
					calLatest = calCurrent;
				}					
			}
			// No usable base file gives an empty string, while a missing config or a read error on
			// avp.set gives null.
			if (calLatest == null)
				return "";
			
			NumberFormat nf =  NumberFormat.getInstance();
	        nf.setGroupingUsed(false);
	        nf.setParseIntegerOnly(true);
	        nf.setMinimumIntegerDigits(2);
	        nf.setMaximumIntegerDigits(2);
	        NumberFormat nf4 =  NumberFormat.getInstance();
	        nf4.setGroupingUsed(false);
	        nf4.setParseIntegerOnly(true);
	        nf4.setMinimumIntegerDigits(4);
	        nf4.setMaximumIntegerDigits(4);
	        // For the 21 Dec 2008 example, year 108 minus 100 prints 08, giving 2.08.12.21.
	        _dat_version = "2." + nf.format(calLatest.get(Calendar.YEAR)-100) + "." 
			        				+ nf.format(calLatest.get(Calendar.MONTH)+1) + "." 
			        				+ nf.format(calLatest.get(Calendar.DAY_OF_MONTH));
			

	        // nf4 forces four year digits, so the example returns 2008-12-21 12:55:19 +00:00.
	        return nf4.format(calLatest.get(Calendar.YEAR)+1900) + "-"
			        				+ nf.format(calLatest.get(Calendar.MONTH)+1) + "-" 
			        				+ nf.format(calLatest.get(Calendar.DAY_OF_MONTH))
			        				+ " " + nf.format(calLatest.get(Calendar.HOUR_OF_DAY)) + ":"
			        				+ nf.format(calLatest.get(Calendar.MINUTE)) + ":"
			        				+ nf.format(calLatest.get(Calendar.SECOND)) 
			        				+ " +00:00";
		} catch (IOException e) {
			Logger.println("Error while read " + strAvpSetPath, Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return null;
		}				
	}
	private RandomAccessFile _cfg_file;
	private Processes _processes;
	
	/**
	 * Returns the first kav4unix/kav4unix.conf found under a subdirectory of /etc/kav, in
	 * listFiles order, opened read-only. Entries that are not directories, or that throw on the
	 * check, are skipped.
	 */
	private RandomAccessFile _find_cfg_file()
	{
		File etc_kav_dir = new File("/etc/kav"); //default location
		File [] file_list = null;

		try {
			file_list = etc_kav_dir.listFiles();
		} catch (SecurityException e) {
			Logger.println("Cannot get list of files from /etc/kav. error: " + e.getMessage(), 
					Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
			return null;
		}
		if (file_list == null)
		{
			Logger.println("Can not get list of file from /etc/kav", Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
			return null;
		}
		for (int i = 0; i < file_list.length; i++)
		{		
			try {
				if (!file_list[i].isDirectory())
				{
					continue;
				}
			}catch(SecurityException e){
				continue;
			}
			
			File cfg_file = new File(file_list[i], "kav4unix/kav4unix.conf");
			try {
				if (!cfg_file.isFile())
				{
					continue;
				}
				// A file that exists but fails to open ends the whole search with null instead of
				// trying the next subdirectory.
				return new RandomAccessFile(cfg_file, "r");
			} catch (FileNotFoundException e) {
				Logger.println("Can not read kav4unix.conf file. " + e.getMessage(), Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
				return null;
			} catch (SecurityException e) {
				Logger.println("Can not read kav4unix.conf file. " + e.getMessage(), Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
				return null;
			}			
		}
		{
			// Reached only when no subdirectory holds the file.
			Logger.println("Can not find kav4unix.conf file", Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
			return null;
		}		
	}
	
	/**
	 * kav4fs.conf is checked before kav4ws.conf. An open failure on the first returns null without
	 * trying the second, and a path that is not a regular file just moves on.
	 */
	private RandomAccessFile find_cfg_file_v57() 
	{
		File cfgFile = new File("/etc/opt/kaspersky/kav4fs.conf"); //default location
		try {
			if (cfgFile.isFile())
			{
				return new RandomAccessFile(cfgFile, "r");
			}				
		} catch (FileNotFoundException e) {
			Logger.println("Can not read kav4fs.conf file. " + e.getMessage(), Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
			return null;
		} catch (SecurityException e) {
			Logger.println("Can not read kav4fs.conf file. " + e.getMessage(), Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
			return null;
		}
		
		cfgFile = new File("/etc/opt/kaspersky/kav4ws.conf"); //default location
		try {
			if (cfgFile.isFile())
			{
				return new RandomAccessFile(cfgFile, "r");
			}				
		} catch (FileNotFoundException e) {
			Logger.println("Can not read kav4ws.conf file. " + e.getMessage(), Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
			return null;
		} catch (SecurityException e) {
			Logger.println("Can not read kav4ws.conf file. " + e.getMessage(), Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
			return null;
		}

		{
			// Reached when neither path is a regular file.
			Logger.println("Can not find kav4fs.conf or kav4ws.conf files", Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
			return null;
		}
	}
}
