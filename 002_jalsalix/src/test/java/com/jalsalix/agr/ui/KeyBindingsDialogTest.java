/*
 * Opens the key bindings dialog on JavaFX, rebinds one action by pressing Shift+F5, and checks the
 * new binding both in memory and in the file written when the window closes. startFx and onFx are
 * shared with other FX tests: startFx boots the toolkit at most once per JVM and keeps it alive
 * when no window is open, and onFx runs a job on the FX thread and hands back its result or
 * failure. The checks are queued with a second runLater before show is called, so they run once
 * the dialog is showing. At the end they hide the dialog whether or not they passed.
 */
package com.jalsalix.agr.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.store.AgrPaths;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KeyBindingsDialogTest {
    /**
     * JUnit supplies a fresh temporary folder for each test, and AgrPaths is rooted there so the
     * test reads and writes only inside it.
     */
    @TempDir Path dir;

    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started by an earlier test in this JVM
        }
        // Without this, hiding the last window would shut the FX platform down, and later tests in
        // the JVM could no longer use it.
        Platform.setImplicitExit(false);
    }

    /** Runs {@code job} on the FX thread and returns its result. */
    public static <T> T onFx(Callable<T> job) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(job.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        // Waits at most 20 seconds. A timeout, or any failure thrown by job, comes out here as an
        // exception.
        return f.get(20, TimeUnit.SECONDS);
    }

    @Test
    void opensDecoratedRecordsAKeyAndSavesOnClose() throws Exception {
        startFx();
        AgrPaths paths = new AgrPaths(dir);
        KeyBindings keys = new KeyBindings(paths);
        keys.init();
        CompletableFuture<String> seen = new CompletableFuture<>();
        Platform.runLater(() -> {
            Stage owner = new Stage();
            Scene parent = new Scene(new Pane());
            // The owner scene carries the Dark theme so the test can check that the dialog copies
            // the parent's stylesheets.
            parent.getStylesheets().add(new Themes(paths).cssUrl("Dark"));
            owner.setScene(parent);
            // Runs inside the dialog's nested event loop, once it is showing.
            Platform.runLater(() -> {
                try {
                    // The dialog is found by its window title, because the test holds no reference
                    // to its stage.
                    Stage dlg = (Stage) Window.getWindows().stream()
                            .filter(w -> w instanceof Stage s && "Key Bindings".equals(s.getTitle()))
                            .findFirst().orElseThrow();
                    Scene s = dlg.getScene();
                    assertEquals(StageStyle.UNDECORATED, dlg.getStyle());
                    assertEquals(parent.getStylesheets(), s.getStylesheets());
                    assertTrue(s.getRoot().lookup(".fx-titlebar") != null);
                    // Row of "Run submission": press its Set button, then Shift+F5.
                    Node row = s.getRoot().lookupAll(".keybindings-row").stream()
                            .filter(r -> ((Labeled) r.lookup(".keybindings-action")).getText().equals("Run submission"))
                            .findFirst().orElseThrow();
                    ((Pane) row).getChildren().stream().filter(n -> n instanceof Button b && "Set".equals(b.getText()))
                            .map(Button.class::cast).findFirst().orElseThrow().fire();
                    // In this KeyEvent constructor, shift is the first modifier flag, so this is
                    // Shift+F5 sent to the root while the row waits for a key after Set.
                    KeyEvent.fireEvent(s.getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F5,
                            true, false, false, false));
                    seen.complete(((Labeled) row.lookup(".keybindings-binding")).getText());
                } catch (Throwable t) {
                    seen.completeExceptionally(t);
                }
                // Hiding runs even when a check failed, so the dialog never stays open and stalls
                // the test.
                Window.getWindows().stream().filter(w -> w instanceof Stage st && "Key Bindings".equals(st.getTitle()))
                        .findFirst().ifPresent(Window::hide);
            });
            new KeyBindingsDialog(owner, parent, keys).show();
        });
        String label = seen.get(20, TimeUnit.SECONDS);
        // The "Run submission" row maps to EDITOR_SUBMIT, and its label shows the combination's
        // display text.
        assertEquals(KeyCombination.valueOf("Shift+F5"), keys.combo(AgrAction.EDITOR_SUBMIT));
        assertEquals(KeyCombination.valueOf("Shift+F5").getDisplayText(), label);
        // Closing the window saved the bindings.
        long deadline = System.currentTimeMillis() + 5000;
        // The file is written on close, which can happen after seen completes, so the test polls
        // every 50 ms for up to 5 seconds before the final assertion.
        while (!Files.readString(paths.keybindingsFile()).contains("editor.submit: Shift+F5")
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(Files.readString(paths.keybindingsFile()).contains("editor.submit: Shift+F5"));
    }
}
