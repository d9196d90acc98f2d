package com.jalsalix.agr.ui.help;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * A small full-text index (Lucene) over the generated Markdown help pages, used by the help window's
 * search box.
 *
 * The index is built on a background thread and reused across runs. It is rebuilt automatically
 * when the generated-docs fingerprint (schema version + source root + file count + total bytes +
 * newest timestamp) changes.
 *
 * Each indexed page holds its display name, title, relative html path, area, body and a short
 * plain-text snippet.
 */
public final class DocSearchIndex implements AutoCloseable {
  private static final Logger LOG = Logger.getLogger(DocSearchIndex.class.getName());

  private static final String NAME_FIELD    = "name";
  private static final String TITLE_FIELD   = "title";
  private static final String PATH_FIELD    = "path";
  private static final String BODY_FIELD    = "body";
  private static final String SNIPPET_FIELD = "snippet";

  /**
   * Doc area, derived from the first segment of the html path ("fx/…" -> "fx"). Indexed (not
   * stored, not text-analyzed) so searches can favour one area without excluding the others.
   * Done as a BoostQuery clause at search time.
   */
  private static final String AREA_FIELD = "area";

  /** The area favoured by default, and how hard to favour it. */
  private static final String FX_AREA = "fx";

  private static final float FX_BOOST = 8.0f;

  /**
   * Areas whose presence in the query means the user asked about that area, so the query
   * isn't biased toward FX.
   */
  private static final String[] OTHER_AREAS = { "fxgl", "gtk", "aji" };

  private static final String FINGERPRINT_FILE = "fingerprint.txt";

  /**
   * Part of the staleness fingerprint. Bumped when something in the indexing pipeline changes
   * what should end up in the index even though the sources don't.
   */
  private static final int INDEX_SCHEMA = 4;

  /**
   * How long a reader that lost the write-lock race waits for the builder instance to publish
   * the index before giving up, and how often it checks.
   */
  private static final long SHARED_BUILD_WAIT_MS = 120_000;
  private static final long SHARED_BUILD_POLL_MS = 500;

  private static final int SNIPPET_LEN = 90;

  private final Path markdownDir;
  private final Path htmlDir;
  private final Path  indexDir;

  /**
   * A single search result.
   */
  public static final class Hit {
    private final String name;
    private final String htmlPath;
    private final String snippet;

    Hit(String name, String htmlPath, String snippet) {
      this.name = name;
      this.htmlPath = htmlPath;
      this.snippet = snippet;
    }

    public String name() {
      return name;
    }

    public String htmlPath() {
      return htmlPath;
    }

    public String snippet() {
      return snippet;
    }
  }

  /**
   * One page of results plus the cursor to fetch the next page.
   */
  public static final class Page {
    private final List<Hit> hits;
    private final Query query;
    private final ScoreDoc last;
    private final boolean hasMore;

    Page(List<Hit> hits, Query query, ScoreDoc last, boolean hasMore) {
      this.hits = hits;
      this.query = query;
      this.last = last;
      this.hasMore = hasMore;
    }

    static Page empty() {
      return new Page(List.of(), null, null, false);
    }

    public List<Hit> hits() {
      return hits;
    }

    public boolean hasMore() {
      return hasMore;
    }
  }

  // -----------------------------------------------------------------------
  // Lifecycle
  // -----------------------------------------------------------------------

  private final AtomicBoolean started = new AtomicBoolean(false);
  private volatile boolean ready = false;
  private volatile boolean failed = false;
  private volatile boolean sharedBuild = false;

  private Directory directory;
  private IndexReader reader;
  private IndexSearcher searcher;

  /**
   * @param markdownDir directory of generated {@code .md} pages
   * @param htmlDir     directory of the matching generated {@code .html} pages, or {@code null};
   *                    pages without an HTML twin are left out of the index
   * @param indexDir    where the Lucene index lives
   */
  public DocSearchIndex(Path markdownDir, Path htmlDir, Path indexDir) {
    this.markdownDir = markdownDir;
    this.htmlDir = htmlDir;
    this.indexDir = indexDir;
  }

