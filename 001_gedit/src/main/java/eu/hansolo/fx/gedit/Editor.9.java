package eu.hansolo.fx.gedit;
import eu.hansolo.fx.gedit.event.NodeRemovedEvent;
import eu.hansolo.fx.gedit.event.NodeRotationEvent;
import eu.hansolo.fx.gedit.event.NodeTransformEvent;
import eu.hansolo.fx.gedit.geometry.Area;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.geometry.transform.Affine;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import eu.hansolo.fx.gedit.tree.GNodeType;
import eu.hansolo.fx.gedit.tree.Metadata;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.beans.DefaultProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;

@DefaultProperty("children")
public class Editor extends Region {
    protected              ObservableList<GNode<Path>> nodes;

    protected Consumer<GNode<Path>>              nodeRemovedEvtConsumer;
    protected Consumer<GNode<Path>>              nodeTransformConsumer;


    public void setNodeXY(final GNode<Path> node, final double x, final double y, final boolean notify) {
        if (null == node) { return; }
        // The copy is taken before translating so the event can carry the node's state from before
        // the move.
        GNode<Path> oldNode = node.copy();
        Pos         anchorPosition = getAnchorPosition();
        RectBounds nodeBounds = node.getBounds();
        // The anchor chooses which point of the bounds lands on (x,y). With CENTER and bounds
        // 40x20, setNodeXY(100,100) moves the top-left corner to (80,90).
        switch(anchorPosition) {
            case TOP_LEFT      -> node.translateTo(x, y, notify); // Defaults to TOP_LEFT
            case TOP_CENTER    -> node.translateTo(x - nodeBounds.getWidth() / 2.0, y, notify);
            case TOP_RIGHT     -> node.translateTo(x - nodeBounds.getWidth(), y, notify);
            case CENTER_LEFT   -> node.translateTo(x, y - nodeBounds.getHeight() / 2.0, notify);
            case CENTER_RIGHT  -> node.translateTo(x - nodeBounds.getWidth(), y - nodeBounds.getHeight() / 2.0, notify);
            case BOTTOM_LEFT   -> node.translateTo(x, y - nodeBounds.getHeight(), notify);
            case BOTTOM_CENTER -> node.translateTo(x - nodeBounds.getWidth() / 2.0, y - nodeBounds.getHeight(), notify);
            case BOTTOM_RIGHT  -> node.translateTo(x - nodeBounds.getWidth(), y - nodeBounds.getHeight(), notify);
            case CENTER        -> node.translateTo(x - nodeBounds.getWidth() / 2.0, y - nodeBounds.getHeight() / 2.0, notify);
            default            -> node.translateTo(x, y, notify);
        }
        if (notify) {
            fireEditorEvent(new NodeTransformEvent(this, node, oldNode));
            if (null == nodeTransformConsumer) return;
            nodeTransformConsumer.accept(node);
        }
    }

    public double getNodeWidth(final GNode<Path> node) {
        if (null == node) { throw new IllegalArgumentException("node cannot be null"); }
        // The de-rotated bounds are used so a rotated node reports its own width, not the width of
        // its axis-aligned box.
        return node.getDeRotatedBounds().getWidth();
    }
    public void setNodeWidth(final GNode<Path> node, final double width) {
        if (null == node) { return; }
        // Widths below 1 are clamped to 1 so a resize never collapses the node or flips it.
        resizeNode(node, Orientation.HORIZONTAL, width < 1 ? 1 : width);
    }

    public double getNodeHeight(final GNode<Path> node) {
        if (null == node) { throw new IllegalArgumentException("node cannot be null"); }
        return node.getDeRotatedBounds().getHeight();
    }
    public void setNodeHeight(final GNode<Path> node, final double height) {
        if (null == node) { return; }
        resizeNode(node, Orientation.VERTICAL, height < 1 ? 1 : height);
    }

