package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Entry point for the apac command-line tool. Parses argv, picks the appropriate
 * code path, and exits with one of:
 *
 * <ul>
 *   <li>{@code 0}  success</li>
 *   <li>{@code 1}  usage error, filesystem / IO problem</li>
 *   <li>{@code 2}  rejection that carries a {@code code} (registry, publish, package validation, unsafe zip entry)</li>
 * </ul>
 */
public final class Main {

    public static void main(String[] args) {
        // System.exit is called only here, so run can be driven from tests and the code it returns
        // is the process exit status.
        int code = run(args, System.out, System.err);
        System.exit(code);
    }

    /**
     * Testable entry point. Returns the exit code rather than calling {@code System.exit}.
     */
    public static int run(String[] args, PrintStream out, PrintStream err) {
        Options options = buildOptions();
        CommandLine line;
        try {
            // Unknown options and malformed flags fail here, before any action runs, and are
            // reported as a usage error with exit code 1.
            line = new DefaultParser().parse(options, args);
        } catch (ParseException ex) {
            err.println("apac: " + ex.getMessage());
            printUsage(err, options);
            return 1;
        }

        // Help and version are checked before action selection, so "-h" alone succeeds even though
        // no action flag is given, and either one wins over any action flags given alongside it.
        if (line.hasOption("h")) {
            printUsage(out, options);
            return 0;
        }
        if (line.hasOption("v")) {
            out.println(versionString());
            return 0;
        }

        // Resolve exactly one action flag.
        Action action;
        try {
            action = pickAction(line);
        } catch (UsageException ex) {
            err.println("apac: " + ex.getMessage());
            printUsage(err, options);
            return 1;
        }

        // Modifier flags only apply to certain actions.
        try {
            // Modifiers are checked only after exactly one action is known, because whether a
            // modifier is allowed depends on that action.
            validateModifiers(line, action);
        } catch (UsageException ex) {
            err.println("apac: " + ex.getMessage());
            printUsage(err, options);
            return 1;
        }

        Tui.Mode tuiMode;
        try {
            tuiMode = pickTuiMode(line);
        } catch (UsageException ex) {
            err.println("apac: " + ex.getMessage());
            printUsage(err, options);
            return 1;
        }
        // The Tui is created only after every usage check has passed, so usage errors always print
        // plain text to err and never need the Tui to be closed.
        Tui tui = Tui.create(tuiMode, out, err);

        try {
            switch (action) {
                case INSTALL:
                    return runInstall(line, tui, err);
                case UNINSTALL:
                    return runUninstall(line, tui, err);
                case LIST:
                    return runList(line, tui, out, err);
                case LOCKFILE:
                    return runLockfile(line, tui, err);
                case PACKAGE:
                    return runPackage(line, tui, err);
                case SEARCH:
                    return runSearch(line, tui, out, err);
                case PUBLISH:
                    return runPublish(line, tui, out, err);
                case ARCGEN:
                    return runArcgen(line, tui, err);
                case INSTALLER_INIT:
                    return runInstallerInit(line, tui, err);
                case INSTALLER_BUILD:
                    return runInstallerBuild(line, tui, err);
                default:
                    err.println("apac: unknown action");
                    return 1;
            }
        } catch (Publisher.PublishException ex) {
            err.println("apac: " + ex.code() + ": " + ex.getMessage());
            return 2;
        } catch (RegistryClient.RegistryException ex) {
            err.println("apac: " + ex.code() + ": " + ex.getMessage());
            return 2;
        } catch (Packager.PackageValidationException ex) {
            err.println("apac: " + ex.code() + ": " + ex.getMessage());
            return 2;
        } catch (Installer.ZipUnsafeEntryException ex) {
            err.println("apac: " + ex.code() + ": " + ex.getMessage());
            return 2;
        } catch (Uninstaller.PackageNotInstalledException ex) {
            err.println("apac: " + ex.getMessage());
            return 1;
        } catch (IllegalArgumentException ex) {
            err.println("apac: " + ex.getMessage());
            return 1;
        } catch (AccessDeniedException ex) {
            // Permission errors get a clearer hint than the generic catch-all:
            // tell the user which path and what kind of privilege they need.
            String os = System.getProperty("os.name", "").toLowerCase();
            String hint = os.contains("windows")
                    ? "re-run apac from an Administrator console"
                    : "re-run with sudo (or check the directory's ownership)";
            err.println("apac: permission denied: " + ex.getMessage()
                    + " (" + hint + ")");
            return 1;
        } catch (FileSystemException ex) {
            // Catch-all for other FS-level errors (low disk, locked file, etc.) so
            // the user sees "filesystem error: <reason>" instead of a raw stack trace.
            String reason = ex.getReason() != null ? ex.getReason() : ex.getClass().getSimpleName();
            String path = ex.getFile() != null ? ex.getFile() : ex.getMessage();
            err.println("apac: filesystem error: " + reason + ": " + path);
            return 1;
        } catch (Exception ex) {
            // Any other failure (e.g. globals directory missing) lands here and
            // is printed as a plain-text message.
            err.println("apac: " + ex.getMessage());
            return 1;
        } finally {
            // The Tui is closed on every path out of the switch, including return statements and
            // every catch clause, so terminal state is always restored.
            tui.close();
        }
    }

