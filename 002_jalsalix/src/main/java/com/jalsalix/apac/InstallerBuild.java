/*
 * Turns the installer block of the project's package.yaml into one jpackage run per installer
 * type. build validates the block into InstallerConfig and picks the types from the -t filter or
 * the host stanza, then checks host tools. It next calls thirdPartyLicenses and layOutInput to
 * prepare target/installer/input, and command builds each argument list, which run executes or
 * render prints in a dry run. The first jar name returned by layOutInput becomes --main-jar.
 * command writes its properties files into the work folder that layOutInput has just emptied.
 * Licences are gathered before anything is copied, so a missing licence file stops the build with
 * the input folder untouched.
 */
package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.yaml.snakeyaml.Yaml;

import com.jalsalix.apac.InstallerConfig.InstallerType;
import com.jalsalix.apac.InstallerConfig.Platform;
import com.jalsalix.apac.InstallerConfig.PlatformConfig;

/**
 * {@code apac -ib}: builds native installers with {@code jpackage} from the {@code installer:}
 * block of the working directory's {@code package.yaml} (scaffolded by {@code apac -ii}).
 *
 * <p>For each installer type of the host platform's stanza (or the {@code -t} one) it checks the
 * host tools the type needs, lays out the jpackage input in {@code target/installer/input} and runs
 * jpackage into {@code target/installer/dist}. The input holds the package's files (the project
 * folder without {@code package-files/}, {@code target/} and dot-files), the Aussom runtime jars
 * apac itself runs on (JavaFX / FXGL only with {@code bundle.fx}), {@code package-files/lib/}
 * as {@code lib/}, the {@code bundle.extraJars} and {@code bundle.extraResources}, and a
 * {@code THIRD_PARTY_LICENSES.txt} made of the {@code package-files/extra-licenses/<jar>.txt}
 * of every extra jar. The launcher runs the interpreter on {@code mainScript} with
 * {@code appArgs}.</p>
 */
public final class InstallerBuild {

    /**
     * The interpreter's script runner, which the launchers run with the main script: the
     * interpreter stand-in's host in {@code stubs/} (the interpreter itself is outside code).
     */
    static final String RUNTIME_MAIN_CLASS = "com.aussom.host.RunScript";

    /** Settings from the command line. */
    public static class Options {
        /** Print the jpackage command lines, run nothing. */
        public boolean dryRun;
        /** Do not look for jpackage / dpkg-deb / WiX / ... before building. */
        public boolean skipHostTools;
        /** {@code -t}: build only these types (of the host platform); empty means the stanza's. */
        public List<InstallerType> typeFilter = new ArrayList<>();
    }

    private InstallerBuild() {}

