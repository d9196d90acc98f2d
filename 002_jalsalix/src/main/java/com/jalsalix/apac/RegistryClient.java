package com.jalsalix.apac;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP client for the package registry. Wire format (JSON over HTTP, paths under the configured
 * base URL):
 *
 * <ul>
 *   <li>{@code GET /search?q=<query>} → {@code {"results": [{"name", "version", "description"}]}}</li>
 *   <li>{@code GET /packages/<name>} → {@code {"name", "versions": ["1.0.0", ...]}}</li>
 *   <li>{@code GET /packages/<name>/<version>} → the version's manifest (its package.yaml as JSON)</li>
 *   <li>{@code GET /packages/<name>/<version>/zip} → the package zip</li>
 *   <li>{@code POST /packages} with the zip as body and header {@code X-Publish-Key} → the published
 *       manifest</li>
 * </ul>
 *
 * A refusal answers a non-2xx status with {@code {"code": "...", "message": "..."}}, raised here as
 * {@link RegistryException}.
 */
public final class RegistryClient {

    static final String KEY_HEADER = "X-Publish-Key";

    /**
     * Without LONG_OR_DOUBLE, Gson reads every JSON number in a manifest as a Double; with it,
     * integers come back as Long.
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    /** A JSON object (a manifest, a refusal) as a map. */
    private static final java.lang.reflect.Type MAP = new TypeToken<Map<String, Object>>() {}.getType();

    private final String base;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();

    public RegistryClient(String registry) {
        this.base = registry.endsWith("/") ? registry.substring(0, registry.length() - 1) : registry;
    }

    /** One search hit: the latest published version of a matching package. */
    record Hit(String name, String version, String description) {}

    private record SearchAnswer(List<Hit> results) {}

    private record VersionsAnswer(String name, List<String> versions) {}

    List<Hit> search(String query) throws IOException {
        SearchAnswer a = json(get("/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)), SearchAnswer.class);
        // A missing "results" field reads as no hits.
        return a.results() == null ? List.of() : a.results();
    }

    /** Published versions of a name, as the registry lists them. */
    List<String> versions(String name) throws IOException {
        VersionsAnswer a = json(get("/packages/" + segment(name)), VersionsAnswer.class);
        // A missing list reads as empty, which Registry.matching reports as NO_MATCH.
        return a.versions() == null ? List.of() : new ArrayList<>(a.versions());
    }

    /** One version's manifest. */
    Map<String, Object> manifest(String name, String version) throws IOException {
        return json(get("/packages/" + segment(name) + "/" + segment(version)), MAP);
    }

    /** The published zip of one version. */
    byte[] download(String name, String version) throws IOException {
        return get("/packages/" + segment(name) + "/" + segment(version) + "/zip");
    }

    /** Uploads a package zip; answers the manifest the registry published. */
    Map<String, Object> publish(byte[] zip, String publishKey) throws IOException {
        HttpRequest req = HttpRequest.newBuilder(uri("/packages"))
                .header(KEY_HEADER, publishKey)
                .header("Content-Type", "application/zip")
                .POST(HttpRequest.BodyPublishers.ofByteArray(zip))
                .build();
        return json(send(req), MAP);
    }

    private byte[] get(String path) throws IOException {
        return send(HttpRequest.newBuilder(uri(path)).GET().build());
    }

    private byte[] send(HttpRequest req) throws IOException {
        HttpResponse<byte[]> res;
        try {
            // The whole body is read into memory, zips included.
            res = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException ex) {
            // The interrupt flag is restored so callers can still see it. This is a plain
            // IOException, not a RegistryException.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while talking to the registry", ex);
        } catch (IOException ex) {
            // Any transport failure, a connect timeout included, becomes UNREACHABLE. Only its
            // text is kept, not the exception as cause.
            throw new RegistryException("UNREACHABLE", "cannot reach the registry at " + base + ": " + ex);
        }
        // Any 2xx status counts as success.
        if (res.statusCode() / 100 == 2) {
            return res.body();
        }
        // A refusal carries {"code", "message"}; anything else is reported by its HTTP status.
        String text = new String(res.body(), StandardCharsets.UTF_8);
        // The RegistryException thrown inside is an IOException, not a JsonParseException, so the
        // catch below lets it through.
        try {
            Map<String, Object> err = GSON.fromJson(text, MAP);
            // An error body with no "code" falls through to the status error. A missing "message"
            // turns into the text "null".
            if (err != null && err.get("code") != null) {
                throw new RegistryException(String.valueOf(err.get("code")), String.valueOf(err.get("message")));
            }
        } catch (JsonParseException notJson) {
            // fall through to the status
        }
        // For example "HTTP_404" when the refusal has no JSON code.
        throw new RegistryException("HTTP_" + res.statusCode(), req.method() + " " + req.uri() + " answered " + res.statusCode());
    }

    private <T> T json(byte[] body, java.lang.reflect.Type type) throws IOException {
        try {
            T value = GSON.fromJson(new String(body, StandardCharsets.UTF_8), type);
            // Gson returns null for an empty body, and that is treated as unreadable too.
            if (value == null) throw new JsonParseException("empty answer");
            return value;
        } catch (JsonParseException ex) {
            // Gson reports a body of the wrong shape as JsonSyntaxException, a subclass, so that
            // ends here as well.
            throw new RegistryException("BAD_ANSWER", "the registry at " + base + " sent an unreadable answer: " + ex.getMessage());
        }
    }

    private URI uri(String path) {
        try {
            return URI.create(base + path);
        } catch (IllegalArgumentException ex) {
            // Path parts go through segment, so a failure here points at the configured base URL.
            throw new IllegalArgumentException("malformed registry URL: " + base, ex);
        }
    }

    private static String segment(String s) {
        // URLEncoder does form encoding and writes a space as "+", which a path segment would read
        // literally. So "my pkg" becomes "my%20pkg". A real "+" is already "%2B" before the
        // replace and is left alone.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** A registry refusal or failure; {@link #code()} names it, the message explains it. */
    public static final class RegistryException extends IOException {
        private final String code;

        public RegistryException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String code() {
            return code;
        }
    }
}
