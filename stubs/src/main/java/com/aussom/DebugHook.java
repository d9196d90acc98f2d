// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom;

import com.aussom.ast.astNode;
import com.aussom.types.AussomException;

/**
 * A debugger attached to an engine with Engine.setDebugHook. Both methods are called on the
 * thread that runs the script (parseScriptLine/evalParsedScript or parseFile/run), so a hook
 * pauses the script by blocking until it is told to go on. While it blocks, env is the live
 * frame: env.getLocals(), env.getClassInstance() and the env.getCallStack() chain (whose head's
 * getLineNumber() is node's line) can be read, and Engine.evalInFrame(code, env) may run on
 * another thread, which does not call the hook. Engine.cancel() (then returning) ends the run
 * before the next statement. Code run by evalInFrame never reaches the hook.
 */
public interface DebugHook {
    /**
     * Before each statement; node.breakpoint is true when a breakpoint is set on it. Stepping can
     * compare the call-stack depth of env with that of the statement where the step began.
     */
    void beforeStatement(Environment env, astNode node);

    /**
     * When statement node raises an exception (a throw, an error of a native, or a Java
     * exception, then in javaException, else null). The stand-in's scripts cannot catch, so the
     * run then ends with the exception as result.
     */
    void onException(Environment env, astNode node, AussomException exception, Throwable javaException);
}
