/*
 * STAND-IN for the apac package registry server, which can't be had here. It serves the requests
 * that com.jalsalix.apac.RegistryClient makes, from a folder of published package zips on disk:
 * every answer is read from the zips published into that folder (no canned answers).
 *
 * Start: java -cp <stubs classes>:<gson>:<snakeyaml> com.jalsalix.registry.RegistryServer <port> <folder> <publish-key>
 * It listens on 127.0.0.1 only.
 *
 * Wire format (JSON over HTTP; failures answer {"code": "...", "message": "..."}):
 *   GET  /search?q=<query>              -> {"results": [{"name", "version", "description"}]} (latest version of each
 *                                          name whose name or description contains the query, case-insensitive)
 *   GET  /packages/<name>               -> {"name", "versions": ["1.0.0", ...]} (ascending)
 *   GET  /packages/<name>/<version>     -> the version's manifest (its package.yaml as JSON)
 *   GET  /packages/<name>/<version>/zip -> the published zip (application/zip)
 *   POST /packages                      -> body: a package zip, header X-Publish-Key; answers 201 with the manifest
 * Codes: NOT_FOUND (404), INVALID_KEY (401), VERSION_EXISTS (409), INVALID_PACKAGE (400).
 */
package com.jalsalix.registry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.yaml.snakeyaml.Yaml;

public final class RegistryServer {

