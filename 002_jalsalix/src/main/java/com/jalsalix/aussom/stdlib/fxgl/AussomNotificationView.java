/*
 * Bridges FXGL notification view hooks to Aussom script callbacks. Each of the four overridden
 * hooks checks its callback field, builds an argument list and calls the callback against the
 * Environment captured at construction. Callbacks are read on every hook call, so a later setter
 * replaces the earlier callback for the events that follow.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.notification.Notification;
import com.almasb.fxgl.notification.view.NotificationView;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Concrete {@link NotificationView} backed by Aussom callbacks.  Holds a
 * reference to the calling Engine's Environment so the callbacks can be
 * dispatched.  Each callback is optional; an unset one is a no-op.
 */
public class AussomNotificationView extends NotificationView {

    /**
     * Environment every callback runs against; it also supplies the Engine used to build wrappers.
     */
    private final Environment env;
    private AussomCallback onPlayInCb;
    private AussomCallback onPushCb;
    private AussomCallback onPlayOutCb;
    private AussomCallback onUpdateCb;

    public AussomNotificationView(Environment env) {
        this.env = env;
    }

    public void setOnPlayInAnimation(AussomCallback cb) { this.onPlayInCb = cb; }
    public void setOnPush(AussomCallback cb)            { this.onPushCb = cb; }
    public void setOnPlayOutAnimation(AussomCallback cb) { this.onPlayOutCb = cb; }
    public void setOnUpdate(AussomCallback cb)          { this.onUpdateCb = cb; }

    @Override
    public void playInAnimation() {
        // A null callback makes the hook do nothing, so the view works before any setter is
        // called.
        if (onPlayInCb == null) return;
        onPlayInCb.call(env, new AussomList());
    }

    @Override
    public void push(Notification notification) {
        if (onPushCb == null) return;
        AussomList args = new AussomList();
        // The notification is passed to the script as an AussomJavaObject wrapper, not converted.
        args.add(wrap(notification));
        onPushCb.call(env, args);
    }

    @Override
    public void playOutAnimation() {
        if (onPlayOutCb == null) return;
        onPlayOutCb.call(env, new AussomList());
    }

    @Override
    public void onUpdate(double tpf) {
        if (onUpdateCb == null) return;
        AussomList args = new AussomList();
        // The frame time is boxed as an AussomDouble and is the update callback's only argument.
        args.add(new AussomDouble(tpf));
        onUpdateCb.call(env, args);
    }

    /**
     * Asks the engine for an AussomJavaObject instance and stores the Java object and its class
     * name in its extern. A null input gives null. A checked aussomException is rethrown unchecked
     * because the overridden hooks cannot declare it.
     */
    private AussomObject wrap(Object o) {
        if (o == null) return null;
        Engine eng = env.getEngine();
        try {
            AussomObject ao = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(o);
            ajo.setName(o.getClass().getName());
            return ao;
        } catch (aussomException ex) {
            throw new RuntimeException(ex);
        }
    }
}
