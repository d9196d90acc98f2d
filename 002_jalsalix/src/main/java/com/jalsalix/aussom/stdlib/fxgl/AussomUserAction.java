/*
 * Subclasses FXGL's UserAction, passing the action name to the superclass constructor, and
 * forwards its four protected hooks to Aussom callback slots. Each hook checks its own slot and,
 * if it is set, calls it with an empty argument list through the stored Environment. Unset slots
 * make the hook do nothing.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.input.UserAction;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;

/**
 * Aussom-side extension of {@link UserAction}. Subclasses the
 * abstract class and routes its protected hooks through
 * {@link AussomCallback}.
 */
public class AussomUserAction extends UserAction {

    private final Environment env;

    private AussomCallback onActionBeginCb;
    private AussomCallback onActionCb;
    private AussomCallback onActionEndCb;
    private AussomCallback onDoubleActionBeginCb;

    public AussomUserAction(Environment env, String name) {
        // Java requires the super call first, so the name goes to UserAction before the
        // Environment is stored.
        super(name);
        this.env = env;
    }

    public void setOnActionBegin(AussomCallback cb) { this.onActionBeginCb = cb; }
    public void setOnAction(AussomCallback cb) { this.onActionCb = cb; }
    public void setOnActionEnd(AussomCallback cb) { this.onActionEndCb = cb; }
    public void setOnDoubleActionBegin(AussomCallback cb) { this.onDoubleActionBeginCb = cb; }

    @Override
    protected void onActionBegin() {
        // No arguments are passed, so the script only learns that this phase occurred.
        if (onActionBeginCb != null) onActionBeginCb.call(env, new AussomList());
    }

    @Override
    protected void onAction() {
        if (onActionCb != null) onActionCb.call(env, new AussomList());
    }

    @Override
    protected void onActionEnd() {
        if (onActionEndCb != null) onActionEndCb.call(env, new AussomList());
    }

    @Override
    protected void onDoubleActionBegin() {
        if (onDoubleActionBeginCb != null) onDoubleActionBeginCb.call(env, new AussomList());
    }
}
