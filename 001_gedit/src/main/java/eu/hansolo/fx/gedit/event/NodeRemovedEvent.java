/*
 * Reports the removal of a node as a NODE_REMOVED event, keeping the parent it was removed from so
 * listeners know where it sat in the tree.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeRemovedEvent extends EditorNodeEvent {
    private GNode<Path> parentNode;


    /**
     * The removed node goes to the base class, and only its parent is stored here. That parent may
     * be null, because nothing checks it.
     */
    public NodeRemovedEvent(final Editor SRC, final GNode<Path> NODE, final GNode<Path> PARENT_NODE) {
        super(SRC, EditorEventType.NODE_REMOVED, NODE);
        parentNode = PARENT_NODE;
    }


    public GNode<Path> getParentNode() { return parentNode; }
}
