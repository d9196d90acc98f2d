/*
 * A node event fixed to NODE_ADDED that carries the added GNode<Path>.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeAddedEvent extends EditorNodeEvent {
    public NodeAddedEvent(final Editor src, final GNode<Path> node) {
        super(src, EditorEventType.NODE_ADDED, node);
    }
}
