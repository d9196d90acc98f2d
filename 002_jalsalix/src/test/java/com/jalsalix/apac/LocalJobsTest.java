/*
 * Drives apac's command line through ApacProcess, either inside the test JVM (inProcess) or in its
 * own process with a chosen working directory (in), and checks exit codes, stdout and stderr. Most
 * tests work inside the per-test temporary folder, so scaffolding, packaging, install and
 * uninstall start from an empty directory. Across these tests, exit 0 is success and 1 is a usage
 * error or a refused local action. Exit 2 is a refusal whose stderr names a code such as
 * INVALID_VERSION or ZIP_UNSAFE_ENTRY. Most runs pass -ntui, so output is plain text that can be
 * matched exactly.
 */
package com.jalsalix.apac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.apac.ApacProcess.Result;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** apac's local jobs (no registry), each in a temporary folder. */
class LocalJobsTest {

    /**
     * JUnit injects a fresh empty directory for each test method and deletes it afterwards, so a
     * file already exists only when a rerun inside the same test made it.
     */
    @TempDir
    Path tmp;

    @Test
    void helpVersionAndUsageError() {
        // Help wins over the -i action flag: the run exits 0 and prints usage on stdout.
        Result help = ApacProcess.inProcess("-h", "-i");
        assertEquals(0, help.code());
        assertTrue(help.out().startsWith("usage: apac [options]"), help.out());
        // The version line is compared after stripping its trailing newline.
        assertEquals("apac (dev)", ApacProcess.inProcess("-v").out().strip());
        // Two action flags together (-i and -u) are refused with exit 1, and the usage text
        // follows the error on stderr.
        Result bad = ApacProcess.inProcess("-i", "-u", "x");
        assertEquals(1, bad.code());
        assertTrue(bad.err().startsWith("apac: action flags are mutually exclusive"), bad.err());
        assertTrue(bad.err().contains("usage: apac [options]"));
    }

    @Test
    void installerInitScaffoldsThenSkipsOnRerun() throws Exception {
        // The display name "My App" becomes the manifest name my_app (lower case, space to
        // underscore), while the deb scripts use the hyphenated form my-app.
        assertEquals(0, ApacProcess.in(tmp, "-ntui", "-ii", "My App").code());
        Map<String, Object> yaml = new Yaml().load(Files.readString(tmp.resolve("package.yaml")));
        assertEquals("my_app", yaml.get("name"));
        // postinst must carry the executable bit as well as the expected content.
        assertTrue(Files.isExecutable(tmp.resolve("package-files/deb/postinst")));
        // A reinstall (link present) and a removal (link gone) must not fail under set -e.
        assertTrue(Files.readString(tmp.resolve("package-files/deb/postinst")).contains("ln -sf /opt/my-app/"));
        assertTrue(Files.readString(tmp.resolve("package-files/deb/prerm")).contains("rm -f /usr/bin/my-app"));
        // Running the same init again still exits 0, but it leaves the existing installer block
        // alone and reports that only as a warning.
        Result again = ApacProcess.in(tmp, "-ntui", "-ii", "My App");
        assertEquals(0, again.code());
        assertTrue(again.err().contains("warning: skipping existing 'installer:' block"), again.err());
    }

    @Test
    void arcgenMakesBothLayoutsAndNeverOverwrites() throws Exception {
        // With a group and a name, -ag makes a Java layout: folder net_tools, class NetTools under
        // com/example, and a manifest of type java.
        assertEquals(0, ApacProcess.in(tmp, "-ntui", "-ag", "com.example", "Net Tools").code());
        assertTrue(Files.isRegularFile(tmp.resolve("net_tools/src/main/java/com/example/NetTools.java")));
        assertTrue(Files.readString(tmp.resolve("net_tools/package.yaml")).contains("type: java"));
        // -sm makes a script-module layout instead, with a .aus file named after the folder.
        assertEquals(0, ApacProcess.in(tmp, "-ntui", "-ag", "-sm", "mylib").code());
        assertTrue(Files.isRegularFile(tmp.resolve("mylib/mylib.aus")));
        // A second -ag into an existing folder exits 1, with the message ending stderr, instead of
        // overwriting.
        Result again = ApacProcess.in(tmp, "-ntui", "-ag", "-sm", "mylib");
        assertEquals(1, again.code());
        assertTrue(again.err().endsWith("mylib already exists\n"), again.err());
    }

