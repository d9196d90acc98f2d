/*
 * Shows the help documentation in a separate tool window built around a WebView, and builds it
 * only on the first call to show or showPage. The build resolves where the docs live, writes the
 * home page and banner into the app's home directory, and wires the toolbar, history buttons,
 * search popup and find bar to the web engine. After every successful page load, the active
 * theme's colors are injected as a style element, and refreshTheme repeats this for the current
 * page. Searches go to a DocSearchIndex built in the background, and results arrive in pages that
 * are added as the list scrolls. Zoom and window bounds are written back into the Config, and
 * bounds are saved each time the window is hidden.
 */
package com.jalsalix.agr.ui.help;

import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.store.Config;
import com.jalsalix.agr.ui.AgrWindowDecorations;
import com.jalsalix.aussom.stdlib.FxTitleBarButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Popup;
import javafx.stage.Stage;

/**
 * The documentation browser: a resizable tool window with a WebView, a toolbar with nav +
 * search, and a Ctrl+F
 * find bar. Docs are themed to the active app theme.
 */
public final class DocWindow {
    private static final String HOME_RESOURCE = "/com/jalsalix/agr/ui/help/agr-home.html";
    private static final String THEME_RESOURCE = "/com/jalsalix/agr/ui/help/doc-theme.css";
    private static final String BANNER_RESOURCE = "/com/jalsalix/agr/ui/help/agr-home-banner.png";

    /**
     * Shortcut means Ctrl on most platforms and Cmd on macOS, so this one combination covers both.
     */
    private static final KeyCombination FIND_KEY = KeyCombination.valueOf("Shortcut+F");
    /**
     * Number of hits requested per search page, for the first query and for each later page.
     */
    private static final int PAGE_SIZE = 25;
    /**
     * A page is appended once a cell this close to the end is rendered; with 25 items, rendering
     * index 20 or later triggers it.
     */
    private static final int LOAD_LOOKAHEAD = 5;
    /**
     * Zoom stays within 0.5 to 3.0 and moves in steps of 0.1, so from 1.0 it takes 20 steps to
     * reach the maximum.
     */
    private static final double ZOOM_MIN = 0.5;
    private static final double ZOOM_MAX = 3.0;
    private static final double ZOOM_STEP = 0.1;

    private final Stage owner;
    private final Scene parentScene;
    private final Config config;
    private final AgrPaths paths;
    private final Runnable onPersistBounds;
    private final Supplier<String> activeThemeCss;
    private final Supplier<byte[]> activeThemeBanner;
    private final KeyBindings keyBindings;

    /**
     * These are all null until build runs on the first show, and only methods reached after build
     * may use them.
     */
    private Stage stage;
    private WebView webView;
    private WebEngine engine;
    private DocPaths docPaths;
    private DocSearchIndex searchIndex;
    private String docCss;
    /**
     * Relative src of the banner image next to doc-home.html, or null when no banner could be
     * written.
     */
    private String bannerSrc;
    /**
     * Raised on each successful banner write, so the image URL differs every time and a changed
     * banner is not shown from an earlier load.
     */
    private int bannerVersion = 0;
    private double zoom = 1.0;
    private javafx.scene.control.Label zoomLabel;
    private javafx.animation.FadeTransition zoomFade;

    private static final int ICON_SIZE = 15;

    private Button backButton;
    private Button forwardButton;
    private TextField searchField;
    private final Popup searchPopup = new Popup();
    private final ListView<DocSearchIndex.Hit> resultsList = new ListView<>();
    /**
     * The last page returned by the index for the current query, or null when no search is active;
     * loadMore continues from it.
     */
    private DocSearchIndex.Page currentPage;
    /**
     * Set while a loadMore call is queued, so cells rendered in the meantime do not queue another
     * one.
     */
    private boolean loadingMore = false;

    private HBox findBar;
    private TextField findField;

