package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.RoundRectangle;
import eu.hansolo.fx.gedit.tools.DTO;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.input.Clipboard;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static eu.hansolo.fx.gedit.EditorFx.click;
import static eu.hansolo.fx.gedit.EditorFx.fx;
import static eu.hansolo.fx.gedit.EditorFx.rect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


/** File jobs: background image, save as .gdt and import it back, SVG export, copy as SVG. */
class EditorFilesTest {

    @Test void saveImportExportAndCopy(@TempDir final java.nio.file.Path dir) throws Exception {
        Editor editor = EditorFx.showEditor();
        // load a background picture (the Demonstrator's file chooser passes a URI)
        String picture = Demonstrator.class.getResource("hiltrup.png").toExternalForm();
        fx(() -> editor.setImage(picture));
        assertEquals(1600, editor.getImage().getWidth());
        GNode<Path> box = rect(editor, 20, 20, 120, 70);
        GNode<Path> polygon = fx(() -> {
            editor.setAddPath(true);
            click(editor, 200, 200);
            click(editor, 300, 200);
            click(editor, 250, 300);
            click(editor, 200, 200);
            return editor.getNodes().get(1);
        });
        fx(() -> { editor.setScalePos1XY(10, 10); editor.setScalePos2XY(110, 10); editor.setScalingInMeters(50); });

        java.nio.file.Path gdt = dir.resolve("drawing.gdt");
        fx(() -> editor.saveFile(gdt.toString()));

        // import as the Demonstrator's "Import from JSON" does, into a new drawing
        fx(() -> { editor.reset(); editor.setEmptyImage(600, 400); });
        assertTrue(fx(() -> editor.getNodes().isEmpty()));
        String json = new String(Files.readAllBytes(gdt));
        fx(() -> {
            DTO dto = Helper.buildFromJson(json);
            assertNotNull(dto.getBackgroundImage());
            editor.setImage(dto.getBackgroundImage());
            editor.removeAllNodes();
            editor.addNodes(dto.getNodes());
            editor.setScalePos1XY(dto.getScalePos1().getX(), dto.getScalePos1().getY());
            editor.setScalePos2XY(dto.getScalePos2().getX(), dto.getScalePos2().getY());
            editor.setScalingInMeters(dto.getScalingInMeters());
            return null;
        });
        List<GNode<Path>> loaded = fx(() -> List.copyOf(editor.getNodes()));
        assertEquals(2, loaded.size());
        RectBounds b = loaded.get(0).getBounds();
        assertEquals(box.getBounds().getMinX(), b.getMinX(), 1e-6);
        assertEquals(box.getBounds().getMaxY(), b.getMaxY(), 1e-6);
        assertEquals(polygon.getShape().getNumberOfPoints(), loaded.get(1).getShape().getNumberOfPoints());
        assertEquals(50, editor.getScalingInMeters(), 1e-6);

        // SVG export (toolbar and context menu) and "Copy as Vectors", with the box turned by 30°
        // about its centre and a rounded rectangle (written as a path)
        java.nio.file.Path svgFile = dir.resolve("drawing.svg");
        fx(() -> { loaded.get(0).rotateTo(30); editor.addNode(new GNode<>(new RoundRectangle(300, 20, 100, 50, 10).getAsPath(), GNodeShapeType.ROUNDED_RECTANGLE)); });
        fx(() -> editor.exportToSvg(svgFile.toString()));
        String svg = Files.readString(svgFile);
        // written in image pixels: view coordinates divided by the image scale
        double scale = editor.getImageScaleX();
        java.util.regex.Matcher rect = java.util.regex.Pattern.compile("<rect x=\"(\\S+)\" y=\"(\\S+)\" width=\"(\\S+)\" .*rotate\\(30.0 (\\S+) ").matcher(svg);
        assertTrue(rect.find(), svg);
        double[] want = { 20, 20, 100, 70 };
        for (int i = 0 ; i < want.length ; i++) { assertEquals(want[i] / scale, Double.parseDouble(rect.group(i + 1)), 1e-6, svg); }
        assertTrue(svg.contains("d=\" M" + 200 / scale + " " + 200 / scale + " L" + 300 / scale), svg);
        assertEquals(3, svg.split("<path").length, svg);
        assertTrue(svg.contains("data:image/png;base64,"));
        String copied = fx(() -> { editor.copyAsVectors(loaded.get(1)); return Clipboard.getSystemClipboard().getString(); });
        assertTrue(copied.startsWith("<?xml") && copied.contains("<path") && copied.endsWith("</svg>"), copied);
        assertTrue(copied.contains(loaded.get(1).getBounds().toSvgString()), copied);
        GNode<Path> glow = new GNode<>(new RoundRectangle(0, 0, 40, 40, 5).getAsPath(), GNodeShapeType.PATH);
        glow.setFill(new RadialGradient(0, 0, 0.5, 0.5, 0.5, true, CycleMethod.NO_CYCLE, new Stop(0, Color.RED), new Stop(1, Color.BLUE)));
        String radial = fx(() -> { editor.copyAsVectors(glow); return Clipboard.getSystemClipboard().getString(); });
        assertTrue(radial.contains("<radialGradient") && radial.contains("stop-color=\"#0000ff\""), radial);

        // "Remove image" leaves a transparent canvas that is not saved, and the drawing as it is
        double width = loaded.get(1).getBounds().getWidth();
        fx(() -> editor.recreateBackgroundImage());
        assertEquals(width, loaded.get(1).getBounds().getWidth(), 1e-6);
        fx(() -> editor.saveFile(gdt.toString()));
        assertTrue(!Files.readString(gdt).contains("imageBytes"));

        // importing a drawing without nodes leaves nothing of the old one on screen (white is the
        // snapshot's background)
        RectBounds gone = loaded.get(0).getBounds();
        fx(() -> { editor.setEmptyImage(600, 400); editor.removeAllNodes(); editor.addNodes(List.<GNode<Path>>of()); });
        assertEquals(0xFFFFFFFF, fx(() -> editor.bottomLayer.snapshot(null, null)).getPixelReader().getArgb((int) gone.getCenterX(), (int) gone.getCenterY()));
        // importing a drawing with a picture drops the selection with the nodes it replaces
        fx(() -> { editor.addNodes(loaded); editor.setSelection(loaded.get(0)); editor.setImage(picture); editor.removeAllNodes(); });
        assertTrue(fx(() -> editor.getSelection().isEmpty()));
    }
}
