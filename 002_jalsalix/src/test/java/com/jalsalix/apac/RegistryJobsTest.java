/*
 * Runs apac's registry jobs in process against a RegistryServer that is started once for the class
 * on a free local port, with its store in the shared temporary folder. user.home is pointed at
 * that folder, so apac reads the config file that configure() writes under tmp/.apac. Before any
 * test, publish() fills the registry with util 1.0.0, 1.1.0 and 2.0.0, app 1.0.0, and tool 0.9.0
 * and 1.0.0. Tests share this state, so they only read the registry or install into their own
 * project folder, and the one test that changes the config restores it.
 */
package com.jalsalix.apac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.apac.ApacProcess.Result;
import com.jalsalix.registry.RegistryServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** apac's registry jobs through Main against the registry stand-in on 127.0.0.1. */
class RegistryJobsTest {

    @TempDir
    static Path tmp;
    static HttpServer server;
    /**
     * Base URL of the registry, built from the port the server chose.
     */
    static String registry;
    /**
     * The real user.home, restored after all tests.
     */
    static String home;

    @BeforeAll
    static void publish() throws IOException {
        // Port 0 lets the system pick a free port; the last argument is the publish key the server
        // accepts, and configure() writes the same key.
        server = RegistryServer.start(0, tmp.resolve("store"), "s3cret");
        registry = "http://127.0.0.1:" + server.getAddress().getPort();
        home = System.getProperty("user.home");
        // Must precede configure() and the first apac call, so the config written under tmp is the
        // one the in-process apac finds.
        System.setProperty("user.home", tmp.toString());
        configure("s3cret");
        // Two versions of util and a package that depends on them; then util 2.0.0 and a tool whose latest needs it.
        assertEquals(0, apac("-ntui", "-pub", zip("util", "1.0.0", null).toString()).code());
        assertEquals(0, apac("-ntui", "-pub", zip("util", "1.1.0", null).toString()).code());
        assertEquals(0, apac("-ntui", "-pub", zip("app", "1.0.0", "util: ^1.0").toString()).code());
        assertEquals(0, apac("-ntui", "-pub", zip("util", "2.0.0", null).toString()).code());
        assertEquals(0, apac("-ntui", "-pub", zip("tool", "0.9.0", "util: ^1.0").toString()).code());
        assertEquals(0, apac("-ntui", "-pub", zip("tool", "1.0.0", "util: ^2.0").toString()).code());
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        // Restores user.home so later test classes see the real home.
        System.setProperty("user.home", home);
    }

    @Test
    void publishRefusalsExitTwoWithTheirCode() throws IOException {
        // With the wrong key the server refuses the publish; the finally block puts the right key
        // back for the other tests sharing the config.
        configure("wrong");
        try {
            Result wrong = apac("-ntui", "-pub", zip("other", "1.0.0", null).toString());
            assertEquals(2, wrong.code());
            assertTrue(wrong.err().startsWith("apac: INVALID_KEY: "), wrong.err());
        } finally {
            configure("s3cret");
        }
    }

    @Test
    void searchFindsNamesAndDescriptions() {
        // The upper-case query still matches, so matching ignores case; rows come sorted by name
        // in padded columns.
        Result run = apac("-ntui", "-s", "UTIL");
        assertEquals(0, run.code());
        // Every package says "util" in its description; each shows its latest version once.
        assertEquals(List.of("app   1.0.0  about util", "tool  1.0.0  about util", "util  2.0.0  about util"),
                run.out().lines().toList());
    }

    @Test
    void listShowsVersionsOrOneManifest() {
        // A bare name lists every published version under a count header, in ascending order.
        assertEquals(List.of("util: 3 published versions", "1.0.0", "1.1.0", "2.0.0"),
                apac("-ntui", "-l", "util").out().lines().toList());
        // name@version prints that version's manifest as YAML text.
        Result manifest = apac("-ntui", "-l", "app@1.0.0");
        assertEquals(0, manifest.code());
        assertTrue(manifest.out().contains("version: 1.0.0\n") && manifest.out().contains("dependencies:\n  util: ^1.0\n"), manifest.out());
    }

