// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom;

import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.Members;

/** What code runs in: the engine, "this" (or null), the locals and the call stack. */
public class Environment {
    private final Engine engine;
    private AussomObject classInstance;
    private Members locals = new Members();
    private CallStack callStack;

    public Environment(Engine engine) {
        this.engine = engine;
    }

    public Engine getEngine() {
        return engine;
    }

    public AussomObject getClassInstance() {
        return classInstance;
    }

    public Members getLocals() {
        return locals;
    }

    public CallStack getCallStack() {
        return callStack;
    }

    public void setEnvironment(AussomObject classInstance, Members locals, CallStack callStack) {
        this.classInstance = classInstance;
        this.locals = locals;
        this.callStack = callStack;
    }

    public astClass getClassByName(String name) throws aussomException {
        astClass c = engine.getClassByName(name);
        if (c == null) throw new aussomException("Class '" + name + "' not found.");
        return c;
    }
}
