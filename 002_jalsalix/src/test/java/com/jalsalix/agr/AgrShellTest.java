/*
 * Drives the whole agr window from end to end. Each test opens a fresh Shell through Agr.open on a
 * new Stage, backed by a temporary directory. It finds controls by their style classes, acts on
 * them by firing key events or menu items on the FX thread, and polls with await until the
 * asynchronous result shows. The setup stores the scene and the editor in fields that every test
 * reads. The teardown hides every other window before exiting the shell, so dialogs opened by one
 * test do not stay up into the next. The tests cover submitting code, the inspector, highlighting,
 * completion, themes, dialogs, the chat and model downloads.
 */
package com.jalsalix.agr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.jalsalix.agr.ui.KeyBindingsDialogTest.onFx;

import com.jalsalix.agr.session.InspectorModel;
import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.ui.KeyBindingsDialogTest;
import com.jalsalix.agr.ui.Shell;
import com.jalsalix.agr.ui.Themes;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.StyleClassedTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agr window as the launcher builds it, one test per group of jobs. */
class AgrShellTest {
    /**
     * A new directory for each test, so settings, themes and models written by one test never
     * reach another.
     */
    @TempDir Path dir;
    private AgrPaths paths;
    private Shell shell;
    private Scene scene;
    private CodeArea editor;

