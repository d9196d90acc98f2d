package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.event.EditorEventType;
import eu.hansolo.fx.gedit.event.EditorIsShowingEvent;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tools.CtxDimension;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tree.GNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import javafx.beans.DefaultProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventType;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;
import javafx.stage.Window;

@DefaultProperty("children")
public class Editor extends Region {
    // Configuration
    protected final        Cursor    cursor = Cursor.DEFAULT;

    // Images
    protected Image crossCursorImage;
    protected Image resizeTopCursorImage;
    protected Image resizeRightCursorImage;
    protected Image resizeBottomCursorImage;
    protected Image resizeLeftCursorImage;
    protected Image rotateCursorImage;
    protected Image addCursorImage;
    protected Image addCursorCloseImage;
    protected Image polygonCursorImage;
    protected Image polygonCursorCloseImage;

    protected Image flag1_32blueImage;
    protected Image flag1_32orangeImage;
    protected Image flag2_32blueImage;
    protected Image flag2_32orangeImage;
    protected Image flag3_32blueImage;
    protected Image flag3_32orangeImage;


    // Static dimensions
    protected static       double     circleSize;
    protected static       double     circleRadius;
    protected static       double     lineWidth1px;
    protected static       double     lineWidth1_5px;
    protected static       double     fontSizeSmall;


    // Viewport and alignment
    private   Tooltip     tooltip;
    protected Rectangle   viewport;
    protected Bounds      scrollPaneVPBounds;
    protected volatile static double width, height;
    protected              double     adaptedWidth;
    protected              double     adaptedHeight;
    protected                   Canvas          imageLayer;
    protected                   Canvas          bottomLayer;
    protected                   Canvas          textLayer;
    protected                   Canvas          toolLayer;
    protected                   Canvas          dndLayer;
    protected                   Canvas          topLayer;
    protected                   Canvas          overlayLayer;
    protected                   Image           image;
    protected              ScrollPane scrollPane;
    protected Pane pane;

    private          double     zoom;
    private          boolean    scaleNodes;
    private          DoubleProperty gridStep;

    protected              double     gridStartX;
    protected              double     gridStartY;
    protected              double     dashOffsetX;
    protected              double     dashOffsetY;
    protected              double     imageWidth;
    protected              double     imageHeight;
    protected              double     imageScaleX;
    protected              double     imageScaleY;
    protected              double     canvasOriginX;
    protected              double     canvasOriginY;
    protected              CtxDimension canvasDim;
    protected              double     canvasScale;
    protected              double     mouseXInView;
    protected              double     mouseYInView;
    protected List<Point> measurePoints;
    protected Path polygonLasso;
    protected              double     currentNodeScale;
    protected              double     deltaNodeScale;
    protected              double     minDim;

    private                     int             mouseClicks;
    protected volatile static   boolean         isCtrlDown;
    protected volatile static   boolean         isShiftDown;
    protected volatile static   boolean         isAltDown;
    protected volatile static   boolean         isPrimaryButton;
    protected volatile static   boolean         isSecondaryButton;

    private Window window;

    protected ObservableList<GNode<Path>>           nodes;
    protected List<GNode<Path>>                     nodesToRender;

    protected Consumer<Editor>    editorIsShowingConsumer;

    protected long lastResize;


    // ******************** Drawing *******************************************
    protected void drawMeasurePathTool(final GraphicsContext ctx) {

        ctx.save();
        ctx.setLineWidth(lineWidth1px);
        ctx.setStroke(getMeasureToolStroke());
        ctx.setFont(Font.font("Monospaced", fontSizeSmall));


        // Expects at least one measure point; an empty list fails here.
        Point point     = measurePoints.get(0);
        Point lastPoint = new Point(point);
        double dist    = 0d;

        // Draw first circle
        ctx.strokeOval(point.getX() - circleRadius, point.getY() - circleRadius, circleSize, circleSize);

        ctx.beginPath();
        ctx.moveTo(point.getX(), point.getY());
        int size = measurePoints.size();
        for (int i = 1 ; i < size ; i++) {
            point = measurePoints.get(i);
            ctx.setStroke(getMeasureToolStroke());
            ctx.lineTo(point.getX(), point.getY());
            ctx.stroke();


            // Draw point as circle
            ctx.strokeOval(point.getX() - circleRadius, point.getY() - circleRadius, circleSize, circleSize);

            // dist is cumulative along the path, so each label shows the total length from the
            // first point up to that point.
            dist += Helper.distance(lastPoint, point);

            String distText;
            if (getMeterForPixel() == 1.0) {
                // dist is in canvas pixels; dividing by imageScaleX turns it into image pixels. A
                // meter-per-pixel factor of exactly 1.0 is taken to mean no calibration, so pixels
                // are shown instead of meters.
                distText = String.format(Locale.US, "%.0fpx", dist / imageScaleX);
            } else {
                distText = String.format(Locale.US, "%.1fm", pixelToMeter(dist / imageScaleX));
            }

            ctx.setStroke(getMeasureToolTextFill());
            ctx.strokeText(distText, point.getX() + fontSizeSmall, point.getY());

            // lastPoint is a separate copy, so updating it does not change the stored measure
            // point.
            lastPoint.set(point);
        }
        ctx.restore();
    }

