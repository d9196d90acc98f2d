/*
 * Carries a new and a previous y value, tagged Y under COORDINATE, so is(COORDINATE) matches it.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorPosYEvent extends EditorEvent {
    private double y;
    private double oldY;

    public EditorPosYEvent(Editor editor, double y, double oldY) {
        super(editor, EditorEventType.Y);
        this.y    = y;
        this.oldY = oldY;
    }

    public double getY() { return y; }

    public double getOldY() { return oldY; }
}
