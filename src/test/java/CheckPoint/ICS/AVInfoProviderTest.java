/*
 * Checks the antivirus provider against fake installations that the Fake extension lays out per
 * test: files, scripts printing tool output, binary plists and sleeping processes named like the
 * product daemons. Each test builds one layout, refreshes the shared process list through
 * assertStatus, and then compares the installed, running and enabled flags with the definitions
 * version, date and engine. Dates come back as text in UTC, and a default zone west of UTC shows
 * whether the machine's zone leaks into them. Fake removes each layout and stops its processes
 * after the test.
 */
package CheckPoint.ICS;

import static org.junit.jupiter.api.Assertions.*;

import CheckPoint.ICS.Linux.LTA.AVInfoProvider;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessInfo;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessInfoType;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessesSingleton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Providers are cached by the name exactly as passed, with the process list of that moment, so
 * each layout below asks under its own spelling of the name after refreshing the process list.
 */
public class AVInfoProviderTest
{
    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh Fake whose
     * afterEach removes only that test's layout.
     */
    @RegisterExtension
    final Fake fake = new Fake();

    /** The dates are given in UTC (+00:00), so the machine's own zone must not show in them. */
    @BeforeAll
    public static void zone_west_of_utc()
    {
        // The default zone is JVM-wide and stays set, so test classes that run later in the same
        // JVM run under it too.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    private static void assertStatus(String name, boolean enabled)
    {
        // The refresh comes first because the provider reads the shared process list, which
        // otherwise lacks the fake processes this test just started.
        ProcessesSingleton.refresh();
        assertTrue(AVInfoProvider.is_installed(name), name + " installed");
        assertTrue(AVInfoProvider.is_running(name), name + " running");
        // Installed and running must hold for every layout, so only the expected enabled flag is
        // passed in.
        assertEquals(enabled, AVInfoProvider.is_enabled(name), name + " enabled");
    }

    private static void assertDefinitions(String name, String version, String date, String engine)
    {
        // A missing value is expected as the empty string, so a getter that returns null fails
        // here.
        assertEquals(version, AVInfoProvider.get_dat_file_version(name));
        assertEquals(date, AVInfoProvider.get_dat_file_date(name));
        assertEquals(engine, AVInfoProvider.get_engine_version(name));
    }

    @Test
    public void kaspersky_kes8() throws Exception
    {
        // Only the control binary's existence matters, so it is written as an empty file.
        fake.file("/opt/kaspersky/kes4lwks/bin/kes4lwks-control");
        // The process runs from /opt/fake, so it can only match on its file name, never on the
        // product's own folder.
        fake.process("/opt/fake/kes4lwks-superv");
        // The update stamp sits on a tab-indented line inside the XML, and both the expected
        // version and the expected date are derived from it.
        fake.file("/var/opt/kaspersky/kes4lwks/update/avbases/mod-kdb-1.xml",
                  "<Bases>", "\tUpdateDate=\"21122008 0315\"", "</Bases>");
        // no /proc/modules on these machines, so no kernel module can make it enabled
        assertStatus("kav", false);
        // three hours back from 03:15 is 00:15, not 24:15
        assertDefinitions("kav", "2.08.12.21", "2008-12-21 00:15:00 +00:00", "");
        // Reads the date ten times to catch files that the XML reading leaves open.
        Fake.assertNoLeak(() -> AVInfoProvider.get_dat_file_date("kav"));
    }

    @Test
    public void kaspersky_older_release() throws Exception
    {
        // The older layout is found through a config file whose [path] section gives the bases
        // folder and whose [monitor.path] section gives the monitor's pid file.
        fake.file("/etc/opt/kaspersky/kav4fs.conf",
                  "[path]", "BasesPath=/var/opt/kaspersky/kav4fs/bases",
                  "[monitor.path]", "PidFile=/var/run/kav4fs/kavmon.pid");
        fake.file("/var/run/kav4fs/kavmon.pid", "1");
        fake.process("/opt/kaspersky/kav4fs/sbin/kav4fs-kavmonitor");
        // avp.set lists the base files, including readme.txt, which has no file. The expected date
        // is the later of the two bases' update stamps.
        fake.file("/var/opt/kaspersky/kav4fs/bases/avp.set", "daily.avc", "base001.avc", "readme.txt");
        fake.file("/var/opt/kaspersky/kav4fs/bases/daily.avc", "Antiviral database", "",
                  "Last update 21 Dec 2008 15:55:19 UTC");
        fake.file("/var/opt/kaspersky/kav4fs/bases/base001.avc", "Antiviral database",
                  "Last update 02 Nov 2008 10:00:00 UTC");
        assertStatus("Kav", false);
        // 15:55:19 UTC in daily.avc comes back as 12:55:19, the same three-hour shift as in the
        // layout above.
        assertDefinitions("Kav", "2.08.12.21", "2008-12-21 12:55:19 +00:00", "");
        Fake.assertNoLeak(() -> AVInfoProvider.get_dat_file_date("Kav"));
    }

    @Test
    public void avast() throws Exception
    {
        fake.file("/usr/lib/avast4workstation/bin/avast");
        // The script stands in for the tool's version query. The engine and the definitions
        // version are cut from these two lines, and the dash in the VPS number becomes a dot.
        fake.script("/usr/bin/avast", "avast v4.8.1169", "VPS: 000823-1 (date: 21.12.2008)");
        // The definitions file is looked up under the running user's home folder.
        fake.file(System.getProperty("user.home") + "/.avast/400.vps", "VPS file 21.12.2008 built");
        assertStatus("avast", true);
        assertDefinitions("avast", "000823.1", "2008-12-21 00:00:00 +00:00", "4.8.1169");

        // the tool it runs is missing
        Files.delete(Paths.get("/usr/bin/avast"));
        assertEquals("", AVInfoProvider.get_dat_file_version("avast"));
        assertEquals("", AVInfoProvider.get_engine_version("avast"));
    }

    @Test
    public void avg() throws Exception
    {
        fake.file("/opt/grisoft/avg7/etc/avg.conf", "[OnAccessScanner]", "numOfDaemons = 2");
        // the scanner goes on printing after its version lines, more than a pipe holds
        List<String> output = new ArrayList<>(List.of("AVG7 Anti-Virus command line scanner",
                "Program version 7.5.51, engine 442", "Virus Database: Version 269.24.1/1509 2008-06-17"));
        // 2000 lines of about 60 bytes make about 120 KB, so the script blocks on a full pipe
        // unless its output is read while it runs.
        output.addAll(Collections.nCopies(2000, "Usage: avgscan [options] <path>... options are listed below"));
        fake.script("/opt/grisoft/avg7/bin/avgscan", output.toArray(new String[0]));
        fake.dir("/Applications/AVG AntiVirus.app/Contents/AvgOnAccess.kext");
        fake.process("/opt/fake/avgscan");
        // enabled through the on-access daemon of the Mac layout
        fake.process("/opt/fake/avgscand");
        assertStatus("avg", true);
        // The database version joins the numbers on either side of the slash with a dot, and the
        // engine is the number after "engine" on the program line.
        assertDefinitions("avg", "269.24.1.1509", "2008-06-17 00:00:00 +00:00", "442");
        // Ten runs of the scanner must not leave pipes or files open.
        Fake.assertNoLeak(() -> AVInfoProvider.get_engine_version("avg"));
    }

    @Test
    public void avg_mac_scanner_without_on_access_daemon() throws Exception
    {
        // Same folder and scanner process as above, but with no on-access daemon the product is
        // running yet not enabled.
        fake.dir("/Applications/AVG AntiVirus.app/Contents/AvgOnAccess.kext");
        fake.process("/opt/fake/avgscan");
        assertStatus("Avg", false);
    }

    @Test
    public void mcafee_vscanx() throws Exception
    {
        // The banner supplies the engine version and the data file number. Its date has no time of
        // day, so it comes back at midnight UTC.
        fake.script("/usr/local/vscanx/vscanx", "Virex command line scanner",
                    "Scan engine v5.4.1 for Mac", "Virus data file v5412 created Mar 05 2009");
        // An empty line sits between the key and its true value, and the layout must still read as
        // enabled.
        fake.file("/Library/Preferences/com.mcafee.virex.prefs.plist",
                  "<dict>", "\t<key>AutoDetectFore</key>", "", "\t<true/>", "</dict>");
        fake.process("/opt/fake/Virex");
        assertStatus("virex", true);
        assertDefinitions("virex", "5412", "2009-03-05 00:00:00 +00:00", "5.4.1");
    }

    @Test
    public void mcafee_vshield_scanner() throws Exception
    {
        fake.file("/usr/local/vscanx/VShieldScanner");
        // Here every value comes from a binary plist, with the DAT time as ISO date-and-time text.
        fake.plist("/Library/Preferences/com.mcafee.virusscan.plist", "OAS_Enable", true,
                   "Update_DATVersion", "5412", "Update_EngineVersion", "5.3.0",
                   "Update_DAT_Time", "2009-03-05T10:20:30");
        fake.process("/opt/fake/VShieldScanner");
        assertStatus("Virex", true);
        assertDefinitions("Virex", "5412", "2009-03-05 10:20:30 +00:00", "5.3.0");
    }

    @Test
    public void mcafee_anti_malware() throws Exception
    {
        fake.file("/usr/local/McAfee/AntiMalware/VShieldService");
        fake.plist("/Library/Preferences/com.mcafee.ssm.antimalware.plist", "OAS_Enable", true,
                   "Update_DATVersion", "6801", "Update_EngineVersion", "5.4.0",
                   "Update_DAT_Time", "1236248430");
        fake.process("/opt/fake/VShieldService");
        assertStatus("VIrex", true);
        assertDefinitions("VIrex", "6801", "2009-03-05 10:20:30 +00:00", "5.4.0");
    }

    @Test
    public void sophos() throws Exception
    {
        // The data file date spells out the month and comes back at midnight UTC.
        fake.script("/usr/bin/sweep", "Sophos Anti-Virus", "Product version           : 4.98.0",
                    "Engine version            : 3.5", "Virus data version        : 4.98",
                    "Data file date            : 05 March 2009");
        // Enabled comes out true here, as it also does with no plist at all in the last test.
        fake.plist("/Library/Preferences/com.sophos.sav.plist", "AutoLaunch", true);
        fake.process("/opt/fake/SophosAntiVirus");
        assertStatus("sophos", true);
        assertDefinitions("sophos", "4.98", "2009-03-05 00:00:00 +00:00", "3.5");
    }

    @Test
    public void norton() throws Exception
    {
        fake.file("/usr/bin/navx");
        // The folder names end in dates, and the expected version and date follow the later
        // folder, so the newest engine folder is the one used.
        fake.dir("/Library/Application Support/Symantec/AntiVirus/Engine20070901");
        fake.dir("/Library/Application Support/Symantec/AntiVirus/Engine20071004");
        // ps cuts process names to 15 characters, so the 17-character name is added by hand
        ProcessesSingleton.refresh();
        // The entry is added after the refresh, which is what reads the list from ps. The lambda
        // answers every path lookup with null, so the entry has no known path.
        ProcessesSingleton.get_instance().add(new ProcessInfo(
                ProcessHandle.current().pid() + " NortonAutoProtect", (pid, cmd) -> null,
                ProcessInfoType.STANDARD));
        // assertStatus is not used here because it refreshes the process list after the entry was
        // added by hand.
        assertTrue(AVInfoProvider.is_installed("nortonav"));
        assertTrue(AVInfoProvider.is_running("nortonav"));
        assertTrue(AVInfoProvider.is_enabled("nortonav"));
        assertDefinitions("nortonav", "1.07.10.04", "2007-10-04 00:00:00 +00:00", "");
    }

    @Test
    public void definitions_age_in_whole_days()
    {
        // Three days plus one minute back, so counting whole days rounds down to 3 and the few
        // seconds the test takes can't change it.
        long three_days_ago = System.currentTimeMillis() - 3L * 86400000 - 60000;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = utc.format(new Date(three_days_ago));
        // The age comes back as text, and the date passed in carries the " +00:00" suffix that the
        // date getter produces.
        assertEquals("3", AVInfoProvider.get_dat_days_old(date + " +00:00"));
    }

    @Test
    public void unknown_names_absent_products_and_bad_dates()
    {
        // A name outside the policy is unsupported, and its lookups give false or the empty string
        // instead of throwing.
        assertFalse(AVInfoProvider.is_supported("mcafee"));
        assertFalse(AVInfoProvider.is_installed("mcafee"));
        assertEquals("", AVInfoProvider.get_dat_file_version("mcafee"));

        ProcessesSingleton.refresh();

        for (String name : AVInfoProvider.names_in_policy)
        {
            // Upper-case names show that matching ignores case. With no layout laid out, nothing
            // may be installed or running.
            String upper = name.toUpperCase();
            assertTrue(AVInfoProvider.is_supported(upper));
            assertFalse(AVInfoProvider.is_installed(upper), name);
            assertFalse(AVInfoProvider.is_running(upper), name);
            // Sophos reads no plist file as its default: enabled
            assertEquals(name.equals("sophos"), AVInfoProvider.is_enabled(upper), name);
            for (String value : new String[] {AVInfoProvider.get_dat_file_version(upper),
                                              AVInfoProvider.get_dat_file_date(upper),
                                              AVInfoProvider.get_engine_version(upper)})
                assertTrue(value == null || value.isEmpty(), name + ": " + value);
        }

        // Text that is not in the provider's own date format gives an empty age, and so does null,
        // instead of an exception.
        assertEquals("", AVInfoProvider.get_dat_days_old("05 March 2009"));
        assertEquals("", AVInfoProvider.get_dat_days_old(null));
    }
}
