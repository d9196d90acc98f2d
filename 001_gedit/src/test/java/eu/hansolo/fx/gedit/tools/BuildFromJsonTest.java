/*
 * Writes nodes and scale posts into file text the way Editor.saveFile does, using the JSON
 * fragments that AlignPos and GNode produce from toString, then reads the text back with
 * Helper.buildFromJson. The resulting DTO is compared field by field, and the node tree by text,
 * colours, depth and outline points.
 */
package eu.hansolo.fx.gedit.tools;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;

import java.util.List;

import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;


class BuildFromJsonTest {
    /**
     * The Rectangle takes x, y, width and height, so rect(0, 0, 100, 50) spans 0 to 100 in x.
     */
    private static Path rect(final double x, final double y, final double w, final double h) { return new Rectangle(x, y, w, h).getAsPath(); }

    // Assembled the way Editor.saveFile writes a file without background image.
    private static String gdt(final AlignPos scalePos1, final AlignPos scalePos2, final double scalingInMeters, final List<GNode<Path>> nodes) {
        // Each AlignPos and the scale value are appended as their string forms, so 25.0 is written
        // as 25.0.
        StringBuilder text = new StringBuilder("{\n").append("\"info\":\"").append("GEdit file").append("\", ")
                                                     .append("\"scalePos1\":").append(scalePos1).append(", ")
                                                     .append("\"scalePos2\":").append(scalePos2).append(", ")
                                                     .append("\"scalingInMeters\":").append(scalingInMeters).append(", ");
        text.append("\"nodes\": [");
        // A comma goes only between entries, so the list never ends with a trailing comma.
        for (int i = 0 ; i < nodes.size() ; i++) { text.append(i > 0 ? "," : "").append(nodes.get(i)); }
        return text.append("]\n}").toString();
    }

    @Test void readsWhatSaveFileWrites() {
        // The child is written inside its parent's text, so only two nodes sit at the top level.
        GNode<Path> parent = new GNode<>("House", rect(0, 0, 100, 50), GNodeShapeType.RECTANGLE, Color.RED, Color.BLUE);
        // The alpha byte 80 checks that transparency survives the round trip.
        GNode<Path> child  = new GNode<>("Door", rect(10, 10, 20, 30), GNodeShapeType.RECTANGLE, Color.web("#00800080"), Color.BLACK);
        child.setParent(parent);
        // This flag is part of the parent's text that is compared as a whole further down.
        child.setMovableX(false);
        GNode<Path> tilted = new GNode<>("Tilted", rect(200, 0, 40, 20), GNodeShapeType.PATH, Color.YELLOW, Color.GRAY);
        tilted.rotateTo(30);
        AlignPos scalePos1 = new AlignPos();
        AlignPos scalePos2 = new AlignPos();
        scalePos1.setXY(10, 20);
        scalePos2.setXY(110, 20);

        // The text holds no background image entry, so the DTO's image is null.
        DTO dto = Helper.buildFromJson(gdt(scalePos1, scalePos2, 25.0, List.of(parent, tilted)));

        assertEquals("GEdit file", dto.getInfo());
        assertEquals(110, dto.getScalePos2().getX());
        assertEquals(20, dto.getScalePos1().getY());
        assertEquals(25.0, dto.getScalingInMeters());
        assertNull(dto.getBackgroundImage());
        assertEquals(2, dto.getNodes().size());
        // ids, names, flags, colours, bounds and the child come back as written
        assertEquals(parent.toString(), dto.getNodes().get(0).toString());
        GNode<Path> readChild = dto.getNodes().get(0).getChildren().get(0);
        assertEquals("Door", readChild.getName());
        assertEquals(Color.web("#00800080"), readChild.getFill());
        // Depth 1 shows that the link to the parent is rebuilt on reading.
        assertEquals(1, readChild.getDepth());

        GNode<Path> readTilted = dto.getNodes().get(1);
        assertEquals(30, readTilted.getRotationAngle(), 1e-9);
        // the outline is the saved, rotated one
        List<Point> points = tilted.getShapePoints();
        List<Point> read   = readTilted.getShapePoints();
        assertEquals(points.size(), read.size());
        // Each point must match within 1e-9, so the saved outline is taken as it is and is not
        // rotated a second time by the 30° angle read back.
        for (int i = 0 ; i < points.size() ; i++) { assertEquals(0, points.get(i).distanceTo(read.get(i)), 1e-9); }
    }

    @Test void rejectsTextThatIsNoJson() {
        // Plain text that is no JSON is rejected with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Helper.buildFromJson("GEdit file"));
    }
}
