package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.ui.property.PropertyViewFactory;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;

/**
 * Concrete {@link PropertyViewFactory} backed by Aussom callbacks.
 *
 * <p>Factory that creates a JavaFX {@link Node} view for a given
 * {@link ObjectProperty}.  Three callbacks (all optional):
 * <ul>
 *   <li>{@code onMakeView(prop) -> node} — build the display node
 *       for the given property; when absent, {@link #makeView}
 *       returns null.</li>
 *   <li>{@code onPropertyChanged(prop, node)} — the property has
 *       changed; you can refresh the view here.</li>
 *   <li>{@code onViewChanged(prop, node)} — the view has changed.</li>
 * </ul>
 */
public class AussomPropertyViewFactory implements PropertyViewFactory {

    private final Environment env;
    private AussomCallback onMakeViewCb;
    private AussomCallback onPropertyChangedCb;
    private AussomCallback onViewChangedCb;

    public AussomPropertyViewFactory(Environment env) {
        this.env = env;
    }

    public void setOnMakeView(AussomCallback cb)        { this.onMakeViewCb = cb; }
    public void setOnPropertyChanged(AussomCallback cb) { this.onPropertyChangedCb = cb; }
    public void setOnViewChanged(AussomCallback cb)     { this.onViewChangedCb = cb; }

    @Override
    public Node makeView(ObjectProperty value) {
        // A null node means no view is built for this property.
        if (onMakeViewCb == null) return null;
        AussomList args = new AussomList();
        args.add(wrap(value));
        // Whatever the callback returns is checked by unwrapNode, and anything that is not a Node
        // yields null.
        AussomType ret = onMakeViewCb.call(env, args);
        return unwrapNode(ret);
    }

    @Override
    public void onPropertyChanged(ObjectProperty value, Node view) {
        if (onPropertyChangedCb == null) return;
        AussomList args = new AussomList();
        args.add(wrap(value));
        // Both the property change and the view change pass (property, node) in that order.
        args.add(wrap(view));
        onPropertyChangedCb.call(env, args);
    }

    @Override
    public void onViewChanged(ObjectProperty value, Node view) {
        if (onViewChangedCb == null) return;
        AussomList args = new AussomList();
        args.add(wrap(value));
        args.add(wrap(view));
        onViewChangedCb.call(env, args);
    }

    private Node unwrapNode(AussomType ret) {
        // Both a Java null and an Aussom null value become a null node.
        if (ret == null || ret.isNull()) return null;
        if (ret instanceof AussomObject) {
            Object backing = ((AussomObject) ret).getExternObject();
            // Only a direct AussomJavaObject extern is accepted; an Aussom object holding the node
            // in an obj member is not unwrapped here.
            if (backing instanceof AussomJavaObject) {
                Object obj = ((AussomJavaObject) backing).getObj();
                if (obj instanceof Node) return (Node) obj;
            }
        }
        return null;
    }

    private AussomObject wrap(Object o) {
        // A null argument stays null instead of becoming a wrapped null.
        if (o == null) return null;
        Engine eng = env.getEngine();
        try {
            AussomObject ao = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(o);
            ajo.setName(o.getClass().getName());
            return ao;
        } catch (aussomException ex) {
            throw new RuntimeException(ex);
        }
    }
}