    public double getNodeRotation(final GNode<Path> node) {
        if (null == node) { throw new IllegalArgumentException("node cannot be null"); }
        return node.getRotationAngle();
    }
    public void setNodeRotation(final GNode<Path> node, final double angle) {
        if (null == node) { return; }
        double       oldAngle = node.getRotationAngle();
        node.copy();
        Pos         anchorPosition = getAnchorPosition();
        RectBounds nodeBounds = node.getBounds();
        // The bounds are read before rotating, so the pivot is the anchor point of the unrotated
        // position. Only the default case rotates about the node's own default pivot. CENTER has
        // no entry of its own and uses that default.
        switch(anchorPosition) {
            case TOP_LEFT      -> node.rotateTo(angle, nodeBounds.getMinX(), nodeBounds.getMinY());
            case TOP_CENTER    -> node.rotateTo(angle, nodeBounds.getCenterX(), nodeBounds.getMinY());
            case TOP_RIGHT     -> node.rotateTo(angle, nodeBounds.getMaxX(), nodeBounds.getMinY());
            case CENTER_RIGHT  -> node.rotateTo(angle, nodeBounds.getMaxX(), nodeBounds.getCenterY());
            case BOTTOM_RIGHT  -> node.rotateTo(angle, nodeBounds.getMaxX(), nodeBounds.getMaxY());
            case BOTTOM_CENTER -> node.rotateTo(angle, nodeBounds.getCenterX(), nodeBounds.getMaxY());
            case BOTTOM_LEFT   -> node.rotateTo(angle, nodeBounds.getMinX(), nodeBounds.getMaxY());
            case CENTER_LEFT   -> node.rotateTo(angle, nodeBounds.getMinX(), nodeBounds.getCenterY());
            default            -> node.rotateTo(angle);
        }
        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();
        // The event reports both the new and the previous angle, along with the centre of the
        // bounds from before the rotation.
        fireEditorEvent(new NodeRotationEvent(this, node, angle, oldAngle, nodeBounds.getCenter(null)));
        if (null == nodeTransformConsumer) return;
        nodeTransformConsumer.accept(node);
    }

    public void setRelativeNodeRotation(final GNode<Path> node, final double angle) {
        if (null == node) { return; }
        GNode<Path> oldNode = node.copy();
        Pos         anchorPosition = getAnchorPosition();
        RectBounds nodeBounds = node.getBounds();
        switch(anchorPosition) {
            case TOP_LEFT      -> node.rotateBy(angle, nodeBounds.getMinX(), nodeBounds.getMinY());
            case TOP_CENTER    -> node.rotateBy(angle, nodeBounds.getCenterX(), nodeBounds.getMinY());
            case TOP_RIGHT     -> node.rotateBy(angle, nodeBounds.getMaxX(), nodeBounds.getMinY());
            case CENTER_RIGHT  -> node.rotateBy(angle, nodeBounds.getMaxX(), nodeBounds.getCenterY());
            case BOTTOM_RIGHT  -> node.rotateBy(angle, nodeBounds.getMaxX(), nodeBounds.getMaxY());
            case BOTTOM_CENTER -> node.rotateBy(angle, nodeBounds.getCenterX(), nodeBounds.getMaxY());
            case BOTTOM_LEFT   -> node.rotateBy(angle, nodeBounds.getMinX(), nodeBounds.getMaxY());
            case CENTER_LEFT   -> node.rotateBy(angle, nodeBounds.getMinX(), nodeBounds.getCenterY());
            default            -> node.rotateBy(angle);
        }
        fireEditorEvent(new NodeTransformEvent(this, node, oldNode));
        if (null == nodeTransformConsumer) return;
        nodeTransformConsumer.accept(node);
    }

    public Paint getNodeFill(final GNode<Path> node) {
        if (null == node) { throw new IllegalArgumentException("node cannot be null"); }
        return node.getFill();
    }
    public void setNodeFill(final GNode<Path> node, final Paint fill) {
        if (null == node) { return; }
        node.setFill(fill);
    }

    public Paint getNodeStroke(final GNode<Path> node) {
        if (null == node) { throw new IllegalArgumentException("node cannot be null"); }
        return node.getStroke();
    }
    public void setNodeStroke(final GNode<Path> node, final Paint stroke) {
        if (null == node) { return; }
        node.setStroke(stroke);
    }

