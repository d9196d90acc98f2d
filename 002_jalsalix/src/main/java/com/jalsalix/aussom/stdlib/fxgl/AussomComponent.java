/*
 * Wraps FXGL's Component so script callbacks receive the attach, per-frame and detach hooks.
 * Attach and detach pass the component's owning entity, converted by the wrapping helper; the
 * frame hook passes only the elapsed time. An unset callback turns its hook into a no-op.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.entity.component.Component;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Aussom-script-defined {@link Component}.
 *
 * <p>Lifecycle callbacks:
 * <ul>
 *   <li>{@code onAdded(Entity $e)} — call when the component attaches
 *       to an entity.</li>
 *   <li>{@code onUpdate(double $tpf)} — per-frame tick.</li>
 *   <li>{@code onRemoved(Entity $e)} — call when detached.</li>
 * </ul>
 */
public class AussomComponent extends Component {
    /**
     * Passed to every callback and used to reach the engine when wrapping the entity.
     */
    private final Environment env;

    private AussomCallback onAddedCb;
    private AussomCallback onUpdateCb;
    private AussomCallback onRemovedCb;

    public AussomComponent(Environment env) {
        this.env = env;
    }

    public void setOnAdded(AussomCallback cb)   { this.onAddedCb = cb; }
    public void setOnUpdate(AussomCallback cb)  { this.onUpdateCb = cb; }
    public void setOnRemoved(AussomCallback cb) { this.onRemovedCb = cb; }

    @Override
    public void onAdded() {
        // entity is the field inherited from Component, read when the hook runs rather than stored
        // here.
        if (onAddedCb != null) {
            AussomList args = new AussomList();
            args.add(wrapEntity(entity));
            onAddedCb.call(env, args);
        }
    }

    @Override
    public void onUpdate(double tpf) {
        if (onUpdateCb != null) {
            AussomList args = new AussomList();
            // The frame time goes out as a single AussomDouble, e.g. 0.016 for a frame of about 16
            // ms.
            args.add(new AussomDouble(tpf));
            onUpdateCb.call(env, args);
        }
    }

    @Override
    public void onRemoved() {
        if (onRemovedCb != null) {
            AussomList args = new AussomList();
            args.add(wrapEntity(entity));
            onRemovedCb.call(env, args);
        }
    }

    /**
     * Chooses the wrapper by whether the script class "Entity" is registered with the engine. If
     * it is not, the entity goes out as a bare AussomJavaObject. If it is, a new Entity script
     * instance is built with no constructor arguments and given an "obj" member holding an
     * AussomJavaObject with the entity, the layout AussomAnimatable's unwrapper also reads.
     */
    private AussomObject wrapEntity(Entity e) {
        Engine eng = env.getEngine();
        if (!eng.getClasses().containsKey("Entity")) {
            try {
                AussomObject wrapper = eng.instantiateObject("AussomJavaObject");
                AussomJavaObject javaObject = (AussomJavaObject) wrapper.getExternObject();
                javaObject.setObj(e);
                javaObject.setName(e.getClass().getName());
                return wrapper;
            } catch (aussomException ex) {
                // The checked aussomException is rethrown unchecked because the overridden
                // lifecycle methods cannot declare it.
                throw new RuntimeException(ex);
            }
        }
        try {
            astClass clazz = env.getClassByName("Entity");
            // The instance is built with an empty argument list; the entity handle is attached
            // afterwards as a member, not through a constructor.
            AussomObject wrapper = (AussomObject) clazz.instantiate(env, false, new AussomList());
            AussomObject holder = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject javaObject = (AussomJavaObject) holder.getExternObject();
            javaObject.setObj(e);
            javaObject.setName(e.getClass().getName());
            wrapper.getMembers().add("obj", holder);
            return wrapper;
        } catch (aussomException ex) {
            throw new RuntimeException(ex);
        }
    }
}
