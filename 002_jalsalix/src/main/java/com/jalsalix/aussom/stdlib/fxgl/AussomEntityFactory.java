/*
 * Keeps a name-to-callback table of Aussom callbacks along with the environment the factory was
 * built with, which callers can fetch. The factory itself never invokes the callbacks.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.entity.EntityFactory;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Aussom-side {@link EntityFactory} that holds Aussom callbacks by name.
 */
public class AussomEntityFactory implements EntityFactory {
    private final Environment env;
    /**
     * A plain HashMap: one callback per name, later puts replace earlier ones, and looking up an
     * unknown name returns null.
     */
    private final Map<String, AussomCallback> callbacks = new HashMap<>();

    public AussomEntityFactory(Environment env) {
        this.env = env;
    }

    public Environment getEnvironment() {
        return env;
    }

    /**
     * Register (or overwrite) a callback under a string key.
     */
    public void putCallback(String name, AussomCallback cb) {
        callbacks.put(name, cb);
    }

    public AussomCallback getCallback(String name) { return callbacks.get(name); }

    public void removeCallback(String name) { callbacks.remove(name); }

    /**
     * Tells a name mapped to null apart from an absent name, which getCallback cannot do.
     */
    public boolean hasCallback(String name) { return callbacks.containsKey(name); }
}
