package eu.hansolo.fx.gedit;
import eu.hansolo.fx.gedit.event.EditorEvent;
import eu.hansolo.fx.gedit.event.EditorEventObserver;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.geometry.transform.Affine;
import eu.hansolo.fx.gedit.tools.AlignPos;
import eu.hansolo.fx.gedit.tools.Alignment;
import eu.hansolo.fx.gedit.tools.CtxDimension;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import eu.hansolo.fx.gedit.tree.GNodeType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import javafx.beans.DefaultProperty;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;

import javax.imageio.ImageIO;

@DefaultProperty("children")
public class Editor extends Region {
    protected              Rectangle              viewport;
    protected              Image                  image;
    protected              boolean                transparentBackground;
    protected              double                 imageWidth;
    protected              double                 imageHeight;
    protected              double                 imageScaleX;
    protected              CtxDimension           canvasDim;
    protected              ObservableList<GNode<Path>> selectedNodes;
    protected              ObservableList<GNode<Path>> nodes;
    private                List<EditorEventObserver> observers;
    protected              Consumer<GNode<Path>>  nodeNameEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeShapeTypeEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeTypeEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeMetadataEvtConsumer;
    protected              Consumer<GNode<Path>>  nodePositionEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeTranslationEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeRotationEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeResizeEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeFillEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeStrokeEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeTextFillEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeLineWidthEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeLineCapEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeLineJoinEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeResizableXEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeResizableYEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeRotatableEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeMovableEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeVisibleEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeEditEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeAddedEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeRemovedEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeDoubleClickEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeShapeEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeTransformConsumer;
    protected              Consumer<GNode<Path>>  nodeShapeEditEvtConsumer;
    protected              Consumer<GNode<Path>>  nodeMouseReleasedConsumer;
    protected              Consumer<List<GNode<Path>>> selectionEvtConsumer;
    protected              Consumer<Editor>       editorIsShowingConsumer;
    protected              Consumer<AlignPos>     alignPos1Consumer;
    protected              Consumer<AlignPos>     alignPos2Consumer;
    protected              Consumer<AlignPos>     alignPos3Consumer;
    protected              Consumer<Alignment>    alignmentConsumer;
    protected              Consumer<AlignPos>     scalePos1Consumer;
    protected              Consumer<AlignPos>     scalePos2Consumer;
    protected              Consumer<Void>         scalingConsumer;
    protected              Consumer<Pos>          anchorPositionConsumer;
    protected              Consumer<List<GNode<Path>>> selectionTypeConsumer;


    public void moveNodeOneBackward(final GNode<Path> NODE) {
        GNode<Path> parent = NODE.getParent();
        if (null == parent) {
            int index = nodes.indexOf(NODE);
            // Index 0 is already the back of the stacking order. A node missing from the list
            // gives -1, and that would throw when added at -2.
            if (index == 0) { return; } // == 0 → can't move node further backward
            // The node is removed before being reinserted at index - 1. That position is the same
            // before and after the removal, because the removal only shifts later elements.
            nodes.remove(NODE);
            nodes.add(index - 1, NODE);
        } else {
            int index = parent.getChildren().indexOf(NODE);
            if (index == 0) { return; } // == 0 → can't move node further backward
            parent.getChildren().remove(NODE);
            parent.getChildren().add(index - 1, NODE);
        }
        // The redraw runs only after a move actually happened. Both early returns skip it.
        redraw(true);
    }
    public void flipHorizontal(final GNode<Path> NODE) {
        if (null == NODE) { return; }
        Affine tx = (Affine) Affine.getScaleInstance(-1.0, 1.0);
        // Scaling by -1 mirrors around x = 0. The translate by -2 * centerX is applied inside the
        // scale, so it moves the mirrored shape back onto its old centre. Example: centre 50 and
        // point 40 give -(40 - 100) = 60, which is 40 reflected across 50.
        tx.translate(-NODE.getBounds().getCenterX() * 2.0, 0.0);
        NODE.setTransform(tx);
    }
    public void flipVertical(final GNode<Path> NODE) {
        if (null == NODE) { return; }
        Affine tx = (Affine) Affine.getScaleInstance(1.0, -1.0);
        // This mirrors around y = 0 and then shifts by -2 * centerY, so the shape flips about its
        // own horizontal centre line. The result is given to setTransform.
        tx.translate(0.0, -NODE.getBounds().getCenterY() * 2.0);
        NODE.setTransform(tx);
    }

