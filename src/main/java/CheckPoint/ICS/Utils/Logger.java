/*
 * Static logger that, once initialised, prints messages at or above the configured severity to
 * standard output and appends them with a timestamp to ics.log in the directory from
 * PathHandler.get_ics_temp_dir. One of the init methods must run first, because messages are
 * dropped until then. When an IPrivilegedOperationsPerformer is supplied, initialisation and
 * opening the log file are run by name through it instead of being called directly. The file is
 * opened, written and closed for each message under a single lock.
 */
package CheckPoint.ICS.Utils;

import CheckPoint.ICS.Errors.InternalException;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

public class Logger {
   public static final int LEVEL_DEBUG=2;
   public static final int LEVEL_WARNING=1;
   public static final int LEVEL_ERROR=0;
   private static IPrivilegedOperationsPerformer _prev_op_performer;
   private static boolean                        _only_in_file=false,_is_initted=false;
   private static String                         _file_name=null;
   /**
    * Lower numbers are more severe, and a message is kept when its level is at most this value.
    * With 1 (warning), errors and warnings are logged and debug messages are dropped.
    */
   private static int                            _log_level=LEVEL_ERROR;
   private static Object                         _mutex;
   private static Calendar                       _calend;  
    
   private static BufferedWriter _get_file() {
	   FileWriter     writer=null;
	   
	   try {
		   Object[] params=null;
		   
		   if (_prev_op_performer != null) {
		       writer=(FileWriter)_prev_op_performer.perform(Logger.class, "create_file_writer", params);
		   } else {
			   writer=create_file_writer();
		   }
		   if (writer == null) {
			  System.out.println("Logger error. Can not open log file for write.");
			  return null;
		   }
	   } catch (InternalException e) {
		   System.out.println("Logger error. Can not open log file for write. "+e.getMessage());
		   return null;
	   }
	   
	   return new BufferedWriter(writer);
   }
   
   public static boolean is_initted() {
	   return _is_initted;
   }
   
   public static boolean init() {
	    // Cleared first, so any early return leaves the logger disabled.
	    _is_initted=false;
	   	String log_level_str=null;
    	String tmp_dir_name=null;
    	Process p=null;
    	    	
    	tmp_dir_name=PathHandler.get_ics_temp_dir();
    	if (tmp_dir_name == null)
    		return false;
    	
    	try {
    		// The environment is read by running env and parsing its KEY=VALUE lines as a
    		// Properties file; ICSLOG sets the level.
    		p = Runtime.getRuntime().exec("env", null);
    		p.waitFor();
    		BufferedInputStream in = new BufferedInputStream(p.getInputStream());
    		Properties props=new Properties();
    		props.load(in);
    		log_level_str = props.getProperty("ICSLOG");
    	} catch (IOException  e) {
    		
    	} catch (InterruptedException e) {
    		
    	} catch (final SecurityException  e) {
    	}
    	
    	if (log_level_str != null) {
    		try {
    			_log_level = Integer.parseInt(log_level_str);
    		} catch  (NumberFormatException  e) {
        		// A value that is not an integer leaves the previous level in place, which is
        		// LEVEL_ERROR unless set earlier.
        		System.out.println("Logger error. ICSLOG should be int");
    		}
    	}
    	
    	_calend = new GregorianCalendar();
        _file_name=PathHandler.build_path(tmp_dir_name, "ics.log");
        _mutex=new Object();
        _is_initted=true;
        
        return true;
    }   
    
    public static boolean init(IPrivilegedOperationsPerformer prev_op_performer,boolean only_in_file) {
    	_is_initted=false;
    	_prev_op_performer=prev_op_performer;
    	_only_in_file=only_in_file;
    	boolean ret_val=false;
  
    	try {
    		if (_prev_op_performer != null) {
    			Object[] params=null;
    			// The performer is handed Logger.class and the name "init", and its result is cast
    			// to Boolean.
    			ret_val=((Boolean)_prev_op_performer.perform(Logger.class, "init", params)).booleanValue();
    		} else {
    			ret_val=init();
    		}
    	} catch (InternalException e) {
    		System.out.println("Logger error. Can not open log file for write. "+e.getMessage());
    		return false;
    	}
    	return ret_val;
    }
    
    public static boolean init(IPrivilegedOperationsPerformer prev_op_performer) {
     	return init(prev_op_performer,false);
    }
    
    public static FileWriter create_file_writer() {
    	  FileWriter writer;
    	  try {
   		      // Passing true opens the file for appending, so earlier log content is kept.
   		      writer=new FileWriter(_file_name,true);
    	  } catch (IOException  e) {
   		     return null;
    	  } catch (final SecurityException  e) {
    		 return null;
    	 }
    	  
    	  return writer;	
    } 
        
    public static void print(String s,int level,String module_name) {
        BufferedWriter buf_writer=null;
    	
    	// Besides dropping early messages, this guard keeps the synchronized block below from
    	// running before init has created _mutex.
    	if (_is_initted == false)
    		return; 	
 
        if (_log_level < level)
        	return;
        
        if (_only_in_file == false) {
            if (module_name != null)
 	    	    System.out.print(module_name+". "+s);
            else 
      	        System.out.print(s);
        }
           
        // The lock also covers the shared _calend, which is reset for each message.
        synchronized(_mutex) {
        try {
           buf_writer=_get_file();
           if (buf_writer == null)
        	  return;
            
           // each message is stamped with the time it is written
           _calend.setTimeInMillis(System.currentTimeMillis());
           if (module_name != null)
        	   buf_writer.write(_calend.getTime().toString()+". "+module_name+". "+s);
           else
        	   buf_writer.write(_calend.getTime().toString()+". "+s);
           buf_writer.flush();
           buf_writer.close();
        } catch (IOException  e)  {
           // After a failed write or flush the file is still closed, and any error while closing
           // is ignored.
           try {
              buf_writer.close();
           } catch (IOException  close_e)  {
           }
        }
     }
   }
    
  public static void print(String s,int level) {
	  Logger.print(s, level,null);
  }
  
  public static void print(String s) {
	  Logger.print(s, LEVEL_DEBUG,null);
  }
 
  public static void println(String s,int level,String module_name) {
      // Every println variant ends here and appends a single newline. The shorter forms pass no
      // module name and, when no level is given, use LEVEL_DEBUG.
      Logger.print(s+'\n',level,module_name);
  }
    
  public static void println(String s,int level) {
      Logger.println(s, level,null);
  }
  
  public static void println(String s) {
	  Logger.println(s, LEVEL_DEBUG,null);
  }
}
