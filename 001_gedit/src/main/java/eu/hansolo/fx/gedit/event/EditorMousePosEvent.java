/*
 * Carries a new and a previous Point, tagged MOUSE_POS under COORDINATE. The points are kept as
 * the same objects that were passed in.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.tools.Point;

public class EditorMousePosEvent extends EditorEvent {
    private Point pos;
    private Point oldPos;

    public EditorMousePosEvent(Editor editor, Point pos, Point oldPos) {
        super(editor, EditorEventType.MOUSE_POS);
        this.pos = pos;
        this.oldPos = oldPos;
    }

    public Point getPos() { return pos; }

    public Point getOldPos() { return oldPos; }
}
