package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.PathPoint;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.geometry.transform.Affine;
import eu.hansolo.fx.gedit.tools.CtxBounds;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.SelectionType;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeEvent;
import eu.hansolo.fx.gedit.tree.GNodeEventType;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import eu.hansolo.fx.gedit.tree.GNodeType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javafx.beans.DefaultProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;

@DefaultProperty("children")
public class Editor extends Region {
    protected static       double      halfRectSize;
    protected static       double      smallRectSize;
    protected static       double      halfSmallRectSize;
    protected static       double      circleSize;
    protected static       double      circleRadius;
    protected static       volatile long                                           lastNodeBoundsUpdate;

    protected              Rectangle                                      viewport;
    protected              double                                         vpMinX;
    protected              double                                         vpMinY;

    protected              double                                         vpMaxX;
    protected              double                                         vpMaxY;
    protected              double                                         vpWidth;
    protected              double                                         vpHeight;

    protected              Bounds                                         scrollPaneVPBounds;

    protected static       volatile double                                width;
    protected static       volatile double                                height;

    protected              GraphicsContext                                toolCtx;

    protected              ScrollPane                                     scrollPane;
    protected              double                                         imageScaleX;
    protected              double                                         imageScaleY;
    protected              double                                         canvasOriginX;
    protected              double                                         canvasOriginY;
    protected              double                                         canvasScale;
    protected              double                                         mouseXInView;
    protected              double                                         mouseYInView;
    protected              RectBounds                                     selectionBounds;
    protected              Path                                           polygonLasso;
    protected              List<PathPoint>                                selectedPathPoints;
    protected              int                                            selectedPathPointIndex;
    protected              int                                            selectedPointIndex;

    private CtxBounds rotationHandle;
    private CtxBounds topHandle;
    private CtxBounds rightHandle;
    private CtxBounds bottomHandle;
    private CtxBounds leftHandle;

    protected Point boundsP1;
    protected Point boundsP12;
    protected Point boundsP2;
    protected Point boundsP23;
    protected Point boundsP3;
    protected Point boundsP34;
    protected Point boundsP4;
    protected Point boundsP41;

    protected static volatile boolean                  isCtrlDown;
    protected static volatile boolean                  isShiftDown;

    protected        ObservableList<GNode<Path>>                               nodes;
    protected        List<GNode<Path>>                                         nodesToRender;
    private          List<GNode<Path>>                                         nodesToRemove;


