/*
 * Builds a snapshot list of running processes by running ps and turning each output line after the
 * header into a ProcessInfo, then lets callers look processes up by name. The type chosen at
 * construction decides whether ps also reports CPU time, and that type is passed on to every
 * entry. One LSOFProcInfo is created per snapshot and shared by all entries.
 */
package CheckPoint.ICS.Linux.LTA.Utils;

import CheckPoint.ICS.Errors.InternalException;
import CheckPoint.ICS.Utils.Logger;
import CheckPoint.ICS.Utils.PathHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public  class Processes  extends Vector {
  private static final String LOG_MODULE_NAME="Processes";
  private ProcessInfoType     _type;
   
  public Processes(ProcessInfoType type) throws InternalException {
	  Process  proc=null;
	  _type=type;
	  
      InputStream in_str=null;
      InputStreamReader read_str=null;
      BufferedReader reader=null;
       	  
      try {
    	  if (_type == ProcessInfoType.STANDARD)
    	      proc = Runtime.getRuntime().exec("ps -axco pid,command");
    	  else if (_type == ProcessInfoType.LONG)
    		  proc = Runtime.getRuntime().exec("ps -axco pid,time,command");
       	  } catch (IOException e) {
          throw new InternalException("ProcessesException. Error while running \"ps\" tool");
       	  } catch (java.lang.NullPointerException e) {
       		throw new InternalException("ProcessesException. Error while running \"ps\" tool");
       	  }

           in_str = proc.getInputStream();
      read_str = new InputStreamReader(in_str);
      reader = new BufferedReader(read_str);

      try {
    	  String ps_str=null;
     	  // Discards the first line, which is the ps column header.
     	  reader.readLine();
    	  LSOFProcInfo lsof=new LSOFProcInfo();
    	  
    	  while ((ps_str = reader.readLine()) != null) {
    		Logger.println("New string from ps: " + ps_str, Logger.LEVEL_DEBUG, LOG_MODULE_NAME);
    	    add(new ProcessInfo(ps_str,lsof,type));
    	  }
		  
		  } catch (IOException e) {
			throw new InternalException("ProcessesException. Error while readding output of \"ps\" tool");
		  } finally {
			// Runs both on success and on a read failure, so the ps process is destroyed either
			// way.
			proc.destroy();
		  }
  }
    
  public ProcessInfo[] find_proc_by_name(String name) {
 	  ProcessInfo info;
	  Vector     selected=new Vector();
	  boolean    is_short=false;
	  
	  // A name with no directory part is compared against short names, and any other name against
	  // full paths. For example, "sshd" gives null here and matches short names, while
	  // "/usr/sbin/sshd" gives "/usr/sbin/" and matches full paths.
	  if (PathHandler.get_path_from_full_path(name) == null)
		  is_short=true;
	  
	  for (int i=0;i < this.size();i++) {
		  String proc_name=null;
		  
		  info=(ProcessInfo)this.get(i);
		  if (is_short == true)
			  proc_name=info.get_short_name();
		  else
			  proc_name=info.get_full_path();
		  
		  if (proc_name == null)
			  continue;
		  
		  if (proc_name.compareTo("")   ==  0)
			  continue;
			  
		  // Matching is exact and case-sensitive. Every match is kept, so several processes, or an
		  // empty array, may be returned.
		  if (proc_name.compareTo(name) == 0)
			  selected.add(info);	  
	  }
	  
	  ProcessInfo[] result=new ProcessInfo[selected.size()];
	  for (int i=0;i < selected.size();i++)
		  result[i]=(ProcessInfo)selected.get(i);
	  
	  return result;
  }
}