    public Metadata getNodeMetadata(final GNode<Path> node) {
        if (null == node) { throw new IllegalArgumentException("node cannot be null"); }
        return node.getMetadata();
    }
    public void setNodeMetadata(final GNode<Path> node, final Metadata metadata) {
        if (null == node) { return; }
        node.setMetadata(metadata);
    }

    public String getNodeName(final GNode<Path> node) {
        if (null == node) { throw new IllegalArgumentException("node cannot be null"); }
        return node.getName();
    }
    public void setNodeName(final GNode<Path> node, final String name) {
        if (null == node) { return; }
        node.setName(name, true);
    }

    public GNode<Path> getNodeParent(final GNode<Path> node) {
        if (null == node) { throw new IllegalArgumentException("node cannot be null"); }
        return node.getParent();
    }
    public void setNodeParent(final GNode<Path> node, final GNode<Path> parent) {
        if (null == node) { return; }
        node.setParent(parent);
    }

    public GNodeShapeType getNodeType(final GNode<Path> node) {
        if (null == node) { throw new IllegalArgumentException("node cannot be null"); }
        return node.getShapeType();
    }
    public void setNodeType(final GNode<Path> node, final GNodeShapeType type) {
        if (null == node) { return; }
        node.setShapeType(type);
    }

    public Affine getNodeTransform(final GNode<Path> node) {
        if (null == node) { throw new IllegalArgumentException("node cannot be null"); }
        return node.getTransform();
    }
    public void setNodeTransform(final GNode<Path> node, final Affine transform) {
        if (null == node) { return; }
        node.setTransform(transform);
    }


    public <T extends GNode<Path>> void removeNodes(final T... nodes) {
        if (null == nodes) { return; }
        removeNodes(Arrays.asList(nodes));
    }
    public <T extends GNode<Path>> void removeNodes(final List<T> nodes) {
        if (null == nodes || nodes.isEmpty()) { return; }

        List<GNode<Path>> allNodes = getNodes();
        if (allNodes.isEmpty()) { return; }

        for (GNode<Path> n1 : nodes) {
            // Remove all selected nodes from their parent only, if parent is null check from top level
            if (n1.hasParent()) {
                // A child is detached only from its own parent. A top-level node is offered to
                // every top-level node's removeNode instead.
                n1.getParent().removeNode(n1);
            } else {
                for (GNode<Path> n2 : allNodes) {
                    n2.removeNode(n1);
                }
            }
            // Top-level nodes are also taken out of the editor's list of nodes.
            if (allNodes.contains(n1)) { allNodes.remove(n1); }

            // The event is fired after detaching, so the parent passed with it reflects the node's
            // state after removal.
            fireEditorEvent(new NodeRemovedEvent(this, n1, n1.getParent()));
            if (null != nodeRemovedEvtConsumer) { nodeRemovedEvtConsumer.accept(n1); }
        }

        // The selection is cleared, which keeps removed nodes from staying selected, before
        // rendering is refreshed.
        clearSelection();
        updateNodesToRender();
        drawBottomLayer();
        drawTextLayer();
    }

    public void distributeHorizontalNodeCentres(final GNode<Path>... nodes) {
        if (null == nodes) { return; }
        distributeHorizontalNodeCentres(Arrays.asList(nodes), true);
    }
    public void distributeHorizontalNodeCentres(final List<GNode<Path>> nodes, final boolean notify) {
        if (null == nodes || nodes.isEmpty()) { return; }

        int noOfNodes = nodes.size();
        // A single node has no span to distribute over, and it would also make the divisor below
        // zero.
        if (noOfNodes < 2) { return; }

        List<GNode<Path>> groupNodes = nodes.stream().filter(node -> GNodeType.GROUP == node.getNodeType()).collect(Collectors.toList());
        // Children of a selected group are dropped so they are not moved twice, once on their own
        // and once with the group. This mutates the caller's list, so the varargs form's
        // fixed-size Arrays.asList list fails here whenever something has to be removed.
        groupNodes.forEach(group -> nodes.removeAll(group.getChildren()));
        // The count must be taken again after the group filtering, or the step size and the loop
        // bound would use the old size.
        noOfNodes = nodes.size(); //Recalculate the number of nodes

        // Positions are compared by raw bounds, which only makes sense when all nodes share one
        // coordinate space, that is, the same parent.
        if (!doNodesHaveSameParent(nodes)) { throw new IllegalArgumentException("Nodes must have same parent"); }

        double minCenterX = nodes.stream().map(node -> node.getBounds().getCenterX()).min(Double::compare).get();
        double maxCenterX = nodes.stream().map(node -> node.getBounds().getCenterX()).max(Double::compare).get();
        // The first and last centres stay where they are and the nodes in between are spaced
        // evenly. Centres at 0 and 90 with four nodes give a step of 30, so centres land at 0, 30,
        // 60 and 90.
        double stepSize = (maxCenterX - minCenterX) / (noOfNodes - 1); // One less because first node starts at 0

        for (int i = 0 ; i < noOfNodes ; i++) {
            GNode<Path> node = nodes.get(i);
            // Nodes are placed in list order, not sorted by position. The node at index 0 gets the
            // minimum centre even if it was not the leftmost. Subtracting half the width turns the
            // target centre into the left edge that translateTo expects.
            node.translateTo(minCenterX + stepSize * i - node.getBounds().getWidth() / 2,
                             node.getBounds().getMinY(),
                             notify);
        }
    }