  /**
   * Builds (or reuses) the index on a background thread, then runs {@code onReady} (if given)
   * once preparation has finished, successfully or not. Safe to call more than once; only the
   * first call does work.
   */
  public void buildAsync(Runnable onReady) {
    if (!started.compareAndSet(false, true))
      return;

    Thread t = new Thread(() -> {
      try {
        prepare();
        ready = true;
      } catch (Exception e) {
        failed = true;
        if (sharedBuild) {
          LOG.log(Level.FINE, "Doc index still being built by another instance", e);
        } else {
          LOG.log(Level.WARNING, "Doc search index unavailable", e);
        }
      } finally {
        if (onReady != null)
          onReady.run();
      }
    }, "agr-doc-index");
    t.setDaemon(true);
    t.start();
  }

  /**
   * True once the index is open and searches will return results.
   */
  public boolean isReady() {
    return ready;
  }

  /**
   * Short human-readable state for the help window's search hint.
   */
  public String state() {
    if (ready)
      return "ready";
    if (failed)
      return sharedBuild ? "another AGR instance is building it" : "unavailable";
    return sharedBuild ? "indexing (in another AGR instance)" : "indexing";
  }

  /**
   * Runs the first page (up to {@code pageSize} hits) of a new search. Returns
   * {@link Page#hasMore()} so the caller knows whether to offer "further results".
   */
  public Page searchFirst(String queryText, int pageSize) {
    if (!ready || queryText == null || queryText.isBlank())
      return Page.empty();

    try {
      Map<String, Float> boosts = new HashMap<>();
      boosts.put(NAME_FIELD, 3.0f);
      boosts.put(TITLE_FIELD, 2.0f);
      boosts.put(BODY_FIELD, 1.0f);

      String[] fields = { NAME_FIELD, TITLE_FIELD, BODY_FIELD };
      MultiFieldQueryParser parser = new MultiFieldQueryParser(
          fields, DocAnalyzer.forSearching(), boosts);
      // The raw text is escaped first, so query syntax characters typed by the user are searched
      // literally and cannot cause a ParseException from user input.
      Query parsed = parser.parse(MultiFieldQueryParser.escape(queryText));
      Query query = favourFx(parsed, queryText);

      // searcher is assigned before ready is set, and ready is volatile, so a caller that passed
      // the ready check sees a non-null searcher.
      return toPage(query, searcher.search(query, pageSize), pageSize);
    } catch (ParseException | IOException e) {
      LOG.log(Level.FINE, "Doc search query failed", e);
      return Page.empty();
    }
  }

  /**
   * Wraps the user's query so pages in the FX area outrank every other area — unless the query
   * itself names another area, in which case it gets no bias. The query stays a MUST clause; the
   * FX term only adds score, never filters.
   */
  private static Query favourFx(Query parsed, String queryText) {
    // Matching is whole-word and ignores case, so "GTK button" turns off the FX bias but "gtkx"
    // does not.
    String q = queryText.toLowerCase(Locale.ROOT);
    for (String other : OTHER_AREAS)
      if (containsWord(q, other))
        return parsed;

    return new BooleanQuery.Builder()
        .add(parsed, BooleanClause.Occur.MUST)
        .add(new BoostQuery(new TermQuery(new Term(AREA_FIELD, FX_AREA)), FX_BOOST),
            BooleanClause.Occur.SHOULD)
        .build();
  }

  /** True if {@code haystack} contains {@code word} as a whole word. */
  private static boolean containsWord(String haystack, String word) {
    // Each search restarts at i + 1, so overlapping occurrences are all checked. For "fxgl" in
    // "xfxgl fxgl" the first hit at 1 fails the left-boundary test and the one at 6 passes.
    for (int i = haystack.indexOf(word); i >= 0; i = haystack.indexOf(word, i + 1)) {
      boolean leftOk = i == 0 || !Character.isLetterOrDigit(haystack.charAt(i - 1));
      int end = i + word.length();
      boolean rightOk = end >= haystack.length() || !Character.isLetterOrDigit(haystack.charAt(end));
      if (leftOk && rightOk)
        return true;
    }
    return false;
  }

  /** The area segment of an html path ("fxgl/…" -> "fxgl"); "" when there isn't one. */
  private static String areaOf(String htmlRel) {
    int slash = htmlRel.indexOf('/');
    // A slash at index 0 or no slash gives "", so root-level pages get an empty area and never
    // receive the FX boost.
    return slash <= 0 ? "" : htmlRel.substring(0, slash);
  }

