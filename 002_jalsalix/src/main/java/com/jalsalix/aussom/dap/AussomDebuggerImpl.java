package com.jalsalix.aussom.dap;

import com.aussom.CallStack;
import com.aussom.DebugHook;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astNode;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.debug.ContinuedEventArguments;
import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.StoppedEventArgumentsReason;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;

/**
 * The bridge between the engines' debug hook and the DAP server. Installed as the debug hook of
 * every engine of its {@link EngineProvider}, it runs on the script threads: before each statement
 * it decides whether to stop (entry, pause request, step, breakpoint with its condition, hit
 * condition and log message), and on an exception whether the exception filters stop there. A
 * stop parks the script thread until the client resumes it, and is told to the client with a
 * stopped event. It also keeps the breakpoints the client set before their file was parsed.
 */
public final class AussomDebuggerImpl implements DebugHook {

    private volatile EngineProvider engineProvider;
    private volatile IDebugProtocolClient client;

    private final Map<Long, ThreadState> threads = new ConcurrentHashMap<>();

    private volatile boolean pauseOnFirstEval;
    private volatile boolean pauseAnyThread;
    private volatile boolean terminateRequested;
    private volatile boolean breakOnAll;
    private volatile boolean breakOnUncaught;

    // Breakpoint bookkeeping, all under the lock of bpLock.
    private final Object bpLock = new Object();
    private final Map<String, Set<Integer>> pending = new LinkedHashMap<>();
    private final Map<String, Set<Integer>> armed = new LinkedHashMap<>();
    private final Map<String, Map<Integer, BreakpointConfig>> configs = new LinkedHashMap<>();
    private final Set<String> pendingFunctions = new LinkedHashSet<>();
    private final AtomicInteger nextBreakpointId = new AtomicInteger(1);

    /** Condition, hit condition and log message of one line breakpoint, with its hit count. */
    private static final class BreakpointConfig {
        final String condition;
        final String hitCondition;
        final String logMessage;
        int hits;

        BreakpointConfig(String condition, String hitCondition, String logMessage) {
            this.condition = blankToNull(condition);
            this.hitCondition = blankToNull(hitCondition);
            this.logMessage = blankToNull(logMessage);
        }
    }

    // ---- wiring ----

    /** Takes the engines to debug, and installs this bridge as their debug hook. */
    public void setEngineProvider(EngineProvider provider) {
        this.engineProvider = provider;
        if (provider != null) {
            for (Engine e : provider.allEngines()) e.setDebugHook(this);
        }
    }

    public void setClient(IDebugProtocolClient client) {
        this.client = client;
    }

    // ---- thread state ----

    public Map<Long, ThreadState> getThreadStates() {
        return threads;
    }

    public ThreadState getThreadState(long tid) {
        return threads.get(tid);
    }

    /** The threads still running a script, and those held in a post-mortem stop. */
    public List<ThreadState> liveThreads() {
        List<ThreadState> out = new ArrayList<>();
        for (ThreadState s : threads.values()) {
            if (s.inPostMortem || s.thread.isAlive()) out.add(s);
        }
        out.sort((a, b) -> Long.compare(a.tid, b.tid));
        return out;
    }

    private ThreadState current() {
        Thread t = Thread.currentThread();
        return threads.computeIfAbsent(t.threadId(), k -> new ThreadState(t));
    }

    // ---- the debug hook ----

