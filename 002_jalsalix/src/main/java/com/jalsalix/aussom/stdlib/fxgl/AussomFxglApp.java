package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.app.GameApplication;
import com.almasb.fxgl.app.GameSettings;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The FXGL {@link GameApplication} behind the Aussom class {@code fxglApp}
 * ({@code fxgl.gameApp(title, w, h)} makes one). The script shapes the game with callbacks:
 * {@code onSettings(cb)} gets the game's {@code GameSettings} object (title and size already
 * set from gameApp), {@code onInput}, {@code onInit}, {@code onPhysics} and {@code onUI} run at
 * FXGL's initInput, initGame, initPhysics and initUI, and {@code onUpdate(cb)} gets the frame
 * time each frame. {@code launch()} then runs the game and returns when it has ended (for
 * instance through {@code fxgl.shutdown()}). JavaFX, and so FXGL, starts once per JVM: a second
 * launch is refused.
 */
public class AussomFxglApp extends GameApplication {
    /**
     * This is per JVM and never reset, so even a failed launch blocks any later one.
     */
    private static final AtomicBoolean launched = new AtomicBoolean(false);
    /** The app whose game runs: set once FXGL's engine is up, cleared when launch returns. */
    private static volatile AussomFxglApp running = null;

    private Environment env;
    private String title;
    private int width;
    private int height;

    private AussomCallback onSettingsCb;
    private AussomCallback onInputCb;
    private AussomCallback onInitCb;
    private AussomCallback onPhysicsCb;
    private AussomCallback onUICb;
    private AussomCallback onUpdateCb;

    public AussomFxglApp() {
    }

    /** The app whose game is running, or null before launch and after the game has ended. */
    public static AussomFxglApp getRunning() {
        return running;
    }

    /** Sets the environment the callbacks run in, and the game's title and size. */
    public void configure(Environment env, String title, int width, int height) {
        this.env = env;
        this.title = title;
        this.width = width;
        this.height = height;
    }

    // ------------------------------------------------------------------
    // Script functions; the hook setters return $this.
    // ------------------------------------------------------------------

    public AussomType onSettings(Environment env, ArrayList<AussomType> args) {
        // Returning the instance lets the script chain hook setters.
        onSettingsCb = callbackArg(args);
        return env.getClassInstance();
    }

    public AussomType onInput(Environment env, ArrayList<AussomType> args) {
        onInputCb = callbackArg(args);
        return env.getClassInstance();
    }

    public AussomType onInit(Environment env, ArrayList<AussomType> args) {
        onInitCb = callbackArg(args);
        return env.getClassInstance();
    }

    public AussomType onPhysics(Environment env, ArrayList<AussomType> args) {
        onPhysicsCb = callbackArg(args);
        return env.getClassInstance();
    }

    public AussomType onUI(Environment env, ArrayList<AussomType> args) {
        onUICb = callbackArg(args);
        return env.getClassInstance();
    }

    /** The script hook for FXGL's per-frame onUpdate(tpf). */
    public AussomType onUpdate(Environment env, ArrayList<AussomType> args) {
        onUpdateCb = callbackArg(args);
        return env.getClassInstance();
    }

    /**
     * Runs the game on this thread until it ends. Returns $this, or an exception when FXGL was
     * launched before in this JVM or could not start.
     */
    public AussomType launch(Environment env, ArrayList<AussomType> args) {
        // env is set only by configure, which gameApp calls.
        if (this.env == null) {
            return new AussomException("fxglApp.launch(): the app was not made by fxgl.gameApp().");
        }
        if (!launched.compareAndSet(false, true)) {
            return new AussomException("fxglApp.launch(): FXGL was already launched in this JVM.");
        }
        try {
            // GameApplication.launch(Class) would build a new, unconfigured app (and exits the
            // JVM on a failure); its private launch(app, args) starts this one.
            Method m = GameApplication.class.getDeclaredMethod("launch", GameApplication.class, String[].class);
            m.setAccessible(true);
            // This blocks on the calling thread until the game ends.
            m.invoke(null, this, new String[0]);
        } catch (InvocationTargetException e) {
            // This reports the failure thrown inside launch, not the reflective wrapper.
            return new AussomException("fxglApp.launch(): " + e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new AussomException("fxglApp.launch(): " + e);
        } finally {
            // This runs on every exit, so getRunning gives null once launch returns, even after a
            // failure.
            running = null;
        }
        return env.getClassInstance();
    }

    // ------------------------------------------------------------------
    // FXGL hooks
    // ------------------------------------------------------------------

    @Override
    protected void initSettings(GameSettings settings) {
        // Title and size are applied before the callback, so the callback can override them.
        settings.setTitle(title);
        settings.setWidth(width);
        settings.setHeight(height);
        if (onSettingsCb == null) return;
        try {
            // The script GameSettings object wraps this live settings instance, so the callback's
            // changes take effect.
            AussomObject so = env.getEngine().instantiateObject("GameSettings");
            ((AussomGameSettings) so.getExternObject()).setSettings(settings);
            AussomList a = new AussomList();
            a.add(so);
            onSettingsCb.call(env, a);
        } catch (aussomException e) {
            // initSettings cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void initInput() {
        // initInput is FXGL's first hook once its engine is up, so the game counts as running
        // from here on.
        running = this;
        fire(onInputCb);
    }

    @Override
    protected void initGame() {
        fire(onInitCb);
    }

    @Override
    protected void initPhysics() {
        fire(onPhysicsCb);
    }

    @Override
    protected void initUI() {
        fire(onUICb);
    }

    @Override
    protected void onUpdate(double tpf) {
        // The callback's result is ignored, so a script exception does not stop the frame loop.
        if (onUpdateCb == null) return;
        AussomList a = new AussomList();
        a.add(new AussomDouble(tpf));
        onUpdateCb.call(env, a);
    }

    private void fire(AussomCallback cb) {
        if (cb != null) cb.call(env, new AussomList());
    }

    /** The callback argument; a script null clears the hook. */
    private static AussomCallback callbackArg(ArrayList<AussomType> args) {
        // The script passes exactly one argument, either null or a callback.
        return args.get(0).isNull() ? null : (AussomCallback) args.get(0);
    }
}
