package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.color.Colors;
import eu.hansolo.fx.gedit.event.EditorPosLatEvent;
import eu.hansolo.fx.gedit.event.EditorPosLonEvent;
import eu.hansolo.fx.gedit.event.EditorPosXEvent;
import eu.hansolo.fx.gedit.event.EditorPosYEvent;
import eu.hansolo.fx.gedit.event.EditorSelectionEvent;
import eu.hansolo.fx.gedit.event.EditorSelectionTypeEvent;
import eu.hansolo.fx.gedit.event.NodeAddedEvent;
import eu.hansolo.fx.gedit.event.NodeFillEvent;
import eu.hansolo.fx.gedit.event.NodeLineCapEvent;
import eu.hansolo.fx.gedit.event.NodeLineJoinEvent;
import eu.hansolo.fx.gedit.event.NodeLineWidthEvent;
import eu.hansolo.fx.gedit.event.NodeMetadataEvent;
import eu.hansolo.fx.gedit.event.NodeMovableXEvent;
import eu.hansolo.fx.gedit.event.NodeMovableYEvent;
import eu.hansolo.fx.gedit.event.NodeNameEvent;
import eu.hansolo.fx.gedit.event.NodeRemovedEvent;
import eu.hansolo.fx.gedit.event.NodeResizableXEvent;
import eu.hansolo.fx.gedit.event.NodeResizableYEvent;
import eu.hansolo.fx.gedit.event.NodeRotatableEvent;
import eu.hansolo.fx.gedit.event.NodeRotationEvent;
import eu.hansolo.fx.gedit.event.NodeShapeEvent;
import eu.hansolo.fx.gedit.event.NodeShapeTypeEvent;
import eu.hansolo.fx.gedit.event.NodeStrokeEvent;
import eu.hansolo.fx.gedit.event.NodeTextFillEvent;
import eu.hansolo.fx.gedit.event.NodeTransformEvent;
import eu.hansolo.fx.gedit.event.NodeTranslationEvent;
import eu.hansolo.fx.gedit.event.NodeTypeEvent;
import eu.hansolo.fx.gedit.event.NodeVisibleEvent;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.PathPoint;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.geometry.Shape;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tools.AlignPos;
import eu.hansolo.fx.gedit.tools.Alignment;
import eu.hansolo.fx.gedit.tools.CrossHairType;
import eu.hansolo.fx.gedit.tools.CtxBounds;
import eu.hansolo.fx.gedit.tools.CtxDimension;
import eu.hansolo.fx.gedit.tools.SelectionType;
import eu.hansolo.fx.gedit.tools.anchor.Anchor;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import eu.hansolo.fx.gedit.tree.GNodeType;
import eu.hansolo.fx.gedit.tree.Metadata;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.DefaultProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.DoublePropertyBase;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Editor is a JavaFX Region. It is the default property target for "children" and keeps its own
 * node tree in nodes, selectedNodes and nodesToRender, with a listener on each list.
 */