    public void distributeVerticalNodeCentres(final GNode<Path>... nodes) {
        if (null == nodes) { return; }
        distributeVerticalNodeCentres(Arrays.asList(nodes), true);
    }
    public void distributeVerticalNodeCentres(final List<GNode<Path>> nodes, final boolean notify) {
        if (null == nodes || nodes.isEmpty()) { return; }

        int noOfNodes = nodes.size();
        if (noOfNodes < 2) { return; }

        List<GNode<Path>> groupNodes = nodes.stream().filter(node -> GNodeType.GROUP == node.getNodeType()).collect(Collectors.toList());
        // Group children are removed before the parent check; a group's own children would
        // otherwise fail it, or be moved twice.
        groupNodes.forEach(group -> nodes.removeAll(group.getChildren()));
        noOfNodes = nodes.size(); //Recalculate the number of nodes

        if (!doNodesHaveSameParent(nodes)) { throw new IllegalArgumentException("Nodes must have same parent"); }

        double minCenterY = nodes.stream().map(node -> node.getBounds().getCenterY()).min(Double::compare).get();
        double maxCenterY = nodes.stream().map(node -> node.getBounds().getCenterY()).max(Double::compare).get();
        // Same even spacing as the horizontal version, applied to the y centres. List order
        // decides which node takes which slot.
        double stepSize = (maxCenterY - minCenterY) / (noOfNodes - 1); // One less because first node starts at 0

        for (int i = 0 ; i < noOfNodes ; i++) {
            GNode<Path> node = nodes.get(i);
            node.translateTo(node.getBounds().getMinX(),
                             minCenterY + stepSize * i - node.getBounds().getHeight() / 2,
                             notify);
        }
    }

    public void alignNodes(final Pos pos, final GNode<Path>... nodes) {
        if (null == nodes) { return; }
        alignNodes(pos, Arrays.asList(nodes), true);
    }
    public void alignNodes(final Pos pos, final List<GNode<Path>> nodes, final boolean notify) {
        if (null == nodes || nodes.isEmpty()) { return; }

        int noOfNodes = nodes.size();
        if (noOfNodes < 2) { return; }

        List<GNode<Path>> groupNodes = nodes.stream().filter(node -> GNodeType.GROUP == node.getNodeType()).collect(Collectors.toList());
        groupNodes.forEach(group -> nodes.removeAll(group.getChildren()));

        // Alignment compares bounds directly, so all nodes must share a parent.
        if (!doNodesHaveSameParent(nodes)) { throw new IllegalArgumentException("Nodes must have same parent"); }

        // Only the edge centres select an alignment, all other positions leave the nodes untouched
        switch(pos) {
            // Every node's top edge moves to the smallest top edge, and x is left as it is.
            case TOP_CENTER -> {
                double minY = nodes.stream().map(node -> node.getBounds().getMinY()).min(Double::compare).get();
                for (GNode<Path> node : nodes) {
                    node.translateTo(node.getBounds().getMinX(), minY, notify);
                }
            }
            case CENTER_RIGHT -> {
                double maxX = nodes.stream().map(node -> node.getBounds().getMaxX()).max(Double::compare).get();
                for (GNode<Path> node : nodes) {
                    // The right edge moves to the largest right edge, so the new left edge is maxX
                    // minus the width.
                    node.translateTo(maxX - node.getBounds().getWidth(), node.getBounds().getMinY(), notify);
                }
            }
            case BOTTOM_CENTER -> {
                double maxY = nodes.stream().map(node -> node.getBounds().getMaxY()).max(Double::compare).get();
                for (GNode<Path> node : nodes) {
                    // The bottom edge moves to the largest bottom edge, so the new top edge is
                    // maxY minus the height.
                    node.translateTo(node.getBounds().getMinX(), maxY - node.getBounds().getHeight(), notify);
                }
            }
            case CENTER_LEFT -> {
                double minX = nodes.stream().map(node -> node.getBounds().getMinX()).min(Double::compare).get();
                for (GNode<Path> node : nodes) {
                    node.translateTo(minX, node.getBounds().getMinY(), notify);
                }
            }
            default -> { }
        }
    }

