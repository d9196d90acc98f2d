/*
 * Checks the arrange jobs on nodes drawn with the rectangle tool: stacking order in the editor's
 * node list, aligning and distributing a selection by bounds and centres, grouping and ungrouping,
 * taking a child out of its parent, shrinking a parent to its children, and moving a subtree under
 * a new parent. Each editor call runs as an FX job through fx, and the assertions read the nodes'
 * bounds afterwards.
 */
package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import eu.hansolo.fx.gedit.tree.GNodeType;

import java.util.List;

import javafx.geometry.Pos;
import org.junit.jupiter.api.Test;

import static eu.hansolo.fx.gedit.EditorFx.click;
import static eu.hansolo.fx.gedit.EditorFx.fx;
import static eu.hansolo.fx.gedit.EditorFx.rect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


/** Arrange jobs as the Demonstrator's toolbar and context menu run them on the selection. */
class EditorArrangeTest {

    @Test void stackingOrderAlignDistribute() {
        Editor editor = EditorFx.showEditor();
        GNode<Path> a = rect(editor, 20, 20, 60, 60);
        GNode<Path> b = rect(editor, 100, 70, 160, 90);
        GNode<Path> c = rect(editor, 300, 40, 320, 140);

        // The node list runs back to front: [a, b, c] becomes [c, a, b], then c steps one place
        // forward past a.
        fx(() -> editor.moveNodeToBack(c));
        assertEquals(List.of(c, a, b), fx(() -> List.copyOf(editor.getNodes())));
        fx(() -> editor.moveNodeOneForward(c));
        assertEquals(List.of(a, c, b), fx(() -> List.copyOf(editor.getNodes())));
        fx(() -> editor.moveNodeToFront(a));
        assertEquals(a, fx(() -> editor.getNodes().get(2)));

        // Left alignment takes the leftmost minX in the selection, which is a's 20; bottom
        // alignment below takes the lowest maxY, which is c's 140.
        fx(() -> { editor.setSelection(a, b, c); editor.alignNodes(Pos.CENTER_LEFT, editor.getSelection(), true); });
        for (GNode<Path> n : List.of(a, b, c)) { assertEquals(20, n.getBounds().getMinX(), 0.5); }
        fx(() -> editor.alignNodes(Pos.BOTTOM_CENTER, editor.getSelection(), true));
        for (GNode<Path> n : List.of(a, b, c)) { assertEquals(140, n.getBounds().getMaxY(), 0.5); }
        fx(() -> editor.alignHorizontalNodeCentres(editor.getSelection(), true));
        assertEquals(a.getBounds().getCenterX(), c.getBounds().getCenterX(), 0.5);

        // distribute: the middle centre goes halfway between the outer ones, each node keeps its place
        fx(() -> { a.translateTo(300, 0, true); b.translateTo(50, 200, true); c.translateTo(0, 100, true);
                   // After the moves, the horizontal centres are c at 10 (width 20), b at 80
                   // (width 60) and a at 320 (width 40). Only b, in the middle, moves, to (10 +
                   // 320) / 2 = 165.
                   editor.distributeHorizontalNodeCentres(editor.getSelection(), true); });
        assertEquals(10, c.getBounds().getCenterX(), 0.5);
        assertEquals((a.getBounds().getCenterX() + c.getBounds().getCenterX()) / 2, b.getBounds().getCenterX(), 0.5);
        // The vertical centres are a at 20, c at 150 and b at 210, so c moves to (20 + 210) / 2 =
        // 115.
        fx(() -> editor.distributeVerticalNodeCentres(editor.getSelection(), true));
        assertEquals(115, c.getBounds().getCenterY(), 0.5);
    }

