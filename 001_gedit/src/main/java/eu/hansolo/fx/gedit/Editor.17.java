package eu.hansolo.fx.gedit;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.PathIterator;
import eu.hansolo.fx.gedit.geometry.PathPoint;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.geometry.transform.Affine;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tree.GNode;
import java.util.List;
import java.util.Locale;
import javafx.beans.DefaultProperty;
import javafx.collections.ObservableList;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.FillRule;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

@DefaultProperty("children")
public class Editor extends Region {

    protected static double rectSize;
    protected static double halfRectSize;
    protected static double lineWidth1px;
    protected static double lineWidth1_5px;
    protected static double lineWidth2px;
    protected static double fontSize;
    protected static double fontSizeSmall;


    protected GraphicsContext   toolCtx;
    protected double            imageScaleX;
    protected double            canvasScale;
    protected double            mouseXInView;
    protected double            mouseYInView;
    protected Point             measurePoint1;

    protected Point multiSelectP1;
    protected Point multiSelectP2;

    protected ObservableList<GNode<Path>> selectedNodes;

    protected Path selectedPath;
    protected Path parentPath;
    protected List<PathPoint> selectedPathPoints;

    protected int selectedPointIndex;

    protected Point boundsP1;  // corner 1
    protected Point boundsP12; // middle of edge P1-P2
    protected Point boundsP2;  // corner 2
    protected Point boundsP23; // middle of edge P2-P3
    protected Point boundsP3;  // corner 3
    protected Point boundsP34; // middle of edge P3-P4
    protected Point boundsP4;  // corner 4
    protected Point boundsP41; // middle of edge P4-P1


