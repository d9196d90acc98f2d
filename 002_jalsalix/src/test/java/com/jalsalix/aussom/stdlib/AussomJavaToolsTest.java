/*
 * Drives the JavaTools script class through an Engine the way a script would. Each test gets a
 * fresh instance whose constructor and useShippedJdk have run, then calls its methods by name with
 * Java values converted to script values. The tests write small Java sources under the temporary
 * folder. They then check in-process and subprocess compiles, javadoc, jar building with package
 * relocation and in-place edits, dependency resolution from a file: repository of hand-written
 * POMs, local install, jpackage app images and jlink images. Results come back as maps with a
 * success flag, while some failures come back as AussomException values rather than thrown Java
 * exceptions.
 */
package com.jalsalix.aussom.stdlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.Members;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The script class JavaTools, called through the interpreter stand-in as a script calls it. */
class AussomJavaToolsTest {
    /**
     * Home of a system JDK 17, with the directory suffix chosen by CPU architecture; each test
     * that uses it first checks that the files it needs exist.
     */
    private static final String JDK17 = "/usr/lib/jvm/java-17-openjdk-" + (System.getProperty("os.arch").equals("aarch64") ? "arm64" : "amd64");

    @TempDir
    Path tmp;
    private Environment env;

    @BeforeEach
    void newJavaTools() throws Exception {
        Engine eng = new Engine();
        eng.addExternClass("JavaTools", AussomJavaTools.class);
        eng.addExternClass("Buffer", ABuffer.class);
        env = new Environment(eng);
        // Makes the JavaTools instance the environment's current object, so call() can reach its
        // class definition.
        env.setEnvironment(eng.instantiateObject("JavaTools"), new Members(), null);
        // newJavaTools is the constructor call; useShippedJdk then selects the JDK running the
        // tests, which detectsJdks shows is reported as shipped.
        call("newJavaTools");
        call("useShippedJdk");
    }

    /** JavaTools.fn(args...): strings, booleans, ints, lists and maps become script values. */
    private AussomType call(String fn, Object... args) throws Exception {
        AussomList l = new AussomList();
        for (Object a : args) l.add(val(a));
        // Calls the named method on the class definition, with the arguments gathered into one
        // script list.
        return env.getClassInstance().getClassDef().call(env, false, fn, l);
    }

    private static AussomType val(Object o) {
        if (o == null) return new AussomNull();
        if (o instanceof AussomType t) return t;
        if (o instanceof Boolean b) return new AussomBool(b);
        if (o instanceof Integer i) return new AussomInt(i);
        if (o instanceof List<?> list) {
            AussomList l = new AussomList();
            for (Object e : list) l.add(val(e));
            return l;
        }
        if (o instanceof Map<?, ?> map) {
            AussomMap m = new AussomMap();
            // Map keys must be Strings, or the cast fails.
            map.forEach((k, v) -> m.put((String) k, val(v)));
            return m;
        }
        // Anything not matched above becomes its string form, so a Path or a Long arrives as a
        // script string.
        return new AussomString(o.toString());
    }

    private static Map<String, AussomType> map(AussomType t) {
        // Using the value's text as the failure message shows an error's text when a call returned
        // an error instead of a map.
        assertInstanceOf(AussomMap.class, t, t::getValueString);
        return ((AussomMap) t).getValue();
    }

    private static String str(Map<String, AussomType> m, String key) {
        return m.get(key).getValueString();
    }

    private static boolean ok(Map<String, AussomType> m) {
        return ((AussomBool) m.get("success")).getValue();
    }

