/*
 * Runs the Aussom debug adapter end to end. Each test writes a script into a temp directory,
 * starts AussomDapMain.run on a free port in a background thread, and connects an lsp4j DAP client
 * over a socket. Requests follow the order DAP expects: initialize, breakpoint setup,
 * configurationDone, then launch. The client's event handlers fill a queue of stopped events, two
 * output buffers and two latches, and the tests wait on these with 10-second timeouts. After each
 * test the socket is closed and the launcher task is joined.
 */
package com.jalsalix.aussom.dap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.debug.*;
import org.eclipse.lsp4j.debug.launch.DSPLauncher;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Debugs scripts through AussomDapMain's socket launcher with an lsp4j DAP client. */
class AussomDapServerTest {

    /**
     * JUnit gives each test a fresh directory, so scripts have absolute paths that breakpoints and
     * stack frames can be matched against.
     */
    @TempDir Path dir;

    /**
     * Stopped events arrive on lsp4j's listener thread; the blocking queue hands them to the test
     * thread in arrival order.
     */
    private final BlockingQueue<StoppedEventArguments> stops = new LinkedBlockingQueue<>();
    /**
     * StringBuffer is synchronized, because the listener thread appends while the test thread
     * reads.
     */
    private final StringBuffer stdout = new StringBuffer();
    private final StringBuffer console = new StringBuffer();
    /**
     * Each latch has a count of one, so only the first event releases it; later runs, such as
     * after a restart, leave it at zero.
     */
    private final CountDownLatch exited = new CountDownLatch(1);
    private final CountDownLatch terminated = new CountDownLatch(1);
    /**
     * Holds the integer returned by AussomDapMain.run, so close() and the tests can join the
     * launcher and check its exit code.
     */
    private FutureTask<Integer> main;
    private Socket socket;

    private final IDebugProtocolClient client = new IDebugProtocolClient() {
        @Override public void stopped(StoppedEventArguments a) { stops.add(a); }
        // Only category "stdout" counts as program output; every other category, including
        // logpoint messages, goes to console.
        @Override public void output(OutputEventArguments a) { (a.getCategory().equals("stdout") ? stdout : console).append(a.getOutput()); }
        @Override public void exited(ExitedEventArguments a) { exited.countDown(); }
        @Override public void terminated(TerminatedEventArguments a) { terminated.countDown(); }
    };

