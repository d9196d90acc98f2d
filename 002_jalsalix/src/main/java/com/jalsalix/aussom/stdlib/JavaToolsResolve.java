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
    private static final Pattern PROP = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    /**
     * One resolved artifact: its coordinate and its file in the local repository.
     */
    public static class Resolved {
        public String coordinate;
        public String path;
    }

    /**
     * An artifact coordinate groupId:artifactId[:extension[:classifier]]:version.
     */
    private static final class Coord {
        String g, a, v, ext = "jar", cls = "";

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
            for (String part : p) {
                if (part.isEmpty()) {
                    throw new Exception("'" + s + "' has an empty part.");
                }
            }
            return c;
        }

        String key() {
            return g + ":" + a + ":" + ext + ":" + cls;
        }

        String file(String extension, String classifier) {
            String name = a + "-" + v + (classifier.isEmpty() ? "" : "-" + classifier) + "." + extension;
            return g.replace('.', '/') + "/" + a + "/" + v + "/" + name;
        }

        @Override
        public String toString() {
            String s = g + ":" + a;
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
        String scope;
        boolean optional;
        Set<String> exclusions = new HashSet<String>();
    }

    /**
     * A POM with its parents applied: properties, managed dependencies and dependencies, all with
     * properties substituted.
     */
    private static final class Model {
        String g, a, v, packaging = "jar";
        Map<String, String> props = new HashMap<String, String>();
        Map<String, Dep> managed = new LinkedHashMap<String, Dep>();
        List<Dep> deps = new ArrayList<Dep>();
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
        Resolver r = new Resolver(new File(localRepo), repos);
        List<Resolved> out = new ArrayList<Resolved>();
        // Keys without the version: an artifact already taken keeps its version.
        Set<String> seen = new HashSet<String>();
        // Breadth first, so the nearest declaration of an artifact wins.
        Deque<Object[]> queue = new ArrayDeque<Object[]>();
        for (String s : coords) {
            queue.add(new Object[] {Coord.parse(s), new HashSet<String>()});
        }
        while (!queue.isEmpty()) {
            Object[] item = queue.poll();
            Coord c = (Coord) item[0];
            @SuppressWarnings("unchecked")
            Set<String> excl = (Set<String>) item[1];
            if (!seen.add(c.key())) {
                continue;
            }
            Resolved res = new Resolved();
            res.coordinate = c.toString();
            res.path = r.fetch(c.file(c.ext, c.cls), c.toString(), true).getAbsolutePath();
            out.add(res);
            if (!transitive) {
                continue;
            }
            Model m = r.model(c.g, c.a, c.v);
            if (m == null) {
                // As in Maven, an artifact without a POM has no dependency information.
                continue;
            }
            for (Dep d : m.deps) {
                String ds = d.scope == null ? "compile" : d.scope;
                boolean follow = "compile".equals(ds) || ("runtime".equals(scope) && "runtime".equals(ds));
                if (!follow || d.optional || excluded(excl, d.coord)) {
                    continue;
                }
                if (d.coord.v == null || d.coord.v.isEmpty()) {
                    throw new Exception("dependency " + d.coord.g + ":" + d.coord.a + " of " + c + " has no version.");
                }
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
        Coord c = Coord.parse(g + ":" + a + ":" + v);
        File repo = new File(localRepo);
        copyInto(jar, new File(repo, c.file("jar", "")), "jar");
        File pomDest = new File(repo, c.file("pom", ""));
        if (pom != null) {
            copyInto(pom, pomDest, "pom");
        } else {
            pomDest.getParentFile().mkdirs();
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
            copyInto(sources, new File(repo, c.file("jar", "sources")), "sources");
        }
        if (javadoc != null) {
            copyInto(javadoc, new File(repo, c.file("jar", "javadoc")), "javadoc");
        }
    }

    private static void copyInto(String src, File dest, String what) throws IOException {
        File f = new File(src);
        if (!f.isFile()) {
            throw new IOException(what + " '" + src + "' does not exist.");
        }
        dest.getParentFile().mkdirs();
        Files.copy(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static boolean excluded(Set<String> excl, Coord c) {
        return excl.contains(c.g + ":" + c.a) || excl.contains(c.g + ":*") || excl.contains("*:" + c.a)
                || excl.contains("*:*");
    }

    /**
     * Fetches files into the local repository and reads POMs, caching the models of one run.
     */
    private static final class Resolver {
        private final File local;
        private final List<String[]> repos;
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
            File dest = new File(local, path);
            if (dest.isFile()) {
                return dest;
            }
            StringBuilder tried = new StringBuilder();
            for (String[] repo : repos) {
                String base = repo[1].endsWith("/") ? repo[1] : repo[1] + "/";
                if (tried.length() > 0) {
                    tried.append(", ");
                }
                tried.append(repo[0]).append(" (").append(base).append(")");
                if (download(URI.create(base + path), dest)) {
                    return dest;
                }
            }
            if (!required) {
                return null;
            }
            throw new Exception("could not find artifact " + what + " in "
                    + (tried.length() == 0 ? "any repository (none configured)" : tried));
        }

        /**
         * Copies uri to dest through a temporary file. False when the repository has no such file.
         */
        private boolean download(URI uri, File dest) throws Exception {
            dest.getParentFile().mkdirs();
            Path tmp = Files.createTempFile(dest.getParentFile().toPath(), dest.getName(), ".part");
            try {
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(5)).GET().build();
                    HttpResponse<Path> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofFile(tmp));
                    if (resp.statusCode() == 404 || resp.statusCode() == 410) {
                        return false;
                    }
                    if (resp.statusCode() != 200) {
                        throw new IOException("GET " + uri + " returned HTTP " + resp.statusCode() + ".");
                    }
                } else {
                    try (InputStream in = uri.toURL().openStream()) {
                        Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                    } catch (FileNotFoundException | NoSuchFileException e) {
                        return false;
                    }
                }
                Files.move(tmp, dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return true;
            } finally {
                Files.deleteIfExists(tmp);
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
            File pom = fetch(c.file("pom", ""), key + " (pom)", false);
            Model m = pom == null ? null : read(pom);
            models.put(key, m);
            return m;
        }

        private Model read(File pom) throws Exception {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            Element root = f.newDocumentBuilder().parse(pom).getDocumentElement();

            Model m = new Model();
            Element parent = child(root, "parent");
            Model pm = null;
            if (parent != null) {
                pm = model(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"));
            }
            m.g = text(root, "groupId");
            m.v = text(root, "version");
            if (pm != null) {
                m.props.putAll(pm.props);
                m.managed.putAll(pm.managed);
                m.deps.addAll(pm.deps);
            }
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
            Element props = child(root, "properties");
            if (props != null) {
                for (Element p : children(props, null)) {
                    m.props.put(p.getTagName(), p.getTextContent().trim());
                }
            }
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

            Element dm = child(root, "dependencyManagement");
            if (dm != null && child(dm, "dependencies") != null) {
                for (Element e : children(child(dm, "dependencies"), "dependency")) {
                    Dep d = dep(e, m);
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
            Element deps = child(root, "dependencies");
            if (deps != null) {
                for (Element e : children(deps, "dependency")) {
                    m.deps.add(dep(e, m));
                }
            }
            // Versions and scopes left out come from dependencyManagement.
            for (Dep d : m.deps) {
                Dep md = m.managed.get(d.coord.key());
                if (md != null) {
                    if (d.coord.v == null || d.coord.v.isEmpty()) {
                        d.coord.v = md.coord.v;
                    }
                    if (d.scope == null) {
                        d.scope = md.scope;
                    }
                    d.exclusions.addAll(md.exclusions);
                }
            }
            return m;
        }

        private Dep dep(Element e, Model m) {
            Dep d = new Dep();
            d.coord = new Coord();
            d.coord.g = subst(text(e, "groupId"), m);
            d.coord.a = subst(text(e, "artifactId"), m);
            d.coord.v = subst(text(e, "version"), m);
            String type = subst(text(e, "type"), m);
            String cls = subst(text(e, "classifier"), m);
            d.coord.cls = cls == null ? "" : cls;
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
            for (int round = 0; round < 10 && s.contains("${"); round++) {
                Matcher mt = PROP.matcher(s);
                StringBuilder sb = new StringBuilder();
                boolean changed = false;
                while (mt.find()) {
                    String val = m.props.get(mt.group(1));
                    if (val == null) {
                        val = System.getProperty(mt.group(1));
                    }
                    changed |= val != null;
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

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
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
        return c == null ? null : c.getTextContent().trim();
    }
}
