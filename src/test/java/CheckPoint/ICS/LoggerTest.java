/*
 * Checks the logger's two ways of being set up, by capturing System.out and reading the log file
 * under user.home/.ics. print_at_each_level logs one error, one warning and one debug line. With
 * the level taken from ICSLOG, errors and warnings reach both console and file, debug is dropped,
 * and the error carries its source name. When set up through a caller's performer with file-only
 * output, nothing reaches the console, and the performer must be asked for init and the file
 * writer.
 */
package CheckPoint.ICS;

import static org.junit.jupiter.api.Assertions.*;

import CheckPoint.ICS.Utils.IPrivilegedOperationsPerformer;
import CheckPoint.ICS.Utils.Logger;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The build runs the tests with ICSLOG=1 and user.home in the build folder. */
public class LoggerTest
{
    private static String log() throws Exception
    {
        // The log grows across tests, so each check searches for that test's unique mark instead
        // of comparing the whole file.
        return Files.readString(Paths.get(System.getProperty("user.home"), ".ics", "ics.log"));
    }

    private static String print_at_each_level(String mark)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before it is read.
        System.setOut(new PrintStream(console, true));
        try
        {
            Logger.println(mark + " error", Logger.LEVEL_ERROR, "LoggerTest");
            Logger.println(mark + " warning", Logger.LEVEL_WARNING);
            Logger.print(mark + " debug");
        }
        finally
        {
            // System.out is restored even if logging throws, so later tests print normally.
            System.setOut(out);
        }
        return console.toString();
    }

    @Test
    public void init_takes_level_from_ICSLOG() throws Exception
    {
        assertTrue(Logger.init());
        // Sleeping a second and then truncating now to the whole second lets a one-second stamp
        // prove it came from the write and not from init.
        Thread.sleep(1000);
        long second = System.currentTimeMillis() / 1000 * 1000;
        String mark = "plain" + System.nanoTime();
        String console = print_at_each_level(mark);

        // The console puts the source name as "LoggerTest. " before the error text, and the
        // warning carries no source.
        assertEquals("LoggerTest. " + mark + " error\n" + mark + " warning\n", console);
        String log = log();
        assertTrue(log.contains(". LoggerTest. " + mark + " error\n"));
        assertTrue(log.contains(". " + mark + " warning\n"));
        assertFalse(log.contains(mark + " debug"));
        // stamped when written, not when the logger was initialised
        String line = log.lines().filter(l -> l.contains(mark)).findFirst().get();
        Date stamp = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
                .parse(line.substring(0, line.indexOf(". ")));
        assertTrue(stamp.getTime() >= second, line);
    }

    @Test
    public void init_through_a_callers_performer_only_in_file() throws Exception
    {
        List<String> calls = new ArrayList<>();
        IPrivilegedOperationsPerformer performer = (IPrivilegedOperationsPerformer) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IPrivilegedOperationsPerformer.class},
                (proxy, method, args) -> {
                    // Records the name of the method the logger asks for, then calls that static
                    // no-argument method on the given class.
                    calls.add((String) args[1]);
                    return ((Class<?>) args[0]).getMethod((String) args[1]).invoke(null);
                });

        assertTrue(Logger.init(performer, true));
        String mark = "performer" + System.nanoTime();
        // With true as the second argument, output goes only to the file, so the console capture
        // stays empty.
        assertEquals("", print_at_each_level(mark));

        String log = log();
        assertTrue(log.contains(". LoggerTest. " + mark + " error\n"));
        assertFalse(log.contains(mark + " debug"));
        // The performer must be asked for init once and then for create_file_writer twice, as
        // these logged lines produce.
        assertEquals(List.of("init", "create_file_writer", "create_file_writer"), calls);
    }
}
