package eu.hansolo.fx.gedit;
import eu.hansolo.fx.gedit.event.EditorMouseClickedEvent;
import eu.hansolo.fx.gedit.event.EditorMousePosEvent;
import eu.hansolo.fx.gedit.event.EditorSelectionTypeEvent;
import eu.hansolo.fx.gedit.event.NodeDoubleClickEvent;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tools.AlignPos;
import eu.hansolo.fx.gedit.tools.Alignment;
import eu.hansolo.fx.gedit.tools.CtxBounds;
import eu.hansolo.fx.gedit.tools.CtxDimension;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.SelectionType;
import eu.hansolo.fx.gedit.tree.GNode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javafx.beans.DefaultProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;

@DefaultProperty("children")
public class Editor extends Region {

    // Cursors
    protected final Cursor             cursor                              = Cursor.DEFAULT;
    protected       Image              crossCursorImage;
    protected       Image              resizeTopCursorImage;
    protected       Image              resizeRightCursorImage;
    protected       Image              resizeBottomCursorImage;
    protected       Image              resizeLeftCursorImage;
    protected       Image              rotateCursorImage;

    protected       Canvas             topLayer;

    // Grid
    protected       ScrollPane         scrollPane;
    private         DoubleProperty     gridStep;
    protected       double             gridStartX;
    protected       double             gridStartY;
    protected       double             imageScaleX;
    protected       double             canvasOriginX;
    protected       double             canvasOriginY;
    protected       CtxDimension       canvasDim;
    protected       double             canvasScale;
    private         double             lastMouseX;
    private         double             lastMouseY;
    private         double             lastSnappedX;
    private         double             lastSnappedY;
    protected       double             mouseXInView;
    protected       double             mouseYInView;
    private         double             lastMouseXInView;
    private         double             lastMouseYInView;
    protected       Point              measurePoint1;
    protected       List<Point>        measurePoints;

    // Nodes
    protected       ObservableList<GNode<Path>>  selectedNodes;
    protected       RectBounds                 selectionBounds;
    protected       Path               polygonLasso;
    protected       boolean            polygonLassoCanBeClosed;
    protected       double             currentNodeScale;
    private         Supplier<GNode<Path>>          templateSupplier;
    protected       GNode<Path> template;
    protected       List<GNode<Path>>  allowedNodes;
    private         boolean            allowedNodesExplicitly;
    protected       int                selectedPointIndex;
    private         boolean            changeNodeRotation;
    private         boolean            changeNodeTop;
    private         boolean            changeNodeRight;
    private         boolean            changeNodeBottom;
    private         boolean            changeNodeLeft;
    private         CtxBounds          rotationHandle;
    private         CtxBounds          topHandle;
    private         CtxBounds          rightHandle;
    private         CtxBounds          bottomHandle;
    private         CtxBounds          leftHandle;
    private         int                mouseClicks;
    protected static volatile Point            mouseDownPoint;
    protected static volatile boolean          isCtrlDown;
    protected static volatile boolean          isShiftDown;
    protected static volatile boolean          isAltDown;

    protected       ObservableList<GNode<Path>> nodes;
    protected       List<GNode<Path>>           nodesToRender;
    private         List<GNode<Path>>           nodesToRemove;

    private         ListChangeListener<GNode<Path>>             nodeListChangeListener;
    protected       ListChangeListener<GNode<Path>>             selectedNodeListChangeListener;
    protected       InvalidationListener                        selectionTypeListener;
    private         EventHandler<MouseEvent>                    mouseFilter;
    private         EventHandler<ScrollEvent>                   scrollFilter;
    private         InvalidationListener                        scrollPaneListener;
    protected       Consumer<GNode<Path>>              nodeDoubleClickEvtConsumer;
    protected       Consumer<List<GNode<Path>>>        selectionEvtConsumer;
    protected       Consumer<Editor>                            editorIsShowingConsumer;
    protected       Consumer<AlignPos>                          alignPos1Consumer;
    protected       Consumer<AlignPos>                          alignPos2Consumer;
    protected       Consumer<AlignPos>                          alignPos3Consumer;
    protected       Consumer<Alignment>                         alignmentConsumer;
    protected       Consumer<AlignPos>                          scalePos1Consumer;
    protected       Consumer<AlignPos>                          scalePos2Consumer;
    protected       Consumer<Void>                              scalingConsumer;
    protected       Consumer<Pos>                               anchorPositionConsumer;
    protected       Consumer<List<GNode<Path>>>        selectionTypeConsumer;

