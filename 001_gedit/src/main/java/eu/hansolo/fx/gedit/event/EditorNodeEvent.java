/*
 * Abstract base adding one GNode<Path> to an editor event. The subclass picks the type, as
 * NodeAddedEvent does with NODE_ADDED.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public abstract class EditorNodeEvent extends EditorEvent {
    private GNode<Path> node;

    public EditorNodeEvent(Editor src, EditorEventType type, GNode<Path> node) {
        super(src, type);
        this.node = node;
    }

    public GNode<Path> getNode() { return node; }
}
