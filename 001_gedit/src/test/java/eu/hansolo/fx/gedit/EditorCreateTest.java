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

    // The line tool makes its node with the editor's default node factory, a PATH node.
    @Test void addToolsCreateOneNodeEachBetweenTwoPresses() {
        Editor editor = EditorFx.showEditor();
        GNodeShapeType[] types = { GNodeShapeType.RECTANGLE, GNodeShapeType.ELLIPSE, GNodeShapeType.PATH, GNodeShapeType.ROUNDED_RECTANGLE };
        Runnable[] tools = { () -> editor.setAddRectangle(true), () -> editor.setAddEllipse(true), () -> editor.setAddLine(true), () -> editor.setAddRoundedRectangle(true) };
        for (int i = 0 ; i < tools.length ; i++) {
            final int n = i;
            fx(() -> {
                tools[n].run();
                click(editor, 20 + n * 120, 40);
                click(editor, 120 + n * 120, 140);
            });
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
            click(editor, 20, 20);
        });
        GNode<Path> polygon = fx(() -> editor.getNodes().get(0));
        assertEquals(GNodeShapeType.PATH, polygon.getShapeType());
        assertTrue(polygon.getBounds().getWidth() > 150);

        // a rectangle drawn inside the selected polygon becomes its child
        fx(() -> {
            editor.setSelection(polygon);
            editor.setAddToSelectedNode(true);
            editor.setAddRectangle(true);
            click(editor, 60, 60);
            click(editor, 120, 120);
        });
        assertEquals(1, fx(() -> editor.getNodes().size()));
        GNode<Path> child = fx(() -> polygon.getChildren().get(0));

        // star template from the template menu, placed with one press
        fx(() -> {
            Star star = new Star(0, 0, 50, 20, 5);
            GNode<Path> starNode = new GNode<>(Helper.createPathFromFxPath((javafx.scene.shape.Path) star.getShape()), GNodeShapeType.PATH);
            editor.setAddTemplate(true);
            editor.addTemplate(starNode);
            click(editor, 400, 300);
        });
        assertEquals(2, fx(() -> editor.getNodes().size()));

        // duplicate, copy and paste
        fx(() -> editor.duplicateNode(polygon));
        assertEquals(3, fx(() -> editor.getNodes().size()));
        fx(() -> { editor.copyNode(child); editor.pasteNode(); });
        assertEquals(4, fx(() -> editor.getNodes().size()));

        // merge two top level nodes into a new hull node, then delete it
        GNode<Path> merged = fx(() -> editor.mergeAsNewNode(List.of(editor.getNodes().get(1), editor.getNodes().get(3))));
        fx(() -> editor.addNode(merged));
        assertEquals(2, merged.getChildren().size());
        fx(() -> editor.removeNodes(merged));
        assertFalse(fx(() -> editor.getNodes().contains(merged)));
    }
}
