/*
 * Subclasses FXGL's VirtualJoystick so its center point and maximum distance come from Aussom
 * callbacks, each called with no arguments on every query. getCenter unwraps the script's reply to
 * a Point2D using the same extern or obj-member lookup as the view builders. getMaxDistance
 * accepts only an AussomDouble. Any missing callback or unusable reply falls back to the
 * documented defaults.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.input.Input;
import com.almasb.fxgl.input.virtual.VirtualJoystick;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import javafx.geometry.Point2D;

/**
 * Aussom-side extension of {@link VirtualJoystick}. The
 * {@code getCenter()} and {@code getMaxDistance()} hooks are
 * dispatched through settable Aussom callbacks, falling back to
 * {@link Point2D#ZERO} and 100.0 respectively.
 */
public class AussomVirtualJoystick extends VirtualJoystick {

    private final Environment env;

    private AussomCallback onGetCenterCb;
    private AussomCallback onGetMaxDistanceCb;

    public AussomVirtualJoystick(Environment env, Input input) {
        super(input);
        this.env = env;
    }

    public void setOnGetCenter(AussomCallback cb) {
        this.onGetCenterCb = cb;
    }

    public void setOnGetMaxDistance(AussomCallback cb) {
        this.onGetMaxDistanceCb = cb;
    }

    @Override
    public Point2D getCenter() {
        // With no callback, the center is Point2D.ZERO, the origin at (0, 0).
        if (onGetCenterCb == null) return Point2D.ZERO;
        AussomType ret = onGetCenterCb.call(env, new AussomList());
        Point2D p = unwrapPoint(ret);
        return p != null ? p : Point2D.ZERO;
    }

    @Override
    protected double getMaxDistance() {
        if (onGetMaxDistanceCb == null) return 100.0;
        AussomType ret = onGetMaxDistanceCb.call(env, new AussomList());
        // A reply of AussomDouble 40.0 gives 40.0. Any other return type, or null, falls through
        // to the 100.0 default.
        if (ret instanceof AussomDouble) return ((AussomDouble) ret).getValue();
        return 100.0;
    }

    /**
     * Uses the same three-step lookup as the view unwrappers but tests for Point2D: direct extern
     * carrier, then an obj-member carrier, then the value itself. Returns null when none of these
     * is a Point2D.
     */
    private Point2D unwrapPoint(AussomType ret) {
        if (ret == null || ret.isNull()) return null;
        Object backing = ret;
        if (ret instanceof AussomObject) {
            AussomObject ao = (AussomObject) ret;
            Object ext = ao.getExternObject();
            if (ext instanceof AussomJavaObject) {
                backing = ((AussomJavaObject) ext).getObj();
            } else {
                // Looks through script wrappers that hold the carrier in an obj member.
                AussomType om = ao.getMembers().get("obj");
                if (om instanceof AussomObject) {
                    Object oExt = ((AussomObject) om).getExternObject();
                    if (oExt instanceof AussomJavaObject) {
                        backing = ((AussomJavaObject) oExt).getObj();
                    }
                }
            }
        }
        return backing instanceof Point2D ? (Point2D) backing : null;
    }
}