@DefaultProperty("children")
public class Editor extends Region {
    protected                                 Rectangle                      viewport;
    protected                                 RectBounds                     virtualBounds;
    private                                   Point                          zoomPos;
    /**
     * This field is static, so every Editor instance shares it. The constructor resets it to 200
     * each time, which overrides any value set for an Editor created earlier.
     */
    private static                            long                           delayBeforeResize;
    private                                   double                         zoom;
    private                                   boolean                        scaleNodes;
    private                                   double                         alignScaleX;
    private                                   double                         alignScaleY;
    private                                   AlignPos                       alignPos1;
    private                                   AlignPos                       alignPos2;
    private                                   AlignPos                       alignPos3;
    private                                   Alignment                      alignment;
    private                                   boolean                        _alignmentFlagsVisible;
    private                                   AlignPos                       scalePos1;
    private                                   AlignPos                       scalePos2;
    private                                   boolean                        _scalingFlagsVisible;
    private                                   boolean                        _opacityPatternVisible;
    protected                                 boolean                        transparentBackground;
    private                                   boolean                        _imageVisible;
    private                                   boolean                        _crossHairVisible;
    private                                   Paint                          _crossHairStroke;
    private                                   CrossHairType                  _crossHairType;
    private                                   boolean                        _clampToCanvas;
    private                                   boolean                        _snapToGrid;
    private                                   double                         _gridOriginX;
    private                                   double                         _gridOriginY;
    private                                   double                         _gridStep;
    private                                   Paint                          _gridStroke;
    private                                   boolean                        _gridVisible;
    protected                                 double                         gridStartX;
    protected                                 double                         gridStartY;
    private                                   boolean                        _scaleOverlayVisible;
    private                                   Paint                          _scaleOverlayStroke;
    private                                   Pos                            _scaleOverlayPosition;
    private                                   boolean                        _textVisible;
    protected                                 double                         imageWidth;
    protected                                 double                         imageHeight;
    protected                                 double                         imageScaleX;
    protected                                 double                         imageScaleY;
    protected                                 double                         canvasOriginX;
    protected                                 double                         canvasOriginY;
    protected                                 CtxDimension                   canvasDim;
    protected                                 double                         canvasScale;
    private                                   double                         meterForPixel;
    private                                   Anchor                         anchor;
    private                                   DoubleProperty                 x;
    private                                   DoubleProperty                 y;
    private                                   DoubleProperty                 lat;
    private                                   DoubleProperty                 lon;
    private                                   double                         _mouseX;
    private                                   double                         _mouseY;
    private                                   double                         lastMouseX;
    private                                   double                         lastMouseY;
    private                                   double                         _snappedX;
    private                                   double                         _snappedY;
    private                                   double                         lastSnappedX;
    private                                   double                         lastSnappedY;
    protected                                 double                         mouseXInView;
    protected                                 double                         mouseYInView;
    private                                   double                         lastMouseXInView;
    private                                   double                         lastMouseYInView;
    private                                   Paint                          _defaultShapeFill;
    private                                   Paint                          _defaultShapeStroke;
    private                                   Paint                          _fill;
    private                                   Paint                          _stroke;
    private                                   boolean                        _selectionVisible;
    private                                   boolean                        _selectInvisibleNodes;
    private                                   Paint                          _selectionToolFill;
    private                                   Paint                          _selectionToolStroke;
    private                                   Paint                          _moveToStroke;
    private                                   Paint                          _lockedToolFill;
    private                                   Paint                          _lockedToolStroke;
    private                                   Paint                          _selectionFill;
    private                                   Paint                          _selectionStroke;
    private                                   boolean                        _measure;
    protected                                 Point                          measurePoint1;
    private                                   Paint                          _measureToolStroke;
    private                                   Paint                          _measureToolTextFill;
    private                                   Paint                          _measureAngleToolStroke;
    private                                   boolean                        _measurePath;
    protected                                 List<Point>                    measurePoints;
    protected                                 boolean                        multiSelect;
    protected                                 Point                          multiSelectP1;
    protected                                 Point                          multiSelectP2;
    private                                   Point                          nodePos;
    private                                   Point                          oldPos;
    protected                                 ObservableList<GNode<Path>>    selectedNodes;
    private                                   ObjectProperty<SelectionType>  selectionType;
    private                                   GNode<Path>                    parentNode;
    protected                                 RectBounds                     selectionBounds;
    private                                   boolean                        _shiftAddsToSelection;
    private                                   boolean                        _addEllipse;
    private                                   boolean                        _addRectangle;
    private                                   boolean                        _addRoundedRectangle;
    private                                   boolean                        _addLine;
    private                                   boolean                        _addPath;
    private                                   boolean                        _addToSelectedNode;
    private                                   boolean                        _addPointToPath;
    private                                   boolean                        _editPath;
    private                                   boolean                        _addTemplate;
    private                                   boolean                        _snapTemplateToGrid;
    private                                   Pos                            _templateAnchor;
    private                                   boolean                        _continuesAdd;
    private                                   boolean                        _nodesCanOverlap;
    private                                   boolean                        _measureOnMove;
    private                                   boolean                        _measureAngleVisible;
    private                                   boolean                        _addAlignFlag1;
    private                                   boolean                        _addAlignFlag2;
    private                                   boolean                        _addAlignFlag3;
    private                                   boolean                        _addScaleFlag1;
    private                                   boolean                        _addScaleFlag2;
    private                                   boolean                        _addPolygonLasso;
    protected                                 Path                           polygonLasso;
    protected                                 boolean                        polygonLassoCanBeClosed;
    private                                   Function<Path, GNode<Path>>    nodeFactory;
    protected                                 double                         currentNodeScale;
    protected                                 double                         deltaNodeScale;
    protected                                 GNode<Path>                    template;
    protected                                 List<GNode<Path>>              allowedNodes;
    private                                   boolean                        allowedNodesExplicitly;
    protected                                 Path                           selectedPath;
    protected                                 Path                           parentPath;
    protected                                 List<PathPoint>                selectedPathPoints;
    protected                                 int                            selectedPathPointIndex;
    protected                                 int                            selectedPointIndex;
    private                                   boolean                        changeNodeRotation;
    private                                   boolean                        changeNodeTop;
    private                                   boolean                        changeNodeRight;
    private                                   boolean                        changeNodeBottom;
    private                                   boolean                        changeNodeLeft;
    private                                   CtxBounds                      rotationHandle;
    private                                   CtxBounds                      topHandle;
    private                                   CtxBounds                      rightHandle;
    private                                   CtxBounds                      bottomHandle;
    private                                   CtxBounds                      leftHandle;
    protected                                 Point                          boundsP1;
    protected                                 Point                          boundsP12;
    protected                                 Point                          boundsP2;
    protected                                 Point                          boundsP23;
    protected                                 Point                          boundsP3;
    protected                                 Point                          boundsP34;
    protected                                 Point                          boundsP4;


