/*
 * Tests the Themes store against a temporary AgrPaths home. It covers listing built-in and user
 * themes, resolving stylesheet URLs with Dark as the fallback, cycling with next, and duplicating,
 * exporting, importing and deleting user themes. The zip helper writes hand-made .athm packages,
 * so import can be shown to refuse an entry outside the theme folder, a missing stylesheet, or an
 * archive with no theme.yaml.
 */
package com.jalsalix.agr.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.agr.store.AgrPaths;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThemesTest {
    @TempDir Path dir;

    @Test
    void listsBuiltinsWithStylesheetsAndUserThemes() throws Exception {
        AgrPaths paths = new AgrPaths(dir);
        Themes themes = new Themes(paths);
        Files.createDirectories(paths.themesDir().resolve("Half"));   // no theme.yaml: not a theme
        List<String> all = themes.available();
        // The half-made folder is not counted, so all 20 are the built-ins.
        assertEquals(20, all.size());
        String dark = themes.cssUrl("Dark");
        assertTrue(dark.endsWith("/Dark/theme.css"));
        for (String t : all) {
            // Each theme must resolve to its own stylesheet, and each sheet must style
            // .tok-keyword. The theme name serves as the failure message.
            if (!t.equals("Dark")) assertNotEquals(dark, themes.cssUrl(t), t);
            assertTrue(themes.readCss(t).contains(".tok-keyword"), t);
        }
        // An unknown name falls back to Dark's stylesheet, and next falls back to Dark as well.
        assertEquals(dark, themes.cssUrl("No Such Theme"));
        assertEquals("Light", themes.next("Dark"));
        // Neubrutalism is last of the built-ins, so next wraps around to Dark.
        assertEquals("Dark", themes.next("Neubrutalism"));
        assertEquals("Dark", themes.next("No Such Theme"));
    }

    @Test
    void duplicateExportImportAndDelete() throws Exception {
        Themes themes = new Themes(new AgrPaths(dir));
        themes.duplicate("Gruvbox Dark", "Mine");
        assertTrue(themes.exists("Mine") && !themes.isBuiltin("Mine"));
        assertEquals(themes.readCss("Gruvbox Dark"), themes.readCss("Mine"));
        // With a user theme present it comes after the built-ins, so next from Neubrutalism gives
        // Mine instead of wrapping.
        assertEquals("Mine", themes.next("Neubrutalism"));
        // User themes are served from the filesystem, hence a file: URL.
        assertTrue(themes.cssUrl("Mine").startsWith("file:"));

        Path athm = dir.resolve("mine.athm");
        themes.exportPackage("Mine", athm);
        assertEquals("theme.css", themes.manifestOf(athm).getStylesheet());
        themes.importPackage(athm, "Copy");
        assertEquals(themes.readCss("Mine"), themes.readCss("Copy"));

        Path builtin = dir.resolve("light.athm");
        themes.exportPackage("Light", builtin);
        // Importing under an existing user theme's name replaces its stylesheet with the
        // package's.
        themes.importPackage(builtin, "Mine");
        assertEquals(themes.readCss("Light"), themes.readCss("Mine"));

        themes.delete("Copy");
        assertFalse(themes.exists("Copy"));
        // Built-in themes cannot be deleted.
        assertThrows(IOException.class, () -> themes.delete("Dark"));
    }

    @Test
    void importRefusesUnsafeOrIncompletePackages() throws Exception {
        Themes themes = new Themes(new AgrPaths(dir));
        // An entry named ../escaped.css would land outside the theme folder if extracted, so
        // import must fail and leave no Slip theme behind.
        Path slip = zip("slip.athm", "theme.yaml", "stylesheet: theme.css\n", "../escaped.css", "x");
        assertThrows(IOException.class, () -> themes.importPackage(slip, "Slip"));
        assertFalse(themes.exists("Slip"));
        Path noCss = zip("nocss.athm", "theme.yaml", "stylesheet: missing.css\n");
        assertThrows(IOException.class, () -> themes.importPackage(noCss, "NoCss"));
        assertFalse(themes.exists("NoCss"));
        Path notTheme = zip("plain.athm", "readme.txt", "hi");
        assertThrows(IOException.class, () -> themes.manifestOf(notTheme));
    }

    /**
     * Takes name-then-text pairs. An odd number of strings throws ArrayIndexOutOfBoundsException
     * on entries[i + 1].
     */
    private Path zip(String name, String... entries) throws IOException {
        Path p = dir.resolve(name);
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(p))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes());
                z.closeEntry();
            }
        }
        return p;
    }
}
