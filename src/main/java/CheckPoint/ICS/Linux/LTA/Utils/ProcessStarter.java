/*
 * Runs an external command and hands back its standard output, giving up after a time limit.
 * start_process starts the command and copies its output on a helper thread. It relies on
 * wait_for_process, which waits for exit on a second thread so the wait can be bounded and the
 * process killed on timeout. The output is returned as an in-memory reader only after the process
 * has ended and the copy is complete.
 */
package CheckPoint.ICS.Linux.LTA.Utils;

import CheckPoint.ICS.Utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProcessStarter {
    private static final String LOG_MODULE_NAME="ProcessStarter";

    /**
     * Runs proc_name and returns a reader over its standard output. Returns null if it could not
     * be started or did not finish within wait_time milliseconds. The output is read while the
     * process runs, so a full pipe can not hold it up, and is handed on once it has exited.
     */
    public static BufferedReader start_process(String proc_name,long wait_time) {
        Runtime run=null;
        BufferedReader reader=null;
        Process process=null;
        // Collects every byte of standard output. The reading thread is its only writer, and it is
        // read only after that thread has been joined.
        final ByteArrayOutputStream output=new ByteArrayOutputStream();
    	
		try {
		   	  run = Runtime.getRuntime();
			  process = run.exec(proc_name);
			  final InputStream process_out=process.getInputStream();
			  Thread reading_thread=new Thread(new Runnable() {
				  public void run() {
					  try {
						  process_out.transferTo(output);
					  } catch (IOException ignored) {}
				  }
			  });
			  reading_thread.start();
 			  // Only -1 (timeout) counts as failure here, so any other exit code, including a
 			  // non-zero one, still returns the collected output.
 			  if (wait_for_process(process,wait_time) == -1) {
 				   Logger.println("Wait timeout for \""+proc_name+"\". ", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
				   return null;
 			  }
 			  // Waiting for the copy thread makes sure output holds everything the process wrote
 			  // before the snapshot below is taken.
 			  reading_thread.join();
		} catch (InterruptedException e) {
 			 Logger.println("Wait interrupted for \""+proc_name+"\". ", Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			 return null;
		} catch (IOException e) {
 			 Logger.println("Can not run \""+proc_name+"\". " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			 return null;
		} catch (SecurityException e) {
  			 Logger.println("Can not run \""+proc_name+"\". " + e.getMessage(), Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			 return null;
		}
		if (process == null) return null;
    	InputStream in_str=new ByteArrayInputStream(output.toByteArray());
	    InputStreamReader read_str=new InputStreamReader(in_str);
	    reader=new BufferedReader(read_str);
	      
	    return reader;
    }
        
    public static int wait_for_process(final Process process, long timeout) {
        Thread waiting_thread=null;
        
     	waiting_thread = new Thread(new Runnable() {
        	public void run() {
                try {
                    process.waitFor();
                } catch (InterruptedException ignored) {}
            }
        });
     	waiting_thread.start();
        
        try {
        	waiting_thread.join(timeout);
        } catch (InterruptedException ignored) {}
        // A timeout of 0 makes join wait without limit. An interrupt of the caller is swallowed
        // and falls through to this check.
        if(waiting_thread.isAlive()) {
          process.destroy();
          waiting_thread.interrupt();
          return -1;
        }
        
        return process.exitValue();
    }
}
