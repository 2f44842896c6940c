/*
 * Starts the ZPE main class in a separate JVM with its cache directory inside a temporary folder.
 * It then checks the exit status, the printed output and the error text, and how the plan cache
 * under cache/hypr is written, reused and rewritten across runs of one script.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZPEStartTest {
    @TempDir
    Path folder;

    /** Runs ZPE.main in a new JVM, as `java -jar` does, and gives its exit status, output and errors. */
    private String[] start(String... arguments) throws Exception {
        // The five fixed slots are the java binary, the cache property, -cp, the class path and
        // the main class; the script path and its arguments follow.
        String[] command = new String[arguments.length + 5];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-Dzpe.cache.directory=" + folder.resolve("cache");
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = ZPE.class.getName();
        System.arraycopy(arguments, 0, command, 5, arguments.length);
        File output = folder.resolve("out.txt").toFile();
        File errors = folder.resolve("err.txt").toFile();
        // Output and errors go to files that are read only after waitFor returns, then stripped of
        // surrounding whitespace.
        int status = new ProcessBuilder(command).redirectOutput(output).redirectError(errors).start().waitFor();
        return new String[]{String.valueOf(status), Files.readString(output.toPath()).strip(),
                Files.readString(errors.toPath()).strip()};
    }

    @Test
    void runsAScriptThroughThePlanCache() throws Exception {
        Path script = folder.resolve("greet.zpe");
        Files.writeString(script, "function main($name)\nprint(\"Hello \" & $name)\nreturn 6 * 7\nend function\n");
        String[] first = start(script.toString(), "World");
        assertEquals("0", first[0], first[2]);
        assertEquals("Hello World\n42", first[1]);
        // The listing is taken once, after the first run; later checks reuse entries[0], so a
        // rewrite must land on that same file.
        File[] entries = folder.resolve("cache").resolve("hypr").toFile().listFiles();
        assertEquals(1, entries.length);
        long written = entries[0].lastModified();
        // Waiting over a second lets a later rewrite show a strictly greater modification time.
        Thread.sleep(1100);

        assertEquals("Hello you\n42", start(script.toString(), "you")[1]);
        assertEquals(written, entries[0].lastModified(), "a cache hit writes no new entry");

        Files.writeString(script, "function main($name)\nreturn \"Bye \" & $name\nend function\n");
        assertEquals("Bye you", start(script.toString(), "you")[1]);
        assertTrue(entries[0].lastModified() > written, "a changed script misses and is stored again");
    }

    @Test
    void aCompileErrorOrAMissingFileExitsWithStatusOne() throws Exception {
        Path script = folder.resolve("broken.zpe");
        // The unclosed parenthesis makes the script fail to compile, and the error text must
        // mention a line.
        Files.writeString(script, "function main()\nreturn (1 +\nend function\n");
        String[] broken = start(script.toString());
        assertEquals("1", broken[0]);
        assertTrue(broken[2].contains("line"), broken[2]);

        String[] missing = start(folder.resolve("none.zpe").toString());
        assertEquals("1", missing[0]);
        assertTrue(missing[2].startsWith("Usage:"), missing[2]);
    }
}
