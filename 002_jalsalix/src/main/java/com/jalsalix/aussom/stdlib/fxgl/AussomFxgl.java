/*
 * Exposes the FXGL game engine to Aussom scripts. Each public method reads a positional argument
 * list, casts each entry to the Aussom type it expects, calls the matching FXGL static or a
 * project helper, and converts the result back into an Aussom value. Java results come back in one
 * of two forms: a bare AussomJavaObject (AJO) from wrapAsAjo, or a named Aussom wrapper class from
 * wrapAsClass that keeps that AJO in an `obj` member. The private unwrap helpers undo this
 * packaging when scripts pass such values back in. Script callbacks are adapted into FXGL
 * listeners by lambdas that build an AussomList and call the callback with the Environment
 * captured at registration.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.core.EngineService;
import com.almasb.fxgl.dsl.FXGL;
import com.almasb.fxgl.input.Input;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;

/**
 * Instances hold no fields, so every instance behaves the same. The only shared state is the
 * static registration flag.
 */
public class AussomFxgl {
    /**
     * A flag shared across the whole process. It starts false and nothing in this class resets it.
     * `volatile` makes a write from one thread visible to readers on other threads.
     */
    private static volatile boolean standaloneRegistered = false;
    /**
     * One-way setter: once set, the flag stays true, and repeat calls change nothing.
     */
    public static void markStandaloneRegistered() { standaloneRegistered = true; }
    /**
     * Reports whether markStandaloneRegistered has been called at least once since the class was
     * loaded.
     */
    public static boolean isStandaloneRegistered() { return standaloneRegistered; }

    /**
     * No setup is needed, because each method takes everything it uses from its Environment and
     * argument list.
     */
    public AussomFxgl() {}

    /**
     * Expects (title string, width int, height int) in that order. A wrong type raises
     * ClassCastException and a missing argument raises IndexOutOfBoundsException. The two sizes
     * are narrowed to int before newFxglApp builds the fxglApp object.
     */
    public AussomType gameApp(Environment env, ArrayList<AussomType> args) throws aussomException {
        String title = ((AussomString)args.get(0)).str();
        int width = (int)((com.aussom.types.AussomInt)args.get(1)).getValue();
        int height = (int)((com.aussom.types.AussomInt)args.get(2)).getValue();
        return newFxglApp(env, title, width, height);
    }

    /**
     * Asks FXGL's game controller to exit only when AussomFxglApp reports a running app. With none
     * running, the call does nothing. Either way it returns the class instance and ignores its
     * arguments.
     */
    public AussomType shutdown(Environment env, ArrayList<AussomType> args) {
        AussomFxglApp running = AussomFxglApp.getRunning();
        if (running != null) FXGL.getGameController().exit();
        return env.getClassInstance();
    }

    /**
     * Returns the engine's Input inside the Aussom `Input` class when that class is loaded,
     * otherwise as a bare AJO. unwrapInput and unwrapAny accept both forms.
     */
    public AussomType getInput(Environment env, ArrayList<AussomType> args) {
        return wrapAsClass(env, FXGL.getInput(), "Input", "com.almasb.fxgl.input.Input");
    }

    /**
     * Wraps the current GameWorld in the `GameWorld` class. unwrapGameWorld later accepts either
     * that wrapper or its bare AJO.
     */
    public AussomType getGameWorld(Environment env, ArrayList<AussomType> args) {
        return wrapAsClass(env, FXGL.getGameWorld(), "GameWorld", "com.almasb.fxgl.entity.GameWorld");
    }

    /**
     * Same wrapping pattern as getGameWorld, with the game scene and the `GameScene` wrapper
     * class.
     */
    public AussomType getGameScene(Environment env, ArrayList<AussomType> args) {
        return wrapAsClass(env, FXGL.getGameScene(), "GameScene", "com.almasb.fxgl.app.scene.GameScene");
    }

    /**
     * The game timer uses the `Timer` wrapper class, the same one getEngineTimer uses, so scripts
     * cannot tell the two apart by wrapper type.
     */
    public AussomType getGameTimer(Environment env, ArrayList<AussomType> args) {
        return wrapAsClass(env, FXGL.getGameTimer(), "Timer", "com.almasb.fxgl.time.Timer");
    }

    /**
     * Wraps the engine's EventBus. The Java name recorded on the AJO is the interface-level class
     * name given here, not the runtime class.
     */
    public AussomType getEventBus(Environment env, ArrayList<AussomType> args) {
        return wrapAsClass(env, FXGL.getEventBus(), "EventBus", "com.almasb.fxgl.event.EventBus");
    }

    /**
     * Wraps the dialog service in the `DialogService` class, or returns a bare AJO if that class
     * is not loaded.
     */
    public AussomType getDialogService(Environment env, ArrayList<AussomType> args) {
        return wrapAsClass(env, FXGL.getDialogService(), "DialogService", "com.almasb.fxgl.ui.DialogService");
    }

    /**
     * Wraps FXGL's notification service in the `NotificationService` class, or returns a bare AJO
     * if that class is not loaded.
     */
    public AussomType getNotificationService(Environment env, ArrayList<AussomType> args) {
        return wrapAsClass(env, FXGL.getNotificationService(), "NotificationService", "com.almasb.fxgl.notification.NotificationService");
    }

    /**
     * Wraps the UI factory service in the `UIFactoryService` class, or returns a bare AJO if that
     * class is not loaded.
     */
    public AussomType getUIFactoryService(Environment env, ArrayList<AussomType> args) {
        return wrapAsClass(env, FXGL.getUIFactoryService(), "UIFactoryService", "com.almasb.fxgl.ui.UIFactoryService");
    }

    /**
     * Wraps the I/O task executor in the `IOTaskExecutorService` class, or returns a bare AJO if
     * that class is not loaded.
     */
    public AussomType getTaskService(Environment env, ArrayList<AussomType> args) {
        return wrapAsClass(env, FXGL.getTaskService(), "IOTaskExecutorService", "com.almasb.fxgl.app.services.IOTaskExecutorService");
    }

    /**
     * Uses wrapAsAjo, so the asset loader always arrives as a bare AJO and no wrapper-class lookup
     * happens.
     */
    public AussomType getAssetLoader(Environment env, ArrayList<AussomType> args) {
        return wrapAsAjo(env, FXGL.getAssetLoader(), "com.almasb.fxgl.app.services.FXGLAssetLoaderService");
    }

    /**
     * Wraps the physics world. Collision callbacks from the onCollision* shortcuts are registered
     * through FXGL, separately from this object.
     */
    public AussomType getPhysicsWorld(Environment env, ArrayList<AussomType> args) {
        return wrapAsClass(env, FXGL.getPhysicsWorld(), "PhysicsWorld", "com.almasb.fxgl.physics.PhysicsWorld");
    }

    // ========================================================================
    // Services
    // ========================================================================

    public AussomType getSceneService(Environment env, ArrayList<AussomType> args) {
        // Wraps the scene service in the `SceneService` class, or returns a bare AJO if that class
        // is not loaded.
        return wrapAsClass(env, FXGL.getSceneService(), "SceneService", "com.almasb.fxgl.scene.SceneService");
    }

    public AussomType getAchievementService(Environment env, ArrayList<AussomType> args) {
        // Wraps the achievement service in the `AchievementService` class, or returns a bare AJO
        // if that class is not loaded.
        return wrapAsClass(env, FXGL.getAchievementService(), "AchievementService", "com.almasb.fxgl.achievement.AchievementService");
    }

    public AussomType getQuestService(Environment env, ArrayList<AussomType> args) {
        // Wraps the quest service in the `QuestService` class, or returns a bare AJO if that class
        // is not loaded.
        return wrapAsClass(env, FXGL.getQuestService(), "QuestService", "com.almasb.fxgl.quest.QuestService");
    }

    public AussomType getCutsceneService(Environment env, ArrayList<AussomType> args) {
        // The cutscene service is always a bare AJO. No Aussom wrapper class is tried.
        return wrapAsAjo(env, FXGL.getCutsceneService(), "com.almasb.fxgl.cutscene.CutsceneService");
    }

    public AussomType getMiniGameService(Environment env, ArrayList<AussomType> args) {
        // The mini-game service is always a bare AJO, like the cutscene service.
        return wrapAsAjo(env, FXGL.getMiniGameService(), "com.almasb.fxgl.minigames.MiniGameService");
    }

    public AussomType getLocalizationService(Environment env, ArrayList<AussomType> args) {
        // Wraps the localization service in the `LocalizationService` class when that class is
        // loaded.
        return wrapAsClass(env, FXGL.getLocalizationService(), "LocalizationService", "com.almasb.fxgl.localization.LocalizationService");
    }

    public AussomType getAussomService(Environment env, ArrayList<AussomType> args) {
        // The single argument is an Aussom class name, for example the name of a class whose
        // instance backs an AussomEngineService.
        String aussomClassName = ((com.aussom.types.AussomString)args.get(0)).str();
        // Looks the instance up by that name. The object found is returned as-is, with no AJO
        // wrapping, because it is already an Aussom object.
        com.aussom.types.AussomObject inst = AussomEngineService.lookup(aussomClassName);
        // A missing service becomes AussomNull rather than Java null, so the script receives a
        // testable null value.
        return inst != null ? inst : new com.aussom.types.AussomNull();
    }

    public AussomType getControllerInputService(Environment env, ArrayList<AussomType> args) {
        // Unlike the named getters, this fetches the service by class literal through
        // FXGL.getService.
        return wrapAsClass(env, FXGL.getService(com.almasb.fxgl.controllerinput.ControllerInputService.class),
            "ControllerInputService", "com.almasb.fxgl.controllerinput.ControllerInputService");
    }

    // ========================================================================
    // App metadata & settings
    // ========================================================================

    public AussomType getSettings(Environment env, ArrayList<AussomType> args) {
        // FXGL's settings are read-only here. The wrapper exposes a ReadOnlyGameSettings view.
        return wrapAsClass(env, FXGL.getSettings(), "ReadOnlyGameSettings", "com.almasb.fxgl.app.ReadOnlyGameSettings");
    }

    public AussomType getVersion(Environment env, ArrayList<AussomType> args) {
        // Converts FXGL's version string into an AussomString.
        return new com.aussom.types.AussomString(FXGL.getVersion());
    }

