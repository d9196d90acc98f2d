package com.jalsalix.agr.ui;

import com.jalsalix.agr.store.AgrPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Discovers and loads themes. Built-in themes live on the classpath under
 * {@code /com/jalsalix/agr/ui/themes/<Name>/} (a self-contained package: manifest +
 * stylesheet + assets); user themes are directories under the user themes directory.
 * Importing/exporting a theme is just unpacking/zipping its directory; drop a new
 * directory into the user themes directory to add a theme.
 */
public final class Themes {

    private static final String RESOURCE_BASE = "/com/jalsalix/agr/ui/themes/";

    /**
     * Built-in themes, in display order: six standard (Dark, Light, Aussom,
     * Catppuccin Latte/Mocha, Synthwave Neon) plus fourteen unorthodox directions
     * (Tokyo Nights, Gruvbox, Frutiger Aero, Terminal Green, Hacker CRT,
     * Vaporwave, Everforest, Voxel, Glassmorphism, Neubrutalism). Each is a
     * self-contained package directory under {@code /com/jalsalix/agr/ui/themes/}.
     */
    private static final List<String> BUILTIN = List.of(
            "Dark", "Light", "Aussom", "Catppuccin Latte", "Catppuccin Mocha", "Synthwave Neon",
            "Tokyo Nights Dark", "Tokyo Nights Light", "Gruvbox Dark", "Gruvbox Light",
            "Frutiger Aero", "Terminal Green", "Hacker CRT", "Vaporwave",
            "Everforest Dark", "Everforest Light", "Voxel Dark", "Voxel Light",
            "Glassmorphism", "Neubrutalism");

    /** Built-in theme whose stylesheet is the last-resort fallback. */
    private static final String DEFAULT = "Dark";
    private final AgrPaths paths;

    public Themes(AgrPaths paths) { this.paths = paths; }

    /** Built-in packages (known from the registry) followed by valid user-dir packages. */
    public List<String> available() {
        // Built-ins come first in registry order; a user directory with a built-in's name is not
        // listed twice, and built-in lookups still win for that name.
        List<String> out = new ArrayList<>(BUILTIN);
        Path dir = paths.themesDir();
        if (Files.isDirectory(dir)) {
            // An unreadable themes directory leaves just the built-ins in the list instead of
            // failing.
            try (Stream<Path> stream = Files.list(dir)) {
                for (Path p : (Iterable<Path>) stream::iterator) {
                    // A user directory counts as a theme only if it holds a theme.yaml; stray
                    // files and incomplete directories are skipped.
                    if (!Files.isDirectory(p) || !Files.isRegularFile(p.resolve("theme.yaml"))) continue;
                    String name = p.getFileName().toString();
                    if (!out.contains(name)) out.add(name);
                }
            } catch (IOException ignored) { }
        }
        return out;
    }

    /**
     * External URL of the theme's stylesheet, or the Dark stylesheet if the
     * requested theme can't be loaded.
     */
    public String cssUrl(String name) {
        try {
            ThemeManifest m = manifest(name);
            if (isBuiltin(name)) {
                // Built-in stylesheets resolve against the classpath, so the URL may be a jar: URL
                // instead of a file URI.
                URL res = Themes.class.getResource(RESOURCE_BASE + name + "/" + m.getStylesheet());
                return res == null ? fallbackCss() : res.toExternalForm();
            }
            Path css = themeDir(name).resolve(m.getStylesheet());
            return Files.isRegularFile(css) ? css.toUri().toString() : fallbackCss();
        } catch (IOException e) {
            // A missing or unparsable manifest also falls back to Dark, so callers always get a
            // usable stylesheet unless Dark itself is absent.
            return fallbackCss();
        }
    }

    /** The built-in Dark stylesheet (last-resort fallback), or null if absent. */
    private String fallbackCss() {
        // The fallback path is fixed to theme.css and never reads Dark's manifest, so a broken
        // Dark manifest cannot break the fallback.
        URL res = Themes.class.getResource(RESOURCE_BASE + DEFAULT + "/theme.css");
        return res == null ? null : res.toExternalForm();
    }

