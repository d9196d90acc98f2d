/*
 * Supplies FXGL scenes and menus from Aussom callbacks, falling back to the FXGL defaults. Each
 * factory method follows the same path. With no callback registered it returns the default at
 * once. Otherwise it calls the callback, passes the result to unwrapAs with the expected scene
 * type, and uses the default whenever unwrapAs yields null. Only newStartup sends arguments, which
 * are the requested width and height.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.app.scene.FXGLDefaultMenu;
import com.almasb.fxgl.app.scene.FXGLIntroScene;
import com.almasb.fxgl.app.scene.FXGLLoadingScene;
import com.almasb.fxgl.app.scene.FXGLMenu;
import com.almasb.fxgl.app.scene.FXGLStartupScene;
import com.almasb.fxgl.app.scene.IntroScene;
import com.almasb.fxgl.app.scene.LoadingScene;
import com.almasb.fxgl.app.scene.MenuType;
import com.almasb.fxgl.app.scene.SceneFactory;
import com.almasb.fxgl.app.scene.StartupScene;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Concrete {@link SceneFactory} backed by Aussom callbacks.  Each
 * {@code newX} method either invokes the matching Aussom callback and
 * unwraps the returned scene-like value, or falls back to the FXGL
 * default scene when no callback is registered or the returned value
 * isn't of the expected type.
 */
public class AussomSceneFactory extends SceneFactory {

    /**
     * Environment against which every scene callback runs.
     */
    private final Environment env;
    private AussomCallback onStartup;
    private AussomCallback onIntro;
    private AussomCallback onLoading;
    private AussomCallback onMainMenu;
    private AussomCallback onGameMenu;

    public AussomSceneFactory(Environment env) {
        this.env = env;
    }

    public void setOnStartupScene(AussomCallback cb)  { this.onStartup = cb; }
    public void setOnIntroScene(AussomCallback cb)    { this.onIntro = cb; }
    public void setOnLoadingScene(AussomCallback cb)  { this.onLoading = cb; }
    public void setOnMainMenu(AussomCallback cb)      { this.onMainMenu = cb; }
    public void setOnGameMenu(AussomCallback cb)      { this.onGameMenu = cb; }

    @Override
    public StartupScene newStartup(int width, int height) {
        // The fallback uses the requested size, so a missing callback and an unusable return value
        // produce the same scene.
        if (onStartup == null) return new FXGLStartupScene(width, height);
        AussomList args = new AussomList();
        // The callback gets exactly two arguments, width and then height, each as an AussomInt.
        args.add(new AussomInt(width));
        args.add(new AussomInt(height));
        AussomType ret = onStartup.call(env, args);
        StartupScene s = unwrapAs(ret, StartupScene.class);
        return s != null ? s : new FXGLStartupScene(width, height);
    }

    @Override
    public IntroScene newIntro() {
        if (onIntro == null) return new FXGLIntroScene();
        AussomType ret = onIntro.call(env, new AussomList());
        IntroScene s = unwrapAs(ret, IntroScene.class);
        return s != null ? s : new FXGLIntroScene();
    }

    @Override
    public LoadingScene newLoadingScene() {
        if (onLoading == null) return new FXGLLoadingScene();
        AussomType ret = onLoading.call(env, new AussomList());
        LoadingScene s = unwrapAs(ret, LoadingScene.class);
        return s != null ? s : new FXGLLoadingScene();
    }

    @Override
    public FXGLMenu newMainMenu() {
        // Main and game menus share FXGLMenu as their return type; only the MenuType given to the
        // default tells them apart.
        if (onMainMenu == null) return new FXGLDefaultMenu(MenuType.MAIN_MENU);
        AussomType ret = onMainMenu.call(env, new AussomList());
        FXGLMenu m = unwrapAs(ret, FXGLMenu.class);
        return m != null ? m : new FXGLDefaultMenu(MenuType.MAIN_MENU);
    }

    @Override
    public FXGLMenu newGameMenu() {
        if (onGameMenu == null) return new FXGLDefaultMenu(MenuType.GAME_MENU);
        AussomType ret = onGameMenu.call(env, new AussomList());
        FXGLMenu m = unwrapAs(ret, FXGLMenu.class);
        return m != null ? m : new FXGLDefaultMenu(MenuType.GAME_MENU);
    }

    /**
     * Unwrap Aussom scene wrapper.  Accepts either a plain
     * AussomJavaObject (extern is the backing Java scene) or an Aussom
     * object that has an {@code obj} member whose extern is an
     * AussomJavaObject.
     */
    private <T> T unwrapAs(AussomType ret, Class<T> type) {
        // A script null or a Java null returns null at once, so the caller picks the default.
        if (ret == null || ret.isNull()) return null;
        Object backing = ret;
        // Resolution order is the object's own extern if it is an AussomJavaObject, else the
        // extern of its "obj" member. For example, a callback that returns a script wrapper whose
        // "obj" member holds an FXGLMenu gives that menu to newMainMenu. Returning an AussomInt
        // leaves backing as the AussomInt itself, which fails the type check.
        if (ret instanceof AussomObject ao) {
            Object ext = ao.getExternObject();
            if (ext instanceof AussomJavaObject) {
                backing = ((AussomJavaObject) ext).getObj();
            } else {
                AussomType om = ao.getMembers().get("obj");
                if (om instanceof AussomObject) {
                    Object oExt = ((AussomObject) om).getExternObject();
                    if (oExt instanceof AussomJavaObject) {
                        backing = ((AussomJavaObject) oExt).getObj();
                    }
                }
            }
        }
        // isInstance accepts subclasses, so any LoadingScene subtype satisfies newLoadingScene. A
        // type mismatch returns null instead of throwing.
        if (type.isInstance(backing)) return type.cast(backing);
        return null;
    }

    /**
     * Same wrapping as the other adapters: an engine-made AussomJavaObject holding the object and
     * its class name. A null input gives null, and checked exceptions are rethrown unchecked.
     */
    private AussomObject wrapRaw(Object o) {
        if (o == null) return null;
        Engine eng = env.getEngine();
        try {
            AussomObject ao = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(o);
            ajo.setName(o.getClass().getName());
            return ao;
        } catch (aussomException ex) {
            throw new RuntimeException(ex);
        }
    }
}
