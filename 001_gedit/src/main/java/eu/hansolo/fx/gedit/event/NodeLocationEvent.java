/*
 * Reports that a node's location changed, as a NODE_LOCATION event carrying the new and previous
 * Point.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeLocationEvent extends EditorNodeEvent {
    private Point location;
    private Point oldLocation;


    /**
     * Keeps the Point references that are passed in rather than copies of them. Either point may
     * be null, because nothing is checked.
     */
    public NodeLocationEvent(final Editor SRC, final GNode<Path> NODE, final Point LOCATION, final Point OLD_LOCATION) {
        super(SRC, EditorEventType.NODE_LOCATION, NODE);
        location    = LOCATION;
        oldLocation = OLD_LOCATION;
    }


    public Point getLocation() { return location; }

    public Point getOldLocation() { return oldLocation; }
}
