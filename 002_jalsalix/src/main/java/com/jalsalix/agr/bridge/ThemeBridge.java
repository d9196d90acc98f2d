package com.jalsalix.agr.bridge;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-engine bookkeeping for the theme bridge. Holds a {@link ThemeContext} per
 * engine.
 */
public final class ThemeBridge {
    /**
     * Same weak, synchronized per-engine keying as the draw pane map, so contexts are dropped
     * along with their engines.
     */
    private static final Map<Engine, ThemeContext> CONTEXTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Register the theme context for an engine.
     *
     * @param eng  engine the context belongs to
     * @param ctx  host-side context, or null to clear
     */
    public static void bindContext(Engine eng, ThemeContext ctx) {
        // A null engine is ignored; a null context unbinds whatever was registered before.
        if (eng == null) return;
        if (ctx == null) CONTEXTS.remove(eng);
        else CONTEXTS.put(eng, ctx);
    }

    /**
     * Returns the host-side decoration pane as a wrapped aussom {@code Pane}
     * instance, or aussom null if no decoration is defined.
     *
     * @param env aussom environment
     * @param x unused
     *
     * @return wrapped Pane or aussom null
     */
    public AussomType decoration(Environment env, ArrayList<AussomType> x) {
        ThemeContext ctx = CONTEXTS.get(env.getEngine());
        // Both a missing context and a context without a decoration return aussom null, so scripts
        // only need one check.
        if (ctx == null || ctx.getDecoration() == null) {
            return new AussomNull();
        }
        return AussomWrap.wrapAsClass(env, ctx.getDecoration(),
                "Pane", "javafx.scene.layout.Pane");
    }

    /**
     * Register a theme-side hook under a name.
     *
     * @param env aussom environment
     * @param x x[0] = hook name (string), x[1] = callback
     *
     * @return aussom true on success
     */
    public AussomType register(Environment env, ArrayList<AussomType> x) {
        // Bad arguments return false instead of throwing, so the theme script can test the result.
        if (x.size() < 2
                || !(x.get(0) instanceof AussomString)
                || !(x.get(1) instanceof AussomCallback)) {
            return new AussomBool(false);
        }
        // Hooks go into the JVM-wide registry, not this engine's context, and a later registration
        // under the same name replaces this one.
        ThemeHooks.register(((AussomString) x.get(0)).getValue(), (AussomCallback) x.get(1));
        return new AussomBool(true);
    }

    /**
     * Register a callback for when graphics are ready, stored on the engine's
     * theme context.
     *
     * @param env aussom environment
     * @param x x[0] = callback
     *
     * @return aussom true on success
     */
    public AussomType onGraphicsReady(Environment env, ArrayList<AussomType> x) {
        // Needs a bound context, because the callback is stored there; with no context bound it
        // returns false.
        ThemeContext ctx = CONTEXTS.get(env.getEngine());
        if (ctx == null || x.isEmpty() || !(x.get(0) instanceof AussomCallback)) {
            return new AussomBool(false);
        }
        ctx.setGraphicsReadyCallback((AussomCallback) x.get(0));
        return new AussomBool(true);
    }

    /**
     * Returns the theme directory as a string.
     *
     * @param env aussom environment
     * @param x unused
     *
     * @return theme directory as string or aussom null
     */
    public AussomType dir(Environment env, ArrayList<AussomType> x) {
        ThemeContext ctx = CONTEXTS.get(env.getEngine());
        // Null when no context is bound or the context has no directory.
        if (ctx == null || ctx.getThemeDir() == null) {
            return new AussomNull();
        }
        return new AussomString(ctx.getThemeDir().toString());
    }
}
