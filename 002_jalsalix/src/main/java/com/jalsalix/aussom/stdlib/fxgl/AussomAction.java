/*
 * Bridges FXGL's Action lifecycle hooks to script callbacks held on each instance. Every
 * overridden hook funnels into one helper that skips an unset callback and builds the argument
 * list. Only the update hook carries data, the frame time; the other hooks call with an empty
 * list.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.action.Action;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomList;

/**
 * Aussom-script-defined discrete action — fires through to user
 * callbacks at the standard lifecycle hooks. Unset callbacks are skipped.
 *
 * <p>Callbacks: {@code onQueued()}, {@code onStarted()},
 * {@code onUpdate($tpf)}, {@code onCompleted()}, {@code onCancelled()}.
 */
public class AussomAction extends Action {
    /**
     * Passed to every callback call, so script code runs in the environment this action was built
     * with.
     */
    private final Environment env;
    private AussomCallback onQueuedCb;
    private AussomCallback onStartedCb;
    private AussomCallback onUpdateCb;
    private AussomCallback onCompletedCb;
    private AussomCallback onCancelledCb;

    public AussomAction(Environment env) {
        this.env = env;
    }

    public void setOnQueued(AussomCallback cb)     { this.onQueuedCb = cb; }
    public void setOnStarted(AussomCallback cb)    { this.onStartedCb = cb; }
    public void setOnUpdate(AussomCallback cb)     { this.onUpdateCb = cb; }
    public void setOnCompleted(AussomCallback cb)  { this.onCompletedCb = cb; }
    public void setOnCancelled(AussomCallback cb)  { this.onCancelledCb = cb; }

    @Override
    protected void onQueued()    { fire(onQueuedCb, null); }
    @Override
    protected void onStarted()   { fire(onStartedCb, null); }
    @Override
    protected void onUpdate(double tpf) { fire(onUpdateCb, tpf); }
    @Override
    protected void onCompleted() { fire(onCompletedCb, null); }
    @Override
    protected void onCancelled() { fire(onCancelledCb, null); }

    /**
     * tpf is a boxed Double so null can mean "no argument": onUpdate(0.016) yields a one-element
     * list holding 0.016, while onQueued yields an empty list.
     */
    private void fire(AussomCallback cb, Double tpf) {
        if (cb == null) return;
        AussomList args = new AussomList();
        if (tpf != null)
            args.add(new AussomDouble(tpf));
        cb.call(env, args);
    }
}
