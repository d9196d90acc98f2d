/*
 * Reports that a node's vertical movability flag changed, as a NODE_MOVABLE_Y event holding the
 * new flag and the previous flag.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeMovableYEvent extends EditorNodeEvent {
    /**
     * Both flags are final, so an instance cannot change after construction.
     */
    private final boolean movableY;
    private final boolean wasMovableY;

    public NodeMovableYEvent(final Editor SRC, final GNode<Path> NODE, final boolean MOVABLE_Y, final boolean WAS_MOVABLE_Y) {
        super(SRC, EditorEventType.NODE_MOVABLE_Y, NODE);
        movableY = MOVABLE_Y;
        wasMovableY = WAS_MOVABLE_Y;
    }

    public boolean isMovableY() { return movableY; }

    /**
     * Returns the flag as it stood before the change, not the current value.
     */
    public boolean isWasMovableY() { return wasMovableY; }
}
