/*
 * Checks the firewall provider against fake layouts. One test installs every supported firewall at
 * once and expects all three flags set. Another shows one product enabled from its switch file
 * alone, and the last shows unknown names unsupported and absent firewalls reported off. Fake lays
 * out the files, plists, scripts and processes and removes them after each test.
 */
package CheckPoint.ICS;

import static org.junit.jupiter.api.Assertions.*;

import CheckPoint.ICS.Linux.LTA.FWInfoProvider;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessesSingleton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

public class FWInfoProviderTest
{
    @RegisterExtension
    final Fake fake = new Fake();

    @Test
    public void every_firewall_installed_running_and_enabled() throws Exception
    {
        // This firewall needs only its agent process running, with no files laid out.
        fake.process("/usr/local/ilagent/bin/ilagentd");

        fake.file("/etc/init.d/iptables");
        fake.file("/var/lock/subsys/iptables");
        fake.file("/etc/sysconfig/iptables");
        // The settings file carries --enabled, followed by a port rule.
        fake.file("/etc/sysconfig/system-config-firewall", "--enabled", "--port=22:tcp");

        fake.file("/sbin/ipfw");
        // sysctl is replaced by a script that prints 1, so any setting the provider asks it for
        // reads as on.
        fake.script("/usr/sbin/sysctl", "1");
        fake.plist("/Library/Preferences/com.apple.alf.plist", "globalstate", 1);

        fake.file("/Applications/Norton Solutions/Norton Personal Firewall.app/Contents/MacOS/Norton Personal Firewall");
        fake.plist("/Library/Preferences/com.symantec.NPF.plist", "Filters Enabled", true);

        fake.file("/Library/Preferences/Intego/NetBarrier/Firewall.plist",
                  "<dict>", "\t<key>Firewall Set Index</key>", "\t<integer>2</integer>", "</dict>");
        fake.process("/opt/fake/NetBarrier");

        fake.file("/Library/Preferences/com.opendoor.doorstopx.plist");
        fake.file("/Library/StartupItems/DoorStopStartup/StartupParameters.plist");
        fake.process("/opt/fake/DoorStop X");

        fake.file("/Library/Preferences/SystemConfiguration/com.brianhill.brickhouse",
                  "<key>ENABLE_FIREWALL</key>", "", "<true/>");
        fake.process("/opt/fake/Flying Buttress");

        // The list is refreshed once, after all processes have started, so every name in the loop
        // sees them.
        ProcessesSingleton.refresh();
        for (String name : FWInfoProvider.names_in_policy)
        {
            assertTrue(FWInfoProvider.is_installed(name), name + " installed");
            assertTrue(FWInfoProvider.is_running(name), name + " running");
            assertTrue(FWInfoProvider.is_enabled(name), name + " enabled");
            // Each enabled check runs ten times to catch files or tool pipes left open.
            Fake.assertNoLeak(() -> FWInfoProvider.is_enabled(name));
        }
    }

    @Test
    public void netbarrier_switch_without_firewall_settings() throws Exception
    {
        // Only the switch plist with Global true and the integod process exist, and no
        // Firewall.plist is laid out, yet the firewall must read as enabled.
        fake.file("/Library/Preferences/Intego/NetBarrier/Switch.plist",
                  "<dict>", "\t<key>Global</key>", "\t<true/>", "</dict>");
        fake.process("/opt/fake/integod");

        ProcessesSingleton.refresh();
        assertTrue(FWInfoProvider.is_enabled("NetBarrier"));
        Fake.assertNoLeak(() -> FWInfoProvider.is_enabled("NetBarrier"));
    }

    @Test
    public void unknown_names_and_absent_firewalls()
    {
        // A name outside the policy is neither supported nor installed.
        assertFalse(FWInfoProvider.is_supported("pf"));
        assertFalse(FWInfoProvider.is_installed("pf"));

        ProcessesSingleton.refresh();

        for (String name : FWInfoProvider.names_in_policy)
        {
            String upper = name.toUpperCase();
            assertTrue(FWInfoProvider.is_supported(upper));
            assertFalse(FWInfoProvider.is_installed(upper), name);
            assertFalse(FWInfoProvider.is_running(upper), name);
            // With nothing laid out, every flag is false; no firewall defaults to enabled the way
            // one antivirus product does.
            assertFalse(FWInfoProvider.is_enabled(upper), name);
        }
    }
}
