package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tree.GNode;

import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

import static eu.hansolo.fx.gedit.EditorFx.click;
import static eu.hansolo.fx.gedit.EditorFx.drag;
import static eu.hansolo.fx.gedit.EditorFx.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;


/** Point jobs: edit mode on a drawn polygon, drag a corner, insert and delete points. */
class EditorPointsTest {

    @Test void dragInsertAndDeletePoints() {
        Editor editor = EditorFx.showEditor();
        // The fifth click returns to the first point and closes the polygon. The editor is new, so
        // the polygon is node 0.
        GNode<Path> polygon = fx(() -> {
            editor.setAddPath(true);
            click(editor, 100, 100);
            click(editor, 300, 100);
            click(editor, 300, 300);
            click(editor, 100, 300);
            click(editor, 100, 100);
            return editor.getNodes().get(0);
        });
        // Count after closing, the baseline for the insert and delete checks below.
        int points = polygon.getShape().getNumberOfPoints();

        // edit mode, as a double click on the selected node turns it on in the Demonstrator
        fx(() -> { editor.setSelection(polygon); editor.setEditPath(true); });
        // The drag starts on the corner (300,300), so only that corner moves, to (340,320).
        fx(() -> drag(editor, 300, 300, 340, 320));
        assertEquals(340, polygon.getBounds().getMaxX(), 0.5);
        assertEquals(320, polygon.getBounds().getMaxY(), 0.5);
        // the bottom-left corner (100,300), whose x equals the first point's y, moves as well
        fx(() -> drag(editor, 100, 300, 80, 320));
        assertEquals(80, polygon.getBounds().getMinX(), 0.5);
        // a click on the first point highlights it
        Color atFirst = fx(() -> { click(editor, 100, 100); return editor.toolLayer.snapshot(null, null).getPixelReader().getColor(100, 100); });
        assertEquals(editor.getSelectionToolStroke(), atFirst);

        // a double click on an edge in edit mode inserts a point there
        fx(() -> { editor.setAddPointToPath(true); editor.addPointToPathAt(new Point(200, 100)); });
        assertEquals(points + 1, polygon.getShape().getNumberOfPoints());

        // Backspace removes the selected point
        fx(() -> { click(editor, 200, 100); editor.removePointInPath(editor.getSelectedPointIndex()); });
        assertEquals(points, polygon.getShape().getNumberOfPoints());
    }
}