    /** Reads and parses the manifest of a theme (built-in or user). */
    public ThemeManifest manifest(String name) throws IOException {
        if (isBuiltin(name)) {
            try (InputStream in = Themes.class.getResourceAsStream(RESOURCE_BASE + name + "/theme.yaml")) {
                if (in == null) throw new IOException("Built-in theme not found: " + name);
                return ThemeManifest.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        Path mf = themeDir(name).resolve("theme.yaml");
        // Checked up front so a missing user theme reports its name instead of a bare
        // file-not-found path.
        if (!Files.isRegularFile(mf)) throw new IOException("Theme not found: " + name);
        try (Reader r = Files.newBufferedReader(mf, StandardCharsets.UTF_8)) {
            return ThemeManifest.parse(r);
        }
    }

    /** Whether {@code name} is a built-in (jar-resource) theme. */
    public boolean isBuiltin(String name) { return BUILTIN.contains(name); }

    /** The filesystem directory of a theme package in the user themes directory; only meaningful for user themes. */
    public Path themeDir(String name) { return paths.themesDir().resolve(name); }

    /** Filesystem path of the theme's stylesheet (user themes only). */
    public Path stylesheetFile(String name) throws IOException {
        // The manifest is still read through the built-in branch for a built-in name, but the
        // returned path points into the user directory.
        return themeDir(name).resolve(manifest(name).getStylesheet());
    }

    public boolean exists(String name) { return available().contains(name); }

    /** Raw text of the theme's stylesheet (works for built-in and user themes). */
    public String readCss(String name) throws IOException {
        ThemeManifest m = manifest(name);
        if (isBuiltin(name)) {
            try (InputStream in = Themes.class.getResourceAsStream(RESOURCE_BASE + name + "/" + m.getStylesheet())) {
                if (in == null) throw new IOException("Stylesheet not found for theme: " + name);
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // Unlike readPackageText, no existence check here, so a missing user stylesheet surfaces
        // as the read's own IOException.
        return Files.readString(themeDir(name).resolve(m.getStylesheet()));
    }

    /**
     * Raw text of any file inside a theme package by package-relative path (e.g.
     * {@code "theme.yaml"}, {@code "theme.css"}, {@code "assets/bg.css"}). Works for
     * built-in (jar-resource) and user themes.
     */
    public String readPackageText(String name, String rel) throws IOException {
        if (isBuiltin(name)) {
            try (InputStream in = Themes.class.getResourceAsStream(RESOURCE_BASE + name + "/" + rel)) {
                if (in == null) throw new IOException("Package file not found: " + name + "/" + rel);
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Path f = themeDir(name).resolve(rel);
        if (!Files.isRegularFile(f)) throw new IOException("Package file not found: " + f);
        return Files.readString(f);
    }

    /**
     * Raw bytes of any file inside a theme package by package-relative path (e.g.
     * {@code "assets/icon.svg"}). Works for built-in (jar-resource) and user themes.
     */
    public byte[] readPackageBytes(String name, String rel) throws IOException {
        if (isBuiltin(name)) {
            try (InputStream in = Themes.class.getResourceAsStream(RESOURCE_BASE + name + "/" + rel)) {
                if (in == null) throw new IOException("Package file not found: " + name + "/" + rel);
                return in.readAllBytes();
            }
        }
        Path f = themeDir(name).resolve(rel);
        if (!Files.isRegularFile(f)) throw new IOException("Package file not found: " + f);
        return Files.readAllBytes(f);
    }

    /**
     * Copies any theme (built-in or user) into the user themes directory as
     * {@code newName}, as a starting point for a custom theme. Returns the new theme directory.
     */
    public Path duplicate(String source, String newName) throws IOException {
        Path dest = themeDir(newName);
        // The destination is not cleared first; copying over an existing theme overwrites matching
        // files and keeps any extra ones.
        if (isBuiltin(source)) copyResourceTree(RESOURCE_BASE + source, dest);
        else copyDirTree(themeDir(source), dest);
        return dest;
    }

    /**
     * Reads only the manifest of a theme package zip (no full unpack). Throws if the zip has
     * no {@code theme.yaml} at its root (i.e. not a theme package).
     */
    public ThemeManifest manifestOf(Path athm) throws IOException {
        // Only the central directory and the root theme.yaml are read, so checking a package stays
        // cheap for large archives.
        try (ZipFile zf = new ZipFile(athm.toFile())) {
            ZipEntry e = zf.getEntry("theme.yaml");
            if (e == null) throw new IOException("Not a theme package: no theme.yaml at the archive root.");
            try (Reader r = new InputStreamReader(zf.getInputStream(e), StandardCharsets.UTF_8)) {
                return ThemeManifest.parse(r);
            }
        }
    }

    /**
     * Imports a theme package zip as the user theme {@code destName}, replacing any
     * existing theme of that name. Returns the installed directory.
     */
    public Path importPackage(Path athm, String destName) throws IOException {
        // Unpacking to a temp directory first means a bad package is rejected before the existing
        // theme is touched.
        Path tmp = Files.createTempDirectory("agr-theme-import");
        try {
            unzipInto(athm, tmp);
            Path mf = tmp.resolve("theme.yaml");
            if (!Files.isRegularFile(mf)) throw new IOException("Not a theme package: missing theme.yaml.");
            ThemeManifest m;
            try (Reader r = Files.newBufferedReader(mf, StandardCharsets.UTF_8)) { m = ThemeManifest.parse(r); }
            // The stylesheet named by the manifest must exist in the package, otherwise cssUrl
            // would silently fall back to Dark after import.
            if (!Files.isRegularFile(tmp.resolve(m.getStylesheet()))) {
                throw new IOException("Package stylesheet '" + m.getStylesheet() + "' is missing.");
            }
            Path dest = themeDir(destName);
            // The old theme is removed only after validation passes, so importing replaces it
            // completely instead of merging files.
            deleteTree(dest);
            Files.createDirectories(dest.getParent());
            copyDirTree(tmp, dest);
            return dest;
        } finally {
            // The temp directory is removed on success and on every failure path.
            deleteTree(tmp);
        }
    }

    /** Exports a theme (built-in or user) as a zipped package ({@code .athm}) at {@code destAthm}. */
    public void exportPackage(String name, Path destAthm) throws IOException {
        if (isBuiltin(name)) {
            Path tmp = Files.createTempDirectory("agr-theme-export");
            try {
                // Built-ins are copied out to a real directory first because zipDir walks a
                // filesystem tree.
                copyResourceTree(RESOURCE_BASE + name, tmp);
                zipDir(tmp, destAthm);
            } finally {
                deleteTree(tmp);
            }
        } else {
            zipDir(themeDir(name), destAthm);
        }
    }

    /** Deletes a user theme; refuses built-in themes. */
    public void delete(String name) throws IOException {
        if (isBuiltin(name)) throw new IOException("Cannot delete a built-in theme: " + name);
        deleteTree(themeDir(name));
    }

    /** The theme after {@code current} in the order (wrapping). */
    public String next(String current) {
        List<String> all = available();
        int i = all.indexOf(current);
        // An unknown current theme restarts at the first entry; the list is never empty while
        // built-ins exist.
        if (i < 0) return all.isEmpty() ? current : all.get(0);
        // Example: with 20 themes, index 19 wraps to 0.
        return all.get((i + 1) % all.size());
    }

    // ---- packaging helpers ----

    /**
     * Recursively copies the package tree at {@code resourceBase} (a classpath directory,
     * "/"-prefixed) into {@code dest}. Handles both an exploded classpath (directory URL)
     * and a jar (jar: URL → open that entry tree as a filesystem).
     */
    private static void copyResourceTree(String resourceBase, Path dest) throws IOException {
        URL url = Themes.class.getResource(resourceBase);
        if (url == null) throw new IOException("Theme resource not found: " + resourceBase);
        URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            throw new IOException("Bad theme resource URI: " + resourceBase, e);
        }
        if ("jar".equals(uri.getScheme())) {
            // Everything up to "!/" names the jar, the rest is the directory inside it.
            String s = uri.toString();                       // jar:file:/x/app.jar!/com/.../Dark/
            int bang = s.indexOf("!/");
            URI jarUri = URI.create(s.substring(0, bang));   // jar:file:/x/app.jar
            // Decoded, so a name with a space ("Catppuccin%20Latte" in the URI) finds its entry.
            String inner = URI.create(s.substring(bang + 1)).getPath(); // /com/.../Dark/
            FileSystem fs = null;
            boolean created = false;
            try {
                try {
                    fs = FileSystems.getFileSystem(jarUri);
                } catch (RuntimeException notOpen) {
                    fs = FileSystems.newFileSystem(jarUri, Map.of());
                    created = true;
                }
                copyDirTree(fs.getPath(inner), dest);
            } finally {
                // Closing a filesystem opened elsewhere would break other code still reading from
                // the jar.
                if (created && fs != null) fs.close();       // never close a pre-existing fs
            }
        } else {
            copyDirTree(Paths.get(uri), dest);               // exploded classpath
        }
    }

    /** Recursively copies {@code src} (a dir, possibly in another filesystem) into {@code dest}. */
    private static void copyDirTree(Path src, Path dest) throws IOException {
        try (Stream<Path> walk = Files.walk(src)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path rel = src.relativize(p);
                Path target = dest;
                // Rebuilding the path part by part turns a zip or jar path into a path of dest's
                // filesystem; resolving the foreign Path directly would fail.
                for (Path part : rel) target = target.resolve(part.toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // Parents are created for files too, since the walk can reach a file before
                    // its directory in another filesystem layout.
                    Files.createDirectories(target.getParent());
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Zips the contents of {@code srcDir} to {@code destZip} (entry names are relative, "/"-separated). */
    private static void zipDir(Path srcDir, Path destZip) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(destZip));
             Stream<Path> walk = Files.walk(srcDir)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (Files.isDirectory(p)) continue;
                // Zip entry names must use "/" regardless of the host separator, e.g.
                // assets\bg.css becomes assets/bg.css.
                String entry = srcDir.relativize(p).toString().replace('\\', '/');
                zos.putNextEntry(new ZipEntry(entry));
                Files.copy(p, zos);
                zos.closeEntry();
            }
        }
    }

    /** Extracts a zip into {@code destDir}, guarding against zip-slip path traversal. */
    private static void unzipInto(Path zip, Path destDir) throws IOException {
        Path destNorm = destDir.toAbsolutePath().normalize();
        Files.createDirectories(destNorm);
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                // Normalizing after resolve collapses "..", so an entry like ../x lands outside
                // destNorm and is refused below.
                Path target = destNorm.resolve(e.getName()).normalize();
                if (!target.startsWith(destNorm)) {
                    throw new IOException("Refusing zip entry outside the target: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        }
    }

    /** Recursively deletes a directory (no-op if absent). */
    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is empty when
            // it is deleted.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(p);
            }
        }
    }
}
