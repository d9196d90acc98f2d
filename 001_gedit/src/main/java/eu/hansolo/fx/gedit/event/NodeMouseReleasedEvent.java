/*
 * Marks a mouse release on a node as a NODE_MOUSE_RELEASED event. It adds no data beyond the
 * source editor and the node.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeMouseReleasedEvent extends EditorNodeEvent {

    public NodeMouseReleasedEvent(final Editor SRC, final GNode<Path> NODE) {
        super(SRC, EditorEventType.NODE_MOUSE_RELEASED, NODE);
    }
}