    /**
     * Hit-tests the top-most nodes first. A hit there decides the selection and skips the regular
     * tree walk. It returns true only when shift-clicking an already selected top node, which
     * queues that node in nodesToRemove for the caller to deselect.
     */
    private boolean selectNodeAtMousePositionInclTopMost(final List<GNode<Path>> NODES) {
        final List<GNode<Path>> OLD_SELECTION = new ArrayList<>(getSelection());
        final List<GNode<Path>> NODES_ON_TOP = getNodesOnTop();
        for (GNode<Path> node : NODES_ON_TOP) {
            if (!node.isSelectable()) continue;
            if (node.getShape().contains(mouseXInView, mouseYInView)) {
                if (isShiftDown) {
                    if (OLD_SELECTION.contains(node)) {
                        nodesToRemove.add(node);
                        return true;
                    } else {
                        addToSelection(node);
                    }
                } else {
                    setSelection(node);
                }
                // The event carries both the new selection and the snapshot taken before any
                // change, so listeners can compare them.
                node.fireGNodeEvent(new GNodeEvent<>(node, GNodeEventType.NODE_SELECTED, getSelection(), OLD_SELECTION));
                return false;
            }
        }
        // The depth starts at -1 so that the first increment makes depth 0 for the first level of
        // NODES.
        return selectNodeAtMousePosition(NODES, -1, OLD_SELECTION);
    }
    /**
     * Selects the first node in NODES under the mouse position and stops at the first hit. It
     * returns true when nodesToRemove is not empty after the walk, which signals the caller to
     * remove those nodes from the selection. OLD_SELECTION must be the selection as it was before
     * this click.
     */
    private boolean selectNodeAtMousePosition(final List<GNode<Path>> NODES, int depth, final List<GNode<Path>> OLD_SELECTION) {
        GNode<Path> selNode = null;
        for (GNode<Path> childNode : NODES) {
            final Path SHAPE = childNode.getShape();
            if (null == SHAPE) continue;
            if (GNodeShapeType.LINE == childNode.getShapeType()) {
                // Lines have no area, so they are hit-tested with a small square of side
                // smallRectSize centered on the mouse position instead of a point test.
                if (SHAPE.intersects((mouseXInView - halfSmallRectSize), (mouseYInView - halfSmallRectSize), smallRectSize, smallRectSize)) {
                    setSelection(childNode);
                    depth++;
                    if (childNode.getDepth() == depth) {
                        // Depth has been reached, so this is the selected node
                        final GNode<Path> PARENT = childNode.getParent();
                        // A line inside a group selects the whole group. A line that is top-level
                        // or has a NODE parent selects itself.
                        if (null == PARENT || GNodeType.NODE == PARENT.getNodeType()) {
                            selNode = childNode;
                        } else if (null != PARENT && GNodeType.GROUP == PARENT.getNodeType()) {
                            setSelection(PARENT);
                            selNode = PARENT;
                        }
                    }
                    break;
                }
            } else {
                if (!SHAPE.contains(mouseXInView, mouseYInView)) continue;
                // If shift key is pressed and node is already selected, remove it from selection
                if (isShiftDown && OLD_SELECTION.contains(childNode)) {
                    // Shift-clicking the only selected node clears everything. nodesToRemove is
                    // emptied, so the method returns false and no separate removal is needed.
                    if (OLD_SELECTION.size() == 1) {
                        clearSelection();
                        nodesToRemove.clear();
                    } else {
                        nodesToRemove.add(childNode);
                    }
                    break;
                }
                if (isShiftDown) {
                    addToSelection(childNode);
                } else if (isCtrlDown) {
                    // With ctrl held, a node without a parent leaves the selection unchanged.
                    if (childNode.hasParent()) {
                        if (childNode.getParent().getDepth() == 1) {
                            setSelection(childNode.getParent());
                        } else {
                            setSelection(childNode);
                        }
                    }
                } else {
                    setSelection(childNode);
                }
                depth++;
                if (childNode.getDepth() == depth) {
                    // Depth has been reached, so this is the selected node
                    final GNode<Path> PARENT = childNode.getParent();
                    if (null == PARENT) {
                        // For a top-level hit with shift held, the earlier selection is added back
                        // alongside the clicked node.
                        if (isShiftDown && !OLD_SELECTION.isEmpty()) {
                            addToSelection(OLD_SELECTION);
                        }
                        selNode = childNode;
                    } else if (GNodeType.NODE == PARENT.getNodeType()) {
                        selNode = childNode;
                    } else {
                        // Clicking a child of a GROUP first selects the group. Only when that
                        // group is already the sole selection does the click go through to the
                        // child.
                        final GNode<Path> FORMER_SELECTED_NODE = (null != OLD_SELECTION && OLD_SELECTION.size() == 1) ? OLD_SELECTION.get(0) : null;
                        if (null != FORMER_SELECTED_NODE && FORMER_SELECTED_NODE.equals(PARENT)) {
                            selNode = childNode;
                        } else {
                            setSelection(PARENT);
                            selNode = PARENT;
                        }
                    }
                }
                break;
            }
        }

        // The bottom and tool layers are redrawn before the single-node outline is painted onto
        // toolCtx, so the outline is not erased.
        if (null != selNode) {
            drawBottomLayer();
            drawToolLayer();
            drawSingleNodeSelection(toolCtx, selNode);
        }
        return !nodesToRemove.isEmpty(); // return true if at least 1 node has to be removed otherwise false
    }
    /**
     * This recursive variant walks into selectable children, applying the visibility filter unless
     * invisible nodes are selectable. It fires the selection events itself and updates the handle
     * bounds.
     */
    private boolean selectNodeAtMousePosition_OLD(final List<GNode<Path>> NODES, int depth, final List<GNode<Path>> OLD_SELECTION) {
        for (GNode<Path> childNode : NODES) {
            final Path SHAPE = childNode.getShape();
            if (null == SHAPE) continue;
            if (GNodeShapeType.LINE == childNode.getShapeType()) {
                if (SHAPE.intersects((mouseXInView - halfSmallRectSize), (mouseYInView - halfSmallRectSize), smallRectSize, smallRectSize)) {
                    setSelection(childNode);
                    depth++;
                    if (childNode.getDepth() == depth) {
                        // Depth has been reached, so this is the selected node
                        // Fire selection event
                        final GNode<Path> PARENT = childNode.getParent();
                        if (null == PARENT || GNodeType.NODE == PARENT.getNodeType()) {
                            childNode.fireGNodeEvent(new GNodeEvent<>(childNode, GNodeEventType.NODE_SELECTED, childNode, OLD_SELECTION));
                        } else if (null != PARENT && GNodeType.GROUP == PARENT.getNodeType()) {
                            setSelection(PARENT);
                            PARENT.fireGNodeEvent(new GNodeEvent<>(PARENT, GNodeEventType.NODE_SELECTED, getSelection(), OLD_SELECTION));
                        }
                        updateSelectedNodeBounds();
                        drawBottomLayer();
                        drawToolLayer();
                    }
                    break;
                }
            } else {
                if (!SHAPE.contains(mouseXInView, mouseYInView)) continue;
                // If shift key is pressed and node is already selected, remove it from selection
                if (isShiftDown && OLD_SELECTION.contains(childNode)) {
                    if (OLD_SELECTION.size() == 1) {
                        clearSelection();
                        nodesToRemove.clear();
                    } else {
                        nodesToRemove.add(childNode);
                    }
                    break;
                }
                if (isCtrlDown) {
                    if (childNode.hasParent()) {
                        if (childNode.getParent().getDepth() == 1) {
                            setSelection(childNode.getParent());
                        } else {
                            setSelection(childNode);
                        }
                    }
                } else {
                    setSelection(childNode);
                }
                depth++;
                if (getSelectInvisibleNodes()) {
                    selectNodeAtMousePosition_OLD(childNode.getSelectableNodes(), depth, OLD_SELECTION);
                } else {
                    selectNodeAtMousePosition_OLD(childNode.getSelectableNodes().stream().filter(node -> node.isVisible()).collect(Collectors.toList()), depth, OLD_SELECTION);
                }
                if (childNode.getDepth() == depth) {
                    // Depth has been reached, so this is the selected node
                    // Fire selection event
                    final GNode<Path> PARENT = childNode.getParent();
                    if (null == PARENT) {
                        if (isShiftDown && !OLD_SELECTION.isEmpty()) {
                            addToSelection(OLD_SELECTION);
                        }
                        childNode.fireGNodeEvent(new GNodeEvent<>(childNode, GNodeEventType.NODE_SELECTED, getSelection(), OLD_SELECTION));
                    } else if (GNodeType.NODE == PARENT.getNodeType()) {
                        childNode.fireGNodeEvent(new GNodeEvent<>(childNode, GNodeEventType.NODE_SELECTED, getSelection(), OLD_SELECTION));
                    } else {
                        final GNode<Path> FORMER_SELECTED_NODE = (null != OLD_SELECTION && OLD_SELECTION.size() == 1) ? OLD_SELECTION.get(0) : null;
                        if (null != FORMER_SELECTED_NODE && FORMER_SELECTED_NODE.equals(PARENT)) {
                            childNode.fireGNodeEvent(new GNodeEvent<>(childNode, GNodeEventType.NODE_SELECTED, getSelection(), OLD_SELECTION));
                        } else {
                            setSelection(PARENT);
                            PARENT.fireGNodeEvent(new GNodeEvent<>(PARENT, GNodeEventType.NODE_SELECTED, getSelection(), OLD_SELECTION));
                        }
                    }
                    updateSelectedNodeBounds();
                    drawBottomLayer();
                    drawToolLayer();
                }
                break;
            }
        }
        return !nodesToRemove.isEmpty(); // return true if at least 1 node has to be removed otherwise false
    }

