/*
 * Tests ModelDownloader and ModelStore against a local HTTP server that serves a fixed 200
 * 000-byte body at /m.gguf. Each test builds ModelEntry values sized to the body, with a checksum
 * that differs from test to test. It then checks the Outcome: DONE for a matching SHA-256, CORRUPT
 * for a wrong one, NETWORK for an HTTP error and FAILED for a string that is not a URL. Part files
 * must be gone after success and after a checksum failure. sweepStaleParts removes a part with the
 * number 999999999 in its name and keeps the store's own part and one without a number.
 */
package com.jalsalix.agr.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import okhttp3.OkHttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelDownloaderTest {
    /**
     * Static, and refilled before each test with a repeating pattern rather than zeros. For
     * example, byte 1 is 31 and byte 9 is (byte) 279, which is 23.
     */
    private static final byte[] BODY = new byte[200_000];
    private HttpServer server;
    private String base;
    @TempDir Path dir;

    @BeforeEach
    void serve() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /m.gguf has a handler, so any other path gets a 404 from the server.
        server.createContext("/m.gguf", ex -> {
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private ModelEntry entry(String sha) {
        // Only the checksum varies between entries; the size always matches the body.
        return new ModelEntry("m", "M", "", "r/m", "m.gguf", BODY.length, sha, false);
    }

    @Test
    void downloadVerifiesChecksumAndCommits() throws Exception {
        Path src = Files.write(dir.resolve("src.bin"), BODY);
        ModelStore store = new ModelStore(dir.resolve("models"));
        // The expected checksum comes from the same bytes written to disk and is upper-cased, so
        // the check must accept either letter case.
        ModelEntry e = entry(ModelStore.sha256(src).toUpperCase());
        AtomicLong seen = new AtomicLong();
        ModelDownloader.Outcome out = new ModelDownloader(new OkHttpClient(), store)
                .download(e, base + "/m.gguf", (done, total) -> seen.set(done));
        assertEquals(ModelDownloader.Result.DONE, out.getResult());
        // The last progress report covers all 200 000 bytes.
        assertEquals(BODY.length, seen.get());
        assertTrue(store.isIntact(e));
        assertFalse(Files.exists(store.partFor(e)));
    }

    @Test
    void checksumMismatchAndHttpErrorsLeaveNothingBehind() {
        ModelStore store = new ModelStore(dir);
        ModelEntry bad = entry("00");
        ModelDownloader.Outcome out = new ModelDownloader(new OkHttpClient(), store)
                .download(bad, base + "/m.gguf", (d, t) -> { });
        assertEquals(ModelDownloader.Result.CORRUPT, out.getResult());
        assertFalse(store.isDownloaded(bad));
        // A checksum failure keeps neither the finished file nor the part.
        assertFalse(Files.exists(store.partFor(bad)));

        out = new ModelDownloader(new OkHttpClient(), store).download(entry(""), base + "/gone", (d, t) -> { });
        assertEquals(ModelDownloader.Result.NETWORK, out.getResult());
        assertTrue(out.getMessage().contains("HTTP 404"));

        // A string that is not a URL gives FAILED, a different result from the NETWORK of an HTTP
        // error.
        out = new ModelDownloader(new OkHttpClient(), store).download(entry(""), "not a url", (d, t) -> { });
        assertEquals(ModelDownloader.Result.FAILED, out.getResult());
    }

    @Test
    void sweepRemovesOnlyPartsOfDeadProcesses() throws Exception {
        ModelStore store = new ModelStore(dir);
        Path mine = Files.writeString(store.partFor(entry("")), "x");
        Path dead = Files.writeString(dir.resolve("m.gguf.999999999.part"), "x");
        Path odd = Files.writeString(dir.resolve("x.gguf.part"), "x");
        // Exactly one removal: the numbered part. The store's own part and the part without a
        // number stay.
        assertEquals(1, store.sweepStaleParts());
        assertTrue(Files.exists(mine) && Files.exists(odd));
        assertFalse(Files.exists(dead));
    }
}