    public AussomType isReleaseMode(Environment env, ArrayList<AussomType> args) {
        // Converts FXGL's release-mode flag into an AussomBool.
        return new com.aussom.types.AussomBool(FXGL.isReleaseMode());
    }

    public AussomType isBrowser(Environment env, ArrayList<AussomType> args) {
        // Converts FXGL's browser-platform flag into an AussomBool.
        return new com.aussom.types.AussomBool(FXGL.isBrowser());
    }

    public AussomType isDesktop(Environment env, ArrayList<AussomType> args) {
        // Converts FXGL's desktop-platform flag into an AussomBool.
        return new com.aussom.types.AussomBool(FXGL.isDesktop());
    }

    public AussomType isMobile(Environment env, ArrayList<AussomType> args) {
        // Converts FXGL's mobile-platform flag into an AussomBool.
        return new com.aussom.types.AussomBool(FXGL.isMobile());
    }

    public AussomType getAppWidth(Environment env, ArrayList<AussomType> args) {
        // The application width from FXGL, returned as an AussomInt.
        return new com.aussom.types.AussomInt(FXGL.getAppWidth());
    }

    public AussomType getAppHeight(Environment env, ArrayList<AussomType> args) {
        // The application height from FXGL, returned as an AussomInt.
        return new com.aussom.types.AussomInt(FXGL.getAppHeight());
    }

    public AussomType getAppCenter(Environment env, ArrayList<AussomType> args) {
        // The centre point is a JavaFX Point2D returned as a bare AJO. Scripts read its
        // coordinates through the AJO.
        return wrapAsAjo(env, FXGL.getAppCenter(), "javafx.geometry.Point2D");
    }

    // ========================================================================
    // Game controller
    // ========================================================================

    public AussomType getGameController(Environment env, ArrayList<AussomType> args) {
        // Gives a bare AJO of the game controller, the same object shutdown uses to exit.
        return wrapAsAjo(env, FXGL.getGameController(), "com.almasb.fxgl.app.GameController");
    }

    // ========================================================================
    // Audio
    // ========================================================================

    public AussomType getAudioPlayer(Environment env, ArrayList<AussomType> args) {
        // Wraps the audio player in the `AudioPlayer` class when that class is loaded.
        return wrapAsClass(env, FXGL.getAudioPlayer(), "AudioPlayer", "com.almasb.fxgl.audio.AudioPlayer");
    }

    // ========================================================================
    // Save / Load
    // ========================================================================

    public AussomType getSaveLoadService(Environment env, ArrayList<AussomType> args) {
        // Wraps the save/load service. Handlers built by saveLoadHandler are separate AJOs that
        // scripts hand to this service.
        return wrapAsClass(env, FXGL.getSaveLoadService(), "SaveLoadService", "com.almasb.fxgl.profile.SaveLoadService");
    }

    /**
     * Builds a SaveLoadHandler from two optional callbacks (save first, load
     * second). Missing or null callbacks are left unset.
     */
    public AussomType saveLoadHandler(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Position 0 becomes the save callback only when it exists and is not null. Any other
        // non-null value fails the cast with ClassCastException.
        com.aussom.types.AussomCallback onSave = args.size() > 0 && !args.get(0).isNull()
            ? (com.aussom.types.AussomCallback)args.get(0) : null;
        // Position 1 is the load callback under the same rule. For example, (null, cb) sets only
        // the load callback, and a single argument sets only save.
        com.aussom.types.AussomCallback onLoad = args.size() > 1 && !args.get(1).isNull()
            ? (com.aussom.types.AussomCallback)args.get(1) : null;

        // The handler is bound to this Environment, so its callbacks later run against the same
        // script environment.
        AussomSaveLoadHandler handler = new AussomSaveLoadHandler(env);
        if (onSave != null) handler.setOnSave(onSave);
        if (onLoad != null) handler.setOnLoad(onLoad);

        // Packs the handler as a bare AJO named after its runtime class. An aussomException from
        // instantiateObject propagates to the caller, as this method declares.
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(handler);
        ajo.setName(handler.getClass().getName());
        return ao;
    }

    public AussomType getFileSystemService(Environment env, ArrayList<AussomType> args) {
        // The file system service is always returned as a bare AJO.
        return wrapAsAjo(env, FXGL.getFileSystemService(), "com.almasb.fxgl.io.FileSystemService");
    }

    public AussomType getSystemBundle(Environment env, ArrayList<AussomType> args) {
        // The system bundle is returned as a bare AJO named as a Bundle.
        return wrapAsAjo(env, FXGL.getSystemBundle(), "com.almasb.fxgl.core.collection.Bundle");
    }

    // ========================================================================
    // Dev + dialogs + window + net + executor + service-by-class
    // ========================================================================

    public AussomType getDevService(Environment env, ArrayList<AussomType> args) {
        // The dev service is always returned as a bare AJO.
        return wrapAsAjo(env, FXGL.getDevService(), "com.almasb.fxgl.dev.DevService");
    }

    public AussomType getDialogFactoryService(Environment env, ArrayList<AussomType> args) {
        // Returns FXGL's own dialog factory service. By contrast, dialogFactoryService further
        // down builds an Aussom-implemented one.
        return wrapAsAjo(env, FXGL.getDialogFactoryService(), "com.almasb.fxgl.ui.DialogFactoryService");
    }

    public AussomType getWindowService(Environment env, ArrayList<AussomType> args) {
        // The window service is returned as a bare AJO.
        return wrapAsAjo(env, FXGL.getWindowService(), "com.almasb.fxgl.app.services.WindowService");
    }

    public AussomType getNetService(Environment env, ArrayList<AussomType> args) {
        // The network service is returned as a bare AJO.
        return wrapAsAjo(env, FXGL.getNetService(), "com.almasb.fxgl.net.NetService");
    }

    public AussomType getExecutor(Environment env, ArrayList<AussomType> args) {
        // Wraps FXGL's executor in the `Executor` class when that class is loaded.
        return wrapAsClass(env, FXGL.getExecutor(), "Executor", "com.almasb.fxgl.core.concurrent.Executor");
    }

    /**
     * fxgl.getService("fully.qualified.ServiceClass") — power-user escape
     * for services FXGL ships outside the named getters. Returns an AJO.
     */
    @SuppressWarnings("unchecked")
    public AussomType getService(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Expects a fully qualified class name, such as the name of a ControllerInputService
        // class.
        String className = ((AussomString)args.get(0)).str();
        try {
            // Because of type erasure, this cast checks nothing at runtime. Any class that loads
            // is passed on to FXGL.getService.
            Class<? extends EngineService> cl = (Class<? extends EngineService>)Class.forName(className);
            // The AJO takes the requested class name as its Java name, not the runtime class of
            // the returned service.
            return wrapAsAjo(env, FXGL.getService(cl), className);
        } catch (ClassNotFoundException e) {
            // A name that cannot be loaded becomes a script-level aussomException carrying that
            // name.
            throw new aussomException("fxgl.getService(): class not found: " + className);
        }
    }

    // ========================================================================
    // Time
    // ========================================================================

    public AussomType tpf(Environment env, ArrayList<AussomType> args) {
        // Returns FXGL's per-frame time value as a double.
        return new com.aussom.types.AussomDouble(FXGL.tpf());
    }

    public AussomType cpuNanoTime(Environment env, ArrayList<AussomType> args) {
        // Returns FXGL's CPU nano-time as an AussomInt.
        return new com.aussom.types.AussomInt(FXGL.cpuNanoTime());
    }

    // ========================================================================
    // World state escapes
    // ========================================================================

    public AussomType getWorldProperties(Environment env, ArrayList<AussomType> args) {
        // The returned map is the same PropertyMap that set, geti, getd, getb and gets work on, so
        // changes made through either path are seen by both.
        return wrapAsClass(env, FXGL.getWorldProperties(), "PropertyMap", "com.almasb.fxgl.core.collection.PropertyMap");
    }

    // ========================================================================
    // Timer specifics
    // ========================================================================

    public AussomType getEngineTimer(Environment env, ArrayList<AussomType> args) {
        // Uses the same `Timer` wrapper as getGameTimer, but around FXGL's engine timer.
        return wrapAsClass(env, FXGL.getEngineTimer(), "Timer", "com.almasb.fxgl.time.Timer");
    }

    public AussomType newLocalTimer(Environment env, ArrayList<AussomType> args) {
        // Each call creates a new LocalTimer from FXGL, returned as a bare AJO.
        return wrapAsAjo(env, FXGL.newLocalTimer(), "com.almasb.fxgl.time.LocalTimer");
    }

    public AussomType newOfflineTimer(Environment env, ArrayList<AussomType> args) {
        // The single string argument is the name passed to FXGL.newOfflineTimer. The result is
        // still labelled as a LocalTimer.
        String name = ((com.aussom.types.AussomString)args.get(0)).str();
        return wrapAsAjo(env, FXGL.newOfflineTimer(name), "com.almasb.fxgl.time.LocalTimer");
    }

    // ========================================================================
    // Asset single-resource helpers
    // ========================================================================

    public AussomType image(Environment env, ArrayList<AussomType> args) {
        // The argument is an asset name resolved by FXGL. The loaded Image comes back as a bare
        // AJO.
        String name = ((com.aussom.types.AussomString)args.get(0)).str();
        return wrapAsAjo(env, FXGL.image(name), "javafx.scene.image.Image");
    }

    public AussomType texture(Environment env, ArrayList<AussomType> args) {
        // Like image, but the result is an FXGL Texture wrapped in the `Texture` class.
        String name = ((com.aussom.types.AussomString)args.get(0)).str();
        return wrapAsClass(env, FXGL.texture(name), "Texture", "com.almasb.fxgl.texture.Texture");
    }

    public AussomType text(Environment env, ArrayList<AussomType> args) {
        String name = ((com.aussom.types.AussomString)args.get(0)).str();
        // FXGL returns the text asset as a list of lines.
        java.util.List<String> result = FXGL.text(name);
        com.aussom.types.AussomList ret = new com.aussom.types.AussomList();
        // Copies each line into a new AussomString, in order. An empty list gives an empty
        // AussomList.
        for (String s : result) ret.add(new com.aussom.types.AussomString(s));
        return ret;
    }

    // ========================================================================
    // App-level helpers
    // ========================================================================

