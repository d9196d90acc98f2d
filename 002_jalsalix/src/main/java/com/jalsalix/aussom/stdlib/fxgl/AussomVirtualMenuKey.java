/*
 * Subclasses FXGL's VirtualMenuKey, forwarding the key code and menu flag to the superclass and
 * routing the no-argument createView to an Aussom callback. The callback gets an empty argument
 * list. unwrapNode then extracts a JavaFX Node from its reply, either through a direct
 * AussomJavaObject extern or through an obj member carrying one. A new empty Group is used when no
 * callback is set or the reply holds no Node.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.input.Input;
import com.almasb.fxgl.input.virtual.VirtualMenuKey;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;

/**
 * Aussom-side extension of {@link VirtualMenuKey}. Constructor takes
 * (Input, KeyCode, isMenuEnabled); {@code createView()} is dispatched
 * through an Aussom callback.
 */
public class AussomVirtualMenuKey extends VirtualMenuKey {

    private final Environment env;

    private AussomCallback onCreateViewCb;

    public AussomVirtualMenuKey(Environment env, Input input,
                                KeyCode key, boolean isMenuEnabled) {
        super(input, key, isMenuEnabled);
        this.env = env;
    }

    public void setOnCreateView(AussomCallback cb) {
        this.onCreateViewCb = cb;
    }

    @Override
    public Node createView() {
        if (onCreateViewCb == null) {
            return new Group();
        }

        // Unlike the button-based views, no argument is sent, since this createView takes no
        // button.
        AussomType ret = onCreateViewCb.call(env, new AussomList());

        Node n = unwrapNode(ret);
        return n != null ? n : new Group();
    }

    /**
     * Returns null for a null reply, a reply with no reachable carrier, or a carrier whose object
     * is not a Node.
     */
    private Node unwrapNode(AussomType ret) {
        if (ret == null || ret.isNull()) return null;
        Object backing = ret;
        if (ret instanceof AussomObject) {
            AussomObject ao = (AussomObject) ret;
            Object ext = ao.getExternObject();
            if (ext instanceof AussomJavaObject) {
                backing = ((AussomJavaObject) ext).getObj();
            } else {
                // Checks an obj member for wrappers that keep their Java carrier there.
                AussomType om = ao.getMembers().get("obj");
                if (om instanceof AussomObject) {
                    Object oExt = ((AussomObject) om).getExternObject();
                    if (oExt instanceof AussomJavaObject) {
                        backing = ((AussomJavaObject) oExt).getObj();
                    }
                }
            }
        }
        return backing instanceof Node ? (Node) backing : null;
    }
}
