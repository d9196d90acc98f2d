package com.jalsalix.apac;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * apac's settings: the registry's base URL and the publish key. They are read from
 * {@code ~/.apac/config.properties} (keys {@code registry} and {@code publishKey}); the environment
 * variables {@code APAC_REGISTRY} and {@code APAC_PUBLISH_KEY} override the file. No registry is
 * built in: one must be configured before -i, -l, -s or -pub can reach it.
 */
public final class Config {

    static final String REGISTRY_ENV = "APAC_REGISTRY";
    static final String PUBLISH_KEY_ENV = "APAC_PUBLISH_KEY";

    private final Path file;
    private final String registry;
    private final String publishKey;

    private Config(Path file, String registry, String publishKey) {
        this.file = file;
        this.registry = registry;
        this.publishKey = publishKey;
    }

    /** Reads the settings file in the user's home folder (if any), then applies the environment. */
    public static Config load() throws IOException {
        Path file = Path.of(System.getProperty("user.home"), ".apac", "config.properties");
        Properties props = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                props.load(in);
            }
        }
        return new Config(file,
                pick(System.getenv(REGISTRY_ENV), props.getProperty("registry")),
                pick(System.getenv(PUBLISH_KEY_ENV), props.getProperty("publishKey")));
    }

    private static String pick(String env, String fromFile) {
        if (env != null && !env.isBlank()) return env.trim();
        return fromFile == null || fromFile.isBlank() ? null : fromFile.trim();
    }

    /** The registry's base URL, e.g. {@code http://127.0.0.1:8080}. */
    public String getRegistry() {
        if (registry == null) {
            throw new IllegalStateException("no registry configured: set registry=<url> in " + file
                    + " or the " + REGISTRY_ENV + " environment variable");
        }
        return registry;
    }

    /** The key the registry asks for on publish, or null when none is configured. */
    public String getPublishKey() {
        return publishKey;
    }
}