    protected void drawAddingNodes(final GraphicsContext CTX) {
        double originX;
        double originY;
        double w;
        double h;

        CTX.save();
        CTX.setLineWidth(lineWidth1px);
        CTX.setFill(getSelectionToolFill());
        CTX.setStroke(getSelectionToolStroke());

        // In all three shape modes the first stored point is the drag anchor. The snapped mouse
        // position gives the opposite corner, and negative sizes are flipped so the origin is
        // always the top-left.
        if (getAddRectangle()) {
            originX = selectedPath.getPointsNoClone()[0];
            originY = selectedPath.getPointsNoClone()[1];
            w = getSnappedX() - originX;
            h = getSnappedY() - originY;
            if (w < 0) {
                w = originX - getSnappedX();
                originX = getSnappedX();
            }
            if (h < 0) {
                h = originY - getSnappedY();
                originY = getSnappedY();
            }
            // When adding into the selected node, the preview is shown only while it fits inside
            // the parent, which hints that a shape drawn outside will not be added.
            if (getAddToSelectedNode()) {
                if (null != parentPath && parentPath.contains(originX, originY, w, h)) {
                    CTX.fillRect(originX, originY, w, h);
                    CTX.strokeRect(originX, originY, w, h);
                }
            } else {
                CTX.fillRect(originX, originY, w, h);
                CTX.strokeRect(originX, originY, w, h);
            }
        } else if (getAddEllipse()) {
            originX = selectedPath.getPointsNoClone()[0];
            originY = selectedPath.getPointsNoClone()[1];
            w = getSnappedX() - originX;
            h = getSnappedY() - originY;
            if (w < 0) {
                w = originX - getSnappedX();
                originX = getSnappedX();
            }
            if (h < 0) {
                h = originY - getSnappedY();
                originY = getSnappedY();
            }
            if (getAddToSelectedNode()) {
                if (null != parentPath && parentPath.contains(originX, originY, w, h)) {
                    CTX.fillOval(originX, originY, w, h);
                    CTX.strokeOval(originX, originY, w, h);
                }
            } else {
                CTX.fillOval(originX, originY, w, h);
                CTX.strokeOval(originX, originY, w, h);
            }
        } else if (getAddRoundedRectangle()) {
            originX = selectedPath.getPointsNoClone()[0];
            originY = selectedPath.getPointsNoClone()[1];
            w = getSnappedX() - originX;
            h = getSnappedY() - originY;
            if (w < 0) {
                w = originX - getSnappedX();
                originX = getSnappedX();
            }
            if (h < 0) {
                h = originY - getSnappedY();
                originY = getSnappedY();
            }
            if (getAddToSelectedNode()) {
                if (null != parentPath && parentPath.contains(originX, originY, w, h)) {
                    CTX.fillRoundRect(originX, originY, w, h, 10, 10);
                    CTX.strokeRoundRect(originX, originY, w, h, 10, 10);
                }
            } else {
                CTX.fillRoundRect(originX, originY, w, h, 10, 10);
                CTX.strokeRoundRect(originX, originY, w, h, 10, 10);
            }
        } else if (getAddPath() || getAddLine()) {
            PathIterator pathIterator = selectedPath.getPathIterator(new Affine());
            double[] seg = new double[6];
            CTX.setFill(Color.WHITE);
            // The path's own winding rule is used, so the preview fills the same areas as the
            // finished shape.
            CTX.setFillRule(Path.WindingRule.WIND_EVEN_ODD == pathIterator.getWindingRule() ? FillRule.EVEN_ODD : FillRule.NON_ZERO);
            CTX.beginPath();
            while(!pathIterator.isDone()) {
                int segType = pathIterator.currentSegment(seg);
                switch(segType) {
                    case 0 -> CTX.moveTo(seg[0], seg[1]); // move to
                    case 1 -> CTX.lineTo(seg[0], seg[1]); // line to
                    case 4 -> CTX.closePath();            // close
                }
                pathIterator.next();
            }
            // The last segment runs to the snapped cursor, so the next vertex shows before it is
            // placed.
            CTX.lineTo(getSnappedX(), getSnappedY());
            CTX.stroke();

            // A fresh iterator is needed for the second pass because the first one is used up.
            // Only move-to and line-to vertices get square handles, as only those are created in
            // these modes.
            pathIterator = selectedPath.getPathIterator(new Affine());
            while(!pathIterator.isDone()) {
                int segType = pathIterator.currentSegment(seg);
                switch(segType) {
                    case 0 -> {
                        CTX.fillRect(seg[0] - halfRectSize, seg[1] - halfRectSize, rectSize, rectSize);
                        CTX.strokeRect(seg[0] - halfRectSize, seg[1] - halfRectSize, rectSize, rectSize);
                    }
                    case 1 -> {
                        CTX.fillRect(seg[0] - halfRectSize, seg[1] - halfRectSize, rectSize, rectSize);
                        CTX.strokeRect(seg[0] - halfRectSize, seg[1] - halfRectSize, rectSize, rectSize);
                    }
                }
                pathIterator.next();
            }
        }
        CTX.restore();
    }

    protected void drawSelectionBox(final GraphicsContext CTX) {
        CTX.save();
        CTX.setFill(getSelectionToolFill());
        CTX.setStroke(getSelectionToolStroke());
        CTX.setLineWidth(lineWidth1px);

        double x;
        double w;
        double y;
        double h;

        // The two points are ordered on each axis, so dragging in any direction gives a positive
        // width and height.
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

        CTX.fillRect(x, y, w, h);
        CTX.strokeRect(x, y, w, h);
        CTX.restore();
    }

