/*
 * Points aussom.home at the working directory so DocPaths finds the module's own docs. It then
 * checks the shipped guide list and runs real searches, lookups and a methods-only excerpt over an
 * index built into a temporary folder. The property is cleared in finally so it does not carry
 * into later tests in the JVM.
 */
package com.jalsalix.agr.ui.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShippedDocsSearchTest {
    @TempDir Path dir;

    @Test
    void searchesTheDocsOfTheInstallFolder() throws Exception {
        // The install folder of the module: docs/html and docs/markdown under it.
        System.setProperty("aussom.home", Paths.get("").toAbsolutePath().toString());
        DocPaths docs = DocPaths.resolve(null);
        assertTrue(docs.isLocal());
        assertEquals(2, DocGuides.load(docs, "agr-articles.json").size());
        try (DocSearchIndex idx = new DocSearchIndex(docs.markdownDir(), docs.htmlDir(), dir)) {
            CountDownLatch ready = new CountDownLatch(1);
            idx.buildAsync(ready::countDown);
            assertTrue(ready.await(30, TimeUnit.SECONDS) && idx.isReady());
            assertEquals("fx.Button", idx.searchFirst("click", 25).hits().get(0).name());
            assertEquals("fx/Pane.aus.html", idx.lookupName("fx.Pane").orElseThrow().htmlPath());
            // With the METHODS section and limits of 0, fx.Button's excerpt starts at its Methods
            // heading, and the unknown fx.Nothing lands in missing.
            DocSearchIndex.Excerpts ex = idx.excerptsFor(List.of("fx.Button", "fx.Nothing"),
                    java.util.Set.of(DocSearchIndex.Section.METHODS), 0, 0);
            assertTrue(ex.found().get(0).text().startsWith("#### Methods"));
            assertEquals(List.of("fx.Nothing"), ex.missing());
        } finally {
            System.clearProperty("aussom.home");
        }
    }
}
