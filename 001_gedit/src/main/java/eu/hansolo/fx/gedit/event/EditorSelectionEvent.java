/*
 * Carries the new and previous selections as lists of GNode<Path>, tagged SELECTION. A single-node
 * constructor wraps its arguments and delegates to the list constructor.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

import java.util.Arrays;
import java.util.List;

public class EditorSelectionEvent extends EditorEvent {
    private List<GNode<Path>> selection;
    private List<GNode<Path>> oldSelection;

    public EditorSelectionEvent(Editor src, GNode<Path> selectedNode, GNode<Path> oldSelectedNode) {
        // Arrays.asList makes fixed-size one-element lists, so a null node gives a list holding
        // one null rather than an empty list.
        this(src, Arrays.asList(selectedNode), Arrays.asList(oldSelectedNode));
    }
    public EditorSelectionEvent(Editor src, List<GNode<Path>> selection, List<GNode<Path>> oldSelection) {
        super(src, EditorEventType.SELECTION);
        // Lists are stored as given with no copy, so later changes by the caller show through the
        // getters.
        this.selection    = selection;
        this.oldSelection = oldSelection;
    }

    public List<GNode<Path>> getSelection() { return selection; }

    public List<GNode<Path>> getOldSelection() { return oldSelection; }
}
