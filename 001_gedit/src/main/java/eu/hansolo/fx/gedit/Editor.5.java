package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeObserver;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * Each style value lives in a plain underscore field until its property accessor is first called.
 * After that the property object holds the value, and the getters and setters switch to it.
 */
@DefaultProperty("children")
public class Editor extends Region {
    protected              Rectangle                viewport;
    protected              Bounds                   scrollPaneVPBounds;
    protected              ScrollPane               scrollPane;
    protected              double                   imageScaleX;
    protected              double                   canvasScale;
    private                boolean                  _selectionVisible;
    private                BooleanProperty          selectionVisible;
    private                boolean                  _selectInvisibleNodes;
    private                BooleanProperty          selectInvisibleNodes;
    private                Paint                    _selectionToolFill;
    private                ObjectProperty<Paint>    selectionToolFill;
    private                Paint                    _selectionToolStroke;
    private                ObjectProperty<Paint>    selectionToolStroke;
    private                Paint                    _moveToStroke;
    private                ObjectProperty<Paint>    moveToStroke;
    private                Paint                    _lockedToolFill;
    private                ObjectProperty<Paint>    lockedToolFill;
    private                Paint                    _lockedToolStroke;
    private                ObjectProperty<Paint>    lockedToolStroke;
    private                Paint                    _selectionFill;
    private                ObjectProperty<Paint>    selectionFill;
    private                Paint                    _selectionStroke;
    private                ObjectProperty<Paint>    selectionStroke;
    private                Paint                    _measureToolStroke;
    private                ObjectProperty<Paint>    measureToolStroke;
    private                Paint                    _measureToolTextFill;
    private                ObjectProperty<Paint>    measureToolTextFill;
    private                Paint                    _measureAngleToolStroke;
    private                ObjectProperty<Paint>    measureAngleToolStroke;
    protected              boolean                  multiSelect;    
    protected              double                   currentNodeScale;
    private                boolean                  _tooltipVisible;
    private                BooleanProperty          tooltipVisible;
    protected              ObservableList<GNode<Path>>  nodes;
    private                List<GNode<Path>>                nodesToRemove;
    private                ListChangeListener<GNode<Path>>  nodeListChangeListener;
    private                GNodeObserver            gNodeObserver;


    /**
     * The first call wraps the current plain value in a property. It then clears the plain field,
     * so the property is the only holder from then on.
     */
    public ObjectProperty<Paint> selectionToolFillProperty() {
        if (null == selectionToolFill) {
            selectionToolFill = new ObjectPropertyBase<Paint>(_selectionToolFill) {
                @Override protected void invalidated() { drawToolLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "selectionToolFill"; }
            };
            // Cleared so a stale copy cannot be read. The getters only consult the plain field
            // while the property is still null.
            _selectionToolFill = null;
        }
        return selectionToolFill;
    }

    public Paint getSelectionToolStroke() { return null == selectionToolStroke ? _selectionToolStroke : selectionToolStroke.get(); }
    /**
     * Before the property exists, the setter has to repaint the tool layer itself. After that, the
     * property's invalidated() repaints it instead.
     */
    public void setSelectionToolStroke(final Paint stroke) {
        if (null == selectionToolStroke) {
            _selectionToolStroke = stroke;
            drawToolLayer();
        } else {
            selectionToolStroke.set(stroke);
        }
    }
    public ObjectProperty<Paint> selectionToolStrokeProperty() {
        if (null == selectionToolStroke) {
            selectionToolStroke = new ObjectPropertyBase<Paint>(_selectionToolStroke) {
                @Override protected void invalidated() { drawToolLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "selectionToolStroke"; }
            };
            _selectionToolStroke = null;
        }
        return selectionToolStroke;
    }

