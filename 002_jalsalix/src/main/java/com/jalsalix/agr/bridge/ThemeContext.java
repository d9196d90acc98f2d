package com.jalsalix.agr.bridge;

import com.aussom.types.AussomCallback;

import java.nio.file.Path;

import javafx.scene.layout.Pane;

/**
 * Host-side handles for a theme: the decoration {@link Pane}, the theme directory,
 * and the graphics-ready callback.
 */
public final class ThemeContext {
    /**
     * Decoration and directory stay fixed for the life of the context; only the callback can
     * change.
     */
    private final Pane decoration;
    private final Path themeDir;
    /**
     * Remains null until a theme calls onGraphicsReady, and a later call replaces it.
     */
    private AussomCallback graphicsReadyCallback;

    public ThemeContext(Pane decoration, Path themeDir) {
        this.decoration = decoration;
        this.themeDir = themeDir;
    }

    public Pane getDecoration() { return decoration; }

    public Path getThemeDir() { return themeDir; }

    public AussomCallback getGraphicsReadyCallback() {
        return graphicsReadyCallback;
    }

    public void setGraphicsReadyCallback(AussomCallback cb) {
        this.graphicsReadyCallback = cb;
    }
}