    protected void drawMultiNodeSelection(final GraphicsContext CTX) {
        Paint fill   = getSelectionStroke();
        Color stroke = Color.WHITE;

        CTX.save();
        CTX.setStroke(fill);

        // The seed min is MAX_VALUE and the seed max is -1, so the first node replaces both. With
        // no selected nodes the seed stays, and its width and height come out negative.
        RectBounds selectionBounds = new RectBounds(Double.MAX_VALUE, Double.MAX_VALUE,-1.0,-1.0);
        RectBounds shapeBounds;

        for (GNode<Path> node : selectedNodes) {
            shapeBounds = node.getShape().getBounds();
            selectionBounds.setMinX(Math.min(shapeBounds.getMinX(), selectionBounds.getMinX()));
            selectionBounds.setMinY(Math.min(shapeBounds.getMinY(), selectionBounds.getMinY()));
            selectionBounds.setMaxX(Math.max(shapeBounds.getMaxX(), selectionBounds.getMaxX()));
            selectionBounds.setMaxY(Math.max(shapeBounds.getMaxY(), selectionBounds.getMaxY()));

            // Each selected shape is outlined in the selection color, so single members can still
            // be told apart inside the shared box.
            node.getShape().draw(CTX, Color.TRANSPARENT, fill, lineWidth2px);
        }

        CTX.setFill(getSelectionFill());
        CTX.setLineWidth(lineWidth2px);
        CTX.fillRect(selectionBounds.getMinX(), selectionBounds.getMinY(), selectionBounds.getWidth(), selectionBounds.getHeight());
        CTX.strokeRect(selectionBounds.getMinX(), selectionBounds.getMinY(), selectionBounds.getWidth(), selectionBounds.getHeight());

        // Circular handles go on the four corners of the combined axis-aligned bounds only; a
        // multi-selection gets no edge or rotation handles.
        drawCircularHandle(CTX, selectionBounds.getMinX(), selectionBounds.getMinY(), fill, stroke);
        drawCircularHandle(CTX, selectionBounds.getMaxX(), selectionBounds.getMinY(), fill, stroke);
        drawCircularHandle(CTX, selectionBounds.getMaxX(), selectionBounds.getMaxY(), fill, stroke);
        drawCircularHandle(CTX, selectionBounds.getMinX(), selectionBounds.getMaxY(), fill, stroke);

        CTX.restore();
    }

    protected void drawSingleNodeSelection(final GraphicsContext CTX, final GNode<Path> SEL_NODE) {
        if (null == SEL_NODE) return;

        boolean rotatable   = SEL_NODE.isRotatable();
        boolean resizableX  = SEL_NODE.isResizableX();
        boolean resizableY  = SEL_NODE.isResizableY();
        boolean movable     = SEL_NODE.isMovableX() | SEL_NODE.isMovableY();
        boolean editable    = SEL_NODE.isEditable();
        double rotAngle    = SEL_NODE.getRotationAngle();
        Paint fill         = editable ? getSelectionStroke() : getLockedToolStroke();
        final Paint STROKE = Color.WHITE;

        CTX.save();
        CTX.setStroke(fill);
        CTX.setFill(editable ? getSelectionFill() : Color.TRANSPARENT);
        CTX.setLineWidth(lineWidth2px);

        // Draw bounds outline and fill
        CTX.save();
        CTX.beginPath();
        CTX.moveTo(boundsP1.x, boundsP1.y);
        CTX.lineTo(boundsP2.x, boundsP2.y);
        CTX.lineTo(boundsP3.x, boundsP3.y);
        CTX.lineTo(boundsP4.x, boundsP4.y);
        CTX.lineTo(boundsP1.x, boundsP1.y);
        CTX.closePath();
        CTX.fill();
        CTX.stroke();
        CTX.restore();

        CTX.setFill(fill);
        CTX.setStroke(STROKE);

        // Draw rotation handle
        if (rotatable) {
            // The handle length is 20 screen pixels converted to canvas units, kept between 1 and
            // 20. Example: scale 0.5 gives 40, clamped to 20; scale 4 gives 5.
            double length = Helper.clamp(1, 20, 20 / canvasScale);
            CTX.setStroke(fill);
            CTX.setLineWidth(lineWidth1px);
            // atan2 takes (dx, dy) here rather than (dy, dx), so sin and cos of angle+90 degrees
            // give a unit vector at right angles to edge P1-P2, pointing off that edge.
            double angle = Math.atan2(boundsP2.x - boundsP1.x, boundsP2.y - boundsP1.y);
            double sin = Math.sin(angle + Math.PI / 2);
            double cos = Math.cos(angle + Math.PI / 2);
            CTX.strokeLine(boundsP12.x, boundsP12.y, boundsP12.x + sin * length, boundsP12.y + cos * length);
            CTX.setStroke(STROKE);
            drawCircularHandle(CTX, boundsP12.x + sin * length, boundsP12.y + cos * length, STROKE, fill);
        }

        // Draw circular corner handles
        if (movable) {
            drawCircularHandle(CTX, boundsP1.x, boundsP1.y, fill, STROKE);
            drawCircularHandle(CTX, boundsP2.x, boundsP2.y, fill, STROKE);
            drawCircularHandle(CTX, boundsP3.x, boundsP3.y, fill, STROKE);
            drawCircularHandle(CTX, boundsP4.x, boundsP4.y, fill, STROKE);
        }

        // Draw resize handles
        if (resizableX) {
            CTX.setLineWidth(lineWidth1px);
            // Resize handles are drawn on toolCtx, not on CTX, so they follow the state of toolCtx
            // rather than the line width set just above.
            drawSmallRectangularHandle(toolCtx, boundsP23.x, boundsP23.y, fill, STROKE, rotAngle);
            drawSmallRectangularHandle(toolCtx, boundsP41.x, boundsP41.y, fill, STROKE, rotAngle);
        }
        if (resizableY) {
            CTX.setLineWidth(lineWidth1px);
            drawSmallRectangularHandle(toolCtx, boundsP12.x, boundsP12.y, fill, STROKE, rotAngle);
            drawSmallRectangularHandle(toolCtx, boundsP34.x, boundsP34.y, fill, STROKE, rotAngle);
        }

        // Draw locked indicator, if shape is not editable
        if (!editable) {
            drawCrossedHandle(CTX, boundsP1.x, boundsP1.y, fill, STROKE);
            drawCrossedHandle(CTX, boundsP2.x, boundsP2.y, fill, STROKE);
            drawCrossedHandle(CTX, boundsP3.x, boundsP3.y, fill, STROKE);
            drawCrossedHandle(CTX, boundsP4.x, boundsP4.y, fill, STROKE);
        }

        CTX.restore();
    }