    /**
     * Only stores its collaborators; no window or web engine exists until show is called.
     */
    public DocWindow(Stage owner, Scene parentScene, Config config, AgrPaths paths,
                     Runnable onPersistBounds, Supplier<String> activeThemeCss,
                     Supplier<byte[]> activeThemeBanner, KeyBindings keyBindings) {
        this.owner = owner;
        this.parentScene = parentScene;
        this.config = config;
        this.paths = paths;
        this.onPersistBounds = onPersistBounds;
        this.activeThemeCss = activeThemeCss;
        this.activeThemeBanner = activeThemeBanner;
        this.keyBindings = keyBindings;
    }

    /**
     * Opens the window (if needed) and loads the given document, replacing whatever was
     * showing.
     *
     * @param htmlRel the file path relative to the docs/html root, e.g. "Faq.html"
     */
    public void showPage(String htmlRel) {
            // show builds the window on first use, so engine and docPaths are set before the load
            // below.
            show();
        if ((htmlRel != null) && !htmlRel.isBlank()) {
            engine.load(docPaths.pageUrl(htmlRel));
        }
    }

    /** Opens the window (build on first use) and brings it to the front. */
    public void show() {
        // build runs only once; after that the same stage is reused, since closing the window only
        // hides it.
        if (stage == null) {
            build();
        }
        if (!stage.isShowing()) {
            stage.show();
        }
        stage.toFront();
        stage.requestFocus();
    }

    private void build() {
        // docPaths must be resolved first, because loadHome and startSearchIndex at the end of
        // build both read it.
        docPaths = DocPaths.resolve(config.getDocsPath());
        bannerSrc = extractBanner();

        webView = new WebView();
        engine = webView.getEngine();
        // A saved zoom outside 0.5 to 3.0 is clamped before the view uses it.
        zoom = clampZoom(config.getDocWindowZoom());
        webView.setZoom(zoom);

        // Ctrl + scroll wheel zooms the view
        webView.addEventFilter(ScrollEvent.SCROLL, e -> {
            if (e.isShortcutDown() && e.getDeltaY() != 0) {
                if (e.getDeltaY() > 0) {
                    zoomBy(+1);
                } else {
                    zoomBy(-1);
                }
                e.consume();
            }
        });

        // Static user stylesheet applied to every page.
        java.net.URL css = DocWindow.class.getResource(THEME_RESOURCE);
        if (css != null) {
            engine.setUserStyleSheetLocation(css.toExternalForm());
        }

        // Active-theme colors injected into every page after each successful load.
        docCss = DocTheme.generateCss(activeThemeCss.get());
        // The listener is added before loadHome runs, so the first page also gets the theme
        // colors; only loads that succeed are themed.
        engine.getLoadWorker().stateProperty().addListener((obs, was, state) -> {
            if (state == javafx.concurrent.Worker.State.SUCCEEDED) {
                injectDocCss();
            }
        });

        BorderPane rootPane = new BorderPane();
        // The find bar sits under the toolbar but takes no space until it is shown, because it
        // starts unmanaged.
        rootPane.setTop(new VBox(buildToolbar(), buildFindBar()));
        rootPane.setCenter(buildWebArea(webView));

        stage = new Stage();
        // The close button calls stage::hide instead of closing, so the onHidden handler saves the
        // bounds and the stage can be shown again.
        Parent decorated = AgrWindowDecorations.decorate(stage, "AGR Documentation", rootPane, true,
                List.of(FxTitleBarButton.MINIMIZE, FxTitleBarButton.MAXIMIZE, FxTitleBarButton.CLOSE), stage::hide);

        Scene scene = new Scene(decorated, config.getDocWindowWidth(), config.getDocWindowHeight());
        // The window copies the main scene's stylesheets, so the toolbar and popup match the app
        // theme.
        scene.getStylesheets().setAll(parentScene.getStylesheets());
        // This filter on the scene sees keys before the WebView or text fields do, so the find and
        // zoom shortcuts work wherever focus is.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::onSceneKey);
        stage.setTitle("AGR Documentation");
        stage.setScene(scene);

        placeWindow();
        stage.setOnHidden(e -> recordBounds());

        // Order matters: the toolbar buttons and search field exist by now, and wireHistory and
        // startSearchIndex depend on them.
        buildResultsPopup();
        wireHistory();
        loadHome();
        startSearchIndex();
    }