    public void rotateLeft90Deg(final GNode<Path> NODE) {
        NODE.rotateBy(-90.0);
    }
    public void rotateRight90Deg(final GNode<Path> NODE) {
        NODE.rotateBy(90.0);
    }

    public void adaptNodeBounds(final GNode<Path> PARENT_NODE) {
        if (null == PARENT_NODE || PARENT_NODE.getChildren().isEmpty()) { return; }
        // Running work is interrupted before the parent's shape is replaced by the convex hull of
        // its children.
        interrupt();

        Path childHull = PARENT_NODE.getConvexHullPathOfChildren();
        // The hull takes the parent's rotation angle so the new outline keeps the node's
        // orientation.
        childHull.setRotationAngle(PARENT_NODE.getRotationAngle());
        PARENT_NODE.setShape(childHull, true);
        // After adapting, the node is always marked as a PATH shape, whatever shape type it had
        // before.
        PARENT_NODE.setShapeType(GNodeShapeType.PATH);

        redraw();
    }

    public void adaptCustomNodeBounds(final GNode<Path> PARENT_NODE) {
        if (null == PARENT_NODE || PARENT_NODE.getChildren().isEmpty()) { return; }
        // This works like adaptNodeBounds, but uses the custom child polygon instead of the convex
        // hull.
        interrupt();

        Path childPolygon = PARENT_NODE.getCustomChildPolygon();
        childPolygon.setRotationAngle(PARENT_NODE.getRotationAngle());
        PARENT_NODE.setShape(childPolygon, true);
        PARENT_NODE.setShapeType(GNodeShapeType.PATH);

        redraw();
    }
    public void fitToGrid(final GNode<Path> NODE) {
        if (null == NODE) { return; }

        // Grid origin, grid step and the y origin are all multiplied by imageScaleX, so snapping
        // happens in scaled canvas space. The same factor is used for both axes.
        final double GRID_ORIGIN_X = getGridOriginX() * imageScaleX;
        final double GRID_ORIGIN_Y = getGridOriginY() * imageScaleX;
        final double GRID_STEP     = getGridStep() * imageScaleX;

        // Snap the shape's own points array in place, two values (x, y) at a time
        double[] points = NODE.getShape().getPointsNoClone();
        final int SIZE = points.length;
        // The bound SIZE - 1 keeps i + 1 inside the array, so a trailing odd value is left
        // unsnapped. The array is written in place, so the node's shape changes without any
        // setShape call.
        for (int i = 0; i < SIZE - 1; i += 2) {
            // This rounds to the nearest grid line relative to the origin. With origin 10, step 20
            // and x = 37: (37 - 10) / 20 = 1.35, which rounds to 1, giving 1 * 20 + 10 = 30.
            points[i]     = Math.round((points[i]     - GRID_ORIGIN_X) / GRID_STEP) * GRID_STEP + GRID_ORIGIN_X;
            points[i + 1] = Math.round((points[i + 1] - GRID_ORIGIN_Y) / GRID_STEP) * GRID_STEP + GRID_ORIGIN_Y;
        }

        // The points were changed behind the node's back, so the selection bounds are recomputed
        // before the layers are redrawn. Only the bottom and tool layers are repainted here.
        updateSelectedNodeBounds();

        drawBottomLayer();
        drawToolLayer();
    }


    public void selectNodes(final GNode<Path>... NODES) {
        // A null varargs array is ignored. Empty arrays are passed on and ignored by the list
        // overload.
        if (null == NODES) { return; }
        selectNodes(Arrays.asList(NODES));
    }
    public void selectNodes(final List<GNode<Path>> NODES) {
        if (null == NODES || NODES.isEmpty()) { return; }
        // The old selection is cleared first so setAll starts from an empty state. An empty or
        // null list keeps the current selection.
        clearSelection();
        selectedNodes.setAll(NODES);
    }


