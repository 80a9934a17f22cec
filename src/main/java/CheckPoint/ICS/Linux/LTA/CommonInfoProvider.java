/*
 * Exposes the operating system name, computer name and user name as static calls passed straight
 * through to PCInfo.
 */
package CheckPoint.ICS.Linux.LTA;

import CheckPoint.ICS.Linux.LTA.Utils.PCInfo;

public class CommonInfoProvider
{
    public static String get_os_name()
    {
        return PCInfo.get_os_name();
    }

    public static String get_pc_name()
    {
        return PCInfo.get_pc_name();
    }

    public static String get_user_name()
    {
        return PCInfo.get_user_name();
    }
}
