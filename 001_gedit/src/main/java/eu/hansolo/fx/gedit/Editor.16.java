package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.color.Colors;
import eu.hansolo.fx.gedit.font.Fonts;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.PathIterator;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.geometry.transform.Affine;
import eu.hansolo.fx.gedit.tools.AlignPos;
import eu.hansolo.fx.gedit.tools.CtxDimension;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.SelectionType;
import eu.hansolo.fx.gedit.tree.GNode;
import java.util.List;
import javafx.beans.DefaultProperty;
import javafx.beans.property.DoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.paint.Paint;
import javafx.scene.text.TextAlignment;

@DefaultProperty("children")
public class Editor extends Region {
    protected static final ImagePattern                OPACITY_PATTERN_FILL;

    protected              Image                       flag1_32blueImage;
    protected              Image                       flag1_32orangeImage;
    protected              Image                       flag2_32blueImage;
    protected              Image                       flag2_32orangeImage;
    protected              Image                       flag3_32orangeImage;
    protected static       double                      rectSize;
    protected static       double                      halfRectSize;
    protected static       double                      smallRectSize;
    protected static       double                      halfSmallRectSize;
    protected static       double                      circleSize;
    protected static       double                      circleRadius;
    protected static       double                      halfCrossSize;
    protected static       double                      lineWidthGrid;
    protected static       double                      lineWidth1px;
    protected static       double                      lineWidth1_5px;
    protected static       double                      lineWidth2px;
    protected static       double                      flagSize;
    protected static       volatile boolean            redrawing;
    protected static       volatile long               lastRedraw;
    protected              Rectangle                   viewport;
    protected              double                      vpMinX;
    protected              double                      vpMinY;
    protected              double                      vpMaxX;
    protected              double                      vpMaxY;
    protected              Bounds                      scrollPaneVPBounds;
    protected static       volatile double             width;
    protected static       volatile double             height;
    protected              GraphicsContext             imageCtx;
    protected              GraphicsContext             bottomCtx;
    protected              GraphicsContext             textCtx;
    protected              GraphicsContext             toolCtx;
    protected              GraphicsContext             dndCtx;
    protected              GraphicsContext             topCtx;
    protected              GraphicsContext             overlayCtx;
    protected              Image                       image;
    protected              ScrollPane                  scrollPane;
    private                AlignPos                    alignPos1;
    private                AlignPos                    alignPos2;
    private                AlignPos                    alignPos3;
    private                AlignPos                    scalePos1;
    private                AlignPos                    scalePos2;
    protected              boolean                     transparentBackground;
    protected              double                      gridStartX;
    protected              double                      gridStartY;
    protected              double                      dashOffsetX;
    protected              double                      dashOffsetY;
    protected              double                      imageWidth;
    protected              double                      imageHeight;
    protected              double                      imageScaleX;
    protected              CtxDimension                canvasDim;
    protected              double                      canvasScale;
    private                DoubleProperty              x;
    private                DoubleProperty              y;
    protected              double                      mouseXInView;
    protected              double                      mouseYInView;
    protected              Point                       measurePoint1;
    protected              List<Point>                 measurePoints;
    protected              boolean                     multiSelect;
    protected              ObservableList<GNode<Path>> selectedNodes;
    protected              GNode<Path>                 template;
    protected              Path                        selectedPath;
    protected              Path                        parentPath;
    protected              double                      minDim;
    protected              double                      gridRenderThreshold;
    protected              List<GNode<Path>>           nodesToRender;


    // ******************** Methods *******************************************
    public void redraw(final boolean FORCE) {
        if (!isShowing()) { return; }
        // redrawing and lastRedraw are static, so a pass in progress on one Editor also suppresses
        // redraws of every other Editor instance.
        if (redrawing) { return; }
        // Redraws less than 10 ms after the last one are dropped unless FORCE is set. lastRedraw
        // is only stamped after all layers finish, so the gap is measured from the end of the
        // previous pass.
        if (!FORCE && (System.currentTimeMillis() - lastRedraw < 10)) { return; }
        // The layers are drawn in this fixed order each pass. drawTextLayer runs last because it
        // reads nodesToRender, which the bottom layer pass walks as well.
        redrawing = true;
        drawImageLayer();
        drawBottomLayer();
        drawToolLayer();
        drawDndLayer();
        drawTopLayer();
        drawTextLayer();
        redrawing = false;
        lastRedraw = System.currentTimeMillis();
    }