    protected void drawPolygonLasso(final GraphicsContext ctx) {

        List<Point> lassoPoints = polygonLasso.getPointsInclDuplicates();
        if (lassoPoints.isEmpty()) { return; }

        ctx.save();
        ctx.setLineWidth(lineWidth1px);
        ctx.setStroke(getSelectionToolStroke());

        double x = lassoPoints.get(0).x;
        double y = lassoPoints.get(0).y;


        ctx.beginPath();
        ctx.moveTo(x, y);
        int size = lassoPoints.size();
        for (int i = 1 ; i < size ; i++) {
            x = lassoPoints.get(i).x;
            y = lassoPoints.get(i).y;
            ctx.lineTo(x, y);
        }
        ctx.stroke();

        // Rubber-band segment from the last fixed lasso point to the current mouse position.
        ctx.strokeLine(x, y, mouseXInView, mouseYInView);

        ctx.restore();
    }

    protected void drawImage(final GraphicsContext ctx) {
        if (null == image) { return; }
        ctx.save();
        // Copies the viewport region of the source image, stretched over the whole canvas; this is
        // where zoom and pan become visible.
        ctx.drawImage(image, viewport.getX(), viewport.getY(), viewport.getWidth(), viewport.getHeight(),
                             0, 0, canvasDim.getWidth(), canvasDim.getHeight());
        ctx.restore();
    }

    protected void drawScaleOverlay(final GraphicsContext ctx) {
        ctx.save();
        final double zoom = getZoom();
        double x1;
        double x2;
        double y;
        final double step        = width / 10d;
              double meters      = 5d;
              double length      = meterToPixel(meters * imageScaleX) * zoom;

              // The bar length is bucketed by how many tenths of the view width 5 m would span
              // after zoom: shorter than one tenth labels 50 m, under three 10 m, under five 5 m,
              // under seven 2 m, otherwise 1 m. Because step is divided by zoom again while length
              // is multiplied by it, zoom enters the comparison squared.
              if (length < step / zoom) { meters = 50d; } else if (length < 3 * step / zoom) { meters = 10d; } else if (length < 5 * step / zoom) {
                  meters = 5d;
              } else if (length < 7 * step / zoom) { meters = 2d; } else { meters = 1d; }
            // The length is recomputed for the chosen meter count, so the drawn bar always matches
            // its label.
            length = meterToPixel(meters * imageScaleX) * getZoom();
        switch (getScaleOverlayPosition()) {
            case TOP_LEFT -> {
                x1 = 30d;
                x2 = x1 + length;
                y  = 40d;
            }
            case TOP_RIGHT -> {
                x1 = width - 30d;
                x2 = x1 - length;
                y  = 40d;
            }
            case BOTTOM_RIGHT -> {
                x1 = width - 30d;
                x2 = x1 - length;
                y  = height - 40d;
            }
            case BOTTOM_LEFT -> {
                x1 = 30d;
                x2 = x1 + length;
                y  = height - 40d;
            }
            default -> {
                x1 = width - 30d;
                x2 = x1 - length;
                y  = height - 40d;
            }
        }
        ctx.setStroke(getScaleOverlayStroke());
        ctx.strokeLine(x1, y, x2, y);
        ctx.strokeLine(x1, y - 2d, x1, y + 2d);
        ctx.strokeLine(x2, y - 2d, x2, y + 2d);

        ctx.setFill(getScaleOverlayStroke());
        ctx.setFont(Font.font(14));
        ctx.setTextAlign(TextAlignment.CENTER);
        ctx.fillText(String.format(Locale.US, "%.0fm", meters), x1 + (x2 - x1) / 2d, y - 5d);

        ctx.restore();
    }

