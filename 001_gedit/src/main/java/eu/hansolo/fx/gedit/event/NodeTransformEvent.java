/*
 * Reports a transform of a node as a NODE_TRANSFORM event. It carries the node's state before the
 * change alongside the current node held by the base class.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeTransformEvent extends EditorNodeEvent {
    private GNode<Path> oldNode;


    /**
     * Stores only the earlier node, by reference.
     */
    public NodeTransformEvent(final Editor SRC, final GNode<Path> NODE, final GNode<Path> OLD_NODE) {
        super(SRC, EditorEventType.NODE_TRANSFORM, NODE);
        oldNode = OLD_NODE;
    }


    public GNode<Path> getOldNode() { return oldNode; }
}
