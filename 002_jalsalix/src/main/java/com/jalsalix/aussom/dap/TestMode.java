package com.jalsalix.aussom.dap;

/**
 * How a launched program is run. NONE runs it as a program (class or script mode); any other mode
 * hands it to the session's {@link TestRunnerAdapter}.
 */
public enum TestMode {
    /**
     * The only mode here; it runs the launched program itself instead of tests.
     */
    NONE
}
