package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeBuilder;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;

import java.util.Arrays;

import javafx.scene.SnapshotParameters;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

import static eu.hansolo.fx.gedit.EditorFx.fx;
import static eu.hansolo.fx.gedit.EditorFx.mouse;
import static eu.hansolo.fx.gedit.EditorFx.rect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


/** Editor and GNode API that the two programs do not reach. */
class EditorApiTest {

    @Test void booleanOpsAndArea() {
        Editor editor = EditorFx.showEditor();
        GNode<Path> a = rect(editor, 0, 0, 100, 50);
        assertEquals(5000, editor.calculateArea(a), 1e-6);
        GNode<Path> b = rect(editor, 50, 0, 150, 50);
        fx(() -> editor.add(a, b));
        assertFalse(fx(() -> editor.getNodes().contains(b)));
        assertEquals(150, a.getBounds().getWidth(), 1e-6);

        GNode<Path> c = rect(editor, 100, 0, 200, 50);
        fx(() -> editor.subtract(a, c));
        assertEquals(100, a.getBounds().getWidth(), 1e-6);
        GNode<Path> d = rect(editor, 80, 0, 200, 50);
        fx(() -> editor.intersect(a, d));
        assertEquals(20, a.getBounds().getWidth(), 1e-6);
        GNode<Path> e = rect(editor, 90, 0, 120, 50);
        fx(() -> editor.xor(a, e));
        assertEquals(40, a.getBounds().getWidth(), 1e-6);
        assertEquals(20 * 50, editor.calculateArea(rect(editor, 300, 300, 320, 350)), 1e-6);
    }

    @Test void geoAlignmentZoomScaleBarSvgShapeAndBuilder() {
        Editor editor = EditorFx.showEditor();
        // three posts with known lat/lon: x runs east, y runs south
        // read in the same FX job as the move: the Xvfb pointer may send the window moves of its own
        // on a picture not shown 1:1, after the editor's delayed resize
        fx(() -> editor.setImage(new WritableImage(1600, 1000)));
        try { Thread.sleep(400); } catch (InterruptedException e) { throw new RuntimeException(e); }
        Point latLon = fx(() -> {
            editor.setAlignPos1XY(0, 0);     editor.setAlignPos1LatLon(51.0, 7.0);
            editor.setAlignPos2XY(100, 0);   editor.setAlignPos2LatLon(51.0, 7.01);
            editor.setAlignPos3XY(0, 100);   editor.setAlignPos3LatLon(50.99, 7.0);
            editor.setAlignment();
            mouse(editor, MouseEvent.MOUSE_MOVED, 50, 50, false, false, 0);
            return editor.getLatLon();
        });
        assertTrue(editor.isAlignmentSet());
        // 0.01 degree of longitude at 51 degrees north is about 700 m over 100 px, per image px
        assertEquals(7.0 * editor.getImageScaleX(), editor.getMeterForPixel(), 0.1);
        assertEquals(50.995, latLon.getX(), 1e-6);
        assertEquals(7.005, latLon.getY(), 1e-6);

        fx(() -> { editor.zoomIn(); });
        assertTrue(editor.getCanvasScale() > 1);
        fx(() -> { editor.zoomOut(); editor.zoomToFit(); editor.setScaleOverlayVisible(true); editor.redraw(true); });
        assertEquals(1.0, editor.getCanvasScale(), 1e-9);
        // hiding the scale bar clears its canvas
        WritableImage overlay = fx(() -> { editor.setScaleOverlayVisible(false); SnapshotParameters p = new SnapshotParameters(); p.setFill(Color.TRANSPARENT); return editor.overlayLayer.snapshot(p, null); });
        int[] argb = new int[(int) overlay.getWidth() * (int) overlay.getHeight()];
        overlay.getPixelReader().getPixels(0, 0, (int) overlay.getWidth(), (int) overlay.getHeight(), PixelFormat.getIntArgbInstance(), argb, 0, (int) overlay.getWidth());
        assertTrue(Arrays.stream(argb).allMatch(c -> 0 == c));

        // zoomToBiggestNode fits the smaller side of the biggest node to the canvas, in view
        GNode<Path> big = rect(editor, 100, 100, 300, 150);
        rect(editor, 400, 100, 420, 110);
        fx(editor::zoomToBiggestNode);
        assertEquals(0, big.getBounds().getMinY(), 1e-6);
        assertEquals(Math.min(editor.canvasDim.getWidth(), editor.canvasDim.getHeight()), big.getBounds().getHeight(), 1e-6);

        GNode<Path> built = GNodeBuilder.create().name("Box").shape(new Rectangle(10, 10, 40, 20)).type(GNodeShapeType.RECTANGLE).fill(Color.RED).build();
        assertEquals("Box", built.getName());
        assertEquals(40, built.getBounds().getWidth(), 1e-6);
        // children made with a parent, with a relative offset (clamped) and through addNode land in place, once each
        GNode<Path> c1 = new GNode<>(new Rectangle(20, 12, 5, 5).getAsPath(), GNodeShapeType.RECTANGLE, built);
        GNode<Path> c2 = GNodeBuilder.create().shape(new Rectangle(50, 50, 10, 10)).type(GNodeShapeType.RECTANGLE).parentWithRelativeOffset(built, 90, 5).build();
        GNode<Path> c3 = new GNode<>(new Rectangle(30, 12, 5, 5).getAsPath(), GNodeShapeType.RECTANGLE);
        built.addNode(c3);
        assertEquals(20, c1.getBounds().getMinX(), 1e-6);
        assertEquals(15, c2.getBounds().getMinY(), 1e-6);
        assertEquals(40, c2.getBounds().getMinX(), 1e-6); // clamped flush with the right edge
        assertEquals(java.util.List.of(c1, c2, c3), built.getChildren());
        built.setShapeFromSVG("M 0 0 L 30 0 L 30 30 Z");
        assertEquals(GNodeShapeType.PATH, built.getShapeType());
        assertEquals(3, built.getShape().getNumberOfPoints());
        // malformed path data is refused and leaves the shape as it was
        assertThrows(IllegalArgumentException.class, () -> built.setShapeFromSVG("M 0 0 L 30"));
        assertEquals(3, built.getShape().getNumberOfPoints());
        fx(() -> editor.addNode(built));
        assertTrue(fx(() -> editor.getNodes().contains(built)));
        // replacing the children tells the editor of the one that went
        java.util.List<GNode<Path>> removed = new java.util.ArrayList<>();
        fx(() -> { editor.setOnNodeRemoved(removed::add); built.setChildren(java.util.List.of(c1, c2)); });
        assertTrue(removed.contains(c3));
        assertEquals(java.util.List.of(c1, c2), built.getChildren());
    }
}
