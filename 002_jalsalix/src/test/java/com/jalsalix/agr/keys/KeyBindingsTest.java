/*
 * Tests KeyBindings over a temporary settings directory. When there is no file, or the file cannot
 * be read, init loads the intellij preset and writes it out. loadPreset swaps in a named preset,
 * and an unknown name gives agr. conflict reports which other action in the same context already
 * holds a chord. Changes fire listeners and survive save and reload, and export, reset and import.
 */
package com.jalsalix.agr.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.agr.store.AgrPaths;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.scene.input.KeyCombination;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyBindingsTest {
    @TempDir Path dir;

    @Test
    void firstStartLoadsAndSavesTheDefaultPreset() {
        AgrPaths paths = new AgrPaths(dir);
        KeyBindings keys = new KeyBindings(paths);
        keys.init();
        assertEquals("intellij", keys.scheme());
        assertEquals(KeyCombination.valueOf("Shortcut+Y"), keys.combo(AgrAction.EDITOR_DELETE_LINE));
        // The first start writes the file, so the next start reads the same bindings.
        assertTrue(Files.isRegularFile(paths.keybindingsFile()));
    }

    @Test
    void everyShippedPresetLoadsUnderItsNameWithoutConflicts() {
        KeyBindings keys = new KeyBindings(new AgrPaths(dir));
        // In every preset, each editable action's own chord must be held by no other action in its
        // context.
        for (String p : new String[] {"agr", "vscode", "intellij", "emacs", "vim"}) {
            keys.loadPreset(p);
            assertEquals(p, keys.scheme());
            for (AgrAction a : AgrAction.values()) {
                if (a.isEditable()) assertNull(keys.conflict(a, keys.combo(a)), p + " " + a);
            }
        }
        // After all five presets, emacs is loaded again and must still bind line start to Ctrl+A,
        // so the presets loaded before it leave nothing behind.
        assertEquals(KeyCombination.valueOf("Ctrl+A"), comboAfter(keys, "emacs", AgrAction.EDITOR_LINE_START));
        keys.loadPreset("no-such-preset");
        assertEquals("agr", keys.scheme());
    }

    private static KeyCombination comboAfter(KeyBindings keys, String preset, AgrAction a) {
        keys.loadPreset(preset);
        return keys.combo(a);
    }

    @Test
    void conflictIsFoundOnlyInTheSameContext() {
        KeyBindings keys = new KeyBindings(new AgrPaths(dir));
        keys.loadPreset("agr");
        KeyCombination selectAll = keys.combo(AgrAction.EDITOR_SELECT_ALL);
        // Select all and delete line share the editor context, so the select-all chord clashes
        // there; exit lies outside that context and gets no conflict.
        assertEquals(AgrAction.EDITOR_SELECT_ALL, keys.conflict(AgrAction.EDITOR_DELETE_LINE, selectAll));
        assertNull(keys.conflict(AgrAction.APP_EXIT, selectAll));
        // A chord recorded with Ctrl clashes with the preset's Shortcut+L (off macOS).
        assertEquals(AgrAction.OUTPUT_CLEAR, keys.conflict(AgrAction.DIALOG_HELP, KeyCombination.valueOf("Ctrl+L")));
        // Esc, held by chat stop, clashes with chat send in the chat context.
        assertEquals(AgrAction.CHAT_STOP, keys.conflict(AgrAction.CHAT_SEND, KeyCombination.valueOf("Esc")));
        // A chord held by a non-editable action is never a conflict.
        assertNull(keys.conflict(AgrAction.SNIPPET_NEXT_STOP, KeyCombination.valueOf("Shift+Tab")));
    }

    @Test
    void rebindSavesAndLoadsBackAndSurvivesExportImport() throws Exception {
        AgrPaths paths = new AgrPaths(dir);
        KeyBindings keys = new KeyBindings(paths);
        keys.init();
        AtomicInteger fired = new AtomicInteger();
        keys.addChangeListener(fired::incrementAndGet);
        KeyCombination f5 = KeyCombination.valueOf("F5");
        keys.setBinding(AgrAction.EDITOR_SUBMIT, f5);
        // null removes the binding, and the reload below shows the removal is saved too.
        keys.setBinding(AgrAction.APP_EXIT, null);
        keys.save();
        // The two setBinding calls fire the listener twice, and fired still reads 2 after save, so
        // save adds no event.
        assertEquals(2, fired.get());

        KeyBindings again = new KeyBindings(paths);
        again.init();
        assertEquals(f5, again.combo(AgrAction.EDITOR_SUBMIT));
        assertNull(again.combo(AgrAction.APP_EXIT));

        Path out = dir.resolve("export.yaml");
        again.exportTo(out);
        // reset goes back to the preset's chords, giving Shortcut+Enter for submit. Importing the
        // exported file then restores both the rebinding and the removal.
        again.reset();
        assertEquals(KeyCombination.valueOf("Shortcut+Enter"), again.combo(AgrAction.EDITOR_SUBMIT));
        again.importFrom(out);
        assertEquals(f5, again.combo(AgrAction.EDITOR_SUBMIT));
        assertNull(again.combo(AgrAction.APP_EXIT));
    }

    @Test
    void unreadableFileFallsBackToThePreset() throws Exception {
        AgrPaths paths = new AgrPaths(dir);
        // A chord string that is not a valid key combination makes the file unreadable, so init
        // falls back to the preset and overwrites the file.
        Files.writeString(paths.keybindingsFile(), "bindings:\n  app.exit: \"Not+A+Key+++\"\n");
        KeyBindings keys = new KeyBindings(paths);
        keys.init();
        assertEquals("intellij", keys.scheme());
        assertTrue(Files.readString(paths.keybindingsFile()).contains("scheme: intellij"));
    }
}