    // ******************** Constructors **************************************
    public Editor(final double WIDTH, final double HEIGHT) {
        // The viewport starts at the origin with the requested size. zoomPos below starts at its
        // centre, which is 320,240 for 640x480.
        viewport                  = new Rectangle(0, 0, WIDTH, HEIGHT);
        zoomPos                   = new Point(viewport.getCenterX(), viewport.getCenterY());
        virtualBounds             = null;
        // The debounce delay for resize handling is in milliseconds because it is passed to
        // Timer.schedule below. Because the field is static, this assignment resets it for all
        // editors.
        delayBeforeResize         = 200;
        zoom                      = 1.0;
        scaleNodes                = true;

        alignScaleX               = 1.0;
        alignScaleY               = 1.0;
        alignPos1                 = new AlignPos();
        alignPos2                 = new AlignPos();
        alignPos3                 = new AlignPos();
        alignment                 = new Alignment();
        _alignmentFlagsVisible    = false;
        scalePos1                 = new AlignPos();
        scalePos2                 = new AlignPos();
        _scalingFlagsVisible      = false;
        _opacityPatternVisible    = true;
        transparentBackground     = false;
        _imageVisible             = true;
        _crossHairVisible         = true;
        _crossHairStroke          = Colors.CROSS_HAIR_STROKE;
        _crossHairType            = CrossHairType.CROSS;
        _clampToCanvas            = false;
        _snapToGrid               = false;
        _gridOriginX              = 0;
        _gridOriginY              = 0;
        _gridStep                 = 10;
        _gridStroke               = Colors.GRID_STROKE;
        _gridVisible              = true;
        // This is the grid origin reduced modulo the step, truncated toward zero. For example,
        // origin 25 with step 10 gives 25 - 10*2 = 5. A negative origin gives a negative result,
        // so -25 gives -5. Keep it in sync whenever _gridOriginX or _gridStep changes.
        gridStartX                = _gridOriginX - _gridStep * (long) (_gridOriginX / _gridStep);
        // This is the same reduction as gridStartX, applied to the vertical origin. For example,
        // origin 37 with step 10 gives 7.
        gridStartY                = _gridOriginY - _gridStep * (long) (_gridOriginY / _gridStep);
        _scaleOverlayVisible      = false;
        _scaleOverlayStroke       = Colors.SCALE_OVERLAY_STROKE;
        _scaleOverlayPosition     = Pos.BOTTOM_RIGHT;
        _textVisible              = false;

        imageWidth                = WIDTH;
        imageHeight               = HEIGHT;
        imageScaleX               = 1.0;
        imageScaleY               = 1.0;
        canvasOriginX             = 0;
        canvasOriginY             = 0;
        canvasDim                 = new CtxDimension(WIDTH, HEIGHT);
        canvasScale               = 1.0;
        meterForPixel             = 1.0;

        anchor                    = new Anchor(Pos.CENTER);
        // These position properties override set so that every assignment fires an editor event
        // carrying the old value. The old value is read before super.set replaces it. The event
        // fires even when the value did not change.
        x                         = new DoublePropertyBase(0) {
            @Override public void set(final double VALUE) {
                final double OLD_VALUE = get();
                super.set(VALUE);
                fireEditorEvent(new EditorPosXEvent(Editor.this, VALUE, OLD_VALUE));
            }

            @Override public Object getBean() { return Editor.this; }
            @Override public String getName() { return "x"; }
        };
        y                         = new DoublePropertyBase(0) {
            @Override public void set(final double VALUE) {
                final double OLD_VALUE = get();
                super.set(VALUE);
                fireEditorEvent(new EditorPosYEvent(Editor.this, VALUE, OLD_VALUE));
            }

            @Override public Object getBean() { return Editor.this; }
            @Override public String getName() { return "y"; }
        };
        lat                       = new DoublePropertyBase(0) {
            @Override public void set(final double VALUE) {
                final double OLD_VALUE = get();
                super.set(VALUE);
                fireEditorEvent(new EditorPosLatEvent(Editor.this, VALUE, OLD_VALUE));
            }

            @Override public Object getBean() { return Editor.this; }
            @Override public String getName() { return "lat"; }
        };
        lon                       = new DoublePropertyBase(0) {
            @Override public void set(final double VALUE) {
                final double OLD_VALUE = get();
                super.set(VALUE);
                fireEditorEvent(new EditorPosLonEvent(Editor.this, VALUE, OLD_VALUE));
            }

            @Override public Object getBean() { return Editor.this; }
            @Override public String getName() { return "lon"; }
        };

        _mouseX                   = 0;
        _mouseY                   = 0;
        lastMouseX                = 0;
        lastMouseY                = 0;
        _snappedX                 = 0;
        _snappedY                 = 0;
        lastSnappedX              = 0;
        lastSnappedY              = 0;
        mouseXInView              = 0;
        mouseYInView              = 0;
        lastMouseXInView          = 0;
        lastMouseYInView          = 0;
        _defaultShapeFill         = Colors.DEFAULT_PATH_FILL;
        _defaultShapeStroke       = Colors.DEFAULT_PATH_STROKE;
        _fill                     = Colors.DEFAULT_PATH_FILL;
        _stroke                   = Colors.DEFAULT_PATH_STROKE;
        _selectionToolFill        = Colors.SELECTION_TOOL_FILL;
        _selectionToolStroke      = Colors.SELECTION_TOOL_STROKE;
        _moveToStroke             = Colors.MOVE_TO_STROKE;
        _selectionVisible         = true;
        _selectInvisibleNodes     = false;
        _lockedToolFill           = Colors.LOCKED_FILL;
        _lockedToolStroke         = Colors.LOCKED_STROKE;
        _selectionFill            = Colors.SELECTION_FILL;
        _selectionStroke          = Colors.SELECTION_STROKE;
        _measure                  = false;
        // A value of -1,-1 marks that no measure start point has been set yet.
        measurePoint1             = new Point(-1, -1);
        _measureToolStroke        = Colors.MEASURE_STROKE;
        _measureToolTextFill      = Colors.MEASURE_TEXT_FILL;
        _measureAngleToolStroke   = Colors.MEASURE_ANGLE_STROKE;
        _measurePath              = false;
        measurePoints             = new ArrayList<>();
        multiSelect               = false;
        multiSelectP1             = new Point(0, 0);
        multiSelectP2             = new Point(0, 0);
        // nodePos and oldPos use -1,-1 as an unset marker.
        nodePos                   = new Point(-1, -1);
        oldPos                    = new Point(-1, -1);
        selectedNodes             = FXCollections.observableArrayList();
        selectionType             = new ObjectPropertyBase<SelectionType>(SelectionType.NONE) {
            @Override public Object getBean() { return Editor.this; }
            @Override public String getName() { return "EditorSelectionType"; }
        };
        selectionBounds           = new RectBounds();
        parentNode                = null;
        _shiftAddsToSelection     = false;
        _addEllipse               = false;
        _addRectangle             = false;
        _addRoundedRectangle      = false;
        _addLine                  = false;
        _addPath                  = false;
        _addToSelectedNode        = false;
        _addPointToPath           = false;
        _editPath                 = false;
        _addTemplate              = false;
        _snapTemplateToGrid       = false;
        _templateAnchor           = Pos.CENTER;
        _continuesAdd             = true;
        _nodesCanOverlap          = true;
        _measureOnMove            = false;
        _measureAngleVisible      = true;
        _addAlignFlag1            = false;
        _addAlignFlag2            = false;
        _addAlignFlag3            = false;
        _addScaleFlag1            = false;
        _addScaleFlag2            = false;
        _addPolygonLasso          = false;
        polygonLasso              = new Path();
        polygonLassoCanBeClosed   = false;
        // By default, each new path is wrapped in a GNode of shape type PATH.
        nodeFactory               = path -> new GNode<>(path, GNodeShapeType.PATH);
        currentNodeScale          = 1;
        deltaNodeScale            = 1;
        template                  = null;
        allowedNodes              = null;
        allowedNodesExplicitly    = false;
        // This repeats the assignment above, so reordering it has no effect.
        _templateAnchor           = Pos.CENTER;
        changeNodeRotation        = false;
        changeNodeTop             = false;
        changeNodeRight           = false;
        changeNodeBottom          = false;
        changeNodeLeft            = false;
        rotationHandle            = new CtxBounds(0, 0, 8, 8);
        topHandle                 = new CtxBounds(0, 0, 6, 6);
        rightHandle               = new CtxBounds(0, 0, 6, 6);
        bottomHandle              = new CtxBounds(0, 0, 6, 6);
        leftHandle                = new CtxBounds(0, 0, 6, 6);
        boundsP1                  = new Point(0, 0);
        boundsP12                 = new Point(0, 0);
        boundsP2                  = new Point(0, 0);
        boundsP23                 = new Point(0, 0);
        boundsP3                  = new Point(0, 0);
        boundsP34                 = new Point(0, 0);
        boundsP4                  = new Point(0, 0);
        boundsP41                 = new Point(0, 0);
        _renderingThreshold       = 20.0;
        // minDim scales with the canvas zoom. With a threshold of 20 and canvasScale 1.0 it is 20.
        // At canvasScale 2.0 it would be 10. canvasScale must be set before this line or the value
        // is stale. A canvasScale of zero would make it infinite.
        minDim                    = _renderingThreshold / canvasScale;
        // The grid threshold is a tenth of the rendering threshold. With 20 it is 2.0.
        gridRenderThreshold       = _renderingThreshold / 10.0;
        selectedPath              = null;
        parentPath                = null;
        selectedPathPoints        = new ArrayList<>();
        // An index of -1 means no path point is selected. Consumers must check for it before
        // indexing.
        selectedPathPointIndex    = -1;
        selectedPointIndex        = -1;
        mouseClicks               = 0;
        mouseDownPoint            = new Point(0, 0);
        tooltip                   = new Tooltip();
        _tooltipVisible           = false;
        _zoomEnabled              = true;
        _mouseDragSelectionEnabled = true;
        _boundsCheckOnDrag        = true;
        nodes                     = FXCollections.observableArrayList();
        nodesToRender             = new CopyOnWriteArrayList<>();
        nodesToRemove             = new ArrayList<>();

        // Each added root registers gNodeObserver on every node returned by getNodes(), and each
        // removed root unregisters it. This keeps observer registration paired with list
        // membership. A node removed without going through this list keeps its observer. The
        // render list is rebuilt once after the whole change is processed, not once per node.
        nodeListChangeListener    = c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    c.getAddedSubList().forEach(addedNode -> {
                        addedNode.getNodes().forEach(node -> node.addObserver(gNodeObserver));
                        fireEditorEvent(new NodeAddedEvent(Editor.this, addedNode));
                        if (null != nodeAddedEvtConsumer) {
                            nodeAddedEvtConsumer.accept(addedNode);
                        }
                    });
                } else if (c.wasRemoved()) {
                    c.getRemoved().forEach(removedNode -> {
                        removedNode.getNodes().forEach(node -> node.removeObserver(gNodeObserver));
                        // The old parent is read from the removed node at event time, so it
                        // reflects whatever the parent is when the listener runs.
                        fireEditorEvent(new NodeRemovedEvent(Editor.this, removedNode, removedNode.getParent()));
                        if (null != nodeRemovedEvtConsumer) {
                            nodeRemovedEvtConsumer.accept(removedNode);
                        }
                    });
                }
            }
            updateNodesToRender();
        };

        // The selection type is derived from the selection size alone: 0 gives NONE, 1 gives
        // SINGLE, and 2 or more gives MULTI. The old type is captured first so the fired event can
        // report the transition.
        selectedNodeListChangeListener     = c -> {
            final SelectionType oldSelectionType = selectionType.get();
            int noOfSelectedNodes = selectedNodes.size();
            switch (noOfSelectedNodes) {
                case 0 -> {
                    selectionType.set(SelectionType.NONE);
                    fireEditorEvent(new EditorSelectionTypeEvent(Editor.this, SelectionType.NONE, oldSelectionType));
                }
                case 1 -> {
                    // A lone null entry is treated as an invalid selection and cleared. Clearing
                    // triggers this listener again with size 0, which sets NONE. The outer call
                    // then continues and runs the consumer and redraw a second time.
                    if (getSelection().get(0) == null) {
                        selectedNodes.clear();
                    } else {
                        selectionType.set(SelectionType.SINGLE);
                        updateSelectedNodeBounds();
                        drawBottomLayer();
                        drawToolLayer();
                        fireEditorEvent(new EditorSelectionTypeEvent(Editor.this, SelectionType.SINGLE, oldSelectionType));
                    }
                }
                default -> {
                    selectionType.set(SelectionType.MULTI);
                    fireEditorEvent(new EditorSelectionTypeEvent(Editor.this, SelectionType.MULTI, oldSelectionType));
                }
            }
            if (null != selectionTypeConsumer) { selectionTypeConsumer.accept(selectedNodes); }
            redraw();
        };

        // MULTI is not handled, so changing to it leaves the selection bounds untouched.
        selectionTypeListener              = o -> {
            switch (getSelectionType()) {
                case NONE  -> resetSelectedNodeBounds();
                case SINGLE -> { updateSelectedNodeBounds(); drawBottomLayer(); drawToolLayer(); }
            }
        };
        observers                          = new CopyOnWriteArrayList<>();

        // This single observer handles every GNode change type. Most cases fire an editor event,
        // then call the matching optional consumer, then redraw. Consumers may be null and are
        // checked before each call.
        gNodeObserver                      = e -> {
            GNode<Path> node     = e.getNode();
            Object      value    = e.getValue();
            Object      oldValue = e.getOldValue();
            switch (e.getType()) {
                case NODE_SELECTED -> {
                    fireEditorEvent(new EditorSelectionEvent(Editor.this, selectedNodes, null));
                    if (null != selectionEvtConsumer) { selectionEvtConsumer.accept(selectedNodes); }
                    if (null != selectionTypeConsumer) { selectionTypeConsumer.accept(selectedNodes); }
                }
                case PARENT_CHANGED -> { updateNodesToRender(); drawBottomLayer(); drawToolLayer(); }
                case CHILD_ADDED -> {
                    // Newly added children are observed here. Without this, descendants added
                    // after the root entered the nodes list would not report changes.
                    node.addObserver(gNodeObserver);
                    fireEditorEvent(new NodeAddedEvent(Editor.this, node));
                    if (null != nodeAddedEvtConsumer) { nodeAddedEvtConsumer.accept(node); }
                }
                case CHILD_REMOVED -> {
                    node.removeObserver(gNodeObserver);
                    fireEditorEvent(new NodeRemovedEvent(Editor.this, node, node.getParent()));
                    if (null != nodeRemovedEvtConsumer) { nodeRemovedEvtConsumer.accept(node); }
                    redraw();
                }
                case TRANSFORM -> {
                    fireEditorEvent(new NodeTransformEvent(Editor.this, node, null));
                    updateSelectedNodeBounds();
                    drawBottomLayer();
                    drawToolLayer();
                }
                case ROTATION_CHANGED -> {
                    // The rotation event uses the node's current bounds centre as the pivot,
                    // computed after the rotation has been applied.
                    fireEditorEvent(new NodeRotationEvent(Editor.this, node, (Double) value, (Double) oldValue, node.getBounds().getCenter(null)));
                    updateSelectedNodeBounds();
                    drawBottomLayer();
                    drawToolLayer();
                }
                case LOCATION_CHANGED -> {
                    fireEditorEvent(new NodeTranslationEvent(Editor.this, node, (Point) value, (Point) oldValue));
                    updateSelectedNodeBounds();
                    drawBottomLayer();
                    drawToolLayer();
                }
                case SHAPE_TYPE_CHANGED -> {
                    fireEditorEvent(new NodeShapeTypeEvent(Editor.this, node, (GNodeShapeType) value, (GNodeShapeType) oldValue));
                    if (null != nodeShapeTypeEvtConsumer) { nodeShapeTypeEvtConsumer.accept(node); }
                }
                case TYPE_CHANGED -> {
                    fireEditorEvent(new NodeTypeEvent(Editor.this, node, (GNodeType) value, (GNodeType) oldValue));
                    if (null != nodeTypeEvtConsumer) { nodeTypeEvtConsumer.accept(node); }
                }
                case NAME_CHANGED -> {
                    fireEditorEvent(new NodeNameEvent(Editor.this, node, (String)value, (String)oldValue));
                    if (null != nodeNameEvtConsumer) { nodeNameEvtConsumer.accept(node); }
                    drawTextLayer();
                }
                // Bounds and the render list are refreshed before the event fires, so listeners
                // see updated geometry.
                case SHAPE_CHANGED -> {
                    updateSelectedNodeBounds();
                    updateNodesToRender();
                    fireEditorEvent(new NodeShapeEvent(Editor.this, node, (Shape) value, (Shape) oldValue));
                    if (null != nodeShapeEvtConsumer) { nodeShapeEvtConsumer.accept(node); }
                    drawBottomLayer();
                    drawToolLayer();
                }
                case METADATA_CHANGED -> {
                    fireEditorEvent(new NodeMetadataEvent(Editor.this, node, (Metadata) value, (Metadata) oldValue));
                    if (null != nodeMetadataEvtConsumer) { nodeMetadataEvtConsumer.accept(node); }
                }
                case FILL_CHANGED -> {
                    fireEditorEvent(new NodeFillEvent(Editor.this, node, (Paint) value, (Paint) oldValue));
                    if (null != nodeFillEvtConsumer) { nodeFillEvtConsumer.accept(node); }
                    redraw();
                }
                case STROKE_CHANGED -> {
                    fireEditorEvent(new NodeStrokeEvent(Editor.this, node, (Paint) value, (Paint) oldValue));
                    if (null != nodeStrokeEvtConsumer) { nodeStrokeEvtConsumer.accept(node); }
                    redraw();
                }
                case TEXT_FILL_CHANGED -> {
                    fireEditorEvent(new NodeTextFillEvent(Editor.this, node, (Paint) value, (Paint) oldValue));
                    if (null != nodeTextFillEvtConsumer) { nodeTextFillEvtConsumer.accept(node); }
                    redraw();
                }
                case LINE_WIDTH_CHANGED -> {
                    fireEditorEvent(new NodeLineWidthEvent(Editor.this, node, (Double) value, (Double) oldValue));
                    if (null != nodeLineWidthEvtConsumer) { nodeLineWidthEvtConsumer.accept(node); }
                    redraw();
                }
                case LINE_CAP_CHANGED -> {
                    fireEditorEvent(new NodeLineCapEvent(Editor.this, node, (StrokeLineCap) value, (StrokeLineCap) oldValue));
                    if (null != nodeLineCapEvtConsumer) { nodeLineCapEvtConsumer.accept(node); }
                    redraw();
                }
                case LINE_JOIN_CHANGED -> {
                    fireEditorEvent(new NodeLineJoinEvent(Editor.this, node, (StrokeLineJoin) value, (StrokeLineJoin) oldValue));
                    if (null != nodeLineJoinEvtConsumer) { nodeLineJoinEvtConsumer.accept(node); }
                    redraw();
                }
                case RESIZABLE_X_CHANGED -> {
                    fireEditorEvent(new NodeResizableXEvent(Editor.this, node, (Boolean) value, (Boolean) oldValue));
                    // Here redraw runs only when a resizable-X consumer is set. The resizable-Y
                    // case redraws unconditionally.
                    if (null != nodeResizableXEvtConsumer) {
                        nodeResizableXEvtConsumer.accept(node);
                        redraw();
                    }
                }
                case RESIZABLE_Y_CHANGED -> {
                    fireEditorEvent(new NodeResizableYEvent(Editor.this, node, (Boolean) value, (Boolean) oldValue));
                    if (null != nodeResizableYEvtConsumer) { nodeResizableYEvtConsumer.accept(node); }
                    redraw();
                }
                case ROTATABLE_CHANGED -> {
                    fireEditorEvent(new NodeRotatableEvent(Editor.this, node, (Boolean) value, (Boolean) oldValue));
                    if (null != nodeRotatableEvtConsumer) { nodeRotatableEvtConsumer.accept(node); }
                    redraw();
                }
                case MOVABLE_X_CHANGED -> {
                    fireEditorEvent(new NodeMovableXEvent(Editor.this, node, (Boolean) value, (Boolean) oldValue));
                    if (null != nodeMovableEvtConsumer) { nodeMovableEvtConsumer.accept(node); }
                    redraw();
                }
                case MOVABLE_Y_CHANGED -> {
                    fireEditorEvent(new NodeMovableYEvent(Editor.this, node, (Boolean) value, (Boolean) oldValue));
                    if (null != nodeMovableEvtConsumer) { nodeMovableEvtConsumer.accept(node); }
                    redraw();
                }
                case VISIBLE_CHANGED -> {
                    // A node that changes visibility is dropped from the selection before the
                    // event fires. This applies in both directions, when it is hidden and when it
                    // is shown.
                    if (getSelection().contains(e.getNode())) { removeFromSelection(e.getNode()); }
                    fireEditorEvent(new NodeVisibleEvent(Editor.this, e.getNode(), (Boolean) value, (Boolean) oldValue));
                    if (null != nodeVisibleEvtConsumer) { nodeVisibleEvtConsumer.accept(node); }
                    redraw();
                }
                case REDRAW -> redraw();
            }
        };
        mouseFilter                        = event -> filterMouseEvent(event);
        scrollFilter                       = event -> filterScrollEvent(event);
        scrollPaneListener                 = o -> {
            updateNodesToRender();
            drawTextLayer();
        };

        // Timer creates a non-daemon thread, which keeps the JVM alive until the timer is
        // cancelled.
        resizeTimer                        = new Timer();
        // This debounces resizes. Each size change cancels the pending task and schedules a new
        // one after delayBeforeResize ms, so only the last change in a burst triggers resize().
        resizeListener                     = new ChangeListener<>() {
            private TimerTask resizeTask = null;

            @Override public void changed(ObservableValue<? extends Number> o, Number ov, Number nv) {
                // remove old timer task
                if(resizeTask != null) {
                    resizeTask.cancel();
                }
                // delay actual update by delayBeforeResize milli seconds
                resizeTask = new TimerTask() {
                    // java.util.Timer runs tasks on its own background thread, so resize must be
                    // handed to the FX application thread.
                    @Override public void run() { Platform.runLater(() -> { resize(); }); }
                };
                resizeTimer.schedule(resizeTask, delayBeforeResize);
            }
        };
        // This starts the last-resize timestamp one microsecond in the past in nanoTime units, so
        // the first elapsed-time check sees a positive interval.
        lastResize                         = System.nanoTime() - 1_000L;


        setPrefSize(WIDTH, HEIGHT);

        // The width and height are truncated to int for the default image. For example, 640.9
        // becomes 640.
        createDefaultImage((int) WIDTH, (int) HEIGHT);

        // Graphics are created before listeners are registered, so listener callbacks find
        // initialised layers.
        initGraphics();
        registerListeners();
    }
}
