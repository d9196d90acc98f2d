package eu.hansolo.fx.gedit;
import eu.hansolo.fx.gedit.event.EditorDragFinishedEvent;
import eu.hansolo.fx.gedit.event.NodeMouseReleasedEvent;
import eu.hansolo.fx.gedit.event.NodePositionEvent;
import eu.hansolo.fx.gedit.event.NodeShapeEditEvent;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.PathPoint;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tools.CtxBounds;
import eu.hansolo.fx.gedit.tools.CtxDimension;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.SelectionType;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import eu.hansolo.fx.gedit.tree.GNodeType;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.beans.DefaultProperty;
import javafx.beans.property.DoubleProperty;
import javafx.collections.ObservableList;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

@DefaultProperty("children")
public class Editor extends Region {
    protected final Cursor             cursor             = Cursor.DEFAULT;

    protected Image resizeTopCursorImage;
    protected Image resizeRightCursorImage;
    protected Image resizeBottomCursorImage;
    protected Image resizeLeftCursorImage;
    protected Image rotateCursorImage;
    protected Image addCursorImage;
    protected Image addCursorCloseImage;
    protected Image polygonCursorImage;
    protected Image polygonCursorCloseImage;
    /**
     * Static, so the lasso close tolerance is shared by all editors.
     */
    protected static double halfRectSize;

    /**
     * Static, so the drag state is shared by all Editor instances.
     */
    protected static volatile boolean       dragging = false;

    protected        GraphicsContext        toolCtx;
    protected        GraphicsContext        dndCtx;
    private          DoubleProperty         gridStep;
    protected        double                 imageWidth;
    protected        double                 imageHeight;
    protected        double                 imageScaleX;
    protected        double                 imageScaleY;
    protected        CtxDimension           canvasDim;
    protected        double                 canvasScale;
            private  DoubleProperty         x;
            private  DoubleProperty         y;
    // For dragging of nodes
    protected        double                 mouseXInView;
    protected        double                 mouseYInView;
    protected        Point                  measurePoint1;
    protected        boolean                multiSelect;
    protected        Point                  multiSelectP1;
    protected        Point                  multiSelectP2;
    private          Point                  nodePos;
    private          Point                  oldPos;
    private          Point                  dragStartPosition;
    protected        ObservableList<GNode<Path>> selectedNodes;
    protected        RectBounds             selectionBounds;

    // Creation of new Path on canvas
    private          boolean                pathCanBeClosed;
    protected        Path                   polygonLasso;
    protected        boolean                polygonLassoCanBeClosed;
    // Edit of Path points
    protected        Path                   selectedPath;
    protected        List<PathPoint>        selectedPathPoints;
    protected        int                    selectedPathPointIndex;
    protected        int                    selectedPointIndex;
    // Rotate or resize node
    private          boolean                changeNodeRotation;
    private          boolean                changeNodeTop;
    private          boolean                changeNodeRight;
    private          boolean                changeNodeBottom;
    private          boolean                changeNodeLeft;
    private          CtxBounds              rotationHandle;
    private          CtxBounds              topHandle;
    private          CtxBounds              rightHandle;
    private          CtxBounds              bottomHandle;
    private          CtxBounds              leftHandle;

    protected static volatile Point         mouseDownPoint;
    protected static volatile boolean       isCtrlDown               = false;
    protected static volatile boolean       isAltDown                = false;

    private                   Tooltip       tooltip;
    protected                 ObservableList<GNode<Path>> nodes;
    protected                 Consumer<GNode<Path>>       nodePositionEvtConsumer;
    protected                 Consumer<GNode<Path>>       nodeShapeEditEvtConsumer;