    private static Options buildOptions() {
        Options o = new Options();
        // Required: one action.
        // -i: install a package. The positional argument is either a registry
        // name (the resolver picks the best version) or, with -f, a local zip path.
        o.addOption(new Option("i",  "install",   false, "install a package: <name[@ver]>; with -f, the positional is a local zip path"));
        o.addOption(new Option("u",  "uninstall", false, "remove an installed package: <name>"));
        o.addOption(new Option("l",  "list",      false, "list a package's published versions, or print one version's manifest: <name[@ver]>"));
        // -lf: list packages recorded in the install lockfile. Lives apart from
        // `-l` (which is registry-side) because the two read different sources.
        o.addOption(Option.builder("lf").longOpt("lockfile").desc("list packages recorded in the target's lockfile").build());
        o.addOption(new Option("p",  "package",   false, "package the source directory into a zip: <path>"));
        o.addOption(new Option("s",  "search",    false, "search the registry for packages matching the query: <query>"));
        o.addOption(Option.builder("pub").longOpt("publish").desc("publish a package zip to the registry: <zip-path>").build());
        // -ag is overloaded by the presence of -sm: with no -sm it generates the
        // Java/Maven default layout (<group> <name>); with -sm it generates the
        // pure-aussom single-stage layout (<name>).
        o.addOption(Option.builder("ag").longOpt("arcgen")
                .desc("generate an apac package source skeleton: -ag <group> <name> for the Java/Maven layout, -ag -sm <name> for the simple layout")
                .build());
        // Native installer building. -ii scaffolds installer config;
        // -ib builds installers from package.yaml's installer block.
        o.addOption(Option.builder("ii").longOpt("installer-init")
                .desc("scaffold installer config (package.yaml installer block + package-files/): -ii <appName>")
                .build());
        o.addOption(Option.builder("ib").longOpt("installer-build")
                .desc("build native installers from the current package.yaml installer block")
                .build());

        // Modifiers.
        o.addOption(new Option("f",  "file",   false, "modifier on -i: treat the install argument as a local zip path"));
        // -fc modifier on -i: bypass the resolver's compatibility check.
        o.addOption(Option.builder("fc").longOpt("force").desc("modifier on -i: bypass the resolver's compatibility check").build());
        o.addOption(new Option("g",  "global", false, "modifier on -i/-u/-lf: target the system-globals tier"));
        // -sm modifier on -ag: produce the pure-aussom single-stage layout.
        o.addOption(Option.builder("sm").longOpt("simple")
                .desc("modifier on -ag: produce the Aussom-only flat layout instead of the Java/Maven default")
                .build());
        // -t modifier on -ib: restrict the build to one installer type.
        Option installerTypeOpt = Option.builder("t").longOpt("installer-type").hasArg().argName("type")
                .desc("modifier on -ib: restrict build to one installer type (deb, rpm, msi, exe, pkg, dmg, app-image)")
                .build();
        // This is the only option that takes a value; "-t" without a following type fails in the
        // parser with exit code 1.
        o.addOption(installerTypeOpt);
        // Modifier on -ib: print the jpackage command line(s) but don't execute.
        o.addOption(Option.builder().longOpt("dry-run")
                .desc("modifier on -ib: print the jpackage command line(s) but do not execute")
                .build());
        // Modifier on -ib: skip per-target host-tool detection.
        o.addOption(Option.builder().longOpt("skip-host-tools")
                .desc("modifier on -ib: skip per-target host-tool detection (jpackage / WiX / dpkg-deb / etc.)")
                .build());
        o.addOption(Option.builder("vb").longOpt("verbose").desc("verbose output").build());
        o.addOption(Option.builder("ntui").longOpt("no-tui").desc("force plain-text output even on a TTY").build());
        o.addOption(Option.builder("ftui").longOpt("force-tui").desc("force ANSI output even when stdout is not detected as a TTY").build());
        o.addOption(new Option("h",  "help",      false, "print this message"));
        o.addOption(new Option("v",  "version",   false, "print version information"));
        return o;
    }

