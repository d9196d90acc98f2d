/*
 * Turns Maven coordinates into files under a local repository directory, and installs local files
 * into that layout. resolve drains a breadth-first queue of coordinates, each paired with the
 * exclusions inherited along its path. Each coordinate is deduplicated by its versionless key,
 * given a concrete version by Resolver.version and fetched by Resolver.fetch. When transitive, it
 * is expanded through the effective POM that Resolver.model builds. Resolver caches models for one
 * run, writes downloads through temporary files, and reads maven-metadata.xml for snapshots and
 * ranges. Version ordering, profile activation and the DOM helpers are static and shared by both
 * paths.
 */
package com.jalsalix.aussom.stdlib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maven artifact resolution for JavaTools: coordinates become files in the local repository,
 * downloaded from the configured repositories (http, https or file URLs) when absent. With
 * transitive resolution the POMs are read (parents, properties, dependencyManagement with BOM
 * imports, exclusions, optional) and the dependencies of the requested scope followed, the
 * nearest version of an artifact winning as in Maven.
 */
public class JavaToolsResolve {
    /**
     * Group 1 is the property name, meaning everything after ${ up to the first closing brace.
     */
    private static final Pattern PROP = Pattern.compile("\\$\\{([^}]+)\\}");
    /**
     * Matches one bracketed range per find(): group 1 is the opening bracket, group 2 the lower
     * bound, group 3 the upper bound (null when there is no comma), and group 4 the closing
     * bracket. A union such as [1.0,2.0),[3.0,) therefore yields two matches.
     */
    private static final Pattern RANGE = Pattern.compile("([\\[(])([^,\\])]*)(?:,([^\\])]*))?([\\])])");
    /**
     * One client serves every HTTP download. Redirect.NORMAL follows redirects except from https
     * to http, and connecting gives up after 30 seconds; each request sets its own five-minute
     * timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    /**
     * One resolved artifact: its coordinate and its file in the local repository.
     */
    public static class Resolved {
        /**
         * Coordinate with the concrete version, written by Coord.toString, so the extension
         * appears only when it differs from jar or a classifier is present.
         */
        public String coordinate;
        /**
         * Absolute path of the artifact's file under the local repository directory.
         */
        public String path;
    }

    /**
     * An artifact coordinate groupId:artifactId[:extension[:classifier]]:version.
     */
    private static final class Coord {
        /**
         * ext defaults to jar, and an empty cls means no classifier. v may later be overwritten
         * with a concrete version chosen from a range.
         */
        String g, a, v, ext = "jar", cls = "";

        /**
         * Three parts give g:a:v, four add the extension, and five add the extension and the
         * classifier; the version is always the last part. Example: org.x:lib:zip:dist:1.2 gives
         * ext zip, cls dist and v 1.2.
         */
        static Coord parse(String s) throws Exception {
            String[] p = s.trim().split(":");
            Coord c = new Coord();
            if (p.length < 3 || p.length > 5) {
                throw new Exception("'" + s + "' is not a coordinate; use groupId:artifactId[:extension[:classifier]]:version.");
            }
            c.g = p[0];
            c.a = p[1];
            c.v = p[p.length - 1];
            if (p.length >= 4) {
                c.ext = p[2];
            }
            if (p.length == 5) {
                c.cls = p[3];
            }
            // Runs after the fields are assigned, so input such as g::1.0 is rejected instead of
            // yielding an empty artifactId. Only the whole string is trimmed, not each part.
            for (String part : p) {
                if (part.isEmpty()) {
                    throw new Exception("'" + s + "' has an empty part.");
                }
            }
            return c;
        }

        /**
         * Identity without the version, used by resolve to drop duplicates and by read to match
         * managed dependencies. Example: g:a:1 and g:a:2 share a key, while g:a:jar:sources:1 has
         * its own.
         */
        String key() {
            return g + ":" + a + ":" + ext + ":" + cls;
        }

        /**
         * Builds the path relative to the repository from the current v, so a range must be
         * resolved before this is called. Example: com.acme, lib, 1.0, extension jar, classifier
         * sources gives com/acme/lib/1.0/lib-1.0-sources.jar.
         */
        String file(String extension, String classifier) {
            String name = a + "-" + v + (classifier.isEmpty() ? "" : "-" + classifier) + "." + extension;
            return g.replace('.', '/') + "/" + a + "/" + v + "/" + name;
        }

        @Override
        public String toString() {
            String s = g + ":" + a;
            // The extension is written whenever a classifier is present, so the result has the
            // part order that Coord.parse expects.
            if (!"jar".equals(ext) || !cls.isEmpty()) {
                s += ":" + ext;
            }
            if (!cls.isEmpty()) {
                s += ":" + cls;
            }
            return s + ":" + v;
        }
    }