    protected void drawImageLayer() {
        final double WIDTH  = canvasDim.getWidth();
        final double HEIGHT = canvasDim.getHeight();

        imageCtx.clearRect(0, 0, WIDTH, HEIGHT);
        if (getOpacityPatternVisible()) {
            imageCtx.setFill(OPACITY_PATTERN_FILL);
            imageCtx.fillRect(0, 0, WIDTH, HEIGHT);
        }
        if (getImageVisible()) { drawImage(imageCtx); }
    }


    // ******************** Bottom Layer **************************************
    protected void drawBottomLayer() {
        final double WIDTH  = canvasDim.getWidth();
        final double HEIGHT = canvasDim.getHeight();

        bottomCtx.clearRect(0, 0, WIDTH, HEIGHT);

        drawNodesInViewport(bottomCtx);
    }


    // ******************** Text Layer ****************************************
    protected void drawTextLayer() {
        // This layer is cleared with the static width/height rather than canvasDim like the other
        // layers.
        textCtx.clearRect(0, 0, width, height);

        if (!getTextVisible()) { return; }

        textCtx.save();

        // The font scales with zoom and is clamped to 1..28.8. For example, canvasScale 2 gives 2
        // * 4.1818 = 8.36, and canvasScale 10 would give 41.8, which is capped to 28.8.
        final double FONT_SIZE = Helper.clamp(1, 28.8, canvasScale * 4.181818181818182);
        textCtx.setFont(Fonts.openSansCondensedLight(FONT_SIZE));
        textCtx.setTextAlign(TextAlignment.CENTER);
        textCtx.setTextBaseline(VPos.CENTER);

        final int SIZE = nodesToRender.size();
        for (int i = 0 ; i < SIZE ; i++) {
            final GNode<Path> NODE = nodesToRender.get(i);
            final RectBounds BOUNDS = NODE.getBounds();

            final double X = (BOUNDS.getCenterX() - vpMinX) * canvasScale;
            final double Y = (BOUNDS.getCenterY() - vpMinY) * canvasScale;

            final RectBounds DE_ROTATED_BOUNDS = NODE.getDeRotatedBounds();

            // Labels are skipped for nodes that stick out past the right or bottom edge of the
            // viewport, so only fully visible nodes get text there.
            if ((BOUNDS.getMaxX() > vpMaxX) || (BOUNDS.getMaxY() > vpMaxY)) { continue; }

            double angle;
            double maxWidth;
            // Tall shapes get their label turned by -90 degrees so it runs along the longer side.
            // For example, de-rotated bounds of 10 x 40 at canvasScale 2 give maxWidth 80, and the
            // label is skipped when FONT_SIZE exceeds 20, the scaled short side.
            if (DE_ROTATED_BOUNDS.getWidth() < DE_ROTATED_BOUNDS.getHeight()) {
                angle    = NODE.getRotationAngle() - 90;
                maxWidth = DE_ROTATED_BOUNDS.getHeight() * canvasScale;
                if (FONT_SIZE > DE_ROTATED_BOUNDS.getWidth() * canvasScale) { continue; }
            } else {
                angle    = NODE.getRotationAngle();
                maxWidth = DE_ROTATED_BOUNDS.getWidth() * canvasScale;
                if (FONT_SIZE > DE_ROTATED_BOUNDS.getHeight() * canvasScale) { continue; }
            }
            textCtx.setFill(NODE.getTextFill());
            // The inner save/restore keeps each node's translate and rotate from leaking into the
            // next label.
            textCtx.save();
            textCtx.translate(X, Y);
            textCtx.rotate(angle);
            textCtx.fillText(NODE.getName(), 0, 0, maxWidth);
            textCtx.translate(-X, -Y);
            textCtx.restore();
        }
        textCtx.restore();
    }


