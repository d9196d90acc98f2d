package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.entity.EntityWorldListener;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Aussom-script-defined {@link EntityWorldListener}: onAdded and onRemoved callbacks (either may
 * be null) receive the entity added to or removed from the game world, as a script
 * {@code Entity} object holding it in {@code obj} when that class is loaded, otherwise as an
 * opaque {@code AussomJavaObject}.
 */
public class AussomEntityWorldListener implements EntityWorldListener {
    private final Environment env;
    private final AussomCallback onAdded;
    private final AussomCallback onRemoved;

    public AussomEntityWorldListener(Environment env, AussomCallback onAdded, AussomCallback onRemoved) {
        this.env = env;
        this.onAdded = onAdded;
        this.onRemoved = onRemoved;
    }

    @Override
    public void onEntityAdded(Entity entity) {
        dispatch(onAdded, entity);
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        dispatch(onRemoved, entity);
    }

    private void dispatch(AussomCallback cb, Entity e) {
        if (cb == null) return;
        AussomList args = new AussomList();
        args.add(wrapEntity(e));
        cb.call(env, args);
    }

    private AussomObject wrapEntity(Entity e) {
        Engine eng = env.getEngine();
        try {
            AussomObject holder = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject javaObject = (AussomJavaObject) holder.getExternObject();
            javaObject.setObj(e);
            javaObject.setName(e.getClass().getName());
            if (!eng.getClasses().containsKey("Entity")) return holder;
            astClass clazz = env.getClassByName("Entity");
            AussomObject wrapper = (AussomObject) clazz.instantiate(env, false, new AussomList());
            wrapper.getMembers().add("obj", holder);
            return wrapper;
        } catch (aussomException ex) {
            // Listener methods cannot throw checked exceptions.
            throw new RuntimeException(ex);
        }
    }
}
