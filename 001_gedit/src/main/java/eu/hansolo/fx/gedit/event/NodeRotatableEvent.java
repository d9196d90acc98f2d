/*
 * Reports that a node's rotatable flag changed, as a NODE_ROTATABLE event holding the new flag and
 * the previous flag.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeRotatableEvent extends EditorNodeEvent {
    /**
     * Both flags are final, so an instance cannot change after construction.
     */
    private final boolean rotatable;
    private final boolean wasRotatable;

    public NodeRotatableEvent(final Editor SRC, final GNode<Path> NODE, final boolean ROTATABLE, final boolean WAS_ROTATABLE) {
        super(SRC, EditorEventType.NODE_ROTATABLE, NODE);
        rotatable = ROTATABLE;
        wasRotatable = WAS_ROTATABLE;
    }

    public boolean isRotatable() { return rotatable; }

    /**
     * Returns the flag as it stood before the change, not the current value.
     */
    public boolean isWasRotatable() { return wasRotatable; }
}
