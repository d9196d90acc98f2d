/*
 * Runs one real FXGL game for the whole class and checks the script bindings against it. startGame
 * defines Java-backed script callbacks as locals and launches the game from script on its own
 * thread. It then waits until init and update have run. The tests run in @Order sequence against
 * that same game, and the last one shuts it down. Each hook records its argument lists in a
 * per-name queue, and await takes one call from that queue, so a test blocks until the callback
 * has happened. Script text that touches the game is run on the FX thread through fx and onFx.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almasb.fxgl.app.ReadOnlyGameSettings;
import com.almasb.fxgl.dsl.EntityBuilder;
import com.almasb.fxgl.dsl.FXGL;
import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.entity.EntityWorldListener;
import com.almasb.fxgl.entity.SpawnData;
import com.almasb.fxgl.physics.BoundingShape;
import com.almasb.fxgl.time.Timer;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.util.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One FXGL game per JVM (this class runs in its own fork): a script started through the host
 * example's engine launches it with settings, input, init and update hooks (Java callbacks), the
 * jobs run in the running game in order, and the last test stops it with fxgl.shutdown().
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FxglGameTest {
    /**
     * Entity types given to built and spawned entities; the collision handler test keys on them.
     */
    enum Kind { PLAYER, COIN }

    /** What a test callback answers for its arguments. */
    private interface Answer {
        AussomType apply(AussomList args) throws Exception;
    }

    private Engine engine;
    private Environment script;
    /**
     * One queue per hook name. Hooks fill the queues on the FX or script thread and await drains
     * them on the test thread, hence the concurrent map and blocking queues.
     */
    private final Map<String, BlockingQueue<AussomList>> calls = new ConcurrentHashMap<>();
    private Thread game;
    /**
     * Volatile because the script thread writes it and the test thread reads it.
     */
    private volatile AussomType launchResult;

    @BeforeAll
    void startGame() throws Exception {
        engine = new Engine();
        script = engine.getScriptEnvironment();
        // The settings hook saves the title and width given to gameApp into locals t and w before
        // overriding them; the settings test checks both values.
        hook("settingsHook", a -> run("s", a.getValue().get(0), "t = s.getTitle();\nw = s.getWidth();\n"
                + "s.setApplicationMode(\"RELEASE\");\ns.setFileSystemWriteAllowed(false);\ns.setTitle(\"Demo Game\");\n"
                + "s.setSceneFactory(fxgl.sceneFactory());"));
        // Binds SPACE to keyHook under the action name "jump" during input setup; the key test
        // relies on this binding.
        hook("inputHook", a -> run("a", a, "fxgl.onKeyDown(\"SPACE\", \"jump\", keyHook);"));
        // These hooks only need to record their calls, so they answer script null.
        for (String h : new String[] {"initHook", "updateHook", "keyHook", "scoreHook", "spawnedHook", "hitHook",
                "timerHook", "addedHook", "tickHook"}) {
            hook(h, a -> new AussomNull());
        }
        // Turns the SpawnData into a builder in script, tags it COIN, and wraps the built Entity
        // as a script object to return.
        hook("spawnHook", a -> new AussomJavaObject().mapResultObject(script,
                ((EntityBuilder) obj(run("d", a.getValue().get(0), "fxgl.entityBuilderFromData(d);"))).type(Kind.COIN).build()));
        // launch does not return until the game stops, so it runs on its own thread named
        // "script". Its final value, or any exception it throws, is kept in launchResult.
        game = new Thread(() -> {
            try {
                launchResult = engine.evalParsedScript(engine.parseScriptLine(
                        "app = fxgl.gameApp(\"Demo\", 320, 240);\napp.onSettings(settingsHook);\napp.onInput(inputHook);\n"
                                + "app.onInit(initHook);\napp.onUpdate(updateHook);\napp.launch();", 1));
            } catch (Exception e) {
                launchResult = new com.aussom.types.AussomException(e.toString());
            }
        }, "script");
        game.start();
        // Waiting for init and then a first update means the game loop is running before any test
        // starts.
        await("initHook");
        await("updateHook");
    }

    @Test
    @Order(1)
    void gameRunsWithTheScriptsHooks() throws Exception {
        assertNotNull(AussomFxglApp.getRunning());
        // Takes the next recorded update call; its first argument is a double that must be above
        // zero.
        assertTrue(((AussomDouble) await("updateHook").getValue().get(0)).getValue() > 0);
        assertEquals("21.1", fx("fxgl.getVersion();").getValueString());
    }

    @Test
    @Order(2)
    void settingsRoundTripThroughGameSettings() throws Exception {
        // The settings hook set t and w during launch, so they hold the gameApp values, not the
        // title set afterwards.
        assertEquals("Demo", script.getLocals().get("t").getValueString());
        assertEquals("320", script.getLocals().get("w").getValueString());
        assertEquals("true", fx("fxgl.isReleaseMode();").getValueString());
        assertEquals("240", fx("fxgl.getAppHeight();").getValueString());
        assertEquals("Demo Game", ((ReadOnlyGameSettings) obj(fx("fxgl.getSettings();"))).getTitle());
        assertTrue(((ReadOnlyGameSettings) obj(fx("fxgl.getSettings();"))).getSceneFactory() instanceof AussomSceneFactory);
    }

    @Test
    @Order(3)
    void worldVarsAndChangeListener() throws Exception {
        // Sets score to 5, registers the listener, then adds 2. That gives 7, both from geti and
        // as the listener's argument.
        assertEquals("7", fx("fxgl.set(\"score\", 5);\nfxgl.onIntChange(\"score\", scoreHook);\n"
                + "fxgl.inc(\"score\", 2);\nfxgl.geti(\"score\");").getValueString());
        assertEquals("7", await("scoreHook").getValue().get(0).getValueString());
    }

    @Test
    @Order(4)
    void entityBuilderAndCallbackSpawner() throws Exception {
        // The entity is built and attached on the FX thread, like every game-world change in these
        // tests.
        Entity built = onFx(() -> ((EntityBuilder) obj(fx("fxgl.entityBuilder();"))).at(5, 6).buildAndAttach());
        assertTrue(onFx(() -> FXGL.getGameWorld().getEntities().contains(built)));
        fx("world = fxgl.getGameWorld();\nfactory = fxgl.entityFactory();\nlistener = fxgl.worldListener(spawnedHook, null);");
        onFx(() -> {
            // Adds the listener made in script to the world from Java, so spawnedHook sees the
            // entities the spawner creates.
            FXGL.getGameWorld().addWorldListener((EntityWorldListener) obj(script.getLocals().get("listener")));
            return null;
        });
        assertEquals("true", fx("fxgl.installEntitySpawner(world, factory, \"coin\", spawnHook);\n"
                + "fxgl.hasEntitySpawner(world, \"coin\");").getValueString());
        // Spawns at (30, 40). The spawn hook receives SpawnData with x 30, and the built coin gets
        // type COIN and y 40.
        Entity coin = onFx(() -> FXGL.getGameWorld().spawn("coin", 30, 40));
        assertEquals(30.0, ((SpawnData) obj(await("spawnHook").getValue().get(0))).getX());
        assertEquals(Kind.COIN, coin.getType());
        assertEquals(40.0, coin.getY());
        assertSame(coin, obj(await("spawnedHook").getValue().get(0)));
        // Removing the spawner through its owning factory clears the name, so hasEntitySpawner
        // answers false.
        assertEquals("false", fx("fxgl.removeEntitySpawner(world, factory, \"coin\");\n"
                + "fxgl.hasEntitySpawner(world, \"coin\");").getValueString());
    }

    @Test
    @Order(5)
    void collisionHandlerFiresBetweenTwoEntities() throws Exception {
        AussomJavaObject ajo = new AussomJavaObject();
        // The enum values are passed in as locals so that script can name the entity types for
        // onCollisionBegin.
        script.getLocals().add("player", ajo.mapResultObject(script, Kind.PLAYER));
        script.getLocals().add("coinType", ajo.mapResultObject(script, Kind.COIN));
        fx("fxgl.onCollisionBegin(player, coinType, hitHook);");
        // The two 20 by 20 boxes at (100, 100) and (110, 110) overlap, so a collision begins once
        // both are attached.
        Entity p = onFx(() -> ((EntityBuilder) obj(fx("fxgl.entityBuilder();"))).type(Kind.PLAYER).at(100, 100)
                .bbox(BoundingShape.box(20, 20)).collidable().buildAndAttach());
        Entity c = onFx(() -> ((EntityBuilder) obj(fx("fxgl.entityBuilder();"))).type(Kind.COIN).at(110, 110)
                .bbox(BoundingShape.box(20, 20)).collidable().buildAndAttach());
        AussomList hit = await("hitHook");
        // The handler's arguments arrive in the order the types were given, player first.
        assertSame(p, obj(hit.getValue().get(0)));
        assertSame(c, obj(hit.getValue().get(1)));
    }

    @Test
    @Order(6)
    void keyDownRunsTheScriptCallback() throws Exception {
        onFx(() -> {
            FXGL.getInput().mockKeyPress(KeyCode.SPACE);
            FXGL.getInput().mockKeyRelease(KeyCode.SPACE);
            return null;
        });
        // keyHook is called with no arguments.
        assertEquals(0, await("keyHook").size());
    }

    @Test
    @Order(7)
    void gameTimerRunsACallback() throws Exception {
        AussomCallback cb = (AussomCallback) script.getLocals().get("timerHook");
        // Schedules the script callback 0.05 seconds ahead on the game timer; the await below
        // blocks until it fires.
        onFx(() -> ((Timer) obj(fx("fxgl.getGameTimer();")))
                .runOnceAfter(() -> cb.call(script, new AussomList()), Duration.seconds(0.05)));
        await("timerHook");
    }

    @Test
    @Order(8)
    void componentReceivesOnAddedAndOnUpdate() throws Exception {
        AussomComponent comp = (AussomComponent) obj(fx("fxgl.component();"));
        comp.setOnAdded((AussomCallback) script.getLocals().get("addedHook"));
        comp.setOnUpdate((AussomCallback) script.getLocals().get("tickHook"));
        // Attaching the entity makes the component call onAdded with the entity, and later update
        // ticks call onUpdate with a positive double.
        Entity e = onFx(() -> FXGL.entityBuilder().with(comp).buildAndAttach());
        assertSame(e, obj(await("addedHook").getValue().get(0)));
        assertTrue(((AussomDouble) await("tickHook").getValue().get(0)).getValue() > 0);
    }

    @Test
    @Order(9)
    void shutdownEndsTheGameAndFxglLaunchesOnce() throws Exception {
        fx("fxgl.shutdown();");
        // Waits up to 30 seconds for launch to return on the script thread.
        game.join(30_000);
        assertFalse(game.isAlive());
        assertFalse(launchResult.isEx(), launchResult::getValueString);
        assertNull(AussomFxglApp.getRunning());
        // A second launch in the same JVM must fail with an "already launched" error, which is why
        // all tests share one game.
        AussomType again = engine.evalInFrame("app2 = fxgl.gameApp(\"Again\", 100, 100);\napp2.launch();", script);
        assertTrue(again.isEx());
        assertTrue(again.getValueString().contains("already launched"), again.getValueString());
    }

    /** A script callback named name that records its arguments and answers what answer gives. */
    private void hook(String name, Answer answer) {
        BlockingQueue<AussomList> q = new LinkedBlockingQueue<>();
        calls.put(name, q);
        // The callback records its arguments before answering, so await sees the call even when
        // the answer throws. Checked exceptions are rethrown unchecked.
        script.getLocals().add(name, new AussomCallback(script, (env, args) -> {
            q.add(args);
            try {
                return answer.apply(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }

    private AussomList await(String name) throws InterruptedException {
        // Waits up to 60 seconds for the next call and fails with the hook's name if none came.
        // Each await consumes exactly one call.
        AussomList a = calls.get(name).poll(60, TimeUnit.SECONDS);
        assertNotNull(a, name + " was not called");
        return a;
    }

    /** Runs script lines inside a callback, with local name bound to value. */
    private AussomType run(String name, AussomType value, String src) throws Exception {
        // Binds the value as a script local, replacing any earlier local of that name, then runs
        // src in the shared frame.
        script.getLocals().add(name, value);
        return engine.evalInFrame(src, script);
    }

    /** Script lines on the FX thread, where the game loop runs; the last statement's value. */
    private AussomType fx(String src) throws Exception {
        // Runs inline when already on the FX thread, as inside a hook; otherwise it hands the work
        // to the FX thread and waits.
        AussomType r = Platform.isFxApplicationThread() ? engine.evalInFrame(src, script)
                : onFx(() -> engine.evalInFrame(src, script));
        // Any script error fails the test with both its source and its message.
        assertFalse(r.isEx(), () -> src + " -> " + r.getValueString());
        return r;
    }

    private static <T> T onFx(Callable<T> c) throws Exception {
        // On the FX thread the task runs directly, because queueing it and waiting there would
        // deadlock: the queued task could never run.
        if (Platform.isFxApplicationThread()) return c.call();
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                // Any failure, including assertion errors, is carried to the caller through the
                // future. f.get then throws ExecutionException.
                f.completeExceptionally(t);
            }
        });
        // Waits at most 30 seconds, after which it throws TimeoutException.
        return f.get(30, TimeUnit.SECONDS);
    }

    /** The Java object behind a script handle. */
    private static Object obj(AussomType v) {
        // Script objects from the fxgl bindings hold an AussomJavaObject, and its getObj is the
        // underlying Java value.
        return ((AussomJavaObject) ((AussomObject) v).getExternObject()).getObj();
    }
}
