/*
 * Reports that a node's horizontal movability flag changed, as a NODE_MOVABLE_X event holding the
 * new flag and the previous flag.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeMovableXEvent extends EditorNodeEvent {
    /**
     * Both flags are final, so an instance cannot change after construction.
     */
    private final boolean movableX;
    private final boolean wasMovableX;

    public NodeMovableXEvent(final Editor SRC, final GNode<Path> NODE, final boolean MOVABLE_X, final boolean WAS_MOVABLE_X) {
        super(SRC, EditorEventType.NODE_MOVABLE_X, NODE);
        movableX = MOVABLE_X;
        wasMovableX = WAS_MOVABLE_X;
    }

    public boolean isMovableX() { return movableX; }

    /**
     * Returns the flag as it stood before the change, not the current value.
     */
    public boolean isWasMovableX() { return wasMovableX; }
}