    /**
     * A dependency read from a POM.
     */
    private static final class Dep {
        Coord coord;
        /**
         * Null when the POM omits it. read may fill it from dependencyManagement, and resolve
         * treats a remaining null as compile.
         */
        String scope;
        boolean optional;
        /**
         * Entries have the form groupId:artifactId, where either side may be *, as the excluded
         * method checks.
         */
        Set<String> exclusions = new HashSet<String>();
    }

    /**
     * A POM with its parents applied: properties, managed dependencies and dependencies, all with
     * properties substituted.
     */
    private static final class Model {
        /**
         * g and v fall back to the values in the parent element when the POM itself omits them.
         */
        String g, a, v, packaging = "jar";
        /**
         * Filled in this order: the parent's properties, then this POM's and its active profiles'
         * properties, then the project.* and pom.* built-ins.
         */
        Map<String, String> props = new HashMap<String, String>();
        /**
         * Keyed by Coord.key. Plain entries replace earlier ones through put, while BOM imports
         * use putIfAbsent and never displace an existing entry.
         */
        Map<String, Dep> managed = new LinkedHashMap<String, Dep>();
        List<Dep> deps = new ArrayList<Dep>();
        // The sections of the parents and of this POM, parents first, read with this POM's properties.
        List<Element> sections = new ArrayList<Element>();
    }

    /**
     * Resolves coordinates into files of the local repository.
     * @param coords Coordinates groupId:artifactId[:extension[:classifier]]:version
     * @param scope compile or runtime
     * @param transitive Whether the dependencies of the POMs are followed
     * @param localRepo Local repository directory
     * @param repos Remote repositories as {id, url}, tried in order
     * @return List of Resolved, requested artifacts first, then dependencies nearest first.
     * @throws Exception when a coordinate is malformed or an artifact is found in no repository.
     */
    public static List<Resolved> resolve(List<String> coords, String scope, boolean transitive,
            String localRepo, List<String[]> repos) throws Exception {
        // A fresh Resolver is made on every call, so cached models last only for this resolution.
        Resolver r = new Resolver(new File(localRepo), repos);
        List<Resolved> out = new ArrayList<Resolved>();
        // Keys without the version: an artifact already taken keeps its version.
        Set<String> seen = new HashSet<String>();
        // Breadth first, so the nearest declaration of an artifact wins.
        Deque<Object[]> queue = new ArrayDeque<Object[]>();
        for (String s : coords) {
            // Each requested coordinate starts with an empty exclusion set. A malformed coordinate
            // throws here, before anything is fetched.
            queue.add(new Object[] {Coord.parse(s), new HashSet<String>()});
        }
        while (!queue.isEmpty()) {
            Object[] item = queue.poll();
            Coord c = (Coord) item[0];
            @SuppressWarnings("unchecked")
            Set<String> excl = (Set<String>) item[1];
            // The first occurrence in breadth-first order wins, and later ones with the same key
            // are dropped without comparing versions. Example: if a requested artifact needs
            // x:y:2.0 and one of its dependencies needs x:y:1.0, 2.0 is taken.
            if (!seen.add(c.key())) {
                continue;
            }
            // Overwrites the queued Coord's version in place, so a range becomes concrete before
            // any path or display string is built.
            c.v = r.version(c);
            Resolved res = new Resolved();
            res.coordinate = c.toString();
            // A required fetch: an artifact found in no repository ends the whole resolution with
            // an exception that lists the repositories tried.
            res.path = r.fetch(c.file(c.ext, c.cls), c.toString(), true).getAbsolutePath();
            out.add(res);
            if (!transitive) {
                continue;
            }
            // The POM is looked up with the concrete version, so for a range the chosen version's
            // dependencies are the ones followed.
            Model m = r.model(c.g, c.a, c.v);
            if (m == null) {
                // As in Maven, an artifact without a POM has no dependency information.
                continue;
            }
            for (Dep d : m.deps) {
                String ds = d.scope == null ? "compile" : d.scope;
                // With scope compile, only compile dependencies are followed; with runtime, both
                // compile and runtime ones are. Any other dependency scope is never followed.
                // Example: a runtime-scoped dependency is queued under runtime but skipped under
                // compile.
                boolean follow = "compile".equals(ds) || ("runtime".equals(scope) && "runtime".equals(ds));
                // Exclusions come from the path that led here, so an exclusion declared on one
                // dependency applies to its whole subtree but not to its siblings.
                if (!follow || d.optional || excluded(excl, d.coord)) {
                    continue;
                }
                // Checked only for dependencies that will be followed, so an unversioned test
                // dependency does not fail the resolution.
                if (d.coord.v == null || d.coord.v.isEmpty()) {
                    throw new Exception("dependency " + d.coord.g + ":" + d.coord.a + " of " + c + " has no version.");
                }
                // A ${ left after substitution means subst found neither a POM property nor a
                // system property of that name.
                if (d.coord.toString().contains("${")) {
                    throw new Exception("dependency " + d.coord + " of " + c + " has a property that is not defined.");
                }
                // A new set is made for each dependency, so exclusions added in one branch do not
                // leak into sibling branches.
                Set<String> childExcl = new HashSet<String>(excl);
                childExcl.addAll(d.exclusions);
                queue.add(new Object[] {d.coord, childExcl});
            }
        }
        return out;
    }