  /**
   * Fetches the next page of a search started by {@link #searchFirst}, resuming just after
   * {@code prev}'s last hit.
   */
  public Page searchMore(Page prev, int pageSize) {
    // Needs a cursor from a full previous page; an empty page or a page built without a query
    // cannot be continued.
    if (!ready || prev == null || !prev.hasMore || prev.query == null || prev.last == null)
      return Page.empty();

    try {
      TopDocs top = searcher.searchAfter(prev.last, prev.query, pageSize);
      return toPage(prev.query, top, pageSize);
    } catch (IOException e) {
      LOG.log(Level.FINE, "Doc search paging failed", e);
      return Page.empty();
    }
  }

  private Page toPage(Query query, TopDocs top, int pageSize) throws IOException {
    List<Hit> hits = new ArrayList<>();
    StoredFields stored = searcher.storedFields();
    ScoreDoc[] docs = top.scoreDocs;
    for (ScoreDoc sd : docs) {
      Document doc = stored.document(sd.doc);
      String snip = doc.get(SNIPPET_FIELD);
      hits.add(new Hit(doc.get(NAME_FIELD), doc.get(PATH_FIELD),
          snip == null ? "" : snip));
    }
    ScoreDoc last = docs.length > 0 ? docs[docs.length - 1] : null;
    // A full page only means more results may exist. With 20 total hits and pageSize 10, the
    // second page is full and still reports hasMore, and the third call returns an empty page.
    boolean hasMore = docs.length == pageSize && last != null;
    return new Page(hits, query, last, hasMore);
  }

  // -----------------------------------------------------------------------
  // Exact lookups
  // -----------------------------------------------------------------------

  /**
   * One doc page's markdown as returned by {@link #excerptsFor}, with a flag telling whether the
   * text was cut, so a truncated page isn't read as complete.
   */
  public record Excerpt(String name, String htmlPath, String text, boolean truncated) {}

  /**
   * The result of a batch lookup: found pages (in request order), the names that had no such
   * page, and whether the total budget stopped further items being fetched (so "stopped
   * early" isn't reported as "no such page").
   */
  public record Excerpts(List<Excerpt> found, List<String> missing, boolean budgetHit) {}

  /**
   * A generated doc page is Markdown with a fixed section skeleton: everything up to the first
   * {@code ## CSS } or {@code #### Methods} heading is the description, a {@code ## CSS }
   * heading starts the CSS class tables, {@code #### Methods} starts the method tables. A caller
   * can ask for a subset to narrow an answer instead of taking the whole page.
   */
  public enum Section {
    DESCRIPTION,
    CSS,
    METHODS
  }

  /** Marks the start of the CSS class tables in a generated page. */
  private static final String CSS_MARK = "## CSS ";
  /** Marks the start of the method tables in a generated page. */
  private static final String METHODS_MARK = "#### Methods";

  /**
   * Looks up a page by its exact doc name instead of searching. Returns empty when that exact
   * name has no page.
   */
  public Optional<Hit> lookupName(String name) {
    if (!ready || name == null || name.isBlank())
      return Optional.empty();

    String wanted = name.trim();
    try {
      // The name field is a text field, so it is searched with the lowercase form, assuming the
      // indexing analyzer lowercases. Analyzed tokens can match other names, so stored names are
      // compared exactly below.
      Query q = new TermQuery(new Term(NAME_FIELD, wanted.toLowerCase(Locale.ROOT)));
      // Only the top 10 candidates are checked; an exact match ranked lower than that is reported
      // as missing.
      TopDocs top = searcher.search(q, 10);
      StoredFields stored = searcher.storedFields();

      for (ScoreDoc sd : top.scoreDocs) {
        Document doc = stored.document(sd.doc);
        if (wanted.equals(doc.get(NAME_FIELD))) {
          String snip = doc.get(SNIPPET_FIELD);
          return Optional.of(new Hit(doc.get(NAME_FIELD), doc.get(PATH_FIELD),
              snip == null ? "" : snip));
        }
      }
    } catch (IOException e) {
      LOG.log(Level.FINE, "lookupName failed for " + name, e);
    }
    return Optional.empty();
  }

