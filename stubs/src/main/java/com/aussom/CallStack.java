// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom;

import com.aussom.ast.astFunctDef;

/** One frame of a call stack, linked to its caller by getParent(). */
public class CallStack {
    private final String fileName;
    private volatile int lineNumber;
    private final String className;
    private final String functionName;
    private CallStack parent;
    private astFunctDef calledFunction;

    public CallStack(String fileName, int lineNumber, String className, String functionName, String text) {
        this.fileName = fileName;
        this.lineNumber = lineNumber;
        this.className = className;
        this.functionName = functionName;
    }

    public CallStack getParent() {
        return parent;
    }

    public void setParent(CallStack parent) {
        this.parent = parent;
    }

    public String getClassName() {
        return className;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getFileName() {
        return fileName;
    }

    /** The line the frame is at; moves as the runner goes through the statements. */
    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /** The function this frame runs, or null for a script body. */
    public astFunctDef getCalledFunction() {
        return calledFunction;
    }

    public void setCalledFunction(astFunctDef calledFunction) {
        this.calledFunction = calledFunction;
    }
}
