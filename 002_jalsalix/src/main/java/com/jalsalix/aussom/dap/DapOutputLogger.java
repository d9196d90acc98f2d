/*
 * Routes engine log calls through OutputCapture.send to the debug client: script output from log,
 * print and println goes as stdout events, err as stderr, and trc, dbg, info and warn as console
 * events. With a null client, OutputCapture writes them to standard error instead.
 */
package com.jalsalix.aussom.dap;

import com.aussom.DefaultLoggingImpl;
import com.aussom.LoggingInt;

import org.eclipse.lsp4j.debug.OutputEventArgumentsCategory;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;

/**
 * Engine logger of a debug session: script output goes to the client as stdout output events,
 * errors as stderr, and the log levels from level up (DefaultLoggingImpl.TRACE .. ERROR) as
 * console events.
 */
public final class DapOutputLogger implements LoggingInt {

    private final IDebugProtocolClient client;
    /**
     * Threshold for trc, dbg, info and warn: each passes only when level is at or below that
     * method's DefaultLoggingImpl constant.
     */
    private final int level;

    public DapOutputLogger(IDebugProtocolClient client, int level) {
        this.client = client;
        this.level = level;
    }

    @Override
    public void log(String msg) {
        OutputCapture.send(client, OutputEventArgumentsCategory.STDOUT, msg + "\n");
    }

    @Override
    public void trc(String msg) {
        if (level <= DefaultLoggingImpl.TRACE) console("[TRACE] " + msg);
    }

    @Override
    public void dbg(String msg) {
        if (level <= DefaultLoggingImpl.DEBUG) console("[DEBUG] " + msg);
    }

    @Override
    public void info(String msg) {
        if (level <= DefaultLoggingImpl.INFO) console("[INFO] " + msg);
    }

    @Override
    public void warn(String msg) {
        if (level <= DefaultLoggingImpl.WARN) console("[WARN] " + msg);
    }

    @Override
    public void err(String msg) {
        // err ignores level, so errors are always sent.
        OutputCapture.send(client, OutputEventArgumentsCategory.STDERR, "[ERROR] " + msg + "\n");
    }

    @Override
    public void print(String text) {
        // No newline is added, so consecutive print calls join on one client line.
        OutputCapture.send(client, OutputEventArgumentsCategory.STDOUT, text);
    }

    @Override
    public void println(String text) {
        OutputCapture.send(client, OutputEventArgumentsCategory.STDOUT, text + "\n");
    }

    private void console(String msg) {
        OutputCapture.send(client, OutputEventArgumentsCategory.CONSOLE, msg + "\n");
    }
}