    /**
     * Re-applies the active app theme (stylesheets, banner, and doc colors) and reloads
     * the home page if it is currently showing.
     */
    public void refreshTheme() {
        // Does nothing if the window has never been built; build reads the current theme by itself
        // when it runs.
        if ((stage == null) || (stage.getScene() == null)) {
            return;
        }
        stage.getScene().getStylesheets().setAll(parentScene.getStylesheets());
        docCss = DocTheme.generateCss(activeThemeCss.get());
        // Recolors the page now showing without reloading it, by replacing the injected style
        // element.
        injectDocCss();
        bannerSrc = extractBanner();
        // The banner src is written into the home HTML when it is generated, so only a reload of
        // the home page shows a new banner.
        if (isHomeShowing()) {
            loadHome();
        }
    }

    /**
     * @return True if the home page (doc-home.html) is currently loaded.
     */
    private boolean isHomeShowing() {
        String loc = null;
        if (engine != null) {
            loc = engine.getLocation();
        }
        // loadHome writes the home page under this file name, so a location ending with it means
        // the home page is loaded.
        return (loc != null) && loc.endsWith("doc-home.html");
    }

    /** Inject the current doc CSS into whatever page is loaded. */
    private void injectDocCss() {
        if ((docCss == null) || docCss.isBlank()) {
            return;
        }
        // The CSS is passed as Base64 and decoded with atob in the page, so quotes or line breaks
        // in it cannot end the JavaScript string literal.
        String b64 = Base64.getEncoder().encodeToString(docCss.getBytes(StandardCharsets.UTF_8));
        // Reuses one style element with a fixed id, so repeated injections replace the old colors
        // instead of adding more style elements.
        String js = "(function(){"
                + "var id='agr-doc-theme';"
                + "var el=document.getElementById(id);"
                + "if(!el){el=document.createElement('style');el.id=id;document.head.appendChild(el);}"
                + "el.textContent=atob('" + b64 + "');"
                + "})();";
        // If the script fails, the exception is swallowed and the page simply keeps its previous
        // styling.
        try {
            engine.executeScript(js);
        } catch (Exception e) {
        }
    }

    private HBox buildToolbar() {
        backButton = toolButton(FontAwesomeIcon.CHEVRON_LEFT, "Back", () -> navigateHistory(-1));
        forwardButton = toolButton(FontAwesomeIcon.CHEVRON_RIGHT, "Forward", () -> navigateHistory(+1));
        Button homeButton = toolButton(FontAwesomeIcon.HOME, "Home", this::loadHome);
        Button reloadButton = toolButton(FontAwesomeIcon.REFRESH, "Reload", () -> engine.reload());

        searchField = new TextField();
        searchField.setPromptText("search docs...");
        searchField.getStyleClass().add("agr-doc-search");
        HBox.setHgrow(searchField, Priority.ALWAYS);
        // Each edit to the text runs a new search, and Enter opens whichever result is selected.
        searchField.textProperty().addListener((obs, ov, nv) -> runSearch(nv));
        searchField.setOnAction(e -> openSelectedResult());
        // A filter is used so the arrow keys and Escape reach the results popup before the text
        // field's own key handling.
        searchField.addEventFilter(KeyEvent.KEY_PRESSED, this::onSearchKey);

        HBox bar = new HBox(6, backButton, forwardButton, homeButton, reloadButton, searchField);
        bar.getStyleClass().add("agr-doc-toolbar");
        return bar;
    }

    private Button toolButton(FontAwesomeIcon icon, String tip, Runnable action) {
        FontAwesomeIconView view = new FontAwesomeIconView(icon);
        view.setGlyphSize(ICON_SIZE);
        view.getStyleClass().add("agr-doc-icon");
        Button b = new Button();
        b.setGraphic(view);
        b.getStyleClass().add("agr-doc-button");
        b.setTooltip(new Tooltip(tip));
        b.setOnAction(e -> action.run());
        return b;
    }

