/*
 * Reads values from an INI-style file of [section] headers and key = value lines. Each get_value
 * call rewinds the shared file, scans forward to the named section, and stops at the next header.
 * Because of the rewind, calls do not depend on one another's file position.
 */
package CheckPoint.ICS.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CfgFileParser {
	private final String LOG_MODULE_NAME="CfgFileParser";
	private RandomAccessFile _cfg_file;
	
	public CfgFileParser(RandomAccessFile cfg_file) {
		_cfg_file=cfg_file;
		_set_to_start_of_file();
	}
	
	private void _set_to_start_of_file() {
		try {
		      _cfg_file.seek(0);
		} catch (IOException  e)  {
			Logger.println("Error while seek cfg file."+e.getMessage(),Logger.LEVEL_ERROR,LOG_MODULE_NAME);
    	}
	}
	
	private boolean _find_start_of_section(String section_name) {
		String     line=null;
		Pattern    patt=null;
		
		// The greedy group can capture spaces before the closing bracket, which is why the caller
		// trims it.
		patt = Pattern.compile("\\s*\\[\\s*(.+)\\s*\\]\\s*");
		
		try {
			while ((line=_cfg_file.readLine()) != null) {
				Matcher m=patt.matcher(line);
				// The whole header text must be the section name: "net" does not match "[network]".
				if ((m.matches() == true) && (m.group(1).trim().equals(section_name)))
					return true;
			}
		} catch (Exception e) {
			Logger.println("Error while read cfg file."+e.getMessage(),Logger.LEVEL_ERROR,LOG_MODULE_NAME);
			return false;
		}
		return false;
	}
	
	private boolean _is_end_of_section(String line, String section_name) {
        Pattern patt=null;
		patt = Pattern.compile("\\s*\\[\\s*(.+)\\s*\\]\\s*");
		Matcher m=patt.matcher(line);
		
		// Any header line ends the section; the name passed in is not used.
		return (m.matches() == true) ? true:false;
	}
	
	public String get_value(String key,String section_name) {
		String     line=null; 
		Pattern    patt=null;
		Matcher    m=null;
		String     result=null;
		
		_set_to_start_of_file();
		// With a null section, the whole file is searched from its start and headers are not
		// treated as boundaries.
		if ((section_name != null) && (_find_start_of_section(section_name) == false))
			return null;
		
		// \Q and \E make regex characters in the key literal. For the line "  port = 8080 " and
		// key "port", group 1 is "8080 ": leading spaces are dropped but trailing ones are kept.
		patt = Pattern.compile("\\s*\\Q"+key+"\\E\\s*=\\s*(.*)");
		
		try {
			while ((line=_cfg_file.readLine()) != null) {
				if ((section_name != null) && (_is_end_of_section(line,section_name) == true))
					return null;
				
				m=patt.matcher(line);
                if (m.matches() == true) {
                	result=m.group(1);
                	if (result == null)
                		return "";
                	return result;
                }
			}
		} catch (IOException  e)  {
			Logger.println("Error while read cfg file."+e.getMessage(),Logger.LEVEL_ERROR,LOG_MODULE_NAME);
    	}
		
		return null;
	}
}
