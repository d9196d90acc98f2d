/*
 * Models one node in a tree of editable 2D shapes. Each node owns a shape, its paints and line
 * style, edit permissions, a rotation angle, a scale factor and an observable list of child nodes.
 * Moves, rotations and scales change the node's own path and push the same affine to every
 * descendant; with a bounds check they are dropped when the result would leave the parent's
 * outline. Tree root, top ancestor and depth are cached lazily and cleared on reparenting. Changes
 * go out as GNodeEvents: child additions and removals go to the tree root's observers, all other
 * changes to the node's own observers.
 */
package eu.hansolo.fx.gedit.tree;

import eu.hansolo.fx.gedit.geometry.Line;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.PathIterator;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.Shape;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.geometry.transform.Affine;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.cornerradii.CornerRadii;
import eu.hansolo.fx.gedit.tools.simplify.RamerDouglasPeucker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;


/**
 * T is bounded only by Shape, but moving, rotating and scaling cast the shape to Path, and copies
 * always wrap the shape in a new Path. Those operations therefore need a Path-backed shape at run
 * time, or they fail with a ClassCastException.
 */
public class GNode<T extends Shape> {
    private static final Paint                 DEFAULT_FILL          = Color.BLACK;
    private static final Paint                 DEFAULT_STROKE        = Color.BLACK;
    /**
     * Shared by all nodes; it re-sorts a parent's child list whenever an always-on-top node is
     * attached to that parent.
     */
    private static final AlwaysOnTopComparator ON_TOP_COMPARATOR     = new AlwaysOnTopComparator();
    private final        String                id;
    /**
     * While true, fireGNodeEvent returns at once and the child listener skips its CHILD_ADDED and
     * CHILD_REMOVED events. The flag belongs to this node alone and is not passed to children.
     */
    private              boolean               quiteMode;
    private              String                name;
    private              T                     shape;
    private              Metadata              metadata;
    private              GNode<T>              parent;
    /**
     * Cache for getMyRoot; null means not yet computed. Every reparenting method clears it on the
     * moved node and on all its descendants.
     */
    private              GNode<T>              myRoot;
    /**
     * Cache for getTreeRoot, cleared together with myRoot and depth whenever this node or an
     * ancestor changes parent.
     */
    private              GNode<T>              treeRoot;
    private              int                   depth;
    /**
     * Kept observable so that childNodeListener sees every insertion and removal, including those
     * made by other nodes calling getChildren().add or remove on this list.
     */
    private              ObservableList<GNode<T>>       children;
    private              ListChangeListener<GNode<T>>   childNodeListener;
    /**
     * A copy-on-write list, so an observer may add or remove observers while fireGNodeEvent is
     * still iterating, without a ConcurrentModificationException.
     */
    private              List<GNodeObserver>    observers;
    private              GNodeShapeType         shapeType;
    /**
     * Mutable and never replaced after construction: setCornerRadii copies the eight values into
     * this instance. A reference obtained from getCornerRadii therefore sees later changes.
     */
    private              CornerRadii            cornerRadii;
    private              GNodeType              nodeType;
    /**
     * These three paints are fallbacks. The getters return them only while the node has no shape;
     * once a shape exists, they read the shape's own paints.
     */
    private              Paint                  fill;
    private              Paint                  stroke;
    private              Paint                  textFill;
    private              boolean                selectable;
    private              boolean                editable;
    private              boolean                rotatable;
    private              boolean                resizableX;
    private              boolean                resizableY;
    private              boolean                movableX;
    private              boolean                movableY;
    private              boolean                visible;
    private              boolean                overlapParent;
    private              double                 rotationAngle;
    /**
     * Running product of every scale applied through scale() or pushed down by an ancestor's
     * transform. It starts at 1.0. For example, scaling twice by 2 gives 4.0.
     */
    private              double                 scaleFactor;
    private              boolean                alwaysOnTop;
    /**
     * Holds the most recent affine applied to this node, such as one translate step, and not a
     * running total of all transforms.
     */
    private              Affine                 transform;


    /**
     * Creates a nameless PATH node with no shape, no parent and black fill and stroke; its name is
     * the PATH type description.
     */
    public GNode() {
        this(GNodeShapeType.PATH.getDescription(), null, GNodeShapeType.PATH, null, true, DEFAULT_FILL, DEFAULT_STROKE);
    }
    public GNode(final String name) {
        this(name, null, GNodeShapeType.PATH, null, true, DEFAULT_FILL, DEFAULT_STROKE);
    }
    public GNode(final T shape, final GNodeShapeType shapeType) {
        this(shapeType.getDescription(), shape, shapeType, null, true, DEFAULT_FILL, DEFAULT_STROKE);
    }
    public GNode(final String name, final T shape, final GNodeShapeType shapeType) {
        this(name, shape, shapeType, null, true, DEFAULT_FILL, DEFAULT_STROKE);
    }
    public GNode(final String name, final T shape, final GNodeShapeType shapeType, final Paint fill, final Paint stroke) {
        this(name, shape, shapeType, null, true, fill, stroke);
    }
    public GNode(final String name, final T shape, final GNodeShapeType shapeType, final boolean selectable) {
        this(name, shape, shapeType, null, selectable, DEFAULT_FILL, DEFAULT_STROKE);
    }
    public GNode(final String name, final T shape, final GNodeShapeType shapeType, final boolean selectable, final Paint fill, final Paint stroke) {
        this(name, shape, shapeType, null, selectable, fill, stroke);
    }
    public GNode(final T shape, final GNodeShapeType shapeType, final GNode<T> parent) {
        this(shapeType.getDescription(), shape, shapeType, parent, true, DEFAULT_FILL, DEFAULT_STROKE);
    }
    public GNode(final T shape, final GNodeShapeType shapeType, final GNode<T> parent, final Paint fill, final Paint stroke) {
        this(shapeType.getDescription(), shape, shapeType, parent, true, fill, stroke);
    }
    public GNode(final String name, final T shape, final GNodeShapeType shapeType, final GNode<T> parent) {
        this(name, shape, shapeType, parent, true, DEFAULT_FILL, DEFAULT_STROKE);
    }
    public GNode(final String name, final T shape, final GNodeShapeType shapeType, final GNode<T> parent, final boolean selectable) {
        this(name, shape, shapeType, parent, selectable, DEFAULT_FILL, DEFAULT_STROKE);
    }
    /**
     * Fields are assigned first, then the child listener is created, then the shape receives the
     * name and paints, and init attaches the node to the parent last. Events fired by setFill and
     * setStroke here reach nobody, because the observer list was just created and is still empty.
     */
    public GNode(final String name, final T shape, final GNodeShapeType shapeType, final GNode<T> parent, final boolean selectable, final Paint fill, final Paint stroke) {
        id                     = UUID.randomUUID().toString();
        quiteMode              = false;
        this.name              = name;
        this.shape             = shape;
        this.metadata          = null;
        this.parent            = parent;
        this.depth             = -1;
        this.children          = FXCollections.observableArrayList();
        this.observers         = new CopyOnWriteArrayList<>();
        this.shapeType         = shapeType;
        this.cornerRadii       = GNodeShapeType.ROUNDED_RECTANGLE == shapeType ? new CornerRadii(10) : new CornerRadii();
        this.nodeType          = GNodeType.NODE;
        this.selectable        = selectable;
        this.editable          = true;
        this.rotatable         = true;
        this.resizableX        = true;
        this.resizableY        = true;
        this.movableX          = true;
        this.movableY          = true;
        this.visible           = true;
        this.overlapParent     = false;
        // A child starts at its parent's normalized angle, so a node created inside a rotated
        // parent reports the same rotation as that parent.
        this.rotationAngle     = null == parent ? 0 : parent.getRotationAngle();
        this.scaleFactor       = 1.0;
        this.alwaysOnTop       = false;
        this.transform         = new Affine(Affine.IDENTITY_TRANSFORM);
        this.fill              = GNodeType.GROUP == this.nodeType ? Color.TRANSPARENT : fill;
        this.stroke            = stroke;
        this.textFill          = stroke;
        // A single listener reports every change in this node's child list to the tree root only.
        // Each added or removed subtree is flattened, so one event fires for every node inside it.
        // A replacement (setAll) reports its removals before its additions. Quite mode suppresses
        // the events.
        this.childNodeListener = c -> {
            GNode<T> treeRoot = getTreeRoot();
            while (c.next()) {
                if (c.wasRemoved()) {
                    if (!quiteMode) {
                        c.getRemoved().forEach(removedNode -> removedNode.getNodes().forEach(node -> {
                            node.removeAllObservers();
                            if (null != treeRoot) { treeRoot.fireGNodeEvent(new GNodeEvent<>(node, GNodeEventType.CHILD_REMOVED, null, node)); }
                        }));
                    }
                    // The size is read after the removal, so a group reduced to a single remaining
                    // child turns back into an ordinary node.
                    if (GNodeType.GROUP == this.nodeType && this.children.size() == 1) {
                        setNodeType(GNodeType.NODE);
                    }
                }
                if (c.wasAdded()) {
                    if (!quiteMode) {
                        c.getAddedSubList().forEach(addedNode -> addedNode.getNodes().forEach(node -> {
                            if (null != treeRoot) { treeRoot.fireGNodeEvent(new GNodeEvent<>(node, GNodeEventType.CHILD_ADDED, node, null)); }
                        }));
                    }
                }
            }
        };
        // A shapeless node keeps the name and paints only in its fields; with a shape, the name
        // becomes the shape's text and the paints are written into it.
        if (null != shape) {
            shape.setText(name);
            setFill(fill);
            setStroke(stroke);
        }
        // init must run after the listener exists and the shape is set up, because it may move the
        // shape into the parent and it registers the listener on the child list.
        init();
    }
    /**
     * Same setup as the main constructor, with two differences: the id is supplied by the caller
     * instead of a random UUID, and the rotation angle always starts at 0 whatever the parent's
     * angle is.
     */
    public GNode(final String id, final String name, final T shape, final GNodeShapeType shapeType, final GNode<T> parent, final boolean selectable, final Paint fill, final Paint stroke) {
        this.id                = id;
        quiteMode              = false;
        this.name              = name;
        this.shape             = shape;
        this.metadata          = null;
        this.parent            = parent;
        this.depth             = -1;
        this.children          = FXCollections.observableArrayList();
        this.observers         = new CopyOnWriteArrayList<>();
        this.shapeType         = shapeType;
        this.cornerRadii       = GNodeShapeType.ROUNDED_RECTANGLE == shapeType ? new CornerRadii(10) : new CornerRadii();
        this.nodeType          = GNodeType.NODE;
        this.selectable        = selectable;
        this.editable          = true;
        this.rotatable         = true;
        this.resizableX        = true;
        this.resizableY        = true;
        this.movableX          = true;
        this.movableY          = true;
        this.visible           = true;
        this.overlapParent     = false;
        this.rotationAngle     = 0;
        this.scaleFactor       = 1.0;
        this.alwaysOnTop       = false;
        this.transform         = new Affine(Affine.IDENTITY_TRANSFORM);
        this.fill              = GNodeType.GROUP == this.nodeType ? Color.TRANSPARENT : fill;
        this.stroke            = stroke;
        this.textFill          = stroke;
        this.childNodeListener = c -> {
            GNode<T> treeRoot = getTreeRoot();
            while (c.next()) {
                if (c.wasRemoved()) {
                    c.getRemoved().forEach(removedNode -> {
                        if (!quiteMode) {
                            removedNode.getNodes().forEach(node -> {
                                node.removeAllObservers();
                                if (null != treeRoot) { treeRoot.fireGNodeEvent(new GNodeEvent<>(node, GNodeEventType.CHILD_REMOVED, null, node)); }
                            });
                        }
                    });
                    if (GNodeType.GROUP == this.nodeType && this.children.size() == 1) {
                        setNodeType(GNodeType.NODE);
                    }
                }
                if (c.wasAdded()) {
                    c.getAddedSubList().forEach(addedNode -> {
                        if (!quiteMode) {
                            addedNode.getNodes().forEach(node -> {
                                if (null != treeRoot) { treeRoot.fireGNodeEvent(new GNodeEvent<>(node, GNodeEventType.CHILD_ADDED, node, null)); }
                            });
                        }
                    });
                }
            }
        };
        if (null != shape) {
            shape.setText(name);
            setFill(fill, !quiteMode);
            setStroke(stroke, !quiteMode);
        }

        init();
    }

