/*
 * Collects node settings fluently and turns them into a GNode. Each setter wraps its argument in a
 * JavaFX property and stores it in one map under a fixed string key, then returns the builder cast
 * to B so calls can be chained. build() creates an empty GNode and walks the map's keys, calling
 * the matching GNode setter for each key present. It then attaches a parent and finally forces
 * group nodes to be transparent. Calling a setter twice replaces the earlier value, since the map
 * keeps one entry per key.
 */
package eu.hansolo.fx.gedit.tree;

import eu.hansolo.fx.gedit.geometry.Shape;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tools.cornerradii.CornerRadii;

import java.util.HashMap;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * B is the concrete builder type; the self-bound lets every setter return B so chained calls on a
 * subclass keep the subclass methods. The (B) casts are unchecked and hold only when this builder
 * really is a B.
 */
public class GNodeBuilder<B extends GNodeBuilder<B>> {
    /**
     * Pending settings, keyed by the same strings that build() tests; keys with no entry leave the
     * GNode's own defaults untouched, because build() acts only on keys that are present.
     */
    private HashMap<String, Property> properties = new HashMap<>();


    // ******************** Constructors ******************************************
    protected GNodeBuilder() {
    }


    // ******************** Methods ***********************************************
    public static final GNodeBuilder create() {
        // Returns a raw-typed builder, so B erases to its bound and every setter result is seen as
        // a plain GNodeBuilder.
        return new GNodeBuilder();
    }

    public final B name(final String NAME) {
        properties.put("name", new SimpleStringProperty(NAME));
        // Every setter ends this way, which allows chains like
        // create().name("a").visible(true).build().
        return (B)this;
    }
    public final B nodeType(final GNodeType NODE_TYPE) {
        properties.put("nodeType", new SimpleObjectProperty<>(NODE_TYPE));
        return (B)this;
    }
     public final <T extends Shape> B shape(final T SHAPE) {
        // Stores the result of getAsPath(), not the shape object itself, and build() passes that
        // path to setShape; a null SHAPE throws a NullPointerException here, at the call, rather
        // than in build().
        properties.put("shape", new SimpleObjectProperty<>(SHAPE.getAsPath()));
        return (B)this;
    }
    public final B type(final GNodeShapeType TYPE) {
        properties.put("type", new SimpleObjectProperty<>(TYPE));
        return (B)this;
    }
    public final B visible(final boolean VISIBLE) {
        properties.put("visible", new SimpleBooleanProperty(VISIBLE));
        return (B)this;
    }
    public final <T extends Shape> B parent(final GNode<T> PARENT) {
        // build() applies this after all other keys, and it takes precedence over
        // parentWithRelativeOffset if both were given.
        properties.put("parent", new SimpleObjectProperty(PARENT));
        return (B)this;
    }
    public final <T extends Shape> B parentWithRelativeOffset(final GNode<T> PARENT, final double OFFSET_X, final double OFFSET_Y) {
        // The three entries are always written together, so build() can read offsetX and offsetY
        // whenever this key exists; if parent() was also called, build() ignores all three.
        properties.put("parentWithRelativeOffset", new SimpleObjectProperty<>(PARENT));
        properties.put("offsetX", new SimpleDoubleProperty(OFFSET_X));
        properties.put("offsetY", new SimpleDoubleProperty(OFFSET_Y));
        return (B)this;
    }

    public final B fill(final Paint FILL) {
        properties.put("fill", new SimpleObjectProperty<>(FILL));
        return (B)this;
    }
    public final B stroke(final Paint STROKE) {
        properties.put("stroke", new SimpleObjectProperty<>(STROKE));
        return (B)this;
    }
    public final B lineWidth(final double LINE_WIDTH) {
        properties.put("lineWidth", new SimpleDoubleProperty(LINE_WIDTH));
        return (B)this;
    }
    public final B lineJoin(final StrokeLineJoin LINE_JOIN) {
        properties.put("lineJoin", new SimpleObjectProperty<>(LINE_JOIN));
        return (B)this;
    }
    public final B lineCap(final StrokeLineCap LINE_CAP) {
        properties.put("lineCap", new SimpleObjectProperty<>(LINE_CAP));
        return (B)this;
    }
    public final B cornerRadii(final CornerRadii CORNER_RADII) {
        properties.put("cornerRadii", new SimpleObjectProperty<>(CORNER_RADII));
        return (B)this;
    }