    /** Resolves the TUI rendering policy from -ntui / -ftui. */
    private static Tui.Mode pickTuiMode(CommandLine line) {
        boolean noTui = line.hasOption("ntui");
        boolean forceTui = line.hasOption("ftui");
        // The two flags contradict each other, so giving both is a usage error rather than letting
        // one silently win.
        if (noTui && forceTui) {
            throw new UsageException("-ntui and -ftui are mutually exclusive");
        }
        if (noTui) return Tui.Mode.OFF;
        if (forceTui) return Tui.Mode.FORCE;
        return Tui.Mode.AUTO;
    }

    private static Action pickAction(CommandLine line) {
        List<Action> selected = new ArrayList<>();
        if (line.hasOption("i")) selected.add(Action.INSTALL);
        if (line.hasOption("u")) selected.add(Action.UNINSTALL);
        if (line.hasOption("l")) selected.add(Action.LIST);
        if (line.hasOption("lf")) selected.add(Action.LOCKFILE);
        if (line.hasOption("p")) selected.add(Action.PACKAGE);
        if (line.hasOption("s")) selected.add(Action.SEARCH);
        if (line.hasOption("pub")) selected.add(Action.PUBLISH);
        if (line.hasOption("ag")) selected.add(Action.ARCGEN);
        if (line.hasOption("ii")) selected.add(Action.INSTALLER_INIT);
        if (line.hasOption("ib")) selected.add(Action.INSTALLER_BUILD);

        // Each action flag is checked on its own, so any two together, for example -i and -u, are
        // rejected here instead of being resolved by precedence.
        if (selected.isEmpty()) {
            throw new UsageException("expected one action flag (-i, -u, -l, -lf, -p, -s, -pub, -ag, -ii, or -ib)");
        }
        if (selected.size() > 1) {
            throw new UsageException("action flags are mutually exclusive: pick one of -i, -u, -l, -lf, -p, -s, -pub, -ag, -ii, -ib");
        }
        return selected.get(0);
    }

