package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.action.InstantAction;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomList;

/**
 * Aussom-script-defined instant action: FXGL runs it for one frame and it fires
 * {@code perform($tpf)} once, then completes.
 */
public class AussomInstantAction extends InstantAction {
    private final Environment env;
    private AussomCallback performCb;

    public AussomInstantAction(Environment env) {
        this.env = env;
    }

    /**
     * May stay null; performOnce then does nothing.
     */
    public void setOnPerform(AussomCallback cb) { this.performCb = cb; }

    @Override
    protected void performOnce(double tpf) {
        // With no callback the action still completes, doing nothing.
        if (performCb != null) {
            // The callback gets one argument, the frame time tpf, as an Aussom double.
            AussomList args = new AussomList();
            args.add(new AussomDouble(tpf));
            performCb.call(env, args);
        }
    }
}
