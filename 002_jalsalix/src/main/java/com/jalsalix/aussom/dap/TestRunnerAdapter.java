package com.jalsalix.aussom.dap;

import com.aussom.Engine;

/** Runs the tests of a program for a debug session in a test mode other than NONE. */
public interface TestRunnerAdapter {

    /**
     * Runs the tests of program in engine on the calling thread. applyPending is to be run once the
     * test sources are parsed (it arms the session's pending breakpoints), notifyLoaded once they
     * are loaded (it announces their sources to the client).
     */
    void runTests(Engine engine, String program, TestMode mode, Runnable applyPending, Runnable notifyLoaded)
        throws Exception;
}