    public final B selectable(final boolean SELECTABLE) {
        properties.put("selectable", new SimpleBooleanProperty(SELECTABLE));
        return (B)this;
    }
    public final B editable(final boolean EDITABLE) {
        properties.put("editable", new SimpleBooleanProperty(EDITABLE));
        return (B)this;
    }
    public final B rotatable(final boolean ROTATABLE) {
        properties.put("rotatable", new SimpleBooleanProperty(ROTATABLE));
        return (B)this;
    }
    public final B resizable(final boolean RESIZABLE) {
        properties.put("resizable", new SimpleBooleanProperty(RESIZABLE));
        return (B)this;
    }
    public final B resizableX(final boolean RESIZABLE_X) {
        properties.put("resizableX", new SimpleBooleanProperty(RESIZABLE_X));
        return (B)this;
    }
    public final B resizableY(final boolean RESIZABLE_Y) {
        properties.put("resizableY", new SimpleBooleanProperty(RESIZABLE_Y));
        return (B)this;
    }
    public final B movable(final boolean MOVABLE) {
        properties.put("movable", new SimpleBooleanProperty(MOVABLE));
        return (B)this;
    }
    public final B overlapParent(final boolean OVERLAP_PARENT) {
        properties.put("overlapParent", new SimpleBooleanProperty(OVERLAP_PARENT));
        return (B)this;
    }
    /**
     * Stored under the lowercase key "metadata", which is the spelling build() matches.
     */
    public final <T> B metaData(final Metadata<T> METADATA) {
        properties.put("metadata", new SimpleObjectProperty<>(METADATA));
        return (B)this;
    }

    /**
     * Wraps X and Y in a Point and shares the "position" key, so this overload and the Point
     * overload replace each other.
     */
    public final B position(final double X, final double Y) {
        return position(new Point(X, Y));
    }
    public final B position(final Point POSITION) {
        properties.put("position", new SimpleObjectProperty<>(POSITION));
        return (B)this;
    }

    public final B rotationAngle(final double ROTATION_ANGLE) {
        properties.put("rotationAngle", new SimpleDoubleProperty(ROTATION_ANGLE));
        return (B)this;
    }
    public final B alwaysOnTop(final boolean ALWAYS_ON_TOP) {
        properties.put("alwaysOnTop", new SimpleBooleanProperty(ALWAYS_ON_TOP));
        return (B)this;
    }
    /**
     * The list is kept by reference, and build() hands that same list object to setChildren.
     */
    public final B children(final List<GNode<Shape>> CHILDREN) {
        properties.put("children", new SimpleObjectProperty<>(CHILDREN));
        return (B)this;
    }

    /**
     * Only one observer is kept; a later call replaces the earlier one before build() passes it to
     * setOnGNodeEvent.
     */
    public final B onGNodeEvent(final GNodeObserver OBSERVER) {
        properties.put("onGNodeEvent", new SimpleObjectProperty<>(OBSERVER));
        return (B)this;
    }