    /**
     * Installs a jar (and optionally its POM, sources and javadoc jars) into the local repository
     * as groupId:artifactId:version. Without a POM a minimal one is written.
     * @throws Exception when a file is missing or cannot be copied.
     */
    public static void install(String g, String a, String v, String jar, String pom, String sources,
            String javadoc, String localRepo) throws Exception {
        // Parsing the joined string rejects empty parts. The Coord is then used only to build
        // paths in the layout.
        Coord c = Coord.parse(g + ":" + a + ":" + v);
        File repo = new File(localRepo);
        // The jar goes first, so a missing jar throws before any POM, sources or javadoc file is
        // written.
        copyInto(jar, new File(repo, c.file("jar", "")), "jar");
        File pomDest = new File(repo, c.file("pom", ""));
        if (pom != null) {
            copyInto(pom, pomDest, "pom");
        } else {
            pomDest.getParentFile().mkdirs();
            // The minimal POM declares no dependencies, so a transitive resolve of this artifact
            // stops at it.
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
                    + "  <modelVersion>4.0.0</modelVersion>\n"
                    + "  <groupId>" + g + "</groupId>\n"
                    + "  <artifactId>" + a + "</artifactId>\n"
                    + "  <version>" + v + "</version>\n"
                    + "  <packaging>jar</packaging>\n"
                    + "</project>\n";
            Files.writeString(pomDest.toPath(), xml, StandardCharsets.UTF_8);
        }
        if (sources != null) {
            // Extension jar with classifier sources places a-v-sources.jar beside the main jar;
            // javadoc follows the same pattern.
            copyInto(sources, new File(repo, c.file("jar", "sources")), "sources");
        }
        if (javadoc != null) {
            copyInto(javadoc, new File(repo, c.file("jar", "javadoc")), "javadoc");
        }
    }

