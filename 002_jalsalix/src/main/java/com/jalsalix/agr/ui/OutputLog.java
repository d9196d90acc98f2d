package com.jalsalix.agr.ui;

import com.aussom.LoggingInt;

import javafx.application.Platform;

/**
 * A {@link LoggingInt} that routes script output ({@code print}, {@code println}) and log lines to
 * the shell's output.
 *
 * <p>Writes made off the FX thread are marshalled onto it via {@code Platform.runLater}. Each level
 * is tagged with its own CSS style class; trace and debug lines are dropped.
 */
public final class OutputLog implements LoggingInt {

  private final Shell shell;

  public OutputLog(Shell shell) {
    this.shell = shell;
  }

  @Override public void log(String message)  { emit(message + "\n", "out-log"); }
  /**
   * Trace and debug output is dropped and never reaches the shell.
   */
  @Override public void trc(String message)  { /* not shown */ }
  @Override public void dbg(String message)  { /* not shown */ }
  @Override public void info(String message) { emit(message + "\n", "out-info"); }
  @Override public void warn(String message) { emit(message + "\n", "out-warn"); }
  @Override public void err(String message)  { emit(message + "\n", "out-err"); }
  @Override public void print(String text)   { emit(text, "out-print"); }
  @Override public void println(String text) { emit(text + "\n", "out-print"); }

  private void emit(String text, String styleClass) {
    Runnable r = () -> shell.output(text, styleClass);
    // On the FX thread the write runs immediately. Otherwise it is queued, and runLater keeps
    // queued writes in submission order.
    if (Platform.isFxApplicationThread()) r.run(); else Platform.runLater(r);
  }
}
