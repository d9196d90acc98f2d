/*
 * Single-method callback handed to a GNode to receive GNodeEvents, usable as a lambda.
 */
package eu.hansolo.fx.gedit.tree;

@FunctionalInterface
public interface GNodeObserver {
    void onGNodeEvent(final GNodeEvent EVENT);
}
