/*
 * Runs Aussom callbacks for the start, per-frame update and end phases of a timed FXGL effect, and
 * hands the duration to the base class. Each phase wraps the entity anew and ignores whatever the
 * callback returns. A phase with no callback does nothing.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.dsl.components.Effect;
import com.almasb.fxgl.entity.Entity;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import javafx.util.Duration;

/**
 * Aussom-backed effect.
 *
 * <p>Wire the per-phase callbacks via the setters. Each callback receives
 * {@code (entity)} for start/end and {@code (entity, tpf)} for update.
 */
public class AussomEffect extends Effect {
    /**
     * Environment used both to call the callbacks and to build the entity wrappers.
     */
    private final Environment env;
    private AussomCallback onStartCb;
    private AussomCallback onUpdateCb;
    private AussomCallback onEndCb;

    public AussomEffect(Environment env, Duration duration) {
        super(duration);
        this.env = env;
    }

    public void setOnStart(AussomCallback cb) { this.onStartCb = cb; }
    public void setOnUpdate(AussomCallback cb) { this.onUpdateCb = cb; }
    public void setOnEnd(AussomCallback cb) { this.onEndCb = cb; }

    @Override
    public void onStart(Entity entity) {
        if (onStartCb != null) {
            AussomList args = new AussomList();
            args.add(wrapEntity(entity));
            onStartCb.call(env, args);
        }
    }

    @Override
    public void onUpdate(Entity entity, double tpf) {
        if (onUpdateCb != null) {
            AussomList args = new AussomList();
            args.add(wrapEntity(entity));
            args.add(new AussomDouble(tpf));
            onUpdateCb.call(env, args);
        }
    }

    @Override
    public void onEnd(Entity entity) {
        if (onEndCb != null) {
            AussomList args = new AussomList();
            args.add(wrapEntity(entity));
            onEndCb.call(env, args);
        }
    }

    /**
     * If a script class named Entity is loaded, this builds an instance of it with no constructor
     * arguments and stores the Java entity, wrapped in an AussomJavaObject, as its "obj" member.
     * Otherwise it returns the bare AussomJavaObject wrapper. A new wrapper is created on every
     * call, including on every update frame.
     */
    private AussomObject wrapEntity(Entity e) {
        Engine eng = env.getEngine();
        try {
            // The engine's class table is checked first, so getClassByName is only reached for a
            // class that is loaded.
            if (eng.getClasses().containsKey("Entity")) {
                astClass ac = env.getClassByName("Entity");
                AussomObject ao = (AussomObject) ac.instantiate(env, false, new AussomList());
                AussomObject ajoHolder = eng.instantiateObject("AussomJavaObject");
                AussomJavaObject ajo = (AussomJavaObject) ajoHolder.getExternObject();
                ajo.setObj(e);
                ajo.setName(e.getClass().getName());
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            } else {
                AussomObject ao = eng.instantiateObject("AussomJavaObject");
                AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
                ajo.setObj(e);
                ajo.setName(e.getClass().getName());
                return ao;
            }
        } catch (aussomException ex) {
            // Engine errors become unchecked because the overridden Effect methods cannot declare
            // aussomException.
            throw new RuntimeException(ex);
        }
    }
}