  /**
   * The full markdown of a doc page, truncated past {@code maxChars} with a visible marker
   * (0 = no cap). Returns "" when the page can't be read.
   */
  public String pageText(Hit hit, int maxChars) {
    if (hit == null || hit.htmlPath() == null || markdownDir == null)
      return "";

    String htmlRel = hit.htmlPath();
    if (!htmlRel.endsWith(".html"))
      return "";
    // Maps "ui/X.aus.html" to "ui/X.aus.md", reversing the mapping made in indexPage.
    String mdRel = htmlRel.substring(0, htmlRel.length() - ".html".length()) + ".md";

    Path md = markdownDir.resolve(mdRel);
    String body;
    try {
      body = Files.readString(md, StandardCharsets.UTF_8);
    } catch (IOException e) {
      LOG.log(Level.FINE, "Could not read doc page " + md, e);
      return "";
    }
    return truncate(body, maxChars);
  }

  /** Cuts {@code body} to {@code maxChars} (breaking on a line) plus a visible marker; 0 = no cap. */
  private static String truncate(String body, int maxChars) {
    if (maxChars > 0 && body.length() > maxChars) {
      String cut = body.substring(0, maxChars);
      int lastNl = cut.lastIndexOf('\n');
      // Cuts back to the last newline so a line is not split in the middle. If the only newline is
      // at index 0 or there is none, it keeps the hard cut at maxChars.
      if (lastNl > 0)
        cut = cut.substring(0, lastNl);
      // The output can be up to 5 characters longer than maxChars. excerptsFor relies on this
      // exact suffix to set Excerpt.truncated, so changing the marker here means changing it there
      // too.
      return cut + "\n ...";
    }
    return body;
  }

  /**
   * {@link #pageText(Hit, int)} narrowed to the sections asked for: {@code null} or an empty
   * set (or all three) means the whole page. Only pages with the known skeleton split;
   * anything else comes back whole.
   */
  public String pageText(Hit hit, Set<Section> sections, int maxChars) {
    // Reads the whole page uncapped, so section offsets are found in the full text before any
    // truncation.
    String body = pageText(hit, 0);
    if (body.isEmpty())
      return "";
    if (sections == null || sections.isEmpty() || sections.size() == Section.values().length)
      return pageText(hit, maxChars);

    int css = body.indexOf(CSS_MARK);
    int methods = body.indexOf(METHODS_MARK);
    if (css < 0 && methods < 0)
      // Page without the skeleton: there's no honest way to split it.
      return pageText(hit, maxChars);

    // The description ends at whichever marker comes first. This works even if the methods tables
    // come before the CSS tables.
    int descEnd = css >= 0 ? css : body.length();
    if (methods >= 0 && methods < descEnd)
      descEnd = methods;

    StringBuilder sb = new StringBuilder();
    if (sections.contains(Section.DESCRIPTION))
      sb.append(body, 0, descEnd);
    if (sections.contains(Section.CSS) && css >= 0)
      sb.append(body, css, methods > css ? methods : body.length());
    if (sections.contains(Section.METHODS) && methods >= 0)
      sb.append(body, methods, body.length());

    String out = sb.toString();
    // If the page has none of the requested sections, the whole page is returned instead of an
    // empty string, which callers would read as "no such page".
    if (out.isBlank())
      return pageText(hit, maxChars);
    return truncate(out, maxChars);
  }

