/*
 * Adapts FXGL's SerializableType write/read pair to two Aussom callbacks, each receiving the
 * Bundle wrapped by wrapBundle. An unset callback turns that direction into a no-op, so a type
 * with only onWrite set writes data but reads nothing back. The wrapper is a script Bundle
 * instance when the engine has that class loaded, and a plain AussomJavaObject otherwise.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.core.serialization.Bundle;
import com.almasb.fxgl.core.serialization.SerializableType;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Generic adapter: wraps an Aussom SerializableType.write/read pair
 * as two callbacks.  Caller implements the write/read bodies against
 * the Bundle wrapper.
 */
public class AussomSerializableType implements SerializableType {

    /**
     * Environment used both to run the callbacks and to look up the script Bundle class.
     */
    private final Environment env;
    private AussomCallback onWriteCb;
    private AussomCallback onReadCb;

    public AussomSerializableType(Environment env) {
        this.env = env;
    }

    public void setOnWrite(AussomCallback cb) { this.onWriteCb = cb; }
    public void setOnRead(AussomCallback cb)  { this.onReadCb = cb; }

    @Override
    public void write(Bundle bundle) {
        // Write and read follow the same path; only the callback differs.
        if (onWriteCb != null) {
            AussomList args = new AussomList();
            args.add(wrapBundle(bundle));
            onWriteCb.call(env, args);
        }
    }

    @Override
    public void read(Bundle bundle) {
        if (onReadCb != null) {
            AussomList args = new AussomList();
            args.add(wrapBundle(bundle));
            onReadCb.call(env, args);
        }
    }

    /**
     * Wrap the FXGL Bundle in an Aussom-side Bundle instance when that
     * class is loaded, storing the AussomJavaObject in its {@code obj}
     * member.  Otherwise fall back to a plain AussomJavaObject.
     */
    private AussomObject wrapBundle(Bundle b) {
        Engine eng = env.getEngine();
        try {
            // This check runs on every call, so the wrapper type follows whatever classes are
            // loaded at that moment.
            if (eng.getClasses().containsKey("Bundle")) {
                astClass ac = env.getClassByName("Bundle");
                // The script Bundle is built with no arguments, and the Java Bundle is then
                // attached as a separate AussomJavaObject in its "obj" member.
                AussomObject ao = (AussomObject) ac.instantiate(env, false, new AussomList());
                AussomObject ajoHolder = eng.instantiateObject("AussomJavaObject");
                AussomJavaObject ajo = (AussomJavaObject) ajoHolder.getExternObject();
                ajo.setObj(b);
                ajo.setName(b.getClass().getName());
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            }
            AussomObject ao = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(b);
            ajo.setName(b.getClass().getName());
            return ao;
        } catch (aussomException ex) {
            // A checked engine exception is rethrown unchecked because write and read cannot
            // declare it.
            throw new RuntimeException(ex);
        }
    }
}
