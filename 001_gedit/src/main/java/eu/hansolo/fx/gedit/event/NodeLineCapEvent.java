/*
 * Reports a change of a node's stroke line cap as a NODE_LINE_CAP event, holding the cap now set
 * and the one it replaced.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

import javafx.scene.shape.StrokeLineCap;

public class NodeLineCapEvent extends EditorNodeEvent {
    private StrokeLineCap lineCap;
    private StrokeLineCap oldLineCap;


    /**
     * The editor and node go to EditorNodeEvent. Only the two caps are kept here, stored as
     * passed, so either may be null.
     */
    public NodeLineCapEvent(final Editor SRC, final GNode<Path> NODE, final StrokeLineCap LINE_CAP, final StrokeLineCap OLD_LINE_CAP) {
        super(SRC, EditorEventType.NODE_LINE_CAP, NODE);
        lineCap    = LINE_CAP;
        oldLineCap = OLD_LINE_CAP;
    }


    public StrokeLineCap getLineCap() { return lineCap; }

    public StrokeLineCap getOldLineCap() { return oldLineCap; }
}
