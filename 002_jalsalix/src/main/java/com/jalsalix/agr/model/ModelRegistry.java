/*
 * Loads the catalogue of downloadable models from a YAML resource that sits beside this class.
 * bundled opens the resource and passes a UTF-8 reader to parse, which turns each item of a
 * top-level list into a ModelEntry via entry, str and num. A missing resource, a read error or a
 * parse exception each give an empty registry instead of an exception, logged only at FINE level.
 * Entries keep file order, and byId returns the first one whose id matches.
 */
package com.jalsalix.agr.model;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * The models the app offers for download, read from the bundled {@code models.yaml}.
 */
public final class ModelRegistry {
    private static final Logger LOG = Logger.getLogger(ModelRegistry.class.getName());
    private static final String RESOURCE = "models.yaml";

    private final List<ModelEntry> entries;

    private ModelRegistry(List<ModelEntry> entries) {
        this.entries = entries;
    }

    /** The registry baked into the JAR. Never fails: a missing or broken file yields an empty one. */
    public static ModelRegistry bundled() {
        // A relative resource name resolves against this class's package, so the file must sit in
        // the same package directory inside the JAR.
        try (InputStream in = ModelRegistry.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                LOG.fine("No bundled model registry");
                return new ModelRegistry(List.of());
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return parse(r);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "Could not read the model registry", e);
            return new ModelRegistry(List.of());
        }
    }

    /** Parses registry YAML. Entries missing an id, file, or repo are skipped. */
    public static ModelRegistry parse(Reader source) {
        List<ModelEntry> out = new ArrayList<>();
        try {
            Object root = new Yaml().load(source);
            // A root that is not a sequence, such as a map, a scalar or an empty document that
            // loads as null, gives an empty registry and logs nothing.
            if (root instanceof List<?> list) {
                for (Object item : list) {
                    ModelEntry e = entry(item);
                    if (e != null) {
                        out.add(e);
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "Could not parse the model registry", e);
            // Entries collected before the failure are dropped, so a broken document yields
            // nothing rather than a partial list.
            return new ModelRegistry(List.of());
        }
        return new ModelRegistry(out);
    }

    private static ModelEntry entry(Object item) {
        if (!(item instanceof Map<?, ?> map)) {
            return null;
        }
        String id = str(map.get("id"));
        String file = str(map.get("file"));
        String repo = str(map.get("repo"));
        // str maps null to "", so a missing key and a blank value are both skipped.
        if (id.isBlank() || file.isBlank() || repo.isBlank()) {
            LOG.fine("Skipping incomplete model entry: " + id);
            return null;
        }
        String name = str(map.get("name"));
        if (name.isBlank()) {
            name = id;
        }
        // recommended is set only when the parser produced Boolean.TRUE, so a quoted "true" loads
        // as a string and counts as false.
        return new ModelEntry(
                id,
                name,
                str(map.get("description")),
                repo,
                file,
                num(map.get("bytes")),
                str(map.get("sha256")),
                Boolean.TRUE.equals(map.get("recommended")));
    }

    private static String str(Object v) {
        return v == null ? "" : v.toString().strip();
    }

    private static long num(Object v) {
        // A float such as 4.2e9 is truncated by longValue; a digit string like "1200" is parsed
        // below, and anything else, including a missing key, becomes 0, which the downloader
        // treats as an unknown size.
        if (v instanceof Number n) {
            return n.longValue();
        }
        try {
            return Long.parseLong(str(v));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** Every offered model, in file order. */
    public List<ModelEntry> entries() {
        return Collections.unmodifiableList(entries);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The entry with the given id, or {@code null}. */
    public ModelEntry byId(String id) {
        for (ModelEntry e : entries) {
            if (e.getId().equals(id)) {
                return e;
            }
        }
        return null;
    }
}
