/*
 * Relays the three phases of a sensor collision to Aussom callbacks, and each callback receives
 * the other entity. Every phase hook delegates to dispatch, which skips unset callbacks and wraps
 * the entity through wrapEntity. The form of the wrapper depends on whether the script engine has
 * an "Entity" class loaded at the moment of the event.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.physics.SensorCollisionHandler;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * SensorCollisionHandler backed by Aussom callbacks set via
 * setOnCollisionBegin/setOnCollision/setOnCollisionEnd.  Each callback
 * receives the other entity.
 */
public class AussomSensorCollisionHandler extends SensorCollisionHandler {

    private final Environment env;
    private AussomCallback onBegin;
    /**
     * Callback for the ongoing-collision phase, set through setOnCollision.
     */
    private AussomCallback onActive;
    private AussomCallback onEnd;

    public AussomSensorCollisionHandler(Environment env) {
        this.env = env;
    }

    public void setOnCollisionBegin(AussomCallback cb) { this.onBegin = cb; }
    public void setOnCollision(AussomCallback cb)      { this.onActive = cb; }
    public void setOnCollisionEnd(AussomCallback cb)   { this.onEnd = cb; }

    @Override
    protected void onCollisionBegin(Entity other) {
        dispatch(onBegin, other);
    }

    @Override
    protected void onCollision(Entity other) {
        dispatch(onActive, other);
    }

    @Override
    protected void onCollisionEnd(Entity other) {
        dispatch(onEnd, other);
    }

    private void dispatch(AussomCallback cb, Entity other) {
        // An unset phase callback is skipped before any wrapper is built.
        if (cb == null) return;
        AussomList args = new AussomList();
        args.add(wrapEntity(other));
        cb.call(env, args);
    }

    /**
     * Wrap the FXGL Entity in an Aussom-side Entity instance when that
     * class is loaded, storing the AussomJavaObject in its {@code obj}
     * member.  Otherwise fall back to a plain AussomJavaObject.
     */
    private AussomObject wrapEntity(Entity e) {
        Engine eng = env.getEngine();
        try {
            // This check runs on each event, so loading the Entity class later changes the wrapper
            // type seen by later callbacks.
            if (eng.getClasses().containsKey("Entity")) {
                astClass ac = env.getClassByName("Entity");
                // A script Entity is created with an empty argument list. Its "obj" member is then
                // set to a separate AussomJavaObject holding the Java entity, so script methods
                // reach the entity through obj.
                AussomObject ao = (AussomObject) ac.instantiate(env, false, new AussomList());
                AussomObject ajoHolder = eng.instantiateObject("AussomJavaObject");
                AussomJavaObject ajo = (AussomJavaObject) ajoHolder.getExternObject();
                ajo.setObj(e);
                ajo.setName(e.getClass().getName());
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            }
            // Without a script Entity class, the callback gets the bare AussomJavaObject wrapper.
            AussomObject ao = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(e);
            ajo.setName(e.getClass().getName());
            return ao;
        } catch (aussomException ex) {
            // An aussomException from class lookup or instantiation is rethrown unchecked because
            // the overridden hooks cannot declare it.
            throw new RuntimeException(ex);
        }
    }
}
