package com.jalsalix.aussom.stdlib;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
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
import com.aussom.types.cType;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.DocumentationTool;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class AussomJavaTools {
    // -- Jdk selection mode
    private static final int JDK_SHIPPED = 0;    // bundled runtime, tools run in process
    private static final int JDK_SYSTEM = 1;     // system JDK, tools run as a subprocess
    private static final int JDK_SPECIFIED = 2;  // explicitly given JDK, tools run as a subprocess

    /**
     * The default here applies until newJavaTools runs selectDefaultJdk.
     */
    private int jdkMode = JDK_SHIPPED;
    private String jdkHome = null;          // the JDK API operations use
    private boolean forceSubprocess = false;
    /**
     * Null means resolve and install use the detected local repository.
     */
    private String localRepo = null;                                  // local maven repository; null = default
    /**
     * Each entry is an {id, url} pair, kept in insertion order.
     */
    private final List<String[]> repos = new ArrayList<>();           // configured repositories: {id, url}

    /**
     * JavaTools.new()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomObject
     */
    public AussomType newJavaTools(Environment env, ArrayList<AussomType> args) {
        // newJavaTools adds central every time it is called, so calling it twice on one instance
        // lists the central repository twice.
        selectDefaultJdk();
        // Maven Central is the default repository.
        repos.add(new String[] {"central", "https://repo1.maven.org/maven2/"});
        return new AussomNull();
    }

    /**
     * Selects the default JDK: the system JDK when one exists, otherwise the bundled one.
     */
    private void selectDefaultJdk() {
        String sys = JavaToolsJdk.systemJdkHome();
        if (sys == null) {
            jdkMode = JDK_SHIPPED;
            jdkHome = JavaToolsJdk.shippedJdkHome();
            return;
        }
        // The system home is kept even in shipped mode, so getJdkHome reports that path.
        jdkHome = sys;
        // A system JDK that is the bundled runtime itself stays in shipped mode.
        if (JavaToolsJdk.isShippedHome(sys)) {
            jdkMode = JDK_SHIPPED;
        } else {
            jdkMode = JDK_SYSTEM;
        }
    }

    /**
     * JavaTools.useShippedJdk()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomObject
     */
    public AussomType useShippedJdk(Environment env, ArrayList<AussomType> args) {
        jdkMode = JDK_SHIPPED;
        jdkHome = JavaToolsJdk.shippedJdkHome();
        return env.getClassInstance();
    }

    /**
     * JavaTools.useSystemJdk()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomObject or AussomException when no system JDK is found.
     */
    public AussomType useSystemJdk(Environment env, ArrayList<AussomType> args) {
        String home = JavaToolsJdk.systemJdkHome();
        if (home == null) {
            // jdkMode and jdkHome keep their earlier values when no system JDK is found.
            return new AussomException("JavaTools.useSystemJdk(): No system JDK found. " +
                "Set JAVA_HOME to a JDK home, put javac on the PATH, or call useJdk(Path) with an explicit JDK home.");
        }
        jdkMode = JDK_SYSTEM;
        jdkHome = home;
        return env.getClassInstance();
    }

    /**
     * JavaTools.useJdk()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomObject or AussomException when the path is not a JDK home.
     */
    public AussomType useJdk(Environment env, ArrayList<AussomType> args) {
        String home = ((AussomString) args.get(0)).getValueString();
        // An invalid path is rejected without changing the current selection.
        if (!JavaToolsJdk.isJdkHome(home)) {
            return new AussomException("JavaTools.useJdk(): '" + home + "' is not a JDK home; it has no " +
                "bin/javac. Pass a JDK home directory (the directory containing bin/javac), not a JRE and " +
                "not the javac binary itself.");
        }
        jdkMode = JDK_SPECIFIED;
        jdkHome = home;
        return env.getClassInstance();
    }

    /**
     * JavaTools.useSubprocess()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomObject
     */
    public AussomType useSubprocess(Environment env, ArrayList<AussomType> args) {
        // The flag makes compile and javadoc use the subprocess path even in shipped mode. jlink
        // and jpackage always run as a subprocess.
        forceSubprocess = ((AussomBool) args.get(0)).getValue();
        return env.getClassInstance();
    }

    /**
     * JavaTools.getJdkHome()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomString
     */
    public AussomType getJdkHome(Environment env, ArrayList<AussomType> args) {
        return new AussomString(jdkHome);
    }

    /**
     * JavaTools.setLocalRepo()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomObject
     */
    public AussomType setLocalRepo(Environment env, ArrayList<AussomType> args) {
        localRepo = ((AussomString) args.get(0)).getValueString();
        return env.getClassInstance();
    }

    /**
     * JavaTools.addRepo()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomObject
     */
    public AussomType addRepo(Environment env, ArrayList<AussomType> args) {
        String id = ((AussomString) args.get(0)).getValueString();
        String url = ((AussomString) args.get(1)).getValueString();
        repos.add(new String[] {id, url});
        return env.getClassInstance();
    }

    /**
     * JavaTools.clearRepos()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomObject
     */
    public AussomType clearRepos(Environment env, ArrayList<AussomType> args) {
        // After clearRepos, only repositories added later are used for resolution.
        repos.clear();
        return env.getClassInstance();
    }

    /**
     * JavaTools.detectJdks()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomList of AussomMap describing each installed JDK.
     */
    public AussomType detectJdks(Environment env, ArrayList<AussomType> args) {
        AussomList out = new AussomList();
        for (JavaToolsJdk.Jdk j : JavaToolsJdk.detect()) {
            out.add(jdkToMap(j));
        }
        return out;
    }

    /**
     * Renders a detected JDK as an AussomMap.
     * @param j Jdk
     * @return AussomMap
     */
    private AussomMap jdkToMap(JavaToolsJdk.Jdk j) {
        AussomMap m = new AussomMap();
        m.getValue().put("home", new AussomString(j.home));
        m.getValue().put("version", new AussomString(j.version));
        m.getValue().put("vendor", new AussomString(j.vendor));
        m.getValue().put("hasCompiler", new AussomBool(j.hasCompiler));
        m.getValue().put("source", new AussomString(j.source));
        return m;
    }

    /**
     * JavaTools.detectLocalRepo()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomString
     */
    public AussomType detectLocalRepo(Environment env, ArrayList<AussomType> args) {
        return new AussomString(JavaToolsJdk.detectLocalRepo());
    }

    /**
     * JavaTools.useDetectedJdk()
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomMap of the JDK that was selected.
     */
    public AussomType useDetectedJdk(Environment env, ArrayList<AussomType> args) {
        // pick's choice always replaces the current selection. Anything other than the shipped
        // source is treated as an explicitly given JDK, so tools then run as a subprocess.
        JavaToolsJdk.Jdk chosen = JavaToolsJdk.pick(JavaToolsJdk.detect());
        jdkHome = chosen.home;
        if ("shipped".equals(chosen.source)) {
            jdkMode = JDK_SHIPPED;
        } else {
            jdkMode = JDK_SPECIFIED;
        }
        return jdkToMap(chosen);
    }

    // ---- option reading helpers ----

    private static String str(Map<String, AussomType> m, String key, String def) {
        AussomType t = m.get(key);
        if (t == null || t.isNull()) {
            return def;
        }
        // Any non-null type is accepted and turned into its string form, so the number 8 reads as
        // "8".
        return t.getValueString();
    }

    private static boolean bool(Map<String, AussomType> m, String key, boolean def) {
        AussomType t = m.get(key);
        // A value of the wrong type yields the default silently rather than an error. For example,
        // "true" as a string reads as the default.
        if (t == null || t.isNull() || !(t instanceof AussomBool)) {
            return def;
        }
        return ((AussomBool) t).getValue();
    }

    private static int integer(Map<String, AussomType> m, String key, int def) {
        AussomType t = m.get(key);
        if (t == null || t.isNull() || !(t instanceof AussomInt)) {
            return def;
        }
        // The value is narrowed to int, so values beyond the int range wrap around.
        return (int) ((AussomInt) t).getValue();
    }

    /**
     * Reads an array-of-strings option. A null or absent field yields an empty list, so a
     * compileOption{} with no lists behaves the same as not setting them at all.
     * @param m Option map
     * @param key Field name
     * @return List of String values.
     */
    private static List<String> strList(Map<String, AussomType> m, String key) {
        List<String> out = new ArrayList<>();
        AussomType t = m.get(key);
        if (t == null || t.isNull() || !(t instanceof AussomList)) {
            return out;
        }
        for (AussomType e : ((AussomList) t).getValue()) {
            // Null elements are dropped, so [null, "a"] yields ["a"].
            if (!e.isNull()) {
                out.add(e.getValueString());
            }
        }
        return out;
    }

    /**
     * Converts an argument to a list of strings. Accepts a single string or a list.
     * @param t AussomType argument.
     * @return List of String values.
     */
    private static List<String> toStrList(AussomType t) {
        List<String> out = new ArrayList<>();
        if (t == null || t.isNull()) {
            return out;
        }
        // A single non-list value becomes a one-element list. Null yields an empty list.
        if (t instanceof AussomList) {
            for (AussomType e : ((AussomList) t).getValue()) {
                if (!e.isNull()) {
                    out.add(e.getValueString());
                }
            }
        } else {
            out.add(t.getValueString());
        }
        return out;
    }

    /**
     * JavaTools.compileEx() - compiles java source.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomMap compileResult or AussomException for configuration problems.
     */
    public AussomType compileEx(Environment env, ArrayList<AussomType> args) {
        Map<String, AussomType> spec = ((AussomMap) args.get(0)).getValue();

        List<String> sources = strList(spec, "sources");
        if (sources.isEmpty()) {
            return new AussomException("JavaTools.compile(): No sources were provided. Pass a list of .java files or directories to compile.");
        }
        String outputDir = str(spec, "outputDir", "build/classes");
        String jdk = str(spec, "jdk", null);

        // A per-call jdk replaces the selected home for this call only; the instance's jdkHome and
        // jdkMode are left unchanged.
        String useHome = jdkHome;
        if (jdk != null) {
            useHome = jdk;
        }
        // The in-process compiler runs inside this runtime, so it is used only in shipped mode.
        // Any other JDK is compiled as a subprocess of that JDK's own javac.
        boolean subprocess = forceSubprocess || jdk != null || jdkMode != JDK_SHIPPED;

        // Checked before any file is touched, so a bad jdk override never creates the output
        // directory.
        if (jdk != null && !JavaToolsJdk.isJdkHome(jdk)) {
            return new AussomException("JavaTools.compile(): jdk '" + jdk + "' is not a JDK home; it has no bin/javac.");
        }

        // Collect the sources to feed the compiler.
        List<File> files = new ArrayList<File>();
        for (String s : sources) {
            File f = new File(s);
            if (!f.exists()) {
                return new AussomException("JavaTools.compile(): source '" + s + "' does not exist.");
            }
            // Directories are searched recursively, but only files ending in .java are taken from
            // them. A file named directly is added whatever its extension.
            if (f.isDirectory()) {
                collectJava(f, files);
            } else {
                files.add(f);
            }
        }
        if (files.isEmpty()) {
            return new AussomException("JavaTools.compile(): no .java files found under the provided sources.");
        }

        File outDir = new File(outputDir);
        // mkdirs runs only when the directory is absent. A failure to create it stops the call
        // before the compiler is invoked.
        if (!outDir.exists() && !outDir.mkdirs()) {
            return new AussomException("JavaTools.compile(): failed to create output directory '" + outputDir + "'.");
        }

        // useHome is passed so that the default --release matches the JDK that will actually
        // compile, including a per-call jdk override.
        List<String> opts = buildCompileOptions(spec, outputDir, useHome);

        if (subprocess) {
            return compileSubprocess(useHome, opts, files);
        } else {
            return compileInProcess(opts, files);
        }
    }

    /**
     * Builds the javac option list from the compileOption map. --release follows either the
     * explicit release value or, when no module flags are given, the target JDK's own feature
     * version.
     * @param spec Option map
     * @param outputDir Output dir
     * @param jdkHome JDK home
     * @return List of String options.
     */
    private List<String> buildCompileOptions(Map<String, AussomType> spec, String outputDir, String jdkHome) {
        List<String> opts = new ArrayList<String>();
        opts.add("-d");
        opts.add(outputDir);

        List<String> cp = strList(spec, "classpath");
        if (!cp.isEmpty()) {
            opts.add("-classpath");
            opts.add(String.join(File.pathSeparator, cp));
        }

        int release = integer(spec, "release", -1);
        // Without an explicit release, the default --release is left out when
        // --add-exports, --add-reads or --patch-module are given.
        boolean moduleFlags = !strList(spec, "addExports").isEmpty()
                || !strList(spec, "addReads").isEmpty()
                || !strList(spec, "patchModule").isEmpty();
        // Zero and negative releases count as unset, so the integer default of -1 falls through to
        // the module-flag check.
        if (release > 0) {
            opts.add("--release");
            opts.add(Integer.toString(release));
        } else if (!moduleFlags) {
            opts.add("--release");
            opts.add(Integer.toString(JavaToolsJdk.featureVersion(jdkHome)));
        }

        String encoding = str(spec, "encoding", null);
        if (encoding != null) {
            opts.add("-encoding");
            opts.add(encoding);
        }

        List<String> procPath = strList(spec, "processorPath");
        if (!procPath.isEmpty()) {
            opts.add("-processorpath");
            opts.add(String.join(File.pathSeparator, procPath));
        }

        List<String> processors = strList(spec, "processors");
        if (!processors.isEmpty()) {
            opts.add("-processor");
            opts.add(String.join(",", processors));
        }

        String proc = str(spec, "proc", null);
        if (proc != null) {
            opts.add("-proc:" + proc);
        }

        // Module flags are forwarded verbatim.
        List<String> modulePath = strList(spec, "modulePath");
        if (!modulePath.isEmpty()) {
            opts.add("--module-path");
            opts.add(String.join(File.pathSeparator, modulePath));
        }

        List<String> addModules = strList(spec, "addModules");
        if (!addModules.isEmpty()) {
            opts.add("--add-modules");
            opts.add(String.join(",", addModules));
        }

        for (String e : strList(spec, "addExports")) {
            opts.add("--add-exports");
            opts.add(e);
        }

        for (String r : strList(spec, "addReads")) {
            opts.add("--add-reads");
            opts.add(r);
        }

        for (String p : strList(spec, "patchModule")) {
            opts.add("--patch-module");
            opts.add(p);
        }

        opts.addAll(strList(spec, "args"));
        return opts;
    }

    /**
     * Recursively collects .java files beneath a directory.
     * @param dir Directory
     * @param out Out list
     */
    private static void collectJava(File dir, List<File> out) {
        // listFiles returns null for an unreadable directory. That directory is skipped, so an
        // unreadable tree can leave files empty and trigger the "no .java files" error.
        File[] kids = dir.listFiles();
        if (kids == null) {
            return;
        }
        for (File k : kids) {
            if (k.isDirectory()) {
                collectJava(k, out);
            } else if (k.getName().endsWith(".java")) {
                out.add(k);
            }
        }
    }

    /**
     * Compiles in process with the running runtime's compiler and captures structured
     * diagnostics through a DiagnosticCollector.
     * @param opts Java options
     * @param files File array
     * @return AussomMap compileResult.
     */
    private AussomType compileInProcess(List<String> opts, List<File> files) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // When no in-process compiler is present, an error is returned rather than falling back to
        // a subprocess.
        if (compiler == null) {
            // Compilation is not silently rerouted to a subprocess: the caller is told the runtime
            // cannot compile in process, and chooses how to proceed.
            return new AussomException("JavaTools.compile(): no in-process compiler is available; the " +
                "running runtime has no jdk.compiler module. Select a system or specific JDK with " +
                "useSystemJdk() or useJdk(Path) to compile as a subprocess instead.");
        }

        DiagnosticCollector<JavaFileObject> diags = new DiagnosticCollector<JavaFileObject>();
        // The file manager reports to the same collector as the task, so problems found while
        // reading the files also appear in diagnostics.
        StandardJavaFileManager fm = compiler.getStandardFileManager(diags, null, null);
        StringWriter out = new StringWriter();
        boolean ok;
        try {
            Iterable<? extends JavaFileObject> units = fm.getJavaFileObjectsFromFiles(files);
            JavaCompiler.CompilationTask task = compiler.getTask(out, fm, diags, opts, null, units);
            ok = task.call();
        } finally {
            try {
                fm.close();
            } catch (IOException e) {
                // best effort
            }
        }

        AussomMap res = new AussomMap();
        res.getValue().put("success", new AussomBool(ok));
        AussomList dl = new AussomList();
        for (Diagnostic<? extends JavaFileObject> d : diags.getDiagnostics()) {
            AussomMap dm = new AussomMap();
            dm.getValue().put("kind", new AussomString(d.getKind().name()));
            JavaFileObject src = d.getSource();
            String diagFile = "";
            if (src != null) {
                // Only the file's base name is reported, not its path. Diagnostics with no source,
                // such as option errors, get an empty file name.
                diagFile = new File(src.getName()).getName();
            }
            dm.getValue().put("file", new AussomString(diagFile));
            // Line and column are the raw Diagnostic values, which may be NOPOS (-1) when no
            // position applies.
            dm.getValue().put("line", new AussomInt(d.getLineNumber()));
            dm.getValue().put("column", new AussomInt(d.getColumnNumber()));
            dm.getValue().put("message", new AussomString(d.getMessage(Locale.getDefault())));
            dl.add(dm);
        }
        res.getValue().put("diagnostics", dl);
        return res;
    }

    /**
     * Compiles by running the JDK's bin/javac as a subprocess. Raw stdout and stderr are
     * returned in the result.
     * @param jdkHome JDK home
     * @param opts Java options
     * @param files File array
     * @return AussomMap compileResult or AussomException on failure to spawn.
     */
    private AussomType compileSubprocess(String jdkHome, List<String> opts, List<File> files) {
        File javac = JavaToolsJdk.javacFor(jdkHome);
        // Missing javac is reported as an exception before anything is spawned.
        if (!javac.exists()) {
            return new AussomException("JavaTools.compile(): '" + javac.getPath() + "' does not exist.");
        }

        List<String> cmd = new ArrayList<String>();
        cmd.add(javac.getAbsolutePath());
        cmd.addAll(opts);
        for (File f : files) {
            // Source files go last, after all options, as absolute paths so that they do not
            // depend on the working directory of the child process.
            cmd.add(f.getAbsolutePath());
        }

        return runTool(cmd, "JavaTools.compile()");
    }

    /**
     * Shared subprocess runner for JDK tools such as javac, javadoc, jlink and jpackage. stdout
     * and stderr are kept whole; when the tool fails, its stderr (else its stdout, else a
     * generic exit-code note) becomes the result's message.
     * @param cmd Command list.
     * @param call Call name used in error messages.
     * @return AussomMap result or AussomException on failure to spawn.
     */
    private AussomType runTool(List<String> cmd, String call) {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        try {
            Process p = pb.start();
            // stderr is drained on its own thread while stdout is read, and only then does waitFor
            // run, so the exit code is taken after both streams are fully drained. Bytes are
            // decoded with the platform default charset.
            final Object[] errOut = new Object[1];
            Thread errReader = new Thread(() -> {
                try {
                    errOut[0] = JavaToolsJar.readAll(p.getErrorStream());
                } catch (Exception e) {
                    errOut[0] = e;
                }
            });
            errReader.start();
            byte[] so = JavaToolsJar.readAll(p.getInputStream());
            errReader.join();
            if (errOut[0] instanceof IOException) {
                throw (IOException) errOut[0];
            }
            if (errOut[0] instanceof RuntimeException) {
                throw (RuntimeException) errOut[0];
            }
            byte[] se = (errOut[0] instanceof byte[]) ? (byte[]) errOut[0] : new byte[0];
            int code = p.waitFor();
            String stdout = new String(so, Charset.defaultCharset());
            String stderr = new String(se, Charset.defaultCharset());

            AussomMap res = new AussomMap();
            res.getValue().put("success", new AussomBool(code == 0));
            res.getValue().put("exitCode", new AussomInt(code));
            res.getValue().put("stdout", new AussomString(stdout));
            res.getValue().put("stderr", new AussomString(stderr));
            // Subprocess results always carry an empty diagnostics list, because tool output is
            // returned only as raw text in stdout and stderr.
            res.getValue().put("diagnostics", new AussomList());
            // message is set only on failure. A successful run has no message key, so callers can
            // test for it. The fallback order is trimmed stderr, then trimmed stdout, then a
            // generic note. Example: exit code 2 with both streams blank gives
            // "JavaTools.compile() exited with code 2.".
            if (code != 0) {
                String reason = stderr.trim();
                if (reason.isEmpty()) {
                    reason = stdout.trim();
                }
                if (reason.isEmpty()) {
                    reason = call + " exited with code " + code + ".";
                }
                res.getValue().put("message", new AussomString(reason));
            }
            return res;
        } catch (IOException e) {
            // cmd.get(0) is always the tool's absolute path, because every caller adds it first.
            return new AussomException(call + ": failed to run '" + cmd.get(0) + "'. " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up the call stack still sees it.
            Thread.currentThread().interrupt();
            return new AussomException(call + ": interrupted while running '" + cmd.get(0) + "'.");
        }
    }

    /**
     * JavaTools.javadocEx() - generates API documentation for java source files.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomMap javadocResult or AussomException for configuration problems.
     */
    public AussomType javadocEx(Environment env, ArrayList<AussomType> args) {
        Map<String, AussomType> spec = ((AussomMap) args.get(0)).getValue();

        List<String> sources = strList(spec, "sources");
        if (sources.isEmpty()) {
            return new AussomException("JavaTools.javadoc(): No sources were provided. Pass a list of .java files or directories to document.");
        }
        String outputDir = str(spec, "outputDir", "build/docs");
        String jdk = str(spec, "jdk", null);

        String useHome = jdkHome;
        if (jdk != null) {
            useHome = jdk;
        }
        // This uses the same subprocess rule as compileEx. Here, though, a per-call jdk is not
        // checked for being a JDK home, and a missing javadoc binary is reported when the tool is
        // located.
        boolean subprocess = forceSubprocess || jdk != null || jdkMode != JDK_SHIPPED;

        List<File> files = new ArrayList<File>();
        for (String s : sources) {
            File f = new File(s);
            if (!f.exists()) {
                return new AussomException("JavaTools.javadoc(): source '" + s + "' does not exist.");
            }
            if (f.isDirectory()) {
                collectJava(f, files);
            } else {
                files.add(f);
            }
        }
        if (files.isEmpty()) {
            return new AussomException("JavaTools.javadoc(): no .java files found under the provided sources.");
        }

        File outDir = new File(outputDir);
        if (!outDir.exists() && !outDir.mkdirs()) {
            return new AussomException("JavaTools.javadoc(): failed to create output directory '" + outputDir + "'.");
        }

        List<String> opts = new ArrayList<String>();
        opts.add("-d");
        opts.add(outputDir);
        // -quiet keeps javadoc's progress chatter out of the captured output.
        opts.add("-quiet");

        List<String> cp = strList(spec, "classpath");
        if (!cp.isEmpty()) {
            opts.add("-classpath");
            opts.add(String.join(File.pathSeparator, cp));
        }
        List<String> mp = strList(spec, "modulePath");
        if (!mp.isEmpty()) {
            opts.add("--module-path");
            opts.add(String.join(File.pathSeparator, mp));
        }

        // visibility is a docVisibility value; an unknown value is rejected rather than ignored.
        String vis = str(spec, "visibility", null);
        if (vis != null) {
            // An unknown visibility stops the call after the output directory has already been
            // created.
            String flag = docVisibilityFlag(vis);
            if (flag == null) {
                return new AussomException("JavaTools.javadoc(): visibility '" + vis +
                    "' is not valid. Use one of: publicApi, protectedApi, packageApi, privateApi " +
                    "(the docVisibility enum).");
            }
            opts.add(flag);
        }

        String winTitle = str(spec, "windowTitle", null);
        if (winTitle != null) {
            opts.add("-windowtitle");
            opts.add(winTitle);
        }

        String docTitle = str(spec, "docTitle", null);
        if (docTitle != null) {
            opts.add("-doctitle");
            opts.add(docTitle);
        }

        // link is repeatable, so one -link is emitted per string.
        for (String l : strList(spec, "link")) {
            opts.add("-link");
            opts.add(l);
        }

        String doclet = str(spec, "doclet", null);
        if (doclet != null) {
            opts.add("-doclet");
            opts.add(doclet);
        }

        // Raw args are appended after the mapped options, so they come after -d and the other
        // flags. The source files still follow them on the command line.
        opts.addAll(strList(spec, "args"));

        if (subprocess) {
            File jd = JavaToolsJdk.javadocFor(useHome);
            if (!jd.exists()) {
                return new AussomException("JavaTools.javadoc(): '" + jd.getPath() + "' does not exist.");
            }
            List<String> cmd = new ArrayList<String>();
            cmd.add(jd.getAbsolutePath());
            cmd.addAll(opts);
            for (File f : files) {
                cmd.add(f.getAbsolutePath());
            }
            return runTool(cmd, "JavaTools.javadoc()");
        }

        // Otherwise use the in-process documentation tool, when the runtime has one.
        DocumentationTool tool = ToolProvider.getSystemDocumentationTool();
        if (tool == null) {
            return new AussomException("JavaTools.javadoc(): no in-process documentation tool is available; " +
                "the running runtime has no jdk.javadoc module.");
        }

        DiagnosticCollector<JavaFileObject> diags = new DiagnosticCollector<JavaFileObject>();
        StandardJavaFileManager fm = tool.getStandardFileManager(diags, null, null);
        StringWriter out = new StringWriter();
        boolean ok;
        try {
            Iterable<? extends JavaFileObject> units = fm.getJavaFileObjectsFromFiles(files);
            // Options are passed here, while the doclet class argument is null, so a -doclet flag
            // in opts still takes effect.
            DocumentationTool.DocumentationTask task = tool.getTask(out, fm, diags, null, opts, units);
            ok = task.call();
        } finally {
            try {
                fm.close();
            } catch (IOException e) {
                // best effort
            }
        }

        AussomMap res = new AussomMap();
        res.getValue().put("success", new AussomBool(ok));
        AussomList dl = new AussomList();
        for (Diagnostic<? extends JavaFileObject> d : diags.getDiagnostics()) {
            AussomMap dm = new AussomMap();
            dm.getValue().put("kind", new AussomString(d.getKind().name()));
            JavaFileObject src = d.getSource();
            String diagFile = "";
            if (src != null) {
                diagFile = new File(src.getName()).getName();
            }
            dm.getValue().put("file", new AussomString(diagFile));
            dm.getValue().put("line", new AussomInt(d.getLineNumber()));
            dm.getValue().put("column", new AussomInt(d.getColumnNumber()));
            dm.getValue().put("message", new AussomString(d.getMessage(Locale.getDefault())));
            dl.add(dm);
        }
        res.getValue().put("diagnostics", dl);
        // Only the in-process path adds outputDir. Subprocess results do not include it.
        res.getValue().put("outputDir", new AussomString(outDir.getAbsolutePath()));
        return res;
    }

    /**
     * The javadoc flag for one docVisibility value.
     * @param vis docVisibility string value
     * @return Flag like -public, or null for an unknown value.
     */
    private static String docVisibilityFlag(String vis) {
        // The mapping is case-sensitive, so "PublicApi" is rejected.
        if ("publicApi".equals(vis)) return "-public";
        if ("protectedApi".equals(vis)) return "-protected";
        if ("packageApi".equals(vis)) return "-package";
        if ("privateApi".equals(vis)) return "-private";
        return null;
    }

    /**
     * JavaTools.jarEx() - packages class files into a jar.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomMap jarResult or AussomException for configuration problems.
     */
    public AussomType jarEx(Environment env, ArrayList<AussomType> args) {
        Map<String, AussomType> spec = ((AussomMap) args.get(0)).getValue();

        JavaToolsJar.Spec s = new JavaToolsJar.Spec();
        s.inputDirs = strList(spec, "inputDirs");
        s.output = str(spec, "output", null);
        s.mainClass = str(spec, "mainClass", null);
        s.classpath = strList(spec, "classpath");
        s.includes = strList(spec, "includes");
        s.excludes = strList(spec, "excludes");
        s.bundle = strList(spec, "bundle");
        // duplicates is one of first, last, error.
        s.duplicates = str(spec, "duplicates", "first");
        s.mergeServices = bool(spec, "mergeServices", true);
        s.stripSignatures = bool(spec, "stripSignatures", true);

        // The strategy is validated before the input and output checks. An unknown value is
        // reported even when inputDirs or output is also missing.
        if (!"first".equals(s.duplicates) && !"last".equals(s.duplicates)
                && !"error".equals(s.duplicates)) {
            return new AussomException("JavaTools.jar(): duplicates strategy '" + s.duplicates +
                "' is not valid. Use one of: first, last, error (the duplicateStrategy enum).");
        }

        // manifest holds attribute name/value pairs.
        AussomType mf = spec.get("manifest");
        // Every manifest value is stored as its string form, so a number or boolean in the map
        // becomes text in the manifest.
        if (mf != null && mf instanceof AussomMap) {
            for (Map.Entry<String, AussomType> e : ((AussomMap) mf).getValue().entrySet()) {
                s.manifest.put(e.getKey(), e.getValue().getValueString());
            }
        }

        // relocations is a list of [from, to] pairs; malformed entries are skipped.
        AussomType rel = spec.get("relocations");
        if (rel != null && rel instanceof AussomList) {
            for (AussomType r : ((AussomList) rel).getValue()) {
                if (!(r instanceof AussomList)) {
                    continue;
                }
                List<AussomType> pair = ((AussomList) r).getValue();
                // Only lists of exactly two elements count as pairs. A three-element list is
                // skipped silently rather than truncated.
                if (pair.size() != 2) {
                    continue;
                }
                s.relocations.add(new String[] {pair.get(0).getValueString(), pair.get(1).getValueString()});
            }
        }

        if (s.inputDirs.isEmpty()) {
            return new AussomException("JavaTools.jar(): No input directory was set. Pass the directory holding the class files to package.");
        }
        if (s.output == null || s.output.isEmpty()) {
            return new AussomException("JavaTools.jar(): No output path was set. Pass the path of the jar to write.");
        }

        try {
            JavaToolsJar.Result r = JavaToolsJar.build(s);
            AussomMap res = new AussomMap();
            res.getValue().put("success", new AussomBool(r.success));
            res.getValue().put("jarPath", new AussomString(r.jarPath));
            res.getValue().put("entryCount", new AussomInt(r.entryCount));
            res.getValue().put("jarsBundled", new AussomInt(r.jarsBundled));
            res.getValue().put("relocationsApplied", new AussomInt(r.relocationsApplied));
            return res;
        } catch (IOException e) {
            return new AussomException("JavaTools.jar(): " + e.getMessage());
        }
    }

    /**
     * JavaTools.jarList() - lists entry names in a jar.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomList of entry names or AussomException on failure.
     */
    public AussomType jarList(Environment env, ArrayList<AussomType> args) {
        String path = ((AussomString) args.get(0)).getValueString();
        try {
            AussomList out = new AussomList();
            for (String n : JavaToolsJar.list(path)) {
                out.add(new AussomString(n));
            }
            return out;
        } catch (IOException e) {
            return new AussomException("JavaTools.jarList(): " + e.getMessage());
        }
    }

    /**
     * JavaTools.jarEntries() - lists jar entries with extended metadata.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomList of jarEntry AussomMaps or AussomException on failure.
     */
    public AussomType jarEntries(Environment env, ArrayList<AussomType> args) {
        String path = ((AussomString) args.get(0)).getValueString();
        JarFile jf = null;
        try {
            jf = new JarFile(path);
            AussomList out = new AussomList();
            // An entry whose size is unknown gives -1 for size and compressedSize.
            for (Iterator<JarEntry> it = jf.entries().asIterator(); it.hasNext();) {
                JarEntry je = it.next();
                AussomMap m = new AussomMap();
                m.getValue().put("name", new AussomString(je.getName()));
                m.getValue().put("size", new AussomInt(je.getSize()));
                m.getValue().put("compressedSize", new AussomInt(je.getCompressedSize()));
                m.getValue().put("isDirectory", new AussomBool(je.isDirectory()));
                m.getValue().put("time", new AussomInt(je.getTime()));
                out.add(m);
            }
            return out;
        } catch (IOException e) {
            return new AussomException("JavaTools.jarEntries(): " + e.getMessage());
        } finally {
            if (jf != null) {
                try {
                    jf.close();
                } catch (IOException e) {
                    // best effort
                }
            }
        }
    }

    /**
     * JavaTools.jarRead() - reads a jar entry as an in-memory Buffer.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return Buffer AussomObject or AussomException on failure.
     */
    public AussomType jarRead(Environment env, ArrayList<AussomType> args) {
        String path = ((AussomString) args.get(0)).getValueString();
        String entry = ((AussomString) args.get(1)).getValueString();
        try {
            byte[] data = JavaToolsJar.read(path, entry);
            return newBuffer(env, data, "JavaTools.jarRead()");
        } catch (IOException e) {
            return new AussomException("JavaTools.jarRead(): " + e.getMessage());
        }
    }

    /**
     * Constructs a Buffer aussom object holding the supplied bytes.
     * @param env Environment
     * @param data Byte array
     * @param call Call name
     * @return AussomObject (Buffer) or AussomException on failure to construct.
     */
    private AussomType newBuffer(Environment env, byte[] data, String call) {
        Engine eng = env.getEngine();
        // The Buffer class is checked first so that a missing class gives a clear message instead
        // of a lookup failure.
        if (!eng.getClasses().containsKey("Buffer")) {
            return new AussomException(call + ": Class 'Buffer' not found.");
        }
        astClass cls = eng.getClassByName("Buffer");
        try {
            AussomList bargs = new AussomList();
            // Buffer is created with no constructor arguments, and its content is then replaced by
            // data.
            AussomObject ao = (AussomObject) cls.instantiate(env, false, bargs);
            ABuffer ab = (ABuffer) ao.getExternObject();
            ab.setBuffer(data);
            return ao;
        } catch (aussomException e) {
            return new AussomException(call + ": " + e.getMessage());
        }
    }

    /**
     * JavaTools.jarManifest() - reads the main manifest attributes of a jar.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomMap of manifest attributes or AussomException on failure.
     */
    public AussomType jarManifest(Environment env, ArrayList<AussomType> args) {
        String path = ((AussomString) args.get(0)).getValueString();
        JarFile jf = null;
        try {
            jf = new JarFile(path);
            AussomMap out = new AussomMap();
            Manifest mf = jf.getManifest();
            if (mf != null) {
                // Only the main attributes are returned, not the per-entry sections. A jar without
                // a manifest gives an empty map.
                for (Map.Entry<Object, Object> e : mf.getMainAttributes().entrySet()) {
                    out.getValue().put(e.getKey().toString(),
                            new AussomString(e.getValue().toString()));
                }
            }
            return out;
        } catch (IOException e) {
            return new AussomException("JavaTools.jarManifest(): " + e.getMessage());
        } finally {
            if (jf != null) {
                try {
                    jf.close();
                } catch (IOException e) {
                    // best effort
                }
            }
        }
    }

    /**
     * JavaTools.jarExtract() - expands selected jar entries to a directory.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomInt count of files, or AussomException on failure.
     */
    public AussomType jarExtract(Environment env, ArrayList<AussomType> args) {
        String path = ((AussomString) args.get(0)).getValueString();
        String dest = ((AussomString) args.get(1)).getValueString();
        List<String> globs = new ArrayList<String>();
        // A third argument is optional. When it is absent, an empty glob list is passed.
        if (args.size() > 2) {
            globs = toStrList(args.get(2));
        }
        try {
            int n = JavaToolsJar.extract(path, dest, globs);
            return new AussomInt(n);
        } catch (IOException e) {
            return new AussomException("JavaTools.jarExtract(): " + e.getMessage());
        }
    }

    /**
     * JavaTools.jarPutEx() - writes/replaces an entry in a jar.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomBool on success or AussomException on failure.
     */
    public AussomType jarPutEx(Environment env, ArrayList<AussomType> args) {
        String path = ((AussomString) args.get(0)).getValueString();
        String entry = ((AussomString) args.get(1)).getValueString();
        AussomType data = args.get(2);
        // mustExist is true only when a fourth argument is given and is true. The same flag picks
        // the call name shown in error messages, jarReplace or jarPut.
        boolean mustExist = (args.size() > 3) && ((AussomBool) args.get(3)).getValue();

        byte[] bytes;
        // Any object other than a Buffer is rejected. Every non-object value is turned into its
        // string form and written as UTF-8 bytes.
        if (data.getType() == cType.cObject) {
            AussomObject obj = (AussomObject) data;
            // A null extern object fails the instanceof check as well. Both tests together cover
            // that case.
            if (obj.getExternObject() == null || !(obj.getExternObject() instanceof ABuffer)) {
                return new AussomException("JavaTools.jarPut(): Expecting a string or Buffer object for Data.");
            }
            bytes = ((ABuffer) obj.getExternObject()).getBuffer();
        } else {
            bytes = data.getValueString().getBytes(Charset.forName("UTF-8"));
        }

        try {
            JavaToolsJar.put(path, entry, bytes, mustExist);
            return new AussomBool(true);
        } catch (IOException e) {
            String call = "JavaTools.jarPut(): ";
            if (mustExist) {
                call = "JavaTools.jarReplace(): ";
            }
            return new AussomException(call + e.getMessage());
        }
    }

    /**
     * JavaTools.jarRemove() - removes an entry from a jar.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomBool on success or AussomException on failure.
     */
    public AussomType jarRemove(Environment env, ArrayList<AussomType> args) {
        String path = ((AussomString) args.get(0)).getValueString();
        String entry = ((AussomString) args.get(1)).getValueString();
        try {
            JavaToolsJar.remove(path, entry);
            return new AussomBool(true);
        } catch (IOException e) {
            return new AussomException("JavaTools.jarRemove(): " + e.getMessage());
        }
    }

    /**
     * JavaTools.resolve() - resolves maven coordinates, optionally with transitive dependencies,
     * into a classpath.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomMap resolveResult or AussomException for configuration problems.
     */
    public AussomType resolve(Environment env, ArrayList<AussomType> args) {
        List<String> coords = toStrList(args.get(0));
        if (coords.isEmpty()) {
            return new AussomException("JavaTools.resolve(): No coordinates were provided. Pass a 'group:artifact:version' string or a list of them.");
        }
        String scope = "compile";
        // A null scope defaults to compile. Any other value must then be compile or runtime.
        if (!args.get(1).isNull()) {
            scope = args.get(1).getValueString();
        }
        if (!"compile".equals(scope) && !"runtime".equals(scope)) {
            return new AussomException("JavaTools.resolve(): scope '" + scope +
                "' is not valid. Use one of: compile, runtime (the resolveScope enum).");
        }
        // A null third argument means transitive resolution. Any non-null value must be an
        // AussomBool.
        boolean transitive = args.get(2).isNull() || ((AussomBool) args.get(2)).getValue();

        // An explicit setLocalRepo value wins over the detected local repository.
        String repo = JavaToolsJdk.detectLocalRepo();
        if (localRepo != null) {
            repo = localRepo;
        }

        try {
            // repos is passed in its current order, so the central entry added by newJavaTools
            // comes first unless clearRepos removed it.
            List<JavaToolsResolve.Resolved> found = JavaToolsResolve.resolve(coords, scope, transitive, repo, repos);
            AussomMap res = new AussomMap();
            res.getValue().put("success", new AussomBool(true));
            AussomList cp = new AussomList();
            AussomList arts = new AussomList();
            for (JavaToolsResolve.Resolved r : found) {
                cp.add(new AussomString(r.path));
                AussomMap am = new AussomMap();
                am.getValue().put("coordinate", new AussomString(r.coordinate));
                am.getValue().put("path", new AussomString(r.path));
                arts.add(am);
            }
            res.getValue().put("classpath", cp);
            res.getValue().put("artifacts", arts);
            return res;
        } catch (Exception e) {
            return new AussomException("JavaTools.resolve(): " + e.getMessage());
        }
    }

    /**
     * JavaTools.install() - installs a jar into the local maven repository.
     * The pom, sources, and javadoc paths arrive as AussomNull when not supplied.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomMap installResult.
     */
    public AussomType install(Environment env, ArrayList<AussomType> args) {
        String group = args.get(0).getValueString();
        String artifact = args.get(1).getValueString();
        String version = args.get(2).getValueString();
        String jarPath = args.get(3).getValueString();
        String pomPath = null;
        // Positions past the end of args and null values both leave the optional path as null.
        if (args.size() > 4 && !args.get(4).isNull()) {
            pomPath = args.get(4).getValueString();
        }
        String sourcesPath = null;
        if (args.size() > 5 && !args.get(5).isNull()) {
            sourcesPath = args.get(5).getValueString();
        }
        String javadocPath = null;
        if (args.size() > 6 && !args.get(6).isNull()) {
            javadocPath = args.get(6).getValueString();
        }

        AussomMap res = new AussomMap();
        File jf = new File(jarPath);
        // A missing jar is reported as a result map with success false, not as an AussomException,
        // matching how install failures are reported.
        if (!jf.isFile()) {
            res.getValue().put("success", new AussomBool(false));
            res.getValue().put("message",
                    new AussomString("JavaTools.install(): jar '" + jarPath + "' does not exist."));
            return res;
        }

        String repo = JavaToolsJdk.detectLocalRepo();
        if (localRepo != null) {
            repo = localRepo;
        }

        try {
            JavaToolsResolve.install(group, artifact, version, jarPath, pomPath, sourcesPath, javadocPath, repo);
            res.getValue().put("success", new AussomBool(true));
            res.getValue().put("repo", new AussomString(repo));
            return res;
        } catch (Exception e) {
            res.getValue().put("success", new AussomBool(false));
            res.getValue().put("message", new AussomString("JavaTools.install(): " + e.getMessage()));
            return res;
        }
    }

    /**
     * JavaTools.jlinkEx() - builds a custom runtime image with the selected JDK's jlink tool.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomMap linkResult or AussomException for configuration problems.
     */
    public AussomType jlinkEx(Environment env, ArrayList<AussomType> args) {
        Map<String, AussomType> spec = ((AussomMap) args.get(0)).getValue();

        List<String> modules = strList(spec, "modules");
        if (modules.isEmpty()) {
            return new AussomException("JavaTools.jlink(): No modules were provided. Pass a list of root modules such as [\"java.base\"].");
        }
        String output = str(spec, "output", null);
        if (output == null || output.isEmpty()) {
            return new AussomException("JavaTools.jlink(): No output path was set. Pass the directory to write the runtime image to.");
        }
        // This is checked before the tool is located, so an existing output directory fails fast
        // regardless of which JDK is selected.
        if (new File(output).exists()) {
            return new AussomException("JavaTools.jlink(): output '" + output +
                "' already exists. jlink requires the image directory not to exist; remove it first.");
        }

        File jlink = JavaToolsJdk.jlinkFor(jdkHome);
        if (!jlink.exists()) {
            return new AussomException("JavaTools.jlink(): '" + jlink.getPath() +
                "' does not exist; the selected JDK has no jlink.");
        }

        // jlink needs the JDK's jmods directory unless the modules are supplied on a module path.
        List<String> modulePath = strList(spec, "modulePath");
        // The jmods directory is looked up under the instance jdkHome, the same home that jlinkFor
        // uses. Unlike compile and javadoc, jlink has no per-call jdk override.
        File jmods = new File(jdkHome, "jmods");
        // A module path lifts this requirement, because the modules can then come from that path
        // instead of from jmods.
        if (!jmods.isDirectory() && modulePath.isEmpty()) {
            return new AussomException("JavaTools.jlink(): the selected JDK '" + jdkHome +
                "' has no jmods directory, so jlink cannot find the JDK modules. Aussom's bundled " +
                "runtime is itself a jlink output with no jmods; select a full JDK with useSystemJdk() " +
                "or useJdk(Path), or supply the modules on a module path.");
        }

        List<String> cmd = new ArrayList<String>();
        cmd.add(jlink.getAbsolutePath());
        cmd.add("--add-modules");
        cmd.add(String.join(",", modules));
        cmd.add("--output");
        cmd.add(output);

        if (!modulePath.isEmpty()) {
            cmd.add("--module-path");
            cmd.add(String.join(File.pathSeparator, modulePath));
        }
        if (bool(spec, "stripDebug", false)) {
            cmd.add("--strip-debug");
        }
        if (bool(spec, "noHeaderFiles", false)) {
            cmd.add("--no-header-files");
        }
        if (bool(spec, "noManPages", false)) {
            cmd.add("--no-man-pages");
        }
        if (bool(spec, "bindServices", false)) {
            cmd.add("--bind-services");
        }
        // A four-character compress value such as zip6 is rendered as zip-6; others pass through.
        String compress = str(spec, "compress", null);
        if (compress != null) {
            String val = compress;
            // Only an exact four-character zip form is rewritten. "zip6" becomes "zip-6", while
            // "zip-6", "zip" and values such as "2" pass through unchanged.
            if (compress.startsWith("zip") && compress.length() == 4) {
                val = "zip-" + compress.substring(3);
            }
            cmd.add("--compress");
            cmd.add(val);
        }
        // Each launcher pair becomes its own --launcher name=value.
        AussomType launchers = spec.get("launchers");
        // Malformed launcher entries, meaning non-lists or lists whose length is not two, are
        // skipped silently.
        if (launchers != null && launchers instanceof AussomList) {
            for (AussomType l : ((AussomList) launchers).getValue()) {
                if (!(l instanceof AussomList)) {
                    continue;
                }
                List<AussomType> pair = ((AussomList) l).getValue();
                if (pair.size() != 2) {
                    continue;
                }
                cmd.add("--launcher");
                cmd.add(pair.get(0).getValueString() + "=" + pair.get(1).getValueString());
            }
        }
        // Raw args go last, so they can follow any flag built above.
        cmd.addAll(strList(spec, "args"));

        AussomType res = runTool(cmd, "JavaTools.jlink()");
        // imagePath is added only to a map result. A spawn failure returns an AussomException
        // unchanged.
        if (res instanceof AussomMap) {
            ((AussomMap) res).getValue().put("imagePath", new AussomString(new File(output).getAbsolutePath()));
        }
        return res;
    }

    /**
     * JavaTools.jpackageEx() - packages an application into a native installer or app-image
     * through the selected JDK's own jpackage tool.
     * @param env Environment
     * @param args ArrayList of AussomType arguments.
     * @return AussomMap packageResult or AussomException for configuration problems.
     */
    public AussomType jpackageEx(Environment env, ArrayList<AussomType> args) {
        Map<String, AussomType> spec = ((AussomMap) args.get(0)).getValue();

        String type = str(spec, "type", null);
        if (type == null || type.isEmpty()) {
            return new AussomException("JavaTools.jpackage(): No type was provided. Pass a packageType such as packageType.appImage.");
        }
        String jpType = packageTypeFlag(type);
        if (jpType == null) {
            return new AussomException("JavaTools.jpackage(): type '" + type +
                "' is not valid. Use one of: appImage, exe, msi, dmg, pkg, deb, rpm (the packageType enum).");
        }
        String name = str(spec, "name", null);
        if (name == null || name.isEmpty()) {
            return new AussomException("JavaTools.jpackage(): No name was set. Pass the application name.");
        }
        String inputDir = str(spec, "inputDir", null);
        if (inputDir == null || inputDir.isEmpty()) {
            return new AussomException("JavaTools.jpackage(): No input directory was set. Pass the directory holding the application jars.");
        }

        File jpackage = JavaToolsJdk.jpackageFor(jdkHome);
        if (!jpackage.exists()) {
            return new AussomException("JavaTools.jpackage(): '" + jpackage.getPath() +
                "' does not exist; the selected JDK has no jpackage.");
        }
        // dest defaults to build/jpackage. It is not created here, unlike the compile and javadoc
        // output directories.
        String dest = str(spec, "dest", "build/jpackage");

        List<String> cmd = new ArrayList<String>();
        cmd.add(jpackage.getAbsolutePath());
        cmd.add("--type");
        cmd.add(jpType);
        cmd.add("--name");
        cmd.add(name);
        cmd.add("--input");
        cmd.add(inputDir);
        cmd.add("--dest");
        cmd.add(dest);

        String mainJar = str(spec, "mainJar", null);
        if (mainJar != null) {
            cmd.add("--main-jar");
            cmd.add(mainJar);
        }
        String mainClass = str(spec, "mainClass", null);
        if (mainClass != null) {
            cmd.add("--main-class");
            cmd.add(mainClass);
        }
        // Optional scalar settings pass through unchanged.
        String appVersion = str(spec, "appVersion", null);
        if (appVersion != null) {
            cmd.add("--app-version");
            cmd.add(appVersion);
        }
        String vendor = str(spec, "vendor", null);
        if (vendor != null) {
            cmd.add("--vendor");
            cmd.add(vendor);
        }
        String description = str(spec, "description", null);
        if (description != null) {
            cmd.add("--description");
            cmd.add(description);
        }
        String copyright = str(spec, "copyright", null);
        if (copyright != null) {
            cmd.add("--copyright");
            cmd.add(copyright);
        }
        String icon = str(spec, "icon", null);
        if (icon != null) {
            cmd.add("--icon");
            cmd.add(icon);
        }

        // The runtime image defaults to the selected JDK.
        String runtimeImage = str(spec, "runtimeImage", jdkHome);
        cmd.add("--runtime-image");
        cmd.add(runtimeImage);

        for (String opt : strList(spec, "javaOptions")) {
            cmd.add("--java-options");
            cmd.add(opt);
        }
        // Each launcher pair becomes its own --add-launcher name=value.
        AussomType addLaunchers = spec.get("addLaunchers");
        if (addLaunchers != null && addLaunchers instanceof AussomList) {
            for (AussomType l : ((AussomList) addLaunchers).getValue()) {
                if (!(l instanceof AussomList)) {
                    continue;
                }
                List<AussomType> pair = ((AussomList) l).getValue();
                if (pair.size() != 2) {
                    continue;
                }
                cmd.add("--add-launcher");
                cmd.add(pair.get(0).getValueString() + "=" + pair.get(1).getValueString());
            }
        }
        for (String fa : strList(spec, "fileAssociations")) {
            cmd.add("--file-associations");
            cmd.add(fa);
        }

        // Platform-specific switches pass through unchanged; jpackage itself decides what to do
        // with them on the wrong platform.
        if (bool(spec, "linuxShortcut", false)) {
            cmd.add("--linux-shortcut");
        }
        if (bool(spec, "winConsole", false)) {
            cmd.add("--win-console");
        }
        if (bool(spec, "winShortcut", false)) {
            cmd.add("--win-shortcut");
        }
        if (bool(spec, "winMenu", false)) {
            cmd.add("--win-menu");
        }
        String macIdentifier = str(spec, "macPackageIdentifier", null);
        if (macIdentifier != null) {
            cmd.add("--mac-package-identifier");
            cmd.add(macIdentifier);
        }
        String macName = str(spec, "macPackageName", null);
        if (macName != null) {
            cmd.add("--mac-package-name");
            cmd.add(macName);
        }

        cmd.addAll(strList(spec, "args"));

        AussomType res = runTool(cmd, "JavaTools.jpackage()");
        // packagePath is the absolute form of dest, whether dest was given or left at its default.
        // It is added only when the tool actually ran.
        if (res instanceof AussomMap) {
            ((AussomMap) res).getValue().put("packagePath", new AussomString(new File(dest).getAbsolutePath()));
        }
        return res;
    }

    /**
     * The jpackage --type value for a packageType value.
     * @param type packageType string value
     * @return Flag value, or null for an unknown value.
     */
    private static String packageTypeFlag(String type) {
        // appImage is the only value renamed. The others map to the jpackage type with the same
        // name.
        if ("appImage".equals(type)) return "app-image";
        if ("exe".equals(type)) return "exe";
        if ("msi".equals(type)) return "msi";
        if ("dmg".equals(type)) return "dmg";
        if ("pkg".equals(type)) return "pkg";
        if ("deb".equals(type)) return "deb";
        if ("rpm".equals(type)) return "rpm";
        return null;
    }
}
