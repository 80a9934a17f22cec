/*
 * Compares the machine-information getters with values read directly from system properties and
 * /proc. The Linux test checks names, memory and the CPU entries from the sandbox's cpuinfo. The
 * Mac test switches os.name so the same getters take their Mac route, and expects one CPU entry
 * and the same memory.
 */
package CheckPoint.ICS;

import static org.junit.jupiter.api.Assertions.*;

import CheckPoint.ICS.Linux.LTA.CommonInfoProvider;
import CheckPoint.ICS.Linux.LTA.Utils.PCInfo;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class MachineInfoTest
{
    private static final String XEON = "Intel(R) Xeon(R) CPU E5-2680 v4 @ 2.40GHz";
    private static final String CORE = "Intel(R) Core(TM) i7-8700 CPU @ 3.20GHz";

    @Test
    public void names_and_linux_hardware_from_proc() throws Exception
    {
        assertEquals("Linux", CommonInfoProvider.get_os_name());
        assertEquals(System.getProperty("os.version"), PCInfo.get_os_version());
        assertEquals(System.getProperty("user.name"), CommonInfoProvider.get_user_name());
        String host = Files.readString(Paths.get("/proc/sys/kernel/hostname")).trim();
        // The PC name is the hostname up to its first dot.
        assertEquals(host.split("\\.")[0], CommonInfoProvider.get_pc_name());

        String meminfo = Files.readString(Paths.get("/proc/meminfo"));
        long kb = Long.parseLong(meminfo.replaceAll("(?s).*MemTotal:\\s*(\\d+).*", "$1"));
        // MemTotal is in kB, so memory is whole MB rounded down; for example, 16303572 kB gives
        // 15921.
        assertEquals(kb / 1024, PCInfo.get_memory());
        // /proc/cpuinfo is the sandbox's src/test/sandbox/cpuinfo.
        assertArrayEquals(new String[] {XEON, CORE}, PCInfo.get_cpu_type());
        // The first speed differs from the 2.40 in its model name, so speeds are not parsed from
        // the model text.
        assertArrayEquals(new double[] {2.39423, 3.2}, PCInfo.get_cpu_speed(), 1e-9);
    }

    @Test
    public void mac_hardware_from_system_profiler()
    {
        int memory = PCInfo.get_memory();

        String os_name = System.getProperty("os.name");
        // Changing os.name is enough to switch to the Mac route, so the platform is checked on
        // every call, not once.
        System.setProperty("os.name", "Mac OS X");
        try
        {
            assertArrayEquals(new String[] {XEON}, PCInfo.get_cpu_type());
            assertArrayEquals(new double[] {2.39423}, PCInfo.get_cpu_speed(), 1e-9);
            assertEquals(memory, PCInfo.get_memory());
        }
        finally
        {
            // Restored in finally so that later tests see the real platform.
            System.setProperty("os.name", os_name);
        }
    }
}
