// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom;

/** Console logger: output and log to stdout, warnings and errors to stderr, filtered by level. */
public class DefaultLoggingImpl implements LoggingInt {
    public static final int TRACE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;

    private final int level = INFO;

    @Override
    public void log(String msg) {
        System.out.println(msg);
    }

    @Override
    public void trc(String msg) {
        if (level <= TRACE) System.out.println("[TRACE] " + msg);
    }

    @Override
    public void dbg(String msg) {
        if (level <= DEBUG) System.out.println("[DEBUG] " + msg);
    }

    @Override
    public void info(String msg) {
        if (level <= INFO) System.out.println("[INFO] " + msg);
    }

    @Override
    public void warn(String msg) {
        if (level <= WARN) System.err.println("[WARN] " + msg);
    }

    @Override
    public void err(String msg) {
        System.err.println("[ERROR] " + msg);
    }

    @Override
    public void print(String text) {
        System.out.print(text);
        System.out.flush();
    }

    @Override
    public void println(String text) {
        System.out.println(text);
    }
}
