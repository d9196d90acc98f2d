// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

import com.aussom.Environment;
import com.aussom.ast.aussomException;

/** A function value; the stand-in's callbacks wrap a Java function. */
public class AussomCallback extends AussomType {
    /** The Java function behind a callback. */
    @FunctionalInterface
    public interface Function {
        AussomType call(Environment env, AussomList args) throws aussomException;
    }

    private final Environment env;
    private final Function fn;

    /**
     * Wraps a Java function as a callback captured in env.
     */
    public AussomCallback(Environment env, Function fn) {
        super(cType.cCallback);
        this.env = env;
        this.fn = fn;
    }

    /** The environment the callback was captured in. */
    public Environment getEnv() {
        return env;
    }

    /**
     * Calls the function; an aussomException it throws comes back as an AussomException value.
     */
    public AussomType call(Environment env, AussomList args) {
        try {
            return fn.call(env, args);
        } catch (aussomException e) {
            return new AussomException(e.getMessage());
        }
    }

    @Override
    public String getValueString() {
        return "callback";
    }
}
