package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.cutscene.dialogue.FunctionCallHandler;
import com.aussom.Environment;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * {@link FunctionCallHandler} for dialogue graphs whose function calls go to an Aussom callback
 * set via setOnHandle. The callback receives the function name and the list of its (string)
 * arguments; its result goes back to the dialogue as a Java value.
 */
public class AussomFunctionCallHandler extends FunctionCallHandler {
    private final Environment env;
    private AussomCallback onHandle;

    public AussomFunctionCallHandler(Environment env) {
        this.env = env;
    }

    /**
     * Passing null restores FXGL's default handling.
     */
    public void setOnHandle(AussomCallback cb) { this.onHandle = cb; }

    @Override
    protected Object handle(String functionName, String[] args) {
        // Without a callback FXGL's default runs (it logs the call and answers 0).
        if (onHandle == null) return super.handle(functionName, args);
        // The arguments keep their order. Each arrives as a string, since the dialogue passes
        // strings.
        AussomList fnArgs = new AussomList();
        for (String a : args) fnArgs.add(new AussomString(a));
        AussomList callArgs = new AussomList();
        callArgs.add(new AussomString(functionName));
        callArgs.add(fnArgs);
        return toJava(onHandle.call(env, callArgs));
    }

    /**
     * Script values become Java ones (Int as Integer, the dialogue's number type); a Java handle
     * gives its object. No value, null or an exception give FXGL's "no result" 0.
     */
    private static Object toJava(AussomType r) {
        // A script exception is swallowed and read as 0, like no result.
        if (r == null || r.isNull() || r.isEx()) return 0;
        if (r instanceof AussomBool b) return b.getValue();
        // The cast keeps the low 32 bits, so Ints outside the int range wrap.
        if (r instanceof AussomInt i) return (int) i.getValue();
        if (r instanceof AussomDouble d) return d.getValue();
        if (r instanceof AussomString s) return s.str();
        if (r instanceof AussomObject o && o.getExternObject() instanceof AussomJavaObject ajo) return ajo.getObj();
        // Any other script value goes back to the dialogue as the Aussom object itself.
        return r;
    }
}