    static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]*");
    static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-([0-9A-Za-z.-]+))?");
    static final String MANIFEST = "package.yaml";

    private final Path folder;
    private final String publishKey;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private RegistryServer(Path folder, String publishKey) {
        this.folder = folder;
        this.publishKey = publishKey;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: RegistryServer <port> <folder> <publish-key>");
            System.exit(1);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        System.out.println("registry stand-in listening on http://127.0.0.1:" + server.getAddress().getPort()
                + " serving " + Path.of(args[1]).toAbsolutePath());
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port) over the given folder of zips. */
    public static HttpServer start(int port, Path folder, String publishKey) throws IOException {
        Files.createDirectories(folder);
        RegistryServer registry = new RegistryServer(folder, publishKey);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", registry::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.equals("/search")) {
                search(ex, queryParam(ex, "q"));
            } else if (method.equals("POST") && path.equals("/packages")) {
                publish(ex);
            } else if (method.equals("GET") && parts[0].equals("packages") && parts.length >= 2 && parts.length <= 4
                    && (parts.length < 4 || parts[3].equals("zip"))) {
                String name = parts[1];
                if (parts.length == 2) {
                    versions(ex, name);
                } else {
                    Published p = find(name, parts[2]);
                    if (parts.length == 3) {
                        sendJson(ex, 200, p.manifest);
                    } else {
                        ex.getResponseHeaders().set("Content-Type", "application/zip");
                        sendBytes(ex, 200, Files.readAllBytes(p.zip));
                    }
                }
            } else {
                throw new Rejection(404, "NOT_FOUND", "no such endpoint: " + method + " " + path);
            }
        } catch (Rejection r) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("code", r.code);
            body.put("message", r.getMessage());
            sendJson(ex, r.status, body);
        } finally {
            ex.close();
        }
    }

    private void search(HttpExchange ex, String query) throws IOException {
        String q = query == null ? "" : query.toLowerCase();
        Map<String, Published> latest = new TreeMap<>();
        for (Published p : all()) {
            String description = String.valueOf(p.manifest.getOrDefault("description", ""));
            if (p.name.toLowerCase().contains(q) || description.toLowerCase().contains(q)) {
                latest.merge(p.name, p, (a, b) -> compareVersions(a.version, b.version) >= 0 ? a : b);
            }
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Published p : latest.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", p.name);
            row.put("version", p.version);
            row.put("description", p.manifest.getOrDefault("description", ""));
            results.add(row);
        }
        sendJson(ex, 200, Map.of("results", results));
    }

    private void versions(HttpExchange ex, String name) throws IOException {
        List<String> versions = all().stream().filter(p -> p.name.equals(name)).map(p -> p.version)
                .sorted(RegistryServer::compareVersions).toList();
        if (versions.isEmpty()) {
            throw new Rejection(404, "NOT_FOUND", "no package named '" + name + "'");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", name);
        body.put("versions", versions);
        sendJson(ex, 200, body);
    }

    private synchronized void publish(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("X-Publish-Key");
        if (key == null || !key.equals(publishKey)) {
            throw new Rejection(401, "INVALID_KEY", "the publish key was not accepted");
        }
        Path tmp = Files.createTempFile(folder, "upload", ".part");
        try {
            Files.write(tmp, ex.getRequestBody().readAllBytes());
            Map<String, Object> manifest = readManifest(tmp);
            String name = (String) manifest.get("name");
            String version = (String) manifest.get("version");
            for (Published p : all()) {
                if (p.name.equals(name) && p.version.equals(version)) {
                    throw new Rejection(409, "VERSION_EXISTS", name + " " + version + " is already published");
                }
            }
            Files.move(tmp, folder.resolve(name + "-" + version + ".zip"));
            sendJson(ex, 201, manifest);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** Reads and checks package.yaml at the root of a package zip; a bad package is an invalid_package rejection. */
    static Map<String, Object> readManifest(Path zip) throws IOException {
        Object parsed = null;
        boolean found = false;
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            ZipEntry e = zf.getEntry(MANIFEST);
            if (e != null && !e.isDirectory()) {
                found = true;
                try (InputStream in = zf.getInputStream(e)) {
                    parsed = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | RuntimeException bad) {
            throw new Rejection(400, "INVALID_PACKAGE", "unreadable package: " + bad.getMessage());
        }
        if (!found) {
            throw new Rejection(400, "INVALID_PACKAGE", "the zip has no " + MANIFEST + " at its root");
        }
        if (!(parsed instanceof Map<?, ?> map)) {
            throw new Rejection(400, "INVALID_PACKAGE", MANIFEST + " is not a mapping");
        }
        Map<String, Object> manifest = new LinkedHashMap<>();
        map.forEach((k, v) -> manifest.put(String.valueOf(k), v));
        if (!(manifest.get("name") instanceof String n) || !NAME.matcher(n).matches()) {
            throw new Rejection(400, "INVALID_PACKAGE", "missing or malformed 'name' in " + MANIFEST);
        }
        if (!(manifest.get("version") instanceof String v) || !VERSION.matcher(v).matches()) {
            throw new Rejection(400, "INVALID_PACKAGE", "'version' must be MAJOR.MINOR.PATCH[-pre] in " + MANIFEST);
        }
        Object deps = manifest.get("dependencies");
        if (deps != null && !(deps instanceof Map<?, ?> d
                && d.entrySet().stream().allMatch(en -> en.getKey() instanceof String && en.getValue() instanceof String))) {
            throw new Rejection(400, "INVALID_PACKAGE", "'dependencies' must map names to version ranges");
        }
        return manifest;
    }

    private List<Published> all() throws IOException {
        List<Published> list = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path zip : files.filter(f -> f.toString().endsWith(".zip")).sorted().toList()) {
                Map<String, Object> manifest = readManifest(zip);
                list.add(new Published((String) manifest.get("name"), (String) manifest.get("version"), manifest, zip));
            }
        }
        return list;
    }

    private Published find(String name, String version) throws IOException {
        for (Published p : all()) {
            if (p.name.equals(name) && p.version.equals(version)) return p;
        }
        throw new Rejection(404, "NOT_FOUND", "no published version " + version + " of '" + name + "'");
    }

    /** Orders MAJOR.MINOR.PATCH[-pre] versions; a pre-release sorts before its plain version. */
    static int compareVersions(String a, String b) {
        Matcher x = VERSION.matcher(a), y = VERSION.matcher(b);
        x.matches();
        y.matches();
        for (int i = 1; i <= 3; i++) {
            int c = new BigInteger(x.group(i)).compareTo(new BigInteger(y.group(i)));
            if (c != 0) return c;
        }
        if (x.group(4) == null || y.group(4) == null) {
            return x.group(4) == null ? (y.group(4) == null ? 0 : 1) : -1;
        }
        return x.group(4).compareTo(y.group(4));
    }

    private static String queryParam(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        sendBytes(ex, status, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private record Published(String name, String version, Map<String, Object> manifest, Path zip) {}

    /** A refusal answered as {"code", "message"} with an HTTP status. */
    private static final class Rejection extends RuntimeException {
        final int status;
        final String code;

        Rejection(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
