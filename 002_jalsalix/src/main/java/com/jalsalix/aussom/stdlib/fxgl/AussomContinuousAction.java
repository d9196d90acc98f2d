/*
 * Adapts FXGL's ContinuousAction so script code supplies the per-frame body and the lifecycle
 * hooks. The per-frame method forwards the frame time as one AussomDouble, and each of the four
 * lifecycle hooks calls its callback with an empty list. Each hook checks only its own field, so
 * any subset of callbacks can be set and the rest stay silent.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.action.ContinuousAction;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomList;

/**
 * Aussom-script-defined continuous action — fires {@code perform($tpf)}
 * each frame while the action runs.
 *
 * <p>Optional lifecycle hooks: {@code setOnQueued}, {@code setOnStarted},
 * {@code setOnCompleted}, {@code setOnCancelled}.
 */
public class AussomContinuousAction extends ContinuousAction {
    private final Environment env;
    /**
     * Receives the frame time on each perform call, e.g. about 0.0167 at 60 frames per second.
     */
    private AussomCallback performCb;
    private AussomCallback onQueuedCb;
    private AussomCallback onStartedCb;
    private AussomCallback onCompletedCb;
    private AussomCallback onCancelledCb;

    public AussomContinuousAction(Environment env) {
        this.env = env;
    }

    public void setOnPerform(AussomCallback cb)   { this.performCb = cb; }
    public void setOnQueued(AussomCallback cb)    { this.onQueuedCb = cb; }
    public void setOnStarted(AussomCallback cb)   { this.onStartedCb = cb; }
    public void setOnCompleted(AussomCallback cb) { this.onCompletedCb = cb; }
    public void setOnCancelled(AussomCallback cb) { this.onCancelledCb = cb; }

    @Override
    protected void perform(double tpf) {
        // With no perform callback the action still runs; each frame simply does nothing.
        if (performCb != null) {
            AussomList args = new AussomList();
            args.add(new AussomDouble(tpf));
            performCb.call(env, args);
        }
    }

    @Override
    protected void onQueued() {
        // Lifecycle hooks carry no data, so the callback gets an empty argument list.
        if (onQueuedCb != null)
            onQueuedCb.call(env, new AussomList());
    }

    @Override
    protected void onStarted() {
        if (onStartedCb != null)
            onStartedCb.call(env, new AussomList());
    }

    @Override
    protected void onCompleted() {
        if (onCompletedCb != null)
            onCompletedCb.call(env, new AussomList());
    }

    @Override
    protected void onCancelled() {
        if (onCancelledCb != null)
            onCancelledCb.call(env, new AussomList());
    }
}