    @Test
    void installPicksBestMatchWithItsDependency() throws Exception {
        Path project = Files.createDirectories(tmp.resolve("project"));
        // ^1.0 admits app 1.0.0, whose util ^1.0 picks 1.1.0 over 1.0.0 and excludes 2.0.0; the
        // dependency comes first in the lock file, and neither entry is forced.
        assertEquals(0, apacIn(project, "-ntui", "-i", "app@^1.0"));
        List<Lockfile.Entry> lock = Lockfile.read(project.resolve("aussom.lock")).entries();
        assertEquals("util 1.1.0 false, app 1.0.0 false", describe(lock));
        assertTrue(Files.isRegularFile(project.resolve("util/util.aus")) && Files.isRegularFile(project.resolve("app/package.yaml")));
    }

    @Test
    void installOfAnUnknownNameExitsTwo() {
        // An unknown name exits 2 with the NOT_FOUND code.
        Result run = apac("-ntui", "-i", "nosuch@^1.0");
        assertEquals(2, run.code());
        assertTrue(run.err().startsWith("apac: NOT_FOUND: "), run.err());
    }

    @Test
    void forceBypassesTheCompatibilityCheck() throws Exception {
        Path project = Files.createDirectories(tmp.resolve("forced"));
        // Only a lock file claiming util 1.1.0 is written; no util files exist in the folder.
        Lockfile installed = new Lockfile();
        installed.put(new Lockfile.Entry("util", "1.1.0", false));
        installed.write(project.resolve("aussom.lock"));
        // tool 1.x needs util ^2.0 while util 1.1.0 is installed: refused, then installed with -fc.
        assertEquals(2, apacIn(project, "-ntui", "-i", "tool@^1.0"));
        assertEquals(0, apacIn(project, "-ntui", "-i", "tool@^1.0", "-fc"));
        // Forcing replaces util with 2.0.0 and marks both util and tool as forced.
        assertEquals("util 2.0.0 true, tool 1.0.0 true", describe(Lockfile.read(project.resolve("aussom.lock")).entries()));
    }

    @Test
    void resolverFallsBackToAnOlderFittingVersionOrRefuses() throws IOException {
        // Calls the resolver directly rather than through Main, so its pick list and error code
        // can be checked.
        Registry reg = new Registry(new RegistryClient(registry));
        Lockfile installed = new Lockfile();
        installed.put(new Lockfile.Entry("util", "1.0.0", false));
        // tool 1.0.0 needs util ^2.0; tool 0.9.0 needs util ^1.0, which the installed util 1.0.0 satisfies.
        assertEquals(List.of(new Registry.Pick("tool", "0.9.0")), reg.resolve("tool", VersionRange.parse("*"), installed, false));
        // No published util fits ^3, so resolve throws with code NO_MATCH.
        assertEquals("NO_MATCH", assertThrows(RegistryClient.RegistryException.class,
                () -> reg.resolve("util", VersionRange.parse("^3"), installed, false)).code());
    }

    // ---- helpers

    static Result apac(String... args) {
        // Runs in this JVM, so the user.home set in publish() applies.
        return ApacProcess.inProcess(args);
    }

    /** Runs apac in its own JVM with {@code dir} as working directory (the install root of -i). */
    static int apacIn(Path dir, String... args) throws Exception {
        return ApacProcess.in(dir, args).code();
    }

    static void configure(String key) throws IOException {
        // Rewrites the whole config each time, with the registry URL and the given publish key.
        Path file = Files.createDirectories(tmp.resolve(".apac")).resolve("config.properties");
        Files.writeString(file, "registry=" + registry + "\npublishKey=" + key + "\n");
    }

    static Path zip(String name, String version, String dependency) throws IOException {
        return ApacProcess.zip(tmp, name, version, dependency);
    }

    static String describe(List<Lockfile.Entry> entries) {
        // Formats entries as "name version forced", joined by commas in lock-file order, for a
        // one-line comparison.
        return String.join(", ", entries.stream().map(e -> e.getName() + " " + e.getVersion() + " " + e.isForced()).toList());
    }
}
