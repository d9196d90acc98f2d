/*
 * Reports that a node's position changed, as a NODE_POSITION event carrying the new and previous
 * Point.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodePositionEvent extends EditorNodeEvent {
    private Point position;
    private Point oldPosition;


    /**
     * Stores both points by reference with no null checks. The order of the arguments is new
     * position first, then old position.
     */
    public NodePositionEvent(final Editor SRC, final GNode<Path> NODE, final Point POSITION, final Point OLD_POSITION) {
        super(SRC, EditorEventType.NODE_POSITION, NODE);
        position    = POSITION;
        oldPosition = OLD_POSITION;
    }


    public Point getPosition() { return position; }

    public Point getOldPosition() { return oldPosition; }
}
