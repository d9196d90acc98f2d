package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.event.NodeResizeEvent;
import eu.hansolo.fx.gedit.event.NodeRotationEvent;
import eu.hansolo.fx.gedit.event.NodeTransformEvent;
import eu.hansolo.fx.gedit.event.NodeTranslationEvent;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.geometry.transform.Affine;
import eu.hansolo.fx.gedit.tools.CtxDimension;
import eu.hansolo.fx.gedit.tools.Direction;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.anchor.Anchor;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import eu.hansolo.fx.gedit.tree.GNodeType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.beans.DefaultProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;

@DefaultProperty("children")
public class Editor extends Region {
    // ******************** Members *******************************************
    protected RectBounds        virtualBounds;


    protected double                                imageScaleX;
    protected CtxDimension                          canvasDim;
    protected double                                canvasScale;
    private Anchor                                  anchor;
    private double                                  lastSnappedX;
    private double                                  lastSnappedY;
    protected double mouseXInView;
    protected double mouseYInView;
    private double                                  lastMouseXInView;
    private double                                  lastMouseYInView;
    private Point                                   oldPos;
    protected RectBounds selectionBounds;
    protected Path                                  selectedPath;
    protected Path                                  parentPath;
    private boolean                                 changeNodeRotation;
    private boolean                                 changeNodeTop;
    private boolean                                 changeNodeRight;
    private boolean                                 changeNodeBottom;
    private boolean                                 changeNodeLeft;
    protected Point boundsP1;
    protected Point boundsP3;
    private Tooltip                                 tooltip;
    protected ObservableList<GNode<Path>> nodes;

    protected List<GNode<Path>>                     nodesToRender;
    protected Consumer<GNode<Path>> nodeTranslationEvtConsumer;
    protected Consumer<GNode<Path>> nodeRotationEvtConsumer;
    protected Consumer<GNode<Path>> nodeResizeEvtConsumer;
    protected Consumer<GNode<Path>> nodeTransformConsumer;