    protected void drawNodes(final GraphicsContext ctx) {
        ctx.save();
        List<Path> shapes      = new ArrayList<>();
        List<Path> shapesOnTop = new ArrayList<>();
        for (GNode node : nodes) {
            shapes.addAll(node.getVisibleShapesNotOnTop());
            shapesOnTop.addAll(node.getVisibleShapesOnTop());
        }
        for (Path shape : shapes) {
            // Shapes flagged as on-top are drawn in a second pass so they always paint over the
            // others.
            shape.draw(ctx, true, true, minDim, lineWidth1_5px);
        }
        for (Path shape : shapesOnTop) {
            shape.draw(ctx, true, true, minDim, lineWidth1_5px);
        }
        ctx.restore();
    }

    protected void drawNodesInViewport(final GraphicsContext ctx) {
        ctx.save();
        List<Path> shapes      = new ArrayList<>();
        List<Path> shapesOnTop = new ArrayList<>();
        for (GNode<Path> node : nodesToRender) {
            shapes.addAll(node.getVisibleShapesNotOnTop());
            shapesOnTop.addAll(node.getVisibleShapesOnTop());
        }
        for (Path shape : shapes) {
            final double lineWidth = shape.getLineWidth();
            // A width of exactly 1 is drawn with the fixed 1.5px width instead of being scaled by
            // zoom.
            if (lineWidth == 1) {
                shape.draw(ctx, true, true, minDim, lineWidth1_5px);
            } else {
                // Widths other than 1 are divided by canvasScale so strokes keep a steady
                // on-screen thickness when zoomed, bounded between a tenth of the nominal width
                // and the nominal width itself.
                shape.draw(ctx, true, true, minDim, Helper.clamp(lineWidth / 10, lineWidth, lineWidth / canvasScale));
            }
        }
        for (Path shape : shapesOnTop) {
            final double lineWidth = shape.getLineWidth();
            if (lineWidth == 1) {
                shape.draw(ctx, true, true, minDim, lineWidth1_5px);
            } else {
                shape.draw(ctx, true, true, minDim, Helper.clamp(lineWidth / 10, lineWidth, lineWidth / canvasScale));
            }
        }
        ctx.restore();
    }