    public void groupNodes(final GNode<Path>... NODES) {
        if (null == NODES) { return; }
        groupNodes(Arrays.asList(NODES));
    }
    public void groupNodes(final List<GNode<Path>> NODES) {
        // Grouping needs at least two nodes. A single node or an empty list leaves everything
        // unchanged.
        if (null == NODES || NODES.isEmpty() || NODES.size() < 2) { return; }
        GNode<Path> parent = null;
        // The loop decides the parent of the new group. It stops at the first node. If that node
        // has no parent, the group stays at top level. Otherwise the first node's parent is used,
        // and the later nodes' parents are never checked.
        for (GNode<Path> node : NODES) {
            GNode<Path> nodeParent = node.getParent();
            if (null == nodeParent) { break; }
            if (nodeParent == parent) { continue; }
            if (null == parent) {
                parent = nodeParent;
            }
            break;
        }
        GNode<Path> groupNode = GNode.createGroupNode(parent, true, NODES);
        // Grouped nodes are reparented to the new group before they are removed from the editor.
        // The group is added first, so it is already present when the originals are removed.
        NODES.forEach(node -> node.setParent(groupNode));
        addNode(groupNode);
        NODES.forEach(node -> removeNode(node));
        // The new group becomes the only selection.
        selectNodes(groupNode);
    }

    public void ungroup(final GNode<Path> NODE) {
        if (null == NODE || GNodeType.GROUP != NODE.getNodeType()) { return; }
        List<GNode<Path>> children = NODE.getChildren();
        if (null == children || children.isEmpty()) { return; }
        List<GNode<Path>> nodesToAdd = new ArrayList<>();
        GNode<Path> parent = NODE.getParent();
        // Children of a top-level group lose their parent and return to the editor's top-level
        // list. Children of a nested group are handed up to the group's own parent instead.
        for (GNode<Path> childNode : children) {
            if (null == parent) {
                childNode.removeParent();
                nodesToAdd.add(childNode);
            } else {
                childNode.setParent(parent);
            }
        }
        // The group is removed first and its freed top-level children are added afterwards.
        // nodesToAdd stays empty for nested groups.
        removeNode(NODE);
        addNodes(nodesToAdd);
    }

    public void setOnNodeNameChanged(final Consumer<GNode<Path>> NODE_NAME_CONSUMER) {
        nodeNameEvtConsumer = NODE_NAME_CONSUMER;
    }

    public void setOnNodeTypeChanged(final Consumer<GNode<Path>> NODE_TYPE_CONSUMER) {
        nodeTypeEvtConsumer = NODE_TYPE_CONSUMER;
    }

    public void setOnNodeShapeTypeChanged(final Consumer<GNode<Path>> NODE_SHAPE_TYPE_CONSUMER) {
        nodeShapeTypeEvtConsumer = NODE_SHAPE_TYPE_CONSUMER;
    }

    public void setOnNodeMetadataChanged(final Consumer<GNode<Path>> NODE_METADATA_CONSUMER) {
        nodeMetadataEvtConsumer = NODE_METADATA_CONSUMER;
    }

    public void setOnNodePositionChanged(final Consumer<GNode<Path>> NODE_POSITION_CONSUMER) {
        nodePositionEvtConsumer = NODE_POSITION_CONSUMER;
    }

    public void setOnNodeTranslationChanged(final Consumer<GNode<Path>> NODE_TRANSLATION_CONSUMER) {
        nodeTranslationEvtConsumer = NODE_TRANSLATION_CONSUMER;
    }

    public void setOnNodeRotationChanged(final Consumer<GNode<Path>> NODE_ROTATION_CONSUMER) {
        nodeRotationEvtConsumer = NODE_ROTATION_CONSUMER;
    }

    public void setOnNodeSizeChanged(final Consumer<GNode<Path>> NODE_SIZE_CONSUMER) {
        nodeResizeEvtConsumer = NODE_SIZE_CONSUMER;
    }

    public void setOnNodeFillChanged(final Consumer<GNode<Path>> NODE_FILL_CONSUMER) {
        nodeFillEvtConsumer = NODE_FILL_CONSUMER;
    }

