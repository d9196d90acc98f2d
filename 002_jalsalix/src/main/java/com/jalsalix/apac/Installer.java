package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs package zips into an install root: a project folder, or the system-globals modules
 * folder ({@link #forGlobal()}). A package named {@code foo} goes to {@code <root>/foo/} (the zip's
 * entries, {@code package.yaml} among them) and is recorded in {@code <root>/aussom.lock} with its
 * version and whether the install was forced.
 */
public final class Installer {

    private final Path root;

    public Installer(Path root) {
        this.root = root;
    }

    /** The installer of the system-globals tier ({@code -g}): root {@link SystemGlobals#getModulesDir()}. */
    public static Installer forGlobal() {
        return new Installer(SystemGlobals.getModulesDir());
    }

    /**
     * Install the package zip {@code zip}. Its {@code package.yaml} must be valid (see
     * {@link Packager}); each of its dependencies must be installed in this root at a version in
     * range, unless {@code forced}. An entry that would land outside the package folder raises
     * {@link ZipUnsafeEntryException} before anything is written. A previous install of the same
     * package is replaced.
     */
    public void installLocalZip(Path zip, boolean forced, Tui tui) throws IOException {
        tui.info("Installing " + zip + " into " + root);
        tui.startStatus("Installing");
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            ZipEntry manifestEntry = zf.getEntry(Packager.MANIFEST);
            if (manifestEntry == null || manifestEntry.isDirectory()) {
                throw new Packager.PackageValidationException("MISSING_MANIFEST",
                        "no " + Packager.MANIFEST + " at the root of " + zip);
            }
            String text;
            try (InputStream in = zf.getInputStream(manifestEntry)) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Packager.Manifest manifest = Packager.readManifest(text, zip + "!/" + Packager.MANIFEST);
            Path target = root.resolve(manifest.name);

            // Every entry is checked before the first write, so a refused zip leaves nothing behind.
            List<? extends ZipEntry> entries = zf.stream().toList();
            for (ZipEntry e : entries) {
                checkEntry(e.getName(), target);
            }
            tui.tickStatus(20);

            Path lockPath = root.resolve(Lockfile.FILE_NAME);
            Lockfile lock = Lockfile.readOrEmpty(lockPath);
            checkDependencies(manifest, lock, forced, tui);
            if (Files.exists(target) && lock.find(manifest.name) == null) {
                throw new IllegalArgumentException(target + " exists but was not installed by apac;"
                        + " move it away before installing " + manifest.name);
            }

            Path staging = root.resolve("." + manifest.name + ".installing");
            deleteTree(staging);
            try {
                Files.createDirectories(staging);
                int done = 0;
                for (ZipEntry e : entries) {
                    Path out = staging.resolve(e.getName()).normalize();
                    if (e.isDirectory()) {
                        Files.createDirectories(out);
                    } else {
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zf.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    done++;
                    tui.tickStatus(20 + 70 * done / entries.size());
                }
                deleteTree(target);
                Files.move(staging, target);
            } finally {
                deleteTree(staging);
            }

            lock.put(new Lockfile.Entry(manifest.name, manifest.version, forced));
            lock.write(lockPath);
            tui.tickStatus(100);
            tui.endStatus(null);
            tui.success("Installed " + manifest.name + " " + manifest.version
                    + (forced ? " [forced]" : "") + " into " + target);
        } finally {
            tui.endStatus(null);
        }
    }

    /**
     * Install {@code name} at the highest published version in {@code range}, with the versions of
     * its dependencies that {@link Registry} picks, dependencies first. Each is downloaded and
     * installed like a local zip, so each is recorded in the lockfile ({@code forced} marks them).
     */
    public void installFromRegistry(String name, VersionRange range, boolean forced, Tui tui, Registry registry)
            throws IOException {
        tui.info("Resolving " + name + " " + range);
        List<Registry.Pick> picks = registry.resolve(name, range,
                Lockfile.readOrEmpty(root.resolve(Lockfile.FILE_NAME)), forced);
        Path downloads = Files.createTempDirectory("apac-");
        try {
            for (Registry.Pick pick : picks) {
                Path zip = downloads.resolve(pick.name() + "-" + pick.version() + ".zip");
                Files.write(zip, registry.download(pick));
                installLocalZip(zip, forced, tui);
            }
        } finally {
            deleteTree(downloads);
        }
    }

    /** Refuses an entry name that is absolute or climbs out of {@code target}. */
    private static void checkEntry(String name, Path target) {
        String n = name.replace('\\', '/');
        boolean unsafe = n.startsWith("/") || n.matches("^[A-Za-z]:.*");
        if (!unsafe) {
            Path out = target.resolve(n).normalize();
            unsafe = !out.startsWith(target.normalize());
        }
        if (unsafe) {
            throw new ZipUnsafeEntryException("ZIP_UNSAFE_ENTRY",
                    "zip entry '" + name + "' would be written outside " + target);
        }
    }

    private static void checkDependencies(Packager.Manifest manifest, Lockfile lock, boolean forced, Tui tui) {
        for (Map.Entry<String, VersionRange> d : manifest.dependencies.entrySet()) {
            Lockfile.Entry have = lock.find(d.getKey());
            if (have != null && d.getValue().matches(have.getVersion())) continue;
            String problem = manifest.name + " " + manifest.version + " needs " + d.getKey() + " "
                    + d.getValue() + ", but " + (have == null
                    ? "it is not installed" : "version " + have.getVersion() + " is installed");
            if (!forced) {
                throw new IllegalArgumentException(problem + " (install it first, or re-run with -fc)");
            }
            tui.warning(problem + "; installing anyway (-fc)");
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    /** A zip entry that would be written outside the package folder (zip slip). */
    public static final class ZipUnsafeEntryException extends RuntimeException {
        private final String code;

        public ZipUnsafeEntryException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String code() {
            return code;
        }
    }
}