    // ******************** Private methods ***********************************
    private void resize() {
        width  = getWidth() - getInsets().getLeft() - getInsets().getRight();
        height = getHeight() - getInsets().getTop() - getInsets().getBottom();

        // A zero or negative size (before layout, or insets larger than the region) leaves every
        // layer and scale unchanged.
        if (width > 0 && height > 0) {
            if (null == image) {
                createDefaultImage((int) width, (int) height);
            }
            if (zoom > 1) {
                zoomToFit();
            }
            pane.setMinSize(width, height);
            pane.setMaxSize(width, height);
            pane.setPrefSize(width, height);
            pane.relocate((getWidth() - width) * 0.5, (getHeight() - height) * 0.5);

            scrollPane.setMinSize(width, height);
            scrollPane.setMaxSize(width, height);
            scrollPane.setPrefSize(width, height);
            scrollPane.setPrefViewportWidth(imageWidth);
            scrollPane.setMinViewportWidth(imageWidth);
            scrollPane.setPrefViewportHeight(imageHeight);
            scrollPane.setMinViewportHeight(imageHeight);
            scrollPane.setViewportBounds(new BoundingBox(0, 0, width, height));
            scrollPaneVPBounds = scrollPane.getViewportBounds();
            double scrollPaneContentWidth  = scrollPaneVPBounds.getWidth();
            double scrollPaneContentHeight = scrollPaneVPBounds.getHeight();

            // Read before canvasDim is updated so deltaNodeScale can compare the new canvas width
            // with the previous one.
            final double oldCanvasWidth = canvasDim.getWidth();
            final double aspectRatio    = imageWidth / imageHeight;

            final double viewportRatio = scrollPaneContentWidth / scrollPaneContentHeight;
            adaptedWidth  = imageWidth;
            adaptedHeight = imageHeight;
            // Fits the image inside the viewport while keeping its aspect ratio: both adapted
            // sides are scaled by the same factor. Example: a 2000x1000 image in an 800x600
            // viewport has viewportRatio 1.33 < 2, so it takes the else branch with factor 0.6,
            // giving 1200x600.
            if (viewportRatio > aspectRatio) { // wider than high
                adaptedHeight *= scrollPaneContentWidth / imageWidth;
                adaptedWidth  *= scrollPaneContentWidth / imageWidth;
            } else {                                // higher than wide
                adaptedHeight *= scrollPaneContentHeight / imageHeight;
                adaptedWidth  *= scrollPaneContentHeight / imageHeight;
            }
            canvasDim.set(adaptedWidth, adaptedHeight);

            resizeLayer(imageLayer, adaptedWidth, adaptedHeight);
            resizeLayer(bottomLayer, adaptedWidth, adaptedHeight);
            // The text layer spans the whole region instead of the adapted image size.
            resizeLayer(textLayer, width, height);
            resizeLayer(toolLayer, adaptedWidth, adaptedHeight);
            resizeLayer(dndLayer, adaptedWidth, adaptedHeight);
            resizeLayer(topLayer, adaptedWidth, adaptedHeight);
            // The overlay layer takes the full region width but only the adapted height.
            resizeLayer(overlayLayer, width, adaptedHeight);

            imageScaleX = canvasDim.getWidth() / imageWidth;
            imageScaleY = canvasDim.getHeight() / imageHeight;

            double gridStep = getGridStep() * imageScaleX;

            // Starts the dash pattern a sixth of a grid step before the grid origin, then steps
            // back whole grid steps until the offset is at or below zero, so dashes line up with
            // grid lines from the left and top edges.
            dashOffsetX = gridStartX - gridStep * 1d / 6d;
            // Loops forever if gridStep is zero or negative while the offset is positive.
            while(dashOffsetX > 0) { dashOffsetX -= gridStep; }

            dashOffsetY = gridStartY - gridStep * 1d / 6d;
            while(dashOffsetY > 0) { dashOffsetY -= gridStep; }

            // Ratio of new to old canvas width, used to rescale nodes by the relative change
            // rather than an absolute size.
            deltaNodeScale = canvasDim.getWidth() / oldCanvasWidth;
            if (getScaleNodes()) {
                // A zero ratio is skipped so currentNodeScale is never collapsed to zero.
                if (deltaNodeScale != 0) {
                    currentNodeScale *= deltaNodeScale;
                }
                if (isShowing()) {
                    scaleNodes(deltaNodeScale, false);
                }
            }

            // Hook for subclasses, run after all layer sizes and scales are updated but before the
            // redraw uses them.
            afterResizeBeforeRedraw();

            redraw();
            // Records when the last effective resize happened, in nanoseconds; only set when width
            // and height were both positive.
            lastResize = System.nanoTime();
        }
    }

    protected void afterResizeBeforeRedraw() {}

    private void resizeLayer(Canvas layer, double width, double height) {
        layer.setWidth(width);
        layer.setHeight(height);
    }

    /**
     * Reads the primary screen size, not the window size, so the preferred size is that of the
     * full screen minus insets.
     */
    private void onShowingChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            final Scene scene = getScene();
            setCursor(cursor);
            fireEditorEvent(new EditorIsShowingEvent(this, EditorEventType.IS_SHOWING, true, false));
            if (null != editorIsShowingConsumer) { editorIsShowingConsumer.accept(this); }
            // Everything below needs the window, so nothing below runs while the region is not in
            // a scene.
            if (null == scene) { return; }
            window = scene.getWindow();
            Rectangle2D screenBounds = Screen.getPrimary().getBounds();
            width  = screenBounds.getWidth() - getInsets().getLeft() - getInsets().getRight();
            height = screenBounds.getHeight() - getInsets().getTop() - getInsets().getBottom();
            setPrefSize(width, height);

            // Without an image, a blank writable image of screen size is created so the canvas,
            // viewport and scales have a 1:1 base.
            if (null == getImage() && width > 0 && height > 0) {
                imageWidth    = width;
                imageHeight   = height;
                imageScaleX   = 1;
                imageScaleY   = 1;
                canvasOriginX = 0;
                canvasOriginY = 0;
                image         = new WritableImage((int) imageWidth, (int) imageHeight);
                canvasDim.set(imageWidth, imageHeight);
                viewport.set(0, 0, imageWidth, imageHeight);
                setImage(image);
            } else {
                setImage(getImage());
            }
            // Scale 1.0 applies node scaling without changing size, then the render list is
            // rebuilt for the current viewport.
            scaleNodes(1.0, false);
            updateNodesToRender();

            if (null == scene) { return; }
            window = scene.getWindow();