  /**
   * The batch lookup: each name fetched with a per-item cap, under a total character budget.
   * Once the budget is spent no further pages are added and {@link Excerpts#budgetHit()} is set.
   * Names with no page are reported as missing.
   *
   * @param maxCharsEach per-item cap (0 = uncapped)
   * @param maxTotalChars total budget for the found pages (0 = unbounded)
   */
  public Excerpts excerptsFor(List<String> names, int maxCharsEach, int maxTotalChars) {
    List<Excerpt> found = new ArrayList<>();
    List<String> missing = new ArrayList<>();
    boolean budgetHit = false;

    if (names == null)
      return new Excerpts(found, missing, false);

    int used = 0;
    for (String n : names) {
      Optional<Hit> hit = lookupName(n);
      if (hit.isEmpty()) {
        missing.add(n);
        continue;
      }
      // Names are still looked up after the budget is spent, so nonexistent names keep being
      // reported as missing. Pages that exist are skipped without comment.
      if (budgetHit)
        continue;

      String text = pageText(hit.get(), maxCharsEach);
      if (text.isEmpty()) {
        missing.add(n);
        continue;
      }

      // The first found page is always accepted even if it alone exceeds the total budget, so a
      // caller never gets nothing just because of the budget. A later page that does not fit sets
      // budgetHit, and smaller pages after it are skipped too.
      if (maxTotalChars > 0 && (used + text.length()) > maxTotalChars && !found.isEmpty()) {
        budgetHit = true;
        continue;
      }

      used += text.length();
      // The truncated flag depends on the "\n ..." marker added by truncate. A page whose own text
      // ends that way is also flagged.
      found.add(new Excerpt(n, hit.get().htmlPath(), text, text.endsWith("\n ...")));
    }
    return new Excerpts(found, missing, budgetHit);
  }

  /**
   * {@link #excerptsFor(List, int, int)} narrowed to the sections asked for (see
   * {@link #pageText(Hit, Set, int)}): {@code null}/empty sections means the whole page.
   */
  public Excerpts excerptsFor(List<String> names, Set<Section> sections,
                              int maxCharsEach, int maxTotalChars) {
    List<Excerpt> found = new ArrayList<>();
    List<String> missing = new ArrayList<>();
    boolean budgetHit = false;

    if (names == null)
      return new Excerpts(found, missing, false);

    int used = 0;
    for (String n : names) {
      Optional<Hit> hit = lookupName(n);
      if (hit.isEmpty()) {
        missing.add(n);
        continue;
      }
      if (budgetHit)
        continue;

      String text = pageText(hit.get(), sections, maxCharsEach);
      if (text.isEmpty()) {
        missing.add(n);
        continue;
      }

      // Same budget rule as the whole-page overload: the first found item always fits, and every
      // later item is dropped once one does not fit.
      if (maxTotalChars > 0 && (used + text.length()) > maxTotalChars && !found.isEmpty()) {
        budgetHit = true;
        continue;
      }

      used += text.length();
      found.add(new Excerpt(n, hit.get().htmlPath(), text, text.endsWith("\n ...")));
    }
    return new Excerpts(found, missing, budgetHit);
  }

  // -----------------------------------------------------------------------
  // Indexing
  // -----------------------------------------------------------------------

  private void prepare() throws IOException {
    String fingerprint = fingerprint();
    Files.createDirectories(indexDir);

    // An unreadable or missing fingerprint file reads as "", which never equals a computed
    // fingerprint, so the index is rebuilt. The fingerprint is written only after rebuild()
    // returns, so a crash mid-build leaves the old fingerprint and the next run rebuilds again.
    if (!fingerprint.equals(readFingerprint())) {
      try {
        rebuild();
        writeFingerprint(fingerprint);
      } catch (LockObtainFailedException anotherInstanceIsBuilding) {
        // Another AGR instance holds the index's write lock — it is (re)building right now.
        // Fall through to open whatever is published and wait for the builder to publish.
        LOG.fine("Another instance holds the doc index write lock; waiting for it to publish.");
        // This flag changes how openReaderWaiting behaves and how buildAsync logs a failure, so it
        // must be set before the reader is opened below.
        sharedBuild = true;
      }
    }

    directory = FSDirectory.open(indexDir);
    reader = openReaderWaiting();
    searcher = new IndexSearcher(reader);
  }

  /**
   * Opens the published index, waiting (bounded) while the builder instance is still creating it.
   * Only a sharing instance waits; a normal instance fails fast.
   */
  private DirectoryReader openReaderWaiting() throws IOException {
    // A normal instance just built or reused the index itself, so a missing index here is a real
    // failure and is thrown at once.
    if (!sharedBuild)
      return DirectoryReader.open(directory);

    // Uses wall-clock time; with SHARED_BUILD_WAIT_MS = 120000 and SHARED_BUILD_POLL_MS = 500 this
    // is at most about 240 open attempts.
    long deadline = System.currentTimeMillis() + SHARED_BUILD_WAIT_MS;
    while (true) {
      try {
        return DirectoryReader.open(directory);
      } catch (IndexNotFoundException notPublishedYet) {
        // Only IndexNotFoundException is retried; any other IOException ends the wait at once.
        if (System.currentTimeMillis() >= deadline)
          throw notPublishedYet;
        try {
          Thread.sleep(SHARED_BUILD_POLL_MS);
        } catch (InterruptedException stop) {
          // Restores the interrupt flag before giving up, so the owning thread can still see it.
          Thread.currentThread().interrupt();
          throw notPublishedYet;
        }
      }
    }
  }

