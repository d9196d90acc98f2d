package eu.hansolo.fx.gedit;
import eu.hansolo.fx.gedit.event.EditorInterruptEvent;
import eu.hansolo.fx.gedit.event.NodeTransformEvent;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.PathPoint;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tools.AlignPos;
import eu.hansolo.fx.gedit.tools.Alignment;
import eu.hansolo.fx.gedit.tools.CtxBounds;
import eu.hansolo.fx.gedit.tools.CtxDimension;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.anchor.Anchor;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Region;

/**
 * The GEdit is a simple drawing canvas which
 * allows to draw nodes and paths
 */
@DefaultProperty("children")
public class Editor extends Region {
    protected            Rectangle                         viewport;
    protected            RectBounds                        virtualBounds;
    private              Point                             zoomPos;
    protected static     volatile double                   width;
    protected static     volatile double                   height;
    protected            GraphicsContext                   dndCtx;
    private              double                            zoom;
    private              double                            alignScaleX;
    private              double                            alignScaleY;
    private              AlignPos                          alignPos1;
    private              AlignPos                          alignPos2;
    private              AlignPos                          alignPos3;
    private              Alignment                         alignment;
    private              boolean                           _alignmentFlagsVisible;
    private              AlignPos                          scalePos1;
    private              AlignPos                          scalePos2;
    private              double                            _gridOriginX;
    private              double                            _gridOriginY;
    private              double                            _gridStep;
    protected            double                            gridStartX;
    protected            double                            gridStartY;
    protected            double                            imageWidth;
    protected            double                            imageHeight;
    protected            double                            imageScaleX;
    protected            double                            imageScaleY;
    protected            double                            canvasOriginX;
    protected            double                            canvasOriginY;
    protected            CtxDimension                      canvasDim;
    protected            double                            canvasScale;
    private              double                            meterForPixel;
    private              Anchor                            anchor;
    protected            Point                             measurePoint1;
    protected            List<Point>                       measurePoints;
    protected            boolean                           multiSelect;
    protected            Point                             multiSelectP1;
    protected            Point                             multiSelectP2;
    private              Point                             nodePos;
    private              Point                             oldPos;
    protected            ObservableList<GNode<Path>>       selectedNodes;
    private              GNode<Path>                       parentNode;
    protected            boolean                           polygonLassoCanBeClosed;
    private              Function<Path, GNode<Path>>       nodeFactory;
    protected            double                            currentNodeScale;
    protected            double                            deltaNodeScale;
    protected            GNode<Path>                       template;
    protected            List<GNode<Path>>                 allowedNodes;
    protected            Path                              selectedPath;
    protected            Path                              parentPath;
    protected            List<PathPoint>                   selectedPathPoints;
    protected            int                               selectedPathPointIndex;
    protected            int                               selectedPointIndex;
    private              boolean                           changeNodeRotation;
    private              boolean                           changeNodeTop;
    private              boolean                           changeNodeRight;
    private              boolean                           changeNodeBottom;
    private              boolean                           changeNodeLeft;
    private              CtxBounds                         rotationHandle;
    private              CtxBounds                         topHandle;
    private              CtxBounds                         rightHandle;
    private              CtxBounds                         bottomHandle;
    private              CtxBounds                         leftHandle;
    protected            Point                             boundsP1;
    protected            Point                             boundsP12;
    protected            Point                             boundsP2;
    protected            Point                             boundsP23;
    protected            Point                             boundsP3;
    protected            Point                             boundsP34;
    protected            Point                             boundsP4;
    protected            Point                             boundsP41;
    protected            double                            minDim;
    protected            double                            gridRenderThreshold;
    private              int                               mouseClicks;
    protected static     volatile Point                    mouseDownPoint;
    private              boolean                           _boundsCheckOnDrag;
    private              BooleanProperty                   boundsCheckOnDrag;
    protected            ObservableList<GNode<Path>>       nodes;
    protected            List<GNode<Path>>                 nodesToRender;
    protected            Consumer<GNode<Path>>             nodeTransformConsumer;



