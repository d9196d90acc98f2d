/*
 * Implements FXGL's View around a fixed JavaFX Node supplied at construction. getNode returns that
 * same node, and the update and dispose hooks forward to optional Aussom callbacks through the
 * stored Environment.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.core.View;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomList;

import javafx.scene.Node;

/**
 * Aussom-side extension of {@link View}. Wraps a JavaFX {@link Node}
 * and forwards the {@code onUpdate(tpf)} + {@code dispose} hooks
 * through the Environment.
 */
public class AussomView implements View {

    private final Environment env;
    private final Node node;

    private AussomCallback onUpdateCb;
    private AussomCallback onDisposeCb;

    public AussomView(Environment env, Node node) {
        this.env = env;
        this.node = node;
    }

    public void setOnUpdate(AussomCallback cb) { this.onUpdateCb = cb; }
    public void setOnDispose(AussomCallback cb) { this.onDisposeCb = cb; }

    @Override
    public void onUpdate(double tpf) {
        if (onUpdateCb == null) return;
        AussomList args = new AussomList();
        // tpf is boxed as an AussomDouble and is the only argument, for example 0.016 for a frame
        // of about sixteen milliseconds.
        args.add(new AussomDouble(tpf));
        onUpdateCb.call(env, args);
    }

    @Override
    public void dispose() {
        // Without a callback, disposal does nothing here, and the node is left untouched.
        if (onDisposeCb == null) return;
        onDisposeCb.call(env, new AussomList());
    }

    @Override
    public Node getNode() {
        return node;
    }
}
