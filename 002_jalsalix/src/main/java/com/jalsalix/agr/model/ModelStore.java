package com.jalsalix.agr.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * On-disk storage for downloaded models. Pure Java, usable from any context.
 *
 * <p>Downloads go to a {@code .part} file and are renamed into place only once complete (and, when
 * a checksum is pinned, verified), so a killed download or a crash never leaves a plausible-looking
 * but wrong file under the final name.
 */
public final class ModelStore {
    private static final Logger LOG = Logger.getLogger(ModelStore.class.getName());

    /** Suffix for an in-progress download, renamed to the real name only once verified. */
    public static final String PART = ".part";

    /** The running process's PID, which keys this instance's partial file. */
    private static final String PID = "." + ProcessHandle.current().pid();

    private final Path dir;

    public ModelStore(Path dir) {
        this.dir = dir;
    }

    public Path dir() {
        return dir;
    }

    /** Where the final file for this entry lives. */
    public Path fileFor(ModelEntry entry) {
        return dir.resolve(entry.getFile());
    }

    /** Where an in-progress download for this entry is written. */
    public Path partFor(ModelEntry entry) {
        // The PID segment lets two app instances download the same entry at once without writing
        // into one file.
        return dir.resolve(entry.getFile() + PID + PART);
    }

    /**
     * Deletes partials left behind by downloads whose process is gone. Each instance writes only its
     * own partial ({@linkplain #partFor named by its PID}), so a partial is ours to delete once that
     * PID is not running. Best-effort, and safe to call at any point while no download is in flight.
     *
     * @return the number of files removed
     */
    public int sweepStaleParts() {
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        int removed = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*" + PART)) {
            for (Path f : files) {
                Long pid = pidOf(f.getFileName().toString());
                // A live PID keeps the file even if that PID now belongs to an unrelated process,
                // so a reused PID can leave a stale partial until it exits.
                if (pid == null || ProcessHandle.of(pid).isPresent()) {
                    continue; // unparsable, or the owning instance is still alive: not ours to judge.
                }
                try {
                    // Only files whose process is gone are removed here; the partial that
                    // download() is about to write carries the current PID and is skipped.
                    Files.deleteIfExists(f);
                    removed++;
                } catch (IOException e) {
                    LOG.log(Level.FINE, "Could not remove " + f, e);
                }
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "Could not sweep partial downloads", e);
        }
        return removed;
    }

    /** The PID encoded in a partial file's name, or {@code null} if it is not one of ours to sweep. */
    static Long pidOf(String name) {
        if (!name.endsWith(PART)) {
            return null;
        }
        String head = name.substring(0, name.length() - PART.length());
        // The last dot before .part marks the PID, so dots inside the model's own file name are
        // fine.
        int dot = head.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        try {
            // A non-numeric segment, such as a file simply named x.gguf.part, is left alone.
            return Long.parseLong(head.substring(dot + 1));
        } catch (NumberFormatException notAPid) {
            return null;
        }
    }

    /** True if a final file exists at the expected path. Does not verify it. */
    public boolean isDownloaded(ModelEntry entry) {
        return Files.isRegularFile(fileFor(entry));
    }

    /**
     * True if the final file exists, matches the expected size, and — when a SHA-256 is pinned —
     * matches it too. The size check catches a half-written file that survived a crash.
     */
    public boolean isIntact(ModelEntry entry) {
        Path f = fileFor(entry);
        if (!Files.isRegularFile(f)) {
            return false;
        }
        try {
            // An unreadable size counts as not intact rather than propagating the error.
            if (entry.getBytes() > 0 && Files.size(f) != entry.getBytes()) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        String want = entry.getSha256();
        if (want == null || want.isBlank()) {
            return true;
        }
        // Reads the whole file, so this is as slow as the model is large; avoid calling it on the
        // UI thread.
        String got = sha256(f);
        return got != null && got.equalsIgnoreCase(want.strip());
    }

    /** The SHA-256 of a file as lowercase hex, or {@code null} if it cannot be read. */
    public static String sha256(Path file) {
        try (InputStream in = Files.newInputStream(file);
                DigestInputStream din = new DigestInputStream(in, MessageDigest.getInstance("SHA-256"))) {
            byte[] buf = new byte[64 * 1024];
            // DigestInputStream updates the digest as a side effect of each read; the bytes
            // themselves are thrown away.
            while (din.read(buf) >= 0) {
                // only digesting
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : din.getMessageDigest().digest()) {
                // Two digits per byte keeps leading zeros, giving a fixed 64-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LOG.log(Level.FINE, "Could not digest " + file, e);
            return null;
        }
    }

    /**
     * Renames the partial to the final name, replacing any existing file. Call only after the
     * checksum passes.
     */
    public void commit(ModelEntry entry) throws IOException {
        // Not requested as ATOMIC_MOVE; the partial and final file share a directory, which keeps
        // the rename on one volume.
        Files.move(partFor(entry), fileFor(entry), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Discards the partial download. Safe to call when there is none. */
    public void discardPart(ModelEntry entry) {
        try {
            Files.deleteIfExists(partFor(entry));
        } catch (IOException e) {
            LOG.log(Level.FINE, "Could not remove the partial download", e);
        }
    }

    /** Removes the downloaded model. Returns true unless the deletion failed. */
    public boolean delete(ModelEntry entry) {
        try {
            Files.deleteIfExists(fileFor(entry));
            // Also true when no file existed.
            return true;
        } catch (IOException e) {
            LOG.log(Level.FINE, "Could not delete " + entry.getId(), e);
            return false;
        }
    }

    /** Usable bytes on the volume holding the store, or {@code -1} if it cannot be determined. */
    public long freeSpace(ModelEntry entry) {
        try {
            // Creates the store directory as a side effect, so the volume can be queried before
            // anything has been downloaded.
            Files.createDirectories(dir);
            return Files.getFileStore(dir).getUsableSpace();
        } catch (IOException e) {
            return -1;
        }
    }
}