    // ******************** Methods *******************************************
    private void transformNode(final GNode<Path> NODE) {
        if (null == NODE) { return; }

        final double dX = getSnappedX() - lastSnappedX;
        final double dY = getSnappedY() - lastSnappedY;

        if (dX != 0 || dY != 0) {
            if (changeNodeTop || changeNodeRight || changeNodeBottom || changeNodeLeft) {

                final double rotAngle      = NODE.getRotationAngle();
                final double rotAngleRad   = Math.toRadians(rotAngle);
                final Affine rotate        = new Affine();
                rotate.rotate(-rotAngleRad);

                final Path  oldPath                = NODE.getShape();
                // The shape is turned back by the node's rotation so that scaling along one axis
                // moves the node's own sides, not the screen axes.
                final Path  originalPath           = (Path) rotate.createTransformedShape(oldPath);
                final RectBounds originalPathBounds = originalPath.getBounds();

                final double minX = originalPathBounds.getMinX();
                final double minY = originalPathBounds.getMinY();
                final double w    = originalPathBounds.getWidth();
                final double h    = originalPathBounds.getHeight();

                final double step = getSnapToGrid() ? getGridStep() * imageScaleX : 1.0 / canvasScale;
                // The drag length is snapped to the grid step (scaled to the image) when snapping
                // is on, otherwise to one view pixel in canvas units.
                double dist       = Helper.roundTo(Math.sqrt((getSnappedX() - lastSnappedX) * (getSnappedX() - lastSnappedX) + (getSnappedY() - lastSnappedY) * (getSnappedY() - lastSnappedY)), step);

                // atan2 gives -180..180 with y pointing down, so adding 810 (two full turns plus
                // 90) shifts screen-up to 0 and keeps the value positive before % 360. For
                // example, a straight-up drag gives atan2 = -90, and (-90 + 810) % 360 = 0.
                double dragAngle = (Math.toDegrees(Math.atan2(mouseYInView - lastMouseYInView, mouseXInView - lastMouseXInView)) + 810) % 360;

                Path path = new Path();
                // The drag direction is taken relative to the node's own rotation, so the switches
                // below read it in the node's unrotated frame.
                double deltaAngle              = (dragAngle - rotAngle);
                final Direction deltaDirection = Direction.getByAngle(deltaAngle);

                Affine transform = new Affine();

                if (changeNodeTop) {
                    switch(deltaDirection) {
                        // Dragging away from the grabbed side grows the node and dragging toward
                        // it shrinks it. Drags along the side (E or W here) leave the size
                        // unchanged.
                        case N  : dist *= +1; break;
                        case NE : dist *= +1; break;
                        case E  : dist  = 0d; break;
                        case SE : dist *= -1; break;
                        case S  : dist *= -1; break;
                        case SW : dist *= -1; break;
                        case W  : dist  = 0d; break;
                        case NW : dist *= +1; break;
                        default : break;
                    }

                    // For example, h = 100 and dist = 10 give scaleY = 1.1.
                    final double scaleY  = (h + dist) / h;
                    // The pivot is the bottom edge (centerY + h/2), so the bottom stays fixed
                    // while the top follows the mouse.
                    transform.translate(originalPathBounds.getCenterX(), originalPathBounds.getCenterY() + h / 2);
                    transform.scale(1, scaleY);
                    transform.translate(-originalPathBounds.getCenterX(), -originalPathBounds.getCenterY() - h / 2);
                    path = (Path) transform.createTransformedShape(originalPath);

                } else if (changeNodeRight) {
                    switch(deltaDirection) {
                        case N  : dist  = 0d; break;
                        case NE : dist *= +1; break;
                        case E  : dist *= +1; break;
                        case SE : dist *= +1; break;
                        case S  : dist  = 0d; break;
                        case SW : dist *= -1; break;
                        case W  : dist *= -1; break;
                        case NW : dist *= -1; break;
                        default : break;
                    }

                    final double scaleX = (w + dist) / w;
                    // The pivot is the left edge (centerX - w/2), so only the right side moves.
                    transform.translate(originalPathBounds.getCenterX() - w / 2, originalPathBounds.getCenterY());
                    transform.scale(scaleX, 1);
                    transform.translate(-originalPathBounds.getCenterX() + w / 2, -originalPathBounds.getCenterY());
                    path = (Path) transform.createTransformedShape(originalPath);

                } else if (changeNodeBottom) {
                    switch(deltaDirection) {
                        case N  : dist *= -1; break;
                        case NE : dist *= -1; break;
                        case E  : dist  = 0d; break;
                        case SE : dist *= +1; break;
                        case S  : dist *= +1; break;
                        case SW : dist *= +1; break;
                        case W  : dist  = 0d; break;
                        case NW : dist *= -1; break;
                        default : break;
                    }

                    final double scaleY  = (h + dist) / h;
                    // The pivot is the top edge, so only the bottom side moves.
                    transform.translate(originalPathBounds.getCenterX(), originalPathBounds.getCenterY() - h / 2);
                    transform.scale(1, scaleY);
                    transform.translate(-originalPathBounds.getCenterX(), -originalPathBounds.getCenterY() + h / 2);
                    path = (Path) transform.createTransformedShape(originalPath);

                } else if (changeNodeLeft) {
                    switch(deltaDirection) {
                        case N  : dist  = 0d; break;
                        case NE : dist *= -1; break;
                        case E  : dist *= -1; break;
                        case SE : dist *= -1; break;
                        case S  : dist  = 0d; break;
                        case SW : dist *= +1; break;
                        case W  : dist *= +1; break;
                        case NW : dist *= +1; break;
                        default : break;
                    }

                    final double scaleX  = (w + dist) / w;
                    // The pivot is the right edge, so only the left side moves.
                    transform.translate(originalPathBounds.getCenterX() + w / 2, originalPathBounds.getCenterY());
                    transform.scale(scaleX, 1);
                    transform.translate(-originalPathBounds.getCenterX() - w / 2, -originalPathBounds.getCenterY());
                    path = (Path) transform.createTransformedShape(originalPath);
                }

                // These bounds come from the unrotated, scaled path. The bounds checks, the
                // minimum-size test and the tooltip below all use them rather than the bounds of
                // the rotated-back path.
                final RectBounds pathBounds = path.getBounds();
                if (GNodeShapeType.ROUNDED_RECTANGLE == NODE.getShapeType()) {
                    // A rounded rectangle is rebuilt from its new bounds so its corner radii keep
                    // their size instead of being stretched by the scale.
                    path = Helper.createRoundedRectangle(pathBounds.getMinX(), pathBounds.getMinY(), pathBounds.getWidth(), pathBounds.getHeight(), NODE.getCornerRadii());
                }

                // Rotate path
                transform = new Affine();
                // The node's rotation is applied again so the stored shape keeps its angle.
                transform.rotate(rotAngleRad);
                path      = (Path) transform.createTransformedShape(path);

                // Check if new path is inside the virtualBounds
                if (null != virtualBounds && (pathBounds.getMinX() < virtualBounds.getMinX() || pathBounds.getMinY() < virtualBounds.getMinY() || pathBounds.getMaxX() > virtualBounds.getMaxX() || pathBounds.getMaxY() > virtualBounds.getMaxY())) { return; }

                // Check if new path is inside the canvas
                if (getClampToCanvas()) {
                    if (pathBounds.getMinX() < 0 || pathBounds.getMinY() < 0 || pathBounds.getMaxX() > canvasDim.getWidth() || pathBounds.getMaxY() > canvasDim.getHeight()) { return; }
                }

                // Check children
                if (NODE.hasChildren()) {
                    for (GNode<Path> child : NODE.getChildren()) {
                        // Every child must still fit inside the resized shape.
                        if (!Helper.isShape1InsideShape2(child.getShape(), path)) { return; }
                    }
                }

                // Check parent
                final GNode<Path> parent = NODE.getParent();
                if (null != parent) {
                    // Only a parent of type NODE limits the size of its child.
                    if (GNodeType.NODE == parent.getNodeType()) {
                        if (!Helper.isShape1InsideShape2(path, parent.getShape())) { return; }
                    }
                }

                // Check if node overlaps other nodes on same depth level
                if (!getNodesCanOverlap() && isOverlapping(NODE, path.getBounds())) { return; }

                if (null != path) {
                    // Results of 1 unit or less in either dimension are not stored, but the resize
                    // event and the consumer below still fire.
                    if (pathBounds.getWidth() > 1 && pathBounds.getHeight() > 1) {
                        NODE.setShape(path, true);
                    }
                }
                fireEditorEvent(new NodeResizeEvent(Editor.this, NODE, path, oldPath));
                if (null != nodeResizeEvtConsumer) { nodeResizeEvtConsumer.accept(NODE); }

                selectedPath = null;
                updateSelectedNodeBounds();

                drawBottomLayer();
                drawToolLayer();

                // A factor of 1 means no metric scale is set, so the size is shown in pixels.
                if (getMeterForPixel() == 1) {
                    tooltip.setText(String.format(Locale.US, "w: %.1f px\nh: %.1f px", pathBounds.getWidth(), pathBounds.getHeight()));
                } else {
                    // Dividing by imageScaleX converts to image pixels before the conversion to
                    // meters.
                    tooltip.setText(String.format(Locale.US, "w: %.1f m\nh: %.1f m", pixelToMeter(pathBounds.getWidth() / imageScaleX), pixelToMeter(pathBounds.getHeight() / imageScaleX)));
                }
            } else if (changeNodeRotation) {
                final RectBounds bounds   = new RectBounds(boundsP1.x, boundsP1.y, boundsP3.x, boundsP3.y);
                // The rotation step is the change in the pointer's angle around the selection
                // center between the previous and current snapped positions.
                final double     oldAngle = Math.toDegrees(Math.atan2(lastSnappedY - bounds.getCenterY(), lastSnappedX - bounds.getCenterX()));
                final double     angle    = Math.toDegrees(Math.atan2(getSnappedY() - bounds.getCenterY(), getSnappedX() - bounds.getCenterX()));

                NODE.rotateBy(angle - oldAngle, bounds.getCenterX(), bounds.getCenterY());
                // This maps the angle into 0..360 for any input of -720 or more. For example, 90
                // stays 90 and -90 becomes 270.
                final double rotAngle = (NODE.getRotationAngle() - 90 + 810) % 360;
                fireEditorEvent(new NodeRotationEvent(Editor.this, NODE, rotAngle, oldAngle, bounds.getCenter(null)));

                if (null != nodeRotationEvtConsumer) { nodeRotationEvtConsumer.accept(NODE); }

                tooltip.setText(String.format(Locale.US, "%.0f \u00b0", rotAngle));
            } else {
                // A node locked on an axis ignores the drag component along that axis.
                final double       deltaX    = NODE.isMovableX() ? dX : 0;
                final double       deltaY    = NODE.isMovableY() ? dY : 0;

                // The limits are tested against the whole selection box shifted by the delta, not
                // against the node's own shape.
                final RectBounds tmpBounds = new RectBounds(selectionBounds.getMinX() + deltaX, selectionBounds.getMinY() + deltaY, selectionBounds.getMaxX() + deltaX, selectionBounds.getMaxY() + deltaY);

                // Check if new bounds are inside the virtualBounds
                if (null != virtualBounds && getClampToCanvas() && (tmpBounds.getMinX() < virtualBounds.getMinX() || tmpBounds.getMinY() < virtualBounds.getMinY() || tmpBounds.getMaxX() > virtualBounds.getMaxX() || tmpBounds.getMaxY() > virtualBounds.getMaxY())) {
                    return;
                }

                // Check if new bounds are inside the canvasBounds
                if (getClampToCanvas() && (tmpBounds.getMinX() < 0 || tmpBounds.getMinY() < 0 || tmpBounds.getMaxX() > canvasDim.getWidth() || tmpBounds.getMaxY() > canvasDim.getHeight())) {
                    return;
                }

                if (!getNodesCanOverlap() && isOverlapping(NODE, tmpBounds)) { return; }

                // Positions are captured before and after the move for the translation event.
                Point oldPos = new Point(NODE.getPosition());
                NODE.translateBy(deltaX, deltaY, getBoundsCheckOnDrag(), true);
                Point pos = new Point(NODE.getPosition());
                updateSelectionBounds();

                fireEditorEvent(new NodeTranslationEvent(Editor.this, NODE, pos, oldPos));
                if (null != nodeTranslationEvtConsumer) { nodeTranslationEvtConsumer.accept(NODE); }
                if (isAlignmentSet()) {
                    tooltip.setText(String.format(Locale.US, "x: %.1f px\ny: %.1f px", tmpBounds.getMinX() * getScale(), tmpBounds.getMinY() * getScale()));
                } else {
                    tooltip.setText(String.format(Locale.US, "x: %.1f px\ny: %.1f px", tmpBounds.getMinX(), tmpBounds.getMinY()));
                }
            }
        }
    }