    // ******************** Tool Layer ****************************************
    protected void drawToolLayer() {
        final double WIDTH  = canvasDim.getWidth();
        final double HEIGHT = canvasDim.getHeight();

        toolCtx.clearRect(0, 0, WIDTH, HEIGHT);

        if (getGridVisible()) { drawGrid(toolCtx, WIDTH, HEIGHT); }

        // A single-selection node is looked up only in SINGLE mode. In that mode getSelection() is
        // expected to hold at least one entry, otherwise get(0) throws.
        final GNode<Path> SEL_NODE = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;

        if (null != selectedPath) { drawAddingNodes(toolCtx); }

        if (getAddToSelectedNode() && null != parentPath) {
            drawPath(toolCtx, parentPath, Color.TRANSPARENT, Colors.MAGENTA, lineWidth2px, true);
        }

        if (getSelectionVisible() && !selectedNodes.isEmpty()) {
            if (getEditPath()) {
                drawEditablePath(toolCtx, SEL_NODE);
            } else {
                switch (getSelectionType()) {
                    case MULTI  -> drawMultiNodeSelection(toolCtx);
                    case SINGLE -> drawSingleNodeSelection(toolCtx, SEL_NODE);
                }
            }
        }

        if (multiSelect && getMouseDragSelectionEnabled()) {
            drawSelectionBox(toolCtx);
        }

        // A coordinate of -1 marks the first measure point as not yet set.
        if (getMeasure() && measurePoint1.getX() != -1 && measurePoint1.getY() != -1) {
            drawMeasureTool(toolCtx);
        }

        if (getMeasurePath() && !measurePoints.isEmpty()) {
            drawMeasurePathTool(toolCtx);
        }

        if (getAddPolygonLasso()) {
            drawPolygonLasso(toolCtx);
        }
    }


    // ******************** Drag And Drop Layer *******************************
    protected void drawDndLayer() {
        final double WIDTH  = canvasDim.getWidth();
        final double HEIGHT = canvasDim.getHeight();

        // With no template the method returns before clearing, so whatever was drawn on the dnd
        // layer before stays visible.
        if (null == template) { return; }

        // Works on a copy of the template shape, so the translate below moves only this preview
        // and not the template node.
        final Path TEMPLATE = new Path(template.getShape());
        final RectBounds TEMPLATE_BOUNDS = TEMPLATE.getBounds();
        final Affine AFFINE = new Affine();
        // The rotation pivot is taken from the template bounds before the translation to the mouse
        // position is applied.
        AFFINE.rotate(Math.toRadians(TEMPLATE.getRotationAngle()), TEMPLATE_BOUNDS.getCenterX(), TEMPLATE_BOUNDS.getCenterY());

        final double X;
        final double Y;
        if (getSnapTemplateToGrid()) {
            X = getSnappedX();
            Y = getSnappedY();
        } else {
            X = mouseXInView;
            Y = mouseYInView;
        }

        final double OFFSET_X;
        final double OFFSET_Y;
        switch (getTemplateAnchor()) {
            case TOP_LEFT      -> {
                // Each anchor picks which point of the template lands on (X, Y). For TOP_LEFT,
                // center - width/2 is minX, so the offset equals X - minX. With minX 10, width 20
                // and X 100, the offset is 90 and the left edge ends up at 100.
                OFFSET_X = X - TEMPLATE_BOUNDS.getCenterX() + TEMPLATE_BOUNDS.getWidth() * 0.5;
                OFFSET_Y = Y - TEMPLATE_BOUNDS.getCenterY() + TEMPLATE_BOUNDS.getHeight() * 0.5;
            }
            case TOP_CENTER    -> {
                OFFSET_X = X - TEMPLATE_BOUNDS.getCenterX();
                OFFSET_Y = Y - TEMPLATE_BOUNDS.getCenterY() + TEMPLATE_BOUNDS.getHeight() * 0.5;
            }
            case TOP_RIGHT     -> {
                OFFSET_X = X - TEMPLATE_BOUNDS.getCenterX() - TEMPLATE_BOUNDS.getWidth() * 0.5;
                OFFSET_Y = Y - TEMPLATE_BOUNDS.getCenterY() + TEMPLATE_BOUNDS.getHeight() * 0.5;
            }
            case CENTER_RIGHT  -> {
                OFFSET_X = X - TEMPLATE_BOUNDS.getCenterX() - TEMPLATE_BOUNDS.getWidth() * 0.5;
                OFFSET_Y = Y - TEMPLATE_BOUNDS.getCenterY();
            }
            case BOTTOM_RIGHT  -> {
                OFFSET_X = X - TEMPLATE_BOUNDS.getCenterX() - TEMPLATE_BOUNDS.getWidth() * 0.5;
                OFFSET_Y = Y - TEMPLATE_BOUNDS.getCenterY() - TEMPLATE_BOUNDS.getHeight() * 0.5;
            }
            case BOTTOM_CENTER -> {
                OFFSET_X = X - TEMPLATE_BOUNDS.getCenterX();
                OFFSET_Y = Y - TEMPLATE_BOUNDS.getCenterY() - TEMPLATE_BOUNDS.getHeight() * 0.5;
            }
            case BOTTOM_LEFT   -> {
                OFFSET_X = X - TEMPLATE_BOUNDS.getCenterX() + TEMPLATE_BOUNDS.getWidth() * 0.5;
                OFFSET_Y = Y - TEMPLATE_BOUNDS.getCenterY() - TEMPLATE_BOUNDS.getHeight() * 0.5;
            }
            case CENTER_LEFT   -> {
                OFFSET_X = X - TEMPLATE_BOUNDS.getCenterX() + TEMPLATE_BOUNDS.getWidth() * 0.5;
                OFFSET_Y = Y - TEMPLATE_BOUNDS.getCenterY();
            }
            // CENTER and any other anchor put the bounds center under the cursor.
            default   -> {
                OFFSET_X = X - TEMPLATE_BOUNDS.getCenterX();
                OFFSET_Y = Y - TEMPLATE_BOUNDS.getCenterY();
            }
        }

        // Fill and stroke come from the template node, while the geometry comes from the copied
        // path.
        dndCtx.clearRect(0, 0, WIDTH, HEIGHT);
        dndCtx.setFill(template.getFill());
        dndCtx.setStroke(template.getStroke());
        dndCtx.setLineWidth(lineWidth1px);
        switch(template.getShapeType()) {
            case ELLIPSE, RECTANGLE, ROUNDED_RECTANGLE, PATH -> {
                TEMPLATE.translate(OFFSET_X, OFFSET_Y);
                final PathIterator PATH_ITERATOR = TEMPLATE.getPathIterator(AFFINE);
                final double[] seg = new double[6];
                dndCtx.beginPath();
                while (!PATH_ITERATOR.isDone()) {
                    final int SEG_TYPE = PATH_ITERATOR.currentSegment(seg);
                    // Segment types: 0 move, 1 line, 2 quadratic, 3 cubic, 4 close
                    switch (SEG_TYPE) {
                        case 0 -> dndCtx.moveTo(seg[0], seg[1]);
                        case 1 -> dndCtx.lineTo(seg[0], seg[1]);
                        case 2 -> dndCtx.quadraticCurveTo(seg[0], seg[1], seg[2], seg[3]);
                        case 3 -> dndCtx.bezierCurveTo(seg[0], seg[1], seg[2], seg[3], seg[4], seg[5]);
                        case 4 -> dndCtx.closePath();
                    }
                    PATH_ITERATOR.next();
                }
                dndCtx.fill();
                dndCtx.stroke();
            }
            // A LINE is drawn only from its first two points, and the rotation affine is not
            // applied to it.
            case LINE    -> {
                final Point POINT_A = TEMPLATE.getPointsInclDuplicates().get(0);
                final Point POINT_B = TEMPLATE.getPointsInclDuplicates().get(1);
                dndCtx.strokeLine(POINT_A.getX() + OFFSET_X, POINT_A.getY() + OFFSET_Y, POINT_B.getX() + OFFSET_X, POINT_B.getY() + OFFSET_Y);
            }
        }
    }


