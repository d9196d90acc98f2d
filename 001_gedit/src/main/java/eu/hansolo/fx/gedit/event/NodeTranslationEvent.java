/*
 * Reports that a node was translated, as a NODE_TRANSLATION event holding the new position and the
 * old position.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeTranslationEvent extends EditorNodeEvent {
    /**
     * These fields are exposed as getPosition and getOldPosition, the same accessor names
     * NodePositionEvent uses.
     */
    private Point pos;
    private Point oldPos;


    /**
     * Both points are stored by reference with no checks, new position first and old position
     * second.
     */
    public NodeTranslationEvent(final Editor SRC, final GNode<Path> NODE, final Point POS, final Point OLD_POS) {
        super(SRC, EditorEventType.NODE_TRANSLATION, NODE);
        pos    = POS;
        oldPos = OLD_POS;
    }


    public Point getPosition() { return pos; }

    public Point getOldPosition() { return oldPos; }
}
