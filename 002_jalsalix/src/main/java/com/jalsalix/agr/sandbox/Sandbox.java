package com.jalsalix.agr.sandbox;

import com.aussom.Engine;
import com.aussom.LoggingInt;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomException;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.sandbox.AussomSandboxSecurityManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a program in a fresh engine under {@link AussomSandboxSecurityManager}, with its output
 * discarded, and says where it stopped: it does not parse, the security manager refused a class,
 * it ran out of time, or it threw.
 */
public final class Sandbox {

    private Sandbox() {
    }

    /**
     * @param engine        a new engine for this run alone (its logger and policy are replaced)
     * @param program       the script text
     * @param timeoutMillis how long the run may take
     */
    public static SandboxResult run(Engine engine, String program, long timeoutMillis) {
        // Policy and logger are set before parsing, so both parsing and running see the sandbox
        // policy and write nothing out.
        engine.setSecurityManager(new AussomSandboxSecurityManager());
        engine.setLogger(SILENT);
        FutureTask<AussomType> task;
        try {
            var parsed = engine.parseScriptLine(program, 1);
            // Parse errors surface here, on the caller's thread, before any thread starts; only
            // evaluation runs inside the task.
            task = new FutureTask<>(() -> engine.evalParsedScript(parsed));
        } catch (aussomException e) {
            return SandboxResult.failed(SandboxResult.Stage.PARSE, e.getMessage());
        }
        Thread t = new Thread(task, "agr-sandbox");
        // Daemon, so a run that keeps going after the timeout cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        AussomType r;
        try {
            r = task.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The worker thread is not stopped here; engine.cancel() is the only stop request sent
            // to it.
            engine.cancel();
            return SandboxResult.failed(SandboxResult.Stage.TIMEOUT,
                    "The program did not finish within " + timeoutMillis + " ms.");
        } catch (InterruptedException e) {
            // Restore the interrupt flag for the caller; the unfinished wait is reported as a
            // timeout.
            Thread.currentThread().interrupt();
            engine.cancel();
            return SandboxResult.failed(SandboxResult.Stage.TIMEOUT, "Interrupted.");
        } catch (ExecutionException e) {
            // The stage is RUNTIME and the text is the cause's toString, or "null" when there is
            // no cause.
            return SandboxResult.failed(SandboxResult.Stage.RUNTIME, String.valueOf(e.getCause()));
        }
        // A script error can come back as a returned value rather than a thrown one, so the result
        // is checked too.
        if (r instanceof AussomException ex) {
            // The engine's refusal of an extern class reads "Security: ...".
            boolean denied = ex.getText() != null && ex.getText().startsWith("Security:");
            return SandboxResult.failed(denied ? SandboxResult.Stage.DENIED : SandboxResult.Stage.RUNTIME,
                    ex.getValueString());
        }
        return SandboxResult.ok();
    }

    /** Drops everything the sandboxed program writes. */
    private static final LoggingInt SILENT = new LoggingInt() {
        @Override public void log(String msg) { }
        @Override public void trc(String msg) { }
        @Override public void dbg(String msg) { }
        @Override public void info(String msg) { }
        @Override public void warn(String msg) { }
        @Override public void err(String msg) { }
        @Override public void print(String text) { }
        @Override public void println(String text) { }
    };
}