    // ******************** Top Layer *****************************************
    protected void drawTopLayer() {
        final double WIDTH  = canvasDim.getWidth();
        final double HEIGHT = canvasDim.getHeight();

        topCtx.clearRect(0, 0, WIDTH, HEIGHT);

        if (getCrossHairVisible()) { drawCrossHair(topCtx, WIDTH, HEIGHT); }

        if (getAlignmentFlagsVisible()) {
            // Flags are drawn with their bottom-left corner on the stored position, hence the
            // subtraction of flagSize from y.
            topCtx.drawImage(flag1_32orangeImage, alignPos1.getX(), alignPos1.getY() - flagSize, flagSize, flagSize);
            topCtx.drawImage(flag2_32orangeImage, alignPos2.getX(), alignPos2.getY() - flagSize, flagSize, flagSize);
            topCtx.drawImage(flag3_32orangeImage, alignPos3.getX(), alignPos3.getY() - flagSize, flagSize, flagSize);
        }

        if (getScalingFlagsVisible()) {
            topCtx.drawImage(flag1_32blueImage, scalePos1.getX(), scalePos1.getY() - flagSize, flagSize, flagSize);
            topCtx.drawImage(flag2_32blueImage, scalePos2.getX(), scalePos2.getY() - flagSize, flagSize, flagSize);
        }

        // The overlay canvas is cleared only while the scale overlay is visible, so when it is
        // hidden its last content stays on screen.
        if (getScaleOverlayVisible()) {
            overlayCtx.clearRect(0, 0, WIDTH, HEIGHT);
            drawScaleOverlay(overlayCtx);
        }
    }