    public void alignVerticalNodeCentres(final GNode<Path>... nodes) {
        if (null == nodes) { return; }
        alignVerticalNodeCentres(Arrays.asList(nodes), true);
    }
    public void alignVerticalNodeCentres(final List<GNode<Path>> nodes, final boolean notify) {
        if (null == nodes || nodes.isEmpty()) { return; }

        int noOfNodes = nodes.size();
        if (noOfNodes < 2) { return; }

        List<GNode<Path>> groupNodes = nodes.stream().filter(node -> GNodeType.GROUP == node.getNodeType()).collect(Collectors.toList());
        groupNodes.forEach(group -> nodes.removeAll(group.getChildren()));

        double minY = nodes.stream().map(node -> node.getBounds().getMinY()).min(Double::compare).get();
        double maxY = nodes.stream().map(node -> node.getBounds().getMaxY()).max(Double::compare).get();
        // Each centre is set to the middle of the combined vertical extent. Tops 0 and 100 with
        // bottoms 40 and 120 give centerY 60. Unlike the distribute and align methods, there is no
        // shared-parent check here.
        double centerY = minY + (maxY - minY) / 2;

        for (GNode<Path> node : nodes) {
            node.translateTo(node.getBounds().getMinX(),
                             centerY - (node.getBounds().getHeight() / 2),
                             notify);
        }
    }

    public void alignHorizontalNodeCentres(final GNode<Path>... nodes) {
        if (null == nodes) { return; }
        alignHorizontalNodeCentres(Arrays.asList(nodes), true);
    }
    public void alignHorizontalNodeCentres(final List<GNode<Path>> nodes, final boolean notify) {
        if (null == nodes || nodes.isEmpty()) { return; }

        int noOfNodes = nodes.size();
        if (noOfNodes < 2) { return; }

        List<GNode<Path>> groupNodes = nodes.stream().filter(node -> GNodeType.GROUP == node.getNodeType()).collect(Collectors.toList());
        groupNodes.forEach(group -> nodes.removeAll(group.getChildren()));

        double minX = nodes.stream().map(node -> node.getBounds().getMinX()).min(Double::compare).get();
        double maxX = nodes.stream().map(node -> node.getBounds().getMaxX()).max(Double::compare).get();
        // Same idea along x: the midpoint of the union of the horizontal extents becomes every
        // node's centre.
        double centerX = minX + (maxX - minX) / 2;

        for (GNode<Path> node : nodes) {
            node.translateTo(centerX - (node.getBounds().getWidth() / 2),
                             node.getBounds().getMinY(),
                             notify);
        }
    }

    public void add(GNode<Path> node1, GNode<Path> node2) {
        Area area1 = new Area(node1.getShape());
        Area area2 = new Area(node2.getShape());
        area1.add(area2);

        // The combined area is computed before node2 is removed, and node1 is only reshaped after
        // that removal.
        Path path = new Path(area1.copy());

        // Remove node2 from it's parent only if parent is null check from top level
        removeNodes(node2);

        // Update node1 with path
        node1.setShape(path, true);
    }

