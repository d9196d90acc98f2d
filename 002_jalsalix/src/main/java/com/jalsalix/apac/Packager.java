package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * {@code apac -p <dir>}: validates the package's {@code package.yaml} and zips the package folder
 * into {@code <name>-<version>.zip} in the working directory, {@code package.yaml} at the root of
 * the zip. {@link Installer} reads the same manifest back from the zip with the same rules.
 */
public final class Packager {

    /** The manifest file at the root of a package folder and of a package zip. */
    static final String MANIFEST = "package.yaml";

    /** Fields every manifest carries (those {@code InstallerInit.minimalPackageYaml} writes). */
    private static final String[] REQUIRED =
            {"name", "version", "description", "license", "author", "authorEmail", "type"};
    /** Pure-Aussom packages, and packages with the Java/Maven layout of {@code apac -ag}. */
    private static final List<String> TYPES = List.of("pure", "java");
    /**
     * A letter then up to 63 of [a-z0-9_-], so names are 1 to 64 characters; 'my-lib' matches,
     * '1lib' and 'My' do not.
     */
    private static final Pattern NAME = Pattern.compile("[a-z][a-z0-9_-]{0,63}");

    private Packager() {}

    /**
     * Validate {@code source}/package.yaml and write the zip into the process working directory.
     * Returns the zip's path.
     */
    public static Path packageToCwd(Path source, Tui tui) throws IOException {
        // Absolute and normalized so relativize and the equality test against the zip path compare
        // like with like.
        Path src = source.toAbsolutePath().normalize();
        if (!Files.isDirectory(src)) {
            throw new IllegalArgumentException("not a directory: " + source);
        }
        Path manifestPath = src.resolve(MANIFEST);
        if (!Files.isRegularFile(manifestPath)) {
            throw new PackageValidationException("MISSING_MANIFEST", "no " + MANIFEST + " in " + src);
        }
        tui.info("Validating " + manifestPath);
        Manifest manifest = readManifest(Files.readString(manifestPath, StandardCharsets.UTF_8),
                manifestPath.toString());

        // Path.of("") made absolute is the working directory; name foo, version 1.2.0 gives
        // foo-1.2.0.zip there.
        Path zip = Path.of("").toAbsolutePath().resolve(manifest.name + "-" + manifest.version + ".zip");
        List<Path> files;
        // Sorted so entry order is repeatable and each directory comes before its contents.
        try (Stream<Path> walk = Files.walk(src)) {
            // The zip being written is left out when the working directory is the package folder.
            files = walk.filter(p -> !p.equals(zip) && !p.equals(src)).sorted().toList();
        }
        tui.startStatus("Packaging " + manifest.name + " " + manifest.version);
        Path tmp = zip.resolveSibling(zip.getFileName() + ".tmp");
        try {
            try (OutputStream os = Files.newOutputStream(tmp);
                 ZipOutputStream zos = new ZipOutputStream(os)) {
                int done = 0;
                for (Path p : files) {
                    // Zip entry names always use '/', whatever the platform separator.
                    String name = src.relativize(p).toString().replace('\\', '/');
                    if (Files.isDirectory(p)) {
                        // The trailing '/' marks a directory entry.
                        zos.putNextEntry(new ZipEntry(name + "/"));
                    } else {
                        zos.putNextEntry(new ZipEntry(name));
                        Files.copy(p, zos);
                    }
                    zos.closeEntry();
                    done++;
                    // Integer percentage of entries written; the loop body only runs when files is
                    // non-empty.
                    tui.tickStatus(100 * done / files.size());
                }
            }
            // The zip takes its final name only after the stream is fully closed, so a failed run
            // leaves any earlier zip as it was.
            Files.move(tmp, zip, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move this finds nothing; after a failure it removes the partial
            // temp file.
            Files.deleteIfExists(tmp);
            tui.endStatus(null);
        }
        tui.success("Wrote " + zip);
        return zip;
    }

    /**
     * Parse and validate manifest text; {@code where} names its origin in messages. Raises
     * {@link PackageValidationException} on any problem.
     */
    static Manifest readManifest(String text, String where) {
        Object root;
        try {
            root = new Yaml().load(text);
        } catch (YAMLException ex) {
            throw new PackageValidationException("INVALID_MANIFEST", where + ": not valid YAML: " + ex.getMessage());
        }
        if (!(root instanceof Map)) {
            throw new PackageValidationException("INVALID_MANIFEST", where + ": not a YAML mapping");
        }
        Map<?, ?> m = (Map<?, ?>) root;
        for (String key : REQUIRED) {
            Object v = m.get(key);
            // String.valueOf lets non-string scalars, such as a number, pass when their text is
            // non-blank.
            if (v == null || String.valueOf(v).isBlank()) {
                throw new PackageValidationException("MISSING_FIELD", where + ": field '" + key + "' is missing");
            }
        }
        String name = String.valueOf(m.get("name"));
        if (!NAME.matcher(name).matches()) {
            throw new PackageValidationException("INVALID_NAME", where + ": name '" + name
                    + "' must be lowercase letters, digits, '_' or '-', starting with a letter");
        }
        String version = String.valueOf(m.get("version"));
        if (!VersionRange.isVersion(version)) {
            throw new PackageValidationException("INVALID_VERSION", where + ": version '" + version
                    + "' must be MAJOR.MINOR.PATCH, e.g. 1.0.0");
        }
        String type = String.valueOf(m.get("type"));
        if (!TYPES.contains(type)) {
            throw new PackageValidationException("INVALID_TYPE", where + ": type '" + type
                    + "' must be one of " + TYPES);
        }
        Map<String, VersionRange> deps = new LinkedHashMap<>();
        Object rawDeps = m.get("dependencies");
        // dependencies is optional; when present it must map package names to range texts.
        if (rawDeps != null && !(rawDeps instanceof Map)) {
            throw new PackageValidationException("INVALID_DEPENDENCY", where + ": dependencies must be a mapping");
        }
        if (rawDeps != null) {
            for (Map.Entry<?, ?> d : ((Map<?, ?>) rawDeps).entrySet()) {
                try {
                    // A range that fails to parse becomes INVALID_DEPENDENCY naming the offending
                    // key.
                    deps.put(String.valueOf(d.getKey()), VersionRange.parse(String.valueOf(d.getValue())));
                } catch (IllegalArgumentException ex) {
                    throw new PackageValidationException("INVALID_DEPENDENCY", where + ": dependency '"
                            + d.getKey() + "': " + ex.getMessage());
                }
            }
        }
        return new Manifest(name, version, deps);
    }

    /** {@code data} as block-style YAML text (a package.yaml, the lockfile). */
    static String blockYaml(Object data) {
        DumperOptions opts = new DumperOptions();
        // Block style writes nested maps and lists as indented lines rather than inline braces.
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(opts).dump(data);
    }

    /** The fields of a valid manifest that installing needs. */
    static final class Manifest {
        final String name;
        final String version;
        final Map<String, VersionRange> dependencies;

        Manifest(String name, String version, Map<String, VersionRange> dependencies) {
            this.name = name;
            this.version = version;
            // Read-only view over the map built in readManifest.
            this.dependencies = Collections.unmodifiableMap(dependencies);
        }
    }

    /** A package that fails validation; {@link #code()} names the rule. */
    public static final class PackageValidationException extends RuntimeException {
        private final String code;

        public PackageValidationException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String code() {
            return code;
        }
    }
}
