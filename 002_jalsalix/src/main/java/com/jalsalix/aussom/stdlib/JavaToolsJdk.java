package com.jalsalix.aussom.stdlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Locates JDKs for JavaTools: the runtime the program runs on (shipped), the system JDK (JAVA_HOME
 * or javac on the PATH) and JDKs installed in the usual places, plus the tool paths inside a JDK
 * home and the user's local Maven repository.
 */
public class JavaToolsJdk {
    /**
     * A missing os.name counts as not Windows. The value is fixed once when the class loads.
     */
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    /**
     * A JDK found by detect().
     */
    public static class Jdk {
        public String home;
        public String version;
        public String vendor;
        /** shipped (the running runtime), system (JAVA_HOME or PATH) or installed (a JDK directory). */
        public String source;
        public boolean hasCompiler;
    }

    /**
     * The system JDK: JAVA_HOME when it names a JDK home, otherwise the home of the javac found on
     * the PATH (symlinks resolved). Null when there is none.
     * @return String home or null.
     */
    public static String systemJdkHome() {
        String jh = System.getenv("JAVA_HOME");
        // If JAVA_HOME names a runtime without bin/javac, it is ignored and the PATH is searched
        // instead.
        if (jh != null && !jh.isEmpty() && isJdkHome(jh)) {
            return new File(jh).getAbsolutePath();
        }
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            // new File("", name) would resolve against the filesystem root, so empty PATH entries
            // are skipped rather than checked there.
            if (dir.isEmpty()) {
                continue;
            }
            File javac = new File(dir, exe("javac"));
            if (!javac.isFile()) {
                continue;
            }
            try {
                // /usr/bin/javac is usually a chain of links ending in <home>/bin/javac.
                File bin = javac.toPath().toRealPath().toFile().getParentFile();
                File home = bin.getParentFile();
                // home is null when javac resolves to a bin directory at the filesystem root.
                if (home != null && isJdkHome(home.getPath())) {
                    return home.getPath();
                }
            } catch (IOException e) {
                // a dangling link; keep looking
            }
        }
        return null;
    }

    /**
     * The home of the runtime this program runs on.
     * @return String home.
     */
    public static String shippedJdkHome() {
        return new File(System.getProperty("java.home")).getAbsolutePath();
    }

    /**
     * Whether home is the running runtime (compared after resolving links).
     * @param home JDK home
     * @return boolean
     */
    public static boolean isShippedHome(String home) {
        return home != null && canonical(home).equals(canonical(shippedJdkHome()));
    }

    /**
     * Whether home is a JDK home, that is it has bin/javac.
     * @param home JDK home
     * @return boolean
     */
    public static boolean isJdkHome(String home) {
        return home != null && javacFor(home).isFile();
    }

    /**
     * Lists the JDKs on this machine: the shipped runtime first, then the system JDK, then the
     * JDKs in the usual install directories. Each home appears once.
     * @return List of Jdk.
     */
    public static List<Jdk> detect() {
        Map<String, Jdk> found = new LinkedHashMap<String, Jdk>();

        Jdk shipped = describe(shippedJdkHome(), "shipped");
        // The running runtime may compile in process even without a bin/javac.
        shipped.hasCompiler = ToolProvider.getSystemJavaCompiler() != null;
        // The release file may be missing or differ from the running runtime, so the live system
        // properties win, and the release values are kept only if a property is unset.
        shipped.version = System.getProperty("java.version", shipped.version);
        shipped.vendor = System.getProperty("java.vendor", shipped.vendor);
        // Keys are canonical paths, so a home reached through links counts once. Insertion order
        // puts the shipped runtime first, and pick() relies on that for ties and for its fallback.
        found.put(canonical(shipped.home), shipped);

        String sys = systemJdkHome();
        if (sys != null && !found.containsKey(canonical(sys))) {
            found.put(canonical(sys), describe(sys, "system"));
        }

        for (File root : installRoots()) {
            // listFiles() returns null for a root that is missing or is not a directory.
            File[] kids = root.listFiles();
            if (kids == null) {
                continue;
            }
            for (File k : kids) {
                File home = k;
                // macOS bundles keep the home under Contents/Home.
                if (new File(k, "Contents/Home").isDirectory()) {
                    home = new File(k, "Contents/Home");
                }
                // Children without bin/javac, such as plain runtimes or stray files, are skipped.
                // So are homes already found as shipped or system.
                if (!isJdkHome(home.getPath()) || found.containsKey(canonical(home.getPath()))) {
                    continue;
                }
                found.put(canonical(home.getPath()), describe(home.getPath(), "installed"));
            }
        }
        return new ArrayList<Jdk>(found.values());
    }

    /**
     * Chooses from detected JDKs: the newest one that has a compiler; the shipped one on a tie.
     * With no compiler anywhere, the first JDK (the shipped runtime).
     * @param jdks Detected JDKs
     * @return Jdk or null for an empty list.
     */
    public static Jdk pick(List<Jdk> jdks) {
        Jdk best = null;
        for (Jdk j : jdks) {
            if (!j.hasCompiler) {
                continue;
            }
            // The comparison is strict, so among equal feature versions the earliest entry stays,
            // which in detect() order is the shipped runtime.
            if (best == null || featureOf(j.version) > featureOf(best.version)) {
                best = j;
            }
        }
        // If no JDK has a compiler, the first entry is returned anyway, so callers must still
        // check hasCompiler.
        if (best == null && !jdks.isEmpty()) {
            best = jdks.get(0);
        }
        return best;
    }

    /**
     * The user's local Maven repository: the maven.repo.local property, else the localRepository
     * of ~/.m2/settings.xml, else ~/.m2/repository.
     * @return String path.
     */
    public static String detectLocalRepo() {
        String prop = System.getProperty("maven.repo.local");
        if (prop != null && !prop.isEmpty()) {
            return prop;
        }
        File m2 = new File(System.getProperty("user.home"), ".m2");
        File settings = new File(m2, "settings.xml");
        if (settings.isFile()) {
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(false);
                Document d = f.newDocumentBuilder().parse(settings);
                NodeList nl = d.getDocumentElement().getElementsByTagName("localRepository");
                if (nl.getLength() > 0) {
                    // Only the first localRepository element in document order is used. Only
                    // ${user.home} is expanded; any other placeholder stays literal.
                    String v = nl.item(0).getTextContent().trim()
                            .replace("${user.home}", System.getProperty("user.home"));
                    // An empty localRepository element falls through to ~/.m2/repository.
                    if (!v.isEmpty()) {
                        return v;
                    }
                }
            } catch (Exception e) {
                // an unreadable settings file leaves the default
            }
        }
        return new File(m2, "repository").getPath();
    }

    /**
     * The feature version (17, 21, 25, ...) of the JDK at home, read from its release file; the
     * running runtime's own when home is the shipped runtime or has no readable release file.
     * @param home JDK home
     * @return int
     */
    public static int featureVersion(String home) {
        // The shipped runtime reports its own version without reading its release file.
        if (home == null || isShippedHome(home)) {
            return Runtime.version().feature();
        }
        String v = releaseProps(home).getProperty("JAVA_VERSION");
        if (v == null) {
            return Runtime.version().feature();
        }
        return featureOf(v);
    }

    public static File javacFor(String home) {
        return tool(home, "javac");
    }

    public static File javadocFor(String home) {
        return tool(home, "javadoc");
    }

    public static File jlinkFor(String home) {
        return tool(home, "jlink");
    }

    public static File jpackageFor(String home) {
        return tool(home, "jpackage");
    }

    // ---- helpers ----

    private static File tool(String home, String name) {
        return new File(new File(home, "bin"), exe(name));
    }

    private static String exe(String name) {
        return WINDOWS ? name + ".exe" : name;
    }

    private static String canonical(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            // If the path cannot be canonicalized, the absolute path is still usable as a map key,
            // though links are not resolved.
            return new File(path).getAbsolutePath();
        }
    }

    /**
     * A Jdk from the release file of home.
     */
    private static Jdk describe(String home, String source) {
        Properties rel = releaseProps(home);
        Jdk j = new Jdk();
        j.home = home;
        j.version = rel.getProperty("JAVA_VERSION", "");
        j.vendor = rel.getProperty("IMPLEMENTOR", "");
        j.source = source;
        j.hasCompiler = isJdkHome(home);
        return j;
    }

    /**
     * The key=value pairs of &lt;home&gt;/release with their quotes removed; empty when unreadable.
     */
    private static Properties releaseProps(String home) {
        Properties p = new Properties();
        File f = new File(home, "release");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                // A read failure returns whatever was loaded so far, with no quotes stripped.
                return p;
            }
        }
        for (String k : p.stringPropertyNames()) {
            String v = p.getProperty(k).trim();
            // The length check keeps a lone quote character from becoming substring(1, 0), which
            // would throw.
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                p.setProperty(k, v.substring(1, v.length() - 1));
            }
        }
        return p;
    }

    /**
     * The feature number of a version string: "17.0.15" → 17, "1.8.0_402" → 8, "25+36" → 25;
     * 0 when there is none.
     */
    static int featureOf(String version) {
        if (version == null) {
            return 0;
        }
        String v = version.startsWith("1.") ? version.substring(2) : version;
        int end = 0;
        while (end < v.length() && Character.isDigit(v.charAt(end))) {
            end++;
        }
        // A digit run beyond int range makes parseInt throw NumberFormatException. A string with
        // no leading digit gives 0, for example "" or "ea".
        return end == 0 ? 0 : Integer.parseInt(v.substring(0, end));
    }

    /**
     * Directories whose children are JDK homes on the usual platforms.
     */
    private static List<File> installRoots() {
        List<File> roots = new ArrayList<File>();
        String userHome = System.getProperty("user.home");
        if (WINDOWS) {
            // A variable that is unset, such as ProgramFiles(x86) on 32-bit Windows, contributes
            // no roots.
            for (String pf : new String[] {System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)")}) {
                if (pf != null) {
                    for (String vendorDir : new String[] {"Java", "Eclipse Adoptium", "Microsoft", "Zulu", "Amazon Corretto"}) {
                        roots.add(new File(pf, vendorDir));
                    }
                }
            }
        } else {
            roots.add(new File("/usr/lib/jvm"));
            roots.add(new File("/usr/java"));
            roots.add(new File("/opt/java"));
            roots.add(new File("/Library/Java/JavaVirtualMachines"));
            roots.add(new File(userHome, "Library/Java/JavaVirtualMachines"));
        }
        // These per-user roots are checked on every platform.
        roots.add(new File(userHome, ".sdkman/candidates/java"));
        roots.add(new File(userHome, ".jdks"));
        return roots;
    }
}
