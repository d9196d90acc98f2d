/*
 * Opens the documentation window over a temporary agr home whose config points at the module's
 * docs/html folder and sets a width of 700. It then checks the stage, the generated home page, the
 * search popup, the contrast of the selected row, and that hiding the window writes its bounds
 * back to the config. The window is built on the FX thread and handed back through a
 * CompletableFuture. Later checks read and drive its controls through onFx, because JavaFX nodes
 * must be touched on that thread. The search field only offers search once the background index is
 * ready, so the test polls its prompt first.
 */
package com.jalsalix.agr.ui.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.jalsalix.agr.ui.KeyBindingsDialogTest.onFx;

import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.store.Config;
import com.jalsalix.agr.ui.KeyBindingsDialogTest;
import com.jalsalix.agr.ui.Shell;
import com.jalsalix.agr.ui.Themes;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocWindowTest {
    @TempDir Path dir;

    @Test
    void opensTheHomePageWithGuidesAndSavesItsBounds() throws Exception {
        AgrPaths paths = new AgrPaths(dir);
        Path docs = Paths.get("docs", "html").toAbsolutePath();
        Files.writeString(paths.configFile(), "docsPath: '" + docs + "'\ndocWindowWidth: 700\n");
        Config config = Config.load(paths);
        KeyBindings keys = new KeyBindings(paths);
        keys.init();
        Themes themes = new Themes(paths);
        KeyBindingsDialogTest.startFx();
        CompletableFuture<Stage> opened = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                Stage owner = new Stage();
                Scene parent = new Scene(new Pane());
                parent.getStylesheets().addAll(Shell.class.getResource("shell.css").toExternalForm(), themes.cssUrl("Dark"));
                owner.setScene(parent);
                DocWindow w = new DocWindow(owner, parent, config, paths, config::save,
                        () -> themes.cssUrl("Dark"), () -> null, keys);
                w.show();
                opened.complete((Stage) Window.getWindows().stream()
                        .filter(s -> s instanceof Stage st && "AGR Documentation".equals(st.getTitle()))
                        .findFirst().orElseThrow());
            } catch (Throwable t) {
                opened.completeExceptionally(t);
            }
        });
        Stage stage = opened.get(30, TimeUnit.SECONDS);
        assertTrue(stage.isShowing());
        // The width of 700 comes from the config written above.
        assertEquals(700, stage.getWidth());
        // The home page is written as a file into the agr home, with the banner image copied
        // beside it and a reference to the docs' index.html as a file URI.
        String home = Files.readString(paths.home().resolve("doc-home.html"));
        assertTrue(home.contains("Using agr") && home.contains("Key bindings") && home.contains("doc-home-banner.png"));
        assertTrue(home.contains(docs.resolve("index.html").toUri().toString()));
        assertTrue(Files.isRegularFile(paths.home().resolve("doc-home-banner.png")));

        // Once the index is built the search field offers search; typing shows the hits.
        TextField search = (TextField) stage.getScene().lookup(".agr-doc-search");
        long deadline = System.currentTimeMillis() + 30_000;
        // Polls every 50 ms for up to 30 seconds, and each read of the prompt goes through the FX
        // thread.
        while (!"search docs...".equals(onFx(search::getPromptText)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        ListView<?> results = onFx(() -> {
            // The results list lives in a Popup window, found by its style class among all open
            // windows.
            search.setText("click");
            return Window.getWindows().stream().filter(w -> w instanceof Popup)
                    .map(w -> (ListView<?>) w.getScene().getRoot().lookup(".agr-doc-results"))
                    .filter(java.util.Objects::nonNull).findFirst().orElseThrow();
        });
        assertEquals("fx.Button", onFx(() -> ((DocSearchIndex.Hit) results.getItems().get(0)).name()));
        // an emptied field or a word without hits leaves no old hit for Enter to open
        for (String query : new String[] { "", "zqxjv" }) {
            // Each query must leave the list empty. The field is then set back to "click" so the
            // next query again starts from a list that has hits.
            assertTrue(onFx(() -> { search.setText(query); return results.getItems().isEmpty(); }));
            onFx(() -> { search.setText("click"); return null; });
        }
        // The selected row reads in the Dark theme: its title is far from its background.
        Thread.sleep(500);
        // Brightness runs from 0 to 1. The title's fill and the cell's topmost background fill
        // must differ by more than 0.4; for example, white text at 1.0 on a background at 0.2
        // passes.
        assertTrue(onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing())
                .map(w -> w.getScene().getRoot().lookup(".agr-doc-results")).filter(java.util.Objects::nonNull)
                .flatMap(l -> l.lookupAll(".list-cell").stream()).map(ListCell.class::cast).filter(ListCell::isSelected)
                .anyMatch(c -> Math.abs(((Color) ((Text) c.lookup(".agr-doc-result-title")).getFill()).getBrightness()
                        - ((Color) c.getBackground().getFills().get(c.getBackground().getFills().size() - 1).getFill()).getBrightness()) > 0.4)));

        CompletableFuture<Void> hidden = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Hiding must run on the FX thread. Once the window is hidden, its bounds are expected
            // in the config file as docWindowX.
            stage.hide();
            hidden.complete(null);
        });
        hidden.get(10, TimeUnit.SECONDS);
        assertTrue(Files.readString(paths.configFile()).contains("docWindowX"));
    }
}
