package com.jalsalix.agr.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The user's agr folder ({@code ~/.agr}) and the files and folders the app keeps in it. The folder
 * is created on construction, since callers write into {@link #home()} directly.
 */
public final class AgrPaths {

    private final Path home;

    /** The default folder, {@code ~/.agr}. */
    public AgrPaths() {
        // Resolved against the JVM's user.home property.
        this(Paths.get(System.getProperty("user.home"), ".agr"));
    }

    /**
     * @param home The agr folder to use.
     */
    public AgrPaths(Path home) {
        this.home = home;
        try {
            // Construction never throws: if the folder cannot be made, the first write into it
            // reports the error.
            Files.createDirectories(home);
        } catch (IOException ignored) {
            // writes into home report their own failure
        }
    }

    /** The agr folder itself. */
    public Path home() {
        return home;
    }

    /** The settings file, {@code config.yaml}. */
    public Path configFile() {
        return home.resolve("config.yaml");
    }

    /** The active key bindings, {@code keybindings.yaml}. */
    public Path keybindingsFile() {
        return home.resolve("keybindings.yaml");
    }

    /** User themes, one folder per theme. */
    public Path themesDir() {
        // These methods only resolve paths; nothing below home is created here.
        return home.resolve("themes");
    }

    /** The documentation search index. */
    public Path docIndexDir() {
        return home.resolve("doc-index");
    }

    /** Downloaded models, for {@code ModelStore}. */
    public Path modelsDir() {
        return home.resolve("models");
    }
}