    /**
     * Every node is flattened so descendants are tested too. A node is selected only when its
     * bounds lie fully inside REC_BOUNDS; partial overlap does not count.
     */
    private List<GNode<Path>> selectNodesInRectangle(final List<GNode<Path>> NODES, final RectBounds REC_BOUNDS) {
        final List<GNode<Path>> n = new ArrayList<>();
        NODES.forEach(node -> n.addAll(node.flattened().collect(Collectors.toList())));
        // Filter out all selectable nodes and
        // check if their bounds lies completely in the rectangle bounds
        final List<GNode<Path>> SELECTION = n
            .stream()
            .filter(GNode::isSelectable)
            .filter(node -> (REC_BOUNDS.contains(node.getBounds())))
            .collect(Collectors.toList());
        return SELECTION;
    }
    /**
     * Uses the same rule as the rectangle selection, but the containment test is against the lasso
     * polygon's area.
     */
    private List<GNode<Path>> selectNodesInPolygon(final List<GNode<Path>> NODES, final Path POLYGON) {
        final List<GNode<Path>> ALL_NODES = new ArrayList<>();
        NODES.forEach(node -> ALL_NODES.addAll(node.flattened().collect(Collectors.toList())));
        // Filter out all selectable nodes and
        // check if their bounds lies completely in the polygon
        final List<GNode<Path>> SELECTION = ALL_NODES
            .stream()
            .filter(GNode::isSelectable)
            .filter(node -> (POLYGON.contains(node.getBounds())))
            .collect(Collectors.toList());
        return SELECTION;
    }
    /**
     * Maps the viewport into scaled coordinates and then shifts the x range by the scroll
     * position. At hValue 0 the whole excess width is cut from the right, and at hValue 1 it is
     * cut from the left. Only top-level nodes are tested, with strict overlap, so bounds that
     * merely touch the edge are excluded.
     */
    private List<GNode<Path>> selectNodesInView() {
        double vpMinX = viewport.getMinX() * this.imageScaleX;
        double vpMinY = viewport.getMinY() * this.imageScaleX;
        double vpMaxX = viewport.getMaxX() * this.imageScaleX;
        double vpMaxY = viewport.getMaxY() * this.imageScaleX;
        double vpWidth = viewport.getWidth() * this.imageScaleX;
        double hValue = scrollPane.getHvalue();
        double deltaX = vpWidth - (scrollPaneVPBounds.getWidth() / canvasScale);
        double offsetMinX = deltaX * hValue;
        double offsetMaxX = deltaX * (1 - hValue);
        vpMinX += offsetMinX;
        vpMaxX -= offsetMaxX;

        List<GNode<Path>> nodesInView = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            GNode<Path>   node       = nodes.get(i);
            RectBounds nodeBounds = node.getBounds();

            if (nodeBounds.getMaxX() > vpMinX && nodeBounds.getMinX() < vpMaxX &&
                nodeBounds.getMaxY() > vpMinY && nodeBounds.getMinY() < vpMaxY) {
                nodesInView.add(node);
            }
        }
        return nodesInView;
    }

    /**
     * Both indices are reset to -1 first, so any early return leaves "no point selected". Only a
     * single selection is considered.
     */
    private void selectShapePoint() {
        selectedPathPointIndex = -1;
        selectedPointIndex = -1;
        final GNode<Path> SEL_NODE = (SelectionType.SINGLE == getSelectionType()) ? getSelection().get(0) : null;
        if (null == SEL_NODE) { return; }
        final double[] ITEM_POINTS = SEL_NODE.getShape().getPointsNoClone();
        for (PathPoint p : selectedPathPoints) {
            // Only the first path point whose handle square of ±halfRectSize contains the mouse is
            // considered. If it has no exact match in the shape's coordinate array, nothing is
            // selected.
            if (Helper.isInRectangle(mouseXInView, mouseYInView, p.x - halfRectSize, p.y - halfRectSize, p.x + halfRectSize, p.y + halfRectSize)) {
                final int LENGTH = ITEM_POINTS.length;
                // This scans every index, not just even ones, so a match can start at a y slot
                // when a y value equals p.x. selectedPointIndex is the index of the x value in the
                // flat array.
                for (int i = 0; i < LENGTH - 1; i++) {
                    if (Double.compare(ITEM_POINTS[i], p.x) == 0 && Double.compare(ITEM_POINTS[i + 1], p.y) == 0) {
                        selectedPointIndex = i;
                        selectedPathPointIndex = selectedPathPoints.indexOf(p);
                        // Now a start and control point has been selected
                        drawToolLayer();
                        return;
                    }
                }
                // If we reach here there is no control point connected to selected start point
                return;
            }
        }
    }


    /**
     * Returns null for a null or empty argument, otherwise the union of all node bounds.
     */
    private RectBounds getBoundsFromNodes(final GNode<Path>... NODES) {
        return getBoundsFromNodes(Arrays.asList(NODES));
    }
    private RectBounds getBoundsFromNodes(final List<GNode<Path>> NODES) {
       if (null == NODES || NODES.isEmpty()) return null;

        // The min values start at +MAX and the max values at -MAX, so the first node's bounds
        // always replace them.
        double minX   = Double.MAX_VALUE;
        double minY   = Double.MAX_VALUE;
        double maxX   = -Double.MAX_VALUE;
        double maxY   = -Double.MAX_VALUE;

        for (GNode<Path> n : NODES) {
            RectBounds nodeBounds = n.getBounds();
            minX = Math.min(minX, nodeBounds.getMinX());
            minY = Math.min(minY, nodeBounds.getMinY());
            maxX = Math.max(maxX, nodeBounds.getMaxX());
            maxY = Math.max(maxY, nodeBounds.getMaxY());
        }
        return new RectBounds(minX, minY, maxX, maxY);
    }

    /**
     * Collapses the handles to size-based boxes at the origin and all corner and midpoint markers
     * to (0,0), and clears the lasso path.
     */
    private void resetSelectedNodeBounds() {
        rotationHandle.set(-circleSize, -circleSize, circleSize, circleSize);
        topHandle.set(-smallRectSize, -smallRectSize, smallRectSize, smallRectSize);
        rightHandle.set(-smallRectSize, -smallRectSize, smallRectSize, smallRectSize);
        bottomHandle.set(-smallRectSize, -smallRectSize, smallRectSize, smallRectSize);
        leftHandle.set(-smallRectSize, -smallRectSize, smallRectSize, smallRectSize);
        boundsP1.set(0, 0);
        boundsP12.set(0, 0);
        boundsP2.set(0, 0);
        boundsP23.set(0, 0);
        boundsP3.set(0, 0);
        boundsP34.set(0, 0);
        boundsP4.set(0, 0);
        boundsP41.set(0, 0);

        polygonLasso.reset();
    }
    public void updateSelectedNodeBounds() {
        // Throttle: a call arriving within 10 ms of the last completed update returns without
        // recomputing. lastNodeBoundsUpdate is static, so the throttle is shared by every Editor
        // instance.
        if (System.currentTimeMillis() - lastNodeBoundsUpdate < 10) { return; }
        final GNode<Path> SELECTED_NODE = (SelectionType.SINGLE == getSelectionType()) ? getSelection().get(0) : null;
        if (null == SELECTED_NODE) { return; }
        selectionBounds.set(SELECTED_NODE.getShape().getBounds());
        final double CENTER_X        = selectionBounds.getCenterX();
        final double CENTER_Y        = selectionBounds.getCenterY();
        final double ROTATION_ANGLE  = SELECTED_NODE.getRotationAngle();
        final double ROTATION_ANGLE_RAD = Math.toRadians(ROTATION_ANGLE);

        // create selection rectangle based on unrotated shape bounds
        if (Double.compare(ROTATION_ANGLE, 0) == 0) {
            boundsP1.set(Helper.rotatePointAroundRotationCenter(selectionBounds.getMinX(), selectionBounds.getMinY(), CENTER_X, CENTER_Y, ROTATION_ANGLE));
            boundsP2.set(Helper.rotatePointAroundRotationCenter(selectionBounds.getMaxX(), selectionBounds.getMinY(), CENTER_X, CENTER_Y, ROTATION_ANGLE));
            boundsP3.set(Helper.rotatePointAroundRotationCenter(selectionBounds.getMaxX(), selectionBounds.getMaxY(), CENTER_X, CENTER_Y, ROTATION_ANGLE));
            boundsP4.set(Helper.rotatePointAroundRotationCenter(selectionBounds.getMinX(), selectionBounds.getMaxY(), CENTER_X, CENTER_Y, ROTATION_ANGLE));
        } else {
            // derotate the shape to get its unrotated size, then rebuild the rotated corners
            Affine rotation = new Affine();
            rotation.rotate(-ROTATION_ANGLE_RAD, CENTER_X, CENTER_Y);
            RectBounds deRotatedBounds = rotation.createTransformedShape(SELECTED_NODE.getShape()).getBounds();
            double w = deRotatedBounds.getWidth();
            double h = deRotatedBounds.getHeight();
            boundsP1.set(Helper.rotatePointAroundRotationCenter(deRotatedBounds.getMinX(), deRotatedBounds.getMinY(), CENTER_X, CENTER_Y, ROTATION_ANGLE));
            // The corners are walked around the rectangle: P1→P2 along the angle by w, then P2→P3
            // along angle+90° by h, then P3→P4 along angle+180° by w. With an angle of 90° and
            // w=10, P2 lies 10 units below P1 in y-down screen coordinates.
            boundsP2.set(boundsP1.x + w * Math.cos(ROTATION_ANGLE_RAD), boundsP1.y + w * Math.sin(ROTATION_ANGLE_RAD));
            boundsP3.set(boundsP2.x + h * Math.cos(Math.toRadians(ROTATION_ANGLE + 90)), boundsP2.y + h * Math.sin(Math.toRadians(ROTATION_ANGLE + 90)));
            boundsP4.set(boundsP3.x + w * Math.cos(Math.toRadians(ROTATION_ANGLE + 180)), boundsP3.y + w * Math.sin(Math.toRadians(ROTATION_ANGLE + 180)));
        }
        // The edge midpoints anchor the top, right, bottom and left handles. They must be computed
        // after all four corners are set.
        boundsP12.set(Helper.getPointBetweenP1AndP2(boundsP1, boundsP2));
        boundsP23.set(Helper.getPointBetweenP1AndP2(boundsP2, boundsP3));
        boundsP34.set(Helper.getPointBetweenP1AndP2(boundsP3, boundsP4));
        boundsP41.set(Helper.getPointBetweenP1AndP2(boundsP4, boundsP1));

        // We need to adjust the positions of the handles to the rotated coords of the shape
        final double ANGLE  = Math.atan2((boundsP2.x - boundsP1.x), (boundsP2.y - boundsP1.y));
        final double SIN    = Math.sin(ANGLE + Math.PI * 0.5);
        final double COS    = Math.cos(ANGLE + Math.PI * 0.5);
        // The handle offset is 20 view units divided by the zoom, clamped to the 1..20 range. For
        // example, a canvasScale of 2 gives 10, and a canvasScale of 0.5 gives 40, which is
        // clamped to 20.
        final double LENGTH = Helper.clamp(1, 20, 20 / canvasScale);
        rotationHandle.setX(boundsP12.x - circleRadius + SIN * LENGTH);
        rotationHandle.setY(boundsP12.y - circleRadius + COS * LENGTH);
        topHandle.setX(boundsP12.x - halfSmallRectSize);
        topHandle.setY(boundsP12.y - halfSmallRectSize);
        rightHandle.setX(boundsP23.x - halfSmallRectSize);
        rightHandle.setY(boundsP23.y - halfSmallRectSize);
        bottomHandle.setX(boundsP34.x - halfSmallRectSize);
        bottomHandle.setY(boundsP34.y - halfSmallRectSize);
        leftHandle.setX(boundsP41.x - halfSmallRectSize);
        leftHandle.setY(boundsP41.y - halfSmallRectSize);

        // The timestamp is only written on a completed update, so an early return on a non-single
        // selection does not reset the throttle.
        lastNodeBoundsUpdate = System.currentTimeMillis();
    }
    protected void updateSelectionBounds() {
        // The bounds start inverted (min=+MAX, max=-MAX). With an empty selection they remain
        // inverted.
        selectionBounds.set(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        getSelection().forEach(node -> {
            RectBounds nodeBounds = node.getBounds();
            double minX = Math.min(selectionBounds.getMinX(), nodeBounds.getMinX());
            double minY = Math.min(selectionBounds.getMinY(), nodeBounds.getMinY());
            double maxX = Math.max(selectionBounds.getMaxX(), nodeBounds.getMaxX());
            double maxY = Math.max(selectionBounds.getMaxY(), nodeBounds.getMaxY());
            selectionBounds.set(minX,minY, maxX, maxY);
        });
    }


    /**
     * The visible region in canvas units is derived from the scroll values, the padded viewport
     * size divided by zoom, and the canvas origin. Only visible, drawable nodes from getAllNodes
     * whose bounds intersect that region are kept for rendering.
     */
    protected void updateNodesToRender() {
        vpMinX   = viewport.getMinX() * imageScaleX;
        vpMinY   = viewport.getMinY() * imageScaleY;
        vpMaxX   = viewport.getMaxX() * imageScaleX;
        vpMaxY   = viewport.getMaxY() * imageScaleY;
        vpWidth  = viewport.getWidth() * imageScaleX;
        vpHeight = viewport.getHeight() * imageScaleY;

                double hValue  = scrollPane.getHvalue();
                double vValue  = scrollPane.getVvalue();
                double deltaX  = (scrollPane.getViewportBounds().getWidth() + scrollPane.getPadding().getLeft() + scrollPane.getPadding().getRight()) / canvasScale;
                double deltaY  = (scrollPane.getViewportBounds().getHeight() + scrollPane.getPadding().getTop() + scrollPane.getPadding().getBottom()) / canvasScale;

        // The offset is the scrollable excess times the scroll fraction. For example, with vpWidth
        // 2000, deltaX 500 and hValue 0.5, vpMinX is 750 plus canvasOriginX.
        vpMinX   = (vpWidth - deltaX) * hValue + canvasOriginX;
        vpMinY   = (vpHeight - deltaY) * vValue + canvasOriginY;
        vpMaxX   = vpMinX + width / canvasScale;
        vpMaxY   = vpMinY + height / canvasScale;

        // When the computed maximum is exactly zero, the unscaled viewport size is used instead.
        if (vpMaxX == 0 || vpMaxY == 0) {
            vpMaxX = viewport.getWidth();
            vpMaxY = viewport.getHeight();
        }

                RectBounds vpBounds = new RectBounds(vpMinX, vpMinY, vpMaxX, vpMaxY);

        // The list is refilled in place, so holders of nodesToRender see the new content. The
        // parallel stream is collected before addAll, so the list itself is only touched on this
        // thread.
        nodesToRender.clear();
        nodesToRender.addAll(getAllNodes().parallelStream()
                                          .filter(GNode::isVisible)
                                          .filter(GNode::isDrawable)
                                          .filter(n -> (vpBounds.intersects(n.getBounds())))
                                          .collect(Collectors.toList()));
    }

    public void redraw() { redraw(false); }
}
