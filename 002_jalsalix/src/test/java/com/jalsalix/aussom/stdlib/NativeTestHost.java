/*
 * Holds one static Environment, built once per class load from a new Engine and shared by every
 * caller. Beside it are builders that turn Java values into script values and back. callback
 * adapts a Java function over the argument list into an AussomCallback bound to that environment.
 * ext unwraps the Java object held inside a script object.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Plays the host for the Panama and GLib tests: an engine (new Engine(), which
 * registers the native script classes), and short builders for script values.
 */
final class NativeTestHost {
    private static final Environment ENV = new Environment(new Engine());

    private NativeTestHost() {
    }

    static Environment env() {
        return ENV;
    }

    static AussomCallback callback(Function<List<AussomType>, AussomType> fn) {
        return new AussomCallback(ENV, (env, args) -> fn.apply(args.getValue()));
    }

    static AussomString str(String s) {
        return new AussomString(s);
    }

    static AussomInt num(long v) {
        return new AussomInt(v);
    }

    static AussomList list(AussomType... values) {
        AussomList l = new AussomList();
        for (AussomType v : values) {
            l.add(v);
        }
        return l;
    }

    static ArrayList<AussomType> args(AussomType... values) {
        // Returns a mutable ArrayList copy; List.of on its own gives an immutable list and throws
        // on null elements.
        return new ArrayList<>(List.of(values));
    }

    @SuppressWarnings("unchecked")
    static <T> T ext(AussomType object) {
        // The cast is unchecked and the caller's target type decides T. A wrong expectation
        // therefore fails with ClassCastException at the call site, not here.
        return (T) ((AussomObject) object).getExternObject();
    }
}
