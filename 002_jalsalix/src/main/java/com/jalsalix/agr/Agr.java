package com.jalsalix.agr;

import com.aussom.Engine;
import com.jalsalix.agr.bridge.AgrBridge;
import com.jalsalix.agr.bridge.ThemeBridge;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.store.Config;
import com.jalsalix.agr.ui.OutputLog;
import com.jalsalix.agr.ui.Shell;
import com.jalsalix.agr.ui.Themes;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Starts agr: the settings folder ({@code ~/.agr}),
 * its config and key bindings, the themes, and the {@link Shell} window with its engine.
 */
public final class Agr {

    private Agr() {
    }

    public static void main(String[] args) {
        // The paths are created before the FX toolkit starts and are captured by the startup
        // lambda.
        AgrPaths paths = new AgrPaths();
        // Platform.startup is used instead of an Application subclass, and it may run only once
        // per JVM.
        Platform.startup(() -> {
            Shell shell = open(new Stage(), paths);
            // Closing the window (which saved everything) ends the program once the close has
            // finished; the language server's idle pool threads would otherwise keep it a minute.
            shell.getStage().setOnHidden(e -> Platform.runLater(() -> {
                Platform.exit();
                System.exit(0);
            }));
            shell.show();
        });
    }

    /** Builds the Shell on {@code stage} over the settings in {@code paths}; FX thread. */
    public static Shell open(Stage stage, AgrPaths paths) {
        Config config = Config.load(paths);
        KeyBindings keys = new KeyBindings(paths);
        // The bindings must be initialised before the Shell receives them.
        keys.init();
        Themes themes = new Themes(paths);
        // The engine factory is passed in so the Shell can make engines wired to itself, not only
        // one at startup.
        return new Shell(stage, paths, config, keys, themes, Agr::newEngine);
    }

    /**
     * A new engine whose output and log go to the shell's transcript, with the stdlib modules,
     * {@code agr} (draw pane, theme hooks) and {@code theme} (theme decoration, hooks,
     * folder).
     */
    static Engine newEngine(Shell shell) {
        Engine engine = new Engine();
        engine.setLogger(new OutputLog(shell));
        // The names "agr" and "theme" are the module names scripts use, so renaming them breaks
        // existing scripts.
        engine.addExternClass("agr", AgrBridge.class);
        engine.addExternClass("theme", ThemeBridge.class);
        return engine;
    }
}
