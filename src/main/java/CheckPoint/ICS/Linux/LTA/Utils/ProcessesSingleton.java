/*
 * Caches one STANDARD process list for the whole program. refresh only marks the list stale, and
 * the next get_instance rebuilds it. If rebuilding fails, null is returned while the stale flag
 * stays set, so the following call tries again.
 */
package CheckPoint.ICS.Linux.LTA.Utils;

import CheckPoint.ICS.Errors.InternalException;
import CheckPoint.ICS.Utils.Logger;

public class ProcessesSingleton {
	private static final String LOG_MODULE_NAME="ProcessesSingleton";
	private static Processes _processes=null;
	private static boolean   _need_refresh=true;
	
	public static Processes get_instance() {
		if ((_processes == null) || (_need_refresh == true)) {
			try {
				_processes=new Processes(ProcessInfoType.STANDARD);
				_need_refresh=false;
			} catch (InternalException e) {
				Logger.println("Error while create processes list",Logger.LEVEL_ERROR, LOG_MODULE_NAME);
				return null;
			}
		}
		return _processes;
	}
	
	public static void refresh() {
		_need_refresh=true;
	}
}
