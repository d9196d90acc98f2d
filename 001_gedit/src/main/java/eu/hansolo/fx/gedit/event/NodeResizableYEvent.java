/*
 * Reports that a node's vertical resizability flag changed, as a NODE_RESIZABLE_Y event holding
 * the new flag and the previous flag.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeResizableYEvent extends EditorNodeEvent {
    /**
     * Both flags are final, so an instance cannot change after construction.
     */
    private final boolean resizableY;
    private final boolean wasResizableY;

    public NodeResizableYEvent(final Editor SRC, final GNode<Path> NODE, final boolean RESIZABLE_Y, final boolean WAS_RESIZABLE_Y) {
        super(SRC, EditorEventType.NODE_RESIZABLE_Y, NODE);
        resizableY = RESIZABLE_Y;
        wasResizableY = WAS_RESIZABLE_Y;
    }

    public boolean isResizableY() { return resizableY; }

    /**
     * Returns the flag as it stood before the change, not the current value.
     */
    public boolean isWasResizableY() { return wasResizableY; }
}
