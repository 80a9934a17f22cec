/*
 * A JUnit extension that builds files, folders, output-printing scripts, binary plists and live
 * processes at absolute paths, and records everything it creates. Every creator goes through
 * _create, which notes the new path and each parent folder it had to make. afterEach kills the
 * started processes and then deletes all recorded paths deepest first. Paths created by other
 * means are not tracked and must be cleaned up by the test itself.
 */
package CheckPoint.ICS;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lays out a fake product installation at the fixed paths the providers read (inside the test
 * sandbox's throwaway overlays), and removes it and stops its processes after each test.
 */
public class Fake implements AfterEachCallback
{
    /**
     * Every path this instance made, including parent folders that did not exist before. Folders
     * that already existed are never recorded, so cleanup leaves them in place.
     */
    private final List<Path> _paths = new ArrayList<>();
    /**
     * Processes started by process(), killed in afterEach.
     */
    private final List<Process> _procs = new ArrayList<>();

    private Path _create(String path) throws IOException
    {
        Path p = Paths.get(path);
        // Walks up until it reaches an existing folder, so only the folders this call creates are
        // recorded for removal.
        for (Path d = p.getParent(); d != null && !Files.exists(d); d = d.getParent())
            _paths.add(d);
        // A path with no parent folder fails here, because createDirectories is given null.
        Files.createDirectories(p.getParent());
        _paths.add(p);
        return p;
    }

    public Path file(String path, String... lines) throws IOException
    {
        // With no lines the file is created empty. An existing file is overwritten, and a repeated
        // path is recorded twice, which deleteIfExists in the cleanup tolerates.
        return Files.write(_create(path), Arrays.asList(lines));
    }

    public void dir(String path) throws IOException
    {
        Files.createDirectory(_create(path));
    }

    /** An executable that prints the given lines. */
    public void script(String path, String... lines) throws IOException
    {
        // The quoted heredoc makes the shell print the lines exactly as given, without expanding $
        // or backticks in them.
        List<String> body = new ArrayList<>(Arrays.asList("#!/bin/sh", "cat <<'EOF'"));
        body.addAll(Arrays.asList(lines));
        body.add("EOF");
        file(path, body.toArray(new String[0])).toFile().setExecutable(true);
    }

    /** A binary plist of key, value pairs. */
    public void plist(String path, Object... pairs) throws IOException
    {
        NSDictionary dict = new NSDictionary();
        // Arguments are read in pairs. An odd count throws on the missing value, and a key that is
        // not a String fails the cast.
        for (int i = 0; i < pairs.length; i += 2)
            dict.put((String) pairs[i], pairs[i + 1]);
        // Saved in binary form, so code that reads it must convert it rather than match XML text
        // in the file.
        PropertyListParser.saveAsBinary(dict, _create(path).toFile());
    }

    /** A copy of sleep started from path, so ps lists it under the file's name. */
    public Process process(String path) throws IOException
    {
        Path p = _create(path);
        // REPLACE_EXISTING lets a test start the same path twice.
        Files.copy(Paths.get("/usr/bin/sleep"), p, StandardCopyOption.REPLACE_EXISTING);
        // 300 seconds keeps the process alive for the whole test, and afterEach kills it when the
        // test ends.
        Process proc = new ProcessBuilder(path, "300").start();
        _procs.add(proc);
        return proc;
    }

    /** Fails when ten calls leave ten or more files or pipes open in this JVM. */
    public static void assertNoLeak(Runnable call)
    {
        // Counts this JVM's open descriptors through the Linux /proc/self/fd listing.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++)
            call.run();
        // The bound allows fewer than one leaked descriptor per call on average, so a stray
        // descriptor opened once does not fail the check.
        assertTrue(new File("/proc/self/fd").list().length < before + 10, "files left open");
    }

    public void afterEach(ExtensionContext context) throws Exception
    {
        for (Process proc : _procs)
            proc.destroyForcibly().waitFor();
        // a folder sorts before what it holds, so the reverse order empties it first
        _paths.sort(Collections.reverseOrder());
        for (Path p : _paths)
            Files.deleteIfExists(p);
    }
}