    private static void validateModifiers(CommandLine line, Action action) {
        if (line.hasOption("f") && action != Action.INSTALL) {
            throw new UsageException("-f / --file is valid only with -i / --install");
        }
        if (line.hasOption("fc") && action != Action.INSTALL) {
            throw new UsageException("-fc / --force is valid only with -i / --install");
        }
        // -g is rejected only for actions that have no globals tier; it is accepted with INSTALL,
        // UNINSTALL and LOCKFILE.
        if (line.hasOption("g")
                && (action == Action.LIST
                    || action == Action.PACKAGE
                    || action == Action.SEARCH
                    || action == Action.PUBLISH
                    || action == Action.ARCGEN
                    || action == Action.INSTALLER_INIT
                    || action == Action.INSTALLER_BUILD)) {
            throw new UsageException("-g / --global does not apply to " + actionFlagName(action));
        }
        if (line.hasOption("sm") && action != Action.ARCGEN) {
            throw new UsageException("-sm / --simple is valid only with -ag / --arcgen");
        }
        if (line.hasOption("t") && action != Action.INSTALLER_BUILD) {
            throw new UsageException("-t / --installer-type is valid only with -ib / --installer-build");
        }
        if (line.hasOption("dry-run") && action != Action.INSTALLER_BUILD) {
            throw new UsageException("--dry-run is valid only with -ib / --installer-build");
        }
        if (line.hasOption("skip-host-tools") && action != Action.INSTALLER_BUILD) {
            throw new UsageException("--skip-host-tools is valid only with -ib / --installer-build");
        }
    }

    private static String actionFlagName(Action action) {
        switch (action) {
            case INSTALL:   return "-i / --install";
            case UNINSTALL: return "-u / --uninstall";
            case LIST:      return "-l / --list";
            case LOCKFILE:  return "-lf / --lockfile";
            case PACKAGE:   return "-p / --package";
            case SEARCH:    return "-s / --search";
            case PUBLISH:        return "-pub / --publish";
            case ARCGEN:         return "-ag / --arcgen";
            case INSTALLER_INIT:  return "-ii / --installer-init";
            case INSTALLER_BUILD: return "-ib / --installer-build";
            default:        return action.name();
        }
    }

    private static int runInstall(CommandLine line, Tui tui, PrintStream err) throws Exception {
        boolean fromFile = line.hasOption("f");
        boolean forced = line.hasOption("fc");
        // The first positional is checked before the count, so with no positional the message
        // explains what argument is needed rather than a count.
        String arg = singlePositional(line);
        if (arg == null) {
            err.println("apac: -i requires <name[@version]> or, with -f, a zip path");
            return 1;
        }
        if (tooManyPositionals(line)) {
            err.println("apac: -i takes a single argument; got: " + line.getArgList());
            return 1;
        }

        // The installer is chosen before the -f branch, so with -g the globals directory checks
        // run for both local-zip and registry installs.
        Installer installer = pickInstaller(line);

        if (fromFile) {
            // Local zip path flow — bypasses the registry entirely.
            Path zipPath = Path.of(arg);
            if (!Files.isRegularFile(zipPath)) {
                err.println("apac: zip not found: " + arg);
                return 1;
            }
            installer.installLocalZip(zipPath, forced, tui);
            return 0;
        }

        // Resolve the name[@range] argument into a range built by VersionRange.parse,
        // then drive the resolver through the registry.
        ParsedInstallTarget parsed = parseInstallTarget(arg);
        Config config = Config.load();
        RegistryClient client = new RegistryClient(config.getRegistry());
        Registry registry = new Registry(client);
        installer.installFromRegistry(parsed.name, parsed.range, forced, tui, registry);
        return 0;
    }

    /**
     * Parse {@code name} or {@code name@<range>} into a name + VersionRange. A
     * missing {@code @} means the range {@code *} (any version). Any malformed
     * range text results in {@link IllegalArgumentException} from
     * {@link VersionRange#parse(String)}, which {@link #run} catches and
     * surfaces as a plain-text error.
     */
    private static ParsedInstallTarget parseInstallTarget(String arg) {
        // The first '@' splits the argument: "foo@^1.2" gives name "foo" and range text "^1.2",
        // and "foo@" passes an empty range text to VersionRange.parse.
        int at = arg.indexOf('@');
        if (at < 0) {
            return new ParsedInstallTarget(arg, VersionRange.parse("*"));
        }
        String name = arg.substring(0, at);
        String rangeText = arg.substring(at + 1);
        return new ParsedInstallTarget(name, VersionRange.parse(rangeText));
    }

