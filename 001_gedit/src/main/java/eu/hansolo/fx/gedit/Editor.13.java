package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.event.EditorZoomEvent;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.geometry.RoundRectangle;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.SelectionType;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeEvent;
import eu.hansolo.fx.gedit.tree.GNodeEventType;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import java.util.function.Function;
import javafx.beans.DefaultProperty;
import javafx.beans.property.DoubleProperty;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;

@DefaultProperty("children")
public class Editor extends Region {
    protected        final Cursor                      cursor = Cursor.DEFAULT;
    protected static       double                      markerRectSize;
    protected static       double                      markerHalfRectSize;
    protected static       double                      markerSmallRectSize;
    protected static       double                      markerHalfSmallRectSize;
    protected static       double                      markerCircleSize;
    protected static       double                      markerCircleRadius;
    protected static       double                      markerCrossSize;
    protected static       double                      markerHalfCrossSize;
    protected static       double                      rectSize;
    protected static       double                      halfRectSize;
    protected static       double                      smallRectSize;
    protected static       double                      halfSmallRectSize;
    protected static       double                      circleSize;
    protected static       double                      circleRadius;
    protected static       double                      crossSize;
    protected static       double                      halfCrossSize;
    protected static       double                      lineWidthGrid;
    protected static       double                      lineWidth1px;
    protected static       double                      lineWidth1_5px;
    protected static       double                      lineWidth2px;
    protected static       double                      flagSize;
    protected static       double                      fontSize;
    protected static       double                      fontSizeSmall;
    protected              Rectangle                   viewport;
    protected              Canvas                      bottomLayer;
    protected              GraphicsContext             bottomCtx;
    protected              GraphicsContext             toolCtx;
    protected              GraphicsContext             dndCtx;
    protected              GraphicsContext             topCtx;
    protected              ScrollPane                  scrollPane;
    private                double                      zoom;
    private                Point                       zoomPos;
    private                boolean                     scaleNodes;
    private                DoubleProperty              gridStep;
    protected              double                      imageWidth;
    protected              double                      imageHeight;
    protected              double                      imageScaleX;
    protected              double                      imageScaleY;
    protected              double                      canvasOriginX;
    protected              double                      canvasOriginY;
    protected              double                      canvasScale;
    protected              boolean                     xPanMinReached;
    protected              boolean                     yPanMinReached;
    protected              boolean                     xPanMaxReached;
    protected              boolean                     yPanMaxReached;
    private                GNode<Path>                 parentNode;
    private                Function<Path, GNode<Path>> nodeFactory;
    protected              Path                        selectedPath;
    protected              Path                        parentPath;
    protected              double                      minDim;