    /**
     * Build the installers. A missing {@code package.yaml}, a missing or invalid installer block, a
     * type for another platform and a missing host tool or licence file raise
     * {@link IllegalArgumentException} (exit 1). Returns 0, or the exit code of the first failed
     * jpackage run.
     */
    public static int build(Path cwd, Options options, Tui tui) throws IOException, InterruptedException {
        // Made absolute so every path handed to jpackage, and every path printed in a dry run, is
        // absolute.
        Path dir = cwd.toAbsolutePath();
        Path manifestPath = dir.resolve(Packager.MANIFEST);
        if (!Files.isRegularFile(manifestPath)) {
            throw new IllegalArgumentException("no " + Packager.MANIFEST + " in " + dir
                    + "; run apac -ii <appName> first");
        }
        Object root = new Yaml().load(Files.readString(manifestPath, StandardCharsets.UTF_8));
        // A root that is not a mapping gives a null block and so the "no installer block" error.
        Object block = root instanceof Map ? ((Map<?, ?>) root).get("installer") : null;
        if (block == null) {
            throw new IllegalArgumentException(manifestPath + " has no 'installer:' block;"
                    + " run apac -ii <appName> to scaffold one");
        }
        if (!(block instanceof Map)) {
            throw new IllegalArgumentException(manifestPath + ": 'installer' must be a mapping");
        }
        @SuppressWarnings("unchecked")
        InstallerConfig config = InstallerConfig.fromMap((Map<String, Object>) block);
        // A disabled block returns 0 before any platform or tool check.
        if (!config.isEnabled()) {
            tui.warning("the installer block is disabled (enabled: false); nothing to build");
            return 0;
        }

        Platform host = Platform.host();
        PlatformConfig pc = config.get(host);
        List<InstallerType> types = new ArrayList<>();
        if (options.typeFilter != null && !options.typeFilter.isEmpty()) {
            for (InstallerType t : options.typeFilter) {
                // A type with no platform is accepted on any host; a type tied to another platform
                // fails at once.
                if (t.platform() != null && t.platform() != host) {
                    throw new IllegalArgumentException("installer type '" + t.yamlValue() + "' is for "
                            + t.platform() + "; this host is " + host);
                }
                types.add(t);
            }
        } else if (pc != null) {
            types.addAll(pc.getTypes());
        }
        // The stanza is required even with -t, because it supplies the bundle, icon, launchers and
        // other per-platform settings used below.
        if (pc == null) {
            throw new IllegalArgumentException("installer: no '" + host.yamlKey()
                    + "' stanza for this host platform");
        }

        // The block's version, else the package's; jpackage's default when neither is set.
        Object version = config.getVersion() != null ? config.getVersion() : ((Map<?, ?>) root).get("version");
        // A missing jpackage is only recorded here, so the check below reports it in each type's
        // list of missing tools.
        String jpackage = findJpackage();
        if (!options.skipHostTools) {
            for (InstallerType t : types) {
                List<String> missing = new ArrayList<>();
                if (jpackage == null) missing.add("jpackage");
                for (String tool : hostTools(t)) {
                    if (tool.equals("wix")) {
                        // WiX counts as present with either the single wix tool or both candle and
                        // light; with only candle on PATH it is reported missing.
                        if (onPath("wix") == null && (onPath("candle") == null || onPath("light") == null)) {
                            missing.add("WiX (wix, or candle and light)");
                        }
                    } else if (onPath(tool) == null) {
                        missing.add(tool);
                    }
                }
                if (!missing.isEmpty()) {
                    String msg = t.yamlValue() + " needs " + String.join(", ", missing)
                            + " on this host (or pass --skip-host-tools)";
                    // In a dry run missing tools are only warned about, so the plan can still be
                    // printed.
                    if (!options.dryRun) throw new IllegalArgumentException(msg);
                    tui.warning(msg);
                }
            }
        }
        // Null reaches here only with --skip-host-tools or in a dry run; the bare name is then
        // left for the process launcher to find on PATH.
        if (jpackage == null) jpackage = "jpackage";

        Path pf = dir.resolve("package-files");
        Path out = dir.resolve("target").resolve("installer");
        Path input = out.resolve("input");
        Path dist = out.resolve("dist");
        Path work = out.resolve("work");
        // Runs before layOutInput, so a missing licence file fails the build before the input
        // folder is deleted and refilled.
        String thirdParty = thirdPartyLicenses(dir, pf, pc);
        List<String> runtimeJars = layOutInput(dir, pf, pc, input, work, thirdParty, options.dryRun, tui);
        // Decides whether the launchers get -Djava.library.path pointing at the bundled lib
        // folder.
        boolean hasLibs = hasFiles(pf.resolve("lib"));

        tui.startStatus(options.dryRun ? "Planning installers" : "Building installers");
        try {
            int done = 0;
            for (InstallerType t : types) {
                // runtimeClasspath never returns an empty list, so get(0) always has a first jar
                // to use as the main jar.
                List<String> cmd = command(jpackage, config, pc, host, t, version, dir, pf, input, dist, work,
                        runtimeJars.get(0), hasLibs);
                if (options.dryRun) {
                    tui.println(render(cmd));
                } else {
                    // The previous image, Name.app on macOS and Name elsewhere, is removed so each
                    // app-image build writes into an empty destination.
                    if (t == InstallerType.APP_IMAGE) {
                        String image = InstallerConfig.installerAppName(config.getAppName());
                        Installer.deleteTree(dist.resolve(host == Platform.MACOS ? image + ".app" : image));
                    }
                    Files.createDirectories(dist);
                    tui.info("Building " + t.yamlValue() + ": " + render(cmd));
                    int rc = run(cmd, tui);
                    // The first failure stops the remaining types and its exit code is returned;
                    // installers already built stay in dist.
                    if (rc != 0) {
                        tui.warning("jpackage failed for " + t.yamlValue() + " (exit " + rc + ")");
                        return rc;
                    }
                    tui.success("Built " + t.yamlValue() + " into " + dist);
                }
                done++;
                // With three types the progress goes 33, 66, 100.
                tui.tickStatus(100 * done / types.size());
            }
        } finally {
            // In finally, so the status line is closed on an early return or exception too.
            tui.endStatus(null);
        }
        return 0;
    }