    private static final class ParsedInstallTarget {
        final String name;
        final VersionRange range;
        ParsedInstallTarget(String name, VersionRange range) {
            this.name = name;
            this.range = range;
        }
    }

    private static int runSearch(CommandLine line, Tui tui, PrintStream out, PrintStream err) throws Exception {
        String query = singlePositional(line);
        if (query == null) {
            err.println("apac: -s requires a query");
            return 1;
        }
        if (tooManyPositionals(line)) {
            err.println("apac: -s takes a single argument; got: " + line.getArgList());
            return 1;
        }
        Config config = Config.load();
        RegistryClient client = new RegistryClient(config.getRegistry());
        new Searcher(client, tui, out).search(query);
        return 0;
    }

    private static int runPublish(CommandLine line, Tui tui, PrintStream out, PrintStream err) throws Exception {
        String arg = singlePositional(line);
        if (arg == null) {
            err.println("apac: -pub requires a zip path");
            return 1;
        }
        if (tooManyPositionals(line)) {
            err.println("apac: -pub takes a single argument; got: " + line.getArgList());
            return 1;
        }
        Config config = Config.load();
        RegistryClient client = new RegistryClient(config.getRegistry());
        new Publisher(client, tui).publish(Path.of(arg), config.getPublishKey());
        return 0;
    }

    private static int runArcgen(CommandLine line, Tui tui, PrintStream err) throws Exception {
        boolean simple = line.hasOption("sm");
        List<String> args = line.getArgList();
        // Resolving the empty path gives the absolute current working directory, which is where
        // the skeleton is generated.
        Path cwd = Path.of("").toAbsolutePath();
        if (simple) {
            // With -sm exactly one name is needed; without it a group and a name are needed, so
            // the argument count is checked per layout.
            if (args.size() != 1) {
                err.println("apac: -ag -sm requires exactly one argument: <name>");
                return 1;
            }
            Arcgen.generateSimple(cwd, args.get(0), tui);
        } else {
            if (args.size() != 2) {
                err.println("apac: -ag requires exactly two arguments: <group> <name>");
                return 1;
            }
            Arcgen.generateDefault(cwd, args.get(0), args.get(1), tui);
        }
        return 0;
    }

    private static int runUninstall(CommandLine line, Tui tui, PrintStream err) throws Exception {
        String name = singlePositional(line);
        if (name == null) {
            err.println("apac: -u requires a package name");
            return 1;
        }
        if (tooManyPositionals(line)) {
            err.println("apac: -u takes a single argument; got: " + line.getArgList());
            return 1;
        }
        Uninstaller uninstaller = pickUninstaller(line);
        uninstaller.uninstall(name, tui);
        return 0;
    }

    private static int runList(CommandLine line, Tui tui, PrintStream out, PrintStream err) throws Exception {
        String arg = singlePositional(line);
        if (arg == null) {
            err.println("apac: -l requires <name> or <name>@<version>");
            return 1;
        }
        if (tooManyPositionals(line)) {
            err.println("apac: -l takes a single argument; got: " + line.getArgList());
            return 1;
        }
        Config config = Config.load();
        RegistryClient client = new RegistryClient(config.getRegistry());
        new Lister(client, tui, out).show(arg);
        return 0;
    }

