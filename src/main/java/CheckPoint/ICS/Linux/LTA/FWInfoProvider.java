/*
 * Answers firewall status queries by policy name in the same way as the antivirus lookup. The name
 * is matched case-insensitively against names_in_policy, and its index picks a provider class,
 * which is built on first use and cached in the static _providers map. is_installed, is_running
 * and is_enabled forward to that provider and return false when none is available.
 */
package CheckPoint.ICS.Linux.LTA;

import CheckPoint.ICS.Linux.LTA.FW.CPIntegrityLinuxAgent;
import CheckPoint.ICS.Linux.LTA.FW.DoorStop;
import CheckPoint.ICS.Linux.LTA.FW.FlyingButtress;
import CheckPoint.ICS.Linux.LTA.FW.IValueProvider;
import CheckPoint.ICS.Linux.LTA.FW.MacIPFW;
import CheckPoint.ICS.Linux.LTA.FW.NetBarrier;
import CheckPoint.ICS.Linux.LTA.FW.NortonPFW;
import CheckPoint.ICS.Linux.LTA.FW.RHLinuxBuiltIn;
import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessesSingleton;

import java.util.HashMap;
import java.util.Map;

public class FWInfoProvider
{
    /**
     * Order matters: index i here must match case i in _get_provider, so "netbarrier" at index 4
     * builds NetBarrier.
     */
    public static final String[] names_in_policy = {
        "ilagent",
        "rhipt",
        "macipfw",
        "norton",
        "netbarrier",
        "doorstop",
        "flying_buttress"
    };

    /**
     * Keyed by the caller's raw spelling of the name, so different letter cases of one product
     * create separate providers.
     */
    private static Map _providers = new HashMap();

    /**
     * Returns null for unmatched names; the cases for indexes 0, 4, 5 and 6 also return null when
     * ProcessesSingleton yields no instance, which is checked before the cache.
     */
    private static IValueProvider _get_provider(String name){
        int index = _get_index(name);
        Object obj = null;
        Processes procs = null;
        IValueProvider infoProvider = null;

        switch(index){
            case 0: // ilagent
                procs = ProcessesSingleton.get_instance();
                if(procs == null)
                    return null;

                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new CPIntegrityLinuxAgent(procs);
                _providers.put(name, infoProvider);
                break;

            // rhipt, macipfw and norton take no process list, so they are served even when the
            // process list is unavailable.
            case 1: // rhipt:
                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new RHLinuxBuiltIn();
                _providers.put(name, infoProvider);
                break;

            case 2: // macipfw
                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new MacIPFW();
                _providers.put(name, infoProvider);
                break;

            case 3: // norton
                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new NortonPFW();
                _providers.put(name, infoProvider);
                break;

            case 4: // netbarrier
                procs = ProcessesSingleton.get_instance();
                if(procs == null)
                    return null;

                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new NetBarrier(procs);
                _providers.put(name, infoProvider);
                break;

            case 5: // "doorstop"
                procs = ProcessesSingleton.get_instance();
                if(procs == null)
                    return null;

                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new DoorStop(procs);
                _providers.put(name, infoProvider);
                break;

            case 6: // "flying_buttress"
                procs = ProcessesSingleton.get_instance();
                if(procs == null)
                    return null;

                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new FlyingButtress(procs);
                _providers.put(name, infoProvider);
                break;

            case -1: 
            default:
                return null;
        }

        return infoProvider;
    }

    private static int _get_index(String name)
    {
        // A null name throws NullPointerException here, and every public method reaches this line
        // first.
        String lower_name = name.toLowerCase();

        for(int i = 0; i < names_in_policy.length; i++)
            if(lower_name.compareTo(names_in_policy[i].toLowerCase()) == 0)
                return i;

        return -1;
    }

    /**
     * Pure name check; it does not create a provider.
     */
    public static boolean is_supported(String name)
    {
        return _get_index(name) >= 0;
    }

    /**
     * A false result covers an unknown name, an unavailable process list for the process-based
     * providers, and a provider reporting not installed; callers cannot tell these apart.
     */
    public static boolean is_installed(String name)
    {
        IValueProvider fw = _get_provider(name);
        if(fw == null) 
            return false;

        return fw.is_installed();
    }

    public static boolean is_running(String name)
    {
        IValueProvider fw = _get_provider(name);
        if(fw == null) 
            return false;

        return fw.is_running();
    }

    public static boolean is_enabled(String name)
    {
        IValueProvider fw = _get_provider(name);
        if(fw == null) 
            return false;

        return fw.is_enabled();
    }
}
