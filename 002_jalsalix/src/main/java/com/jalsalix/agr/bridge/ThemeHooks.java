package com.jalsalix.agr.bridge;

import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static registry of named theme-side callbacks. A theme registers hooks by name;
 * host code calls back through {@link #invoke}.
 *
 * <p>Hooks are global to the JVM until {@link #clear} is called.
 */
public final class ThemeHooks {
    /**
     * Insertion order is kept, and the synchronized wrapper allows registration and invocation
     * from different threads.
     */
    private static final Map<String, AussomCallback> HOOKS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    private ThemeHooks() {}

    /**
     * Register a hook. Replaces any prior registration with the same name.
     *
     * @param name     hook name
     * @param callback callback to invoke
     */
    public static void register(String name, AussomCallback callback) {
        // Null names or callbacks are dropped without notice, so a stored entry is never null.
        if (name == null || callback == null) return;
        HOOKS.put(name, callback);
    }

    /**
     * Invoke a hook by name. Returns aussom null when no hook is registered.
     *
     * @param name hook name
     * @param args argument list passed to the hook
     *
     * @return hook return value, or aussom null
     */
    public static AussomType invoke(String name, AussomList args) {
        AussomCallback cb = HOOKS.get(name);
        if (cb == null) {
            return new AussomNull();
        }
        // The callback runs in the environment it was captured in, not the caller's.
        AussomType r = cb.call(cb.getEnv(), args);
        // A null Java return is turned into aussom null, so callers always get a value.
        return r == null ? new AussomNull() : r;
    }

    /**
     * Clear all registered hooks.
     */
    public static void clear() {
        HOOKS.clear();
    }
}