    public Image createDefaultImage(final int WIDTH, final int HEIGHT) {
        // Defaults to a transparent background.
        return createDefaultImage(WIDTH, HEIGHT, true);
    }
    public Image createDefaultImage(final int WIDTH, final int HEIGHT, final boolean TRANSPARENT_BACKGROUND) {
        image       = new WritableImage(WIDTH, HEIGHT);

        imageWidth  = image.getWidth();
        imageHeight = image.getHeight();

        // A new image resets the canvas size and the viewport to the full image, starting at 0,0.
        canvasDim.set(imageWidth, imageHeight);
        viewport.set(0, 0, imageWidth, imageHeight);

        transparentBackground = TRANSPARENT_BACKGROUND;

        return image;
    }

    protected void drawGrid(final GraphicsContext CTX, final double WIDTH, final double HEIGHT) {
        // The grid is not drawn once minDim exceeds gridRenderThreshold.
        if (minDim > gridRenderThreshold) { return;}

        final double SCALED_GRID_STEP = getGridStep() * imageScaleX;

        final double VP_MIN_X = viewport.getMinX() * imageScaleX;
        final double VP_MIN_Y = viewport.getMinY() * imageScaleX;
        final double VP_MAX_X = viewport.getMaxX() * imageScaleX;
        final double VP_MAX_Y = viewport.getMaxY() * imageScaleX;

        final double VP_WIDTH = viewport.getWidth() * imageScaleX;

        // The horizontal extent is shifted by the scroll position. At Hvalue 0 the left offset is
        // 0 and the right edge is pulled in by the whole DELTA_X; at Hvalue 1 it is the other way
        // round.
        final double H_VALUE  = scrollPane.getHvalue();
        final double DELTA_X  = VP_WIDTH - scrollPaneVPBounds.getWidth() / canvasScale;
        final double MIN_X_OFFSET = DELTA_X * H_VALUE;
        final double MAX_X_OFFSET = DELTA_X * (1 - H_VALUE);

        final double VP_MIN_X_IN_SCROLLPANE = VP_MIN_X + MIN_X_OFFSET;
        final double VP_MAX_X_IN_SCROLLPANE = VP_MAX_X - MAX_X_OFFSET;

        // START_X is the first grid line at or after the viewport min, aligned to gridStartX, then
        // moved back two steps so partly visible cells are covered. With step 10, min 23 and
        // gridStartX 0, this gives 23 + 10 - 3 = 30, minus 20 = 10. Java % keeps the sign of the
        // dividend, so a min below gridStartX yields a negative remainder.
        final double START_X = (VP_MIN_X_IN_SCROLLPANE + SCALED_GRID_STEP - ((VP_MIN_X_IN_SCROLLPANE - gridStartX) % SCALED_GRID_STEP)) - (2 * SCALED_GRID_STEP);
        final double START_Y = (VP_MIN_Y           + SCALED_GRID_STEP - ((VP_MIN_Y           - gridStartY) % SCALED_GRID_STEP)) - (2 * SCALED_GRID_STEP);

        CTX.save();
        CTX.setStroke(getGridStroke());
        CTX.setLineWidth(lineWidthGrid);
        // The dash pattern is one third of a step on and two thirds off. The offsets below shift
        // vertical and horizontal dashes independently.
        CTX.setLineDashes(new double[]{SCALED_GRID_STEP * 1.0 / 3.0, SCALED_GRID_STEP * 2.0 / 3.0});
        CTX.setLineDashOffset(-dashOffsetX);
        for (double x = START_X; x < VP_MAX_X_IN_SCROLLPANE; x += SCALED_GRID_STEP) { CTX.strokeLine(x, START_Y, x, VP_MAX_Y); }

        CTX.setLineDashOffset(-dashOffsetY);
        for (double y = START_Y; y < VP_MAX_Y; y += SCALED_GRID_STEP) { CTX.strokeLine(START_X, y, VP_MAX_X_IN_SCROLLPANE, y); }
        CTX.restore();

    }

