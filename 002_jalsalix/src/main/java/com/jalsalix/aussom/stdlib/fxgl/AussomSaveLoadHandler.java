package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.profile.DataFile;
import com.almasb.fxgl.profile.SaveLoadHandler;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Concrete {@link SaveLoadHandler} backed by Aussom callbacks.
 *
 * <p>The Aussom callback receives a single {@code DataFile} argument.
 * Returning a value from the callback has no effect.
 */
public class AussomSaveLoadHandler implements SaveLoadHandler {

    private final Environment env;
    private AussomCallback onSaveCb;
    private AussomCallback onLoadCb;

    public AussomSaveLoadHandler(Environment env) {
        this.env = env;
    }

    public void setOnSave(AussomCallback cb) { this.onSaveCb = cb; }
    public void setOnLoad(AussomCallback cb) { this.onLoadCb = cb; }

    /**
     * Save and load share one dispatch path and differ only in which callback they use.
     */
    @Override public void onSave(DataFile data) { dispatch(onSaveCb, data); }
    @Override public void onLoad(DataFile data) { dispatch(onLoadCb, data); }

    private void dispatch(AussomCallback cb, DataFile data) {
        if (cb == null) return;
        AussomList args = new AussomList();
        args.add(wrapDataFile(data));
        cb.call(env, args);
    }

    /**
     * Wrap the FXGL DataFile in an Aussom-side DataFile instance when that
     * class is loaded, storing the AussomJavaObject in its {@code obj}
     * member.  Otherwise fall back to a plain AussomJavaObject.
     */
    private AussomObject wrapDataFile(DataFile data) {
        Engine eng = env.getEngine();
        try {
            // The check is done against the engine's loaded classes, so the argument's shape
            // depends on whether the Aussom DataFile class is present.
            if (eng.getClasses().containsKey("DataFile")) {
                astClass ac = env.getClassByName("DataFile");
                // Constructed with an empty argument list; the Java handle is attached afterwards
                // through the obj member.
                AussomObject ao = (AussomObject) ac.instantiate(env, false, new AussomList());
                AussomObject ajoHolder = eng.instantiateObject("AussomJavaObject");
                AussomJavaObject ajo = (AussomJavaObject) ajoHolder.getExternObject();
                ajo.setObj(data);
                ajo.setName(data.getClass().getName());
                // Aussom DataFile methods are expected to find the Java object through this obj
                // member.
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            }
            // Fallback used when DataFile is not loaded: the callback receives the raw wrapper.
            AussomObject ao = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(data);
            ajo.setName(data.getClass().getName());
            return ao;
        } catch (aussomException ex) {
            throw new RuntimeException(ex);
        }
    }
}
