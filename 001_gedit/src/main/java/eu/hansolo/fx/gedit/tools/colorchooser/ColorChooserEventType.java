package eu.hansolo.fx.gedit.tools.colorchooser;

/**
 * Which of the two colours of a ColorChooser was changed.
 */
public enum ColorChooserEventType {
    /**
     * FILL comes from the fill picker, STROKE from the stroke picker.
     */
    FILL, STROKE
}