    private final   Timer                                       resizeTimer;
    private         ChangeListener<Number>                      resizeListener;


    // ******************** Methods *******************************************
    public void dispose() {
        widthProperty().removeListener(resizeListener);
        heightProperty().removeListener(resizeListener);

        topLayer.removeEventFilter(MouseEvent.MOUSE_ENTERED,   mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_EXITED,    mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_MOVED,     mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_PRESSED,   mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_RELEASED,  mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_DRAGGED,   mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_CLICKED,   mouseFilter);
        // The scroll filter is only removed when zoom is enabled, matching when it is installed;
        // switching zoom off before dispose leaves it attached.
        if (getZoomEnabled()) { topLayer.removeEventFilter(ScrollEvent.SCROLL, scrollFilter); }

        nodes.removeListener(nodeListChangeListener);
        selectedNodes.removeListener(selectedNodeListChangeListener);
        selectionTypeProperty().removeListener(selectionTypeListener);
        scrollPane.hvalueProperty().removeListener(scrollPaneListener);
        scrollPane.vvalueProperty().removeListener(scrollPaneListener);
        removeAllEditorEventObservers();
        selectionEvtConsumer         = null;
        editorIsShowingConsumer      = null;
        alignPos1Consumer            = null;
        alignPos2Consumer            = null;
        alignPos3Consumer            = null;
        alignmentConsumer            = null;
        scalePos1Consumer            = null;
        scalePos2Consumer            = null;
        scalingConsumer              = null;
        anchorPositionConsumer       = null;
        selectionTypeConsumer        = null;

        // cancel stops the timer thread; purge drops the cancelled tasks from its queue.
        resizeTimer.cancel();
        resizeTimer.purge();
    }

    public void setResizeTopCursorImage(final Image resizeTopCursorImage) { this.resizeTopCursorImage = resizeTopCursorImage; }

    public void setResizeRightCursorImage(final Image resizeRightCursorImage) { this.resizeRightCursorImage = resizeRightCursorImage; }

    public void setResizeBottomCursorImage(final Image resizeBottomCursorImage) { this.resizeBottomCursorImage = resizeBottomCursorImage; }

    public void setResizeLeftCursorImage(final Image resizeLeftCursorImage) { this.resizeLeftCursorImage = resizeLeftCursorImage; }

    public void setRotateCursorImage(final Image rotateCursorImage) { this.rotateCursorImage = rotateCursorImage; }

    public void setCrossCursorImage(final Image crossCursorImage) { this.crossCursorImage = crossCursorImage; }

