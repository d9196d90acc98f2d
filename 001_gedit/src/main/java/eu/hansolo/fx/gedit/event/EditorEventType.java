/*
 * Builds a tree of event types where each constant names its parent, and the constructor registers
 * the constant as a child of that parent. Type is the root, with Node and Editor below it, while
 * COORDINATE, ALIGN and SCALE group further types under Editor.
 */
package eu.hansolo.fx.gedit.event;

import java.util.ArrayList;
import java.util.List;

public enum EditorEventType {
    /**
     * Parents must come before their children because each constructor argument refers to an
     * earlier constant.
     */
    Type(null),
    Node(Type),
    NODE_NAME(Node),
    NODE_SHAPE_TYPE(Node),
    NODE_METADATA(Node),
    NODE_POSITION(Node),
    NODE_LOCATION(Node),
    NODE_ROTATION(Node),
    NODE_TRANSLATION(Node),
    NODE_TRANSFORM(Node),
    NODE_RESIZE(Node),
    NODE_FILL(Node),
    NODE_STROKE(Node),
    NODE_TEXT_FILL(Node),
    NODE_LINE_CAP(Node),
    NODE_LINE_JOIN(Node),
    NODE_LINE_WIDTH(Node),
    NODE_RESIZEABLE(Node),
    NODE_RESIZABLE_X(Node),
    NODE_RESIZABLE_Y(Node),
    NODE_ROTATABLE(Node),
    NODE_MOVABLE(Node),
    NODE_MOVABLE_X(Node),
    NODE_MOVABLE_Y(Node),
    NODE_VISIBLE(Node),
    NODE_EDIT(Node),
    NODE_ADDED(Node),
    NODE_REMOVED(Node),
    NODE_DBL_CLK(Node),
    NODE_SHAPE(Node),
    NODE_SHAPE_EDIT(Node),
    NODE_MOUSE_RELEASED(Node),
    Editor(Type),
    IS_SHOWING(Editor),
    COORDINATE(Editor),
    X(COORDINATE),
    Y(COORDINATE),
    LAT(COORDINATE),
    LON(COORDINATE),
    MOUSE_POS(COORDINATE),
    MOUSE_CLICKED(Editor),
    GRID_STROKE(Editor),
    GRID_VISIBLE(Editor),
    GRID_STEP(Editor),
    IMAGE_VISIBLE(Editor),
    SELECTION(Editor),
    SELECTION_FILL(Editor),
    SELECTION_STROKE(Editor),
    SELECTION_TYPE(Editor),
    ALIGN(Editor),
    ALIGNMENT(ALIGN),
    ALIGN_POS(ALIGN),
    SCALE(Editor),
    SCALING(SCALE),
    SCALE_POS(SCALE),
    ANCHOR(Editor),
    ZOOM(Editor),
    DRAG_FINISHED(Editor),
    KEY_ESCAPE(Editor),
    INTERRUPT(Editor),
    ACTIVATE_SELECTION_TOOL(Editor);

    private EditorEventType       parent   = null;
    private List<EditorEventType> children = new ArrayList<>();


    // ******************** Constructors **************************************
    EditorEventType(final EditorEventType PARENT) {
        parent = PARENT;
        // Type alone passes null, so it is the one constant added to no children list.
        if (null != parent) parent.addChild(this);
    }


    // ******************** Methods *******************************************
    public boolean is(final EditorEventType OTHER) {
        // Walks up the parent chain. For example, X.is(Editor) checks X, then COORDINATE, then
        // Editor and returns true. Editor.is(X) returns false because the walk never goes down.
        if (OTHER == null) return false;
        EditorEventType type = this;
        while (type != null) {
            if (OTHER == type) return true;
            type = type.parent;
        }
        return false;
    }

    public void addChild(final EditorEventType CHILD) {
        children.add(CHILD);
    }
    public EditorEventType[] children() {
        // Returns a new array of direct children only. For example, COORDINATE gives X, Y, LAT,
        // LON and MOUSE_POS.
        return children.toArray(new EditorEventType[children.size()]);
    }
}
