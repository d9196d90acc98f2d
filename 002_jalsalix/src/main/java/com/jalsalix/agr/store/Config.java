package com.jalsalix.agr.store;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The settings file {@code ~/.agr/config.yaml}: the docs path, the documentation window's zoom,
 * size and position (NaN = not set), and the llama library path. Missing or unreadable values keep
 * their defaults.
 */
public final class Config {
    private static final Logger LOG = Logger.getLogger(Config.class.getName());

    private final Path file;

    private String docsPath;
    private String llamaLibPath;
    private double docWindowZoom = 1.0;
    private double docWindowWidth = 1000;
    private double docWindowHeight = 760;
    private double docWindowX = Double.NaN;
    private double docWindowY = Double.NaN;

    private Config(Path file) {
        this.file = file;
    }

    /** Reads the settings file of {@code paths}; a missing or broken file gives the defaults. */
    public static Config load(AgrPaths paths) {
        Config c = new Config(paths.configFile());
        if (!Files.isRegularFile(c.file)) {
            return c;
        }
        try (Reader r = Files.newBufferedReader(c.file, StandardCharsets.UTF_8)) {
            // SafeConstructor builds only plain maps, lists, strings and numbers, never arbitrary
            // Java objects named by YAML tags.
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(r);
            // A file whose top level is not a map (empty, a list or a scalar) keeps every default.
            if (root instanceof Map<?, ?> m) {
                c.docsPath = str(m.get("docsPath"));
                c.llamaLibPath = str(m.get("llamaLibPath"));
                c.docWindowZoom = num(m.get("docWindowZoom"), c.docWindowZoom);
                c.docWindowWidth = num(m.get("docWindowWidth"), c.docWindowWidth);
                c.docWindowHeight = num(m.get("docWindowHeight"), c.docWindowHeight);
                c.docWindowX = num(m.get("docWindowX"), c.docWindowX);
                c.docWindowY = num(m.get("docWindowY"), c.docWindowY);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "Could not read " + c.file, e);
        }
        return c;
    }

    /** Writes the settings file; a failure is logged, not thrown. */
    public void save() {
        Map<String, Object> out = new LinkedHashMap<>();
        // An unset path is written as a YAML null and reads back as null through str().
        out.put("docsPath", docsPath);
        out.put("llamaLibPath", llamaLibPath);
        out.put("docWindowZoom", docWindowZoom);
        out.put("docWindowWidth", docWindowWidth);
        out.put("docWindowHeight", docWindowHeight);
        // An unset position is left out, so it reads back as NaN.
        if (!Double.isNaN(docWindowX) && !Double.isNaN(docWindowY)) {
            out.put("docWindowX", docWindowX);
            out.put("docWindowY", docWindowY);
        }
        DumperOptions opts = new DumperOptions();
        // Block style writes one key per line instead of a single {...} line.
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            // The folder is made again if it is missing, so saving does not depend on AgrPaths
            // having created it.
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new Yaml(opts).dump(out, w);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not save " + file, e);
        }
    }

    private static String str(Object v) {
        // A blank value counts as unset. Others are stripped, e.g. "  /opt/docs " gives
        // "/opt/docs", and a number such as 5 gives "5".
        return v == null || v.toString().isBlank() ? null : v.toString().strip();
    }

    private static double num(Object v, double dflt) {
        // Any YAML number, int or float, is accepted, e.g. 800 reads as 800.0. A quoted "800" is a
        // string and keeps the default.
        return v instanceof Number n ? n.doubleValue() : dflt;
    }

    /** The docs/html folder to use before the installed docs, or null. */
    public String getDocsPath() { return docsPath; }

    /** The folder of the llama.cpp libraries, or null for the bundled ones. */
    public String getLlamaLibPath() { return llamaLibPath; }

    public double getDocWindowZoom() { return docWindowZoom; }

    public void setDocWindowZoom(double v) { docWindowZoom = v; }

    public double getDocWindowWidth() { return docWindowWidth; }

    public void setDocWindowWidth(double v) { docWindowWidth = v; }

    public double getDocWindowHeight() { return docWindowHeight; }

    public void setDocWindowHeight(double v) { docWindowHeight = v; }

    public double getDocWindowX() { return docWindowX; }

    public void setDocWindowX(double v) { docWindowX = v; }

    public double getDocWindowY() { return docWindowY; }

    public void setDocWindowY(double v) { docWindowY = v; }
}
