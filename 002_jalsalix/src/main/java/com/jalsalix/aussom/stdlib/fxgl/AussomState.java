/*
 * Adapts an FXGL state-machine State so that each lifecycle hook calls an Aussom callback stored
 * on the instance, through the Environment captured at construction. The sub-state and concurrency
 * flags are fixed by the constructor and only read back by the overrides. The four callback slots
 * start null and can be replaced at any time through the setters. A hook whose slot is null does
 * nothing. The transition hooks wrap the other state in a fresh AussomJavaObject carrier before
 * calling, while create and destroy pass an empty argument list.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.core.fsm.State;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Aussom-side extension of {@link State}. The 4 lifecycle hooks each
 * have a settable callback that's dispatched via the Environment.
 */
public class AussomState implements State<AussomState> {

    /**
     * Passed to every callback call and used to reach the engine that builds carrier objects.
     */
    private final Environment env;
    private final boolean isSubState;
    private final boolean isAllowConcurrency;

    private AussomCallback onCreateCb;
    private AussomCallback onDestroyCb;
    private AussomCallback onEnteredFromCb;
    private AussomCallback onExitingToCb;

    public AussomState(Environment env, boolean isSubState, boolean isAllowConcurrency) {
        this.env = env;
        this.isSubState = isSubState;
        this.isAllowConcurrency = isAllowConcurrency;
    }

    @Override public boolean isSubState() { return isSubState; }
    @Override public boolean isAllowConcurrency() { return isAllowConcurrency; }

    public void setOnCreate(AussomCallback cb) { this.onCreateCb = cb; }
    public void setOnDestroy(AussomCallback cb) { this.onDestroyCb = cb; }
    public void setOnEnteredFrom(AussomCallback cb) { this.onEnteredFromCb = cb; }
    public void setOnExitingTo(AussomCallback cb) { this.onExitingToCb = cb; }

    @Override
    public void onCreate() {
        // A null slot makes the hook a no-op, and the callback receives an empty argument list.
        if (onCreateCb != null) onCreateCb.call(env, new AussomList());
    }

    @Override
    public void onDestroy() {
        if (onDestroyCb != null) onDestroyCb.call(env, new AussomList());
    }

    @Override
    public void onEnteredFrom(AussomState prevState) {
        if (onEnteredFromCb != null) {
            AussomList args = new AussomList();
            // The only argument is the previous state wrapped as an Aussom object, so the script
            // gets a Java-backed handle rather than a raw Java reference.
            args.add(wrapState(prevState));
            onEnteredFromCb.call(env, args);
        }
    }

    @Override
    public void onExitingTo(AussomState nextState) {
        if (onExitingToCb != null) {
            AussomList args = new AussomList();
            args.add(wrapState(nextState));
            onExitingToCb.call(env, args);
        }
    }

    /**
     * Wraps the given state in an AussomJavaObject carrier so it can be
     * passed to an Aussom callback.
     */
    private AussomObject wrapState(AussomState state) {
        try {
            // Each call builds a new Aussom object of class AussomJavaObject and fills its extern
            // Java object. The recorded name is the runtime class name, for example
            // com.jalsalix.aussom.stdlib.fxgl.AussomState.
            AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(state);
            ajo.setName(state.getClass().getName());
            return ao;
        } catch (aussomException ex) {
            // The checked aussomException is rethrown unchecked because the overridden hooks
            // cannot declare it.
            throw new RuntimeException(ex);
        }
    }
}
