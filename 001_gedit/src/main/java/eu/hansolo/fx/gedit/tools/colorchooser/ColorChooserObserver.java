/*
 * Callback that a ColorChooser invokes for each colour the user picks.
 */
package eu.hansolo.fx.gedit.tools.colorchooser;

@FunctionalInterface
public interface ColorChooserObserver {
    void onColorChooserEvent(final ColorChooserEvent EVENT);
}