    /**
     * The plain field holds the value until the property is first requested; afterwards the
     * property is the only store.
     */
    public boolean getBoundsCheckOnDrag() { return null == boundsCheckOnDrag ? _boundsCheckOnDrag : boundsCheckOnDrag.get(); }
    public void setBoundsCheckOnDrag(final boolean ENABLED) {
        if (null == boundsCheckOnDrag) {
            _boundsCheckOnDrag = ENABLED;
        } else {
            boundsCheckOnDrag.set(ENABLED);
        }
    }
    public BooleanProperty boundsCheckOnDragProperty() {
        if (null == boundsCheckOnDrag) {
            // The property is created lazily and starts from the value already held in the plain
            // field, so a value set before this call is kept.
            boundsCheckOnDrag = new BooleanPropertyBase(_boundsCheckOnDrag) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "boundsCheckOnDrag"; }
            };
        }
        return boundsCheckOnDrag;
    }


    /**
     * A convenient method to zoom the image in
     */
    public void zoomIn() {
        // A negative step zooms in and a positive one zooms out, centred on the middle of the
        // control; the bounds and both layers are refreshed afterwards so the handles follow the
        // new scale.
        zoom(-10, width / 2.0, height / 2.0, true);
        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();
    }
    public void zoomOut() {
        zoom(10, width / 2.0, height / 2.0, true);
        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();
    }
    public void zoomToFit() {
        // The large step zooms out as far as the zoom logic allows in one call.
        zoom(1000, width / 2.0, height / 2.0, true);
        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();
    }

    /**
     * Scales all nodes so that the smaller side of the biggest node
     * matches the smaller side of the canvas
     */
    public void zoomToBiggestNode() {
        // An empty node list yields null, and the method then returns without changing anything.
        GNode<Path> biggestNode = nodes.stream().max(Comparator.comparingDouble(node -> node.getBounds().getArea())).orElse(null);
        if (null == biggestNode) { return; }
        RectBounds nodeBounds = biggestNode.getBounds();
        // Example: the biggest node is 50 x 200 and the canvas is 800 x 600, so minNodeSize is 50,
        // minCanvasSize is 600 and every node is scaled by 12.
        double minNodeSize    = nodeBounds.getWidth() < nodeBounds.getHeight() ? nodeBounds.getWidth() : nodeBounds.getHeight();
        double minCanvasSize  = canvasDim.getWidth() < canvasDim.getHeight() ? canvasDim.getWidth() : canvasDim.getHeight();
        double scaleFactor    = minCanvasSize / minNodeSize;
        // All nodes get the same factor, so their sizes relative to each other stay the same; only
        // the biggest one is fitted to the canvas.
        nodes.forEach(node -> node.scale(scaleFactor, false));
    }


    /**
     * Method will interrupt the current activity on canvas and will reset the
     * state machine. For example while drawing a path it will be interrupted
     * and drawing that path will stop
     */
    public void interrupt() {
        // Every tool mode is switched off and the drag-and-drop layer is cleared, so no half-drawn
        // shape stays visible once the editor is back in its idle state.
        setCursor(Cursor.DEFAULT);
        clearSelection();
        template             = null;
        parentPath           = null;
        selectedPath         = null;
        if (null != allowedNodes) {allowedNodes.clear();}
        setEditPath(false);
        setAddToSelectedNode(false);
        setAddPointToPath(false);
        setAddRectangle(false);
        setAddEllipse(false);
        setAddPath(false);
        setAddTemplate(false);
        dndCtx.clearRect(0, 0, canvasDim.getWidth(), canvasDim.getHeight());
        setMeasure(false);
        setMeasurePath(false);
        setAddAlignFlag1(false);
        setAddAlignFlag2(false);
        setAddAlignFlag3(false);
        setAddPolygonLasso(false);
        setAddTemplate(false);
        // -1, -1 marks that no first measuring point has been set yet.
        measurePoint1.set(-1, -1);
        redraw();
        // Listeners are told only after the state has been reset and the canvas redrawn.
        fireEditorEvent(new EditorInterruptEvent(this));
    }

    /**
     * Will reset the things like scaling, canvas origin, center, etc to
     * their default settings. It will also clear all nodes
     */
    public void reset() {
        // Zooming and scaling are undone before the fields are reset, so the defaults below are
        // not overwritten afterwards by the zoom logic.
        zoomToFit();

        resetScaling();

        viewport                = new Rectangle(0, 0, width, height);
        zoomPos                 = new Point(viewport.getCenterX(), viewport.getCenterY());
        zoom                    = 1.0;
        alignScaleX             = 1.0;
        alignScaleY             = 1.0;
        alignPos1               = new AlignPos();
        alignPos2               = new AlignPos();
        alignPos3               = new AlignPos();
        alignment               = new Alignment();
        _alignmentFlagsVisible  = false;
        scalePos1               = new AlignPos();
        scalePos2               = new AlignPos();

        _gridOriginX            = 0.0;
        _gridOriginY            = 0.0;
        _gridStep               = 10.0;

        // This is the first grid line at or after zero on the origin's side. With origin 23 and
        // step 10 it is 23 - 2 * 10 = 3. The cast truncates toward zero, so an origin of -23 gives
        // -3.
        gridStartX              = _gridOriginX - (long) (_gridOriginX / _gridStep) * _gridStep;
        gridStartY              = _gridOriginY - (long) (_gridOriginY / _gridStep) * _gridStep;

        imageWidth              = width;
        imageHeight             = height;
        imageScaleX             = 1.0;
        imageScaleY             = 1.0;

        canvasOriginX           = 0;
        canvasOriginY           = 0;

        canvasDim               = new CtxDimension(width, height);

        canvasScale             = 1.0;
        meterForPixel           = 1;
        anchor                  = new Anchor(Pos.CENTER);
        setX(0);
        setY(0);

        measurePoint1.set(-1, -1);
        setMeasurePath(false);
        measurePoints.clear();

        multiSelect             = false;
        multiSelectP1.set(0, 0);
        multiSelectP2.set(0, 0);

        nodePos.set(-1, -1);
        oldPos.set(-1, -1);
        selectedNodes.clear();
        parentNode              = null;

        setAddEllipse(false);
        setAddRectangle(false);
        setAddRoundedRectangle(false);
        setAddLine(false);
        setAddPath(false);
        setAddToSelectedNode(false);
        setAddPointToPath(false);
        setEditPath(false);
        setAddTemplate(false);
        setAddAlignFlag1(false);
        setAddAlignFlag2(false);
        setAddAlignFlag3(false);
        setAddScaleFlag1(false);
        setAddScaleFlag2(false);
        setAddPolygonLasso(false);

        polygonLassoCanBeClosed = false;

        nodeFactory      = path -> new GNode<>(path, GNodeShapeType.PATH);
        currentNodeScale = 1.0;
        deltaNodeScale   = 1.0;
        template         = null;
        allowedNodes     = null;

        changeNodeRotation = false;
        changeNodeTop      = false;
        changeNodeRight    = false;
        changeNodeBottom   = false;
        changeNodeLeft     = false;

        rotationHandle.set(0, 0, 8, 8);
        topHandle.set(0, 0, 6, 6);
        rightHandle.set(0, 0, 6, 6);
        bottomHandle.set(0, 0, 6, 6);
        leftHandle.set(0, 0, 6, 6);

        boundsP1.set(0, 0);
        boundsP12.set(0, 0);
        boundsP2.set(0, 0);
        boundsP23.set(0, 0);
        boundsP3.set(0, 0);
        boundsP34.set(0, 0);
        boundsP4.set(0, 0);
        boundsP41.set(0, 0);

        setRenderingThreshold(20);
        // The minimum dimension is given in canvas units, so it shrinks as canvasScale grows. At a
        // threshold of 20 and a scale of 1 it is 20.
        minDim                   = getRenderingThreshold() / canvasScale;
        // At the default threshold of 20 the grid threshold is 2.
        gridRenderThreshold      = getRenderingThreshold() / 10;
        selectedPath             = null;
        parentPath               = null;
        selectedPathPoints.clear();
        selectedPathPointIndex   = -1;
        selectedPointIndex       = -1;
        mouseClicks              = 0;
        mouseDownPoint.set(0, 0);
        nodes.clear();
        nodesToRender.clear();

        // The default image is created last, once width, height and the scales have their default
        // values.
        createDefaultImage((int) width, (int) height);
    }


    public double getImageScaleX() { return imageScaleX; }

    public double getImageScaleY() { return imageScaleY; }

    public double getCanvasScale() { return canvasScale; }

    public double getMeterForPixel() { return meterForPixel; }
    public void setMeterForPixel(final double METER_PER_PIXEL) {
        // The value is clamped to at least 1E-10, so meterToPixel never divides by zero or by a
        // negative number.
        this.meterForPixel = Helper.clampMin(1E-10, METER_PER_PIXEL);
    }

    public double getCurrentNodeScale() { return currentNodeScale; }

    public CtxDimension getCanvasDim() { return canvasDim; }

    public Rectangle getViewport() { return viewport; }

    public RectBounds getVirtualBounds() { return virtualBounds; }
    public void setVirtualBounds(final double MIN_X, final double MIN_Y, final double MAX_X, final double MAX_Y) {
        setVirtualBounds(new RectBounds(MIN_X, MIN_Y, MAX_X, MAX_Y));
    }
    public void setVirtualBounds(final RectBounds VIRTUAL_BOUNDS) {
        virtualBounds = VIRTUAL_BOUNDS;
    }
    public void resetVirtualBounds() { virtualBounds = null; }

    /**
     * Example: with meterForPixel 0.01 one metre is 100 pixels, and 5 cm is 0.05 / 0.01 = 5
     * pixels.
     */
    public double meterToPixel(final double METER) { return METER / meterForPixel; }
    public double centimeterToPixel(final double CENTIMETER) { return meterToPixel(CENTIMETER / 100.0); }

    public double pixelToMeter(final double PIXEL) { return PIXEL * meterForPixel; }
    public double pixelToCentimeter(final double PIXEL) { return pixelToMeter(PIXEL) * 100.0; }


    public Point getNodePosition(final GNode<Path> NODE) {
        if (null == NODE) { throw new IllegalArgumentException("node cannot be null"); }
        return NODE.getPosition();
    }

    public void setNodePosition(final GNode<Path> NODE, final Point POSITION, final boolean NOTIFY) {
        setNodePosition(NODE, POSITION.getX(), POSITION.getY(), NOTIFY);
    }
    public void setNodePosition(final GNode<Path> NODE, final double X, final double Y, final boolean NOTIFY) {
          // The image scale is passed along so the node can turn the given position into its own
          // coordinates; this overload does not check for null.
          NODE.setPosition(X, Y, imageScaleX, imageScaleY, NOTIFY);
    }


    /**
     * Will return the x-coordinate of the node based on the set anchor position
     * @param NODE
     * @return the x-coordinate of the given node according to the anchor point
     */
    public double getNodeX(final GNode<Path> NODE) {
        // The bounds are divided by the image scale so the anchor is computed on the unscaled
        // shape. The result is scaled back only at the end.
        if (null == NODE) { throw new IllegalArgumentException("node cannot be null"); }
        double rotationAngle = NODE.getRotationAngle();
        RectBounds bounds = NODE.getBounds();
        RectBounds deRotatedBounds = NODE.getDeRotatedBounds();
        double x1 = bounds.getCenterX() / imageScaleX;
        double y1 = bounds.getCenterY() / imageScaleY;
        double w  = deRotatedBounds.getWidth() / imageScaleX;
        double h  = deRotatedBounds.getHeight() / imageScaleY;
        // diagAngle is the angle of the corner diagonal, negated. For a 4 x 3 box, atan(0.75) is
        // about 36.87 degrees, so diagAngle is about -36.87 and the half diagonal is 2.5. With no
        // rotation, TOP_LEFT gives x1 - 2.5 * cos(-36.87) = x1 - 2, which is the left edge. A box
        // of zero width and zero height makes h / w NaN.
        double diagAngle = -Math.toDegrees(Math.atan(h / w));
        Pos anchorPosition = anchor.getPosition();
        switch (anchorPosition) {
            case TOP_LEFT -> {
                // Corner anchors lie on the half diagonal; edge-centre anchors below use half the
                // height or half the width instead.
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (x1 - radius * Math.cos(Math.toRadians(diagAngle - rotationAngle))) * imageScaleX;
            }
            case TOP_CENTER -> {
                double radius = h / 2.0;
                return (x1 + radius * Math.cos(Math.toRadians(90.0 + rotationAngle))) * imageScaleX;
            }
            case TOP_RIGHT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (x1 + radius * Math.cos(Math.toRadians(diagAngle + rotationAngle))) * imageScaleX;
            }
            case CENTER_RIGHT -> {
                double radius = w / 2.0;
                return (x1 + radius * Math.cos(Math.toRadians(-rotationAngle))) * imageScaleX;
            }
            case BOTTOM_RIGHT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (x1 + radius * Math.cos(Math.toRadians(diagAngle - rotationAngle))) * imageScaleX;
            }
            case BOTTOM_CENTER -> {
                double radius = h / 2.0;
                return (x1 + radius * Math.cos(Math.toRadians(270.0 - rotationAngle))) * imageScaleX;
            }
            case BOTTOM_LEFT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (x1 - radius * Math.cos(Math.toRadians(diagAngle + rotationAngle))) * imageScaleX;
            }
            case CENTER_LEFT -> {
                double radius = w / 2.0;
                return (x1 - radius * Math.cos(Math.toRadians(-rotationAngle))) * imageScaleX;
            }
            // CENTER ignores the rotation, because the centre does not move when the node turns
            // around it.
            case CENTER -> { return x1 * imageScaleX; }
            // Any other Pos, such as a baseline position, falls back to the centre of the bounds.
            default  -> {return bounds.getCenterX() * imageScaleX; }
        }
    }

    public void setNodeX(final GNode<Path> NODE, final double X, final boolean TRANSFORM) {
        if (null == NODE) { return; }
        // A copy of the node is taken before moving it, so the transform event can report both the
        // old state and the new one.
        GNode<Path> oldNode = NODE.copy();
        Pos pos = getAnchorPosition();
        // The bounds are read before the move, so the offsets below use the size the node had when
        // the call was made.
        RectBounds nodeBounds = NODE.getBounds();

        switch(pos) {
            // translateTo sets the top-left corner, so the anchor's x is turned into minX. For
            // TOP_CENTER, X = 100 and width 40 give minX 80. The y stays at the current minY.
            case TOP_CENTER    -> NODE.translateTo(X - nodeBounds.getWidth() / 2.0, nodeBounds.getMinY(), TRANSFORM);
            // For right-hand anchors the whole width is subtracted: X = 100 and width 40 give minX
            // 60.
            case TOP_RIGHT     -> NODE.translateTo(X - nodeBounds.getWidth(), nodeBounds.getMinY(), TRANSFORM);
            case CENTER_RIGHT  -> NODE.translateTo(X - nodeBounds.getWidth(), nodeBounds.getMinY(), TRANSFORM);
            case BOTTOM_RIGHT  -> NODE.translateTo(X - nodeBounds.getWidth(), nodeBounds.getMinY(), TRANSFORM);
            case BOTTOM_CENTER -> NODE.translateTo(X - nodeBounds.getWidth() / 2.0, nodeBounds.getMinY(), TRANSFORM);
            case BOTTOM_LEFT   -> NODE.translateTo(X, nodeBounds.getMinY(), TRANSFORM);
            case CENTER_LEFT   -> NODE.translateTo(X, nodeBounds.getMinY(), TRANSFORM);
            case CENTER        -> NODE.translateTo(X - nodeBounds.getWidth() / 2.0, nodeBounds.getMinY(), TRANSFORM);
            default            -> NODE.translateTo(X, nodeBounds.getMinY(), TRANSFORM);
        }

        // The selection handles and both layers are refreshed for every move, whether or not
        // TRANSFORM is set.
        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();

        // The event and the consumer fire only for transforming moves, and the event goes out
        // before the consumer is called.
        if (TRANSFORM) {
            fireEditorEvent(new NodeTransformEvent(this, NODE, oldNode));
            if (null == nodeTransformConsumer) { return; }
            nodeTransformConsumer.accept(NODE);
        }
    }


    /**
     * Will return the y-coordinate of the node based on the set anchor position
     * @param NODE
     * @return the y-coordinate of the given node according to the anchor point
     */
    public double getNodeY(final GNode<Path> NODE) {
        if (null == NODE) { throw new IllegalArgumentException("node cannot be null"); }
        double rotationAngle = NODE.getRotationAngle();
        RectBounds bounds    = NODE.getBounds();
        RectBounds deRotatedBounds = NODE.getDeRotatedBounds();
        double x1 = bounds.getCenterX() / imageScaleX;
        double y1 = bounds.getCenterY() / imageScaleY;
        double w  = deRotatedBounds.getWidth() / imageScaleX;
        double h  = deRotatedBounds.getHeight() / imageScaleY;
        // Adding 180 degrees moves the angle into the second quadrant, so its sine is positive.
        // For a 4 x 3 box diagAngle is about 143.13, and TOP_LEFT with no rotation gives y1 - 2.5
        // * 0.6 = y1 - 1.5, which is the top edge.
        double diagAngle = -Math.toDegrees(Math.atan(h / w)) + 180.0;
        Pos anchorPosition = anchor.getPosition();
        switch (anchorPosition) {
            case TOP_LEFT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (y1 - radius * Math.sin(Math.toRadians(diagAngle - rotationAngle))) * imageScaleY;
            }
            case TOP_CENTER -> {
                double radius = h / 2.0;
                return (y1 - radius * Math.sin(Math.toRadians(90.0 + rotationAngle))) * imageScaleY;
            }
            case TOP_RIGHT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (y1 - radius * Math.sin(Math.toRadians(diagAngle + rotationAngle))) * imageScaleY;
            }
            case CENTER_RIGHT -> {
                double radius = w / 2.0;
                return (y1 + radius * Math.sin(Math.toRadians(rotationAngle))) * imageScaleY;
            }
            case BOTTOM_RIGHT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (y1 + radius * Math.sin(Math.toRadians(diagAngle - rotationAngle))) * imageScaleY;
            }
            case BOTTOM_CENTER -> {
                double radius = h / 2.0;
                return (y1 + radius * Math.sin(Math.toRadians(90.0 - rotationAngle))) * imageScaleY;
            }
            case BOTTOM_LEFT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (y1 + radius * Math.sin(Math.toRadians(diagAngle + rotationAngle))) * imageScaleY;
            }
            case CENTER_LEFT -> {
                double radius = w / 2.0;
                return (y1 + radius * Math.sin(Math.toRadians(-rotationAngle))) * imageScaleY;
            }
            // As in getNodeX, CENTER does not depend on the rotation.
            case CENTER   -> { return y1 * imageScaleY; }
            default -> { return bounds.getCenterY() * imageScaleY; }
        }
    }

    public void setNodeY(final GNode<Path> NODE, final double Y, final boolean TRANSFORM) {
        if (null == NODE) { return; }
        // This mirrors setNodeX. The old state is copied first for the event, and x stays at the
        // current minX.
        GNode<Path> oldNode = NODE.copy();
        Pos pos = getAnchorPosition();
        RectBounds nodeBounds = NODE.getBounds();
        switch(pos) {
            case TOP_CENTER    -> NODE.translateTo(nodeBounds.getMinX(), Y, TRANSFORM);
            case TOP_RIGHT     -> NODE.translateTo(nodeBounds.getMinX(), Y, TRANSFORM);
            // Centre anchors subtract half the height: Y = 100 and height 40 give minY 80.
            case CENTER_RIGHT  -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight() / 2.0, TRANSFORM);
            // Bottom anchors subtract the whole height: Y = 100 and height 40 give minY 60.
            case BOTTOM_RIGHT  -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight(), TRANSFORM);
            case BOTTOM_CENTER -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight(), TRANSFORM);
            case BOTTOM_LEFT   -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight(), TRANSFORM);
            case CENTER_LEFT   -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight() / 2.0, TRANSFORM);
            case CENTER        -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight() / 2.0, TRANSFORM);
            default            -> NODE.translateTo(nodeBounds.getMinX(), Y, TRANSFORM);
        }

        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();

        // The event and the consumer fire only when TRANSFORM is set, and the event comes first.
        if (TRANSFORM) {
            fireEditorEvent(new NodeTransformEvent(this, NODE, oldNode));
            if (null == nodeTransformConsumer) { return; }
            nodeTransformConsumer.accept(NODE);
        }
    }
}
