package com.jalsalix.agr.sandbox;

/**
 * The outcome of running a program in the sandbox: passed, or the stage where it stopped with the
 * error text.
 */
public final class SandboxResult {

    /** Where a sandbox run stops. */
    public enum Stage {
        /** The program does not parse. */
        PARSE,
        /** The sandbox's security manager refused a call. */
        DENIED,
        /** The run took too long. */
        TIMEOUT,
        /** The program threw while running. */
        RUNTIME
    }

    private final Stage failedStage;
    private final String errorText;

    private SandboxResult(Stage failedStage, String errorText) {
        this.failedStage = failedStage;
        this.errorText = errorText;
    }

    /** A run that passed. */
    public static SandboxResult ok() {
        // A null stage is what marks success, and isOk relies on it. The text is empty, not null.
        return new SandboxResult(null, "");
    }

    /** A run stopped at {@code stage}. */
    public static SandboxResult failed(Stage stage, String errorText) {
        // A null text becomes empty, so getErrorText never returns null.
        return new SandboxResult(stage, errorText == null ? "" : errorText);
    }

    public boolean isOk() {
        return failedStage == null;
    }

    public String getErrorText() {
        return errorText;
    }

    /** The stage that failed, or null when the run passed. */
    public Stage getFailedStage() {
        return failedStage;
    }
}
