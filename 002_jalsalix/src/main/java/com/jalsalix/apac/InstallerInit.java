package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Scaffolds installer config and support files into a project.
 *
 * <p>Single method, {@link #init(Path, String, com.jalsalix.apac.tui.Tui)},
 * with idempotent multi-step presentation:</p>
 * <ol>
 *   <li>If <code>package.yaml</code> exists, read it. Otherwise, generate
 *       a minimal one using <code>appName</code>.</li>
 *   <li>Create the <code>package-files/</code> tree.</li>
 *   <li>Write package-files/README.md, package-files/license.txt,
 *       the deb postinst/prerm skeletons, the macOS pkg postinstall
 *       skeleton and the .gitkeep placeholders (skipping any that
 *       already exist).</li>
 *   <li>If <code>package.yaml</code> already has an <code>installer:</code>
 *       block, skip adding it; otherwise add a placeholder block.</li>
 * </ol>
 *
 * <p>Every file write is conditional on non-existence: existing files
 * are skipped via {@code tui.warning} and never overwritten silently.</p>
 */
public final class InstallerInit
{
    private InstallerInit () { }

    /**
     * Run the full init pass in {@code cwd}. {@code appName} is the
     * user-supplied application display name; it's used as the default
     * for any generated {@code package.yaml} {@code name} (slugified),
     * for the scaffolded installer block, and written into the
     * package-files README for human orientation.
     *
     * @param cwd      project root (must contain or receive package.yaml)
     * @param appName  user-supplied display name (non-null, non-blank)
     * @param tui      progress sink; may be null or {@link Tui#NOOP}
     * @throws IOException       on filesystem failure
     * @throws NullPointerException if {@code cwd} or {@code appName} is null
     * @throws IllegalArgumentException if {@code appName} is blank
     */
    public static void init (
        final Path cwd,
        final String appName,
        Tui tui
        )
            throws IOException
    {
        Objects.requireNonNull (cwd, "cwd");
        Objects.requireNonNull (appName, "appName");
        if (tui == null)
        {
            tui = Tui.NOOP;
        }
        // Checked after the null check so a null name reports NullPointerException rather than
        // IllegalArgumentException.
        if (appName.trim ().isEmpty ())
        {
            throw new IllegalArgumentException ("appName must not be blank");
        }

        // Resolved once so every path and message in the pass is absolute.
        final Path absCwd = cwd.toAbsolutePath ();
        final Path manifest = absCwd.resolve ("package.yaml");

        // 1. package.yaml: ensure it exists, then read it for the rest
        //    of the pass.
        if (! Files.isRegularFile (manifest))
        {
            tui.info ("No package.yaml found; generating a minimal one for '"
                      + appName + "'");
            Map <String, Object> seed = minimalPackageYaml (appName);
            writeYamlMap (manifest, seed);
            tui.info ("Wrote " + manifest);
        }
        else
        {
            tui.info ("Reading existing package.yaml");
        }

        // Re-read even right after generating the seed, so both paths continue from the same
        // parsed map and a malformed existing file fails here, before any directory or file is
        // created.
        Map <String, Object> existing = readYamlMap (manifest);
        // Checked before any installer block is added, so a block only this run puts in the map
        // never counts as pre-existing.
        final boolean installerAlreadyPresent =
            existing.containsKey ("installer");

        // 2. Compute all the file paths up-front so the progress
        //    calculation is stable.
        final Path pf = absCwd.resolve ("package-files");
        final Path icons = pf.resolve ("icons");
        final Path debDir = pf.resolve ("deb");
        final Path msiDir = pf.resolve ("msi");
        final Path wixDir = msiDir.resolve ("wix-overrides");
        final Path pkgDir = pf.resolve ("pkg");
        final Path dmgDir = pf.resolve ("dmg");
        final Path libDir = pf.resolve ("lib");
        final Path extraLic = pf.resolve ("extra-licenses");
        final Path readme = pf.resolve ("README.md");
        final Path licenseStub = pf.resolve ("license.txt");
        final Path postinst = debDir.resolve ("postinst");
        final Path prerm = debDir.resolve ("prerm");
        final Path pkgPostinstall = pkgDir.resolve ("postinstall");
        final Path [] gitkeeps =
            {
                icons.resolve (".gitkeep"),
                wixDir.resolve (".gitkeep"),
                dmgDir.resolve (".gitkeep"),
                libDir.resolve (".gitkeep"),
                extraLic.resolve (".gitkeep")
            };

        // Step budget for the progress indicator.
        final int totalSteps =
            9
            + gitkeeps.length + 1
            ;
        int done = 0;

        tui.startStatus ("Scaffolding installer config");
        try
        {
            // Create the directory tree (createDirectories covers parents).
            tui.info ("Creating package-files directory tree");
            mkdirs (pf, tui);
            mkdirs (icons, tui);
            mkdirs (debDir, tui);
            mkdirs (wixDir, tui);
            mkdirs (pkgDir, tui);
            mkdirs (dmgDir, tui);
            mkdirs (libDir, tui);
            mkdirs (extraLic, tui);
            done++;
            tui.tickStatus (percent (done, totalSteps));

            // Skeleton text files (skip-if-exists).
            writeIfMissing (readme, readmeText (appName), tui);
            done++;
            tui.tickStatus (percent (done, totalSteps));

            writeLicenseStub (absCwd, licenseStub, tui);
            done++;
            tui.tickStatus (percent (done, totalSteps));

            // deb maintainer-script skeletons. jpackage looks for the
            // literal filenames postinst / prerm in --resource-dir.
            // When a file is present it REPLACES jpackage's default
            // for that hook. The skeletons manage a PATH symlink to
            // the launcher. Files are best-effort chmod +x: matters
            // when building on Linux/macOS but is a no-op where POSIX
            // permissions are unsupported.
            if (writeIfMissing (postinst,
                                debHookSkeleton ("postinst", appName), tui))
            {
                // Only freshly written files get chmod; a pre-existing script keeps whatever
                // permissions it had.
                chmodExecutableQuiet (postinst);
            }
            if (writeIfMissing (prerm,
                                debHookSkeleton ("prerm", appName), tui))
            {
                chmodExecutableQuiet (prerm);
            }

            // macOS PKG postinstall skeleton: creates a user-facing
            // PATH symlink in /usr/local/bin pointing directly at the
            // bundle's MacOS/<app> binary.
            if (writeIfMissing (pkgPostinstall,
                                pkgPostinstallSkeleton (appName), tui))
            {
                chmodExecutableQuiet (pkgPostinstall);
            }
            // Counted as three even when some hooks were skipped, so the tally stays tied to
            // totalSteps whether or not files already existed.
            done += 3;          // deb postinst + prerm + pkg postinstall
            tui.tickStatus (percent (done, totalSteps));

            for (Path k : gitkeeps)
            {
                writeIfMissing (k, "", tui);
                done++;
                tui.tickStatus (percent (done, totalSteps));
            }

            // 3. package.yaml: append install scaffold if absent.
            if (installerAlreadyPresent)
            {
                tui.warning ("skipping existing 'installer:' block in "
                             + manifest);
            }
            else
            {
                tui.info ("Extending package.yaml with installer block");
                existing.put ("installer",
                             InstallerConfig.scaffoldYaml (appName));
                // Render the map as YAML, then inject the per-platform
                // icon-hint comments. The icon hints are pure
                // documentation \u2014 they appear commented out so a
                // fresh scaffold doesn't require that the icon file
                // already exist on disk.
                writeInstallerYamlMap (manifest, existing);
                tui.info ("Wrote " + manifest);
            }
            done++;
            tui.tickStatus (percent (done, totalSteps));

            tui.success ("Scaffolded installer config for '" + appName + "'");
        }
        finally
        {
            // Runs on success and on any IOException mid-pass, so the status line is always
            // closed; files written before a failure stay on disk.
            tui.endStatus (null);
        }
    }

    // ----------------------------------------------------------------
    // Filesystem helpers
    // ----------------------------------------------------------------

    /**
     * Returns {@code true} if {@code target} already exists; emits a
     * {@code tui.warning} explaining we're skipping. Callers use
     * this as a guard before any write operation.
     */
    private static boolean skipIfExists (
        final Path target,
        final Tui tui
        )
    {
        // Any existing entry counts, including a directory of the same name, so such a path is
        // skipped rather than written.
        if (Files.exists (target))
        {
            tui.warning ("skipping existing " + target);
            return true;
        }
        return false;
    }

    /** Write {@code text} to {@code target} if it doesn't already exist. */
    private static boolean writeIfMissing (
        final Path target,
        final String text,
        final Tui tui
        )
            throws IOException
    {
        if (skipIfExists (target, tui))
        {
            return false;
        }
        // CREATE_NEW makes the write fail instead of overwriting if the file appears between the
        // existence check and this call.
        Files.writeString (target,
                           text,
                           StandardCharsets.UTF_8,
                           StandardOpenOption.CREATE_NEW);
        tui.info ("Wrote " + target);
        return true;
    }

    /**
     * Write the {@code package-files/license.txt} placeholder. If the
     * project root has a {@code LICENSE.txt}, copy its contents;
     * otherwise write a one-line placeholder.
     */
    private static void writeLicenseStub (
        final Path projectRoot,
        final Path target,
        final Tui tui
        )
            throws IOException
    {
        if (skipIfExists (target, tui))
        {
            return;
        }
        Path projectLicense = projectRoot.resolve ("LICENSE.txt");
        if (Files.isRegularFile (projectLicense))
        {
            // Files.copy without options fails if the target already exists, matching the
            // no-overwrite rule of the other writes.
            Files.copy (projectLicense, target);
        }
        else
        {
            Files.writeString (
                target,
                "(replace with the application's license text)\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW);
        }
        tui.info ("Wrote " + target);
    }

    // ----------------------------------------------------------------
    // Generators
    // ----------------------------------------------------------------

    /** Minimal package.yaml seed for projects that don't have one yet. */
    static LinkedHashMap <String, Object> minimalPackageYaml (
        final String appName
        )
    {
        LinkedHashMap <String, Object> m = new LinkedHashMap<> ();
        // Slugify the appName for the manifest's `name` field
        // (filesystem-safe, lowercase).
        m.put ("name", slugify (appName));
        m.put ("version", "1.0.0");
        m.put ("description", "Installer project for " + appName + ".");
        m.put ("license", "Apache-2.0");
        m.put ("author", "Your Name");
        m.put ("authorEmail", "you@example.com");
        m.put ("type", "pure");
        m.put ("dependencies", new LinkedHashMap <String, Object> ());
        return m;
    }

    /**
     * Slugify an app name into a filesystem-safe identifier:
     * lowercase, with each run of characters that aren't
     * {@code [a-z0-9]} replaced by a single underscore. No leading
     * or trailing underscores; a leading digit gets an {@code app_}
     * prefix, an empty result becomes {@code app}, and the result is
     * capped at 64 characters. e.g.
     *
     * <pre>
     *   "APAC Distiller" -&gt; "apac_distiller"
     *   "Foo (Beta)!"    -&gt; "foo_beta"
     * </pre>
     */
    static String slugify (final String appName)
    {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so the slug is the
        // same on every machine.
        String lower = appName.toLowerCase (Locale.ROOT);
        StringBuilder sb = new StringBuilder (lower.length ());
        boolean lastWasSep = false;
        for (int i = 0; i < lower.length (); i++)
        {
            char c = lower.charAt (i);
            // Only ASCII letters and digits are kept; accented or non-Latin letters act as
            // separators, so a name made only of them ends up as "app".
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
            {
                sb.append (c);
                lastWasSep = false;
            }
            else
            {
                // The sb.length () > 0 check drops separators before the first kept character, so
                // leading punctuation never yields a leading underscore.
                if (! lastWasSep && sb.length () > 0)
                {
                    sb.append ('_');
                }
                lastWasSep = true;
            }
        }
        // Trim trailing underscores.
        while (sb.length () > 0 && sb.charAt (sb.length () - 1) == '_')
        {
            sb.deleteCharAt (sb.length () - 1);
        }
        if (sb.length () == 0)
        {
            return "app";
        }
        // Identifier guard: first char must not be a digit.
        char first = sb.charAt (0);
        // A name like "2048 Game" becomes "2048_game", then "app_2048_game".
        if ((first >= '0' && first <= '9'))
        {
            sb.insert (0, "app_");
        }
        // Trim to a sane length.
        if (sb.length () > 64)
        {
            // The cap is applied after the app_ prefix, so it can leave a trailing underscore if
            // the cut lands right after one.
            sb.setLength (64);
        }
        return sb.toString ();
    }

    // ----------------------------------------------------------------
    // YAML I/O
    // ----------------------------------------------------------------

    @SuppressWarnings ("unchecked")
    private static Map <String, Object> readYamlMap (
        final Path p
        )
            throws IOException
    {
        String text = Files.readString (p, StandardCharsets.UTF_8);
        try (Reader r = new StringReader (text))
        {
            Object root = new Yaml ().load (r);
            if (root == null)
            {
                // An empty or comment-only file loads as null and is treated as an empty mapping.
                return new LinkedHashMap <> ();
            }
            if (! (root instanceof Map))
            {
                // A list or scalar at the root cannot take an installer key, so it aborts before
                // any scaffolding is written.
                throw new IllegalStateException (p
                                                 + " is not a YAML mapping");
            }
            // SnakeYAML builds mappings as LinkedHashMap by default; the copy fallback keeps key
            // order stable for a later rewrite and ensures put works.
            Map <String, Object> m = (Map <String, Object>)root;
            return m instanceof LinkedHashMap
                ? m : new LinkedHashMap <> (m);
        }
    }

    private static void writeYamlMap (
        final Path p,
        final Map <String, Object> map
        )
            throws IOException
    {
        // No CREATE_NEW here: the caller only reaches this when package.yaml is not a regular
        // file, and this write replaces content.
        Files.writeString (p, dumpYaml (map), StandardCharsets.UTF_8);
    }

    /**
     * Writer for the {@code package.yaml} with its {@code installer:} block.
     * Renders the YAML, then post-processes to inject commented-out
     * icon hints under each per-platform stanza. The hints are pure
     * documentation \u2014 they appear commented out so a fresh
     * scaffold doesn't require the icon file to exist on disk yet.
     */
    private static void writeInstallerYamlMap (
        final Path p,
        final Map <String, Object> map
        )
            throws IOException
    {
        String yaml = dumpYaml (map);
        yaml = injectIconHints (yaml);
        Files.writeString (p, yaml, StandardCharsets.UTF_8);
    }

    private static String dumpYaml (
        final Map <String, Object> map
        )
    {
        DumperOptions opts = new DumperOptions ();
        // Block style gives nested mappings as indented lines, which the icon-hint patterns rely
        // on.
        opts.setDefaultFlowStyle (DumperOptions.FlowStyle.BLOCK);
        // The hint patterns match exactly two spaces before the platform keys; changing this
        // indent makes them silently match nothing.
        opts.setIndent (2);
        String yaml = new Yaml (opts).dump (map);
        return prettifyEmptyCollections (yaml);
    }

    /**
     * Insert commented-out {@code icon:} hints under each per-
     * platform stanza in the dumped YAML. Regex-based rather than
     * structural because SnakeYAML's Map form loses comments anyway.
     * The patterns target the {@code linux:}, {@code windows:},
     * and {@code macos:} keys at the standard 2-space indent under
     * {@code installer:}.
     */
    private static String injectIconHints (
        final String yaml
        )
    {
        String out = yaml;
        // Linux icon hint \u2014 1024x1024 PNG.
        out = out.replaceAll (
            "(?m)^  linux:\n",
            "  linux:\n"
            + "    # icon: package-files/icons/app.png"
            + "    # uncomment + drop a 1024x1024 PNG here\n");
        // Windows icon hint \u2014 multi-resolution .ico.
        out = out.replaceAll (
            "(?m)^  windows:\n",
            "  windows:\n"
            + "    # icon: package-files/icons/app.ico"
            + "    # uncomment + drop a multi-resolution ICO here\n");
        // macOS icon hint \u2014 .icns bundle.
        out = out.replaceAll (
            "(?m)^  macos:\n",
            "  macos:\n"
            + "    # icon: package-files/icons/app.icns"
            + "    # uncomment + drop an ICNS bundle here\n");
        return out;
    }

    /** Re-emit empty collections in a more readable flow form. */
    private static String prettifyEmptyCollections (
        final String yaml
        )
    {
        String out = yaml;
        // `key: []` \u2192 `key: [ ]`
        out = out.replaceAll ("\\[\\s*\\]", "[ ]");
        // `key: {}` \u2192 `key: { }`
        out = out.replaceAll ("\\{\\s*\\}", "{ }");
        return out;
    }

    // ----------------------------------------------------------------
    // File-system helpers
    // ----------------------------------------------------------------

    private static void mkdirs (
        final Path p,
        final Tui tui
        )
            throws IOException
    {
        // Checked before creating so "Created" is only reported for directories that did not
        // exist; createDirectories itself accepts an existing directory.
        boolean existed = Files.isDirectory (p);
        Files.createDirectories (p);
        if (! existed)
        {
            tui.info ("Created " + p + "/");
        }
    }

    /**
     * Best-effort POSIX executable bit. Skips silently on file
     * stores that don't expose POSIX permissions (where the call
     * throws {@link UnsupportedOperationException}) and on I/O
     * failure.
     */
    private static void chmodExecutableQuiet (
        final Path p
        )
    {
        try
        {
            Files.setPosixFilePermissions (
                p,
                PosixFilePermissions
                    .fromString ("rwxr-xr-x"));
        }
        catch (UnsupportedOperationException | IOException e)
        {
            // Not POSIX \u2014 nothing to do, and not worth failing
            // the scaffolding over.
        }
    }

    private static int percent (
        final int done,
        final int total
        )
    {
        // A non-positive total gives 0 rather than dividing by zero; the min keeps overcounted
        // steps from exceeding 100. Example: 4 of 13 is 30.77, rounded to 31.
        return total <= 0
            ? 0 : Math.min (100, (int)Math.round (100.0 * done / total));
    }

    // ----------------------------------------------------------------
    // Canned text payloads
    // ----------------------------------------------------------------

    private static String readmeText (
        final String appName
        )
    {
        StringBuilder sb = new StringBuilder ();
        sb.append ("# Package files for ").append (appName).append ("\n\n");
        sb.append ("This directory holds assets `apac -ib` uses when building\n");
        sb.append ("the platform installers for this application.\n\n");
        sb.append ("## icons/\n\n");
        sb.append ("Drop the application icons here. Recommended sizes:\n\n");
        sb.append ("- `app.png`  - 1024x1024 PNG for Linux (referenced from\n");
        sb.append ("               `installer.linux.icon`).\n");
        sb.append ("- `app.ico`  - multi-resolution Windows ICO (referenced\n");
        sb.append ("               from `installer.windows.icon`).\n");
        sb.append ("- `app.icns` - macOS ICNS bundle (referenced from\n");
        sb.append ("               `installer.macos.icon`).\n\n");
        sb.append ("Generators: ImageMagick (`convert app.png -define icon:auto-resize app.ico`),\n");
        sb.append ("`png2icns`, or any of the online icon converters.\n\n");
        sb.append ("## license.txt\n\n");
        sb.append ("The license text shown by the installer's EULA screen.\n");
        sb.append ("Defaults to a copy of the project's LICENSE.txt when one\n");
        sb.append ("exists at scaffold time. Edit freely.\n\n");
        sb.append ("## deb/postinst, deb/prerm\n\n");
        sb.append ("Debian package maintainer scripts. `postinst` runs after\n");
        sb.append ("install, `prerm` runs before removal. APAC wires both into\n");
        sb.append ("the produced `.deb` via `jpackage --resource-dir`. The\n");
        sb.append ("scaffolder lays down a no-op `exit 0` skeleton with the\n");
        sb.append ("executable bit set \u2014 edit as needed.\n\n");
        sb.append ("Filenames jpackage looks up in this directory are literal\n");
        sb.append ("and case-sensitive: `preinst`, `postinst`, `prerm`,\n");
        sb.append ("`postrm`, `control`, `copyright`. Any file present REPLACES\n");
        sb.append ("jpackage's default for that hook (the docs at\n");
        sb.append ("https://docs.oracle.com/en/java/javase/23/jpackage/override-jpackage-resources.html\n");
        sb.append ("describe what each default does \u2014 paste relevant pieces\n");
        sb.append ("into your override if you need them).\n\n");
        sb.append ("Scripts MUST keep their executable bit if you edit them\n");
        sb.append ("on Windows or copy them through tools that strip perms.\n\n");
        sb.append ("## msi/wix-overrides/\n\n");
        sb.append ("Optional WiX template overrides for the Windows MSI build.\n");
        sb.append ("Wired into jpackage via `--resource-dir` when populated.\n\n");
        sb.append ("## pkg/  and  dmg/\n\n");
        sb.append ("Optional macOS installer assets (.pkg uses `pkg/`, .dmg\n");
        sb.append ("uses `dmg/`). Background images, custom welcome /\n");
        sb.append ("conclusion text, etc. Each dir is wired into the\n");
        sb.append ("matching jpackage build via `--resource-dir` when\n");
        sb.append ("populated.\n\n");
        sb.append ("## lib/\n\n");
        sb.append ("Platform-specific native libraries (.so / .dll / .dylib)\n");
        sb.append ("your app loads at runtime. APAC copies whatever is in\n");
        sb.append ("this directory verbatim into the installer's `lib/`\n");
        sb.append ("directory. APAC does NOT pick libraries for you \u2014 drop\n");
        sb.append ("the right ones for the platform you're building before\n");
        sb.append ("running `apac -ib`. A typical multi-platform workflow\n");
        sb.append ("has a per-platform CI step that stages the matching\n");
        sb.append ("libs into this dir before invoking the build.\n\n");
        sb.append ("## extra-licenses/\n\n");
        sb.append ("For every jar listed in `<plat>.bundle.extraJars`, drop\n");
        sb.append ("a matching `<jarname>.txt` file here containing that\n");
        sb.append ("jar's license text. APAC concatenates these into the\n");
        sb.append ("generated `THIRD_PARTY_LICENSES.txt` and fails the build\n");
        sb.append ("if any extra jar is missing its license file.\n");
        return sb.toString ();
    }

    /**
     * Skeleton content for a Debian maintainer script. Both
     * {@code postinst} and {@code prerm} start with the standard
     * shebang, a {@code set -e} so any error fails the package
     * operation, and end with an {@code exit 0}.
     */
    private static String debHookSkeleton (
        final String hookName,
        final String appName
        )
    {
        // The symlink name and the /opt directory both come from the same slug, so postinst and
        // prerm must resolve identically for prerm to remove what postinst made.
        String slug = InstallerConfig.installerSlug (appName);

        // Per-hook customisation: postinst creates a /usr/bin/<slug>
        // symlink pointing at the installed launcher under
        // /opt/<slug>/bin, prerm removes it. Any other hook name
        // gets an empty body.
        String body;
        if ("postinst".equals (hookName))
        {
            String launcher = InstallerConfig.installerAppName (appName);
            body = "ln -sf /opt/" + slug + "/bin/" + launcher
                   + " /usr/bin/" + slug + "\n";
        }
        else if ("prerm".equals (hookName))
        {
            body = "rm -f /usr/bin/" + slug + "\n";
        }
        else
        {
            body = "";
        }

        return "#!/bin/sh\n"
               + "# " + hookName + " - Debian package hook for this app.\n"
               + "# Runs as root. Edit as needed.\n"
               + "set -e\n"
               + body
               + "exit 0\n";
    }

    /**
     * macOS PKG postinstall skeleton. Creates a PATH-friendly
     * symlink at {@code /usr/local/bin/<slug>} pointing directly
     * at the installed bundle's {@code MacOS/<launcher>} binary
     * so {@code <slug>} works from a shell.
     */
    private static String pkgPostinstallSkeleton (
        final String appName
        )
    {
        String slug = InstallerConfig.installerSlug (appName);
        // The .app bundle and the launcher binary inside
        // Contents/MacOS/ both carry the installer app name.
        String installedName = InstallerConfig.installerAppName (appName);
        return "#!/bin/sh\n"
               + "# postinstall - macOS pkg post-install hook for this app.\n"
               + "# Runs as root. Edit as needed.\n"
               + "set -e\n"
               + "APP=\"/Applications/" + installedName + ".app\"\n"
               + "\n"
               + "# PATH symlink. ln -sf overwrites any prior symlink so a\n"
               + "# re-install or upgrade refreshes the link without erroring.\n"
               + "ln -sf \"$APP/Contents/MacOS/" + installedName + "\" "
               +   "/usr/local/bin/" + slug + "\n"
               + "exit 0\n";
    }

}