    protected void drawEditablePath(final GraphicsContext CTX, final GNode<Path> SEL_NODE) {
        if (null == SEL_NODE) return;
        // selectedPathPoints is rebuilt from the shape on every draw, so it always matches the
        // current path. Each point stores its role (0 = anchor, 1/2 = control point) and the
        // segment type it came from.
        selectedPathPoints.clear();
        PathIterator pathIterator = SEL_NODE.getShape().getPathIterator(new Affine());
        double[] seg = new double[6];
        while(!pathIterator.isDone()) {
            int segType = pathIterator.currentSegment(seg);
            switch(segType) {
                case 0 -> { // move to
                    selectedPathPoints.add(new PathPoint(seg[0], seg[1], 0, 0));
                }
                case 1 -> { // line to
                    selectedPathPoints.add(new PathPoint(seg[0], seg[1], 0, 1));
                }
                case 2 -> { // quad to
                    selectedPathPoints.add(new PathPoint(seg[0], seg[1], 1, 2));
                    selectedPathPoints.add(new PathPoint(seg[2], seg[3], 0, 2));
                }
                case 3 -> { // cubic to
                    selectedPathPoints.add(new PathPoint(seg[0], seg[1], 1, 3));
                    selectedPathPoints.add(new PathPoint(seg[2], seg[3], 2, 3));
                    selectedPathPoints.add(new PathPoint(seg[4], seg[5], 0, 3));
                }
            }
            pathIterator.next();
        }
        CTX.save();
        final Paint CTRL_POINT_FILL   = Color.WHITE;
        final Paint CTRL_POINT_STROKE = getSelectionToolStroke();
        final Paint START_POINT_FILL  = getMoveToStroke();
        CTX.setLineWidth(lineWidth1px);
        final int SIZE = selectedPathPoints.size();
        // The loop needs a point before and after each index, so the first and last entries are
        // skipped here and drawn after the loop. An empty path makes the get(0) below throw.
        for (int i = 1 ; i < SIZE -1; i++) {
            PathPoint lastPoint = selectedPathPoints.get(i - 1);
            PathPoint point     = selectedPathPoints.get(i);
            PathPoint nextPoint = selectedPathPoints.get(i + 1);
            switch (point.getType()) {
                case 0 -> { // Point
                    // A control point that sits exactly on its anchor is not drawn, so no handle
                    // shows up for a degenerate curve.
                    if (lastPoint.getType() > 0 && !lastPoint.equals(point)) {
                        CTX.strokeLine(lastPoint.getX(), lastPoint.getY(), point.getX(), point.getY());
                        drawCircularHandle(CTX, lastPoint.x, lastPoint.y, CTRL_POINT_FILL, CTRL_POINT_STROKE);
                    }
                    if (nextPoint.getType() > 0) CTX.strokeLine(point.getX(), point.getY(), nextPoint.getX(), nextPoint.getY());
                    // An anchor that comes from a move-to gets the move-to color, which marks
                    // where each subpath starts.
                    drawRectangularHandle(CTX, point.x, point.y, CTRL_POINT_FILL, 0 == point.getSegType() ? START_POINT_FILL : CTRL_POINT_STROKE);
                }
                case 1, 2 -> { // Control Point 1 or Control Point 2
                    if (0 == lastPoint.getType()) {
                        CTX.strokeLine(lastPoint.getX(), lastPoint.getY(), point.getX(), point.getY());
                        drawRectangularHandle(CTX, lastPoint.x, lastPoint.y, CTRL_POINT_FILL, 0 == lastPoint.getSegType() ? START_POINT_FILL : CTRL_POINT_STROKE);
                    }
                    if (0 == nextPoint.getType()) CTX.strokeLine(point.getX(), point.getY(), nextPoint.getX(), nextPoint.getY());
                    if (!point.equals(lastPoint) && !point.equals(nextPoint)) drawCircularHandle(CTX, point.x, point.y, CTRL_POINT_FILL, CTRL_POINT_STROKE);
                }
            }
        }
        // Draw start and end point
        PathPoint firstPoint = selectedPathPoints.get(0);
        PathPoint lastPoint  = selectedPathPoints.get(SIZE - 1);
        drawRectangularHandle(CTX, firstPoint.getX(), firstPoint.getY(), CTRL_POINT_FILL, getMoveToStroke());
        drawRectangularHandle(CTX, lastPoint.getX(), lastPoint.getY(), CTRL_POINT_FILL, CTRL_POINT_STROKE);
        CTX.restore();

        // Index 0 never gets a highlight. selectedPointIndex is read as the x slot in the flat
        // coordinate array, with y at the next slot. Only index < length is checked, so an odd
        // index or the last index would read past the end.
        if (selectedPointIndex > 0) {
            double[] points = SEL_NODE.getShape().getPointsNoClone();
            if (selectedPointIndex < points.length) {
                double sx = points[selectedPointIndex];
                double sy = points[selectedPointIndex + 1];
                CTX.save();
                CTX.setFill(getSelectionToolStroke());
                CTX.fillRect(sx - halfRectSize, sy - halfRectSize, rectSize, rectSize);
                CTX.restore();
            }
        }
    }

