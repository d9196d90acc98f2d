/*
 * Immutable event that carries one Location, set once in the constructor and returned unchanged by
 * getSource.
 */
package eu.hansolo.fx.gedit.location;

public class LocationEvent {
    private final Location src;


    // ******************** Constructor ***************************************
    public LocationEvent(final Location src) {
        this.src = src;
    }


    // ******************** Methods *******************************************
    public Location getSource() { return src; }
}