    public AussomType loopBGM(Environment env, ArrayList<AussomType> args) {
        // Looping background music by asset name. loopBGMUrl takes a URL string instead.
        String name = ((com.aussom.types.AussomString)args.get(0)).str();
        FXGL.loopBGM(name);
        return env.getClassInstance();
    }

    public AussomType debug(Environment env, ArrayList<AussomType> args) {
        // Passes the message straight to FXGL.debug and returns the class instance.
        String message = ((com.aussom.types.AussomString)args.get(0)).str();
        FXGL.debug(message);
        return env.getClassInstance();
    }

    // ========================================================================
    // Random overloads split by type
    // ========================================================================

    public AussomType randomDouble(Environment env, ArrayList<AussomType> args) {
        // Takes no arguments and returns FXGL's random double.
        return new com.aussom.types.AussomDouble(FXGL.random());
    }

    public AussomType randomInt(Environment env, ArrayList<AussomType> args) {
        // Both bounds must be AussomInts and are narrowed to int. They go straight to
        // FXGL.random(int, int), with no check that min ≤ max.
        int min = (int)((com.aussom.types.AussomInt)args.get(0)).getValue();
        int max = (int)((com.aussom.types.AussomInt)args.get(1)).getValue();
        return new com.aussom.types.AussomInt(FXGL.random(min, max));
    }

    public AussomType randomDoubleRange(Environment env, ArrayList<AussomType> args) {
        // Both bounds must be AussomDoubles. A call such as (1, 2.0) fails the cast on the first
        // argument, while (1.0, 2.0) works.
        double min = ((com.aussom.types.AussomDouble)args.get(0)).getValue();
        double max = ((com.aussom.types.AussomDouble)args.get(1)).getValue();
        return new com.aussom.types.AussomDouble(FXGL.random(min, max));
    }

    // ========================================================================
    // Object cache
    // ========================================================================

    public AussomType geto(Environment env, ArrayList<AussomType> args) {
        String key = ((com.aussom.types.AussomString)args.get(0)).str();
        // The AJO is always labelled java.lang.Object, whatever the cached value's real class.
        return wrapAsAjo(env, FXGL.geto(key), "java.lang.Object");
    }

    // ========================================================================
    // Inc (auto-increment)
    // ========================================================================

    public AussomType inc(Environment env, ArrayList<AussomType> args) {
        // Key name first, then the amount to add.
        String key = ((com.aussom.types.AussomString)args.get(0)).str();
        com.aussom.types.AussomType v = args.get(1);
        // The amount's Aussom type picks the FXGL overload. inc("score", 5) uses the int version
        // and inc("speed", 0.5) the double version.
        if (v instanceof com.aussom.types.AussomInt) {
            FXGL.inc(key, (int)((com.aussom.types.AussomInt)v).getValue());
        } else if (v instanceof com.aussom.types.AussomDouble) {
            FXGL.inc(key, ((com.aussom.types.AussomDouble)v).getValue());
        }
        // An amount that is neither int nor double leaves the property untouched, but the call
        // still returns the class instance.
        return env.getClassInstance();
    }

    // ========================================================================
    // Properties (FXGL world properties as JavaFX observables)
    // ========================================================================

    public AussomType getip(Environment env, ArrayList<AussomType> args) {
        // Returns the live JavaFX IntegerProperty for the key as a bare AJO, so scripts can bind
        // to or observe it.
        return wrapAsAjo(env, FXGL.getip(((com.aussom.types.AussomString)args.get(0)).str()),
            "javafx.beans.property.IntegerProperty");
    }

    public AussomType getdp(Environment env, ArrayList<AussomType> args) {
        // Returns the DoubleProperty for the key as a bare AJO.
        return wrapAsAjo(env, FXGL.getdp(((com.aussom.types.AussomString)args.get(0)).str()),
            "javafx.beans.property.DoubleProperty");
    }

    public AussomType getbp(Environment env, ArrayList<AussomType> args) {
        // Returns the BooleanProperty for the key as a bare AJO.
        return wrapAsAjo(env, FXGL.getbp(((com.aussom.types.AussomString)args.get(0)).str()),
            "javafx.beans.property.BooleanProperty");
    }

    public AussomType getsp(Environment env, ArrayList<AussomType> args) {
        // Returns the StringProperty for the key as a bare AJO.
        return wrapAsAjo(env, FXGL.getsp(((com.aussom.types.AussomString)args.get(0)).str()),
            "javafx.beans.property.StringProperty");
    }

    public AussomType getop(Environment env, ArrayList<AussomType> args) {
        // Returns the ObjectProperty for the key as a bare AJO. The stored value stays a Java
        // object.
        return wrapAsAjo(env, FXGL.getop(((com.aussom.types.AussomString)args.get(0)).str()),
            "javafx.beans.property.ObjectProperty");
    }

    // ========================================================================
    // Maps & levels
    // ========================================================================

    public AussomType setLevelFromMap(Environment env, ArrayList<AussomType> args) {
        String name = ((com.aussom.types.AussomString)args.get(0)).str();
        // Loads the map asset named by the single string and makes it the current level through
        // FXGL.
        FXGL.setLevelFromMap(name);
        return env.getClassInstance();
    }

    // ========================================================================
    // Auto-firing trigger helpers
    // ========================================================================

    public AussomType onIntChange(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(1);
        // FXGL calls this lambda on each change of the int property. The callback gets a
        // one-element list holding the new value.
        FXGL.onIntChange(key, value -> {
            com.aussom.types.AussomList a = new com.aussom.types.AussomList();
            a.add(new com.aussom.types.AussomInt(value.intValue()));
            // Runs with the Environment captured when the listener was registered, not one from
            // the point of change.
            cb.call(env, a);
        });
        return env.getClassInstance();
    }

    public AussomType onIntChangeTo(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        // Fires only when the property reaches this target. The target is narrowed to int like the
        // other int arguments.
        int target = (int)((com.aussom.types.AussomInt)args.get(1)).getValue();
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(2);
        // The callback gets an empty argument list, because the target value is already known to
        // the script.
        FXGL.onIntChangeTo(key, target, () -> cb.call(env, new com.aussom.types.AussomList()));
        return env.getClassInstance();
    }

    public AussomType onDoubleChange(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(1);
        // Like onIntChange, but the new value is passed as an AussomDouble.
        FXGL.onDoubleChange(key, value -> {
            com.aussom.types.AussomList a = new com.aussom.types.AussomList();
            a.add(new com.aussom.types.AussomDouble(value.doubleValue()));
            cb.call(env, a);
        });
        return env.getClassInstance();
    }

    public AussomType onBooleanChange(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(1);
        // Passes the new boolean as an AussomBool in a one-element list.
        FXGL.onBooleanChange(key, value -> {
            com.aussom.types.AussomList a = new com.aussom.types.AussomList();
            a.add(new com.aussom.types.AussomBool(value.booleanValue()));
            cb.call(env, a);
        });
        return env.getClassInstance();
    }

    public AussomType onBooleanChangeTo(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        // Registers a no-argument callback that fires when the boolean property changes to the
        // given target.
        boolean target = ((com.aussom.types.AussomBool)args.get(1)).getValue();
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(2);
        FXGL.onBooleanChangeTo(key, target, () -> cb.call(env, new com.aussom.types.AussomList()));
        return env.getClassInstance();
    }

    public AussomType onStringChange(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(1);
        // Passes the new string as an AussomString.
        FXGL.onStringChange(key, value -> {
            com.aussom.types.AussomList a = new com.aussom.types.AussomList();
            a.add(new com.aussom.types.AussomString(value));
            cb.call(env, a);
        });
        return env.getClassInstance();
    }

    public AussomType onStringChangeTo(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        // The target is compared by FXGL. The callback receives no arguments.
        String target = ((AussomString)args.get(1)).str();
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(2);
        FXGL.onStringChangeTo(key, target, () -> cb.call(env, new com.aussom.types.AussomList()));
        return env.getClassInstance();
    }

    public AussomType onKeyDown(Environment env, ArrayList<AussomType> args) {
        // Argument shape is (key, callback) or (key, actionName, callback). The key name doubles
        // as the action name when only two arguments are given.
        String keyName = ((AussomString)args.get(0)).str();
        // Position 1 counts as the action name only when there are more than two arguments.
        // ("SPACE", cb) gives action "SPACE", and ("SPACE", "jump", cb) gives "jump".
        String actionName = args.size() > 2 ? ((AussomString)args.get(1)).str() : keyName;
        // The callback is always the last argument, whichever shape is used.
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(args.size() - 1);
        // Needs the exact KeyCode constant name, such as "SPACE". An unknown name throws
        // IllegalArgumentException before anything is registered.
        javafx.scene.input.KeyCode key = javafx.scene.input.KeyCode.valueOf(keyName);
        FXGL.onKeyDown(key, actionName, () -> cb.call(env, new com.aussom.types.AussomList()));
        return env.getClassInstance();
    }

    public AussomType onKey(Environment env, ArrayList<AussomType> args) {
        // Same argument shape as onKeyDown.
        String keyName = ((AussomString)args.get(0)).str();
        String actionName = args.size() > 2 ? ((AussomString)args.get(1)).str() : keyName;
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(args.size() - 1);
        javafx.scene.input.KeyCode key = javafx.scene.input.KeyCode.valueOf(keyName);
        // Registers on FXGL's onKey (held-key) variant with the same callback adapter as
        // onKeyDown.
        FXGL.onKey(key, actionName, () -> cb.call(env, new com.aussom.types.AussomList()));
        return env.getClassInstance();
    }

    public AussomType onKeyUp(Environment env, ArrayList<AussomType> args) {
        String keyName = ((AussomString)args.get(0)).str();
        String actionName = args.size() > 2 ? ((AussomString)args.get(1)).str() : keyName;
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(args.size() - 1);
        javafx.scene.input.KeyCode key = javafx.scene.input.KeyCode.valueOf(keyName);
        // Same as onKeyDown, but registers a key-release action.
        FXGL.onKeyUp(key, actionName, () -> cb.call(env, new com.aussom.types.AussomList()));
        return env.getClassInstance();
    }

