package eu.hansolo.fx.gedit.tools.colorchooser;

/**
 * Tells a ColorChooserObserver which colour the user picked; the new colour is read from the
 * ColorChooser.
 */
public class ColorChooserEvent {
    private final ColorChooserEventType type;


    /**
     * The type is fixed here and not checked.
     */
    public ColorChooserEvent(final ColorChooserEventType type) {
        this.type = type;
    }


    public ColorChooserEventType getType() { return type; }
}
