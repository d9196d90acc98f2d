/*
 * Subclasses FXGL's VirtualController so the view for each virtual button is built by an Aussom
 * callback. createView passes the button's enum name as an AussomString, then unwrapNode looks for
 * a JavaFX Node behind whatever the script returned. With no callback, or a result that is null or
 * not a Node, an empty Group is used instead, so createView never returns null.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.input.Input;
import com.almasb.fxgl.input.virtual.VirtualButton;
import com.almasb.fxgl.input.virtual.VirtualController;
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
 * Aussom-side extension of {@link VirtualController}. The
 * {@code createView(VirtualButton)} override is dispatched through an
 * Aussom callback that receives the button name; an empty
 * {@link Group} is used when no view is provided.
 */
public class AussomVirtualController extends VirtualController {

    private final Environment env;

    private AussomCallback onCreateViewCb;

    public AussomVirtualController(Environment env, Input input) {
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
        // btn.name() is the enum constant name, so the script receives a plain string rather than
        // the Java object.
        args.add(new AussomString(btn.name()));
        AussomType ret = onCreateViewCb.call(env, args);

        Node n = unwrapNode(ret);
        return n != null ? n : new Group();
    }

    /**
     * Handles three shapes of reply: an object whose extern is an AussomJavaObject, an Aussom
     * object whose "obj" member carries such an extern, or anything else, which is type-tested as
     * it is. Only a Node comes back; every other case gives null.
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
                // Fallback for script-level wrappers that hold the Java carrier in a member named
                // obj rather than as their own extern.
                AussomType om = ao.getMembers().get("obj");
                if (om instanceof AussomObject) {
                    Object oExt = ((AussomObject) om).getExternObject();
                    if (oExt instanceof AussomJavaObject) {
                        backing = ((AussomJavaObject) oExt).getObj();
                    }
                }
            }
        }
        // Anything that is not a Node, including an unwrapped raw Aussom value, yields null so the
        // caller substitutes an empty Group.
        return backing instanceof Node ? (Node) backing : null;
    }
}
