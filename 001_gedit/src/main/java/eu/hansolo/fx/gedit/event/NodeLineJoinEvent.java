/*
 * Reports a change of a node's stroke line join as a NODE_LINE_JOIN event, keeping the new join
 * and the previous one.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

import javafx.scene.shape.StrokeLineJoin;

public class NodeLineJoinEvent extends EditorNodeEvent {
    private StrokeLineJoin lineJoin;
    private StrokeLineJoin oldLineJoin;


    /**
     * The new value comes first in the argument list and the old one second, matching the other
     * node change events. Neither is checked.
     */
    public NodeLineJoinEvent(final Editor SRC, final GNode<Path> NODE, final StrokeLineJoin LINE_JOIN, final StrokeLineJoin OLD_LINE_JOIN) {
        super(SRC, EditorEventType.NODE_LINE_JOIN, NODE);
        lineJoin    = LINE_JOIN;
        oldLineJoin = OLD_LINE_JOIN;
    }


    public StrokeLineJoin getLineJoin() { return lineJoin; }

    public StrokeLineJoin getOldLineJoin() { return oldLineJoin; }
}
