/*
 * Registers three bundled TrueType fonts with JavaFX when the class is first initialized and keeps
 * the family names they report. The three static factory methods then build fonts of any requested
 * size by those names, and those names are the class's only state.
 */
package eu.hansolo.fx.gedit.font;

import javafx.scene.text.Font;

public class Fonts {
    private static final String MONOSPACE_TYPEWRITER_NAME;
    private static final String OPENSANS_CONDENSED_LIGHT_NAME;
    private static final String OPENSANS_CONDENSED_BOLD_NAME;


    static {
        String monospaceTypewriterName    = null;
        String opensansCondensedLightName = null;
        String opensansCondensedBoldName  = null;

        // Font.loadFont returns null for an unreadable font, so getName then throws. One catch
        // around all three loads means a failure also skips every later load, leaving those names
        // null.
        try {
            monospaceTypewriterName    = Font.loadFont(Fonts.class.getResourceAsStream("/eu/hansolo/fx/gedit/font/MonospaceTypewriter.ttf"), 10).getName();
            opensansCondensedLightName = Font.loadFont(Fonts.class.getResourceAsStream("/eu/hansolo/fx/gedit/font/OpenSans-CondLight.ttf"), 10).getName();
            opensansCondensedBoldName  = Font.loadFont(Fonts.class.getResourceAsStream("/eu/hansolo/fx/gedit/font/OpenSans-CondBold.ttf"), 10).getName();
        } catch (Exception ignored) {
        }
        MONOSPACE_TYPEWRITER_NAME    = monospaceTypewriterName;
        OPENSANS_CONDENSED_LIGHT_NAME = opensansCondensedLightName;
        OPENSANS_CONDENSED_BOLD_NAME  = opensansCondensedBoldName;
    }


    public static Font monospaceTypewriter(final double SIZE) { return new Font(MONOSPACE_TYPEWRITER_NAME, SIZE); }

    public static Font openSansCondensedLight(final double SIZE) { return new Font(OPENSANS_CONDENSED_LIGHT_NAME, SIZE); }

    public static Font openSansCondensedBold(final double SIZE) { return new Font(OPENSANS_CONDENSED_BOLD_NAME, SIZE); }
}
