/*
 * Lets FXGL's animation engine drive script-defined targets. Each property getter calls its script
 * callback with no arguments and turns the result into a DoubleProperty, and the two origin
 * setters forward the pivot point to script as a wrapped Java object. The getters never return
 * null, so the engine always gets a property even when a callback is missing or returns something
 * unusable. Callbacks run on every getter call, so a script that returns a new property each time
 * hands the engine a different property per call.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.animation.Animatable;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point3D;

/**
 * Aussom-script-defined {@link com.almasb.fxgl.animation.Animatable}. The
 * animation engine drives any {@code Animatable}'s properties — lets users
 * animate arbitrary script-defined nodes or components.
 *
 * <p>Each property accessor returns the underlying {@code DoubleProperty}
 * of the animatable. If the user's callback returns a
 * {@link com.jalsalix.aussom.stdlib.AussomJavaObject} wrapping a real
 * {@code DoubleProperty}, that's unwrapped and returned directly. If no
 * callback is set, or it returns anything else, a fresh
 * SimpleDoubleProperty with value 0.0 is returned.
 */
public class AussomAnimatable implements Animatable {
    /**
     * Passed to every callback and used to reach the engine when wrapping points.
     */
    private final Environment env;

    /**
     * One callback per animatable property; each field is read when its getter runs, so replacing
     * a callback affects the next getter call.
     */
    private AussomCallback onXPropertyCb;
    private AussomCallback onYPropertyCb;
    private AussomCallback onZPropertyCb;
    private AussomCallback onScaleXPropertyCb;
    private AussomCallback onScaleYPropertyCb;
    private AussomCallback onScaleZPropertyCb;
    private AussomCallback onRotationXPropertyCb;
    private AussomCallback onRotationYPropertyCb;
    private AussomCallback onRotationZPropertyCb;
    private AussomCallback onOpacityPropertyCb;

    /**
     * Each origin callback is called with one argument, the pivot Point3D wrapped as an
     * AussomJavaObject; its return value is ignored.
     */
    private AussomCallback onSetScaleOriginCb;
    private AussomCallback onSetRotationOriginCb;

    public AussomAnimatable(Environment env) {
        this.env = env;
    }

    public void setOnXProperty(AussomCallback cb)         { this.onXPropertyCb = cb; }
    public void setOnYProperty(AussomCallback cb)         { this.onYPropertyCb = cb; }
    public void setOnZProperty(AussomCallback cb)         { this.onZPropertyCb = cb; }

    public void setOnScaleXProperty(AussomCallback cb)    { this.onScaleXPropertyCb = cb; }
    public void setOnScaleYProperty(AussomCallback cb)    { this.onScaleYPropertyCb = cb; }
    public void setOnScaleZProperty(AussomCallback cb)    { this.onScaleZPropertyCb = cb; }

    public void setOnRotationXProperty(AussomCallback cb) { this.onRotationXPropertyCb = cb; }
    public void setOnRotationYProperty(AussomCallback cb) { this.onRotationYPropertyCb = cb; }
    public void setOnRotationZProperty(AussomCallback cb) { this.onRotationZPropertyCb = cb; }

    public void setOnOpacityProperty(AussomCallback cb)   { this.onOpacityPropertyCb = cb; }

    public void setOnSetScaleOrigin(AussomCallback cb)    { this.onSetScaleOriginCb = cb; }
    public void setOnSetRotationOrigin(AussomCallback cb) { this.onSetRotationOriginCb = cb; }

