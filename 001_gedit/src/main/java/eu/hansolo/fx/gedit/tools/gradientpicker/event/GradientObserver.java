/*
 * Callback that GradientPicker invokes with a GradientEvent whenever stops change.
 */
package eu.hansolo.fx.gedit.tools.gradientpicker.event;

@FunctionalInterface
public interface GradientObserver {
    void onGradientChanged(final GradientEvent EVENT);
}