    private static int runLockfile(CommandLine line, Tui tui, PrintStream err) throws Exception {
        Path lockPath = pickLockfilePath(line);
        tui.info("Reading " + lockPath);
        tui.startStatus("Listing");
        try {
            tui.tickStatus(50);
            // A missing lockfile still jumps the status to 100 and exits 0, so listing a directory
            // with no installs is not an error.
            if (!Files.isRegularFile(lockPath)) {
                // A missing lockfile lists zero rows; no "not found" line.
                tui.tickStatus(100);
                return 0;
            }
            // One line per entry; the status advances from 50 to 100 as rows print.
            Lockfile lock = Lockfile.read(lockPath);
            // The divisor is at least 1 so an empty lockfile cannot divide by zero. With 4 entries
            // the status moves 62, 75, 87, 100 because integer division truncates.
            int total = Math.max(lock.entries().size(), 1);
            int done = 0;
            for (Lockfile.Entry e : lock.entries()) {
                String suffix = e.isForced() ? " [forced]" : "";
                tui.println(e.getName() + " " + e.getVersion() + suffix);
                done++;
                tui.tickStatus(50 + (50 * done / total));
            }
            tui.tickStatus(100);
            return 0;
        } finally {
            // endStatus runs on every exit, including a read failure that is thrown out to run's
            // catch clauses.
            tui.endStatus(null);
        }
    }

    private static int runInstallerInit(CommandLine line, Tui tui, PrintStream err) throws Exception {
        String appName = singlePositional(line);
        if (appName == null) {
            err.println("apac: -ii requires <appName>");
            return 1;
        }
        if (tooManyPositionals(line)) {
            err.println("apac: -ii takes a single argument; got: " + line.getArgList());
            return 1;
        }
        // IllegalStateException from init is reported here with exit code 1; other exceptions go
        // on to the handlers in run.
        try {
            InstallerInit.init(Path.of(System.getProperty("user.dir")), appName, tui);
            return 0;
        } catch (IllegalStateException ex) {
            err.println("apac: " + ex.getMessage());
            return 1;
        }
    }

    private static int runInstallerBuild(CommandLine line, Tui tui, PrintStream err) throws Exception {
        if (!line.getArgList().isEmpty()) {
            err.println("apac: -ib takes no positional arguments; got: " + line.getArgList());
            return 1;
        }
        InstallerBuild.Options opts = new InstallerBuild.Options();
        opts.dryRun = line.hasOption("dry-run");
        opts.skipHostTools = line.hasOption("skip-host-tools");
        if (line.hasOption("t")) {
            // Only a single installer type is accepted.
            String value = line.getOptionValue("t").trim();
            try {
                opts.typeFilter = new ArrayList<>();
                opts.typeFilter.add(InstallerConfig.InstallerType.parse(value));
            } catch (IllegalArgumentException ex) {
                err.println("apac: " + ex.getMessage());
                return 1;
            }
        }
        // The build decides its own exit code, which run passes through unchanged.
        return InstallerBuild.build(Path.of(System.getProperty("user.dir")), opts, tui);
    }

    private static int runPackage(CommandLine line, Tui tui, PrintStream err) throws Exception {
        String arg = singlePositional(line);
        if (arg == null) {
            err.println("apac: -p requires a path");
            return 1;
        }
        if (tooManyPositionals(line)) {
            err.println("apac: -p takes a single argument; got: " + line.getArgList());
            return 1;
        }
        Path source = Path.of(arg);
        // Failures propagate to the run-loop catch which prints the plain-text
        // error and exits non-zero.
        Packager.packageToCwd(source, tui);
        return 0;
    }

    /**
     * Pick the right {@link Installer} construction flavor based on the -g flag.
     * Pre-flights file-system state so the failure mode is explicit:
     *
     * <ul>
     *   <li>Directory missing: surfaces as a {@link RuntimeException} from
     *       {@link #requireGlobalsDirExists()}.</li>
     *   <li>Directory not writable: surfaced by the explicit message in
     *       {@link #requireGlobalsDirWritable()}.</li>
     * </ul>
     */
    private static Installer pickInstaller(CommandLine line) {
        if (line.hasOption("g")) {
            // Existence is checked before write access, so a missing directory is reported as
            // missing rather than as a permission problem.
            requireGlobalsDirExists();
            requireGlobalsDirWritable();
            return Installer.forGlobal();
        }
        return new Installer(Path.of("").toAbsolutePath());
    }