    public void setOnNodeStrokeChanged(final Consumer<GNode<Path>> NODE_STROKE_COLOR_CONSUMER) {
        nodeStrokeEvtConsumer = NODE_STROKE_COLOR_CONSUMER;
    }

    public void setOnNodeTextFillChanged(final Consumer<GNode<Path>> NODE_TEXT_FILL_CONSUMER) {
        nodeTextFillEvtConsumer = NODE_TEXT_FILL_CONSUMER;
    }

    public void setOnNodeLineWidthChanged(final Consumer<GNode<Path>> NODE_LINE_WIDTH_CONSUMER) {
        nodeLineWidthEvtConsumer = NODE_LINE_WIDTH_CONSUMER;
    }

    public void setOnNodeResizableXChanged(final Consumer<GNode<Path>> NODE_RESIZE_X_EVT_CONSUMER) {
        nodeResizableXEvtConsumer = NODE_RESIZE_X_EVT_CONSUMER;
    }

    public void setOnNodeResizableYChanged(final Consumer<GNode<Path>> NODE_RESIZE_Y_EVT_CONSUMER) {
        nodeResizableYEvtConsumer = NODE_RESIZE_Y_EVT_CONSUMER;
    }

    public void setOnNodeRotatableChanged(final Consumer<GNode<Path>> NODE_ROTATABLE_EVT_CONSUMER) {
        nodeRotatableEvtConsumer = NODE_ROTATABLE_EVT_CONSUMER;
    }

    public void setOnNodeMovableChanged(final Consumer<GNode<Path>> NODE_MOVABLE_EVT_CONSUMER) {
        nodeMovableEvtConsumer = NODE_MOVABLE_EVT_CONSUMER;
    }

    public void setOnNodeVisibleChanged(final Consumer<GNode<Path>> NODE_VISIBLE_CONSUMER) {
        nodeVisibleEvtConsumer = NODE_VISIBLE_CONSUMER;
    }

    public void setOnNodeEdit(final Consumer<GNode<Path>> NODE_EDIT_EVT_CONSUMER) {
        nodeEditEvtConsumer = NODE_EDIT_EVT_CONSUMER;
    }

    public void setOnNodeRemoved(final Consumer<GNode<Path>> NODE_REMOVED_EVT_CONSUMER) {
        nodeRemovedEvtConsumer = NODE_REMOVED_EVT_CONSUMER;
    }

    public void setOnNodeDoubleClick(final Consumer<GNode<Path>> NODE_DBL_CLICK_EVT_CONSUMER) {
        nodeDoubleClickEvtConsumer = NODE_DBL_CLICK_EVT_CONSUMER;
    }

    public void setOnNodeShapeChanged(final Consumer<GNode<Path>> NODE_SHAPE_EVT_CONSUMER) {
        nodeShapeEvtConsumer = NODE_SHAPE_EVT_CONSUMER;
    }

    public void setOnNodeShapeEdited(final Consumer<GNode<Path>> NODE_SHAPE_EDIT_EVT_CONSUMER) {
        nodeShapeEditEvtConsumer = NODE_SHAPE_EDIT_EVT_CONSUMER;
    }

    public void setOnNodeTransformChanged(final Consumer<GNode<Path>> NODE_TRANSFORM_EVT_CONSUMER) {
        nodeTransformConsumer = NODE_TRANSFORM_EVT_CONSUMER;
    }

    public void setOnNodeMouseReleased(final Consumer<GNode<Path>> NODE_MOUSE_RELEASED_CONSUMER) {
        nodeMouseReleasedConsumer = NODE_MOUSE_RELEASED_CONSUMER;
    }

    public void setOnSelectionChanged(final Consumer<List<GNode<Path>>> SELECTION_EVT_CONSUMER) {
        selectionEvtConsumer = SELECTION_EVT_CONSUMER;
    }
    public void setOnEditorIsShowing(final Consumer<Editor> EDITOR_IS_SHOWING_EVT_CONSUMER) {
        editorIsShowingConsumer = EDITOR_IS_SHOWING_EVT_CONSUMER;
    }

