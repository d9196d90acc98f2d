/*
 * Runs apac in a separate JVM inside a temporary project folder. -ii scaffolds an installer
 * project named My App, and -ib builds it with jpackage. The tests check the printed jpackage
 * command of a dry run, a real app-image build and its layout on Linux, and the errors for a
 * package.yaml without an installer block or for a type meant for another platform.
 */
package com.jalsalix.apac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.apac.ApacProcess.Result;
import com.jalsalix.apac.InstallerConfig.InstallerType;
import com.jalsalix.apac.InstallerConfig.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** apac -ib on a project scaffolded by apac -ii, in a temporary folder. */
class InstallerBuildTest {

    @TempDir
    Path tmp;

    @Test
    void dryRunPrintsTheJpackageCommandOfTheHostTypes() throws Exception {
        assertEquals(0, ApacProcess.in(tmp, "-ntui", "-ii", "My App").code());
        Result r = ApacProcess.in(tmp, "-ntui", "-ib", "--dry-run");
        assertEquals(0, r.code(), r.err());
        // The scaffold declares one native type per platform: deb, msi, pkg.
        String type = Platform.host() == Platform.LINUX ? "deb" : Platform.host() == Platform.WINDOWS ? "msi" : "pkg";
        String cmd = r.out().lines().filter(l -> l.contains("jpackage")).findFirst().orElseThrow();
        // The space in the app name becomes a hyphen: My App becomes My-App for jpackage and
        // my-app.aus for the script.
        assertTrue(cmd.contains(" --type " + type + " --name My-App --app-version 1.0.0 "), cmd);
        assertTrue(cmd.contains(" --arguments '$APPDIR/my-app.aus' "), cmd);
        assertTrue(cmd.contains(" --java-options --sun-misc-unsafe-memory-access=allow"), cmd);
        assertTrue(!Files.exists(tmp.resolve("target")), "a dry run writes nothing");
    }

    @Test
    void appImageIsBuiltWithJpackage() throws Exception {
        ApacProcess.in(tmp, "-ntui", "-ii", "My App");
        // A main script is written before the real build so the image has it to include.
        Files.writeString(tmp.resolve("my-app.aus"), "// main\n");
        Result r = ApacProcess.in(tmp, "-ntui", "-ib", "-t", "app-image");
        assertEquals(0, r.code(), r.out() + r.err());
        Path dist = tmp.resolve("target/installer/dist");
        // On macOS the image is named My-App.app; on other hosts it is named My-App.
        assertTrue(Files.isDirectory(dist.resolve("My-App")) || Files.isDirectory(dist.resolve("My-App.app")), r.out());
        if (Platform.host() == Platform.LINUX) {
            // The package's files and the launcher settings sit in lib/app of the image.
            assertTrue(Files.isRegularFile(dist.resolve("My-App/lib/app/my-app.aus")));
            assertTrue(Files.readString(dist.resolve("My-App/lib/app/My-App.cfg")).contains("arguments=$APPDIR/my-app.aus"));
            // An installed launcher takes a lib/app/runtime folder for the JVM.
            assertTrue(!Files.exists(dist.resolve("My-App/lib/app/runtime")));
        }
    }

    @Test
    void missingInstallerBlockAndForeignTypeAreRefused() throws Exception {
        // A manifest with only name and version has no installer block, so -ib exits with code 1.
        Files.writeString(tmp.resolve("package.yaml"), "name: x\nversion: 1.0.0\n");
        Result none = ApacProcess.in(tmp, "-ntui", "-ib");
        assertEquals(1, none.code());
        assertTrue(none.err().contains("has no 'installer:' block"), none.err());
        ApacProcess.in(tmp, "-ntui", "-ii", "My App");
        // Picks a type that belongs to a platform other than the host: DEB on Windows, MSI on any
        // other host.
        InstallerType foreign = Platform.host() == Platform.WINDOWS ? InstallerType.DEB : InstallerType.MSI;
        Result r = ApacProcess.in(tmp, "-ntui", "-ib", "-t", foreign.yamlValue());
        assertEquals(1, r.code());
        assertTrue(r.err().startsWith("apac: installer type '" + foreign.yamlValue() + "' is for "), r.err());
    }
}
