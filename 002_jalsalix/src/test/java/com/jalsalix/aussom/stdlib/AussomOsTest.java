/*
 * Tests the os extern class by registering it in one engine under "os" and evaluating script text
 * that calls it. Each test builds script source, runs it with eval, then reads the result. Result
 * maps are unwrapped with map, and their entries are read as strings with str. JUnit's default
 * lifecycle gives each test a new instance and so a new engine, which keeps script locals such as
 * v and r within one test. The process tests depend on /bin/sh, printf and echo being on the
 * machine.
 */
package com.jalsalix.aussom.stdlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.Engine;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The os module as scripts reach it: registered as "os" and called from script text. */
class AussomOsTest {
    /**
     * JUnit creates one instance per test method by default, so each test gets its own engine and
     * no script variables carry from one test to the next.
     */
    private final Engine engine = new Engine();

    AussomOsTest() {
        // Registering under the name "os" is what lets script text say os.run, os.exec and so on.
        // eval relies on this having been done in the constructor.
        engine.addExternClass("os", AussomOs.class);
    }

    private AussomType eval(String src) throws aussomException {
        // Parses the text with line numbering starting at 1 and evaluates it. The tests treat the
        // returned value as the result of the script's single call.
        return engine.evalParsedScript(engine.parseScriptLine(src, 1));
    }

    private static Map<String, AussomType> map(AussomType t) {
        // The cast is unchecked. A call that answers something other than a map fails here with
        // ClassCastException, before any assertion runs.
        return ((AussomMap) t).getValue();
    }

    private static String str(Map<String, AussomType> m, String key) {
        // Every entry is compared in its string form, so numbers and booleans are asserted as "3"
        // or "false". A missing key throws NullPointerException.
        return m.get(key).getValueString();
    }

    @Test
    void runFeedsStdinAndSplitsOutputAndExitCode() throws Exception {
        Map<String, AussomType> r = map(eval(
                "os.run([\"/bin/sh\", \"-c\", \"cat; echo oops >&2; exit 3\"], {\"stdin\": \"abc\", \"mergeStderr\": false});"));
        assertEquals("abc", str(r, "stdout").strip());
        assertEquals("oops", str(r, "stderr").strip());
        assertEquals("3", str(r, "exitCode"));
        assertEquals("false", str(r, "success"));
    }

    @Test
    void execRunsThroughTheShellWithMergedOutput() throws Exception {
        Map<String, AussomType> r = map(eval("os.exec(\"echo hi; echo err >&2; exit 2\", false);"));
        // Both echo lines land in one "result" string in the order they were written, so stdout
        // and stderr are merged. Line separators are normalised to \n before comparing.
        assertEquals("hi\nerr\n", str(r, "result").replace(System.lineSeparator(), "\n"));
        assertEquals("2", str(r, "exitCode"));
        assertEquals("false", str(r, "success"));
    }

    @Test
    void execRawPassesArgvWithoutShellAndReportsSpawnFailure() throws Exception {
        // printf repeats the "%s|" format once per argument, so two arguments give "a b|$HOME|".
        // The space survives and $HOME stays literal, which shows no shell split or expanded them.
        Map<String, AussomType> r = map(eval("os.execRaw([\"printf\", \"%s|\", \"a b\", \"$HOME\"], false);"));
        assertEquals("a b|$HOME|", str(r, "result").strip());
        assertEquals("0", str(r, "exitCode"));
        // A path that cannot be started still answers a map, with success false and no exitCode
        // key.
        Map<String, AussomType> bad = map(eval("os.execRaw([\"/nonexistent/aussom-cmd\"], false);"));
        assertEquals("false", str(bad, "success"));
        assertFalse(bad.containsKey("exitCode"));
    }

    @Test
    void setEnvIsSeenByGetEnvAndByChildrenOfRun() throws Exception {
        // Three statements run in one script: setEnv, then getEnv into local v, then a shell
        // string whose child prints the variable into r. Both are then read back from the script
        // environment's locals.
        eval("os.setEnv(\"AUSSOM_OS_TEST\", \"v1\");\n"
                + "v = os.getEnv(\"AUSSOM_OS_TEST\", null);\n"
                + "r = os.run(\"echo $AUSSOM_OS_TEST\", null);");
        assertEquals("v1", engine.getScriptEnvironment().getLocals().get("v").getValueString());
        assertEquals("v1", str(map(engine.getScriptEnvironment().getLocals().get("r")), "stdout").strip());
    }

    @Test
    void platformInfoAgreesWithTheJvm() throws Exception {
        String os = System.getProperty("os.name").toLowerCase();
        // Maps os.name the same way the test expects getOsType to: anything containing "win" is
        // windows, "mac" is mac, and every other name counts as linux.
        String expected = os.contains("win") ? "windows" : os.contains("mac") ? "mac" : "linux";
        assertEquals(expected, eval("os.getOsType();").getValueString());
        assertEquals(String.valueOf(expected.equals("linux")), eval("os.isLinux();").getValueString());
        assertEquals(System.getProperty("java.io.tmpdir"), eval("os.getTmpDir();").getValueString());
    }

    @Test
    void readLineReturnsLinesThenNullAtEof() throws Exception {
        InputStream old = System.in;
        // Replaces System.in with three lines, the middle one empty. readLine must answer "first",
        // "", "last" and then null at end of input. The finally block restores the real stream.
        System.setIn(new ByteArrayInputStream("first\n\nlast\n".getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals("first", eval("os.readLine(null);").getValueString());
            assertEquals("", eval("os.readLine(null);").getValueString());
            assertEquals("last", eval("os.readLine(null);").getValueString());
            assertTrue(eval("os.readLine(null);").isNull());
        } finally {
            System.setIn(old);
        }
    }
}
