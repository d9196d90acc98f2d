/*
 * Signals that a node's GNodeShapeType changed, as a NODE_SHAPE_TYPE event holding the new type
 * and the previous type.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;

public class NodeShapeTypeEvent extends EditorNodeEvent {
    private GNodeShapeType shapeType;
    private GNodeShapeType oldShapeType;


    /**
     * Both types are stored as passed, so either may be null. A listener detects an actual change
     * by comparing the two getters.
     */
    public NodeShapeTypeEvent(final Editor SRC, final GNode<Path> NODE, final GNodeShapeType SHAPE_TYPE, final GNodeShapeType OLD_SHAPE_TYPE) {
        super(SRC, EditorEventType.NODE_SHAPE_TYPE, NODE);
        shapeType    = SHAPE_TYPE;
        oldShapeType = OLD_SHAPE_TYPE;
    }


    public GNodeShapeType getShapeType() { return shapeType; }

    public GNodeShapeType getOldShapeType() { return oldShapeType; }
}
