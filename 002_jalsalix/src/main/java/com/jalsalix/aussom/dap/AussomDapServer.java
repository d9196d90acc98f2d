package com.jalsalix.aussom.dap;

import com.aussom.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.BreakpointLocation;
import org.eclipse.lsp4j.debug.BreakpointLocationsArguments;
import org.eclipse.lsp4j.debug.BreakpointLocationsResponse;
import org.eclipse.lsp4j.debug.CancelArguments;
import org.eclipse.lsp4j.debug.Capabilities;
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments;
import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.ContinueResponse;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.EvaluateResponse;
import org.eclipse.lsp4j.debug.ExceptionBreakMode;
import org.eclipse.lsp4j.debug.ExceptionBreakpointsFilter;
import org.eclipse.lsp4j.debug.ExceptionInfoArguments;
import org.eclipse.lsp4j.debug.ExceptionInfoResponse;
import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.FunctionBreakpoint;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.LoadedSourcesArguments;
import org.eclipse.lsp4j.debug.LoadedSourcesResponse;
import org.eclipse.lsp4j.debug.ModulesArguments;
import org.eclipse.lsp4j.debug.ModulesResponse;
import org.eclipse.lsp4j.debug.NextArguments;
import org.eclipse.lsp4j.debug.PauseArguments;
import org.eclipse.lsp4j.debug.RestartArguments;
import org.eclipse.lsp4j.debug.Scope;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.ScopesResponse;
import org.eclipse.lsp4j.debug.SetBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetBreakpointsResponse;
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsResponse;
import org.eclipse.lsp4j.debug.SetExpressionArguments;
import org.eclipse.lsp4j.debug.SetExpressionResponse;
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsResponse;
import org.eclipse.lsp4j.debug.SetVariableArguments;
import org.eclipse.lsp4j.debug.SetVariableResponse;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.SourceArguments;
import org.eclipse.lsp4j.debug.SourceBreakpoint;
import org.eclipse.lsp4j.debug.SourceResponse;
import org.eclipse.lsp4j.debug.StackFrame;
import org.eclipse.lsp4j.debug.StackTraceArguments;
import org.eclipse.lsp4j.debug.StackTraceResponse;
import org.eclipse.lsp4j.debug.StepInArguments;
import org.eclipse.lsp4j.debug.StepOutArguments;
import org.eclipse.lsp4j.debug.TerminateArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.ThreadsResponse;
import org.eclipse.lsp4j.debug.Variable;
import org.eclipse.lsp4j.debug.VariablesArguments;
import org.eclipse.lsp4j.debug.VariablesResponse;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;

/**
 * DAP protocol surface for the Aussom debugger. Covers launched programs
 * (class mode, script mode and test mode) as well as attaching to engines
 * that are already known to the {@link EngineProvider}.
 *
 * Scopes are walked from the paused Environment's CallStack, sources come
 * from the engine's include list, and breakpoints are applied directly via
 * {@code engine.setBreakpoint}.
 */
public final class AussomDapServer implements IDebugProtocolServer {

    private final EngineProvider engineProvider;
    private final AussomDebuggerImpl bridge;
    private final VariablesTable vars = new VariablesTable();
    private final SourceTable sources = new SourceTable();

    private IDebugProtocolClient client;

    // Pool for evaluate work. A CachedThreadPool so several evaluates can
    // run concurrently, even while one of them is still blocked.
    private final ExecutorService evalPool = Executors.newCachedThreadPool(r -> {
        // Daemon threads, so an evaluate that never returns cannot keep the JVM running after the
        // session ends.
        Thread t = new Thread(r, "aussom-dap-eval");
        t.setDaemon(true);
        return t;
    });

    // Function-breakpoint nodes currently flagged, so a later set can unflag them.
    private final Set<com.aussom.ast.astNode> armedFunctionNodes = ConcurrentHashMap.newKeySet();

    // Threads currently running evaluate; cancel() targets the youngest.
    private final ConcurrentLinkedDeque<Thread> pendingEvaluates = new ConcurrentLinkedDeque<>();

    // Maps DAP frame IDs → (tid, frame index). One entry per reported frame.
    private final ConcurrentHashMap<Integer, FrameRef> frames = new ConcurrentHashMap<>();
    private final AtomicInteger nextFrameId = new AtomicInteger(1);

    // configurationDone gate — runner kicks off after this (unless --no-wait).
    private final CountDownLatch configurationDone = new CountDownLatch(1);

    private final ServerConfig config;
    private volatile String launchedProgram = null;
    private volatile java.util.List<String> launchedArgs = java.util.Collections.emptyList();
    private volatile boolean scriptMode = false;
    private volatile boolean stopOnEntry = false;
    private volatile Thread runnerThread = null;

    // The Engine this session owns, captured when the runner starts. Stays
    // populated past runner-thread completion so requestStop() and restart()
    // can always reach it. A null value means we never reached the runner
    // start path (e.g. launch without a program).
    private volatile com.aussom.Engine launchedEngine = null;

    // Set once launch() has run.
    private final AtomicBoolean launched = new AtomicBoolean(false);

    public AussomDapServer(com.aussom.Engine engine, AussomDebuggerImpl bridge, ServerConfig config) {
        this(EngineProvider.ofSingle(engine), bridge, config);
    }

    public AussomDapServer(EngineProvider engineProvider, AussomDebuggerImpl bridge, ServerConfig config) {
        this.engineProvider = engineProvider;
        this.bridge = bridge;
        this.config = config;
        // Pass the provider through so the bridge can resolve thread states
        // back to their owning engine.
        this.bridge.setEngineProvider(engineProvider);
    }

    public void setClient(IDebugProtocolClient client) {
        this.client = client;
        bridge.setClient(client);
        OutputCapture.setClient(client);
    }

    public boolean awaitConfigurationDone(long timeout, TimeUnit unit) throws InterruptedException {
        return configurationDone.await(timeout, unit);
    }

    /** Engine that owns the given tid, or any known engine as fallback. */
    private com.aussom.Engine engineForThread(long tid) {
        com.aussom.Engine e = engineProvider.engineFor(tid);
        // If no engine owns the tid, the fallback engine may not be the one that ran the thread.
        if (e != null) return e;
        return anyEngine();
    }

    /** Engine for a DAP frame id. */
    private com.aussom.Engine engineForFrame(Integer frameId) {
        if (frameId != null) {
            FrameRef ref = frames.get(frameId);
            if (ref != null) return engineForThread(ref.tid);
        }
        return anyEngine();
    }

    /** Any engine the session knows about — used as a fallback for set/eval. */
    private com.aussom.Engine anyEngine() {
        java.util.Collection<com.aussom.Engine> all = engineProvider.allEngines();
        // Picks the first engine in the provider's iteration order. Returns null when the provider
        // knows no engine.
        return all.isEmpty() ? null : all.iterator().next();
    }

    /** All engines this session is aware of, for include listing / file scans. */
    private java.util.Collection<com.aussom.Engine> allEngines() {
        return engineProvider.allEngines();
    }

    /**
     * Engine that owns a given scope Environment. Walks the thread states
     * to find the one whose pausedEnv matches.
     */
    private com.aussom.Engine engineForEnv(com.aussom.Environment env) {
        if (env != null) {
            for (com.jalsalix.aussom.dap.ThreadState s : bridge.getThreadStates().values()) {
                // Identity comparison: only the thread paused on exactly this environment object
                // matches.
                if (s.pausedEnv == env) return engineForThread(s.tid);
            }
        }
        return anyEngine();
    }

    public SourceTable peekSourcesTable() { return sources; }

    /**
     * Allocate a VariablesTable entry for a runtime aussom value so it can
     * be exposed as an expandable tree node.
     */
    public int allocateAussomReference(com.aussom.types.AussomType v) {
        return vars.allocateAussom(v);
    }

    @Override
    public CompletableFuture<Capabilities> initialize(InitializeRequestArguments args) {
        Capabilities cap = new Capabilities();
        cap.setSupportsConfigurationDoneRequest(true);
        cap.setSupportsFunctionBreakpoints(true);
        cap.setSupportsConditionalBreakpoints(true);
        cap.setSupportsHitConditionalBreakpoints(true);
        cap.setSupportsLogPoints(true);
        cap.setSupportsExceptionInfoRequest(true);
        cap.setSupportsExceptionFilterOptions(true);
        cap.setSupportsBreakpointLocationsRequest(true);
        cap.setSupportsLoadedSourcesRequest(true);
        cap.setSupportsModulesRequest(true);
        cap.setSupportsSetVariable(true);
        cap.setSupportsSetExpression(true);
        cap.setSupportsTerminateRequest(true);
        cap.setSupportsRestartRequest(true);
        cap.setSupportsCancelRequest(true);           // cancel in-flight evaluates
        cap.setSupportsClipboardContext(true);
        cap.setSupportsValueFormattingOptions(true);
        // Evaluate expressions for editor hovers.
        cap.setSupportsEvaluateForHovers(true);

        // Step-into targets.
        cap.setSupportsStepInTargetsRequest(true);

        // terminateDebuggee / suspendDebuggee options on disconnect.
        cap.setSupportTerminateDebuggee(true);
        cap.setSupportSuspendDebuggee(true);

        // Lazy stack loading — clients paginate frames on demand.
        cap.setSupportsDelayedStackTraceLoading(true);

        // Two filters: "all" = every AussomException; "uncaught" = only
        // those that propagate out of main.
        ExceptionBreakpointsFilter all = new ExceptionBreakpointsFilter();
        all.setFilter("all");
        all.setLabel("All exceptions");
        all.setDefault_(false);
        all.setDescription("Pause on every Aussom exception, caught or not.");
        ExceptionBreakpointsFilter uncaught = new ExceptionBreakpointsFilter();
        uncaught.setFilter("uncaught");
        uncaught.setLabel("Uncaught exceptions");
        uncaught.setDefault_(true);
        uncaught.setDescription("Pause only on exceptions that propagate out of main.");
        cap.setExceptionBreakpointFilters(new ExceptionBreakpointsFilter[] { all, uncaught });

        // The initialized event must follow the initialize response, so it is
        // sent from a background thread after a short delay to give the
        // response time to be delivered first.
        new Thread(() -> {
            // Assumes 30 ms is enough for the initialize response to be written before the
            // initialized event. The client is read at send time, so a client set late is still
            // reached.
            try { Thread.sleep(30); } catch (InterruptedException ignored) { }
            if (client != null) client.initialized();
        }, "dap-initialized-notify").start();
        return CompletableFuture.completedFuture(cap);
    }

