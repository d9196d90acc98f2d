package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeEventType;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.Test;

import static eu.hansolo.fx.gedit.EditorFx.click;
import static eu.hansolo.fx.gedit.EditorFx.drag;
import static eu.hansolo.fx.gedit.EditorFx.fx;
import static eu.hansolo.fx.gedit.EditorFx.mouse;
import static eu.hansolo.fx.gedit.EditorFx.rect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


/** Select and transform jobs on nodes drawn with the rectangle tool. */
class EditorSelectTransformTest {

    @Test void clickShiftClickRubberBandLassoAndEscape() {
        Editor editor = EditorFx.showEditor();
        GNode<Path> a = rect(editor, 20, 20, 80, 80);
        GNode<Path> b = rect(editor, 200, 20, 260, 80);
        // Escape switches every tool off
        fx(() -> { editor.setAddLine(true); editor.setAddRoundedRectangle(true); editor.interrupt(); });
        assertTrue(fx(() -> editor.getSelection().isEmpty()));
        assertFalse(fx(() -> editor.getAddLine() || editor.getAddRoundedRectangle()));

        // a click selection is reported to the selection listener, as the Demonstrator's fields need
        List<GNode<Path>> reported = new ArrayList<>();
        fx(() -> { editor.setOnSelectionChanged(reported::addAll); click(editor, 50, 50); });
        assertEquals(List.of(a), fx(() -> List.copyOf(editor.getSelection())));
        assertEquals(List.of(a), reported);
        fx(() -> {
            mouse(editor, MouseEvent.MOUSE_MOVED, 230, 50, true, false, 0);
            mouse(editor, MouseEvent.MOUSE_PRESSED, 230, 50, true, false, 1);
            mouse(editor, MouseEvent.MOUSE_RELEASED, 230, 50, true, false, 1);
        });
        assertEquals(2, fx(() -> editor.getSelection().size()));

        fx(() -> { editor.interrupt(); drag(editor, 5, 5, 300, 100); });
        assertEquals(2, fx(() -> editor.getSelection().size()));

        fx(() -> {
            editor.interrupt();
            editor.setAddPolygonLasso(true);
            click(editor, 10, 10);
            click(editor, 120, 10);
            click(editor, 120, 120);
            click(editor, 10, 120);
            click(editor, 10, 10);
        });
        assertEquals(List.of(a), fx(() -> List.copyOf(editor.getSelection())));

        // a click on a child of a node is reported as well
        GNode<Path> child = rect(editor, 40, 40, 60, 60);
        fx(() -> { editor.getNodes().remove(child); child.setParent(a); editor.interrupt(); reported.clear(); click(editor, 50, 50); });
        assertEquals(List.of(child), reported);
    }