    /** Tools a type needs besides jpackage. */
    private static List<String> hostTools(InstallerType t) {
        // APP_IMAGE and any other type need nothing besides jpackage. MSI and EXE share the wix
        // marker, which build expands into wix or candle plus light.
        switch (t) {
            case DEB: return List.of("dpkg", "dpkg-deb", "fakeroot");
            case RPM: return List.of("rpm", "rpmbuild");
            case MSI:
            case EXE: return List.of("wix");
            case PKG: return List.of("pkgbuild", "productbuild");
            case DMG: return List.of("hdiutil");
            default:  return List.of();
        }
    }

    /** jpackage of {@code JAVA_HOME}, else of the running JDK, else from {@code PATH}; null if none. */
    private static String findJpackage() {
        // Looks in JAVA_HOME's bin, then in the running runtime's bin, then on PATH; the first
        // executable found wins.
        String exe = Platform.host() == Platform.WINDOWS ? "jpackage.exe" : "jpackage";
        for (String home : new String[]{System.getenv("JAVA_HOME"), System.getProperty("java.home")}) {
            if (home == null || home.isEmpty()) continue;
            Path p = Path.of(home, "bin", exe);
            if (Files.isExecutable(p)) return p.toString();
        }
        Path p = onPath("jpackage");
        return p == null ? null : p.toString();
    }

    private static Path onPath(String tool) {
        String path = System.getenv("PATH");
        if (path == null) return null;
        // PATH entries are tried in order and empty entries are skipped. Both tool and tool.exe
        // are tried, so the same lookup works on Windows. Without PATH the result is null.
        for (String d : path.split(File.pathSeparator)) {
            if (d.isEmpty()) continue;
            for (String name : new String[]{tool, tool + ".exe"}) {
                Path p = Path.of(d, name);
                if (Files.isRegularFile(p) && Files.isExecutable(p)) return p;
            }
        }
        return null;
    }

