/*
 * Carries a new and a previous x value, tagged X under COORDINATE, so is(COORDINATE) matches it.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorPosXEvent extends EditorEvent {
    private double x;
    private double oldX;

    public EditorPosXEvent(Editor editor, double x, double oldX) {
        super(editor, EditorEventType.X);
        this.x    = x;
        this.oldX = oldX;
    }

    public double getX() { return x; }

    public double getOldX() { return oldX; }
}
