/*
 * Answers antivirus status queries by policy name. Each public query maps the name to an index in
 * names_in_policy, gets or builds the matching IValueProvider through _get_provider, and forwards
 * the call. When no provider can be had, it falls back to false or an empty string. Providers are
 * built lazily, once per name string, and kept in the static _providers map for later calls, while
 * get_dat_days_old turns a date string into an age in whole days.
 */
package CheckPoint.ICS.Linux.LTA;

import CheckPoint.ICS.Linux.LTA.AV.AVAST4;
import CheckPoint.ICS.Linux.LTA.AV.AVGWS;
import CheckPoint.ICS.Linux.LTA.AV.IValueProvider;
import CheckPoint.ICS.Linux.LTA.AV.KAV4WS;
import CheckPoint.ICS.Linux.LTA.AV.Norton;
import CheckPoint.ICS.Linux.LTA.AV.Sophos;
import CheckPoint.ICS.Linux.LTA.AV.Virex;
import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessesSingleton;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AVInfoProvider
{
    /**
     * The position of each entry is the index _get_index returns and the switch in _get_provider
     * dispatches on, so reordering or inserting entries must be matched by the case numbers there.
     */
    public static final String[] names_in_policy = {
            "kav", "avast", "avg", "virex",
            "sophos", "nortonav"
    };

    /**
     * Maps the name exactly as the caller passed it to its provider; lookups use the raw string
     * while matching ignores case, so "KAV" and "kav" each get their own instance.
     */
    private static Map _providers = new HashMap();

    /**
     * Returns null for unknown names or when the process list cannot be obtained; the process list
     * is fetched before the cache is consulted, so even a cached provider is not returned while it
     * is unavailable.
     */
    private static IValueProvider _get_provider(String name){
        int index = _get_index(name);
        Processes procs = null;
        Object obj = null;
        IValueProvider infoProvider = null;

        // Every case follows the same order: get the process list, return a cached provider if
        // present, otherwise construct one with that list and store it under the name.
        switch(index){
            case 0: // kav
                procs = ProcessesSingleton.get_instance();
                if(procs == null)
                    return null;

                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new KAV4WS(procs);
                _providers.put(name, infoProvider);
                break;

            case 1: //    "avast",
                procs = ProcessesSingleton.get_instance();
                if(procs == null)
                    return null;

                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new AVAST4(procs);
                _providers.put(name, infoProvider);
                break;

            case 2: //    "avg",
                procs = ProcessesSingleton.get_instance();
                if(procs == null)
                    return null;

                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new AVGWS(procs);
                _providers.put(name, infoProvider);
                break;

            case 3: //    "virex",
                procs = ProcessesSingleton.get_instance();
                if(procs == null)
                    return null;

                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new Virex(procs);
                _providers.put(name, infoProvider);
                break;            

            case 4: // "sophos"
                procs = ProcessesSingleton.get_instance();
                if(procs == null)
                    return null;

                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new Sophos(procs);
                _providers.put(name, infoProvider);
                break;                        

            case 5: // "nortonav"
                procs = ProcessesSingleton.get_instance();
                if(procs == null)
                    return null;

                obj = _providers.get(name);
                if(obj != null && obj instanceof IValueProvider)
                    return (IValueProvider)obj;

                infoProvider = new Norton(procs);
                _providers.put(name, infoProvider);
                break;    

            case -1: 
            default:
                return null;
        }

        return infoProvider;
    }

    private static int _get_index(String name){
        // The name must not be null, or toLowerCase throws NullPointerException; both sides are
        // lowercased, so "Sophos" matches "sophos" and yields 4.
        String lower_name = name.toLowerCase();

        for(int i = 0; i < names_in_policy.length; i++)
            if(lower_name.compareTo(names_in_policy[i].toLowerCase()) == 0)
                return i;

        return -1;
    }

    /**
     * Checks only the name against the list; nothing is built or queried, so true says nothing
     * about the product being present.
     */
    public static boolean is_supported(String name){
        return _get_index(name) >= 0;
    }

    /**
     * An unknown name or an unavailable process list reads as not installed, the same answer as a
     * provider that reports false.
     */
    public static boolean is_installed(String name){
        IValueProvider provider = _get_provider(name);
        
        if(provider == null)
            return false;

        return provider.is_installed();
    }

    public static boolean is_running(String name){
        IValueProvider provider = _get_provider(name);
        
        if(provider == null)
            return false;

        return provider.is_running();
    }

    public static boolean is_enabled(String name){
        IValueProvider provider = _get_provider(name);
        
        if(provider == null)
            return false;

        return provider.is_enabled();
    }

    /**
     * The empty string stands for both an unknown name and an unavailable process list; otherwise
     * the provider's value is passed on unchanged.
     */
    public static String get_dat_file_version(String name){
        IValueProvider provider = _get_provider(name);
        
        if(provider == null)
            return "";

        return provider.get_dat_file_version();
    }

    public static String get_dat_file_date(String name){
        IValueProvider provider = _get_provider(name);
        
        if(provider == null)
            return "";

        return provider.get_dat_file_date();
    }

    public static String get_engine_version(String name){
        IValueProvider provider = _get_provider(name);
        
        if(provider == null)
            return "";

        return provider.get_engine_version();
    }

    /**
     * Expects "YYYY-MM-DD HH:MM:SS" in UTC, as the providers give it, followed by anything, and
     * returns the whole days elapsed since then as a decimal string. Returns "" for null, empty or
     * non-matching input.
     */
    public static String get_dat_days_old(String file_date){
        if (file_date == null || file_date.length() == 0)
            return "";

        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;

        final String[] formats = {
            "(\\d{4})-(\\d{2})-(\\d{2})\\s+(\\d{2}):(\\d{2}):(\\d{2}).*"
        };

        int length = formats.length;
        Pattern pattern = null;
        Matcher matcher = null;

        // Only one pattern is listed; it must match the whole string, and the trailing .* lets any
        // text after the seconds be ignored.
        for(int i = 0; i < length; i++){
            pattern = Pattern.compile(formats[i]);
            matcher = pattern.matcher(file_date);

            if(!matcher.matches())
                continue;

            // Each group is a fixed run of digits, so parseInt cannot fail here.
            year = Integer.parseInt(matcher.group(1));
            month = Integer.parseInt(matcher.group(2));
            day = Integer.parseInt(matcher.group(3));
            hour = Integer.parseInt(matcher.group(4));
            minute = Integer.parseInt(matcher.group(5));
            second = Integer.parseInt(matcher.group(6));

            Calendar value = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // Calendar months are zero-based, so a parsed month of 03 is set as 2.
            value.set(year, month - 1, day, hour, minute, second);

            // 86400000 is milliseconds per day and the long division truncates: a time 36 hours
            // ago gives 129600000 / 86400000 = 1, and a time in the future gives 0 or a negative
            // count.
            return Long.toString((System.currentTimeMillis() - value.getTimeInMillis()) /86400000);
        }
                
        return "";
    }
}