    private HBox buildFindBar() {
        findField = new TextField();
        findField.setPromptText("find in page...");
        findField.getStyleClass().add("agr-doc-find-field");
        HBox.setHgrow(findField, Priority.ALWAYS);
        findField.setOnAction(e -> findInPage(findField.getText()));

        Button next = new Button("Next");
        next.getStyleClass().add("agr-doc-button");
        next.setOnAction(e -> findInPage(findField.getText()));
        Button close = new Button("x");
        close.getStyleClass().add("agr-doc-button");
        close.setOnAction(e -> hideFindBar());

        findBar = new HBox(6, findField, next, close);
        findBar.getStyleClass().add("agr-doc-find-bar");
        // An unmanaged, invisible node takes no layout space; showFindBar and hideFindBar switch
        // both flags together.
        findBar.setManaged(false);
        findBar.setVisible(false);
        return findBar;
    }

    private void wireHistory() {
        WebHistory history = engine.getHistory();
        // The buttons are updated on every history move, including new page loads and back or
        // forward steps.
        history.currentIndexProperty().addListener((obs, ov, nv) -> updateNavButtons());
        updateNavButtons();
    }

    private void navigateHistory(int offset) {
        WebHistory history = engine.getHistory();
        int target = history.getCurrentIndex() + offset;
        // The offset is applied only when the target index is inside the history, so a click with
        // nothing behind it does nothing.
        if ((target >= 0) && (target < history.getEntries().size())) {
            history.go(offset);
        }
    }

    private void updateNavButtons() {
        WebHistory history = engine.getHistory();
        int idx = history.getCurrentIndex();
        int size = history.getEntries().size();
        // With an empty history (index 0, size 0) both buttons are disabled: 0 <= 0 for back, and
        // 0 >= -1 for forward.
        backButton.setDisable(idx <= 0);
        forwardButton.setDisable(idx >= (size - 1));
    }

    // ---- Home page ------------------------------------------------------------------

    private void loadHome() {
        // Fills the markers in the bundled template; if the template is missing, a bare heading is
        // shown instead.
        String html = readResource(HOME_RESOURCE);
        if (html == null) {
            engine.loadContent("<h1>AGR Documentation</h1>");
            return;
        }
        html = html.replace("<!--BANNER-->", bannerHtml(bannerSrc));
        if (bannerSrc != null) {
            // The extra body class is added only when a banner exists, so styles for pages with a
            // banner apply only then.
            html = html.replace("class=\"agr-doc-body\"", "class=\"agr-doc-body agr-has-banner\"");
        }
        html = html.replace("<!--ARTICLES-->", articlesHtml());
        html = html.replace("<!--GUIDES-->", guidesHtml());
        html = html.replace("{{DOCS_INDEX_URL}}", docPaths.indexUrl());
        html = html.replace("<!--NOTICE-->", homeNotice());

        try {
            // The page is written into the home directory next to the banner image, so the
            // relative img src resolves when it is loaded by file URI.
            Path homeFile = paths.home().resolve("doc-home.html");
            Files.writeString(homeFile, html, StandardCharsets.UTF_8);
            engine.load(homeFile.toUri().toString());
        } catch (IOException e) {
            // If the file cannot be written, the HTML is loaded directly as content.
            engine.loadContent(html);
        }
    }

    /** Extracts the banner (from the active theme; default fallback) into Home for <img>. */
    private String extractBanner() {
        // The active theme's banner comes first, then the bundled one; if neither exists or the
        // write fails, the result is null.
        byte[] png = null;
        if (activeThemeBanner != null) {
            png = activeThemeBanner.get();
        }
        if (png == null) {
            png = readResourceBytes(BANNER_RESOURCE);
        }
        if (png == null) {
            return null;
        }
        try {
            Files.write(paths.home().resolve("doc-home-banner.png"), png);
            bannerVersion++;
            return "doc-home-banner.png?v=" + bannerVersion;
        } catch (IOException e) {
            return null;
        }
    }

    /** @return The banner <img> block, or empty when there is no banner. */
    private String bannerHtml(String src) {
        if (src == null) {
            return "";
        }
        return "<div class=\"agr-doc-banner\"><img class=\"agr-doc-banner-img\" alt=\"AGR\" src=\""
                + src + "\"></div>";
    }

