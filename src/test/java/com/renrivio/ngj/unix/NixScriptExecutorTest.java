/*
 * Tests NixScriptExecutor against real shell processes. A script's path and arguments must reach
 * it unsplit, and a missing script is skipped only when asked. Commands run through bash with or
 * without waiting, and execute feeds standard input and gathers standard output and error.
 */
package com.renrivio.ngj.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NixScriptExecutorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final NixScriptExecutor executor = new NixScriptExecutor();

    @Test
    public void scriptPathAndArgumentsAreOneWordEach() throws Exception {
        // The folder name holds a space, a semicolon and single quotes, so the path reaches the
        // script intact only if passed as one word.
        File dir = tmp.newFolder("a dir; with 'quotes'");
        File out = new File(tmp.getRoot(), "out");
        File script = new File(dir, "args.sh");
        Files.write(script.toPath(), ("printf '%s\\n' \"$@\" > '" + out + "'\nexit 7\n").getBytes());
        script.setExecutable(true);
        // The script's exit status 7 is returned. printf puts each argument on its own line, so
        // the file shows none was split or expanded.
        assertEquals(7, executor.executeScript(script, new String[] {"it's", "two words", "$HOME"}, false, true));
        assertEquals("it's\ntwo words\n$HOME\n", new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void missingScriptIsSkippedOnlyWhenAskedTo() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.sh");
        // With the first flag true a missing script returns EXIT_SUCCESS; with it false the call
        // throws FileNotFoundException.
        assertEquals(ScriptExecutor.EXIT_SUCCESS, executor.executeScript(missing, true, true));
        try {
            executor.executeScript(missing, false, true);
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void commandRunsThroughBash() throws Exception {
        // [[ ]] is bash syntax; waiting returns the command's exit status 3.
        assertEquals(3, executor.executeCommand("[[ a == a ]] && exit 3", true));
        File done = new File(tmp.getRoot(), "done");
        // Not waiting returns -1 at once while the command runs on. The loop then waits up to
        // about five seconds for its file to appear.
        assertEquals(-1, executor.executeCommand("sleep 0.2; touch '" + done + "'; exit 3", false));
        for (int i = 0; i < 50 && !done.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("a command not waited for runs on", done.exists());
    }

    @Test
    public void executeFeedsStdinAndGathersBothOutputs() throws Exception {
        StringBuffer out = new StringBuffer();
        StringBuffer err = new StringBuffer();
        // The non-ASCII input must come back unchanged on standard output, with the error text
        // gathered apart and exit status 2 returned.
        assertEquals(2, executor.execute(new String[] {"/bin/sh", "-c", "cat; echo oops >&2; exit 2"},
                "grüße\n", out, err));
        assertEquals("grüße\n", out.toString());
        assertEquals("oops\n", err.toString());
    }
}
