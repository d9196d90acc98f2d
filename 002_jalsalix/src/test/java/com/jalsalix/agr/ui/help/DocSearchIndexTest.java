/*
 * Builds a DocSearchIndex over markdown pages written into a temporary folder, then checks
 * ranking, paging, name lookup, section extraction and excerpt budgets. page writes a markdown
 * file and, when asked, an html twin under the same relative path. Pages without the twin must not
 * be found. open builds the index in the background and waits up to 30 seconds for its callback
 * before any query runs.
 */
package com.jalsalix.agr.ui.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocSearchIndexTest {
    @TempDir Path dir;

    private void page(String rel, String md, boolean html) throws Exception {
        // rel keeps its .aus suffix, so fx/Button.aus becomes fx/Button.aus.md and
        // fx/Button.aus.html, and is looked up as fx.Button.
        Path m = dir.resolve("markdown").resolve(rel + ".md");
        Files.createDirectories(m.getParent());
        Files.writeString(m, md);
        if (html) {
            Path h = dir.resolve("html").resolve(rel + ".html");
            Files.createDirectories(h.getParent());
            Files.writeString(h, "<html></html>");
        }
    }

    private DocSearchIndex open() throws Exception {
        DocSearchIndex idx = new DocSearchIndex(dir.resolve("markdown"), dir.resolve("html"), dir.resolve("index"));
        CountDownLatch done = new CountDownLatch(1);
        idx.buildAsync(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertTrue(idx.isReady());
        return idx;
    }

    @Test
    void searchFavoursFxAreaSkipsPagesWithoutTwinAndSplitsSections() throws Exception {
        page("gtk/Button.aus", "# Button\n\nA gtk **button** widget.\n", true);
        page("fx/Button.aus", "# Button\n\nA clickable button.\n\n## CSS classes\n| .button |\n\n#### Methods\n| click() |\n", true);
        page("fx/Orphan.aus", "# Orphan\n\nA button page with no html.\n", false);

        try (DocSearchIndex idx = open()) {
            // A page size of 1 returns only the top hit and sets hasMore, and searchMore continues
            // from that page.
            DocSearchIndex.Page p = idx.searchFirst("button", 1);
            assertEquals("fx.Button", p.hits().get(0).name());
            // The snippet is the first paragraph after the page heading.
            assertEquals("A clickable button.", p.hits().get(0).snippet());
            assertTrue(p.hasMore());
            DocSearchIndex.Page more = idx.searchMore(p, 5);
            assertEquals(1, more.hits().size());
            // The second page holds only gtk.Button, because fx.Orphan has no html twin.
            assertEquals("gtk/Button.aus.html", more.hits().get(0).htmlPath());
            assertFalse(more.hasMore());
            // Naming another area turns the FX bias off.
            assertEquals("gtk.Button", idx.searchFirst("gtk button", 5).hits().get(0).name());
            assertTrue(idx.lookupName("fx.Orphan").isEmpty());

            DocSearchIndex.Hit hit = idx.lookupName("fx.Button").orElseThrow();
            // With METHODS, pageText returns just the Methods heading and its table.
            String methods = idx.pageText(hit, Set.of(DocSearchIndex.Section.METHODS), 0);
            assertEquals("#### Methods\n| click() |\n", methods);
            String css = idx.pageText(hit, Set.of(DocSearchIndex.Section.CSS), 0);
            // The CSS section stops before the next heading, so it carries no Methods text.
            assertTrue(css.startsWith("## CSS") && !css.contains("Methods"));
        }
    }

    @Test
    void excerptsRespectBudgetAndReportMissing() throws Exception {
        // A's body is 30 lines of 11 characters each, 330 in all, far above the 50-character cap,
        // so its excerpt must be truncated.
        page("fx/A.aus", "# A\n\n" + "alpha line\n".repeat(30), true);
        page("fx/B.aus", "# B\n\nbeta\n", true);
        try (DocSearchIndex idx = open()) {
            // A (cut to 53 chars) fits; B would pass the 60-char budget, "nope" has no page.
            DocSearchIndex.Excerpts ex = idx.excerptsFor(java.util.List.of("fx.A", "nope", "fx.B"), 50, 60);
            // Only A is found. "nope" is reported as missing, and B is dropped because adding it
            // would pass the total budget.
            assertEquals(1, ex.found().size());
            assertTrue(ex.found().get(0).truncated());
            assertEquals(java.util.List.of("nope"), ex.missing());
            assertTrue(ex.budgetHit());
        }
    }
}
