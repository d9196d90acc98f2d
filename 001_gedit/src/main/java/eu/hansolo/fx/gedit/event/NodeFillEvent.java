/*
 * Records a change of a node's fill paint as a NODE_FILL event, keeping both the new Paint and the
 * previous Paint.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

import javafx.scene.paint.Paint;

public class NodeFillEvent extends EditorNodeEvent {
    private Paint fill;
    private Paint oldFill;


    /**
     * Assigns both paints by reference, with no null checks.
     */
    public NodeFillEvent(final Editor SRC, final GNode<Path> NODE, final Paint FILL, final Paint OLD_FILL) {
        super(SRC, EditorEventType.NODE_FILL, NODE);
        fill    = FILL;
        oldFill = OLD_FILL;
    }


    public Paint getFill() { return fill; }

    public Paint getOldFill() { return oldFill; }
}