    private void setMouseXY(final double x, final double y) {
        lastMouseX       = getMouseX();
        lastMouseY       = getMouseY();
        setMouseX(x);
        setMouseY(y);
        lastSnappedX     = getSnappedX();
        lastSnappedY     = getSnappedY();
        double gridStep;
        double gridStepsX;
        double gridStepsY;
        double offsetX;
        double offsetY;
        if (getSnapToGrid()) {
            // The grid step in model units is scaled by imageScaleX so snapping follows the
            // current image zoom.
            gridStep   = getGridStep() * imageScaleX;
            gridStepsX = canvasOriginX / gridStep;
            gridStepsY = canvasOriginY / gridStep;

            // Fractional part of the grid steps to the canvas origin, scaled back to pixels and
            // shifted by the grid start. Example: origin 25, step 10 gives 2.5 steps, so 0.5 * 10
            // = 5, minus a start of 2 gives 3.
            offsetX = ((gridStepsX - (long) gridStepsX) * gridStep - gridStartX);
            offsetY = ((gridStepsY - (long) gridStepsY) * gridStep - gridStartY);

            // When the origin sits exactly on a grid line, the fraction is zero and the offset
            // would equal -gridStartX; it is then wrapped to gridStep - gridStartX so the snapped
            // point lands on the same grid line as the non-zero-fraction case.
            if (offsetX == -gridStartX && gridStartX != 0) { offsetX = gridStep - gridStartX; }
            if (offsetY == -gridStartY && gridStartY != 0) { offsetY = gridStep - gridStartY; }

            // The (int) cast truncates toward zero, so the snapped value is the grid line at or
            // before the mouse position for positive coordinates, not the nearest one.
            setSnappedX(canvasOriginX + (gridStep * (int) ((x / canvasScale) / gridStep)) - offsetX);
            setSnappedY(canvasOriginY + (gridStep * (int) ((y / canvasScale) / gridStep)) - offsetY);
        } else {
            setSnappedX(canvasOriginX + (x / canvasScale));
            setSnappedY(canvasOriginY + (y / canvasScale));
        }
        double relX = x / canvasDim.getWidth();
        double relY = y / canvasDim.getHeight();
        lastMouseXInView = mouseXInView;
        lastMouseYInView = mouseYInView;
        // relX * width cancels back to x, so this equals the unsnapped position canvasOriginX + x
        // / canvasScale, the same value as the non-snapping branch.
        mouseXInView     = (canvasOriginX + relX * canvasDim.getWidth() / canvasScale);
        mouseYInView     = (canvasOriginY + relY * canvasDim.getHeight() / canvasScale);

        // Listeners get both the new and the previous view position, so the last-in-view fields
        // must be updated before this event is fired.
        fireEditorEvent(new EditorMousePosEvent(Editor.this, new Point(mouseXInView, mouseYInView), new Point(lastMouseXInView, lastMouseYInView)));
    }

    private void mouseClicked() {
        final GNode<Path> selNode;
        if (mouseClicks == 2) {
            // A double click with a single selected node reports that node; otherwise the view
            // zooms to fit and no click event is fired.
            selNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            if (null == selNode) { zoomToFit(); return; }
            fireEditorEvent(new NodeDoubleClickEvent(Editor.this, selNode, null, new Point(mouseXInView, mouseYInView)));
            // Without a double-click consumer, the method returns here and the general click event
            // is not fired.
            if (null == nodeDoubleClickEvtConsumer) { return; }
            nodeDoubleClickEvtConsumer.accept(selNode);
        }
        fireEditorEvent(new EditorMouseClickedEvent(Editor.this));
    }

    private void mouseEntered() {
        Scene scene = getScene();
        // The cursor is only set once the editor belongs to a scene.
        if (null == scene) { return; }
        setCursor(cursor);
    }