    private void dragNodes(final List<GNode<Path>> NODES) {
        if (null == NODES || NODES.isEmpty()) { return; }

        final double dX = getSnappedX() - lastSnappedX;
        final double dY = getSnappedY() - lastSnappedY;

        // Children of nodes in the list are removed from it so they are not passed to
        // translateNodes alongside their parents. The caller's list is modified in place.
        List<GNode<Path>> childrenToRemove = new ArrayList<>();
        for(GNode<Path> node : NODES){
            if (node.hasChildren()) {
                node.getChildren().forEach(childNode -> childrenToRemove.add(childNode));
            }
        }
        NODES.removeAll(childrenToRemove);

        translateNodes(NODES, dX, dY);
    }

    protected void translateNodes(final List<GNode<Path>> NODES, final double DX, final double DY) {
        // A zero delta does nothing and fires no events.
        if (DX == 0 && DY == 0) { return; }

        final double       deltaX    = DX;
        final double       deltaY    = DY;

        final RectBounds tmpBounds = new RectBounds(selectionBounds.getMinX() + deltaX, selectionBounds.getMinY() + deltaY, selectionBounds.getMaxX() + deltaX, selectionBounds.getMaxY() + deltaY);

        // Check if new bounds are inside the virtualBounds
        if (null != virtualBounds && getClampToCanvas() && (tmpBounds.getMinX() < virtualBounds.getMinX() || tmpBounds.getMinY() < virtualBounds.getMinY() || tmpBounds.getMaxX() > virtualBounds.getMaxX() || tmpBounds.getMaxY() > virtualBounds.getMaxY())) {
            return;
        }

        // Check if new bounds are inside the canvasBounds
        if (getClampToCanvas() && (tmpBounds.getMinX() < 0 || tmpBounds.getMinY() < 0 || tmpBounds.getMaxX() > canvasDim.getWidth() || tmpBounds.getMaxY() > canvasDim.getHeight())) {
            return;
        }

        List<NodeTranslationEvent> translationEvents = new ArrayList<>();
        for (GNode<Path> NODE : NODES) {
            // The overlap test uses the shifted selection box. A node that fails it stays put
            // while the others in the list still move.
            if (!getNodesCanOverlap() && isOverlapping(NODE, tmpBounds)) { continue; }

            Point oldPos = new Point(NODE.getPosition());
            NODE.translateBy(deltaX, deltaY, false);
            Point pos = new Point(NODE.getPosition());

            translationEvents.add(new NodeTranslationEvent(Editor.this, NODE, pos, oldPos));
        }
        // The selection bounds are refreshed before the events fire, so listeners see the new
        // state.
        updateSelectionBounds();

        // Fire NodeTranslation events
        translationEvents.forEach(e -> {
            fireEditorEvent(e);
            if (null != nodeTranslationEvtConsumer) { nodeTranslationEvtConsumer.accept(e.getNode()); }
        });

        if (isAlignmentSet()) {
            tooltip.setText(String.format(Locale.US, "x: %.1f px\ny: %.1f px", tmpBounds.getMinX() * getScale(), tmpBounds.getMinY() * getScale()));
        } else {
            tooltip.setText(String.format(Locale.US, "x: %.1f px\ny: %.1f px", tmpBounds.getMinX(), tmpBounds.getMinY()));
        }
    }