    private void mouseDragged(final MouseEvent evt) {
        // No dragging while measuring a path
        if (getMeasurePath()) { return; }
        
        GNode<Path> selNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;

        // dragging is still false on the first drag event, so the start position is captured once
        // per drag. mouseReleased uses it to move the node back.
        if (null != selNode && !dragging) { dragStartPosition = new Point(selNode.getPosition().getX(), selNode.getPosition().getY()); }
        dragging = true;

        // With Ctrl held, the drag pans the view. mouseDownPoint is moved after each step so every
        // event pans by its own delta only.
        if (isCtrlDown) {
            // Pan image with ctrl + mouseDrag
            pan(imageViewToImage(evt.getX(), evt.getY()).subtract(mouseDownPoint));
            mouseDownPoint.set(imageViewToImage(evt.getX(), evt.getY()));
        } else if (getMeasure()) {
            // If measureMode draw/update measure tool
            drawToolLayer();
            drawTopLayer();
        } else if (getEditPath() && selectedPointIndex >= 0) {
            // If path editing mode is active and a point is selected
            // Check if shape is path
            if (null == selNode || !selNode.isEditable()) { return; }
            // Point editing only applies to paths, so rectangle, rounded rectangle and ellipse
            // shapes are turned into a PATH first.
            if (GNodeShapeType.RECTANGLE == selNode.getShapeType() || GNodeShapeType.ROUNDED_RECTANGLE == selNode.getShapeType() || GNodeShapeType.ELLIPSE == selNode.getShapeType()) {
                selNode.setShapeType(GNodeShapeType.PATH);
            }
            // The copy is taken before the points array is changed in place, so it can restore the
            // shape if the edit breaks containment and can be reported as the previous shape in
            // the edit event.
            Path oldPath = new Path(selNode.getShape());
            // Clamp coordinates inside image
            double clampedX = Helper.clamp(0, imageWidth * imageScaleX, getSnappedX());
            double clampedY = Helper.clamp(0, imageHeight * imageScaleY, getSnappedY());

            final PathPoint selectedPathPoint = selectedPathPoints.get(selectedPathPointIndex);
            switch (selectedPathPoint.getType()) {
                // Type 0 is an anchor point. The points array is flat, with x at
                // selectedPointIndex and y one slot after it. Control handles directly before
                // (index - 2, index - 1) and after (index + 2, index + 3) move with it and keep
                // their offset to the anchor.
                case 0 -> {
                    double[] points = selNode.getShape().getPointsNoClone();
                    // The old anchor coordinates are read before the array is overwritten. The
                    // handle offsets below are measured from this old position.
                    double    x      = points[selectedPointIndex];
                    double    y      = points[selectedPointIndex + 1];

                        // Move all related handles
                        selNode.getShape().getPointsNoClone()[selectedPointIndex  ] = clampedX;
                        selNode.getShape().getPointsNoClone()[selectedPointIndex+1] = clampedY;
                        if (selectedPathPointIndex > 0) {
                            PathPoint lastPoint = selectedPathPoints.get(selectedPathPointIndex - 1);
                            if (lastPoint.getType() > 0) {
                                double lastX      = lastPoint.getX();
                                double lastY      = lastPoint.getY();
                                double deltaLastX = lastX - x;
                                double deltaLastY = lastY - y;
                                // For example, with the anchor at (10,10), a handle at (14,10) and
                                // a drag to (20,12), the handle moves to (24,12).
                                selNode.getShape().getPointsNoClone()[selectedPointIndex-2] = clampedX + deltaLastX;
                                selNode.getShape().getPointsNoClone()[selectedPointIndex-1] = clampedY + deltaLastY;
                            }
                        }
                        // The last point has no following handle. This check keeps index + 2 and
                        // index + 3 inside the array.
                        if (selectedPathPointIndex < selectedPathPoints.size() - 1) {
                            PathPoint nextPoint = selectedPathPoints.get(selectedPathPointIndex+1);
                            if (nextPoint.getType() > 0) {
                                double nextX      = nextPoint.getX();
                                double nextY      = nextPoint.getY();
                                double deltaNextX = nextX - x;
                                double deltaNextY = nextY - y;
                                selNode.getShape().getPointsNoClone()[selectedPointIndex+2] = clampedX + deltaNextX;
                                selNode.getShape().getPointsNoClone()[selectedPointIndex+3] = clampedY + deltaNextY;
                            }
                        }
                }
                // Types 1 and 2 are handles. Only the dragged point itself moves.
                case 1, 2 -> {
                    selNode.getShape().getPointsNoClone()[selectedPointIndex  ] = clampedX;
                    selNode.getShape().getPointsNoClone()[selectedPointIndex+1] = clampedY;
                }
                default -> { }
            }
            // The edit is only kept if every child stays inside the edited shape and, when the
            // parent is a NODE, the edited shape stays inside that parent. Otherwise the shape is
            // reset to oldPath.
            boolean valid = true;
            if(selNode.hasChildren()) {
                for(GNode<Path> child : selNode.getChildren()) {
                    valid = Helper.isShape1InsideShape2(child.getShape(), selNode.getShape());
                    if (!valid) { break; }
                }
            }
            GNode<Path> parent = selNode.getParent();
            if (null != parent && GNodeType.NODE == parent.getNodeType()) {
                valid = Helper.isShape1InsideShape2(selNode.getShape(), parent.getShape());
            }
            selNode.getShape().setTo(valid ? selNode.getShape() : oldPath);

            updateSelectedNodeBounds();

            fireEditorEvent(new NodeShapeEditEvent(this, selNode, selNode.getShape(), oldPath));
            if (null != nodeShapeEditEvtConsumer) {
                nodeShapeEditEvtConsumer.accept(selNode);
            }

            drawBottomLayer();
            drawTextLayer();
            drawToolLayer();
            drawTopLayer();
        } else if (!getAddPath() && !getAddPolygonLasso()) {
            if (isAltDown) {
                // With Alt held, dragging only ever starts or extends a rubber-band selection. It
                // never moves nodes.
                if (selectedNodes.isEmpty() && getMouseDragSelectionEnabled()) {
                    if (multiSelect) {
                        drawToolLayer();
                        drawTopLayer();
                        multiSelectP2.set(mouseXInView, mouseYInView);
                    } else {
                        multiSelect = true;
                        // On the first drag event both corners start at the mouse, giving an empty
                        // rectangle until the next event.
                        multiSelectP1.set(mouseXInView, mouseYInView);
                        multiSelectP2.set(mouseXInView, mouseYInView);
                    }
                }
            } else {
                if (selectedNodes.isEmpty()) {
                    if (getMouseDragSelectionEnabled()) {
                        if (multiSelect) {
                            drawToolLayer();
                            drawTopLayer();
                            multiSelectP2.set(mouseXInView, mouseYInView);
                        } else {
                            multiSelect = true;
                            multiSelectP1.set(mouseXInView, mouseYInView);
                            multiSelectP2.set(mouseXInView, mouseYInView);
                        }
                    }
                } else {
                    // In edit-path mode with no point selected, dragging does not move the
                    // selected nodes.
                    if (getEditPath()) { return; }
                    GNode<Path> parent;
                    switch (getSelectionType()) {
                        case MULTI -> {
                            // distinct() keeps a node that appears twice in the selection from
                            // being moved twice.
                            final List<GNode<Path>> selection = selectedNodes.stream().distinct().collect(Collectors.toList());
                            dragNodes(selection);
                            drawBottomLayer();
                            drawTextLayer();
                            drawToolLayer();
                        }
                        case SINGLE -> {
                            // Remember the previous position
                            oldPos.set(nodePos);
                            // nodePos is kept in unscaled image coordinates, matching the position
                            // reported in NodePositionEvent.
                            nodePos.set(selNode.getPosition().getX() / imageScaleX, selNode.getPosition().getY() / imageScaleY);
                            // Translate node
                            transformNode(selNode);

                            parent = selNode.getParent();
                            boolean isPartOfGroup = (null != parent && GNodeType.GROUP == parent.getNodeType());
                            if (isPartOfGroup) {
                                // A group's shape is rebuilt from the bounds of its members after
                                // one of them moves, so the group outline follows the drag.
                                RectBounds memberBounds = GNode.getBoundsOfNodes(parent.getChildren());
                                parent.setGroupShape(memberBounds.getRectangle().getAsPath());
                            }

                            updateSelectedNodeBounds();

                            drawBottomLayer();
                            drawToolLayer();

                            // Draw measure tool
                            if (getMeasureOnMove() && !changeNodeTop && !changeNodeRight && !changeNodeBottom && !changeNodeLeft && !changeNodeRotation) {
                                drawMeasureTool(toolCtx, measurePoint1, selNode.getBounds().getCenter(null));
                            }
                        }
                    }
                    
                    if (isTooltipVisible()) { tooltip.show(Editor.this, tooltip.getAnchorX(), tooltip.getAnchorY()); }
                }
                drawTextLayer();
                drawTopLayer();
            }
        }
    }
    private void mouseMoved() {
        // The cursor only changes for exactly one selected, editable node. Handles are tested in a
        // fixed order: rotation, then top, right, bottom, left.
        GNode<Path> selNode = (!getSelection().isEmpty() && SelectionType.SINGLE == getSelectionType()) ? getSelection().get(0) : null;
        // Only for a single selected node set the cursor
        if (null != selNode && selNode.isEditable()) {
            Scene scene = getScene();
            if (null == scene) { return; }
            // The default cursor is set first so that leaving a handle clears the handle cursor.
            setCursor(cursor);

            if (!getEditPath()) {
                if (selNode.isRotatable() && rotationHandle.contains(mouseXInView, mouseYInView)) {
                    setCursor(new ImageCursor(rotateCursorImage, rotateCursorImage.getWidth() * 0.5, rotateCursorImage.getHeight() * 0.5));
                } else if (selNode.isResizableY() && topHandle.contains(mouseXInView, mouseYInView)) {
                    setCursor(new ImageCursor(resizeTopCursorImage, resizeTopCursorImage.getWidth() * 0.5, resizeTopCursorImage.getHeight() * 0.5));
                } else if (selNode.isResizableX() && rightHandle.contains(mouseXInView, mouseYInView)) {
                    setCursor(new ImageCursor(resizeRightCursorImage, resizeRightCursorImage.getWidth() * 0.5, resizeRightCursorImage.getHeight() * 0.5));
                } else if (selNode.isResizableY() && bottomHandle.contains(mouseXInView, mouseYInView)) {
                    setCursor(new ImageCursor(resizeBottomCursorImage, resizeBottomCursorImage.getWidth() * 0.5, resizeBottomCursorImage.getHeight() * 0.5));
                } else if (selNode.isResizableX() && leftHandle.contains(mouseXInView, mouseYInView)) {
                    setCursor(new ImageCursor(resizeLeftCursorImage, resizeLeftCursorImage.getWidth() * 0.5, resizeLeftCursorImage.getHeight() * 0.5));
                }
            }
        }

        if (!getAddRectangle() && !getAddRoundedRectangle() && !getAddEllipse()) {
            if (getAddPath()) {
                // The hotspot is given as a fraction of the image size, so it stays on the same
                // pixel of the cursor image if that image is scaled.
                setCursor(new ImageCursor(addCursorImage, addCursorImage.getWidth() * 0.2890625, addCursorImage.getHeight() * 0.109375));
                if (null != selectedPath) {
                    // Path can be closed when the snapped position is near its first point
                    double gridStep = (getGridStep() - 1) / canvasScale;
                    pathCanBeClosed = Helper.isInRectangle(getSnappedX(), getSnappedY(),
                            selectedPath.getPointsNoClone()[0] - gridStep, selectedPath.getPointsNoClone()[1] - gridStep,
                            selectedPath.getPointsNoClone()[0] + gridStep, selectedPath.getPointsNoClone()[1] + gridStep);
                    Scene scene = getScene();
                    if (null == scene) { return; }
                    setCursor(pathCanBeClosed ? new ImageCursor(addCursorCloseImage, addCursorCloseImage.getWidth() * 0.2890625, addCursorCloseImage.getHeight() * 0.109375) : new ImageCursor(addCursorImage, addCursorImage.getWidth() * 0.2890625, addCursorImage.getHeight() * 0.109375));
                }
            } else if (getAddTemplate()) {
                drawDndLayer();
            } else if (getAddPolygonLasso()) {
                // With no points yet, there is no first point to close on, and reading index 0
                // would fail.
                if (polygonLasso.getNumberOfPoints() == 0) {
                    polygonLassoCanBeClosed = false;
                } else {
                    // Here the test uses view coordinates and the fixed halfRectSize, not the grid
                    // step used for paths.
                    polygonLassoCanBeClosed = Helper.isInRectangle(mouseXInView, mouseYInView,
                            polygonLasso.getPointsNoClone()[0] - halfRectSize, polygonLasso.getPointsNoClone()[1] - halfRectSize,
                            polygonLasso.getPointsNoClone()[0] + halfRectSize, polygonLasso.getPointsNoClone()[1] + halfRectSize);
                }
                Scene scene = getScene();
                if (null == scene) { return; }
                setCursor(polygonLassoCanBeClosed ? new ImageCursor(polygonCursorCloseImage, polygonCursorCloseImage.getWidth() * 0.328125, polygonCursorCloseImage.getHeight() * 0.78125) : new ImageCursor(polygonCursorImage, polygonCursorImage.getWidth() * 0.328125, polygonCursorImage.getHeight() * 0.78125));
            }
        }

        drawToolLayer();
        drawTopLayer();
    }
    private void mouseReleased() {
        if (dragging) {
            if (SelectionType.SINGLE == getSelectionType()) {
                GNode node = getSelection().get(0);
                // If the node ended outside its parent, it goes back to where the drag started,
                // and the selection is cleared.
                if (!getBoundsCheckOnDrag() && !node.isPathInsideParent(node.getShape())) {
                    // Move the node back to it's position at the beginnig of the drag
                    node.translateTo(dragStartPosition.getX(), dragStartPosition.getY(), false);
                    clearSelection();
                    redraw();
                }
                fireEditorEvent(new NodeMouseReleasedEvent(this, node));
            }
            // Resetting measurePoint1 to -1 ends any measure line drawn during the drag.
            measurePoint1.set(-1, -1);
            dragging = false;
            fireEditorEvent(new EditorDragFinishedEvent(this));
        }
        if (isTooltipVisible()) { tooltip.hide(); }

        // Rotation is not reset here, only the four resize flags.
        changeNodeTop    = false;
        changeNodeRight  = false;
        changeNodeBottom = false;
        changeNodeLeft   = false;

        if (getAddPath()) {
            drawToolLayer();
            drawTopLayer();
        } else if (getEditPath() && selectedPointIndex >= 0) {
            // EditPathMode
        } else if (getMeasure()) {
            measurePoint1.set(-1, -1);
            setMeasure(false);
        } else if (multiSelect) {
            double  x;
            double  y;
            double  w;
            double  h;
            // The two drag corners can be in any order. For example, a drag from (50,40) to
            // (10,20) gives x=10, w=40, y=20, h=20.
            if (multiSelectP1.x < multiSelectP2.x) {
                x = multiSelectP1.x;
                w = multiSelectP2.x - multiSelectP1.x;
            } else {
                x = multiSelectP2.x;
                w = multiSelectP1.x - multiSelectP2.x;
            }
            if (multiSelectP1.y < multiSelectP2.y) {
                y = multiSelectP1.y;
                h = multiSelectP2.y - multiSelectP1.y;
            } else {
                y = multiSelectP2.y;
                h = multiSelectP1.y - multiSelectP2.y;
            }
            RectBounds  selectionBounds = new RectBounds(x, y, x + w, y + h);

            multiSelect = false;
            // -1 marks that no rubber-band selection is in progress.
            multiSelectP1.set(-1, -1);
            multiSelectP2.set(-1, -1);

            setSelection(selectNodesInRectangle(nodes, selectionBounds));

            drawToolLayer();
            drawTopLayer();

        }

        // nodePos is -1 unless a single-node drag moved it, so a position event is only fired
        // after a real move. It is then reset.
        if (SelectionType.SINGLE == getSelectionType() && nodePos.x != -1 && nodePos.y != -1) {
            GNode<Path> selNode = getSelection().get(0);
            fireEditorEvent(new NodePositionEvent(this, selNode, new Point(selNode.getPosition().getX() / imageScaleX,
                    selNode.getPosition().getY() / imageScaleY), nodePos));
            if (null != nodePositionEvtConsumer) {
                nodePositionEvtConsumer.accept(selNode);
            }
            nodePos.set(-1, -1);
        }
    }
    private void mouseExited() {
        Scene scene = getScene();
        if (null == scene) { return; }
        setCursor(Cursor.DEFAULT);
        if (getAddTemplate()) {
            // The drag-and-drop preview is cleared when the mouse leaves, so no template ghost
            // stays visible.
            dndCtx.clearRect(0, 0, canvasDim.getWidth(), canvasDim.getHeight());
        }
    }