    /**
     * The text of {@code THIRD_PARTY_LICENSES.txt}: the licence file of every extra jar, or null
     * when there are no extra jars. A missing licence file fails the build.
     */
    private static String thirdPartyLicenses(Path dir, Path pf, PlatformConfig pc) throws IOException {
        if (pc.getBundle().getExtraJars().isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (String jar : pc.getBundle().getExtraJars()) {
            // Licence files are keyed by the jar's file name: an extra jar libs/foo-1.2.jar needs
            // package-files/extra-licenses/foo-1.2.jar.txt and gets the header ==== foo-1.2.jar
            // ====.
            String name = Path.of(jar).getFileName().toString();
            Path lic = pf.resolve("extra-licenses").resolve(name + ".txt");
            if (!Files.isRegularFile(lic)) {
                throw new IllegalArgumentException("extra jar " + jar + " has no licence file " + lic);
            }
            sb.append("==== ").append(name).append(" ====\n\n")
              .append(Files.readString(lic, StandardCharsets.UTF_8)).append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Fill {@code input} (unless dry-run) and return the runtime jar names in it, the first being
     * the launcher's main jar.
     */
    private static List<String> layOutInput(Path dir, Path pf, PlatformConfig pc, Path input, Path work,
                                            String thirdParty, boolean dryRun, Tui tui) throws IOException {
        List<Path> classpath = runtimeClasspath(pc.getBundle().isFx());
        List<String> names = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Path p : classpath) {
            // A class folder is named after its grandparent plus its own name, so
            // /w/core/target/classes gives target-classes.jar. A jar keeps its file name.
            String base = Files.isDirectory(p)
                    ? (p.getParent() != null && p.getParent().getParent() != null
                       ? p.getParent().getParent().getFileName() + "-" : "") + p.getFileName() + ".jar"
                    : p.getFileName().toString();
            String name = base;
            // Duplicate names get a counter prefix: the second foo.jar becomes 2-foo.jar and the
            // third 3-foo.jar.
            for (int i = 2; !seen.add(name); i++) name = i + "-" + base;
            names.add("jars/" + name);
        }
        // Names are computed even in a dry run, so the printed --main-jar matches a real build.
        if (dryRun) return names;

        tui.info("Laying out " + input);
        // Both folders are emptied so files from an earlier build cannot leak into this one;
        // command later writes its properties files into work.
        Installer.deleteTree(input);
        Installer.deleteTree(work);
        Files.createDirectories(input.resolve("jars"));
        Files.createDirectories(work);
        // classpath and names share indexes, so element i is written under names.get(i).
        for (int i = 0; i < classpath.size(); i++) {
            Path src = classpath.get(i);
            Path dst = input.resolve(names.get(i));
            if (Files.isDirectory(src)) jarDirectory(src, dst);
            else Files.copy(src, dst);
        }
        // The package's own files: the project folder without installer sources and build output.
        try (Stream<Path> top = Files.list(dir)) {
            for (Path p : top.toList()) {
                String n = p.getFileName().toString();
                // Only top-level entries starting with a dot are skipped here; nested dot-files
                // are copied by copyTree, except .gitkeep.
                if (n.startsWith(".") || n.equals("package-files") || n.equals("target")) continue;
                copyTree(p, input.resolve(n));
            }
        }
        if (hasFiles(pf.resolve("lib"))) copyTree(pf.resolve("lib"), input.resolve("lib"));
        for (String jar : pc.getBundle().getExtraJars()) {
            Path src = dir.resolve(jar);
            Files.createDirectories(input.resolve("lib"));
            // Extra jars are resolved against the project folder and flattened into lib by file
            // name; REPLACE_EXISTING lets a later jar replace an earlier one or a
            // package-files/lib file with the same name.
            Files.copy(src, input.resolve("lib").resolve(src.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        for (String res : pc.getBundle().getExtraResources()) {
            // Extra resources keep their project-relative path inside the input folder.
            copyTree(dir.resolve(res), input.resolve(res));
        }
        if (thirdParty != null) {
            Files.writeString(input.resolve("THIRD_PARTY_LICENSES.txt"), thirdParty, StandardCharsets.UTF_8);
        }
        return names;
    }

    /**
     * The class path apac runs on (a manifest-only jar expanded to its {@code Class-Path}),
     * without the JavaFX and FXGL jars unless {@code fx}.
     */
    private static List<Path> runtimeClasspath(boolean fx) throws IOException {
        List<Path> out = new ArrayList<>();
        for (String e : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (e.isEmpty()) continue;
            Path p = Path.of(e).toAbsolutePath();
            String cp = null;
            if (Files.isRegularFile(p) && e.endsWith(".jar")) {
                try (JarFile jf = new JarFile(p.toFile())) {
                    Manifest mf = jf.getManifest();
                    // A jar with at most two entries and a Class-Path attribute is treated as a
                    // launcher jar holding only a manifest, and is replaced by the entries it
                    // lists.
                    if (mf != null && jf.size() <= 2) cp = mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                }
            }
            if (cp == null) {
                out.add(p);
                continue;
            }
            for (String u : cp.trim().split("\\s+")) {
                // Class-Path is space-separated. A file: URL is converted through its URI, and any
                // other entry is resolved next to the launcher jar.
                out.add(u.startsWith("file:") ? Path.of(java.net.URI.create(u)) : p.resolveSibling(u));
            }
        }
        if (!fx) {
            out.removeIf(p -> {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                // Matched on the lower-cased file name, so both javafx-base.jar and FXGL-core.jar
                // are dropped.
                return n.startsWith("javafx-") || n.startsWith("fxgl");
            });
        }
        // Entries that do not exist are dropped; an empty result fails, which gives callers a
        // guaranteed first element.
        out.removeIf(p -> !Files.exists(p));
        if (out.isEmpty()) throw new IllegalArgumentException("cannot find the Aussom runtime jars");
        return out;
    }

    private static List<String> command(String jpackage, InstallerConfig c, PlatformConfig pc, Platform host,
                                        InstallerType t, Object version, Path dir, Path pf, Path input,
                                        Path dist, Path work, String mainJar, boolean hasLibs) throws IOException {
        String name = InstallerConfig.installerAppName(c.getAppName());
        List<String> cmd = new ArrayList<>(List.of(jpackage,
                "--type", t.yamlValue(),
                "--name", name));
        // Without a version jpackage applies its own default.
        if (version != null) cmd.addAll(List.of("--app-version", String.valueOf(version)));
        cmd.addAll(List.of(
                "--vendor", c.getVendor(),
                "--description", c.getDescription(),
                "--copyright", c.getCopyright(),
                "--input", input.toString(),
                "--main-jar", mainJar,
                "--main-class", RUNTIME_MAIN_CLASS,
                "--dest", dist.toString()));
        if (pc.getIcon() != null) cmd.addAll(List.of("--icon", dir.resolve(pc.getIcon()).toString()));
        // Each launcher argument is passed in its own --arguments option.
        for (String a : launcherArgs(c.getMainScript(), c.getAppArgs())) cmd.addAll(List.of("--arguments", a));
        List<String> javaOptions = new ArrayList<>(c.effectiveJavaOptions(host));
        // jpackage expands $APPDIR at launch to the installed app folder.
        if (hasLibs) javaOptions.add("-Djava.library.path=$APPDIR/lib");
        for (String o : javaOptions) cmd.addAll(List.of("--java-options", quote(o)));

        // These options apply only to real installers, not to an app image.
        if (t != InstallerType.APP_IMAGE) {
            Path license = pf.resolve("license.txt");
            if (Files.isRegularFile(license)) cmd.addAll(List.of("--license-file", license.toString()));
            Path resources = null;
            switch (t) {
                case DEB: resources = pf.resolve("deb"); break;
                case MSI:
                // MSI and EXE share one WiX override folder; RPM and app-image get no resource
                // folder.
                case EXE: resources = pf.resolve("msi").resolve("wix-overrides"); break;
                case PKG: resources = pf.resolve("pkg"); break;
                case DMG: resources = pf.resolve("dmg"); break;
                default: break;
            }
            // hasFiles ignores .gitkeep, so an untouched scaffold folder is not passed on.
            if (resources != null && hasFiles(resources)) cmd.addAll(List.of("--resource-dir", resources.toString()));
            // The deb/pkg hooks expect /opt/<slug>/bin/<appName>.
            if (host == Platform.LINUX) {
                cmd.addAll(List.of("--linux-package-name", InstallerConfig.installerSlug(c.getAppName())));
            }
        }
        if (host == Platform.LINUX && pc.isShortcut() && t != InstallerType.APP_IMAGE) cmd.add("--linux-shortcut");
        if (host == Platform.WINDOWS) {
            if (pc.isConsole()) cmd.add("--win-console");
            if (pc.isShortcut() && t != InstallerType.APP_IMAGE) cmd.addAll(List.of("--win-shortcut", "--win-menu"));
        }
        // With an empty identity, --mac-sign is passed without a key user name.
        if (host == Platform.MACOS && pc.getSigning().isEnabled()) {
            cmd.add("--mac-sign");
            if (!pc.getSigning().getIdentity().isEmpty()) {
                cmd.addAll(List.of("--mac-signing-key-user-name", pc.getSigning().getIdentity()));
            }
        }
        int i = 0;
        for (InstallerConfig.FileAssociation fa : pc.getFileAssociations()) {
            Path props = work.resolve("association-" + (i++) + ".properties");
            // Files are numbered association-0, association-1 and so on, and a leading dot is
            // stripped, so .aus becomes extension=aus; an empty MIME type or description is left
            // out.
            StringBuilder sb = new StringBuilder("extension=" + fa.getExtension().replaceFirst("^\\.", "") + "\n");
            if (!fa.getMimeType().isEmpty()) sb.append("mime-type=").append(fa.getMimeType()).append('\n');
            if (!fa.getDescription().isEmpty()) sb.append("description=").append(fa.getDescription()).append('\n');
            writeProps(props, sb.toString());
            cmd.addAll(List.of("--file-associations", props.toString()));
        }
        for (InstallerConfig.Launcher l : pc.getLaunchers()) {
            Path props = work.resolve("launcher-" + l.getName() + ".properties");
            // Each extra launcher gets a properties file named after it: the arguments are
            // space-joined, and the java-options are the main launcher's plus its own, each
            // quoted.
            StringBuilder sb = new StringBuilder("arguments=")
                    .append(String.join(" ", launcherArgs(l.getMainScript(), l.getAppArgs()))).append('\n');
            List<String> opts = new ArrayList<>(javaOptions);
            opts.addAll(l.getJavaOptions());
            List<String> quoted = new ArrayList<>();
            for (String o : opts) quoted.add(quote(o));
            sb.append("java-options=").append(String.join(" ", quoted)).append('\n');
            if (l.getIcon() != null) sb.append("icon=").append(dir.resolve(l.getIcon())).append('\n');
            if (l.getDescription() != null) sb.append("description=").append(l.getDescription()).append('\n');
            writeProps(props, sb.toString());
            cmd.addAll(List.of("--add-launcher", l.getName() + "=" + props));
        }
        // Raw options are appended last, after every generated option.
        cmd.addAll(pc.getRaw());
        return cmd;
    }

    /** The main script (in the app folder) and its arguments, each quoted if it has blanks. */
    private static List<String> launcherArgs(String mainScript, List<String> appArgs) {
        List<String> out = new ArrayList<>();
        // main.aus becomes $APPDIR/main.aus; a script name with a blank is wrapped in double
        // quotes.
        out.add(quote("$APPDIR/" + mainScript));
        for (String a : appArgs) out.add(quote(a));
        return out;
    }

    /** jpackage splits option values at blanks unless they are in double quotes. */
    private static String quote(String s) {
        // -Dx=a b becomes "-Dx=a b" with inner double quotes backslash-escaped; strings without
        // whitespace, the empty string included, are returned unchanged.
        return s.matches(".*\\s.*") ? "\"" + s.replace("\"", "\\\"") + "\"" : s;
    }

    private static void writeProps(Path p, String text) throws IOException {
        Files.createDirectories(p.getParent());
        Files.writeString(p, text, StandardCharsets.UTF_8);
    }

    private static String render(List<String> cmd) {
        StringBuilder sb = new StringBuilder();
        for (String a : cmd) {
            if (sb.length() > 0) sb.append(' ');
            // Shell-style quoting used only for display. Empty arguments, and arguments holding
            // whitespace, a quote, $ or a backslash, go in single quotes, with each ' written as
            // '\''; for example $APPDIR/x prints as '$APPDIR/x'.
            sb.append(a.isEmpty() || a.matches(".*[\\s\"'$\\\\].*") ? "'" + a.replace("'", "'\\''") + "'" : a);
        }
        return sb.toString();
    }

    private static int run(List<String> cmd, Tui tui) throws IOException, InterruptedException {
        // stderr is merged into stdout, and the single stream is read to its end before waitFor,
        // so the child cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) tui.println(line);
        }
        return p.waitFor();
    }

    /** Whether {@code dir} holds a file other than the scaffold's {@code .gitkeep}. */
    private static boolean hasFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> s = Files.walk(dir)) {
            // Walks the whole tree, so a folder holding only .gitkeep files, at any depth, counts
            // as empty.
            return s.anyMatch(p -> Files.isRegularFile(p) && !p.getFileName().toString().equals(".gitkeep"));
        }
    }

    private static void copyTree(Path src, Path dst) throws IOException {
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.toList()) {
                if (p.getFileName().toString().equals(".gitkeep")) continue;
                // When src is a single file the walk yields just that file and relativize gives an
                // empty path, so it is copied to dst itself.
                Path to = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    /** Pack a class folder (a development run of apac) into a jar. */
    private static void jarDirectory(Path dir, Path jar) throws IOException {
        // No manifest is written. Entries are sorted for a stable order and use forward slashes
        // whatever the host separator.
        try (OutputStream os = Files.newOutputStream(jar);
             JarOutputStream jos = new JarOutputStream(os);
             Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.filter(Files::isRegularFile).sorted().toList()) {
                jos.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, jos);
                jos.closeEntry();
            }
        }
    }
}
