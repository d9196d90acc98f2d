/*
 * Carries a new and a previous longitude value, tagged LON under COORDINATE, so is(COORDINATE)
 * matches it.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorPosLonEvent extends EditorEvent {
    private double lon;
    private double oldLon;

    public EditorPosLonEvent(Editor editor, double lon, double oldLon) {
        super(editor, EditorEventType.LON);
        this.lon    = lon;
        this.oldLon = oldLon;
    }

    public double getLon() { return lon; }

    public double getOldLon() { return oldLon; }
}
