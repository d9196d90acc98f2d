package com.jalsalix.agr.bridge;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.scene.layout.Pane;

/**
 * Host-side bookkeeping for the {@code agr} std library. Binds the {@link Pane} that
 * apps draw into, per engine, and forwards theme hook calls.
 */
public final class AgrBridge {
    /**
     * Keyed weakly by engine, so a discarded engine does not keep its pane alive; the synchronized
     * wrapper lets binding and lookup run from different threads.
     */
    private static final Map<Engine, Pane> DRAW_PANES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Register the {@link Pane} that apps on {@code eng} draw into.
     *
     * @param eng  engine the pane belongs to
     * @param pane draw pane, or null to clear
     */
    public static void bindDrawPane(Engine eng, Pane pane) {
        // A null engine is ignored rather than stored, since it could never be looked up again.
        if (eng == null) return;
        if (pane == null) DRAW_PANES.remove(eng);
        else DRAW_PANES.put(eng, pane);
    }

    /**
     * Returns the bound draw pane for the current engine wrapped as an aussom
     * {@code Pane}, or aussom null when none is bound.
     *
     * @param env aussom environment
     * @param x unused
     *
     * @return wrapped pane or aussom null
     */
    public AussomType getPane(Environment env, ArrayList<AussomType> x) {
        // Looks up by the calling script's engine, so each engine only ever sees the pane bound
        // for itself.
        Pane pane = DRAW_PANES.get(env.getEngine());
        if (pane == null) return new AussomNull();
        return AussomWrap.wrapAsClass(env, pane, "Pane", "javafx.scene.layout.Pane");
    }

    /**
     * Invoke a theme hook by name. Returns the hook's return value, or aussom
     * null when no hook of that name was registered.
     *
     * @param env aussom environment
     * @param x x[0] = hook name (string), x[1] = arguments (list)
     *
     * @return hook return value or aussom null
     */
    public AussomType theme(Environment env, ArrayList<AussomType> x) {
        // A missing or non-string name yields aussom null, the same result as an unregistered
        // hook.
        if (x.isEmpty() || !(x.get(0) instanceof AussomString)) {
            return new AussomNull();
        }
        String name = ((AussomString) x.get(0)).getValue();
        // The hook always gets a fresh list; when x[1] is absent or not a list it receives an
        // empty list instead of failing.
        AussomList hookArgs = new AussomList();
        if (x.size() > 1 && x.get(1) instanceof AussomList) {
            for (AussomType a : ((AussomList) x.get(1)).getValue()) {
                hookArgs.add(a);
            }
        }
        // Hooks are global, so every engine reaches the same hook registered under this name.
        return ThemeHooks.invoke(name, hookArgs);
    }
}