    @Test
    void packageZipsAGeneratedPackageAndRejectsABadManifest() throws Exception {
        // The scaffolded mylib supplies a valid manifest for -p; its own exit code is checked by
        // the previous test.
        ApacProcess.in(tmp, "-ntui", "-ag", "-sm", "mylib");
        // -p writes name-version.zip into the working directory, here mylib-1.0.0.zip, with the
        // package folder's files at the zip root.
        assertEquals(0, ApacProcess.in(tmp, "-ntui", "-p", "mylib").code());
        try (ZipFile zf = new ZipFile(tmp.resolve("mylib-1.0.0.zip").toFile())) {
            assertTrue(zf.getEntry("package.yaml") != null && zf.getEntry("mylib.aus") != null);
        }
        Path manifest = tmp.resolve("mylib/package.yaml");
        // Editing the version in place relies on the scaffold writing exactly "version: 1.0.0";
        // "one" then fails validation.
        Files.writeString(manifest, Files.readString(manifest).replace("version: 1.0.0", "version: one"));
        Result bad = ApacProcess.in(tmp, "-ntui", "-p", "mylib");
        // Manifest validation failures exit 2 and prefix stderr with their code.
        assertEquals(2, bad.code());
        assertTrue(bad.err().startsWith("apac: INVALID_VERSION: "), bad.err());
    }

    @Test
    void installListUninstallInAProjectFolder() throws Exception {
        // Installing from a separate project folder keeps the zip and tmp's other files out of the
        // install root.
        Path zip = ApacProcess.zip(tmp, "mylib", "1.2.0", null);
        Path project = Files.createDirectory(tmp.resolve("project"));
        // -i -f installs a local zip into the working directory, unpacking it into a folder named
        // after the package.
        assertEquals(0, ApacProcess.in(project, "-ntui", "-i", "-f", zip.toString()).code());
        assertTrue(Files.isRegularFile(project.resolve("mylib/mylib.aus")));
        // -lf lists installed packages as "name version"; mylib 1.2.0 is the last line.
        assertTrue(ApacProcess.in(project, "-ntui", "-lf").out().endsWith("\nmylib 1.2.0\n"));
        assertEquals(0, ApacProcess.in(project, "-ntui", "-u", "mylib").code());
        assertFalse(Files.exists(project.resolve("mylib")));
        // Uninstalling a package that is gone exits 1 with an exact message naming the project
        // folder.
        Result missing = ApacProcess.in(project, "-ntui", "-u", "mylib");
        assertEquals(1, missing.code());
        assertEquals("apac: package 'mylib' is not installed in " + project + "\n", missing.err());
    }

    @Test
    void dependenciesMustBeInstalledUnlessForced() throws Exception {
        // app's manifest declares mylib ^1.0, which nothing installed in tmp provides.
        Path app = ApacProcess.zip(tmp, "app", "1.0.0", "mylib: ^1.0");
        Result refused = ApacProcess.in(tmp, "-ntui", "-i", "-f", app.toString());
        assertEquals(1, refused.code());
        assertTrue(refused.err().contains("app 1.0.0 needs mylib ^1.0, but it is not installed"), refused.err());
        // -fc forces the install past the unmet dependency, and -lf then marks that entry
        // [forced].
        assertEquals(0, ApacProcess.in(tmp, "-ntui", "-i", "-fc", "-f", app.toString()).code());
        assertTrue(ApacProcess.in(tmp, "-ntui", "-lf").out().endsWith("\napp 1.0.0 [forced]\n"));
    }

