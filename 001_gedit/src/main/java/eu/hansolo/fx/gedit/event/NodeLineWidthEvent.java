/*
 * Carries a change of a node's stroke width as a NODE_LINE_WIDTH event, holding the new and old
 * widths as primitive doubles.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeLineWidthEvent extends EditorNodeEvent {
    private double lineWidth;
    private double oldLineWidth;


    /**
     * No range check is made, so zero, negative or NaN widths reach listeners exactly as given.
     */
    public NodeLineWidthEvent(final Editor SRC, final GNode<Path> NODE, final double LINE_WIDTH, final double OLD_LINE_WIDTH) {
        super(SRC, EditorEventType.NODE_LINE_WIDTH, NODE);
        lineWidth    = LINE_WIDTH;
        oldLineWidth = OLD_LINE_WIDTH;
    }


    public double getLineWidth() { return lineWidth; }

    public double getOldLineWidth() { return oldLineWidth; }
}
