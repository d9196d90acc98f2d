/*
 * Collects shared JavaFX color constants: opaque accent colors, translucent overlay strokes and
 * fills, and a darker palette. All are static finals created once when the class loads. Several
 * entries alias BLUE or RED, so changing one of those two base colors also changes every
 * selection, move, lock and measure color that refers to it.
 */
package eu.hansolo.fx.gedit.color;

import javafx.scene.paint.Color;

public class Colors {
    /**
     * Three-argument Color.rgb takes 0–255 components and sets alpha to 1, so these are fully
     * opaque.
     */
    public static final Color BLUE                   = Color.rgb(40, 128, 230);
    public static final Color RED                    = Color.rgb(230, 40, 40);
    public static final Color ORANGE                 = Color.rgb(230, 128, 40);
    public static final Color MAGENTA                = Color.rgb(230, 40, 230);
    public static final Color GRAY                   = Color.rgb(119, 119, 119);
    /**
     * The fourth argument is alpha from 0.0 to 1.0, so 0.5 is half transparent and 0.2 fainter
     * still.
     */
    public static final Color CROSS_HAIR_STROKE      = Color.rgb(0, 0, 0, 0.5);
    public static final Color GRID_STROKE            = Color.rgb(255, 255, 255, 0.2);
    public static final Color SCALE_OVERLAY_STROKE   = Color.rgb(230, 40, 40);
    public static final Color DEFAULT_PATH_FILL      = Color.rgb(235, 235, 235, 0.75);
    public static final Color DEFAULT_PATH_STROKE    = Color.rgb(0, 0, 0, 0.75);
    /**
     * Same RGB as BLUE with alpha 0.15, giving a faint tint of the selection stroke color.
     */
    public static final Color SELECTION_TOOL_FILL    = Color.rgb(40, 128, 230, 0.15);
    public static final Color SELECTION_TOOL_STROKE  = BLUE;
    /**
     * Color.TRANSPARENT has zero alpha, so a fill using it paints nothing.
     */
    public static final Color SELECTION_FILL         = Color.TRANSPARENT;
    public static final Color SELECTION_STROKE       = BLUE;
    public static final Color MOVE_TO_STROKE         = RED;
    public static final Color LOCKED_FILL            = Color.TRANSPARENT;
    public static final Color LOCKED_STROKE          = RED;
    public static final Color MEASURE_STROKE         = BLUE;
    public static final Color MEASURE_TEXT_FILL      = BLUE;
    /**
     * This is the JavaFX built-in Color.GRAY, not this class's GRAY constant of rgb(119, 119,
     * 119).
     */
    public static final Color MEASURE_ANGLE_STROKE   = Color.GRAY;

    /**
     * Color.web parses "#rrggbb" hex strings into opaque colors.
     */
    public static final Color FX_BASE                    = Color.web("#1e1e1e");
    public static final Color FX_CONTROL_INNER_BACKGROUND= Color.web("#282828");
    public static final Color FX_TEXT_INNER_COLOR        = Color.web("#dbdbdb");
    public static final Color FX_TEXT_INNER_DARK_COLOR   = Color.web("#5b5b5b");

    public static final Color FX_BODY_COLOR          = Color.web("#333333");
    public static final Color PANEL_BACKGROUND       = Color.web("#353535");
    public static final Color AREA_BACKGROUND        = Color.web("#282828");
    public static final Color DARK_BACKGROUND        = Color.web("#222222");

}
