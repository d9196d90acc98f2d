// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.ast;

import java.lang.reflect.Method;

/**
 * A function of a class. In the stand-in every function is a native one: the Java method
 * AussomType name(Environment, ArrayList&lt;AussomType&gt;) of the extern class, so the body is empty.
 */
public class astFunctDef extends astNode {
    private final astFunctDefArgsList argList = new astFunctDefArgsList();
    private final astStatementList instructionList = new astStatementList();
    private final Method javaMethod;

    public astFunctDef(String fileName, String name, Method javaMethod) {
        super(fileName, 0, 0, 0, 0);
        setName(name);
        this.javaMethod = javaMethod;
    }

    public astStatementList getInstructionList() {
        return instructionList;
    }

    public astFunctDefArgsList getArgList() {
        return argList;
    }

    public Method getJavaMethod() {
        return javaMethod;
    }
}