    @Override
    public void beforeStatement(Environment env, astNode node) {
        if (terminateRequested) return;
        ThreadState s = current();
        String reason = null;
        synchronized (s) {
            if (pauseOnFirstEval) {
                pauseOnFirstEval = false;
                reason = StoppedEventArgumentsReason.ENTRY;
            } else if (s.pauseRequested || pauseAnyThread) {
                s.pauseRequested = false;
                pauseAnyThread = false;
                reason = StoppedEventArgumentsReason.PAUSE;
            } else if (s.stepping != null && stepDone(s, depth(env))) {
                reason = StoppedEventArgumentsReason.STEP;
            }
        }
        if (reason == null && node != null && node.breakpoint) {
            BreakpointConfig cfg = configFor(env.getEngine(), node);
            if (cfg == null) {
                // A line armed without a client configuration: the entry line, or a function
                // breakpoint's first statement.
                reason = s.stops == 0 ? StoppedEventArgumentsReason.ENTRY : StoppedEventArgumentsReason.BREAKPOINT;
            } else if (breakpointFires(cfg, env)) {
                reason = StoppedEventArgumentsReason.BREAKPOINT;
            }
        }
        if (reason != null) suspend(s, env, node, reason, null);
    }

    @Override
    public void onException(Environment env, astNode node, AussomException exception, Throwable javaException) {
        ThreadState s = current();
        s.lastException = exception;
        s.lastJavaException = javaException;
        s.postMortem = snapshot(env, node, exception, javaException);
        s.exceptionShown = false;
        if (terminateRequested || !breakOnAll) return;
        s.exceptionShown = true;
        suspend(s, env, node, StoppedEventArgumentsReason.EXCEPTION, exception != null ? exception.getText() : null);
    }

    private static boolean stepDone(ThreadState s, int depth) {
        switch (s.stepping) {
            case STEP_INTO: return true;
            case STEP_OVER: return depth <= s.stepDepth;
            case STEP_OUT: return depth < s.stepDepth;
            default: return false;
        }
    }

    private static int depth(Environment env) {
        int d = 0;
        for (CallStack f = env == null ? null : env.getCallStack(); f != null; f = f.getParent()) d++;
        return d;
    }

