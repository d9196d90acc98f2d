package com.jalsalix.agr.model;

/**
 * One downloadable model from {@code models.yaml}. A plain value: no UI, no I/O.
 */
public final class ModelEntry {
    private final String id;
    private final String name;
    private final String description;
    private final String repo;
    private final String file;
    private final long bytes;
    private final String sha256;
    private final boolean recommended;

    public ModelEntry(
            String id,
            String name,
            String description,
            String repo,
            String file,
            long bytes,
            String sha256,
            boolean recommended) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.repo = repo;
        this.file = file;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.recommended = recommended;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getRepo() {
        return repo;
    }

    public String getFile() {
        return file;
    }

    /** Expected download size in bytes, used for the space check and progress. Advisory. */
    public long getBytes() {
        return bytes;
    }

    /** SHA-256, or empty to skip verification. */
    public String getSha256() {
        return sha256;
    }

    public boolean isRecommended() {
        return recommended;
    }

    /** The Hugging Face resolve URL for this file's {@code main} branch. */
    public String downloadUrl() {
        // repo and file are joined unescaped, so characters that are illegal in a URL make the
        // request builder throw, which download reports as FAILED.
        return "https://huggingface.co/" + repo + "/resolve/main/" + file;
    }

    @Override
    public String toString() {
        // Returns the id alone, so lists that render entries by toString show ids rather than
        // names.
        return id;
    }
}
