package com.jalsalix.apac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs apac: in this JVM through Main.run, or as a process with a given working directory; and
 * writes the package zips the tests install and publish.
 */
final class ApacProcess {

    /**
     * Exit code with the captured stdout and stderr.
     */
    record Result(int code, String out, String err) {}

    private ApacProcess() {}

    static Result inProcess(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // UTF-8 on both ends, so the text decodes as it was written; autoflush keeps nothing in a
        // buffer.
        int code = Main.run(args, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
        return new Result(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /**
     * apac (Main.main, so Main.run) in a new JVM whose working directory is {@code dir}, with this
     * JVM's {@code user.home} (where Config reads its settings).
     */
    static Result in(Path dir, String... args) throws IOException, InterruptedException {
        // The same java binary and class path as this JVM, so the child runs the code under test.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(List.of(args));
        // Output goes to files, not pipes, so a long output cannot fill a pipe and stall the child
        // while waitFor waits.
        Path out = Files.createTempFile("apac-out", ".txt");
        Path err = Files.createTempFile("apac-err", ".txt");
        try {
            Process p = new ProcessBuilder(cmd).directory(dir.toFile())
                    .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
            // Kills the child after 120 s, so a hung apac fails the test instead of blocking it.
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("apac did not finish: " + cmd);
            }
            return new Result(p.exitValue(), Files.readString(out), Files.readString(err));
        } finally {
            // The temp files are removed even on timeout.
            Files.delete(out);
            Files.delete(err);
        }
    }

    /** {@code <dir>/<name>-<version>.zip}: its package.yaml ({@link #manifest}) and {@code <name>.aus}. */
    static Path zip(Path dir, String name, String version, String dependency) throws IOException {
        Path zip = dir.resolve(name + "-" + version + ".zip");
        try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(os)) {
            put(zos, "package.yaml", manifest(name, version, dependency));
            put(zos, name + ".aus", "// " + name + "\n");
        }
        return zip;
    }

    /** A valid package.yaml; {@code dependency} (e.g. {@code util: ^1.0}) is its one dependency, or null. */
    static String manifest(String name, String version, String dependency) {
        // dependencies is an inline YAML map; a null dependency gives {}.
        return "name: " + name + "\nversion: " + version + "\ndescription: about util\nlicense: MIT\nauthor: A\n"
                + "authorEmail: a@example.com\ntype: pure\ndependencies: {" + (dependency == null ? "" : dependency) + "}\n";
    }

    static void put(ZipOutputStream zos, String name, String text) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(text.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }
}