    public Paint getMoveToStroke() { return null == moveToStroke ? _moveToStroke : moveToStroke.get(); }
    public void setMoveToStroke(final Paint paint) {
        if (null == moveToStroke) {
            _moveToStroke = paint;
            drawToolLayer();
        } else {
            moveToStroke.set(paint);
        }
    }
    public ObjectProperty<Paint> moveToStrokeProperty() {
        if (null == moveToStroke) {
            moveToStroke  = new ObjectPropertyBase<Paint>(_moveToStroke) {
                @Override protected void invalidated() { drawToolLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "moveToStroke"; }
            };
            _moveToStroke = null;
        }
        return moveToStroke;
    }

    public boolean getSelectionVisible() { return null == selectionVisible ? _selectionVisible : selectionVisible.get(); }
    public void setSelectionVisible(final boolean visible) {
        if (null == selectionVisible) {
            _selectionVisible = visible;
            drawToolLayer();
        } else {
            selectionVisible.set(visible);
        }
    }
    /**
     * Unlike the Paint properties, this one keeps the plain field after wrapping. The getter
     * ignores that field once the property exists.
     */
    public BooleanProperty selectionVisibleProperty() {
        if (null == selectionVisible) {
            selectionVisible = new BooleanPropertyBase(_selectionVisible) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "selectionVisible"; }
            };
        }
        return selectionVisible;
    }

    public boolean getSelectInvisibleNodes() {
        return null == selectInvisibleNodes ? _selectInvisibleNodes : selectInvisibleNodes.get();
    }
    /**
     * Only stores the flag. Nothing is redrawn when it changes.
     */
    public void setSelectInvisibleNodes(final boolean select) {
        if (null == selectInvisibleNodes) {
            _selectInvisibleNodes = select;
        } else {
            selectInvisibleNodes.set(select);
        }
    }
    public BooleanProperty selectEditorInvisibleNodesProperty() {
        if (null == selectInvisibleNodes) {
            selectInvisibleNodes = new BooleanPropertyBase(_selectInvisibleNodes) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "selectInvisibleNodes"; }
            };
        }
        return selectInvisibleNodes;
    }

    public Paint getLockedToolFill() { return null == lockedToolFill ? _lockedToolFill : lockedToolFill.get(); }
    public void setLockedToolFill(final Paint fill) {
        if (null == lockedToolFill) {
            _lockedToolFill = fill;
            drawToolLayer();
        } else {
            lockedToolFill.set(fill);
        }
    }
    public ObjectProperty<Paint> lockedToolFillProperty() {
        if (null == lockedToolFill) {
            lockedToolFill  = new ObjectPropertyBase<Paint>(_lockedToolFill) {
                @Override protected void invalidated() { drawToolLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "lockedToolFill"; }
            };
            _lockedToolFill = null;
        }
        return lockedToolFill;
    }

    public Paint getLockedToolStroke() { return null == lockedToolStroke ? _lockedToolStroke : lockedToolStroke.get(); }
    public void setLockedToolStroke(final Paint stroke) {
        if (null == lockedToolStroke) {
            _lockedToolStroke = stroke;
            drawToolLayer();
        } else {
            lockedToolStroke.set(stroke);
        }
    }
    public ObjectProperty<Paint> lockedToolStrokeProperty() {
        if (null == lockedToolStroke) {
            lockedToolStroke  = new ObjectPropertyBase<Paint>(_lockedToolStroke) {
                @Override protected void invalidated() { drawToolLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "lockedToolStroke"; }
            };
            _lockedToolStroke = null;
        }
        return lockedToolStroke;
    }

    public Paint getSelectionFill() { return null == selectionFill ? _selectionFill : selectionFill.get(); }
    /**
     * Selection paints trigger a full redraw() rather than only the tool layer.
     */
    public void setSelectionFill(final Paint fill) {
        if (null == selectionFill) {
            _selectionFill = fill;
            redraw();
        } else {
            selectionFill.set(fill);
        }
    }
    public ObjectProperty<Paint> selectionFillProperty() {
        if (null == selectionFill) {
            selectionFill = new ObjectPropertyBase<Paint>(_selectionFill) {
                @Override protected void invalidated() { redraw(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "selectionFill"; }
            };
            _selectionFill = null;
        }
        return selectionFill;
    }

    public Paint getSelectionStroke() { return null == selectionStroke ? _selectionStroke : selectionStroke.get(); }
    public void setSelectionStroke(final Paint stroke) {
        if (null == selectionStroke) {
            _selectionStroke = stroke;
            redraw();
        } else {
            selectionStroke.set(stroke);
        }
    }
    public ObjectProperty<Paint> selectionStrokeProperty() {
        if (null == selectionStroke) {
            selectionStroke  = new ObjectPropertyBase<Paint>(_selectionStroke) {
                @Override protected void invalidated() { redraw(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "selectionStroke"; }
            };
            _selectionStroke = null;
        }
        return selectionStroke;
    }

    public Paint getMeasureToolStroke() { return null == measureToolStroke ? _measureToolStroke : measureToolStroke.get(); }
    /**
     * Only stores the paint. Nothing is redrawn, so the new value shows on the next drawing of the
     * measure tool.
     */
    public void setMeasureToolStroke(final Paint stroke) {
        if (null == measureToolStroke) {
            _measureToolStroke = stroke;
        } else {
            measureToolStroke.set(stroke);
        }
    }
    public ObjectProperty<Paint> measureToolStrokeProperty() {
        if (null == measureToolStroke) {
            measureToolStroke  = new ObjectPropertyBase<Paint>(_measureToolStroke) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "measureToolStroke"; }
            };
            _measureToolStroke = null;
        }
        return measureToolStroke;
    }

    public Paint getMeasureToolTextFill() { return null == measureToolTextFill ? _measureToolTextFill : measureToolTextFill.get(); }
    public void setMeasureToolTextFill(final Paint fill) {
        if (null == measureToolTextFill) {
            _measureToolTextFill  = fill;
        } else {
            measureToolTextFill.set(fill);
        }
    }
    public ObjectProperty<Paint> measureToolTextFillProperty() {
        if (null == measureToolTextFill) {
            measureToolTextFill  = new ObjectPropertyBase<Paint>(_measureToolTextFill) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "measureToolTextFill"; }
            };
            _measureToolTextFill = null;
        }
        return measureToolTextFill;
    }

    public Paint getMeasureAngleToolStroke() { return null == measureAngleToolStroke ? _measureAngleToolStroke : measureAngleToolStroke.get(); }
    public void setMeasureAngleToolStroke(final Paint stroke) {
        if (null == measureAngleToolStroke) {
            _measureAngleToolStroke = stroke;
        } else {
            measureAngleToolStroke.set(stroke);
        }
    }
    public ObjectProperty<Paint> measureAngleToolStrokeProperty() {
        if (null == measureAngleToolStroke) {
            measureAngleToolStroke  = new ObjectPropertyBase<Paint>(_measureAngleToolStroke) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "measureAngleToolStroke"; }
            };
            _measureAngleToolStroke = null;
        }
        return measureAngleToolStroke;
    }

    public boolean isTooltipVisible() { return null == tooltipVisible ? _tooltipVisible : tooltipVisible.get(); }
    public void setTooltipVisible(final boolean visible) {
        if (null == tooltipVisible) {
            _tooltipVisible = visible;
        } else {
            tooltipVisible.set(visible);
        }
    }
    public BooleanProperty tooltipVisibleProperty() {
        if (null == tooltipVisible) {
            tooltipVisible = new BooleanPropertyBase(_tooltipVisible) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "tooltipVisible"; }
            };
        }
        return tooltipVisible;
    }

    public ObservableList<GNode<Path>> getNodes() { return nodes; }
    public <T extends GNode<Path>> void addNodes(final T... nodes) {
        if (null == nodes) { return; }
        addNodes(false, nodes);
    }
    public <T extends GNode<Path>> void addNodes(final boolean applyScaling, final T... nodes) {
        if (null == nodes) { return; }
        addNodes(applyScaling, true, true, Arrays.asList(nodes));
    }
    public <T extends GNode<Path>> void addNodes(final List<T> nodes) {
        addNodes(false, true, true, nodes);
    }
    public <T extends GNode<Path>> void addNodes(final boolean applyScaling, final List<T> nodes) {
        addNodes(applyScaling, true, true, nodes);
    }
    /**
     * With notify false, the list listener is detached for the duration of addAll and attached
     * again afterwards. An empty or null list returns before the listener is touched. Duplicates
     * are not filtered here, unlike in addNode.
     */
    public <T extends GNode<Path>> void addNodes(final boolean applyScaling, final boolean draw, final boolean notify, final List<T> nodes) {
        if (null ==  nodes || nodes.isEmpty()) { return; }
        if (!notify) { this.nodes.removeListener(nodeListChangeListener); }
        if (applyScaling) {
            for (GNode<Path> node : nodes) {
                // Scaling uses the editor's currentNodeScale, so nodes built in unscaled
                // coordinates match what is already on screen.
                node.scale(currentNodeScale, false);
                if (notify) { continue; }
                node.addObserver(gNodeObserver);
            }
        }

        // A single addAll, so an attached listener sees one change event for the whole batch.
        this.nodes.addAll(nodes);
        if (!notify) { this.nodes.addListener(nodeListChangeListener); }

        if (draw) {
            drawBottomLayer();
            drawTextLayer();
        }
    }

    public <T extends GNode<Path>> void setNodes(final T... nodes) {
        if (null == nodes) { return; }
        setNodes(false, nodes);
    }
    public <T extends GNode<Path>> void setNodes(final boolean applyScaling, final T... nodes) {
        if (null == nodes) { return; }
        setNodes(applyScaling, Arrays.asList(nodes));
    }
    public <T extends GNode<Path>> void setNodes(final List<T> nodes) {
        setNodes(false, nodes);
    }
    /**
     * A null or empty list is ignored, so setNodes cannot clear the editor. Use removeAllNodes for
     * that. Otherwise setAll replaces the whole list in one change.
     */
    public <T extends GNode<Path>> void setNodes(final boolean applyScaling, final List<T> nodes) {
        if (null == nodes || nodes.isEmpty()) { return; }
        if (applyScaling) {
            for (GNode<Path> node : nodes) {
                node.scale(currentNodeScale, false);
            }
        }
        this.nodes.setAll(nodes);
        drawBottomLayer();
        drawTextLayer();
    }

    public <T extends GNode<Path>> void addNode(final T node) { addNode(false, true, true, node); }
    public <T extends GNode<Path>> void addNode(final boolean applyScaling, final T node) { addNode(applyScaling, true, true, node); }
    /**
     * A node that is already present, checked with contains, is silently ignored. Adding it twice
     * therefore has no effect.
     */
    public <T extends GNode<Path>> void addNode(final boolean applyScaling, final boolean draw, final boolean notify, final T node) {
        if (null == node || nodes.contains(node)) { return; }
        if (!notify) {
            nodes.removeListener(nodeListChangeListener);
            node.addObserver(gNodeObserver);
        }
        if (applyScaling) {
            node.scale(currentNodeScale, false);
        }
        nodes.add(node);

        if (draw) {
            drawBottomLayer();
            drawTextLayer();
        }
        // The listener is attached again only after drawing, so nothing it triggers runs during
        // the add.
        if (!notify) { nodes.addListener(nodeListChangeListener); }
    }

    /**
     * Handles both top-level nodes and nested ones. A nested node is removed from its parent's
     * children instead. In every case the selection is cleared and the bottom and text layers are
     * redrawn.
     */
    public <T extends GNode<Path>> void removeNode(final T node) {
        if (null == node) { return; }
        if (nodes.contains(node)) {
            nodes.remove(node);
        } else if (null != node.getParent()) {
            node.getParent().getChildren().remove(node);
        }
        multiSelect = false;
        clearSelection();
        updateNodesToRender();
        drawBottomLayer();
        drawTextLayer();
    }

    /**
     * Top-level nodes come first, then their flattened descendants. The contains check skips any
     * node that flattened() yields again, so each node appears once. The cost is quadratic in the
     * node count.
     */
    public List<GNode<Path>> getAllNodes() {
        final List<GNode<Path>> allNodes = new ArrayList<>();
        nodes.stream().forEach(n -> allNodes.add(n));
        nodes.stream().flatMap(n -> n.flattened()).filter(n -> !allNodes.contains(n)).forEach(n -> allNodes.add(n));
        return allNodes;
    }

    /**
     * Returns candidates for hit testing, with the topmost first. Every top-level node is included
     * unfiltered. Descendants are added only if they are selectable, visible, drawable and lie
     * inside the widened viewport.
     */
    public List<GNode<Path>> getSelectableAndVisibleNodesInReverseOrder() {
        // Calculate the current viewport depending on the current scale of the image, canvasScale and the hValue of the scrollpane
        double vpMinX = viewport.getMinX() * imageScaleX;
        double vpMinY = viewport.getMinY() * imageScaleX;
        double vpMaxX = viewport.getMaxX() * imageScaleX;
        double vpMaxY = viewport.getMaxY() * imageScaleX;
        double vpWidth = viewport.getWidth() * imageScaleX;
        double hValue = scrollPane.getHvalue();
        // deltaX is how much wider the scaled viewport is than the visible scroll pane area. It is
        // split between the two sides by hValue. Example: vpWidth 1000, pane width 600,
        // canvasScale 1 gives deltaX 400. At hValue 0.25, minX moves right by 100 and maxX moves
        // left by 300.
        double deltaX = vpWidth - scrollPaneVPBounds.getWidth() / canvasScale;
        double offsetMinX = deltaX * hValue;
        double offsetMaxX = deltaX * (1 - hValue);
        vpMinX += offsetMinX;
        vpMaxX -= offsetMaxX;
        // The 50-unit margin keeps nodes partly beyond the visible edge selectable.
        // vpBounds.contains requires the whole node bounds inside the widened box.
        double selectionMargin = 50d;
        RectBounds vpBounds = new RectBounds(vpMinX - selectionMargin, vpMinY - selectionMargin, vpMaxX + selectionMargin, vpMaxY + selectionMargin);

        // Get nodes in reverse order
        List<GNode<Path>> revertedNodes   = new ArrayList<>(nodes);
        List<GNode<Path>> selectableNodes = nodes.stream().flatMap(node -> node.flattened())
                .filter(GNode::isSelectable)
                .filter(GNode::isVisible)
                .filter(GNode::isDrawable)
                .filter(node -> vpBounds.contains(node.getBounds()))
                .collect(Collectors.toList());
        selectableNodes.forEach(node -> {
            if (!revertedNodes.contains(node)) { revertedNodes.add(node); }
        });
        // Reversing puts the most recently added nodes first, matching the drawing order in which
        // later nodes sit on top.
        Collections.reverse(revertedNodes);
        return revertedNodes;
    }

    /**
     * Searches the full tree of every top-level node, including the top-level node itself if
     * flattened() yields it. Order follows the node list.
     */
    public List<GNode<Path>> getNodesOnTop() {
        final List<GNode<Path>> nodesOnTop = new ArrayList<>();
        for (GNode<Path> node : nodes) {
            nodesOnTop.addAll(node.flattened().filter(n -> n.isAlwaysOnTop()).collect(Collectors.toList()));
        }
        return nodesOnTop;
    }

    /**
     * Uses the same horizontal viewport correction as the selection lookup, but with no margin.
     */
    public List<GNode<Path>> getNodesInViewport() {
        // Calculate the current viewport depending on the current scale of the image and the hValue of the scrollpane
        double vpMinX  = viewport.getMinX() * imageScaleX;
        double vpMinY  = viewport.getMinY() * imageScaleX;
        double vpMaxX  = viewport.getMaxX() * imageScaleX;
        double vpMaxY  = viewport.getMaxY() * imageScaleX;
        double vpWidth = viewport.getWidth() * imageScaleX;
        double hValue  = scrollPane.getHvalue();
        double deltaX = vpWidth - scrollPaneVPBounds.getWidth() / canvasScale;
        double offsetMinX = deltaX * hValue;
        double offsetMaxX = deltaX * (1 - hValue);
        vpMinX  += offsetMinX;
        vpMaxX  -= offsetMaxX;

        // Get all nodes which are not invisible within the current viewport
        List<GNode<Path>> nodesInViewport = new ArrayList<>();
        getNodes().forEach(node -> nodesInViewport.addAll(node.flattened().filter(n -> n.isVisible()).collect(Collectors.toList())));
        List<GNode<Path>> nodesToRemove = new ArrayList<>();
        for (int i = 0, size = nodesInViewport.size() ; i < size ; i++) {
            GNode<Path> node = nodesInViewport.get(i);
            RectBounds nodeBounds = node.getBounds();
            // Strict overlap test. A node whose edge only touches the viewport border is treated
            // as outside.
            if (!(nodeBounds.getMaxX() > vpMinX && nodeBounds.getMinX() < vpMaxX && nodeBounds.getMaxY() > vpMinY && nodeBounds.getMinY() < vpMaxY)) {
                nodesToRemove.add(node);
            }
        }
        nodesInViewport.removeAll(nodesToRemove);
        return nodesInViewport;
    }

    /**
     * Clears the list only. Any repaint comes from the list change listener.
     */
    public void removeAllNodes() { nodes.clear(); }

    public GNode<Path> mergeAsNewNode(GNode<Path>... nodes) {
        return mergeAsNewNode(Arrays.asList(nodes));
    }
    /**
     * Returns null when there is nothing to merge, including a single node. The result is not
     * added to the editor's node list.
     */
    public GNode<Path> mergeAsNewNode(List<GNode<Path>> nodes) {
        if (null == nodes || nodes.isEmpty()) { return null; }
        if (nodes.size() == 1) { return null; }
        // Collect the nodes to merge, taking the children of parent nodes instead of the parents
        List<GNode<Path>> nodesToMerge = new ArrayList<>();
        for (GNode<Path> n : nodes) {
            // A parent is dissolved. Its children are detached and merged directly, and the parent
            // is removed from the editor through removeNode, which also clears the selection and
            // redraws.
            if (n.hasChildren()) {
                for (GNode<Path> c : n.getChildren()) {
                    c.removeParent();
                    nodesToMerge.add(c);
                }
                removeNode(n);
            } else {
                nodesToMerge.add(n);
            }
        }

        // Calculate bounding rectangle of nodes to merge
        RectBounds bounds = getBoundsFromNodes(nodesToMerge);
        // The bounds are padded by 1 on each side. Example: bounds from (10,20) with size 30x40
        // give a rectangle from (9,19) with size 32x42.
        Path path = new Rectangle(bounds.getMinX() - 1, bounds.getMinY() - 1, bounds.getWidth() + 2, bounds.getHeight() + 2).getAsPath();
        GNode<Path> newNode = new GNode<>(path, GNodeShapeType.PATH);
        newNode.setFill(Color.TRANSPARENT);
        for (GNode<Path> n : nodesToMerge) {
            // Parenting skips the bounds check, because the children have not been verified to lie
            // inside the temporary rectangle.
            n.setParentWithoutBoundsCheck(newNode);
        }
        // The temporary rectangle is replaced by the convex hull of the children, so the final
        // outline depends on the children being attached first.
        newNode.setShape(newNode.getConvexHullPathOfChildren(), true);

        return newNode;
    }

    public List<Path> getShapes() {
        List<Path> shapes = new ArrayList<>();
        for (GNode<Path> node : nodes) { shapes.addAll(node.getShapes()); }
        return shapes;
    }
    /**
     * The shape is wrapped as a new node without scaling and without a duplicate check. Both
     * layers are redrawn.
     */
    public void addShape(Path shape, final GNodeShapeType type) {
        nodes.add(new GNode(shape, type));
        drawBottomLayer();
        drawTextLayer();
    }



}
