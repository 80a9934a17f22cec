/*
 * Exercises file and process lookups. It covers the checksum and age of a real file and a process
 * that shows up only after the shared process list is refreshed. It also covers finding a
 * process's full path through lsof when its command line is relative, and the errors for a missing
 * file, a malformed process line and the LONG listing. Fake creates the files and processes and
 * removes them after each test.
 */
package CheckPoint.ICS;

import static org.junit.jupiter.api.Assertions.*;

import CheckPoint.ICS.Errors.ErrorCodes;
import CheckPoint.ICS.Errors.InternalException;
import CheckPoint.ICS.Linux.LTA.FileInfoProvider;
import CheckPoint.ICS.Linux.LTA.Utils.LSOFProcInfoRT;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessInfo;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessInfoType;
import CheckPoint.ICS.Linux.LTA.Utils.Processes;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessesSingleton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

public class FileInfoProviderTest
{
    @RegisterExtension
    final Fake fake = new Fake();

    @Test
    public void file_exists_checksum_and_age() throws Exception
    {
        // A fixed byte pattern, so the expected checksum is the same on every run.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 251);
        Path file = Files.write(fake.file("/opt/fake/data.bin"), data);
        // Two days and one hour back, so an age counted in whole days gives 2.
        file.toFile().setLastModified(System.currentTimeMillis() - 2L * 86400000 - 3600000);

        assertTrue(FileInfoProvider.exists(file.toString()));
        assertEquals("bbf1c77538f97ceeb1e03126edaa3594",
                     HexFormat.of().formatHex(FileInfoProvider.get_checksum(file.toString())));
        assertEquals(2, FileInfoProvider.get_days_old(file.toString()));
    }

    @Test
    public void running_process_found_after_refresh() throws Exception
    {
        // The name is absent before the process starts and still absent right after, because
        // lookups use the list as of the last refresh.
        assertFalse(FileInfoProvider.running("icsfakeproc"));
        fake.process("/opt/fake/icsfakeproc");
        assertFalse(FileInfoProvider.running("icsfakeproc"));

        ProcessesSingleton.refresh();
        assertTrue(FileInfoProvider.running("icsfakeproc"));
        // The bare file name and the full path both match the same entry.
        assertTrue(FileInfoProvider.running("/opt/fake/icsfakeproc"));
        // One matching process gives exactly one path.
        assertArrayEquals(new String[] {"/opt/fake/icsfakeproc"},
                          FileInfoProvider.get_running_path("icsfakeproc"));
    }

    @Test
    public void live_path_from_lsof_when_cmdline_is_relative() throws Exception
    {
        // started from its own folder, so /proc/<pid>/cmdline holds no absolute path
        fake.process("/opt/fake/icsrelproc").destroy();
        Process proc = new ProcessBuilder("./icsrelproc", "300").directory(new File("/opt/fake")).start();
        try
        {
            // A process line is the pid, a space and the name. Here the full path comes from the
            // lsof-based reader.
            ProcessInfo info = new ProcessInfo(proc.pid() + " icsrelproc", new LSOFProcInfoRT(),
                                               ProcessInfoType.STANDARD);
            assertEquals("/opt/fake/icsrelproc", info.get_full_path());
            assertEquals("icsrelproc", info.get_short_name());
            // A command that differs from the process's own yields no path.
            assertNull(new LSOFProcInfoRT().get_process_full_path_by_cmd((int) proc.pid(), "other"));
        }
        finally
        {
            // Killed here by hand, because it was started outside Fake, which stops only the
            // processes it started itself.
            proc.destroyForcibly().waitFor();
        }
    }

    @Test
    public void missing_file_bad_process_lines_and_long_listing()
    {
        assertFalse(FileInfoProvider.exists("/opt/fake/missing"));
        InternalException e = assertThrows(InternalException.class,
                () -> FileInfoProvider.get_checksum("/opt/fake/missing"));
        assertEquals(ErrorCodes.FILE_NOT_FOUND, e.get_code());

        e = assertThrows(InternalException.class,
                () -> new ProcessInfo("sshd", (pid, cmd) -> null, ProcessInfoType.STANDARD));
        assertEquals(ErrorCodes.WRONG_DATA_FORMAT, e.get_code());

        // The LONG listing can't be built and throws InternalException.
        assertThrows(InternalException.class, () -> new Processes(ProcessInfoType.LONG));
    }
}