    public void subtract(GNode<Path> node1, GNode<Path> node2) {
        Area area1 = new Area(node1.getShape());
        Area area2 = new Area(node2.getShape());
        area1.subtract(area2);

        Path path = new Path(area1.copy());

        // Remove node2 from it's parent only, if parent is null check from top level
        removeNodes(node2);

        // Update node1 with path
        node1.setShape(path, true);
    }

    public void intersect(GNode<Path> node1, GNode<Path> node2) {
        Area area1 = new Area(node1.getShape());
        Area area2 = new Area(node2.getShape());
        area1.intersect(area2);

        Path path = new Path(area1.copy());

        // Remove node2 from it's parent only, if parent is null check from top level
        removeNodes(node2);

        // Update node1 with path
        node1.setShape(path, true);
    }

    public void xor(GNode<Path> node1, GNode<Path> node2) {
        Area area1 = new Area(node1.getShape());
        Area area2 = new Area(node2.getShape());
        area1.exclusiveOr(area2);

        Path path = new Path(area1.copy());

        // Remove node2 from it's parent only, if parent is null check from top level
        removeNodes(node2);

        // Update node1 with path
        node1.setShape(path, true);
    }

    // Polygon area of the shape points using the shoelace formula
    public double calculateArea(final GNode<Path> node) {
        double sum = 0.0;
        // At least two points are needed, because index 0 reads index 1. An empty list skips the
        // loop and returns 0. The points are taken in list order, so a self-crossing outline gives
        // the net signed sum, not the covered area.
        List<Point> points = node.getShapePoints();
        int   numOfPoints = points.size();
        for (int i = 0 ; i < numOfPoints ; i++) {
            // Shoelace in the neighbour-difference form: each x is multiplied by (next y -
            // previous y), with index 0 and the last index wrapping around to close the polygon. A
            // unit square (0,0),(1,0),(1,1),(0,1) gives a sum of 2 and an area of 1.
            if(i == 0) {
                sum += points.get(i).x * (points.get(i + 1).y - points.get(numOfPoints - 1).y);
            } else if (i == numOfPoints - 1) {
                sum += points.get(i).x * (points.get(0).y - points.get(i - 1).y);
            } else {
                sum += points.get(i).x * (points.get(i + 1).y - points.get(i - 1).y);
            }
        }
        // The sum is twice the signed area and its sign depends on winding direction. The absolute
        // value makes clockwise and counter-clockwise outlines give the same result.
        double area = 0.5 * Math.abs(sum);
        return area;
    }

    public void moveNodeToFront(final GNode<Path> node) {
        GNode<Path> parent = node.getParent();
        if (null == parent) {
            // Top-level nodes are reordered in the editor list. Later entries are drawn on top, so
            // appending moves the node to the front.
            nodes.remove(node);
            nodes.add(node);
        } else {
            parent.getChildren().remove(node);
            parent.getChildren().add(node);
        }
        redraw(true);
    }

    public void moveNodeToBack(final GNode<Path> node) {
        GNode<Path> parent = node.getParent();
        if (null == parent) {
            nodes.remove(node);
            // Inserting at index 0 makes the node the first to be drawn, which puts it behind all
            // of its siblings.
            nodes.add(0, node);
        } else {
            parent.getChildren().remove(node);
            parent.getChildren().add(0, node);
        }
        redraw(true);
    }

    public void moveNodeOneForward(final GNode<Path> node) {
        GNode<Path> parent;
        parent = node.getParent();
        if (null == parent) {
            int index = nodes.indexOf(node);
            // A node that is already last stays where it is and nothing is redrawn. A node not in
            // the list has index -1 and is inserted at 0.
            if (index == nodes.size() - 1) { return; }
            nodes.remove(node);
            // After the remove the list is one shorter, so index + 1 lands exactly one place after
            // the old position.
            nodes.add(index + 1, node);
        } else {
            int index = parent.getChildren().indexOf(node);
            if (index == parent.getChildren().size() - 1) { return; }
            parent.getChildren().remove(node);
            parent.getChildren().add(index + 1, node);
        }
        redraw(true);
    }

}
