/*
 * Gathers host facts: OS name, version and user come straight from JVM system properties, and the
 * host name from the hostname tool. CPU model, CPU speed and memory size come from either /proc
 * files or system_profiler output. The three hardware getters pick that source the same way, by
 * whether os.name contains "linux". Both private readers return a Vector of the first capture
 * group from each matching line, empty when the source cannot be opened or started. Speeds are
 * then scaled to GHz and memory to megabytes.
 */
package CheckPoint.ICS.Linux.LTA.Utils;

import CheckPoint.ICS.Utils.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * <p>Title: PC info</p>
 *
 * <p>Description: This class search different information about PC. </p>
 *
 */

public final class PCInfo {

  private static final String LOG_MODULE_NAME = "PCInfo";


  public static String get_os_name() {
    return System.getProperty("os.name");
  }

  public static  String get_os_version() {
    return System.getProperty("os.version");
  }

  public static  String get_user_name() {
    return System.getProperty("user.name");
  }

  /**
   * Pc name.
   * @return String
   */
  public static String get_pc_name() {
    // Returns the first line printed by "hostname -s", or null when there is no output or any
    // exception occurs while starting or reading it.
    try
    {
      Process proc = null;
      InputStream is = null;
      InputStreamReader isr = null;
      BufferedReader br = null;

      proc = Runtime.getRuntime().exec("hostname -s");
      is = proc.getInputStream();
      isr = new InputStreamReader(is);
      br = new BufferedReader(isr);
      String name = br.readLine();
      proc.destroy();
      return name;
    }
    catch(Exception e)
	{
	    // host name is not available
	}
    return null;
  }

  /**
   * key must match a whole line and contain one capture group; the group from each matching line
   * is collected in file order. A read error keeps the values gathered before it.
   */
  private static Vector _get_data_from_proc_info_file(
		               String file_name,
					   String key )
  {
	  BufferedReader reader;
	  String str = null;

	  Vector vres = new Vector();

	  try
	  {
		  reader = new BufferedReader(new FileReader(file_name));
	  }
	  catch (FileNotFoundException e)
	  {
		  Logger.println("Can not open for read " + file_name,
			  				Logger.LEVEL_ERROR, LOG_MODULE_NAME );
		  return vres;
	  }
	  catch (SecurityException e)
	  {
		  Logger.println("Can not open for read " + file_name,
						  	Logger.LEVEL_ERROR, LOG_MODULE_NAME );
		  return vres;
	  }

	  try (reader)
	  {
		  Pattern pat = Pattern.compile(key);

		  while ( (str = reader.readLine()) != null )
		  {
			  Matcher pat_res = pat.matcher(str);

			  if ( pat_res.matches() )
			  {
				  vres.add(pat_res.group(1));
			  }
		  } // while
	  }
	  catch (IOException e)
	  {
		  Logger.println("Can not read " + file_name,
			  				Logger.LEVEL_ERROR, LOG_MODULE_NAME );
	  }

	  return vres;
  }

  /**
   * The key is spliced into the pattern unquoted, so it is read as a regular expression. A line
   * must start with whitespace and have a colon after the key: "      CPU Speed: 2.4 GHz" gives
   * "2.4 GHz".
   */
  private static Vector _get_data_from_system_profiler(
		                  String key )
  {
	  Process proc = null;
	  BufferedReader reader = null;
	  String cmd = "system_profiler -detailLevel mini";

	  Vector vres = new Vector();

	  try
	  {
		  proc = Runtime.getRuntime().exec(cmd);
	  }
	  catch (IOException e)
	  {
          Logger.println("Can not start system_profiler",
			  			 Logger.LEVEL_ERROR,
			  			 LOG_MODULE_NAME);
		  return vres;
	  }
	  catch (SecurityException e)
	  {
		  Logger.println("Can not start system_profiler",
			  			 Logger.LEVEL_ERROR,
			  			 LOG_MODULE_NAME);
		  return vres;
	  }

	  if ( proc == null )
	  {
		  Logger.println("Can not start system_profiler",
			  			 Logger.LEVEL_ERROR,
			  			 LOG_MODULE_NAME);
		  return vres;
	  }

	  reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

	  String str = null;

	  try
	  {
		  Pattern pat = Pattern.compile("\\s+" + key + ".*:\\s+(.*)");

		  while ((str = reader.readLine()) != null)
		  {
			  Matcher pat_res = pat.matcher(str);

			  if (pat_res.matches())
				  vres.add(pat_res.group(1));
		  }
	  }
	catch(IOException e)
	  {
		  Logger.println("Can not read output of system_profiler",
				         Logger.LEVEL_ERROR,
				         LOG_MODULE_NAME);
	  }
	  finally
	  {
		  // Stops system_profiler whether or not its output was read to the end.
		  proc.destroy();
	  }

	  return vres;
  }

