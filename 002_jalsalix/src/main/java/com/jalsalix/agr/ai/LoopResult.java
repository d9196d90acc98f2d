package com.jalsalix.agr.ai;

import com.jalsalix.agr.sandbox.SandboxResult;

/**
 * What a build-verify-fix run produced.
 *
 * <p>The trust boundary lives on the outcome. Only {@link Outcome#VERIFIED}
 * may be executed; everything else is shown with its failure stage.
 */
public final class LoopResult {

    /**
     * How the run ended.
     */
    public enum Outcome {
        /** Passed the sandbox check. */
        VERIFIED,
        /** A program was produced without a sandbox check. */
        UNCHECKED,
        /** A program was produced but not verified; the note says why. */
        UNVERIFIED,
        /** The sandbox rejected the program. */
        FAILED,
        /** No program was produced, only prose. */
        NO_PROGRAM,
        /** The loop itself could not run. */
        ERROR
    }

    /**
     * Built only through the factories below, which fill empty strings rather than null for absent
     * text. failedStage is the one field that may be null.
     */
    private final Outcome outcome;
    private final String program;
    private final String prose;
    private final String errorText;
    private final SandboxResult.Stage failedStage;
    private final HoganPrompts.Flavour flavour;
    private final HoganPrompts.Destination destination;
    private final String note;
    private final long elapsedMillis;

    LoopResult(final Outcome outcome, final String program, final String prose,
               final String errorText, final SandboxResult.Stage failedStage,
               final HoganPrompts.Flavour flavour, final HoganPrompts.Destination destination,
               final String note, final long elapsedMillis) {
        this.outcome = outcome;
        this.program = program;
        this.prose = prose;
        this.errorText = errorText;
        this.failedStage = failedStage;
        this.flavour = flavour;
        this.destination = destination;
        this.note = note;
        this.elapsedMillis = elapsedMillis;
    }

    /**
     * @return how the run ended
     */
    public Outcome getOutcome() {
        return outcome;
    }

    /**
     * @return {@code true} when the program passed the sandbox check
     */
    public boolean isVerified() {
        return outcome == Outcome.VERIFIED;
    }

    /**
     * @return {@code true} when the program may be executed. Only a verified
     *         program qualifies.
     */
    public boolean mayExecute() {
        // This is the same test as isVerified. Only VERIFIED may run, whatever the other fields
        // hold.
        return outcome == Outcome.VERIFIED;
    }

    /**
     * @return the final extracted program, or an empty string when none was
     */
    public String getProgram() {
        return program;
    }

    /**
     * @return whatever prose went with the program, shown as the explanation
     */
    public String getProse() {
        return prose;
    }

    /**
     * @return the sandbox's diagnostics, or an empty string when there are none
     */
    public String getErrorText() {
        return errorText;
    }

    /**
     * @return the stage the program stopped at, or {@code null} when none
     */
    public SandboxResult.Stage getFailedStage() {
        return failedStage;
    }

    /**
     * @return which prompt flavour produced the program
     */
    public HoganPrompts.Flavour getFlavour() {
        return flavour;
    }

    /**
     * @return where a program belongs in the editor
     */
    public HoganPrompts.Destination getDestination() {
        return destination;
    }

    /**
     * @return a human-readable note about the run
     */
    public String getNote() {
        return note;
    }

    /**
     * @return how long the whole run took, in milliseconds
     */
    public long getElapsedMillis() {
        return elapsedMillis;
    }

    // ------------------------------------------------------- user-facing text

    /**
     * One plain sentence about the verification, for the panel. Never a
     * compiler dump; {@link #getErrorText()} holds that for the report.
     *
     * @return the verification sentence shown in the chat panel
     */
    public String getCheckMessage() {
        // Both outcomes show no check sentence. For UNCHECKED that is because no sandbox check
        // ran.
        if (outcome == Outcome.VERIFIED || outcome == Outcome.UNCHECKED) {
            return "";
        }
        if (outcome == Outcome.UNVERIFIED) {
            // For UNVERIFIED the note set by the factory is the user-facing reason.
            return note;
        }
        // The stage tests below serve FAILED results. ERROR and NO_PROGRAM have a null stage and
        // fall through to the last sentence.
        if (failedStage == SandboxResult.Stage.PARSE) {
            return "This does not compile, so it will not run anywhere.";
        }
        if (failedStage == SandboxResult.Stage.DENIED) {
            return "This was blocked by the sandbox because it uses an API that is not allowed there. "
                    + "It was not run for you.";
        }
        if (failedStage == SandboxResult.Stage.TIMEOUT) {
            return "This did not finish in the sandbox, so it was not run for you.";
        }
        // Covers every other stage, and also a null stage.
        return "This could not be run automatically in the sandbox, but it may still run in the current Engine without issue.";
    }

    /**
     * The compact work line shown above the panel.
     *
     * @return e.g. {@code Hogan answered in 3420ms.}
     */
    public String getWorkSummary() {
        // e.g. elapsedMillis 3420 gives "Hogan answered in 3420ms."
        return "Hogan answered in " + elapsedMillis + "ms.";
    }

    // -------------------------------------------------------------- factories

    static LoopResult error(final String note, final long elapsed) {
        // An error carries no program or stage. It defaults to the PLAIN flavour and the CHAT
        // destination.
        return new LoopResult(Outcome.ERROR, "", "", "", null,
                HoganPrompts.Flavour.PLAIN, HoganPrompts.Destination.CHAT, note, elapsed);
    }

    static LoopResult noProgram(final String prose, final HoganPrompts.Destination destination,
                                final long elapsed) {
        // NO_PROGRAM keeps its caller's destination but is always the PLAIN flavour.
        return new LoopResult(Outcome.NO_PROGRAM, "", prose, "", null,
                HoganPrompts.Flavour.PLAIN, destination,
                "The model answered instead of writing a program.", elapsed);
    }

    static LoopResult unchecked(final String program, final String prose,
            final HoganPrompts.Flavour flavour, final long elapsed) {
        // UNCHECKED always targets CHAT, whatever destination the caller had.
        return new LoopResult(Outcome.UNCHECKED, program, prose, "", null,
                flavour, HoganPrompts.Destination.CHAT, "", elapsed);
    }

    static LoopResult unverified(final String program, final String prose,
                                 final HoganPrompts.Flavour flavour,
                                 final HoganPrompts.Destination destination,
                                 final SandboxResult.Stage stage,
                                 final String note, final long elapsed) {
        // The stage is kept even though the outcome is not FAILED, so the report can show where
        // checking stopped. The error text stays empty.
        return new LoopResult(Outcome.UNVERIFIED, program, prose, "", stage,
                flavour, destination, note, elapsed);
    }

    static LoopResult from(final SandboxResult sandbox, final String program, final String prose,
                           final HoganPrompts.Flavour flavour, final HoganPrompts.Destination destination,
                           final long elapsed) {
        // Only this branch produces VERIFIED, so sandbox.isOk() alone decides whether a program
        // may execute.
        if (sandbox.isOk()) {
            return new LoopResult(Outcome.VERIFIED, program, prose, "", null,
                    flavour, destination, "", elapsed);
        }
        // The note names the stage, e.g. "Stopped at TIMEOUT."
        return new LoopResult(Outcome.FAILED, program, prose, sandbox.getErrorText(),
                sandbox.getFailedStage(), flavour, destination,
                "Stopped at " + sandbox.getFailedStage() + ".", elapsed);
    }
}