    public AussomType onBtnDown(Environment env, ArrayList<AussomType> args) {
        String btnName = ((AussomString)args.get(0)).str();
        String actionName = args.size() > 2 ? ((AussomString)args.get(1)).str() : btnName;
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(args.size() - 1);
        // Button names are MouseButton constant names such as "PRIMARY". Other names throw
        // IllegalArgumentException.
        javafx.scene.input.MouseButton btn = javafx.scene.input.MouseButton.valueOf(btnName);
        FXGL.onBtnDown(btn, actionName, () -> cb.call(env, new com.aussom.types.AussomList()));
        return env.getClassInstance();
    }

    public AussomType onBtn(Environment env, ArrayList<AussomType> args) {
        String btnName = ((AussomString)args.get(0)).str();
        String actionName = args.size() > 2 ? ((AussomString)args.get(1)).str() : btnName;
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(args.size() - 1);
        javafx.scene.input.MouseButton btn = javafx.scene.input.MouseButton.valueOf(btnName);
        // Same argument parsing as onBtnDown, registered on FXGL's held-button variant.
        FXGL.onBtn(btn, actionName, () -> cb.call(env, new com.aussom.types.AussomList()));
        return env.getClassInstance();
    }

    public AussomType onBtnUp(Environment env, ArrayList<AussomType> args) {
        String btnName = ((AussomString)args.get(0)).str();
        String actionName = args.size() > 2 ? ((AussomString)args.get(1)).str() : btnName;
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(args.size() - 1);
        javafx.scene.input.MouseButton btn = javafx.scene.input.MouseButton.valueOf(btnName);
        // Same argument parsing, registered for button release.
        FXGL.onBtnUp(btn, actionName, () -> cb.call(env, new com.aussom.types.AussomList()));
        return env.getClassInstance();
    }

    // Collision shortcuts: entity types are passed as AJO Enum values.
    public AussomType onCollisionBegin(Environment env, ArrayList<AussomType> args) {
        // Both entity types must be AJOs holding Enum constants. unwrapEnum rejects anything else
        // before registration.
        Enum<?> typeA = unwrapEnum(args.get(0));
        Enum<?> typeB = unwrapEnum(args.get(1));
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(2);
        // For each collision, both entities are wrapped as fresh AJOs and passed in (a, b) order,
        // matching (typeA, typeB).
        FXGL.onCollisionBegin(typeA, typeB, (a, b) -> {
            com.aussom.types.AussomList callArgs = new com.aussom.types.AussomList();
            callArgs.add(wrapEntityAJO(env, a));
            callArgs.add(wrapEntityAJO(env, b));
            cb.call(env, callArgs);
        });
        return env.getClassInstance();
    }

    public AussomType onCollisionGeneric(Environment env, ArrayList<AussomType> args) {
        Enum<?> typeA = unwrapEnum(args.get(0));
        Enum<?> typeB = unwrapEnum(args.get(1));
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(2);
        // Registers on FXGL's general onCollision, with the same two-entity callback shape as
        // onCollisionBegin.
        FXGL.onCollision(typeA, typeB, (a, b) -> {
            com.aussom.types.AussomList callArgs = new com.aussom.types.AussomList();
            callArgs.add(wrapEntityAJO(env, a));
            callArgs.add(wrapEntityAJO(env, b));
            cb.call(env, callArgs);
        });
        return env.getClassInstance();
    }

    public AussomType onCollisionEnd(Environment env, ArrayList<AussomType> args) {
        Enum<?> typeA = unwrapEnum(args.get(0));
        Enum<?> typeB = unwrapEnum(args.get(1));
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(2);
        // Collision-end registration, with the same argument and callback shape as
        // onCollisionBegin.
        FXGL.onCollisionEnd(typeA, typeB, (a, b) -> {
            com.aussom.types.AussomList callArgs = new com.aussom.types.AussomList();
            callArgs.add(wrapEntityAJO(env, a));
            callArgs.add(wrapEntityAJO(env, b));
            cb.call(env, callArgs);
        });
        return env.getClassInstance();
    }