            crossCursorImage      = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/cross-cursor.png"));
            resizeTopCursorImage  = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/cross-cursor.png"));
            resizeRightCursorImage = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/cross-cursor.png"));
            resizeBottomCursorImage = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/cross-cursor.png"));
            resizeLeftCursorImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/cross-cursor.png"));
            rotateCursorImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/rotate-cursor.png"));
            addCursorImage        = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/add-cursor.png"));
            addCursorCloseImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/add-cursor-close.png"));
            polygonCursorImage        = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/polygon-lasso-cursor.png"));
            polygonCursorCloseImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/polygon-lasso-cursor-close.png"));

            flag1_32blueImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-1_32b.png"));
            flag1_32orangeImage = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-1_32o.png"));
            flag2_32blueImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-2_32b.png"));
            flag2_32orangeImage = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-2_32o.png"));
            flag3_32blueImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-3_32b.png"));
            flag3_32orangeImage = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-3_32o.png"));
        } else {
            fireEditorEvent(new EditorIsShowingEvent(this, EditorEventType.IS_SHOWING, false, true));
        }
    }
    private void onSceneChanged(ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) {
        if (null == newScene) { return; }
        // Bindings need a window; if the scene has none yet, setup waits until one is attached.
        if (null != getScene().getWindow()) {
            initBindings();
        } else {
            // Wait until the scene is attached to a window
            sceneProperty().get().windowProperty().addListener((windowObservable, oldWindow, newWindow) -> {
                if (null == newWindow) { return; }
                initBindings();
            });
        }
    }

    private void onScroll(ScrollEvent e) {
        // While canvasScale is at or below 100 % a positive wheel delta is swallowed without
        // zooming; (int) truncation means a scale of 1.009 still counts as 100 %.
        if ((int)(canvasScale * 100) <= 100 && e.getDeltaY() > 0) {
            e.consume();
        } else {
            final double  dY     = e.getDeltaY();
            final double  deltaY = Math.abs(dY);
            final boolean negative  = dY < 0;
            // Wheel deltas are snapped to fixed zoom steps (100, 50, 20, 10, 5), keeping the sign,
            // so a large wheel or touchpad delta cannot produce an arbitrary jump.
            if (deltaY > 100) {
                zoom(negative ? -100 : 100, getMouseX(), getMouseY(), true);
            } else if (deltaY > 50) {
                zoom(negative ? -50 : 50, getMouseX(), getMouseY(), true);
            } else if (deltaY > 20) {
                zoom(negative ? - 20 : 20, getMouseX(), getMouseY(), true);
            } else if (deltaY > 10) {
                zoom(negative ? -10 : 10, getMouseX(), getMouseY(), true);
            } else {
                zoom(negative ? -5 : 5, getMouseX(), getMouseY(), true);
            }
        }
    }

    private void onMouseEvent(final MouseEvent e) {
        // Tooltip is anchored 10 px right of and 70 px above the pointer in screen coordinates.
        tooltip.setAnchorX(e.getScreenX() + 10);
        tooltip.setAnchorY(e.getScreenY() - 70);
        setMouseXY(e.getX(), e.getY());
        final EventType type = e.getEventType();
        // Modifier and button states are kept in static fields, so all editor instances share the
        // latest event's values.
        isCtrlDown        = e.isControlDown();
        isShiftDown       = e.isShiftDown();
        isAltDown         = e.isAltDown();
        isPrimaryButton   = e.isPrimaryButtonDown();
        isSecondaryButton = e.isSecondaryButtonDown();
        if (MouseEvent.MOUSE_ENTERED.equals(type)) {
            mouseEntered();
        } else if (MouseEvent.MOUSE_EXITED.equals(type)) {
            mouseExited();
        } else if (MouseEvent.MOUSE_MOVED.equals(type)) {
            mouseMoved();
        } else if (MouseEvent.MOUSE_PRESSED.equals(type)) {
            // Presses with only a non-primary button do not trigger mousePressed.
            if (isPrimaryButton) {
                mousePressed();
            }
        } else if (MouseEvent.MOUSE_DRAGGED.equals(type)) {
            mouseDragged(e);
        } else if (MouseEvent.MOUSE_RELEASED.equals(type)) {
            mouseReleased();
        } else if (MouseEvent.MOUSE_CLICKED.equals(type)) {
            // The click count is stored before mouseClicked runs so the handler can tell single
            // from double clicks.
            mouseClicks = e.getClickCount();
            mouseClicked();
        }
    }
}
