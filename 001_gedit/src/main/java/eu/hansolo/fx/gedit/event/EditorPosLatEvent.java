/*
 * Carries a new and a previous latitude value, tagged LAT under COORDINATE, so is(COORDINATE)
 * matches it.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorPosLatEvent extends EditorEvent {
    private double lat;
    private double oldLat;

    public EditorPosLatEvent(Editor editor, double lat, double oldLat) {
        super(editor, EditorEventType.LAT);
        this.lat    = lat;
        this.oldLat = oldLat;
    }

    public double getLat() { return lat; }

    public double getOldLat() { return oldLat; }
}