    private void resizeNode(final GNode<Path> SEL_NODE, final Orientation DIRECTION, final double VALUE) {
        // A copy of the node is taken before any change so the transform event can carry the old
        // state.
        final GNode<Path> oldSelNode     = SEL_NODE.copy();
        final double      rotAngle       = SEL_NODE.getRotationAngle();
        final double      rotAngleRad    = Math.toRadians(rotAngle);
        final Affine      rotate         = new Affine();
        rotate.rotate(-rotAngleRad);
        final Path path           = SEL_NODE.getShape();
        final Path deRotatedPath  = (Path) rotate.createTransformedShape(path);
        RectBounds pathBounds              = deRotatedPath.getBounds();

        final double      w              = pathBounds.getWidth();
        final double      h              = pathBounds.getHeight();

        final double step         = getSnapToGrid() ? getGridStep() * imageScaleX : 1.0 / canvasScale;
        // VALUE is the target width or height. It is snapped to the same step as dragging, and the
        // scale factor is that size over the current one. For example, w = 50 and VALUE = 80 give
        // a scaling of 1.6.
        double       roundedValue = Helper.roundTo(VALUE, step);

        final Pos anchorPosition = anchor.getPosition();
        Path      newScaledPath = new Path();
        Affine    transform     = new Affine();
        double    offsetX       = 0;
        double    offsetY       = 0;
        switch(DIRECTION) {
            case HORIZONTAL:
                final double scaling = roundedValue / w;
                switch(anchorPosition) {
                    case TOP_LEFT:
                    case BOTTOM_LEFT:
                    case CENTER_LEFT:
                        // A left anchor puts the pivot at centerX - w/2, the left edge, so the
                        // node grows to the right.
                        offsetX = w / 2;
                        offsetY = 0;
                        break;

                    case TOP_CENTER:
                    case BOTTOM_CENTER:
                    case CENTER:
                        offsetX = 0;
                        offsetY = 0;
                        break;

                    case TOP_RIGHT:
                    case CENTER_RIGHT:
                    case BOTTOM_RIGHT:
                        // A right anchor puts the pivot at the right edge, so the node grows to
                        // the left.
                        offsetX = -w / 2;
                        offsetY = 0;
                        break;
                }

                transform.translate(pathBounds.getCenterX() - offsetX, pathBounds.getCenterY() - offsetY);
                transform.scale(scaling, 1);
                transform.translate(-pathBounds.getCenterX() + offsetX, -pathBounds.getCenterY() - offsetY);
                newScaledPath = (Path) transform.createTransformedShape(deRotatedPath);
                break;

            case VERTICAL:
                final double scaling2 = roundedValue / h;
                switch(anchorPosition) {
                    case TOP_LEFT:
                    case TOP_CENTER:
                    case TOP_RIGHT:
                        offsetX = 0;
                        // A top anchor puts the pivot at centerY - h/2, the top edge, so the node
                        // grows downward.
                        offsetY = -h / 2;
                        break;

                    case CENTER_RIGHT:
                    case CENTER_LEFT:
                    case CENTER:
                        offsetX = 0;
                        offsetY = 0;
                        break;

                    case BOTTOM_RIGHT:
                    case BOTTOM_CENTER:
                    case BOTTOM_LEFT:
                        offsetX = 0;
                        // A bottom anchor puts the pivot at the bottom edge, so the node grows
                        // upward.
                        offsetY = h / 2;
                        break;
                }

                transform.translate(pathBounds.getCenterX() + offsetX, pathBounds.getCenterY() + offsetY);
                transform.scale(1, scaling2);
                transform.translate(-pathBounds.getCenterX() - offsetX, -pathBounds.getCenterY() - offsetY);
                newScaledPath = (Path) transform.createTransformedShape(deRotatedPath);
                break;
        }

        // Rotate newPath back
        transform = new Affine();
        // The scaled path is rotated back to the node's angle before the checks.
        transform.rotate(rotAngleRad);
        newScaledPath = (Path) transform.createTransformedShape(newScaledPath);

        pathBounds = newScaledPath.getBounds();
        // Check if parent contains bounds of child
        if (null != SEL_NODE.getParent()) {
            final Path parentPath = SEL_NODE.getParent().getShape().getAsPath();
            // If the parent shape does not contain the new bounds, the original path is kept and
            // the size test below uses its unrotated bounds.
            if (!parentPath.contains(pathBounds)) {
                newScaledPath = path;
                pathBounds    = deRotatedPath.getBounds();
            }
        }

        // If node has children check if bounds of node contain children
        if (SEL_NODE.hasChildren()) {
            final RectBounds childBounds = SEL_NODE.getBoundsOfChildren();
            double pathArea  = pathBounds.getWidth() * pathBounds.getHeight();
            double childArea = childBounds.getWidth() * childBounds.getHeight();
            // Only the areas are compared, not the positions, when deciding whether the children
            // still fit.
            if (pathArea < childArea) {
                newScaledPath = path;
                pathBounds    = deRotatedPath.getBounds();
            }
        }


        if (null != newScaledPath) {
            if (pathBounds.getWidth() > 1 && pathBounds.getHeight() > 1) {
                SEL_NODE.setShape(newScaledPath, true);
            }
        }

        selectedPath = null;
        updateSelectedNodeBounds();

        drawBottomLayer();
        drawToolLayer();

        // Sending transform event
        fireEditorEvent(new NodeTransformEvent(Editor.this, SEL_NODE, oldSelNode));
        // The transform event fires even when the shape was left unchanged.
        if (null == nodeTransformConsumer) { return; }
        nodeTransformConsumer.accept(SEL_NODE);
    }

    /**
     * Only nodes in nodesToRender at the same depth are considered. The test uses bounding-box
     * intersection, not the exact shapes, and the node itself is skipped via equals.
     */
    protected <T extends GNode> boolean isOverlapping(final T NODE, final RectBounds BOUNDS_TO_CHECK) {
        boolean overlap   = false;
        final int depth         = NODE.getDepth();
        final List<GNode<Path>> nodesAtSameDepth = nodesToRender.stream().filter(n -> n.getDepth() == depth).collect(Collectors.toList());
        for (GNode n : nodesAtSameDepth) {
            if (n.equals(NODE)) { continue; }
            if (BOUNDS_TO_CHECK.intersects(n.getBounds())) {
                overlap = true;
                break;
            }
        }
        return overlap;
    }

}
