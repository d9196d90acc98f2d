package com.jalsalix.agr.ui.help;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Loads the "guides" section from a {@code guides.json} manifest (its schema is
 * {@code [{"name","description","path"}, ...]}). {@link Guide#htmlPage()} maps an
 * entry's {@code path} to its help page name. Best-effort: a missing file or a bad
 * parse yields an empty list.
 */
public final class DocGuides {

    /** One entry from the guides manifest. */
    public static final class Guide {
        private String name;          // e.g. "0-001-Using-agr-Studio"
        private String path;          // source path of the guide; its basename names the help page
        private String description;

        /**
         * Gson leaves absent JSON fields null; the accessors turn them into empty strings.
         */
        public String name() { return name == null ? "" : name; }
        public String description() { return description == null ? "" : description; }

        /** Help page filename derived from {@code path} (empty if no path). */
        public String htmlPage() { return htmlPageFor(path); }
    }

    private DocGuides() { }

    /**
     * Reads {@code guides.json} from the expected location, or an empty list on any
     * failure.
     */
    public static List<Guide> load(DocPaths docPaths) {
        return load(docPaths, "guides.json");
    }

    /**
     * Reads a topic manifest with the same {@code [{"name","description","path"}, ...]}
     * schema from the expected location, or an empty list on any failure.
     */
    public static List<Guide> load(DocPaths docPaths, String fileName) {
        Path file = resolve(docPaths, fileName);
        if (file == null) return List.of();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Type type = new TypeToken<List<Guide>>() { }.getType();
            // Gson returns null for an empty file, which is mapped to an empty list below.
            List<Guide> guides = new Gson().fromJson(r, type);
            return guides == null ? List.of() : guides;
        } catch (Exception ex) {
            return List.of();
        }
    }

    /**
     * Maps a guide entry's {@code path} to its built help page filename: take the
     * part after the last "/" and append {@code .html}. A null path yields an
     * empty string.
     */
    static String htmlPageFor(String path) {
        if (path == null) return "";
        String base = path;
        int slash = base.lastIndexOf('/');
        // Example: "guides/0-001-Using-agr-Studio" gives "0-001-Using-agr-Studio.html"; a path
        // without "/" is used whole.
        if (slash >= 0) base = base.substring(slash + 1);
        return base + ".html";
    }

    /**
     * Locates the file: first beside the local docs root (the parent of its
     * {@code html} dir), then in the dev sibling checkout
     * {@code ../aussom-cli-docs/src-docs/<file>}; null if neither exists.
     */
    private static Path resolve(DocPaths docPaths, String fileName) {
        if (docPaths != null && docPaths.isLocal() && docPaths.htmlDir() != null) {
            // The manifest sits beside the html directory, e.g. docs/guides.json next to
            // docs/html.
            Path installed = docPaths.htmlDir().getParent().resolve(fileName);
            if (Files.isRegularFile(installed)) return installed;
        }
        // Relative to the working directory, so this only resolves when run from a sibling
        // checkout.
        Path dev = Paths.get("..", "aussom-cli-docs", "src-docs", fileName);
        if (Files.isRegularFile(dev)) return dev;
        return null;
    }
}