    /**
     * Called once per click while adding a rectangle. The first click stores a 1x1 rectangle as
     * the anchor in selectedPath. The second click builds the final node from the anchor to the
     * snapped point, in either drag direction. When adding into a selected node, both clicks must
     * lie inside parentPath, or nothing happens.
     */
    private void prepareAddingRectangle() {
        if (null == selectedPath) {
            if (getAddToSelectedNode()) {
                // Only start new shape if parentPath is not null and contains top left point
                if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY()) && parentPath.contains(getSnappedX() + 1, getSnappedY() + 1)) {
                    selectedPath = new eu.hansolo.fx.gedit.geometry.Rectangle(getSnappedX(), getSnappedY(), 1, 1).getAsPath();
                }
            } else {
                selectedPath = new eu.hansolo.fx.gedit.geometry.Rectangle(getSnappedX(), getSnappedY(), 1, 1).getAsPath();
            }
        } else {
            // The first stored point is the anchor corner from the first click.
            double originX = selectedPath.getPointsNoClone()[0];
            double originY = selectedPath.getPointsNoClone()[1];

            double w = getSnappedX() - originX;
            double h = getSnappedY() - originY;

            // A negative extent means the second click was left of or above the anchor. That
            // corner becomes the origin, so the width and height are always non-negative.
            if (w < 0) {
                w = (originX - getSnappedX());
                originX = getSnappedX();
            }
            if (h < 0) {
                h = (originY - getSnappedY());
                originY = getSnappedY();
            }
            // The whole rectangle must fit in the parent. Otherwise the click is ignored and the
            // anchor stays, so another second click can be tried.
            if (getAddToSelectedNode() && null != parentPath && !parentPath.contains(originX, originY, w, h))
                return;

            Path newPath = new eu.hansolo.fx.gedit.geometry.Rectangle(originX, originY, w, h).getAsPath();
            GNode<Path> newNode = new GNode<>(newPath, GNodeShapeType.RECTANGLE);
            if (getAddToSelectedNode()) {
                newNode.setParent(parentNode);
            } else {
                addNode(newNode);
            }
            newNode.setFill(getFill());
            newNode.setStroke(getStroke());
            // The previous single selection is read before setSelection replaces it, so the event
            // can report both the old and the new node.
            GNode<Path> oldSelNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            setSelection(newNode);
            // Clearing the anchor lets the next click start a new shape.
            selectedPath = null;
            updateSelectedNodeBounds();
            drawBottomLayer();
            drawToolLayer();
            drawTextLayer();
            // When continuous adding is off, this ends rectangle mode after one shape.
            setAddRectangle(getContinuesAdd());
            setAddToSelectedNode(false);
            newNode.fireGNodeEvent(new GNodeEvent<>(newNode, GNodeEventType.NODE_SELECTED, newNode, oldSelNode));
        }
    }

    /**
     * Works like the rectangle case, with a fixed corner value of 10.
     */
    private void prepareAddingRoundedRectangle() {
        if (null == selectedPath) {
            if (getAddToSelectedNode()) {
                // Only start new shape if parentPath is not null and contains top left point
                if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY()) && parentPath.contains(getSnappedX() + 1, getSnappedY() + 1)) {
                    selectedPath = new RoundRectangle(getSnappedX(), getSnappedY(), 1, 1, 10).getAsPath();
                }
            } else {
                selectedPath = new RoundRectangle(getSnappedX(), getSnappedY(), 1, 1, 10).getAsPath();
            }
        } else {
            double originX = selectedPath.getPointsNoClone()[0];
            double originY = selectedPath.getPointsNoClone()[1];

            double w = getSnappedX() - originX;
            double h = getSnappedY() - originY;

            if (w < 0) {
                w = (originX - getSnappedX());
                originX = getSnappedX();
            }
            if (h < 0) {
                h = (originY - getSnappedY());
                originY = getSnappedY();
            }
            if (getAddToSelectedNode() && null != parentPath && !parentPath.contains(originX, originY, w, h))
                return;

            Path newPath = new RoundRectangle(originX, originY, w, h, 10).getAsPath();
            GNode<Path> newNode = new GNode<>(newPath, GNodeShapeType.ROUNDED_RECTANGLE);
            if (getAddToSelectedNode()) {
                newNode.setParent(parentNode);
            } else {
                addNode(newNode);
            }
            newNode.setFill(getFill());
            newNode.setStroke(getStroke());
            GNode<Path> oldSelNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            setSelection(newNode);
            selectedPath = null;
            updateSelectedNodeBounds();
            drawBottomLayer();
            drawToolLayer();
            drawTextLayer();
            setAddRoundedRectangle(getContinuesAdd());
            setAddToSelectedNode(false);
            newNode.fireGNodeEvent(new GNodeEvent<>(newNode, GNodeEventType.NODE_SELECTED, newNode, oldSelNode));
        }
    }

    /**
     * Works like the rectangle case; the ellipse fits into the box made by the two clicks.
     */
    private void prepareAddingEllipse() {
        if (null == selectedPath) {
            if (getAddToSelectedNode()) {
                // Only start new shape if parentPath is not null and contains top left point
                if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY()) && parentPath.contains(getSnappedX() + 1, getSnappedY() + 1)) {
                    selectedPath = new eu.hansolo.fx.gedit.geometry.Ellipse(getSnappedX(), getSnappedY(), 1, 1).getAsPath();
                }
            } else {
                selectedPath = new eu.hansolo.fx.gedit.geometry.Ellipse(getSnappedX(), getSnappedY(), 1, 1).getAsPath();
            }
        } else {
            double originX = selectedPath.getPointsNoClone()[0];
            double originY = selectedPath.getPointsNoClone()[1];

            double w = getSnappedX() - originX;
            double h = getSnappedY() - originY;

            if (w < 0) {
                w = (originX - getSnappedX());
                originX = getSnappedX();
            }
            if (h < 0) {
                h = (originY - getSnappedY());
                originY = getSnappedY();
            }
            if (getAddToSelectedNode() && null != parentPath && !parentPath.contains(originX, originY, w, h))
                return;

            Path newPath = new eu.hansolo.fx.gedit.geometry.Ellipse(originX, originY, w, h).getAsPath();
            GNode<Path> newNode = new GNode<>(newPath, GNodeShapeType.ELLIPSE);
            if (getAddToSelectedNode()) {
                newNode.setParent(parentNode);
            } else {
                addNode(newNode);
            }
            newNode.setFill(getFill());
            newNode.setStroke(getStroke());
            GNode<Path> oldSelNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            setSelection(newNode);
            selectedPath = null;
            updateSelectedNodeBounds();
            drawBottomLayer();
            drawToolLayer();
            drawTextLayer();
            setAddEllipse(getContinuesAdd());
            setAddToSelectedNode(false);
            newNode.fireGNodeEvent(new GNodeEvent<>(newNode, GNodeEventType.NODE_SELECTED, newNode, oldSelNode));
        }
    }

    /**
     * The first click stores the start point and the second adds the end point and creates the
     * node. In add-to-node mode, an end point outside the parent is not added, yet the node is
     * still created from the start point alone.
     */
    private void prepareAddingLine() {
        if (null == selectedPath) {
            if (getAddToSelectedNode()) {
                if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY())) {
                    selectedPath = new Path();
                    selectedPath.moveTo(getSnappedX(), getSnappedY());
                }
            } else {
                selectedPath = new Path();
                selectedPath.moveTo(getSnappedX(), getSnappedY());
            }
        } else {
            if (getAddToSelectedNode()) {
                if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY())) {
                    selectedPath.lineTo(getSnappedX(), getSnappedY());
                }
            } else {
                selectedPath.lineTo(getSnappedX(), getSnappedY());
            }
            Path newPath = selectedPath.copy();
            // A nodeFactory, when set, replaces the default LINE node.
            GNode<Path> newNode = null == nodeFactory ? new GNode<Path>(newPath, GNodeShapeType.LINE) : nodeFactory.apply(newPath);
            if (getAddToSelectedNode()) {
                newNode.setParent(parentNode);
            } else {
                addNode(newNode);
            }
            newNode.setStroke(getStroke());
            GNode<Path> oldSelNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            setSelection(newNode);
            selectedPath = null;
            drawBottomLayer();
            drawTextLayer();
            setAddLine(getContinuesAdd());
            setAddToSelectedNode(false);
            newNode.fireGNodeEvent(new GNodeEvent<>(newNode, GNodeEventType.NODE_SELECTED, newNode, oldSelNode));
        }
        // The tool layer is redrawn after both clicks so the pending start point shows.
        drawToolLayer();
    }

    /**
     * Each click adds a vertex. A click within about one grid step of the first point closes the
     * path and creates the node.
     */
    private void prepareAddingPath() {
        if (null == selectedPath) {
            if (getAddToSelectedNode()) {
                if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY())) {
                    selectedPath = new Path();
                    selectedPath.moveTo(getSnappedX(), getSnappedY());
                }
            } else {
                selectedPath = new Path();
                selectedPath.moveTo(getSnappedX(), getSnappedY());
            }
        } else {
            // The close tolerance is in image units, so it stays one grid step wide on screen at
            // any zoom.
            double gridStep = (getGridStep() - 1)  / canvasScale;
            if (Helper.isInRectangle(getSnappedX(), getSnappedY(),
                                     selectedPath.getPointsNoClone()[0] - gridStep, selectedPath.getPointsNoClone()[1] - gridStep,
                                     selectedPath.getPointsNoClone()[0] + gridStep, selectedPath.getPointsNoClone()[1] + gridStep)) {
                // The closing segment goes back to the exact first point, not the snapped click.
                selectedPath.lineTo(selectedPath.getPointsNoClone()[0], selectedPath.getPointsNoClone()[1]);
                selectedPath.closePath();
                Path newPath = selectedPath.copy();
                GNode<Path> newNode;
                // With a nodeFactory, fill and stroke are left to the factory, and its result may
                // be null, hence the checks below.
                if (null == nodeFactory) {
                    newNode = new GNode<>(newPath, GNodeShapeType.PATH);
                    newNode.setFill(getFill());
                    newNode.setStroke(getStroke());
                } else {
                    newNode = nodeFactory.apply(newPath);
                }
                if (getAddToSelectedNode()) {
                    if (null != newNode) { newNode.setParent(parentNode); }
                } else {
                    addNode(newNode);
                }
                GNode<Path> oldSelNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
                setSelection(newNode);
                selectedPath = null;
                updateSelectedNodeBounds();
                drawBottomLayer();
                drawToolLayer();
                drawTextLayer();
                setAddToSelectedNode(false);
                setCursor(cursor);
                setAddPath(getContinuesAdd());
                if (null != newNode) { newNode.fireGNodeEvent(new GNodeEvent<>(newNode, GNodeEventType.NODE_SELECTED, newNode, oldSelNode)); }
            } else {
                if (getAddToSelectedNode()) {
                    if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY())) {
                        selectedPath.lineTo(getSnappedX(), getSnappedY());
                    }
                } else {
                    selectedPath.lineTo(getSnappedX(), getSnappedY());
                }
            }
        }
    }

    /**
     * Zooms around the mouse position given in view coordinates, keeping the image point under the
     * cursor fixed. DELTA is an exponent: the viewport size is scaled by 1.01^DELTA, so a positive
     * DELTA enlarges the viewport (zooms out) and DELTA 100 gives about 2.7 times the size.
     */
    protected void zoom(final double DELTA, final double mouseImageViewX, final double mouseImageViewY, final boolean NOTIFY) {
        zoomPos.set(mouseImageViewX, mouseImageViewY);

        Point  mouse          = imageViewToImage(mouseImageViewX, mouseImageViewY);
        // The factor is clamped so the viewport never gets smaller than 50 image units in both
        // directions and never larger than the whole image. The zoom-out bound is the larger of
        // the width and height ratios.
        double imageScale     = Helper.clamp(Math.min(50.0 / viewport.getWidth(), 50.0 / viewport.getHeight()),
                                             Math.max(imageWidth / viewport.getWidth(), imageHeight / viewport.getHeight()),
                                             Math.pow(1.01, DELTA));
        double scaledImageWidth  = viewport.getWidth() * imageScale;
        double scaledImageHeight = viewport.getHeight() * imageScale;
        // Scales the distance from the mouse to the viewport edge, so the mouse point keeps its
        // place. Then it clamps so the viewport stays inside the image. Example: with the mouse at
        // x 100, minX 0 and scale 0.5, the new minX is 100 - 100*0.5 = 50.
        double scaledImgMinX     = Helper.clamp(0.0, imageWidth - scaledImageWidth, mouse.getX() - (mouse.getX() - viewport.getMinX()) * imageScale);
        double scaledImgMinY     = Helper.clamp(0.0, imageHeight - scaledImageHeight, mouse.getY() - (mouse.getY() - viewport.getMinY()) * imageScale);

        viewport.set(scaledImgMinX, scaledImgMinY, scaledImageWidth, scaledImageHeight);

        double canvasZoom = 1.0 / imageScale;

        // Order matters: undo the old origin offset, scale, then apply the new origin. Scaling
        // before the first translate would scale the old offset as well. All four contexts must
        // get the same sequence or the layers drift apart.
        bottomCtx.translate(canvasOriginX, canvasOriginY);
        toolCtx.translate(canvasOriginX, canvasOriginY);
        dndCtx.translate(canvasOriginX, canvasOriginY);
        topCtx.translate(canvasOriginX, canvasOriginY);

        // The new origin is worked out between the two translates. The first translate uses the
        // old value and the last uses this new one.
        canvasOriginX = scaledImgMinX * imageScaleX;
        canvasOriginY = scaledImgMinY * imageScaleY;

        bottomCtx.scale(canvasZoom, canvasZoom);
        toolCtx.scale(canvasZoom, canvasZoom);
        dndCtx.scale(canvasZoom, canvasZoom);
        topCtx.scale(canvasZoom, canvasZoom);

        bottomCtx.translate(-canvasOriginX, -canvasOriginY);
        toolCtx.translate(-canvasOriginX, -canvasOriginY);
        dndCtx.translate(-canvasOriginX, -canvasOriginY);
        topCtx.translate(-canvasOriginX, -canvasOriginY);

        // canvasScale accumulates every zoom step. It is the total scale used below to keep
        // markers, line widths and fonts at a constant on-screen size.
        canvasScale *= canvasZoom;
        // Shapes smaller than this, in image units, are left out; the threshold shrinks as the
        // canvas is zoomed in.
        minDim = getRenderingThreshold() / canvasScale;

        // Marker sizes are divided by the scale so they keep their screen size, bounded between 5%
        // and 100% of the base size. Example: base 8 at scale 4 gives 2, and at scale 0.5 it stays
        // at 8.
        rectSize           = Helper.clamp(markerRectSize * 0.05, markerRectSize, markerRectSize / canvasScale);
        halfRectSize       = Helper.clamp(markerHalfRectSize * 0.05, markerHalfRectSize, markerHalfRectSize / canvasScale);
        smallRectSize      = Helper.clamp(markerSmallRectSize * 0.05, markerSmallRectSize, markerSmallRectSize / canvasScale);
        halfSmallRectSize  = Helper.clamp(markerHalfSmallRectSize * 0.05, markerHalfSmallRectSize, markerHalfSmallRectSize / canvasScale);
        circleSize         = Helper.clamp(markerCircleSize * 0.05, markerCircleSize, markerCircleSize / canvasScale);
        circleRadius       = Helper.clamp(markerCircleRadius * 0.05, markerCircleRadius, markerCircleRadius / canvasScale);
        crossSize          = Helper.clamp(markerCrossSize * 0.05, markerCrossSize, markerCrossSize / canvasScale);
        halfCrossSize      = Helper.clamp(markerHalfCrossSize * 0.05, markerHalfCrossSize, markerHalfCrossSize / canvasScale);
        // The grid line is left unclamped so it always stays one screen pixel wide.
        lineWidthGrid      = 1.0 / canvasScale;
        lineWidth1px       = Helper.clamp(0.05, 1, 1.0 / canvasScale);
        lineWidth1_5px     = Helper.clamp(0.075, 1.5, 1.5 / canvasScale);
        lineWidth2px       = Helper.clamp(0.1, 2, 2.0 / canvasScale);
        flagSize           = Helper.clamp(0.16, 16, 16.0 / canvasScale);
        fontSize           = Helper.clamp(0.6, 16, 16.0 / canvasScale);
        fontSizeSmall      = Helper.clamp(0.4, 10, 10.0 / canvasScale);

        updateNodesToRender();
        updateSelectedNodeBounds();

        double oldZoom = zoom;
        // The reported zoom is the image width over the visible width. Values just above 1 are
        // rounded to 1.0, so the zoom reads exactly 100% after zooming fully out.
        zoom = imageWidth / scaledImageWidth;
        if (zoom < 1.01) zoom = 1.0;
        if (NOTIFY) { fireEditorEvent(new EditorZoomEvent(Editor.this, zoom, oldZoom)); }
        // Zooming changes the transform of every layer, so all layers are redrawn with the forced
        // flag.
        redraw(true);
    }
    /**
     * Moves the view by DELTA in image units; a positive DELTA moves the view toward smaller
     * coordinates. At a scale of at most 1 the scroll pane does the scrolling instead of the
     * canvas transform.
     */
    private void pan(final Point DELTA) {
        if (Double.compare(canvasScale, 1.0) <= 0) {
            // Use the scrollpane to scroll around when the canvas scale is at most 1 (100%)
            scrollPane.setHvalue(scrollPane.getHvalue() - DELTA.getX() / imageWidth);
            scrollPane.setVvalue(scrollPane.getVvalue() - DELTA.getY() / imageHeight);
            updateNodesToRender();
            return;
        }

        double maxX = imageWidth - viewport.getWidth();
        double maxY = imageHeight - viewport.getHeight();

        // The new viewport origin is kept within 0 and the image size minus the viewport size.
        double minX = Helper.clamp(0.0, maxX, viewport.getMinX() - DELTA.getX());
        double minY = Helper.clamp(0.0, maxY, viewport.getMinY() - DELTA.getY());

        xPanMinReached = minX == 0;
        yPanMinReached = minY == 0;
        // Exact == comparison works because clamp returns the bound itself when the value hits the
        // limit.
        xPanMaxReached = minX == maxX;
        yPanMaxReached = minY == maxY;

        // At an edge the canvas is not translated, so the drawing cannot move past the image
        // border. The axis then stays frozen for this step.
        double canvasDeltaX = (xPanMinReached || xPanMaxReached) ? 0 : DELTA.getX() * imageScaleX;
        double canvasDeltaY = (yPanMinReached || yPanMaxReached) ? 0 : DELTA.getY() * imageScaleY;

        // The origin moves opposite to the translation, so zoom can undo it later by translating
        // with +canvasOriginX.
        canvasOriginX -= canvasDeltaX;
        canvasOriginY -= canvasDeltaY;

        bottomCtx.translate(canvasDeltaX, canvasDeltaY);
        toolCtx.translate(canvasDeltaX, canvasDeltaY);
        dndCtx.translate(canvasDeltaX, canvasDeltaY);
        topCtx.translate(canvasDeltaX, canvasDeltaY);

        // When an axis did not move, the old viewport origin is kept so the viewport and the
        // canvas transform stay in step.
        if (canvasDeltaX == 0) minX = viewport.getMinX();
        if (canvasDeltaY == 0) minY = viewport.getMinY();
        viewport.set(minX, minY, viewport.getWidth(), viewport.getHeight());

        updateNodesToRender();

        redraw();
    }

    /**
     * Maps a point on the bottom canvas to image coordinates through its share of the canvas size.
     * A zero-sized canvas would divide by zero.
     */
    private Point imageViewToImage(final double X, final double Y) {
        double xProportion = X / bottomLayer.getBoundsInLocal().getWidth();
        double yProportion = Y / bottomLayer.getBoundsInLocal().getHeight();
        return new Point(viewport.getMinX() + (xProportion * viewport.getWidth()),
                         viewport.getMinY() + (yProportion * viewport.getHeight()));
    }

    /**
     * Scales every node by FACTOR, then refreshes the bounds and redraws. NOTIFY is passed through
     * to each node.
     */
    private void scaleNodes(final double FACTOR, final boolean NOTIFY) {
        for (GNode<Path> node : getNodes()) { node.scale(FACTOR, NOTIFY); }
        updateBounds();
        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();
    }
}
