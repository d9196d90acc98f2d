/*
 * Reports a change of a node's visibility as a NODE_VISIBLE event, holding the new flag and the
 * previous flag.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeVisibleEvent extends EditorNodeEvent {
    /**
     * Both flags are final, so an instance cannot change after construction.
     */
    private final boolean visible;
    private final boolean wasVisible;

    public NodeVisibleEvent(final Editor SRC, final GNode<Path> NODE, final boolean VISIBLE, final boolean WAS_VISIBLE) {
        super(SRC, EditorEventType.NODE_VISIBLE, NODE);
        visible = VISIBLE;
        wasVisible = WAS_VISIBLE;
    }

    public boolean isVisible() { return visible; }

    /**
     * Returns the flag before the change. The accessor is named wasVisible, not isWasVisible as in
     * the other flag events.
     */
    public boolean wasVisible() { return wasVisible; }
}