    /**
     * The casts below are unchecked; they match because the map is private and each key is written
     * only by its own setter above.
     */
    public final GNode build () {
        GNode<Shape> node = new GNode<>();
        // Keys are visited in HashMap order, not in call order. The parent,
        // parentWithRelativeOffset, offsetX and offsetY keys match no branch here and are handled
        // after the loop.
        for (String key : properties.keySet()) {
            if ("name".equals(key)) {
                node.setName(((StringProperty) properties.get(key)).get(), false);
            } else if ("nodeType".equals(key)) {
                node.setNodeType(((ObjectProperty<GNodeType>)properties.get(key)).get());
            } else if ("shape".equals(key)) {
                node.setShape(((ObjectProperty<Shape>) properties.get(key)).get(), false);
            } else if ("type".equals(key)) {
                node.setShapeType(((ObjectProperty<GNodeShapeType>) properties.get(key)).get());
            } else if ("visible".equals(key)) {
                node.setVisible(((BooleanProperty) properties.get(key)).get());
            } else if ("fill".equals(key)) {
                node.setFill(((ObjectProperty<Paint>) properties.get(key)).get());
            } else if ("stroke".equals(key)) {
                node.setStroke(((ObjectProperty<Paint>) properties.get(key)).get());
            } else if ("lineWidth".equals(key)) {
                node.setLineWidth(((DoubleProperty) properties.get(key)).get());
            } else if ("lineJoin".equals(key)) {
                node.setLineJoin(((ObjectProperty<StrokeLineJoin>) properties.get(key)).get());
            } else if ("lineCap".equals(key)) {
                node.setLineCap(((ObjectProperty<StrokeLineCap>) properties.get(key)).get());
            } else if ("cornerRadii".equals(key)) {
                node.setCornerRadii(((ObjectProperty<CornerRadii>) properties.get(key)).get());
            } else if ("selectable".equals(key)) {
                node.setSelectable(((BooleanProperty) properties.get(key)).get());
            } else if ("editable".equals(key)) {
                node.setEditable(((BooleanProperty) properties.get(key)).get());
            } else if ("rotatable".equals(key)) {
                node.setRotatable(((BooleanProperty) properties.get(key)).get());
            } else if ("resizable".equals(key)) {
                // resizable is shorthand that writes both axis flags with one value; for example,
                // resizable(true) sets resizableX and resizableY to true.
                node.setResizableX(((BooleanProperty) properties.get(key)).get());
                node.setResizableY(((BooleanProperty) properties.get(key)).get());
            } else if ("resizableX".equals(key)) {
                node.setResizableX(((BooleanProperty) properties.get(key)).get());
            } else if ("resizableY".equals(key)) {
                node.setResizableY(((BooleanProperty) properties.get(key)).get());
            } else if ("movable".equals(key)) {
                node.setMovable(((BooleanProperty) properties.get(key)).get());
            } else if ("overlapParent".equals(key)) {
                node.setOverlapParent(((BooleanProperty) properties.get(key)).get());
            } else if ("metadata".equals(key)) {
                node.setMetadata(((ObjectProperty<Metadata>) properties.get(key)).get());
            } else if ("position".equals(key)) {
                node.setPosition(((ObjectProperty<Point>) properties.get(key)).get(), 1, 1, false);
            } else if ("rotationAngle".equals(key)) {
                node.rotateTo(((DoubleProperty) properties.get(key)).get());
            } else if ("alwaysOnTop".equals(key)) {
                node.setAlwaysOnTop(((BooleanProperty) properties.get(key)).get());
            } else if ("children".equals(key)) {
                node.setChildren(((ObjectProperty<List<GNode<Shape>>>) properties.get(key)).get());
            } else if ("onGNodeEvent".equals(key)) {
                node.setOnGNodeEvent(((ObjectProperty<GNodeObserver>) properties.get(key)).get());
            }
         }
        // Runs after the loop, so the node's other settings, including position, are already
        // applied when setParent or setParentWithRelOffset receives it; at most one of the two
        // parent forms is used.
        if (properties.keySet().contains("parent")) {
            node.setParent(((ObjectProperty<GNode<Shape>>) properties.get("parent")).get());
        } else if (properties.keySet().contains("parentWithRelativeOffset")) {
            // The offsets come from the offsetX and offsetY entries stored alongside this key; the
            // trailing true is passed straight through to GNode.
            node.setParentWithRelOffset(((ObjectProperty<GNode<Shape>>) properties.get("parentWithRelativeOffset")).get(),
                                        ((DoubleProperty) properties.get("offsetX")).get(),
                                        ((DoubleProperty) properties.get("offsetY")).get(),
                                        true);
        }
        // Runs last, so a group ends up with a transparent fill and stroke even if fill() or
        // stroke() was set; for example, fill(Color.RED) together with nodeType(GROUP) still
        // yields a transparent fill.
        if (GNodeType.GROUP == node.getNodeType()) {
            node.setFill(Color.TRANSPARENT);
            node.setStroke(Color.TRANSPARENT);
        }
        return node;
    }
}