  private void rebuild() throws IOException {
    IndexWriterConfig cfg = new IndexWriterConfig(DocAnalyzer.forIndexing());
    // CREATE replaces any previous index content instead of appending, so pages deleted from the
    // sources drop out of the index.
    cfg.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

    try (Directory dir = FSDirectory.open(indexDir);
         IndexWriter writer = new IndexWriter(dir, cfg)) {

      // This check sits inside the writer's try block, so the CREATE still commits an empty index;
      // with no docs directory the reader can still open and searches return no hits.
      if (markdownDir == null || !Files.isDirectory(markdownDir)) {
        LOG.warning("No markdown docs directory to index: " + markdownDir);
        return;
      }

      try (Stream<Path> walk = Files.walk(markdownDir)) {
        for (Path md : (Iterable<Path>) walk::iterator) {
          if (Files.isRegularFile(md) && md.toString().endsWith(".md"))
            indexPage(writer, md);
        }
      }
    }
  }

  private void indexPage(IndexWriter writer, Path md) throws IOException {
    // Backslashes are turned into slashes so stored paths, areas and display names are the same on
    // Windows.
    String rel = markdownDir.relativize(md).toString().replace('\\', '/');
    String htmlRel = rel.substring(0, rel.length() - ".md".length()) + ".html";
    // With htmlDir null, every Markdown page is indexed without the twin check.
    if (htmlDir != null && !Files.isRegularFile(htmlDir.resolve(htmlRel))) {
      LOG.fine("Skipping doc with no HTML twin: " + htmlRel);
      return;
    }

    String body;
    try {
      body = Files.readString(md, StandardCharsets.UTF_8);
    } catch (IOException e) {
      LOG.fine("Skipping unreadable doc: " + rel);
      return;
    }

    Document doc = new Document();
    doc.add(new TextField(NAME_FIELD, displayName(htmlRel), Field.Store.YES));
    doc.add(new TextField(TITLE_FIELD, title(body, htmlRel), Field.Store.YES));
    // path is a single exact token (not analyzed), stored verbatim for opening.
    doc.add(new StringField(PATH_FIELD, htmlRel, Field.Store.YES));
    // Not stored: only used to bias ranking toward the FX area.
    doc.add(new StringField(AREA_FIELD, areaOf(htmlRel), Field.Store.NO));
    doc.add(new TextField(BODY_FIELD, body, Field.Store.NO));
    // The first plain paragraph, shown under each result.
    doc.add(new StoredField(SNIPPET_FIELD, plainSnippet(body)));

    writer.addDocument(doc);
  }

  /**
   * Display/search name, derived from the html path: {@code ui/SubmitButton.aus.html} -> {@code ui.SubmitButton},
   * {@code macroForEachRecord.html} -> {@code macroForEachRecord}.
   */
  private static String displayName(String htmlRel) {
    String s = htmlRel;
    // ".aus.html" is tested before ".html"; in the other order a ".aus" suffix would remain in the
    // name.
    if (s.endsWith(".aus.html"))
      s = s.substring(0, s.length() - ".aus.html".length());
    else if (s.endsWith(".html"))
      s = s.substring(0, s.length() - ".html".length());
    return s.replace('/', '.');
  }

  private static String title(String body, String htmlRel) {
    // Only the first non-blank line is considered: a heading there becomes the title, and any
    // other text falls back to the display name. The limit of 64 only bounds the split; the loop
    // exits at the first non-blank line.
    for (String line : body.split("\n", 64)) {
      String t = line.strip();
      if (t.startsWith("#"))
        return t.replaceFirst("^#+\\s*", "").strip();
      if (!t.isEmpty())
        break;
    }
    return displayName(htmlRel);
  }

