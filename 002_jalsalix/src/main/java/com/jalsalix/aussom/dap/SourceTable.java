package com.jalsalix.aussom.dap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.lsp4j.debug.Source;

/**
 * The DAP Source objects of a session. A source with a path on disk is sent by path; one without
 * (a bundled module, for example) gets a sourceReference, under which its name and content are
 * kept until the client asks for them with a source request.
 */
public final class SourceTable {

    /**
     * ref -> name, for the source request.
     */
    private final Map<Integer, String> fileNames = new HashMap<>();
    private final Map<Integer, String> contents = new HashMap<>();
    /**
     * name -> ref, so the same name always gets the same reference until clear().
     */
    private final Map<String, Integer> refsByName = new HashMap<>();
    // References only grow, so an id from before clear() never names a new source.
    private final AtomicInteger nextRef = new AtomicInteger(1);

    /**
     * A Source named name. With a path it points at that file; without one it gets a reference
     * (the same one for the same name), and content, when given, is kept under it.
     */
    public synchronized Source buildSource(String name, String path, String content) {
        Source s = new Source();
        s.setName(name);
        // A source with a path keeps no reference and no content.
        if (path != null) {
            s.setPath(path);
            return s;
        }
        Integer ref = refsByName.get(name);
        if (ref == null) {
            ref = nextRef.getAndIncrement();
            refsByName.put(name, ref);
            fileNames.put(ref, name);
        }
        // Null content keeps any content stored earlier under this name.
        if (content != null) contents.put(ref, content);
        s.setSourceReference(ref);
        return s;
    }

    /** The content kept under ref, or null. */
    public synchronized String getContent(int ref) {
        return contents.get(ref);
    }

    /** The file name of ref, or null. */
    public synchronized String getFileName(int ref) {
        return fileNames.get(ref);
    }

    public synchronized void setContent(int ref, String content) {
        contents.put(ref, content);
    }

    /**
     * nextRef is left as it is, so references given out before this call are never reused.
     */
    public synchronized void clear() {
        fileNames.clear();
        contents.clear();
        refsByName.clear();
    }

    /** The UTF-8 text of the file at path, or null when it cannot be read. */
    public static String readFile(String path) {
        if (path == null) return null;
        try {
            return Files.readString(Path.of(path), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
