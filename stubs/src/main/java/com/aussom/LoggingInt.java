// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom;

/** Where an engine sends script output and its log. */
public interface LoggingInt {
    void log(String msg);

    void trc(String msg);

    void dbg(String msg);

    void info(String msg);

    void warn(String msg);

    void err(String msg);

    void print(String text);

    void println(String text);
}
