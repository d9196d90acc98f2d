package com.jalsalix.agr.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Streams one model file from a download URL to disk, with a live progress callback, so the whole
 * file never has to fit in memory. Pure Java: only the injected {@link OkHttpClient} and the
 * {@link ModelStore} it writes through.
 *
 * <p>The callback is told {@code (bytesSoFar, totalBytes)} after each chunk. {@link #cancel()}
 * stops the transfer between chunks and discards the partial file. A {@code SHA-256} mismatch
 * discards the file rather than leaving a half-trusted model behind.
 */
public final class ModelDownloader {
    /**
     * Chunk size for both the copy loop and progress granularity: 64 KiB, so a 4 GiB model reports
     * about 65,536 times.
     */
    private static final int BUFFER = 64 * 1024;

    /** A little headroom beyond the model's own size, so we never fill the disk exactly. */
    private static final long SPACE_MARGIN = 64L * 1024 * 1024;

    private final OkHttpClient http;
    private final ModelStore store;

    /** Receives progress; called from the worker thread. */
    public interface Progress {
        void bytes(long downloaded, long total);
    }

    /** How the whole thing finished, for the UI to react to without parsing exceptions. */
    public enum Result {
        DONE,
        CANCELLED,
        NETWORK,
        DISK_SPACE,
        CORRUPT,
        FAILED
    }

    /** The outcome and, when it failed, the message worth showing. */
    public static final class Outcome {
        private final Result result;
        private final String message;

        Outcome(Result result, String message) {
            this.result = result;
            this.message = message;
        }

        public Result getResult() {
            return result;
        }

        public String getMessage() {
            return message;
        }

        public boolean isOk() {
            return result == Result.DONE;
        }
    }

    /**
     * Never reset after being set, so once cancelled, every later download on this instance stops
     * before its first chunk; use a fresh downloader per transfer.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public ModelDownloader(OkHttpClient http, ModelStore store) {
        this.http = http;
        this.store = store;
    }

    /** Stops the current transfer; safe to call from any thread. */
    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Downloads {@code entry} from {@code url} into the store. Any previous partial file for this
     * entry is replaced. On success the model is committed (renamed into place); on any failure the
     * partial file is removed so a retry starts clean.
     */
    public Outcome download(ModelEntry entry, String url, Progress progress) {
        // Fail fast on a model that will not fit, before opening a connection the user has to wait on.
        long need = entry.getBytes();
        long free = store.freeSpace(entry);
        // Skipped when the size is unknown (need 0) or free space could not be read (-1). Example:
        // a 4,000 MB model needs at least 4,064 MB free.
        if (need > 0 && free >= 0 && free < need + SPACE_MARGIN) {
            return new Outcome(
                    Result.DISK_SPACE,
                    "This model needs " + megabytes(need) + " and there is " + megabytes(free)
                            + " free.");
        }

        try {
            // Must run before the request, because copy opens the partial with no parent-directory
            // creation.
            Files.createDirectories(store.dir());
            // Reclaim partials left behind by a download that was killed before it could clean up.
            store.sweepStaleParts();
        } catch (IOException e) {
            return new Outcome(Result.FAILED, "Could not create " + store.dir() + ": " + e.getMessage());
        }

        try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return new Outcome(Result.NETWORK, httpMessage(response.code(), response.message()));
            }
            ResponseBody body = response.body();
            if (body == null) {
                return new Outcome(Result.NETWORK, "The server sent no content.");
            }

            // Prefer the server's reported size; fall back to the registry's when it is known.
            long total = body.contentLength();
            // A server that omits Content-Length reports -1; with no registry size either,
            // progress gets a total of -1 or 0 and callers must tolerate it.
            if (total <= 0 && need > 0) {
                total = need;
            }

            // A false return means cancelled; an incomplete stream that ends early still returns
            // true and is caught only by the checksum below, if one is pinned.
            if (!copy(entry, body, total, progress)) {
                store.discardPart(entry);
                return new Outcome(Result.CANCELLED, "");
            }
        } catch (IOException e) {
            // Network and read errors both land here, so a disk-write IOException during copy is
            // also reported as NETWORK.
            store.discardPart(entry);
            return new Outcome(Result.NETWORK, "Could not reach the download: " + e.getMessage());
        } catch (Exception e) {
            // A failure outside the transfer itself: an invalid URL or repo, a bad entry, etc.
            store.discardPart(entry);
            return new Outcome(Result.FAILED, String.valueOf(e.getMessage()));
        }

        // Trust nothing until the checksum says so. A model that does not verify is not usable.
        String want = entry.getSha256();
        // Without a pinned checksum, any completed transfer is committed unverified, including a
        // truncated one.
        if (want != null && !want.isBlank()) {
            String got = ModelStore.sha256(store.partFor(entry));
            // Hex case and surrounding whitespace in the registry value are ignored; the computed
            // digest is lowercase.
            if (got == null || !got.equalsIgnoreCase(want.strip())) {
                store.discardPart(entry);
                return new Outcome(
                        Result.CORRUPT,
                        "The downloaded file did not match its checksum, so it was discarded."
                                + " Try again.");
            }
        }

        try {
            store.commit(entry);
        } catch (IOException e) {
            store.discardPart(entry);
            return new Outcome(Result.FAILED, "Could not save the model: " + e.getMessage());
        }
        return new Outcome(Result.DONE, "");
    }

    /**
     * Copies the body to the partial file, reporting progress, stopping between chunks on cancel.
     * Returns {@code false} if the transfer was cancelled rather than finished.
     */
    private boolean copy(ModelEntry entry, ResponseBody body, long total, Progress progress)
            throws IOException {
        // read counts bytes actually written, so it can exceed total when the reported size is
        // wrong.
        byte[] buf = new byte[BUFFER];
        long read = 0;
        try (InputStream in = body.byteStream();
                OutputStream out = Files.newOutputStream(store.partFor(entry))) {
            // Checked only between reads, so a blocked read delays cancellation until the next
            // chunk or a socket timeout.
            while (!cancelled.get()) {
                int n = in.read(buf);
                if (n < 0) {
                    return true;
                }
                out.write(buf, 0, n);
                read += n;
                // Runs on the calling thread for every chunk; a slow callback slows the transfer.
                progress.bytes(read, total);
            }
            return false;
        }
    }

    /** A human-facing reason for a non-OK HTTP response. */
    static String httpMessage(int code, String reason) {
        // 404 most often means the registry's repo or file name is stale.
        if (code == 404) {
            return "The download failed: that file is not in the repository (HTTP 404). "
                    + "The model list may be out of date.";
        }
        if (code == 401 || code == 403) {
            return "The download failed: the repository is private, gated, or does not exist (HTTP "
                    + code
                    + ").";
        }
        StringBuilder m = new StringBuilder("The download failed: HTTP ").append(code);
        if (reason != null && !reason.isBlank()) {
            m.append(' ').append(reason.strip());
        }
        return m.append('.').toString();
    }

    /** A size in whole megabytes, or in gigabytes with one decimal place from 1 GB up. */
    public static String megabytes(long bytes) {
        // -1 from freeSpace prints as "an unknown amount" rather than a negative size.
        if (bytes < 0) {
            return "an unknown amount";
        }
        // Binary units: 1,610,612,736 bytes gives 1536 MB, shown as "1.5 GB"; 500 MiB shows as
        // "500 MB".
        double mb = bytes / (1024.0 * 1024.0);
        if (mb >= 1024.0) {
            return String.format("%.1f GB", mb / 1024.0);
        }
        return String.format("%.0f MB", mb);
    }
}