    private void saveATextFile(final String FILE_NAME, final List<String> LIST_OF_LINES) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(FILE_NAME))) {
            // Lines always end with "\n", whatever the platform. A write error is printed and not
            // passed on to the caller.
            for (String line : LIST_OF_LINES) { bw.write(line + "\n"); }
        } catch (IOException e) { e.printStackTrace(); }
    }

    private boolean doNodesHaveSameParent(final GNode<Path>... NODES) {
        if (null == NODES) { return false; }
        return doNodesHaveSameParent(Arrays.asList(NODES));
    }
    private boolean doNodesHaveSameParent(final List<GNode<Path>> NODES_LIST) {
        if (null == NODES_LIST || NODES_LIST.isEmpty()) { return false; }
        // Objects.equals treats two null parents as equal, so top-level nodes count as sharing a
        // parent. An empty or null list returns false.
        GNode<Path> commonParent = NODES_LIST.get(0).getParent();
        for (GNode<Path> node : NODES_LIST) {
            GNode<Path> nodeParent = node.getParent();
            if (!Objects.equals(nodeParent, commonParent)) { return false; }
            commonParent = nodeParent;
        }
        return true;
    }

    private void prepareEditPath() {
        selectShapePoint();
    }
    private void prepareAddPointToPath() {
        GNode<Path> selNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
        // Points cannot be added to lines or groups. In that case add-point mode is simply turned
        // off.
        if (null != selNode && GNodeShapeType.LINE != selNode.getShapeType() && GNodeType.GROUP != selNode.getNodeType()) {
            selectedPath = selNode.getShape();
            if (null == selectedPath) { return; }

            // After one point is added, the editor switches from add-point mode to edit-path mode.
            selectedPath.tryToAddPoint(mouseXInView, mouseYInView);
            setAddPointToPath(false);
            setEditPath(true);
        } else {
            setAddPointToPath(false);
        }
    }


}