    private Enum<?> unwrapEnum(com.aussom.types.AussomType at) {
        // Only an AussomObject whose extern is an AJO is accepted. A wrapper class holding the AJO
        // in `obj` is not looked through here.
        if (at instanceof com.aussom.types.AussomObject ao
                && ao.getExternObject() instanceof com.jalsalix.aussom.stdlib.AussomJavaObject) {
            Object backing = ((com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject()).getObj();
            if (backing instanceof Enum<?>) return (Enum<?>)backing;
        }
        // Non-Enum input fails with an unchecked RuntimeException, not an aussomException.
        throw new RuntimeException("fxgl collision shortcut: expected an Enum AJO (entity type)");
    }

    /**
     * Used inside FXGL lambdas, which cannot throw the checked aussomException, so any failure is
     * rethrown unchecked.
     */
    private com.aussom.types.AussomObject wrapEntityAJO(Environment env, Object entity) {
        try {
            com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
            com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
            ajo.setObj(entity);
            // The AJO is named after the entity's runtime class, so subclasses keep their own
            // name.
            ajo.setName(entity.getClass().getName());
            return ao;
        } catch (com.aussom.ast.aussomException e) {
            throw new RuntimeException(e);
        }
    }

    // ========================================================================
    // VariableText + general text helpers
    // ========================================================================

    public AussomType addVarText(Environment env, ArrayList<AussomType> args) {
        // Argument order is property name, x, y. Both coordinates must be AussomDoubles.
        String name = ((AussomString)args.get(0)).str();
        double x = ((com.aussom.types.AussomDouble)args.get(1)).getValue();
        double y = ((com.aussom.types.AussomDouble)args.get(2)).getValue();
        // FXGL returns the created Text node, which is handed back as a bare AJO so scripts can
        // restyle or remove it.
        return wrapAsAjo(env, FXGL.addVarText(name, x, y), "javafx.scene.text.Text");
    }

    public AussomType addText(Environment env, ArrayList<AussomType> args) {
        String message = ((AussomString)args.get(0)).str();
        double x = ((com.aussom.types.AussomDouble)args.get(1)).getValue();
        double y = ((com.aussom.types.AussomDouble)args.get(2)).getValue();
        // Same shape as addVarText, but with literal message text instead of a property name.
        return wrapAsAjo(env, FXGL.addText(message, x, y), "javafx.scene.text.Text");
    }

    public AussomType onObjectChange(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(1);
        // The new value can be any Java object, so it is wrapped rather than converted.
        FXGL.onObjectChange(key, value -> {
            com.aussom.types.AussomList a = new com.aussom.types.AussomList();
            // A null value is labelled java.lang.Object because it has no class. Otherwise the
            // runtime class name is used.
            a.add(wrapAsAjo(env, value, value == null ? "java.lang.Object" : value.getClass().getName()));
            cb.call(env, a);
        });
        return env.getClassInstance();
    }

    // ========================================================================
    // URL-based media helpers
    // ========================================================================

    public AussomType loopBGMUrl(Environment env, ArrayList<AussomType> args) throws aussomException {
        String urlStr = ((AussomString)args.get(0)).str();
        try {
            // The string must parse as a java.net.URL. Relative paths or plain asset names fail
            // here.
            java.net.URL url = new java.net.URL(urlStr);
            FXGL.loopBGM(url);
        } catch (java.net.MalformedURLException e) {
            // Converts the parse failure into a script error that includes the offending text.
            throw new aussomException("fxgl.loopBGMUrl(): malformed URL: " + urlStr);
        }
        return env.getClassInstance();
    }

    public AussomType playUrl(Environment env, ArrayList<AussomType> args) throws aussomException {
        String urlStr = ((AussomString)args.get(0)).str();
        try {
            // Same URL parsing as loopBGMUrl, but plays once through FXGL.play(URL).
            java.net.URL url = new java.net.URL(urlStr);
            FXGL.play(url);
        } catch (java.net.MalformedURLException e) {
            throw new aussomException("fxgl.playUrl(): malformed URL: " + urlStr);
        }
        return env.getClassInstance();
    }

    // ========================================================================
    // Screen bounds helper (builds the entity and adds it to the GameWorld)
    // ========================================================================

    public AussomType buildScreenBoundsAndAttach(Environment env, ArrayList<AussomType> args) {
        double thickness = ((com.aussom.types.AussomDouble)args.get(0)).getValue();
        // The single argument is the wall thickness as an AussomDouble.
        com.almasb.fxgl.entity.Entity bounds = FXGL.entityBuilder().buildScreenBounds(thickness);
        // The bounds entity is added to the world before returning, so the returned Entity is
        // already live. Calling this twice adds two sets of bounds.
        FXGL.getGameWorld().addEntity(bounds);
        return wrapAsClass(env, bounds, "Entity", "com.almasb.fxgl.entity.Entity");
    }

    // ========================================================================
    // EntityFactory routing
    // ========================================================================

    public AussomType entityFactory(Environment env, ArrayList<AussomType> args) {
        // Each call makes a new factory bound to this Environment. Spawners are later attached
        // through installEntitySpawner.
        AussomEntityFactory factory = new AussomEntityFactory(env);
        return wrapAsClass(env, factory, "EntityFactory", "com.jalsalix.aussom.stdlib.fxgl.AussomEntityFactory");
    }

    /**
     * Accepts either the `GameWorld` wrapper or its bare AJO. Any other shape fails a cast.
     */
    private static com.almasb.fxgl.entity.GameWorld unwrapGameWorld(com.aussom.types.AussomType at) {
        com.aussom.types.AussomObject wrap = (com.aussom.types.AussomObject)at;
        // A wrapper object holds the AJO in its `obj` member; a bare AJO is taken as it is.
        com.aussom.types.AussomType om = wrap.getMembers().get("obj");
        // With no `obj` member, the object itself is treated as the AJO holder.
        if (om == null) om = wrap;
        return (com.almasb.fxgl.entity.GameWorld)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)om).getExternObject()).getObj();
    }

    /**
     * Same two-form unwrapping as unwrapGameWorld, but for the factory built by entityFactory.
     */
    private static AussomEntityFactory unwrapEntityFactoryRaw(com.aussom.types.AussomType at) {
        com.aussom.types.AussomObject wrap = (com.aussom.types.AussomObject)at;
        com.aussom.types.AussomType om = wrap.getMembers().get("obj");
        if (om == null) om = wrap;
        return (AussomEntityFactory)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)om).getExternObject()).getObj();
    }

    /**
     * Argument order is (world, factory, spawner name, callback). Registration itself is delegated
     * to AussomEntityFactoryHelper.
     */
    public AussomType installEntitySpawner(Environment env, ArrayList<AussomType> args) {
        com.almasb.fxgl.entity.GameWorld world = unwrapGameWorld(args.get(0));
        AussomEntityFactory factory = unwrapEntityFactoryRaw(args.get(1));
        String name = ((AussomString)args.get(2)).str();
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(3);
        AussomEntityFactoryHelper.addSpawner(world, factory, name, cb);
        return env.getClassInstance();
    }

    /**
     * Takes the same first three arguments as installEntitySpawner, with no callback.
     */
    public AussomType removeEntitySpawner(Environment env, ArrayList<AussomType> args) {
        com.almasb.fxgl.entity.GameWorld world = unwrapGameWorld(args.get(0));
        AussomEntityFactory factory = unwrapEntityFactoryRaw(args.get(1));
        String name = ((AussomString)args.get(2)).str();
        AussomEntityFactoryHelper.removeSpawner(world, factory, name);
        return env.getClassInstance();
    }

    /**
     * Only the world and the spawner name are needed here. No factory argument is read.
     */
    public AussomType hasEntitySpawner(Environment env, ArrayList<AussomType> args) {
        com.almasb.fxgl.entity.GameWorld world = unwrapGameWorld(args.get(0));
        String name = ((AussomString)args.get(1)).str();
        return new com.aussom.types.AussomBool(AussomEntityFactoryHelper.hasSpawner(world, name));
    }

    // ========================================================================
    // Misc DSL
    // ========================================================================

    public AussomType entityBuilder(Environment env, ArrayList<AussomType> args) {
        // Each call starts a new FXGL EntityBuilder in the `EntityBuilder` wrapper.
        return wrapAsClass(env, FXGL.entityBuilder(), "EntityBuilder", "com.almasb.fxgl.dsl.EntityBuilder");
    }

    public AussomType entityBuilderFromData(Environment env, ArrayList<AussomType> args) {
        // Seeds the builder from SpawnData, given either as a wrapper or as a bare AJO.
        com.almasb.fxgl.entity.SpawnData data = unwrapSpawnData(args.get(0));
        return wrapAsClass(env, FXGL.entityBuilder(data), "EntityBuilder", "com.almasb.fxgl.dsl.EntityBuilder");
    }

    public AussomType eventBuilder(Environment env, ArrayList<AussomType> args) {
        // Each call starts a new FXGL EventBuilder in its wrapper class.
        return wrapAsClass(env, FXGL.eventBuilder(), "EventBuilder", "com.almasb.fxgl.dsl.EventBuilder");
    }

    // ========================================================================
    // KeyInputBuilder + supporting unwrappers
    // ========================================================================

    private static javafx.scene.input.KeyCode unwrapKeyCode(com.aussom.types.AussomType at) {
        // Expects the bare AJO holding a KeyCode. Unlike onKeyDown, the builder methods take
        // KeyCode objects, not key names.
        return (javafx.scene.input.KeyCode)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)at).getExternObject()).getObj();
    }

    private static com.almasb.fxgl.input.InputModifier unwrapInputModifier(com.aussom.types.AussomType at) {
        // Bare AJO only. The held object must be an InputModifier.
        return (com.almasb.fxgl.input.InputModifier)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)at).getExternObject()).getObj();
    }

    private static com.almasb.fxgl.input.virtual.VirtualButton unwrapVirtualButton(com.aussom.types.AussomType at) {
        // Bare AJO only. The held object must be a VirtualButton.
        return (com.almasb.fxgl.input.virtual.VirtualButton)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)at).getExternObject()).getObj();
    }

    public AussomType onKeyBuilder(Environment env, ArrayList<AussomType> args) {
        javafx.scene.input.KeyCode key = unwrapKeyCode(args.get(0));
        // With no modifier argument, InputModifier.NONE is used.
        com.almasb.fxgl.dsl.KeyInputBuilder kib = FXGL.onKeyBuilder(key, com.almasb.fxgl.input.InputModifier.NONE);
        return wrapAsClass(env, kib, "KeyInputBuilder", "com.almasb.fxgl.dsl.KeyInputBuilder");
    }

    public AussomType onKeyBuilderMod(Environment env, ArrayList<AussomType> args) {
        // Arguments are (KeyCode AJO, InputModifier AJO).
        javafx.scene.input.KeyCode key = unwrapKeyCode(args.get(0));
        com.almasb.fxgl.input.InputModifier mod = unwrapInputModifier(args.get(1));
        com.almasb.fxgl.dsl.KeyInputBuilder kib = FXGL.onKeyBuilder(key, mod);
        return wrapAsClass(env, kib, "KeyInputBuilder", "com.almasb.fxgl.dsl.KeyInputBuilder");
    }

    public AussomType onKeyBuilderNamed(Environment env, ArrayList<AussomType> args) {
        javafx.scene.input.KeyCode key = unwrapKeyCode(args.get(0));
        // Arguments are (KeyCode AJO, action name string).
        String name = ((AussomString)args.get(1)).str();
        com.almasb.fxgl.dsl.KeyInputBuilder kib = FXGL.onKeyBuilder(key, name);
        return wrapAsClass(env, kib, "KeyInputBuilder", "com.almasb.fxgl.dsl.KeyInputBuilder");
    }

    public AussomType onKeyBuilderVirtual(Environment env, ArrayList<AussomType> args) {
        javafx.scene.input.KeyCode key = unwrapKeyCode(args.get(0));
        // Arguments are (KeyCode AJO, VirtualButton AJO).
        com.almasb.fxgl.input.virtual.VirtualButton vbtn = unwrapVirtualButton(args.get(1));
        com.almasb.fxgl.dsl.KeyInputBuilder kib = FXGL.onKeyBuilder(key, vbtn);
        return wrapAsClass(env, kib, "KeyInputBuilder", "com.almasb.fxgl.dsl.KeyInputBuilder");
    }

    public AussomType onKeyBuilderModVirtual(Environment env, ArrayList<AussomType> args) {
        javafx.scene.input.KeyCode key = unwrapKeyCode(args.get(0));
        // Arguments are (KeyCode, modifier, VirtualButton), all as bare AJOs.
        com.almasb.fxgl.input.InputModifier mod = unwrapInputModifier(args.get(1));
        com.almasb.fxgl.input.virtual.VirtualButton vbtn = unwrapVirtualButton(args.get(2));
        com.almasb.fxgl.dsl.KeyInputBuilder kib = FXGL.onKeyBuilder(key, mod, vbtn);
        return wrapAsClass(env, kib, "KeyInputBuilder", "com.almasb.fxgl.dsl.KeyInputBuilder");
    }

    public AussomType onKeyBuilderInput(Environment env, ArrayList<AussomType> args) {
        // The Input to bind on is the first arg (an Input wrapper or the bare AJO).
        Input input = (Input)unwrapAny(args.get(0));
        javafx.scene.input.KeyCode key = unwrapKeyCode(args.get(1));
        com.almasb.fxgl.input.InputModifier mod = unwrapInputModifier(args.get(2));
        com.almasb.fxgl.dsl.KeyInputBuilder kib = FXGL.onKeyBuilder(input, key, mod);
        return wrapAsClass(env, kib, "KeyInputBuilder", "com.almasb.fxgl.dsl.KeyInputBuilder");
    }

    // ========================================================================
    // Spawn variants (FadeIn / WithScale / despawn variants / one-time
    // collision / collectible / UI nodes / Text centering)
    // ========================================================================

    private static javafx.util.Duration unwrapDurationSeconds(com.aussom.types.AussomType at) {
        // Script durations are seconds as AussomDouble. For example, 1.5 becomes
        // Duration.seconds(1.5), which is 1500 ms.
        return javafx.util.Duration.seconds(((com.aussom.types.AussomDouble)at).getValue());
    }

    /**
     * Accepts a SpawnData wrapper with an `obj` member or a bare AJO.
     */
    private static com.almasb.fxgl.entity.SpawnData unwrapSpawnData(com.aussom.types.AussomType at) {
        com.aussom.types.AussomObject wrap = (com.aussom.types.AussomObject)at;
        com.aussom.types.AussomType om = wrap.getMembers().get("obj");
        if (om == null) om = wrap;
        return (com.almasb.fxgl.entity.SpawnData)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)om).getExternObject()).getObj();
    }

    /**
     * Accepts an `Entity` wrapper or a bare AJO, using the same `obj` lookup.
     */
    private static com.almasb.fxgl.entity.Entity unwrapEntityFromWrapper(com.aussom.types.AussomType at) {
        com.aussom.types.AussomObject wrap = (com.aussom.types.AussomObject)at;
        com.aussom.types.AussomType om = wrap.getMembers().get("obj");
        if (om == null) om = wrap;
        return (com.almasb.fxgl.entity.Entity)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)om).getExternObject()).getObj();
    }

    private static javafx.animation.Interpolator unwrapInterpolatorAjo(com.aussom.types.AussomType at) {
        // Interpolators must be passed as bare AJOs. Wrapper objects are not unwrapped.
        return (javafx.animation.Interpolator)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)at).getExternObject()).getObj();
    }

    public AussomType spawnFadeIn(Environment env, ArrayList<AussomType> args) {
        // Arguments are (spawner name, SpawnData, seconds). The spawned entity comes back in the
        // `Entity` wrapper.
        String name = ((AussomString)args.get(0)).str();
        com.almasb.fxgl.entity.SpawnData data = unwrapSpawnData(args.get(1));
        javafx.util.Duration d = unwrapDurationSeconds(args.get(2));
        com.almasb.fxgl.entity.Entity e = FXGL.spawnFadeIn(name, data, d);
        return wrapAsClass(env, e, "Entity", "com.almasb.fxgl.entity.Entity");
    }

    public AussomType spawnWithScale(Environment env, ArrayList<AussomType> args) {
        // Like spawnFadeIn, with a fourth argument: an Interpolator AJO for the scale animation.
        String name = ((AussomString)args.get(0)).str();
        com.almasb.fxgl.entity.SpawnData data = unwrapSpawnData(args.get(1));
        javafx.util.Duration d = unwrapDurationSeconds(args.get(2));
        javafx.animation.Interpolator interp = unwrapInterpolatorAjo(args.get(3));
        com.almasb.fxgl.entity.Entity e = FXGL.spawnWithScale(name, data, d, interp);
        return wrapAsClass(env, e, "Entity", "com.almasb.fxgl.entity.Entity");
    }

    public AussomType despawnWithScale(Environment env, ArrayList<AussomType> args) {
        // Arguments are (entity, seconds, Interpolator AJO).
        com.almasb.fxgl.entity.Entity e = unwrapEntityFromWrapper(args.get(0));
        javafx.util.Duration d = unwrapDurationSeconds(args.get(1));
        javafx.animation.Interpolator interp = unwrapInterpolatorAjo(args.get(2));
        FXGL.despawnWithScale(e, d, interp);
        return env.getClassInstance();
    }

    public AussomType despawnWithDelay(Environment env, ArrayList<AussomType> args) {
        // Arguments are (entity, seconds). FXGL removes the entity after the delay.
        com.almasb.fxgl.entity.Entity e = unwrapEntityFromWrapper(args.get(0));
        javafx.util.Duration d = unwrapDurationSeconds(args.get(1));
        FXGL.despawnWithDelay(e, d);
        return env.getClassInstance();
    }

    // One-time collision shortcut — uses Enum AJO entity types.
    public AussomType onCollisionOneTimeOnly(Environment env, ArrayList<AussomType> args) {
        // Same Enum-AJO rules and two-entity callback as onCollisionBegin, registered through
        // FXGL's one-time variant.
        Enum<?> typeA = unwrapEnum(args.get(0));
        Enum<?> typeB = unwrapEnum(args.get(1));
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(2);
        FXGL.onCollisionOneTimeOnly(typeA, typeB, (a, b) -> {
            com.aussom.types.AussomList callArgs = new com.aussom.types.AussomList();
            callArgs.add(wrapEntityAJO(env, a));
            callArgs.add(wrapEntityAJO(env, b));
            cb.call(env, callArgs);
        });
        return env.getClassInstance();
    }

    public AussomType onCollisionCollectible(Environment env, ArrayList<AussomType> args) {
        // The first type is the collector and the second the collectible.
        Enum<?> typeCollector = unwrapEnum(args.get(0));
        Enum<?> typeCollectible = unwrapEnum(args.get(1));
        com.aussom.types.AussomCallback cb = (com.aussom.types.AussomCallback)args.get(2);
        // Unlike the other collision shortcuts, the callback gets one argument: the collectible
        // entity.
        FXGL.onCollisionCollectible(typeCollector, typeCollectible, collectible -> {
            com.aussom.types.AussomList a = new com.aussom.types.AussomList();
            a.add(wrapEntityAJO(env, collectible));
            cb.call(env, a);
        });
        return env.getClassInstance();
    }

    public AussomType addUINode(Environment env, ArrayList<AussomType> args) {
        // The node must be a bare AJO holding a JavaFX Node.
        javafx.scene.Node node = (javafx.scene.Node)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)args.get(0)).getExternObject()).getObj();
        FXGL.addUINode(node);
        return env.getClassInstance();
    }

    public AussomType addUINodeAt(Environment env, ArrayList<AussomType> args) {
        javafx.scene.Node node = (javafx.scene.Node)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)args.get(0)).getExternObject()).getObj();
        // Arguments are (node, x, y). The coordinates are AussomDoubles.
        double x = ((com.aussom.types.AussomDouble)args.get(1)).getValue();
        double y = ((com.aussom.types.AussomDouble)args.get(2)).getValue();
        FXGL.addUINode(node, x, y);
        return env.getClassInstance();
    }

    public AussomType removeUINode(Environment env, ArrayList<AussomType> args) {
        javafx.scene.Node node = (javafx.scene.Node)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)args.get(0)).getExternObject()).getObj();
        // Takes the same bare-AJO node as addUINode.
        FXGL.removeUINode(node);
        return env.getClassInstance();
    }

    /**
     * Bare AJO only. Text nodes returned by addText and addVarText already have that form.
     */
    private static javafx.scene.text.Text unwrapText(com.aussom.types.AussomType at) {
        return (javafx.scene.text.Text)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)at).getExternObject()).getObj();
    }

    public AussomType centerTextX(Environment env, ArrayList<AussomType> args) {
        // Arguments are (text, minX, maxX), with doubles for the range.
        javafx.scene.text.Text t = unwrapText(args.get(0));
        double minX = ((com.aussom.types.AussomDouble)args.get(1)).getValue();
        double maxX = ((com.aussom.types.AussomDouble)args.get(2)).getValue();
        FXGL.centerTextX(t, minX, maxX);
        return env.getClassInstance();
    }

    public AussomType centerTextY(Environment env, ArrayList<AussomType> args) {
        // Arguments are (text, minY, maxY), as in centerTextX.
        javafx.scene.text.Text t = unwrapText(args.get(0));
        double minY = ((com.aussom.types.AussomDouble)args.get(1)).getValue();
        double maxY = ((com.aussom.types.AussomDouble)args.get(2)).getValue();
        FXGL.centerTextY(t, minY, maxY);
        return env.getClassInstance();
    }

    public AussomType centerText(Environment env, ArrayList<AussomType> args) {
        javafx.scene.text.Text t = unwrapText(args.get(0));
        // Takes the text node only. FXGL picks the centre.
        FXGL.centerText(t);
        return env.getClassInstance();
    }

    public AussomType centerTextAt(Environment env, ArrayList<AussomType> args) {
        javafx.scene.text.Text t = unwrapText(args.get(0));
        // Centres the text on the given x, y doubles.
        double x = ((com.aussom.types.AussomDouble)args.get(1)).getValue();
        double y = ((com.aussom.types.AussomDouble)args.get(2)).getValue();
        FXGL.centerText(t, x, y);
        return env.getClassInstance();
    }

    public AussomType centerTextBind(Environment env, ArrayList<AussomType> args) {
        javafx.scene.text.Text t = unwrapText(args.get(0));
        // Binding variant: FXGL keeps the text centred rather than positioning it once.
        FXGL.centerTextBind(t);
        return env.getClassInstance();
    }

    public AussomType centerTextBindAt(Environment env, ArrayList<AussomType> args) {
        javafx.scene.text.Text t = unwrapText(args.get(0));
        // Binding variant of centerTextAt, with explicit x and y.
        double x = ((com.aussom.types.AussomDouble)args.get(1)).getValue();
        double y = ((com.aussom.types.AussomDouble)args.get(2)).getValue();
        FXGL.centerTextBind(t, x, y);
        return env.getClassInstance();
    }

    // ========================================================================
    // World state (PropertyMap routing via FXGL)
    // ========================================================================

    /**
     * Sets a key/value pair in the engine PropertyMap. The value is stored as
     * native Java types — Aussom types are unwrapped: AussomInt → Integer,
     * AussomDouble → Double, AussomBool → Boolean, AussomString → String.
     * Any other Aussom value is stored verbatim.
     */
    public AussomType set(Environment env, ArrayList<AussomType> args) throws aussomException {
        // For example, set("lives", 3) stores Integer 3, which geti("lives") then reads back.
        String key = ((AussomString)args.get(0)).str();
        com.aussom.types.AussomType value = args.get(1);
        com.almasb.fxgl.core.collection.PropertyMap props = FXGL.getWorldProperties();

        if (value instanceof com.aussom.types.AussomInt) {
            // Narrowed to int, so the int overload of setValue is chosen.
            props.setValue(key, (int)((com.aussom.types.AussomInt)value).getValue());
        } else if (value instanceof com.aussom.types.AussomDouble) {
            props.setValue(key, ((com.aussom.types.AussomDouble)value).getValue());
        } else if (value instanceof com.aussom.types.AussomBool) {
            props.setValue(key, ((com.aussom.types.AussomBool)value).getValue());
        } else if (value instanceof com.aussom.types.AussomString) {
            props.setValue(key, ((com.aussom.types.AussomString)value).str());
        } else {
            // Any other value, such as a list or a wrapper object, is stored as the Aussom value
            // itself and not converted to a Java type.
            props.setValue(key, value);
        }
        return env.getClassInstance();
    }

    public AussomType geti(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        // Reads an int world property by key and wraps it as an AussomInt.
        return new com.aussom.types.AussomInt(FXGL.geti(key));
    }

    public AussomType getd(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        // Reads a double world property by key and returns an AussomDouble.
        return new com.aussom.types.AussomDouble(FXGL.getd(key));
    }

    public AussomType getb(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        // Reads a boolean world property and returns an AussomBool.
        return new com.aussom.types.AussomBool(FXGL.getb(key));
    }

    public AussomType gets(Environment env, ArrayList<AussomType> args) {
        String key = ((AussomString)args.get(0)).str();
        // Reads a string world property and returns an AussomString.
        return new com.aussom.types.AussomString(FXGL.gets(key));
    }

    // ========================================================================
    // Media (audio package)
    // ========================================================================

    public AussomType play(Environment env, ArrayList<AussomType> args) {
        String assetName = ((AussomString)args.get(0)).str();
        // Plays a sound by asset name. playUrl takes a URL string instead.
        FXGL.play(assetName);
        return env.getClassInstance();
    }

    /** Generic helper: wraps a Java object as an AussomJavaObject AussomObject. */
    private com.aussom.types.AussomType wrapAsAjo(Environment env, Object value, String javaName) {
        try {
            // Every call creates a fresh AJO, so the same Java value wrapped twice gives two
            // distinct Aussom objects.
            com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
            com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
            // The value may be null. The AJO then holds null under the given name.
            ajo.setObj(value);
            ajo.setName(javaName);
            return ao;
        } catch (com.aussom.ast.aussomException e) {
            // Rethrown unchecked, so the many getters that call this need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Wrap a Java FXGL object in the named Aussom wrapper class. The wrapper's
     * constructor is called with the AJO; if that fails, the wrapper is built
     * without arguments and its `obj` member is set directly.
     */
    private com.aussom.types.AussomType wrapAsClass(Environment env, Object value,
                                                    String wrapperClassName,
                                                    String javaName) {
        try {
            // The engine's class table decides whether a wrapper class can be used at all.
            Engine eng = env.getEngine();
            // First instantiate an AJO to hold the value.
            com.aussom.types.AussomObject ajoHolder = eng.instantiateObject("AussomJavaObject");
            com.jalsalix.aussom.stdlib.AussomJavaObject ajo =
                (com.jalsalix.aussom.stdlib.AussomJavaObject)ajoHolder.getExternObject();
            ajo.setObj(value);
            ajo.setName(javaName);
            // If the wrapper class isn't loaded, just return the AJO holder
            // directly so the caller can still reach the Java object via
            // `ajo.getObj()`.
            if (!eng.getClasses().containsKey(wrapperClassName)) {
                return ajoHolder;
            }
            // Wrapper is available — build a fresh AussomObject of the
            // wrapper class, passing the AJO to its constructor.
            astClass ac = env.getClassByName(wrapperClassName);
            // The wrapper's constructor receives exactly one argument: the AJO holder.
            com.aussom.types.AussomList sArgs = new com.aussom.types.AussomList();
            sArgs.add(ajoHolder);
            com.aussom.types.AussomType wrapped = ac.instantiate(env, false, sArgs);
            // If the constructor failed, fall back to setting `obj` manually.
            if (wrapped == null
                || wrapped.isEx()) {
                // Second attempt without constructor arguments.
                wrapped = ac.instantiate(env, false, new com.aussom.types.AussomList());
                // `obj` is only attached if the second attempt produced an object.
                if (wrapped instanceof com.aussom.types.AussomObject) {
                    ((com.aussom.types.AussomObject)wrapped).addMember("obj", ajoHolder);
                }
            }
            // Whatever the last attempt produced is returned. This is either a wrapper instance or
            // the bare AJO from the early return.
            return wrapped;
        } catch (com.aussom.ast.aussomException e) {
            throw new RuntimeException(e);
        }
    }

    // ========================================================================
    // Effects
    // ========================================================================

    public AussomType effect(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The single argument is the effect's length in seconds, as an AussomDouble.
        double seconds = ((com.aussom.types.AussomDouble)args.get(0)).getValue();
        javafx.util.Duration d = javafx.util.Duration.seconds(seconds);
        // The effect is bound to this Environment, so its script hooks run there.
        com.jalsalix.aussom.stdlib.fxgl.AussomEffect eff = new com.jalsalix.aussom.stdlib.fxgl.AussomEffect(env, d);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(eff);
        ajo.setName(eff.getClass().getName());
        return ao;
    }

    // ========================================================================
    // Components
    // ========================================================================

    public AussomType component(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Takes no arguments. Each call gives a fresh Aussom-backed component, wrapped as a bare
        // AJO.
        AussomComponent comp = new AussomComponent(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(comp);
        ajo.setName(comp.getClass().getName());
        return ao;
    }

    // ========================================================================
    // Listener / SAM trampolines
    // ========================================================================

    public AussomType worldListener(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Both positions must be present. An Aussom null in either becomes a Java null callback
        // for that event.
        com.aussom.types.AussomCallback onAdded = args.get(0).isNull() ? null : (com.aussom.types.AussomCallback)args.get(0);
        com.aussom.types.AussomCallback onRemoved = args.get(1).isNull() ? null : (com.aussom.types.AussomCallback)args.get(1);
        AussomEntityWorldListener listener = new AussomEntityWorldListener(env, onAdded, onRemoved);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(listener);
        ajo.setName(listener.getClass().getName());
        return ao;
    }

    /**
     * Unlike the onCollision* shortcuts, which take Enum AJOs, these entity types are plain
     * strings passed as Object.
     */
    public AussomType collisionHandler(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Entity types are passed as strings.
        Object typeA = ((com.aussom.types.AussomString)args.get(0)).str();
        Object typeB = ((com.aussom.types.AussomString)args.get(1)).str();
        AussomCollisionHandler handler = new AussomCollisionHandler(env, typeA, typeB);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(handler);
        ajo.setName(handler.getClass().getName());
        return ao;
    }

    /**
     * The single string becomes the user action's name.
     */
    public AussomType userAction(Environment env, ArrayList<AussomType> args) throws aussomException {
        String name = ((com.aussom.types.AussomString)args.get(0)).str();
        AussomUserAction action = new AussomUserAction(env, name);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(action);
        ajo.setName(action.getClass().getName());
        return ao;
    }

    public AussomType triggerListener(Environment env, ArrayList<AussomType> args) throws aussomException {
        // No arguments. The listener's behaviour is configured on the returned AJO.
        AussomTriggerListener listener = new AussomTriggerListener(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(listener);
        ajo.setName(listener.getClass().getName());
        return ao;
    }

    // ========================================================================
    // Advanced SAM trampolines
    // ========================================================================

    public AussomType sensorCollisionHandler(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Builds the sensor collision handler bound to this Environment and returns it as a bare
        // AJO.
        AussomSensorCollisionHandler handler = new AussomSensorCollisionHandler(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(handler);
        ajo.setName(handler.getClass().getName());
        return ao;
    }

    public AussomType contactListener(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Same pattern: the contact listener is tied to this Environment and wrapped as an AJO
        // named by its class.
        AussomContactListener listener = new AussomContactListener(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(listener);
        ajo.setName(listener.getClass().getName());
        return ao;
    }

    public AussomType contactFilter(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Builds the contact filter and returns it as a bare AJO.
        AussomContactFilter filter = new AussomContactFilter(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(filter);
        ajo.setName(filter.getClass().getName());
        return ao;
    }

    public AussomType uiController(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Builds the UI controller and returns it as a bare AJO.
        AussomUIController controller = new AussomUIController(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(controller);
        ajo.setName(controller.getClass().getName());
        return ao;
    }

    public AussomType dialogFactoryService(Environment env, ArrayList<AussomType> args) throws aussomException {
        // An Aussom-implemented dialog factory. getDialogFactoryService returns FXGL's own
        // instead.
        AussomDialogFactoryService svc = new AussomDialogFactoryService(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(svc);
        ajo.setName(svc.getClass().getName());
        return ao;
    }

    public AussomType notificationView(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Builds the notification view and returns it as a bare AJO.
        AussomNotificationView view = new AussomNotificationView(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(view);
        ajo.setName(view.getClass().getName());
        return ao;
    }

    public AussomType sceneFactory(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Builds the scene factory and returns it as a bare AJO.
        AussomSceneFactory factory = new AussomSceneFactory(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(factory);
        ajo.setName(factory.getClass().getName());
        return ao;
    }

    public AussomType customShape3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Builds the custom 3D shape and returns it as a bare AJO.
        AussomCustomShape3D shape = new AussomCustomShape3D(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(shape);
        ajo.setName(shape.getClass().getName());
        return ao;
    }

    public AussomType propertyViewFactory(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Builds the property view factory and returns it as a bare AJO.
        AussomPropertyViewFactory factory = new AussomPropertyViewFactory(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(factory);
        ajo.setName(factory.getClass().getName());
        return ao;
    }

    public AussomType shopListener(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Builds the shop listener and returns it as a bare AJO.
        AussomShopListener listener = new AussomShopListener(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(listener);
        ajo.setName(listener.getClass().getName());
        return ao;
    }

    public AussomType functionCallHandler(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Builds the function call handler and returns it as a bare AJO.
        AussomFunctionCallHandler handler = new AussomFunctionCallHandler(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(handler);
        ajo.setName(handler.getClass().getName());
        return ao;
    }

    // ========================================================================
    // Bridges for PropertyMap / Component listeners
    // ========================================================================

    public AussomType makePropertyMapListener(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Argument order is (onUpdated, onRemoved). Both positions must exist, and null in either
        // leaves that event without a callback.
        com.aussom.types.AussomCallback onUpdated = args.get(0).isNull() ? null : (com.aussom.types.AussomCallback)args.get(0);
        com.aussom.types.AussomCallback onRemoved = args.get(1).isNull() ? null : (com.aussom.types.AussomCallback)args.get(1);
        com.jalsalix.aussom.stdlib.fxgl.AussomPropertyMapChangeListener listener =
            new com.jalsalix.aussom.stdlib.fxgl.AussomPropertyMapChangeListener(env, onUpdated, onRemoved);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(listener);
        ajo.setName(listener.getClass().getName());
        return ao;
    }

    public AussomType componentListener(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Argument order is (onAdded, onRemoved), with the same null handling as worldListener.
        com.aussom.types.AussomCallback onAdded = args.get(0).isNull() ? null : (com.aussom.types.AussomCallback)args.get(0);
        com.aussom.types.AussomCallback onRemoved = args.get(1).isNull() ? null : (com.aussom.types.AussomCallback)args.get(1);
        com.jalsalix.aussom.stdlib.fxgl.AussomComponentListener listener =
            new com.jalsalix.aussom.stdlib.fxgl.AussomComponentListener(env, onAdded, onRemoved);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(listener);
        ajo.setName(listener.getClass().getName());
        return ao;
    }

    // ========================================================================
    // Behavior actions + state machine + serialization interface + view
    // ========================================================================

    public AussomType action(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Takes no arguments and returns an Aussom-backed action as a bare AJO.
        com.jalsalix.aussom.stdlib.fxgl.AussomAction action = new com.jalsalix.aussom.stdlib.fxgl.AussomAction(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(action);
        ajo.setName(action.getClass().getName());
        return ao;
    }

    public AussomType continuousAction(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The continuous variant, built and wrapped the same way.
        com.jalsalix.aussom.stdlib.fxgl.AussomContinuousAction action = new com.jalsalix.aussom.stdlib.fxgl.AussomContinuousAction(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(action);
        ajo.setName(action.getClass().getName());
        return ao;
    }

    public AussomType instantAction(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The instant variant, built and wrapped the same way.
        com.jalsalix.aussom.stdlib.fxgl.AussomInstantAction action = new com.jalsalix.aussom.stdlib.fxgl.AussomInstantAction(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(action);
        ajo.setName(action.getClass().getName());
        return ao;
    }

    public AussomType fsmState(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Argument order is (isSubState, isAllowConcurrency), both AussomBools.
        boolean isSubState = ((com.aussom.types.AussomBool)args.get(0)).getValue();
        boolean isAllowConcurrency = ((com.aussom.types.AussomBool)args.get(1)).getValue();
        com.jalsalix.aussom.stdlib.fxgl.AussomState state =
            new com.jalsalix.aussom.stdlib.fxgl.AussomState(env, isSubState, isAllowConcurrency);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(state);
        ajo.setName(state.getClass().getName());
        return ao;
    }

    public AussomType view(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The view's node must be a bare AJO holding a JavaFX Node.
        javafx.scene.Node node = (javafx.scene.Node)((com.jalsalix.aussom.stdlib.AussomJavaObject)
            ((com.aussom.types.AussomObject)args.get(0)).getExternObject()).getObj();
        com.jalsalix.aussom.stdlib.fxgl.AussomView view = new com.jalsalix.aussom.stdlib.fxgl.AussomView(env, node);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(view);
        ajo.setName(view.getClass().getName());
        return ao;
    }

    /**
     * engineService() — wraps a new AussomEngineService (an FXGL
     * EngineService implemented from Aussom) as an AJO.
     */
    public AussomType engineService(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The new service is bound to this Environment. Scripts receive it only as a bare AJO.
        com.jalsalix.aussom.stdlib.fxgl.AussomEngineService svc = new com.jalsalix.aussom.stdlib.fxgl.AussomEngineService(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(svc);
        ajo.setName(svc.getClass().getName());
        return ao;
    }

    public AussomType serializableType(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Takes no arguments and returns the serializable type as a bare AJO.
        com.jalsalix.aussom.stdlib.fxgl.AussomSerializableType st = new com.jalsalix.aussom.stdlib.fxgl.AussomSerializableType(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(st);
        ajo.setName(st.getClass().getName());
        return ao;
    }

    // ========================================================================
    // Input composites
    // ========================================================================

    public AussomType virtualController(Environment env, ArrayList<AussomType> args) throws aussomException {
        // unwrapInput gives null for a value that is not an Input, and that null is passed to the
        // constructor.
        Input input = unwrapInput(args.get(0));
        com.jalsalix.aussom.stdlib.fxgl.AussomVirtualController c =
            new com.jalsalix.aussom.stdlib.fxgl.AussomVirtualController(env, input);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(c);
        ajo.setName(c.getClass().getName());
        return ao;
    }

    public AussomType virtualDpad(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Takes the same single Input argument as virtualController.
        Input input = unwrapInput(args.get(0));
        com.jalsalix.aussom.stdlib.fxgl.AussomVirtualDpad d =
            new com.jalsalix.aussom.stdlib.fxgl.AussomVirtualDpad(env, input);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(d);
        ajo.setName(d.getClass().getName());
        return ao;
    }

    public AussomType virtualMenuKey(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Arguments are (Input, key name, menu-enabled flag).
        Input input = unwrapInput(args.get(0));
        String keyName = ((com.aussom.types.AussomString)args.get(1)).str();
        boolean isMenuEnabled = ((com.aussom.types.AussomBool)args.get(2)).getValue();
        // The key name must be an exact KeyCode constant name. Anything else throws
        // IllegalArgumentException.
        javafx.scene.input.KeyCode key = javafx.scene.input.KeyCode.valueOf(keyName);
        com.jalsalix.aussom.stdlib.fxgl.AussomVirtualMenuKey k =
            new com.jalsalix.aussom.stdlib.fxgl.AussomVirtualMenuKey(env, input, key, isMenuEnabled);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(k);
        ajo.setName(k.getClass().getName());
        return ao;
    }

    public AussomType virtualJoystick(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Takes the same single Input argument as virtualController.
        Input input = unwrapInput(args.get(0));
        com.jalsalix.aussom.stdlib.fxgl.AussomVirtualJoystick j =
            new com.jalsalix.aussom.stdlib.fxgl.AussomVirtualJoystick(env, input);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(j);
        ajo.setName(j.getClass().getName());
        return ao;
    }

    // ========================================================================
    // Animation
    // ========================================================================

    public AussomType animatable(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Takes no arguments and returns the animatable as a bare AJO bound to this Environment.
        com.jalsalix.aussom.stdlib.fxgl.AussomAnimatable a = new com.jalsalix.aussom.stdlib.fxgl.AussomAnimatable(env);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(a);
        ajo.setName(a.getClass().getName());
        return ao;
    }

    // ========================================================================
    // Value wrapper components
    // ========================================================================

    public AussomType booleanComponent(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The value components take no Environment, only their initial value.
        boolean initial = ((com.aussom.types.AussomBool)args.get(0)).getValue();
        com.jalsalix.aussom.stdlib.fxgl.AussomBooleanComponent c =
            new com.jalsalix.aussom.stdlib.fxgl.AussomBooleanComponent(initial);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(c);
        ajo.setName(c.getClass().getName());
        return ao;
    }

    public AussomType integerComponent(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The initial value must be an AussomInt and is narrowed to int.
        int initial = (int)((com.aussom.types.AussomInt)args.get(0)).getValue();
        com.jalsalix.aussom.stdlib.fxgl.AussomIntegerComponent c =
            new com.jalsalix.aussom.stdlib.fxgl.AussomIntegerComponent(initial);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(c);
        ajo.setName(c.getClass().getName());
        return ao;
    }

    public AussomType doubleComponent(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The initial value must be an AussomDouble.
        double initial = ((com.aussom.types.AussomDouble)args.get(0)).getValue();
        com.jalsalix.aussom.stdlib.fxgl.AussomDoubleComponent c =
            new com.jalsalix.aussom.stdlib.fxgl.AussomDoubleComponent(initial);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(c);
        ajo.setName(c.getClass().getName());
        return ao;
    }

    public AussomType stringComponent(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The initial value must be an AussomString.
        String initial = ((com.aussom.types.AussomString)args.get(0)).str();
        com.jalsalix.aussom.stdlib.fxgl.AussomStringComponent c =
            new com.jalsalix.aussom.stdlib.fxgl.AussomStringComponent(initial);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(c);
        ajo.setName(c.getClass().getName());
        return ao;
    }

    public AussomType objectComponent(Environment env, ArrayList<AussomType> args) throws aussomException {
        // unwrapAny turns wrappers and AJOs into their Java object. Plain Aussom values such as an
        // AussomInt are stored unchanged.
        Object initial = unwrapAny(args.get(0));
        com.jalsalix.aussom.stdlib.fxgl.AussomObjectComponent c =
            new com.jalsalix.aussom.stdlib.fxgl.AussomObjectComponent(initial);
        com.aussom.types.AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        com.jalsalix.aussom.stdlib.AussomJavaObject ajo = (com.jalsalix.aussom.stdlib.AussomJavaObject)ao.getExternObject();
        ajo.setObj(c);
        ajo.setName(c.getClass().getName());
        return ao;
    }

    /** Unwrap an external Java Input from either a wrapper-class AussomObject
     *  (Input class with `obj` member) or directly from an AussomJavaObject.
     *  Returns the Java Input or null. */
    private Input unwrapInput(com.aussom.types.AussomType v) {
        // Both Java null and Aussom null give null.
        if (v == null || v.isNull()) return null;
        Object backing = v;
        if (v instanceof com.aussom.types.AussomObject ao) {
            Object ext = ao.getExternObject();
            // A bare AJO is checked first.
            if (ext instanceof com.jalsalix.aussom.stdlib.AussomJavaObject ajo) {
                backing = ajo.getObj();
            } else {
                // Otherwise the object is treated as a wrapper. An `Input` wrapper leads through
                // `obj` to its AJO and then to the Java Input.
                com.aussom.types.AussomType om = ao.getMembers().get("obj");
                if (om instanceof com.aussom.types.AussomObject oo) {
                    Object oExt = oo.getExternObject();
                    if (oExt instanceof com.jalsalix.aussom.stdlib.AussomJavaObject ajo) {
                        backing = ajo.getObj();
                    }
                }
            }
        }
        // A backing object of another type, such as a Timer, gives null instead of a cast failure.
        return (backing instanceof Input) ? (Input)backing : null;
    }

    /** Unwrap an arbitrary AussomType — returns primitive AussomTypes as they
     *  are and reads AJO/AussomObject wrappers via the `obj` member. Used by
     *  Object components so users can store FXGL Entities, etc. */
    private Object unwrapAny(com.aussom.types.AussomType v) {
        // Java null and Aussom null both become Java null.
        if (v == null || v.isNull()) return null;
        // Stdlib wrapper AussomObjects (e.g. `Entity`, `Timer`) hold the
        // backing Java object in an `obj` member that is an AussomObject
        // with an AussomJavaObject extern.
        if (v instanceof com.aussom.types.AussomObject ao) {
            // If it's directly an AussomJavaObject external, return that.
            Object ext = ao.getExternObject();
            // An AJO takes priority over any `obj` member the object might also have.
            if (ext instanceof com.jalsalix.aussom.stdlib.AussomJavaObject ajo) {
                return ajo.getObj();
            }
            // Otherwise look up the `obj` member.
            com.aussom.types.AussomType om = ao.getMembers().get("obj");
            // Only an `obj` member that is itself an AJO-backed object is followed. The lookup
            // goes one level deep.
            if (om instanceof com.aussom.types.AussomObject oo) {
                Object oExt = oo.getExternObject();
                if (oExt instanceof com.jalsalix.aussom.stdlib.AussomJavaObject ajo) {
                    return ajo.getObj();
                }
            }
            // An Aussom object with neither form is returned as the Aussom object itself.
            return v;
        }
        // Primitive Aussom values come back as Aussom types, not as Java Integer or String.
        return v;
    }

    // ========================================================================
    // Game application — instantiate an fxglApp object backed by AussomFxglApp.
    // ========================================================================

    private com.aussom.types.AussomType newFxglApp(Environment env, String title, int width, int height) throws aussomException {
        Engine eng = env.getEngine();
        // The script-side `fxglApp` class must already be loaded. Otherwise gameApp fails with an
        // aussomException.
        if (!eng.getClasses().containsKey("fxglApp")) {
            throw new aussomException("fxgl.gameApp(): Class 'fxglApp' not found.");
        }
        astClass ac = env.getClassByName("fxglApp");
        // The class's extern flag is cleared only around this instantiation and set back to true
        // afterwards. The Java backing is attached separately below.
        ac.setExtern(false);
        com.aussom.types.AussomObject ao = (com.aussom.types.AussomObject) ac.instantiate(env, false, new com.aussom.types.AussomList());
        ac.setExtern(true);

        // The backing app is configured with the title and size before being attached, so the
        // returned object never holds an unconfigured backing.
        AussomFxglApp backing = new AussomFxglApp();
        backing.configure(env, title, width, height);
        // Scripts reach the FXGL application through this extern object on the returned fxglApp
        // instance.
        ao.setExternObject(backing);
        return ao;
    }
}
