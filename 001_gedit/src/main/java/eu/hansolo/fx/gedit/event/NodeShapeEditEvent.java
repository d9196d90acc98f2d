/*
 * Reports an edit to a node's Shape as a NODE_SHAPE_EDIT event, holding the shape after the edit
 * and before it.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.Shape;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeShapeEditEvent extends EditorNodeEvent {
    private Shape shape;
    private Shape oldShape;


    /**
     * Carries the same payload as NodeShapeEvent. Only the event type differs, so listeners tell
     * the two apart by type.
     */
    public NodeShapeEditEvent(final Editor SRC, final GNode<Path> NODE, final Shape SHAPE, final Shape OLD_SHAPE) {
        super(SRC, EditorEventType.NODE_SHAPE_EDIT, NODE);
        shape    = SHAPE;
        oldShape = OLD_SHAPE;
    }


    public Shape getShape() { return shape; }

    public Shape getOldShape() { return oldShape; }
}
