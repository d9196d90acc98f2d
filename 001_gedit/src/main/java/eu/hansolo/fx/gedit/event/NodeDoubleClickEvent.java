/*
 * Carries a double click in the editor as an event of type NODE_DBL_CLK. It holds the node
 * selected now, the node selected before, and the mouse position. All three values are set once in
 * the constructor and are only read back afterwards.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tree.GNode;

/**
 * Extends EditorEvent rather than EditorNodeEvent, so the clicked node is kept in this class's own
 * fields instead of in the base event.
 */
public class NodeDoubleClickEvent extends EditorEvent {
    private GNode<Path> selectedNode;
    private GNode<Path> oldSelectedNode;
    private Point       mousePosition;


    /**
     * Stores all three arguments as passed, with no null checks, so a listener may receive null
     * for either node or for the position.
     */
    public NodeDoubleClickEvent(final Editor SRC, final GNode<Path> SELECTED_NODE, final GNode<Path> OLD_SELECTED_NODE, final Point MOUSE_POSITION) {
        super(SRC, EditorEventType.NODE_DBL_CLK);
        selectedNode    = SELECTED_NODE;
        oldSelectedNode = OLD_SELECTED_NODE;
        mousePosition   = MOUSE_POSITION;
    }


    public GNode<Path> getSelectedNode() { return selectedNode; }

    public GNode<Path> getOldSelectedNode() { return oldSelectedNode; }

    public Point getMousePosition() { return mousePosition; }
}