    /**
     * Evaluates the condition through onFx every 50 ms and fails with the given description once
     * 15 000 ms have passed, so a stuck background job fails the test instead of hanging it. The
     * deadline is checked only after a false result, so a condition that is already true returns
     * at once.
     */
    static void await(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!onFx(done)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    @BeforeEach
    void open() throws Exception {
        // The FX runtime is started before any Stage is built, and the shell is created and shown
        // inside onFx because JavaFX stages must be made on the FX application thread.
        KeyBindingsDialogTest.startFx();
        paths = new AgrPaths(dir);
        shell = onFx(() -> {
            Shell s = Agr.open(new Stage(), paths);
            s.show();
            return s;
        });
        // Both are looked up once here and reused by every test; the editor is found by its style
        // class and cast to CodeArea.
        scene = shell.getStage().getScene();
        editor = (CodeArea) scene.lookup(".agr-editor");
    }

    @AfterEach
    void close() throws Exception {
        onFx(() -> {
            // The other windows are copied into a list before hiding them, because hiding a window
            // changes the live window list while the stream walks it. The main stage is left for
            // exit to close.
            Window.getWindows().stream().filter(w -> w != shell.getStage()).toList().forEach(Window::hide);
            shell.exit();
            return null;
        });
    }

    /**
     * Replaces the whole editor text instead of appending to it, then gives the editor focus as a
     * user's typing would.
     */
    private void type(String text) throws Exception {
        onFx(() -> {
            editor.replaceText(text);
            editor.requestFocus();
            return null;
        });
    }

    /**
     * Fires only a KEY_PRESSED event straight at the target, with Ctrl as the only modifier that
     * can be set, so the target's handlers see it without a real keyboard.
     */
    private void key(Node target, KeyCode code, boolean ctrl) throws Exception {
        onFx(() -> {
            KeyEvent.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, ctrl, false, false));
            return null;
        });
    }

    /**
     * Searches only the direct items of each menu in the bar and throws when no item's text
     * matches exactly.
     */
    private MenuItem menuItem(String text) {
        return ((MenuBar) scene.lookup(".agr-menu")).getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    /**
     * Returns the first Stage in the window list with exactly this title, or null, so await can
     * poll until the window appears.
     */
    private static Stage window(String title) {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().orElse(null);
    }

    @Test
    void submitRunsInTheEngineWritesTheTranscriptAndKeepsHistory() throws Exception {
        StyleClassedTextArea transcript = (StyleClassedTextArea) scene.lookup(".agr-transcript");
        // The third statement uses an undefined name, so one run writes both printed output and an
        // error.
        type("x = [1, 2];\nprint x;\ny = nope;");
        key(editor, KeyCode.ENTER, true);
        // The run is complete for this test once the error from the third statement appears.
        await("the run", () -> transcript.getText().contains("not defined"));
        String text = transcript.getText();
        // Searching for the value followed by a newline finds the printed line and not the source
        // echo, which reads "[1, 2];". A result above 0 also needs something earlier in the
        // transcript.
        int printed = text.indexOf("[1, 2]\n");
        assertTrue(printed > 0, text);
        assertTrue(transcript.getStyleOfChar(printed).contains("out-print"));
        assertTrue(transcript.getStyleOfChar(text.indexOf("'nope' is not defined")).contains("out-err"));
        // A successful submit empties the editor.
        assertEquals("", onFx(editor::getText));

        // Alt+Up brings the submission back (a character typed with the chord is not inserted);
        // Ctrl+L clears the transcript.
        onFx(() -> {
            KeyEvent.fireEvent(editor, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.UP, false, false, true, false));
            KeyEvent.fireEvent(editor, new KeyEvent(KeyEvent.KEY_TYPED, "p", "", KeyCode.UNDEFINED, false, false, true, false));
            return null;
        });
        // The whole three-line submission comes back, newlines included.
        assertEquals("x = [1, 2];\nprint x;\ny = nope;", onFx(editor::getText));
        key(editor, KeyCode.L, true);
        assertEquals("", onFx(transcript::getText));
    }

    @Test
    void inspectorShowsTheRunsVariablesAndResetEngineEmptiesIt() throws Exception {
        @SuppressWarnings("unchecked")
        TreeView<InspectorModel.Entry> tree = (TreeView<InspectorModel.Entry>) scene.lookup(".tree-view");
        // Two top-level assignments, so the inspector's root should get exactly two children.
        type("count = 3;\nnames = [\"a\", \"b\"];");
        onFx(() -> { shell.submit(); return null; });
        // Waits for both children because the inspector fills in after the run, not at submit.
        await("the inspector", () -> tree.getRoot() != null && tree.getRoot().getChildren().size() == 2);
        assertEquals("count = 3", onFx(() -> tree.getRoot().getChildren().get(0).getValue().getText()));
        // The old engine is kept so the next check can show by identity that reset built a new
        // one.
        var before = shell.getEngine();
        onFx(() -> { shell.resetEngine(); return null; });
        assertTrue(before != shell.getEngine());
        // An emptied inspector may have no root or a root without children; either passes.
        assertTrue(onFx(() -> tree.getRoot() == null || tree.getRoot().getChildren().isEmpty()));
    }

    @Test
    void editorIsHighlightedAndMarkedByTheLanguageServer() throws Exception {
        // The fourth line leaves a bracket unclosed, so its "[" (the only one in the text) should
        // be marked as an error. The first three lines give a comment, a number and a string to
        // highlight.
        String text = "// note\nn = 42;\ns = \"hi\";\nl = [1;";
        type(text);
        // All four styles are polled together, since token highlighting and server diagnostics can
        // arrive at different times.
        await("highlighting", () -> editor.getStyleOfChar(text.indexOf("42")).contains("tok-number")
                && editor.getStyleOfChar(text.indexOf("\"hi\"")).contains("tok-string")
                && editor.getStyleOfChar(text.indexOf("// note")).contains("tok-comment")
                && editor.getStyleOfChar(text.indexOf("[")).contains("lsp-error"));
    }

    @Test
    void completionPopupInsertsTheChosenItem() throws Exception {
        // The last line is the prefix va, which the value assigned on the first line matches.
        type("value = 1;\nva");
        // The caret is moved to the end of the text so completion works on the prefix va.
        onFx(() -> { editor.moveTo(editor.getLength()); return null; });
        key(editor, KeyCode.SPACE, true);
        // The popup is its own window, found through the completion list's style class in the
        // scene of any showing window.
        await("the popup", () -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene() != null
                && w.getScene().getRoot().lookup(".agr-completion") != null));
        // The selected row reads in the Dark theme: its text is far from its background.
        assertTrue(onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null)
                .map(w -> w.getScene().getRoot().lookup(".agr-completion")).filter(l -> l != null)
                .flatMap(l -> l.lookupAll(".list-cell").stream()).map(ListCell.class::cast).filter(ListCell::isSelected)
                .anyMatch(c -> Math.abs(((Color) c.getTextFill()).getBrightness() - ((Color) c.getBackground().getFills()
                        .get(c.getBackground().getFills().size() - 1).getFill()).getBrightness()) > 0.4)));
        // Enter takes the selected item and replaces the prefix, turning va into value.
        key(editor, KeyCode.ENTER, false);
        assertEquals("value = 1;\nvalue", onFx(editor::getText));
    }

    @Test
    void themeSwitchSetsTheStylesheetAndTheScriptsThemeContext() throws Exception {
        // A second Themes over the same paths shares the theme directory, so the copy of Light
        // made here is visible to the shell.
        Themes themes = new Themes(paths);
        themes.duplicate("Light", "Mine");
        onFx(() -> { shell.applyTheme("Mine"); return null; });
        // The chosen theme's stylesheet must come last in the list, so it overrides every sheet
        // before it.
        assertEquals(themes.cssUrl("Mine"), scene.getStylesheets().get(scene.getStylesheets().size() - 1));
        // Running theme.dir() in the shell's engine shows that the script theme context was
        // rebound to Mine's directory.
        assertEquals(themes.themeDir("Mine").toString(), onFx(() -> shell.getEngine()
                .evalParsedScript(shell.getEngine().parseScriptLine("theme.dir();", 1)).getValueString()));
        // The expected name comes from themes.next, so the test does not depend on the order of
        // the themes.
        onFx(() -> { menuItem("Next Theme").fire(); return null; });
        assertEquals(themes.next("Mine"), shell.getTheme());
    }

    @Test
    void dialogsOpenAndExitSavesTheSettings() throws Exception {
        // F1 on the editor is expected to open the documentation window.
        key(editor, KeyCode.F1, false);
        await("the documentation window", () -> window("AGR Documentation") != null && window("AGR Documentation").isShowing());
        onFx(() -> { menuItem("About").fire(); return null; });
        await("About", () -> window("About") != null);
        // Its OK (default) button has dark text on Modena's light blue in the Dark theme.
        assertTrue(onFx(() -> window("About").getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(Button::isDefaultButton).anyMatch(b -> ((Color) b.getTextFill()).getBrightness() < 0.5)));
        // The key bindings dialog is modal: it is opened without waiting and closed once it shows.
        Platform.runLater(() -> menuItem("Key Bindings").fire());
        await("the key bindings dialog", () -> window("Key Bindings") != null && window("Key Bindings").isShowing());
        // The dialog is hidden from the FX thread instead of through its buttons, which lets the
        // test go on.
        onFx(() -> { window("Key Bindings").hide(); return null; });
        onFx(() -> { menuItem("Hogan Configuration").fire(); return null; });
        await("the Hogan configuration", () -> window("Hogan Configuration") != null);
        // Ctrl+Q should close the main stage and leave the key bindings file and the config file
        // on disk.
        key(editor, KeyCode.Q, true);
        assertTrue(onFx(() -> !shell.getStage().isShowing()));
        assertTrue(Files.isRegularFile(paths.keybindingsFile()));
        assertTrue(Files.isRegularFile(paths.configFile()));
    }

    @Test
    void hoganAnswersInTheChatFromTheDownloadedModel() throws Exception {
        // The llama.cpp stand-in's model file, in place of the bundled entry's download.
        Path model = paths.modelsDir().resolve("qwen2.5-coder-1.5b-instruct-q4_k_m.gguf");
        // The models directory is created first, because the fresh temporary directory may not
        // have it.
        Files.createDirectories(paths.modelsDir());
        // The model file is copied under the file name the shell looks for, so the shell treats it
        // as already downloaded.
        Files.copy(Path.of("../stubs/models/hogan-tiny.txt"), model);
        TextField input = (TextField) scene.lookup(".agr-chat-input");
        StyleClassedTextArea log = (StyleClassedTextArea) scene.lookup(".agr-chat-log");
        onFx(() -> { input.setText("How do I make a list?"); return null; });
        // Enter in the chat input sends the question.
        key(input, KeyCode.ENTER, false);
        // The reply counts as finished once the timing line appears; only then is its text
        // checked.
        await("the reply", () -> log.getText().contains("Hogan answered in"));
        assertTrue(log.getText().contains("square brackets"), log.getText());
    }

    @Test
    void hoganConfigurationDownloadsAModel() throws Exception {
        // A fixed body lets the saved file be compared with the served bytes.
        byte[] body = "GGUF model bytes".getBytes();
        // Port 0 lets the system pick a free port. The context for "/" answers every path with the
        // same 200 response, whatever file name the download adds under /models.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The property is set before the dialog opens, so its download reaches the local server.
        // It is cleared in finally so that later tests get the default again.
        System.setProperty(Shell.MODELS_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/models");
        try {
            onFx(() -> { shell.showHoganConfiguration(); return null; });
            Scene dlg = window("Hogan Configuration").getScene();
            onFx(() -> {
                dlg.getRoot().lookupAll(".button").stream().filter(b -> "Download".equals(((Button) b).getText()))
                        .map(Button.class::cast).findFirst().orElseThrow().fire();
                return null;
            });
            Labeled status = (Labeled) dlg.getRoot().lookup(".agr-model-status");
            // The download runs in the background and its status label starts with Downloaded when
            // it has finished.
            await("the download", () -> status.getText().startsWith("Downloaded"));
            // Files.list is closed by the try. The first entry in the models directory is taken as
            // the downloaded file.
            try (var files = Files.list(paths.modelsDir())) {
                Path model = files.findFirst().orElseThrow();
                assertNotNull(model);
                assertEquals("GGUF model bytes", Files.readString(model));
            }
        } finally {
            System.clearProperty(Shell.MODELS_URL_PROPERTY);
            server.stop(0);
        }
    }
}
