package com.jalsalix.agr.ui;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A theme package's {@code theme.yaml}: names the package's stylesheet (default {@code theme.css}).
 */
public final class ThemeManifest {

    private final String stylesheet;

    private ThemeManifest(String stylesheet) {
        this.stylesheet = stylesheet;
    }

    /** Parses a manifest; throws when it is not a YAML mapping. */
    public static ThemeManifest parse(Reader r) throws IOException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(r);
        } catch (RuntimeException e) {
            throw new IOException("Bad theme.yaml: " + e.getMessage(), e);
        }
        if (!(root instanceof Map<?, ?> m)) throw new IOException("Bad theme.yaml: not a mapping.");
        Object css = m.get("stylesheet");
        return new ThemeManifest(css == null || css.toString().isBlank() ? "theme.css" : css.toString().strip());
    }

    /** The stylesheet's path inside the package, e.g. {@code theme.css}. */
    public String getStylesheet() {
        return stylesheet;
    }
}