    /**
     * what only names the kind of file in the error message. An existing destination is
     * overwritten.
     */
    private static void copyInto(String src, File dest, String what) throws IOException {
        File f = new File(src);
        if (!f.isFile()) {
            throw new IOException(what + " '" + src + "' does not exist.");
        }
        dest.getParentFile().mkdirs();
        Files.copy(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static boolean excluded(Set<String> excl, Coord c) {
        // Only these four shapes match. Example: with {org.example:*} in the set, org.example:core
        // is excluded, while *:* excludes everything.
        return excl.contains(c.g + ":" + c.a) || excl.contains(c.g + ":*") || excl.contains("*:" + c.a)
                || excl.contains("*:*");
    }

    /**
     * Fetches files into the local repository and reads POMs, caching the models of one run.
     */
    private static final class Resolver {
        private final File local;
        private final List<String[]> repos;
        /**
         * Keyed g:a:v. A null value means either that no repository has the POM or that the POM is
         * still being read.
         */
        private final Map<String, Model> models = new HashMap<String, Model>();

        Resolver(File local, List<String[]> repos) {
            this.local = local;
            this.repos = repos;
        }

        /**
         * The local file for path, downloaded from the first repository that has it.
         * @return File, or null when missing everywhere and not required.
         */
        File fetch(String path, String what, boolean required) throws Exception {
            // A file already in the local repository is returned without contacting any
            // repository, so a cached file is never downloaded again.
            File dest = new File(local, path);
            if (dest.isFile()) {
                return dest;
            }
            StringBuilder tried = new StringBuilder();
            for (String[] repo : repos) {
                // Adds a trailing slash when missing, so base + path forms a valid URL either way.
                String base = repo[1].endsWith("/") ? repo[1] : repo[1] + "/";
                if (tried.length() > 0) {
                    tried.append(", ");
                }
                tried.append(repo[0]).append(" (").append(base).append(")");
                // Each repository is tried first with the plain path and then through its snapshot
                // metadata, before moving on to the next repository.
                if (download(URI.create(base + path), dest)) {
                    return dest;
                }
                String remote = snapshotPath(base, repo[0], path);
                if (remote != null && download(URI.create(base + remote), dest)) {
                    return dest;
                }
            }
            // Optional lookups, used for POMs, return null, so a missing POM simply ends the
            // transitive walk for that artifact.
            if (!required) {
                return null;
            }
            throw new Exception("could not find artifact " + what + " in "
                    + (tried.length() == 0 ? "any repository (none configured)" : tried));
        }

        /**
         * For a file of a -SNAPSHOT version, its timestamped name in the repository, read from the
         * version's maven-metadata.xml (a-1.0-SNAPSHOT.jar may be a-1.0-20250101.120000-3.jar
         * there). Null for other versions or when the repository has no such metadata.
         */
        private String snapshotPath(String base, String repoId, String path) throws Exception {
            // The version is the last directory of the path. Example:
            // com/x/a/1.0-SNAPSHOT/a-1.0-SNAPSHOT.jar gives dir com/x/a/1.0-SNAPSHOT, name
            // a-1.0-SNAPSHOT.jar and v 1.0-SNAPSHOT.
            int slash = path.lastIndexOf('/');
            String dir = path.substring(0, slash);
            String name = path.substring(slash + 1);
            String v = dir.substring(dir.lastIndexOf('/') + 1);
            if (!v.endsWith("-SNAPSHOT")) {
                return null;
            }
            // Saved under a name that includes the repository id, so metadata from different
            // repositories does not overwrite each other.
            File meta = new File(local, dir + "/maven-metadata-" + repoId + ".xml");
            if (!download(URI.create(base + dir + "/maven-metadata.xml"), meta)) {
                return null;
            }
            Element versioning = child(xmlFactory().newDocumentBuilder().parse(meta).getDocumentElement(), "versioning");
            if (versioning == null) {
                return null;
            }
            // stem is the name before the version and rest the name after it. Example: for
            // a-1.0-SNAPSHOT-sources.jar they are a- and -sources.jar.
            String stem = name.substring(0, name.indexOf(v));
            String rest = name.substring(name.indexOf(v) + v.length());
            Element svs = child(versioning, "snapshotVersions");
            if (svs != null) {
                for (Element sv : children(svs, "snapshotVersion")) {
                    String cls = text(sv, "classifier");
                    // Builds a string shaped like rest, such as .jar or -sources.jar, to pick the
                    // snapshotVersion entry whose classifier and extension match.
                    String suffix = (cls == null || cls.isEmpty() ? "" : "-" + cls) + "." + text(sv, "extension");
                    if (suffix.equals(rest)) {
                        return dir + "/" + stem + text(sv, "value") + rest;
                    }
                }
            }
            Element snap = child(versioning, "snapshot");
            if (snap != null && text(snap, "timestamp") != null) {
                // Fallback when no entry matched: keeps the version up to and including the dash
                // before SNAPSHOT, then appends timestamp, a dash and buildNumber, so 1.0-SNAPSHOT
                // becomes 1.0-<timestamp>-<buildNumber>.
                String value = v.substring(0, v.length() - "SNAPSHOT".length()) + text(snap, "timestamp") + "-" + text(snap, "buildNumber");
                return dir + "/" + stem + value + rest;
            }
            return null;
        }

        /**
         * Copies uri to dest through a temporary file. False when the repository has no such file.
         */
        private boolean download(URI uri, File dest) throws Exception {
            dest.getParentFile().mkdirs();
            // The temporary file sits in the destination directory, so the final move stays on one
            // file system and can be atomic.
            Path tmp = Files.createTempFile(dest.getParentFile().toPath(), dest.getName(), ".part");
            try {
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(5)).GET().build();
                    // The body is written to tmp even for error statuses; the finally block
                    // removes it.
                    HttpResponse<Path> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofFile(tmp));
                    // 404 and 410 report the file as absent, which lets fetch try the next
                    // location. Any other status except 200 aborts with an IOException.
                    if (resp.statusCode() == 404 || resp.statusCode() == 410) {
                        return false;
                    }
                    if (resp.statusCode() != 200) {
                        throw new IOException("GET " + uri + " returned HTTP " + resp.statusCode() + ".");
                    }
                } else {
                    // Handles file: and any other scheme that URL supports. A missing file counts
                    // as absent, and other I/O errors propagate.
                    try (InputStream in = uri.toURL().openStream()) {
                        Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                    } catch (FileNotFoundException | NoSuchFileException e) {
                        return false;
                    }
                }
                // Readers never see a partly written dest. REPLACE_EXISTING lets metadata files be
                // refreshed on later calls.
                Files.move(tmp, dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return true;
            } finally {
                // After a successful move tmp no longer exists, so this only cleans up after
                // absent results and failures.
                Files.deleteIfExists(tmp);
            }
        }

        /**
         * The version to use: c.v itself, or for a version range such as [2.9.1,3.0) the highest
         * version inside it that the local repository or a repository lists.
         */
        String version(Coord c) throws Exception {
            // Only values starting with a bracket are ranges; any other value, such as 1.0, is
            // returned unchanged.
            if (!c.v.startsWith("[") && !c.v.startsWith("(")) {
                return c.v;
            }
            Matcher rm = RANGE.matcher(c.v);
            List<String[]> ranges = new ArrayList<String[]>();
            while (rm.find()) {
                // Each entry is {open, lower, upper or null, close}. Example: [2.9.1,3.0) gives
                // {[, 2.9.1, 3.0, )}, and [1.0] gives {[, 1.0, null, ]}.
                ranges.add(new String[] {rm.group(1), rm.group(2).trim(), rm.group(3) == null ? null : rm.group(3).trim(), rm.group(4)});
            }
            String best = null;
            // A version qualifies if it lies in any one of the ranges, and the highest qualifying
            // one wins. Example: from 2.9.0, 2.9.1, 2.10.0 and 3.0 with [2.9.1,3.0), 2.10.0 is
            // chosen, because 10 compares numerically above 9.
            for (String v : versions(c.g, c.a)) {
                for (String[] rg : ranges) {
                    if (inRange(v, rg) && (best == null || compareVersions(v, best) > 0)) {
                        best = v;
                    }
                }
            }
            // Also reached when no repository lists any version at all.
            if (best == null) {
                throw new Exception("no version of " + c.g + ":" + c.a + " matches " + c.v + ".");
            }
            return best;
        }

        private static boolean inRange(String v, String[] rg) {
            if (rg[2] == null) {
                // [1.0] is exactly 1.0
                return compareVersions(v, rg[1]) == 0;
            }
            // An empty bound is open: [1.0,) has no upper limit and (,2.0] has no lower one.
            if (!rg[1].isEmpty()) {
                int lo = compareVersions(v, rg[1]);
                // A round bracket excludes the bound itself. Example: for (1.0,2.0), both 1.0 and
                // 2.0 fail and 1.5 passes.
                if (lo < 0 || (lo == 0 && "(".equals(rg[0]))) {
                    return false;
                }
            }
            if (!rg[2].isEmpty()) {
                int hi = compareVersions(v, rg[2]);
                if (hi > 0 || (hi == 0 && ")".equals(rg[3]))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The versions of g:a: the version directories of the local repository and of file:
         * repositories, and the versions listed in the maven-metadata.xml of other repositories.
         */
        private Set<String> versions(String g, String a) throws Exception {
            String dir = g.replace('.', '/') + "/" + a;
            // A set, so a version found both locally and remotely counts once.
            Set<String> out = new HashSet<String>();
            // A missing local directory makes listFiles return null, and nothing is added.
            listVersionDirs(new File(local, dir), a, out);
            for (String[] repo : repos) {
                String base = repo[1].endsWith("/") ? repo[1] : repo[1] + "/";
                URI uri = URI.create(base + dir + "/");
                // file: repositories are listed directly from their directories, the same way as
                // the local repository, instead of through metadata.
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    listVersionDirs(new File(uri), a, out);
                    continue;
                }
                // Downloaded on every call, overwriting the copy kept per repository id.
                File meta = new File(local, dir + "/maven-metadata-" + repo[0] + ".xml");
                if (download(URI.create(base + dir + "/maven-metadata.xml"), meta)) {
                    Element root = xmlFactory().newDocumentBuilder().parse(meta).getDocumentElement();
                    Element versioning = child(root, "versioning");
                    if (versioning != null && child(versioning, "versions") != null) {
                        for (Element v : children(child(versioning, "versions"), "version")) {
                            out.add(v.getTextContent().trim());
                        }
                    }
                }
            }
            return out;
        }

        private static void listVersionDirs(File dir, String a, Set<String> out) {
            File[] kids = dir.listFiles();
            if (kids == null) {
                return;
            }
            for (File k : kids) {
                String v = k.getName();
                // A child counts as a version only if it holds a-<name>.pom or a-<name>.jar, which
                // skips metadata files and stray directories.
                if (new File(k, a + "-" + v + ".pom").isFile() || new File(k, a + "-" + v + ".jar").isFile()) {
                    out.add(v);
                }
            }
        }

        /**
         * The effective model of g:a:v, or null when no repository has its POM.
         */
        Model model(String g, String a, String v) throws Exception {
            String key = g + ":" + a + ":" + v;
            if (models.containsKey(key)) {
                return models.get(key);
            }
            // Marks the POM as in progress, so a parent cycle ends instead of recursing.
            models.put(key, null);
            Coord c = Coord.parse(key);
            // Not required, so a missing POM stores null in the cache and later lookups skip the
            // download.
            File pom = fetch(c.file("pom", ""), key + " (pom)", false);
            Model m = pom == null ? null : read(pom);
            // Replaces the in-progress marker. Parents and BOMs read through model are cached
            // before this entry.
            models.put(key, m);
            return m;
        }

        /**
         * A parser for the POMs and metadata files that repositories serve, which reads no external
         * entities or DTDs.
         */
        private static DocumentBuilderFactory xmlFactory() throws Exception {
            // A new factory on every call, so read can change namespace awareness without
            // affecting other parsers.
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return f;
        }

        private Model read(File pom) throws Exception {
            DocumentBuilderFactory f = xmlFactory();
            // Without namespace awareness, getTagName gives the names as written, which child and
            // text compare against even when the POM declares the Maven namespace.
            f.setNamespaceAware(false);
            Element root = f.newDocumentBuilder().parse(pom).getDocumentElement();

            Model m = new Model();
            Element parent = child(root, "parent");
            Model pm = null;
            if (parent != null) {
                // The parent is fetched, cached and fully read before this POM. In a parent cycle
                // the lookup hits the null marker, and that POM is treated as having no parent.
                pm = model(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"));
            }
            m.g = text(root, "groupId");
            m.v = text(root, "version");
            if (pm != null) {
                // Parent properties and sections come first, so this POM's own entries, added
                // later, override them.
                m.props.putAll(pm.props);
                m.sections.addAll(pm.sections);
            }
            // Uses the values written in the parent element, even when the parent POM itself could
            // not be found.
            if (m.g == null && parent != null) {
                m.g = text(parent, "groupId");
            }
            if (m.v == null && parent != null) {
                m.v = text(parent, "version");
            }
            m.a = text(root, "artifactId");
            if (text(root, "packaging") != null) {
                m.packaging = text(root, "packaging");
            }
            // The POM's own sections, then those of its active profiles.
            List<Element> sections = new ArrayList<Element>();
            sections.add(root);
            // Profiles come after root, so their properties override the POM's own.
            sections.addAll(activeProfiles(root));
            m.sections.addAll(sections);
            for (Element sec : sections) {
                Element props = child(sec, "properties");
                if (props != null) {
                    for (Element p : children(props, null)) {
                        // Values are stored raw. References between properties are resolved only
                        // when subst runs on a dependency field.
                        m.props.put(p.getTagName(), p.getTextContent().trim());
                    }
                }
            }
            // Set after the declared properties, so a declared property with one of these names is
            // replaced.
            m.props.put("project.groupId", m.g);
            m.props.put("project.artifactId", m.a);
            m.props.put("project.version", m.v);
            m.props.put("pom.groupId", m.g);
            m.props.put("pom.artifactId", m.a);
            m.props.put("pom.version", m.v);
            if (parent != null) {
                m.props.put("project.parent.groupId", text(parent, "groupId"));
                m.props.put("project.parent.version", text(parent, "version"));
            }

            // Walks the inherited sections as well, so the parents' dependencyManagement is
            // evaluated again with this POM's properties. Later sections replace earlier entries
            // with the same key.
            for (Element sec : m.sections) {
                Element dm = child(sec, "dependencyManagement");
                if (dm != null && child(dm, "dependencies") != null) {
                    for (Element e : children(child(dm, "dependencies"), "dependency")) {
                        Dep d = dep(e, m);
                        // dep copies a declared type of pom into ext, so this detects a BOM
                        // import.
                        if ("import".equals(d.scope) && "pom".equals(d.coord.ext)) {
                            // A BOM: its managed dependencies join this POM's, earlier entries winning.
                            Model bom = model(d.coord.g, d.coord.a, d.coord.v);
                            if (bom != null) {
                                for (Map.Entry<String, Dep> me : bom.managed.entrySet()) {
                                    m.managed.putIfAbsent(me.getKey(), me.getValue());
                                }
                            }
                        } else {
                            m.managed.put(d.coord.key(), d);
                        }
                    }
                }
            }
            // The parents' dependencies are collected too. Duplicate keys stay in the list, and
            // resolve's seen set keeps the first one.
            for (Element sec : m.sections) {
                Element deps = child(sec, "dependencies");
                if (deps != null) {
                    for (Element e : children(deps, "dependency")) {
                        m.deps.add(dep(e, m));
                    }
                }
            }
            // Versions and scopes left out come from dependencyManagement.
            for (Dep d : m.deps) {
                // Lookup by Coord.key, so a managed entry matches only the same extension and
                // classifier.
                Dep md = m.managed.get(d.coord.key());
                if (md != null) {
                    if (d.coord.v == null || d.coord.v.isEmpty()) {
                        d.coord.v = md.coord.v;
                    }
                    if (d.scope == null) {
                        d.scope = md.scope;
                    }
                    // Managed exclusions are added even when the dependency declares exclusions of
                    // its own.
                    d.exclusions.addAll(md.exclusions);
                }
            }
            return m;
        }

        private Dep dep(Element e, Model m) {
            // Every field goes through subst with this model's properties, which is why inherited
            // sections are read again for each POM.
            Dep d = new Dep();
            d.coord = new Coord();
            d.coord.g = subst(text(e, "groupId"), m);
            d.coord.a = subst(text(e, "artifactId"), m);
            d.coord.v = subst(text(e, "version"), m);
            String type = subst(text(e, "type"), m);
            String cls = subst(text(e, "classifier"), m);
            d.coord.cls = cls == null ? "" : cls;
            // test-jar becomes a jar file with classifier tests, unless a classifier is already
            // given.
            if ("test-jar".equals(type)) {
                d.coord.ext = "jar";
                if (d.coord.cls.isEmpty()) {
                    d.coord.cls = "tests";
                }
            } else if (type != null && !type.isEmpty() && !"bundle".equals(type) && !"maven-plugin".equals(type)) {
                d.coord.ext = type;
            }
            d.scope = subst(text(e, "scope"), m);
            d.optional = "true".equals(subst(text(e, "optional"), m));
            Element ex = child(e, "exclusions");
            if (ex != null) {
                for (Element x : children(ex, "exclusion")) {
                    // Stored as groupId:artifactId so the excluded method can match it.
                    d.exclusions.add(subst(text(x, "groupId"), m) + ":" + subst(text(x, "artifactId"), m));
                }
            }
            return d;
        }

        /**
         * Replaces ${name} with the model's properties, repeatedly, for nested references.
         */
        private static String subst(String s, Model m) {
            if (s == null) {
                return null;
            }
            // At most ten rounds, so a property that refers to itself stops. Example: with a=${b}
            // and b=2, ${a} becomes ${b} in round one and 2 in round two.
            for (int round = 0; round < 10 && s.contains("${"); round++) {
                Matcher mt = PROP.matcher(s);
                StringBuilder sb = new StringBuilder();
                boolean changed = false;
                while (mt.find()) {
                    String val = m.props.get(mt.group(1));
                    if (val == null) {
                        // Falls back to JVM system properties when the model has no property of
                        // that name.
                        val = System.getProperty(mt.group(1));
                    }
                    // An unknown reference is written back unchanged. If a round resolves nothing,
                    // later rounds could not either, so the loop stops.
                    changed |= val != null;
                    // quoteReplacement keeps $ and backslash in a value literal, instead of
                    // letting appendReplacement read them as group references.
                    mt.appendReplacement(sb, Matcher.quoteReplacement(val == null ? mt.group() : val));
                }
                mt.appendTail(sb);
                s = sb.toString();
                if (!changed) {
                    break;
                }
            }
            return s;
        }
    }

    /**
     * Compares versions as Maven orders them: numbers numerically, a number above a qualifier,
     * and the qualifiers alpha &lt; beta &lt; milestone &lt; rc &lt; snapshot &lt; release &lt; sp &lt; others;
     * so 1.0-rc1 &lt; 1.0 = 1.0.0 &lt; 1.0.1.
     */
    static int compareVersions(String x, String y) {
        // Missing trailing tokens are padded, so 1.0 equals 1.0.0 and 1 equals 1.0. The first
        // token that differs decides.
        List<Object> a = versionTokens(x);
        List<Object> b = versionTokens(y);
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            Object p = i < a.size() ? a.get(i) : null;
            Object q = i < b.size() ? b.get(i) : null;
            int c = compareTokens(p, q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static List<Object> versionTokens(String v) {
        List<Object> out = new ArrayList<Object>();
        // Dots, dashes and other separators are dropped. Example: 1.0-rc1 becomes [1, 0, rc, 1]. A
        // digit run too long for a long makes Long.valueOf throw NumberFormatException.
        Matcher m = Pattern.compile("\\d+|[a-zA-Z]+").matcher(v);
        while (m.find()) {
            String t = m.group();
            out.add(Character.isDigit(t.charAt(0)) ? (Object) Long.valueOf(t) : t.toLowerCase());
        }
        return out;
    }

    private static int compareTokens(Object p, Object q) {
        // A missing token takes the neutral value of the other side's kind: 0 against a number, or
        // the empty string (rank 5) against a qualifier. Example: 1.0 against 1.0-rc1 compares the
        // empty string with rc at the third position; 5 beats 3, so 1.0 is greater.
        if (p == null) {
            p = q instanceof Long ? (Object) 0L : "";
        }
        if (q == null) {
            q = p instanceof Long ? (Object) 0L : "";
        }
        if (p instanceof Long && q instanceof Long) {
            return ((Long) p).compareTo((Long) q);
        }
        // Any number outranks any qualifier. Example: 1.0.1 is greater than 1.0-sp, since 1 beats
        // sp at the third position.
        if (p instanceof Long) {
            return 1;
        }
        if (q instanceof Long) {
            return -1;
        }
        // Equal ranks fall back to string order, which keeps unknown qualifiers distinct from each
        // other.
        int c = Integer.compare(qualifierRank((String) p), qualifierRank((String) q));
        return c != 0 ? c : ((String) p).compareTo((String) q);
    }

    private static int qualifierRank(String q) {
        switch (q) {
            // Short forms rank like the full words. Tokenizing splits 1.0-b2 into b and 2, so it
            // sorts as a beta.
            case "alpha": case "a": return 0;
            case "beta": case "b": return 1;
            case "milestone": case "m": return 2;
            case "rc": case "cr": return 3;
            case "snapshot": return 4;
            case "": case "ga": case "final": case "release": return 5;
            case "sp": return 6;
            default: return 7;
        }
    }

    /**
     * The profiles of a POM whose activation matches this machine: every condition given (jdk,
     * os, property, file) must hold. activeByDefault profiles count only when no other is active.
     */
    private static List<Element> activeProfiles(Element root) {
        List<Element> active = new ArrayList<Element>();
        List<Element> byDefault = new ArrayList<Element>();
        Element profiles = child(root, "profiles");
        if (profiles == null) {
            return active;
        }
        for (Element p : children(profiles, "profile")) {
            Element act = child(p, "activation");
            // A profile without an activation element is skipped here.
            if (act == null) {
                continue;
            }
            // Recorded before the conditions are tested, so a default profile whose conditions
            // also hold is placed in both lists.
            if ("true".equals(text(act, "activeByDefault"))) {
                byDefault.add(p);
            }
            // any records that at least one condition was given. A profile whose activation has
            // only activeByDefault keeps any false and can only count as a default.
            boolean any = false;
            boolean all = true;
            String jdk = text(act, "jdk");
            if (jdk != null) {
                any = true;
                all &= jdkMatches(jdk);
            }
            Element os = child(act, "os");
            if (os != null) {
                any = true;
                // Lowercased, as negatable lowercases the expected value, so os name, arch and
                // version compare without case.
                String name = System.getProperty("os.name").toLowerCase();
                all &= negatable(text(os, "name"), v -> name.equals(v));
                all &= negatable(text(os, "arch"), v -> System.getProperty("os.arch").toLowerCase().equals(v));
                all &= negatable(text(os, "version"), v -> System.getProperty("os.version").toLowerCase().equals(v));
                all &= negatable(text(os, "family"), v -> osFamily(v, name));
            }
            Element prop = child(act, "property");
            if (prop != null) {
                any = true;
                String pn = text(prop, "name");
                String pv = text(prop, "value");
                // A name starting with ! requires the property to be unset, and value is ignored.
                boolean neg = pn != null && pn.startsWith("!");
                String actual = pn == null ? null : System.getProperty(neg ? pn.substring(1) : pn);
                if (neg) {
                    all &= actual == null;
                } else if (pv == null) {
                    all &= actual != null;
                } else {
                    all &= negatable(pv, v -> v.equals(actual));
                }
            }
            Element file = child(act, "file");
            if (file != null) {
                any = true;
                String exists = text(file, "exists");
                String missing = text(file, "missing");
                // Paths are used as written, relative to the working directory, with no property
                // substitution.
                all &= (exists == null || new File(exists).exists()) && (missing == null || !new File(missing).exists());
            }
            if (any && all) {
                active.add(p);
            }
        }
        // Default profiles apply only when no profile was activated by its conditions.
        return active.isEmpty() ? byDefault : active;
    }

    /** The test on value, inverted when value starts with "!"; true when value is absent. */
    private static boolean negatable(String value, java.util.function.Predicate<String> test) {
        if (value == null) {
            return true;
        }
        value = value.toLowerCase();
        return value.startsWith("!") ? !test.test(value.substring(1)) : test.test(value);
    }

    private static boolean osFamily(String family, String osName) {
        // unix means neither windows nor mac, unless the name ends in x. Example: mac os x counts
        // as unix, and linux does too. Other families match by substring.
        boolean windows = osName.contains("windows");
        boolean mac = osName.contains("mac");
        switch (family) {
            case "windows": return windows;
            case "mac": return mac;
            case "unix": return !windows && (!mac || osName.endsWith("x"));
            default: return osName.contains(family);
        }
    }

    /**
     * A jdk activation: a version prefix such as "17" or "1.8" ("!" negates), or a range such as
     * "[11,)" over feature versions.
     */
    private static boolean jdkMatches(String spec) {
        String version = System.getProperty("java.version");
        // Range form: [17] has no comma, so hi equals lo and both bounds apply; [11,) leaves hi
        // empty and checks only the lower bound. Both bounds are compared with
        // Runtime.version().feature().
        if (spec.startsWith("[") || spec.startsWith("(")) {
            int feature = Runtime.version().feature();
            String[] b = spec.substring(1, spec.length() - 1).split(",", -1);
            String lo = b[0].trim();
            String hi = b.length > 1 ? b[1].trim() : lo;
            boolean ok = lo.isEmpty() || (spec.startsWith("[") ? feature >= JavaToolsJdk.featureOf(lo) : feature > JavaToolsJdk.featureOf(lo));
            ok &= hi.isEmpty() || (spec.endsWith("]") ? feature <= JavaToolsJdk.featureOf(hi) : feature < JavaToolsJdk.featureOf(hi));
            return ok;
        }
        // Prefix form compares against the java.version string. Example: 17 matches 17.0.2, and
        // !1.8 matches any version not starting with 1.8.
        return negatable(spec, v -> version.startsWith(v));
    }

    private static Element child(Element parent, String name) {
        // Searches only direct children and returns the first match, so the dependencies inside
        // dependencyManagement are not confused with the top-level dependencies.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        // A null name collects every element child, which is how read gathers the free-form
        // properties section.
        List<Element> out = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static String text(Element parent, String name) {
        Element c = child(parent, name);
        // Trimmed text, or null when the child is absent. An empty element yields an empty string,
        // not null.
        return c == null ? null : c.getTextContent().trim();
    }
}
