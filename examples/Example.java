/*
 * Prints the host's OS, PC and user names, then one status line for every antivirus and firewall
 * name in the providers' policy lists, then one line per command-line argument. Logger.init runs
 * before any provider is called. An argument naming an existing file is reported with its age in
 * days and its checksum in hex. Any other argument is treated as a process name and reported with
 * whether it runs and the paths it runs from.
 */
import CheckPoint.ICS.Linux.LTA.AVInfoProvider;
import CheckPoint.ICS.Linux.LTA.CommonInfoProvider;
import CheckPoint.ICS.Linux.LTA.FWInfoProvider;
import CheckPoint.ICS.Linux.LTA.FileInfoProvider;
import CheckPoint.ICS.Utils.Logger;

import java.util.HexFormat;

/**
 * A caller of the library: prints what the providers find on this machine, then checks each
 * argument as a file or, when no such file exists, as a process name.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        Logger.init();
        System.out.println("os: " + CommonInfoProvider.get_os_name() + ", pc: " +
                           CommonInfoProvider.get_pc_name() + ", user: " + CommonInfoProvider.get_user_name());

        for (String name : AVInfoProvider.names_in_policy)
        {
            // The date is fetched once and used twice, as printed text and as the input to
            // get_dat_days_old, so the age always matches the date shown.
            String date = AVInfoProvider.get_dat_file_date(name);
            System.out.println("antivirus " + name + ": installed=" + AVInfoProvider.is_installed(name) +
                               " running=" + AVInfoProvider.is_running(name) +
                               " enabled=" + AVInfoProvider.is_enabled(name) +
                               " dat_version=" + AVInfoProvider.get_dat_file_version(name) +
                               " dat_date=" + date + " days_old=" + AVInfoProvider.get_dat_days_old(date) +
                               " engine=" + AVInfoProvider.get_engine_version(name));
        }

        for (String name : FWInfoProvider.names_in_policy)
            System.out.println("firewall " + name + ": installed=" + FWInfoProvider.is_installed(name) +
                               " running=" + FWInfoProvider.is_running(name) +
                               " enabled=" + FWInfoProvider.is_enabled(name));

        // Arguments are checked in order, and a path that does not exist falls through to the
        // process branch, so a mistyped file name is looked up as a process instead.
        for (String arg : args)
        {
            if (FileInfoProvider.exists(arg))
                System.out.println("file " + arg + ": days_old=" + FileInfoProvider.get_days_old(arg) +
                                   " md5=" + HexFormat.of().formatHex(FileInfoProvider.get_checksum(arg)));
            else
                System.out.println("process " + arg + ": running=" + FileInfoProvider.running(arg) +
                                   " paths=" + String.join(",", FileInfoProvider.get_running_path(arg)));
        }
    }
}