    @Test
    void zipEntryOutsideThePackageIsRefused() throws Exception {
        // The zip holds a valid manifest plus an entry whose name climbs out of the extraction
        // folder.
        Path evil = tmp.resolve("evil.zip");
        try (OutputStream os = Files.newOutputStream(evil); ZipOutputStream zos = new ZipOutputStream(os)) {
            ApacProcess.put(zos, "package.yaml", ApacProcess.manifest("evil", "1.0.0", null));
            ApacProcess.put(zos, "../x", "boom");
        }
        Path project = Files.createDirectory(tmp.resolve("project"));
        Result r = ApacProcess.in(project, "-ntui", "-i", "-f", evil.toString());
        // The install is refused with exit 2 before anything lands: afterwards neither the escaped
        // file nor the package folder exists.
        assertEquals(2, r.code());
        assertTrue(r.err().startsWith("apac: ZIP_UNSAFE_ENTRY: zip entry '../x'"), r.err());
        assertFalse(Files.exists(project.resolve("x")) || Files.exists(project.resolve("evil")));
    }

    @Test
    void globalInstallGoesToTheSystemGlobalsFolder() throws Exception {
        // This test writes to the real system modules folder, so cleanup must undo exactly what it
        // added.
        Path modules = SystemGlobals.getModulesDir();
        Path made = modules;
        while (!Files.exists(made.getParent())) made = made.getParent();
        boolean created = !Files.isDirectory(modules);
        // CI runs as root, so the folder the interpreter reads can be made here.
        Files.createDirectories(modules);
        // Records whether a lock file already existed, so cleanup deletes only a lock file that
        // this run created.
        boolean hadLock = Files.exists(modules.resolve("aussom.lock"));
        // The pid suffix keeps the package name apart from real packages and from parallel runs.
        String name = "apactest_" + ProcessHandle.current().pid();
        try {
            assertEquals(0, ApacProcess.in(tmp, "-ntui", "-g", "-i", "-f", ApacProcess.zip(tmp, name, "1.0.0", null).toString()).code());
            assertTrue(Files.isRegularFile(modules.resolve(name).resolve("package.yaml")));
            assertTrue(ApacProcess.in(tmp, "-ntui", "-g", "-lf").out().contains("\n" + name + " 1.0.0\n"));
            // With -g the lock file belongs in the globals folder, never in the working directory.
            assertFalse(Files.exists(tmp.resolve("aussom.lock")));
            assertEquals(0, ApacProcess.in(tmp, "-ntui", "-g", "-u", name).code());
            assertFalse(Files.exists(modules.resolve(name)));
        } finally {
            // Runs even when an assertion fails, so a failed run leaves nothing behind.
            Installer.deleteTree(modules.resolve(name));
            if (!hadLock) Files.deleteIfExists(modules.resolve("aussom.lock"));
            if (created) Installer.deleteTree(made);
        }
    }

    @Test
    void tuiModes() {
        // -ntui forces plain output, so no ANSI escape sequence may appear.
        Result plain = ApacProcess.inProcess("-ntui", "-lf");
        assertEquals(0, plain.code());
        assertFalse(plain.out().contains("\u001b["));
        // -ftui forces the terminal UI even though output is captured: the Listing heading and
        // escape sequences appear in stdout.
        Result ansi = ApacProcess.inProcess("-ftui", "-lf");
        assertEquals(0, ansi.code());
        assertTrue(ansi.out().contains("Listing") && ansi.out().contains("\u001b[?25h"), ansi.out());
        // Passing both TUI flags is a usage error with exit 1.
        Result both = ApacProcess.inProcess("-ntui", "-ftui", "-lf");
        assertEquals(1, both.code());
        assertTrue(both.err().startsWith("apac: -ntui and -ftui are mutually exclusive"));
    }
}
