/*
 * Checks the bundled model registry: it is non-empty, its first recommended entry is the very
 * instance byId returns, its download URL sits under the entry's repo at resolve/main, and it
 * names a non-empty .gguf file.
 */
package com.jalsalix.agr.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModelRegistryTest {
    @Test
    void bundledRegistryOffersARecommendedModel() {
        ModelRegistry reg = ModelRegistry.bundled();
        assertFalse(reg.isEmpty());
        ModelEntry e = reg.entries().stream().filter(ModelEntry::isRecommended).findFirst().orElseThrow();
        assertTrue(reg.byId(e.getId()) == e);
        assertTrue(e.downloadUrl().startsWith("https://huggingface.co/" + e.getRepo() + "/resolve/main/"));
        assertTrue(e.getFile().endsWith(".gguf") && e.getBytes() > 0);
    }
}
