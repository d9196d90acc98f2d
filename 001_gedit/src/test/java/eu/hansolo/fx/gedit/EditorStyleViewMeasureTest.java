package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.event.EditorEventType;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.cornerradii.CornerRadii;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

import static eu.hansolo.fx.gedit.EditorFx.click;
import static eu.hansolo.fx.gedit.EditorFx.drag;
import static eu.hansolo.fx.gedit.EditorFx.fx;
import static eu.hansolo.fx.gedit.EditorFx.mouse;
import static eu.hansolo.fx.gedit.EditorFx.rect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


/** Style, view and measure jobs. */
class EditorStyleViewMeasureTest {

    @Test void styleRulesHideLockAndCornerRadii() {
        Editor editor = EditorFx.showEditor();
        // a covers x 20..120 and y 20..80; (70,50) lies in a only.
        GNode<Path> a = rect(editor, 20, 20, 120, 80);
        GNode<Path> b = rect(editor, 200, 20, 300, 80);

        // the colour chooser with a multi selection sets the editor fill, which every selected node takes
        fx(() -> { editor.setSelection(a, b); editor.setFill(Color.RED); });
        assertEquals(Color.RED, a.getFill());
        assertEquals(Color.RED, b.getFill());

        // hiding a selected node in the Elements list drops it from the selection
        fx(() -> a.setVisible(false));
        assertEquals(List.of(b), fx(() -> List.copyOf(editor.getSelection())));
        // a list cell setting the eye of a shown node keeps it selected; the hidden node takes no click
        fx(() -> b.setVisible(true));
        assertEquals(List.of(b), fx(() -> List.copyOf(editor.getSelection())));
        // (70,50) hits only the hidden node a, so nothing is selected.
        fx(() -> click(editor, 70, 50));
        assertTrue(fx(() -> editor.getSelection().isEmpty()));

        // "Show text" draws the node names (the bundled fonts are absent, the default font stands in)
        fx(() -> { a.setName("Roof", true); editor.setTextVisible(true); editor.drawTextLayer(); });

        // a locked node does not move when dragged
        fx(() -> { b.setMovable(false); editor.setSelection(b); drag(editor, 250, 50, 290, 90); });
        assertEquals(200, b.getBounds().getMinX(), 0.5);

        // corner radii of a rounded rectangle rebuild its outline
        GNode<Path> rounded = fx(() -> {
            editor.setAddRoundedRectangle(true);
            click(editor, 100, 200);
            click(editor, 300, 300);
            // Index 2, after a and b.
            return editor.getNodes().get(2);
        });
        assertEquals(GNodeShapeType.ROUNDED_RECTANGLE, rounded.getShapeType());
        // The clone keeps the old values for the comparison below.
        double[] before = rounded.getShape().getPointsNoClone().clone();
        fx(() -> {
            CornerRadii radii = rounded.getCornerRadii();
            radii.setTopLeftHorizontal(40);
            radii.setTopLeftVertical(40);
            Helper.updateRoundedRectNode(rounded, radii);
        });
        assertFalse(Arrays.equals(before, rounded.getShape().getPointsNoClone()));
        // The width stays 200 (100..300): only the corner rounding changed.
        assertEquals(200, rounded.getBounds().getWidth(), 0.5);

        // with "Select invisibles" a click picks the hidden node
        fx(() -> { editor.setSelectInvisibleNodes(true); click(editor, 70, 50); });
        assertEquals(List.of(a), fx(() -> List.copyOf(editor.getSelection())));
    }

