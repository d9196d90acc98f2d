/*
 * Ties a replaceable Aussom engine to the window's editor, transcript, graphics pane, inspector
 * and Hogan chat. Editor text goes through submit() to the single "agr-engine" runner thread; the
 * result comes back to the FX thread, which prints any error and, only if the engine was not
 * replaced meanwhile, refreshes the inspector and fires the theme's graphics-ready callback.
 * resetEngine() swaps the engine through engineFactory and binds the draw pane, inspector and
 * theme context again. Hogan requests run on their own thread; each proposed program is checked by
 * Sandbox in a fresh engine before showResult() may load it into the editor or submit it. exit()
 * stops everything in order, then saves the key bindings and settings.
 */
package com.jalsalix.agr.ui;

import com.aussom.Engine;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomType;
import com.jalsalix.agr.ai.HoganLoop;
import com.jalsalix.agr.ai.HoganPrompts;
import com.jalsalix.agr.ai.LoopChatModel;
import com.jalsalix.agr.ai.LoopResult;
import com.jalsalix.agr.bridge.AgrBridge;
import com.jalsalix.agr.bridge.ThemeBridge;
import com.jalsalix.agr.bridge.ThemeContext;
import com.jalsalix.agr.bridge.ThemeHooks;
import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.EditorCommands;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.lsp.CompletionResult;
import com.jalsalix.agr.lsp.LspClient;
import com.jalsalix.agr.model.ModelDownloader;
import com.jalsalix.agr.model.ModelEntry;
import com.jalsalix.agr.model.ModelRegistry;
import com.jalsalix.agr.model.ModelStore;
import com.jalsalix.agr.sandbox.Sandbox;
import com.jalsalix.agr.session.InspectorModel;
import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.store.Config;
import com.jalsalix.agr.ui.help.DocPaths;
import com.jalsalix.agr.ui.help.DocSearchIndex;
import com.jalsalix.agr.ui.help.DocWindow;
import com.jalsalix.aussom.stdlib.FxTitleBarButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;

import okhttp3.OkHttpClient;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.TextEdit;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.StyleClassedTextArea;

/**
 * The agr main window: the code editor, the transcript the engine's {@link OutputLog} writes to,
 * the graphics pane scripts draw into, the {@link InspectorPane}, and the actions of
 * {@link AgrAction}'s GLOBAL and font contexts.
 */
public final class Shell {
    private static final Logger LOG = Logger.getLogger(Shell.class.getName());

    /** Editor and transcript font size: default and bounds, in pixels. */
    private static final double FONT_DEFAULT = 14;
    private static final double FONT_MIN = 8;
    private static final double FONT_MAX = 40;

    /** The theme the window opens with. */
    public static final String DEFAULT_THEME = "Dark";

    /**
     * System property naming a folder URL that model files are downloaded from instead of each
     * entry's own URL (a mirror): the file is {@code <url>/<file>}.
     */
    public static final String MODELS_URL_PROPERTY = "agr.modelsUrl";

    /** How long the sandbox check of a Hogan program may run. */
    private static final long SANDBOX_MILLIS = 5000;

    /** The Shell's own stylesheet, loaded under the theme's. */
    private static final String SHELL_CSS = Shell.class.getResource("shell.css").toExternalForm();

    private final Stage stage;
    private final AgrPaths paths;
    private final Config config;
    private final KeyBindings keys;
    private final Themes themes;
    /**
     * Called with this shell in newEngine() for the working engine, and again in sendChat() for
     * every program Hogan checks, so sandbox runs never touch the shell's own engine.
     */
    private final Function<Shell, Engine> engineFactory;

    /**
     * The editor gets listeners from several places: EditorCommands, the completion key filter and
     * focus listener, and the text listener that feeds the language server.
     */
    private final CodeArea editor = new CodeArea();
    private final StyleClassedTextArea transcript = new StyleClassedTextArea();
    /**
     * Bound as the current engine's draw pane in newEngine(); unbound from the old engine and
     * emptied on resetEngine().
     */
    private final Pane graphics = new Pane();
    /** The pane a theme may decorate, above the work area. */
    private final Pane decoration = new Pane();
    private final InspectorPane inspector = new InspectorPane();
    /**
     * Final but assigned in the constructor; it must exist before docWindow is built and before
     * applyTheme() sets its stylesheets.
     */
    private final Scene scene;
    private final DocWindow docWindow;
    /** Highlighting, diagnostics and completion for the editor. */
    private final LspClient lsp = new LspClient(editor);
    /**
     * Auto-hides, and is also hidden whenever the editor loses focus; its content is
     * completionList.
     */
    private final Popup completionPopup = new Popup();
    private final ListView<CompletionItem> completionList = new ListView<>();
    private final StyleClassedTextArea chatLog = new StyleClassedTextArea();
    private final TextField chatInput = new TextField();
    /**
     * Its disabled state doubles as the "request in progress" guard: sendChat() returns at once
     * while it is disabled, which also covers the CHAT_SEND key.
     */
    private final Button chatSend = new Button("Send");
    private final Button chatStop = new Button("Stop");

