package com.jalsalix.aussom.stdlib;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The supported custom title-bar window buttons. The order of the resolved
 * list determines the on-screen order, left to right, within the button row.
 */
public enum FxTitleBarButton {
    MINIMIZE(FontAwesomeIcon.MINUS),
    /**
     * The glyph shown before the window is first maximized. FxTitleBar swaps it while maximized.
     */
    MAXIMIZE(FontAwesomeIcon.SQUARE_ALT),
    CLOSE(FontAwesomeIcon.TIMES);

    private final FontAwesomeIcon glyph;

    /**
     * Constructor.
     * @param glyph Glyph drawn for the button.
     */
    FxTitleBarButton(FontAwesomeIcon glyph) {
        this.glyph = glyph;
    }

    /**
     * Get the icon glyph.
     * @return FontAwesomeIcon
     */
    public FontAwesomeIcon glyph() {
        return this.glyph;
    }

    /**
     * Default button set.
     * @return List of default buttons, in order.
     */
    public static List<FxTitleBarButton> defaults() {
        // Fixed-size list: callers can't add or remove entries.
        return Arrays.asList(MINIMIZE, MAXIMIZE, CLOSE);
    }

    /**
     * Resolve a list of button name strings into an ordered button list.
     * Null input returns the defaults; an empty input returns an empty (no
     * buttons) row; unknown names are skipped.
     * @param names Button names.
     * @return Ordered button list.
     */
    public static List<FxTitleBarButton> resolve(List<String> names) {
        if (names == null) {
            return defaults();
        }
        List<FxTitleBarButton> out = new ArrayList<>();
        for (String name : names) {
            // Null entries are skipped, the same as unknown names.
            if (name == null) {
                continue;
            }
            try {
                // Matching ignores case and surrounding spaces, so " close " resolves to CLOSE.
                // Duplicates are kept, giving repeated buttons.
                out.add(FxTitleBarButton.valueOf(name.trim().toUpperCase()));
            } catch (IllegalArgumentException e) {
                // unknown name, skip it
            }
        }
        return out;
    }
}
