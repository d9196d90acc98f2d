package com.jalsalix.aussom.dap;

import com.aussom.Environment;
import com.aussom.ast.astNode;
import com.aussom.types.AussomException;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the debugger knows of one script thread: where it is paused (pausedEnv/pausedNode, null
 * while it runs), the last exception it raised, and the post-mortem snapshot of that exception.
 */
public final class ThreadState {

    /** How a paused thread was told to go on. */
    enum Resume { CONTINUE, STEP_OVER, STEP_INTO, STEP_OUT }

    public long tid;
    public String name;
    /**
     * Null while the thread runs. These fields are volatile because they are read without taking
     * this object's monitor, unlike the control fields below.
     */
    public volatile Environment pausedEnv;
    public volatile astNode pausedNode;
    public volatile boolean inPostMortem;
    public volatile PostMortem postMortem;
    public volatile AussomException lastException;
    public volatile Throwable lastJavaException;

    // Control, guarded by this object's monitor.
    final Thread thread;
    Resume resume;
    Resume stepping;
    /**
     * Only meaningful together with stepping, which says what kind of step it belongs to.
     */
    int stepDepth;
    boolean pauseRequested;
    boolean paused;
    int stops;
    // The last exception already stopped at live, so the end of the run does not stop again.
    boolean exceptionShown;

    /**
     * The id and name are taken once, here; a later rename of the thread is not seen.
     */
    ThreadState(Thread thread) {
        this.thread = thread;
        this.tid = thread.threadId();
        this.name = thread.getName();
    }

    /**
     * The state of a thread that ended in an exception: its frames at the throw (innermost first),
     * the line, this, the innermost frame's locals and the exception.
     */
    public static final class PostMortem {
        /**
         * Innermost first, as captured at the throw.
         */
        public final List<FrameSnap> frames = new ArrayList<>();
        public int lineNumber;
        public Object thisRef;
        /**
         * A LinkedHashMap, so the client sees the locals in the order they were captured.
         */
        public final Map<String, AussomType> locals = new LinkedHashMap<>();
        public AussomException exception;
        public Throwable javaException;

        /** One frame of the snapshot. */
        public static final class FrameSnap {
            public String className;
            public String functionName;
            public String fileName;
            public int lineNumber;
        }
    }
}
