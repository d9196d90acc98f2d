/*
 * Lets Aussom scripts read and change an FXGL GameSettings object. Each public method takes the
 * calling Environment and its argument list, and casts the arguments to the Aussom types it
 * expects. It then calls the wrapped GameSettings and either returns env.getClassInstance() for
 * chaining or turns the result back into Aussom values. Enums cross the boundary as constant
 * names, and other Java values cross as AussomJavaObject wrappers: wrapAjo builds them, and
 * unwrapInstance, unwrapServiceClass or inline member lookups take them apart. The only state is
 * the settings field, shared by every call, plus the registration list that addAussomEngineService
 * reads on AussomEngineService.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.app.ApplicationMode;
import com.almasb.fxgl.app.GameSettings;
import com.almasb.fxgl.app.MenuItem;
import com.almasb.fxgl.physics.CollisionDetectionStrategy;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.scene.input.KeyCode;
import javafx.stage.StageStyle;

/**
 * AussomGameSettings wraps com.almasb.fxgl.app.GameSettings and exposes
 * its settings to Aussom.
 */
public class AussomGameSettings {
    /**
     * The one GameSettings every method reads or writes. The no-arg constructor creates a fresh
     * one, while the other constructor and setSettings replace it, and each later call acts on
     * whichever instance is held at that moment.
     */
    private GameSettings settings;

    /**
     * Constructor
     */
    public AussomGameSettings() {
        // Starts from a freshly constructed GameSettings, so getters report whatever that object
        // holds until a setter changes it.
        settings = new GameSettings();
    }

    /**
     * Constructor
     * @param target Target settings to wrap.
     */
    public AussomGameSettings(GameSettings target) {
        // Only the reference is stored, so changes made through this wrapper and changes made by
        // any other holder of target affect the same object.
        settings = target;
    }

    /**
     * Gets the java object.
     * @return GameSettings java object.
     */
    public GameSettings getSettings() {
        return settings;
    }

    /**
     * Sets the java object.
     * @param target Target object.
     */
    public void setSettings(GameSettings target) {
        settings = target;
    }

    // ------------------------------------------------------------------
    // Setters -- fluent; return $this.
    // ------------------------------------------------------------------

    public AussomType setTitle(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The simple setters all share this shape. Each casts args.get(0) to the expected Aussom
        // type, passes the converted value to the matching GameSettings setter, and returns
        // env.getClassInstance() so Aussom code can chain calls. An empty args list raises
        // IndexOutOfBoundsException and a wrongly typed argument raises ClassCastException, both
        // before settings is touched.
        settings.setTitle(((AussomString)args.get(0)).str());
        return env.getClassInstance();
    }

    public AussomType setVersion(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setVersion(((AussomString)args.get(0)).str());
        return env.getClassInstance();
    }

