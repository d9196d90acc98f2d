package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.LoggingInt;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AussomOs {
    public AussomOs() {
    }

    /**
     * OsType enum.
     */
    public enum OsType {
        WINDOWS, MAC, LINUX
    }

    /**
     * Computed once at class load; later changes to os.name have no effect.
     */
    private static final OsType DETECTED_OS = detectOs();

    private static OsType detectOs() {
        String name = System.getProperty("os.name", "").toLowerCase();
        // Any name that is neither Windows nor Mac falls through to LINUX, so other Unix-like
        // systems are treated as Linux.
        if (name.startsWith("windows")) {
            return OsType.WINDOWS;
        } else if (name.contains("mac")) {
            return OsType.MAC;
        }
        return OsType.LINUX;
    }

    public static OsType getOsType() {
        return DETECTED_OS;
    }
    public static boolean isWindows() {
        return DETECTED_OS == OsType.WINDOWS;
    }
    public static boolean isMac() {
        return DETECTED_OS == OsType.MAC;
    }
    public static boolean isLinux() {
        return DETECTED_OS == OsType.LINUX;
    }

    private static volatile String SYSTEM_GLOBALS_PATH = null;

    /**
     * Returns the OS-specific system-globals modules directory. Ends with a
     * trailing separator so callers can concat directly. Result is cached
     * after first call.
     */
    public static String getSystemGlobalsPath() {
        // Read into a local once so the check and the return use the same value. Concurrent first
        // calls may each compute the path; they give the same result, so the race does no harm.
        String cached = SYSTEM_GLOBALS_PATH;
        if (cached != null) return cached;
        if (DETECTED_OS == OsType.LINUX) {
            cached = "/var/lib/aussom/modules/";
        } else if (DETECTED_OS == OsType.MAC) {
            cached = "/Library/Application Support/Aussom/modules/";
        } else if (DETECTED_OS == OsType.WINDOWS) {
            String programData = System.getenv("PROGRAMDATA");
            // Falls back to the default location when PROGRAMDATA is unset or empty. For example,
            // "C:\ProgramData" gives "C:\ProgramData\Aussom\modules\".
            if (programData == null || programData.isEmpty()) {
                programData = "C:\\ProgramData";
            }
            cached = programData + "\\Aussom\\modules\\";
        } else {
            cached = "/var/lib/aussom/modules/";
        }
        SYSTEM_GLOBALS_PATH = cached;
        return cached;
    }

    // In-process env overlay. setEnv writes here; getEnv/hasEnv/getEnvs read
    // it before the OS environment, and run() passes it to child processes.
    private static final Map<String, String> ENV_OVERLAY = new ConcurrentHashMap<>();

    private static class StreamLogger extends Thread {
        private InputStream is;
        private boolean logToStdOut = true;
        /**
         * Filled by the reader thread and read by the caller after join, which makes the content
         * visible to the caller.
         */
        private StringBuffer sb = new StringBuffer();
        private final LoggingInt logger;

        public StreamLogger(InputStream inputStream, boolean LogToStdOut, LoggingInt Logger) {
            this.is = inputStream;
            this.logToStdOut = LogToStdOut;
            this.logger = Logger;
        }

        public String getResult() {
            return sb.toString();
        }

        @Override
        public void run() {
            // Uses the platform default charset, unlike the UTF-8 used for stdin.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            try {
                line = br.readLine();
                while (line != null) {
                    sb.append(line + System.lineSeparator());
                    if (logToStdOut)
                        logger.log(line);
                    line = br.readLine();
                }
            } catch (IOException e) {
                // The error text is appended to the captured output, so a read failure appears in
                // the result rather than being lost.
                sb.append(e.getMessage() + System.lineSeparator());
                if (logToStdOut)
                    logger.err(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Execute a command.
     *
     * @param args Arguments.
     * @return AussomType.
     */
    public AussomType exec(Environment env, ArrayList<AussomType> args) {
        // Get args
        String cmd = ((AussomString) args.get(0)).getValue();
        boolean logToStdOut = ((AussomBool) args.get(1)).getValue();

        // Build the shell command line.
        // The whole string is passed to the shell, so quoting, pipes and globbing are handled by
        // cmd.exe or /bin/sh.
        List<String> cmdParts = new ArrayList<>();
        if (isWindows()) {
            cmdParts.add("cmd.exe");
            cmdParts.add("/c");
            cmdParts.add(cmd);
        } else {
            cmdParts.add("/bin/sh");
            cmdParts.add("-c");
            cmdParts.add(cmd);
        }

        return runProcess(cmdParts, logToStdOut, env.getEngine().getLogger());
    }

    /**
     * Execute a raw command.
     *
     * @param args Arguments.
     * @return AussomType.
     */
    public AussomType execRaw(Environment env, ArrayList<AussomType> args) {
        // Get our list parts.
        AussomList al = (AussomList) args.get(0);
        List<String> cmdParts = new ArrayList<>();
        for (AussomType at : al.getValue()) {
            // Each list element becomes one argv entry with no shell in between, so spaces inside
            // an element are not split.
            cmdParts.add(at.getValueString());
        }

        // Get log to stdout flag.
        boolean logToStdOut = ((AussomBool) args.get(1)).getValue();
        return runProcess(cmdParts, logToStdOut, env.getEngine().getLogger());
    }

    /**
     * Helper method to run a process.
     *
     * @param cmdParts List of cmd parts.
     * @param logToStdOut True to log to stdout.
     * @param Logger Logger instance.
     * @return AussomMap.
     */
    private AussomMap runProcess(List<String> cmdParts, boolean logToStdOut, LoggingInt Logger) {
        // Our return value
        AussomMap ret = new AussomMap();
        ret.getValue().put("success", new AussomBool(true));
        ret.getValue().put("result", new AussomString(""));

        // Start the process.
        ProcessBuilder pb = new ProcessBuilder(cmdParts);
        // Stderr is merged into stdout, so one reader drains both and the child cannot block on a
        // full stderr pipe.
        pb.redirectErrorStream(true);
        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            Logger.err("IOException: " + e.getMessage());
            ret.getValue().put("success", new AussomBool(false));
            // On a start failure there is no exitCode key; the result holds the exception message,
            // or "" when the message is null.
            ret.getValue().put("result", new AussomString(e.getMessage() == null ? "" : e.getMessage()));
            return ret;
        }

        // Close stdin so a child that reads it (python with no args, etc.) gets
        // EOF rather than hanging the host forever. Ignore failure.
        try { process.getOutputStream().close(); } catch (IOException ignored) {}

        // Start a stream logger for stdout + stderr.
        StreamLogger sl = new StreamLogger(process.getInputStream(), logToStdOut, Logger);
        // Started before waitFor so the pipe keeps draining; otherwise a child that fills the pipe
        // buffer would never exit.
        sl.start();

        // Wait for the process to finish and return result.
        try {
            int exitCode = process.waitFor();
            ret.getValue().put("exitCode", new AussomInt(exitCode));
            if (exitCode != 0)
                ret.getValue().put("success", new AussomBool(false));
        } catch (InterruptedException e) {
            Logger.err(e.getMessage());
            ret.getValue().put("success", new AussomBool(false));
            // Restores the interrupt flag. The join below then fails at once, so the result may
            // hold only partial output.
            Thread.currentThread().interrupt();
        }

        // Wait for the stream logger to finish collecting output.
        try {
            // Joined after exit so the result includes every line the child wrote before closing
            // its output.
            sl.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ret.getValue().put("result", new AussomString(sl.getResult()));

        return ret;
    }

    /**
     * Get an environment variable.
     *
     * @param args Arguments.
     * @return AussomType.
     */
    public AussomType getEnv(Environment env, ArrayList<AussomType> args) {
        // Get the var name.
        String name = ((AussomString) args.get(0)).getValue();
        // Check the in-process overlay first so same-process setEnv/getEnv
        // round-trip deterministically, then fall back to the OS.
        String val = ENV_OVERLAY.get(name);
        if (val == null) {
            // An overlay entry hides the OS value, even one set to the same name.
            val = System.getenv(name);
        }
        if (val != null) {
            return new AussomString(val);
        }
        // Return our default.
        return args.get(1);
    }

    /**
     * Get all environment variables.
     *
     * @param args Arguments.
     * @return AussomType.
     */
    public AussomType getEnvs(Environment env, ArrayList<AussomType> args) {
        // Our return value.
        AussomMap ret = new AussomMap();

        // Add all the env vars. OS first, then overlay writes on top so the
        // same key reflects in-process mutations.
        for (Map.Entry<String, String> e : System.getenv().entrySet()) {
            ret.put(e.getKey(), new AussomString(e.getValue()));
        }
        // Applied second so an overlay value replaces the OS value for the same key.
        for (Map.Entry<String, String> e : ENV_OVERLAY.entrySet()) {
            ret.put(e.getKey(), new AussomString(e.getValue()));
        }
        return ret;
    }

    /**
     * Returns whether an environment variable is defined.
     *
     * @param args Arguments.
     * @return AussomType.
     */
    public AussomType hasEnv(Environment env, ArrayList<AussomType> args) {
        // Get the var name.
        String name = ((AussomString) args.get(0)).getValue();
        // True if the name is in either the overlay or the OS environment.
        boolean present = ENV_OVERLAY.containsKey(name) || System.getenv(name) != null;
        return new AussomBool(present);
    }

    /**
     * Set an environment variable in the in-process overlay.
     *
     * @param args Arguments.
     * @return AussomType.
     */
    public AussomType setEnv(Environment env, ArrayList<AussomType> args) {
        // Get the var name.
        String name = ((AussomString) args.get(0)).getValue();
        // Get the value.
        String val = ((AussomString) args.get(1)).getValue();
        // Write to the overlay (authoritative for Aussom-side lookups).
        ENV_OVERLAY.put(name, val);
        return new AussomNull();
    }

    /**
     * Returns whether the current operating system is windows.
     *
     * @param args Arguments.
     * @return AussomType.
     */
    public AussomType isWindows(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(DETECTED_OS == OsType.WINDOWS);
    }

    /**
     * True when the process has a console that is an interactive terminal.
     * Apps can use this to decide whether to emit progress spinners, colored
     * output, or flush-every-write semantics for interactive sessions.
     */
    public AussomType isTty(Environment env, ArrayList<AussomType> args) {
        Console con = System.console();
        // Console.isTerminal needs a newer JDK; a null console, as with redirected streams, counts
        // as not a terminal.
        boolean tty = con != null && con.isTerminal();
        return new AussomBool(tty);
    }

    /**
     * Returns whether the current operating system is mac.
     *
     * @param args Arguments.
     * @return AussomType.
     */
    public AussomType isMac(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(DETECTED_OS == OsType.MAC);
    }

    /**
     * Returns whether the current operating system is linux.
     *
     * @param args Arguments.
     * @return AussomType.
     */
    public AussomType isLinux(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(DETECTED_OS == OsType.LINUX);
    }

    /**
     * Gets the os type as a string 'windows', 'mac' or 'linux'.
     *
     * @param args Arguments.
     * @return AussomType.
     */
    public AussomType getOsType(Environment env, ArrayList<AussomType> args) {
        String s;
        if (DETECTED_OS == OsType.WINDOWS) {
            s = "windows";
        } else if (DETECTED_OS == OsType.MAC) {
            s = "mac";
        } else {
            s = "linux";
        }
        return new AussomString(s);
    }

    /**
     * Returns the OS temp dir explicitly.
     *
     * @param args Arguments.
     * @return AussomType.
     */
    public AussomType getTmpDir(Environment env, ArrayList<AussomType> args) {
        return new AussomString(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Enhanced run — supports command as string, list-of-argv, or optional config map.
     *
     * @param args The arguments: cmd (String or AussomList), optional AussomMap config.
     * @return AussomMap result.
     */
    public AussomType run(Environment env, ArrayList<AussomType> args) {
        // Parse command arg — string or list
        AussomType cmdArg = args.get(0);
        List<String> cmdParts = new ArrayList<>();
        // A list runs without a shell, with one argv entry per element; a string goes through the
        // platform shell as in exec.
        if (cmdArg instanceof AussomList) {
            for (AussomType at : ((AussomList) cmdArg).getValue()) {
                cmdParts.add(at.getValueString());
            }
        } else {
            String cmd = ((AussomString) cmdArg).getValue();
            if (DETECTED_OS == OsType.WINDOWS) {
                cmdParts.add("cmd.exe");
                cmdParts.add("/c");
                cmdParts.add(cmd);
            } else {
                cmdParts.add("/bin/sh");
                cmdParts.add("-c");
                cmdParts.add(cmd);
            }
        }

        // Start defaults. mergeStderr defaults true (stderr merged into
        // stdout). Apps that need split capture pass {"mergeStderr": false}.
        File cwd = null;
        Map<String, String> envOverrides = null;
        String stdinData = null;
        boolean mergeStderr = true;
        boolean logToStdOut = false;

        // Parse optional config map.
        AussomType optArg = args.get(1);
        // A second argument that is not a map, such as null, keeps all the defaults.
        if (optArg instanceof AussomMap) {
            Map<String, AussomType> opts = ((AussomMap) optArg).getValue();
            if (opts.containsKey("cwd")) {
                cwd = new File(opts.get("cwd").getValueString());
            }
            // A non-map env value is ignored without an error.
            if (opts.containsKey("env") && opts.get("env") instanceof AussomMap) {
                envOverrides = new HashMap<>();
                for (Map.Entry<String, AussomType> e : ((AussomMap) opts.get("env")).getValue().entrySet()) {
                    envOverrides.put(e.getKey(), e.getValue().getValueString());
                }
            }
            if (opts.containsKey("stdin")) {
                stdinData = opts.get("stdin").getValueString();
            }
            if (opts.containsKey("mergeStderr")) {
                // These values must be AussomBool, or the cast throws.
                mergeStderr = ((AussomBool) opts.get("mergeStderr")).getValue();
            }
            if (opts.containsKey("logToStdout")) {
                logToStdOut = ((AussomBool) opts.get("logToStdout")).getValue();
            }
        }

        return runProcessEx(cmdParts, cwd, envOverrides, stdinData, mergeStderr, logToStdOut, env.getEngine().getLogger());
    }

    /**
     * Process runner with cwd, env override, stdin, and stderr-merge-vs-split
     * support. Writes stdin, closes it, and captures stdout + (optionally) stderr
     * separately. logToStdOut tees all captured lines to the Aussom logger.
     * Returns map with stdout, stderr, exitCode, success.
     *
     * Stdin is always closed after writing so children that read stdin get
     * EOF rather than hanging.
     */
    private AussomMap runProcessEx(List<String> cmdParts, File cwd,
                                     Map<String, String> envOverrides,
                                     String stdinData, boolean mergeStderr,
                                     boolean logToStdOut, LoggingInt Logger) {
        AussomMap ret = new AussomMap();
        ret.put("success", new AussomBool(true));
        ret.put("stdout", new AussomString(""));
        ret.put("stderr", new AussomString(""));

        ProcessBuilder pb = new ProcessBuilder(cmdParts);
        if (cwd != null)
            pb.directory(cwd);
        // Merge the in-process overlay first (so prior setEnv calls are
        // visible in children), then apply caller-supplied overrides on top.
        if (!ENV_OVERLAY.isEmpty())
            pb.environment().putAll(ENV_OVERLAY);
        if (envOverrides != null && !envOverrides.isEmpty())
            pb.environment().putAll(envOverrides);
        // When false, stderr needs its own reader, started below; otherwise a chatty stderr could
        // fill its pipe and stall the child.
        pb.redirectErrorStream(mergeStderr);

        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            ret.put("success", new AussomBool(false));
            ret.put("stderr", new AussomString(e.getMessage() == null ? "" : e.getMessage()));
            // -1 marks a process that never started, unlike real exit codes.
            ret.put("exitCode", new AussomInt(-1L));
            return ret;
        }

        // Start stream readers (stdout + stderr when split). Capture both
        // concurrently with the stdin write so large outputs don't deadlock
        // against the pipe buffer.
        AussomOs.StreamLogger outLog = new AussomOs.StreamLogger(process.getInputStream(), logToStdOut, Logger);
        // Readers start before the stdin write so a child that writes output while still reading
        // input cannot deadlock.
        outLog.start();
        AussomOs.StreamLogger errLog = null;
        if (!mergeStderr) {
            errLog = new AussomOs.StreamLogger(process.getErrorStream(), logToStdOut, Logger);
            errLog.start();
        }

        // Write stdin (if any) and close. Closing is load-bearing — otherwise
        // children that do a plain readline() on stdin hang forever.
        try (OutputStream stdin = process.getOutputStream()) {
            // Null or empty data writes nothing, but the stream is still closed by
            // try-with-resources.
            if (stdinData != null && !stdinData.isEmpty()) {
                stdin.write(stdinData.getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            }
        } catch (IOException ignored) {
            // Child may have exited without reading stdin — harmless.
        }

        // Wait for exit and drain both streams.
        try {
            int exitCode = process.waitFor();
            ret.put("exitCode", new AussomInt(exitCode));
            if (exitCode != 0)
                ret.put("success", new AussomBool(false));
        } catch (InterruptedException e) {
            ret.put("success", new AussomBool(false));
            Thread.currentThread().interrupt();
        }

        // Joins come after waitFor so the captured output is complete. With merged streams, stderr
        // stays "".
        try {
            outLog.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (errLog != null) {
            try {
                errLog.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ret.put("stdout", new AussomString(outLog.getResult()));
        if (errLog != null)
            ret.put("stderr", new AussomString(errLog.getResult()));

        return ret;
    }

    /**
     * Exit the VM with given exit code.
     *
     * @param args The arguments: exit code int.
     * @return AussomNull (unreachable).
     */
    public AussomType exit(Environment env, ArrayList<AussomType> args) {
        // The long value is cast to int, so values outside the int range wrap.
        int code = (int) ((AussomInt) args.get(0)).getValue();
        // Flushed first because System.exit does not flush buffered output.
        System.out.flush();
        System.err.flush();
        System.exit(code);
        return new AussomNull();
    }

    // Cached UTF-8 stdin reader for readLine / readAll. Shared across calls so a
    // script that reads multiple lines doesn't lose buffered bytes by
    // reconstructing a BufferedReader per call.
    private static volatile BufferedReader STDIN = null;
    /**
     * Double-checked locking on a volatile field ensures only one reader ever wraps System.in.
     */
    private static BufferedReader stdin() {
        BufferedReader r = STDIN;
        if (r == null) {
            synchronized (AussomOs.class) {
                r = STDIN;
                if (r == null) {
                    r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                    STDIN = r;
                }
            }
        }
        return r;
    }

    /**
     * Read one line from stdin (trailing newline stripped). Unless the prompt
     * arg is null, it is written to stdout (no trailing newline added) before
     * the read. Returns AussomNull on EOF so the caller can break a read loop,
     * AussomException on IO error.
     */
    public AussomType readLine(Environment env, ArrayList<AussomType> args) {
        AussomType promptArg = args.get(0);
        // Only AussomNull suppresses the prompt; an empty string still triggers print and flush.
        if (!(promptArg instanceof AussomNull)) {
            System.out.print(promptArg.getValueString());
            System.out.flush();
        }
        try {
            String line = stdin().readLine();
            // Null means end of input. Returning AussomNull lets callers tell it apart from an
            // empty line, which gives "".
            if (line == null) return new AussomNull();
            return new AussomString(line);
        } catch (IOException e) {
            return new AussomException("os.readLine(): " + e.getMessage());
        }
    }

    /**
     * Drain all of stdin until EOF.
     */
    public AussomType readAll(Environment env, ArrayList<AussomType> args) {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        try {
            // Shares the readLine buffer, so input already buffered by earlier readLine calls is
            // included.
            BufferedReader br = stdin();
            int n;
            while ((n = br.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            return new AussomException("os.readAll(): " + e.getMessage());
        }
        return new AussomString(sb.toString());
    }

    /**
     * Write a newline-terminated line to stderr, keeping diagnostics off
     * stdout so piping works.
     */
    public AussomType outErr(Environment env, ArrayList<AussomType> args) {
        System.err.println(args.get(0).getValueString());
        System.err.flush();
        return new AussomNull();
    }

    /**
     * os._sprintf(fmt, argList) — formats fmt with the packed argument list
     * in args.get(1) using the string's _format.
     */
    public AussomType _sprintf(Environment env, ArrayList<AussomType> args) {
        String fmt = ((AussomString) args.get(0)).getValue();
        ArrayList<AussomType> call = new ArrayList<>();
        call.add(args.get(1)); // packed argument list
        // The packed list goes in as the single argument of _format.
        return new AussomString(fmt)._format(env, call);
    }

}