    /** Parks the calling script thread as stopped at node until it is resumed or terminated. */
    private void suspend(ThreadState s, Environment env, astNode node, String reason, String text) {
        synchronized (s) {
            s.pausedEnv = env;
            s.pausedNode = node;
            s.resume = null;
            s.stepping = null;
            s.paused = true;
            s.stops++;
        }
        IDebugProtocolClient c = client;
        if (c != null) {
            StoppedEventArguments ev = new StoppedEventArguments();
            ev.setReason(reason);
            ev.setThreadId((int) s.tid);
            ev.setAllThreadsStopped(false);
            if (text != null) {
                ev.setText(text);
                ev.setDescription("Paused on exception");
            }
            try { c.stopped(ev); } catch (Exception ignored) { }
        }
        synchronized (s) {
            try {
                while (s.resume == null && !terminateRequested) s.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ThreadState.Resume r = s.resume;
            s.resume = null;
            s.paused = false;
            s.pausedEnv = null;
            s.pausedNode = null;
            if (r != null && r != ThreadState.Resume.CONTINUE) {
                s.stepping = r;
                s.stepDepth = depth(env);
            }
        }
    }

    private static ThreadState.PostMortem snapshot(Environment env, astNode node, AussomException ex, Throwable jt) {
        ThreadState.PostMortem pm = new ThreadState.PostMortem();
        for (CallStack f = env == null ? null : env.getCallStack(); f != null; f = f.getParent()) {
            ThreadState.PostMortem.FrameSnap fs = new ThreadState.PostMortem.FrameSnap();
            fs.className = f.getClassName();
            fs.functionName = f.getFunctionName();
            fs.fileName = f.getFileName();
            fs.lineNumber = f.getLineNumber();
            pm.frames.add(fs);
        }
        if (node != null) {
            pm.lineNumber = node.getLineNum();
            // The statement's file is where the exception was raised.
            if (!pm.frames.isEmpty() && node.getFileName() != null) pm.frames.get(0).fileName = node.getFileName();
        } else if (!pm.frames.isEmpty()) {
            pm.lineNumber = pm.frames.get(0).lineNumber;
        }
        if (env != null) {
            pm.thisRef = env.getClassInstance();
            if (env.getLocals() != null) {
                synchronized (env.getLocals()) {
                    pm.locals.putAll(env.getLocals().getMap());
                }
            }
        }
        pm.exception = ex;
        pm.javaException = jt;
        return pm;
    }

    // ---- breakpoint conditions, hit counts, log messages ----

    private boolean breakpointFires(BreakpointConfig cfg, Environment env) {
        if (cfg.condition != null) {
            try {
                AussomType r = env.getEngine().evalInFrame(cfg.condition + ";", env);
                if (r != null && r.isEx()) {
                    OutputCapture.writeConsole("[debugger] breakpoint condition failed: "
                        + ((AussomException) r).getText() + "\n");
                } else if (!truthy(r)) {
                    return false;
                }
            } catch (Exception e) {
                OutputCapture.writeConsole("[debugger] breakpoint condition failed: " + e.getMessage() + "\n");
            }
        }
        int hits;
        synchronized (bpLock) {
            hits = ++cfg.hits;
        }
        if (cfg.hitCondition != null && !hitConditionMet(cfg.hitCondition, hits)) return false;
        if (cfg.logMessage != null) {
            OutputCapture.writeConsole(interpolate(cfg.logMessage, env) + "\n");
            return false;
        }
        return true;
    }

    private static boolean truthy(AussomType v) {
        if (v instanceof AussomBool b) return b.getValue();
        if (v instanceof AussomInt i) return i.getValue() != 0;
        if (v instanceof AussomDouble d) return d.getValue() != 0.0;
        return v != null && !v.isNull();
    }

    private static final Pattern HIT = Pattern.compile("\\s*(>=|<=|==|>|<|%)?\\s*(\\d+)\\s*");

    /**
     * A hit condition is a count with an optional operator: "3" or ">=3" (from the third hit on),
     * "==3", ">3", "<3", "<=3", or "%3" (every third hit). Anything else never stops.
     */
    static boolean hitConditionMet(String cond, int hits) {
        Matcher m = HIT.matcher(cond);
        if (!m.matches()) return false;
        int n = Integer.parseInt(m.group(2));
        String op = m.group(1) == null ? ">=" : m.group(1);
        switch (op) {
            case "==": return hits == n;
            case ">": return hits > n;
            case "<": return hits < n;
            case "<=": return hits <= n;
            case "%": return n > 0 && hits % n == 0;
            default: return hits >= n;
        }
    }

    /** A log message with each {expression} replaced by its value in env. */
    private static String interpolate(String msg, Environment env) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < msg.length()) {
            int open = msg.indexOf('{', i);
            int close = open < 0 ? -1 : msg.indexOf('}', open + 1);
            if (open < 0 || close < 0) {
                sb.append(msg, i, msg.length());
                break;
            }
            sb.append(msg, i, open);
            String expr = msg.substring(open + 1, close).trim();
            try {
                AussomType v = env.getEngine().evalInFrame(expr + ";", env);
                sb.append(v == null ? "null" : v.isEx() ? "(error) " + ((AussomException) v).getText() : v.getValueString());
            } catch (Exception e) {
                sb.append("(error) ").append(e.getMessage());
            }
            i = close + 1;
        }
        return sb.toString();
    }

    // ---- execution control ----

    /** Stops on the next statement any script thread runs (the entry stop when attaching). */
    public void setPauseOnFirstEval(boolean on) {
        pauseOnFirstEval = on;
    }

    /**
     * Called when a launched run ended. After an uncaught exception, with the "uncaught" filter on
     * and the exception not already stopped at, the thread enters a post-mortem stop (the client
     * inspects the snapshot; the next resume ends the session) and true is returned. Otherwise the
     * client gets the exited event, the thread is forgotten and false is returned.
     */
    public boolean reportUncaughtIfAny(boolean wasError) {
        ThreadState s = threads.get(Thread.currentThread().threadId());
        IDebugProtocolClient c = client;
        if (wasError && breakOnUncaught && !terminateRequested && c != null && s != null
                && s.postMortem != null && !s.exceptionShown) {
            s.inPostMortem = true;
            StoppedEventArguments ev = new StoppedEventArguments();
            ev.setReason(StoppedEventArgumentsReason.EXCEPTION);
            ev.setThreadId((int) s.tid);
            ev.setDescription("Uncaught exception");
            if (s.lastException != null) ev.setText(s.lastException.getText());
            try { c.stopped(ev); } catch (Exception ignored) { }
            return true;
        }
        if (s != null) threads.remove(s.tid);
        if (c != null) {
            ExitedEventArguments ev = new ExitedEventArguments();
            ev.setExitCode(wasError ? 1 : 0);
            try { c.exited(ev); } catch (Exception ignored) { }
        }
        return false;
    }

    public void requestContinue(long tid) {
        resume(threads.get(tid), ThreadState.Resume.CONTINUE);
    }

    public void requestStepOver(int tid) {
        resume(threads.get((long) tid), ThreadState.Resume.STEP_OVER);
    }

    public void requestStepInto(int tid) {
        resume(threads.get((long) tid), ThreadState.Resume.STEP_INTO);
    }

    public void requestStepOut(int tid) {
        resume(threads.get((long) tid), ThreadState.Resume.STEP_OUT);
    }

    /** Stops thread tid before its next statement; any script thread when tid is not known yet. */
    public void requestPause(int tid) {
        ThreadState s = threads.get((long) tid);
        if (s == null) {
            pauseAnyThread = true;
            return;
        }
        synchronized (s) {
            s.pauseRequested = true;
        }
    }

    private static void resume(ThreadState s, ThreadState.Resume how) {
        if (s == null) return;
        synchronized (s) {
            if (!s.paused) return;
            s.resume = how;
            s.notifyAll();
        }
    }

    /**
     * Resumes every paused thread and ends every post-mortem stop; the client gets one continued
     * event when a thread was paused.
     */
    public void requestContinueAll() {
        boolean any = false;
        for (ThreadState s : threads.values()) {
            synchronized (s) {
                if (s.paused) {
                    s.resume = ThreadState.Resume.CONTINUE;
                    s.notifyAll();
                    any = true;
                }
                s.stepping = null;
                s.pauseRequested = false;
            }
            if (s.inPostMortem) {
                s.inPostMortem = false;
                s.postMortem = null;
            }
        }
        pauseAnyThread = false;
        IDebugProtocolClient c = client;
        if (any && c != null) {
            ContinuedEventArguments ev = new ContinuedEventArguments();
            ev.setThreadId(0);
            ev.setAllThreadsContinued(true);
            try { c.continued(ev); } catch (Exception ignored) { }
        }
    }

    /**
     * Ends the run: paused threads wake and no longer stop. A post-mortem stop, whose run is
     * already over, ends with the terminated event, since no runner is left to send it.
     */
    public void requestTerminate() {
        terminateRequested = true;
        boolean postMortem = false;
        for (ThreadState s : threads.values()) {
            synchronized (s) {
                s.notifyAll();
            }
            if (s.inPostMortem) {
                s.inPostMortem = false;
                s.postMortem = null;
                postMortem = true;
            }
        }
        IDebugProtocolClient c = client;
        if (postMortem && c != null) {
            try { c.terminated(new TerminatedEventArguments()); } catch (Exception ignored) { }
        }
    }

    public void clearTerminate() {
        terminateRequested = false;
    }

    // ---- breakpoint bookkeeping ----

    /**
     * Arms the pending line breakpoints on engine. Each one the engine has a statement for is
     * armed, recorded as armed and returned as {breakpoint id, line}; the same line pending under
     * another spelling of the file (one that names only statements armed here) is dropped with it.
     * The others stay pending (the engine keeps them too, and arms them when it parses their file).
     */
    public List<int[]> applyPendingBreakpoints(Engine engine) {
        List<int[]> out = new ArrayList<>();
        if (engine == null) return out;
        synchronized (bpLock) {
            List<astNode> done = new ArrayList<>();
            for (Map.Entry<String, Set<Integer>> e : pending.entrySet()) {
                for (Integer line : new ArrayList<>(e.getValue())) {
                    List<astNode> nodes = engine.findNodesByLine(e.getKey(), line);
                    if (!nodes.isEmpty() && done.containsAll(nodes)) {
                        e.getValue().remove(line);
                    } else if (engine.setBreakpoint(e.getKey(), line)) {
                        e.getValue().remove(line);
                        armed.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).add(line);
                        done.addAll(engine.findNodesByLine(e.getKey(), line));
                        out.add(new int[] {nextBreakpointId.getAndIncrement(), line});
                    }
                }
            }
            pending.values().removeIf(Set::isEmpty);
        }
        return out;
    }

    public Iterable<String> pendingFunctionBreakpoints() {
        synchronized (bpLock) {
            return new ArrayList<>(pendingFunctions);
        }
    }

    public void clearPendingFunctionBreakpoints() {
        synchronized (bpLock) {
            pendingFunctions.clear();
        }
    }

    public void recordPendingFunctionBreakpoint(String name) {
        synchronized (bpLock) {
            pendingFunctions.add(name);
        }
    }

    /** Forgets every pending, armed and configured breakpoint and the hit counts. */
    public void clearAllBreakpointState() {
        synchronized (bpLock) {
            pending.clear();
            armed.clear();
            configs.clear();
            pendingFunctions.clear();
        }
    }

    public void setExceptionFilters(boolean all, boolean uncaught) {
        breakOnAll = all;
        breakOnUncaught = uncaught;
    }

    public void clearBreakpointConfigsForFile(String file) {
        synchronized (bpLock) {
            configs.remove(file);
        }
    }

    /** The lines armed under file, which are forgotten. */
    public Iterable<Integer> drainArmedLines(String file) {
        synchronized (bpLock) {
            Set<Integer> lines = armed.remove(file);
            return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        }
    }

    /**
     * Forgets the pending breakpoints of file, also on the engines, which keep a breakpoint set
     * before its file is parsed.
     */
    public void clearPendingBreakpointsForFile(String file) {
        Set<Integer> lines;
        synchronized (bpLock) {
            lines = pending.remove(file);
        }
        EngineProvider p = engineProvider;
        if (lines == null || p == null) return;
        for (Engine e : p.allEngines()) {
            for (Integer line : lines) e.clearBreakpoint(file, line);
        }
    }

    /** Makes the armed line breakpoints pending again, for a program that is parsed anew. */
    public void requeueArmedBreakpoints() {
        synchronized (bpLock) {
            armed.forEach((file, lines) -> pending.computeIfAbsent(file, k -> new LinkedHashSet<>()).addAll(lines));
            armed.clear();
        }
    }

    public void recordArmedLine(String file, int line) {
        synchronized (bpLock) {
            armed.computeIfAbsent(file, k -> new LinkedHashSet<>()).add(line);
        }
    }

    /** Sets the condition, hit condition and log message of file:line, and restarts its hit count. */
    public void setBreakpointConfig(String file, int line, String condition, String hitCondition, String logMessage) {
        synchronized (bpLock) {
            configs.computeIfAbsent(file, k -> new LinkedHashMap<>())
                .put(line, new BreakpointConfig(condition, hitCondition, logMessage));
        }
    }

    public void recordPendingBreakpoint(String file, int line) {
        synchronized (bpLock) {
            pending.computeIfAbsent(file, k -> new LinkedHashSet<>()).add(line);
        }
    }

    /**
     * The configuration of the breakpoint on node, under any spelling of its file: one whose
     * file the engine resolves to node.
     */
    private BreakpointConfig configFor(Engine engine, astNode node) {
        synchronized (bpLock) {
            for (Map.Entry<String, Map<Integer, BreakpointConfig>> e : configs.entrySet()) {
                BreakpointConfig c = e.getValue().get(node.getLineNum());
                if (c != null && engine.findNodesByLine(e.getKey(), node.getLineNum()).contains(node)) return c;
            }
        }
        return null;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
