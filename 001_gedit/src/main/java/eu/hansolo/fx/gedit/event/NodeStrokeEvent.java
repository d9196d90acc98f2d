/*
 * Reports a change of a node's stroke paint as a NODE_STROKE event, keeping the new Paint and the
 * previous Paint.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

import javafx.scene.paint.Paint;

public class NodeStrokeEvent extends EditorNodeEvent {
    private Paint stroke;
    private Paint oldStroke;


    /**
     * Assigns both paints by reference with no null checks. A null stroke reaches listeners
     * unchanged.
     */
    public NodeStrokeEvent(final Editor SRC, final GNode<Path> NODE, final Paint STROKE, final Paint OLD_STROKE) {
        super(SRC, EditorEventType.NODE_STROKE, NODE);
        stroke    = STROKE;
        oldStroke = OLD_STROKE;
    }


    public Paint getStroke() { return stroke; }

    public Paint getOldStroke() { return oldStroke; }
}
