/*
 * Reports a change of a node's Shape as a NODE_SHAPE event, keeping the new Shape and the old
 * Shape.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.Shape;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeShapeEvent extends EditorNodeEvent {
    private Shape shape;
    private Shape oldShape;


    /**
     * Carries the same payload as NodeShapeEditEvent, tagged NODE_SHAPE instead. Both shapes are
     * stored by reference, unchecked.
     */
    public NodeShapeEvent(final Editor SRC, final GNode<Path> NODE, final Shape SHAPE, final Shape OLD_SHAPE) {
        super(SRC, EditorEventType.NODE_SHAPE, NODE);
        shape    = SHAPE;
        oldShape = OLD_SHAPE;
    }


    public Shape getShape() { return shape; }

    public Shape getOldShape() { return oldShape; }
}