    protected void drawCircularHandle(final GraphicsContext CTX, final double X, final double Y, final Paint FILL, final Paint STROKE) {
        CTX.setFill(FILL);
        CTX.fillOval(X - circleRadius, Y - circleRadius, circleSize, circleSize);
        CTX.setLineWidth(lineWidth1_5px);
        CTX.setStroke(STROKE);
        CTX.strokeOval(X - circleRadius, Y - circleRadius, circleSize, circleSize);
    }
    protected void drawRectangularHandle(final GraphicsContext CTX, final double X, final double Y, final Paint FILL, final Paint STROKE) {
        CTX.setFill(FILL);
        CTX.fillRect(X - halfRectSize, Y - halfRectSize, rectSize, rectSize);
        CTX.setStroke(STROKE);
        CTX.strokeRect(X - halfRectSize, Y - halfRectSize, rectSize, rectSize);
    }
    protected void drawSmallRectangularHandle(final GraphicsContext CTX, final double X, final double Y, final Paint FILL, final Paint STROKE, final double ANGLE) {
        CTX.save();
        CTX.setFill(FILL);
        CTX.setStroke(STROKE);
        CTX.beginPath();
        // The square is rotated about its own centre at (X, Y). restore() also undoes the
        // translate and rotate.
        CTX.translate(X, Y);
        CTX.rotate(ANGLE);
        CTX.rect(-halfSmallRectSize, -halfSmallRectSize, smallRectSize, smallRectSize);
        CTX.fillRect(-halfSmallRectSize, -halfSmallRectSize, smallRectSize, smallRectSize);
        CTX.strokeRect(-halfSmallRectSize, -halfSmallRectSize, smallRectSize, smallRectSize);
        CTX.translate(-X, -Y);
        CTX.restore();
    }
    protected void drawCrossedHandle(final GraphicsContext CTX, final double X, final double Y, final Paint FILL, final Paint STROKE) {
        CTX.setStroke(STROKE);
        // Drawing the wide STROKE cross first and then the thin FILL cross over it leaves the fill
        // colour outlined by the stroke colour.
        CTX.setLineWidth(lineWidth2px);
        CTX.strokeLine(X - halfCrossSize, Y - halfCrossSize, X + halfCrossSize, Y + halfCrossSize);
        CTX.strokeLine(X - halfCrossSize, Y + halfCrossSize, X + halfCrossSize, Y - halfCrossSize);

        CTX.setStroke(FILL);
        CTX.setLineWidth(lineWidth1px);
        CTX.strokeLine(X - halfCrossSize, Y - halfCrossSize, X + halfCrossSize, Y + halfCrossSize);
        CTX.strokeLine(X - halfCrossSize, Y + halfCrossSize, X + halfCrossSize, Y - halfCrossSize);
    }

    /**
     * Strokes the points of the given path as a closed outline.
     * The fill is set on the context but not painted.
     * @param CTX
     * @param PATH
     * @param FILL
     * @param STROKE
     * @param LINE_WIDTH
     * @param DASHED
     */
    protected void drawPath(final GraphicsContext CTX, final Path PATH, final Paint FILL, final Paint STROKE, final double LINE_WIDTH, final boolean DASHED) {
        final Path constrainedPath = PATH;
        CTX.save();
        // Dashes and line width are reset by restore() so callers keep their own settings.
        if (DASHED) { CTX.setLineDashes(4, 2, 1, 2); }
        CTX.setLineWidth(LINE_WIDTH);
        CTX.setFill(FILL);
        CTX.setStroke(STROKE);

        // The path must have at least one point, or get(0) throws. The first point is visited
        // again by the loop and once more at the end, so the outline is closed explicitly before
        // closePath.
        final Point P1 = constrainedPath.getPointsInclDuplicates().get(0);
        CTX.beginPath();
        CTX.moveTo(P1.getX(), P1.getY());
        for (Point p : constrainedPath.getPointsInclDuplicates()) { CTX.lineTo(p.getX(), p.getY()); }
        CTX.lineTo(P1.getX(), P1.getY());
        CTX.closePath();
        CTX.stroke();

        CTX.restore();
    }

    protected void drawCrossHair(final GraphicsContext CTX, final double WIDTH, final double HEIGHT) {
        CTX.save();
        CTX.setLineWidth(lineWidthGrid);
        CTX.setStroke(getCrossHairStroke());
        switch (getCrossHairType()) {
            case VERTICAL   -> CTX.strokeLine(getSnappedX(), 0, getSnappedX(), HEIGHT);
            case HORIZONTAL -> CTX.strokeLine(0, getSnappedY(), WIDTH, getSnappedY());
            // Any type other than VERTICAL or HORIZONTAL draws both lines, at the snapped mouse
            // position.
            default         -> {
                CTX.strokeLine(0, getSnappedY(), WIDTH, getSnappedY());
                CTX.strokeLine(getSnappedX(), 0, getSnappedX(), HEIGHT);
            }
        }
        CTX.restore();
    }
}