    /**
     * The contains check keeps the node from being listed twice. Adding the node to the parent's
     * list triggers the parent's listener, which reports CHILD_ADDED for this node's subtree to
     * the tree root.
     */
    private void init() {
        if (null != parent && !parent.getChildren().contains(this)) {
            parent.getChildren().add(this);
            Shape parentShape = parent.getShape();
            if (null != parentShape) {
                RectBounds parentBounds = parentShape.getBounds();
                // The min corner is clamped into the parent and the shape is moved to it.
                final double x          = Helper.clamp(parentBounds.getMinX(), parentBounds.getMaxX() - shape.getBounds().getWidth(), shape.getBounds().getMinX());
                final double y          = Helper.clamp(parentBounds.getMinY(), parentBounds.getMaxY() - shape.getBounds().getHeight(), shape.getBounds().getMinY());
                // This clamps the shape into the parent's box. For example, a parent spanning
                // 0..100 and a 30 wide child at minX 120 give clamp(0, 70, 120) = 70, so the shape
                // moves by -50. The move goes through translateBy, so the movable flags and the
                // parent bounds check still apply.
                translateBy(x - shape.getBounds().getMinX(), y - shape.getBounds().getMinY(), true);
            }
            if (isAlwaysOnTop()) {
                parent.getChildren().sort(ON_TOP_COMPARATOR);
            }
        }
        // The listener is registered only now, so the node's own list changes report nothing until
        // construction has finished.
        children.addListener(childNodeListener);
    }


    // ******************** Methods *******************************************
    public static <T extends Shape> GNode<T> createGroupNode(final GNode<T> parent, final boolean selectable, final List<GNode<T>> members) {
        final GNode<T> group = new GNode<>("Group", (T) getBoundsOfNodes(members).getRectangle().getAsPath(), GNodeShapeType.RECTANGLE, parent, selectable, Color.TRANSPARENT, Color.TRANSPARENT);
        group.setNodeType(GNodeType.GROUP);
        group.setResizable(false);
        return group;
    }

    public boolean isRoot() { return null == parent; }

    public boolean isLeaf() { return null == children || children.isEmpty(); }

    public boolean hasParent() { return null != parent; }

    public boolean isParent() { return hasChildren(); }

    public boolean hasChildren() { return !children.isEmpty(); }

    /**
     * Counts direct children only; a child must be both selectable and drawable.
     */
    public boolean hasSelectableChildren() { return !getSelectableNodes().isEmpty(); }

    public String getId() { return id; }

