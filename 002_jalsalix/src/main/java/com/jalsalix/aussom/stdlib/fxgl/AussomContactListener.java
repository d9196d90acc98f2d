/*
 * Relays physics contact events to script. Begin and end pass the Contact alone through a shared
 * one-argument helper, while pre-solve and post-solve pass the contact followed by the old
 * manifold or the impulse. Every argument is wrapped as a fresh AussomJavaObject handle, and each
 * event is skipped when its callback is unset.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.physics.box2d.callbacks.ContactImpulse;
import com.almasb.fxgl.physics.box2d.callbacks.ContactListener;
import com.almasb.fxgl.physics.box2d.collision.Manifold;
import com.almasb.fxgl.physics.box2d.dynamics.contacts.Contact;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Aussom-script-defined {@link ContactListener}.
 *
 * <p>Each method dispatches to its registered callback if non-null.
 * Args wrap as opaque {@code AussomJavaObject} handles; null args are
 * passed as null.
 */
public class AussomContactListener implements ContactListener {
    private final Environment env;

    /**
     * Each field is read at event time, so a callback set through a setter takes effect from the
     * next event.
     */
    private AussomCallback onBegin;
    private AussomCallback onEnd;
    private AussomCallback onPreSolve;
    private AussomCallback onPostSolve;

    public AussomContactListener(Environment env) {
        this.env = env;
    }

    public void setOnBeginContact(AussomCallback cb) { this.onBegin = cb; }
    public void setOnEndContact(AussomCallback cb)   { this.onEnd = cb; }
    public void setOnPreSolve(AussomCallback cb)     { this.onPreSolve = cb; }
    public void setOnPostSolve(AussomCallback cb)    { this.onPostSolve = cb; }

    @Override
    public void beginContact(Contact contact) {
        dispatchOne(onBegin, contact);
    }

    @Override
    public void endContact(Contact contact) {
        dispatchOne(onEnd, contact);
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
        // Argument order is contact first, then the old manifold; the script's parameters receive
        // them in that order.
        if (onPreSolve == null) return;
        AussomList args = new AussomList();
        args.add(wrap(contact));
        args.add(wrap(oldManifold));
        onPreSolve.call(env, args);
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
        // Same pattern as preSolve, with the impulse as the second argument.
        if (onPostSolve == null) return;
        AussomList args = new AussomList();
        args.add(wrap(contact));
        args.add(wrap(impulse));
        onPostSolve.call(env, args);
    }

    /**
     * Shared by beginContact and endContact, which both pass only the contact.
     */
    private void dispatchOne(AussomCallback cb, Object arg) {
        if (cb == null) return;
        AussomList args = new AussomList();
        args.add(wrap(arg));
        cb.call(env, args);
    }

    private AussomObject wrap(Object o) {
        // A null argument becomes a null list entry instead of a wrapper, so script code sees null
        // rather than an empty handle.
        if (o == null) return null;
        Engine eng = env.getEngine();
        try {
            AussomObject wrapper = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject javaObject = (AussomJavaObject) wrapper.getExternObject();
            javaObject.setObj(o);
            javaObject.setName(o.getClass().getName());
            return wrapper;
        } catch (aussomException ex) {
            // The checked exception is rethrown unchecked because the ContactListener methods
            // cannot declare it.
            throw new RuntimeException(ex);
        }
    }
}
