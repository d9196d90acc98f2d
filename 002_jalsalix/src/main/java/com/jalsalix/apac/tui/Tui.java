package com.jalsalix.apac.tui;

import java.io.Console;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Terminal output of the apac command line.
 *
 * <p>Messages ({@link #info}, {@link #success}) and data rows ({@link #println}) go to the out
 * stream, warnings to the err stream. With ANSI on, messages are coloured and a status started by
 * {@link #startStatus} is drawn as one live line ({@code label [####    ] 50%}) that is redrawn on
 * every tick and below every message. With ANSI off the output is plain lines and the status
 * prints only its final message.</p>
 */
public class Tui {

    /** Rendering policy chosen by {@code -ntui} / {@code -ftui}. */
    public enum Mode {
        /** Plain text, whatever the terminal. */
        OFF,
        /** ANSI when standard output is a terminal, plain text otherwise. */
        AUTO,
        /** ANSI even when standard output is not a terminal. */
        FORCE
    }

    /** A sink that prints nothing. */
    public static final Tui NOOP = new Tui(
            new PrintStream(OutputStream.nullOutputStream()),
            new PrintStream(OutputStream.nullOutputStream()), false);

    private static final String ESC = "\u001b[";
    private static final String RESET = ESC + "0m";
    private static final String BOLD = ESC + "1m";
    private static final String GREEN = ESC + "32m";
    private static final String YELLOW = ESC + "33m";
    private static final String CYAN = ESC + "36m";
    /**
     * "\r" returns to column 0 and ESC[2K erases the whole line, so each redraw replaces the
     * status in place.
     */
    private static final String CLEAR_LINE = "\r" + ESC + "2K";
    private static final String HIDE_CURSOR = ESC + "?25l";
    private static final String SHOW_CURSOR = ESC + "?25h";
    private static final int BAR_WIDTH = 24;

    private final PrintStream out;
    private final PrintStream err;
    private final boolean ansi;

    /**
     * null when no status is running. tickStatus, endStatus, close and message check it.
     */
    private String statusLabel;
    private int statusPercent;
    /**
     * The cursor is hidden once per Tui and shown again by close only if it was hidden.
     */
    private boolean cursorHidden;

    private Tui(PrintStream out, PrintStream err, boolean ansi) {
        this.out = out;
        this.err = err;
        this.ansi = ansi;
    }

    /** A Tui writing to {@code out} / {@code err}, with ANSI decided by {@code mode}. */
    public static Tui create(Mode mode, PrintStream out, PrintStream err) {
        boolean ansi;
        switch (mode) {
            case FORCE: ansi = true; break;
            // AUTO looks at the process's own standard output, not at the out stream passed in.
            case AUTO:  ansi = stdoutIsTerminal(); break;
            default:    ansi = false; break;
        }
        return new Tui(out, err, ansi);
    }

    private static boolean stdoutIsTerminal() {
        Console c = System.console();
        return c != null && c.isTerminal();
    }

    public synchronized void info(String message) {
        message(out, ansi ? CYAN + "==>" + RESET + " " + message : message);
    }

    public synchronized void warning(String message) {
        message(err, ansi ? YELLOW + "warning:" + RESET + " " + message : "warning: " + message);
    }

    public synchronized void success(String message) {
        message(out, ansi ? GREEN + BOLD + "\u2714" + RESET + " " + message : message);
    }

    /** A data row: printed as is, without colour. */
    public synchronized void println(String row) {
        message(out, row);
    }

    /** Starts a status line labelled {@code label} at 0%. */
    public synchronized void startStatus(String label) {
        statusLabel = label;
        statusPercent = 0;
        if (ansi) {
            if (!cursorHidden) {
                out.print(HIDE_CURSOR);
                cursorHidden = true;
            }
            drawStatus();
        }
    }

    /** Moves the status to {@code percent} (clamped to 0..100). */
    public synchronized void tickStatus(int percent) {
        // A tick with no status started is ignored.
        if (statusLabel == null) return;
        statusPercent = Math.max(0, Math.min(100, percent));
        if (ansi) drawStatus();
    }

    /** Ends the status line; prints {@code finalMessage} in its place when not null. */
    public synchronized void endStatus(String finalMessage) {
        if (statusLabel != null && ansi) {
            // Without ANSI nothing was drawn, so there is nothing to wipe.
            out.print(CLEAR_LINE);
        }
        statusLabel = null;
        if (finalMessage != null) {
            // Printed even with ANSI off; this is the only status output in plain mode.
            out.println(finalMessage);
        }
        out.flush();
    }

    /** Clears a status line still drawn and restores the cursor and colours. */
    public synchronized void close() {
        if (ansi) {
            // Wipes a status that was started but never ended.
            if (statusLabel != null) out.print(CLEAR_LINE);
            out.print(RESET);
            if (cursorHidden) out.print(SHOW_CURSOR);
            cursorHidden = false;
        }
        statusLabel = null;
        out.flush();
        err.flush();
    }

    private void message(PrintStream stream, String text) {
        if (ansi && statusLabel != null) {
            // The live line is wiped, the message printed, and the line drawn again below it.
            out.print(CLEAR_LINE);
            // out is flushed before err is written, so the clear reaches the terminal ahead of the
            // message.
            out.flush();
            stream.println(text);
            stream.flush();
            drawStatus();
        } else {
            stream.println(text);
            stream.flush();
        }
    }

    private void drawStatus() {
        // Integer division rounds down: 50% fills 12 of 24 cells and 99% fills 23.
        int filled = BAR_WIDTH * statusPercent / 100;
        out.print(CLEAR_LINE + BOLD + statusLabel + RESET + " ["
                + GREEN + "#".repeat(filled) + RESET + " ".repeat(BAR_WIDTH - filled) + "] "
                + statusPercent + "%");
        out.flush();
    }
}
