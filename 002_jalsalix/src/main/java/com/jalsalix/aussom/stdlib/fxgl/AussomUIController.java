package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.ui.UIController;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;

/**
 * Aussom-side extension of {@link UIController}. The {@code init}
 * hook dispatches to a settable callback via the Environment.
 */
public class AussomUIController implements UIController {

    private final Environment env;

    private AussomCallback onInitCb;

    public AussomUIController(Environment env) {
        this.env = env;
    }

    public void setOnInit(AussomCallback cb) { this.onInitCb = cb; }

    @Override
    public void init() {
        // Without a callback, init does nothing; with one, the callback is called with no
        // arguments.
        if (onInitCb == null) return;
        onInitCb.call(env, new AussomList());
    }
}