    private Path write(String rel, String text) throws Exception {
        Path p = tmp.resolve(rel);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, text);
    }

    /**
     * Writes a two-package app in which Main calls Util, compiles it into tmp/classes and returns
     * that path; the jar and packaging tests reuse it.
     */
    private String compileApp() throws Exception {
        write("src/a/b/Main.java", "package a.b; public class Main { public static void main(String[] x) { System.out.println(a.b.util.Util.hi()); } }");
        write("src/a/b/util/Util.java", "package a.b.util; public class Util { public static String hi() { return \"hi from \" + Util.class.getName(); } }");
        String classes = tmp.resolve("classes").toString();
        // sources may name a folder, whose .java files are then compiled.
        assertTrue(ok(map(call("compileEx", Map.of("sources", List.of(tmp.resolve("src").toString()), "outputDir", classes)))));
        return classes;
    }

    @Test
    void detectsJdks() throws Exception {
        List<AussomType> jdks = ((AussomList) call("detectJdks")).getValue();
        // The first detected JDK is the one running the tests, reported as shipped and with a
        // compiler.
        Map<String, AussomType> shipped = map(jdks.get(0));
        assertEquals("shipped", str(shipped, "source"));
        assertEquals(new File(System.getProperty("java.home")).getAbsolutePath(), str(shipped, "home"));
        assertTrue(((AussomBool) shipped.get("hasCompiler")).getValue());
        // Checked only when that JDK is installed.
        if (new File(JDK17, "bin/javac").isFile()) {
            assertTrue(jdks.stream().map(j -> map(j)).anyMatch(j -> str(j, "version").startsWith("17.") && str(j, "vendor").equals("Debian")));
        }
        // The newest JDK with a compiler is chosen: this runtime.
        assertEquals("shipped", str(map(call("useDetectedJdk")), "source"));
    }

    @Test
    void compilesInProcessWithDiagnostics() throws Exception {
        compileApp();
        write("bad/B.java", "public class B { int x = \"no\"; }");
        Map<String, AussomType> r = map(call("compileEx", Map.of("sources", List.of(tmp.resolve("bad/B.java").toString()), "outputDir", tmp.resolve("out").toString())));
        assertFalse(ok(r));
        Map<String, AussomType> d = map(((AussomList) r.get("diagnostics")).getValue().get(0));
        assertEquals("ERROR", str(d, "kind"));
        assertEquals("B.java", str(d, "file"));
        assertEquals("1", str(d, "line"));
    }

    @Test
    void compilesInSubprocess() throws Exception {
        // From here on, compiles run in a separate process, so results carry an exit code and
        // javac's text output instead of diagnostics.
        call("useSubprocess", true);
        compileApp();
        assertTrue(Files.isRegularFile(tmp.resolve("classes/a/b/util/Util.class")));
        write("bad/B.java", "public class B { int x = \"no\"; }");
        Map<String, AussomType> r = map(call("compileEx", Map.of("sources", List.of(tmp.resolve("bad").toString()), "outputDir", tmp.resolve("out").toString())));
        assertFalse(ok(r));
        assertEquals("1", str(r, "exitCode"));
        assertTrue(str(r, "message").contains("B.java:1: error"), str(r, "message"));
        // More errors than the stderr pipe holds while stdout is read still come back whole.
        write("many/C.java", "public class C {\n" + ("int x = \"" + "no".repeat(1000) + "\";\n").repeat(100) + "}");
        // The timeout turns a hang on the pipes into a test failure.
        Map<String, AussomType> many = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> map(call("compileEx",
                Map.of("sources", List.of(tmp.resolve("many").toString()), "outputDir", tmp.resolve("out").toString()))));
        assertTrue(str(many, "stderr").contains("100 errors"));
    }

    @Test
    void generatesJavadoc() throws Exception {
        write("src/p/Doc.java", "package p; /** A documented class. */ public class Doc { /** Says hi. @return hi */ public String hi() { return \"hi\"; } }");
        // The page for class p.Doc is expected at docs/p/Doc.html.
        Map<String, AussomType> r = map(call("javadocEx", Map.of("sources", List.of(tmp.resolve("src").toString()), "outputDir", tmp.resolve("docs").toString(), "visibility", "publicApi")));
        assertTrue(ok(r), r::toString);
        assertTrue(Files.readString(tmp.resolve("docs/p/Doc.html")).contains("A documented class."));
    }

    @Test
    void buildsEditsAndRelocatesJar() throws Exception {
        String jar = tmp.resolve("app.jar").toString();
        String classes = compileApp();
        // A manifest among the inputs gives way to the one the jar is built with.
        write("classes/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n");
        // Each relocation is a [from, to] package pair, here moving a.b.util to x.y.util;
        // mainClass becomes Main-Class in the new manifest.
        Map<String, AussomType> r = map(call("jarEx", Map.of("inputDirs", List.of(classes), "output", jar, "mainClass", "a.b.Main",
                "relocations", List.of(List.of("a.b.util", "x.y.util")))));
        assertTrue(ok(r));
        assertEquals("1", str(r, "relocationsApplied"));
        assertTrue(call("jarList", jar).getValueString().contains("x/y/util/Util.class"));
        assertEquals("a.b.Main", str(map(call("jarManifest", jar)), "Main-Class"));
        // The relocated jar runs, and Main reaches Util under its new name.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar).start();
        assertEquals("hi from x.y.util.Util", new String(p.getInputStream().readAllBytes()).trim());

        // The last flag, when true, requires the entry to exist already, which is why
        // conf/none.txt is refused with a jarReplace message.
        assertEquals("true", call("jarPutEx", jar, "conf/app.txt", "hello", false).getValueString());
        // jarRead returns a Buffer object whose extern holds the raw entry bytes.
        ABuffer buf = (ABuffer) ((AussomObject) call("jarRead", jar, "conf/app.txt")).getExternObject();
        assertEquals("hello", new String(buf.getBuffer(), StandardCharsets.UTF_8));
        AussomType missing = call("jarPutEx", jar, "conf/none.txt", "x", true);
        assertTrue(((AussomException) missing).getText().startsWith("JavaTools.jarReplace(): "));
        assertEquals("true", call("jarRemove", jar, "conf/app.txt").getValueString());
        assertFalse(call("jarList", jar).getValueString().contains("conf/app.txt"));
        // After relocation only Util lives under x/, so the glob extracts one entry.
        assertEquals("1", call("jarExtract", jar, tmp.resolve("ex").toString(), List.of("x/**")).getValueString());
        assertTrue(Files.isRegularFile(tmp.resolve("ex/x/y/util/Util.class")));
    }

    /** A file: repository with com.example:lib:1.0, which needs dep [1.0,3.0) (compile, range from a property; 2.0 and 3.0 exist) and rt:1.0 (runtime). */
    private String layOutRepo() throws Exception {
        // One template serves every POM; the last slot takes properties and dependencies.
        String pom = "<project><modelVersion>4.0.0</modelVersion><groupId>com.example</groupId><artifactId>%s</artifactId><version>%s</version>%s</project>";
        write("remote/com/example/lib/1.0/lib-1.0.pom", String.format(pom, "lib", "1.0",
                "<properties><dep.version>[1.0,3.0)</dep.version></properties><dependencies>"
                + "<dependency><groupId>com.example</groupId><artifactId>dep</artifactId><version>${dep.version}</version></dependency>"
                + "<dependency><groupId>com.example</groupId><artifactId>rt</artifactId><version>1.0</version><scope>runtime</scope></dependency>"
                + "<dependency><groupId>org.junit</groupId><artifactId>none</artifactId><version>1</version><scope>test</scope></dependency>"
                + "</dependencies>"));
        write("remote/com/example/lib/1.0/lib-1.0.jar", "lib");
        write("remote/com/example/dep/2.0/dep-2.0.pom", String.format(pom, "dep", "2.0", ""));
        write("remote/com/example/dep/2.0/dep-2.0.jar", "dep");
        write("remote/com/example/dep/3.0/dep-3.0.pom", String.format(pom, "dep", "3.0", ""));
        // rt gets a jar but no POM, and dep 3.0 gets a POM but no jar.
        write("remote/com/example/rt/1.0/rt-1.0.jar", "rt");
        // Empties the repository list, adds only the file: repository and points the local
        // repository into tmp, so resolution reads nothing outside tmp.
        call("clearRepos");
        call("addRepo", "local", tmp.resolve("remote").toUri().toString());
        call("setLocalRepo", tmp.resolve("m2").toString());
        return tmp.resolve("m2").toString();
    }

    private static String coords(AussomType r) {
        return coords(map(r));
    }

    private static String coords(Map<String, AussomType> r) {
        StringBuilder sb = new StringBuilder();
        // Joins the artifacts' coordinates in result order.
        for (AussomType a : ((AussomList) r.get("artifacts")).getValue()) sb.append(str(map(a), "coordinate")).append(' ');
        return sb.toString().trim();
    }

    @Test
    void resolvesFromFileRepository() throws Exception {
        String m2 = layOutRepo();
        // The range [1.0,3.0) admits 2.0 but not 3.0, so dep 2.0 is picked; with the scope left
        // null, runtime rt and the test-scoped dependency are left out.
        Map<String, AussomType> r = map(call("resolve", "com.example:lib:1.0", null, null));
        assertTrue(ok(r));
        assertEquals("com.example:lib:1.0 com.example:dep:2.0", coords(r));
        // The classpath points at jars copied into the local repository: lib first, then dep.
        assertEquals(m2 + "/com/example/dep/2.0/dep-2.0.jar", ((AussomList) r.get("classpath")).getValue().get(1).getValueString());
        assertEquals("dep", Files.readString(Path.of(m2, "com/example/dep/2.0/dep-2.0.jar")));
    }

    @Test
    void resolveFollowsScopeAndReportsMissingArtifacts() throws Exception {
        layOutRepo();
        // rt has no POM: it is taken without dependency information, as in Maven.
        assertEquals("com.example:lib:1.0 com.example:dep:2.0 com.example:rt:1.0", coords(call("resolve", "com.example:lib:1.0", "runtime", null)));
        // A list of coordinates is accepted too; with compile scope and false as the last
        // argument, only lib comes back.
        assertEquals("com.example:lib:1.0", coords(call("resolve", List.of("com.example:lib:1.0"), "compile", false)));
        // A missing artifact comes back as an error value naming the coordinate and the repository
        // id and URL that were searched.
        AussomException e = (AussomException) call("resolve", "com.example:gone:3", null, null);
        assertTrue(e.getText().startsWith("JavaTools.resolve(): could not find artifact com.example:gone:3 in local (file:"), e.getText());
        // A child's property is the one its parent's dependencies read: dep 3.0, which has no jar.
        write("remote/com/example/app/1.0/app-1.0.pom", "<project><parent><groupId>com.example</groupId><artifactId>lib</artifactId>"
                + "<version>1.0</version></parent><artifactId>app</artifactId><properties><dep.version>3.0</dep.version></properties></project>");
        write("remote/com/example/app/1.0/app-1.0.jar", "app");
        // app's dep.version of 3.0 replaces lib's range when lib's dependencies are read, and dep
        // 3.0 has no jar, so the resolve fails.
        e = (AussomException) call("resolve", "com.example:app:1.0", null, null);
        assertTrue(e.getText().contains("could not find artifact com.example:dep:3.0"), e.getText());
    }

    @Test
    void installsAndResolvesBack() throws Exception {
        String repo = tmp.resolve("m2").toString();
        call("setLocalRepo", repo);
        Path jar = write("lib.jar", "jar bytes");
        // A POM containing the artifact id is written beside the copied jar, and the result names
        // the local repository used.
        Map<String, AussomType> r = map(call("install", "org.demo", "tool", "0.1", jar.toString(), null, null, null));
        assertTrue(ok(r), r::toString);
        assertEquals(repo, str(r, "repo"));
        assertTrue(Files.readString(Path.of(repo, "org/demo/tool/0.1/tool-0.1.pom")).contains("<artifactId>tool</artifactId>"));
        // With no remote repositories left, the artifact can only come from the local repository.
        call("clearRepos");
        Map<String, AussomType> res = map(call("resolve", "org.demo:tool:0.1", null, null));
        assertEquals(repo + "/org/demo/tool/0.1/tool-0.1.jar", ((AussomList) res.get("classpath")).getValue().get(0).getValueString());
    }

    @Test
    void packagesAppImage() throws Exception {
        Path in = Files.createDirectories(tmp.resolve("in"));
        // The app jar goes into its own folder, which is given to jpackage as the input folder.
        assertTrue(ok(map(call("jarEx", Map.of("inputDirs", List.of(compileApp()), "output", in.resolve("app.jar").toString(), "mainClass", "a.b.Main")))));
        Map<String, AussomType> r = map(call("jpackageEx", Map.of("type", "appImage", "name", "demo", "inputDir", in.toString(),
                "dest", tmp.resolve("pkg").toString(), "mainJar", "app.jar", "mainClass", "a.b.Main")));
        assertTrue(ok(r), r::toString);
        // The launcher sits at packagePath/demo/bin/demo in the app image; running it proves the
        // bundled jar and runtime work.
        Process p = new ProcessBuilder(str(r, "packagePath") + "/demo/bin/demo").start();
        assertEquals("hi from a.b.util.Util", new String(p.getInputStream().readAllBytes()).trim());
    }

    @Test
    void linksRuntimeImageWithJmods() throws Exception {
        String image = tmp.resolve("image").toString();
        // If the running JDK has no jmods, jlink through it is refused with a message; the rest
        // runs only when JDK 17 has jmods.
        if (!new File(System.getProperty("java.home"), "jmods").isDirectory()) {
            AussomException e = (AussomException) call("jlinkEx", Map.of("modules", List.of("java.base"), "output", image));
            assertTrue(e.getText().contains("has no jmods directory"), e.getText());
        }
        assumeTrue(new File(JDK17, "jmods").isDirectory());
        // useJdk returns the JavaTools object on success, so this assertion also shows that no
        // error came back.
        assertInstanceOf(AussomObject.class, call("useJdk", JDK17));
        Map<String, AussomType> r = map(call("jlinkEx", Map.of("modules", List.of("java.base"), "output", image, "stripDebug", true, "noManPages", true)));
        assertTrue(ok(r), r::toString);
        // The image's release file records JDK 17, proving the selected JDK built the image rather
        // than the running one.
        assertTrue(Files.readString(Path.of(str(r, "imagePath"), "release")).contains("JAVA_VERSION=\"17."));
        assertTrue(Files.isExecutable(Path.of(image, "bin/java")));
    }
}
