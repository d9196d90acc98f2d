package com.jalsalix.apac;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * The {@code aussom.lock} file of an install root (a project folder, or the system-globals
 * modules folder): one entry per installed package with its version and whether it was installed
 * with {@code -fc}. Written by {@link Installer} and {@link Uninstaller}, listed by
 * {@code apac -lf}. YAML:
 *
 * <pre>
 * packages:
 * - name: foo
 *   version: 1.2.0
 *   forced: false
 * </pre>
 */
public final class Lockfile {

    /** File name of the lockfile in an install root. */
    public static final String FILE_NAME = "aussom.lock";

    private static final String HEADER = "# aussom.lock: packages installed here by apac. Written by apac; do not edit.\n";

    private final List<Entry> entries = new ArrayList<>();

    /** An empty lockfile. */
    public Lockfile() {
    }

    /**
     * Read a lockfile. An empty file has no entries; text that is not a lockfile raises
     * {@link IllegalArgumentException}.
     */
    public static Lockfile read(Path path) throws IOException {
        String text = Files.readString(path, StandardCharsets.UTF_8);
        Object root;
        try {
            root = new Yaml().load(text);
        } catch (YAMLException ex) {
            throw new IllegalArgumentException("malformed lockfile " + path + ": " + ex.getMessage());
        }
        Lockfile lock = new Lockfile();
        if (root == null) return lock;
        Object list = root instanceof Map ? ((Map<?, ?>) root).get("packages") : root;
        if (list == null) return lock;
        if (!(root instanceof Map) || !(list instanceof List)) {
            throw new IllegalArgumentException("malformed lockfile " + path + ": expected a 'packages' list");
        }
        for (Object o : (List<?>) list) {
            if (!(o instanceof Map) || ((Map<?, ?>) o).get("name") == null
                    || ((Map<?, ?>) o).get("version") == null) {
                throw new IllegalArgumentException("malformed lockfile " + path
                        + ": each package needs a name and a version");
            }
            Map<?, ?> m = (Map<?, ?>) o;
            lock.entries.add(new Entry(String.valueOf(m.get("name")), String.valueOf(m.get("version")),
                    Boolean.TRUE.equals(m.get("forced"))));
        }
        return lock;
    }

    /** The lockfile at {@code path}, or an empty one when there is no file. */
    static Lockfile readOrEmpty(Path path) throws IOException {
        return Files.isRegularFile(path) ? read(path) : new Lockfile();
    }

    /** Write this lockfile to {@code path} (through a temporary file, then a move). */
    public void write(Path path) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Entry e : entries) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", e.name);
            m.put("version", e.version);
            m.put("forced", e.forced);
            list.add(m);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("packages", list);
        String text = HEADER + Packager.blockYaml(root);
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
    }

    public List<Entry> entries() {
        return Collections.unmodifiableList(entries);
    }

    /** The entry of package {@code name}, or {@code null}. */
    public Entry find(String name) {
        for (Entry e : entries) {
            if (e.name.equals(name)) return e;
        }
        return null;
    }

    /** Adds {@code entry}, replacing the entry of the same name in its place. */
    public void put(Entry entry) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).name.equals(entry.name)) {
                entries.set(i, entry);
                return;
            }
        }
        entries.add(entry);
    }

    /** Removes the entry of package {@code name}; {@code false} when there was none. */
    public boolean remove(String name) {
        return entries.removeIf(e -> e.name.equals(name));
    }

    /** One installed package. */
    public static final class Entry {
        private final String name;
        private final String version;
        private final boolean forced;

        public Entry(String name, String version, boolean forced) {
            this.name = name;
            this.version = version;
            this.forced = forced;
        }

        public String getName() { return name; }
        public String getVersion() { return version; }
        /** Whether the install bypassed the compatibility check ({@code -fc}). */
        public boolean isForced() { return forced; }
    }
}