    protected void drawMeasureTool(final GraphicsContext CTX) {
        // Measures from the fixed first point to the current mouse position. measurePoint1 must be
        // set before this is called.
        drawMeasureTool(CTX, measurePoint1, new Point(mouseXInView, mouseYInView));
    }
    protected void drawMeasureTool(final GraphicsContext CTX, final Point POINT1, final Point POINT2) {
        final double  BEGIN_X        = POINT1.getX();
        final double  BEGIN_Y        = POINT1.getY();
        final double  END_X          = POINT2.getX();
        final double  END_Y          = POINT2.getY();
        final double  END_LEN        = 4 / canvasScale;
              double  px             = BEGIN_Y - END_Y;
              double  py             = END_X - BEGIN_X;
              // px/py is the direction (dx, dy) turned by 90 degrees, scaled to END_LEN so the end
              // tick keeps the same length on screen at any zoom. Example: canvasScale 2, BEGIN
              // (0,0), END (30,40) gives (-40,30) * (2/50) = (-1.6, 1.2). If both points are
              // equal, hypot is 0 and px/py become NaN.
              double  len            = END_LEN / Math.hypot(px, py);
              px *= len;
              py *= len;
        final double  DIST           = Helper.distance(BEGIN_X, BEGIN_Y, END_X, END_Y);
        // A meter-per-pixel factor of 1 means no scale is set, so the distance is shown in image
        // pixels by dividing out the image scale; any other factor shows meters with one decimal
        // place.
        final String  DIST_TEXT      = getMeterForPixel() == 1 ? String.format(Locale.US, "%.0fpx", (DIST / imageScaleX)) : String.format(Locale.US, "%.1fm", pixelToMeter(DIST));
        final double  TEXT_ANGLE     = Helper.getAngleFromXY(END_X, END_Y, BEGIN_X, BEGIN_Y) - 90;
        final Point   MIDDLE_POINT   = Helper.pointOnLine(BEGIN_X, BEGIN_Y, END_X, END_Y, DIST / 2.0);
        final double  ANGLE          = Helper.getAngleFromXY(END_X, END_Y, BEGIN_X, BEGIN_Y);
        final double  ANGLE_HANDLE_Y = 20 / canvasScale;

        CTX.save();
        if (isMeasureAngleVisible()) {
            CTX.setStroke(getMeasureAngleToolStroke());
            CTX.setLineWidth(lineWidth1px);
            CTX.strokeLine(BEGIN_X, BEGIN_Y, BEGIN_X, BEGIN_Y - ANGLE_HANDLE_Y);
            CTX.beginPath();
            // The arc starts at 90 degrees, the upward reference line drawn above, and sweeps by
            // the negated angle so it runs toward the measure line.
            CTX.arc(BEGIN_X, BEGIN_Y, ANGLE_HANDLE_Y, ANGLE_HANDLE_Y, 90, -ANGLE);
            CTX.stroke();
        }
        // Stroke gets a white outline
        CTX.setStroke(Color.WHITE);
        CTX.setLineWidth(lineWidth2px);
        CTX.strokeLine(BEGIN_X + px, BEGIN_Y + py, BEGIN_X - px, BEGIN_Y - py);
        CTX.strokeLine(BEGIN_X, BEGIN_Y, END_X, END_Y);
        // Now we draw the main tool
        CTX.setStroke(getMeasureToolStroke());
        CTX.setLineWidth(lineWidth1_5px);
        CTX.strokeLine(BEGIN_X + px, BEGIN_Y + py, BEGIN_X - px, BEGIN_Y - py);
        CTX.strokeLine(BEGIN_X, BEGIN_Y, END_X, END_Y);
        CTX.setFill(getMeasureToolTextFill());
        CTX.setStroke(getMeasureToolTextFill());
        CTX.setLineWidth(lineWidth1_5px);
        CTX.setTextBaseline(VPos.BOTTOM);
        CTX.setTextAlign(TextAlignment.CENTER);
        CTX.translate(MIDDLE_POINT.getX(), MIDDLE_POINT.getY());
        // Between 180 and 360 degrees the label would read upside down, so it is turned by a
        // further half turn; the BOTTOM baseline then puts it on the other side of the line.
        if (ANGLE > 180 && ANGLE < 360) {
            CTX.rotate(TEXT_ANGLE + 180);
        } else {
            CTX.rotate(TEXT_ANGLE);
        }
        CTX.setFont(Font.font("Monospaced", fontSize));
        // The distance is passed as the maximum width, so the label is squeezed rather than
        // running past a short measure line.
        CTX.strokeText(DIST_TEXT, 0, 0, DIST);
        if (isMeasureAngleVisible()) {
            CTX.setStroke(getMeasureAngleToolStroke());
            CTX.setTextBaseline(VPos.TOP);
            CTX.setFont(Font.font("Monospaced", fontSizeSmall));
            // Drawn with the TOP baseline just below the distance label, which uses the BOTTOM
            // baseline, so the two texts sit on either side of the measure line without
            // overlapping.
            CTX.strokeText(String.format(Locale.US, "%.1f\u00B0", ANGLE), 0, lineWidth2px);
        }
        CTX.restore();
    }
}
