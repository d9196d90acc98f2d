package com.jalsalix.agr.ui.help;

import com.aussom.stdlib.ASys;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves where the help docs live, for the in-app help dialog.
 *
 * <p>Lookup chain (first that exists with an {@code index.html} wins):
 * <ol>
 *   <li>The {@code docsPathOverride} passed in.</li>
 *   <li>Installed docs under the assembly:
 *       {@code ASys._getAssemblyPath()/docs/html}.</li>
 *   <li>Dev docs at {@code ../aussom-cli-docs/docs/html}, relative to the working
 *       directory, so a dev checkout finds the sibling docs project.</li>
 *   <li>Fallback: the online docs, {@value #ONLINE_BASE}.</li>
 * </ol>
 */
public final class DocPaths {

    public static final String ONLINE_BASE = "https://lang-docs.example";

    private final Path htmlDir;     // package's docs/html (null when online)
    private final Path markdownDir; // package's docs/markdown (null when online)
    private final boolean local;

    private DocPaths(Path htmlDir, Path markdownDir, boolean local) {
        this.htmlDir = htmlDir;
        this.markdownDir = markdownDir;
        this.local = local;
    }

    /** Resolves the docs location, honoring {@code docsPathOverride} (may be null). */
    public static DocPaths resolve(String docsPathOverride) {
        Path html = firstExistingHtml(docsPathOverride);
        if (html == null) return new DocPaths(null, null, false);
        // Made absolute so that getParent below always has a parent, even for a relative path such
        // as "html".
        html = html.toAbsolutePath().normalize();
        // Sibling markdown dir (docs/markdown beside docs/html).
        Path markdown = html.getParent().resolve("markdown");
        return new DocPaths(html, markdown, true);
    }

    private static Path firstExistingHtml(String docsPathOverride) {
        if (docsPathOverride != null && !docsPathOverride.isBlank()) {
            Path p = Paths.get(docsPathOverride);
            // An override without index.html is ignored silently and the lookup continues down the
            // chain.
            if (hasIndex(p)) return p;
        }
        Path installed = installedHtml();
        if (hasIndex(installed)) return installed;
        Path dev = Paths.get("..", "aussom-cli-docs", "docs", "html");
        if (hasIndex(dev)) return dev;
        return null;
    }

    private static Path installedHtml() {
        try {
            return Paths.get(ASys._getAssemblyPath(), "docs", "html");
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean hasIndex(Path dir) {
        return dir != null && Files.isRegularFile(dir.resolve("index.html"));
    }

    public boolean isLocal() { return local; }

    public Path htmlDir() { return htmlDir; }

    /** The package's {@code docs/markdown} dir, or null when docs are online. */
    public Path markdownDir() { return markdownDir; }

    /** The help index URL — a local {@code index.html} URI, or the online docs site. */
    public String indexUrl() {
        // htmlDir is non-null whenever local is true, since both are set together in resolve.
        if (local) return htmlDir.resolve("index.html").toUri().toString();
        return ONLINE_BASE;
    }

    /** A docs page URL for a path relative to the html docs root. */
    public String pageUrl(String relativeHtml) {
        if (local) return htmlDir.resolve(relativeHtml).toUri().toString();
        // Online page URLs join with "/", so relativeHtml should not start with one.
        return ONLINE_BASE + "/" + relativeHtml;
    }
}
