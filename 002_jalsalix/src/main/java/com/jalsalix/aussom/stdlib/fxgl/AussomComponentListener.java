/*
 * Forwards FXGL component add and remove notifications to two script callbacks fixed at
 * construction. Each notification wraps the component and calls the matching callback with it as
 * the only argument.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.component.Component;
import com.almasb.fxgl.entity.component.ComponentListener;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Aussom-script-defined {@link ComponentListener}.
 *
 * <p>Two callbacks per listener instance — {@code onAdded} and
 * {@code onRemoved}. Both may be null. The {@code Component} param is
 * passed as a script {@code Component} object holding the FXGL handle in
 * its {@code obj} member when that class is loaded, otherwise as an
 * opaque {@code AussomJavaObject}.
 */
public class AussomComponentListener implements ComponentListener {
    /**
     * All fields are final, so the callbacks cannot be swapped after construction; a different
     * pair needs a new listener.
     */
    private final Environment env;
    private final AussomCallback onAdded;
    private final AussomCallback onRemoved;

    public AussomComponentListener(Environment env,
                                   AussomCallback onAdded,
                                   AussomCallback onRemoved) {
        this.env = env;
        this.onAdded = onAdded;
        this.onRemoved = onRemoved;
    }

    @Override
    public void onAdded(Component component) {
        if (onAdded != null) {
            AussomList args = new AussomList();
            args.add(wrapComponent(component));
            onAdded.call(env, args);
        }
    }

    @Override
    public void onRemoved(Component component) {
        if (onRemoved != null) {
            AussomList args = new AussomList();
            args.add(wrapComponent(component));
            onRemoved.call(env, args);
        }
    }

    /**
     * The "Component" class check runs on every call, so the wrapping shape follows whatever
     * classes the engine has registered at that moment. Each call builds new wrapper objects, so
     * script code gets a distinct object per notification even for the same component.
     */
    private AussomObject wrapComponent(Component c) {
        Engine eng = env.getEngine();
        try {
            AussomObject wrapper;
            if (eng.getClasses().containsKey("Component")) {
                astClass clazz = env.getClassByName("Component");
                // Built with no constructor arguments; the component handle is attached afterwards
                // through a separate AussomJavaObject holder stored as member "obj".
                wrapper = (AussomObject) clazz.instantiate(env, false, new AussomList());
                AussomObject holder = eng.instantiateObject("AussomJavaObject");
                AussomJavaObject javaObject = (AussomJavaObject) holder.getExternObject();
                javaObject.setObj(c);
                javaObject.setName(c.getClass().getName());
                wrapper.getMembers().add("obj", holder);
                return wrapper;
            }
            wrapper = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject javaObject = (AussomJavaObject) wrapper.getExternObject();
            javaObject.setObj(c);
            javaObject.setName(c.getClass().getName());
            return wrapper;
        } catch (aussomException ex) {
            // The checked exception is rethrown unchecked because the ComponentListener methods
            // cannot declare it.
            throw new RuntimeException(ex);
        }
    }
}
