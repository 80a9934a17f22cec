/*
 * String helpers for building and splitting file paths and for locating the per-user ics
 * directory. build_path normalises its parent to end in one slash before joining. The split
 * helpers accept backslashes by turning them into slashes first.
 */
package CheckPoint.ICS.Utils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathHandler {
	public static final String ICS_USER_PARAMETERS_FOLDER_NAME=".ics";
	public static String get_temp_file_name(String temp_dir_name,String prefix) {
		 String result=null;
		 int i=0;
			  
		 result=PathHandler.build_path(temp_dir_name, prefix);
		 // Tries prefix0, prefix1 and so on in order, and returns the first name with no existing
		 // file. It returns null only if every tried name exists.
		 while (i != Integer.MAX_VALUE - 1) {
			 File f=new File(result+i);
			 if (f.exists() == false)
				 return result+i;
			 i++;
		 }
	    return null;
	}
	
	public static String build_path(String parent_path,String child_path) {
		   String result=null;
		 
		 if ((parent_path == null) && (child_path == null))
			return null;
		  
		   Pattern patt=null;
		   Matcher m=null;
		   if (parent_path != null) {
		       Pattern pattn=null;
		       Matcher matc=null;
		       // Parent cleanup: whitespace-only becomes empty and trailing whitespace is removed,
		       // then slash-only becomes empty and trailing slashes are removed, then one slash is
		       // added. For example, "/home/u//  " becomes "/home/u/", and both "///" and ""
		       // become "/". A null parent becomes "/".
		       patt=Pattern.compile("\\s+");
		       m=patt.matcher(parent_path);
		       if (m.matches() == true)
		    	   parent_path="";
		       pattn=Pattern.compile("(.*[^\\s]+)\\s+");
		       matc=pattn.matcher(parent_path); 
		       if (matc.matches() == true) {
		    	   parent_path=matc.group(1);
		    	   if (parent_path == null)
		    		   parent_path="";
		       }
		       patt=Pattern.compile("/+");
		       m=patt.matcher(parent_path);
		       if (m.matches() == true)
		    	  parent_path="";
		       pattn=Pattern.compile("(.*[^/]+)/+");
		       matc=pattn.matcher(parent_path);
		       if (matc.matches() == true) {
		    	   parent_path=matc.group(1);
			       if (parent_path == null)
			    	  parent_path="";
		       }
		       if ((parent_path.length() == 0) || (parent_path.charAt(parent_path.length()-1) != '/'))
		    	  parent_path=parent_path+'/';
		   } else {
			   parent_path="/";
		   }
		   
		   if (child_path != null) {
			  Pattern pattn=null;
			  Matcher matc=null;
			  
		      // Drops leading whitespace and at most one leading slash from the child, so "/x"
		      // joins as "/home/u/x". A null child leaves just the parent with its slash.
		      String start_with_slash="\\s*/{0,1}(.*)";
		      pattn = Pattern.compile(start_with_slash);
		      matc = pattn.matcher(child_path);
		      if (matc.matches() == true) 
		 	     child_path=matc.group(1);
		      parent_path=parent_path+child_path;
		   }
		   
		   result=parent_path;
		   
		   return result;
    }
	
	public static String get_name_from_full_path(String full_path) {
	    String       result=null;
	    Pattern patt=null;
	    Matcher m=null;
	    // The greedy repeated group consumes everything up to the last slash, so group 2 is the
	    // final name. For example, C:\dir\a.txt gives "a.txt", while "/usr/bin/" gives null.
	    String star_slash_plus="(.*/)*(.*)";
	         	
	    patt = Pattern.compile(star_slash_plus);
	    full_path=full_path.replace('\\', '/');
	    m = patt.matcher(full_path);

        if ((m.matches() == true) && (m.group(2).compareTo("") != 0))
            	result=m.group(2);
  
        return result;
	}
	public static String get_path_from_full_path(String full_path) {
	    String       result=null;
	    Pattern patt=null;
	    Matcher m=null;
	    String star_slash_plus="((.*/)*).*";
	         	
	    patt = Pattern.compile(star_slash_plus);
	    full_path=full_path.replace('\\', '/');
	    m = patt.matcher(full_path);

        // Group 1 is everything up to and including the last slash, so a name with no slash gives
        // null.
        if ((m.matches() == true) && (m.group(1).compareTo("") != 0))
            	result=m.group(1);
  
        return result;
	}
	
	public static String get_ics_temp_dir() {
    	String ret=null;
    	
    	try {
           ret=System.getProperty("user.home");
    	} catch (final SecurityException  e) {
    		
    	}
    	
    	// Falls back to java.io.tmpdir when the home directory is unset or unreadable, and to /tmp
    	// only if reading that property is refused.
    	if (ret == null) {
        	try {
                ret=System.getProperty("java.io.tmpdir");
    	    } catch (final SecurityException  e) {
    		    ret="/tmp";
    	    }
    	}
    	
    	if (ret == null)
			return null;
    
    	ret=PathHandler.build_path(ret,PathHandler.ICS_USER_PARAMETERS_FOLDER_NAME);
    	File dir=new File(ret);
    	
    	try {
    		if (dir.exists() == false) {
    			// mkdir creates only the last level, so the parent directory must already exist.
    			dir.mkdir();
    		}
    	} catch (final SecurityException  e) {
    		return null;
    	}
    	
    	try {
    	    ret=dir.getCanonicalPath();
    	    return ret;
    	} catch  (IOException  e) {
    		return null;
    	}
    }

}