    @Override
    public CompletableFuture<Void> configurationDone(ConfigurationDoneArguments args) {
        configurationDone.countDown();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> launch(Map<String, Object> args) {
        // A program given on the server command line takes priority over the client's "program"
        // argument.
        String program = config.programOverride;
        if (program == null) {
            Object p = args != null ? args.get("program") : null;
            if (p instanceof String) program = (String) p;
        }
        if (program == null) {
            // No program: debug the engines the provider already knows about.
            Object so = args != null ? args.get("stopOnEntry") : null;
            // An explicit boolean stopOnEntry from the client overrides the server default. Any
            // other type falls back to config.suspendOnEntry.
            stopOnEntry = so instanceof Boolean ? (Boolean) so : config.suspendOnEntry;
            launched.set(true);
            // Attach-side setup (flush pending bps, notify loadedSource)
            // runs on a background task after configurationDone so the
            // protocol reader isn't blocked.
            startAttachInit();
            return CompletableFuture.completedFuture(null);
        }
        launchedProgram = program;

        Object pa = args != null ? args.get("args") : null;
        // Arguments are converted to strings with String.valueOf, so a null element becomes
        // "null". A missing or non-list "args" keeps the earlier value.
        if (pa instanceof List) {
            java.util.List<String> out = new java.util.ArrayList<>();
            for (Object o : (List<?>) pa) out.add(String.valueOf(o));
            launchedArgs = out;
        }

        Object so = args != null ? args.get("stopOnEntry") : null;
        stopOnEntry = so instanceof Boolean ? (Boolean) so : config.suspendOnEntry;

        // Script mode is chosen by file name first. Otherwise an existing file whose first line is
        // a shebang also counts.
        scriptMode = LangHelpers.isScriptModeFileName(program);
        if (!scriptMode) {
            File f = new File(program);
            if (f.exists()) scriptMode = LangHelpers.firstLineStartsWithShebang(f);
        }

        launched.set(true);
        startRunner();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Background task that defers attach-mode init until the
     * configurationDone gate is open (unless --no-wait).
     */
    private void startAttachInit() {
        Thread t = new Thread(() -> {
            try {
                if (!config.noWait) {
                    configurationDone.await();
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
            applyPendingAndNotify();
            notifyLoadedSourcesFromEngine();
            // In attach mode the entry stop is a pause on the first evaluation, since there is no
            // program file whose first line could be armed.
            if (stopOnEntry) bridge.setPauseOnFirstEval(true);
        }, "aussom-dap-attach-init");
        t.setDaemon(true);
        t.start();
    }

    private void startRunner() {
        com.aussom.Engine engine = anyEngine();
        // The engine is kept after the runner ends, so requestStop() and restart() can still reach
        // it.
        launchedEngine = engine;
        // Route the engine's logger output to the debug client.
        if (engine != null) {
            engine.setLogger(new com.jalsalix.aussom.dap.DapOutputLogger(client, com.aussom.DefaultLoggingImpl.INFO));
        }
        runnerThread = new Thread(() -> {
            // Wait for configurationDone (unless --no-wait) so breakpoints
            // set during configuration can be applied before the script runs.
            try {
                // While configuration is still open, breakpoints sent by the client are only
                // recorded. Waiting here makes sure they are in place before any script code runs.
                // With noWait the script starts at once.
                if (!config.noWait) {
                    configurationDone.await();
                }
            } catch (InterruptedException ignored) {
                // An interrupt while waiting ends the runner without running the script and
                // without sending terminated.
                Thread.currentThread().interrupt();
                return;
            }

            boolean wasError = false;
            try {
                prepareEngine(engine);
                // The entry stop is done by arming the first code line as a plain breakpoint. Test
                // mode is left out because the test runner chooses what runs first.
                if (stopOnEntry && config.testMode == TestMode.NONE) markFirstNodeAsBreakpoint();

                if (config.testMode != TestMode.NONE) {
                    if (config.testRunner == null) {
                        throw new IllegalStateException(
                            "Test mode requested but ServerConfig.testRunner is null.");
                    }
                    config.testRunner.runTests(engine, launchedProgram, config.testMode,
                        this::applyPendingAndNotify,
                        this::notifyLoadedSourcesFromEngine);
                } else if (scriptMode) {
                    // Bind the script arguments through a prelude, then parse
                    // and evaluate the script body.
                    engine.setScriptFileName(new File(launchedProgram).getName());
                    engine.setScriptMode(true);
                    String src = Util.read(launchedProgram);
                    src = LangHelpers.stripShebang(src);
                    // The argument prelude is parsed at line 0 and the user script at line 1.
                    // Script lines and breakpoint lines then share the same numbering.
                    com.aussom.ast.astStatementList preludeBody = engine.parseScriptLine(
                        LangHelpers.buildArgsBindingPrelude(launchedArgs), 0);
                    // The prelude is evaluated first, so the argument bindings exist before the
                    // script body runs.
                    engine.evalParsedScript(preludeBody);
                    com.aussom.ast.astStatementList userBody = engine.parseScriptLine(src, 1);
                    // Pending breakpoints are flushed after parsing but before evaluation. The AST
                    // nodes they attach to only exist once parsing is done.
                    applyPendingAndNotify();
                    com.aussom.types.AussomType result = engine.evalParsedScript(userBody);
                    // A script that ends in an uncaught Aussom exception returns it as a value
                    // rather than throwing. That still counts as an error for the post-mortem
                    // decision below.
                    if (result != null && result.isEx()) {
                        wasError = true;
                        OutputCapture.writeConsole(
                            "[uncaught] " + ((com.aussom.types.AussomException) result).getText() + "\n");
                    }
                } else {
                    engine.addMainArgs(launchedArgs);
                    engine.parseFile(launchedProgram);
                    // Same ordering as in script mode: the file must be parsed before pending
                    // breakpoints can reach its nodes, and both happen before run().
                    applyPendingAndNotify();
                    notifyLoadedSourcesFromEngine();
                    int rc = engine.run();
                    // A return code of 1 means main ended in an exception.
                    if (rc == 1) wasError = true;
                }
            } catch (Exception e) {
                wasError = true;
                // Surface any parse diagnostics in the Debug Console before
                // the error message.
                reportParseDiagnostics(engine);
                OutputCapture.writeConsole("[debugger] script exited with error: " + e.getMessage() + "\n");
            } finally {
                // The bridge decides whether to enter a post-mortem pause;
                // otherwise send the terminated event.
                boolean stoppedPostMortem = bridge.reportUncaughtIfAny(wasError);
                if (!stoppedPostMortem) sendTerminated();
                // launchedEngine stays set on purpose: requestStop() and
                // restart() still need that reference.
            }
        }, "aussom-dap-runner");
        // The runner is non-daemon on purpose. The JVM stays alive until the script, and the
        // terminated event in its finally block, have finished.
        runnerThread.setDaemon(false);
        runnerThread.start();
    }

    /**
     * Pulls the engine's parse diagnostics and forwards each one to the
     * Debug Console as an output event. No-op when there is no engine,
     * no client or no diagnostics.
     */
    private void reportParseDiagnostics(com.aussom.Engine engine) {
        if (engine == null) return;
        IDebugProtocolClient c = this.client;
        if (c == null) return;
        java.util.List<com.aussom.ParseDiagnostic> diags;
        try {
            diags = engine.getParseDiagnostics();
        } catch (Exception ignored) {
            return;
        }
        if (diags == null) return;
        for (com.aussom.ParseDiagnostic d : diags) {
            org.eclipse.lsp4j.debug.OutputEventArguments ev =
                new org.eclipse.lsp4j.debug.OutputEventArguments();
            ev.setCategory("stderr");
            ev.setOutput(formatDiagnostic(d));
            String file = d.getFileName();
            if (file != null) {
                ev.setSource(sources.buildSource(
                    new File(file).getName(), resolveAbsolutePath(file), null));
            }
            if (d.getLine() > 0) ev.setLine(d.getLine());
            if (d.getCol() > 0) ev.setColumn(d.getCol());
            // A failure on one output event is ignored, so the remaining diagnostics are still
            // sent.
            try { c.output(ev); } catch (Exception ignored) { }
        }
    }

    private static String formatDiagnostic(com.aussom.ParseDiagnostic d) {
        StringBuilder sb = new StringBuilder();
        sb.append(d.getSeverity()).append(": ");
        if (d.getFileName() != null) {
            sb.append(d.getFileName());
            // The column is printed only together with a line. For example, "a.aus", 3 and 7 give
            // "a.aus:3:7 - ".
            if (d.getLine() > 0) {
                sb.append(":").append(d.getLine());
                if (d.getCol() > 0) sb.append(":").append(d.getCol());
            }
            sb.append(" - ");
        }
        sb.append(d.getMessage()).append("\n");
        return sb.toString();
    }

    private void prepareEngine(com.aussom.Engine engine) throws Exception {
        if (engine == null) return;
        // The bundled stdlib resource path is added first, and then the program's directory, only
        // when the program file exists.
        engine.addResourceIncludePath("/com/aussom/stdlib/aus/");
        File pf = new File(launchedProgram);
        if (pf.exists()) {
            File parent = pf.getParentFile();
            if (parent != null) {
                engine.addIncludePath(parent.getAbsolutePath());
            }
        }
    }

    /**
     * Flush the bridge's pending source and function breakpoints onto a
     * single engine, report them as verified, then fire a loadedSource(NEW)
     * event for each of that engine's includes. Does nothing for a null
     * engine.
     */
    public void applyPendingBreakpointsForEngine(com.aussom.Engine engine) {
        if (engine == null) return;
        java.util.List<int[]> verifiedSource = bridge.applyPendingBreakpoints(engine);
        java.util.List<com.aussom.ast.astNode> verifiedFn = new java.util.ArrayList<>();
        for (String name : bridge.pendingFunctionBreakpoints()) {
            for (com.aussom.ast.astClass cls : engine.getClasses().values()) {
                for (com.aussom.ast.astFunctDef def : cls.getFunctionsByName(name)) {
                    com.aussom.ast.astNode target = firstStatementOfFunction(def);
                    // Definitions without body statements are skipped. Every other overload with
                    // this name in any class of the engine is armed.
                    if (target == null) continue;
                    target.breakpoint = true;
                    armedFunctionNodes.add(target);
                    verifiedFn.add(target);
                }
            }
        }
        IDebugProtocolClient c = client;
        if (c != null) {
            for (int[] hit : verifiedSource) {
                org.eclipse.lsp4j.debug.BreakpointEventArguments ev =
                    new org.eclipse.lsp4j.debug.BreakpointEventArguments();
                ev.setReason("changed");
                Breakpoint bp = new Breakpoint();
                bp.setVerified(true);
                // Element 1 of each applied entry is what gets reported as the line number.
                bp.setLine(hit[1]);
                ev.setBreakpoint(bp);
                try { c.breakpoint(ev); } catch (Exception ignored) { }
            }
            for (com.aussom.ast.astNode target : verifiedFn) {
                org.eclipse.lsp4j.debug.BreakpointEventArguments ev =
                    new org.eclipse.lsp4j.debug.BreakpointEventArguments();
                ev.setReason("changed");
                Breakpoint bp = new Breakpoint();
                bp.setVerified(true);
                bp.setLine(target.getLineNum());
                ev.setBreakpoint(bp);
                try { c.breakpoint(ev); } catch (Exception ignored) { }
            }
            // Every include of this engine is announced. Unlike notifyLoadedSourcesFromEngine
            // there is no de-duplication against other engines.
            for (String inc : engine.getIncludes()) {
                Source src = sources.buildSource(new File(inc).getName(), inc, null);
                org.eclipse.lsp4j.debug.LoadedSourceEventArguments ev =
                    new org.eclipse.lsp4j.debug.LoadedSourceEventArguments();
                ev.setReason(org.eclipse.lsp4j.debug.LoadedSourceEventArgumentsReason.NEW);
                ev.setSource(src);
                try { c.loadedSource(ev); } catch (Exception ignored) { }
            }
        }
    }

    private void markFirstNodeAsBreakpoint() {
        if (launchedProgram == null) return;
        com.aussom.Engine engine = anyEngine();
        if (engine == null) return;
        try {
            File f = new File(launchedProgram);
            if (!f.exists()) return;
            // Any read failure, or a file with no code line, leaves the program with no entry
            // breakpoint and no error.
            BufferedReader br = new BufferedReader(new FileReader(f));
            int ln = 0;
            String line;
            while ((line = br.readLine()) != null) {
                ln += 1;
                String stripped = line.trim();
                if (stripped.isEmpty()) continue;
                if (stripped.startsWith("//")) continue;
                if (stripped.startsWith("#!")) continue;
                // The entry breakpoint is keyed by the bare file name, not the path. Blank lines
                // and lines starting with "//" or "#!" are skipped, so the first real code line is
                // chosen.
                engine.setBreakpoint(f.getName(), ln);
                break;
            }
            br.close();
        } catch (Exception ignored) { }
    }

    private void applyPendingAndNotify() {
        java.util.List<int[]> verified = new java.util.ArrayList<>();
        for (com.aussom.Engine eng : allEngines()) {
            verified.addAll(bridge.applyPendingBreakpoints(eng));
        }
        for (String name : bridge.pendingFunctionBreakpoints()) {
            java.util.List<com.aussom.ast.astNode> nodes = findFunctionNodes(name);
            if (nodes.isEmpty()) continue;
            // Only the first matching definition across all engines gets the breakpoint.
            // applyPendingBreakpointsForEngine instead arms every match in that engine's classes.
            com.aussom.ast.astNode target = firstStatementOfFunction(nodes.get(0));
            // A function with no body statements has nothing to stop on, so its pending breakpoint
            // is skipped without an event.
            if (target == null) continue;
            target.breakpoint = true;
            armedFunctionNodes.add(target);
            if (client != null) {
                org.eclipse.lsp4j.debug.BreakpointEventArguments ev =
                    new org.eclipse.lsp4j.debug.BreakpointEventArguments();
                ev.setReason("changed");
                Breakpoint bp = new Breakpoint();
                bp.setVerified(true);
                bp.setLine(target.getLineNum());
                ev.setBreakpoint(bp);
                try { client.breakpoint(ev); } catch (Exception ignored) { }
            }
        }
        if (!verified.isEmpty() && client != null) {
            for (int[] hit : verified) {
                org.eclipse.lsp4j.debug.BreakpointEventArguments ev =
                    new org.eclipse.lsp4j.debug.BreakpointEventArguments();
                ev.setReason("changed");
                Breakpoint bp = new Breakpoint();
                bp.setVerified(true);
                bp.setLine(hit[1]);
                ev.setBreakpoint(bp);
                try { client.breakpoint(ev); } catch (Exception ignored) { }
            }
        }
    }

    private void notifyLoadedSourcesFromEngine() {
        if (client == null) return;
        Set<String> seen = new HashSet<>();
        for (com.aussom.Engine eng : allEngines()) {
            for (String inc : eng.getIncludes()) {
                // An include shared by several engines is announced only once per call.
                if (!seen.add(inc)) continue;
                Source src = sources.buildSource(new File(inc).getName(), inc, null);
                org.eclipse.lsp4j.debug.LoadedSourceEventArguments ev =
                    new org.eclipse.lsp4j.debug.LoadedSourceEventArguments();
                ev.setReason(org.eclipse.lsp4j.debug.LoadedSourceEventArgumentsReason.NEW);
                ev.setSource(src);
                try { client.loadedSource(ev); } catch (Exception ignored) { }
            }
        }
    }

    private void sendTerminated() {
        if (client == null) return;
        try { client.terminated(new TerminatedEventArguments()); } catch (Exception ignored) { }
    }

    /**
     * Ends the debug session: every breakpoint and filter is wiped, the
     * frame / variable / source tables are reset, paused threads are
     * resumed and the disconnect hook (if any) runs.
     *
     * If {@code terminateDebuggee} is true the launched engine is also
     * asked to stop.
     */
    @Override
    public CompletableFuture<Void> disconnect(DisconnectArguments args) {
        // Boolean.TRUE.equals handles a null terminateDebuggee, which is treated as false.
        boolean term = (args != null && Boolean.TRUE.equals(args.getTerminateDebuggee()));
        if (term) requestStop();
        endSession();
        // Wake any thread still parked waiting for a continue.
        bridge.requestContinueAll();
        // Run the hook only after paused threads have been released.
        if (disconnectHook != null) disconnectHook.run();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Stop used by disconnect(terminate=true), terminate() and restart():
     * flags the terminate request on the bridge, then cancels the
     * launched engine. Does nothing when no engine was launched.
     */
    private void requestStop() {
        com.aussom.Engine own = launchedEngine;
        if (own == null) return;
        // The bridge is flagged before the engine is cancelled, so a thread that wakes from a
        // pause already sees the terminate request.
        bridge.requestTerminate();
        try { own.cancel(); } catch (Exception ignored) { }
    }

    /**
     * Ends the debug session:
     *
     *   1. Clear breakpoints on every engine the session knows about.
     *   2. Clear bridge breakpoint state, exception filters and the
     *      pause-on-first-eval flag.
     *   3. Reset frame-id, variable-reference and source tables so stale
     *      ids can't re-bind to new scopes.
     *   4. Clear the bridge's terminate request, but only when this
     *      session never launched its own engine.
     */
    private void endSession() {
        for (com.aussom.Engine eng : allEngines()) {
            try { eng.clearAllBreakpoints(); } catch (Exception ignored) { }
        }
        bridge.clearAllBreakpointState();
        // Reset behavior toggles back to defaults so a follow-up attach starts
        // with a clean slate.
        bridge.setExceptionFilters(false, false);
        bridge.setPauseOnFirstEval(false);
        // The frame, variable and source tables are emptied together. Any id the client still
        // holds then resolves to nothing instead of to a new scope.
        frames.clear();
        vars.clear();
        sources.clear();

        // A launched engine may still be unwinding and needs to keep seeing
        // the terminate request, so it is only cleared without one.
        if (launchedEngine == null) bridge.clearTerminate();
    }

    /** Optional hook run at the end of disconnect(). */
    private volatile Runnable disconnectHook = null;

    public void setDisconnectHook(Runnable r) { this.disconnectHook = r; }

    @Override
    public CompletableFuture<Void> terminate(TerminateArguments args) {
        // Same stop as disconnect(terminate=true), without ending the session.
        requestStop();
        bridge.requestContinueAll();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> restart(RestartArguments args) {
        com.aussom.Engine own = launchedEngine;
        if (own == null) return CompletableFuture.completedFuture(null);

        // 1. Cancel the current run.
        requestStop();

        // 2. Wait briefly for the runner thread to actually exit so we
        //    aren't mid-run when we schedule the next one.
        bridge.requestContinueAll();
        try {
            // Waits at most 2 s for the old runner. After that the restart goes ahead even if the
            // old thread is still unwinding.
            if (runnerThread != null) runnerThread.join(2000);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }

        // 3. Reset state. The breakpoints armed on the old program are dropped and asked for
        //    again, so they are armed on the program that the fresh start parses.
        own.clearAllBreakpoints();
        bridge.requeueArmedBreakpoints();
        for (com.aussom.ast.astNode n : armedFunctionNodes) {
            if (n instanceof com.aussom.ast.astFunctDef) bridge.recordPendingFunctionBreakpoint(n.getName());
        }
        // The cancel flag set by requestStop() must be cleared before the next run. Otherwise the
        // new runner would stop straight away.
        own.clearCancel();
        bridge.getThreadStates().clear();
        vars.clear();
        sources.clear();
        // The terminate request is cleared last, after the old run has had its chance to see it.
        bridge.clearTerminate();

        // 4. Re-launch. Same program + args we captured at first launch.
        startRunner();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> cancel(CancelArguments args) {
        // pollLast takes the most recently registered evaluate, so a cancel interrupts the
        // youngest in-flight evaluation. With none in flight it does nothing.
        Thread t = pendingEvaluates.pollLast();
        if (t != null) t.interrupt();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<SetBreakpointsResponse> setBreakpoints(SetBreakpointsArguments args) {
        Source src = args.getSource();
        // A source may come as an absolute path or a partial filename, so
        // the breakpoint set is registered under every reasonable name.
        java.util.List<String> candidates = nameCandidates(src);
        // The first candidate is the path when the client sent one, otherwise the name.
        String canonical = candidates.get(0);

        // Drop any prior disposition under every spelling we recognize so
        // the new breakpoint set replaces, rather than accumulates.
        for (String c : candidates) {
            bridge.clearBreakpointConfigsForFile(c);
            // drainArmedLines returns, and forgets, the lines armed under this spelling. Each one
            // is cleared on every engine, because the engine that armed it is not recorded.
            for (Integer ln : bridge.drainArmedLines(c)) {
                for (com.aussom.Engine eng : allEngines()) eng.clearBreakpoint(c, ln);
            }
            bridge.clearPendingBreakpointsForFile(c);
        }

        SourceBreakpoint[] reqs = args.getBreakpoints();
        // A null breakpoints array is treated as an empty set. The file's old breakpoints are
        // still cleared above, which is how a client removes all of them.
        Breakpoint[] out = new Breakpoint[reqs != null ? reqs.length : 0];
        if (reqs != null) {
            for (int i = 0; i < reqs.length; i++) {
                SourceBreakpoint sb = reqs[i];
                int line = sb.getLine();
                // Try each candidate in order until one resolves.
                // Track which candidate succeeded so the armed-line lookup
                // and config use the same key.
                String armedAs = null;
                // Candidates are tried in order: path, name, basename, cwd-relative, then slash
                // forms. The first spelling that at least one engine accepts is used, and later
                // spellings are not armed.
                for (String c : candidates) {
                    boolean any = false;
                    for (com.aussom.Engine eng : allEngines()) {
                        if (eng.setBreakpoint(c, line)) any = true;
                    }
                    if (any) { armedAs = c; break; }
                }
                boolean verified;
                if (armedAs != null) {
                    // An engine knows the file — track it for clean
                    // per-engine clearing on a future setBreakpoints call.
                    bridge.recordArmedLine(armedAs, line);
                    bridge.setBreakpointConfig(armedAs, line, sb.getCondition(),
                                                sb.getHitCondition(), sb.getLogMessage());
                    verified = true;
                } else {
                    // Not yet loaded — queue under EACH candidate name so
                    // the post-load flush lands on whatever name the
                    // engine eventually registers.
                    for (String c : candidates) {
                        bridge.recordPendingBreakpoint(c, line);
                        bridge.setBreakpointConfig(c, line, sb.getCondition(),
                                                    sb.getHitCondition(), sb.getLogMessage());
                    }
                    // Reported as verified; a "changed" event follows once
                    // the pending breakpoint is applied.
                    verified = true;
                }

                Breakpoint bp = new Breakpoint();
                bp.setVerified(verified);
                bp.setLine(line);
                bp.setSource(src);
                out[i] = bp;
            }
        }
        SetBreakpointsResponse resp = new SetBreakpointsResponse();
        resp.setBreakpoints(out);
        return CompletableFuture.completedFuture(resp);
    }

    /**
     * Returns the ordered list of name forms this file might resolve under
     * — path first, then name, then basename, then any
     * working-directory-relative path. De-duplicates and preserves order.
     */
    private static java.util.List<String> nameCandidates(Source src) {
        java.util.List<String> out = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        if (src.getPath() != null) addUnique(out, seen, src.getPath());
        if (src.getName() != null) addUnique(out, seen, src.getName());
        if (src.getPath() != null) {
            // Bare file name of the path.
            addUnique(out, seen, new File(src.getPath()).getName());
        }
        // Add cwd-relative form when the absolute path resolves under cwd.
        if (src.getPath() != null) {
            String cwd = new File("").getAbsolutePath();
            String p = src.getPath();
            // Only paths strictly under cwd are shortened. For example, with cwd "/w" the path
            // "/w/src/a.aus" adds "src/a.aus". "/wx/a.aus" does not match, because the separator
            // is part of the prefix.
            if (p.startsWith(cwd + File.separator)) {
                addUnique(out, seen, p.substring(cwd.length() + 1));
            }
        }
        // On platforms with a non-slash separator, also add forward-slash forms.
        if (File.separatorChar != '/') {
            java.util.List<String> snapshot = new java.util.ArrayList<>(out);
            for (String c : snapshot) {
                if (c.indexOf('\\') >= 0) addUnique(out, seen, c.replace('\\', '/'));
            }
        }
        return out;
    }

    private static void addUnique(java.util.List<String> list, java.util.Set<String> seen, String v) {
        // Null values are skipped. The seen set keeps the first occurrence, so priority order is
        // kept.
        if (v == null) return;
        if (seen.add(v)) list.add(v);
    }

    @Override
    public CompletableFuture<SetFunctionBreakpointsResponse> setFunctionBreakpoints(SetFunctionBreakpointsArguments args) {
        // Each setFunctionBreakpoints call replaces the previous pending set.
        bridge.clearPendingFunctionBreakpoints();
        for (com.aussom.ast.astNode armed : armedFunctionNodes) armed.breakpoint = false;
        armedFunctionNodes.clear();

        FunctionBreakpoint[] reqs = args.getBreakpoints();
        Breakpoint[] out = new Breakpoint[reqs != null ? reqs.length : 0];
        if (reqs != null) {
            for (int i = 0; i < reqs.length; i++) {
                String name = reqs[i].getName();
                java.util.List<com.aussom.ast.astNode> nodes = findFunctionNodes(name);
                Breakpoint bp = new Breakpoint();
                if (nodes.isEmpty()) {
                    // Function not parsed yet. Park the bp and arm it from
                    // applyPendingAndNotify once the engine finishes parsing.
                    bridge.recordPendingFunctionBreakpoint(name);
                    // Unknown functions still count as verified. The message tells the user the
                    // breakpoint waits for parsing.
                    bp.setVerified(true);
                    bp.setMessage("Will arm after script parse.");
                } else {
                    // Only the first matching definition is armed, on the definition node itself.
                    // The deferred path arms the first statement of the body instead.
                    com.aussom.ast.astNode n = nodes.get(0);
                    n.breakpoint = true;
                    armedFunctionNodes.add(n);
                    bp.setVerified(true);
                    bp.setLine(n.getLineNum());
                    Source src = sources.buildSource(n.getFileName(), resolveAbsolutePath(n.getFileName()), null);
                    bp.setSource(src);
                }
                out[i] = bp;
            }
        }
        SetFunctionBreakpointsResponse resp = new SetFunctionBreakpointsResponse();
        resp.setBreakpoints(out);
        return CompletableFuture.completedFuture(resp);
    }

    /** Walks every engine's class table for matching function defs. */
    private java.util.List<com.aussom.ast.astNode> findFunctionNodes(String functionName) {
        java.util.List<com.aussom.ast.astNode> hits = new java.util.ArrayList<>();
        for (com.aussom.Engine eng : allEngines()) {
            for (com.aussom.ast.astClass cls : eng.getClasses().values()) {
                for (com.aussom.ast.astFunctDef def : cls.getFunctionsByName(functionName)) {
                    hits.add(def);
                }
            }
        }
        return hits;
    }

    /**
     * First statement of a function body, used as the anchor for a function
     * breakpoint. Returns null when the node isn't a function definition or
     * its body is missing or empty.
     */
    private static com.aussom.ast.astNode firstStatementOfFunction(com.aussom.ast.astNode functionNode) {
        if (!(functionNode instanceof com.aussom.ast.astFunctDef)) return null;
        com.aussom.ast.astFunctDef def = (com.aussom.ast.astFunctDef) functionNode;
        com.aussom.ast.astStatementList body = def.getInstructionList();
        if (body == null) return null;
        java.util.List<com.aussom.ast.astNode> stmts = body.getStatements();
        if (stmts == null || stmts.isEmpty()) return null;
        return stmts.get(0);
    }

    @Override
    public CompletableFuture<SetExceptionBreakpointsResponse> setExceptionBreakpoints(SetExceptionBreakpointsArguments args) {
        // Two filter ids are honored: "all" (pause on every exception) and
        // "uncaught" (pause only when the exception would terminate the script).
        java.util.Set<String> filters = new java.util.HashSet<>();
        // A null filter list turns both exception filters off.
        if (args.getFilters() != null) filters.addAll(java.util.Arrays.asList(args.getFilters()));
        bridge.setExceptionFilters(
            filters.contains("all"),
            filters.contains("uncaught"));
        return CompletableFuture.completedFuture(new SetExceptionBreakpointsResponse());
    }

    @Override
    public CompletableFuture<BreakpointLocationsResponse> breakpointLocations(BreakpointLocationsArguments args) {
        Source src = args.getSource();
        // A missing source gives no candidates and so an empty result.
        java.util.List<String> candidates = src != null ? nameCandidates(src) : java.util.Collections.emptyList();
        int from = args.getLine();
        // Without endLine only the start line is checked.
        int to = args.getEndLine() != null ? args.getEndLine() : from;
        java.util.List<BreakpointLocation> locs = new java.util.ArrayList<>();
        for (int ln = from; ln <= to; ln++) {
            boolean found = false;
            for (String c : candidates) {
                for (com.aussom.Engine eng : allEngines()) {
                    // A line is offered as a location when any engine has a node there under any
                    // name spelling. Each line is added at most once.
                    if (!eng.findNodesByLine(c, ln).isEmpty()) {
                        BreakpointLocation loc = new BreakpointLocation();
                        loc.setLine(ln);
                        locs.add(loc);
                        found = true;
                        break;
                    }
                }
                if (found) break;
            }
        }
        BreakpointLocationsResponse resp = new BreakpointLocationsResponse();
        resp.setBreakpoints(locs.toArray(new BreakpointLocation[0]));
        return CompletableFuture.completedFuture(resp);
    }

    @Override
    public CompletableFuture<ContinueResponse> continue_(ContinueArguments args) {
        long tid = args.getThreadId();
        if (resumeFromPostMortemIfNeeded(tid)) {
            ContinueResponse resp = new ContinueResponse();
            // After a post-mortem resume the whole run is over, so all threads are reported as
            // continued.
            resp.setAllThreadsContinued(true);
            return CompletableFuture.completedFuture(resp);
        }
        bridge.requestContinue(tid);
        ContinueResponse resp = new ContinueResponse();
        resp.setAllThreadsContinued(false);
        return CompletableFuture.completedFuture(resp);
    }

    @Override
    public CompletableFuture<Void> next(NextArguments args) {
        if (resumeFromPostMortemIfNeeded(args.getThreadId())) {
            return CompletableFuture.completedFuture(null);
        }
        bridge.requestStepOver(args.getThreadId());
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> stepIn(StepInArguments args) {
        if (resumeFromPostMortemIfNeeded(args.getThreadId())) {
            return CompletableFuture.completedFuture(null);
        }
        // args.targetId is ignored; every stepIn is a plain step-into.
        bridge.requestStepInto(args.getThreadId());
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> stepOut(StepOutArguments args) {
        if (resumeFromPostMortemIfNeeded(args.getThreadId())) {
            return CompletableFuture.completedFuture(null);
        }
        bridge.requestStepOut(args.getThreadId());
        return CompletableFuture.completedFuture(null);
    }

    /**
     * If the given thread is in post-mortem state, treat any "resume"
     * gesture as the end of the run — the script is already gone, there's
     * nowhere to step — and send the exited (code 1) and terminated events.
     * Returns true if it handled the request (caller should NOT also
     * call bridge.requestContinue), false otherwise.
     */
    private boolean resumeFromPostMortemIfNeeded(long tid) {
        // Only a thread known to the bridge and marked post-mortem is handled here. Every other
        // thread gets the normal resume path.
        ThreadState s = bridge.getThreadState(tid);
        if (s == null || !s.inPostMortem) return false;
        // Post-mortem state is cleared before sending terminated. A second resume for the same
        // thread then returns false and goes to the bridge as usual.
        s.inPostMortem = false;
        s.postMortem = null;
        if (client != null) {
            ExitedEventArguments ev = new ExitedEventArguments();
            ev.setExitCode(1);
            try { client.exited(ev); } catch (Exception ignored) { }
        }
        sendTerminated();
        return true;
    }

    /**
     * Post-mortem stack trace for an uncaught exception. The script has
     * already exited, so one DAP frame is built per captured snapshot frame.
     */
    private StackTraceResponse buildPostMortemStackTrace(ThreadState s, StackTraceArguments args) {
        java.util.List<StackFrame> frameList = new java.util.ArrayList<>();
        ThreadState.PostMortem pm = s.postMortem;
        for (int i = 0; i < pm.frames.size(); i++) {
            ThreadState.PostMortem.FrameSnap fs = pm.frames.get(i);
            String cn = safe(fs.className);
            String fn = safe(fs.functionName);
            // The top snapshot frame takes the line where the exception itself was recorded
            // (pm.lineNumber). Deeper frames use the line saved for their own call site.
            int frameLine = (i == 0) ? pm.lineNumber : fs.lineNumber;
            if (cn.isEmpty() && fn.isEmpty() && fs.fileName == null && frameLine <= 0) continue;

            StackFrame sf = new StackFrame();
            int id = nextFrameId.getAndIncrement();
            sf.setId(id);
            // The naming follows the live stack trace: with no class and no function name the
            // frame is "<entry>", otherwise "class.function".
            sf.setName(cn.isEmpty() && fn.isEmpty() ? "<entry>" : cn + "." + fn);
            sf.setLine(Math.max(1, frameLine));
            sf.setColumn(1);
            if (fs.fileName != null) {
                sf.setSource(sources.buildSource(fs.fileName, resolveAbsolutePath(fs.fileName), null));
            }
            // scopes() only offers Locals/This for frame index 0, since
            // intermediate frame locals aren't snapshotted.
            frames.put(id, new FrameRef(s.tid, i));
            frameList.add(sf);
        }
        StackTraceResponse resp = new StackTraceResponse();
        int startFrame = args.getStartFrame() != null ? args.getStartFrame() : 0;
        // A missing or non-positive levels value means all frames. The slice is then clamped just
        // as in the live stack trace.
        int levels = (args.getLevels() != null && args.getLevels() > 0) ? args.getLevels() : frameList.size();
        // The window is clamped to the list size. For example, with 5 frames, startFrame=2 and
        // levels=2, end is 4 and frames 2 and 3 come back. With startFrame=7 the slice is empty.
        // In both cases totalFrames still reports 5.
        int end = Math.min(frameList.size(), startFrame + levels);
        java.util.List<StackFrame> slice = startFrame < frameList.size()
            ? frameList.subList(startFrame, end)
            : new java.util.ArrayList<>();
        resp.setStackFrames(slice.toArray(new StackFrame[0]));
        resp.setTotalFrames(frameList.size());
        return resp;
    }

    /** Post-mortem scopes — Locals + This from frame 0, Exception scope. */
    private ScopesResponse buildPostMortemScopes(ThreadState s, FrameRef ref) {
        ThreadState.PostMortem pm = s.postMortem;
        java.util.List<Scope> sc = new java.util.ArrayList<>();
        // Only frame 0 has snapshotted locals and this. Deeper post-mortem frames show just the
        // Exception, Script, Globals and Engine scopes.
        if (ref.frameIndex == 0) {
            int locRef = vars.allocatePmLocals(pm);
            sc.add(scope("Locals", "locals", locRef, false));
            if (pm.thisRef != null) {
                int thisRef = vars.allocatePmThis(pm);
                sc.add(scope("This", "this", thisRef, false));
            }
        }
        int excRef = vars.allocatePmException(pm);
        sc.add(scope("Exception", "exception", excRef, false));
        // Globals + Engine are still available for post-mortem inspection.
        com.aussom.Engine eng = engineForThread(s.tid);
        if (eng != null) {
            // Script-mode env may still be reachable; include it as a
            // Script scope so the user can read top-level vars.
            addScriptScope(sc, eng, /*frameEnv*/ null);
            int gRef = vars.allocateGlobals(eng);
            sc.add(scope("Globals", "globals", gRef, true));
            int meta = vars.allocateEngineMeta(eng);
            sc.add(scope("Engine", "registers", meta, true));
        }
        ScopesResponse resp = new ScopesResponse();
        resp.setScopes(sc.toArray(new Scope[0]));
        return resp;
    }

    @Override
    public CompletableFuture<Void> pause(PauseArguments args) {
        bridge.requestPause(args.getThreadId());
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<org.eclipse.lsp4j.debug.StepInTargetsResponse> stepInTargets(org.eclipse.lsp4j.debug.StepInTargetsArguments args) {
        // A single placeholder target.
        org.eclipse.lsp4j.debug.StepInTarget t = new org.eclipse.lsp4j.debug.StepInTarget();
        t.setId(1);
        t.setLabel("step into");
        org.eclipse.lsp4j.debug.StepInTargetsResponse resp = new org.eclipse.lsp4j.debug.StepInTargetsResponse();
        resp.setTargets(new org.eclipse.lsp4j.debug.StepInTarget[] { t });
        return CompletableFuture.completedFuture(resp);
    }

    @Override
    public CompletableFuture<ThreadsResponse> threads() {
        ThreadsResponse resp = new ThreadsResponse();
        // Threads come from whatever the bridge currently reports as live.
        java.util.List<com.jalsalix.aussom.dap.ThreadState> live = bridge.liveThreads();
        org.eclipse.lsp4j.debug.Thread[] arr = new org.eclipse.lsp4j.debug.Thread[live.size()];
        for (int i = 0; i < live.size(); i++) {
            com.jalsalix.aussom.dap.ThreadState s = live.get(i);
            org.eclipse.lsp4j.debug.Thread t = new org.eclipse.lsp4j.debug.Thread();
            // DAP thread ids are ints, so the long tid is cast.
            t.setId((int) s.tid);
            t.setName(s.name != null ? s.name : "thread-" + s.tid);
            arr[i] = t;
        }
        // If the bridge knows no threads but the runner thread is alive, fall
        // back to reporting it so the client has something to show.
        if (arr.length == 0 && runnerThread != null && runnerThread.isAlive()) {
            org.eclipse.lsp4j.debug.Thread t = new org.eclipse.lsp4j.debug.Thread();
            t.setId((int) runnerThread.getId());
            t.setName(runnerThread.getName());
            arr = new org.eclipse.lsp4j.debug.Thread[] { t };
        }
        resp.setThreads(arr);
        return CompletableFuture.completedFuture(resp);
    }

    /**
     * Build the stack trace from the paused thread's
     * {@link com.aussom.Environment#getCallStack()} linked list, then
     * paginate per {@link StackTraceArguments#getStartFrame()} /
     * {@link StackTraceArguments#getLevels()}. Post-mortem threads get
     * their frames from the captured snapshot.
     */
    @Override
    public CompletableFuture<StackTraceResponse> stackTrace(StackTraceArguments args) {
        long tid = args.getThreadId();
        ThreadState s = bridge.getThreadState(tid);
        StackTraceResponse resp = new StackTraceResponse();
        // A post-mortem snapshot takes priority over a live pause. The live environment is gone by
        // then.
        if (s != null && s.inPostMortem && s.postMortem != null) {
            return CompletableFuture.completedFuture(buildPostMortemStackTrace(s, args));
        }
        // A thread that is unknown or not paused gets an empty trace rather than an error.
        if (s == null || s.pausedEnv == null) {
            resp.setStackFrames(new StackFrame[0]);
            resp.setTotalFrames(0);
            return CompletableFuture.completedFuture(resp);
        }

        // Walk the CallStack from head down to root. Frame index 0 is always
        // the current pause. All frames are built and registered up front so
        // the total is known, then startFrame/levels pagination picks the
        // subset to return.
        java.util.List<StackFrame> all = new java.util.ArrayList<>();
        StackFrame top = new StackFrame();
        int topId = nextFrameId.getAndIncrement();
        top.setId(topId);
        String topFn = "(top)";
        com.aussom.CallStack head = s.pausedEnv.getCallStack();
        if (head != null) topFn = head.getClassName() + "." + head.getFunctionName();
        top.setName(topFn);
        applyNodeRange(top, s.pausedNode, head);
        String topFile = s.pausedNode != null ? s.pausedNode.getFileName()
            : (head != null ? head.getFileName() : null);
        if (topFile != null) top.setSource(sources.buildSource(topFile, resolveAbsolutePath(topFile), null));
        // Frame ids come from a counter that only ever increases and is never reset, so a stale id
        // from an earlier stop can never point at a new frame. Entries stay in this map until
        // endSession() clears it. Frame 0 is always the exact pause point.
        frames.put(topId, new FrameRef(tid, 0));
        all.add(top);

        // idx goes up for every CallStack link, including the links skipped below.
        // FrameRef.frameIndex therefore stays equal to the real depth in the CallStack.
        // currentFrameParameterNames() depends on this, because it walks getParent() exactly
        // frameIndex times.
        com.aussom.CallStack f = head != null ? head.getParent() : null;
        int idx = 1;
        while (f != null) {
            String cn = safe(f.getClassName());
            String fn = safe(f.getFunctionName());
            int frameLine = f.getLineNumber();
            String frameFile = f.getFileName();
            // A link with no class, no function, no file and no positive line carries nothing
            // worth showing, so it gets no DAP frame and no id. Its index is still used up.
            if (!cn.isEmpty() || !fn.isEmpty() || frameFile != null || frameLine > 0) {
                StackFrame sf = new StackFrame();
                int id = nextFrameId.getAndIncrement();
                sf.setId(id);
                // A frame with neither a class name nor a function name is the program entry. It
                // is shown as "<entry>" rather than as a bare ".".
                sf.setName(cn.isEmpty() && fn.isEmpty() ? "<entry>" : cn + "." + fn);
                sf.setLine(Math.max(1, frameLine));
                sf.setColumn(1);
                if (frameFile != null) sf.setSource(sources.buildSource(frameFile, resolveAbsolutePath(frameFile), null));
                frames.put(id, new FrameRef(tid, idx));
                all.add(sf);
            }
            f = f.getParent();
            idx++;
        }

        // Pagination. Clients may omit startFrame/levels — default to the
        // full slice.
        int startFrame = args.getStartFrame() != null ? args.getStartFrame() : 0;
        // When levels is missing or 0, the whole list is returned. This matches the DAP rule that
        // 0 means all remaining frames.
        int levels = (args.getLevels() != null && args.getLevels() > 0) ? args.getLevels() : all.size();
        int end = Math.min(all.size(), startFrame + levels);
        java.util.List<StackFrame> slice = startFrame < all.size()
            ? all.subList(startFrame, end)
            : new java.util.ArrayList<>();
        resp.setStackFrames(slice.toArray(new StackFrame[0]));
        resp.setTotalFrames(all.size());
        return CompletableFuture.completedFuture(resp);
    }

    @Override
    public CompletableFuture<ScopesResponse> scopes(ScopesArguments args) {
        ScopesResponse resp = new ScopesResponse();
        // A frame id from before endSession() or restart(), or one never issued, gives no scopes.
        FrameRef ref = frames.get(args.getFrameId());
        if (ref == null) {
            resp.setScopes(new Scope[0]);
            return CompletableFuture.completedFuture(resp);
        }
        ThreadState s = bridge.getThreadState(ref.tid);
        if (s != null && s.inPostMortem && s.postMortem != null) {
            return CompletableFuture.completedFuture(buildPostMortemScopes(s, ref));
        }
        if (s == null || s.pausedEnv == null) {
            resp.setScopes(new Scope[0]);
            return CompletableFuture.completedFuture(resp);
        }
        com.aussom.Environment env = s.pausedEnv;
        java.util.List<Scope> sc = new java.util.ArrayList<>();

        // Arguments — names sourced from the function's parameter list so
        // they can be split out from general locals.
        java.util.List<String> paramNames = currentFrameParameterNames(env, ref.frameIndex);
        int argRef = vars.allocateArguments(env, paramNames);
        sc.add(scope("Arguments", "arguments", argRef, false));

        // Locals — the frame env's members, minus the parameter names.
        int locRef = vars.allocateLocals(env, paramNames);
        sc.add(scope("Locals", "locals", locRef, false));

        // This — only meaningful inside a class instance.
        if (env.getClassInstance() != null) {
            int thisRef = vars.allocateThis(env);
            sc.add(scope("This", "this", thisRef, false));
        }

        // Script scope (script mode only, and only when the frame env isn't
        // the script env itself), then Globals and Engine.
        com.aussom.Engine eng = engineForThread(ref.tid);
        if (eng != null) {
            addScriptScope(sc, eng, env);
            int gRef = vars.allocateGlobals(eng);
            // Globals and Engine are marked expensive, so clients may hold off fetching them until
            // they are expanded.
            sc.add(scope("Globals", "globals", gRef, true));
            int meta = vars.allocateEngineMeta(eng);
            sc.add(scope("Engine", "registers", meta, true));
        }
        resp.setScopes(sc.toArray(new Scope[0]));
        return CompletableFuture.completedFuture(resp);
    }

    private void addScriptScope(java.util.List<Scope> sc, com.aussom.Engine eng, com.aussom.Environment frameEnv) {
        if (!eng.isScriptMode()) return;
        com.aussom.Environment scriptEnv = eng.getScriptEnvironment();
        if (scriptEnv == null) return;
        // Don't emit a Script scope that would just duplicate Locals — when
        // the current frame IS the script env, its vars already appear there.
        if (scriptEnv == frameEnv) return;
        int scriptRef = vars.allocateLocals(scriptEnv, /*parameterNames*/ null);
        sc.add(scope("Script", "locals", scriptRef, false));
    }

    /**
     * Walk to the requested frame's CallStack and return the function's
     * parameter names from its astFunctDefArgsList. Returns an empty list
     * when the frame doesn't exist, has no called function, or the function
     * has no argument list.
     */
    private java.util.List<String> currentFrameParameterNames(com.aussom.Environment env, int frameIndex) {
        com.aussom.CallStack f = env.getCallStack();
        int i = 0;
        // Step up frameIndex parents from the paused head. If the chain is shorter than
        // frameIndex, f ends as null and the result is an empty list, not an exception.
        while (i < frameIndex && f != null) { f = f.getParent(); i++; }
        if (f == null) return java.util.Collections.emptyList();
        com.aussom.ast.astFunctDef fn = f.getCalledFunction();
        if (fn == null) return java.util.Collections.emptyList();
        com.aussom.ast.astFunctDefArgsList al = fn.getArgList();
        if (al == null) return java.util.Collections.emptyList();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (com.aussom.ast.astNode an : al.getArgs()) {
            String n = an.getName();
            if (n != null && !n.isEmpty()) names.add(n);
        }
        return names;
    }

    private static Scope scope(String name, String hint, int ref, boolean expensive) {
        Scope sc = new Scope();
        sc.setName(name);
        sc.setPresentationHint(hint);
        sc.setVariablesReference(ref);
        sc.setExpensive(expensive);
        return sc;
    }

    @Override
    public CompletableFuture<VariablesResponse> variables(VariablesArguments args) {
        VariablesResponse resp = new VariablesResponse();
        VariablesTable.Item item = vars.get(args.getVariablesReference());
        if (item == null) {
            resp.setVariables(new Variable[0]);
            return CompletableFuture.completedFuture(resp);
        }
        java.util.List<Variable> children = vars.renderChildren(item);
        resp.setVariables(children.toArray(new Variable[0]));
        return CompletableFuture.completedFuture(resp);
    }

    @Override
    public CompletableFuture<SetVariableResponse> setVariable(SetVariableArguments args) {
        VariablesTable.Item item = vars.get(args.getVariablesReference());
        SetVariableResponse resp = new SetVariableResponse();
        // Only items with an owning environment can be assigned. Plain values and snapshot items
        // are rejected.
        if (item == null || item.scopeEnv == null) {
            return failedSetVariable("Scope is not writable.");
        }
        // The engine is found by matching the scope environment against each thread's paused
        // environment. With no match, any known engine is used.
        com.aussom.Engine eng = engineForEnv(item.scopeEnv);
        if (eng == null) return failedSetVariable("No engine available for frame.");
        // The change is made by evaluating an assignment in the scope's environment. For example,
        // name "x" and value "5" run "x = 5;". The value text is Aussom source, not a literal.
        String code = args.getName() + " = " + args.getValue() + ";";
        try {
            com.aussom.types.AussomType ret = eng.evalInFrame(code, item.scopeEnv);
            if (ret != null && ret.isEx()) {
                return failedSetVariable(((com.aussom.types.AussomException) ret).getText());
            }
            com.aussom.types.Members locals = item.scopeEnv.getLocals();
            // The stored value is read back from the scope's locals when it is there. Otherwise
            // the evaluation result is reported.
            com.aussom.types.AussomType after = locals != null ? locals.get(args.getName()) : ret;
            if (after == null) after = ret;
            resp.setValue(VariablesTable.displayString(after));
            resp.setType(VariablesTable.typeName(after));
            resp.setVariablesReference(vars.allocateAussom(after));
            return CompletableFuture.completedFuture(resp);
        } catch (Exception e) {
            return failedSetVariable(e.getMessage());
        }
    }

    @Override
    public CompletableFuture<SetExpressionResponse> setExpression(SetExpressionArguments args) {
        FrameRef ref = args.getFrameId() != null ? frames.get(args.getFrameId()) : null;
        // Only the current paused environment of the frame's thread is used, even when the frame
        // id points at a deeper frame.
        com.aussom.Environment env = (ref != null && bridge.getThreadState(ref.tid) != null)
            ? bridge.getThreadState(ref.tid).pausedEnv : null;
        SetExpressionResponse resp = new SetExpressionResponse();
        if (env == null) {
            resp.setValue("(no frame)");
            return CompletableFuture.completedFuture(resp);
        }
        String code = args.getExpression() + " = " + args.getValue() + ";";
        com.aussom.Engine eng = engineForFrame(args.getFrameId());
        if (eng == null) {
            resp.setValue("(no engine)");
            return CompletableFuture.completedFuture(resp);
        }
        try {
            com.aussom.types.AussomType ret = eng.evalInFrame(code, env);
            // Failures are returned as response text with prefixes like "(error)" or "(parse
            // error)", not as a failed future.
            if (ret != null && ret.isEx()) {
                resp.setValue("(error) " + ((com.aussom.types.AussomException) ret).getText());
            } else {
                resp.setValue(VariablesTable.displayString(ret));
                resp.setType(VariablesTable.typeName(ret));
                resp.setVariablesReference(vars.allocateAussom(ret));
            }
        } catch (Exception e) {
            resp.setValue("(parse error) " + e.getMessage());
        }
        return CompletableFuture.completedFuture(resp);
    }

    @Override
    public CompletableFuture<SourceResponse> source(SourceArguments args) {
        SourceResponse resp = new SourceResponse();
        // A sourceReference of 0 means the source is addressed by path, not by reference.
        Integer ref = args.getSourceReference() != 0 ? Integer.valueOf(args.getSourceReference()) : null;
        if (ref != null) {
            String content = sources.getContent(ref);
            if (content == null || content.isEmpty()) {
                // No cached content — resolve it from disk or bundled
                // resources and seed the cache so subsequent lookups are fast.
                String fileName = sources.getFileName(ref);
                String resolved = resolveBundledOrDisk(fileName);
                if (resolved != null) {
                    // Content found is cached under the reference, so later requests skip disk and
                    // classpath. Content that cannot be found is returned as an empty string and
                    // nothing is cached.
                    sources.setContent(ref, resolved);
                    content = resolved;
                }
            }
            resp.setContent(content != null ? content : "");
            resp.setMimeType("text/x-aussom");
            return CompletableFuture.completedFuture(resp);
        }
        if (args.getSource() != null) {
            String path = args.getSource().getPath();
            if (path != null) {
                String content = SourceTable.readFile(path);
                resp.setContent(content != null ? content : "");
                resp.setMimeType("text/x-aussom");
                return CompletableFuture.completedFuture(resp);
            }
        }
        resp.setContent("");
        return CompletableFuture.completedFuture(resp);
    }

    /**
     * Resolve the content of a source file by trying:
     *   1. resolveAbsolutePath(fileName) — covers the program directory,
     *      include paths and cwd.
     *   2. The name itself as a classpath resource, when it starts with "/".
     *   3. The name under each engine's resource-include prefixes.
     * Returns null when nothing matches.
     */
    private String resolveBundledOrDisk(String fileName) {
        if (fileName == null) return null;
        // First: real path
        String abs = resolveAbsolutePath(fileName);
        if (abs != null) {
            String s = SourceTable.readFile(abs);
            if (s != null) return s;
        }
        // A leading "/" is treated as an absolute classpath resource name, after the disk lookup
        // has failed.
        if (fileName.startsWith("/")) {
            // Already absolute classpath form.
            try {
                try (java.io.InputStream is = getClass().getResourceAsStream(fileName)) {
                    if (is != null) return new String(is.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
            } catch (java.io.IOException ignored) { }
        }
        // Then: under a registered resource-include prefix in any engine
        // the session knows about.
        java.util.Set<String> tried = new java.util.HashSet<>();
        for (com.aussom.Engine eng : allEngines()) {
            java.util.List<String> prefixes = eng.getResourceIncludePath();
            if (prefixes == null) continue;
            for (String prefix : prefixes) {
                // Prefix and name are joined with exactly one '/'. For example, "/lib" and "a.aus"
                // give "/lib/a.aus", and "/lib/" gives the same.
                String resourcePath = prefix.endsWith("/") ? prefix + fileName : prefix + "/" + fileName;
                // A prefix registered by several engines is looked up only once.
                if (!tried.add(resourcePath)) continue;
                try {
                    try (java.io.InputStream is = getClass().getResourceAsStream(resourcePath)) {
                        if (is == null) continue;
                        return new String(is.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                    }
                } catch (java.io.IOException ignored) { }
            }
        }
        return null;
    }

    @Override
    public CompletableFuture<LoadedSourcesResponse> loadedSources(LoadedSourcesArguments args) {
        LoadedSourcesResponse resp = new LoadedSourcesResponse();
        java.util.List<Source> out = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();

        // Entry-point program first.
        if (launchedProgram != null && seen.add(launchedProgram)) {
            out.add(sources.buildSource(new File(launchedProgram).getName(),
                                         new File(launchedProgram).getAbsolutePath(), null));
        }

        // Includes from every engine the session knows about, deduped so a
        // shared include isn't listed twice.
        for (com.aussom.Engine eng : allEngines()) {
            for (String inc : eng.getIncludes()) {
                if (seen.add(inc)) {
                    out.add(sources.buildSource(new File(inc).getName(), inc, null));
                }
            }
        }
        resp.setSources(out.toArray(new Source[0]));
        return CompletableFuture.completedFuture(resp);
    }

    @Override
    public CompletableFuture<ModulesResponse> modules(ModulesArguments args) {
        // Classpath entries of the system class loader, when it exposes them.
        java.util.List<org.eclipse.lsp4j.debug.Module> mods = new java.util.ArrayList<>();
        // Module ids come from one counter shared by classpath entries, the program and includes,
        // so they are unique within one response but not across calls.
        int id = 1;
        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            // Classpath URLs are listed only when the system class loader is a URLClassLoader.
            // That is not the case on Java 9 and later, and then only the program and includes
            // appear.
            if (cl instanceof java.net.URLClassLoader) {
                java.net.URL[] urls = ((java.net.URLClassLoader) cl).getURLs();
                if (urls != null) {
                    for (java.net.URL u : urls) {
                        org.eclipse.lsp4j.debug.Module m = new org.eclipse.lsp4j.debug.Module();
                        m.setId(id++);
                        String path = u.getPath();
                        m.setName(path != null ? new File(path).getName() : u.toString());
                        m.setPath(path);
                        mods.add(m);
                    }
                }
            }
        } catch (Exception ignored) { }

        // The launched program and Aussom-level includes follow, sharing the
        // same id sequence.
        java.util.Set<String> seen = new java.util.HashSet<>();
        if (launchedProgram != null && seen.add(launchedProgram)) {
            org.eclipse.lsp4j.debug.Module m = new org.eclipse.lsp4j.debug.Module();
            m.setId(id++);
            m.setName(new File(launchedProgram).getName());
            m.setPath(new File(launchedProgram).getAbsolutePath());
            mods.add(m);
        }
        for (com.aussom.Engine eng : allEngines()) {
            for (String inc : eng.getIncludes()) {
                if (seen.add(inc)) {
                    org.eclipse.lsp4j.debug.Module m = new org.eclipse.lsp4j.debug.Module();
                    m.setId(id++);
                    m.setName(new File(inc).getName());
                    m.setPath(inc);
                    mods.add(m);
                }
            }
        }
        ModulesResponse resp = new ModulesResponse();
        resp.setModules(mods.toArray(new org.eclipse.lsp4j.debug.Module[0]));
        resp.setTotalModules(mods.size());
        return CompletableFuture.completedFuture(resp);
    }

    @Override
    public CompletableFuture<EvaluateResponse> evaluate(EvaluateArguments args) {
        // Async + cancellable. Runs on the evalPool so multiple evaluates
        // can proceed concurrently; the worker thread is registered so
        // cancel() can interrupt it.
        CompletableFuture<EvaluateResponse> cf = new CompletableFuture<>();
        evalPool.submit(() -> {
            Thread me = Thread.currentThread();
            // Register before evaluating, so a cancel that arrives while evalInFrame is running
            // can find this thread.
            pendingEvaluates.add(me);
            try {
                cf.complete(doEvaluate(args));
            } catch (Throwable t) {
                cf.completeExceptionally(t);
            } finally {
                // Deregister even on failure, so a later cancel() never interrupts a pool thread
                // that has moved on to other work.
                pendingEvaluates.remove(me);
            }
        });
        return cf;
    }

    private EvaluateResponse doEvaluate(EvaluateArguments args) {
        EvaluateResponse resp = new EvaluateResponse();
        // A frame id unknown to the table (for example after endSession()) leaves env null.
        FrameRef ref = args.getFrameId() != null ? frames.get(args.getFrameId()) : null;
        com.aussom.Environment env = null;
        if (ref != null) {
            ThreadState s = bridge.getThreadState(ref.tid);
            if (s != null) env = s.pausedEnv;
        }
        // Without a paused environment for the frame there is nothing to evaluate against. The
        // client gets a plain result with no expandable children.
        if (env == null) {
            resp.setResult("(not paused)");
            resp.setVariablesReference(0);
            return resp;
        }
        try {
            String code = args.getExpression();
            // Expressions are run as statements, so a missing trailing ';' is added. For example,
            // "x + 1" becomes "x + 1;", while "y;" is left alone.
            if (!code.trim().endsWith(";")) code = code + ";";
            com.aussom.Engine eng = engineForFrame(args.getFrameId());
            if (eng == null) {
                resp.setResult("(no engine)");
                resp.setVariablesReference(0);
                return resp;
            }
            com.aussom.types.AussomType ret = eng.evalInFrame(code, env);
            // The interrupt is only checked after evalInFrame returns. A cancelled evaluation then
            // reports "(cancelled)" in place of whatever value it produced.
            if (Thread.currentThread().isInterrupted()) {
                resp.setResult("(cancelled)");
                resp.setVariablesReference(0);
                return resp;
            }
            if (ret != null && ret.isEx()) {
                resp.setResult("(error) " + ((com.aussom.types.AussomException) ret).getText());
                resp.setVariablesReference(0);
            } else {
                resp.setResult(VariablesTable.displayString(ret));
                resp.setType(VariablesTable.typeName(ret));
                resp.setVariablesReference(vars.allocateAussom(ret));
                // Child counts let the client size lists and maps without first expanding the
                // reference.
                if (ret instanceof com.aussom.types.AussomList) {
                    resp.setIndexedVariables(((com.aussom.types.AussomList) ret).size());
                } else if (ret instanceof com.aussom.types.AussomMap) {
                    resp.setNamedVariables(((com.aussom.types.AussomMap) ret).size());
                } else if (ret instanceof com.aussom.types.AussomObject) {
                    com.aussom.types.Members m = ((com.aussom.types.AussomObject) ret).getMembersOrNull();
                    if (m != null) resp.setNamedVariables(m.getMap().size());
                }
            }
        } catch (Exception e) {
            resp.setResult("(parse error) " + e.getMessage());
            resp.setVariablesReference(0);
        }
        return resp;
    }

    @Override
    public CompletableFuture<ExceptionInfoResponse> exceptionInfo(ExceptionInfoArguments args) {
        ExceptionInfoResponse resp = new ExceptionInfoResponse();
        ThreadState s = bridge.getThreadState(args.getThreadId());
        if (s == null) {
            resp.setExceptionId("(none)");
            resp.setDescription("");
            return CompletableFuture.completedFuture(resp);
        }
        // An Aussom exception takes priority over a Java exception when both are recorded. A
        // thread with neither gets an empty response.
        if (s.lastException != null) {
            com.aussom.types.AussomException ex = s.lastException;
            resp.setExceptionId(safe(ex.getExceptionTypeString()));
            resp.setDescription(safe(ex.getText()));
            resp.setBreakMode(ExceptionBreakMode.ALWAYS);
        } else if (s.lastJavaException != null) {
            resp.setExceptionId(s.lastJavaException.getClass().getSimpleName());
            resp.setDescription(safe(s.lastJavaException.getMessage()));
            resp.setBreakMode(ExceptionBreakMode.UNHANDLED);
        }
        return CompletableFuture.completedFuture(resp);
    }

    private static String safe(String s) { return s == null ? "" : s; }

    /**
     * Set the source-code-range fields (line/column/endLine/endColumn) on a
     * StackFrame from an astNode. Falls back to {@code head.getLineNumber()}
     * when the node is null or has no line number.
     */
    private static void applyNodeRange(StackFrame sf, com.aussom.ast.astNode node, com.aussom.CallStack head) {
        int line = 0;
        int col = 1;
        int endLine = 0;
        int endCol = 0;
        // The node's own range is used only when it has a real line. Otherwise only the CallStack
        // head's line is used, and column stays 1.
        if (node != null && node.getLineNum() > 0) {
            line = node.getLineNum();
            if (node.getColNum() > 0) col = node.getColNum();
            if (node.getLineNumEnd() > 0) endLine = node.getLineNumEnd();
            if (node.getColNumEnd() > 0) endCol = node.getColNumEnd();
        } else if (head != null) {
            line = head.getLineNumber();
        }
        // DAP lines start at 1. A missing or zero line is raised to 1 so the client still gets a
        // valid position. End fields are set only when the node supplies them.
        sf.setLine(Math.max(1, line));
        sf.setColumn(col);
        if (endLine > 0) sf.setEndLine(endLine);
        if (endCol > 0) sf.setEndColumn(endCol);
    }

    private String resolveAbsolutePath(String fileName) {
        if (fileName == null) return null;
        File f = new File(fileName);
        // An absolute path is returned only when the file exists. A missing absolute file still
        // falls through to the relative lookups.
        if (f.isAbsolute() && f.exists()) return f.getAbsolutePath();
        // Try the program's directory, then the known include paths, then cwd.
        if (launchedProgram != null) {
            File pf = new File(launchedProgram).getParentFile();
            if (pf != null) {
                File guess = new File(pf, fileName);
                if (guess.exists()) return guess.getAbsolutePath();
            }
        }
        for (com.aussom.Engine eng : allEngines()) {
            for (String inc : eng.getIncludePaths()) {
                File g = new File(inc, fileName);
                if (g.exists()) return g.getAbsolutePath();
            }
        }
        File cwdGuess = new File(new File("").getAbsoluteFile(), fileName);
        if (cwdGuess.exists()) return cwdGuess.getAbsolutePath();
        return null;
    }

    private static <T> CompletableFuture<T> failed(String message) {
        CompletableFuture<T> f = new CompletableFuture<>();
        f.completeExceptionally(new RuntimeException(message));
        return f;
    }

    private static CompletableFuture<org.eclipse.lsp4j.debug.SetVariableResponse> failedSetVariable(String msg) {
        CompletableFuture<org.eclipse.lsp4j.debug.SetVariableResponse> f = new CompletableFuture<>();
        f.completeExceptionally(new RuntimeException(msg));
        return f;
    }

    private static final class FrameRef {
        final long tid;
        final int frameIndex;
        FrameRef(long tid, int frameIndex) { this.tid = tid; this.frameIndex = frameIndex; }
    }

    public static final class ServerConfig {
        public final String programOverride;
        public final boolean noWait;
        public final boolean suspendOnEntry;
        public final TestMode testMode;
        public final TestRunnerAdapter testRunner;

        public ServerConfig(String programOverride, boolean noWait, boolean suspendOnEntry) {
            this(programOverride, noWait, suspendOnEntry, TestMode.NONE, null);
        }

        public ServerConfig(String programOverride, boolean noWait, boolean suspendOnEntry, TestMode testMode) {
            this(programOverride, noWait, suspendOnEntry, testMode, null);
        }

        public ServerConfig(String programOverride, boolean noWait, boolean suspendOnEntry, TestMode testMode, TestRunnerAdapter testRunner) {
            this.programOverride = programOverride;
            this.noWait = noWait;
            this.suspendOnEntry = suspendOnEntry;
            // A null test mode is stored as NONE, so testMode is never null.
            this.testMode = testMode != null ? testMode : TestMode.NONE;
            this.testRunner = testRunner;
        }
    }
}
