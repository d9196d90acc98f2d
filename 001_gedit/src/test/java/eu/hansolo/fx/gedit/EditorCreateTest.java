package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;

import eu.hansolo.fx.gedit.tools.Helper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.kordamp.jsilhouette.javafx.Star;

import static eu.hansolo.fx.gedit.EditorFx.click;
import static eu.hansolo.fx.gedit.EditorFx.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


/** Create jobs: the add tools of the Test window and the Demonstrator, two presses per shape. */
class EditorCreateTest {

    @Test void addToolsCreateOneNodeEachBetweenTwoPresses() {
        Editor editor = EditorFx.showEditor();
        // types[i] is the shape that tools[i] must produce.
        GNodeShapeType[] types = { GNodeShapeType.RECTANGLE, GNodeShapeType.ELLIPSE, GNodeShapeType.LINE, GNodeShapeType.ROUNDED_RECTANGLE };
        Runnable[] tools = { () -> editor.setAddRectangle(true), () -> editor.setAddEllipse(true), () -> editor.setAddLine(true), () -> editor.setAddRoundedRectangle(true) };
        for (int i = 0 ; i < tools.length ; i++) {
            final int n = i;
            fx(() -> {
                tools[n].run();
                // Each shape gets its own 100 by 100 span, 120 px to the right of the last, so
                // none overlap; n = 3 gives 380..480.
                click(editor, 20 + n * 120, 40);
                click(editor, 120 + n * 120, 140);
            });
            // Each new node is appended, so it sits at index n.
            GNode<Path> node = fx(() -> editor.getNodes().get(n));
            assertEquals(types[n], node.getShapeType());
            RectBounds bounds = node.getBounds();
            assertTrue(bounds.getWidth() > 50 && bounds.getHeight() > 50, types[n] + " " + bounds);
            // continuesAdd is off, so the tool ends after one shape and the new node is selected
            assertEquals(node, fx(() -> editor.getSelection().get(0)));
        }
        assertEquals(4, fx(() -> editor.getNodes().size()));
        // the Test window's trash button removes the selection
        fx(() -> editor.removeSelection());
        // Four nodes less the selected one leave three.
        assertEquals(3, fx(() -> editor.getNodes().size()));
    }

    @Test void polygonTemplateChildDuplicatePasteMergeDelete() {
        Editor editor = EditorFx.showEditor();
        // polygon: presses add corners, a press on the first corner closes it
        fx(() -> {
            editor.setAddPath(true);
            click(editor, 20, 20);
            click(editor, 220, 20);
            click(editor, 220, 220);
            click(editor, 20, 220);
            // The fifth press, on the first corner, closes a four-corner polygon.
            click(editor, 20, 20);
        });
        GNode<Path> polygon = fx(() -> editor.getNodes().get(0));
        assertEquals(GNodeShapeType.PATH, polygon.getShapeType());
        // The polygon takes the editor's current fill.
        assertEquals(fx(() -> editor.getFill()), polygon.getFill());
        assertTrue(polygon.getBounds().getWidth() > 150);

        // a rectangle drawn inside the selected polygon becomes its child; a line whose end lies
        // outside it makes none
        Runnable[] tools  = { () -> editor.setAddRectangle(true), () -> editor.setAddLine(true) };
        // The rectangle's corners fall inside the polygon's 20..220, but the line ends at x 300,
        // outside it.
        double[][] clicks = { { 60, 60, 120, 120 }, { 60, 150, 300, 150 } };
        for (int i = 0 ; i < tools.length ; i++) {
            final int n = i;
            fx(() -> {
                editor.setSelection(polygon);
                editor.setAddToSelectedNode(true);
                tools[n].run();
                click(editor, clicks[n][0], clicks[n][1]);
                click(editor, clicks[n][2], clicks[n][3]);
            });
        }
        fx(() -> editor.interrupt());
        // Escape ends add-to-node mode, so the next shape is made top-level
        assertFalse(fx(() -> editor.getAddToSelectedNode()));
        assertEquals(1, fx(() -> editor.getNodes().size()));
        // Only the polygon is top-level, with the rectangle as its only child.
        assertEquals(1, polygon.getChildren().size());
        GNode<Path> child = fx(() -> polygon.getChildren().get(0));

        // star template from the template menu, placed with one press
        fx(() -> {
            Star star = new Star(0, 0, 50, 20, 5);
            GNode<Path> starNode = new GNode<>(Helper.createPathFromFxPath((javafx.scene.shape.Path) star.getShape()), GNodeShapeType.PATH);
            editor.setAddTemplate(true);
            editor.addTemplate(starNode);
            click(editor, 400, 300);
        });
        // One press places the template.
        assertEquals(2, fx(() -> editor.getNodes().size()));

        // duplicate, copy and paste: a moved node is duplicated in place
        fx(() -> { polygon.translateBy(30, 0, true); editor.duplicateNode(polygon); });
        assertEquals(3, fx(() -> editor.getNodes().size()));
        // The duplicate is selected and keeps the moved polygon's x.
        assertEquals(polygon.getBounds().getMinX(), fx(() -> editor.getSelection().get(0).getBounds().getMinX()), 1e-6);
        fx(() -> { editor.copyNode(child); editor.pasteNode(); });
        // The copied child is pasted as a new top-level node.
        assertEquals(4, fx(() -> editor.getNodes().size()));

        // merge a parent and a top level node into a new hull node, then delete it
        GNode<Path> merged = fx(() -> editor.mergeAsNewNode(List.of(polygon, editor.getNodes().get(3))));
        fx(() -> editor.addNode(merged));
        assertEquals(2, merged.getChildren().size());
        // Four nodes less the two merged, plus the hull node, make three.
        assertEquals(3, fx(() -> editor.getNodes().size()));
        fx(() -> editor.removeNodes(merged));
        assertFalse(fx(() -> editor.getNodes().contains(merged)));
    }
}