    public void setOnAlignPos1Changed(final Consumer<AlignPos> POS_CHANGED_EVT_CONSUMER) {
        alignPos1Consumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnAlignPos2Changed(final Consumer<AlignPos> POS_CHANGED_EVT_CONSUMER) {
        alignPos2Consumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnAlignPos3Changed(final Consumer<AlignPos> POS_CHANGED_EVT_CONSUMER) {
        alignPos3Consumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnAlignmentChanged(final Consumer<Alignment> ALIGNMENT_EVT_CONSUMER) {
        alignmentConsumer = ALIGNMENT_EVT_CONSUMER;
    }

    public void setOnScalePos1Changed(final Consumer<AlignPos> POS_CHANGED_EVT_CONSUMER) {
        scalePos1Consumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnScalePos2Changed(final Consumer<AlignPos> POS_CHANGED_EVT_CONSUMER) {
        scalePos2Consumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnScalingChanged(final Consumer<Void> POS_CHANGED_EVT_CONSUMER) {
        scalingConsumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnAnchorPositionChanged(final Consumer<Pos> POS_CHANGED_EVT_CONSUMER) {
        anchorPositionConsumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnSelectionTypeChanged(final Consumer<List<GNode<Path>>> SELECTION_TYPE_EVT_CONSUMER) {
        selectionTypeConsumer = SELECTION_TYPE_EVT_CONSUMER;
    }

    public void setOnEditorEvent(final EditorEventObserver OBSERVER) {
        addEditorEventObserver(OBSERVER);
    }

    public void addEditorEventObserver(final EditorEventObserver OBSERVER) {
        // The contains check keeps each observer registered only once, so events are never
        // delivered twice to the same observer.
        if (!observers.contains(OBSERVER)) {
            observers.add(OBSERVER);
        }
    }

    public void removeEditorEventObserver(final EditorEventObserver OBSERVER) {
        if (observers.contains(OBSERVER)) {
            observers.remove(OBSERVER);
        }
    }

    public void removeAllEditorEventObservers() {
        // Observers and the node-level consumers are cleared. The selection, alignment, scaling,
        // anchor and editor-showing consumers are kept.
        observers.clear();
        nodeNameEvtConsumer        = null;
        nodeShapeTypeEvtConsumer   = null;
        nodeTypeEvtConsumer        = null;
        nodeMetadataEvtConsumer    = null;
        nodePositionEvtConsumer    = null;
        nodeTranslationEvtConsumer = null;
        nodeRotationEvtConsumer    = null;
        nodeResizeEvtConsumer      = null;
        nodeFillEvtConsumer        = null;
        nodeStrokeEvtConsumer      = null;
        nodeTextFillEvtConsumer    = null;
        nodeLineWidthEvtConsumer   = null;
        nodeLineCapEvtConsumer     = null;
        nodeLineJoinEvtConsumer    = null;
        nodeResizableXEvtConsumer  = null;
        nodeResizableYEvtConsumer  = null;
        nodeRotatableEvtConsumer   = null;
        nodeMovableEvtConsumer     = null;
        nodeVisibleEvtConsumer     = null;
        nodeEditEvtConsumer        = null;
        nodeAddedEvtConsumer       = null;
        nodeRemovedEvtConsumer     = null;
        nodeDoubleClickEvtConsumer = null;
        nodeShapeEvtConsumer       = null;
        nodeTransformConsumer      = null;
        nodeShapeEditEvtConsumer   = null;
        nodeMouseReleasedConsumer  = null;
    }

    public <T extends EditorEvent> void fireEditorEvent(final T EDITOR_EVT) {
        // Observers are called in the order they were registered.
        for (EditorEventObserver observer : observers) { observer.onEditorEvent(EDITOR_EVT); }
    }


    // ******************** Save and load methods *************************************
    public void setEmptyImage(final int PIXEL_WIDTH, final int PIXEL_HEIGHT) {
        interrupt();
        // A new blank WritableImage replaces the current image, and the canvas size and viewport
        // are reset to its full pixel size.
        image = new WritableImage(PIXEL_WIDTH, PIXEL_HEIGHT);
        imageWidth  = image.getWidth();
        imageHeight = image.getHeight();
        canvasDim.set(imageWidth, imageHeight);
        viewport.set(0.0, 0.0, imageWidth, imageHeight);
        resize();
    }

    public void saveFile(final String FILE_NAME) {
        String                            name = FILE_NAME;
        List<String>                  text = new ArrayList<>();

        StringBuilder header = new StringBuilder();
        // The header ends with ", " because either the image entry or the nodes key always follows
        // it.
        header.append("{\n")
              .append("\"info\":\"").append("GEdit file").append("\", ")
              .append("\"scalePos1\":").append(getScalePos1()).append(", ")
              .append("\"scalePos2\":").append(getScalePos2()).append(", ")
              .append("\"scalingInMeters\":").append(getScalingInMeters()).append(", ");
        text.add(header.toString());

        // Add the image
        if (!transparentBackground && image != null) {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                BufferedImage bufferedImage = SwingFXUtils.fromFXImage(image, null);
                ImageIO.write(bufferedImage, "png", outputStream);
                byte[] imageBytes = outputStream.toByteArray();
                // The PNG bytes are Base64-encoded so they fit inside a JSON string value. The
                // trailing comma separates this entry from the nodes key that follows.
                StringBuilder imageBytesBuilder = new StringBuilder("\"imageBytes\":\"").append(Base64.getEncoder().encodeToString(imageBytes)).append("\",");
                text.add(imageBytesBuilder.toString());
            } catch (IOException e) { /* file cannot be written ... */ }
        }

        // Add all nodes
        text.add("\"nodes\": [");
        for (GNode<Path> node : getNodes()) {
            text.add(node.toString());
            text.add(",");
        }
        // remove last comma
        if (",".equals(text.get(text.size() - 1))) {
            text.remove(text.size() - 1);
        }
        text.add("]\n}");

        saveATextFile(name, text);
    }

    public void exportToSvg(final String FILE_NAME) {
        double scaleFactor      = getImageScaleX();
        double invScaleFactor   = 1.0 / scaleFactor;
        double width            = getImage().getWidth();
        double height           = getImage().getHeight();
        List<GNode<Path>> allNodes = new ArrayList<>(getNodes());
        // The nodes are scaled down by 1 / imageScaleX so the SVG is written in image pixels. The
        // copied list still holds the same node objects, so the live nodes are changed until the
        // matching scale-back below.
        allNodes.forEach(n -> n.scale(invScaleFactor, false));
        StringBuilder svg       = new StringBuilder();
        svg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
           .append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n")
           .append("<svg xmlns=\"http://www.w3.org/2000/svg\"\n")
           .append("     xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n")
           .append("     version=\"1.1\" baseProfile=\"full\"\n")
           .append("     width=\"").append(width).append("px\"").append(" height=\"").append(height).append("px\"\n")
           .append("     viewBox=\"0 0 ").append(width).append(" ").append(height).append("\">\n")
           .append("     <title>GEdit</title>\n")
           .append("     <desc>SVG export from GEdit</desc>\n");
        // The background image is embedded even when transparentBackground is set, unlike
        // saveFile.
        if (null != image) {
            StringBuilder imageBytesBuilder = new StringBuilder();
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                BufferedImage bufferedImage = SwingFXUtils.fromFXImage(image, null);
                ImageIO.write(bufferedImage, "png", outputStream);
                byte[] imageBytes = outputStream.toByteArray();
                imageBytesBuilder.append(Base64.getEncoder().encodeToString(imageBytes));
            } catch (IOException e) { /* file cannot be written ... nothing is done here ! */ }
            svg.append("<image").append(" x=\"0\" y=\"0\"")
               .append(" width=\"").append(width).append("px\"").append(" height=\"").append(height).append("px\"")
               .append(" xlink:href=\"data:image/png;base64,").append(imageBytesBuilder.toString()).append("\"")
               .append("/>\n");
        }
        // Each top-level node writes its whole hierarchy, so nested children come out as separate
        // SVG elements in list order.
        allNodes.forEach(node -> node.getHierarchicalNodeList()
                                     .forEach(n -> svg.append(n.toSvgString()))
        );
        svg.append("</svg>");

        // Scale back to original scaling
        allNodes.forEach(n -> n.scale(scaleFactor, false));

        saveATextFile(FILE_NAME, Arrays.asList(svg.toString()));
    }


}
