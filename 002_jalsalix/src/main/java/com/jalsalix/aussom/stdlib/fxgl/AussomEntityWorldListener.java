package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.entity.EntityWorldListener;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;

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

    /**
     * A null callback ignores the event. The callback's result, even a script exception, is
     * discarded.
     */
    private void dispatch(AussomCallback cb, Entity e) {
        if (cb == null) return;
        AussomList args = new AussomList();
        // The Java name is the entity's runtime class, which may be a subclass of Entity.
        args.add(AussomEntityFactoryHelper.wrap(env, e, e.getClass().getName(), "Entity"));
        cb.call(env, args);
    }
}
