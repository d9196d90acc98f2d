/*
 * Tests the script side of theme hooks. Each test's Engine gets the theme and agr extern classes
 * and a local callback named hook, and scripts are evaluated one line at a time through eval.
 * Registered hooks are held in ThemeHooks, which is cleared after each test so one test's
 * registration does not leak into the next. The theme context is bound to a single engine through
 * ThemeBridge.bindContext and unbound in finally, and a second engine is shown to see no context.
 */
package com.jalsalix.agr.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.Engine;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Theme hooks as a theme script registers them and agr scripts invoke them. */
class ThemeBridgeTest {
    private final Engine engine = new Engine();

    /**
     * Setup runs in the constructor, and JUnit makes a new instance for each test, so every test
     * gets its own engine with both extern classes and hook in place.
     */
    ThemeBridgeTest() {
        engine.addExternClass("theme", ThemeBridge.class);
        engine.addExternClass("agr", AgrBridge.class);
        // A callback that answers with the size and first value of its argument list.
        engine.getScriptEnvironment().getLocals().add("hook", new AussomCallback(engine.getScriptEnvironment(),
                (env, args) -> new AussomString(args.size() + ":" + args.getValue().get(0).getValueString())));
    }

    @AfterEach
    void clear() {
        ThemeHooks.clear();
    }

    private AussomType eval(String src) throws aussomException {
        return engine.evalParsedScript(engine.parseScriptLine(src, 1));
    }

    @Test
    void registeredHookIsInvokedThroughAgrTheme() throws Exception {
        assertEquals("true", eval("theme.register(\"accent\", hook);").getValueString());
        // agr.theme hands the list's items to the hook as arguments. For [7, "x"] the hook answers
        // 2:7: two arguments, the first one 7.
        assertEquals("2:7", eval("agr.theme(\"accent\", [7, \"x\"]);").getValueString());
        // An unregistered name gives null rather than an error, and registering a value that is
        // not a callback returns false.
        assertTrue(eval("agr.theme(\"missing\", []);").isNull());
        assertEquals("false", eval("theme.register(\"bad\", 5);").getValueString());
    }

    @Test
    void contextIsBoundPerEngine() throws Exception {
        // Before any context is bound, dir is null and onGraphicsReady refuses the hook.
        assertTrue(eval("theme.dir();").isNull());
        assertEquals("false", eval("theme.onGraphicsReady(hook);").getValueString());
        ThemeContext ctx = new ThemeContext(null, Path.of("themes", "dark"));
        ThemeBridge.bindContext(engine, ctx);
        try {
            assertEquals(Path.of("themes", "dark").toString(), eval("theme.dir();").getValueString());
            assertEquals("true", eval("theme.onGraphicsReady(hook);").getValueString());
            assertTrue(ctx.getGraphicsReadyCallback() != null);
            Engine other = new Engine();
            other.addExternClass("theme", ThemeBridge.class);
            // A second engine using the same class sees no context, so the binding belongs to the
            // engine, not to the class.
            assertTrue(other.evalParsedScript(other.parseScriptLine("theme.dir();", 1)).isNull());
        } finally {
            // Binding null in finally removes the context even when an assertion fails.
            ThemeBridge.bindContext(engine, null);
        }
    }
}