    @Override public javafx.beans.property.DoubleProperty xProperty()         { return doubleFor(onXPropertyCb); }
    @Override public javafx.beans.property.DoubleProperty yProperty()         { return doubleFor(onYPropertyCb); }
    @Override public javafx.beans.property.DoubleProperty zProperty()         { return doubleFor(onZPropertyCb); }
    @Override public javafx.beans.property.DoubleProperty scaleXProperty()    { return doubleFor(onScaleXPropertyCb); }
    @Override public javafx.beans.property.DoubleProperty scaleYProperty()    { return doubleFor(onScaleYPropertyCb); }
    @Override public javafx.beans.property.DoubleProperty scaleZProperty()    { return doubleFor(onScaleZPropertyCb); }
    @Override public javafx.beans.property.DoubleProperty rotationXProperty() { return doubleFor(onRotationXPropertyCb); }
    @Override public javafx.beans.property.DoubleProperty rotationYProperty() { return doubleFor(onRotationYPropertyCb); }
    @Override public javafx.beans.property.DoubleProperty rotationZProperty() { return doubleFor(onRotationZPropertyCb); }
    @Override public javafx.beans.property.DoubleProperty opacityProperty()   { return doubleFor(onOpacityPropertyCb); }

    @Override
    public void setScaleOrigin(Point3D pivotPoint) {
        if (onSetScaleOriginCb != null) {
            AussomList args = new AussomList();
            args.add(wrapPoint(pivotPoint));
            onSetScaleOriginCb.call(env, args);
        }
    }

    @Override
    public void setRotationOrigin(Point3D pivotPoint) {
        if (onSetRotationOriginCb != null) {
            AussomList args = new AussomList();
            args.add(wrapPoint(pivotPoint));
            onSetRotationOriginCb.call(env, args);
        }
    }

    /* ---------- helpers ---------- */

    private DoubleProperty doubleFor(AussomCallback cb) {
        // With no callback, the result is a fresh property holding 0.0; nothing in script state is
        // linked to it, so the engine's writes to it go nowhere visible to script.
        if (cb == null) return new SimpleDoubleProperty(0.0);
        // The callback gets an empty argument list, and its result goes through the unwrapper
        // below.
        AussomType ret = cb.call(env, new AussomList());
        DoubleProperty prop = unwrapDoubleProperty(ret);
        return prop != null ? prop : new SimpleDoubleProperty(0.0);
    }

    /**
     * Returns null for a Java null or a script-null result; otherwise it looks for the real Java
     * object behind a script object before checking its type.
     */
    private DoubleProperty unwrapDoubleProperty(AussomType ret) {
        if (ret == null || ret.isNull()) return null;
        Object backing = ret;
        if (ret instanceof AussomObject) {
            AussomObject ao = (AussomObject) ret;
            // Peel AussomJavaObject wrapper if present.
            Object externObj = ao.getExternObject();
            // First layout: the object itself is a script AussomJavaObject, so its held Java
            // object is taken directly.
            if (externObj instanceof AussomJavaObject) {
                backing = ((AussomJavaObject) externObj).getObj();
            } else {
                // Second layout: a script-class instance that keeps its handle in an "obj" member
                // holding an AussomJavaObject, the same shape the entity and component wrappers in
                // this package build.
                AussomType memberObj = ao.getMembers().get("obj");
                if (memberObj instanceof AussomObject) {
                    Object innerExtern = ((AussomObject) memberObj).getExternObject();
                    if (innerExtern instanceof AussomJavaObject) {
                        backing = ((AussomJavaObject) innerExtern).getObj();
                    }
                }
            }
        }
        // If the unwrapped value is not a DoubleProperty, such as a wrapped String or a plain
        // script number, the result is null and doubleFor falls back to a 0.0 property.
        return (backing instanceof DoubleProperty) ? (DoubleProperty) backing : null;
    }

    /**
     * Creates a script AussomJavaObject through the engine and stores the point and its class name
     * in it; a checked failure is rethrown unchecked because the overridden Animatable methods
     * cannot declare it.
     */
    private AussomObject wrapPoint(Point3D p) {
        try {
            AussomObject wrapper = env.getEngine().instantiateObject("AussomJavaObject");
            AussomJavaObject javaObject = (AussomJavaObject) wrapper.getExternObject();
            javaObject.setObj(p);
            javaObject.setName(p.getClass().getName());
            return wrapper;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
