/*
 * Tests LspClient over a CodeArea built on the FX thread. complete takes the text with a line and
 * a column and returns a future of completion items, which the test awaits for up to 10 seconds.
 * The first request checks name completion. The second picks a snippet item and starts a
 * SnippetSession with it; the session replaces the prefix with the snippet and selects its first
 * tab stop.
 */
package com.jalsalix.agr.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.jalsalix.agr.ui.KeyBindingsDialogTest.onFx;

import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.ui.KeyBindingsDialogTest;
import com.jalsalix.agr.ui.SnippetSession;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.InsertTextFormat;
import org.fxmisc.richtext.CodeArea;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LspClientTest {
    @TempDir Path dir;

    static CodeArea area(String text) throws Exception {
        KeyBindingsDialogTest.startFx();
        return onFx(() -> {
            CodeArea a = new CodeArea();
            a.replaceText(text);
            return a;
        });
    }

    @Test
    void completesNamesAndStartsASnippetSession() throws Exception {
        String text = "value = 1;\nclass Greeter { }\nva";
        CodeArea area = area(text);
        LspClient lsp = new LspClient(area);
        lsp.start();
        List<String> names = lsp.complete(text, 2, 2).get(10, TimeUnit.SECONDS).getItems().stream()
                .map(CompletionItem::getLabel).toList();
        assertEquals(List.of("value"), names);

        String typed = "value = 1;\ni";
        onFx(() -> { area.replaceText(typed); return null; });
        CompletionItem snippet = lsp.complete(typed, 1, 1).get(10, TimeUnit.SECONDS).getItems().stream()
                .filter(i -> i.getInsertTextFormat() == InsertTextFormat.Snippet).findFirst().orElseThrow();
        KeyBindings keys = new KeyBindings(new AgrPaths(dir));
        keys.init();
        // The range from typed.length() - 1 to typed.length() covers the single i, which the
        // snippet text replaces.
        onFx(() -> { SnippetSession.start(area, typed.length() - 1, typed.length(), snippet.getInsertText(), keys); return null; });
        // The session selects its first tab stop on the next pulse.
        assertEquals("condition", onFx(area::getSelectedText));
        assertTrue(onFx(area::getText).endsWith("if (condition) {\n    \n}"));
        lsp.shutdown();
    }
}