    @Test void groupUngroupRemoveParentAndHull() {
        Editor editor = EditorFx.showEditor();
        GNode<Path> a = rect(editor, 20, 20, 60, 60);
        GNode<Path> b = rect(editor, 100, 70, 160, 90);

        // Grouping replaces both members in the top-level list with a single GROUP node whose
        // bounds span both, from minX 20 to maxX 160.
        fx(() -> { editor.setSelection(a, b); editor.groupNodes(editor.getSelection()); });
        GNode<Path> group = fx(() -> editor.getNodes().get(0));
        assertEquals(1, fx(() -> editor.getNodes().size()));
        assertEquals(GNodeType.GROUP, group.getNodeType());
        assertEquals(List.of(a, b), group.getChildren());
        assertEquals(20, group.getBounds().getMinX(), 0.5);
        assertEquals(160, group.getBounds().getMaxX(), 0.5);
        // a click on a member selects the group, and the handles go round the group
        fx(() -> { editor.interrupt(); Editor.lastNodeBoundsUpdate = 0; click(editor, 40, 40); });
        assertEquals(List.of(group), fx(() -> List.copyOf(editor.getSelection())));
        assertEquals(160, fx(() -> editor.boundsP2.x), 0.5);

        fx(() -> editor.ungroup(group));
        assertEquals(List.of(a, b), fx(() -> List.copyOf(editor.getNodes())));

        // a drawn child leaves its parent with "Remove parent"
        GNode<Path> parent = rect(editor, 200, 100, 400, 300);
        // With the parent selected and add-to-selected on, the two clicks of the rectangle tool
        // draw the child into the parent instead of into the top-level list.
        fx(() -> { editor.setSelection(parent); editor.setAddToSelectedNode(true); });
        GNode<Path> child = fx(() -> {
            editor.setAddRectangle(true);
            EditorFx.click(editor, 220, 120);
            EditorFx.click(editor, 260, 160);
            return parent.getChildren().get(0);
        });
        fx(() -> { editor.setSelection(child); editor.removeParent(editor.getSelection()); });
        assertTrue(fx(() -> editor.getNodes().contains(child)));
        assertTrue(parent.getChildren().isEmpty());

        // grouping two children of a node puts one group holding both into that node
        GNode<Path> second = rect(editor, 300, 200, 340, 240);
        // The nodes come off the top-level list before they get a parent, so each stays in only
        // one tree; the group then takes their place inside parent.
        fx(() -> { editor.getNodes().removeAll(List.of(child, second)); child.setParent(parent); second.setParent(parent); editor.groupNodes(child, second); });
        GNode<Path> nested = parent.getChildren().get(0);
        assertEquals(List.of(nested), parent.getChildren());
        assertEquals(List.of(child, second), nested.getChildren());
        assertFalse(fx(() -> editor.getNodes().contains(nested)));
        fx(() -> { editor.ungroup(nested); editor.removeNode(second); });
        // the children leave the ungrouped group: they stand in one tree only
        assertTrue(nested.getChildren().isEmpty());
        assertEquals(List.of(child), parent.getChildren());

        // convex hull: the parent outline shrinks to its children
        fx(() -> { child.setParent(parent); editor.getNodes().remove(child); editor.adaptNodeBounds(parent); });
        assertEquals(220, parent.getBounds().getMinX(), 1);
        assertEquals(160, parent.getBounds().getMaxY(), 1);
        fx(() -> editor.adaptCustomNodeBounds(parent));
        assertEquals(220, parent.getBounds().getMinX(), 1);
        assertEquals(160, parent.getBounds().getMaxY(), 1);

        // a node moved under another takes its children along to the new depth and root
        GNode<Path> outer = new GNode<>(new Rectangle(150, 50, 300, 300).getAsPath(), GNodeShapeType.RECTANGLE);
        assertEquals(1, child.getDepth());
        // Before the move, child sits at depth 1 under the root parent; under outer, it sits at
        // depth 2 and takes outer as its tree root.
        fx(() -> { editor.addNode(outer); editor.getNodes().remove(parent); editor.setNodeParent(parent, outer); });
        assertEquals(2, child.getDepth());
        assertEquals(outer, child.getTreeRoot());
    }
}