    public AussomType setWidth(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The (int) cast narrows the Aussom integer. If getValue yields a long, only the low 32
        // bits survive, so 4294967297 would become a width of 1; the same applies to height, ticks
        // per second and seconds in 24h.
        settings.setWidth((int)((AussomInt)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setHeight(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setHeight((int)((AussomInt)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setAppIcon(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The icon string is passed to FXGL unchanged; no lookup or check of the named resource
        // happens here.
        settings.setAppIcon(((AussomString)args.get(0)).str());
        return env.getClassInstance();
    }

    public AussomType setFullScreenAllowed(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setFullScreenAllowed(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setFullScreenFromStart(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setFullScreenFromStart(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setMainMenuEnabled(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setMainMenuEnabled(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setGameMenuEnabled(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setGameMenuEnabled(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setIntroEnabled(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setIntroEnabled(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setManualResizeEnabled(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setManualResizeEnabled(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setPreserveResizeRatio(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setPreserveResizeRatio(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setProfilingEnabled(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setProfilingEnabled(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setIs3D(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The Aussom-facing name is setIs3D but it calls GameSettings.set3D; the matching getter
        // is is3D.
        settings.set3D(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setFileSystemWriteAllowed(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setFileSystemWriteAllowed(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setUserProfileEnabled(Environment env, ArrayList<AussomType> args) throws aussomException {
        settings.setUserProfileEnabled(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    // ------------------------------------------------------------------
    // Getters
    // ------------------------------------------------------------------

    public AussomType getTitle(Environment env, ArrayList<AussomType> args) {
        // Each getter builds a new AussomString, AussomInt or AussomBool from the value held at
        // call time. A result read earlier does not reflect later setter calls.
        return new AussomString(settings.getTitle());
    }

    public AussomType getVersion(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getVersion());
    }

    public AussomType getWidth(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(settings.getWidth());
    }

    public AussomType getHeight(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(settings.getHeight());
    }

    // ----------------------------------------
    // Bool/misc configurations
    // ----------------------------------------

    public AussomType setApplicationMode(Environment env, ArrayList<AussomType> args) throws aussomException {
        String mode = ((AussomString)args.get(0)).str();
        // valueOf needs the exact, case-sensitive constant name. An unknown name throws
        // IllegalArgumentException before setApplicationMode runs, so the previous mode stays in
        // place.
        settings.setApplicationMode(ApplicationMode.valueOf(mode));
        return env.getClassInstance();
    }

    public AussomType setScaleAffectedOnResize(Environment env, ArrayList<AussomType> args) {
        settings.setScaleAffectedOnResize(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setDeveloperMenuEnabled(Environment env, ArrayList<AussomType> args) {
        settings.setDeveloperMenuEnabled(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setClickFeedbackEnabled(Environment env, ArrayList<AussomType> args) {
        settings.setClickFeedbackEnabled(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setCloseConfirmation(Environment env, ArrayList<AussomType> args) {
        settings.setCloseConfirmation(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setPauseMusicWhenMinimized(Environment env, ArrayList<AussomType> args) {
        settings.setPauseMusicWhenMinimized(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setSingleStep(Environment env, ArrayList<AussomType> args) {
        settings.setSingleStep(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setEntityPreloadEnabled(Environment env, ArrayList<AussomType> args) {
        settings.setEntityPreloadEnabled(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setPixelsPerMeter(Environment env, ArrayList<AussomType> args) {
        // The argument must be an AussomDouble; an AussomInt such as 50 fails the cast rather than
        // being widened. The same holds for mouse sensitivity and the UI font scale.
        settings.setPixelsPerMeter(((AussomDouble)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setCollisionDetectionStrategy(Environment env, ArrayList<AussomType> args) {
        String strat = ((AussomString)args.get(0)).str();
        // Follows the same exact-name rule as setApplicationMode: an unknown strategy name throws
        // IllegalArgumentException and leaves the setting as it was.
        settings.setCollisionDetectionStrategy(CollisionDetectionStrategy.valueOf(strat));
        return env.getClassInstance();
    }

    public AussomType setSecondsIn24h(Environment env, ArrayList<AussomType> args) {
        settings.setSecondsIn24h((int)((AussomInt)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setRandomSeed(Environment env, ArrayList<AussomType> args) {
        // Unlike the width, height, tick and seconds setters, the seed is passed without an (int)
        // cast, so it reaches setRandomSeed at whatever type getValue returns.
        settings.setRandomSeed(((AussomInt)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setTicksPerSecond(Environment env, ArrayList<AussomType> args) {
        settings.setTicksPerSecond((int)((AussomInt)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setMouseSensitivity(Environment env, ArrayList<AussomType> args) {
        settings.setMouseSensitivity(((AussomDouble)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setCssList(Environment env, ArrayList<AussomType> args) {
        // Elements are copied into a new Java list in order, and an empty Aussom list sets an
        // empty CSS list. A non-string element throws ClassCastException inside the loop, before
        // setCSSList is called, so the previous list stays in place.
        List<String> list = new ArrayList<>();
        for (AussomType at : ((AussomList)args.get(0)).getValue()) {
            list.add(((AussomString)at).str());
        }
        settings.setCSSList(list);
        return env.getClassInstance();
    }

    public AussomType getCssList(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Unlike getCredits, the CSS list is not converted to Aussom strings. It comes back as an
        // AussomJavaObject tagged java.util.List, or as AussomNull when the settings hold null.
        return wrapAjo(env, settings.getCSSList(), "java.util.List");
    }

    // ----------------------------------------
    // Multimedia Configurations
    // ----------------------------------------

    public AussomType getAppIcon(Environment env, ArrayList<AussomType> args) {
        // The font and sound getters return the configured strings unchanged; no asset is resolved
        // or checked here.
        return new AussomString(settings.getAppIcon());
    }

    public AussomType getFontUI(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getFontUI());
    }

    public AussomType getFontMono(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getFontMono());
    }

    public AussomType getFontText(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getFontText());
    }

    public AussomType getFontGame(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getFontGame());
    }

    public AussomType getSoundMenuBack(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getSoundMenuBack());
    }

    public AussomType getSoundMenuPress(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getSoundMenuPress());
    }

    public AussomType getSoundMenuSelect(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getSoundMenuSelect());
    }

    public AussomType getSoundNotification(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getSoundNotification());
    }

    public AussomType getPixelsPerMeter(Environment env, ArrayList<AussomType> args) {
        // Pixels per meter, mouse sensitivity and the UI font scale come back as AussomDouble,
        // which matches the AussomDouble their setters require, so a value read here can be passed
        // straight back.
        return new AussomDouble(settings.getPixelsPerMeter());
    }

    public AussomType getMouseSensitivity(Environment env, ArrayList<AussomType> args) {
        return new AussomDouble(settings.getMouseSensitivity());
    }

    public AussomType getFontSizeScaleUI(Environment env, ArrayList<AussomType> args) {
        return new AussomDouble(settings.getFontSizeScaleUI());
    }

    public AussomType getTicksPerSecond(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(settings.getTicksPerSecond());
    }

    public AussomType getSecondsIn24h(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(settings.getSecondsIn24h());
    }

    public AussomType getRandomSeed(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(settings.getRandomSeed());
    }

    // ----------------------------------------
    // Boolean Config Getters
    // ----------------------------------------

    public AussomType is3D(Environment env, ArrayList<AussomType> args) {
        // Each boolean getter reads one flag from the current settings at call time and wraps it
        // in a new AussomBool.
        return new AussomBool(settings.is3D());
    }

    public AussomType isFullScreenAllowed(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isFullScreenAllowed());
    }

    public AussomType isFullScreenFromStart(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isFullScreenFromStart());
    }

    public AussomType isMainMenuEnabled(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isMainMenuEnabled());
    }

    public AussomType isGameMenuEnabled(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isGameMenuEnabled());
    }

    public AussomType isIntroEnabled(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isIntroEnabled());
    }

    public AussomType isManualResizeEnabled(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isManualResizeEnabled());
    }

    public AussomType isPreserveResizeRatio(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isPreserveResizeRatio());
    }

    public AussomType isProfilingEnabled(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isProfilingEnabled());
    }

    public AussomType isFileSystemWriteAllowed(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isFileSystemWriteAllowed());
    }

    public AussomType isUserProfileEnabled(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isUserProfileEnabled());
    }

    public AussomType isScaleAffectedOnResize(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isScaleAffectedOnResize());
    }

    public AussomType isDeveloperMenuEnabled(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isDeveloperMenuEnabled());
    }

    public AussomType isClickFeedbackEnabled(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isClickFeedbackEnabled());
    }

    public AussomType isCloseConfirmation(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isCloseConfirmation());
    }

    public AussomType isPauseMusicWhenMinimized(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isPauseMusicWhenMinimized());
    }

    public AussomType isSingleStep(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isSingleStep());
    }

    public AussomType isEntityPreloadEnabled(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isEntityPreloadEnabled());
    }

    public AussomType isExperimentalTiledLargeMap(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isExperimentalTiledLargeMap());
    }

    public AussomType isNative(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(settings.isNative());
    }

    public AussomType setNative(Environment env, ArrayList<AussomType> args) {
        settings.setNative(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setExperimentalTiledLargeMap(Environment env, ArrayList<AussomType> args) {
        settings.setExperimentalTiledLargeMap(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    /**
     * Wraps an arbitrary java value into an AussomJavaObject AussomObject
     * created through engine.instantiateObject and tagged with the supplied
     * fully-qualified type name. Returns an AussomNull when value is null.
     */
    private AussomType wrapAjo(Environment env, Object value, String typeHint) throws aussomException {
        // A null Java value becomes AussomNull instead of a wrapper holding null, so Aussom code
        // can test the result for null directly.
        if (value == null) {
            return new AussomNull();
        }
        // The cast below assumes the extern object of the newly created instance is an
        // AussomJavaObject; if it is not, a ClassCastException escapes from this method.
        AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        AussomJavaObject ajo = (AussomJavaObject)ao.getExternObject();
        ajo.setObj(value);
        // typeHint only sets the wrapper's name and is never compared with the value's real class.
        // The tag therefore shows the declared type, for example java.util.List for whatever List
        // implementation the settings return.
        ajo.setName(typeHint);
        return ao;
    }

    public AussomType setFontUI(Environment env, ArrayList<AussomType> args) {
        settings.setFontUI(((AussomString)args.get(0)).str());
        return env.getClassInstance();
    }

    public AussomType setFontMono(Environment env, ArrayList<AussomType> args) {
        settings.setFontMono(((AussomString)args.get(0)).str());
        return env.getClassInstance();
    }

    public AussomType setFontText(Environment env, ArrayList<AussomType> args) {
        settings.setFontText(((AussomString)args.get(0)).str());
        return env.getClassInstance();
    }

    public AussomType setFontGame(Environment env, ArrayList<AussomType> args) {
        settings.setFontGame(((AussomString)args.get(0)).str());
        return env.getClassInstance();
    }

    public AussomType setSoundNotification(Environment env, ArrayList<AussomType> args) {
        settings.setSoundNotification(((AussomString)args.get(0)).str());
        return env.getClassInstance();
    }

    public AussomType setSoundMenuBack(Environment env, ArrayList<AussomType> args) {
        settings.setSoundMenuBack(((AussomString)args.get(0)).str());
        return env.getClassInstance();
    }

    public AussomType setSoundMenuPress(Environment env, ArrayList<AussomType> args) {
        settings.setSoundMenuPress(((AussomString)args.get(0)).str());
        return env.getClassInstance();
    }

    public AussomType setSoundMenuSelect(Environment env, ArrayList<AussomType> args) {
        settings.setSoundMenuSelect(((AussomString)args.get(0)).str());
        return env.getClassInstance();
    }

    public AussomType setFontSizeScaleUI(Environment env, ArrayList<AussomType> args) {
        settings.setFontSizeScaleUI(((AussomDouble)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setMenuKey(Environment env, ArrayList<AussomType> args) {
        // Takes the exact KeyCode constant name, and an unknown name throws
        // IllegalArgumentException before the menu key changes.
        String name = ((AussomString)args.get(0)).str();
        settings.setMenuKey(KeyCode.valueOf(name));
        return env.getClassInstance();
    }

    /**
     * Sets enabledMenuItems from a list of MenuItem enum names ("EXIT",
     * "SETTINGS", etc.).
     */
    public AussomType setEnabledMenuItems(Environment env, ArrayList<AussomType> args) {
        // Starting from an empty EnumSet has three effects: an empty list disables every menu
        // item, duplicate names collapse into one entry, and list order does not matter. An
        // unknown name throws IllegalArgumentException inside the loop, before setEnabledMenuItems
        // runs, so the old set stays.
        EnumSet<MenuItem> set = EnumSet.noneOf(MenuItem.class);
        for (AussomType at : ((AussomList)args.get(0)).getValue()) {
            set.add(MenuItem.valueOf(((AussomString)at).str()));
        }
        settings.setEnabledMenuItems(set);
        return env.getClassInstance();
    }

    /**
     * Sets the JavaFX StageStyle. Value is the enum name ("DECORATED",
     * "UNDECORATED", "TRANSPARENT", "UTILITY", "UNIFIED").
     */
    public AussomType setStageStyle(Environment env, ArrayList<AussomType> args) {
        String name = ((AussomString)args.get(0)).str();
        // An unknown or wrongly cased style name throws IllegalArgumentException before the stage
        // style changes.
        settings.setStageStyle(StageStyle.valueOf(name));
        return env.getClassInstance();
    }

    public AussomType setCredits(Environment env, ArrayList<AussomType> args) {
        // The Java list passed to setCredits keeps the order of the Aussom list. A non-string
        // element throws ClassCastException before setCredits is called.
        List<String> list = new ArrayList<>();
        for (AussomType at : ((AussomList)args.get(0)).getValue()) {
            list.add(((AussomString)at).str());
        }
        settings.setCredits(list);
        return env.getClassInstance();
    }

    /**
     * Extracts the underlying com.almasb.fxgl.localization.Language instance
     * from the AussomObject wrapper passed in. The wrapper's `obj` member is
     * an AussomObject whose extern object is the AussomJavaObject holding
     * the java value.
     */
    public AussomType setDefaultLanguage(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Only the shape with an AussomObject in the obj member is accepted here. An object whose
        // own extern holds the Language is rejected by the check below, whereas the setters that
        // use unwrapInstance accept that shape too.
        AussomObject wrapper = (AussomObject)args.get(0);
        AussomType objMember = wrapper.getMembers().get("obj");
        if (!(objMember instanceof AussomObject)) {
            throw new aussomException("GameSettings.setDefaultLanguage(): wrapper missing .obj member");
        }
        // The extern is cast without an instanceof check. A non-AussomJavaObject extern, or a held
        // value that is not a Language, fails with ClassCastException rather than aussomException.
        Object backing = ((AussomJavaObject)((AussomObject)objMember).getExternObject()).getObj();
        settings.setDefaultLanguage((com.almasb.fxgl.localization.Language)backing);
        return env.getClassInstance();
    }

    /**
     * Sets the supported languages list from an Aussom list of Language
     * wrapper objects. Each element is unwrapped to the underlying Java
     * Language.
     */
    public AussomType setSupportedLanguages(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Languages are collected first and setSupportedLanguages is called once after the loop,
        // so an element that fails its cast or has no obj member throws before the settings
        // change.
        List<com.almasb.fxgl.localization.Language> list = new ArrayList<>();
        for (AussomType at : ((AussomList)args.get(0)).getValue()) {
            AussomObject wrap = (AussomObject)at;
            AussomType om = wrap.getMembers().get("obj");
            list.add((com.almasb.fxgl.localization.Language)((AussomJavaObject)((AussomObject)om).getExternObject()).getObj());
        }
        settings.setSupportedLanguages(list);
        return env.getClassInstance();
    }

    /**
     * Adds a Java-class engine service to the game, given its fully-qualified
     * Java class name. The class must implement
     * com.almasb.fxgl.core.EngineService. Throws if the class can't be found.
     */
    @SuppressWarnings("unchecked")
    public AussomType addEngineService(Environment env, ArrayList<AussomType> args) throws aussomException {
        String className = ((AussomString)args.get(0)).str();
        // Class.forName resolves the name with this class's loader and initializes the class. The
        // only failure turned into aussomException here is ClassNotFoundException; the cast to an
        // EngineService class is not checked at this point.
        try {
            Class<? extends com.almasb.fxgl.core.EngineService> cl =
                 (Class<? extends com.almasb.fxgl.core.EngineService>)Class.forName(className);
            settings.addEngineService(cl);
        } catch (ClassNotFoundException e) {
            throw new aussomException("GameSettings.addEngineService(): class not found: " + className);
        }
        return env.getClassInstance();
    }

    /**
     * Removes a Java-class engine service from the game's engine services
     * list. Same accept/return shape as addEngineService.
     */
    @SuppressWarnings("unchecked")
    public AussomType removeEngineService(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Uses the same lookup and error handling as addEngineService, but removes the resolved
        // class instead of adding it.
        String className = ((AussomString)args.get(0)).str();
        try {
            Class<? extends com.almasb.fxgl.core.EngineService> cl =
                 (Class<? extends com.almasb.fxgl.core.EngineService>)Class.forName(className);
            settings.removeEngineService(cl);
        } catch (ClassNotFoundException e) {
            throw new aussomException("GameSettings.removeEngineService(): class not found: " + className);
        }
        return env.getClassInstance();
    }

    /**
     * Variant that accepts an AussomJavaObject-wrapped Class directly.
     */
    @SuppressWarnings("unchecked")
    public AussomType addEngineServiceClass(Environment env, ArrayList<AussomType> args) throws aussomException {
        // unwrapServiceClass checks the wrapper, the held Class and the EngineService subtype. A
        // wrong shape or type is therefore reported as aussomException before settings is touched.
        Class<? extends com.almasb.fxgl.core.EngineService> cl = unwrapServiceClass(args.get(0), "addEngineServiceClass");
        settings.addEngineService(cl);
        return env.getClassInstance();
    }

    /**
     * Adds an Aussom-defined EngineService by class name. Backed by
     * AussomEngineService, which is added to the engine services the
     * first time this method is called.
     */
    public AussomType addAussomEngineService(Environment env, ArrayList<AussomType> args) throws aussomException {
        String aussomClassName = ((AussomString)args.get(0)).str();
        // Emptiness is read before register runs, so the addEngineService call below happens only
        // when registrations() was empty on entry. Later calls only register the Aussom class
        // name.
        boolean firstRegistration = AussomEngineService.registrations().isEmpty();
        AussomEngineService.register(env, aussomClassName);
        if (firstRegistration) {
            // This path adds AussomEngineService to settings once, however many Aussom class names
            // are registered through it. The check reads AussomEngineService's registrations
            // rather than this settings object, so if setSettings swaps in another GameSettings
            // after that first call, later calls do not add the service to it.
            settings.addEngineService(com.jalsalix.aussom.stdlib.fxgl.AussomEngineService.class);
        }
        return env.getClassInstance();
    }

    @SuppressWarnings("unchecked")
    public AussomType removeEngineServiceClass(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Goes through the same unwrapServiceClass checks as addEngineServiceClass before removing
        // the class from settings.
        Class<? extends com.almasb.fxgl.core.EngineService> cl = unwrapServiceClass(args.get(0), "removeEngineServiceClass");
        settings.removeEngineService(cl);
        return env.getClassInstance();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends com.almasb.fxgl.core.EngineService> unwrapServiceClass(AussomType arg, String method) throws aussomException {
        // Looks only at the arg's own extern, never at an obj member, unlike unwrapInstance. The
        // checks peel the layers in order: Aussom object, its AussomJavaObject extern, then the
        // Java value. Each message names the caller through the method parameter, as in
        // GameSettings.addEngineServiceClass(): ...
        if (!(arg instanceof AussomObject)) {
            throw new aussomException("GameSettings." + method + "(): expected an AussomJavaObject around java.lang.Class");
        }
        Object ext = ((AussomObject)arg).getExternObject();
        if (!(ext instanceof AussomJavaObject)) {
            throw new aussomException("GameSettings." + method + "(): wrapper missing AussomJavaObject extern");
        }
        Object raw = ((AussomJavaObject)ext).getObj();
        // The pattern variable cls is bound only when raw is a Class. A null raw fails instanceof
        // and is reported with the text null.
        if (!(raw instanceof Class<?> cls)) {
            String got = raw == null ? "null" : raw.getClass().getName();
            throw new aussomException("GameSettings." + method + "(): expected java.lang.Class, got " + got);
        }
        // isAssignableFrom accepts EngineService itself and any subtype: AussomEngineService.class
        // passes, while String.class is rejected with its class name in the message.
        if (!com.almasb.fxgl.core.EngineService.class.isAssignableFrom(cls)) {
            throw new aussomException("GameSettings." + method + "(): " + cls.getName() + " is not assignable to com.almasb.fxgl.core.EngineService");
        }
        return (Class<? extends com.almasb.fxgl.core.EngineService>)cls;
    }

    /**
     * Sets the height from the supplied ratio.
     */
    @SuppressWarnings("unchecked")
    public AussomType setHeightFromRatio(Environment env, ArrayList<AussomType> args) {
        // The ratio must be an AussomDouble; an integer argument such as 2 fails the cast instead
        // of being widened. The same holds for setWidthFromRatio below.
        settings.setHeightFromRatio(((AussomDouble)args.get(0)).getValue());
        return env.getClassInstance();
    }

    /**
     * Sets the width from the supplied ratio.
     */
    @SuppressWarnings("unchecked")
    public AussomType setWidthFromRatio(Environment env, ArrayList<AussomType> args) {
        settings.setWidthFromRatio(((AussomDouble)args.get(0)).getValue());
        return env.getClassInstance();
    }

    /**
     * Sets the SceneFactory. Unwraps the underlying com.almasb.fxgl.app.scene
     * .SceneFactory from the supplied wrapper or bare AJO.
     */
    public AussomType setSceneFactory(Environment env, ArrayList<AussomType> args) throws aussomException {
        // unwrapInstance accepts both the obj-member wrapper and an object whose own extern is the
        // AussomJavaObject. The SceneFactory cast then throws ClassCastException if the held value
        // is some other type.
        Object backing = unwrapInstance(args.get(0), "setSceneFactory");
        settings.setSceneFactory((com.almasb.fxgl.app.scene.SceneFactory)backing);
        return env.getClassInstance();
    }

    /**
     * Sets the NotificationView class used by the notification service.
     * Accepts the fully-qualified Java class name.
     */
    @SuppressWarnings("unchecked")
    public AussomType setNotificationViewClass(Environment env, ArrayList<AussomType> args) throws aussomException {
        String className = ((AussomString)args.get(0)).str();
        try {
            // Follows the addEngineService pattern: Class.forName, then a cast to a
            // NotificationView class that is not checked here, with only ClassNotFoundException
            // turned into aussomException.
            Class<? extends com.almasb.fxgl.notification.view.NotificationView> cl =
                 (Class<? extends com.almasb.fxgl.notification.view.NotificationView>)Class.forName(className);
            settings.setNotificationViewClass(cl);
        } catch (ClassNotFoundException e) {
            throw new aussomException("GameSettings.setNotificationViewClass(): class not found: " + className);
        }
        return env.getClassInstance();
    }

    /**
     * Fluent setter wrapper -- sets isExperimentalTiledLargeMap. Returns
     * $this for chaining. The getter side is isExperimentalTiledLargeMap().
     */
    public AussomType setIsExperimentalTiledLargeMap(Environment env, ArrayList<AussomType> args) {
        // Calls the same GameSettings method as setExperimentalTiledLargeMap, so the two Aussom
        // names have the same effect.
        settings.setExperimentalTiledLargeMap(((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    /**
     * Returns the configured achievements as an Aussom list. Each entry is
     * a com.almasb.fxgl.achievement.Achievement passed through as an AJO
     * tagged with its concrete class name.
     */
    public AussomType getAchievements(Environment env, ArrayList<AussomType> args) {
        // Each achievement gets its own AussomJavaObject, tagged with its runtime class name
        // instead of a fixed hint, so a subclass keeps its own name. The result is an AussomList
        // in the order the settings return.
        AussomList ret = new AussomList();
        for (com.almasb.fxgl.achievement.Achievement a : settings.getAchievements()) {
            AussomObject ao;
            try {
                ao = env.getEngine().instantiateObject("AussomJavaObject");
            } catch (aussomException e) {
                // This method declares no checked exception, so a failure to create the wrapper is
                // rethrown as an unchecked RuntimeException around the aussomException.
                throw new RuntimeException(e);
            }
            AussomJavaObject ajo = (AussomJavaObject)ao.getExternObject();
            ajo.setObj(a);
            ajo.setName(a.getClass().getName());
            ret.add(ao);
        }
        return ret;
    }

    /**
     * Registers an achievement in the game's settings. Accepts an
     * AussomObject wrapper whose .obj extern slot holds an
     * com.almasb.fxgl.achievement.Achievement instance.
     *
     * Appends to the current list. GameSettings stores them as a Java
     * List; we read the existing list, append, and write back the new
     * list.
     */
    public AussomType addAchievement(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomObject wrapper = (AussomObject)args.get(0);
        AussomType objMember = wrapper.getMembers().get("obj");
        // The checks run from the outside in: an AussomObject in the obj member, an
        // AussomJavaObject extern, then an Achievement inside it. Each failure is an
        // aussomException naming addAchievement.
        if (!(objMember instanceof AussomObject ajoHolder)) {
            throw new aussomException("GameSettings.addAchievement(): wrapper missing .obj member");
        }
        if (!(ajoHolder.getExternObject() instanceof AussomJavaObject)) {
            throw new aussomException("GameSettings.addAchievement(): .obj is not an AussomJavaObject");
        }
        AussomJavaObject ajo = (AussomJavaObject)ajoHolder.getExternObject();
        if (!(ajo.getObj() instanceof com.almasb.fxgl.achievement.Achievement)) {
            throw new aussomException("GameSettings.addAchievement(): expected Achievement, got "
                    + ajo.getObj().getClass().getName());
        }
        com.almasb.fxgl.achievement.Achievement achievement =
            (com.almasb.fxgl.achievement.Achievement)ajo.getObj();
        // A new ArrayList is built from the current achievements, the new one is appended, and the
        // result is written back with setAchievements; the list object from getAchievements is not
        // itself modified. Duplicates are kept, so adding a to [a] gives [a, a].
        List<com.almasb.fxgl.achievement.Achievement> current = settings.getAchievements();
        List<com.almasb.fxgl.achievement.Achievement> next = new ArrayList<>(current);
        next.add(achievement);
        settings.setAchievements(next);
        return env.getClassInstance();
    }

    // ----------------------------------------
    // Enum / Java-typed getters (return as string or AJO)
    // ----------------------------------------

    /** Returns the ApplicationMode as enum constant name. */
    public AussomType getApplicationMode(Environment env, ArrayList<AussomType> args) {
        // name() gives the exact constant spelling that the matching setter's valueOf accepts.
        // This value, and the stage style, collision strategy and menu key getters below,
        // round-trip through their setters.
        return new AussomString(settings.getApplicationMode().name());
    }

    /** Returns the CollisionDetectionStrategy as enum constant name. */
    public AussomType getCollisionDetectionStrategy(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getCollisionDetectionStrategy().name());
    }

    /** Returns the StageStyle as enum constant name. */
    public AussomType getStageStyle(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getStageStyle().name());
    }

    /** Returns the MenuKey (KeyCode) as enum constant name. */
    public AussomType getMenuKey(Environment env, ArrayList<AussomType> args) {
        return new AussomString(settings.getMenuKey().name());
    }

    /**
     * Returns the defaultCursor as an AJO typed
     * com.almasb.fxgl.app.CursorInfo.
     */
    public AussomType getDefaultCursor(Environment env, ArrayList<AussomType> args) throws aussomException {
        // An unset cursor comes back as AussomNull through wrapAjo. The tag is fixed and does not
        // show a CursorInfo subclass.
        return wrapAjo(env, settings.getDefaultCursor(), "com.almasb.fxgl.app.CursorInfo");
    }

    /**
     * Returns the defaultLanguage as an AJO typed
     * com.almasb.fxgl.localization.Language.
     */
    public AussomType getDefaultLanguage(Environment env, ArrayList<AussomType> args) throws aussomException {
        return wrapAjo(env, settings.getDefaultLanguage(), "com.almasb.fxgl.localization.Language");
    }

    public AussomType getSupportedLanguages(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Returned as a wrapped Java list, not an AussomList, while setSupportedLanguages takes an
        // AussomList of Language wrappers instead.
        return wrapAjo(env, settings.getSupportedLanguages(), "java.util.List");
    }

    /**
     * Returns the enabled-menu-items set as a java.util.EnumSet&lt;MenuItem&gt;
     * AJO (via this.wrapAjo).
     */
    public AussomType getEnabledMenuItems(Environment env, ArrayList<AussomType> args) throws aussomException {
        return wrapAjo(env, settings.getEnabledMenuItems(), "java.util.EnumSet");
    }

    public AussomType getEngineServices(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The services come back as one wrapped Java list, whereas setEngineServices builds its
        // list from an AussomList of Class wrappers.
        return wrapAjo(env, settings.getEngineServices(), "java.util.List");
    }

    /**
     * Returns the configClass as an AJO typed java.lang.Class.
     */
    public AussomType getConfigClass(Environment env, ArrayList<AussomType> args) throws aussomException {
        return wrapAjo(env, settings.getConfigClass(), "java.lang.Class");
    }

    /**
     * Returns the notificationViewClass as an AJO typed java.lang.Class.
     */
    public AussomType getNotificationViewClass(Environment env, ArrayList<AussomType> args) throws aussomException {
        return wrapAjo(env, settings.getNotificationViewClass(), "java.lang.Class");
    }

    public AussomType getRuntimeInfo(Environment env, ArrayList<AussomType> args) throws aussomException {
        return wrapAjo(env, settings.getRuntimeInfo(), "com.almasb.fxgl.app.RuntimeInfo");
    }

    public AussomType getSceneFactory(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The returned object carries its AussomJavaObject as its own extern, which is the shape
        // unwrapInstance reads in its fallback branch.
        return wrapAjo(env, settings.getSceneFactory(), "com.almasb.fxgl.app.scene.SceneFactory");
    }

    /**
     * Returns the credits as an Aussom list of strings rather than a
     * java.util.List AJO.
     */
    public AussomType getCredits(Environment env, ArrayList<AussomType> args) {
        AussomList out = new AussomList();
        // Each Java string becomes an AussomString in list order, and an empty credits list yields
        // an empty AussomList.
        for (String s : settings.getCredits()) {
            out.add(new AussomString(s));
        }
        return out;
    }

    // ----------------------------------------
    // Remaining Java-typed setters (AJO input)
    // ----------------------------------------

    /**
     * Sets defaultCursor from an AussomObject wrapper holding a
     * com.almasb.fxgl.app.CursorInfo in its .obj slot. GameSettings method
     * signature: setDefaultCursor(CursorInfo).
     */
    public AussomType setDefaultCursor(Environment env, ArrayList<AussomType> args) throws aussomException {
        Object raw = unwrapInstance(args.get(0), "setDefaultCursor");
        settings.setDefaultCursor((com.almasb.fxgl.app.CursorInfo)raw);
        return env.getClassInstance();
    }

    /** Sets runtimeInfo from an AussomObject wrapper. */
    public AussomType setRuntimeInfo(Environment env, ArrayList<AussomType> args) throws aussomException {
        Object raw = unwrapInstance(args.get(0), "setRuntimeInfo");
        settings.setRuntimeInfo((com.almasb.fxgl.app.RuntimeInfo)raw);
        return env.getClassInstance();
    }

    /**
     * Sets an engine service provider. Accepts two java.lang.Class wrappers
     * (engineServiceClass, providerClass).
     */
    public AussomType setEngineServiceProvider(Environment env, ArrayList<AussomType> args) throws aussomException {
        Object svcRaw  = unwrapInstance(args.get(0), "setEngineServiceProvider");
        // Both arguments go through unwrapInstance, which throws for anything that is not a
        // wrapped Java value. The check below then requires both held values to be Class objects.
        // Neither class is tested against EngineService here, unlike in unwrapServiceClass.
        Object provRaw = unwrapInstance(args.get(1), "setEngineServiceProvider");
        if (!(svcRaw instanceof Class) || !(provRaw instanceof Class)) {
            throw new aussomException("GameSettings.setEngineServiceProvider(): both args must be Class AJOs.");
        }
        @SuppressWarnings("unchecked")
        Class<? extends com.almasb.fxgl.core.EngineService> svc = (Class)svcRaw;
        @SuppressWarnings("unchecked")
        Class<? extends com.almasb.fxgl.core.EngineService> prov = (Class)provRaw;
        settings.setEngineServiceProvider(svc, prov);
        return env.getClassInstance();
    }

    /** Bulk-set engine services from an Aussom list of Class AJOs. */
    public AussomType setEngineServices(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Every element is unwrapped and checked before setEngineServices runs, so one non-Class
        // element leaves the current services unchanged, and an empty list sets an empty services
        // list.
        List<Class<? extends com.almasb.fxgl.core.EngineService>> classes = new ArrayList<>();
        for (AussomType at : ((AussomList)args.get(0)).getValue()) {
            Object raw = unwrapInstance(at, "setEngineServices");
            if (!(raw instanceof Class)) {
                throw new aussomException("GameSettings.setEngineServices(): list element is not a Class AJO.");
            }
            @SuppressWarnings("unchecked")
            Class<? extends com.almasb.fxgl.core.EngineService> cls = (Class)raw;
            classes.add(cls);
        }
        settings.setEngineServices(classes);
        return env.getClassInstance();
    }

    /**
     * Sets configClass from a Class wrapper.
     */
    public AussomType setConfigClass(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Any Class is accepted as the config class; no subtype is required.
        Object raw = unwrapInstance(args.get(0), "setConfigClass");
        if (!(raw instanceof Class)) {
            throw new aussomException("GameSettings.setConfigClass(): arg must be a Class AJO.");
        }
        @SuppressWarnings("unchecked")
        Class<?> cls = (Class)raw;
        settings.setConfigClass(cls);
        return env.getClassInstance();
    }

    /**
     * Bulk-set achievements from an Aussom list of Achievement AJOs.
     * Replaces the current list entirely (distinct from addAchievement
     * which appends).
     */
    public AussomType setAchievementsList(Environment env, ArrayList<AussomType> args) throws aussomException {
        // As in setEngineServices, the whole list is checked before setAchievements runs, so one
        // bad element leaves the existing achievements in place, and an empty list clears them.
        // Elements may use either wrapper shape that unwrapInstance accepts.
        List<com.almasb.fxgl.achievement.Achievement> out = new ArrayList<>();
        for (AussomType at : ((AussomList)args.get(0)).getValue()) {
            Object raw = unwrapInstance(at, "setAchievementsList");
            if (!(raw instanceof com.almasb.fxgl.achievement.Achievement)) {
                throw new aussomException("GameSettings.setAchievementsList(): list element is not an Achievement.");
            }
            out.add((com.almasb.fxgl.achievement.Achievement)raw);
        }
        settings.setAchievements(out);
        return env.getClassInstance();
    }

    // ----------------------------------------
    // ReadOnly conversion
    // ----------------------------------------

    /**
     * Converts the current GameSettings to a read-only settings object
     * using the supplied Class argument. Returns an AJO typed
     * com.almasb.fxgl.app.ReadOnlyGameSettings.
     */
    public AussomType toReadOnly(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The Class argument is passed as a raw type to settings.toReadOnly. The result is wrapped
        // with a fixed ReadOnlyGameSettings tag, and a null result comes back as AussomNull
        // through wrapAjo.
        Object raw = unwrapInstance(args.get(0), "toReadOnly");
        if (!(raw instanceof Class)) {
            throw new aussomException("GameSettings.toReadOnly(): arg must be a Class AJO.");
        }
        @SuppressWarnings("unchecked")
        Class cls = (Class)raw;
        return wrapAjo(env, settings.toReadOnly(cls), "com.almasb.fxgl.app.ReadOnlyGameSettings");
    }

    /**
     * Returns the raw java value wrapped by an AussomObject argument.
     * Accepts two shapes: (a) AussomObject wrapper with AJO in .obj;
     * (b) AussomObject whose extern slot is itself the AussomJavaObject,
     * as produced by wrapAjo. Throws if neither shape matches.
     */
    private Object unwrapInstance(AussomType arg, String method) throws aussomException {
        if (arg instanceof AussomObject) {
            // An obj member that is an AussomObject always wins, even when the arg's own extern
            // also holds an AussomJavaObject. If obj is missing or is not an object, instanceof is
            // false and the arg's own extern is used instead.
            AussomType objMember = ((AussomObject)arg).getMembers().get("obj");
            Object ext;
            if (objMember instanceof AussomObject) {
                ext = ((AussomObject)objMember).getExternObject();
            } else {
                ext = ((AussomObject)arg).getExternObject();
            }
            if (!(ext instanceof AussomJavaObject)) {
                throw new aussomException("GameSettings." + method + "(): arg is not backed by an AussomJavaObject.");
            }
            // The held value may itself be null. Callers that test it with instanceof reject it
            // with their own message, while callers that only cast pass the null on to
            // GameSettings.
            return ((AussomJavaObject)ext).getObj();
        }
        // Any arg that is not an AussomObject ends here, named by the calling method.
        throw new aussomException("GameSettings." + method + "(): expected object/wrapper/AJO arg.");
    }
}