    /** One engine run at a time, off the FX thread. */
    private final ExecutorService runner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agr-engine");
        // A daemon thread, so a run still in progress does not keep the JVM alive after the window
        // closes.
        t.setDaemon(true);
        return t;
    });

    /**
     * Replaced by resetEngine(); each submission captures the value at submit time so the
     * FX-thread callback can tell whether a reset happened during the run.
     */
    private Engine engine;
    /**
     * Rebuilt by every bindTheme(), so a theme change or engine reset gives theme scripts a new
     * context.
     */
    private ThemeContext themeContext;
    /**
     * Set by fireGraphicsReady() and cleared by bindTheme(), so the graphics-ready callback runs
     * at most once per theme binding, after the first run that follows it.
     */
    private boolean graphicsReadyFired;
    private String theme = DEFAULT_THEME;
    private double fontSize = FONT_DEFAULT;

    /**
     * Submitted texts, oldest first; a text equal to the newest entry is not added again.
     */
    private final List<String> history = new ArrayList<>();
    /** Position while walking the history; history.size() means the text being written. */
    private int historyIndex;
    /**
     * The unsent editor text, saved when historyPrevious() leaves the bottom of the history and
     * put back when historyNext() returns there.
     */
    private String draft = "";

    private final ModelStore modelStore;
    /** Loaded on the first request, from the first downloaded model. */
    private LoopChatModel chatModel;
    /**
     * Built lazily by docIndex(); stays null while no local documentation is found.
     */
    private DocSearchIndex docIndex;

    /**
     * Builds the window on {@code stage}; {@link #show()} opens it.
     *
     * @param engineFactory makes a new engine writing to this shell (at start and on Reset Engine)
     */
    public Shell(Stage stage, AgrPaths paths, Config config, KeyBindings keys, Themes themes,
                 Function<Shell, Engine> engineFactory) {
        this.stage = stage;
        this.paths = paths;
        this.config = config;
        this.keys = keys;
        this.themes = themes;
        this.engineFactory = engineFactory;
        // Models live under the agr folder's models directory; the Hogan dialog and chatModel()
        // share this one store.
        this.modelStore = new ModelStore(paths.modelsDir());

        editor.getStyleClass().add("agr-editor");
        editor.setParagraphGraphicFactory(LineNumberFactory.get(editor));
        // Hands the editor, the bindings and the submit and history callbacks to EditorCommands;
        // the instance is not stored.
        new EditorCommands(editor, keys, this::submit, this::historyPrevious, this::historyNext);
        buildCompletion();

        transcript.getStyleClass().add("agr-transcript");
        transcript.setEditable(false);
        transcript.setWrapText(true);

        graphics.getStyleClass().add("agr-graphics");
        decoration.getStyleClass().add("agr-decoration");

        BorderPane content = new BorderPane();
        // The menu bar and the theme decoration pane are stacked above the work area.
        content.setTop(new VBox(buildMenuBar(), decoration));
        content.setCenter(buildWorkArea());

        // Must run before the stage is shown, since it sets the stage style; the title bar's close
        // button goes through exit() like the menu item.
        Parent root = AgrWindowDecorations.decorate(stage, "agr", content, true,
                List.of(FxTitleBarButton.MINIMIZE, FxTitleBarButton.MAXIMIZE, FxTitleBarButton.CLOSE),
                this::exit);
        scene = new Scene(root, 1200, 800);
        // A scene filter sees key presses before the focused node, so onKey() can take global
        // actions away from the editor by consuming them.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::onKey);
        stage.setScene(scene);
        stage.setTitle("agr");
        // The system close request is consumed so exit() performs the full shutdown and closes the
        // stage itself.
        stage.setOnCloseRequest(e -> {
            e.consume();
            exit();
        });

        // The theme stylesheet is passed as a supplier that reads the theme field when called, so
        // the documentation window follows later theme changes.
        docWindow = new DocWindow(stage, scene, config, paths, config::save,
                () -> themes.cssUrl(theme), () -> null, keys);

        // Order matters: newEngine() must come before applyTheme(), because bindTheme() binds the
        // theme context to the engine, and applyTheme() also needs scene and docWindow already
        // built.
        applyFontSize();
        newEngine();
        applyTheme(DEFAULT_THEME);
        startLsp();
    }

    /** Starts the language server; every edit is then sent to it for tokens and diagnostics. */
    private void startLsp() {
        try {
            // A failure here only disables language features; the editor and engine keep working
            // and the reason goes to the transcript.
            lsp.start();
            // The current text is sent once before the listener exists; afterwards every text
            // change sends the whole document again.
            lsp.setDocument(editor.getText());
            editor.textProperty().addListener((obs, was, now) -> lsp.setDocument(now));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "The language server did not start", e);
            output("The language server did not start: " + e.getMessage() + "\n", "out-warn");
        }
    }

    /** Opens the window and puts the caret in the editor. */
    public void show() {
        stage.show();
        editor.requestFocus();
    }

    // ---- layout ----

    private MenuBar buildMenuBar() {
        Menu file = new Menu("File", null,
                item("Clear Output", this::clearOutput),
                item("Reset Engine", this::resetEngine),
                item("Exit", this::exit));

        Menu themeMenu = new Menu("Theme");
        ToggleGroup group = new ToggleGroup();
        // One radio item per available theme, all in one toggle group; the initial selection reads
        // the theme field, which still holds DEFAULT_THEME here.
        for (String name : themes.available()) {
            RadioMenuItem mi = new RadioMenuItem(name);
            mi.setToggleGroup(group);
            mi.setSelected(name.equals(theme));
            mi.setOnAction(e -> applyTheme(name));
            themeMenu.getItems().add(mi);
        }
        // Re-syncs the radio items each time the menu opens, because Next Theme and other
        // applyTheme() callers change the theme without touching the toggle group.
        themeMenu.setOnShowing(e -> group.getToggles().forEach(
                t -> t.setSelected(((RadioMenuItem) t).getText().equals(theme))));
        Menu view = new Menu("View", null, themeMenu,
                item("Next Theme", () -> applyTheme(themes.next(theme))),
                item(AgrAction.FONT_INCREASE.label(), () -> changeFont(1)),
                item(AgrAction.FONT_DECREASE.label(), () -> changeFont(-1)),
                item(AgrAction.FONT_RESET.label(), () -> changeFont(0)));
        Menu hogan = new Menu("Hogan", null,
                item(AgrAction.DIALOG_HOGAN.label(), this::showHoganConfiguration));
        Menu help = new Menu("Help", null,
                item(AgrAction.DIALOG_HELP.label(), this::showDocumentation),
                item(AgrAction.DIALOG_KEYBINDINGS.label(), this::showKeyBindings),
                item(AgrAction.DIALOG_ABOUT.label(), this::showAbout));
        MenuBar bar = new MenuBar(file, view, hogan, help);
        bar.getStyleClass().add("agr-menu");
        return bar;
    }

    private static MenuItem item(String text, Runnable action) {
        MenuItem mi = new MenuItem(text);
        mi.setOnAction(e -> action.run());
        return mi;
    }

    private Node buildWorkArea() {
        Button run = new Button("Run");
        run.getStyleClass().add("agr-run");
        run.setOnAction(e -> submit());
        Button historyButton = new Button("History");
        historyButton.setOnAction(e -> showHistory(historyButton));
        Button clear = new Button("Clear Output");
        clear.setOnAction(e -> clearOutput());
        HBox bar = new HBox(6, run, historyButton, clear);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(4));
        bar.getStyleClass().add("agr-editor-bar");

        VirtualizedScrollPane<CodeArea> editorScroll = new VirtualizedScrollPane<>(editor);
        VBox.setVgrow(editorScroll, Priority.ALWAYS);
        VBox editorBox = new VBox(bar, editorScroll);

        // Transcript on top, editor with its button bar below, splitting the height 55 to 45.
        SplitPane left = new SplitPane(new VirtualizedScrollPane<>(transcript), editorBox);
        left.setOrientation(Orientation.VERTICAL);
        left.setDividerPositions(0.55);

        // The Hogan tab is third here; the listener below finds it by index 2, so reordering these
        // tabs changes which tab starts the index build.
        TabPane tabs = new TabPane(
                tab("Graphics", graphics),
                tab("Inspector", inspector),
                tab("Hogan", buildChat()));
        // The documentation index Hogan reads builds while the first request is being written.
        tabs.getTabs().get(2).setOnSelectionChanged(e -> docIndex());
        tabs.getStyleClass().add("agr-side");
        // The inspector's own reset action goes through the same resetEngine() as the File menu.
        inspector.setOnResetEngine(this::resetEngine);

        SplitPane main = new SplitPane(left, tabs);
        main.setDividerPositions(0.6);
        return main;
    }

    private static Tab tab(String title, Node content) {
        Tab t = new Tab(title, content);
        t.setClosable(false);
        return t;
    }

    // ---- keys ----

    /** GLOBAL actions anywhere in the window; font size while the editor or transcript has focus. */
    private void onKey(KeyEvent e) {
        // The first matching binding wins; global actions are checked regardless of focus, and
        // font actions only when the editor or transcript has focus.
        Runnable action = null;
        if (keys.matches(AgrAction.APP_EXIT, e)) action = this::exit;
        else if (keys.matches(AgrAction.DIALOG_ABOUT, e)) action = this::showAbout;
        else if (keys.matches(AgrAction.DIALOG_KEYBINDINGS, e)) action = this::showKeyBindings;
        else if (keys.matches(AgrAction.DIALOG_HELP, e)) action = this::showDocumentation;
        else if (keys.matches(AgrAction.DIALOG_HOGAN, e)) action = this::showHoganConfiguration;
        else if (keys.matches(AgrAction.OUTPUT_CLEAR, e)) action = this::clearOutput;
        else if (editor.isFocused() || transcript.isFocused()) {
            if (keys.matches(AgrAction.FONT_INCREASE, e)) action = () -> changeFont(1);
            else if (keys.matches(AgrAction.FONT_DECREASE, e)) action = () -> changeFont(-1);
            else if (keys.matches(AgrAction.FONT_RESET, e)) action = () -> changeFont(0);
        }
        // Only a matched key is consumed; everything else continues on to the focused node.
        if (action != null) {
            e.consume();
            action.run();
        }
    }

    // ---- output ----

    /**
     * Appends {@code text} to the transcript in {@code styleClass} (one of OutputLog's
     * {@code out-*} classes). FX thread only.
     */
    public void output(String text, String styleClass) {
        // The caret is moved to the end after appending so the view follows new output.
        transcript.append(text, styleClass);
        transcript.requestFollowCaret();
        transcript.moveTo(transcript.getLength());
    }

    /** Empties the transcript. */
    public void clearOutput() {
        transcript.clear();
    }

    // ---- running ----

    /**
     * Runs the editor text in the engine: the text is echoed to the transcript and kept in the
     * history, the editor is emptied, and the inspector refreshes once the run ends.
     */
    public void submit() {
        String src = editor.getText();
        // Blank input is ignored entirely: no history entry, no echo, and the editor keeps its
        // text.
        if (src.isBlank()) return;
        // Only consecutive duplicates are skipped: running "a", "a", "b", "a" stores "a", "b",
        // "a".
        if (history.isEmpty() || !history.get(history.size() - 1).equals(src)) history.add(src);
        // Setting the index to history.size() puts history walking back at the text being written.
        historyIndex = history.size();
        draft = "";
        editor.clear();
        // The echo always ends with a newline, so following output starts on its own line.
        output(src.endsWith("\n") ? src : src + "\n", "out-log");
        // Captured so the run uses the engine current at submit time even if a reset replaces it
        // before the queued task starts.
        Engine eng = engine;
        // Tasks on the single-thread runner run one after another in submission order, so quick
        // submissions queue rather than overlap.
        runner.submit(() -> {
            String error = run(eng, src);
            Platform.runLater(() -> {
                if (error != null) output(error + "\n", "out-err");
                // After a reset the old engine's error is still printed, but the inspector and
                // graphics callback are left to the new engine.
                if (eng == engine) {
                    inspector.refresh();
                    fireGraphicsReady();
                }
            });
        });
    }

    /** Runs src in eng; the error text when it fails to parse or ends in an exception, else null. */
    private static String run(Engine eng, String src) {
        try {
            // Called before every run, pairing with the cancel() calls in resetEngine() and
            // exit().
            eng.clearCancel();
            AussomType r = eng.evalParsedScript(eng.parseScriptLine(src, 1));
            // A parse failure gives the aussomException message, a returned exception value its
            // value string, and any other RuntimeException its toString(); a normal result gives
            // null.
            return r != null && r.isEx() ? r.getValueString() : null;
        } catch (aussomException e) {
            return e.getMessage();
        } catch (RuntimeException e) {
            return String.valueOf(e);
        }
    }

    /**
     * Throws the engine away and starts a new one: variables, classes and the graphics pane are
     * cleared; editor, transcript and history are kept.
     */
    public void resetEngine() {
        Engine old = engine;
        // The old engine is cancelled and detached from the graphics pane and theme context before
        // its replacement is made, and the theme hooks are cleared.
        old.cancel();
        AgrBridge.bindDrawPane(old, null);
        ThemeBridge.bindContext(old, null);
        ThemeHooks.clear();
        graphics.getChildren().clear();
        newEngine();
        // Binds a fresh theme context to the new engine, which also clears the decoration pane and
        // re-arms the graphics-ready callback.
        bindTheme();
        output("Engine reset.\n", "out-info");
    }

    private void newEngine() {
        engine = engineFactory.apply(this);
        AgrBridge.bindDrawPane(engine, graphics);
        // The inspector gets a new model over the new engine and its script environment, so it
        // never shows the discarded engine's variables.
        inspector.setModel(new InspectorModel(engine, engine.getScriptEnvironment()));
    }

    /** The window. */
    public Stage getStage() {
        return stage;
    }

    /** The engine submissions run in. */
    public Engine getEngine() {
        return engine;
    }

    /** Calls the theme's graphics-ready callback once the graphics pane is up. */
    private void fireGraphicsReady() {
        // Nothing happens without a theme context or a registered callback; the flag keeps it to
        // one call per binding.
        if (graphicsReadyFired || themeContext == null || themeContext.getGraphicsReadyCallback() == null) return;
        graphicsReadyFired = true;
        var cb = themeContext.getGraphicsReadyCallback();
        // The callback runs on the runner thread with an empty argument list, after any queued
        // runs and off the FX thread.
        runner.submit(() -> cb.call(cb.getEnv(), new AussomList()));
    }

    // ---- completion ----

    private void buildCompletion() {
        completionList.getStyleClass().add("agr-completion");
        completionList.setPrefSize(360, 200);
        // Each row shows the item's label, followed by its detail after two spaces when there is
        // one.
        completionList.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(CompletionItem item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null
                        : item.getLabel() + (item.getDetail() == null ? "" : "  " + item.getDetail()));
            }
        });
        completionList.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) acceptCompletion();
        });
        completionPopup.getContent().add(completionList);
        completionPopup.setAutoHide(true);
        // The editor keeps the focus; while the popup shows, the completion keys go to it first.
        // The popup window may get the keys itself, so its list has the same filter.
        editor.addEventFilter(KeyEvent.KEY_PRESSED, this::onCompletionKey);
        completionList.addEventFilter(KeyEvent.KEY_PRESSED, this::onCompletionKey);
        // Keeps the list from taking focus away from the editor, so the focus listener below does
        // not hide the popup when it opens.
        completionList.setFocusTraversable(false);
        editor.focusedProperty().addListener((obs, was, now) -> {
            if (!now) completionPopup.hide();
        });
    }

    private void onCompletionKey(KeyEvent e) {
        // While the popup shows, accept, dismiss, next and previous take priority; otherwise only
        // the trigger key is looked at.
        if (completionPopup.isShowing()) {
            Runnable r = null;
            if (keys.matches(AgrAction.COMPLETION_ACCEPT, e)) r = this::acceptCompletion;
            else if (keys.matches(AgrAction.COMPLETION_DISMISS, e)) r = completionPopup::hide;
            else if (keys.matches(AgrAction.COMPLETION_NEXT, e)) r = () -> moveCompletion(1);
            else if (keys.matches(AgrAction.COMPLETION_PREVIOUS, e)) r = () -> moveCompletion(-1);
            if (r != null) {
                e.consume();
                r.run();
                return;
            }
        }
        if (keys.matches(AgrAction.COMPLETION_TRIGGER, e)) {
            e.consume();
            requestCompletion();
        }
    }

    /** Asks the language server for completions at the caret and shows them in the popup. */
    public void requestCompletion() {
        // The text and caret are captured now so showCompletion() can drop a response that arrives
        // after further edits.
        String text = editor.getText();
        int caret = editor.getCaretPosition();
        // The language server is asked with the caret's paragraph and column as line and
        // character; the result arrives off the FX thread, hence the runLater.
        lsp.complete(text, editor.getCurrentParagraph(), editor.getCaretColumn())
                .thenAccept(r -> Platform.runLater(() -> showCompletion(r, text, caret)));
    }

    private void showCompletion(CompletionResult r, String text, int caret) {
        // A result for text that has since changed is stale.
        if (!editor.getText().equals(text) || editor.getCaretPosition() != caret || r.getItems().isEmpty()) {
            completionPopup.hide();
            return;
        }
        completionList.getItems().setAll(r.getItems());
        completionList.getSelectionModel().selectFirst();
        var b = editor.getCaretBounds();
        // Without caret bounds or a scene the list is filled but the popup stays hidden.
        if (b.isEmpty() || editor.getScene() == null) return;
        completionPopup.show(stage, b.get().getMinX(), b.get().getMaxY());
    }

    private void moveCompletion(int step) {
        var sel = completionList.getSelectionModel();
        int n = completionList.getItems().size();
        // Wraps at both ends: with 5 items, previous from index 0 selects 4 and next from 4
        // selects 0.
        sel.select(Math.floorMod(sel.getSelectedIndex() + step, n));
        completionList.scrollTo(sel.getSelectedIndex());
    }

    /**
     * Inserts the chosen item over the word before the caret (or its own edit range); a snippet
     * item starts a {@link SnippetSession} over its tab stops.
     */
    private void acceptCompletion() {
        CompletionItem item = completionList.getSelectionModel().getSelectedItem();
        completionPopup.hide();
        if (item == null) return;
        int caret = editor.getCaretPosition();
        int from = caret;
        String text = editor.getText();
        while (from > 0 && (Character.isLetterOrDigit(text.charAt(from - 1)) || text.charAt(from - 1) == '_')) from--;
        String insert = item.getInsertText() != null ? item.getInsertText() : item.getLabel();
        // Only the plain TextEdit side of the Either is used; its range replaces the word range
        // and its new text replaces the insert text.
        if (item.getTextEdit() != null && item.getTextEdit().isLeft()) {
            TextEdit edit = item.getTextEdit().getLeft();
            from = editor.getAbsolutePosition(edit.getRange().getStart().getLine(), edit.getRange().getStart().getCharacter());
            caret = editor.getAbsolutePosition(edit.getRange().getEnd().getLine(), edit.getRange().getEnd().getCharacter());
            insert = edit.getNewText();
        }
        // A snippet goes to SnippetSession with the same range; plain items are replaced in one
        // edit.
        if (item.getInsertTextFormat() == InsertTextFormat.Snippet) {
            SnippetSession.start(editor, from, caret, insert, keys);
        } else {
            editor.replaceText(from, caret, insert);
        }
    }

    // ---- history ----

    private void historyPrevious() {
        if (historyIndex == 0) return;
        // The draft is saved only when leaving the bottom. With history "a", "b" and "c" typed:
        // previous shows "b" and saves "c", previous shows "a", next shows "b", next restores "c".
        if (historyIndex == history.size()) draft = editor.getText();
        historyIndex--;
        editor.replaceText(history.get(historyIndex));
    }

    private void historyNext() {
        // At the bottom already, next does nothing, so the draft is not overwritten.
        if (historyIndex >= history.size()) return;
        historyIndex++;
        editor.replaceText(historyIndex == history.size() ? draft : history.get(historyIndex));
    }

    /** The history popup: HISTORY_RECALL (or a double click) loads the chosen entry. */
    private void showHistory(Node anchor) {
        if (history.isEmpty()) return;
        ListView<String> list = new ListView<>();
        // Newest entries first, with the newest selected; recalling one does not move
        // historyIndex.
        for (int i = history.size() - 1; i >= 0; i--) list.getItems().add(history.get(i));
        list.getSelectionModel().selectFirst();
        list.setPrefSize(420, 240);
        list.getStyleClass().add("agr-history");
        Popup popup = new Popup();
        popup.setAutoHide(true);
        popup.getContent().add(list);
        Runnable recall = () -> {
            String s = list.getSelectionModel().getSelectedItem();
            popup.hide();
            if (s != null) {
                editor.replaceText(s);
                editor.requestFocus();
            }
        };
        list.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (keys.matches(AgrAction.HISTORY_RECALL, e)) {
                e.consume();
                recall.run();
            }
        });
        list.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) recall.run();
        });
        // The popup opens just below the anchor button, in screen coordinates.
        var at = anchor.localToScreen(0, anchor.getBoundsInLocal().getHeight());
        popup.show(stage, at.getX(), at.getY());
        list.requestFocus();
    }

    // ---- theme and font ----

    /** Applies the named theme's stylesheet to the window and binds it for theme scripts. */
    public void applyTheme(String name) {
        theme = name;
        String css = themes.cssUrl(name);
        // The shell stylesheet comes first and the theme's is added after it, so the theme's rules
        // win where both set the same property; a null theme URL leaves the shell's rules alone.
        scene.getStylesheets().setAll(SHELL_CSS);
        if (css != null) scene.getStylesheets().add(css);
        // Hooks from the previous theme are dropped before the new context is bound.
        ThemeHooks.clear();
        bindTheme();
        docWindow.refreshTheme();
    }

    private void bindTheme() {
        // Builtin themes get no folder; user themes get theirs, so theme scripts can find their
        // own files.
        themeContext = new ThemeContext(decoration, themes.isBuiltin(theme) ? null : themes.themeDir(theme));
        decoration.getChildren().clear();
        graphicsReadyFired = false;
        ThemeBridge.bindContext(engine, themeContext);
    }

    /** The current theme's name. */
    public String getTheme() {
        return theme;
    }

    /** +1 / -1 steps the editor and transcript font size; 0 resets it. */
    private void changeFont(int step) {
        // Clamped between FONT_MIN and FONT_MAX: 14 plus 1 gives 15, 40 plus 1 stays 40, 8 minus 1
        // stays 8, and 0 always returns to 14. The size is not written to the settings.
        fontSize = step == 0 ? FONT_DEFAULT : Math.max(FONT_MIN, Math.min(FONT_MAX, fontSize + step));
        applyFontSize();
    }

    private void applyFontSize() {
        // Applied as an inline style on both areas, which takes precedence over the theme
        // stylesheets for font size.
        String style = "-fx-font-size: " + fontSize + "px;";
        editor.setStyle(style);
        transcript.setStyle(style);
    }

    // ---- dialogs ----

    /** The documentation window (F1). */
    public void showDocumentation() {
        docWindow.show();
    }

    /** The key bindings dialog (modal). */
    public void showKeyBindings() {
        new KeyBindingsDialog(stage, scene, keys).show();
    }

    /** The About box. */
    public void showAbout() {
        Alert a = new Alert(Alert.AlertType.INFORMATION,
                "agr - the Aussom REPL and editor.\n\nJava " + System.getProperty("java.version")
                        + ", JavaFX " + System.getProperty("javafx.runtime.version")
                        + "\nSettings: " + paths.home(),
                ButtonType.OK);
        a.initOwner(stage);
        a.setTitle(AgrAction.DIALOG_ABOUT.label());
        a.setHeaderText("agr");
        // The current stylesheets are copied once, so the box keeps the theme it opened with.
        a.getDialogPane().getStylesheets().setAll(scene.getStylesheets());
        a.show();
    }

    /**
     * The Hogan configuration: the bundled models with their state, downloading one into the
     * model store, cancelling a download and deleting a model.
     */
    public void showHoganConfiguration() {
        ModelRegistry registry = ModelRegistry.bundled();
        // One downloader per dialog, shared by every model row; closing the dialog through its
        // title bar cancels it.
        ModelDownloader downloader = new ModelDownloader(new OkHttpClient(), modelStore);
        Stage dlg = new Stage();
        dlg.initOwner(stage);
        dlg.initModality(Modality.WINDOW_MODAL);
        dlg.setTitle(AgrAction.DIALOG_HOGAN.label());

        VBox rows = new VBox(10);
        rows.setPadding(new Insets(12));
        rows.getStyleClass().add("agr-hogan-config");
        Label intro = new Label(registry.isEmpty()
                ? "No models are listed." : "Models are kept in " + modelStore.dir() + ".");
        intro.setWrapText(true);
        rows.getChildren().add(intro);
        for (ModelEntry entry : registry.entries()) {
            rows.getChildren().add(modelRow(entry, downloader));
        }
        Parent root = AgrWindowDecorations.decorate(dlg, AgrAction.DIALOG_HOGAN.label(), rows, false,
                List.of(FxTitleBarButton.CLOSE), () -> {
                    downloader.cancel();
                    dlg.close();
                });
        // Fixed width of 560 with a height computed from the rows.
        Scene s = new Scene(root, 560, Region.USE_COMPUTED_SIZE);
        s.getStylesheets().setAll(scene.getStylesheets());
        dlg.setScene(s);
        dlg.show();
    }

    private Node modelRow(ModelEntry entry, ModelDownloader downloader) {
        Label name = new Label(entry.getName() + (entry.isRecommended() ? "  (recommended)" : ""));
        name.getStyleClass().add("agr-model-name");
        Label desc = new Label(entry.getDescription() + "  " + ModelDownloader.megabytes(entry.getBytes()));
        desc.setWrapText(true);
        Label status = new Label();
        status.getStyleClass().add("agr-model-status");
        ProgressBar progress = new ProgressBar(0);
        progress.setVisible(false);
        Button download = new Button("Download");
        Button cancel = new Button("Cancel");
        Button delete = new Button("Delete");
        cancel.setDisable(true);

        Runnable refresh = () -> {
            // Reads the store on each call, so the status and the Delete button follow downloads
            // and deletions.
            boolean have = modelStore.isDownloaded(entry);
            status.setText(have ? "Downloaded: " + modelStore.fileFor(entry) : "Not downloaded.");
            delete.setDisable(!have);
        };
        refresh.run();

        // The progress starts indeterminate until the first progress report; the download itself
        // runs on its own daemon thread.
        download.setOnAction(e -> {
            download.setDisable(true);
            cancel.setDisable(false);
            progress.setVisible(true);
            progress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
            status.setText("Downloading...");
            String url = modelUrl(entry);
            Thread t = new Thread(() -> {
                ModelDownloader.Outcome out = downloader.download(entry, url, (done, total) ->
                        Platform.runLater(() -> progress.setProgress(total > 0 ? (double) done / total : -1)));
                // Controls are restored and the status refreshed on the FX thread; a cancel and
                // other failures get their own message after the refresh.
                Platform.runLater(() -> {
                    download.setDisable(false);
                    cancel.setDisable(true);
                    progress.setVisible(false);
                    refresh.run();
                    if (out.getResult() == ModelDownloader.Result.CANCELLED) status.setText("Download cancelled.");
                    else if (!out.isOk()) status.setText(out.getMessage());
                });
            }, "agr-model-download");
            t.setDaemon(true);
            t.start();
        });
        // Cancels through the shared downloader, so it stops whichever download that downloader is
        // running.
        cancel.setOnAction(e -> downloader.cancel());
        delete.setOnAction(e -> {
            if (AgrConfirm.ask(delete.getScene().getWindow(), delete.getScene(), "Delete model",
                    "Delete " + entry.getName() + " from " + modelStore.dir() + "?")) {
                // A loaded chat model using this file is closed before the file is deleted;
                // chatModel() then picks another downloaded model on the next request.
                if (chatModel != null && chatModel.getModelPath().equals(modelStore.fileFor(entry))) closeChatModel();
                modelStore.delete(entry);
                refresh.run();
            }
        });

        HBox buttons = new HBox(6, download, cancel, delete, progress);
        buttons.setAlignment(Pos.CENTER_LEFT);
        VBox row = new VBox(4, name, desc, status, buttons);
        row.getStyleClass().add("agr-model-row");
        return row;
    }

    /** The download URL of a model: the entry's own, or the mirror of {@link #MODELS_URL_PROPERTY}. */
    private static String modelUrl(ModelEntry entry) {
        String mirror = System.getProperty(MODELS_URL_PROPERTY);
        // Without the mirror property each entry's own URL is used; with it, "base" and "base/"
        // both give "base/" plus the entry's file name.
        if (mirror == null || mirror.isBlank()) return entry.downloadUrl();
        return (mirror.endsWith("/") ? mirror : mirror + "/") + entry.getFile();
    }

    // ---- Hogan chat ----

    private Node buildChat() {
        chatLog.getStyleClass().add("agr-chat-log");
        chatLog.setEditable(false);
        chatLog.setWrapText(true);
        chatInput.getStyleClass().add("agr-chat-input");
        chatInput.setPromptText("Ask Hogan");
        // The filter consumes the send and stop keys before the text field handles them.
        chatInput.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (keys.matches(AgrAction.CHAT_SEND, e)) {
                e.consume();
                sendChat();
            } else if (keys.matches(AgrAction.CHAT_STOP, e)) {
                e.consume();
                stopChat();
            }
        });
        chatSend.setOnAction(e -> sendChat());
        chatStop.setOnAction(e -> stopChat());
        chatStop.setDisable(true);
        HBox.setHgrow(chatInput, Priority.ALWAYS);
        HBox input = new HBox(6, chatInput, chatSend, chatStop);
        input.setPadding(new Insets(4));
        VirtualizedScrollPane<StyleClassedTextArea> log = new VirtualizedScrollPane<>(chatLog);
        VBox.setVgrow(log, Priority.ALWAYS);
        return new VBox(log, input);
    }

    private void chat(String text, String styleClass) {
        chatLog.append(text, styleClass);
        chatLog.moveTo(chatLog.getLength());
        chatLog.requestFollowCaret();
    }

    /**
     * Sends the chat input to Hogan: the reply streams into the chat; a program is shown with its
     * check, run in the engine when verified and asked for, or loaded into the editor.
     */
    public void sendChat() {
        String request = chatInput.getText().strip();
        // Empty input or a request already running is ignored; the input is only cleared once a
        // request is accepted.
        if (request.isEmpty() || chatSend.isDisabled()) return;
        chatInput.clear();
        chat("You: " + request + "\n", "out-info");
        LoopChatModel model = chatModel();
        // With no downloaded model the request is echoed but not sent, and the buttons are left as
        // they were.
        if (model == null) {
            chat("No model is downloaded yet. Download one in Hogan > " + AgrAction.DIALOG_HOGAN.label() + ".\n",
                    "out-warn");
            return;
        }
        chatSend.setDisable(true);
        chatStop.setDisable(false);
        // Each program the loop proposes is checked in a fresh engine from engineFactory with a
        // 5000 ms limit; the doc index may be null when there are no local docs.
        HoganLoop loop = new HoganLoop(model, program -> Sandbox.run(engineFactory.apply(this), program, SANDBOX_MILLIS),
                docIndex());
        Thread t = new Thread(() -> {
            // A one-element array because lambdas need an effectively final holder; it is only
            // read and written on the FX thread, and it writes the "Hogan: " prefix before the
            // first token only.
            boolean[] started = {false};
            LoopResult r = loop.run(request, token -> Platform.runLater(() -> {
                if (!started[0]) chat("Hogan: ", "out-info");
                started[0] = true;
                chat(token, "out-print");
            }), read -> Platform.runLater(() -> chat(read + "\n", "out-log")));
            Platform.runLater(() -> showResult(r));
        }, "agr-hogan");
        t.setDaemon(true);
        t.start();
    }

    private void showResult(LoopResult r) {
        // The buttons are restored first, so a new request is possible however this result ends.
        chatSend.setDisable(false);
        chatStop.setDisable(true);
        chat("\n", "out-print");
        // An error shows only its note, with no program and no work summary.
        if (r.getOutcome() == LoopResult.Outcome.ERROR) {
            chat(r.getNote() + "\n", "out-err");
            return;
        }
        // A missing program is only warned about when a program was expected, that is when the
        // destination is not CHAT.
        if (r.getOutcome() == LoopResult.Outcome.NO_PROGRAM && r.getDestination() != HoganPrompts.Destination.CHAT) {
            chat(r.getNote() + "\n", "out-warn");
        }
        if (!r.getProgram().isEmpty()) {
            if (!r.getCheckMessage().isEmpty()) chat(r.getCheckMessage() + "\n", "out-warn");
            // CODE_WINDOW only loads the program; ENGINE loads and submits it when mayExecute()
            // allows, going through the same echo, history and runner path as a typed submission.
            // Otherwise the program is not placed anywhere.
            if (r.getDestination() == HoganPrompts.Destination.CODE_WINDOW) {
                editor.replaceText(r.getProgram());
            } else if (r.getDestination() == HoganPrompts.Destination.ENGINE && r.mayExecute()) {
                editor.replaceText(r.getProgram());
                submit();
            }
        }
        chat(r.getWorkSummary() + "\n", "out-log");
    }

    /** Stops the reply being written; what came so far stays. */
    public void stopChat() {
        // Only cancels the model's reply; text already streamed into the chat stays, and
        // showResult() still runs when the loop returns.
        if (chatModel != null) chatModel.cancel();
    }

    /** The model of the first downloaded entry (recommended first), loaded once; null when none is. */
    private LoopChatModel chatModel() {
        // The loaded model is reused only while its file still exists; otherwise it is closed and
        // a new one chosen.
        if (chatModel != null && java.nio.file.Files.isRegularFile(chatModel.getModelPath())) return chatModel;
        closeChatModel();
        List<ModelEntry> entries = new ArrayList<>(ModelRegistry.bundled().entries());
        // Recommended entries move to the front; List.sort is stable, so registry order holds
        // within each group.
        entries.sort((a, b) -> Boolean.compare(b.isRecommended(), a.isRecommended()));
        for (ModelEntry e : entries) {
            if (modelStore.isDownloaded(e)) {
                chatModel = new LoopChatModel(modelStore.fileFor(e), config.getLlamaLibPath());
                chat("Loading " + e.getName() + "...\n", "out-log");
                // Loading continues in the background; readiness and errors are reported to the
                // chat through the FX thread.
                chatModel.warmUp(
                        secs -> Platform.runLater(() -> chat(String.format("Hogan is ready (%.1f s).%n", secs), "out-log")),
                        msg -> Platform.runLater(() -> chat(msg + "\n", "out-err")));
                return chatModel;
            }
        }
        return null;
    }

    /** The documentation index Hogan reads from, built on first use; null without local docs. */
    private DocSearchIndex docIndex() {
        if (docIndex == null) {
            DocPaths docPaths = DocPaths.resolve(config.getDocsPath());
            // Without local docs nothing is cached, so each later call tries to resolve the docs
            // again.
            if (!docPaths.isLocal()) return null;
            docIndex = new DocSearchIndex(docPaths.markdownDir(), docPaths.htmlDir(), paths.docIndexDir());
            // Built in the background; Hogan gets the index before the build finishes, which is
            // why selecting the Hogan tab starts it early.
            docIndex.buildAsync(null);
        }
        return docIndex;
    }

    private void closeChatModel() {
        if (chatModel != null) {
            chatModel.close();
            chatModel = null;
        }
    }

    // ---- exit ----

    /** Saves the key bindings and the settings, stops the engine and closes the window. */
    public void exit() {
        // Shutdown order: the engine is cancelled and the runner interrupted before the language
        // server, chat model and doc index close; saving happens last, with a key-binding failure
        // logged so the settings are still saved and the window still closes.
        engine.cancel();
        runner.shutdownNow();
        lsp.shutdown();
        closeChatModel();
        if (docIndex != null) docIndex.close();
        try {
            keys.save();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not save the key bindings", e);
        }
        config.save();
        stage.close();
    }
}