    public String getName() { return name; }
    public void setName(final String name) { setName(name, true); }
    /**
     * The name field changes even without a shape, but then the shape text is not set and no
     * NAME_CHANGED event fires. The event goes only to this node's observers.
     */
    public void setName(final String name, final boolean notify) {
        String oldName = this.name;
        this.name      = name;
        if (null == shape) { return; }
        shape.setText(name);
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.NAME_CHANGED, name, oldName)); }
    }

    public GNode getParent() { return parent; }
    /**
     * A scale factor of 1.0 leaves the size unchanged; it still goes through scale(), which
     * multiplies scaleFactor by 1.
     */
    public void setParent(final GNode<T> parent) { setParent(parent, 1.0, true); }
    public void setParent(final GNode<T> parent, final boolean notify) { setParent(parent, 1.0, notify); }
    public void setParent(final GNode<T> parent, final double scaleFactor) { setParent(parent, scaleFactor, true); }
    /**
     * The node is scaled first, then taken out of its old parent's children, added and
     * reparented; the cached root and depth values of the node and its descendants are reset
     * because they depend on the parent. Nothing happens when this node, the new parent or the
     * parent's shape lacks a shape, or when the node is already a child.
     */
    public void setParent(final GNode<T> parent, final double scaleFactor, final boolean notify) {
        final Shape shape = getShape();
        if (null == shape || null == parent || null == parent.getShape()) { return; }
        if (!parent.getChildren().contains(this)) {
            // Scaling happens while the node still hangs under its old parent, so the bounds test
            // inside scale() checks against the old parent, not the new one.
            scale(scaleFactor, false);
            final GNode<T> oldParent = getParent();
            // Removing the node from the old parent's list triggers that parent's listener. Unless
            // the old parent is in quite mode, this clears the observers of this node and of every
            // descendant, and reports CHILD_REMOVED for each of them before CHILD_ADDED follows
            // from the new parent.
            if (null != oldParent) { oldParent.getChildren().remove(this); }
            parent.getChildren().add(this);
            this.parent = parent;
            this.myRoot = null;
            this.treeRoot = null;
            this.depth = -1;
            // Descendants derive their root and depth through this node, so their caches must be
            // reset as well, or they would keep pointing at the old tree.
            flattenedChildren().forEach(child -> { child.myRoot = null; child.treeRoot = null; child.depth = -1; });
            if (isAlwaysOnTop()) {
                this.parent.getChildren().sort(ON_TOP_COMPARATOR);
            }
            // The bounds check runs after attaching, so a failed check throws but leaves the node
            // attached to the new parent.
            if (!isPathInsideParent(shape)) {
                throw new IllegalArgumentException("Shape of node [" + getId() + "] must be inside of parent node [" + parent.getId() + "]");
            }
            if (notify) {
                // getTreeRoot is recomputed here from the new parent chain, so PARENT_CHANGED
                // reaches the observers of the new tree's root.
                getTreeRoot().fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.PARENT_CHANGED, parent, oldParent));
            }
        }
    }
    public void setParentWithRelOffset(final GNode<T> parent, final double offsetX, final double offsetY, final boolean boundsCheck) {
        setParentWithRelOffset(parent, offsetX, offsetY, boundsCheck, true);
    }
    /**
     * Unlike setParent, this does not scale the node. It places the shape at an offset from the
     * parent's top-left corner. The placement itself uses the bounds-checked translateBy, so a
     * move that would not fit is skipped. The boundsCheck flag only controls the final exception.
     */
    public void setParentWithRelOffset(final GNode<T> parent, final double offsetX, final double offsetY, final boolean boundsCheck, final boolean notify) {
        final Shape shape = getShape();
        if (null == shape || null == parent || null == parent.getShape()) { return; }
        if (!parent.getChildren().contains(this)) {
            final GNode<T> oldParent = getParent();
            if (null != oldParent) { oldParent.getChildren().remove(this); }
            parent.getChildren().add(this);
            this.parent   = parent;
            this.myRoot   = null;
            this.treeRoot = null;
            this.depth    = -1;
            flattenedChildren().forEach(child -> { child.myRoot = null; child.treeRoot = null; child.depth = -1; });
            Shape parentShape = parent.getShape();
            final RectBounds parentBounds = parentShape.getBounds();
            // The offset is relative to the parent's top-left corner and clamped so the whole
            // width stays inside. For example, a parent spanning 0..100 with a child width of 30
            // and an offset of 90 clamps to 70. The shape is then moved to the result.
            final double   x            = Helper.clamp(parentBounds.getMinX(), parentBounds.getMaxX() - shape.getBounds().getWidth(), parentBounds.getMinX() + offsetX);
            final double   y            = Helper.clamp(parentBounds.getMinY(), parentBounds.getMaxY() - shape.getBounds().getHeight(), parentBounds.getMinY() + offsetY);
            // Locked axes contribute no movement, so a node that is not movable in x keeps its x
            // position despite the offset.
            translateBy(x - shape.getBounds().getMinX(), y - shape.getBounds().getMinY(), true);
            if (isAlwaysOnTop()) {
                this.parent.getChildren().sort(ON_TOP_COMPARATOR);
            }
            if (boundsCheck && !isPathInsideParent(shape)) {
                throw new IllegalArgumentException("Shape of node [" + getId() + "] must be inside of parent node [" + parent.getId() + "]");
            }
            if (notify) {
                getTreeRoot().fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.PARENT_CHANGED, parent, oldParent));
            }
        }
    }
    public void setParentWithoutBoundsCheck(final GNode<T> parent) { setParentWithoutBoundsCheck(parent, true); }
    /**
     * Reparents without scaling, moving or checking bounds, so the shape keeps its coordinates.
     * copyNode uses it to attach copied children exactly where the originals were.
     */
    public void setParentWithoutBoundsCheck(final GNode<T> parent, final boolean notify) {
        final Shape shape = getShape();
        if (null == shape || null == parent || null == parent.getShape()) { return; }
        if (!parent.getChildren().contains(this)) {
            final GNode<T> oldParent = getParent();
            if (null != oldParent) { oldParent.getChildren().remove(this); }
            parent.getChildren().add(this);
            this.parent   = parent;
            this.myRoot   = null;
            this.treeRoot = null;
            this.depth    = -1;
            flattenedChildren().forEach(child -> { child.myRoot = null; child.treeRoot = null; child.depth = -1; });
            if (isAlwaysOnTop()) {
                this.parent.getChildren().sort(ON_TOP_COMPARATOR);
            }
            if (notify) {
                getTreeRoot().fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.PARENT_CHANGED, parent, oldParent));
            }
        }
    }

    /**
     * The event fires before detaching, so it still reaches the old tree's root. The node must
     * have a parent, because parent is dereferenced without a check. The removal also triggers the
     * old parent's listener, which clears the observers of this subtree.
     */
    public void removeParent() {
        getTreeRoot().fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.PARENT_CHANGED, null, parent));
        parent.getChildren().remove(this);
        parent   = null;
        myRoot   = null;
        treeRoot = null;
        depth    = -1;
        flattenedChildren().forEach(child -> { child.myRoot = null; child.treeRoot = null; child.depth = -1; });
    }

    public void addNode(final GNode<T> node) {
        // If either this node or the added node has no shape, setParent returns without doing
        // anything, and the node is not added.
        if (children.contains(node)) { return; }
        // setParent adds the node to the children list.
        node.setParent(this);
    }
    /**
     * This node's listener is detached around the removal, so removing a direct child fires no
     * CHILD_REMOVED events and does not turn a group back into a node. Only the removed node's own
     * observers are cleared, not those of its descendants.
     */
    public void removeNode(final GNode<T> node) {
        if (children.contains(node)) {
            children.removeListener(childNodeListener);
            node.removeAllObservers();
            children.remove(node);
            children.addListener(childNodeListener);
        } else {
            // Not a direct child, have to find the parent to remove the direct child node
            children.removeListener(childNodeListener);
            int size = children.size();
            for (int i = 0 ; i < size ; i++) {
                final GNode<T> n = children.get(i);
                if (n.getChildren().contains(node)) {
                    node.removeAllObservers();
                    // Only grandchildren are searched. The removal happens in the child's own
                    // list, whose listener is still attached, so in this case CHILD_REMOVED events
                    // are sent and observers across the removed subtree are cleared.
                    n.getChildren().remove(node);
                    children.addListener(childNodeListener);
                    return;
                }
            }
            children.addListener(childNodeListener);
        }
    }

    /**
     * Each node goes through addNode in argument order, with the same duplicate and missing-shape
     * rules.
     */
    public void addNodes(final GNode<T>... nodes) { addNodes(Arrays.asList(nodes)); }

    public void addNodes(final List<GNode<T>> nodes) { nodes.forEach(node -> addNode(node)); }

    public void removeNodes(final GNode<T>... nodes) { removeNodes(Arrays.asList(nodes)); }

    public void removeNodes(final List<GNode<T>> nodes) { nodes.forEach(node -> removeNode(node)); }

    public T getShape() { return shape; }
    /**
     * Groups keep their shape; setGroupShape is the route for them. The paints and line style are
     * read from the current shape before it is replaced, so the new shape takes over the old look.
     * A null shape fails at its first setter call.
     */
    public void setShape(final T shape, final boolean notify) {
        if (GNodeType.GROUP == nodeType) { return; }
        final T oldShape = this.shape;
        shape.setTextFill(getTextFill());
        shape.setFill(getFill());
        shape.setStroke(getStroke());
        shape.setLineWidth(getLineWidth());
        shape.setLineCap(getLineCap());
        shape.setLineJoin(getLineJoin());
        shape.setText(getName());
        this.shape = shape;
        if (notify) {
            fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.SHAPE_CHANGED, shape, oldShape));
        }
    }

    /**
     * Malformed SVG path data is printed and its IllegalArgumentException thrown on; the node's
     * shape and shape type stay as they were.
     */
    public void setShapeFromSVG(final String svgString) {
        Path svgPath = new Path();
        try {
            svgPath.appendSVGPath(svgString);
        } catch (IllegalArgumentException e) {
            System.out.println("Error: " + e.getMessage());
            throw e;
        }
        setShapeType(GNodeShapeType.PATH);
        // setShapeType fires SHAPE_CHANGED first with the unchanged shape as both old and new, and
        // setShape then fires a second SHAPE_CHANGED carrying the parsed path.
        setShape(((T) svgPath), true);
    }

    /**
     * Works for any node type other than NODE. The new shape gets a transparent fill, the node's
     * current stroke and the name as text. The outgoing shape's text fill is set to transparent.
     */
    public void setGroupShape(final T shape) {
        if (GNodeType.NODE == nodeType) { return; }
        final T oldShape = this.shape;
        this.shape.setTextFill(Color.TRANSPARENT);
        shape.setFill(Color.TRANSPARENT);
        shape.setStroke(getStroke());
        shape.setText(getName());
        this.shape = shape;
        fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.SHAPE_CHANGED, shape, oldShape));
    }

    public Metadata getMetadata() { return metadata; }
    /**
     * Always fires METADATA_CHANGED to this node's observers; there is no overload without
     * notification.
     */
    public void setMetadata(final Metadata metadata) {
        final Metadata oldMetadata = this.metadata;
        this.metadata = metadata;
        fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.METADATA_CHANGED, metadata, oldMetadata));
    }

    /**
     * A live read-only view: later changes to the children show through it, but writes through it
     * throw UnsupportedOperationException.
     */
    public List<GNode<T>> getChildrenUnmodifiable() { return Collections.unmodifiableList(children); }

    public ObservableList<GNode<T>> getChildren() { return children; }
    /**
     * Passing the list through a LinkedHashSet drops duplicate entries and keeps first-seen order.
     * setAll fires the listener as removals followed by additions. Only the list is replaced; the
     * parent fields of the nodes are not set here.
     */
    public void setChildren(final List<GNode<T>> children) {
        this.children.setAll(new LinkedHashSet(children));
    }

    public RectBounds getBounds() { return null == getShape() ? null : getShape().getBounds(); }

    public RectBounds getBoundsOfChildren() {
        // Returns the union of the direct children's shape bounds, or the node's own bounds when
        // it has no children.
        return children.isEmpty() ? shape.getBounds() : getBoundsOfNodes(children);
    }

    /**
     * Nodes without a shape are skipped. For example, shapes spanning [10..20]x[5..15] and
     * [30..40]x[0..8] give min (10,0) and max (40,15).
     */
    public static <T extends Shape> RectBounds getBoundsOfNodes(List<GNode<T>> nodes) {
        if (null == nodes || nodes.isEmpty()) { throw new IllegalArgumentException("nodes cannot be empty"); }
        RectBounds bounds = new RectBounds(Double.MAX_VALUE, Double.MAX_VALUE, -1, -1);
        for (GNode<T> node : nodes) {
            Shape childShape = node.getShape();
            if (null == childShape) { continue; }
            RectBounds nodeBounds = childShape.getBounds();
            bounds.setMinX(Math.min(nodeBounds.getMinX(), bounds.getMinX()));
            bounds.setMinY(Math.min(nodeBounds.getMinY(), bounds.getMinY()));
            bounds.setMaxX(Math.max(nodeBounds.getMaxX(), bounds.getMaxX()));
            bounds.setMaxY(Math.max(nodeBounds.getMaxY(), bounds.getMaxY()));
        }
        return bounds;
    }

    /**
     * Rotates a copy of the shape back by the stored angle around its current bounds center; the
     * node's shape is not touched. For example, a 40x20 rectangle rotated by 90 degrees has 20x40
     * bounds, and this returns roughly 40x20 again.
     */
    public RectBounds getDeRotatedBounds() {
        final T shape = getShape();
        if (null == shape) { return null; }
        if (getRotationAngle() == 0) { return shape.getBounds(); }

        final double rotX = shape.getBounds().getCenterX();
        final double rotY = shape.getBounds().getCenterY();
        Affine transform = new Affine();
        transform.rotate(Math.toRadians(-getRotationAngle()), rotX, rotY);
        final Shape deRotatedShape = transform.createTransformedShape(shape);
        return deRotatedShape.getBounds();
    }

    public List<Point> getShapePoints() {
        return getShapePoints(new Affine());
    }
    /**
     * Control points of quadratic and cubic segments are included, so a curve contributes its
     * control points rather than points on the curve. CLOSE segments add nothing.
     */
    public List<Point> getShapePoints(final Affine transform) {
        final Shape shape = getShape();
        List<Point> points = new ArrayList<>();
        if (null == shape) { return points; }
        PathIterator pathIterator = getShape().getPathIterator(transform);
        double[] seg = new double[6];
        while(!pathIterator.isDone()) {
            int segType = pathIterator.currentSegment(seg);
            // 0: move to, 1: line to, 2: quad to, 3: cubic to
            switch(segType) {
                case PathIterator.MOVE_TO: points.add(new Point(seg[0], seg[1])); break;
                case PathIterator.LINE_TO: points.add(new Point(seg[0], seg[1])); break;
                case PathIterator.QUAD_TO:
                    points.add(new Point(seg[0], seg[1]));
                    points.add(new Point(seg[2], seg[3]));
                    break;
                case PathIterator.BEZIER_TO:
                    points.add(new Point(seg[0], seg[1]));
                    points.add(new Point(seg[2], seg[3]));
                    points.add(new Point(seg[4], seg[5]));
                    break;
            }
            pathIterator.next();
        }
        return points;
    }

    /**
     * Collects the points of direct children only; grandchildren are not included.
     */
    public List<Point> getPointsOfAllChildren() {
        List<Point> points = new ArrayList<>();
        for (GNode<T> node : children) {
            points.addAll(node.getShapePoints());
        }
        return points;
    }

    public List<Point> getConvexHullPoints() {
        return Helper.createConvexHull(getShapePoints());
    }

    public Path getConvexHullPath() {
        List<Point> convexHullPoints = Helper.createConvexHull(getShapePoints());
        return createPathFromPoints(convexHullPoints);
    }

    /**
     * A childless node falls back to its own hull. Otherwise, the hull of the children's points is
     * thinned with RamerDouglasPeucker at tolerance 1.0 before it is turned into a closed path.
     */
    public Path getConvexHullPathOfChildren() {
        if (children.isEmpty()) { return getConvexHullPath(); }
        List<Point> convexHullPoints = getConvexHullPointsOfChildren();
        convexHullPoints             = RamerDouglasPeucker.douglasPeucker(convexHullPoints, 1.0);
        return createPathFromPoints(convexHullPoints);
    }
    public List<Point> getConvexHullPointsOfChildren() {
        final Affine       transform = new Affine();
        final List<Point> points    = new ArrayList<>();
        for (GNode<T> node : children) { points.addAll(node.getShapePoints(transform)); }
        return Helper.createConvexHull(points);
    }

    /**
     * The node is turned to 0 degrees without a bounds check, which moves its children too, so the
     * hull is computed in the unrotated frame. The path is then rotated by the saved angle around
     * the center captured beforehand, and the node is turned back. Both turns fire the normal
     * rotation events.
     */
    public Path getCustomChildPolygon() {
        final double rotationAngle = getRotationAngle();
        final Point  rotationCenter = getBounds().getCenter(null);
        this.rotateTo(0, false);

        List<Point> convexHull   = this.getConvexHullPointsOfChildren();
        List<Point> pointsToCheck = Helper.getPointsToCheck(this.getPointsOfAllChildren(), convexHull);
        List<Point> hullPoints    = Helper.reduceHull(pointsToCheck, convexHull);
        Path        hullPath      = createPathFromPoints(hullPoints);
        Affine      rotation      = new Affine();
        rotation.rotate(Math.toRadians(rotationAngle), rotationCenter.getX(), rotationCenter.getY());
        Path rotatedHullPath = new Path(rotation.createTransformedShape(hullPath));
        this.rotateTo(rotationAngle, false);
        rotatedHullPath.setRotationAngle(rotationAngle);
        return rotatedHullPath;
    }

    /**
     * Pre-order: this node first, then each child's subtree in list order. The reduce builds the
     * whole chain of concatenated streams before any element is consumed.
     */
    public Stream<GNode<T>> stream() {
        if (isLeaf()) {
            return Stream.of(this);
        }

        return getChildren().stream().map(child -> child.stream())
                             .reduce(Stream.of(this), (s1, s2) -> Stream.concat(s1, s2));
    }

    /**
     * Same order as stream(). The children are flat-mapped, but each child subtree is still built
     * through stream().
     */
    public Stream<GNode<T>> lazyStream() {
        if (isLeaf()) { return Stream.of(this); }
        return Stream.concat(
            Stream.of(this),
            getChildren().stream()
                         .flatMap(GNode::stream)
        );
    }

    /**
     * Pre-order walk including this node. Most of the search and count methods below are built on
     * it.
     */
    public Stream<GNode<T>> flattened() {
        return Stream.concat(
            Stream.of(this),
            flattenedChildren()
        );
    }

    public Stream<GNode<T>> flattenedChildren() {
        return children.stream()
                       .flatMap(GNode::flattened);
    }

    /**
     * The list starts with this node itself, followed by all descendants in pre-order.
     */
    public List<GNode<T>> getNodes() {
        return flattened().collect(Collectors.toList());
    }

    /**
     * This and the following filters look at direct children only, unlike getShapes and the find
     * methods, which walk the whole subtree.
     */
    public List<GNode<T>> getSelectableNodes() {
        return children.stream().filter(GNode::isSelectable).filter(GNode::isDrawable).collect(Collectors.toList());
    }

    public List<GNode<T>> getEditableNodes() {
        return children.stream().filter(GNode::isEditable).collect(Collectors.toList());
    }

    public List<GNode<T>> getRotableNodes() {
        return children.stream().filter(GNode::isRotatable).collect(Collectors.toList());
    }

    public List<GNode<T>> getResizableXNodes() {
        return children.stream().filter(GNode::isResizableX).collect(Collectors.toList());
    }

    public List<GNode<T>> getResizableYNodes() {
        return children.stream().filter(GNode::isResizableY).collect(Collectors.toList());
    }

    public List<GNode<T>> getResizableNodes() {
        return children.stream().filter(GNode::isResizableX).filter(GNode::isResizableY).collect(Collectors.toList());
    }

    public List<GNode<T>> getMovableNodes() {
        return children.stream().filter(GNode::isMovable).collect(Collectors.toList());
    }

    public List<GNode<T>> getMovableXNodes() {
        return children.stream().filter(GNode::isMovableX).collect(Collectors.toList());
    }

    public List<GNode<T>> getMovableYNodes() {
        return children.stream().filter(GNode::isMovableY).collect(Collectors.toList());
    }

    public List<GNode<T>> getVisibleNodes() {
        return children.stream().filter(GNode::isVisible).collect(Collectors.toList());
    }

    public List<GNode<T>> getDrawableNodes() {
        return children.stream().filter(GNode::isDrawable).collect(Collectors.toList());
    }

    public List<GNode<T>> getNodesOnTop() {
        return children.stream().filter(GNode::isAlwaysOnTop).collect(Collectors.toList());
    }

    public List<GNode<T>> getNodesNotOnTop() {
        return children.stream().filter(tgNode -> !tgNode.isAlwaysOnTop()).collect(Collectors.toList());
    }

    /**
     * The nonNull filter tests the node, not its shape, so every node in the subtree contributes
     * an entry, including shapeless ones.
     */
    public List<T> getShapes() {
        return flattened().filter(Objects::nonNull)
                          .map(GNode::getShape)
                          .collect(Collectors.toList());
    }

    public List<T> getShapesOnTop() {
        return flattened().filter(Objects::nonNull)
                          .filter(GNode::isAlwaysOnTop)
                          .map(GNode::getShape)
                          .collect(Collectors.toList());
    }

    public List<T> getVisibleShapesOnTop() {
        return flattened().filter(Objects::nonNull)
                            .filter(GNode::isVisible)
                            .filter(GNode::isAlwaysOnTop)
                            .map(GNode::getShape)
                            .collect(Collectors.toList());
    }

    public List<T> getShapesNotOnTop() {
        return flattened().filter(Objects::nonNull)
                          .filter(tgNode -> !tgNode.isAlwaysOnTop())
                          .map(GNode::getShape)
                          .collect(Collectors.toList());
    }

    public List<T> getVisibleShapesNotOnTop() {
        return flattened().filter(Objects::nonNull)
                            .filter(GNode::isVisible)
                            .filter(tgNode -> !tgNode.isAlwaysOnTop())
                            .map(GNode::getShape)
                            .collect(Collectors.toList());
    }

    /**
     * Counts every node in the subtree including this one, whether or not it has a shape.
     */
    public int getNoOfNodes() {
        return flattened().filter(Objects::nonNull)
                          .map(GNode::getShape)
                          .collect(Collectors.toList())
                          .size();
    }
    /**
     * Counts the childless nodes in the subtree; a node without children counts itself.
     */
    public int getNoOfLeafNodes() {
        return flattened().filter(node -> node.isLeaf())
                          .filter(Objects::nonNull)
                          .map(GNode::getShape)
                          .collect(Collectors.toList())
                          .size();
    }

    /**
     * Matches by equals against this node and every descendant.
     */
    public boolean contains(final GNode<T> node) { return flattened().anyMatch(n -> n.equals(node)); }

    /**
     * Reads each node's shape field directly, so every node in the subtree needs a shape for this
     * to work.
     */
    public boolean containsShape(final T shape) {
        return flattened().anyMatch(n -> n.shape.equals(shape));
    }

    /**
     * Returns the first match in pre-order, checking this node first; null when nothing matches.
     */
    public GNode<T> getChildById(final String id) {
        return flattened().filter(node -> node.getId().equals(id))
                          .findFirst()
                          .orElse(null);
    }

    public GNode<T> getChildByName(final String name) {
        return flattened().filter(node -> node.getName().equals(name))
                          .findFirst()
                          .orElse(null);
    }

    /**
     * Calls equals on each visited node's shape, so shapeless nodes in the subtree must not come
     * before a match.
     */
    public GNode<T> getChildByShape(final T shape) {
        return flattened().filter(Objects::nonNull)
                          .filter(node -> node.getShape().equals(shape))
                          .findFirst()
                          .orElse(null);
    }

    /**
     * Returns the ancestor directly below the tree root and caches it. The cache is cleared only
     * when the parent of the node or of an ancestor changes. It fails on a root node because that
     * node has no parent.
     */
    public GNode<T> getMyRoot() {
        if (null == myRoot) {
            if (null != getParent() && getParent().isRoot()) {
                myRoot = this;
            } else {
                myRoot = getMyRoot(getParent());
            }
        }
        return myRoot;
    }
    private GNode getMyRoot(final GNode<T> node) {
        if (node.getParent().isRoot()) {
            return node;
        } else {
            return getMyRoot(node.getParent());
        }
    }

    /**
     * A root caches itself. Any other node walks up the parents until it reaches a node that has
     * no parent.
     */
    public GNode<T> getTreeRoot() {
        if (null == treeRoot) {
            if (isRoot()) {
                treeRoot = this;
            } else {
                treeRoot = getTreeRoot(getParent());
            }
        }
        return treeRoot;
    }
    private GNode<T> getTreeRoot(final GNode node) {
        if (node.isRoot()) {
            return node;
        } else {
            return getTreeRoot(node.getParent());
        }
    }

    /**
     * -1 marks the depth as not yet computed. The value is cached, and cleared when the node or
     * an ancestor is reparented.
     */
    public int getDepth() {
        if (depth == -1) {
            if (isRoot()) {
                depth = 0;
            } else {
                depth = getDepth(getParent(), 0);
            }
        }
        return depth;
    }
    /**
     * Counts one step per ancestor. For a child of a child of the root, the call with the parent
     * starts at 1, the parent is not root, and the call with the root returns 2.
     */
    private int getDepth(final GNode<T> node, int depth) {
        depth++;
        if (node.isRoot()) {
            return depth;
        }
        return getDepth(node.getParent(), depth);
    }

    /**
     * Takes the deepest level anywhere in this node's tree, measured from the root, not from this
     * node; a single node gives 0.
     */
    public int getMaxHierarchyLevel() {
        return getTreeRoot().stream().map(GNode::getDepth).max(Comparator.naturalOrder()).orElse(0);
    }

    /**
     * Both passes cover the whole tree from the root, and the contains check prevents duplicates.
     * The result keeps pre-order and includes this node itself.
     */
    public List<GNode<T>> getNodesAtSameHierarchyLevel() {
        final int LEVEL = getDepth();

        List<GNode<T>> allNodes = new ArrayList<>();
        getTreeRoot().stream().forEach(n -> allNodes.add(n));
        getTreeRoot().stream().flatMap(n -> n.flattened()).filter(n -> !allNodes.contains(n)).forEach(n -> allNodes.add(n));

        return allNodes.stream().filter(n -> n.getDepth() == LEVEL).collect(Collectors.toList());
    }

    public GNodeShapeType getShapeType() { return shapeType; }
    public void setShapeType(final GNodeShapeType shapeType) { setShapeType(shapeType, true); }
    /**
     * Only the type label changes; the shape is not rebuilt. The event therefore carries the same
     * shape as both new and old.
     */
    public void setShapeType(final GNodeShapeType shapeType, final boolean notify) {
        final Shape oldShape = getShape();
        this.shapeType = shapeType;
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.SHAPE_CHANGED, getShape(), oldShape)); }
    }

    public CornerRadii getCornerRadii() { return cornerRadii; }
    public void setCornerRadii(final CornerRadii cornerRadii) { setCornerRadii(cornerRadii, true); }
    /**
     * The values are copied into the existing radii, so the caller's object is not kept. REDRAW
     * carries the unchanged shape as both old and new.
     */
    public void setCornerRadii(final CornerRadii cornerRadii, final boolean notify) {
        final T oldShape = getShape();
        this.cornerRadii.setTopLeftHorizontal(cornerRadii.getTopLeftHorizontal());
        this.cornerRadii.setTopLeftVertical(cornerRadii.getTopLeftVertical());
        this.cornerRadii.setTopRightHorizontal(cornerRadii.getTopRightHorizontal());
        this.cornerRadii.setTopRightVertical(cornerRadii.getTopRightVertical());
        this.cornerRadii.setBottomRightHorizontal(cornerRadii.getBottomRightHorizontal());
        this.cornerRadii.setBottomRightVertical(cornerRadii.getBottomRightVertical());
        this.cornerRadii.setBottomLeftHorizontal(cornerRadii.getBottomLeftHorizontal());
        this.cornerRadii.setBottomLeftVertical(cornerRadii.getBottomLeftVertical());
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.REDRAW, getShape(), oldShape)); }
    }

    public GNodeType getNodeType() { return nodeType; }
    public void setNodeType(final GNodeType nodeType) { setNodeType(nodeType, true); }
    /**
     * A null type is ignored. A group reduced to one child is switched back to NODE automatically
     * by the child listener.
     */
    public void setNodeType(final GNodeType nodeType, final boolean notify) {
        if (null == nodeType) { return; }
        final GNodeType oldNodeType = this.nodeType;
        this.nodeType               = nodeType;
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.TYPE_CHANGED, this.nodeType, oldNodeType)); }
    }

    public boolean isQuiteMode() { return quiteMode; }
    /**
     * Affects only this node's own events and the child events of its own list, not those of its
     * descendants.
     */
    public void setQuiteMode(final boolean quiteMode) { this.quiteMode = quiteMode; }
    public void enableQuiteMode() { this.quiteMode = true; }
    public void disableQuiteMode() { this.quiteMode = false; }

    public boolean isSelectable() { return selectable; }
    /**
     * Changes the flag without any event, unlike most other permission setters.
     */
    public void setSelectable(final boolean selectable) { this.selectable = selectable; }

    public boolean isEditable() { return editable; }
    public void setEditable(final boolean editable) { setEditable(editable, true); }
    /**
     * REDRAW fires even when the value did not change.
     */
    public void setEditable(final boolean editable, final boolean notify) {
        final boolean wasEditable = this.editable;
        this.editable             = editable;
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.REDRAW, editable, wasEditable)); }
    }

    public boolean isRotatable() { return rotatable; }
    public void setRotatable(final boolean rotatable) { setRotatable(rotatable, true); }
    public void setRotatable(final boolean rotatable, final boolean notify) {
        final boolean wasRotatable = this.rotatable;
        this.rotatable             = rotatable;
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.ROTATABLE_CHANGED, rotatable, wasRotatable)); }
    }

    public boolean isResizable() { return isResizableX() && isResizableY(); }
    public void setResizable(final boolean resizable) { setResizable(resizable, true); }
    /**
     * Sets x and then y, so with notify two separate events fire in that order.
     */
    public void setResizable(final boolean resizable, final boolean notify) {
        setResizableX(resizable, notify);
        setResizableY(resizable, notify);
    }

    public boolean isResizableX() { return resizableX; }
    public void setResizableX(final boolean resizableX) { setResizableX(resizableX, true); }
    public void setResizableX(final boolean resizableX, final boolean notify) {
        final boolean wasResizableX = this.resizableX;
        this.resizableX             = resizableX;
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.RESIZABLE_X_CHANGED, resizableX, wasResizableX)); }
    }

    public boolean isResizableY() { return resizableY; }
    public void setResizableY(final boolean resizableY) { setResizableY(resizableY, true); }
    public void setResizableY(boolean resizableY, final boolean notify) {
        final boolean wasResizableY = this.resizableY;
        this.resizableY             = resizableY;
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.RESIZABLE_Y_CHANGED, resizableY, wasResizableY)); }
    }

    public boolean isMovable() { return isMovableX() && isMovableY(); }
    public void setMovable(final boolean movable) { setMovable(movable, true); }
    public void setMovable(final boolean movable, final boolean notify) {
        setMovableX(movable, notify);
        setMovableY(movable, notify);
    }

    public boolean isMovableX() { return movableX; }
    public void setMovableX(final boolean movableX) { setMovableX(movableX, true); }
    public void setMovableX(final boolean movableX, final boolean notify) {
        final boolean wasMovableX = this.movableX;
        this.movableX             = movableX;
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.MOVABLE_X_CHANGED, movableX, wasMovableX)); }
    }

    public boolean isMovableY() { return movableY; }
    public void setMovableY(final boolean movableY) { setMovableY(movableY, true); }
    public void setMovableY(final boolean movableY, final boolean notify) {
        final boolean wasMovableY = this.movableY;
        this.movableY             = movableY;
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.MOVABLE_Y_CHANGED, movableY, wasMovableY)); }
    }

    public boolean isVisible() { return visible; }
    public void setVisible(final boolean visible) { setVisible(visible, true); }
    /**
     * The field changes even without a shape. The VISIBLE_CHANGED event fires only when a shape
     * exists and the value actually changed, which is stricter than the other setters.
     */
    public void setVisible(final boolean visible, final boolean notify) {
        final boolean wasVisible = this.visible;
        this.visible             = visible;
        if (null != shape) {
            getShape().setVisible(visible);
            if (notify && visible != wasVisible) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.VISIBLE_CHANGED, visible, wasVisible)); }
        }
    }

    public boolean getOverlapParent() { return overlapParent; }
    /**
     * When set, isPathInsideParent accepts a shape if at least one of its points lies in the
     * parent, instead of requiring all of them.
     */
    public void setOverlapParent(final boolean overlapParent) {
        this.overlapParent = overlapParent;
    }

    public boolean isDrawable() { return null == getShape() ? false : getShape().isDrawable(); }

    /**
     * The stored value keeps the sign from the % operation, so it can lie in (-360, 360).
     * Negatives are mapped here: a stored -90 reads as 270.
     */
    public double getRotationAngle() { return rotationAngle < 0 ? 360.0 + rotationAngle : rotationAngle; }
    protected void setRotationAngle(final double angle) { setRotationAngle(angle, true); }
    /**
     * The call is ignored when the node is not rotatable. Java's % keeps the sign, so -450 is
     * stored as -90. The event carries these raw stored values.
     */
    protected void setRotationAngle(final double angle, final boolean notify) {
        if (!isRotatable()) { return; }
        final double oldRotationAngle = rotationAngle;
        rotationAngle                 = angle % 360;
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.ROTATION_CHANGED, rotationAngle, oldRotationAngle)); }
    }

    public double getScaleFactor() { return scaleFactor; }

    public boolean isAlwaysOnTop() { return alwaysOnTop; }
    /**
     * The flag takes effect on ordering only when the node is next attached to a parent, which is
     * when the parent's children are sorted; setting it does not re-sort.
     */
    public void setAlwaysOnTop(final boolean alwaysOnTop) { this.alwaysOnTop = alwaysOnTop; }

    public Affine getTransform() { return transform; }
    /**
     * The transform is applied to the current shape, and the rotation angle is read back from the
     * matrix. For example, mxx=0, mxy=-1 gives atan2(1,0), which is 90 degrees. A mirroring
     * transform (negative determinant) turns the angle to its negative (360 - angle) instead.
     * The shape is set quietly before the angle, so the ROTATION_CHANGED redraw shows the new
     * outline at the new angle; SHAPE_CHANGED follows.
     */
    public void setTransform(final Affine transform) {
        Shape shape = getShape();
        if (null == shape) { return; }
        this.transform = transform;
        if (null != transform) {
            setShape(((T) transform.createTransformedShape(shape)), false);
            double rotAngle = Math.toDegrees(Math.atan2(-transform.getMxy(), transform.getMxx()));
            setRotationAngle(transform.getDeterminant() < 0 ? 360 - getRotationAngle() : rotAngle);
            fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.SHAPE_CHANGED, getShape(), shape));
        }
    }


    // ******************** for visualization of tree *************************
    private void visit(final GNode<T> node, List<String> textList) {
        node.getChildren().forEach(n -> visit(n, textList));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < node.getDepth(); i++) {
            sb.append("  ");
        }
        sb.append(node.getId()).append("\n");
        textList.add(sb.toString());
    }


    // ******************** Begin Tools ***************************************
    public List<GNode<T>> getHierarchicalNodeList() {
        List<GNode<T>> nodeList = new ArrayList<>();
        collectNodes(this, nodeList);
        Collections.reverse(nodeList);
        return nodeList;
    }
    private void collectNodes(final GNode<T> node, List<GNode<T>> nodeList) {
        node.getChildren().forEach(n -> collectNodes(n, nodeList));
        nodeList.add(node);
    }

    public List<T> getHierarchicalShapeList() {
        List<T> shapeList = new ArrayList<>();
        collectShape(this, shapeList);
        Collections.reverse(shapeList);
        return shapeList;
    }
    /**
     * A node without a shape adds nothing itself, but its children were already visited, so their
     * shapes still appear.
     */
    private void collectShape(final GNode<T> node, List<T> shapeList) {
        node.getChildren().forEach(n -> collectShape(n, shapeList));
        T shape = node.getShape();
        if (null == shape) { return; }
        shapeList.add(shape);
    }

    /**
     * After reversal the text starts with this node's id and lists later children before earlier
     * ones, each id on its own indented line.
     */
    public String getHierarchyString() {
        List<String> hierarchyList = new ArrayList<>();
        visit(this, hierarchyList);
        Collections.reverse(hierarchyList);
        return hierarchyList.stream().collect(Collectors.joining());
    }
    // ******************** End Tools *****************************************


    public Paint getFill() { return null == getShape() ? fill : getShape().getFill(); }
    public void setFill(final Paint fill) { setFill(fill, true); }
    public void setFill(final Paint fill, final boolean notify) {
        // A group is always transparent whatever paint is passed, and no FILL_CHANGED event fires.
        if (GNodeType.GROUP == nodeType) {
            this.shape.setFill(Color.TRANSPARENT);
            this.fill = Color.TRANSPARENT;
            return;
        }
        // The field is stored before the shape check, so a shapeless node still reports this fill
        // from getFill.
        this.fill  = fill;
        Shape shape = getShape();
        if (null == shape) { return; }
        final Paint oldFill = shape.getFill();
        shape.setFill(fill);
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.FILL_CHANGED, fill, oldFill)); }
    }

    public Paint getStroke() { return null == getShape() ? stroke : getShape().getStroke(); }
    public void setStroke(final Paint stroke) { setStroke(stroke, true); }
    public void setStroke(final Paint stroke, final boolean notify) {
        this.stroke = stroke;
        Shape shape = getShape();
        if (null == shape) { return; }
        final Paint oldStroke = shape.getStroke();
        shape.setStroke(stroke);
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.STROKE_CHANGED, stroke, oldStroke)); }
    }

    public Paint getTextFill() { return null == getShape() ? textFill : getShape().getTextFill(); }
    public void setTextFill(final Paint textFill) { setTextFill(textFill, true); }
    public void setTextFill(final Paint textFill, final boolean notify) {
        this.textFill = textFill;
        Shape shape = getShape();
        if (null == shape) { return; }
        final Paint oldTextFill = shape.getTextFill();
        shape.setTextFill(textFill);
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.TEXT_FILL_CHANGED, textFill, oldTextFill)); }
    }

    /**
     * Without a shape, width 1, a BUTT cap and a ROUND join are reported, and the setters below do
     * nothing because no field stores these values.
     */
    public double getLineWidth() { return null == getShape() ? 1d : getShape().getLineWidth(); }
    public void setLineWidth(final double lineWidth) { setLineWidth(lineWidth, true); }
    public void setLineWidth(final double lineWidth, final boolean notify) {
        Shape shape = getShape();
        if (null == shape) { return; }
        final double oldLineWidth = shape.getLineWidth();
        shape.setLineWidth(lineWidth);
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.LINE_WIDTH_CHANGED, lineWidth, oldLineWidth)); }
    }

    public StrokeLineCap getLineCap() { return null == getShape() ? StrokeLineCap.BUTT : getShape().getLineCap(); }
    public void setLineCap(final StrokeLineCap lineCap) { setLineCap(lineCap, true); }
    public void setLineCap(final StrokeLineCap lineCap, final boolean notify) {
        Shape shape = getShape();
        if (null == shape) { return; }
        final StrokeLineCap oldLineCap = shape.getLineCap();
        shape.setLineCap(lineCap);
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.LINE_CAP_CHANGED, lineCap, oldLineCap)); }
    }

    public StrokeLineJoin getLineJoin() { return null == getShape() ? StrokeLineJoin.ROUND : getShape().getLineJoin(); }
    public void setLineJoin(final StrokeLineJoin lineJoin) { setLineJoin(lineJoin, true); }
    public void setLineJoin(final StrokeLineJoin lineJoin, final boolean notify) {
        Shape shape = getShape();
        if (null == shape) { return; }
        final StrokeLineJoin oldLineJoin = shape.getLineJoin();
        shape.setLineJoin(lineJoin);
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.LINE_JOIN_CHANGED, lineJoin, oldLineJoin)); }
    }


    /**
     * A node with a parent gets a copy attached to that same parent through setParent, so the copy
     * passes the usual bounds check and may throw if it does not fit.
     */
    public GNode<T> duplicate() {
        GNode<T> parent = getParent();
        return null == parent ? copy() : copy(parent);
    }

    public GNode<T> copy() {
        return copy(null);
    }

    protected GNode<T> copy(final GNode<T> parent) {
        return copyNode(this, parent);
    }

    /**
     * The copy gets a new random id. Properties are copied quietly, although setMetadata always
     * fires (to the new node, which has no observers yet). Quite mode, overlap, scale factor and
     * transform are not carried over. Children are copied recursively before the copy is attached
     * to the parent.
     */
    protected GNode<T> copyNode(final GNode<T> node, final GNode<T> parent) {
        // The two-argument constructor names the node after its shape type; the real name follows
        // just below.
        GNode<T> n = new GNode<>((T) new Path(node.getShape()), node.getShapeType());
        n.setName(node.getName(), false);
        n.setNodeType(node.getNodeType(), false);
        n.setMetadata(node.getMetadata());
        n.setEditable(node.isEditable(), false);
        n.setResizableX(node.isResizableX(), false);
        n.setResizableY(node.isResizableY(), false);
        n.setMovableX(node.isMovableX(), false);
        n.setMovableY(node.isMovableY(), false);
        n.setSelectable(node.isSelectable());
        n.setVisible(node.isVisible(), false);
        n.setFill(node.getFill(), false);
        n.setStroke(node.getStroke(), false);
        n.setTextFill(node.getTextFill(), false);
        n.setLineWidth(node.getLineWidth(), false);
        n.setLineJoin(node.getLineJoin(), false);
        n.setLineCap(node.getLineCap(), false);
        n.setCornerRadii(node.getCornerRadii(), false);
        n.setAlwaysOnTop(node.isAlwaysOnTop());
        n.setRotationAngle(node.getRotationAngle(), false);
        // The shape keeps its own rotation field, separate from the node's angle, so that field is
        // copied on its own.
        n.getShape().setRotationAngle(node.getShape().getRotationAngle());
        // Rotatable is copied after the angle, which setRotationAngle ignores on a fixed node.
        n.setRotatable(node.isRotatable(), false);

        if (node.hasChildren()) {
            for (GNode<T> childNode : node.getChildrenUnmodifiable()) {
                // copy() passes no parent, so each child copy is built detached, with its own
                // subtree, and only then hung under the new node.
                GNode<T> newChildNode = childNode.copy();
                newChildNode.setParentWithoutBoundsCheck(n);
            }
        }

        // Attaching happens last so the whole copied subtree moves with the node. setParent scales
        // by 1 and runs the bounds check against the new parent.
        if (null != parent) {
            n.setParent(parent);
        }
        return n;
    }

    public Point getPosition() { return getBounds().getMin(); }
    public void setPosition(final Point point, final double imageScaleX, final double imageScaleY, final boolean notify) { setPosition(point.x, point.y, imageScaleX, imageScaleY, notify); }
    /**
     * The target is given in image units and multiplied by the scales to reach shape coordinates.
     * For example, x = 50 with scale 2 and a current minX of 30 moves the shape by 70. The move is
     * bounds-checked.
     */
    public void setPosition(final double x, final double y, final double imageScaleX, final double imageScaleY, final boolean notify) {
        Shape shape = getShape();
        if (null == shape) { return; }
        final Point pos = new Point(x * imageScaleX, y * imageScaleY).subtract(shape.getBounds().getMin());
        translateBy(pos.getX(), pos.getY(), notify);
    }

    /**
     * Scales uniformly about the origin, not about the shape's center, so the shape also moves. A
     * minX of 10 becomes 20 after scaling by 2. With children, the same affine goes to every
     * descendant, and their scaleFactor grows by the absolute scale.
     */
    public void scale(final double scale, final boolean notify) {
        Shape shape = getShape();
        if (null == shape) { return; }
        // scaleFactor is multiplied before the bounds test below decides whether the shape is
        // actually changed.
        this.scaleFactor *= scale;
        Affine affine    = new Affine(scale, 0, 0, scale, 0, 0);
        T      scaledShape = (T) affine.createTransformedShape(shape);
        if (isPathInsideParent(scaledShape)) {
            ((Path) shape).transform(affine);
            if (getChildren().isEmpty()) {
                // no children to scale, just fire event of this shape transformation
                if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.TRANSFORM, transform)); }
                transform = affine;
            } else {
                // transform all children with relative offsets from this shape
                transformChildren(affine, notify);
            }
        }
    }

    public void rotateTo(final double angle) { rotateTo(angle, true); }
    /**
     * The delta is taken from the normalized current angle: at 30 degrees, a target of 90 rotates
     * by 60 around the bounds center. Going from 350 to 10 rotates by -340, which ends in the same
     * orientation.
     */
    public void rotateTo(final double angle, final boolean boundsCheck) {
        if (!isRotatable()) { return; }
        final double deltaAngle = angle - getRotationAngle();
        Shape        shape      = getShape();
        if (null == shape) { return; }
        final double centerX = getBounds().getCenterX();
        final double centerY = getBounds().getCenterY();
        rotateBy(deltaAngle, centerX, centerY, boundsCheck);
    }
    public void rotateTo(final double angle, final double rotX, final double rotY) { rotateTo(angle, rotX, rotY, true); }
    public void rotateTo(final double angle, final double rotX, final double rotY, final boolean boundsCheck) {
        if (!isRotatable()) { return; }
        final double deltaAngle = angle - getRotationAngle();
        rotateBy(deltaAngle, rotX, rotY, boundsCheck);
    }

    public void rotateBy(final double angle) { rotateBy(angle, true); }
    public void rotateBy(final double angle, final boolean boundsCheck) {
        if (!isRotatable()) { return; }
        Shape shape = getShape();
        if (null == shape) { return; }
        final double centerX = getBounds().getCenterX();
        final double centerY = getBounds().getCenterY();
        rotateBy(angle, centerX, centerY, boundsCheck);
    }
    public void rotateBy(final double angle, final double rotX, final double rotY) { rotateBy(angle, rotX, rotY, true); }
    /**
     * All other rotate overloads end here. The angle is in degrees; positive values rotate in the
     * direction of the Affine's rotate.
     */
    public void rotateBy(final double angle, final double rotX, final double rotY, final boolean boundsCheck) {
        if (!isRotatable()) { return; }

        Shape shape = getShape();
        if (null == shape) { return; }

        final double oldTheta = getRotationAngle();
        // The new angle wraps at 360: 350 plus 20 gives 10. A negative sum keeps its sign and is
        // normalized by the getter.
        final double theta    = (oldTheta + angle) % 360;

        Affine rotation = new Affine();
        rotation.rotate(Math.toRadians(angle), rotX, rotY);

        final T  rotatedShape = ((T) rotation.createTransformedShape(shape));
        // Without a bounds check, the turned copy is always accepted. A refused rotation changes
        // nothing: neither the shape, the angle nor the fill.
        final boolean valid  = boundsCheck ? isPathInsideParent(rotatedShape) : true;

        if (valid) {
            // The shape turns before the angle is set, so the ROTATION_CHANGED listeners see the
            // new outline. The entry guard above ensures rotatable is true at this point.
            ((Path) shape).transform(rotation);
            setRotationAngle(theta);

            // Rotate color gradient
            if (getFill() instanceof LinearGradient) {
                LinearGradient gradient = ((LinearGradient) getFill());
                double         x1       = gradient.getStartX();
                double         y1       = gradient.getStartY();
                double         x2       = gradient.getEndX();
                double         y2       = gradient.getEndY();

                // The direction of the old start-to-end vector in degrees. Example: a horizontal
                // gradient from (0,0) to (1,0) has phi 0; a rotation by 90 makes it 90.
                double phi = Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
                phi += angle;
                phi %= 360.0;
                double phiRad = Math.toRadians(phi);
                double x      = Math.cos(phiRad);
                double y      = Math.sin(phiRad);

                // A negative component starts the gradient at the far side. For phi 90, cos is a
                // tiny positive value and sin is 1, so the gradient runs from (0,0) to about
                // (0,1), top to bottom. For phi 180, cos is -1, so it runs from (1,0) to (0,0),
                // right to left.
                x1     = x > 0 ? 0 : Math.abs(x);
                y1     = y > 0 ? 0 : Math.abs(y);
                x2     = x > 0 ? Math.abs(x) : 0;
                y2     = y > 0 ? Math.abs(y) : 0;
                setFill(new LinearGradient(x1, y1, x2, y2, true, CycleMethod.NO_CYCLE, gradient.getStops()));
            }

            // A leaf stores the rotation affine itself as its transform. For a parent, the same
            // affine is pushed to all descendants, and all of them have their angle field advanced.
            if (getChildren().isEmpty()) {
                // no children to rotate, just fire event of this shape rotation
                fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.ROTATION_CHANGED, theta, oldTheta));
                transform = rotation;
            } else {
                // transform all children with relative offsets from this shape
                transformChildren(rotation, true);
                // Each descendant's angle field goes up by the same delta through
                // setRotationAngle, which fires ROTATION_CHANGED on that child's own observers.
                flattenedChildren().forEach(child -> child.setRotationAngle((child.getRotationAngle() + angle) % 360));
            }
        }
    }

    public void translateTo(final double x, final double y, final boolean notify) {
        // The node moves if either axis is free; translateBy then drops the locked axis. From
        // position (10,20) to target (50,20), the node moves by (40,0).
        if (!(isMovableX() | isMovableY())) { return; }
        translateBy(x - getPosition().x, y - getPosition().y, true, notify);
    }
    public void translateTo(final double x, final double y, final boolean withBoundsCheck, final boolean notify) {
        if (!(isMovableX() | isMovableY())) { return; }
        translateBy(x - getPosition().x, y - getPosition().y, withBoundsCheck, notify);
    }

    public void translateBy(final double tx, final double ty, final boolean notify) {
        if (!(isMovableX() | isMovableY())) { return; }
        translateBy(tx, ty, true, notify);
    }
    public void translateBy(final double tx, final double ty, final boolean withBoundsCheck, final boolean notify) {
        if (!(isMovableX() | isMovableY())) { return; }
        final Shape shape = getShape();
        if (null == shape) { return; }

        // A locked axis contributes zero movement: a request of (5,7) with movableY false becomes
        // (5,0).
        final double translateX = isMovableX() ? tx : 0;
        final double translateY = isMovableY() ? ty : 0;

        final Point oldLocation   = new Point(shape.getBounds().getMinX(), shape.getBounds().getMinY());
        // The new top-left is computed before the move and reported in LOCATION_CHANGED together
        // with the old one.
        final Point location      = new Point(oldLocation.getX() + translateX, oldLocation.getY() + translateY);

        final Affine translate = new Affine(1, 0, 0, 1, translateX, translateY);
        final T  transformedShape         = (T)translate.createTransformedShape(shape);
        // A move that would leave the parent is dropped as a whole: no partial move, no transform
        // update and no event.
        if (withBoundsCheck) {
            if (isPathInsideParent(transformedShape)) {
                ((Path) shape).translate(translateX, translateY);
                if (getChildren().isEmpty()) {
                    // no children to move, just fire event of this shape move
                    fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.LOCATION_CHANGED, location, oldLocation));
                    transform = translate;
                } else {
                    // transform all children with relative offsets from this shape
                    transformChildren(translate, notify);
                }
            }
        } else {
            ((Path) shape).translate(translateX, translateY);
            // Without the check, the move is always applied on the free axes, even if the shape
            // ends up outside its parent.
            if (getChildren().isEmpty()) {
                // no children to move, just fire event of this shape move
                fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.LOCATION_CHANGED, location, oldLocation));
                transform = translate;
            } else {
                // transform all children with relative offsets from this shape
                transformChildren(translate, notify);
            }
        }
    }

    private void transformChildren(final List<GNode<T>> nodes, final Affine t, final boolean notify) {
        final double scaleFactor = Math.sqrt(Math.abs(t.getDeterminant()));
        for (GNode<T> node : nodes) {
            node.scaleFactor *= scaleFactor;
            final Shape childShape = node.getShape();
            if (null == childShape) { continue; }
            ((Path) childShape).transform(t);

            if (node.getChildren().isEmpty()) { continue; }
            transformChildren(node.getChildren(), t, notify);
        }
        this.transform = t;
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.TRANSFORM, transform)); }
    }
    /**
     * Applies the parent's affine to every descendant at any depth, not only to direct children,
     * so the whole subtree keeps its offsets relative to this shape. The affine's scale (the root
     * of its determinant's size) is folded into scaleFactor, so a rotation or a move leaves it.
     */
    private void transformChildren(final Affine transform, final boolean notify) {
        // This is the linear size change of the affine. Scaling by 2 has determinant 4, which
        // gives 2. Rotations and translations have determinant 1, so the children's scaleFactor
        // stays the same.
        final double scaleFactor = Math.sqrt(Math.abs(transform.getDeterminant()));
        flattenedChildren().forEach(node -> {
            node.scaleFactor *= scaleFactor;
            final Shape childShape = node.getShape();
            if (null == childShape) { return; }
            ((Path) childShape).transform(transform);
        });
        // The affine is stored only on this node. The TRANSFORM event reaches this node's
        // observers; the children fire no events of their own here.
        this.transform = transform;
        if (notify) { fireGNodeEvent(new GNodeEvent<>(this, GNodeEventType.TRANSFORM, transform)); }
    }

    /**
     * Callers pass a transformed candidate shape and commit the change only if this returns true.
     * The test uses the current parent's shape.
     */
    public boolean isPathInsideParent(final Shape shape) {
        final GNode<T> parent = getParent();
        // If no shape of this node or no parent shape (this is root node) then return true
        // If parent is group node always return true because group is invisible
        if (null == shape || null == parent || null == parent.getShape() || GNodeType.GROUP == parent.getNodeType()) { return true; }

        final Shape parentShape = parent.getShape();

        // If parent overlap is enabled, then only check every point and return true if one point is inside the parent
        // else check every drawable point (lines and curves (bezier)) for being inside of parent background path
        if (getOverlapParent()) {
            // In overlap mode, a single point strictly inside the parent is enough. This uses the
            // parent's contains method directly, not the edge-tolerant test.
            for (Point p : shape.getAsPath().getPoints2()) {
                if (parentShape.contains(p)) {
                    return true;
                }
            }
            return false;
        } else {
            // Every end point and control point must lie on or inside the parent. Control points
            // can sit outside a curve, so a curve whose control point bulges out fails even when
            // the drawn curve stays inside.
            final PathIterator pathIterator = shape.getPathIterator(new Affine());
            double[]           seg          = new double[6];
            while(!pathIterator.isDone()) {
                int segType = pathIterator.currentSegment(seg);
                // 0: move to, 1: line to, 2: quad to, 3: cubic to
                switch(segType) {
                    case PathIterator.MOVE_TO: if (!isOnOrInside(parentShape, seg[0], seg[1])) { return false; } break;
                    case PathIterator.LINE_TO: if (!isOnOrInside(parentShape, seg[0], seg[1])) { return false; } break;
                    case PathIterator.QUAD_TO: if (!isOnOrInside(parentShape, seg[0], seg[1]) || !isOnOrInside(parentShape, seg[2], seg[3])) { return false; } break;
                    case PathIterator.BEZIER_TO: if (!isOnOrInside(parentShape, seg[0], seg[1]) || !isOnOrInside(parentShape, seg[2], seg[3]) || !isOnOrInside(parentShape, seg[4], seg[5])) { return false; } break;
                }
                pathIterator.next();
            }
        }
        return true;
    }

    // A vertex on the parent's edge counts as inside (contains leaves the right and bottom edges
    // out), so a child clamped flush with the parent passes.
    private static boolean isOnOrInside(final Shape parentShape, final double x, final double y) { return parentShape.getAsPath().intersects(x - 1e-9, y - 1e-9, 2e-9, 2e-9); }

    /**
     * All given points must lie in the shape's polygon; an empty list returns true. The call
     * throws when the node has no shape.
     */
    public boolean containsPoints(List<Point> points) {
        final Shape shape = getShape();
        if (null == shape) { throw new IllegalArgumentException("Shape cannot be null"); }
        List<Double>     myPoints        = shape.getAsPath().getPointsAsList();
        int           size            = myPoints.size();
        int           noOfPointsInPolygon = size / 2;
        double[]      myPointsX       = new double[noOfPointsInPolygon];
        double[]      myPointsY       = new double[noOfPointsInPolygon];
        int           myPointCounter  = 0;
        // The flat coordinate list is split into x and y arrays; an odd trailing value is dropped.
        // For example, [0,0, 10,0, 10,10] gives three vertices.
        for (int i = 0 ; i < size - 1 ; i+=2) {
            myPointsX[myPointCounter] = myPoints.get(i);
            myPointsY[myPointCounter] = myPoints.get(i + 1);
            myPointCounter++;
        }
        for (Point p : points) {
            if (!Helper.isInPolygon(p.getX(), p.getY(), noOfPointsInPolygon, myPointsX, myPointsY)) { return false; }
        }
        return true;
    }

    /**
     * One point inside the shape is enough. An empty list or a missing shape gives false. The
     * polygon vertices include curve control points.
     */
    public boolean containsAtLeastOnePoint(final List<Point> points) {
        if (null == getShape()) { return false; }
        List<Point> shapePoints = getShapePoints();
        for (Point p : points) {
            if (Helper.isPointInPolygon(p, shapePoints)) { return true; }
        }
        return false;
    }

    private List<Line> getSides() {
        List<Line>        sides  = new ArrayList<>();
        List<Point> points = shape.getAsPath().getPoints2();
        int                      size   = points.size();
        for (int i = 1 ; i < size ; i++) {
            sides.add(new Line(points.get(i - 1), points.get(i)));
        }
        return sides;
    }

    /**
     * The ring is closed twice, once with a line back to the first point and once with closePath,
     * and it takes this node's fill and stroke. Three points give move, line, line, line back to
     * the start, close. An empty or null list yields a bare path without paints.
     */
    private Path createPathFromPoints(List<Point> points) {
        if (null == points || points.isEmpty()) { return new Path(); }
        Path path = new Path();
        path.moveTo(points.get(0));
        for (int i = 1 ; i < points.size() ; i++) {
            path.lineTo(points.get(i));
        }
        path.lineTo(points.get(0));
        path.closePath();
        path.setFill(getFill());
        path.setStroke(getStroke());
        return path;
    }

    /**
     * Writes one g element that carries paint and line attributes and wraps the geometry; gradient
     * defs come before it. Rectangles and ellipses use the unrotated width and height, placed
     * around the current bounds center with a rotate transform. Lines and paths use the actual
     * coordinates. The node needs a shape.
     */
    public String toSvgString() {
        StringBuilder svgString = new StringBuilder();

        RectBounds bounds = getBounds();
        RectBounds realBounds = getDeRotatedBounds();
        double     width      = realBounds.getWidth();
        double     height     = realBounds.getHeight();
        T          shape      = getShape();
        PathIterator pathIterator = shape.getPathIterator(new Affine());
        double[]   seg            = new double[6];
        double     x              = 0;
        double     y              = 0;
        double     centerX        = bounds.getCenterX();
        double     centerY        = bounds.getCenterY();
        double     rotationAngle  = getRotationAngle();

        String fillString       = "";
        String fillGradientString = "";
        String fillGradientId   = "";
        String strokeString     = "";
        String strokeGradientString = "";
        String strokeGradientId = "";

        if (getFill() instanceof Color) {
            StringBuilder colorBuilder = new StringBuilder();
            // Color.toString gives "0x" followed by eight hex digits for red, green, blue and
            // alpha. The first eight characters are kept, and "0x" becomes "#". Alpha is written
            // separately as a percentage, so opaque red becomes "#ff0000" at "100.0%".
            colorBuilder.append(" fill=\"")
                        .append(getFill().toString().substring(0, 8).replace("0x", "#"))
                        .append("\"")
                        .append(" fill-opacity=\"").append(((Color) getFill()).getOpacity() * 100).append("%\"");
            fillString  = colorBuilder.toString();
        } else if (getFill() instanceof LinearGradient || getFill() instanceof RadialGradient) {
            // A linear or radial gradient becomes an SVG gradient of the same kind with its stops.
            final String gradientType = getFill() instanceof RadialGradient ? "radialGradient" : "linearGradient";
            // A fresh random id on each call ties the fill attribute to its def. Only the stops
            // are carried over; the gradient's geometry and cycle method are not written.
            fillGradientId = UUID.randomUUID().toString();
            StringBuilder gradientBuilder = new StringBuilder();
            gradientBuilder.append("<defs>").append("<").append(gradientType).append(" id=\"").append(fillGradientId).append("\">");
            List<Stop> stops = getFill() instanceof RadialGradient radial ? radial.getStops() : ((LinearGradient) getFill()).getStops();
            // Stop offsets go from 0..1 to percent: 0.5 becomes "50.0%". Stop colors use the same
            // "#rrggbb" conversion and drop alpha.
            stops.forEach(stop -> gradientBuilder.append("<stop offset=\"")
                                                 .append(stop.getOffset() * 100)
                                                 .append("%\" stop-color=\"")
                                                 .append(stop.getColor().toString().substring(0, 8).replace("0x", "#"))
                                                 .append("\"/>"));
            gradientBuilder.append("</").append(gradientType).append(">").append("</defs>");
            fillGradientString = gradientBuilder.toString();
            fillString = " fill=\"url(#" + fillGradientId + ")\"";
        } else {
            // Any other paint, such as an ImagePattern, has no SVG form here: the shape is unfilled.
            fillString = " fill=\"none\"";
        }

        if (getStroke() instanceof Color) {
            StringBuilder colorBuilder = new StringBuilder();
            colorBuilder.append(" stroke=\"")
                        .append(getStroke().toString().substring(0, 8).replace("0x", "#"))
                        .append("\"")
                        .append(" stroke-opacity=\"").append(((Color) getStroke()).getOpacity() * 100).append("%\"");
            strokeString  = colorBuilder.toString();
        } else if (getStroke() instanceof LinearGradient || getStroke() instanceof RadialGradient) {
            // As for the fill; any other stroke paint leaves the stroke out, which SVG draws as none.
            final String gradientType = getStroke() instanceof RadialGradient ? "radialGradient" : "linearGradient";
            strokeGradientId = UUID.randomUUID().toString();
            StringBuilder gradientBuilder = new StringBuilder();
            gradientBuilder.append("<defs>").append("<").append(gradientType).append(" id=\"").append(strokeGradientId).append("\">");
            List<Stop> stops = getStroke() instanceof RadialGradient radial ? radial.getStops() : ((LinearGradient) getStroke()).getStops();
            stops.forEach(stop -> gradientBuilder.append("<stop offset=\"")
                                                 .append(stop.getOffset() * 100)
                                                 .append("%\" stop-color=\"")
                                                 .append(stop.getColor().toString().substring(0, 8).replace("0x", "#"))
                                                 .append("\"/>"));
            gradientBuilder.append("</").append(gradientType).append(">").append("</defs>");
            strokeGradientString = gradientBuilder.toString();
            strokeString = " stroke=\"url(#" + strokeGradientId + ")\"";
        }

        if (!fillGradientString.isEmpty()) { svgString.append(fillGradientString); }
        if (!strokeGradientString.isEmpty()) { svgString.append(strokeGradientString); }

        // Lower-cased enum names match the SVG keywords: butt, round and square for caps, and
        // miter, bevel and round for joins.
        svgString.append("<g").append(fillString)
                              .append(strokeString)
                              .append(" stroke-width=\"").append(getLineWidth()).append("\"")
                              .append(" stroke-linejoin=\"").append(getLineJoin().name().toLowerCase()).append("\"")
                              .append(" stroke-linecap=\"").append(getLineCap().name().toLowerCase()).append("\"")
                              .append(">\n");
        switch (shapeType) {
            case LINE:
                // Each LINE_TO becomes its own line element from the previous point. MOVE_TO only
                // sets the start point, and curves and CLOSE are not written.
                while(!pathIterator.isDone()) {
                    int segType = pathIterator.currentSegment(seg);
                    // 0: move to, 1: line to
                    switch (segType) {
                        case PathIterator.MOVE_TO:
                            x   = seg[0];
                            y   = seg[1];
                            break;
                        case PathIterator.LINE_TO:
                            svgString.append("<line")
                                     .append(" x1=\"").append(x).append("\"")
                                     .append(" y1=\"").append(y).append("\"")
                                     .append(" x2=\"").append(seg[0]).append("\"")
                                     .append(" y2=\"").append(seg[1]).append("\"")
                                     .append("/>\n");
                            x = seg[0];
                            y = seg[1];
                            break;
                    }
                    pathIterator.next();
                }
                break;
            case RECTANGLE:
                // A 40x20 rectangle centered at (50,30) gives x = 30 and y = 20, rotated about its
                // center by the stored angle. Corner radii are not written.
                svgString.append("<rect")
                         .append(" x=\"").append(centerX - width / 2.0).append("\"")
                    .append(" y=\"").append(centerY - height / 2.0).append("\"")
                    .append(" width=\"").append(width).append("\"")
                    .append(" height=\"").append(height).append("\"")
                    .append(" transform=\"rotate(").append(rotationAngle).append(" ").append(centerX).append(" ").append(centerY).append(")\"")
                    .append("/>\n");
                break;
            case ELLIPSE:
                // Equal unrotated width and height produce a circle with radius width / 2;
                // otherwise an ellipse with both half axes.
                if (Double.compare(width, height) == 0) {
                    svgString.append("<circle")
                             .append(" cx=\"").append(centerX).append("\"")
                             .append(" cy=\"").append(centerY).append("\"")
                             .append(" r=\"").append(width / 2.0).append("\"")
                             .append(" transform=\"rotate(").append(rotationAngle).append(" ").append(centerX).append(" ").append(centerY).append(")\"")
                             .append("/>\n");
                } else {
                    svgString.append("<ellipse")
                             .append(" cx=\"").append(centerX).append("\"")
                             .append(" cy=\"").append(centerY).append("\"")
                             .append(" rx=\"").append(width / 2.0).append("\"")
                             .append(" ry=\"").append(height / 2.0).append("\"")
                             .append(" transform=\"rotate(").append(rotationAngle).append(" ").append(centerX).append(" ").append(centerY).append(")\"")
                             .append("/>\n");
                }
                break;

            case ROUNDED_RECTANGLE:
            case PATH:
            default:
                // Even-odd winding maps to "evenodd" and any other rule to "nonzero". The cast
                // requires a Path shape.
                svgString.append("<path")
                         .append(" fill-rule=\"").append(Path.WindingRule.WIND_EVEN_ODD == ((Path) shape).getWindingRule() ? "evenodd" : "nonzero").append("\"")
                         .append(" d=\"");
                while(!pathIterator.isDone()) {
                    int segType = pathIterator.currentSegment(seg);
                    // 0: move to, 1: line to, 2: quad to, 3: cubic to, 4: close
                    switch (segType) {
                        case PathIterator.MOVE_TO:
                            svgString.append(" M").append(seg[0]).append(" ").append(seg[1]);
                            break;
                        case PathIterator.LINE_TO:
                            svgString.append(" L").append(seg[0]).append(" ").append(seg[1]);
                            break;
                        case PathIterator.QUAD_TO:
                            // SVG path data accepts commas between coordinate pairs, so the Q and
                            // C commands stay valid.
                            svgString.append(" Q").append(seg[0]).append(" ").append(seg[1])
                                .append(", ").append(seg[2]).append(" ").append(seg[3]);
                            break;
                        case PathIterator.BEZIER_TO:
                            svgString.append(" C").append(seg[0]).append(" ").append(seg[1])
                                .append(", ").append(seg[2]).append(" ").append(seg[3])
                                .append(", ").append(seg[4]).append(" ").append(seg[5]);
                            break;

                        case PathIterator.CLOSE:
                            svgString.append(" Z");
                            break;
                    }
                    pathIterator.next();
                }
                // The path points are already rotated, so no rotate transform is added.
                svgString.append("\"")
                         .append(" />\n");
                break;
        }
        svgString.append("</g>\n");
        return svgString.toString();
    }


    // ******************** Conversion ****************************************
    @Override public String toString() {
        // Builds a JSON-like object with the node's id, its parent's id, flags, paints, bounds,
        // path elements and nested children, in that order. It needs non-null fill and stroke
        // paints.
        final StringBuilder sb = new StringBuilder().append("{ ")
                                                    .append("\"id\":\"").append(getId()).append("\", ")
                                                    .append("\"name\":\"").append(getName()).append("\", ")
                                                    .append("\"parentId\":\"").append(null == parent ? "" : parent.getId()).append("\", ")
                                                    .append("\"nodeType\":\"").append(getNodeType()).append("\", ")
                                                    .append("\"shapeType\":\"").append(getShapeType()).append("\", ")
                                                    .append("\"depth\":").append(getDepth()).append(", ")
                                                    .append("\"selectable\":").append(isSelectable()).append(", ")
                                                    .append("\"editable\":").append(isEditable()).append(", ")
                                                    .append("\"rotatable\":").append(isRotatable()).append(", ")
                                                    .append("\"resizableX\":").append(isResizableX()).append(", ")
                                                    .append("\"resizableY\":").append(isResizableY()).append(", ")
                                                    .append("\"movableX\":").append(isMovableX()).append(", ")
                                                    .append("\"movableY\":").append(isMovableY()).append(", ")
                                                    .append("\"visible\":").append(isVisible()).append(", ")
                                                    .append("\"drawable\":").append(isDrawable()).append(", ")
                                                    .append("\"rotationAngle\":").append(getRotationAngle()).append(", ")
                                                    .append("\"scaleFactor\":").append(getScaleFactor()).append(", ")
                                                    .append("\"fill\":\"").append(getFill().toString().replace("0x", "#")).append("\", ")
                                                    .append("\"stroke\":\"").append(getStroke().toString().replace("0x", "#")).append("\", ")
                                                    .append("\"lineWidth\":").append(getLineWidth()).append(", ")
                                                    .append("\"lineCap\":\"").append(getLineCap()).append("\", ")
                                                    .append("\"lineJoin\":\"").append(getLineJoin()).append("\", ")
                                                    .append("\"alwaysOnTop\":").append(isAlwaysOnTop());

        if (getBounds() != null) {
            final RectBounds bounds = getBounds();
            sb.append(", ").append("\"minX\":").append(bounds.getMinX()).append(", ")
                           .append("\"minY\":").append(bounds.getMinY()).append(", ")
                           .append("\"maxX\":").append(bounds.getMaxX()).append(", ")
                           .append("\"maxY\":").append(bounds.getMaxY()).append(", ")
                           .append("\"width\":").append(bounds.getWidth()).append(", ")
                           .append("\"height\":").append(bounds.getHeight());
        }

        if (getShape() != null) {
            sb.append(", ").append("\"path\": {");
            final PathIterator pi = getShape().getPathIterator(new Affine());
            // The winding rule comes from the path iterator, and the elements follow as one
            // space-separated string of commands.
            sb.append("\"windingRule\":\"").append(pi.getWindingRule().name()).append("\", ")
              .append("\"elements\":\"");
            final double[] seg = new double[6];
            while(!pi.isDone()) {
                int segType = pi.currentSegment(seg);
                // 0: move to, 1: line to, 2: quad to, 3: cubic to, 4: close
                switch(segType) {
                    case PathIterator.MOVE_TO: sb.append("M ").append(seg[0]).append(" ").append(seg[1]).append(" "); break;
                    case PathIterator.LINE_TO: sb.append("L ").append(seg[0]).append(" ").append(seg[1]).append(" "); break;
                    case PathIterator.QUAD_TO: sb.append("Q ").append(seg[0]).append(" ").append(seg[1]).append(" ").append(seg[2]).append(" ").append(seg[3]).append(" "); break;
                    case PathIterator.BEZIER_TO: sb.append("C ").append(seg[0]).append(" ").append(seg[1]).append(" ").append(seg[2]).append(" ").append(seg[3]).append(" ").append(seg[4]).append(" ").append(seg[5]).append(" "); break;
                    case PathIterator.CLOSE: sb.append("Z"); break;
                }
                pi.next();
            }
            sb.append("\"}");
        }

        if (!getChildren().isEmpty()) {
            sb.append(", \"children\": [ ");
            getChildren().forEach(childNode -> sb.append(childNode.toString()).append(", "));
            // Removes the final ", " that follows the last child.
            sb.setLength(sb.length() - 2);
            sb.append(" ]");
        }

        return sb.append(" }").toString();
    }


    // ******************** Event handling ************************************
    public void setOnGNodeEvent(GNodeObserver observer) { addObserver(observer); }

    public void addObserver(GNodeObserver observer) {
        // Duplicates are detected by equals, so the same observer is registered at most once.
        if (!observers.contains(observer)) { observers.add(observer); }
    }

    public void removeObserver(GNodeObserver observer) {
        if (observers.contains(observer)) { observers.remove(observer); }
    }

    /**
     * The child listener also calls this on every node of a removed subtree.
     */
    public void removeAllObservers() { observers.clear(); }

    /**
     * Observers are called synchronously, in registration order, on the caller's thread. An
     * exception from one observer stops delivery to the rest and reaches the caller of the setter.
     */
    public void fireGNodeEvent(GNodeEvent event) {
        if (quiteMode) { return; }
        for (GNodeObserver observer : observers) {
            observer.onGNodeEvent(event);
        }
    }
}
