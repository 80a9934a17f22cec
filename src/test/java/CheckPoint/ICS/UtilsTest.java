/*
 * Covers the helper classes: joining and splitting paths, numbered temp names and the ICS temp
 * folder, config lookup by section, starting external tools with a timeout, and reading the value
 * right after a key in a plist. Fake lays out the files and folders and removes them after each
 * test.
 */
package CheckPoint.ICS;

import static org.junit.jupiter.api.Assertions.*;

import CheckPoint.ICS.Linux.LTA.Utils.MacPLUTIL;
import CheckPoint.ICS.Linux.LTA.Utils.ProcessStarter;
import CheckPoint.ICS.Utils.CfgFileParser;
import CheckPoint.ICS.Utils.PathHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.io.BufferedReader;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;

public class UtilsTest
{
    @RegisterExtension
    final Fake fake = new Fake();

    @Test
    public void paths() throws Exception
    {
        // Joining collapses the extra slashes between the two parts into one.
        assertEquals("/home/u/x", PathHandler.build_path("/home/u//", "/x"));
        // A null folder yields a rooted path, a null name keeps the trailing slash, blank parts
        // are trimmed, and two nulls give null.
        assertEquals("/x", PathHandler.build_path(null, "x"));
        assertEquals("a/", PathHandler.build_path("a", null));
        assertEquals("/x", PathHandler.build_path("  ", " /x"));
        assertNull(PathHandler.build_path(null, null));

        // Backslashes count as separators too, and a path ending in a separator has no name.
        assertEquals("c.exe", PathHandler.get_name_from_full_path("a\\b\\c.exe"));
        assertNull(PathHandler.get_name_from_full_path("/usr/bin/"));
        // The folder part keeps its trailing slash, and a bare name has no folder part.
        assertEquals("/usr/bin/", PathHandler.get_path_from_full_path("/usr/bin/ps"));
        assertNull(PathHandler.get_path_from_full_path("ps"));

        fake.dir("/opt/fake/tmp");
        // Numbering starts at 0 and takes the first unused number; a trailing slash on the folder
        // is accepted too.
        assertEquals("/opt/fake/tmp/log0", PathHandler.get_temp_file_name("/opt/fake/tmp", "log"));
        fake.file("/opt/fake/tmp/log0");
        assertEquals("/opt/fake/tmp/log1", PathHandler.get_temp_file_name("/opt/fake/tmp/", "log"));

        File ics = new File(System.getProperty("user.home"), ".ics");
        // The canonical path is returned, and the folder exists afterwards.
        assertEquals(ics.getCanonicalPath(), PathHandler.get_ics_temp_dir());
        assertTrue(ics.isDirectory());
    }

    @Test
    public void config_values_by_section() throws Exception
    {
        fake.file("/opt/fake/test.conf", "top = 1", "[network]", "key =  net value  ",
                  "[net.other]", "other=2");
        CfgFileParser parser = new CfgFileParser(new RandomAccessFile("/opt/fake/test.conf", "r"));

        // A null section means the keys that come before the first header.
        assertEquals("1", parser.get_value("top", null));
        // trailing whitespace stays
        assertEquals("net value  ", parser.get_value("key", "network"));
        // [net.other] is a separate section, so a key is found only in the exact section asked
        // for.
        assertNull(parser.get_value("other", "network"));
        assertNull(parser.get_value("top", "network"));
        assertNull(parser.get_value("key", "missing"));
    }

    @Test
    public void started_tools_and_their_timeout() throws Exception
    {
        // The tool's output comes back as a reader, or as null when the tool runs past the timeout
        // or can't start.
        BufferedReader out = ProcessStarter.start_process("echo hello", 5000L);
        assertEquals("hello", out.readLine());
        // more output than a pipe holds
        assertEquals(30000, ProcessStarter.start_process("seq 30000", 5000L).lines().count());
        // wait_for_process returns the tool's exit code, which is 1 for false.
        assertEquals(1, ProcessStarter.wait_for_process(Runtime.getRuntime().exec("false"), 5000L));

        long start = System.currentTimeMillis();
        assertNull(ProcessStarter.start_process("sleep 30", 300L));
        // The 300 ms timeout must stop the wait long before sleep's 30 seconds are up.
        assertTrue(System.currentTimeMillis() - start < 10000);
        // A missing executable also gives null instead of an exception.
        assertNull(ProcessStarter.start_process("/opt/fake/no-such-tool", 5000L));
    }

    @Test
    public void plist_value_after_key() throws Exception
    {
        fake.plist("/opt/fake/test.plist", "OAS_Enable", true, "Update_DATVersion", "5412");
        MacPLUTIL plist = new MacPLUTIL("/opt/fake/test.plist");

        // The binary plist is read back as XML text, so the line after the key is a tab followed
        // by <true/>.
        Matcher m = plist.find_pattern_after_key("OAS_Enable", ".+true.*", true);
        assertEquals("\t<true/>", m.group());
        m = plist.find_pattern_after_key("Update_DATVersion", "\\s*<string>(.*)</string>");
        assertEquals("5412", m.group(1));
        // only the value right after the key counts
        assertNull(plist.find_pattern_after_key("OAS_Enable", ".*<string>.*"));
        assertNull(plist.find_pattern_after_key("Absent", ".*"));

        fake.plist("/opt/fake/My Prefs/test.plist", "OAS_Enable", true);
        // A space in the folder name must not break the reading.
        assertNotNull(new MacPLUTIL("/opt/fake/My Prefs/test.plist").find_pattern_after_key("OAS_Enable", ".+true.*", true));

        fake.file("/opt/fake/broken.plist", "not a plist");
        // A file that is not a plist gives null instead of an exception.
        assertNull(new MacPLUTIL("/opt/fake/broken.plist").find_pattern_after_key("OAS_Enable", ".*", true));
    }
}