    @Test void moveResizeRotateFlipByFieldsButtonsAndDrag() {
        Editor editor = EditorFx.showEditor();
        GNode<Path> node = rect(editor, 100, 100, 200, 150);
        RectBounds start = fx(() -> new RectBounds(node.getBounds().getMinX(), node.getBounds().getMinY(), node.getBounds().getMaxX(), node.getBounds().getMaxY()));

        // drag the selected node by 30/20
        fx(() -> drag(editor, 150, 125, 180, 145));
        assertEquals(start.getMinX() + 30, node.getBounds().getMinX(), 1);
        assertEquals(start.getMinY() + 20, node.getBounds().getMinY(), 1);

        // the side handle resizes, the round handle above the node rotates (view scale is 1)
        double right = node.getBounds().getMaxX();
        handlesUpToDate(editor);
        fx(() -> drag(editor, editor.boundsP23.x, editor.boundsP23.y, editor.boundsP23.x + 20, editor.boundsP23.y));
        assertEquals(right + 20, node.getBounds().getMaxX(), 1);
        // steps up and a little left (about 350°) on the side handle leave the width as it is
        handlesUpToDate(editor);
        fx(() -> drag(editor, editor.boundsP23.x, editor.boundsP23.y, editor.boundsP23.x - 4, editor.boundsP23.y - 24));
        assertEquals(right + 20, node.getBounds().getMaxX(), 1.5);
        handlesUpToDate(editor);
        fx(() -> {
            double cx = node.getBounds().getCenterX();
            double hx = editor.boundsP12.x;
            double hy = editor.boundsP12.y - 20 + Editor.circleRadius;
            drag(editor, hx, hy, cx + 60, node.getBounds().getCenterY());
        });
        assertEquals(90, node.getRotationAngle(), 5);

        // the X, Y, W, H and R fields of the Demonstrator
        fx(() -> {
            editor.setNodeRotation(node, 0);
            editor.setNodeX(node, 10, true);
            editor.setNodeY(node, 20, true);
            editor.setNodeWidth(node, 60);
            editor.setNodeHeight(node, 40);
        });
        assertEquals(60, node.getBounds().getWidth(), 0.5);
        assertEquals(40, node.getBounds().getHeight(), 0.5);
        // the rotation event, which redraws the outline, comes when the shape has turned
        List<Double> widthsSeen = new ArrayList<>();
        node.addObserver(e -> { if (GNodeEventType.ROTATION_CHANGED == e.getType()) { widthsSeen.add(node.getBounds().getWidth()); } });
        fx(() -> editor.setNodeRotation(node, 90));
        assertEquals(40, widthsSeen.get(0), 0.5);
        assertEquals(90, node.getRotationAngle(), 1e-6);
        assertEquals(40, node.getBounds().getWidth(), 0.5);
        assertEquals(60, fx(() -> editor.getNodeWidth(node)), 0.5);
        // the Demonstrator's R and X/Y fields are told of the -90° button and of the arrow keys
        List<GNode<Path>> rotated = new ArrayList<>(), moved = new ArrayList<>();
        fx(() -> { editor.setOnNodeRotationChanged(rotated::add); editor.setOnNodeTranslationChanged(moved::add); });
        fx(() -> { editor.rotateLeft90Deg(node); node.translateBy(1, 0, true); });
        assertTrue(rotated.contains(node) && moved.contains(node));
        assertEquals(0, node.getRotationAngle(), 1e-6);
        fx(() -> editor.flipHorizontal(node));
        assertEquals(60, node.getBounds().getWidth(), 0.5);
        assertEquals(0, node.getRotationAngle(), 1e-6);
        // a turned node's outline follows its flip at once: the top edge runs at 330° (the flip's
        // own first bounds update counts, the next falls in the 10 ms throttle)
        fx(() -> { editor.setNodeRotation(node, 30); Editor.lastNodeBoundsUpdate = 0; editor.flipHorizontal(node); });
        assertEquals(-30, editor.boundsP2.y - editor.boundsP1.y, 0.5);

        // rotating a node advances the angle of its whole subtree
        GNode<Path> parent = rect(editor, 300, 100, 500, 300);
        GNode<Path> child  = rect(editor, 320, 120, 480, 280);
        GNode<Path> grand  = rect(editor, 340, 140, 460, 260);
        fx(() -> { editor.getNodes().removeAll(List.of(child, grand)); child.setParent(parent); grand.setParent(child); editor.setNodeRotation(parent, 20); });
        assertEquals(20, grand.getRotationAngle(), 1e-6);
        assertEquals(1, grand.getScaleFactor(), 1e-9);
        // a copy of a turned node that is fixed against rotation keeps its angle
        fx(() -> { grand.setRotatable(false); editor.copyNode(grand); });
        assertEquals(20, editor.editorGetCopiedNode().getRotationAngle(), 1e-6);
        // the X/Y fields are told of arrow keys on a node with children as well
        List<GNode<Path>> transformed = new ArrayList<>();
        fx(() -> { editor.setOnNodeTransformChanged(transformed::add); parent.translateBy(1, 0, true); });
        assertTrue(transformed.contains(parent));
    }

    // the handle positions are refreshed at most every 10 ms
    private static void handlesUpToDate(final Editor editor) {
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        fx(editor::updateSelectedNodeBounds);
    }
}
