/*
 * Forwards property map change events to two Aussom callbacks fixed at construction. Each callback
 * receives the property name as an AussomString and the value wrapped for scripts. Either callback
 * may be null, which silences that event. wrapValue never returns null: a null value still yields
 * a wrapper named "null".
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.core.collection.PropertyMapChangeListener;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Concrete {@link PropertyMapChangeListener} backed by Aussom callbacks.
 * The callback receives (propertyName, propertyValue) for onUpdated and
 * onRemoved; the value is wrapped as an AussomJavaObject.
 */
public class AussomPropertyMapChangeListener implements PropertyMapChangeListener {

    /**
     * All fields are final, so the callbacks cannot be swapped after construction.
     */
    private final Environment env;
    private final AussomCallback onUpdated;
    private final AussomCallback onRemoved;

    public AussomPropertyMapChangeListener(Environment env, AussomCallback onUpdated, AussomCallback onRemoved) {
        this.env = env;
        this.onUpdated = onUpdated;
        this.onRemoved = onRemoved;
    }

    @Override
    public void onUpdated(String propertyName, Object propertyValue) {
        if (onUpdated != null) {
            AussomList args = new AussomList();
            args.add(new AussomString(propertyName));
            // Scripts rely on the argument order, which is the name first and then the wrapped
            // value.
            args.add(wrapValue(propertyValue));
            onUpdated.call(env, args);
        }
    }

    @Override
    public void onRemoved(String propertyName, Object propertyValue) {
        if (onRemoved != null) {
            AussomList args = new AussomList();
            args.add(new AussomString(propertyName));
            args.add(wrapValue(propertyValue));
            onRemoved.call(env, args);
        }
    }

    /**
     * Wraps the value in an AussomJavaObject extern named after the
     * value's class, or "null" when the value is null.
     */
    private AussomType wrapValue(Object value) {
        try {
            // The Java-side wrapper is filled first and is attached to the script object
            // afterwards.
            AussomJavaObject ajo = new AussomJavaObject();
            ajo.setObj(value);
            if (value != null) {
                ajo.setName(value.getClass().getName());
            } else {
                ajo.setName("null");
            }
            // The engine creates the script-side AussomJavaObject, and then its extern is replaced
            // by the wrapper filled above, so the script sees the given value. Any exception,
            // checked or unchecked, is rethrown as a RuntimeException.
            AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
            ao.setExternObject(ajo);
            return ao;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