    private void mousePressed() {
        // The press point is stored in image coordinates for later drag calculations; it is
        // static, so all editors share it.
        mouseDownPoint.set(imageViewToImage(getMouseX(), getMouseY()));

        // ******************** Add => ADD_POINT ****************************
        if (getAddPointToPath()) {
            prepareAddPointToPath();
        // ******************** Add => EDIT_PATH ****************************
        } else if (getEditPath()) {
            prepareEditPath();
        // ******************** Add => ADD_RECTANGLE ************************
        } else if (getAddRectangle()) {
            prepareAddingRectangle();
        // ******************** Add => ADD_ROUNDED_RECTANGLE ****************
        } else if (getAddRoundedRectangle()) {
            prepareAddingRoundedRectangle();
        // ******************** Add => ADD_ELLIPSE **************************
        } else if (getAddEllipse()) {
            prepareAddingEllipse();
        // ******************** Add => ADD_LINE *****************************
        } else if (getAddLine()) {
            prepareAddingLine();
        // ******************** Add => ADD_PATH *****************************
        } else if (getAddPath() && !isCtrlDown) {
            prepareAddingPath();
        // ******************** Add => ADD_TEMPLATE *************************
        } else if (getAddTemplate()) {
            // Nothing to place without a template; a supplier alone is not enough at this point
            // because the template must already exist.
            if (null == templateSupplier && null == template) { return; }
            RectBounds templateBounds;
            if (null == template) { return; }
            templateBounds = template.getBounds();
            double offsetX;
            double offsetY;
            switch(getTemplateAnchor()) {
                case TOP_LEFT      -> { offsetX = 0; offsetY = 0; }
                case TOP_CENTER    -> { offsetX = -templateBounds.getWidth() * 0.5; offsetY = 0; }
                case TOP_RIGHT     -> { offsetX = -templateBounds.getWidth(); offsetY = 0; }
                case CENTER_RIGHT  -> { offsetX = -templateBounds.getWidth(); offsetY = -templateBounds.getHeight() * 0.5; }
                case BOTTOM_RIGHT  -> { offsetX = -templateBounds.getWidth(); offsetY = -templateBounds.getHeight(); }
                case BOTTOM_CENTER -> { offsetX = -templateBounds.getWidth() * 0.5; offsetY = -templateBounds.getHeight(); }
                case BOTTOM_LEFT   -> { offsetX = 0; offsetY = -templateBounds.getHeight(); }
                case CENTER_LEFT   -> { offsetX = 0; offsetY = -templateBounds.getHeight() * 0.5; }
                default            -> { offsetX = -templateBounds.getWidth() * 0.5; offsetY = -templateBounds.getHeight() * 0.5; }
            }
            if (getSnapTemplateToGrid()) {
                template.translateTo(getSnappedX() + offsetX, getSnappedY() + offsetY, true);
            } else {
                template.translateTo(mouseXInView + offsetX, mouseYInView + offsetY, true);
            }
            // Without a supplier, a copy is taken before the template is placed as a node, so
            // continuous adding can reuse the copy as the next template.
            GNode<Path> templateCopy = null == templateSupplier ? template.copy() : null;
            // Check if node is allowed to be added
            if (null != allowedNodes && !allowedNodes.isEmpty()) {
                for (final GNode<Path> allowedNode : allowedNodes) {
                    boolean canBeAdded = false;
                    // A template that may overlap its parent needs only one of its points inside
                    // the allowed node; otherwise its whole bounds must lie inside it.
                    if (template.getOverlapParent()) {
                        for (Point p : template.getShape().getPoints2()) {
                            if (allowedNode.getShape().contains(p)) {
                                canBeAdded = true;
                                break;
                            }
                        }
                    } else {
                        if (allowedNode.getShape().contains(template.getBounds())) {
                            canBeAdded = true;
                        }
                    }
                    if (canBeAdded) {
                        long overlappedNodes;
                        // With explicitly allowed nodes, placement is refused when the template
                        // overlaps any other node of the same or lower depth; the loop then stops
                        // without trying further allowed nodes.
                        if (allowedNodesExplicitly && (overlappedNodes = getAllNodes().stream().filter(node -> !allowedNodes.contains(node))
                                                                                     .filter(node -> node.getDepth() <= template.getDepth())
                                                                                     .filter(node -> Helper.shape1OverlapsShape2(template.getShape(), node.getShape()))
                                                                                     .count()) > 0) {
                            break;
                        } else {
                            // Here the template is only linked to its parent rather than passed to
                            // addNode as in the unrestricted branch.
                            template.setParent(allowedNode);
                            if (null == templateSupplier) {
                                if (getContinuesAdd()) {
                                    template = templateCopy;
                                } else {
                                    interrupt();
                                }
                                templateCopy = null;
                                drawBottomLayer();
                                drawTextLayer();
                                redraw(true);
                            } else {
                                if (getContinuesAdd()) {
                                    template = templateSupplier.get();
                                } else {
                                    interrupt();
                                }
                                // A supplier may return null, leaving no template for the next
                                // click; the redraw and scaling are skipped then.
                                if (null != template) {
                                    // A fresh template from the supplier is scaled to the current
                                    // node scale so it matches the nodes already shown.
                                    template.scale(currentNodeScale, true);
                                    drawBottomLayer();
                                    drawTextLayer();
                                    redraw(true);
                                }
                            }
                            break;
                        }
                    }
                }
            } else {
                // When overlap is forbidden, a template touching any rendered node is dropped and
                // the click does nothing more.
                if (!getNodesCanOverlap()) {
                    for (GNode n : nodesToRender) {
                        if (Helper.shape1OverlapsShape2(template.getShape(), n.getShape())) { return; }
                    }
                }
                addNode(template);
                if (null == templateSupplier) {
                    if (getContinuesAdd()) {
                        template = templateCopy;
                    } else {
                        interrupt();
                    }
                    templateCopy = null;
                } else {
                    if (getContinuesAdd()) {
                        template = templateSupplier.get();
                    } else {
                        interrupt();
                    }
                    if (null == template) { return; }
                    template.scale(currentNodeScale, true);
                }
            }
        // ******************** Align => FLAG 1 ****************************
        } else if (getAddAlignFlag1()) {
            setAlignPos1XY(mouseXInView, mouseYInView);
            setAddAlignFlag1(false);
        // ******************** Align => FLAG 2 ****************************
        } else if (getAddAlignFlag2()) {
            setAlignPos2XY(mouseXInView, mouseYInView);
            setAddAlignFlag2(false);
        // ******************** Align => FLAG 3 ****************************
        } else if (getAddAlignFlag3()) {
            setAlignPos3XY(mouseXInView, mouseYInView);
            setAddAlignFlag3(false);
        // ******************** Scale => FLAG 1 ****************************
        } else if (getAddScaleFlag1()) {
            setScalePos1XY(mouseXInView, mouseYInView);
            setAddScaleFlag1(false);
        // ******************** Scale => FLAG 2 ****************************
        } else if (getAddScaleFlag2()) {
            setScalePos2XY(mouseXInView, mouseYInView);
            setAddScaleFlag2(false);
        } else if (getAddPolygonLasso()) {
            // First click of a lasso clears the selection and starts the polygon; later clicks add
            // vertices until the lasso may be closed.
            if (polygonLasso.getNumberOfCoordinates() == 0) {
                clearSelection();
                polygonLasso.moveTo(mouseXInView, mouseYInView);
            } else if (polygonLassoCanBeClosed) {
                polygonLasso.closePath();
                // Closing the lasso selects every node inside the polygon; an empty result is
                // announced as selection type NONE.
                setSelection(selectNodesInPolygon(getNodes(), polygonLasso));
                if (selectedNodes.isEmpty()) {
                    fireEditorEvent(new EditorSelectionTypeEvent(Editor.this, SelectionType.NONE, null));
                }
                setAddPolygonLasso(false);
                polygonLassoCanBeClosed = false;
                setCursor(cursor);
            } else {
                polygonLasso.lineTo(mouseXInView, mouseYInView);
            }
        // ******************** Measure => FROM ****************************
        } else if (getMeasure()) {
            measurePoint1.set(mouseXInView, mouseYInView);

        // ******************** Measure => POINT ****************************
        } else if (getMeasurePath()) {
            // Shift ends the measure path; otherwise each click adds one point to it.
            if (isShiftDown) {
                setMeasurePath(false);
            } else {
                measurePoints.add(new Point(mouseXInView, mouseYInView));
            }
        // ******************** Multi selection ****************************
        } else if (SelectionType.MULTI == getSelectionType()) {
            // Starts with min at Double.MAX_VALUE and max at -1 so the first selected node sets
            // the bounds; with no selected nodes, the bounds stay empty.
            RectBounds selectionBounds = new RectBounds(Double.MAX_VALUE, Double.MAX_VALUE, -1, -1);
            for (GNode<Path> node : selectedNodes) {
                RectBounds shapeBounds = node.getShape().getBounds();
                selectionBounds.setMinX(Math.min(shapeBounds.getMinX(), selectionBounds.getMinX()));
                selectionBounds.setMinY(Math.min(shapeBounds.getMinY(), selectionBounds.getMinY()));
                selectionBounds.setMaxX(Math.max(shapeBounds.getMaxX(), selectionBounds.getMaxX()));
                selectionBounds.setMaxY(Math.max(shapeBounds.getMaxY(), selectionBounds.getMaxY()));
            }
            // Nodes are reversed so the hit test sees the top-most rendered node first.
            List<GNode<Path>> reversedNodesInViewport = new ArrayList<>(nodesToRender.stream().filter(GNode::isSelectable).collect(Collectors.toList()));
            Collections.reverse(reversedNodesInViewport);

            // A click inside the multi-selection bounds without Shift keeps the selection as is,
            // so it can be dragged.
            boolean mouseIsInMultiSelection = selectionBounds.contains(mouseXInView, mouseYInView);
            if (mouseIsInMultiSelection) {
                if (isShiftDown) {
                    List<GNode<Path>> formerSelection = new ArrayList<>(getSelection());
                    boolean removeNodes = selectNodeAtMousePositionInclTopMost(reversedNodesInViewport);
                    if (removeNodes) {
                        // Nodes picked for removal by the hit test are removed from the former
                        // selection, then the list is cleared for the next click.
                        formerSelection.removeAll(nodesToRemove);
                        setSelection(formerSelection);
                        nodesToRemove.clear();
                    }
                }
            } else {
                if (!isShiftDown) {
                    // Clear selection
                    clearSelection();
                } else {
                    List<GNode<Path>> formerSelection = new ArrayList<>(getSelection());
                    boolean removeNodes = selectNodeAtMousePositionInclTopMost(reversedNodesInViewport);
                    if (removeNodes) {
                        formerSelection.removeAll(nodesToRemove);
                        setSelection(formerSelection);
                        nodesToRemove.clear();
                    }
                }
            }
        // ******************** Single selection / handles *****************
        } else if (!isAltDown) {
            // Handle flags and the point index are reset on each press so no drag mode carries
            // over from the last gesture.
            selectedPointIndex   = -1;
            changeNodeRotation   = false;
            changeNodeTop        = false;
            changeNodeRight      = false;
            changeNodeBottom     = false;
            changeNodeLeft       = false;
            // Handles are only tested for a single selection; a handle counts only if the node
            // allows that kind of change.
            GNode<Path> selNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            if (selNode != null) {
                if (selNode.isRotatable()) { changeNodeRotation = rotationHandle.contains(mouseXInView, mouseYInView); }
                if (selNode.isResizableX()) {
                    changeNodeRight = rightHandle.contains(mouseXInView, mouseYInView);
                    changeNodeLeft  = leftHandle.contains(mouseXInView, mouseYInView);
                }
                if (selNode.isResizableY()) {
                    changeNodeTop    = topHandle.contains(mouseXInView, mouseYInView);
                    changeNodeBottom = bottomHandle.contains(mouseXInView, mouseYInView);
                }
            }

            // Only a press off all handles changes the selection; a press on a handle leaves it
            // for the drag.
            if (!changeNodeTop && !changeNodeRight && !changeNodeBottom && !changeNodeLeft && !changeNodeRotation) {
                // The former selection is copied before clearing so Shift-click toggling can
                // remove nodes from it.
                List<GNode<Path>> formerSelection = new ArrayList<>(getSelection());
                if (!isShiftDown) {
                    // Clear selection
                    clearSelection();
                }

                List<GNode<Path>> reversedNodesInViewport = new ArrayList<>(nodesToRender.stream().filter(GNode::isSelectable).collect(Collectors.toList()));
                Collections.reverse(reversedNodesInViewport);
                boolean removeNodes = selectNodeAtMousePositionInclTopMost(reversedNodesInViewport);
                if (removeNodes) {
                    formerSelection.removeAll(nodesToRemove);
                    setSelection(formerSelection);
                    nodesToRemove.clear();
                }
            }
        }

        // All overlay layers are redrawn after every press, whichever branch ran.
        drawToolLayer();
        drawDndLayer();
        drawTopLayer();
    }


}
