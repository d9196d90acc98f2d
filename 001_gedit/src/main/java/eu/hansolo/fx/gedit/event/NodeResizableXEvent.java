/*
 * Reports that a node's horizontal resizability flag changed, as a NODE_RESIZABLE_X event holding
 * the new flag and the previous flag.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeResizableXEvent extends EditorNodeEvent {
    /**
     * Both flags are final, so an instance cannot change after construction.
     */
    private final boolean resizableX;
    private final boolean wasResizableX;

    public NodeResizableXEvent(final Editor SRC, final GNode<Path> NODE, final boolean RESIZABLE_X, final boolean WAS_RESIZABLE_X) {
        super(SRC, EditorEventType.NODE_RESIZABLE_X, NODE);
        resizableX = RESIZABLE_X;
        wasResizableX = WAS_RESIZABLE_X;
    }

    public boolean isResizableX() { return resizableX; }

    /**
     * Returns the flag as it stood before the change, not the current value.
     */
    public boolean isWasResizableX() { return wasResizableX; }
}