    /** Builds the "About AGR" tile list, split into two side-by-side columns. */
    private String articlesHtml() {
        List<DocGuides.Guide> all = DocGuides.load(docPaths, "agr-articles.json");
        if (all.isEmpty()) {
            return "";
        }
        // The first column gets the extra item: 5 articles split 3 and 2; a single article gives
        // one full column and one empty one.
        int half = (all.size() + 1) / 2;
        StringBuilder sb = new StringBuilder();
        sb.append("<section class=\"agr-doc-guides-section\">");
        sb.append("<h2 class=\"agr-doc-section\">About AGR</h2>");
        sb.append("<div class=\"agr-doc-columns\">");
        sb.append(articleCard(all.subList(0, half)));
        sb.append(articleCard(all.subList(half, all.size())));
        sb.append("</div></section>");
        return sb.toString();
    }

    /** @return One column containing the given articles as linked rows. */
    private String articleCard(List<DocGuides.Guide> entries) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"agr-doc-column\">");
        for (DocGuides.Guide g : entries) {
            // Link targets go through attr and the visible text through esc, so quotes and angle
            // brackets in guide data cannot break the markup.
            String url = docPaths.pageUrl(g.htmlPage());
            sb.append("<a class=\"agr-doc-column-item\" href=\"").append(attr(url)).append("\">");
            sb.append("<span class=\"agr-doc-guide-name\">").append(esc(g.name())).append("</span>");
            sb.append("<span class=\"agr-doc-guide-desc\">").append(esc(g.description())).append("</span>");
            sb.append("</a>");
        }
        sb.append("</div>");
        return sb.toString();
    }

    /** Builds the "Guides" tile list. */
    private String guidesHtml() {
        return listSection("Guides", DocGuides.load(docPaths));
    }

    /** @return A titled tile section, or empty when there are no entries. */
    private String listSection(String title, List<DocGuides.Guide> entries) {
        if (entries.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<section class=\"agr-doc-guides-section\">");
        sb.append("<h2 class=\"agr-doc-section\">").append(esc(title)).append("</h2>");
        sb.append("<div class=\"agr-doc-guides\">");
        for (DocGuides.Guide g : entries) {
            String url = docPaths.pageUrl(g.htmlPage());
            sb.append("<a class=\"agr-doc-guide\" href=\"").append(attr(url)).append("\">");
            sb.append("<span class=\"agr-doc-guide-name\">").append(esc(g.name())).append("</span>");
            sb.append("<span class=\"agr-doc-guide-desc\">").append(esc(g.description())).append("</span>");
            sb.append("</a>");
        }
        sb.append("</div></section>");
        return sb.toString();
    }

    /** @return Text escaped for HTML element content. */
    private static String esc(String s) {
        // The ampersand is replaced first so the entities added after it are not escaped twice;
        // "a<b & c" becomes "a&lt;b &amp; c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** @return Text escaped for use inside a double-quoted HTML attribute. */
    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;");
    }

    private String homeNotice() {
        // The notice appears only when the docs are not local, telling the user how to point
        // docsPath at a local copy.
        if (docPaths.isLocal()) {
            return "";
        }
        return "<p class=\"agr-doc-text\">Local documentation was not found, so the link above "
                + "opens the online docs. To read a local copy, set <code>docsPath</code> in "
                + "<code>~/.agr/config.yaml</code> to your <code>docs/html</code> directory.</p>";
    }

    // ---- Search index + results popup -----------------------------------------------

    private void startSearchIndex() {
        // The index is always created, but it is built only for local docs; without them the
        // search field is disabled for good.
        searchIndex = new DocSearchIndex(docPaths.markdownDir(), docPaths.htmlDir(), paths.docIndexDir());
        if (docPaths.isLocal()) {
            updateSearchPrompt();
            // The completion callback goes through Platform.runLater, so the prompt is changed on
            // the FX thread whichever thread finishes the build.
            searchIndex.buildAsync(() -> Platform.runLater(this::updateSearchPrompt));
        } else {
            searchField.setDisable(true);
            searchField.setPromptText("search unavailable (no local docs)");
        }
    }

    private void updateSearchPrompt() {
        // The prompt reports the index state: ready, "unavailable", or anything else, which is
        // shown as still indexing.
        if (searchIndex.isReady()) {
            searchField.setPromptText("search docs...");
        } else if ("unavailable".equals(searchIndex.state())) {
            searchField.setPromptText("search unavailable");
        } else {
            searchField.setPromptText("indexing docs...");
        }
    }

    private void buildResultsPopup() {
        resultsList.getStyleClass().add("agr-doc-results");
        resultsList.setPrefWidth(460);
        resultsList.setMaxHeight(320);
        // A fixed cell height keeps scrolling through the list cheap and gives the 320 pixel
        // maximum about 11 visible rows.
        resultsList.setFixedCellSize(28);
        // The list never takes focus, so typing stays in the search field and the arrow keys are
        // forwarded by onSearchKey.
        resultsList.setFocusTraversable(false);
        resultsList.setCellFactory(lv -> resultCell());
        resultsList.setOnMouseClicked(e -> openSelectedResult());
        searchPopup.getContent().add(resultsList);
        // Auto-hide closes the popup when the user clicks elsewhere; auto-fix keeps it inside the
        // screen.
        searchPopup.setAutoHide(true);
        searchPopup.setAutoFix(true);
    }

    private ListCell<DocSearchIndex.Hit> resultCell() {
        return new ListCell<DocSearchIndex.Hit>() {
            @Override
            protected void updateItem(DocSearchIndex.Hit hit, boolean empty) {
                super.updateItem(hit, empty);
                if (empty || (hit == null)) {
                    setGraphic(null);
                    return;
                }
                // Each hit shows its name, followed by its snippet after two spaces when the
                // snippet is not blank.
                Text name = new Text(hit.name());
                name.getStyleClass().add("agr-doc-result-title");
                TextFlow flow = new TextFlow(name);
                if (!hit.snippet().isBlank()) {
                    Text snippet = new Text("  " + hit.snippet());
                    snippet.getStyleClass().add("agr-doc-result-snippet");
                    flow.getChildren().add(snippet);
                }
                setGraphic(flow);
                // Each rendered cell reports its index, which is how scrolling near the end
                // triggers the next page.
                maybeLoadMore(getIndex());
            }
        };
    }

    private void runSearch(String query) {
        // Clearing the flag lets the new query page on its own; a loadMore call still queued will
        // read currentPage, which now holds the new query's page.
        loadingMore = false;
        // The old hits go first, so Enter opens nothing when the new query has none.
        resultsList.getItems().clear();
        // A blank query, or an index that is not ready yet, clears the results and hides the popup
        // without searching.
        if ((query == null) || query.isBlank() || !searchIndex.isReady()) {
            currentPage = null;
            hideResults();
            return;
        }
        currentPage = searchIndex.searchFirst(query, PAGE_SIZE);
        if (currentPage.hits().isEmpty()) {
            hideResults();
            return;
        }
        resultsList.getItems().setAll(currentPage.hits());
        // The first hit is selected so pressing Enter at once opens the best match.
        resultsList.getSelectionModel().select(0);
        resultsList.scrollTo(0);
        showResults();
    }

    /** Appends the next page when the user scrolls near the bottom of the results. */
    private void maybeLoadMore(int renderedIndex) {
        if (loadingMore || (currentPage == null) || !currentPage.hasMore()) {
            return;
        }
        // With 50 items loaded and a lookahead of 5, a cell at index 45 or later queues the next
        // page.
        if (renderedIndex >= (resultsList.getItems().size() - LOAD_LOOKAHEAD)) {
            loadingMore = true;
            // The append is deferred with runLater, so the list's items do not change while a cell
            // is still being updated.
            Platform.runLater(this::loadMore);
        }
    }

    private void loadMore() {
        try {
            if ((currentPage == null) || !currentPage.hasMore()) {
                return;
            }
            DocSearchIndex.Page next = searchIndex.searchMore(currentPage, PAGE_SIZE);
            if (!next.hits().isEmpty()) {
                resultsList.getItems().addAll(next.hits());
            }
            // currentPage moves forward even when the page is empty, so hasMore on the new page
            // decides whether paging goes on.
            currentPage = next;
        } finally {
            // The flag is cleared in finally, so an exception from the index does not stop paging
            // for good.
            loadingMore = false;
        }
    }

    private void showResults() {
        // localToScreen returns null while the field is not in a showing window, and then no popup
        // is shown.
        Bounds b = searchField.localToScreen(searchField.getBoundsInLocal());
        if (b == null) {
            return;
        }
        resultsList.setPrefWidth(searchField.getWidth());
        if (!searchPopup.isShowing()) {
            // The popup opens just under the search field's left edge, and its width is matched to
            // the field on every call.
            searchPopup.show(searchField, b.getMinX(), b.getMaxY());
            // Popup has its own scene; mirror this window's stylesheets.
            if ((stage.getScene() != null) && (searchPopup.getScene() != null)) {
                searchPopup.getScene().getStylesheets().setAll(stage.getScene().getStylesheets());
            }
        }
    }

    private void hideResults() {
        if (searchPopup.isShowing()) {
            searchPopup.hide();
        }
    }

    private void onSearchKey(KeyEvent e) {
        // When the popup is hidden, the arrow keys and Escape pass to the field as normal.
        if (!searchPopup.isShowing()) {
            return;
        }
        if (e.getCode() == KeyCode.DOWN) {
            moveSelection(1);
            e.consume();
        } else if (e.getCode() == KeyCode.UP) {
            moveSelection(-1);
            e.consume();
        } else if (e.getCode() == KeyCode.ESCAPE) {
            hideResults();
            e.consume();
        }
    }

    private void moveSelection(int delta) {
        int n = resultsList.getItems().size();
        if (n == 0) {
            return;
        }
        int i = resultsList.getSelectionModel().getSelectedIndex();
        // floorMod wraps both ways: with 5 hits, up from 0 goes to 4; with no selection (-1), down
        // goes to 0.
        int next = Math.floorMod(i + delta, n);
        resultsList.getSelectionModel().select(next);
        resultsList.scrollTo(next);
    }

    private void openSelectedResult() {
        DocSearchIndex.Hit hit = resultsList.getSelectionModel().getSelectedItem();
        if (hit == null) {
            return;
        }
        hideResults();
        // Hit paths are relative to the html root, like the argument to showPage.
        engine.load(docPaths.pageUrl(hit.htmlPath()));
    }

    // ---- Find in page ---------------------------------------------------------------

    private void onSceneKey(KeyEvent e) {
        // The checks run in order and stop at the first match; Escape is taken only while the find
        // bar is visible, so otherwise it goes on to the focused control.
        if (FIND_KEY.match(e)) {
            showFindBar();
            e.consume();
        } else if ((e.getCode() == KeyCode.ESCAPE) && findBar.isVisible()) {
            hideFindBar();
            e.consume();
        } else if (keyBindings.matches(AgrAction.FONT_INCREASE, e)) {
            zoomBy(+1);
            e.consume();
        } else if (keyBindings.matches(AgrAction.FONT_DECREASE, e)) {
            zoomBy(-1);
            e.consume();
        } else if (keyBindings.matches(AgrAction.FONT_RESET, e)) {
            applyZoom(1.0);
            e.consume();
        }
    }

    /** Wraps the WebView in a stack so the zoom indicator floats over its corner. */
    private javafx.scene.Parent buildWebArea(WebView webView) {
        zoomLabel = new javafx.scene.control.Label();
        zoomLabel.getStyleClass().add("agr-doc-zoom");
        // The label ignores the mouse, so clicks and scrolls reach the page underneath it.
        zoomLabel.setMouseTransparent(true);
        zoomLabel.setVisible(false);
        javafx.scene.layout.StackPane.setAlignment(zoomLabel, javafx.geometry.Pos.BOTTOM_RIGHT);
        javafx.scene.layout.StackPane.setMargin(zoomLabel, new javafx.geometry.Insets(0, 20, 20, 0));

        // The indicator stays fully visible for 1.1 s, fades out over 0.4 s, and is then hidden.
        zoomFade = new javafx.animation.FadeTransition(javafx.util.Duration.millis(400), zoomLabel);
        zoomFade.setFromValue(1.0);
        zoomFade.setToValue(0.0);
        zoomFade.setDelay(javafx.util.Duration.millis(1100));
        zoomFade.setOnFinished(e -> zoomLabel.setVisible(false));
        return new javafx.scene.layout.StackPane(webView, zoomLabel);
    }

    /** Zooms one step in (+1) or out (-1). */
    private void zoomBy(int direction) {
        // From 1.0, one step in gives 1.1, shown as 110%; a step past a limit is clamped, so at
        // 3.0 another step in stays at 3.0.
        applyZoom(zoom + (direction * ZOOM_STEP));
    }

    /** Applies a zoom factor, stores it in the config, and pops the indicator. */
    private void applyZoom(double value) {
        zoom = clampZoom(value);
        webView.setZoom(zoom);
        // The zoom is only set in the config here; saving the config is left to other code.
        config.setDocWindowZoom(zoom);
        showZoomIndicator();
    }

    private void showZoomIndicator() {
        zoomLabel.setText(Math.round(zoom * 100) + "%");
        // Stopping and replaying restarts the delay, so repeated zooming keeps the label visible
        // until the user pauses.
        zoomFade.stop();
        zoomLabel.setOpacity(1.0);
        zoomLabel.setVisible(true);
        zoomFade.playFromStart();
    }

    private static double clampZoom(double v) {
        return Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, v));
    }

    private void showFindBar() {
        findBar.setManaged(true);
        findBar.setVisible(true);
        // Focus moves to the field with its old text selected, so typing replaces the previous
        // search term.
        findField.requestFocus();
        findField.selectAll();
    }

    private void hideFindBar() {
        findBar.setManaged(false);
        findBar.setVisible(false);
    }

    private void findInPage(String term) {
        if ((term == null) || term.isBlank()) {
            return;
        }
        // The arguments to window.find ask for a search that ignores case, goes forward and wraps,
        // so pressing Next repeatedly cycles through the matches.
        String js = "window.find('" + jsEscape(term) + "', false, false, true)";
        try {
            engine.executeScript(js);
        } catch (Exception e) {
            // ignore find failures
        }
    }

    private static String jsEscape(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled; it's becomes it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    // ---- Window placement -----------------------------------------------------------

    private void placeWindow() {
        stage.setWidth(config.getDocWindowWidth());
        stage.setHeight(config.getDocWindowHeight());
        double x = config.getDocWindowX();
        double y = config.getDocWindowY();
        // NaN for either coordinate means there is no saved position, and the window is then
        // centered on its owner.
        if (!Double.isNaN(x) && !Double.isNaN(y)) {
            stage.setX(x);
            stage.setY(y);
        } else {
            centerOnOwner();
        }
    }

    private void centerOnOwner() {
        // The position is set only when the owner is showing; otherwise the stage keeps its
        // default placement.
        if (owner.isShowing()) {
            // Centering uses the configured size, which placeWindow has just applied to the stage.
            stage.setX(owner.getX() + ((owner.getWidth() - config.getDocWindowWidth()) / 2.0));
            stage.setY(owner.getY() + ((owner.getHeight() - config.getDocWindowHeight()) / 2.0));
        }
    }

    private void recordBounds() {
        // The bounds are copied into the config first, and the callback that persists them runs
        // after that.
        config.setDocWindowX(stage.getX());
        config.setDocWindowY(stage.getY());
        config.setDocWindowWidth(stage.getWidth());
        config.setDocWindowHeight(stage.getHeight());
        if (onPersistBounds != null) {
            onPersistBounds.run();
        }
    }

    // ---- Resource reading -----------------------------------------------------------

    private static String readResource(String path) {
        // Returns null when the resource is missing or cannot be read, and loadHome then falls
        // back to a plain heading.
        try (InputStream in = DocWindow.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readResourceBytes(String path) {
        // Same contract as readResource but returns the raw bytes, which the banner needs since it
        // is an image.
        try (InputStream in = DocWindow.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }
}