  /**
   * One entry per matching line, so the array holds one model name for each processor block the
   * source lists.
   */
  public static String[] get_cpu_type()
  {
	  Vector vcpu_type = null;

	  if ( get_os_name().toLowerCase().indexOf("linux") >= 0 )
	  {
		  vcpu_type = _get_data_from_proc_info_file(
			  			"/proc/cpuinfo", "model name.*:\\s+(.+)");
	  }
	  else
	  {
		  vcpu_type = _get_data_from_system_profiler("CPU Type");
	  }

	  String[] res = new String[vcpu_type.size()];

	  for (int i = 0; i < vcpu_type.size(); ++i)
	  {
		  res[i] = (String)vcpu_type.get(i);
	  }

	  return res;
  }

  public static double[] get_cpu_speed()
  {
	  Vector vcpu_speed = null;

	  if ( get_os_name().toLowerCase().indexOf("linux") >= 0 )
	  {
		  // /proc/cpuinfo gives MHz, divided by 1000 for GHz: "cpu MHz : 2394.454" becomes
		  // 2.394454. An entry that fails to parse becomes -1.
		  vcpu_speed = _get_data_from_proc_info_file(
					    "/proc/cpuinfo", "cpu MHz\\s*:\\s+(\\d+\\.{0,1}\\d*).*");

		  double[] res = new double[vcpu_speed.size()];

		  double hz = 0;

		  for(int i = 0; i < vcpu_speed.size(); ++i)
		  {
			  try
			  {
				  hz = Double.parseDouble((String)vcpu_speed.get(i));
				  res[i] = hz/1000;
			  }
			  catch(NumberFormatException e)
			  {
				  res[i] = -1;
			  }
		  }

		  return res;
	  }
	  else
	  {
		  vcpu_speed = _get_data_from_system_profiler("CPU Speed");

		  double[] res = new double[vcpu_speed.size()];

		  // Splits a value such as "2.4 GHz" into the number "2.4" and the unit text " GHz";
		  // values not of this form stay 0 in the result.
		  Pattern pat = Pattern.compile("(\\d+\\.{0,1}\\d*)(.+)");

		  for (int i = 0; i < vcpu_speed.size(); ++i)
		  {
			  String value = (String)vcpu_speed.get(i);

			  Matcher pat_res = pat.matcher(value);

			  if ( pat_res.matches() )
			  {
				  try
				  {
					  res[i] = Double.parseDouble(pat_res.group(1));
				  }
				  catch (NumberFormatException e)
				  {
					  res[i] = -1;
				  }

				  value = pat_res.group(2).toLowerCase();

				  // indexOf must be above 0, so a unit counts only after some other character,
				  // such as the space in " MHz". "800 MHz" gives 0.8, and "2.4 GHz" stays 2.4.
				  if ( value.indexOf("mhz") > 0 )
				  {
					  res[i] = res[i] / 1000;
				  }
				  else if ( value.indexOf("khz") > 0 )
				  {
					  res[i] = res[i] / 1000000;
				  }
			  }
		  }

		  return res;
	  }
  }

  public static int get_memory()
  {
	  Vector vmemory = null;

	  if ( get_os_name().toLowerCase().indexOf("linux") >= 0 )
	  {
		  vmemory = _get_data_from_proc_info_file(
			  			"/proc/meminfo", "MemTotal\\s*:\\s+(\\d+).*");

		  // An empty Vector means the file could not be read or had no MemTotal line, reported as
		  // -1.
		  if ( vmemory.size() <= 0 )
			  return -1;

		  try
		  {
			  // MemTotal is in kB, so integer division by 1024 gives MB rounded down: 16384000
			  // becomes 16000.
			  return Integer.parseInt((String)vmemory.get(0))/1024;
		  }
		  catch ( NumberFormatException e )
		  {
			  return -1;
		  }
	  }
	  else
	  {
		  vmemory = _get_data_from_system_profiler("Memory");

		  if ( vmemory.size() <= 0 )
			  return -1;

		  String value = (String)vmemory.get(0);

		  // Uses the same number-plus-unit split as for CPU speed: "8 GB" gives 8192, "512 MB"
		  // stays 512, and a kB value is divided by 1024. The result is truncated to an int.
		  Pattern pat = Pattern.compile("(\\d+\\.{0,1}\\d*)(.+)");

		  Matcher pat_res = pat.matcher(value);

		  if ( !pat_res.matches() )
			  return -1;

		  double val = -1;

		  try
		  {
			  val = Double.parseDouble(pat_res.group(1));
		  }
		  catch (NumberFormatException e)
		  {
		  }

		  value = pat_res.group(2).toLowerCase();

		  if ( value.indexOf("gb") > 0 )
		  {
			  return (int)(val*1024);
		  }
		  else if ( value.indexOf("kb") > 0 )
		  {
			  return (int)(val/1024);
		  }

		  return (int)val;
	  }
  }
}
