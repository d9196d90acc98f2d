/*
 * Creates the source skeleton of a new package in a fresh folder under the working directory. Both
 * generators start with createPackageDir, which refuses a blank name or an existing folder. They
 * then read the slug back from that folder's name, so file names, class names and README commands
 * all use one spelling. Every file goes through writeNew, which only ever creates files and never
 * overwrites them. generateDefault also checks the group before touching the disk, then adds a pom
 * and a Java class under the group's source path.
 */
package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * {@code apac -ag}: generates the source skeleton of a new package in a folder named after the
 * package ({@link InstallerInit#slugify}) under the working directory.
 *
 * <ul>
 *   <li>{@link #generateSimple}: the Aussom-only flat layout, {@code package.yaml} (type
 *       {@code pure}), {@code <name>.aus} and {@code README.md} side by side.</li>
 *   <li>{@link #generateDefault}: the Java/Maven layout, the same files (type {@code java}) plus a
 *       {@code pom.xml} for {@code <group>:<name>} and a class under
 *       {@code src/main/java/<group path>/}.</li>
 * </ul>
 * An existing folder of that name is never written into.
 */
public final class Arcgen {

    /**
     * Dot-separated ASCII Java identifiers, each not starting with a digit: com.example and
     * my_org.tools match, while com..example, .com and 1com do not; matches() requires the whole
     * string to fit.
     */
    private static final Pattern GROUP =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    private Arcgen() {}

    /** The flat, script-only layout for {@code name}. Returns the package folder. */
    public static Path generateSimple(Path cwd, String name, Tui tui) throws IOException {
        Path dir = createPackageDir(cwd, name, tui);
        // The slug is taken from the created folder, which createPackageDir named with
        // InstallerInit.slugify(name), so it is exactly the name on disk.
        String slug = dir.getFileName().toString();
        writeNew(dir.resolve(Packager.MANIFEST), manifest(name, "pure"), tui);
        writeNew(dir.resolve(slug + ".aus"), script(name), tui);
        // The zip name in this text is fixed at 1.0.0 and is not read back from the manifest.
        writeNew(dir.resolve("README.md"), "# " + name + "\n\n"
                + "An Aussom package. Main script: `" + slug + ".aus`.\n\n"
                + "Package it with `apac -p " + slug + "`, install the zip with `apac -i -f "
                + slug + "-1.0.0.zip`.\n", tui);
        tui.success("Generated package '" + slug + "' in " + dir);
        return dir;
    }

    /** The Java/Maven layout for {@code group}:{@code name}. Returns the package folder. */
    public static Path generateDefault(Path cwd, String group, String name, Tui tui) throws IOException {
        // Checked before createPackageDir, so an invalid group leaves no folder behind.
        if (!GROUP.matcher(group).matches()) {
            throw new IllegalArgumentException("invalid group '" + group
                    + "': expected a Java package name such as com.example");
        }
        Path dir = createPackageDir(cwd, name, tui);
        String slug = dir.getFileName().toString();
        // For example the slug my-lib gives MyLib, used both as the .java file name and as the
        // class it declares.
        String cls = className(slug);
        writeNew(dir.resolve(Packager.MANIFEST), manifest(name, "java"), tui);
        writeNew(dir.resolve(slug + ".aus"), script(name), tui);
        writeNew(dir.resolve("pom.xml"), pom(group, slug), tui);
        // The group com.example becomes src/main/java/com/example.
        Path javaDir = dir.resolve("src/main/java").resolve(group.replace('.', '/'));
        // Needed because writeNew does not create parent folders.
        Files.createDirectories(javaDir);
        writeNew(javaDir.resolve(cls + ".java"), "package " + group + ";\n\n"
                + "/** Java side of the " + name + " package. */\n"
                + "public class " + cls + " {\n\n"
                + "    public " + cls + "() {\n"
                + "    }\n"
                + "}\n", tui);
        writeNew(dir.resolve("README.md"), "# " + name + "\n\n"
                + "An Aussom package with Java code (" + group + ":" + slug + ").\n\n"
                + "Build the Java side with `mvn package`, then package it with `apac -p " + slug
                + "` and install the zip with `apac -i -f " + slug + "-1.0.0.zip`.\n", tui);
        tui.success("Generated package '" + slug + "' (" + group + ") in " + dir);
        return dir;
    }

    private static Path createPackageDir(Path cwd, String name, Tui tui) throws IOException {
        if (name.isBlank()) {
            throw new IllegalArgumentException("package name must not be blank");
        }
        // A blank name is rejected before slugify runs; an existing file or folder at the slug
        // path stops generation before anything is written.
        Path dir = cwd.resolve(InstallerInit.slugify(name));
        if (Files.exists(dir)) {
            throw new IllegalArgumentException(dir + " already exists");
        }
        Files.createDirectories(dir);
        tui.info("Created " + dir + "/");
        return dir;
    }

    private static String manifest(String name, String type) {
        // Keys already present in the minimal map keep their position when overwritten; new keys
        // go at the end, and blockYaml emits them in that order.
        LinkedHashMap<String, Object> m = InstallerInit.minimalPackageYaml(name);
        m.put("description", "The " + name + " package.");
        m.put("type", type);
        return Packager.blockYaml(m);
    }

    private static String script(String name) {
        // Recomputes the slug from the name, giving the same class name that className(slug) gives
        // in generateDefault.
        return "// Main script of the " + name + " package.\n"
                + "class " + className(InstallerInit.slugify(name)) + " {\n"
                + "    public main(args) {\n"
                + "    }\n"
                + "}\n";
    }

    private static String pom(String group, String slug) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"\n"
                + "         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "         xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd\">\n"
                + "    <modelVersion>4.0.0</modelVersion>\n"
                + "    <groupId>" + group + "</groupId>\n"
                + "    <artifactId>" + slug + "</artifactId>\n"
                + "    <version>1.0.0</version>\n"
                + "    <packaging>jar</packaging>\n"
                + "    <properties>\n"
                + "        <project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>\n"
                + "        <maven.compiler.release>25</maven.compiler.release>\n"
                + "    </properties>\n"
                + "</project>\n";
    }

    /** {@code my_lib} becomes {@code MyLib}. */
    private static String className(String slug) {
        StringBuilder sb = new StringBuilder();
        // Runs of underscores or hyphens split the slug. A leading separator yields an empty part,
        // which is skipped. For example, my__lib-x gives my, lib and x, and so MyLibX; an empty
        // slug gives an empty name.
        for (String part : slug.split("[_-]+")) {
            if (part.isEmpty()) continue;
            // Only the first character is upper-cased, with the root locale so the result does not
            // depend on the host language; the rest is kept as is.
            sb.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return sb.toString();
    }

    private static void writeNew(Path p, String text, Tui tui) throws IOException {
        // CREATE_NEW makes the write fail with FileAlreadyExistsException instead of replacing an
        // existing file.
        Files.writeString(p, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        tui.info("Wrote " + p);
    }
}
