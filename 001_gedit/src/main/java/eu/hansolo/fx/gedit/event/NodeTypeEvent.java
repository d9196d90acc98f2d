/*
 * Carries a change of a node's GNodeType, holding the new type and the one it replaced.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeType;

public class NodeTypeEvent extends EditorNodeEvent {
    private GNodeType nodeType;
    private GNodeType oldNodeType;


    /**
     * Both GNodeType values are stored as passed. The editor and node go to the base class.
     */
    public NodeTypeEvent(final Editor SRC, final GNode<Path> NODE, final GNodeType NODE_TYPE, final GNodeType OLD_NODE_TYPE) {
        super(SRC, EditorEventType.NODE_SHAPE_TYPE, NODE);
        nodeType    = NODE_TYPE;
        oldNodeType = OLD_NODE_TYPE;
    }


    public GNodeType getNodeType() { return nodeType; }

    public GNodeType getOldNodeType() { return oldNodeType; }
}
