package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** {@code apac -pub <zip>}: uploads a package zip to the registry with the configured publish key. */
public final class Publisher {

    private final RegistryClient client;
    private final Tui tui;

    public Publisher(RegistryClient client, Tui tui) {
        this.client = client;
        this.tui = tui;
    }

    /** Publishes {@code zip}; the registry's refusals come back as {@link PublishException}. */
    public void publish(Path zip, String publishKey) throws IOException {
        if (!Files.isRegularFile(zip)) {
            throw new IllegalArgumentException("zip not found: " + zip);
        }
        // Checked before the zip is read, so a missing key fails without loading the file.
        if (publishKey == null) {
            throw new PublishException("MISSING_KEY", "no publish key configured: set publishKey=<key> in ~/.apac/config.properties or the "
                    + Config.PUBLISH_KEY_ENV + " environment variable");
        }
        // The whole zip is held in memory for the upload.
        byte[] bytes = Files.readAllBytes(zip);
        Map<String, Object> published;
        tui.startStatus("Publishing " + zip.getFileName());
        try {
            published = client.publish(bytes, publishKey);
            // Only reached when publish returned normally.
            tui.tickStatus(100);
        } catch (RegistryClient.RegistryException ex) {
            // Keeps the registry's code and message under the publisher's exception type.
            throw new PublishException(ex.code(), ex.getMessage());
        } finally {
            // The status line ends on success and failure alike.
            tui.endStatus(null);
        }
        // Name and version come from the registry's reply, not from the zip.
        tui.success("Published " + published.get("name") + " " + published.get("version"));
    }

    /** A publish the registry refused (or that could not be sent); {@link #code()} names why. */
    public static final class PublishException extends RuntimeException {
        private final String code;

        public PublishException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String code() {
            return code;
        }
    }
}
