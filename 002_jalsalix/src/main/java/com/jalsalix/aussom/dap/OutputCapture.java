package com.jalsalix.aussom.dap;

import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.OutputEventArgumentsCategory;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;

/**
 * Debugger messages for the client's debug console. Without a client they go to standard error,
 * never standard output, which may carry the protocol.
 */
public final class OutputCapture {

    /**
     * Volatile, since script threads write output while the session sets the client.
     */
    private static volatile IDebugProtocolClient client;

    private OutputCapture() { }

    public static void setClient(IDebugProtocolClient c) {
        client = c;
    }

    /** Sends text as a console output event. */
    public static void writeConsole(String text) {
        send(client, OutputEventArgumentsCategory.CONSOLE, text);
    }

    /** Sends text to c as an output event of the category; standard error when c is null. */
    static void send(IDebugProtocolClient c, String category, String text) {
        if (c == null) {
            // Flushed so the message appears at once, in order with other output to standard
            // error.
            System.err.print(text);
            System.err.flush();
            return;
        }
        OutputEventArguments ev = new OutputEventArguments();
        ev.setCategory(category);
        ev.setOutput(text);
        // A failed send is ignored, so output never throws into the script thread.
        try { c.output(ev); } catch (Exception ignored) { }
    }
}