    private static Uninstaller pickUninstaller(CommandLine line) {
        if (line.hasOption("g")) {
            requireGlobalsDirExists();
            requireGlobalsDirWritable();
            return Uninstaller.forGlobal();
        }
        return new Uninstaller(Path.of("").toAbsolutePath());
    }

    private static void requireGlobalsDirExists() {
        Path modules = SystemGlobals.getModulesDir();
        if (!Files.isDirectory(modules)) {
            throw new RuntimeException(
                    "apac system-globals directory not found at " + modules
                    + "; re-run the apac installer or have an administrator restore the directory");
        }
    }

    private static void requireGlobalsDirWritable() {
        if (SystemGlobals.isWritable()) return;
        Path modules = SystemGlobals.getModulesDir();
        String os = System.getProperty("os.name", "").toLowerCase();
        String hint;
        if (os.contains("windows")) {
            hint = "re-run apac from an Administrator console";
        } else {
            hint = "re-run with sudo";
        }
        throw new RuntimeException(
                "permission denied: " + modules
                + " (current user cannot write to the system-globals directory; " + hint + ")");
    }

    private static String singlePositional(CommandLine line) {
        List<String> args = line.getArgList();
        if (args.isEmpty()) return null;
        String first = args.get(0);
        // An empty first positional counts as absent, so `apac -i ""` gets the "requires" message.
        return (first == null || first.isEmpty()) ? null : first;
    }

    private static boolean tooManyPositionals(CommandLine line) {
        // Used only after singlePositional has returned a value, so a count above one means extra
        // arguments.
        return line.getArgList().size() > 1;
    }

    /**
     * Resolve the lockfile path the user wants to inspect. {@code -g} points at the
     * system-globals modules dir; otherwise CWD. The lockfile is not required to
     * exist; {@link #runLockfile} lists no rows for a missing file.
     */
    private static Path pickLockfilePath(CommandLine line) {
        if (line.hasOption("g")) {
            // With -g the lockfile is read from the globals modules directory; the file name is
            // the same for both tiers.
            return SystemGlobals.getModulesDir().resolve("aussom.lock");
        }
        return Path.of("").toAbsolutePath().resolve("aussom.lock");
    }

    private static void printUsage(PrintStream stream, Options options) {
        // Stream a help block to the given stream. Used for both -h (stdout)
        // and on usage errors (stderr).
        HelpFormatter f = new HelpFormatter();
        PrintWriter pw = new PrintWriter(stream);
        // The help text is wrapped at 100 columns, with a left pad of 1 and a description pad of
        // 2.
        f.printHelp(pw, 100, "apac [options]", null, options, 1, 2, null);
        // The writer wraps the caller's stream and is flushed but not closed, so System.out or
        // System.err stays open.
        pw.flush();
    }

    private static String versionString() {
        // Pulled from the JAR's manifest so the banner stays accurate without a
        // hand-edited constant. Falls back to "(dev)" if run from classes.
        String v = Main.class.getPackage().getImplementationVersion();
        // With no manifest version, for example when run from loose class files, the banner reads
        // "apac (dev)".
        if (v == null || v.isEmpty()) v = "(dev)";
        return "apac " + v;
    }

    private Main() {}

    private enum Action {
        INSTALL, UNINSTALL, LIST, LOCKFILE, PACKAGE, SEARCH, PUBLISH, ARCGEN,
        INSTALLER_INIT, INSTALLER_BUILD
    }

    /** Thrown on bad CLI input: the message is shown to the user, exit code is always 1. */
    private static final class UsageException extends RuntimeException {
        UsageException(String message) { super(message); }
    }
}
