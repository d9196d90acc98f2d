/*
 * Subclasses FXGL's VirtualDpad using the same view-building route as the controller class.
 * createView sends the button name to an Aussom callback, and unwrapNode extracts a JavaFX Node
 * from the reply. A missing callback, a null reply or a non-Node result all fall back to a new
 * empty Group, so each button still receives a non-null view.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.input.Input;
import com.almasb.fxgl.input.virtual.VirtualButton;
import com.almasb.fxgl.input.virtual.VirtualDpad;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import javafx.scene.Group;
import javafx.scene.Node;

/**
 * Aussom-side extension of {@link VirtualDpad}. Same dispatch story
 * as {@link AussomVirtualController} — the constructor is
 * {@code (Input)}, no key; we forward to {@code createView(VirtualButton)}.
 */
public class AussomVirtualDpad extends VirtualDpad {

    private final Environment env;

    private AussomCallback onCreateViewCb;

    public AussomVirtualDpad(Environment env, Input input) {
        // Only Input goes to the superclass; the Environment is kept for later callback calls.
        super(input);
        this.env = env;
    }

    public void setOnCreateView(AussomCallback cb) {
        this.onCreateViewCb = cb;
    }

    @Override
    public Node createView(VirtualButton btn) {
        if (onCreateViewCb == null) {
            return new Group();
        }

        AussomList args = new AussomList();
        // The single string argument is the enum constant name of the button being drawn.
        args.add(new AussomString(btn.name()));
        AussomType ret = onCreateViewCb.call(env, args);

        Node n = unwrapNode(ret);
        return n != null ? n : new Group();
    }

    /**
     * Unwraps in order: first a direct AussomJavaObject extern, then an "obj" member holding one.
     * If neither matches, the return value itself is type-tested.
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
                // Covers Aussom wrapper objects whose Java carrier sits in an obj member instead
                // of being their own extern.
                AussomType om = ao.getMembers().get("obj");
                if (om instanceof AussomObject) {
                    Object oExt = ((AussomObject) om).getExternObject();
                    if (oExt instanceof AussomJavaObject) {
                        backing = ((AussomJavaObject) oExt).getObj();
                    }
                }
            }
        }
        // A null here tells createView to substitute an empty Group.
        return backing instanceof Node ? (Node) backing : null;
    }
}