    /** Starts the launcher on a free 127.0.0.1 port and connects a client; initialize included. */
    private IDebugProtocolServer connect() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the probe is closed before the launcher binds that
        // port.
        try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
        main = new FutureTask<>(() -> AussomDapMain.run(new String[] {"--port", String.valueOf(port)}));
        new java.lang.Thread(main, "dap-main").start();
        // Retries every 50 ms until the launcher is listening; once more than 100 attempts have
        // failed (about 5 seconds), the last IOException is rethrown.
        for (int i = 0; socket == null; i++) {
            try { socket = new Socket("127.0.0.1", port); }
            catch (java.io.IOException e) { if (i > 100) throw e; java.lang.Thread.sleep(50); }
        }
        // Wires the client's event handlers to the socket streams; startListening starts the
        // thread that reads server messages.
        var launcher = DSPLauncher.createClientLauncher(client, socket.getInputStream(), socket.getOutputStream());
        launcher.startListening();
        IDebugProtocolServer server = launcher.getRemoteProxy();
        InitializeRequestArguments init = new InitializeRequestArguments();
        init.setAdapterID("aussom");
        // initialize must precede all other requests; the tests rely on the advertised
        // configurationDone support.
        assertTrue(server.initialize(init).get().getSupportsConfigurationDoneRequest());
        return server;
    }

    @AfterEach
    void close() throws Exception {
        // Closing the socket ends the session from the client side; the get then fails the test if
        // run has not returned within 10 seconds.
        if (socket != null) socket.close();
        if (main != null) main.get(10, TimeUnit.SECONDS);
    }

    private StoppedEventArguments nextStop() throws InterruptedException {
        // poll returns null on timeout, which the assertion turns into a clear failure.
        StoppedEventArguments s = stops.poll(10, TimeUnit.SECONDS);
        assertNotNull(s, "no stopped event");
        return s;
    }

    private static StackFrame top(IDebugProtocolServer server, int tid) throws Exception {
        StackTraceArguments a = new StackTraceArguments();
        a.setThreadId(tid);
        // Frame 0 is the innermost frame, where execution is stopped.
        return server.stackTrace(a).get().getStackFrames()[0];
    }

    private static Source source(Path file) {
        Source s = new Source();
        s.setName(file.getFileName().toString());
        // The path is what ties breakpoints to the file being run.
        s.setPath(file.toString());
        return s;
    }

    @Test
    void breakpointInspectSetStepAndRunToEnd() throws Exception {
        Path script = Files.writeString(dir.resolve("main.auss"),
            "// demo\nx = 1;\ny = [1, 2];\nprint x;\nprint \"done\";\n");
        IDebugProtocolServer server = connect();
        SetBreakpointsArguments bps = new SetBreakpointsArguments();
        bps.setSource(source(script));
        SourceBreakpoint bp = new SourceBreakpoint();
        bp.setLine(3);
        bps.setBreakpoints(new SourceBreakpoint[] {bp});
        assertTrue(server.setBreakpoints(bps).get().getBreakpoints()[0].isVerified());
        // configurationDone is sent before launch, so the breakpoint is in place before the script
        // starts.
        server.configurationDone(new ConfigurationDoneArguments()).get();
        server.launch(Map.of("program", script.toString())).get();

        StoppedEventArguments stop = nextStop();
        assertEquals("breakpoint", stop.getReason());
        int tid = stop.getThreadId();
        StackFrame frame = top(server, tid);
        assertEquals(3, frame.getLine());
        assertEquals(script.toString(), frame.getSource().getPath());

        ScopesArguments sa = new ScopesArguments();
        sa.setFrameId(frame.getId());
        Scope locals = Arrays.stream(server.scopes(sa).get().getScopes())
            .filter(s -> s.getName().equals("Locals")).findFirst().orElseThrow();
        VariablesArguments va = new VariablesArguments();
        va.setVariablesReference(locals.getVariablesReference());
        Variable x = Arrays.stream(server.variables(va).get().getVariables())
            .filter(v -> v.getName().equals("x")).findFirst().orElseThrow();
        assertEquals("1", x.getValue());
        assertEquals("int", x.getType());

        EvaluateArguments ea = new EvaluateArguments();
        ea.setExpression("x");
        ea.setFrameId(frame.getId());
        assertEquals("1", server.evaluate(ea).get().getResult());
        SetVariableArguments set = new SetVariableArguments();
        set.setVariablesReference(locals.getVariablesReference());
        set.setName("x");
        set.setValue("5");
        // Changing x to 5 here is why the later output starts with "5" rather than "1".
        assertEquals("5", server.setVariable(set).get().getValue());

        NextArguments next = new NextArguments();
        next.setThreadId(tid);
        server.next(next).get();
        assertEquals("step", nextStop().getReason());
        assertEquals(4, top(server, tid).getLine());

        ContinueArguments cont = new ContinueArguments();
        cont.setThreadId(tid);
        server.continue_(cont).get();
        assertTrue(exited.await(10, TimeUnit.SECONDS));
        assertTrue(terminated.await(10, TimeUnit.SECONDS));
        // "5" proves the setVariable change reached the running program.
        assertEquals("5\ndone\n", stdout.toString());

        // a restart runs the program again, and its breakpoint still stops it
        server.restart(new RestartArguments()).get();
        // The breakpoint set before the first launch still applies to the restarted run.
        stop = nextStop();
        assertEquals("breakpoint", stop.getReason());
        assertEquals(3, top(server, stop.getThreadId()).getLine());
        cont.setThreadId(stop.getThreadId());
        server.continue_(cont).get();
        server.disconnect(new DisconnectArguments()).get();
    }

    @Test
    void stopOnEntryThenExceptionThenDisconnectEndsTheRun() throws Exception {
        // A shebang first line makes a script of any name; lines keep their numbers.
        Path script = Files.writeString(dir.resolve("boom.aus"),
            "#!/usr/bin/env aussom\na = 1;\nthrow \"boom\";\nprint \"after\";\n");
        IDebugProtocolServer server = connect();
        SetExceptionBreakpointsArguments ex = new SetExceptionBreakpointsArguments();
        // The "all" filter stops on every thrown exception, caught or not.
        ex.setFilters(new String[] {"all"});
        server.setExceptionBreakpoints(ex).get();
        server.configurationDone(new ConfigurationDoneArguments()).get();
        server.launch(Map.of("program", script.toString(), "stopOnEntry", true)).get();

        StoppedEventArguments stop = nextStop();
        assertEquals("entry", stop.getReason());
        assertEquals(2, top(server, stop.getThreadId()).getLine());
        ContinueArguments cont = new ContinueArguments();
        cont.setThreadId(stop.getThreadId());
        server.continue_(cont).get();

        stop = nextStop();
        assertEquals("exception", stop.getReason());
        assertEquals(3, top(server, stop.getThreadId()).getLine());
        ExceptionInfoArguments ia = new ExceptionInfoArguments();
        ia.setThreadId(stop.getThreadId());
        // The thrown string becomes the exception description.
        assertEquals("boom", server.exceptionInfo(ia).get().getDescription());

        DisconnectArguments dc = new DisconnectArguments();
        dc.setTerminateDebuggee(true);
        server.disconnect(dc).get();
        assertEquals(0, main.get(10, TimeUnit.SECONDS));
        assertFalse(stdout.toString().contains("after"));
    }

    @Test
    void conditionFalseAndLogpointDontStopUncaughtStopsPostMortem() throws Exception {
        Path script = Files.writeString(dir.resolve("pm.auss"),
            "on = false;\nx = 7;\nprint \"a\";\nprint \"b\";\nthrow \"bad\";\n");
        IDebugProtocolServer server = connect();
        SetBreakpointsArguments bps = new SetBreakpointsArguments();
        bps.setSource(source(script));
        SourceBreakpoint cond = new SourceBreakpoint();
        cond.setLine(3);
        // The condition "on" is false, so this breakpoint does not stop.
        cond.setCondition("on");
        SourceBreakpoint log = new SourceBreakpoint();
        log.setLine(4);
        // A logpoint writes its message, with {x} filled in as "x=7", to console output and does
        // not stop.
        log.setLogMessage("x={x}");
        bps.setBreakpoints(new SourceBreakpoint[] {cond, log});
        server.setBreakpoints(bps).get();
        SetExceptionBreakpointsArguments ex = new SetExceptionBreakpointsArguments();
        ex.setFilters(new String[] {"uncaught"});
        server.setExceptionBreakpoints(ex).get();
        server.configurationDone(new ConfigurationDoneArguments()).get();
        server.launch(Map.of("program", script.toString())).get();

        StoppedEventArguments stop = nextStop();
        assertEquals("exception", stop.getReason());
        // Both prints ran, which shows neither line breakpoint stopped the run.
        assertEquals("a\nb\n", stdout.toString());
        assertTrue(console.toString().contains("x=7\n"), console.toString());
        StackFrame frame = top(server, stop.getThreadId());
        assertEquals(5, frame.getLine());
        ScopesArguments sa = new ScopesArguments();
        sa.setFrameId(frame.getId());
        // Locals is expected to be the first scope here.
        Scope locals = server.scopes(sa).get().getScopes()[0];
        assertEquals("Locals", locals.getName());
        VariablesArguments va = new VariablesArguments();
        va.setVariablesReference(locals.getVariablesReference());
        assertTrue(Arrays.stream(server.variables(va).get().getVariables())
            .anyMatch(v -> v.getName().equals("x") && v.getValue().equals("7")));

        ContinueArguments cont = new ContinueArguments();
        cont.setThreadId(stop.getThreadId());
        // Continuing past the uncaught exception ends the run, which fires exited and terminated.
        server.continue_(cont).get();
        assertTrue(exited.await(10, TimeUnit.SECONDS));
        assertTrue(terminated.await(10, TimeUnit.SECONDS));
        server.disconnect(new DisconnectArguments()).get();
    }
}
