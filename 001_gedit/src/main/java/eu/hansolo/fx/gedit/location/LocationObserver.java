/*
 * Single-method callback that takes a LocationEvent, so a lambda can implement it.
 */
package eu.hansolo.fx.gedit.location;

@FunctionalInterface
public interface LocationObserver {
    void onLocationChanged(final LocationEvent EVENT);
}