  /**
   * Plain-text snippet taken from the first meaningful paragraph in the doc, skipping headings,
   * the raw {@code [line:col] signature} line, table rows and fenced blocks. Inline Markdown
   * is stripped (so bold/backticks read clean) and the result is trimmed to ~90 chars.
   */
  private static String plainSnippet(String body) {
    StringBuilder para = new StringBuilder();
    boolean started = false;
    for (String raw : body.split("\n")) {
      String line = raw.strip();
      if (!started) {
        if (isSkippableLine(line))
          continue;
        started = true;
        para.append(cleanLine(line));
        continue;
      }
      // The paragraph ends at a blank line or a skippable line, such as a table row or heading
      // right after the prose.
      if (line.isEmpty() || isSkippableLine(line))
        break;                        // end of the first paragraph
      para.append(' ').append(cleanLine(line));
    }

    String text = stripInline(para.toString()).replaceAll("\\s+", " ").strip();
    if (text.length() <= SNIPPET_LEN)
      return text;

    // The text is cut to 90 characters, then " ..." is added, so a snippet is at most 94
    // characters.
    return text.substring(0, SNIPPET_LEN).strip() + " ...";
  }

  /** Lines the snippet should not treat as description text. */
  private static boolean isSkippableLine(String line) {
    return line.isEmpty()
        || line.startsWith("#")
        || line.startsWith("```")
        || line.startsWith("|")
        || line.matches("^\\[\\d+:\\d+\\].*");  // raw [line:col] signature line
  }

  /** Strips a leading quote or list marker so the line reads as plain prose. */
  private static String cleanLine(String line) {
    return line.replaceFirst("^[>\\-*+]\\s+", "");
  }

  private static String stripInline(String s) {
    String out = s;
    out = out.replaceAll("!\\[([^\\]]*)\\]\\([^)]*\\)", "$1");   // ![alt](url) -> alt
    out = out.replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1");    // [text](url) -> text
    // Backticks and asterisks are removed everywhere, including literal ones in code such as "a *
    // b".
    out = out.replace("`", "");
    out = out.replace("*", "");
    return out;
  }

  /**
   * Cheap staleness key for the index: schema version + source root + file count + total
   * bytes + newest mtime. (Even a same-size edit touches mtime, so a content-only change rebuilds.)
   */
  private String fingerprint() throws IOException {
    if (markdownDir == null || !Files.isDirectory(markdownDir))
      return "none";

    long count = 0, size = 0, newest = 0;
    try (Stream<Path> walk = Files.walk(markdownDir)) {
      for (Path p : (Iterable<Path>) walk::iterator) {
        if (Files.isRegularFile(p) && p.toString().endsWith(".md")) {
          count++;
          size += Files.size(p);
          long mt = Files.getLastModifiedTime(p).toMillis();
          if (mt > newest)
            newest = mt;
        }
      }
    }
    // The source root is included so that pointing at another docs directory with identical
    // statistics still rebuilds.
    return INDEX_SCHEMA + "|" + markdownDir + "|" + count + "|" + size + "|" + newest;
  }

  private String readFingerprint() {
    Path f = indexDir.resolve(FINGERPRINT_FILE);
    if (!Files.isRegularFile(f))
      return "";
    try {
      return Files.readString(f, StandardCharsets.UTF_8).strip();
    } catch (IOException e) {
      return "";
    }
  }

  private void writeFingerprint(String fingerprint) throws IOException {
    Files.writeString(indexDir.resolve(FINGERPRINT_FILE), fingerprint, StandardCharsets.UTF_8);
  }

  // -----------------------------------------------------------------------
  // Shutdown
  // -----------------------------------------------------------------------

  @Override
  public void close() {
    // ready is cleared first, so new searches return empty before the reader is closed. A search
    // that already passed the ready check can still be running against the closing reader.
    ready = false;
    searcher = null;
    closeQuietly(reader);
    reader = null;
    closeQuietly(directory);
    directory = null;
  }

  private static void closeQuietly(AutoCloseable c) {
    if (c == null)
      return;
    try {
      c.close();
    } catch (Exception ignore) {
      LOG.log(Level.FINE, "Could not close the doc index", ignore);
    }
  }
}