    @Test void zoomPanFitSnapAndScaleCalibration() {
        Editor editor = EditorFx.showEditor();
        // a negative wheel delta zooms in at the pointer, Ctrl+drag pans, a double click on empty canvas fits
        fx(() -> {
            mouse(editor, MouseEvent.MOUSE_MOVED, 300, 200, false, false, 0);
            Point2D p = editor.topLayer.localToScene(300, 200);
            // deltaY and totalDeltaY are both -40, with no text scroll units.
            Event.fireEvent(editor.topLayer, new ScrollEvent(ScrollEvent.SCROLL, p.getX(), p.getY(), p.getX(), p.getY(), false, false, false, false, false, false,
                                                             0, -40, 0, -40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
        });
        double zoomed = editor.getCanvasScale();
        assertTrue(zoomed > 1, "scale " + zoomed);
        double originX = editor.canvasOriginX;
        fx(() -> {
            // The control flag is set on all three events. The pan moves 50 px to the left.
            mouse(editor, MouseEvent.MOUSE_PRESSED, 300, 200, false, true, 1);
            mouse(editor, MouseEvent.MOUSE_DRAGGED, 250, 200, false, true, 0);
            mouse(editor, MouseEvent.MOUSE_RELEASED, 250, 200, false, true, 1);
        });
        assertNotEquals(originX, editor.canvasOriginX);
        // A click count of 2 at (10,10) on empty canvas. Fitting brings the scale back to 1.
        fx(() -> { mouse(editor, MouseEvent.MOUSE_PRESSED, 10, 10, false, false, 2); mouse(editor, MouseEvent.MOUSE_CLICKED, 10, 10, false, false, 2); });
        assertEquals(1.0, editor.getCanvasScale(), 1e-9);
        // the rendering threshold applies at once, not only after the next zoom
        fx(() -> editor.setRenderingThreshold(30));
        assertEquals(30, editor.minDim, 1e-9);

        // snap to grid: corners land on the grid lines at or before the pointer
        fx(() -> { editor.setGridStep(10); editor.setSnapToGrid(true); });
        // With a grid step of 10: 23 gives 20, 37 gives 30, 118 gives 110.
        GNode<Path> snapped = rect(editor, 23, 37, 118, 92);
        assertEquals(20, snapped.getBounds().getMinX(), 1e-6);
        assertEquals(30, snapped.getBounds().getMinY(), 1e-6);
        assertEquals(110, snapped.getBounds().getMaxX(), 1e-6);
        fx(() -> editor.setSnapToGrid(false));

        // calibration: the two scale posts set by presses, a distance in metres gives m/px
        fx(() -> {
            editor.setAddScaleFlag1(true);
            // The posts are 200 px apart, so 50 m gives 50 / 200 = 0.25 m/px.
            click(editor, 100, 300);
            editor.setAddScaleFlag2(true);
            click(editor, 300, 300);
            editor.setScalingInMeters(50);
        });
        assertEquals(100, editor.getScalePos1().getX(), 1e-6);
        assertEquals(0.25, editor.getMeterForPixel(), 1e-9);
        // Converting 40 px to metres and back returns 40.
        assertEquals(40, editor.meterToPixel(editor.pixelToMeter(40)), 1e-9);

        // measuring ends with the release; a measure path collects presses until a Shift press
        fx(() -> { editor.setMeasure(true); drag(editor, 50, 50, 150, 50); });
        assertFalse(editor.getMeasure());
        fx(() -> {
            editor.setMeasurePath(true);
            // (10,10) to (40,50): dx 30, dy 40, distance 50.
            click(editor, 10, 10);
            click(editor, 40, 50);
        });
        assertEquals(2, editor.measurePoints.size());
        assertEquals(50, editor.measurePoints.get(0).distanceTo(editor.measurePoints.get(1)), 1e-9);
        fx(() -> mouse(editor, MouseEvent.MOUSE_PRESSED, 90, 50, true, false, 1));
        assertFalse(editor.getMeasurePath());

        // Reset fires the scaling event the status bar shows the scale from
        List<Double> scalings = new ArrayList<>();
        // The listener reads the scale when the event arrives, so 1.0 shows that the value is
        // reset before SCALING fires.
        fx(() -> { editor.setOnEditorEvent(e -> { if (EditorEventType.SCALING == e.getType()) { scalings.add(editor.getMeterForPixel()); } }); editor.resetScaling(); });
        assertEquals(List.of(1.0), scalings);
    }
}
