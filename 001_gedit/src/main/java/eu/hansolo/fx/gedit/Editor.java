package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.color.Colors;
import eu.hansolo.fx.gedit.event.EditorAlignPosEvent;
import eu.hansolo.fx.gedit.event.EditorAnchorEvent;
import eu.hansolo.fx.gedit.event.EditorDragFinishedEvent;
import eu.hansolo.fx.gedit.event.EditorEvent;
import eu.hansolo.fx.gedit.event.EditorEventObserver;
import eu.hansolo.fx.gedit.event.EditorEventType;
import eu.hansolo.fx.gedit.event.EditorImageEvent;
import eu.hansolo.fx.gedit.event.EditorInterruptEvent;
import eu.hansolo.fx.gedit.event.EditorIsShowingEvent;
import eu.hansolo.fx.gedit.event.EditorMouseClickedEvent;
import eu.hansolo.fx.gedit.event.EditorMousePosEvent;
import eu.hansolo.fx.gedit.event.EditorPosLatEvent;
import eu.hansolo.fx.gedit.event.EditorPosLonEvent;
import eu.hansolo.fx.gedit.event.EditorPosXEvent;
import eu.hansolo.fx.gedit.event.EditorPosYEvent;
import eu.hansolo.fx.gedit.event.EditorScalePosEvent;
import eu.hansolo.fx.gedit.event.EditorScalingEvent;
import eu.hansolo.fx.gedit.event.EditorSelectionEvent;
import eu.hansolo.fx.gedit.event.EditorSelectionTypeEvent;
import eu.hansolo.fx.gedit.event.EditorZoomEvent;
import eu.hansolo.fx.gedit.event.NodeAddedEvent;
import eu.hansolo.fx.gedit.event.NodeDoubleClickEvent;
import eu.hansolo.fx.gedit.event.NodeFillEvent;
import eu.hansolo.fx.gedit.event.NodeLineCapEvent;
import eu.hansolo.fx.gedit.event.NodeLineJoinEvent;
import eu.hansolo.fx.gedit.event.NodeLineWidthEvent;
import eu.hansolo.fx.gedit.event.NodeMetadataEvent;
import eu.hansolo.fx.gedit.event.NodeMouseReleasedEvent;
import eu.hansolo.fx.gedit.event.NodeMovableXEvent;
import eu.hansolo.fx.gedit.event.NodeMovableYEvent;
import eu.hansolo.fx.gedit.event.NodeNameEvent;
import eu.hansolo.fx.gedit.event.NodePositionEvent;
import eu.hansolo.fx.gedit.event.NodeRemovedEvent;
import eu.hansolo.fx.gedit.event.NodeResizableXEvent;
import eu.hansolo.fx.gedit.event.NodeResizableYEvent;
import eu.hansolo.fx.gedit.event.NodeResizeEvent;
import eu.hansolo.fx.gedit.event.NodeRotatableEvent;
import eu.hansolo.fx.gedit.event.NodeRotationEvent;
import eu.hansolo.fx.gedit.event.NodeShapeEditEvent;
import eu.hansolo.fx.gedit.event.NodeShapeEvent;
import eu.hansolo.fx.gedit.event.NodeShapeTypeEvent;
import eu.hansolo.fx.gedit.event.NodeStrokeEvent;
import eu.hansolo.fx.gedit.event.NodeTextFillEvent;
import eu.hansolo.fx.gedit.event.NodeTransformEvent;
import eu.hansolo.fx.gedit.event.NodeTranslationEvent;
import eu.hansolo.fx.gedit.event.NodeTypeEvent;
import eu.hansolo.fx.gedit.event.NodeVisibleEvent;
import eu.hansolo.fx.gedit.font.Fonts;
import eu.hansolo.fx.gedit.geometry.Area;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.PathIterator;
import eu.hansolo.fx.gedit.geometry.PathPoint;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.geometry.RoundRectangle;
import eu.hansolo.fx.gedit.geometry.Shape;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.geometry.transform.Affine;
import eu.hansolo.fx.gedit.location.Location;
import eu.hansolo.fx.gedit.tools.AlignPos;
import eu.hansolo.fx.gedit.tools.Alignment;
import eu.hansolo.fx.gedit.tools.CrossHairType;
import eu.hansolo.fx.gedit.tools.CtxBounds;
import eu.hansolo.fx.gedit.tools.CtxDimension;
import eu.hansolo.fx.gedit.tools.Direction;
import eu.hansolo.fx.gedit.tools.Flag;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.SelectionType;
import eu.hansolo.fx.gedit.tools.anchor.Anchor;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeEvent;
import eu.hansolo.fx.gedit.tree.GNodeEventType;
import eu.hansolo.fx.gedit.tree.GNodeObserver;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import eu.hansolo.fx.gedit.tree.GNodeType;
import eu.hansolo.fx.gedit.tree.Metadata;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.beans.DefaultProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.DoublePropertyBase;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.paint.Paint;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;
import javafx.stage.Window;
import javax.imageio.ImageIO;

/**
 * The GEdit is a simple drawing canvas which
 * allows to draw nodes and paths
 *
 * Editor is a JavaFX Region. It is the default property target for "children" and keeps its own
 * node tree in nodes, selectedNodes and nodesToRender, with a listener on each list.
 *
 * Each style value lives in a plain underscore field until its property accessor is first called.
 * After that the property object holds the value, and the getters and setters switch to it.
 */
@DefaultProperty("children")
public class Editor extends Region {
    /**
     * This is a shared 6x6 image that the static block fills once when the class loads. Every
     * Editor instance reads the same pixels. The class must load on a platform where a
     * WritableImage can be created.
     */
    public static final WritableImage OPACITY_PATTERN    = new WritableImage(6,6);

    public static final double        PREFERRED_WIDTH    = 1280;
    public static final double        PREFERRED_HEIGHT   = 1024;

    protected static final double     MINIMUM_WIDTH      = 5;
    protected static final double     MINIMUM_HEIGHT     = 5;
    /**
     * The maximum size is capped at 8192 in each direction.
     */
    protected static final double     MAXIMUM_WIDTH      = 8192;
    protected static final double     MAXIMUM_HEIGHT     = 8192;
    /**
     * Zooming changes by 10 per step.
     */
    protected static final double     ZOOM_STEP          = 10;
    protected static final int        MIN_PIXELS         = 50;
    /**
     * The grid step is bounded to the range 5 to 1000.
     */
    protected static final double     MIN_GRID_STEP      = 5;
    protected static final double     MAX_GRID_STEP      = 1000;
    /**
     * A shape may not be smaller than 1 in size.
     */
    protected static final double     MIN_SHAPE_SIZE     = 1;

    protected static final double     RECT_SIZE          = 8;
    /**
     * Each half size is derived from its full size so the two stay consistent, for example 8 * 0.5
     * = 4. Centring a marker on a point means drawing it at point minus the half size.
     */
    protected static final double     HALF_RECT_SIZE     = RECT_SIZE * 0.5;
    protected static final double     SMALL_RECT_SIZE    = 6;
    protected static final double     HALF_SMALL_RECT_SIZE = SMALL_RECT_SIZE * 0.5;
    protected static final double     CIRCLE_SIZE        = 8;
    /**
     * The circle radius is half the circle size: 8 * 0.5 = 4.
     */
    protected static final double     CIRCLE_RADIUS      = CIRCLE_SIZE * 0.5;
    protected static final double     CROSS_SIZE         = 6;
    protected static final double     HALF_CROSS_SIZE    = CROSS_SIZE * 0.5;
    protected static final double     RENDERING_THRESHOLD = 20d;
    /**
     * This is a lower bound used to keep a pixel scale away from zero, which would otherwise cause
     * a division by zero or a collapse of geometry.
     */
    protected static final double     MIN_PIXEL_SCALE    = 1e-10;
    /**
     * This is assigned only in the static block, from OPACITY_PATTERN. It is static, so one
     * ImagePattern is shared by all editors.
     */
    protected static final ImagePattern OPACITY_PATTERN_FILL;
    /**
     * The delay before a resize takes effect is given in milliseconds, as used with the Timer
     * below.
     */
    protected static final long       DELAY_BEFORE_RESIZE = 200;
    protected static final double     MIN_FONT_SIZE      = 14.0;
    protected static final double     MAX_FONT_SIZE      = 36.0;
    protected static final double     DRAW_TEXT_AT_SCALE = 8.0;
    protected static final double     FONT_SCALE_FACTOR  = 4.181818181818182;

    /**
     * The default cursor is held in a final field, so the editor can return to it after the
     * tool-specific cursor images are shown.
     */
    protected final Cursor            cursor             = Cursor.DEFAULT;
    protected       Image             crossCursorImage;
    protected       Image             resizeTopCursorImage;
    protected       Image             resizeRightCursorImage;
    protected       Image             resizeBottomCursorImage;
    protected       Image             resizeLeftCursorImage;
    protected       Image             rotateCursorImage;
    protected       Image             addCursorImage;
    protected       Image             addCursorCloseImage;
    protected       Image             polygonCursorImage;
    protected       Image             polygonCursorCloseImage;
    protected       Image             flag1_32blueImage;
    protected       Image             flag1_32orangeImage;
    protected       Image             flag2_32blueImage;
    protected       Image             flag2_32orangeImage;
    protected       Image             flag3_32blueImage;
    protected       Image             flag3_32orangeImage;
    /**
     * These marker and handle sizes are static and not final. Every Editor in the process
     * therefore sees the same values, and changing one from any instance changes it for all of
     * them. The static block seeds them from the constants above.
     */
    protected static double           markerRectSize;
    protected static double           markerHalfRectSize;
    protected static double           markerSmallRectSize;
    protected static double           markerHalfSmallRectSize;
    protected static double           markerCircleSize;
    protected static double           markerCircleRadius;
    protected static double           markerCrossSize;
    protected static double           markerHalfCrossSize;
    protected static double           rectSize;
    protected static double           halfRectSize;
    protected static double           smallRectSize;
    protected static double           halfSmallRectSize;
    protected static double           circleSize;
    protected static double           circleRadius;
    protected static double           crossSize;
    protected static double           halfCrossSize;
    protected static double           lineWidthGrid;
    protected static double           lineWidth1px;
    protected static double           lineWidth1_5px;
    protected static double           lineWidth2px;
    protected static double           flagSize;
    protected static double           fontSize;
    protected static double           fontSizeSmall;

    /**
     * These flags and timestamps are static and volatile, so they are shared by every Editor and
     * visible across threads. A drag or redraw in one instance is seen by all the others.
     */
    protected static volatile boolean dragging         = false;
    protected static volatile boolean redrawing        = false;
    /**
     * The timestamp starts at class-load time, not at zero. Any interval measured against it is
     * therefore small on the first check.
     */
    protected static volatile long    lastRedraw       = System.currentTimeMillis();
    protected static volatile long    lastNodeBoundsUpdate = System.currentTimeMillis();

    protected Rectangle               viewport;
    protected double                  vpMinX;
    protected double                  vpMinY;
    protected double                  vpMaxX;
    protected double                  vpMaxY;
    protected double                  vpWidth;
    protected double                  vpHeight;
    protected RectBounds              virtualBounds;
    protected Bounds                  scrollPaneVPBounds;
    private   Point                   zoomPos;
    /**
     * The width and height are static volatile. With more than one Editor, the last value written
     * wins for all of them.
     */
    protected static volatile double  width;
    protected static volatile double  height;
    protected double                  adaptedWidth;
    protected double                  adaptedHeight;
    /**
     * The canvases are stacked in this order, from image to overlay. Each canvas has its own
     * GraphicsContext, so one layer can be cleared and redrawn without repainting the others.
     */
    protected Canvas                  imageLayer;
    protected GraphicsContext         imageCtx;
    protected Canvas                  bottomLayer;
    protected GraphicsContext         bottomCtx;
    protected Canvas                  textLayer;
    protected GraphicsContext         textCtx;
    protected Canvas                  toolLayer;
    protected GraphicsContext         toolCtx;
    protected Canvas                  dndLayer;
    protected GraphicsContext         dndCtx;
    protected Canvas                  topLayer;
    protected GraphicsContext         topCtx;
    protected Canvas                  overlayLayer;
    protected GraphicsContext         overlayCtx;
    protected Image                   image;
    protected Group                   canvasGroup;
    protected ScrollPane              scrollPane;
    protected Pane                    pane;
    private   BooleanProperty         tooltipVisible;
    private   Window                  window;
    /**
     * The resize delay is static, so it applies to all editors. DELAY_BEFORE_RESIZE holds the
     * default of 200 ms.
     */
    private static long               delayBeforeResize;
    private double zoom;

    private boolean scaleNodes;

    private   double                  alignScaleX;
    private   double                  alignScaleY;

    private   AlignPos                alignPos1;
    private   AlignPos                alignPos2;
    private   AlignPos                alignPos3;
    private   Alignment               alignment;

    /**
     * Each underscore field pairs with the property of the same name. The plain field holds the
     * value until the property object exists. Accessors are expected to read the property when it
     * is non-null and the field otherwise.
     */
    private boolean _alignmentFlagsVisible;
    private BooleanProperty alignmentFlagsVisible;

    private   AlignPos                scalePos1;
    private   AlignPos                scalePos2;

    private boolean _scalingFlagsVisible;
    private BooleanProperty scalingFlagsVisible;
    private boolean _opacityPatternVisible;
    private BooleanProperty opacityPatternVisible;
    protected boolean transparentBackground;
    private boolean _imageVisible;
    private BooleanProperty imageVisible;
    private boolean _crossHairVisible;
    private BooleanProperty crossHairVisible;
    private Paint _crossHairStroke;
    private ObjectProperty<Paint> crossHairStroke;
    private CrossHairType _crossHairType;
    private ObjectProperty<CrossHairType> crossHairType;
    private boolean _clampToCanvas;
    private BooleanProperty clampToCanvas;
    private boolean _snapToGrid;
    private BooleanProperty snapToGrid;
    private double _gridOriginX;
    private DoubleProperty gridOriginX;
    private double _gridOriginY;
    private DoubleProperty gridOriginY;
    private double _gridStep;
    private DoubleProperty gridStep;
    private Paint _gridStroke;
    private ObjectProperty<Paint> gridStroke;
    private boolean _gridVisible;
    private BooleanProperty gridVisible;
    protected double                  gridStartX;
    protected double                  gridStartY;
    protected double                  dashOffsetX;
    protected double                  dashOffsetY;
    private boolean                   _scaleOverlayVisible;
    private BooleanProperty           scaleOverlayVisible;
    private Paint                     _scaleOverlayStroke;
    private ObjectProperty<Paint>     scaleOverlayStroke;
    private Pos                       _scaleOverlayPosition;
    private ObjectProperty<Pos>       scaleOverlayPosition;
    private boolean                   _textVisible;
    private BooleanProperty           textVisible;
    protected double                  imageWidth;
    protected double                  imageHeight;
    protected double                  imageScaleX;
    protected double                  imageScaleY;
    protected double                  canvasOriginX;
    protected double                  canvasOriginY;
    protected CtxDimension            canvasDim;
    protected double                  canvasScale;
    private double                    meterForPixel;
    protected boolean                 xPanMinReached;
    protected boolean                 yPanMinReached;
    protected boolean                 xPanMaxReached;
    protected boolean                 yPanMaxReached;
    private Anchor                    anchor;
    private ObjectProperty<SelectionType> selectionType;
    private DoubleProperty            x;
    private DoubleProperty            y;
    private DoubleProperty            lat;
    private DoubleProperty            lon;
    private double                    _mouseX;
    private DoubleProperty            mouseX;
    private double                    _mouseY;
    private DoubleProperty            mouseY;
    private double                    lastMouseX;
    private double                    lastMouseY;
    private double                    _snappedX;
    private DoubleProperty            snappedX;
    private double                    _snappedY;
    private DoubleProperty            snappedY;
    private double                    lastSnappedX;
    private double                    lastSnappedY;
    protected double                  mouseXInView;
    protected double                  mouseYInView;
    private double                    lastMouseXInView;
    private double                    lastMouseYInView;
    private Paint                     _defaultShapeFill;
    private ObjectProperty<Paint>     defaultShapeFill;
    private Paint                     _defaultShapeStroke;
    private ObjectProperty<Paint>     defaultShapeStroke;
    private Paint                     _fill;
    private ObjectProperty<Paint>     fill;
    private Paint                     _stroke;
    private ObjectProperty<Paint>     stroke;
    private boolean                   _selectionVisible;
    private BooleanProperty           selectionVisible;
    private boolean                   _selectInvisibleNodes;
    private BooleanProperty           selectInvisibleNodes;
    private Paint                     _selectionToolFill;
    private ObjectProperty<Paint>     selectionToolFill;
    private Paint                     _selectionToolStroke;
    private ObjectProperty<Paint>     selectionToolStroke;
    private Paint                     _moveToStroke;
    private ObjectProperty<Paint>     moveToStroke;
    private Paint                     _lockedToolFill;
    private ObjectProperty<Paint>     lockedToolFill;
    private Paint                     _lockedToolStroke;
    private ObjectProperty<Paint>     lockedToolStroke;
    private Paint                     _selectionFill;
    private ObjectProperty<Paint>     selectionFill;
    private Paint                     _selectionStroke;
    private ObjectProperty<Paint>     selectionStroke;
    private boolean                   _measure;
    private BooleanProperty           measure;
    protected Point                   measurePoint1;
    private Paint                     _measureToolStroke;
    private ObjectProperty<Paint>     measureToolStroke;
    private Paint                     _measureToolTextFill;
    private ObjectProperty<Paint>     measureToolTextFill;
    private Paint                     _measureAngleToolStroke;
    private ObjectProperty<Paint>     measureAngleToolStroke;
    private boolean                   _measurePath;
    private BooleanProperty           measurePath;
    protected List<Point>             measurePoints;
    protected boolean                 multiSelect;
    protected Point                   multiSelectP1;
    protected Point                   multiSelectP2;
    private Point                     nodePos;
    private Point                     oldPos;
    private Point                     dragStartPosition;
    /**
     * The selection is observable so that selectedNodeListChangeListener can react when nodes are
     * added to it or removed from it.
     */
    protected ObservableList<GNode<Path>> selectedNodes;
    private GNode<Path>               parentNode;
    private   GNode<Path>             copiedNode;

    protected RectBounds              selectionBounds;
    private boolean                   _shiftAddsToSelection;
    private BooleanProperty           shiftAddsToSelection;
    private boolean                   _addEllipse;
    private BooleanProperty           addEllipse;
    private boolean                   _addRectangle;
    private BooleanProperty           addRectangle;
    private boolean                   _addRoundedRectangle;
    private BooleanProperty           addRoundedRectangle;
    private boolean                   _addLine;
    private BooleanProperty           addLine;
    private boolean                   _addPath;
    private BooleanProperty           addPath;
    private boolean                   _addToSelectedNode;
    private BooleanProperty           addToSelectedNode;
    private boolean                   _addPointToPath;
    private BooleanProperty           addPointToPath;
    private boolean                   pathCanBeClosed;
    private boolean                   _editPath;
    private BooleanProperty           editPath;
    private boolean                   _addTemplate;
    private BooleanProperty           addTemplate;
    private boolean                   _snapTemplateToGrid;
    private BooleanProperty           snapTemplateToGrid;
    private Pos                       _templateAnchor;
    private ObjectProperty<Pos>       templateAnchor;
    private boolean                   _continuesAdd;
    private BooleanProperty           continuesAdd;
    private boolean                   _nodesCanOverlap;
    private BooleanProperty           nodesCanOverlap;
    private boolean                   _measureOnMove;
    private BooleanProperty           measureOnMove;
    private boolean                   _measureAngleVisible;
    private BooleanProperty           measureAngleVisible;
    private boolean                   _addAlignFlag1;
    private BooleanProperty           addAlignFlag1;
    private boolean                   _addAlignFlag2;
    private BooleanProperty           addAlignFlag2;
    private boolean                   _addAlignFlag3;
    private BooleanProperty           addAlignFlag3;
    private boolean                   _addScaleFlag1;
    private BooleanProperty           addScaleFlag1;
    private boolean                   _addScaleFlag2;
    private BooleanProperty           addScaleFlag2;
    private boolean                   _addPolygonLasso;
    private BooleanProperty           addPolygonLasso;
    protected Path                    polygonLasso;
    protected boolean                 polygonLassoCanBeClosed;

    private Function<Path, GNode<Path>> nodeFactory;
    protected double                  currentNodeScale;
    protected double                  deltaNodeScale;

    private Supplier<GNode<Path>>     templateSupplier;
    protected GNode<Path>             template;
    protected List<GNode<Path>>       allowedNodes;
    private boolean                   allowedNodesExplicitly;
    protected Path                    selectedPath;
    protected Path                    parentPath;
    protected List<PathPoint>         selectedPathPoints;
    protected int                     selectedPathPointIndex;
    protected int                     selectedPointIndex;
    private   boolean                 changeNodeRotation;
    private   boolean                 changeNodeTop;
    private   boolean                 changeNodeRight;
    private   boolean                 changeNodeBottom;
    private   boolean                 changeNodeLeft;
    private CtxBounds                 rotationHandle;
    private CtxBounds                 topHandle;
    private CtxBounds                 rightHandle;
    private CtxBounds                 bottomHandle;
    private CtxBounds                 leftHandle;
    protected Point                   boundsP1;
    protected Point                   boundsP12;
    protected Point                   boundsP2;
    protected Point                   boundsP23;
    protected Point                   boundsP3;
    protected Point                   boundsP34;
    protected Point                   boundsP4;
    protected Point                   boundsP41;

    private double                    _renderingThreshold;
    private DoubleProperty            renderingThreshold;
    protected double                  minDim;
    protected double                  gridRenderThreshold;

    private int                       mouseClicks;
    /**
     * The mouse-down point and the modifier and button state are static volatile. They hold the
     * most recent input across every editor instance, not per instance.
     */
    protected static volatile Point   mouseDownPoint;
    protected static volatile boolean isCtrlDown;
    protected static volatile boolean isShiftDown;
    protected static volatile boolean isAltDown;
    protected static volatile boolean isPrimaryButton;
    protected static volatile boolean isSecondaryButton;

    protected BooleanBinding          showing;
    private Tooltip                   tooltip;
    private boolean                   _tooltipVisible;
    private boolean                   _zoomEnabled;
    private BooleanProperty           zoomEnabled;
    private boolean                   _mouseDragSelectionEnabled;
    private BooleanProperty           mouseDragSelectionEnabled;
    private boolean                   _boundsCheckOnDrag;
    private BooleanProperty           boundsCheckOnDrag;
    /**
     * The nodes list drives nodeListChangeListener. nodesToRender and nodesToRemove are plain
     * lists that hold working sets built from it.
     */
    protected ObservableList<GNode<Path>> nodes;
    protected List<GNode<Path>>       nodesToRender;
    private List<GNode<Path>>         nodesToRemove;
    private ListChangeListener<GNode<Path>> nodeListChangeListener;
    protected ListChangeListener<GNode<Path>> selectedNodeListChangeListener;
    protected InvalidationListener selectionTypeListener;
    private List<EditorEventObserver> observers;
    private GNodeObserver gNodeObserver;
    private EventHandler<MouseEvent> mouseFilter;
    private EventHandler<ScrollEvent> scrollFilter;
    private InvalidationListener      scrollPaneListener;

    protected Consumer<GNode<Path>>   nodeNameEvtConsumer;
    protected Consumer<GNode<Path>>   nodeShapeTypeEvtConsumer;
    protected Consumer<GNode<Path>>   nodeTypeEvtConsumer;
    protected Consumer<GNode<Path>>   nodeMetadataEvtConsumer;
    protected Consumer<GNode<Path>>   nodePositionEvtConsumer;
    protected Consumer<GNode<Path>>   nodeTranslationEvtConsumer;
    protected Consumer<GNode<Path>>   nodeRotationEvtConsumer;
    protected Consumer<GNode<Path>>   nodeResizeEvtConsumer;
    protected Consumer<GNode<Path>>   nodeFillEvtConsumer;
    protected Consumer<GNode<Path>>   nodeStrokeEvtConsumer;
    protected Consumer<GNode<Path>>   nodeTextFillEvtConsumer;
    protected Consumer<GNode<Path>>   nodeLineWidthEvtConsumer;
    protected Consumer<GNode<Path>>   nodeLineCapEvtConsumer;
    protected Consumer<GNode<Path>>   nodeLineJoinEvtConsumer;
    protected Consumer<GNode<Path>>   nodeResizableXEvtConsumer;
    protected Consumer<GNode<Path>>   nodeResizableYEvtConsumer;
    protected Consumer<GNode<Path>>   nodeRotatableEvtConsumer;
    protected Consumer<GNode<Path>>   nodeMovableEvtConsumer;
    protected Consumer<GNode<Path>>   nodeVisibleEvtConsumer;
    protected Consumer<GNode<Path>>   nodeEditEvtConsumer;
    protected Consumer<GNode<Path>>   nodeAddedEvtConsumer;
    protected Consumer<GNode<Path>>   nodeRemovedEvtConsumer;
    protected Consumer<GNode<Path>>   nodeDoubleClickEvtConsumer;
    protected Consumer<GNode<Path>>   nodeShapeEvtConsumer;
    protected Consumer<GNode<Path>>   nodeTransformConsumer;
    protected Consumer<GNode<Path>>   nodeShapeEditEvtConsumer;
    protected Consumer<GNode<Path>>   nodeMouseReleasedConsumer;

    protected Consumer<List<GNode<Path>>> selectionEvtConsumer;
    protected Consumer<Editor>        editorIsShowingConsumer;
    protected Consumer<AlignPos>      alignPos1Consumer;
    protected Consumer<AlignPos>      alignPos2Consumer;
    protected Consumer<AlignPos>      alignPos3Consumer;
    protected Consumer<Alignment>     alignmentConsumer;
    protected Consumer<AlignPos>      scalePos1Consumer;
    protected Consumer<AlignPos>      scalePos2Consumer;
    protected Consumer<Void>          scalingConsumer;
    protected Consumer<Pos>           anchorPositionConsumer;
    protected Consumer<List<GNode<Path>>> selectionTypeConsumer;

    /**
     * The resize timer is final and created once per instance. Its thread lives as long as the
     * timer is not cancelled.
     */
    private final Timer               resizeTimer;
    private ChangeListener<Number>    resizeListener;
    protected long                    lastResize;

    static {
            // This paints a two-by-two checkerboard into the 6x6 image, with each cell 3x3 pixels.
            // The top-left and bottom-right cells are light grey (229) and the other two are
            // white. When the pattern tiles, the cells alternate every 3 pixels in both
            // directions. Changing the 3 here without changing the image size and the pattern size
            // breaks that alternation at the tile seams.
            PixelWriter pixelWriter = OPACITY_PATTERN.getPixelWriter();
            for (int y = 0 ; y < 6 ; y++) {
                for (int x = 0 ; x < 6 ; x++) {
                    // Rows 0 to 2 start with grey and rows 3 to 5 start with white. Swapping the
                    // branches between the two halves is what offsets the cells into a
                    // checkerboard rather than stripes.
                    if (y < 3) {
                        if (x < 3) {
                            pixelWriter.setColor(x, y, Color.rgb(229, 229, 229));
                        } else {
                            pixelWriter.setColor(x, y, Color.rgb(255, 255, 255));
                        }
                    } else {
                        if (x < 3) {
                            pixelWriter.setColor(x, y, Color.rgb(255, 255, 255));
                        } else {
                            pixelWriter.setColor(x, y, Color.rgb(229, 229, 229));
                        }
                    }
                }
            }
            // The fill is built here rather than at its declaration because it needs the finished
            // pixels. Static initialisers run in source order, so OPACITY_PATTERN already exists
            // when this block runs. The final field must be assigned exactly once on every path
            // through the block. With proportional set to false, the anchor (0, 0, 6, 6) is in
            // absolute pixels. The 6x6 tile therefore repeats every 6 pixels however large the
            // filled area is.
            OPACITY_PATTERN_FILL = new ImagePattern(OPACITY_PATTERN, 0, 0, 6, 6, false);
            // The marker sizes and the plain sizes start out identical. They are separate fields
            // so that each set can be changed on its own later. Derived halves are computed from
            // the marker sizes: 6 * 0.5 = 3 for the small rect and 6 * 0.5 = 3 for the cross.
            markerRectSize          = RECT_SIZE;
            markerHalfRectSize      = HALF_RECT_SIZE;
            markerSmallRectSize     = SMALL_RECT_SIZE;
            markerHalfSmallRectSize = markerSmallRectSize * 0.5;
            markerCircleSize        = CIRCLE_SIZE;
            markerCircleRadius      = CIRCLE_RADIUS;
            markerCrossSize         = CROSS_SIZE;
            markerHalfCrossSize     = markerCrossSize * 0.5;
            rectSize                = RECT_SIZE;
            halfRectSize            = HALF_RECT_SIZE;
            smallRectSize           = SMALL_RECT_SIZE;
            // Half of the small rect is taken from markerSmallRectSize rather than smallRectSize.
            // The two are equal here (both 6), so the result is 3 either way. If only one of them
            // is changed before this runs, the result follows the marker value.
            halfSmallRectSize       = markerSmallRectSize * 0.5;
            circleSize              = CIRCLE_SIZE;
            circleRadius            = CIRCLE_RADIUS;
            crossSize               = CROSS_SIZE;
            halfCrossSize           = markerCrossSize * 0.5;
            lineWidthGrid           = 1.0;
            lineWidth1px            = 1.0;
            lineWidth1_5px          = 1.5;
            lineWidth2px            = 2.0;
            // The flag size is tied to the 2px line width, which gives 2.0 * 8 = 16. Changing
            // lineWidth2px above also changes the flag size.
            flagSize                = lineWidth2px * 8;
            // The font size starts at the lower bound of the 14 to 36 range given by MIN_FONT_SIZE
            // and MAX_FONT_SIZE.
            fontSize                = MIN_FONT_SIZE;
            fontSizeSmall           = 10.0;
    }


    // ******************** Constructors **************************************
    public Editor() { this(Screen.getPrimary().getBounds().getWidth(), Screen.getPrimary().getBounds().getHeight()); }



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
        delayBeforeResize         = DELAY_BEFORE_RESIZE;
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
        // No factory by default: lines become LINE nodes, polygons PATH nodes in the current fill
        // and stroke.
        nodeFactory               = null;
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
        rotationHandle            = new CtxBounds(0, 0, CIRCLE_SIZE, CIRCLE_SIZE);
        topHandle                 = new CtxBounds(0, 0, SMALL_RECT_SIZE, SMALL_RECT_SIZE);
        rightHandle               = new CtxBounds(0, 0, SMALL_RECT_SIZE, SMALL_RECT_SIZE);
        bottomHandle              = new CtxBounds(0, 0, SMALL_RECT_SIZE, SMALL_RECT_SIZE);
        leftHandle                = new CtxBounds(0, 0, SMALL_RECT_SIZE, SMALL_RECT_SIZE);
        boundsP1                  = new Point(0, 0);
        boundsP12                 = new Point(0, 0);
        boundsP2                  = new Point(0, 0);
        boundsP23                 = new Point(0, 0);
        boundsP3                  = new Point(0, 0);
        boundsP34                 = new Point(0, 0);
        boundsP4                  = new Point(0, 0);
        boundsP41                 = new Point(0, 0);
        _renderingThreshold       = RENDERING_THRESHOLD;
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
                        // A new selection gets its handles at once, even right after another one.
                        lastNodeBoundsUpdate = 0;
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
                    if (null != nodeTransformConsumer) { nodeTransformConsumer.accept(node); }
                    updateSelectedNodeBounds();
                    drawBottomLayer();
                    drawToolLayer();
                }
                case ROTATION_CHANGED -> {
                    // The rotation event uses the node's current bounds centre as the pivot,
                    // computed after the rotation has been applied.
                    fireEditorEvent(new NodeRotationEvent(Editor.this, node, (Double) value, (Double) oldValue, node.getBounds().getCenter(null)));
                    if (null != nodeRotationEvtConsumer) { nodeRotationEvtConsumer.accept(node); }
                    updateSelectedNodeBounds();
                    drawBottomLayer();
                    drawToolLayer();
                }
                case LOCATION_CHANGED -> {
                    fireEditorEvent(new NodeTranslationEvent(Editor.this, node, (Point) value, (Point) oldValue));
                    if (null != nodeTranslationEvtConsumer) { nodeTranslationEvtConsumer.accept(node); }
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
                    updateNodesToRender();
                    fireEditorEvent(new NodeVisibleEvent(Editor.this, e.getNode(), (Boolean) value, (Boolean) oldValue));
                    if (null != nodeVisibleEvtConsumer) { nodeVisibleEvtConsumer.accept(node); }
                    redraw();
                }
                case REDRAW -> redraw();
            }
        };
        mouseFilter                        = event -> onMouseEvent(event);
        scrollFilter                       = event -> onScroll(event);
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


    // ******************** Initialization ************************************
    private void initGraphics() {
        // A size of zero or less in either the preferred or the actual dimensions counts as
        // unsized. An existing positive preferred size is kept, otherwise the editor falls back to
        // 1280 x 1024.
        if (Double.compare(getPrefWidth(), 0.0) <= 0 || Double.compare(getPrefHeight(), 0.0) <= 0 ||
            Double.compare(getWidth(), 0.0) <= 0 || Double.compare(getHeight(), 0.0) <= 0) {
            if (getPrefWidth() > 0 && getPrefHeight() > 0) {
                setPrefSize(getPrefWidth(), getPrefHeight());
            } else {
                setPrefSize(PREFERRED_WIDTH, PREFERRED_HEIGHT);
            }
        }
        getStyleClass().add("editor");

        // The tooltip must already exist when this runs, because only its font is set here.
        tooltip.setFont(Font.font(10));


        // Image Layer
        imageLayer   = new Canvas();
        imageCtx     = imageLayer.getGraphicsContext2D();
        // The image layer's visibility and managed state follow the image-visible flag, so a
        // hidden image takes no part in the group's layout bounds.
        imageLayer.setVisible(getImageVisible());
        imageLayer.setManaged(getImageVisible());

        //bottom Layer
        bottomLayer = new Canvas();
        bottomCtx   = bottomLayer.getGraphicsContext2D();
        bottomCtx.setLineCap(StrokeLineCap.BUTT);
        bottomCtx.setLineJoin(StrokeLineJoin.ROUND);
        bottomCtx.setMiterLimit(1.5);

        // Text Layer
        textLayer = new Canvas();
        // The text layer sits outside the scroll pane and ignores the mouse, so it does not scroll
        // and never takes events meant for the top layer.
        textLayer.setMouseTransparent(true);
        textCtx = textLayer.getGraphicsContext2D();

        // Tool Layer
        toolLayer = new Canvas();
        toolCtx   = toolLayer.getGraphicsContext2D();
        toolCtx.setLineCap(StrokeLineCap.BUTT);
        toolCtx.setLineJoin(StrokeLineJoin.ROUND);
        toolCtx.setMiterLimit(1.5);

        // DnD Layer
        dndLayer = new Canvas();
        dndCtx   = dndLayer.getGraphicsContext2D();
        dndCtx.setLineCap(StrokeLineCap.BUTT);
        dndCtx.setLineJoin(StrokeLineJoin.ROUND);
        dndCtx.setMiterLimit(1.5);

        // Top Layer
        topLayer = new Canvas();
        topCtx   = topLayer.getGraphicsContext2D();
        topCtx.setLineCap(StrokeLineCap.BUTT);
        topCtx.setLineJoin(StrokeLineJoin.ROUND);
        topCtx.setMiterLimit(1.5);

        // Overlay Layer
        overlayLayer = new Canvas();
        // The overlay is likewise outside the scroll pane and ignores the mouse, so it stays fixed
        // over the viewport and lets input pass through.
        overlayLayer.setMouseTransparent(true);
        overlayCtx   = overlayLayer.getGraphicsContext2D();

        // Add the scrollable layers to the canvasGroup
        canvasGroup = new Group(imageLayer, bottomLayer, toolLayer, dndLayer, topLayer);

        // The scroll pane never takes the focus
        scrollPane = new ScrollPane(canvasGroup) { @Override public void requestFocus() { } };
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // This is the viewport bounds value at this moment; later changes to the scroll pane's
        // viewport are not reflected in this field.
        scrollPaneVPBounds = scrollPane.getViewportBounds();

        // Children added later are drawn above earlier ones, so the text and overlay layers always
        // paint over the scrolled content.
        pane = new Pane(scrollPane, textLayer, overlayLayer);
        pane.getStyleClass().add("editor-pane");

        getChildren().setAll(pane);
    }

    private void registerListeners() {
        // Width and height share one listener, so a change in either dimension runs the same
        // resize path.
        widthProperty().addListener(resizeListener);
        heightProperty().addListener(resizeListener);
        
        // All mouse input is caught on the top layer, which is last in the canvas group and
        // therefore receives events before the layers beneath it.
        topLayer.addEventFilter(MouseEvent.MOUSE_ENTERED, mouseFilter);
        topLayer.addEventFilter(MouseEvent.MOUSE_EXITED, mouseFilter);
        topLayer.addEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);
        topLayer.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
        topLayer.addEventFilter(MouseEvent.MOUSE_RELEASED, mouseFilter);
        topLayer.addEventFilter(MouseEvent.MOUSE_DRAGGED, mouseFilter);
        topLayer.addEventFilter(MouseEvent.MOUSE_CLICKED, mouseFilter);
        // The zoom setting is read only once, here. Enabling zoom after registration does not add
        // the scroll filter.
        if (getZoomEnabled()) topLayer.addEventFilter(ScrollEvent.SCROLL, scrollFilter);
        
        nodes.addListener(nodeListChangeListener);
        selectedNodes.addListener(selectedNodeListChangeListener);
        selectionTypeProperty().addListener(selectionTypeListener);
        // Scrolling in either direction notifies the same listener.
        scrollPane.hvalueProperty().addListener(scrollPaneListener);
        scrollPane.vvalueProperty().addListener(scrollPaneListener);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        // The showing binding needs a scene. Without one, setup waits until a scene is assigned.
        if (null != getScene()) {
            initBindings();
        } else {
            sceneProperty().addListener((observable, oldScene, newScene) -> onSceneChanged(observable, oldScene, newScene));
        }
    }

    /**
     * This requires both a scene and a window at call time. Its dependencies read the window's
     * showing property directly, and the lambda's null checks do not guard that.
     */
    private void initBindings() {
        showing = Bindings.createBooleanBinding(() -> {
            if (getScene() != null && getScene().getWindow() != null) {
                return getScene().getWindow().isShowing();
            } else {
                return false;
            }
        }, sceneProperty(), getScene().windowProperty(), getScene().getWindow().showingProperty());
        showing.addListener((observable, oldValue, newValue) -> onShowingChanged(observable, oldValue, newValue));
    }


    // ******************** Public Methods ************************************
    @Override public void layoutChildren() { super.layoutChildren(); }

    /**
     * The minimum size is 5 px and the maximum is 8192 px in each direction. Layout never sizes
     * the editor outside that range.
     */
    @Override protected double computeMinWidth(final double HEIGHT)  { return MINIMUM_WIDTH; }
    @Override protected double computeMinHeight(final double WIDTH)  { return MINIMUM_HEIGHT; }
    @Override protected double computePrefWidth(final double HEIGHT) { return super.computePrefWidth(HEIGHT); }
    @Override protected double computePrefHeight(final double WIDTH) { return super.computePrefHeight(WIDTH); }
    @Override protected double computeMaxWidth(final double HEIGHT)  { return MAXIMUM_WIDTH; }
    @Override protected double computeMaxHeight(final double WIDTH)  { return MAXIMUM_HEIGHT; }
    @Override public ObservableList<Node> getChildren()              { return super.getChildren(); }

    /**
     * The delay is clamped to 0 to 1000, for example 5000 becomes 1000. The field is static, so
     * the value applies to every editor.
     */
    public void setDelayBeforeResize(final long DELAY) {
        delayBeforeResize = Helper.clamp(0L, 1000L, DELAY);
    }

    public double getZoom() { return zoom; }

    protected boolean getScaleNodes() { return scaleNodes; }
    /**
     * Turning node scaling off resets the scale to 1 and relayouts at once. Turning it on changes
     * nothing until the next scaling step.
     */
    protected void setScaleNodes(final boolean SCALE_NODES) {
        scaleNodes = SCALE_NODES;
        if (!scaleNodes) {
            currentNodeScale = 1.0;
            resize();
        }
    }

    public double getAlignScaleX() { return alignScaleX; }
    public double getAlignScaleY() { return alignScaleY; }

    public AlignPos getAlignPos1() { return alignPos1; }

    /**
     * An align-pos event is fired first, and then the optional consumer is called with the same
     * object.
     */
    public void setAlignPos1XY(final double X, final double Y) {
        final AlignPos oldAlignPos1 = alignPos1;
        alignPos1.setXY(X, Y);
        fireEditorEvent(new EditorAlignPosEvent(Editor.this, alignPos1, oldAlignPos1));
        if (null == alignPos1Consumer) {
            return;
        }
        alignPos1Consumer.accept(alignPos1);
    }

    public void setAlignPos1LatLon(final double LATITUDE, final double LONGITUDE) {
        final AlignPos oldAlignPos1 = alignPos1;
        alignPos1.setLatLon(LATITUDE, LONGITUDE);
        fireEditorEvent(new EditorAlignPosEvent(Editor.this, alignPos1, oldAlignPos1));
        if (null == alignPos1Consumer) {
            return;
        }
        alignPos1Consumer.accept(alignPos1);
    }

    public AlignPos getAlignPos2() { return alignPos2; }

    public void setAlignPos2XY(final double X, final double Y) {
        final AlignPos oldAlignPos2 = alignPos2;
        alignPos2.setXY(X, Y);
        fireEditorEvent(new EditorAlignPosEvent(Editor.this, alignPos2, oldAlignPos2));
        if (null == alignPos2Consumer) { return; }
        alignPos2Consumer.accept(alignPos2);
    }

    public void setAlignPos2LatLon(final double LATITUDE, final double LONGITUDE) {
        final AlignPos oldAlignPos2 = alignPos2;
        alignPos2.setLatLon(LATITUDE, LONGITUDE);
        fireEditorEvent(new EditorAlignPosEvent(Editor.this, alignPos2, oldAlignPos2));
        if (null == alignPos2Consumer) {
            return;
        }
        alignPos2Consumer.accept(alignPos2);
    }

    public AlignPos getAlignPos3() { return alignPos3; }

    public void setAlignPos3XY(final double X, final double Y) {
        final AlignPos oldAlignPos3 = alignPos3;
        alignPos3.setXY(X, Y);
        fireEditorEvent(new EditorAlignPosEvent(Editor.this, alignPos3, oldAlignPos3));
        if (null == alignPos3Consumer) {
            return;
        }
        alignPos3Consumer.accept(alignPos3);
    }

    public void setAlignPos3LatLon(final double LATITUDE, final double LONGITUDE) {
        final AlignPos oldAlignPos3 = alignPos3;
        alignPos3.setLatLon(LATITUDE, LONGITUDE);
        fireEditorEvent(new EditorAlignPosEvent(Editor.this, alignPos3, oldAlignPos3));
        if (null == alignPos3Consumer) {
            return;
        }
        alignPos3Consumer.accept(alignPos3);
    }

    public boolean isAlignmentSet() {
        return alignment.isAligned();
    }

    /**
     * All three align points are handed to the alignment before it is set. Meters per pixel then
     * come from points 1 and 2 alone.
     */
    public void setAlignment() {
        alignment.setAlignPoint1(alignPos1);
        alignment.setAlignPoint2(alignPos2);
        alignment.setAlignPoint3(alignPos3);
        alignment.set();

        // Meters per pixel is the geographic distance divided by the image pixel distance, as in
        // setScalingInMeters. For example, 500 m between points 250 image px apart gives 2.0.
        double distanceP1toP2inPx = alignPos1.getXY().distanceTo(alignPos2.getXY()) / imageScaleX;
        double distanceP1ToP2inM  = Location.calcDistanceInMeter(new Location(alignPos1.getLat(), alignPos1.getLon()),
                                                                 new Location(alignPos2.getLat(), alignPos2.getLon()));

        setMeterForPixel(distanceP1ToP2inM / distanceP1toP2inPx);

        if (null == alignmentConsumer) {
            return;
        }
        alignmentConsumer.accept(alignment);
    }

    /**
     * This clears all three points and the alignment, and sets the scale back to 1 m per pixel.
     * The consumer still receives the cleared alignment.
     */
    public void resetAlignment() {
        alignPos1.reset();
        alignPos2.reset();
        alignPos3.reset();
        alignment.reset();
        setMeterForPixel(1);
        redraw();
        if (null == alignmentConsumer) {
            return;
        }
        alignmentConsumer.accept(alignment);
    }

    /**
     * Until the property is requested, the plain field holds the value. Afterwards the property is
     * the only source.
     */
    public boolean getAlignmentFlagsVisible() { return null == alignmentFlagsVisible ? _alignmentFlagsVisible : alignmentFlagsVisible.get(); }
    public void setAlignmentFlagsVisible(final boolean VISIBLE) {
        if (null == alignmentFlagsVisible) {
            _alignmentFlagsVisible = VISIBLE;
            // Without a property there is no invalidation, so the redraw has to be triggered here
            // by hand.
            drawTopLayer();
        } else {
            alignmentFlagsVisible.set(VISIBLE);
        }
    }
    public BooleanProperty alignmentFlagsVisibleProperty() {
        if (null == alignmentFlagsVisible) {
            // The property starts from the field's current value, so requesting it never loses a
            // value set earlier.
            alignmentFlagsVisible = new BooleanPropertyBase(_alignmentFlagsVisible) {
                @Override protected void invalidated() { drawTopLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "alignmentFlagsVisible"; }
            };
        }
        return alignmentFlagsVisible;
    }

    public AlignPos getScalePos1() { return scalePos1; }

    /**
     * The event carries Flag.ONE so listeners can tell which of the two scale points moved.
     */
    public void setScalePos1XY(final double X, final double Y) {
        final AlignPos oldScalePos1 = scalePos1;
        scalePos1.setXY(X, Y);
        fireEditorEvent(new EditorScalePosEvent(Editor.this, Flag.ONE, scalePos1, oldScalePos1));
        if (null == scalePos1Consumer) {
            return;
        }
        scalePos1Consumer.accept(scalePos1);
    }

    public AlignPos getScalePos2() { return scalePos2; }

    public void setScalePos2XY(final double X, final double Y) {
        final AlignPos oldScalePos2 = scalePos2;
        scalePos2.setXY(X, Y);
        fireEditorEvent(new EditorScalePosEvent(Editor.this, Flag.TWO, scalePos2, oldScalePos2));
        if (null == scalePos2Consumer) {
            return;
        }
        scalePos2Consumer.accept(scalePos2);
    }

    public boolean getScalingFlagsVisible() { return null == scalingFlagsVisible ? _scalingFlagsVisible : scalingFlagsVisible.get(); }
    public void setScalingFlagsVisible(final boolean VISIBLE) {
        if (null == scalingFlagsVisible) {
            _scalingFlagsVisible = VISIBLE;
            drawTopLayer();
        } else {
            scalingFlagsVisible.set(VISIBLE);
        }
    }
    public BooleanProperty scalingFlagsVisibleProperty() {
        if (null == scalingFlagsVisible) {
            scalingFlagsVisible = new BooleanPropertyBase(_scalingFlagsVisible) {
                @Override protected void invalidated() { drawTopLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "scalingFlagsVisible"; }
            };
        }
        return scalingFlagsVisible;
    }

    /**
     * The distance between the points is divided by imageScaleX to get image pixels. For example,
     * 300 px at scale 1.5 gives 200 px, and 100 m over that gives 0.5 m per pixel.
     */
    public void setScalingInMeters(final double METERS) {
        final double DIST = scalePos1.getXY().distanceTo(scalePos2.getXY()) / imageScaleX;
        // Coinciding points give no usable distance, so the call changes nothing and fires
        // nothing.
        if (0 == Double.compare(0, DIST)) {
            return;
        }
        // The old value is read before the scale changes, so the event reports the before and
        // after figures.
        final double oldMeters = getScalingInMeters();
        // An input of zero meters sets the scale back to 1 m per pixel instead of 0.
        final double SCALING = 0 == Double.compare(METERS, 0) ? 1 : METERS / DIST;
        setMeterForPixel(SCALING);
        fireEditorEvent(new EditorScalingEvent(Editor.this, METERS, oldMeters));
        if (null == scalingConsumer) {
            return;
        }
        scalingConsumer.accept(null);
    }

    /**
     * This is the inverse of setScalingInMeters. For example, 0.5 m per pixel times 300 px divided
     * by 1.5 gives 100 m.
     */
    public double getScalingInMeters() {
        double meterForPixel = getMeterForPixel();
        double pixelDistance = scalePos1.getXY().distanceTo(scalePos2.getXY());
        return meterForPixel * pixelDistance / imageScaleX;
    }

    /**
     * This clears both scale points, sets 1 m per pixel, redraws, fires the scaling event and
     * notifies the consumer with no argument.
     */
    public void resetScaling() {
        final double oldMeters = getScalingInMeters();
        scalePos1.reset();
        scalePos2.reset();
        setMeterForPixel(1);
        redraw();
        fireEditorEvent(new EditorScalingEvent(Editor.this, 0, oldMeters));
        if (null == scalingConsumer) {
            return;
        }
        scalingConsumer.accept(null);
    }

    public boolean getOpacityPatternVisible() { return null == opacityPatternVisible ? _opacityPatternVisible : opacityPatternVisible.get(); }
    public void setOpacityPatternVisible(final boolean VISIBLE) {
        if (null == opacityPatternVisible) {
            _opacityPatternVisible = VISIBLE;
            drawImageLayer();
        } else {
            opacityPatternVisible.set(VISIBLE);
        }
    }
    public BooleanProperty opacityPatternVisibleProperty() {
        if (null == opacityPatternVisible) {
            opacityPatternVisible = new BooleanPropertyBase(_opacityPatternVisible) {
                @Override protected void invalidated() { drawImageLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "opacityPatternVisible"; }
            };
        }
        return opacityPatternVisible;
    }

    public Image getImage() { return image; }

    /**
     * An empty name is rejected just like null. The string is passed directly to the Image
     * constructor.
     */
    public void setImage(final String FILE_NAME) {
        if (null == FILE_NAME || FILE_NAME.isEmpty()) {
            throw new IllegalArgumentException("fileName cannot be null");
        }
        setImage(new Image(FILE_NAME));
    }
    public void setImage(final Image IMAGE) {
        // A null image is ignored and the current image stays in place.
        if (null == IMAGE) {
            return;
        }
        image                        = IMAGE;
        imageWidth                   = IMAGE.getWidth();
        imageHeight                  = IMAGE.getHeight();
        // The canvas dimensions and the viewport are both reset to cover the full new image,
        // starting at the origin.
        canvasDim.set(imageWidth, imageHeight);
        viewport.set(0, 0, imageWidth, imageHeight);
        // This undoes the current node scale before resetting it. For example, a scale of 2.0 is
        // undone with a factor of 0.5, leaving the nodes at scale 1.
        scaleNodes(1.0 / currentNodeScale, false);
        currentNodeScale             = 1.0;
        // Loading an image always turns off the transparent background.
        transparentBackground        = false;
        resize();
    }

    public void recreateBackgroundImage() {
        if (null == image) { return; }
        // Width and height are truncated to int, so 800.7 becomes 800. Without an image this does
        // nothing.
        createDefaultImage((int) image.getWidth(), (int) image.getHeight());
        // As in setImage, the current node scale is undone before resize scales the nodes anew.
        scaleNodes(1.0 / currentNodeScale, false);
        currentNodeScale = 1.0;
        resize();
    }

    public boolean getImageVisible() { return null == imageVisible ? _imageVisible : imageVisible.get(); }
    public void setImageVisible(final boolean VISIBLE) {
        if (null == imageVisible) {
            boolean wasVisible = _imageVisible;
            _imageVisible = VISIBLE;
            imageLayer.setVisible(VISIBLE);
            imageLayer.setManaged(VISIBLE);
            fireEditorEvent(new EditorImageEvent(Editor.this, VISIBLE, wasVisible));
        } else {
            imageVisible.set(VISIBLE);
        }
    }
    public BooleanProperty imageVisibleProperty() {
        if (null == imageVisible) {
            // This property starts as false and is not seeded from the plain field.
            imageVisible = new BooleanPropertyBase() {
                @Override protected void invalidated() {
                    imageLayer.setVisible(get());
                    imageLayer.setManaged(get());
                }
                // The setter is overridden so that every call fires an image event, even when the
                // value is unchanged.
                @Override public void set(boolean VISIBLE) {
                    boolean wasVisible = _imageVisible;
                    super.set(VISIBLE);
                    fireEditorEvent(new EditorImageEvent(Editor.this, VISIBLE, wasVisible));
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "imageVisible"; }
            };
        }
        return imageVisible;
    }

    public boolean getCrossHairVisible() {
        return null == crossHairVisible ? _crossHairVisible : crossHairVisible.get();
    }
    /**
     * The crosshair is drawn on the top layer, so changing its visibility redraws only that layer.
     */
    public void setCrossHairVisible(final boolean VISIBLE) {
        if (null == crossHairVisible) {
            _crossHairVisible = VISIBLE;
            drawTopLayer();
        } else {
            crossHairVisible.set(VISIBLE);
        }
    }

    /**
     * Every property in this class is created lazily. Until the property is asked for, the value
     * sits in the plain field with the leading underscore, and each setter repaints directly
     * instead of going through invalidated(). Once the property exists, getter and setter both go
     * through it.
     */
    public BooleanProperty crossHairVisibleProperty() {
        if (null == crossHairVisible) {
            crossHairVisible = new BooleanPropertyBase(_crossHairVisible) {
                @Override protected void invalidated() { drawTopLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "crossHairVisible"; }
            };
        }
        return crossHairVisible;
    }

    public Paint getCrossHairStroke() { return null == crossHairStroke ? _crossHairStroke : crossHairStroke.get(); }
    public void setCrossHairStroke(final Paint CROSS_HAIR_STROKE) {
        if (null == crossHairStroke) {
            _crossHairStroke = CROSS_HAIR_STROKE;
            drawTopLayer();
        } else {
            crossHairStroke.set(CROSS_HAIR_STROKE);
        }
    }
    public ObjectProperty<Paint> crossHairStrokeProperty() {
        if (null == crossHairStroke) {
            crossHairStroke = new ObjectPropertyBase<Paint>(_crossHairStroke) {
                @Override protected void invalidated() { drawTopLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "crossHairStroke"; }
            };
            // The shadow field is cleared once the property owns the value. From here on, getter
            // and setter go through the property only.
            _crossHairStroke = null;
        }
        return crossHairStroke;
    }

    public CrossHairType getCrossHairType() { return null == crossHairType ? _crossHairType : crossHairType.get(); }
    public void setCrossHairType(final CrossHairType CROSS_HAIR_TYPE) {
        if (null == crossHairType) {
            _crossHairType = CROSS_HAIR_TYPE;
            drawTopLayer();
        } else {
            crossHairType.set(CROSS_HAIR_TYPE);
        }
    }
    public ObjectProperty<CrossHairType> crossHairTypeProperty() {
        if (null == crossHairType) {
            crossHairType = new ObjectPropertyBase<CrossHairType>(_crossHairType) {
                @Override protected void invalidated() { drawTopLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "crossHairType"; }
            };
            // This is the same handover as for the stroke. After this point the field is never
            // read, because the property is not null.
            _crossHairType = null;
        }
        return crossHairType;
    }

    public boolean getClampToCanvas() { return null == clampToCanvas ? _clampToCanvas : clampToCanvas.get(); }
    public void setClampToCanvas(final boolean CLAMP_TO_CANVAS) {
        if (null == clampToCanvas) {
            _clampToCanvas = CLAMP_TO_CANVAS;
        } else {
            clampToCanvas.set(CLAMP_TO_CANVAS);
        }
    }
    public BooleanProperty clampToCanvasProperty() {
        if (null == clampToCanvas) {
            // No invalidated() override is needed here, because clamping is read when positions
            // are computed and nothing is drawn from this value.
            clampToCanvas = new BooleanPropertyBase(_clampToCanvas) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "clampToCanvas"; }
            };
        }
        return clampToCanvas;
    }

    public boolean getSnapToGrid() { return null == snapToGrid ? _snapToGrid : snapToGrid.get(); }
    public void setSnapToGrid(final boolean SNAP_TO_GRID) {
        if (null == snapToGrid) {
            _snapToGrid = SNAP_TO_GRID;
        } else {
            snapToGrid.set(SNAP_TO_GRID);
        }
    }
    public BooleanProperty snapToGridProperty() {
        if (null == snapToGrid) {
            // Snapping has no invalidated() override, because it is only read when the mouse
            // position is snapped and causes no redraw by itself.
            snapToGrid = new BooleanPropertyBase(_snapToGrid) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "snapToGrid"; }
            };
        }
        return snapToGrid;
    }

    public double getGridOriginX() { return null == gridOriginX ? _gridOriginX : gridOriginX.get(); }
    public void setGridOriginX(final double GRID_ORIGIN_X) {
        if (null == gridOriginX) {
            _gridOriginX = GRID_ORIGIN_X;
            // gridStartX is the origin reduced to the first grid line at or near zero. For
            // example, origin 23 and step 10 give 23 - 2 * 10 = 3. The cast to long truncates
            // toward zero, so a negative origin gives a negative start: origin -23 gives -23 -
            // (-2) * 10 = -3.
            gridStartX   = _gridOriginX - (long) (_gridOriginX / getGridStep()) * getGridStep();
            drawToolLayer();
        } else {
            gridOriginX.set(GRID_ORIGIN_X);
        }
    }
    public DoubleProperty gridOriginXProperty() {
        if (null == gridOriginX) {
            gridOriginX = new DoublePropertyBase(_gridOriginX) {
                @Override protected void invalidated() {
                    // This is the same reduction as in setGridOriginX. It reads the step through
                    // getGridStep(), so it uses whichever of the shadow field or the property
                    // currently holds the step.
                    gridStartX = get() - (long) (get() / getGridStep()) * getGridStep();
                    drawToolLayer();
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "gridOriginX"; }
            };
        }
        return gridOriginX;
    }

    public double getGridOriginY() { return null == gridOriginY ? _gridOriginY : gridOriginY.get(); }
    public void setGridOriginY(final double GRID_ORIGIN_Y) {
        if (null == gridOriginY) {
            _gridOriginY = GRID_ORIGIN_Y;
            // This follows the same rule as gridStartX: origin 47 with step 20 gives 47 - 2 * 20 =
            // 7. An origin that is an exact multiple of the step gives 0.
            gridStartY   = _gridOriginY - (long) (_gridOriginY / getGridStep()) * getGridStep();
            drawToolLayer();
        } else {
            gridOriginY.set(GRID_ORIGIN_Y);
        }
    }
    public DoubleProperty gridOriginYProperty() {
        if (null == gridOriginY) {
            gridOriginY = new DoublePropertyBase(_gridOriginY) {
                @Override protected void invalidated() {
                    // The start is recomputed on every origin change so the tool layer draws the
                    // grid lines from the new phase.
                    gridStartY = get() - (long) (get() / getGridStep()) * getGridStep();
                    drawToolLayer();
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "gridOriginY"; }
            };
        }
        return gridOriginY;
    }

    public double getGridStep() { return null == gridStep ? _gridStep : gridStep.get(); }
    public void setGridStep(final double GRID_STEP) {
        if (null == gridStep) {
            // The step is kept within 5 to 1000 before it is stored. This stops gridStartX from
            // dividing by zero or a negative step, and stops the grid from drawing an unbounded
            // number of lines. For example, 2 becomes 5 and 5000 becomes 1000.
            _gridStep = Helper.clamp(MIN_GRID_STEP, MAX_GRID_STEP, GRID_STEP);
        } else {
            gridStep.set(GRID_STEP);
        }
    }
    /**
     * Unlike the origin properties, a step change does not recompute gridStartX or redraw the tool
     * layer here.
     */
    public DoubleProperty gridStepProperty() {
        if (null == gridStep) {
            gridStep = new DoublePropertyBase(_gridStep) {
                // Calling set() again from inside invalidated() fires one more invalidation with
                // the clamped value. That second call stores the same value again and ends there,
                // because a value already in range is left unchanged.
                @Override protected void invalidated() {
                    set(Helper.clamp(MIN_GRID_STEP, MAX_GRID_STEP, get()));
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "gridStep"; }
            };
        }
        return gridStep;
    }

    public Paint getGridStroke() { return null == gridStroke ? _gridStroke : gridStroke.get(); }
    public void setGridStroke(final Paint GRID_STROKE) {
        if (null == gridStroke) {
            _gridStroke = GRID_STROKE;
            drawToolLayer();
        } else {
            gridStroke.set(GRID_STROKE);
        }
    }
    public ObjectProperty<Paint> gridStrokeProperty() {
        if (null == gridStroke) {
            gridStroke = new ObjectPropertyBase<Paint>(_gridStroke) {
                @Override protected void invalidated() { drawToolLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "gridStroke"; }
            };
            // After the handover, getGridStroke reads the property, and a null field here has no
            // effect on the grid drawing.
            _gridStroke = null;
        }
        return gridStroke;
    }

    public boolean getGridVisible() { return null == gridVisible ? _gridVisible : gridVisible.get(); }
    public void setGridVisible(final boolean GRID_VISIBLE) {
        if (null == gridVisible) {
            _gridVisible = GRID_VISIBLE;
            drawToolLayer();
        } else {
            gridVisible.set(GRID_VISIBLE);
        }
    }
    public BooleanProperty gridVisibleProperty() {
        if (null == gridVisible) {
            gridVisible = new BooleanPropertyBase(_gridVisible) {
                @Override protected void invalidated() { drawToolLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "gridVisible"; }
            };
        }
        return gridVisible;
    }

    public boolean getScaleOverlayVisible() { return null == scaleOverlayVisible ? _scaleOverlayVisible : scaleOverlayVisible.get(); }
    public void setScaleOverlayVisible(final boolean SCALE_OVERLAY_VISIBLE) {
        if (null == scaleOverlayVisible) {
            _scaleOverlayVisible = SCALE_OVERLAY_VISIBLE;
            drawTopLayer();
        } else {
            scaleOverlayVisible.set(SCALE_OVERLAY_VISIBLE);
        }
    }
    public BooleanProperty scaleOverlayVisibleProperty() {
        if (null == scaleOverlayVisible) {
            scaleOverlayVisible = new BooleanPropertyBase(_scaleOverlayVisible) {
                @Override protected void invalidated() { drawTopLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "scaleOverlayVisible"; }
            };
        }
        return scaleOverlayVisible;
    }

    public Paint getScaleOverlayStroke() { return null == scaleOverlayStroke ? _scaleOverlayStroke : scaleOverlayStroke.get(); }
    public void setScaleOverlayStroke(final Paint STROKE) {
        if (null == scaleOverlayStroke) {
            _scaleOverlayStroke = STROKE;
            drawTopLayer();
        } else {
            scaleOverlayStroke.set(STROKE);
        }
    }
    public ObjectProperty<Paint> scaleOverlayStrokeProperty() {
        if (null == scaleOverlayStroke) {
            scaleOverlayStroke = new ObjectPropertyBase<Paint>(_scaleOverlayStroke) {
                @Override protected void invalidated() { drawTopLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "scaleOverlayStroke"; }
            };
            // The field is released once the property holds the initial value. All later reads and
            // writes use the property.
            _scaleOverlayStroke = null;
        }
        return scaleOverlayStroke;
    }

    public Pos getScaleOverlayPosition() { return null == scaleOverlayPosition ? _scaleOverlayPosition : scaleOverlayPosition.get(); }
    public void setScaleOverlayPosition(final Pos POSITION) {
        if (null == scaleOverlayPosition) {
            _scaleOverlayPosition = POSITION;
            drawTopLayer();
        } else {
            scaleOverlayPosition.set(POSITION);
        }
    }
    public ObjectProperty<Pos> scaleOverlayPositionProperty() {
        if (null == scaleOverlayPosition) {
            scaleOverlayPosition = new ObjectPropertyBase<Pos>(_scaleOverlayPosition) {
                @Override protected void invalidated() { drawTopLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "scaleOverlayPosition"; }
            };
            // The position now lives only in the property, and changes reach drawTopLayer through
            // invalidated().
            _scaleOverlayPosition = null;
        }
        return scaleOverlayPosition;
    }

    /**
     * The policy is handed straight to the inner scroll pane, so scrollPane must already be set
     * before this is called.
     */
    public void setHorizontalScrollbarPolicy(final ScrollPane.ScrollBarPolicy SCROLLBAR_POLICY) {
        scrollPane.setHbarPolicy(SCROLLBAR_POLICY);
    }
    public void setVerticalScrollbarPolicy(final ScrollPane.ScrollBarPolicy SCROLLBAR_POLICY) {
        scrollPane.setVbarPolicy(SCROLLBAR_POLICY);
    }

    public boolean getTextVisible() { return null == textVisible ? _textVisible : textVisible.get(); }
    public void setTextVisible(final boolean TEXT_VISIBLE) {
        if (null == textVisible) {
            _textVisible = TEXT_VISIBLE;
            // Text can appear in every layer, so this calls a full redraw() instead of repainting
            // a single layer.
            redraw();
        } else {
            textVisible.set(TEXT_VISIBLE);
        }
    }
    public BooleanProperty textVisibleProperty() {
        if (null == textVisible) {
            textVisible = new BooleanPropertyBase(_textVisible) {
                // The property path also redraws everything, for the same reason as
                // setTextVisible.
                @Override protected void invalidated() { redraw(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "textVisible"; }
            };
        }
        return textVisible;
    }

    /**
     * x and y are read-only to callers. They change only through setSnappedX and setSnappedY,
     * which scale the snapped position back into image coordinates.
     */
    public double getX() { return x.get(); }
    private void setX(final double X) { x.set(X); }
    public ReadOnlyDoubleProperty xProperty() { return x; }

    public double getY() { return y.get(); }
    private void setY(final double Y) { y.set(Y); }
    public ReadOnlyDoubleProperty yProperty() { return y; }

    public Point getLatLon() {
        // Once the alignment is set, the point is turned from x/y into lat/lon; the posts are held
        // in canvas units, so x/y are scaled back from image units first. Otherwise the raw image
        // coordinates are returned. Either way the caller gets a new Point.
        return new Point(alignment.isAligned() ? new Point(alignment.xyToLatLon(getX() * imageScaleX, getY() * imageScaleY)) : new Point(getX(), getY()));
    }

    public double getScale() {
        return alignment.getScale();
    }

    public double getMouseX() { return null == mouseX ? _mouseX : mouseX.get(); }
    /**
     * The mouse position is written only from inside the editor. Callers see it through the
     * read-only property.
     */
    private void setMouseX(final double X) {
        if (null == mouseX) {
            _mouseX = X;
        } else {
            mouseX.set(X);
        }
    }
    public ReadOnlyDoubleProperty mouseXProperty() {
        // No invalidated() override is needed, because the mouse position is only exposed to
        // callers and drives no drawing here.
        if (null == mouseX) { mouseX = new DoublePropertyBase(_mouseX) {
            @Override public Object getBean() { return Editor.this; }
            @Override public String getName() { return "mouseX"; }
        }; }
        return mouseX;
    }

    public double getMouseY() { return null == mouseY ? _mouseY : mouseY.get(); }
    private void setMouseY(final double Y) {
        if (null == mouseY) {
            _mouseY = Y;
        } else {
            mouseY.set(Y);
        }
    }
    public ReadOnlyDoubleProperty mouseYProperty() {
        if (null == mouseY) { mouseY = new DoublePropertyBase(_mouseY) {
            @Override public Object getBean() { return Editor.this; }
            @Override public String getName() { return "mouseY"; }
        }; }
        return mouseY;
    }

    /**
     * This is the raw position in view coordinates, before snapping or scaling, and it is not
     * observable.
     */
    public double getMouseXInView() { return mouseXInView; }

    public double getMouseYInView() { return mouseYInView; }

    public double getSnappedX() { return null == snappedX ? _snappedX : snappedX.get(); }
    private void setSnappedX(final double SNAPPED_X) {
        // Equal values return early so x is not recomputed and no listeners fire for a move that
        // stays in the same snapped spot. This check covers both the field and the property path,
        // because getSnappedX() reads whichever one is active.
        if (SNAPPED_X == getSnappedX()) return;

        if (null == snappedX) {
            _snappedX = SNAPPED_X;
            // x is held in image coordinates: the snapped view position divided by imageScaleX.
            // For example, a snapped x of 300 at scale 1.5 gives x = 200.
            setX(SNAPPED_X / imageScaleX);
        } else {
            snappedX.set(SNAPPED_X);
        }
    }
    public ReadOnlyDoubleProperty snappedXProperty() {
        if (null == snappedX) { snappedX = new DoublePropertyBase(_snappedX) {
            // Once the property exists, this listener keeps x in step with snappedX, doing the
            // same work as the field branch of setSnappedX.
            @Override protected void invalidated() { setX(get() / imageScaleX); }
            @Override public Object getBean() { return Editor.this; }
            @Override public String getName() { return "snappedX"; }
        }; }
        return snappedX;
    }

    public double getSnappedY() { return null == snappedY ? _snappedY : snappedY.get(); }
    private void setSnappedY(final double SNAPPED_Y) {
        // Equal values return early here as well, so y and its listeners are left alone when the
        // snapped position has not moved.
        if (SNAPPED_Y == getSnappedY()) return;

        if (null == snappedY) {
            _snappedY = SNAPPED_Y;
            // y is the snapped view position divided by imageScaleY. For example, a snapped y of
            // 120 at scale 0.5 gives y = 240.
            setY(SNAPPED_Y / imageScaleY);
        } else {
            snappedY.set(SNAPPED_Y);
        }
    }
    public ReadOnlyDoubleProperty snappedYProperty() {
        if (null == snappedY) { snappedY = new DoublePropertyBase(_snappedY) {
            // The property path mirrors the field branch of setSnappedY, so y stays in image
            // coordinates either way.
            @Override protected void invalidated() { setY(get() / imageScaleY); }
            @Override public Object getBean() { return Editor.this; }
            @Override public String getName() { return "snappedY"; }
        }; }
        return snappedY;
    }

    public Paint getDefaultShapeFill() { return null == defaultShapeFill ? _defaultShapeFill : defaultShapeFill.get(); }
    public void setDefaultShapeFill(final Paint FILL) {
        if (null == defaultShapeFill) {
            _defaultShapeFill = FILL;
        } else {
            defaultShapeFill.set(FILL);
        }
    }
    public ObjectProperty<Paint> defaultShapeFillProperty() {
        if (null == defaultShapeFill) {
            defaultShapeFill = new ObjectPropertyBase<Paint>(_defaultShapeFill) {
                @Override protected void invalidated() { }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "defaultShapeFill"; }
            };
            // No redraw happens here on change. The default fill is only read when it is needed,
            // so a change affects later shapes and leaves existing ones as they are.
            _defaultShapeFill = null;
        }
        return defaultShapeFill;
    }

    public Paint getDefaultShapeStroke() { return null == defaultShapeStroke ? _defaultShapeStroke : defaultShapeStroke.get(); }
    public void setDefaultShapeStroke(final Paint STROKE) {
        if (null == defaultShapeStroke) {
            _defaultShapeStroke = STROKE;
        } else {
            defaultShapeStroke.set(STROKE);
        }
    }
    public ObjectProperty<Paint> defaultShapeStrokeProperty() {
        if (null == defaultShapeStroke) {
            defaultShapeStroke = new ObjectPropertyBase<Paint>(_defaultShapeStroke) {
                @Override protected void invalidated() {  }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "defaultShapeStroke"; }
            };
            // As with the default fill, changing this stroke repaints nothing. It only affects
            // what is read later.
            _defaultShapeStroke = null;
        }
        return defaultShapeStroke;
    }

    public Paint getFill() { return null == fill ? _fill : fill.get(); }
    public void setFill(final Paint FILL) {
        if (null == fill) {
            _fill = FILL;
            // A new fill is pushed straight onto every selected node. With an empty selection only
            // the stored value changes, and it then acts as the fill for what is created next.
            if (!getSelection().isEmpty()) {
                for (GNode<Path> node : getSelection()) {
                    node.setFill(FILL);
                }
            }
        } else {
            fill.set(FILL);
        }
    }
    public ObjectProperty<Paint> fillProperty() {
        if (null == fill) {
            fill = new ObjectPropertyBase<Paint>(_fill) {
                @Override protected void invalidated() {
                    // The property path applies the same rule as setFill: every node in the
                    // current selection gets the new fill when it changes.
                    if (!getSelection().isEmpty()) {
                        for (GNode<Path> node : getSelection()) {
                            node.setFill(get());
                        }
                    }
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "fill"; }
            };
            // From here on, the fill lives only in the property, and its invalidated() drives the
            // update of the selection.
            _fill = null;
        }
        return fill;
    }

    public Paint getStroke() { return null == stroke ? _stroke : stroke.get(); }
    public void setStroke(final Paint STROKE) {
        if (null == stroke) {
            _stroke = STROKE;
            // This has the same rule as setFill: the stroke is copied to each selected node, and
            // an empty selection only updates the stored value.
            if (!getSelection().isEmpty()) {
                for (GNode<Path> node : getSelection()) {
                    node.setStroke(STROKE);
                }
            }
        } else {
            stroke.set(STROKE);
        }
    }
    public ObjectProperty<Paint> strokeProperty() {
        if (null == stroke) {
            stroke = new ObjectPropertyBase<Paint>(_stroke) {
                @Override protected void invalidated() {
                    // The property path applies the new stroke to the whole current selection,
                    // matching setStroke.
                    if (!getSelection().isEmpty()) {
                        for (GNode<Path> node : getSelection()) {
                            node.setStroke(get());
                        }
                    }
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "stroke"; }
            };
            // From here on, the stroke lives only in the property, and invalidated() pushes
            // changes to the selection.
            _stroke = null;
        }
        return stroke;
    }

    public Paint getSelectionToolFill() { return null == selectionToolFill ? _selectionToolFill : selectionToolFill.get(); }
    public void setSelectionToolFill(final Paint FILL) {
        if (null == selectionToolFill) {
            // The selection tool fill is used when the tool layer draws, so the tool layer is
            // repainted straight away.
            _selectionToolFill = FILL;
            drawToolLayer();
        } else {
            selectionToolFill.set(FILL);
        }
    }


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
        List<GNode<Path>> reversedNodes   = new ArrayList<>(nodes);
        List<GNode<Path>> selectableNodes = nodes.stream().flatMap(node -> node.flattened())
                .filter(GNode::isSelectable)
                .filter(GNode::isVisible)
                .filter(GNode::isDrawable)
                .filter(node -> vpBounds.contains(node.getBounds()))
                .collect(Collectors.toList());
        selectableNodes.forEach(node -> {
            if (!reversedNodes.contains(node)) { reversedNodes.add(node); }
        });
        // Reversing puts the most recently added nodes first, matching the drawing order in which
        // later nodes sit on top.
        Collections.reverse(reversedNodes);
        return reversedNodes;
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
     * Clears the selection and the list and repaints at once (the list change listener only
     * refreshes the render list), so no removed node stays selected or on screen when no nodes
     * are added afterwards.
     */
    public void removeAllNodes() { clearSelection(); nodes.clear(); redraw(true); }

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
                for (GNode<Path> c : new ArrayList<>(n.getChildren())) {
                    c.removeParent();
                    nodesToMerge.add(c);
                }
                removeNode(n);
            } else {
                nodesToMerge.add(n);
                removeNode(n);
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




    /**
     * Removes only the first top-level node whose own shape equals the given path, then stops;
     * breaking right after the remove also keeps the loop from iterating a list that was just
     * changed. A match on a nested shape (containsShape) leads to no removal here.
     */
    public void removeShape(final Path shape) {
        for(GNode<Path> node : nodes) {
            if (node.getShape().equals(shape)) {
                nodes.remove(node);
                break;
            }
            if (node.containsShape(shape)) { }
        }
    }

    /**
     * Works only while path editing is on with a single selection. Lines and groups are refused
     * and just turn off the add-point mode; for other shapes the point goes through tryToAddPoint,
     * and then the mode switches back to plain editing.
     */
    public void addPointToPathAt(final Point pos) {
        if (getEditPath() && SelectionType.SINGLE == getSelectionType()) {
            // A SINGLE selection type is taken to mean at least one selected node; with an empty
            // selection get(0) throws.
            GNode<Path> selNode = getSelection().get(0);
            if (null != selNode && GNodeShapeType.LINE != selNode.getShapeType() && GNodeType.GROUP != selNode.getNodeType()) {
                selectedPath = selNode.getShape();
                if (null == selectedPath) { return; }
                selectedPath.tryToAddPoint(pos.getX(), pos.getY());
                setAddPointToPath(false);
                setEditPath(true);
            } else {
                setAddPointToPath(false);
            }
        }
    }

    /**
     * The index is only checked for being negative. The point that gets changed comes from
     * selectedPathPointIndex and selectedPointIndex, which must already point at the current
     * selection, or the array reads run out of range.
     */
    public void removePointInPath(final int index) {
        if (SelectionType.SINGLE == getSelectionType()) {
            GNode<Path> selNode = getSelection().get(0);
            if (index < 0 || null == selNode) { return; }
            PathPoint selectedPathPoint = selectedPathPoints.get(selectedPathPointIndex);
            // Point types 0 to 2 are handled, segment types 2 and 3 take their coordinates from the following control points
            switch(selectedPathPoint.getType()) {
                // Type 0 removes the point through the path itself. index is the x entry of an x,y
                // pair in the flat points array, so index + 1 must be in range as well.
                case PathPoint.STD_POINT: {
                    double[] itemPoints = selNode.getShape().getPointsNoClone();
                    selNode.getShape().tryToRemovePoint(itemPoints[index], itemPoints[index + 1]);
                    break;
                }
                case PathPoint.CTRL_POINT_1:
                    // Segment type 2 copies the next pair into this one; for example, with
                    // selectedPointIndex 4, entries 4 and 5 take the values of 6 and 7. The array
                    // is written in place through getPointsNoClone, with nothing removed.
                    if (PathIterator.QUAD_TO == selectedPathPoint.getSegType()) {
                        double[] shapePoints = selNode.getShape().getPointsNoClone();
                        shapePoints[selectedPointIndex]     = shapePoints[selectedPointIndex + 2];
                        shapePoints[selectedPointIndex + 1] = shapePoints[selectedPointIndex + 3];
                        break;
                    }
                    // Segment type 3 skips one control pair and copies the pair after it; for
                    // example, with selectedPointIndex 4, entries 4 and 5 take 8 and 9.
                    if (PathIterator.BEZIER_TO == selectedPathPoint.getSegType()) {
                        double[] shapePoints = selNode.getShape().getPointsNoClone();
                        shapePoints[selectedPointIndex]     = shapePoints[selectedPointIndex + 4];
                        shapePoints[selectedPointIndex + 1] = shapePoints[selectedPointIndex + 5];
                    }
                    break;
                case PathPoint.CTRL_POINT_2: {
                    double[] shapePoints = selNode.getShape().getPointsNoClone();
                    shapePoints[selectedPointIndex]     = shapePoints[selectedPointIndex + 2];
                    shapePoints[selectedPointIndex + 1] = shapePoints[selectedPointIndex + 3];
                    break;
                }
                default: break;
            }
            // The points were changed in place, so an explicit redraw is the only thing that makes
            // them show.
            redraw();
        }
    }

    public int getSelectedPointIndex() { return selectedPointIndex; }

    // ******************** Selection *****************************************
    public List<GNode<Path>> getSelection() {
        // Returns a copy, so callers can change the list they get without touching the live
        // selection.
        return new ArrayList<>(selectedNodes);
    }
    public void setSelection(final GNode<Path>... selection) {
        if (null == selection) { return; }
        setSelection(Arrays.asList(selection));
    }
    /**
     * A null or empty list leaves the selection as it is; clearing has to go through
     * clearSelection instead.
     */
    public void setSelection(final List<GNode<Path>> selection) {
        if (null == selection) { return; }
        if (selection.isEmpty()) { return; }
        if (null == selectedNodes) { return; }
        // Save old selection for editor event
        List<GNode<Path>> oldSelection = new ArrayList<>(selectedNodes);
        // Update current selection
        selectedNodes.setAll(selection);
        updateSelectionBounds();
        // With measure-on-move on, measurePoint1 moves to the center of the new selection bounds.
        // This has to follow updateSelectionBounds so the center is up to date.
        if (getMeasureOnMove() && !selectedNodes.isEmpty()) { selectionBounds.getCenter(measurePoint1); }
        
        // Fire editor event
        fireEditorEvent(new EditorSelectionEvent(this, selectedNodes, oldSelection));
    }
    
    public void addToSelection(final GNode<Path>... selection) {
        if (null == selection) { return; }
        addToSelection(Arrays.asList(selection));
    }
    /**
     * Duplicates are filtered out before addAll, so a node is never in the selection twice. The
     * event fires even when nothing new was added.
     */
    public void addToSelection(final List<GNode<Path>> selection) {
        if (null == selection) { return; }
        if (selection.isEmpty()) { return; }
        // Save old selection for editor event
        List<GNode<Path>> oldSelection = new ArrayList<>(selectedNodes);
        // Filter nodes that are already selected
        List<GNode<Path>> nodesToAdd = selection.stream().filter(n -> !selectedNodes.contains(n)).collect(Collectors.toList());
        // Update current selection
        selectedNodes.addAll(nodesToAdd);
        updateSelectionBounds();
        // Fire editor event
        fireEditorEvent(new EditorSelectionEvent(this, selectedNodes, oldSelection));
    }
    
    public void removeFromSelection(final GNode<Path>... selection) {
        if (null == selection) { return; }
        removeFromSelection(new ArrayList<>(Arrays.asList(selection)));
    }
    /**
     * Unlike the other selection changes, this fires no event. It also clears the list it was
     * given, so callers must not pass a list they still need, or an unmodifiable one; the
     * varargs overload therefore passes a modifiable copy.
     */
    public void removeFromSelection(final List<GNode<Path>> selection) {
        if (null == selection) { return; }
        if (selection.isEmpty()) { return; }
        // Update current selection
        selectedNodes.removeAll(selection);
        updateSelectionBounds();
        selection.clear();
    }
    
    /**
     * Clears without recomputing the bounds and without firing a selection event.
     */
    public void clearSelection() {
        selectedNodes.clear();
    }
    
    /**
     * Each node leaves the node list before its removal event fires, and then goes to the optional
     * consumer. The selection is cleared only after the loop, so the loop never changes the list
     * it is iterating.
     */
    public void removeSelection() {
        for(GNode<Path> node : selectedNodes) {
            nodes.remove(node);
            fireEditorEvent(new NodeRemovedEvent(this, node, node.getParent()));
            if (null != nodeRemovedEvtConsumer) { nodeRemovedEvtConsumer.accept(node); }
        }
        clearSelection();
    }
    public SelectionType getSelectionType() { return selectionType.get(); }
    public ReadOnlyObjectProperty<SelectionType> selectionTypeProperty() { return selectionType; }

    public void removeParent(final GNode<Path>... selection) {
        if (null == selection) { return; }
        removeParent(Arrays.asList(selection));
    }
    /**
     * Moves each node up one level. A child of a top-level node becomes a top-level node itself
     * and is added again through addNode after the loop; deeper nodes are attached to their
     * grandparent. Nodes without a parent are skipped. In every case the node is taken out of its
     * old parent's children.
     */
    public void removeParent(final List<GNode<Path>> selection) {
        if (null == selection) { return; }
        if (selection.isEmpty()) { return; }
        List<GNode<Path>> nodesToAdd = new ArrayList<>();
        for(GNode<Path> node : selection) {
            GNode<Path> parent = node.getParent();
            if (null == parent) { continue; }
            GNode<Path> parentsParent = parent.getParent();
            if (null == parentsParent) {
                node.removeParent();
                nodesToAdd.add(node);
            } else {
                node.setParent(parentsParent);
            }
            parent.getChildren().remove(node);
        }
        for(GNode<Path> n : nodesToAdd) { addNode(n); }
    }

    /**
     * This and the following flags share one lazy pattern: a plain field holds the value until its
     * property is first asked for, and from then on the property is the only source of the value.
     */
    public boolean getShiftAddsToSelection() { return null == shiftAddsToSelection ? _shiftAddsToSelection : shiftAddsToSelection.get(); }
    public void setShiftAddsToSelection(final boolean addsToSelection) {
        if (null == shiftAddsToSelection) {
            _shiftAddsToSelection = addsToSelection;
        } else {
            shiftAddsToSelection.set(addsToSelection);
        }
    }
    public BooleanProperty shiftAddsToSelectionProperty() {
        if (null == shiftAddsToSelection) {
            shiftAddsToSelection = new BooleanPropertyBase(_shiftAddsToSelection) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "shiftAddsToSelection"; }
            };
        }
        return shiftAddsToSelection;
    }

    public boolean getAddEllipse() { return null == addEllipse ? _addEllipse : addEllipse.get(); }
    public void setAddEllipse(final boolean add) {
        // The cross cursor's hot spot is at the image center, for example (16, 16) for a 32×32
        // image. Turning a mode on clears the selection; turning it off brings back the default
        // cursor.
        setCursor(add ? new ImageCursor(crossCursorImage, crossCursorImage.getWidth() * 0.5d, crossCursorImage.getHeight() * 0.5d) : cursor);
        if (add) { clearSelection(); }
        if (null == addEllipse) {
            _addEllipse = add;
        } else {
            addEllipse.set(add);
        }
    }
    public BooleanProperty addEllipseProperty() {
        if (null == addEllipse) {
            addEllipse = new BooleanPropertyBase(_addEllipse) {
                @Override protected void invalidated() { }
                @Override public Object getBean() { return Editor.this; }
                // This property is named "add", the same as the addPath property, so listeners
                // cannot tell the two apart by name.
                @Override public String getName() { return "add"; }
            };
        }
        return addEllipse;
    }
    
    public boolean getAddRectangle() { return null == addRectangle ? _addRectangle : addRectangle.get(); }
    public void setAddRectangle(final boolean add) {
        setCursor(add ? new ImageCursor(crossCursorImage, crossCursorImage.getWidth() * 0.5d, crossCursorImage.getHeight() * 0.5d) : cursor);
        if (add) { clearSelection(); }
        if (null == addRectangle) {
            _addRectangle = add;
        } else {
            addRectangle.set(add);
        }
    }
    public BooleanProperty addRectangleProperty() {
        if (null == addRectangle) {
            addRectangle = new BooleanPropertyBase(_addRectangle) {
                @Override protected void invalidated() { }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addRectangle"; }
            };
        }
        return addRectangle;
    }
    
    public boolean getAddRoundedRectangle() { return null == addRoundedRectangle ? _addRoundedRectangle : addRoundedRectangle.get(); }
    public void setAddRoundedRectangle(final boolean add) {
        setCursor(add ? new ImageCursor(crossCursorImage, crossCursorImage.getWidth() * 0.5d, crossCursorImage.getHeight() * 0.5d) : cursor);
        if (add) { clearSelection(); }
        if (null == addRoundedRectangle) {
            _addRoundedRectangle = add;
        } else {
            addRoundedRectangle.set(add);
        }
    }
    public BooleanProperty addRectangleRoundedProperty() {
        if (null == addRoundedRectangle) {
            addRoundedRectangle = new BooleanPropertyBase(_addRoundedRectangle) {
                @Override protected void invalidated() { }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addRoundedRectangle"; }
            };
        }
        return addRoundedRectangle;
    }
    
    public boolean getAddLine() { return null == addLine ? _addLine : addLine.get(); }
    public void setAddLine(final boolean add) {
        setCursor(add ? new ImageCursor(crossCursorImage, crossCursorImage.getWidth() * 0.5d, crossCursorImage.getHeight() * 0.5d) : cursor);
        if (add) { clearSelection(); }
        if (null == addLine) {
            _addLine = add;
        } else {
            addLine.set(add);
        }
    }
    /**
     * The factory is stored before the mode is turned on, so it is in place when shapes are
     * created. It stays stored after the mode ends.
     */
    public void setAddLine(final boolean add, final Function<Path, GNode<Path>> nodeFactory) {
        this.nodeFactory = nodeFactory;
        setAddLine(add);
    }
    public BooleanProperty addLineProperty() {
        if (null == addLine) {
            addLine = new BooleanPropertyBase(_addLine) {
                @Override protected void invalidated() { }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addLine"; }
            };
        }
        return addLine;
    }
    
    public boolean getAddPath() { return null == addPath ? _addPath : addPath.get(); }
    public void setAddPath(final boolean add) {
        // This hot spot is a fixed fraction of the image size: for a 64×64 image it lands at
        // (18.5, 7).
        setCursor(add ? new ImageCursor(addCursorImage, addCursorImage.getWidth() * 0.2890625d, addCursorImage.getHeight() * 0.109375d) : cursor);                
        if (add) { clearSelection(); }
        if (null == addPath) {
            _addPath = add;
        } else {
            addPath.set(add);
        }
    }
    public void setAddPath(final boolean add, final Function<Path, GNode<Path>> nodeFactory) {
        this.nodeFactory = nodeFactory;
        setAddPath(add);
    }
    public BooleanProperty addPathProperty() {
        if (null == addPath) {
            addPath = new BooleanPropertyBase(_addPath) {
                @Override protected void invalidated() { }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "add"; }
            };
        }
        return addPath;
    }  
    
    public boolean getAddToSelectedNode() { return null == addToSelectedNode ? _addToSelectedNode : addToSelectedNode.get(); }
    /**
     * Turning the mode on does nothing unless exactly one non-line node is selected; turning it off
     * always works. The parent node and parent path are only set through the plain field; once the
     * property exists, its invalidated() takes care of them.
     */
    public void setAddToSelectedNode(final boolean addToSelectedNode) {
        if (!addToSelectedNode || SelectionType.SINGLE == getSelectionType()) {
            GNode<Path> selNode = addToSelectedNode ? getSelection().get(0) : null;
            if (addToSelectedNode && (null == selNode || GNodeShapeType.LINE == selNode.getShapeType())) { return; }
            if (null == this.addToSelectedNode) {
                _addToSelectedNode = addToSelectedNode;
                if (_addToSelectedNode) {
                    parentNode = selNode;
                    parentPath = parentNode.getShape();
                } else {
                    parentNode = null;
                    parentPath = null;
                }
            } else {
                this.addToSelectedNode.set(addToSelectedNode);
            }
        }
    }
    public BooleanProperty addToSelectedNodeProperty() {
        if (null == addToSelectedNode) {
            addToSelectedNode = new BooleanPropertyBase(_addToSelectedNode) {
                @Override protected void invalidated() { 
                    // Uses the selection at the moment of the change. When the flag is off or
                    // nothing single is selected, both parent references are cleared.
                    GNode<Path> selNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
                    if (get() && selNode != null) {
                        parentNode = selNode;
                        parentPath = parentNode.getShape();                         
                    } else {
                        parentNode = null;
                        parentPath = null;
                    }
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addToSelectedNode"; }
            };
        }
        return addToSelectedNode;
    }
    
    public boolean getAddPointToPath() { return null == addPointToPath ? _addPointToPath : addPointToPath.get(); }
    public void setAddPointToPath(final boolean addPointToPath) {
        if (null == this.addPointToPath) {
            _addPointToPath = addPointToPath;            
        } else {
            this.addPointToPath.set(addPointToPath);
        }
    }
    public BooleanProperty addPointToPathProperty() {
        if (null == addPointToPath) {
            addPointToPath = new BooleanPropertyBase(_addPointToPath) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addPointToPath"; }
            };
        }
        return addPointToPath;
    }
    
    public boolean getEditPath() { return null == editPath ? _editPath : editPath.get(); }
    /**
     * Both branches recompute the selected node bounds and redraw the bottom and tool layers. With
     * the property in place, this happens only when the value actually changes.
     */
    public void setEditPath(final boolean editPath) {
        if (null == this.editPath) {
            _editPath = editPath;
            updateSelectedNodeBounds();
            drawBottomLayer();
            drawToolLayer();
        } else {
            this.editPath.set(editPath);
        }
    }
    public BooleanProperty editPathProperty() {
        if (null == editPath) {
            editPath = new BooleanPropertyBase(_editPath) {
                @Override protected void invalidated() { 
                    updateSelectedNodeBounds();
                    drawBottomLayer();
                    drawToolLayer();
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "editPath"; }
            };
        }
        return editPath;
    }
        
    public boolean getMeasure() { return null == measure ? _measure : measure.get(); }
    public void setMeasure(final boolean measure) {
        if (null == this.measure) {
            _measure = measure;
            drawToolLayer();
        } else {
            this.measure.set(measure);
        }
    }
    public BooleanProperty measureProperty() {
        if (null == measure) {
            measure = new BooleanPropertyBase(_measure) {
                @Override protected void invalidated() { drawToolLayer(); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "measure"; }
            };
        }
        return measure;
    }
    
    public void resetMeasurePoint1() {
        // (-1, -1) marks measurePoint1 as unset.
        measurePoint1.set(-1, -1);
    }
        
    public boolean getMeasurePath() { return null == measurePath ? _measurePath : measurePath.get(); }
    /**
     * Before the property exists, every call clears the collected measure points and redraws. The
     * property variant does neither, so once the property has been created the old points stay.
     */
    public void setMeasurePath(final boolean measurePath) {
        if (null == this.measurePath) {
            measurePoints.clear();
            _measurePath = measurePath;
            drawToolLayer();
        } else {
            this.measurePath.set(measurePath);
        }
    }
    public BooleanProperty measurePathProperty() {
        if (null == measurePath) {
            measurePath = new BooleanPropertyBase(_measurePath) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "measurePath"; }
            };
        }
        return measurePath;
    }
    
    public void clearMeasurePoints() {
        measurePoints.clear();
        drawToolLayer();
    }
    
    public boolean getAddTemplate() { return null == addTemplate ? _addTemplate : addTemplate.get(); }
    /**
     * Switching the template mode in either direction drops the current template.
     */
    public void setAddTemplate(final boolean addTemplate) {
        if (null == this.addTemplate) {
            _addTemplate   = addTemplate;
            template       = null; 
        } else {
            this.addTemplate.set(addTemplate);
        }
    }
    public BooleanProperty addTemplateProperty() {
        if (null == addTemplate) {
            addTemplate = new BooleanPropertyBase(_addTemplate) {
                @Override protected void invalidated() {
                    template = null;
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addTemplate"; }
            };
        }
        return addTemplate;
    }
    
    public boolean getSnapTemplateToGrid() { return null == snapTemplateToGrid ? _snapTemplateToGrid : snapTemplateToGrid.get(); }
    public void setSnapTemplateToGrid(final boolean snap) {
        if (null == snapTemplateToGrid) {
            _snapTemplateToGrid = snap;
        } else {
            snapTemplateToGrid.set(snap);
        }
    }
    public BooleanProperty snapTemplateToGridProperty() {
        if (null == snapTemplateToGrid) {
            snapTemplateToGrid = new BooleanPropertyBase(_snapTemplateToGrid) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "snapTemplateToGrid"; }
            };
        }
        return snapTemplateToGrid;
    }
    
    public Pos getTemplateAnchor() { return null == templateAnchor ? _templateAnchor : templateAnchor.get(); }
    public void setTemplateAnchor(Pos anchorPos) {
        if (null == templateAnchor) {
            _templateAnchor = anchorPos;
        } else {
            templateAnchor.set(anchorPos);
        }
    }
    public ObjectProperty<Pos> templateAnchorPosProperty() {
        if (null == templateAnchor) {
            // The plain field is cleared when the property takes over, so afterwards only the
            // property holds the anchor.
            templateAnchor = new ObjectPropertyBase<Pos>(_templateAnchor) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "templateAnchor"; }
            };
            _templateAnchor = null;
        }
        return templateAnchor;
    }
    
    public boolean getContinuesAdd() { return null == continuesAdd ? _continuesAdd : continuesAdd.get(); }
    public void setContinuesAdd(final boolean continues) {
        if (null == continuesAdd) {
            _continuesAdd = continues;
        } else {
            continuesAdd.set(continues);
        }
    }
    public BooleanProperty continuesAddProperty() {
        if (null == continuesAdd) {
            continuesAdd = new BooleanPropertyBase(_continuesAdd) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "continuesAdd"; }
            };
        }
        return continuesAdd;
    }


    /**
     * ADMIN PROPERTIES
     */
    public boolean getNodesCanOverlap() { return null == nodesCanOverlap ? _nodesCanOverlap : nodesCanOverlap.get(); }
    /**
     * All admin properties follow the same lazy pattern. The plain field holds the value until the
     * property object is first requested. After that, the property is the only store and the field
     * is no longer read.
     */
    public void setNodesCanOverlap(final boolean OVERLAP) {
        if (null == nodesCanOverlap) {
            _nodesCanOverlap = OVERLAP;
        } else {
            nodesCanOverlap.set(OVERLAP);
        }
    }
    public BooleanProperty nodesCanOverlapProperty() {
        if (null == nodesCanOverlap) {
            // The property starts from the current field value, so a value set before this call is
            // carried over.
            nodesCanOverlap = new BooleanPropertyBase(_nodesCanOverlap) {
                @Override protected void invalidated() { }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "nodesCanOverlap"; }
            };
        }
        return nodesCanOverlap;
    }

    public boolean getMeasureOnMove() { return null == measureOnMove ? _measureOnMove : measureOnMove.get(); }
    public void setMeasureOnMove(final boolean MEASURE) {
        if (null == measureOnMove) {
            _measureOnMove = MEASURE;
        } else {
            measureOnMove.set(MEASURE);
        }
    }
    public BooleanProperty measureOnMoveProperty() {
        if (null == measureOnMove) {
            measureOnMove = new BooleanPropertyBase(_measureOnMove) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "measureOnMove"; }
            };
        }
        return measureOnMove;
    }

    public boolean isMeasureAngleVisible() { return null == measureAngleVisible ? _measureAngleVisible : measureAngleVisible.get(); }
    public void setMeasureAngleVisible(final boolean angleVisible) {
        if (null == measureAngleVisible) {
            _measureAngleVisible = angleVisible;
        } else {
            measureAngleVisible.set(angleVisible);
        }
    }
    public BooleanProperty measureAngleVisibleProperty() {
        if (null == measureAngleVisible) {
            measureAngleVisible = new BooleanPropertyBase(_measureAngleVisible) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "measureAngleVisible"; }
            };
        }
        return measureAngleVisible;
    }

    public boolean getAddAlignFlag1() { return null == addAlignFlag1 ? _addAlignFlag1 : addAlignFlag1.get(); }
    public void setAddAlignFlag1(final boolean FLAG) {
        if (null == addAlignFlag1) {
            _addAlignFlag1 = FLAG;
            // The cursor's hotspot is the bottom-left corner of the flag image (x 0, y at the
            // image height), so the flag's foot marks the click point. Turning the flag off
            // restores the default cursor.
            setCursor(FLAG ? new ImageCursor(flag1_32orangeImage, 0, flag1_32orangeImage.getHeight()) : cursor);
        } else {
            addAlignFlag1.set(FLAG);
        }
    }
    public BooleanProperty addAlignFlag1Property() {
        if (null == addAlignFlag1) {
            addAlignFlag1 = new BooleanPropertyBase(_addAlignFlag1) {
                // invalidated runs only when the value actually changes, so creating the property
                // does not set the cursor by itself.
                @Override protected void invalidated() { setCursor(get() ? new ImageCursor(flag1_32orangeImage, 0, flag1_32orangeImage.getHeight()) : cursor); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addAlignFlag1"; }
            };
        }
        return addAlignFlag1;
    }

    public boolean getAddAlignFlag2() { return null == addAlignFlag2 ? _addAlignFlag2 : addAlignFlag2.get(); }
    public void setAddAlignFlag2(final boolean FLAG) {
        if (null == addAlignFlag2) {
            _addAlignFlag2 = FLAG;
            setCursor(FLAG ? new ImageCursor(flag2_32orangeImage, 0, flag2_32orangeImage.getHeight()) : cursor);
        } else {
            addAlignFlag2.set(FLAG);
        }
    }
    public BooleanProperty addAlignFlag2Property() {
        if (null == addAlignFlag2) {
            addAlignFlag2 = new BooleanPropertyBase(_addAlignFlag2) {
                @Override protected void invalidated() { setCursor(get() ? new ImageCursor(flag2_32orangeImage, 0, flag2_32orangeImage.getHeight()) : cursor); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addAlignFlag2"; }
            };
        }
        return addAlignFlag2;
    }

    public boolean getAddAlignFlag3() { return null == addAlignFlag3 ? _addAlignFlag3 : addAlignFlag3.get(); }
    public void setAddAlignFlag3(final boolean FLAG) {
        if (null == addAlignFlag3) {
            _addAlignFlag3 = FLAG;
            setCursor(FLAG ? new ImageCursor(flag3_32orangeImage, 0, flag3_32orangeImage.getHeight()) : cursor);
        } else {
            addAlignFlag3.set(FLAG);
        }
    }
    public BooleanProperty addAlignFlag3Property() {
        if (null == addAlignFlag3) {
            addAlignFlag3 = new BooleanPropertyBase(_addAlignFlag3) {
                @Override protected void invalidated() { setCursor(get() ? new ImageCursor(flag3_32orangeImage, 0, flag3_32orangeImage.getHeight()) : cursor); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addAlignFlag3"; }
            };
        }
        return addAlignFlag3;
    }

    public boolean getAddScaleFlag1() { return null == addScaleFlag1 ? _addScaleFlag1 : addScaleFlag1.get(); }
    public void setAddScaleFlag1(final boolean FLAG) {
        // Before switching this mode, interrupt() is called on both the field path and the
        // property path.
        interrupt();
        if (null == addScaleFlag1) {
            _addScaleFlag1 = FLAG;
            setCursor(FLAG ? new ImageCursor(flag1_32blueImage, 0, flag1_32blueImage.getHeight()) : cursor);
        } else {
            addScaleFlag1.set(FLAG);
        }
    }
    public BooleanProperty addScaleFlag1Property() {
        if (null == addScaleFlag1) {
            addScaleFlag1 = new BooleanPropertyBase(_addScaleFlag1) {
                @Override protected void invalidated() { setCursor(get() ? new ImageCursor(flag1_32blueImage, 0, flag1_32blueImage.getHeight()) : cursor); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addScaleFlag1"; }
            };
        }
        return addScaleFlag1;
    }

    public boolean getAddScaleFlag2() { return null == addScaleFlag2 ? _addScaleFlag2 : addScaleFlag2.get(); }
    public void setAddScaleFlag2(final boolean FLAG) {
        if (null == addScaleFlag2) {
            _addScaleFlag2 = FLAG;
            setCursor(FLAG ? new ImageCursor(flag2_32blueImage, 0, flag2_32blueImage.getHeight()) : cursor);
        } else {
            addScaleFlag2.set(FLAG);
        }
    }
    public BooleanProperty addScaleFlag2Property() {
        if (null == addScaleFlag2) {
            addScaleFlag2 = new BooleanPropertyBase(_addScaleFlag2) {
                @Override protected void invalidated() { setCursor(get() ? new ImageCursor(flag2_32blueImage, 0, flag2_32blueImage.getHeight()) : cursor); }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addScaleFlag2"; }
            };
        }
        return addScaleFlag2;
    }

    public boolean getAddPolygonLasso() { return null == addPolygonLasso ? _addPolygonLasso : addPolygonLasso.get(); }
    public void setAddPolygonLasso(final boolean ADD) {
        if (null == addPolygonLasso) {
            _addPolygonLasso = ADD;
            // Entering lasso mode only clears the closable state. Leaving it resets the lasso
            // path, so a lasso in progress is discarded.
            if (ADD) {
                polygonLassoCanBeClosed = false;
            } else {
                polygonLasso.reset();
            }
        } else {
            addPolygonLasso.set(ADD);
        }
    }
    public BooleanProperty addPolygonLassoProperty() {
        if (null == addPolygonLasso) {
            addPolygonLasso = new BooleanPropertyBase(_addPolygonLasso) {
                @Override protected void invalidated() {
                    if (get()) {
                        polygonLassoCanBeClosed = false;
                    } else {
                        polygonLasso.reset();
                    }
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "addPolygonLasso"; }
            };
        }
        return addPolygonLasso;
    }

    /**
     * size of the marker
     *
     */
    public void setMarkerCircleSize(final double MARKER_SIZE) {
        // Values are kept within 2 to 30, so an input of 40 gives a size of 30 and a radius of 15.
        // The half value is always recomputed with the size so the two stay consistent.
        markerCircleSize   = Helper.clamp(2, 30, MARKER_SIZE);
        markerCircleRadius = markerCircleSize * 0.5;
        // Changing a marker size re-runs zoomToFit so the view is laid out again with the new
        // marker extent.
        zoomToFit();
    }
    public double getMarkerCircleSize() { return markerCircleSize; }
    public void resetMarkerCircleSize() {
        markerCircleSize   = CIRCLE_SIZE;
        markerCircleRadius = markerCircleSize * 0.5;
        zoomToFit();
    }

    public double getMarkerRectSize() { return markerRectSize; }
    public void setMarkerRectSize(final double MARKER_SIZE) {
        markerRectSize     = Helper.clamp(2, 30, MARKER_SIZE);
        markerHalfRectSize = markerRectSize * 0.5;
        zoomToFit();
    }
    public void resetMarkerRectSize() {
        markerRectSize     = RECT_SIZE;
        markerHalfRectSize = markerRectSize * 0.5;
        zoomToFit();
    }

    public double getMarkerSmallRectSize() { return markerSmallRectSize; }
    public void setMarkerSmallRectSize(final double MARKER_SIZE) {
        markerSmallRectSize     = Helper.clamp(2, 30, MARKER_SIZE);
        markerHalfSmallRectSize = markerSmallRectSize * 0.5;
        zoomToFit();
    }
    public void resetMarkerSmallRectSize() {
        markerSmallRectSize     = SMALL_RECT_SIZE;
        markerHalfSmallRectSize = markerSmallRectSize * 0.5;
        zoomToFit();
    }

    public double getMarkerCrossSize() { return markerCrossSize; }
    public void setMarkerCrossSize(final double MARKER_SIZE) {
        markerCrossSize = Helper.clamp(2, 30, MARKER_SIZE);
        markerHalfCrossSize = markerCrossSize * 0.5;
        zoomToFit();
    }
    public void resetMarkerCrossSize() {
        markerCrossSize = CROSS_SIZE;
        markerHalfCrossSize = markerCrossSize * 0.5;
        zoomToFit();
    }

    /**
     * Method to add a template node
     *
     */
    public void addTemplate(final Supplier<GNode<Path>> SUPPLIER) { addTemplate(SUPPLIER, null); }
    public void addTemplate(final Supplier<GNode<Path>> SUPPLIER, final List<? extends GNode<Path>> ALLOWED_NODES) {
        // The supplier is kept so that later template instances can be produced from it, and one
        // instance is used as the current template right away.
        if (null == SUPPLIER) { return; }
        this.templateSupplier = SUPPLIER;
        addTemplate(SUPPLIER.get(), ALLOWED_NODES);
    }
    public void addTemplate(final GNode<Path> TEMPLATE) { addTemplate(TEMPLATE, null); }
    public void addTemplate(final GNode<Path> TEMPLATE, final List<? extends GNode<Path>> ALLOWED_NODES) {
        addTemplate(TEMPLATE, ALLOWED_NODES, false);
    }
    /**
     * The template is scaled to the current node scale when it is stored, so it matches nodes
     * already in the editor.
     */
    public void addTemplate(final GNode<Path> TEMPLATE, final List<? extends GNode<Path>> ALLOWED_NODES, final boolean EXPLICITLY) {
        if (null == TEMPLATE) { return; }

        this.allowedNodesExplicitly = EXPLICITLY;

        this.template = TEMPLATE;

        this.template.scale(currentNodeScale, true);

        // add allowed nodes
        if (null == ALLOWED_NODES || ALLOWED_NODES.isEmpty()) {
            return;
        }
        // The list is created once and then reused. clear followed by addAll swaps its contents
        // without keeping entries from before.
        if (null == allowedNodes) { allowedNodes = new ArrayList<>(ALLOWED_NODES.size()); }
        allowedNodes.clear();

        allowedNodes.addAll(ALLOWED_NODES);
    }
    public GNode<Path> getTemplate() { return template; }


    /**
     * thresholds
     */
    public double getRenderingThreshold() { return null == renderingThreshold ? _renderingThreshold : renderingThreshold.get(); }
    public void setRenderingThreshold(final double SIZE) {
        if (null == renderingThreshold) {
            // The threshold is limited to the range 1 to 30. The grid draws at one tenth of it, so
            // a value of 20 gives a grid threshold of 2.
            _renderingThreshold = Helper.clamp(1, 30, SIZE);
            gridRenderThreshold = _renderingThreshold / 10.0;
            minDim              = _renderingThreshold / canvasScale;
            redraw();
        } else {
            renderingThreshold.set(Helper.clamp(1, 30, SIZE));
        }
    }
    public DoubleProperty renderingThresholdProperty() {
        if (null == renderingThreshold) {
            renderingThreshold = new DoublePropertyBase(_renderingThreshold) {
                @Override protected void invalidated() {
                    // The grid threshold and minDim are derived here as well, so both paths keep
                    // them in step before redrawing.
                    gridRenderThreshold = get() / 10.0;
                    minDim              = get() / canvasScale;
                    redraw();
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "renderingThreshold"; }
            };
        }
        return renderingThreshold;
    }


    /**
     * nodes
     */
    public void duplicateNode(final GNode<Path> NODE, final Function<GNode<Path>, GNode<Path>> DUPLICATE_NODE) {
        if (null == NODE) { return; }
        if (null == DUPLICATE_NODE) {
            duplicateNode(NODE);
        } else {
            // A custom duplicator may already have attached the copy to a parent. The copy is
            // added at top level only when it has no parent, so it is never inserted twice. The
            // duplicate becomes the selection.
            final GNode<Path> DUPLICATED_NODE = DUPLICATE_NODE.apply(NODE);
            if (!DUPLICATED_NODE.hasParent()) { addNode(DUPLICATED_NODE); }
            setSelection(DUPLICATED_NODE);
        }
    }
    public void duplicateNode(final GNode<Path> NODE) {
        if (null == NODE) { return; }
        // The default path uses the node's own duplicate() and applies the same parent check
        // before selecting.
        final GNode<Path> DUPLICATED_NODE = NODE.duplicate();
        if (!DUPLICATED_NODE.hasParent()) { addNode(DUPLICATED_NODE); }
        setSelection(DUPLICATED_NODE);
    }

    public void copyNode(final GNode<Path> NODE) {
        if (null == NODE) { return; }
        // A copy is stored rather than the node itself, so later edits to the source do not change
        // what gets pasted.
        copiedNode = (NODE.copy());
    }
    public void pasteNode() {
        // Nothing happens until a node has been copied.
        if (null == copiedNode) { return; }
        // Every paste is offset 5 units right and down from the previous one, so repeated pastes
        // step diagonally instead of stacking exactly; a copy at minX 10, minY 20 pastes at 15,
        // 25, then at 20, 30.
        final double DX = copiedNode.getBounds().getMinX() + 5.0;
        final double DY = copiedNode.getBounds().getMinY() + 5.0;
        copiedNode.translateTo(DX, DY, true);
        addNode(copiedNode);
        setSelection(copiedNode);
        // This re-copy keeps the pasted node and the next paste independent of each other.
        copyNode(copiedNode);
    }
    public GNode<Path> editorGetCopiedNode() { return copiedNode; }

    /**
     * SVG related
     *
     */
    public void copyAsVectors(final GNode<Path>... NODES) {
        copyAsVectors(Arrays.asList(NODES));
    }
    /**
     * A null or empty list produces nothing, and the clipboard is left unchanged.
     */
    public void copyAsVectors(final List<GNode<Path>> NODES) {
        if (null == NODES || NODES.isEmpty()) { return; }
        RectBounds boundsOfNodes = getBoundsFromNodes(NODES);
        // The viewBox spans the combined bounds of the nodes. Nodes with bounds 100,50 to 300,150
        // give a viewBox of "100 50 200 100".
        String viewBox = boundsOfNodes.toSvgString();
        final StringBuilder clipboardText = new StringBuilder();
        clipboardText.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n")
                     .append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n")
                     .append("<svg width=\"100%\" height=\"100%\" ").append(viewBox).append(" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xml:space=\"preserve\">");
        // Node SVG fragments are written in list order, so later nodes are drawn on top.
        for (GNode<Path> n : NODES) {
            clipboardText.append(n.toSvgString());
        }
        clipboardText.append("</svg>");

        // The document replaces the whole system clipboard content, as a plain string.
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(clipboardText.toString());
        clipboard.setContent(clipboardContent);
    }

    /**
     * status
     */
    public  boolean isShowing() { return null == showing ? false : showing.get(); }

    /**
     * anchor
     *
     */
    public void setAnchorPosition(final Pos POSITION) {
        // The old position is read before it is changed, so the event can report both the previous
        // and the new anchor.
        final Pos OLD_ANCHOR_POSITION = anchor.getPosition();
        anchor.setPosition(POSITION);

        // Fire EditorAnchorEvent
        fireEditorEvent(new EditorAnchorEvent(this, POSITION, OLD_ANCHOR_POSITION));

        if (null == anchorPositionConsumer) { return; }
        anchorPositionConsumer.accept(POSITION);
    }
    public Pos getAnchorPosition() { return anchor.getPosition(); }

    /** enable / disable zooming via mouse scrolling
     *
     */
    public boolean getZoomEnabled() { return null == zoomEnabled ? _zoomEnabled : zoomEnabled.get(); }
    public void setZoomEnabled(final boolean ZOOM_ENABLED) {
        if (null == zoomEnabled) {
            _zoomEnabled = ZOOM_ENABLED;
            // Scroll zooming is a filter on the top layer. Disabling it removes the filter and
            // fits the view again, so no zoomed state remains while zooming is off.
            if (ZOOM_ENABLED) {
                topLayer.addEventFilter(ScrollEvent.SCROLL, scrollFilter);
            } else {
                topLayer.removeEventFilter(ScrollEvent.SCROLL, scrollFilter);
                zoomToFit();
            }
        } else {
            zoomEnabled.set(ZOOM_ENABLED);
        }
    }
    public BooleanProperty zoomEnabledProperty() {
        if (null == zoomEnabled) {
            zoomEnabled = new BooleanPropertyBase(_zoomEnabled) {
                @Override protected void invalidated() {
                    if (get()) {
                        // This mirrors the field path. Since it only runs when the value changes,
                        // the filter is never added twice by repeated sets of true.
                        topLayer.addEventFilter(ScrollEvent.SCROLL, scrollFilter);
                    } else {
                        topLayer.removeEventFilter(ScrollEvent.SCROLL, scrollFilter);
                        zoomToFit();
                    }
                }
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "zoomEnabled"; }
            };
        }
        return zoomEnabled;
    }


    public boolean getMouseDragSelectionEnabled() { return null == mouseDragSelectionEnabled ? _mouseDragSelectionEnabled : mouseDragSelectionEnabled.get(); }
    public void setMouseDragSelectionEnabled(final boolean MOUSE_DRAG_SELECTION_ENABLED) {
        if (null == mouseDragSelectionEnabled) {
            _mouseDragSelectionEnabled = MOUSE_DRAG_SELECTION_ENABLED;
        } else {
            mouseDragSelectionEnabled.set(MOUSE_DRAG_SELECTION_ENABLED);
        }
    }
    public BooleanProperty mouseDragSelectionEnabledProperty() {
        if (null == mouseDragSelectionEnabled) {
            mouseDragSelectionEnabled = new BooleanPropertyBase(_mouseDragSelectionEnabled) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "mouseDragSelectionEnabled"; }
            };
        }
        return mouseDragSelectionEnabled;
    }




    /**
     * The plain field holds the value until the property is first requested; afterwards the
     * property is the only store.
     */
    public boolean getBoundsCheckOnDrag() { return null == boundsCheckOnDrag ? _boundsCheckOnDrag : boundsCheckOnDrag.get(); }
    public void setBoundsCheckOnDrag(final boolean ENABLED) {
        if (null == boundsCheckOnDrag) {
            _boundsCheckOnDrag = ENABLED;
        } else {
            boundsCheckOnDrag.set(ENABLED);
        }
    }
    public BooleanProperty boundsCheckOnDragProperty() {
        if (null == boundsCheckOnDrag) {
            // The property is created lazily and starts from the value already held in the plain
            // field, so a value set before this call is kept.
            boundsCheckOnDrag = new BooleanPropertyBase(_boundsCheckOnDrag) {
                @Override public Object getBean() { return Editor.this; }
                @Override public String getName() { return "boundsCheckOnDrag"; }
            };
        }
        return boundsCheckOnDrag;
    }


    /**
     * A convenient method to zoom the image in
     */
    public void zoomIn() {
        // A negative step zooms in and a positive one zooms out, centred on the middle of the
        // control; the bounds and both layers are refreshed afterwards so the handles follow the
        // new scale.
        zoom(-ZOOM_STEP, width / 2.0, height / 2.0, true);
        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();
    }
    public void zoomOut() {
        zoom(ZOOM_STEP, width / 2.0, height / 2.0, true);
        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();
    }
    public void zoomToFit() {
        // The large step zooms out as far as the zoom logic allows in one call.
        zoom(1000, width / 2.0, height / 2.0, true);
        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();
    }

    /**
     * Scales all nodes so that the smaller side of the biggest node
     * matches the smaller side of the canvas
     */
    public void zoomToBiggestNode() {
        // An empty node list yields null, and the method then returns without changing anything.
        GNode<Path> biggestNode = nodes.stream().max(Comparator.comparingDouble(node -> node.getBounds().getArea())).orElse(null);
        if (null == biggestNode) { return; }
        RectBounds nodeBounds = biggestNode.getBounds();
        // Example: the biggest node is 50 x 200 and the canvas is 800 x 600, so minNodeSize is 50,
        // minCanvasSize is 600 and every node is scaled by 12.
        double minNodeSize    = nodeBounds.getWidth() < nodeBounds.getHeight() ? nodeBounds.getWidth() : nodeBounds.getHeight();
        double minCanvasSize  = canvasDim.getWidth() < canvasDim.getHeight() ? canvasDim.getWidth() : canvasDim.getHeight();
        double scaleFactor    = minCanvasSize / minNodeSize;
        // All nodes get the same factor, so their sizes relative to each other stay the same; only
        // the biggest one is fitted to the canvas. The factor scales about 0,0, so all nodes are
        // then moved by the same offset that brings the biggest one to the view's top-left corner.
        nodes.forEach(node -> node.scale(scaleFactor, false));
        Point offset = new Point(canvasOriginX - biggestNode.getPosition().getX(), canvasOriginY - biggestNode.getPosition().getY());
        nodes.forEach(node -> node.translateBy(offset.getX(), offset.getY(), false, false));
        redraw(true);
    }


    /**
     * Method will interrupt the current activity on canvas and will reset the
     * state machine. For example while drawing a path it will be interrupted
     * and drawing that path will stop
     */
    public void interrupt() {
        // Every tool mode is switched off and the drag-and-drop layer is cleared, so no half-drawn
        // shape stays visible once the editor is back in its idle state.
        setCursor(Cursor.DEFAULT);
        clearSelection();
        template             = null;
        parentPath           = null;
        selectedPath         = null;
        if (null != allowedNodes) {allowedNodes.clear();}
        setEditPath(false);
        setAddToSelectedNode(false);
        setAddPointToPath(false);
        setAddLine(false);
        setAddRectangle(false);
        setAddRoundedRectangle(false);
        setAddEllipse(false);
        setAddPath(false);
        setAddTemplate(false);
        dndCtx.clearRect(0, 0, canvasDim.getWidth(), canvasDim.getHeight());
        setMeasure(false);
        setMeasurePath(false);
        setAddAlignFlag1(false);
        setAddAlignFlag2(false);
        setAddAlignFlag3(false);
        setAddPolygonLasso(false);
        setAddTemplate(false);
        // -1, -1 marks that no first measuring point has been set yet.
        measurePoint1.set(-1, -1);
        redraw();
        // Listeners are told only after the state has been reset and the canvas redrawn.
        fireEditorEvent(new EditorInterruptEvent(this));
    }

    /**
     * Will reset the things like scaling, canvas origin, center, etc to
     * their default settings. It will also clear all nodes
     */
    public void reset() {
        // Zooming and scaling are undone before the fields are reset, so the defaults below are
        // not overwritten afterwards by the zoom logic.
        zoomToFit();

        resetScaling();

        viewport                = new Rectangle(0, 0, width, height);
        zoomPos                 = new Point(viewport.getCenterX(), viewport.getCenterY());
        zoom                    = 1.0;
        alignScaleX             = 1.0;
        alignScaleY             = 1.0;
        alignPos1               = new AlignPos();
        alignPos2               = new AlignPos();
        alignPos3               = new AlignPos();
        alignment               = new Alignment();
        _alignmentFlagsVisible  = false;
        scalePos1               = new AlignPos();
        scalePos2               = new AlignPos();

        _gridOriginX            = 0.0;
        _gridOriginY            = 0.0;
        _gridStep               = 10.0;

        // This is the first grid line at or after zero on the origin's side. With origin 23 and
        // step 10 it is 23 - 2 * 10 = 3. The cast truncates toward zero, so an origin of -23 gives
        // -3.
        gridStartX              = _gridOriginX - (long) (_gridOriginX / _gridStep) * _gridStep;
        gridStartY              = _gridOriginY - (long) (_gridOriginY / _gridStep) * _gridStep;

        imageWidth              = width;
        imageHeight             = height;
        imageScaleX             = 1.0;
        imageScaleY             = 1.0;

        canvasOriginX           = 0;
        canvasOriginY           = 0;

        canvasDim               = new CtxDimension(width, height);

        canvasScale             = 1.0;
        meterForPixel           = 1;
        anchor                  = new Anchor(Pos.CENTER);
        setX(0);
        setY(0);

        measurePoint1.set(-1, -1);
        setMeasurePath(false);
        measurePoints.clear();

        multiSelect             = false;
        multiSelectP1.set(0, 0);
        multiSelectP2.set(0, 0);

        nodePos.set(-1, -1);
        oldPos.set(-1, -1);
        selectedNodes.clear();
        parentNode              = null;

        setAddEllipse(false);
        setAddRectangle(false);
        setAddRoundedRectangle(false);
        setAddLine(false);
        setAddPath(false);
        setAddToSelectedNode(false);
        setAddPointToPath(false);
        setEditPath(false);
        setAddTemplate(false);
        setAddAlignFlag1(false);
        setAddAlignFlag2(false);
        setAddAlignFlag3(false);
        setAddScaleFlag1(false);
        setAddScaleFlag2(false);
        setAddPolygonLasso(false);

        polygonLassoCanBeClosed = false;

        nodeFactory      = null;
        currentNodeScale = 1.0;
        deltaNodeScale   = 1.0;
        template         = null;
        allowedNodes     = null;

        changeNodeRotation = false;
        changeNodeTop      = false;
        changeNodeRight    = false;
        changeNodeBottom   = false;
        changeNodeLeft     = false;

        rotationHandle.set(0, 0, CIRCLE_SIZE, CIRCLE_SIZE);
        topHandle.set(0, 0, SMALL_RECT_SIZE, SMALL_RECT_SIZE);
        rightHandle.set(0, 0, SMALL_RECT_SIZE, SMALL_RECT_SIZE);
        bottomHandle.set(0, 0, SMALL_RECT_SIZE, SMALL_RECT_SIZE);
        leftHandle.set(0, 0, SMALL_RECT_SIZE, SMALL_RECT_SIZE);

        boundsP1.set(0, 0);
        boundsP12.set(0, 0);
        boundsP2.set(0, 0);
        boundsP23.set(0, 0);
        boundsP3.set(0, 0);
        boundsP34.set(0, 0);
        boundsP4.set(0, 0);
        boundsP41.set(0, 0);

        setRenderingThreshold(RENDERING_THRESHOLD);
        // The minimum dimension is given in canvas units, so it shrinks as canvasScale grows. At a
        // threshold of 20 and a scale of 1 it is 20.
        minDim                   = getRenderingThreshold() / canvasScale;
        // At the default threshold of 20 the grid threshold is 2.
        gridRenderThreshold      = getRenderingThreshold() / 10;
        selectedPath             = null;
        parentPath               = null;
        selectedPathPoints.clear();
        selectedPathPointIndex   = -1;
        selectedPointIndex       = -1;
        mouseClicks              = 0;
        mouseDownPoint.set(0, 0);
        nodes.clear();
        nodesToRender.clear();

        // The default image is created last, once width, height and the scales have their default
        // values.
        createDefaultImage((int) width, (int) height);
    }


    public double getImageScaleX() { return imageScaleX; }

    public double getImageScaleY() { return imageScaleY; }

    public double getCanvasScale() { return canvasScale; }

    public double getMeterForPixel() { return meterForPixel; }
    public void setMeterForPixel(final double METER_PER_PIXEL) {
        // The value is clamped to at least 1E-10, so meterToPixel never divides by zero or by a
        // negative number.
        this.meterForPixel = Helper.clampMin(MIN_PIXEL_SCALE, METER_PER_PIXEL);
    }

    public double getCurrentNodeScale() { return currentNodeScale; }

    public CtxDimension getCanvasDim() { return canvasDim; }

    public Rectangle getViewport() { return viewport; }

    public RectBounds getVirtualBounds() { return virtualBounds; }
    public void setVirtualBounds(final double MIN_X, final double MIN_Y, final double MAX_X, final double MAX_Y) {
        setVirtualBounds(new RectBounds(MIN_X, MIN_Y, MAX_X, MAX_Y));
    }
    public void setVirtualBounds(final RectBounds VIRTUAL_BOUNDS) {
        virtualBounds = VIRTUAL_BOUNDS;
    }
    public void resetVirtualBounds() { virtualBounds = null; }

    /**
     * Example: with meterForPixel 0.01 one metre is 100 pixels, and 5 cm is 0.05 / 0.01 = 5
     * pixels.
     */
    public double meterToPixel(final double METER) { return METER / meterForPixel; }
    public double centimeterToPixel(final double CENTIMETER) { return meterToPixel(CENTIMETER / 100.0); }

    public double pixelToMeter(final double PIXEL) { return PIXEL * meterForPixel; }
    public double pixelToCentimeter(final double PIXEL) { return pixelToMeter(PIXEL) * 100.0; }


    public Point getNodePosition(final GNode<Path> NODE) {
        if (null == NODE) { throw new IllegalArgumentException("node cannot be null"); }
        return NODE.getPosition();
    }

    public void setNodePosition(final GNode<Path> NODE, final Point POSITION, final boolean NOTIFY) {
        setNodePosition(NODE, POSITION.getX(), POSITION.getY(), NOTIFY);
    }
    public void setNodePosition(final GNode<Path> NODE, final double X, final double Y, final boolean NOTIFY) {
          // The image scale is passed along so the node can turn the given position into its own
          // coordinates; this overload does not check for null.
          NODE.setPosition(X, Y, imageScaleX, imageScaleY, NOTIFY);
    }


    /**
     * Will return the x-coordinate of the node based on the set anchor position
     * @param NODE
     * @return the x-coordinate of the given node according to the anchor point
     */
    public double getNodeX(final GNode<Path> NODE) {
        // The bounds are divided by the image scale so the anchor is computed on the unscaled
        // shape. The result is scaled back only at the end.
        if (null == NODE) { throw new IllegalArgumentException("node cannot be null"); }
        double rotationAngle = NODE.getRotationAngle();
        RectBounds bounds = NODE.getBounds();
        RectBounds deRotatedBounds = NODE.getDeRotatedBounds();
        double x1 = bounds.getCenterX() / imageScaleX;
        double y1 = bounds.getCenterY() / imageScaleY;
        double w  = deRotatedBounds.getWidth() / imageScaleX;
        double h  = deRotatedBounds.getHeight() / imageScaleY;
        // diagAngle is the angle of the corner diagonal, negated. For a 4 x 3 box, atan(0.75) is
        // about 36.87 degrees, so diagAngle is about -36.87 and the half diagonal is 2.5. With no
        // rotation, TOP_LEFT gives x1 - 2.5 * cos(-36.87) = x1 - 2, which is the left edge. A box
        // of zero width and zero height makes h / w NaN.
        double diagAngle = -Math.toDegrees(Math.atan(h / w));
        Pos anchorPosition = anchor.getPosition();
        switch (anchorPosition) {
            case TOP_LEFT -> {
                // Corner anchors lie on the half diagonal; edge-centre anchors below use half the
                // height or half the width instead.
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (x1 - radius * Math.cos(Math.toRadians(diagAngle - rotationAngle))) * imageScaleX;
            }
            case TOP_CENTER -> {
                double radius = h / 2.0;
                return (x1 + radius * Math.cos(Math.toRadians(90.0 + rotationAngle))) * imageScaleX;
            }
            case TOP_RIGHT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (x1 + radius * Math.cos(Math.toRadians(diagAngle + rotationAngle))) * imageScaleX;
            }
            case CENTER_RIGHT -> {
                double radius = w / 2.0;
                return (x1 + radius * Math.cos(Math.toRadians(-rotationAngle))) * imageScaleX;
            }
            case BOTTOM_RIGHT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (x1 + radius * Math.cos(Math.toRadians(diagAngle - rotationAngle))) * imageScaleX;
            }
            case BOTTOM_CENTER -> {
                double radius = h / 2.0;
                return (x1 + radius * Math.cos(Math.toRadians(270.0 - rotationAngle))) * imageScaleX;
            }
            case BOTTOM_LEFT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (x1 - radius * Math.cos(Math.toRadians(diagAngle + rotationAngle))) * imageScaleX;
            }
            case CENTER_LEFT -> {
                double radius = w / 2.0;
                return (x1 - radius * Math.cos(Math.toRadians(-rotationAngle))) * imageScaleX;
            }
            // CENTER ignores the rotation, because the centre does not move when the node turns
            // around it.
            case CENTER -> { return x1 * imageScaleX; }
            // Any other Pos, such as a baseline position, falls back to the centre of the bounds.
            default  -> {return bounds.getCenterX() * imageScaleX; }
        }
    }

    public void setNodeX(final GNode<Path> NODE, final double X, final boolean TRANSFORM) {
        if (null == NODE) { return; }
        // A copy of the node is taken before moving it, so the transform event can report both the
        // old state and the new one.
        GNode<Path> oldNode = NODE.copy();
        Pos pos = getAnchorPosition();
        // The bounds are read before the move, so the offsets below use the size the node had when
        // the call was made.
        RectBounds nodeBounds = NODE.getBounds();

        switch(pos) {
            // translateTo sets the top-left corner, so the anchor's x is turned into minX. For
            // TOP_CENTER, X = 100 and width 40 give minX 80. The y stays at the current minY.
            case TOP_CENTER    -> NODE.translateTo(X - nodeBounds.getWidth() / 2.0, nodeBounds.getMinY(), TRANSFORM);
            // For right-hand anchors the whole width is subtracted: X = 100 and width 40 give minX
            // 60.
            case TOP_RIGHT     -> NODE.translateTo(X - nodeBounds.getWidth(), nodeBounds.getMinY(), TRANSFORM);
            case CENTER_RIGHT  -> NODE.translateTo(X - nodeBounds.getWidth(), nodeBounds.getMinY(), TRANSFORM);
            case BOTTOM_RIGHT  -> NODE.translateTo(X - nodeBounds.getWidth(), nodeBounds.getMinY(), TRANSFORM);
            case BOTTOM_CENTER -> NODE.translateTo(X - nodeBounds.getWidth() / 2.0, nodeBounds.getMinY(), TRANSFORM);
            case BOTTOM_LEFT   -> NODE.translateTo(X, nodeBounds.getMinY(), TRANSFORM);
            case CENTER_LEFT   -> NODE.translateTo(X, nodeBounds.getMinY(), TRANSFORM);
            case CENTER        -> NODE.translateTo(X - nodeBounds.getWidth() / 2.0, nodeBounds.getMinY(), TRANSFORM);
            default            -> NODE.translateTo(X, nodeBounds.getMinY(), TRANSFORM);
        }

        // The selection handles and both layers are refreshed for every move, whether or not
        // TRANSFORM is set.
        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();

        // The event and the consumer fire only for transforming moves, and the event goes out
        // before the consumer is called.
        if (TRANSFORM) {
            fireEditorEvent(new NodeTransformEvent(this, NODE, oldNode));
            if (null == nodeTransformConsumer) { return; }
            nodeTransformConsumer.accept(NODE);
        }
    }


    /**
     * Will return the y-coordinate of the node based on the set anchor position
     * @param NODE
     * @return the y-coordinate of the given node according to the anchor point
     */
    public double getNodeY(final GNode<Path> NODE) {
        if (null == NODE) { throw new IllegalArgumentException("node cannot be null"); }
        double rotationAngle = NODE.getRotationAngle();
        RectBounds bounds    = NODE.getBounds();
        RectBounds deRotatedBounds = NODE.getDeRotatedBounds();
        double x1 = bounds.getCenterX() / imageScaleX;
        double y1 = bounds.getCenterY() / imageScaleY;
        double w  = deRotatedBounds.getWidth() / imageScaleX;
        double h  = deRotatedBounds.getHeight() / imageScaleY;
        // Adding 180 degrees moves the angle into the second quadrant, so its sine is positive.
        // For a 4 x 3 box diagAngle is about 143.13, and TOP_LEFT with no rotation gives y1 - 2.5
        // * 0.6 = y1 - 1.5, which is the top edge.
        double diagAngle = -Math.toDegrees(Math.atan(h / w)) + 180.0;
        Pos anchorPosition = anchor.getPosition();
        switch (anchorPosition) {
            case TOP_LEFT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (y1 - radius * Math.sin(Math.toRadians(diagAngle - rotationAngle))) * imageScaleY;
            }
            case TOP_CENTER -> {
                double radius = h / 2.0;
                return (y1 - radius * Math.sin(Math.toRadians(90.0 + rotationAngle))) * imageScaleY;
            }
            case TOP_RIGHT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (y1 - radius * Math.sin(Math.toRadians(diagAngle + rotationAngle))) * imageScaleY;
            }
            case CENTER_RIGHT -> {
                double radius = w / 2.0;
                return (y1 + radius * Math.sin(Math.toRadians(rotationAngle))) * imageScaleY;
            }
            case BOTTOM_RIGHT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (y1 + radius * Math.sin(Math.toRadians(diagAngle - rotationAngle))) * imageScaleY;
            }
            case BOTTOM_CENTER -> {
                double radius = h / 2.0;
                return (y1 + radius * Math.sin(Math.toRadians(90.0 - rotationAngle))) * imageScaleY;
            }
            case BOTTOM_LEFT -> {
                double radius = Math.hypot(w / 2.0, h / 2.0);
                return (y1 + radius * Math.sin(Math.toRadians(diagAngle + rotationAngle))) * imageScaleY;
            }
            case CENTER_LEFT -> {
                double radius = w / 2.0;
                return (y1 + radius * Math.sin(Math.toRadians(-rotationAngle))) * imageScaleY;
            }
            // As in getNodeX, CENTER does not depend on the rotation.
            case CENTER   -> { return y1 * imageScaleY; }
            default -> { return bounds.getCenterY() * imageScaleY; }
        }
    }

    public void setNodeY(final GNode<Path> NODE, final double Y, final boolean TRANSFORM) {
        if (null == NODE) { return; }
        // This mirrors setNodeX. The old state is copied first for the event, and x stays at the
        // current minX.
        GNode<Path> oldNode = NODE.copy();
        Pos pos = getAnchorPosition();
        RectBounds nodeBounds = NODE.getBounds();
        switch(pos) {
            case TOP_CENTER    -> NODE.translateTo(nodeBounds.getMinX(), Y, TRANSFORM);
            case TOP_RIGHT     -> NODE.translateTo(nodeBounds.getMinX(), Y, TRANSFORM);
            // Centre anchors subtract half the height: Y = 100 and height 40 give minY 80.
            case CENTER_RIGHT  -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight() / 2.0, TRANSFORM);
            // Bottom anchors subtract the whole height: Y = 100 and height 40 give minY 60.
            case BOTTOM_RIGHT  -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight(), TRANSFORM);
            case BOTTOM_CENTER -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight(), TRANSFORM);
            case BOTTOM_LEFT   -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight(), TRANSFORM);
            case CENTER_LEFT   -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight() / 2.0, TRANSFORM);
            case CENTER        -> NODE.translateTo(nodeBounds.getMinX(), Y - nodeBounds.getHeight() / 2.0, TRANSFORM);
            default            -> NODE.translateTo(nodeBounds.getMinX(), Y, TRANSFORM);
        }

        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();

        // The event and the consumer fire only when TRANSFORM is set, and the event comes first.
        if (TRANSFORM) {
            fireEditorEvent(new NodeTransformEvent(this, NODE, oldNode));
            if (null == nodeTransformConsumer) { return; }
            nodeTransformConsumer.accept(NODE);
        }
    }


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

        // Nodes are sorted by centre first, so each keeps its place in the row.
        nodes.sort(Comparator.comparingDouble(node -> node.getBounds().getCenterX()));
        for (int i = 0 ; i < noOfNodes ; i++) {
            GNode<Path> node = nodes.get(i);
            // Subtracting half the width turns the target centre into the left edge that
            // translateTo expects.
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
        // Same even spacing as the horizontal version, applied to the y centres sorted from top
        // to bottom.
        double stepSize = (maxCenterY - minCenterY) / (noOfNodes - 1); // One less because first node starts at 0

        nodes.sort(Comparator.comparingDouble(node -> node.getBounds().getCenterY()));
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
        return 0.5 * Math.abs(sum);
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



    public void moveNodeOneBackward(final GNode<Path> NODE) {
        GNode<Path> parent = NODE.getParent();
        if (null == parent) {
            int index = nodes.indexOf(NODE);
            // Index 0 is already the back of the stacking order. A node missing from the list
            // gives -1, and that would throw when added at -2.
            if (index == 0) { return; } // == 0 → can't move node further backward
            // The node is removed before being reinserted at index - 1. That position is the same
            // before and after the removal, because the removal only shifts later elements.
            nodes.remove(NODE);
            nodes.add(index - 1, NODE);
        } else {
            int index = parent.getChildren().indexOf(NODE);
            if (index == 0) { return; } // == 0 → can't move node further backward
            parent.getChildren().remove(NODE);
            parent.getChildren().add(index - 1, NODE);
        }
        // The redraw runs only after a move actually happened. Both early returns skip it.
        redraw(true);
    }
    public void flipHorizontal(final GNode<Path> NODE) {
        if (null == NODE) { return; }
        Affine tx = Affine.getScaleInstance(-1.0, 1.0);
        // Scaling by -1 mirrors around x = 0. The translate by -2 * centerX is applied inside the
        // scale, so it moves the mirrored shape back onto its old centre. Example: centre 50 and
        // point 40 give -(40 - 100) = 60, which is 40 reflected across 50.
        tx.translate(-NODE.getBounds().getCenterX() * 2.0, 0.0);
        NODE.setTransform(tx);
    }
    public void flipVertical(final GNode<Path> NODE) {
        if (null == NODE) { return; }
        Affine tx = Affine.getScaleInstance(1.0, -1.0);
        // This mirrors around y = 0 and then shifts by -2 * centerY, so the shape flips about its
        // own horizontal centre line. The result is given to setTransform.
        tx.translate(0.0, -NODE.getBounds().getCenterY() * 2.0);
        NODE.setTransform(tx);
    }

    public void rotateLeft90Deg(final GNode<Path> NODE) {
        NODE.rotateBy(-90.0);
    }
    public void rotateRight90Deg(final GNode<Path> NODE) {
        NODE.rotateBy(90.0);
    }

    public void adaptNodeBounds(final GNode<Path> PARENT_NODE) {
        if (null == PARENT_NODE || PARENT_NODE.getChildren().isEmpty()) { return; }
        // Running work is interrupted before the parent's shape is replaced by the convex hull of
        // its children.
        interrupt();

        Path childHull = PARENT_NODE.getConvexHullPathOfChildren();
        // The hull takes the parent's rotation angle so the new outline keeps the node's
        // orientation.
        childHull.setRotationAngle(PARENT_NODE.getRotationAngle());
        PARENT_NODE.setShape(childHull, true);
        // After adapting, the node is always marked as a PATH shape, whatever shape type it had
        // before.
        PARENT_NODE.setShapeType(GNodeShapeType.PATH);

        redraw();
    }

    public void adaptCustomNodeBounds(final GNode<Path> PARENT_NODE) {
        if (null == PARENT_NODE || PARENT_NODE.getChildren().isEmpty()) { return; }
        // This works like adaptNodeBounds, but uses the custom child polygon instead of the convex
        // hull.
        interrupt();

        Path childPolygon = PARENT_NODE.getCustomChildPolygon();
        childPolygon.setRotationAngle(PARENT_NODE.getRotationAngle());
        PARENT_NODE.setShape(childPolygon, true);
        PARENT_NODE.setShapeType(GNodeShapeType.PATH);

        redraw();
    }
    public void fitToGrid(final GNode<Path> NODE) {
        if (null == NODE) { return; }

        // Grid origin, grid step and the y origin are all multiplied by imageScaleX, so snapping
        // happens in scaled canvas space. The same factor is used for both axes.
        final double GRID_ORIGIN_X = getGridOriginX() * imageScaleX;
        final double GRID_ORIGIN_Y = getGridOriginY() * imageScaleX;
        final double GRID_STEP     = getGridStep() * imageScaleX;

        // Snap the shape's own points array in place, two values (x, y) at a time
        double[] points = NODE.getShape().getPointsNoClone();
        final int SIZE = points.length;
        // The bound SIZE - 1 keeps i + 1 inside the array, so a trailing odd value is left
        // unsnapped. The array is written in place, so the node's shape changes without any
        // setShape call.
        for (int i = 0; i < SIZE - 1; i += 2) {
            // This rounds to the nearest grid line relative to the origin. With origin 10, step 20
            // and x = 37: (37 - 10) / 20 = 1.35, which rounds to 1, giving 1 * 20 + 10 = 30.
            points[i]     = Math.round((points[i]     - GRID_ORIGIN_X) / GRID_STEP) * GRID_STEP + GRID_ORIGIN_X;
            points[i + 1] = Math.round((points[i + 1] - GRID_ORIGIN_Y) / GRID_STEP) * GRID_STEP + GRID_ORIGIN_Y;
        }

        // The points were changed behind the node's back, so the selection bounds are recomputed
        // before the layers are redrawn. Only the bottom and tool layers are repainted here.
        updateSelectedNodeBounds();

        drawBottomLayer();
        drawToolLayer();
    }


    public void selectNodes(final GNode<Path>... NODES) {
        // A null varargs array is ignored. Empty arrays are passed on and ignored by the list
        // overload.
        if (null == NODES) { return; }
        selectNodes(Arrays.asList(NODES));
    }
    public void selectNodes(final List<GNode<Path>> NODES) {
        if (null == NODES || NODES.isEmpty()) { return; }
        // The old selection is cleared first so setAll starts from an empty state. An empty or
        // null list keeps the current selection.
        clearSelection();
        selectedNodes.setAll(NODES);
    }


    public void groupNodes(final GNode<Path>... NODES) {
        if (null == NODES) { return; }
        groupNodes(Arrays.asList(NODES));
    }
    public void groupNodes(final List<GNode<Path>> NODES) {
        // Grouping needs at least two nodes. A single node or an empty list leaves everything
        // unchanged.
        if (null == NODES || NODES.isEmpty() || NODES.size() < 2) { return; }
        GNode<Path> parent = null;
        // The loop decides the parent of the new group. It stops at the first node. If that node
        // has no parent, the group stays at top level. Otherwise the first node's parent is used,
        // and the later nodes' parents are never checked.
        for (GNode<Path> node : NODES) {
            GNode<Path> nodeParent = node.getParent();
            if (null == nodeParent) { break; }
            if (nodeParent == parent) { continue; }
            if (null == parent) {
                parent = nodeParent;
            }
            break;
        }
        GNode<Path> groupNode = GNode.createGroupNode(parent, true, NODES);
        // Grouped nodes leave the editor or their old parent before they are reparented to the
        // new group. A nested group is already a child of the old parent, so only a top-level
        // group is added to the editor.
        NODES.forEach(node -> removeNode(node));
        NODES.forEach(node -> node.setParent(groupNode));
        if (null == parent) { addNode(groupNode); }
        // The new group becomes the only selection.
        selectNodes(groupNode);
    }

    public void ungroup(final GNode<Path> NODE) {
        if (null == NODE || GNodeType.GROUP != NODE.getNodeType()) { return; }
        List<GNode<Path>> children = NODE.getChildren();
        if (null == children || children.isEmpty()) { return; }
        List<GNode<Path>> nodesToAdd = new ArrayList<>();
        GNode<Path> parent = NODE.getParent();
        // Children of a top-level group lose their parent and return to the editor's top-level
        // list. Children of a nested group are handed up to the group's own parent instead.
        // The loop runs over a copy, because both calls take the child out of the group's list.
        for (GNode<Path> childNode : new ArrayList<>(children)) {
            if (null == parent) {
                childNode.removeParent();
                nodesToAdd.add(childNode);
            } else {
                childNode.setParent(parent);
            }
        }
        // The group is removed first and its freed top-level children are added afterwards.
        // nodesToAdd stays empty for nested groups.
        removeNode(NODE);
        addNodes(nodesToAdd);
    }

    public void setOnNodeNameChanged(final Consumer<GNode<Path>> NODE_NAME_CONSUMER) {
        nodeNameEvtConsumer = NODE_NAME_CONSUMER;
    }

    public void setOnNodeTypeChanged(final Consumer<GNode<Path>> NODE_TYPE_CONSUMER) {
        nodeTypeEvtConsumer = NODE_TYPE_CONSUMER;
    }

    public void setOnNodeShapeTypeChanged(final Consumer<GNode<Path>> NODE_SHAPE_TYPE_CONSUMER) {
        nodeShapeTypeEvtConsumer = NODE_SHAPE_TYPE_CONSUMER;
    }

    public void setOnNodeMetadataChanged(final Consumer<GNode<Path>> NODE_METADATA_CONSUMER) {
        nodeMetadataEvtConsumer = NODE_METADATA_CONSUMER;
    }

    public void setOnNodePositionChanged(final Consumer<GNode<Path>> NODE_POSITION_CONSUMER) {
        nodePositionEvtConsumer = NODE_POSITION_CONSUMER;
    }

    public void setOnNodeTranslationChanged(final Consumer<GNode<Path>> NODE_TRANSLATION_CONSUMER) {
        nodeTranslationEvtConsumer = NODE_TRANSLATION_CONSUMER;
    }

    public void setOnNodeRotationChanged(final Consumer<GNode<Path>> NODE_ROTATION_CONSUMER) {
        nodeRotationEvtConsumer = NODE_ROTATION_CONSUMER;
    }

    public void setOnNodeSizeChanged(final Consumer<GNode<Path>> NODE_SIZE_CONSUMER) {
        nodeResizeEvtConsumer = NODE_SIZE_CONSUMER;
    }

    public void setOnNodeFillChanged(final Consumer<GNode<Path>> NODE_FILL_CONSUMER) {
        nodeFillEvtConsumer = NODE_FILL_CONSUMER;
    }

    public void setOnNodeStrokeChanged(final Consumer<GNode<Path>> NODE_STROKE_COLOR_CONSUMER) {
        nodeStrokeEvtConsumer = NODE_STROKE_COLOR_CONSUMER;
    }

    public void setOnNodeTextFillChanged(final Consumer<GNode<Path>> NODE_TEXT_FILL_CONSUMER) {
        nodeTextFillEvtConsumer = NODE_TEXT_FILL_CONSUMER;
    }

    public void setOnNodeLineWidthChanged(final Consumer<GNode<Path>> NODE_LINE_WIDTH_CONSUMER) {
        nodeLineWidthEvtConsumer = NODE_LINE_WIDTH_CONSUMER;
    }

    public void setOnNodeResizableXChanged(final Consumer<GNode<Path>> NODE_RESIZE_X_EVT_CONSUMER) {
        nodeResizableXEvtConsumer = NODE_RESIZE_X_EVT_CONSUMER;
    }

    public void setOnNodeResizableYChanged(final Consumer<GNode<Path>> NODE_RESIZE_Y_EVT_CONSUMER) {
        nodeResizableYEvtConsumer = NODE_RESIZE_Y_EVT_CONSUMER;
    }

    public void setOnNodeRotatableChanged(final Consumer<GNode<Path>> NODE_ROTATABLE_EVT_CONSUMER) {
        nodeRotatableEvtConsumer = NODE_ROTATABLE_EVT_CONSUMER;
    }

    public void setOnNodeMovableChanged(final Consumer<GNode<Path>> NODE_MOVABLE_EVT_CONSUMER) {
        nodeMovableEvtConsumer = NODE_MOVABLE_EVT_CONSUMER;
    }

    public void setOnNodeVisibleChanged(final Consumer<GNode<Path>> NODE_VISIBLE_CONSUMER) {
        nodeVisibleEvtConsumer = NODE_VISIBLE_CONSUMER;
    }

    public void setOnNodeEdit(final Consumer<GNode<Path>> NODE_EDIT_EVT_CONSUMER) {
        nodeEditEvtConsumer = NODE_EDIT_EVT_CONSUMER;
    }

    public void setOnNodeRemoved(final Consumer<GNode<Path>> NODE_REMOVED_EVT_CONSUMER) {
        nodeRemovedEvtConsumer = NODE_REMOVED_EVT_CONSUMER;
    }

    public void setOnNodeDoubleClick(final Consumer<GNode<Path>> NODE_DBL_CLICK_EVT_CONSUMER) {
        nodeDoubleClickEvtConsumer = NODE_DBL_CLICK_EVT_CONSUMER;
    }

    public void setOnNodeShapeChanged(final Consumer<GNode<Path>> NODE_SHAPE_EVT_CONSUMER) {
        nodeShapeEvtConsumer = NODE_SHAPE_EVT_CONSUMER;
    }

    public void setOnNodeShapeEdited(final Consumer<GNode<Path>> NODE_SHAPE_EDIT_EVT_CONSUMER) {
        nodeShapeEditEvtConsumer = NODE_SHAPE_EDIT_EVT_CONSUMER;
    }

    public void setOnNodeTransformChanged(final Consumer<GNode<Path>> NODE_TRANSFORM_EVT_CONSUMER) {
        nodeTransformConsumer = NODE_TRANSFORM_EVT_CONSUMER;
    }

    public void setOnNodeMouseReleased(final Consumer<GNode<Path>> NODE_MOUSE_RELEASED_CONSUMER) {
        nodeMouseReleasedConsumer = NODE_MOUSE_RELEASED_CONSUMER;
    }

    public void setOnSelectionChanged(final Consumer<List<GNode<Path>>> SELECTION_EVT_CONSUMER) {
        selectionEvtConsumer = SELECTION_EVT_CONSUMER;
    }
    public void setOnEditorIsShowing(final Consumer<Editor> EDITOR_IS_SHOWING_EVT_CONSUMER) {
        editorIsShowingConsumer = EDITOR_IS_SHOWING_EVT_CONSUMER;
    }

    public void setOnAlignPos1Changed(final Consumer<AlignPos> POS_CHANGED_EVT_CONSUMER) {
        alignPos1Consumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnAlignPos2Changed(final Consumer<AlignPos> POS_CHANGED_EVT_CONSUMER) {
        alignPos2Consumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnAlignPos3Changed(final Consumer<AlignPos> POS_CHANGED_EVT_CONSUMER) {
        alignPos3Consumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnAlignmentChanged(final Consumer<Alignment> ALIGNMENT_EVT_CONSUMER) {
        alignmentConsumer = ALIGNMENT_EVT_CONSUMER;
    }

    public void setOnScalePos1Changed(final Consumer<AlignPos> POS_CHANGED_EVT_CONSUMER) {
        scalePos1Consumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnScalePos2Changed(final Consumer<AlignPos> POS_CHANGED_EVT_CONSUMER) {
        scalePos2Consumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnScalingChanged(final Consumer<Void> POS_CHANGED_EVT_CONSUMER) {
        scalingConsumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnAnchorPositionChanged(final Consumer<Pos> POS_CHANGED_EVT_CONSUMER) {
        anchorPositionConsumer = POS_CHANGED_EVT_CONSUMER;
    }

    public void setOnSelectionTypeChanged(final Consumer<List<GNode<Path>>> SELECTION_TYPE_EVT_CONSUMER) {
        selectionTypeConsumer = SELECTION_TYPE_EVT_CONSUMER;
    }

    public void setOnEditorEvent(final EditorEventObserver OBSERVER) {
        addEditorEventObserver(OBSERVER);
    }

    public void addEditorEventObserver(final EditorEventObserver OBSERVER) {
        // The contains check keeps each observer registered only once, so events are never
        // delivered twice to the same observer.
        if (!observers.contains(OBSERVER)) {
            observers.add(OBSERVER);
        }
    }

    public void removeEditorEventObserver(final EditorEventObserver OBSERVER) {
        if (observers.contains(OBSERVER)) {
            observers.remove(OBSERVER);
        }
    }

    public void removeAllEditorEventObservers() {
        // Observers and the node-level consumers are cleared. The selection, alignment, scaling,
        // anchor and editor-showing consumers are kept.
        observers.clear();
        nodeNameEvtConsumer        = null;
        nodeShapeTypeEvtConsumer   = null;
        nodeTypeEvtConsumer        = null;
        nodeMetadataEvtConsumer    = null;
        nodePositionEvtConsumer    = null;
        nodeTranslationEvtConsumer = null;
        nodeRotationEvtConsumer    = null;
        nodeResizeEvtConsumer      = null;
        nodeFillEvtConsumer        = null;
        nodeStrokeEvtConsumer      = null;
        nodeTextFillEvtConsumer    = null;
        nodeLineWidthEvtConsumer   = null;
        nodeLineCapEvtConsumer     = null;
        nodeLineJoinEvtConsumer    = null;
        nodeResizableXEvtConsumer  = null;
        nodeResizableYEvtConsumer  = null;
        nodeRotatableEvtConsumer   = null;
        nodeMovableEvtConsumer     = null;
        nodeVisibleEvtConsumer     = null;
        nodeEditEvtConsumer        = null;
        nodeAddedEvtConsumer       = null;
        nodeRemovedEvtConsumer     = null;
        nodeDoubleClickEvtConsumer = null;
        nodeShapeEvtConsumer       = null;
        nodeTransformConsumer      = null;
        nodeShapeEditEvtConsumer   = null;
        nodeMouseReleasedConsumer  = null;
    }

    public <T extends EditorEvent> void fireEditorEvent(final T EDITOR_EVT) {
        // Observers are called in the order they were registered.
        for (EditorEventObserver observer : observers) { observer.onEditorEvent(EDITOR_EVT); }
    }


    // ******************** Save and load methods *************************************
    public void setEmptyImage(final int PIXEL_WIDTH, final int PIXEL_HEIGHT) {
        interrupt();
        // A new blank WritableImage replaces the current image, and the canvas size and viewport
        // are reset to its full pixel size.
        image = new WritableImage(PIXEL_WIDTH, PIXEL_HEIGHT);
        imageWidth  = image.getWidth();
        imageHeight = image.getHeight();
        canvasDim.set(imageWidth, imageHeight);
        viewport.set(0.0, 0.0, imageWidth, imageHeight);
        resize();
        // resize's redraw can fall within the redraw throttle right after interrupt's redraw.
        redraw(true);
    }

    public void saveFile(final String FILE_NAME) {
        List<String>                  text = new ArrayList<>();

        StringBuilder header = new StringBuilder();
        // The header ends with ", " because either the image entry or the nodes key always follows
        // it.
        header.append("{\n")
              .append("\"info\":\"").append("GEdit file").append("\", ")
              .append("\"scalePos1\":").append(getScalePos1()).append(", ")
              .append("\"scalePos2\":").append(getScalePos2()).append(", ")
              .append("\"scalingInMeters\":").append(getScalingInMeters()).append(", ");
        text.add(header.toString());

        // Add the image
        if (!transparentBackground && image != null) {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                BufferedImage bufferedImage = SwingFXUtils.fromFXImage(image, null);
                ImageIO.write(bufferedImage, "png", outputStream);
                byte[] imageBytes = outputStream.toByteArray();
                // The PNG bytes are Base64-encoded so they fit inside a JSON string value. The
                // trailing comma separates this entry from the nodes key that follows.
                StringBuilder imageBytesBuilder = new StringBuilder("\"imageBytes\":\"").append(Base64.getEncoder().encodeToString(imageBytes)).append("\",");
                text.add(imageBytesBuilder.toString());
            } catch (IOException e) { /* file cannot be written ... */ }
        }

        // Add all nodes
        text.add("\"nodes\": [");
        for (GNode<Path> node : getNodes()) {
            text.add(node.toString());
            text.add(",");
        }
        // remove last comma
        if (",".equals(text.get(text.size() - 1))) {
            text.remove(text.size() - 1);
        }
        text.add("]\n}");

        saveATextFile(FILE_NAME, text);
    }

    public void exportToSvg(final String FILE_NAME) {
        double scaleFactor      = getImageScaleX();
        double invScaleFactor   = 1.0 / scaleFactor;
        double width            = getImage().getWidth();
        double height           = getImage().getHeight();
        List<GNode<Path>> allNodes = new ArrayList<>(getNodes());
        // The nodes are scaled down by 1 / imageScaleX so the SVG is written in image pixels. The
        // copied list still holds the same node objects, so the live nodes are changed until the
        // matching scale-back below.
        allNodes.forEach(n -> n.scale(invScaleFactor, false));
        StringBuilder svg       = new StringBuilder();
        svg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
           .append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n")
           .append("<svg xmlns=\"http://www.w3.org/2000/svg\"\n")
           .append("     xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n")
           .append("     version=\"1.1\" baseProfile=\"full\"\n")
           .append("     width=\"").append(width).append("px\"").append(" height=\"").append(height).append("px\"\n")
           .append("     viewBox=\"0 0 ").append(width).append(" ").append(height).append("\">\n")
           .append("     <title>GEdit</title>\n")
           .append("     <desc>SVG export from GEdit</desc>\n");
        // The background image is embedded even when transparentBackground is set, unlike
        // saveFile.
        if (null != image) {
            StringBuilder imageBytesBuilder = new StringBuilder();
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                BufferedImage bufferedImage = SwingFXUtils.fromFXImage(image, null);
                ImageIO.write(bufferedImage, "png", outputStream);
                byte[] imageBytes = outputStream.toByteArray();
                imageBytesBuilder.append(Base64.getEncoder().encodeToString(imageBytes));
            } catch (IOException e) { /* file cannot be written ... nothing is done here ! */ }
            svg.append("<image").append(" x=\"0\" y=\"0\"")
               .append(" width=\"").append(width).append("px\"").append(" height=\"").append(height).append("px\"")
               .append(" xlink:href=\"data:image/png;base64,").append(imageBytesBuilder.toString()).append("\"")
               .append("/>\n");
        }
        // Each top-level node writes its whole hierarchy, so nested children come out as separate
        // SVG elements in list order.
        allNodes.forEach(node -> node.getHierarchicalNodeList()
                                     .forEach(n -> svg.append(n.toSvgString()))
        );
        svg.append("</svg>");

        // Scale back to original scaling
        allNodes.forEach(n -> n.scale(scaleFactor, false));

        saveATextFile(FILE_NAME, Arrays.asList(svg.toString()));
    }




    // ******************** Methods *******************************************
    public void dispose() {
        widthProperty().removeListener(resizeListener);
        heightProperty().removeListener(resizeListener);

        topLayer.removeEventFilter(MouseEvent.MOUSE_ENTERED,   mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_EXITED,    mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_MOVED,     mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_PRESSED,   mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_RELEASED,  mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_DRAGGED,   mouseFilter);
        topLayer.removeEventFilter(MouseEvent.MOUSE_CLICKED,   mouseFilter);
        // The scroll filter is only removed when zoom is enabled, matching when it is installed;
        // switching zoom off before dispose leaves it attached.
        if (getZoomEnabled()) { topLayer.removeEventFilter(ScrollEvent.SCROLL, scrollFilter); }

        nodes.removeListener(nodeListChangeListener);
        selectedNodes.removeListener(selectedNodeListChangeListener);
        selectionTypeProperty().removeListener(selectionTypeListener);
        scrollPane.hvalueProperty().removeListener(scrollPaneListener);
        scrollPane.vvalueProperty().removeListener(scrollPaneListener);
        removeAllEditorEventObservers();
        selectionEvtConsumer         = null;
        editorIsShowingConsumer      = null;
        alignPos1Consumer            = null;
        alignPos2Consumer            = null;
        alignPos3Consumer            = null;
        alignmentConsumer            = null;
        scalePos1Consumer            = null;
        scalePos2Consumer            = null;
        scalingConsumer              = null;
        anchorPositionConsumer       = null;
        selectionTypeConsumer        = null;

        // cancel stops the timer thread; purge drops the cancelled tasks from its queue.
        resizeTimer.cancel();
        resizeTimer.purge();
    }

    public void setResizeTopCursorImage(final Image resizeTopCursorImage) { this.resizeTopCursorImage = resizeTopCursorImage; }

    public void setResizeRightCursorImage(final Image resizeRightCursorImage) { this.resizeRightCursorImage = resizeRightCursorImage; }

    public void setResizeBottomCursorImage(final Image resizeBottomCursorImage) { this.resizeBottomCursorImage = resizeBottomCursorImage; }

    public void setResizeLeftCursorImage(final Image resizeLeftCursorImage) { this.resizeLeftCursorImage = resizeLeftCursorImage; }

    public void setRotateCursorImage(final Image rotateCursorImage) { this.rotateCursorImage = rotateCursorImage; }

    public void setCrossCursorImage(final Image crossCursorImage) { this.crossCursorImage = crossCursorImage; }

    private void setMouseXY(final double x, final double y) {
        lastMouseX       = getMouseX();
        lastMouseY       = getMouseY();
        setMouseX(x);
        setMouseY(y);
        lastSnappedX     = getSnappedX();
        lastSnappedY     = getSnappedY();
        double gridStep;
        double gridStepsX;
        double gridStepsY;
        double offsetX;
        double offsetY;
        if (getSnapToGrid()) {
            // The grid step in model units is scaled by imageScaleX so snapping follows the
            // current image zoom.
            gridStep   = getGridStep() * imageScaleX;
            gridStepsX = canvasOriginX / gridStep;
            gridStepsY = canvasOriginY / gridStep;

            // Fractional part of the grid steps to the canvas origin, scaled back to pixels and
            // shifted by the grid start. Example: origin 25, step 10 gives 2.5 steps, so 0.5 * 10
            // = 5, minus a start of 2 gives 3.
            offsetX = ((gridStepsX - (long) gridStepsX) * gridStep - gridStartX);
            offsetY = ((gridStepsY - (long) gridStepsY) * gridStep - gridStartY);

            // When the origin sits exactly on a grid line, the fraction is zero and the offset
            // would equal -gridStartX; it is then wrapped to gridStep - gridStartX so the snapped
            // point lands on the same grid line as the non-zero-fraction case.
            if (offsetX == -gridStartX && gridStartX != 0) { offsetX = gridStep - gridStartX; }
            if (offsetY == -gridStartY && gridStartY != 0) { offsetY = gridStep - gridStartY; }

            // The (int) cast truncates toward zero, so the snapped value is the grid line at or
            // before the mouse position for positive coordinates, not the nearest one.
            setSnappedX(canvasOriginX + (gridStep * (int) ((x / canvasScale) / gridStep)) - offsetX);
            setSnappedY(canvasOriginY + (gridStep * (int) ((y / canvasScale) / gridStep)) - offsetY);
        } else {
            setSnappedX(canvasOriginX + (x / canvasScale));
            setSnappedY(canvasOriginY + (y / canvasScale));
        }
        double relX = x / canvasDim.getWidth();
        double relY = y / canvasDim.getHeight();
        lastMouseXInView = mouseXInView;
        lastMouseYInView = mouseYInView;
        // relX * width cancels back to x, so this equals the unsnapped position canvasOriginX + x
        // / canvasScale, the same value as the non-snapping branch.
        mouseXInView     = (canvasOriginX + relX * canvasDim.getWidth() / canvasScale);
        mouseYInView     = (canvasOriginY + relY * canvasDim.getHeight() / canvasScale);

        // Listeners get both the new and the previous view position, so the last-in-view fields
        // must be updated before this event is fired.
        fireEditorEvent(new EditorMousePosEvent(Editor.this, new Point(mouseXInView, mouseYInView), new Point(lastMouseXInView, lastMouseYInView)));
    }

    private void mouseClicked() {
        final GNode<Path> selNode;
        if (mouseClicks == 2) {
            // A double click with a single selected node reports that node; otherwise the view
            // zooms to fit and no click event is fired.
            selNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            if (null == selNode) { zoomToFit(); return; }
            fireEditorEvent(new NodeDoubleClickEvent(Editor.this, selNode, null, new Point(mouseXInView, mouseYInView)));
            // Without a double-click consumer, the method returns here and the general click event
            // is not fired.
            if (null == nodeDoubleClickEvtConsumer) { return; }
            nodeDoubleClickEvtConsumer.accept(selNode);
        }
        fireEditorEvent(new EditorMouseClickedEvent(Editor.this));
    }

    private void mouseEntered() {
        Scene scene = getScene();
        // The cursor is only set once the editor belongs to a scene.
        if (null == scene) { return; }
        setCursor(cursor);
    }

    private void mousePressed() {
        // The press point is stored in image coordinates for later drag calculations; it is
        // static, so all editors share it.
        mouseDownPoint.set(imageViewToImage(getMouseX(), getMouseY()));

        // ******************** Add => ADD_POINT ****************************
        if (getAddPointToPath()) {
            prepareAddPointToPath();
        // ******************** Add => EDIT_PATH ****************************
        } else if (getEditPath()) {
            prepareEditPath();
        // ******************** Add => ADD_RECTANGLE ************************
        } else if (getAddRectangle()) {
            prepareAddingRectangle();
        // ******************** Add => ADD_ROUNDED_RECTANGLE ****************
        } else if (getAddRoundedRectangle()) {
            prepareAddingRoundedRectangle();
        // ******************** Add => ADD_ELLIPSE **************************
        } else if (getAddEllipse()) {
            prepareAddingEllipse();
        // ******************** Add => ADD_LINE *****************************
        } else if (getAddLine()) {
            prepareAddingLine();
        // ******************** Add => ADD_PATH *****************************
        } else if (getAddPath() && !isCtrlDown) {
            prepareAddingPath();
        // ******************** Add => ADD_TEMPLATE *************************
        } else if (getAddTemplate()) {
            // Nothing to place without a template; a supplier alone is not enough at this point
            // because the template must already exist.
            if (null == templateSupplier && null == template) { return; }
            RectBounds templateBounds;
            if (null == template) { return; }
            templateBounds = template.getBounds();
            double offsetX;
            double offsetY;
            switch(getTemplateAnchor()) {
                case TOP_LEFT      -> { offsetX = 0; offsetY = 0; }
                case TOP_CENTER    -> { offsetX = -templateBounds.getWidth() * 0.5; offsetY = 0; }
                case TOP_RIGHT     -> { offsetX = -templateBounds.getWidth(); offsetY = 0; }
                case CENTER_RIGHT  -> { offsetX = -templateBounds.getWidth(); offsetY = -templateBounds.getHeight() * 0.5; }
                case BOTTOM_RIGHT  -> { offsetX = -templateBounds.getWidth(); offsetY = -templateBounds.getHeight(); }
                case BOTTOM_CENTER -> { offsetX = -templateBounds.getWidth() * 0.5; offsetY = -templateBounds.getHeight(); }
                case BOTTOM_LEFT   -> { offsetX = 0; offsetY = -templateBounds.getHeight(); }
                case CENTER_LEFT   -> { offsetX = 0; offsetY = -templateBounds.getHeight() * 0.5; }
                default            -> { offsetX = -templateBounds.getWidth() * 0.5; offsetY = -templateBounds.getHeight() * 0.5; }
            }
            if (getSnapTemplateToGrid()) {
                template.translateTo(getSnappedX() + offsetX, getSnappedY() + offsetY, true);
            } else {
                template.translateTo(mouseXInView + offsetX, mouseYInView + offsetY, true);
            }
            // Without a supplier, a copy is taken before the template is placed as a node, so
            // continuous adding can reuse the copy as the next template.
            GNode<Path> templateCopy = null == templateSupplier ? template.copy() : null;
            // Check if node is allowed to be added
            if (null != allowedNodes && !allowedNodes.isEmpty()) {
                for (final GNode<Path> allowedNode : allowedNodes) {
                    boolean canBeAdded = false;
                    // A template that may overlap its parent needs only one of its points inside
                    // the allowed node; otherwise its whole bounds must lie inside it.
                    if (template.getOverlapParent()) {
                        for (Point p : template.getShape().getPoints2()) {
                            if (allowedNode.getShape().contains(p)) {
                                canBeAdded = true;
                                break;
                            }
                        }
                    } else {
                        if (allowedNode.getShape().contains(template.getBounds())) {
                            canBeAdded = true;
                        }
                    }
                    if (canBeAdded) {
                        // With explicitly allowed nodes, placement is refused when the template
                        // overlaps any other node of the same or lower depth; the loop then stops
                        // without trying further allowed nodes.
                        if (allowedNodesExplicitly && getAllNodes().stream().filter(node -> !allowedNodes.contains(node))
                                                                   .filter(node -> node.getDepth() <= template.getDepth())
                                                                   .filter(node -> Helper.shape1OverlapsShape2(template.getShape(), node.getShape()))
                                                                   .count() > 0) {
                            break;
                        } else {
                            // Here the template is only linked to its parent rather than passed to
                            // addNode as in the unrestricted branch.
                            template.setParent(allowedNode);
                            if (null == templateSupplier) {
                                if (getContinuesAdd()) {
                                    template = templateCopy;
                                } else {
                                    interrupt();
                                }
                                templateCopy = null;
                                drawBottomLayer();
                                drawTextLayer();
                                redraw(true);
                            } else {
                                if (getContinuesAdd()) {
                                    template = templateSupplier.get();
                                } else {
                                    interrupt();
                                }
                                // A supplier may return null, leaving no template for the next
                                // click; the redraw and scaling are skipped then.
                                if (null != template) {
                                    // A fresh template from the supplier is scaled to the current
                                    // node scale so it matches the nodes already shown.
                                    template.scale(currentNodeScale, true);
                                    drawBottomLayer();
                                    drawTextLayer();
                                    redraw(true);
                                }
                            }
                            break;
                        }
                    }
                }
            } else {
                // When overlap is forbidden, a template touching any rendered node is dropped and
                // the click does nothing more.
                if (!getNodesCanOverlap()) {
                    for (GNode n : nodesToRender) {
                        if (Helper.shape1OverlapsShape2(template.getShape(), n.getShape())) { return; }
                    }
                }
                addNode(template);
                if (null == templateSupplier) {
                    if (getContinuesAdd()) {
                        template = templateCopy;
                    } else {
                        interrupt();
                    }
                    templateCopy = null;
                } else {
                    if (getContinuesAdd()) {
                        template = templateSupplier.get();
                    } else {
                        interrupt();
                    }
                    if (null == template) { return; }
                    template.scale(currentNodeScale, true);
                }
            }
        // ******************** Align => FLAG 1 ****************************
        } else if (getAddAlignFlag1()) {
            setAlignPos1XY(mouseXInView, mouseYInView);
            setAddAlignFlag1(false);
        // ******************** Align => FLAG 2 ****************************
        } else if (getAddAlignFlag2()) {
            setAlignPos2XY(mouseXInView, mouseYInView);
            setAddAlignFlag2(false);
        // ******************** Align => FLAG 3 ****************************
        } else if (getAddAlignFlag3()) {
            setAlignPos3XY(mouseXInView, mouseYInView);
            setAddAlignFlag3(false);
        // ******************** Scale => FLAG 1 ****************************
        } else if (getAddScaleFlag1()) {
            setScalePos1XY(mouseXInView, mouseYInView);
            setAddScaleFlag1(false);
        // ******************** Scale => FLAG 2 ****************************
        } else if (getAddScaleFlag2()) {
            setScalePos2XY(mouseXInView, mouseYInView);
            setAddScaleFlag2(false);
        } else if (getAddPolygonLasso()) {
            // First click of a lasso clears the selection and starts the polygon; later clicks add
            // vertices until the lasso may be closed.
            if (polygonLasso.getNumberOfCoordinates() == 0) {
                clearSelection();
                polygonLasso.moveTo(mouseXInView, mouseYInView);
            } else if (polygonLassoCanBeClosed) {
                polygonLasso.closePath();
                // Closing the lasso selects every node inside the polygon; an empty result is
                // announced as selection type NONE.
                setSelection(selectNodesInPolygon(getNodes(), polygonLasso));
                if (selectedNodes.isEmpty()) {
                    fireEditorEvent(new EditorSelectionTypeEvent(Editor.this, SelectionType.NONE, null));
                }
                setAddPolygonLasso(false);
                polygonLassoCanBeClosed = false;
                setCursor(cursor);
            } else {
                polygonLasso.lineTo(mouseXInView, mouseYInView);
            }
        // ******************** Measure => FROM ****************************
        } else if (getMeasure()) {
            measurePoint1.set(mouseXInView, mouseYInView);

        // ******************** Measure => POINT ****************************
        } else if (getMeasurePath()) {
            // Shift ends the measure path; otherwise each click adds one point to it.
            if (isShiftDown) {
                setMeasurePath(false);
            } else {
                measurePoints.add(new Point(mouseXInView, mouseYInView));
            }
        // ******************** Multi selection ****************************
        } else if (SelectionType.MULTI == getSelectionType()) {
            // Starts with min at Double.MAX_VALUE and max at -1 so the first selected node sets
            // the bounds; with no selected nodes, the bounds stay empty.
            RectBounds selectionBounds = new RectBounds(Double.MAX_VALUE, Double.MAX_VALUE, -1, -1);
            for (GNode<Path> node : selectedNodes) {
                RectBounds shapeBounds = node.getShape().getBounds();
                selectionBounds.setMinX(Math.min(shapeBounds.getMinX(), selectionBounds.getMinX()));
                selectionBounds.setMinY(Math.min(shapeBounds.getMinY(), selectionBounds.getMinY()));
                selectionBounds.setMaxX(Math.max(shapeBounds.getMaxX(), selectionBounds.getMaxX()));
                selectionBounds.setMaxY(Math.max(shapeBounds.getMaxY(), selectionBounds.getMaxY()));
            }
            // Nodes are reversed so the hit test sees the top-most rendered node first.
            List<GNode<Path>> reversedNodesInViewport = new ArrayList<>((getSelectInvisibleNodes() ? getAllNodes() : nodesToRender).stream().filter(GNode::isSelectable).collect(Collectors.toList()));
            Collections.reverse(reversedNodesInViewport);

            // A click inside the multi-selection bounds without Shift keeps the selection as is,
            // so it can be dragged.
            boolean mouseIsInMultiSelection = selectionBounds.contains(mouseXInView, mouseYInView);
            if (mouseIsInMultiSelection) {
                if (isShiftDown) {
                    List<GNode<Path>> formerSelection = new ArrayList<>(getSelection());
                    boolean removeNodes = selectNodeAtMousePositionInclTopMost(reversedNodesInViewport);
                    if (removeNodes) {
                        // Nodes picked for removal by the hit test are removed from the former
                        // selection, then the list is cleared for the next click.
                        formerSelection.removeAll(nodesToRemove);
                        setSelection(formerSelection);
                        nodesToRemove.clear();
                    }
                }
            } else {
                if (!isShiftDown) {
                    // Clear selection
                    clearSelection();
                } else {
                    List<GNode<Path>> formerSelection = new ArrayList<>(getSelection());
                    boolean removeNodes = selectNodeAtMousePositionInclTopMost(reversedNodesInViewport);
                    if (removeNodes) {
                        formerSelection.removeAll(nodesToRemove);
                        setSelection(formerSelection);
                        nodesToRemove.clear();
                    }
                }
            }
        // ******************** Single selection / handles *****************
        } else if (!isAltDown) {
            // Handle flags and the point index are reset on each press so no drag mode carries
            // over from the last gesture.
            selectedPointIndex   = -1;
            changeNodeRotation   = false;
            changeNodeTop        = false;
            changeNodeRight      = false;
            changeNodeBottom     = false;
            changeNodeLeft       = false;
            // Handles are only tested for a single selection; a handle counts only if the node
            // allows that kind of change.
            GNode<Path> selNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            if (selNode != null) {
                if (selNode.isRotatable()) { changeNodeRotation = rotationHandle.contains(mouseXInView, mouseYInView); }
                if (selNode.isResizableX()) {
                    changeNodeRight = rightHandle.contains(mouseXInView, mouseYInView);
                    changeNodeLeft  = leftHandle.contains(mouseXInView, mouseYInView);
                }
                if (selNode.isResizableY()) {
                    changeNodeTop    = topHandle.contains(mouseXInView, mouseYInView);
                    changeNodeBottom = bottomHandle.contains(mouseXInView, mouseYInView);
                }
            }

            // Only a press off all handles changes the selection; a press on a handle leaves it
            // for the drag.
            if (!changeNodeTop && !changeNodeRight && !changeNodeBottom && !changeNodeLeft && !changeNodeRotation) {
                // The former selection is copied before clearing so Shift-click toggling can
                // remove nodes from it.
                List<GNode<Path>> formerSelection = new ArrayList<>(getSelection());
                if (!isShiftDown) {
                    // Clear selection
                    clearSelection();
                }

                List<GNode<Path>> reversedNodesInViewport = new ArrayList<>((getSelectInvisibleNodes() ? getAllNodes() : nodesToRender).stream().filter(GNode::isSelectable).collect(Collectors.toList()));
                Collections.reverse(reversedNodesInViewport);
                boolean removeNodes = selectNodeAtMousePositionInclTopMost(reversedNodesInViewport);
                if (removeNodes) {
                    formerSelection.removeAll(nodesToRemove);
                    setSelection(formerSelection);
                    nodesToRemove.clear();
                }
            }
        }

        // All overlay layers are redrawn after every press, whichever branch ran.
        drawToolLayer();
        drawDndLayer();
        drawTopLayer();
    }




    private void mouseDragged(final MouseEvent evt) {
        // No dragging while measuring a path
        if (getMeasurePath()) { return; }
        
        GNode<Path> selNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;

        // dragging is still false on the first drag event, so the start position is captured once
        // per drag. mouseReleased uses it to move the node back.
        if (null != selNode && !dragging) { dragStartPosition = new Point(selNode.getPosition().getX(), selNode.getPosition().getY()); }
        dragging = true;

        // With Ctrl held, the drag pans the view. mouseDownPoint is moved after each step so every
        // event pans by its own delta only.
        if (isCtrlDown) {
            // Pan image with ctrl + mouseDrag
            pan(imageViewToImage(evt.getX(), evt.getY()).subtract(mouseDownPoint));
            mouseDownPoint.set(imageViewToImage(evt.getX(), evt.getY()));
        } else if (getMeasure()) {
            // If measureMode draw/update measure tool
            drawToolLayer();
            drawTopLayer();
        } else if (getEditPath() && selectedPointIndex >= 0) {
            // If path editing mode is active and a point is selected
            // Check if shape is path
            if (null == selNode || !selNode.isEditable()) { return; }
            // Point editing only applies to paths, so rectangle, rounded rectangle and ellipse
            // shapes are turned into a PATH first.
            if (GNodeShapeType.RECTANGLE == selNode.getShapeType() || GNodeShapeType.ROUNDED_RECTANGLE == selNode.getShapeType() || GNodeShapeType.ELLIPSE == selNode.getShapeType()) {
                selNode.setShapeType(GNodeShapeType.PATH);
            }
            // The copy is taken before the points array is changed in place, so it can restore the
            // shape if the edit breaks containment and can be reported as the previous shape in
            // the edit event.
            Path oldPath = new Path(selNode.getShape());
            // Clamp coordinates inside image
            double clampedX = Helper.clamp(0, imageWidth * imageScaleX, getSnappedX());
            double clampedY = Helper.clamp(0, imageHeight * imageScaleY, getSnappedY());

            final PathPoint selectedPathPoint = selectedPathPoints.get(selectedPathPointIndex);
            switch (selectedPathPoint.getType()) {
                // Type 0 is an anchor point. The points array is flat, with x at
                // selectedPointIndex and y one slot after it. Control handles directly before
                // (index - 2, index - 1) and after (index + 2, index + 3) move with it and keep
                // their offset to the anchor.
                case PathPoint.STD_POINT -> {
                    double[] points = selNode.getShape().getPointsNoClone();
                    // The old anchor coordinates are read before the array is overwritten. The
                    // handle offsets below are measured from this old position.
                    double    x      = points[selectedPointIndex];
                    double    y      = points[selectedPointIndex + 1];

                        // Move all related handles
                        selNode.getShape().getPointsNoClone()[selectedPointIndex  ] = clampedX;
                        selNode.getShape().getPointsNoClone()[selectedPointIndex+1] = clampedY;
                        if (selectedPathPointIndex > 0) {
                            PathPoint lastPoint = selectedPathPoints.get(selectedPathPointIndex - 1);
                            if (lastPoint.getType() > 0) {
                                double lastX      = lastPoint.getX();
                                double lastY      = lastPoint.getY();
                                double deltaLastX = lastX - x;
                                double deltaLastY = lastY - y;
                                // For example, with the anchor at (10,10), a handle at (14,10) and
                                // a drag to (20,12), the handle moves to (24,12).
                                selNode.getShape().getPointsNoClone()[selectedPointIndex-2] = clampedX + deltaLastX;
                                selNode.getShape().getPointsNoClone()[selectedPointIndex-1] = clampedY + deltaLastY;
                            }
                        }
                        // The last point has no following handle. This check keeps index + 2 and
                        // index + 3 inside the array.
                        if (selectedPathPointIndex < selectedPathPoints.size() - 1) {
                            PathPoint nextPoint = selectedPathPoints.get(selectedPathPointIndex+1);
                            if (nextPoint.getType() > 0) {
                                double nextX      = nextPoint.getX();
                                double nextY      = nextPoint.getY();
                                double deltaNextX = nextX - x;
                                double deltaNextY = nextY - y;
                                selNode.getShape().getPointsNoClone()[selectedPointIndex+2] = clampedX + deltaNextX;
                                selNode.getShape().getPointsNoClone()[selectedPointIndex+3] = clampedY + deltaNextY;
                            }
                        }
                }
                // Types 1 and 2 are handles. Only the dragged point itself moves.
                case PathPoint.CTRL_POINT_1, PathPoint.CTRL_POINT_2 -> {
                    selNode.getShape().getPointsNoClone()[selectedPointIndex  ] = clampedX;
                    selNode.getShape().getPointsNoClone()[selectedPointIndex+1] = clampedY;
                }
                default -> { }
            }
            // The edit is only kept if every child stays inside the edited shape and, when the
            // parent is a NODE, the edited shape stays inside that parent. Otherwise the shape is
            // reset to oldPath.
            boolean valid = true;
            if(selNode.hasChildren()) {
                for(GNode<Path> child : selNode.getChildren()) {
                    valid = Helper.isShape1InsideShape2(child.getShape(), selNode.getShape());
                    if (!valid) { break; }
                }
            }
            GNode<Path> parent = selNode.getParent();
            if (null != parent && GNodeType.NODE == parent.getNodeType()) {
                valid = Helper.isShape1InsideShape2(selNode.getShape(), parent.getShape());
            }
            selNode.getShape().setTo(valid ? selNode.getShape() : oldPath);

            updateSelectedNodeBounds();

            fireEditorEvent(new NodeShapeEditEvent(this, selNode, selNode.getShape(), oldPath));
            if (null != nodeShapeEditEvtConsumer) {
                nodeShapeEditEvtConsumer.accept(selNode);
            }

            drawBottomLayer();
            drawTextLayer();
            drawToolLayer();
            drawTopLayer();
        } else if (!getAddPath() && !getAddPolygonLasso()) {
            if (isAltDown) {
                // With Alt held, dragging only ever starts or extends a rubber-band selection. It
                // never moves nodes.
                if (selectedNodes.isEmpty() && getMouseDragSelectionEnabled()) {
                    if (multiSelect) {
                        drawToolLayer();
                        drawTopLayer();
                        multiSelectP2.set(mouseXInView, mouseYInView);
                    } else {
                        multiSelect = true;
                        // On the first drag event both corners start at the mouse, giving an empty
                        // rectangle until the next event.
                        multiSelectP1.set(mouseXInView, mouseYInView);
                        multiSelectP2.set(mouseXInView, mouseYInView);
                    }
                }
            } else {
                if (selectedNodes.isEmpty()) {
                    if (getMouseDragSelectionEnabled()) {
                        if (multiSelect) {
                            drawToolLayer();
                            drawTopLayer();
                            multiSelectP2.set(mouseXInView, mouseYInView);
                        } else {
                            multiSelect = true;
                            multiSelectP1.set(mouseXInView, mouseYInView);
                            multiSelectP2.set(mouseXInView, mouseYInView);
                        }
                    }
                } else {
                    // In edit-path mode with no point selected, dragging does not move the
                    // selected nodes.
                    if (getEditPath()) { return; }
                    GNode<Path> parent;
                    switch (getSelectionType()) {
                        case MULTI -> {
                            // distinct() keeps a node that appears twice in the selection from
                            // being moved twice.
                            final List<GNode<Path>> selection = selectedNodes.stream().distinct().collect(Collectors.toList());
                            dragNodes(selection);
                            drawBottomLayer();
                            drawTextLayer();
                            drawToolLayer();
                        }
                        case SINGLE -> {
                            // Remember the previous position
                            oldPos.set(nodePos);
                            // nodePos is kept in unscaled image coordinates, matching the position
                            // reported in NodePositionEvent.
                            nodePos.set(selNode.getPosition().getX() / imageScaleX, selNode.getPosition().getY() / imageScaleY);
                            // Translate node
                            transformNode(selNode);

                            parent = selNode.getParent();
                            boolean isPartOfGroup = (null != parent && GNodeType.GROUP == parent.getNodeType());
                            if (isPartOfGroup) {
                                // A group's shape is rebuilt from the bounds of its members after
                                // one of them moves, so the group outline follows the drag.
                                RectBounds memberBounds = GNode.getBoundsOfNodes(parent.getChildren());
                                parent.setGroupShape(memberBounds.getRectangle().getAsPath());
                            }

                            updateSelectedNodeBounds();

                            drawBottomLayer();
                            drawToolLayer();

                            // Draw measure tool
                            if (getMeasureOnMove() && !changeNodeTop && !changeNodeRight && !changeNodeBottom && !changeNodeLeft && !changeNodeRotation) {
                                drawMeasureTool(toolCtx, measurePoint1, selNode.getBounds().getCenter(null));
                            }
                        }
                    }
                    
                    if (isTooltipVisible()) { tooltip.show(Editor.this, tooltip.getAnchorX(), tooltip.getAnchorY()); }
                }
                drawTextLayer();
                drawTopLayer();
            }
        }
    }
    private void mouseMoved() {
        // The cursor only changes for exactly one selected, editable node. Handles are tested in a
        // fixed order: rotation, then top, right, bottom, left.
        GNode<Path> selNode = (!getSelection().isEmpty() && SelectionType.SINGLE == getSelectionType()) ? getSelection().get(0) : null;
        // Only for a single selected node set the cursor
        if (null != selNode && selNode.isEditable()) {
            Scene scene = getScene();
            if (null == scene) { return; }
            // The default cursor is set first so that leaving a handle clears the handle cursor.
            setCursor(cursor);

            if (!getEditPath()) {
                if (selNode.isRotatable() && rotationHandle.contains(mouseXInView, mouseYInView)) {
                    setCursor(new ImageCursor(rotateCursorImage, rotateCursorImage.getWidth() * 0.5, rotateCursorImage.getHeight() * 0.5));
                } else if (selNode.isResizableY() && topHandle.contains(mouseXInView, mouseYInView)) {
                    setCursor(new ImageCursor(resizeTopCursorImage, resizeTopCursorImage.getWidth() * 0.5, resizeTopCursorImage.getHeight() * 0.5));
                } else if (selNode.isResizableX() && rightHandle.contains(mouseXInView, mouseYInView)) {
                    setCursor(new ImageCursor(resizeRightCursorImage, resizeRightCursorImage.getWidth() * 0.5, resizeRightCursorImage.getHeight() * 0.5));
                } else if (selNode.isResizableY() && bottomHandle.contains(mouseXInView, mouseYInView)) {
                    setCursor(new ImageCursor(resizeBottomCursorImage, resizeBottomCursorImage.getWidth() * 0.5, resizeBottomCursorImage.getHeight() * 0.5));
                } else if (selNode.isResizableX() && leftHandle.contains(mouseXInView, mouseYInView)) {
                    setCursor(new ImageCursor(resizeLeftCursorImage, resizeLeftCursorImage.getWidth() * 0.5, resizeLeftCursorImage.getHeight() * 0.5));
                }
            }
        }

        if (!getAddRectangle() && !getAddRoundedRectangle() && !getAddEllipse()) {
            if (getAddPath()) {
                // The hotspot is given as a fraction of the image size, so it stays on the same
                // pixel of the cursor image if that image is scaled.
                setCursor(new ImageCursor(addCursorImage, addCursorImage.getWidth() * 0.2890625, addCursorImage.getHeight() * 0.109375));
                if (null != selectedPath) {
                    // Path can be closed when the snapped position is near its first point
                    double closeTolerance = (getGridStep() - 1) / canvasScale;
                    pathCanBeClosed = Helper.isInRectangle(getSnappedX(), getSnappedY(),
                            selectedPath.getPointsNoClone()[0] - closeTolerance, selectedPath.getPointsNoClone()[1] - closeTolerance,
                            selectedPath.getPointsNoClone()[0] + closeTolerance, selectedPath.getPointsNoClone()[1] + closeTolerance);
                    Scene scene = getScene();
                    if (null == scene) { return; }
                    setCursor(pathCanBeClosed ? new ImageCursor(addCursorCloseImage, addCursorCloseImage.getWidth() * 0.2890625, addCursorCloseImage.getHeight() * 0.109375) : new ImageCursor(addCursorImage, addCursorImage.getWidth() * 0.2890625, addCursorImage.getHeight() * 0.109375));
                }
            } else if (getAddTemplate()) {
                drawDndLayer();
            } else if (getAddPolygonLasso()) {
                // With no points yet, there is no first point to close on, and reading index 0
                // would fail.
                if (polygonLasso.getNumberOfPoints() == 0) {
                    polygonLassoCanBeClosed = false;
                } else {
                    // Here the test uses view coordinates and the fixed halfRectSize, not the grid
                    // step used for paths.
                    polygonLassoCanBeClosed = Helper.isInRectangle(mouseXInView, mouseYInView,
                            polygonLasso.getPointsNoClone()[0] - halfRectSize, polygonLasso.getPointsNoClone()[1] - halfRectSize,
                            polygonLasso.getPointsNoClone()[0] + halfRectSize, polygonLasso.getPointsNoClone()[1] + halfRectSize);
                }
                Scene scene = getScene();
                if (null == scene) { return; }
                setCursor(polygonLassoCanBeClosed ? new ImageCursor(polygonCursorCloseImage, polygonCursorCloseImage.getWidth() * 0.328125, polygonCursorCloseImage.getHeight() * 0.78125) : new ImageCursor(polygonCursorImage, polygonCursorImage.getWidth() * 0.328125, polygonCursorImage.getHeight() * 0.78125));
            }
        }

        drawToolLayer();
        drawTopLayer();
    }
    private void mouseReleased() {
        if (dragging) {
            if (SelectionType.SINGLE == getSelectionType()) {
                GNode node = getSelection().get(0);
                // If the node ended outside its parent, it goes back to where the drag started,
                // and the selection is cleared.
                if (!getBoundsCheckOnDrag() && !node.isPathInsideParent(node.getShape())) {
                    // Move the node back to it's position at the beginnig of the drag
                    node.translateTo(dragStartPosition.getX(), dragStartPosition.getY(), false);
                    clearSelection();
                    redraw();
                }
                fireEditorEvent(new NodeMouseReleasedEvent(this, node));
            }
            // Resetting measurePoint1 to -1 ends any measure line drawn during the drag.
            measurePoint1.set(-1, -1);
            dragging = false;
            fireEditorEvent(new EditorDragFinishedEvent(this));
        }
        if (isTooltipVisible()) { tooltip.hide(); }

        // Rotation is not reset here, only the four resize flags.
        changeNodeTop    = false;
        changeNodeRight  = false;
        changeNodeBottom = false;
        changeNodeLeft   = false;

        if (getAddPath()) {
            drawToolLayer();
            drawTopLayer();
        } else if (getEditPath() && selectedPointIndex >= 0) {
            // EditPathMode
        } else if (getMeasure()) {
            measurePoint1.set(-1, -1);
            setMeasure(false);
        } else if (multiSelect) {
            double  x;
            double  y;
            double  w;
            double  h;
            // The two drag corners can be in any order. For example, a drag from (50,40) to
            // (10,20) gives x=10, w=40, y=20, h=20.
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
            RectBounds  selectionBounds = new RectBounds(x, y, x + w, y + h);

            multiSelect = false;
            // -1 marks that no rubber-band selection is in progress.
            multiSelectP1.set(-1, -1);
            multiSelectP2.set(-1, -1);

            setSelection(selectNodesInRectangle(nodes, selectionBounds));

            drawToolLayer();
            drawTopLayer();

        }

        // nodePos is -1 unless a single-node drag moved it, so a position event is only fired
        // after a real move. It is then reset.
        if (SelectionType.SINGLE == getSelectionType() && nodePos.x != -1 && nodePos.y != -1) {
            GNode<Path> selNode = getSelection().get(0);
            fireEditorEvent(new NodePositionEvent(this, selNode, new Point(selNode.getPosition().getX() / imageScaleX,
                    selNode.getPosition().getY() / imageScaleY), nodePos));
            if (null != nodePositionEvtConsumer) {
                nodePositionEvtConsumer.accept(selNode);
            }
            nodePos.set(-1, -1);
        }
    }
    private void mouseExited() {
        Scene scene = getScene();
        if (null == scene) { return; }
        setCursor(Cursor.DEFAULT);
        if (getAddTemplate()) {
            // The drag-and-drop preview is cleared when the mouse leaves, so no template ghost
            // stays visible.
            dndCtx.clearRect(0, 0, canvasDim.getWidth(), canvasDim.getHeight());
        }
    }

    private void saveATextFile(final String FILE_NAME, final List<String> LIST_OF_LINES) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(FILE_NAME))) {
            // Lines always end with "\n", whatever the platform. A write error is printed and not
            // passed on to the caller.
            for (String line : LIST_OF_LINES) { bw.write(line + "\n"); }
        } catch (IOException e) { e.printStackTrace(); }
    }

    private boolean doNodesHaveSameParent(final GNode<Path>... NODES) {
        if (null == NODES) { return false; }
        return doNodesHaveSameParent(Arrays.asList(NODES));
    }
    private boolean doNodesHaveSameParent(final List<GNode<Path>> NODES_LIST) {
        if (null == NODES_LIST || NODES_LIST.isEmpty()) { return false; }
        // Objects.equals treats two null parents as equal, so top-level nodes count as sharing a
        // parent. An empty or null list returns false.
        GNode<Path> commonParent = NODES_LIST.get(0).getParent();
        for (GNode<Path> node : NODES_LIST) {
            GNode<Path> nodeParent = node.getParent();
            if (!Objects.equals(nodeParent, commonParent)) { return false; }
            commonParent = nodeParent;
        }
        return true;
    }

    private void prepareEditPath() {
        selectShapePoint();
    }
    private void prepareAddPointToPath() {
        GNode<Path> selNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
        // Points cannot be added to lines or groups. In that case add-point mode is simply turned
        // off.
        if (null != selNode && GNodeShapeType.LINE != selNode.getShapeType() && GNodeType.GROUP != selNode.getNodeType()) {
            selectedPath = selNode.getShape();
            if (null == selectedPath) { return; }

            // After one point is added, the editor switches from add-point mode to edit-path mode.
            selectedPath.tryToAddPoint(mouseXInView, mouseYInView);
            setAddPointToPath(false);
            setEditPath(true);
        } else {
            setAddPointToPath(false);
        }
    }




    /**
     * Called once per click while adding a rectangle. The first click stores a 1x1 rectangle as
     * the anchor in selectedPath. The second click builds the final node from the anchor to the
     * snapped point, in either drag direction. When adding into a selected node, both clicks must
     * lie inside parentPath, or nothing happens.
     */
    private void prepareAddingRectangle() {
        if (null == selectedPath) {
            if (getAddToSelectedNode()) {
                // Only start new shape if parentPath is not null and contains top left point
                if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY()) && parentPath.contains(getSnappedX() + 1, getSnappedY() + 1)) {
                    selectedPath = new eu.hansolo.fx.gedit.geometry.Rectangle(getSnappedX(), getSnappedY(), 1, 1).getAsPath();
                }
            } else {
                selectedPath = new eu.hansolo.fx.gedit.geometry.Rectangle(getSnappedX(), getSnappedY(), 1, 1).getAsPath();
            }
        } else {
            // The first stored point is the anchor corner from the first click.
            double originX = selectedPath.getPointsNoClone()[0];
            double originY = selectedPath.getPointsNoClone()[1];

            double w = getSnappedX() - originX;
            double h = getSnappedY() - originY;

            // A negative extent means the second click was left of or above the anchor. That
            // corner becomes the origin, so the width and height are always non-negative.
            if (w < 0) {
                w = (originX - getSnappedX());
                originX = getSnappedX();
            }
            if (h < 0) {
                h = (originY - getSnappedY());
                originY = getSnappedY();
            }
            // The whole rectangle must fit in the parent. Otherwise the click is ignored and the
            // anchor stays, so another second click can be tried.
            if (getAddToSelectedNode() && null != parentPath && !parentPath.contains(originX, originY, w, h))
                return;

            Path newPath = new eu.hansolo.fx.gedit.geometry.Rectangle(originX, originY, w, h).getAsPath();
            GNode<Path> newNode = new GNode<>(newPath, GNodeShapeType.RECTANGLE);
            if (getAddToSelectedNode()) {
                newNode.setParent(parentNode);
            } else {
                addNode(newNode);
            }
            newNode.setFill(getFill());
            newNode.setStroke(getStroke());
            // The previous single selection is read before setSelection replaces it, so the event
            // can report both the old and the new node.
            GNode<Path> oldSelNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            setSelection(newNode);
            // Clearing the anchor lets the next click start a new shape.
            selectedPath = null;
            updateSelectedNodeBounds();
            drawBottomLayer();
            drawToolLayer();
            drawTextLayer();
            // When continuous adding is off, this ends rectangle mode after one shape.
            setAddRectangle(getContinuesAdd());
            setAddToSelectedNode(false);
            newNode.fireGNodeEvent(new GNodeEvent<>(newNode, GNodeEventType.NODE_SELECTED, newNode, oldSelNode));
        }
    }

    /**
     * Works like the rectangle case, with a fixed corner value of 10.
     */
    private void prepareAddingRoundedRectangle() {
        if (null == selectedPath) {
            if (getAddToSelectedNode()) {
                // Only start new shape if parentPath is not null and contains top left point
                if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY()) && parentPath.contains(getSnappedX() + 1, getSnappedY() + 1)) {
                    selectedPath = new RoundRectangle(getSnappedX(), getSnappedY(), 1, 1, 10).getAsPath();
                }
            } else {
                selectedPath = new RoundRectangle(getSnappedX(), getSnappedY(), 1, 1, 10).getAsPath();
            }
        } else {
            double originX = selectedPath.getPointsNoClone()[0];
            double originY = selectedPath.getPointsNoClone()[1];

            double w = getSnappedX() - originX;
            double h = getSnappedY() - originY;

            if (w < 0) {
                w = (originX - getSnappedX());
                originX = getSnappedX();
            }
            if (h < 0) {
                h = (originY - getSnappedY());
                originY = getSnappedY();
            }
            if (getAddToSelectedNode() && null != parentPath && !parentPath.contains(originX, originY, w, h))
                return;

            Path newPath = new RoundRectangle(originX, originY, w, h, 10).getAsPath();
            GNode<Path> newNode = new GNode<>(newPath, GNodeShapeType.ROUNDED_RECTANGLE);
            if (getAddToSelectedNode()) {
                newNode.setParent(parentNode);
            } else {
                addNode(newNode);
            }
            newNode.setFill(getFill());
            newNode.setStroke(getStroke());
            GNode<Path> oldSelNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            setSelection(newNode);
            selectedPath = null;
            updateSelectedNodeBounds();
            drawBottomLayer();
            drawToolLayer();
            drawTextLayer();
            setAddRoundedRectangle(getContinuesAdd());
            setAddToSelectedNode(false);
            newNode.fireGNodeEvent(new GNodeEvent<>(newNode, GNodeEventType.NODE_SELECTED, newNode, oldSelNode));
        }
    }

    /**
     * Works like the rectangle case; the ellipse fits into the box made by the two clicks.
     */
    private void prepareAddingEllipse() {
        if (null == selectedPath) {
            if (getAddToSelectedNode()) {
                // Only start new shape if parentPath is not null and contains top left point
                if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY()) && parentPath.contains(getSnappedX() + 1, getSnappedY() + 1)) {
                    selectedPath = new eu.hansolo.fx.gedit.geometry.Ellipse(getSnappedX(), getSnappedY(), 1, 1).getAsPath();
                }
            } else {
                selectedPath = new eu.hansolo.fx.gedit.geometry.Ellipse(getSnappedX(), getSnappedY(), 1, 1).getAsPath();
            }
        } else {
            double originX = selectedPath.getPointsNoClone()[0];
            double originY = selectedPath.getPointsNoClone()[1];

            double w = getSnappedX() - originX;
            double h = getSnappedY() - originY;

            if (w < 0) {
                w = (originX - getSnappedX());
                originX = getSnappedX();
            }
            if (h < 0) {
                h = (originY - getSnappedY());
                originY = getSnappedY();
            }
            if (getAddToSelectedNode() && null != parentPath && !parentPath.contains(originX, originY, w, h))
                return;

            Path newPath = new eu.hansolo.fx.gedit.geometry.Ellipse(originX, originY, w, h).getAsPath();
            GNode<Path> newNode = new GNode<>(newPath, GNodeShapeType.ELLIPSE);
            if (getAddToSelectedNode()) {
                newNode.setParent(parentNode);
            } else {
                addNode(newNode);
            }
            newNode.setFill(getFill());
            newNode.setStroke(getStroke());
            GNode<Path> oldSelNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            setSelection(newNode);
            selectedPath = null;
            updateSelectedNodeBounds();
            drawBottomLayer();
            drawToolLayer();
            drawTextLayer();
            setAddEllipse(getContinuesAdd());
            setAddToSelectedNode(false);
            newNode.fireGNodeEvent(new GNodeEvent<>(newNode, GNodeEventType.NODE_SELECTED, newNode, oldSelNode));
        }
    }

    /**
     * The first click stores the start point and the second adds the end point and creates the
     * node. In add-to-node mode, an end point outside the parent is ignored and the start point
     * is kept.
     */
    private void prepareAddingLine() {
        if (null == selectedPath) {
            if (getAddToSelectedNode()) {
                if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY())) {
                    selectedPath = new Path();
                    selectedPath.moveTo(getSnappedX(), getSnappedY());
                }
            } else {
                selectedPath = new Path();
                selectedPath.moveTo(getSnappedX(), getSnappedY());
            }
        } else {
            if (getAddToSelectedNode()) {
                if (null == parentPath || !parentPath.contains(getSnappedX(), getSnappedY())) { return; }
                selectedPath.lineTo(getSnappedX(), getSnappedY());
            } else {
                selectedPath.lineTo(getSnappedX(), getSnappedY());
            }
            Path newPath = selectedPath.copy();
            // A nodeFactory, when set, replaces the default LINE node.
            GNode<Path> newNode = null == nodeFactory ? new GNode<Path>(newPath, GNodeShapeType.LINE) : nodeFactory.apply(newPath);
            if (getAddToSelectedNode()) {
                newNode.setParent(parentNode);
            } else {
                addNode(newNode);
            }
            newNode.setStroke(getStroke());
            GNode<Path> oldSelNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
            setSelection(newNode);
            selectedPath = null;
            drawBottomLayer();
            drawTextLayer();
            setAddLine(getContinuesAdd());
            setAddToSelectedNode(false);
            newNode.fireGNodeEvent(new GNodeEvent<>(newNode, GNodeEventType.NODE_SELECTED, newNode, oldSelNode));
        }
        // The tool layer is redrawn after both clicks so the pending start point shows.
        drawToolLayer();
    }

    /**
     * Each click adds a vertex. A click within about one grid step of the first point closes the
     * path and creates the node.
     */
    private void prepareAddingPath() {
        if (null == selectedPath) {
            if (getAddToSelectedNode()) {
                if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY())) {
                    selectedPath = new Path();
                    selectedPath.moveTo(getSnappedX(), getSnappedY());
                }
            } else {
                selectedPath = new Path();
                selectedPath.moveTo(getSnappedX(), getSnappedY());
            }
        } else {
            // The close tolerance is in image units, so it stays one grid step wide on screen at
            // any zoom.
            double closeTolerance = (getGridStep() - 1)  / canvasScale;
            if (Helper.isInRectangle(getSnappedX(), getSnappedY(),
                                     selectedPath.getPointsNoClone()[0] - closeTolerance, selectedPath.getPointsNoClone()[1] - closeTolerance,
                                     selectedPath.getPointsNoClone()[0] + closeTolerance, selectedPath.getPointsNoClone()[1] + closeTolerance)) {
                // The closing segment goes back to the exact first point, not the snapped click.
                selectedPath.lineTo(selectedPath.getPointsNoClone()[0], selectedPath.getPointsNoClone()[1]);
                selectedPath.closePath();
                Path newPath = selectedPath.copy();
                GNode<Path> newNode;
                // With a nodeFactory, fill and stroke are left to the factory, and its result may
                // be null, hence the checks below.
                if (null == nodeFactory) {
                    newNode = new GNode<>(newPath, GNodeShapeType.PATH);
                    newNode.setFill(getFill());
                    newNode.setStroke(getStroke());
                } else {
                    newNode = nodeFactory.apply(newPath);
                }
                if (getAddToSelectedNode()) {
                    if (null != newNode) { newNode.setParent(parentNode); }
                } else {
                    addNode(newNode);
                }
                GNode<Path> oldSelNode = SelectionType.SINGLE == getSelectionType() ? getSelection().get(0) : null;
                setSelection(newNode);
                selectedPath = null;
                updateSelectedNodeBounds();
                drawBottomLayer();
                drawToolLayer();
                drawTextLayer();
                setAddToSelectedNode(false);
                setCursor(cursor);
                setAddPath(getContinuesAdd());
                if (null != newNode) { newNode.fireGNodeEvent(new GNodeEvent<>(newNode, GNodeEventType.NODE_SELECTED, newNode, oldSelNode)); }
            } else {
                if (getAddToSelectedNode()) {
                    if (null != parentPath && parentPath.contains(getSnappedX(), getSnappedY())) {
                        selectedPath.lineTo(getSnappedX(), getSnappedY());
                    }
                } else {
                    selectedPath.lineTo(getSnappedX(), getSnappedY());
                }
            }
        }
    }

    /**
     * Zooms around the mouse position given in view coordinates, keeping the image point under the
     * cursor fixed. DELTA is an exponent: the viewport size is scaled by 1.01^DELTA, so a positive
     * DELTA enlarges the viewport (zooms out) and DELTA 100 gives about 2.7 times the size.
     */
    protected void zoom(final double DELTA, final double mouseImageViewX, final double mouseImageViewY, final boolean NOTIFY) {
        zoomPos.set(mouseImageViewX, mouseImageViewY);

        Point  mouse          = imageViewToImage(mouseImageViewX, mouseImageViewY);
        // The factor is clamped so the viewport never gets smaller than 50 image units in both
        // directions and never larger than the whole image. The zoom-out bound is the larger of
        // the width and height ratios.
        double imageScale     = Helper.clamp(Math.min(MIN_PIXELS / viewport.getWidth(), MIN_PIXELS / viewport.getHeight()),
                                             Math.max(imageWidth / viewport.getWidth(), imageHeight / viewport.getHeight()),
                                             Math.pow(1.01, DELTA));
        double scaledImageWidth  = viewport.getWidth() * imageScale;
        double scaledImageHeight = viewport.getHeight() * imageScale;
        // Scales the distance from the mouse to the viewport edge, so the mouse point keeps its
        // place. Then it clamps so the viewport stays inside the image. Example: with the mouse at
        // x 100, minX 0 and scale 0.5, the new minX is 100 - 100*0.5 = 50.
        double scaledImgMinX     = Helper.clamp(0.0, imageWidth - scaledImageWidth, mouse.getX() - (mouse.getX() - viewport.getMinX()) * imageScale);
        double scaledImgMinY     = Helper.clamp(0.0, imageHeight - scaledImageHeight, mouse.getY() - (mouse.getY() - viewport.getMinY()) * imageScale);

        viewport.set(scaledImgMinX, scaledImgMinY, scaledImageWidth, scaledImageHeight);

        double canvasZoom = 1.0 / imageScale;

        // Order matters: undo the old origin offset, scale, then apply the new origin. Scaling
        // before the first translate would scale the old offset as well. All four contexts must
        // get the same sequence or the layers drift apart.
        bottomCtx.translate(canvasOriginX, canvasOriginY);
        toolCtx.translate(canvasOriginX, canvasOriginY);
        dndCtx.translate(canvasOriginX, canvasOriginY);
        topCtx.translate(canvasOriginX, canvasOriginY);

        // The new origin is worked out between the two translates. The first translate uses the
        // old value and the last uses this new one.
        canvasOriginX = scaledImgMinX * imageScaleX;
        canvasOriginY = scaledImgMinY * imageScaleY;

        bottomCtx.scale(canvasZoom, canvasZoom);
        toolCtx.scale(canvasZoom, canvasZoom);
        dndCtx.scale(canvasZoom, canvasZoom);
        topCtx.scale(canvasZoom, canvasZoom);

        bottomCtx.translate(-canvasOriginX, -canvasOriginY);
        toolCtx.translate(-canvasOriginX, -canvasOriginY);
        dndCtx.translate(-canvasOriginX, -canvasOriginY);
        topCtx.translate(-canvasOriginX, -canvasOriginY);

        // canvasScale accumulates every zoom step. It is the total scale used below to keep
        // markers, line widths and fonts at a constant on-screen size.
        canvasScale *= canvasZoom;
        // Shapes smaller than this, in image units, are left out; the threshold shrinks as the
        // canvas is zoomed in.
        minDim = getRenderingThreshold() / canvasScale;

        // Marker sizes are divided by the scale so they keep their screen size, bounded between 5%
        // and 100% of the base size. Example: base 8 at scale 4 gives 2, and at scale 0.5 it stays
        // at 8.
        rectSize           = Helper.clamp(markerRectSize * 0.05, markerRectSize, markerRectSize / canvasScale);
        halfRectSize       = Helper.clamp(markerHalfRectSize * 0.05, markerHalfRectSize, markerHalfRectSize / canvasScale);
        smallRectSize      = Helper.clamp(markerSmallRectSize * 0.05, markerSmallRectSize, markerSmallRectSize / canvasScale);
        halfSmallRectSize  = Helper.clamp(markerHalfSmallRectSize * 0.05, markerHalfSmallRectSize, markerHalfSmallRectSize / canvasScale);
        circleSize         = Helper.clamp(markerCircleSize * 0.05, markerCircleSize, markerCircleSize / canvasScale);
        circleRadius       = Helper.clamp(markerCircleRadius * 0.05, markerCircleRadius, markerCircleRadius / canvasScale);
        crossSize          = Helper.clamp(markerCrossSize * 0.05, markerCrossSize, markerCrossSize / canvasScale);
        halfCrossSize      = Helper.clamp(markerHalfCrossSize * 0.05, markerHalfCrossSize, markerHalfCrossSize / canvasScale);
        // The grid line is left unclamped so it always stays one screen pixel wide.
        lineWidthGrid      = 1.0 / canvasScale;
        lineWidth1px       = Helper.clamp(0.05, 1, 1.0 / canvasScale);
        lineWidth1_5px     = Helper.clamp(0.075, 1.5, 1.5 / canvasScale);
        lineWidth2px       = Helper.clamp(0.1, 2, 2.0 / canvasScale);
        flagSize           = Helper.clamp(0.16, 16, 16.0 / canvasScale);
        fontSize           = Helper.clamp(0.6, 16, 16.0 / canvasScale);
        fontSizeSmall      = Helper.clamp(0.4, 10, 10.0 / canvasScale);

        updateNodesToRender();
        updateSelectedNodeBounds();

        double oldZoom = zoom;
        // The reported zoom is the image width over the visible width. Values just above 1 are
        // rounded to 1.0, so the zoom reads exactly 100% after zooming fully out.
        zoom = imageWidth / scaledImageWidth;
        if (zoom < 1.01) zoom = 1.0;
        if (NOTIFY) { fireEditorEvent(new EditorZoomEvent(Editor.this, zoom, oldZoom)); }
        // Zooming changes the transform of every layer, so all layers are redrawn with the forced
        // flag.
        redraw(true);
    }
    /**
     * Moves the view by DELTA in image units; a positive DELTA moves the view toward smaller
     * coordinates. At a scale of at most 1 the scroll pane does the scrolling instead of the
     * canvas transform.
     */
    private void pan(final Point DELTA) {
        if (Double.compare(canvasScale, 1.0) <= 0) {
            // Use the scrollpane to scroll around when the canvas scale is at most 1 (100%)
            scrollPane.setHvalue(scrollPane.getHvalue() - DELTA.getX() / imageWidth);
            scrollPane.setVvalue(scrollPane.getVvalue() - DELTA.getY() / imageHeight);
            updateNodesToRender();
            return;
        }

        double maxX = imageWidth - viewport.getWidth();
        double maxY = imageHeight - viewport.getHeight();

        // The new viewport origin is kept within 0 and the image size minus the viewport size.
        double minX = Helper.clamp(0.0, maxX, viewport.getMinX() - DELTA.getX());
        double minY = Helper.clamp(0.0, maxY, viewport.getMinY() - DELTA.getY());

        xPanMinReached = minX == 0;
        yPanMinReached = minY == 0;
        // Exact == comparison works because clamp returns the bound itself when the value hits the
        // limit.
        xPanMaxReached = minX == maxX;
        yPanMaxReached = minY == maxY;

        // At an edge the canvas is not translated, so the drawing cannot move past the image
        // border. The axis then stays frozen for this step.
        double canvasDeltaX = (xPanMinReached || xPanMaxReached) ? 0 : DELTA.getX() * imageScaleX;
        double canvasDeltaY = (yPanMinReached || yPanMaxReached) ? 0 : DELTA.getY() * imageScaleY;

        // The origin moves opposite to the translation, so zoom can undo it later by translating
        // with +canvasOriginX.
        canvasOriginX -= canvasDeltaX;
        canvasOriginY -= canvasDeltaY;

        bottomCtx.translate(canvasDeltaX, canvasDeltaY);
        toolCtx.translate(canvasDeltaX, canvasDeltaY);
        dndCtx.translate(canvasDeltaX, canvasDeltaY);
        topCtx.translate(canvasDeltaX, canvasDeltaY);

        // When an axis did not move, the old viewport origin is kept so the viewport and the
        // canvas transform stay in step.
        if (canvasDeltaX == 0) minX = viewport.getMinX();
        if (canvasDeltaY == 0) minY = viewport.getMinY();
        viewport.set(minX, minY, viewport.getWidth(), viewport.getHeight());

        updateNodesToRender();

        redraw();
    }

    /**
     * Maps a point on the bottom canvas to image coordinates through its share of the canvas size.
     * A zero-sized canvas would divide by zero.
     */
    private Point imageViewToImage(final double X, final double Y) {
        double xProportion = X / bottomLayer.getBoundsInLocal().getWidth();
        double yProportion = Y / bottomLayer.getBoundsInLocal().getHeight();
        return new Point(viewport.getMinX() + (xProportion * viewport.getWidth()),
                         viewport.getMinY() + (yProportion * viewport.getHeight()));
    }

    /**
     * Scales every node by FACTOR, then refreshes the bounds and redraws. NOTIFY is passed through
     * to each node.
     */
    private void scaleNodes(final double FACTOR, final boolean NOTIFY) {
        for (GNode<Path> node : getNodes()) { node.scale(FACTOR, NOTIFY); }
        updateSelectionBounds();
        updateSelectedNodeBounds();
        drawBottomLayer();
        drawToolLayer();
    }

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
                final RectBounds movedSelectionBounds = new RectBounds(selectionBounds.getMinX() + deltaX, selectionBounds.getMinY() + deltaY, selectionBounds.getMaxX() + deltaX, selectionBounds.getMaxY() + deltaY);

                // Check if new bounds are inside the virtualBounds
                if (null != virtualBounds && getClampToCanvas() && (movedSelectionBounds.getMinX() < virtualBounds.getMinX() || movedSelectionBounds.getMinY() < virtualBounds.getMinY() || movedSelectionBounds.getMaxX() > virtualBounds.getMaxX() || movedSelectionBounds.getMaxY() > virtualBounds.getMaxY())) {
                    return;
                }

                // Check if new bounds are inside the canvasBounds
                if (getClampToCanvas() && (movedSelectionBounds.getMinX() < 0 || movedSelectionBounds.getMinY() < 0 || movedSelectionBounds.getMaxX() > canvasDim.getWidth() || movedSelectionBounds.getMaxY() > canvasDim.getHeight())) {
                    return;
                }

                if (!getNodesCanOverlap() && isOverlapping(NODE, movedSelectionBounds)) { return; }

                // Positions are captured before and after the move for the translation event.
                Point oldPos = new Point(NODE.getPosition());
                NODE.translateBy(deltaX, deltaY, getBoundsCheckOnDrag(), true);
                Point pos = new Point(NODE.getPosition());
                updateSelectionBounds();

                fireEditorEvent(new NodeTranslationEvent(Editor.this, NODE, pos, oldPos));
                if (null != nodeTranslationEvtConsumer) { nodeTranslationEvtConsumer.accept(NODE); }
                if (isAlignmentSet()) {
                    tooltip.setText(String.format(Locale.US, "x: %.1f px\ny: %.1f px", movedSelectionBounds.getMinX() * getScale(), movedSelectionBounds.getMinY() * getScale()));
                } else {
                    tooltip.setText(String.format(Locale.US, "x: %.1f px\ny: %.1f px", movedSelectionBounds.getMinX(), movedSelectionBounds.getMinY()));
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

        final RectBounds movedSelectionBounds = new RectBounds(selectionBounds.getMinX() + DX, selectionBounds.getMinY() + DY, selectionBounds.getMaxX() + DX, selectionBounds.getMaxY() + DY);

        // Check if new bounds are inside the virtualBounds
        if (null != virtualBounds && getClampToCanvas() && (movedSelectionBounds.getMinX() < virtualBounds.getMinX() || movedSelectionBounds.getMinY() < virtualBounds.getMinY() || movedSelectionBounds.getMaxX() > virtualBounds.getMaxX() || movedSelectionBounds.getMaxY() > virtualBounds.getMaxY())) {
            return;
        }

        // Check if new bounds are inside the canvasBounds
        if (getClampToCanvas() && (movedSelectionBounds.getMinX() < 0 || movedSelectionBounds.getMinY() < 0 || movedSelectionBounds.getMaxX() > canvasDim.getWidth() || movedSelectionBounds.getMaxY() > canvasDim.getHeight())) {
            return;
        }

        List<NodeTranslationEvent> translationEvents = new ArrayList<>();
        for (GNode<Path> NODE : NODES) {
            // The overlap test uses the shifted selection box. A node that fails it stays put
            // while the others in the list still move.
            if (!getNodesCanOverlap() && isOverlapping(NODE, movedSelectionBounds)) { continue; }

            Point oldPos = new Point(NODE.getPosition());
            NODE.translateBy(DX, DY, false);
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
            tooltip.setText(String.format(Locale.US, "x: %.1f px\ny: %.1f px", movedSelectionBounds.getMinX() * getScale(), movedSelectionBounds.getMinY() * getScale()));
        } else {
            tooltip.setText(String.format(Locale.US, "x: %.1f px\ny: %.1f px", movedSelectionBounds.getMinX(), movedSelectionBounds.getMinY()));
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
                final double scaleX = roundedValue / w;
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
                transform.scale(scaleX, 1);
                transform.translate(-pathBounds.getCenterX() + offsetX, -pathBounds.getCenterY() - offsetY);
                newScaledPath = (Path) transform.createTransformedShape(deRotatedPath);
                break;

            case VERTICAL:
                final double scaleY = roundedValue / h;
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
                transform.scale(1, scaleY);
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
                    if (childNode.getDepth() >= depth) {
                        // NODES is flat (nodes of every depth), so the hit node is the selected node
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
                if (childNode.getDepth() >= depth) {
                    // NODES is flat (nodes of every depth), so the hit node is the selected node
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
        // toolCtx, so the outline is not erased. The selection event lets listeners show the node.
        if (null != selNode) {
            selNode.fireGNodeEvent(new GNodeEvent<>(selNode, GNodeEventType.NODE_SELECTED, getSelection(), OLD_SELECTION));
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
        final List<GNode<Path>> allNodes = new ArrayList<>();
        NODES.forEach(node -> allNodes.addAll(node.flattened().collect(Collectors.toList())));
        // Filter out all selectable nodes and
        // check if their bounds lies completely in the rectangle bounds
        return allNodes
            .stream()
            .filter(GNode::isSelectable)
            .filter(node -> (REC_BOUNDS.contains(node.getBounds())))
            .collect(Collectors.toList());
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
        return ALL_NODES
            .stream()
            .filter(GNode::isSelectable)
            .filter(node -> (POLYGON.contains(node.getBounds())))
            .collect(Collectors.toList());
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
                // Only even indices are x slots; selectedPointIndex is the index of the x value in
                // the flat array.
                for (int i = 0; i < LENGTH - 1; i += 2) {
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
        return Helper.getBoundsFromNodes(NODES);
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
        final double FONT_SIZE = Helper.clamp(1, 28.8, canvasScale * FONT_SCALE_FACTOR);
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
                        case PathIterator.MOVE_TO   -> dndCtx.moveTo(seg[0], seg[1]);
                        case PathIterator.LINE_TO   -> dndCtx.lineTo(seg[0], seg[1]);
                        case PathIterator.QUAD_TO   -> dndCtx.quadraticCurveTo(seg[0], seg[1], seg[2], seg[3]);
                        case PathIterator.BEZIER_TO -> dndCtx.bezierCurveTo(seg[0], seg[1], seg[2], seg[3], seg[4], seg[5]);
                        case PathIterator.CLOSE     -> dndCtx.closePath();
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

        // The overlay canvas is always cleared, so a hidden scale overlay leaves nothing behind.
        overlayCtx.clearRect(0, 0, WIDTH, HEIGHT);
        if (getScaleOverlayVisible()) {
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
        CTX.save();
        // Dashes and line width are reset by restore() so callers keep their own settings.
        if (DASHED) { CTX.setLineDashes(4, 2, 1, 2); }
        CTX.setLineWidth(LINE_WIDTH);
        CTX.setFill(FILL);
        CTX.setStroke(STROKE);

        // The path must have at least one point, or get(0) throws. The first point is visited
        // again by the loop and once more at the end, so the outline is closed explicitly before
        // closePath.
        final Point P1 = PATH.getPointsInclDuplicates().get(0);
        CTX.beginPath();
        CTX.moveTo(P1.getX(), P1.getY());
        for (Point p : PATH.getPointsInclDuplicates()) { CTX.lineTo(p.getX(), p.getY()); }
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
                    case PathIterator.MOVE_TO -> CTX.moveTo(seg[0], seg[1]); // move to
                    case PathIterator.LINE_TO -> CTX.lineTo(seg[0], seg[1]); // line to
                    case PathIterator.CLOSE   -> CTX.closePath();            // close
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
                    case PathIterator.MOVE_TO -> {
                        CTX.fillRect(seg[0] - halfRectSize, seg[1] - halfRectSize, rectSize, rectSize);
                        CTX.strokeRect(seg[0] - halfRectSize, seg[1] - halfRectSize, rectSize, rectSize);
                    }
                    case PathIterator.LINE_TO -> {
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
        Paint fill = getSelectionStroke();
        Color stroke          = Color.WHITE;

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
                case PathIterator.MOVE_TO -> { // move to
                    selectedPathPoints.add(new PathPoint(seg[0], seg[1], PathPoint.STD_POINT, PathIterator.MOVE_TO));
                }
                case PathIterator.LINE_TO -> { // line to
                    selectedPathPoints.add(new PathPoint(seg[0], seg[1], PathPoint.STD_POINT, PathIterator.LINE_TO));
                }
                case PathIterator.QUAD_TO -> { // quad to
                    selectedPathPoints.add(new PathPoint(seg[0], seg[1], PathPoint.CTRL_POINT_1, PathIterator.QUAD_TO));
                    selectedPathPoints.add(new PathPoint(seg[2], seg[3], PathPoint.STD_POINT, PathIterator.QUAD_TO));
                }
                case PathIterator.BEZIER_TO -> { // cubic to
                    selectedPathPoints.add(new PathPoint(seg[0], seg[1], PathPoint.CTRL_POINT_1, PathIterator.BEZIER_TO));
                    selectedPathPoints.add(new PathPoint(seg[2], seg[3], PathPoint.CTRL_POINT_2, PathIterator.BEZIER_TO));
                    selectedPathPoints.add(new PathPoint(seg[4], seg[5], PathPoint.STD_POINT, PathIterator.BEZIER_TO));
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
                case PathPoint.STD_POINT -> { // Point
                    // A control point that sits exactly on its anchor is not drawn, so no handle
                    // shows up for a degenerate curve.
                    if (lastPoint.getType() > 0 && !lastPoint.equals(point)) {
                        CTX.strokeLine(lastPoint.getX(), lastPoint.getY(), point.getX(), point.getY());
                        drawCircularHandle(CTX, lastPoint.x, lastPoint.y, CTRL_POINT_FILL, CTRL_POINT_STROKE);
                    }
                    if (nextPoint.getType() > 0) CTX.strokeLine(point.getX(), point.getY(), nextPoint.getX(), nextPoint.getY());
                    // An anchor that comes from a move-to gets the move-to color, which marks
                    // where each subpath starts.
                    drawRectangularHandle(CTX, point.x, point.y, CTRL_POINT_FILL, PathIterator.MOVE_TO == point.getSegType() ? START_POINT_FILL : CTRL_POINT_STROKE);
                }
                case PathPoint.CTRL_POINT_1, PathPoint.CTRL_POINT_2 -> { // Control Point 1 or Control Point 2
                    if (PathPoint.STD_POINT == lastPoint.getType()) {
                        CTX.strokeLine(lastPoint.getX(), lastPoint.getY(), point.getX(), point.getY());
                        drawRectangularHandle(CTX, lastPoint.x, lastPoint.y, CTRL_POINT_FILL, PathIterator.MOVE_TO == lastPoint.getSegType() ? START_POINT_FILL : CTRL_POINT_STROKE);
                    }
                    if (PathPoint.STD_POINT == nextPoint.getType()) CTX.strokeLine(point.getX(), point.getY(), nextPoint.getX(), nextPoint.getY());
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

        // selectedPointIndex is read as the x slot in the flat coordinate array, with y at the
        // next slot; -1 means no point is selected. Only index < length is checked, so an odd
        // index or the last index would read past the end.
        if (selectedPointIndex >= 0) {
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
        // pixels by dividing out the image scale; any other factor shows meters of those image
        // pixels with one decimal place.
        final String  DIST_TEXT      = getMeterForPixel() == 1 ? String.format(Locale.US, "%.0fpx", (DIST / imageScaleX)) : String.format(Locale.US, "%.1fm", pixelToMeter(DIST / imageScaleX));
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


    // ******************** Drawing *******************************************
    protected void drawMeasurePathTool(final GraphicsContext ctx) {

        ctx.save();
        ctx.setLineWidth(lineWidth1px);
        ctx.setStroke(getMeasureToolStroke());
        ctx.setFont(Font.font("Monospaced", fontSizeSmall));


        // Expects at least one measure point; an empty list fails here.
        Point point     = measurePoints.get(0);
        Point lastPoint = new Point(point);
        double dist    = 0d;

        // Draw first circle
        ctx.strokeOval(point.getX() - circleRadius, point.getY() - circleRadius, circleSize, circleSize);

        ctx.beginPath();
        ctx.moveTo(point.getX(), point.getY());
        int size = measurePoints.size();
        for (int i = 1 ; i < size ; i++) {
            point = measurePoints.get(i);
            ctx.setStroke(getMeasureToolStroke());
            ctx.lineTo(point.getX(), point.getY());
            ctx.stroke();


            // Draw point as circle
            ctx.strokeOval(point.getX() - circleRadius, point.getY() - circleRadius, circleSize, circleSize);

            // dist is cumulative along the path, so each label shows the total length from the
            // first point up to that point.
            dist += Helper.distance(lastPoint, point);

            String distText;
            if (getMeterForPixel() == 1.0) {
                // dist is in canvas pixels; dividing by imageScaleX turns it into image pixels. A
                // meter-per-pixel factor of exactly 1.0 is taken to mean no calibration, so pixels
                // are shown instead of meters.
                distText = String.format(Locale.US, "%.0fpx", dist / imageScaleX);
            } else {
                distText = String.format(Locale.US, "%.1fm", pixelToMeter(dist / imageScaleX));
            }

            ctx.setStroke(getMeasureToolTextFill());
            ctx.strokeText(distText, point.getX() + fontSizeSmall, point.getY());

            // lastPoint is a separate copy, so updating it does not change the stored measure
            // point.
            lastPoint.set(point);
        }
        ctx.restore();
    }

    protected void drawPolygonLasso(final GraphicsContext ctx) {

        List<Point> lassoPoints = polygonLasso.getPointsInclDuplicates();
        if (lassoPoints.isEmpty()) { return; }

        ctx.save();
        ctx.setLineWidth(lineWidth1px);
        ctx.setStroke(getSelectionToolStroke());

        double x = lassoPoints.get(0).x;
        double y = lassoPoints.get(0).y;


        ctx.beginPath();
        ctx.moveTo(x, y);
        int size = lassoPoints.size();
        for (int i = 1 ; i < size ; i++) {
            x = lassoPoints.get(i).x;
            y = lassoPoints.get(i).y;
            ctx.lineTo(x, y);
        }
        ctx.stroke();

        // Rubber-band segment from the last fixed lasso point to the current mouse position.
        ctx.strokeLine(x, y, mouseXInView, mouseYInView);

        ctx.restore();
    }

    protected void drawImage(final GraphicsContext ctx) {
        if (null == image) { return; }
        ctx.save();
        // Copies the viewport region of the source image, stretched over the whole canvas; this is
        // where zoom and pan become visible.
        ctx.drawImage(image, viewport.getX(), viewport.getY(), viewport.getWidth(), viewport.getHeight(),
                             0, 0, canvasDim.getWidth(), canvasDim.getHeight());
        ctx.restore();
    }

    protected void drawScaleOverlay(final GraphicsContext ctx) {
        ctx.save();
        final double zoom = getZoom();
        double x1;
        double x2;
        double y;
        final double step        = width / 10d;
              double meters      = 5d;
              double length      = meterToPixel(meters * imageScaleX) * zoom;

              // The bar length is bucketed by how many tenths of the view width 5 m would span
              // after zoom: shorter than one tenth labels 50 m, under three 10 m, under five 5 m,
              // under seven 2 m, otherwise 1 m. Because step is divided by zoom again while length
              // is multiplied by it, zoom enters the comparison squared.
              if (length < step / zoom) { meters = 50d; } else if (length < 3 * step / zoom) { meters = 10d; } else if (length < 5 * step / zoom) {
                  meters = 5d;
              } else if (length < 7 * step / zoom) { meters = 2d; } else { meters = 1d; }
            // The length is recomputed for the chosen meter count, so the drawn bar always matches
            // its label.
            length = meterToPixel(meters * imageScaleX) * getZoom();
        switch (getScaleOverlayPosition()) {
            case TOP_LEFT -> {
                x1 = 30d;
                x2 = x1 + length;
                y  = 40d;
            }
            case TOP_RIGHT -> {
                x1 = width - 30d;
                x2 = x1 - length;
                y  = 40d;
            }
            case BOTTOM_RIGHT -> {
                x1 = width - 30d;
                x2 = x1 - length;
                y  = height - 40d;
            }
            case BOTTOM_LEFT -> {
                x1 = 30d;
                x2 = x1 + length;
                y  = height - 40d;
            }
            default -> {
                x1 = width - 30d;
                x2 = x1 - length;
                y  = height - 40d;
            }
        }
        ctx.setStroke(getScaleOverlayStroke());
        ctx.strokeLine(x1, y, x2, y);
        ctx.strokeLine(x1, y - 2d, x1, y + 2d);
        ctx.strokeLine(x2, y - 2d, x2, y + 2d);

        ctx.setFill(getScaleOverlayStroke());
        ctx.setFont(Font.font(14));
        ctx.setTextAlign(TextAlignment.CENTER);
        ctx.fillText(String.format(Locale.US, "%.0fm", meters), x1 + (x2 - x1) / 2d, y - 5d);

        ctx.restore();
    }

    protected void drawNodes(final GraphicsContext ctx) {
        ctx.save();
        List<Path> shapes      = new ArrayList<>();
        List<Path> shapesOnTop = new ArrayList<>();
        for (GNode node : nodes) {
            shapes.addAll(node.getVisibleShapesNotOnTop());
            shapesOnTop.addAll(node.getVisibleShapesOnTop());
        }
        for (Path shape : shapes) {
            // Shapes flagged as on-top are drawn in a second pass so they always paint over the
            // others.
            shape.draw(ctx, true, true, minDim, lineWidth1_5px);
        }
        for (Path shape : shapesOnTop) {
            shape.draw(ctx, true, true, minDim, lineWidth1_5px);
        }
        ctx.restore();
    }

    protected void drawNodesInViewport(final GraphicsContext ctx) {
        ctx.save();
        List<Path> shapes      = new ArrayList<>();
        List<Path> shapesOnTop = new ArrayList<>();
        for (GNode<Path> node : nodesToRender) {
            shapes.addAll(node.getVisibleShapesNotOnTop());
            shapesOnTop.addAll(node.getVisibleShapesOnTop());
        }
        for (Path shape : shapes) {
            final double lineWidth = shape.getLineWidth();
            // A width of exactly 1 is drawn with the fixed 1.5px width instead of being scaled by
            // zoom.
            if (lineWidth == 1) {
                shape.draw(ctx, true, true, minDim, lineWidth1_5px);
            } else {
                // Widths other than 1 are divided by canvasScale so strokes keep a steady
                // on-screen thickness when zoomed, bounded between a tenth of the nominal width
                // and the nominal width itself.
                shape.draw(ctx, true, true, minDim, Helper.clamp(lineWidth / 10, lineWidth, lineWidth / canvasScale));
            }
        }
        for (Path shape : shapesOnTop) {
            final double lineWidth = shape.getLineWidth();
            if (lineWidth == 1) {
                shape.draw(ctx, true, true, minDim, lineWidth1_5px);
            } else {
                shape.draw(ctx, true, true, minDim, Helper.clamp(lineWidth / 10, lineWidth, lineWidth / canvasScale));
            }
        }
        ctx.restore();
    }



    // ******************** Private methods ***********************************
    private void resize() {
        width  = getWidth() - getInsets().getLeft() - getInsets().getRight();
        height = getHeight() - getInsets().getTop() - getInsets().getBottom();

        // A zero or negative size (before layout, or insets larger than the region) leaves every
        // layer and scale unchanged.
        if (width > 0 && height > 0) {
            if (null == image) {
                createDefaultImage((int) width, (int) height);
            }
            if (zoom > 1) {
                zoomToFit();
            }
            pane.setMinSize(width, height);
            pane.setMaxSize(width, height);
            pane.setPrefSize(width, height);
            pane.relocate((getWidth() - width) * 0.5, (getHeight() - height) * 0.5);

            scrollPane.setMinSize(width, height);
            scrollPane.setMaxSize(width, height);
            scrollPane.setPrefSize(width, height);
            scrollPane.setPrefViewportWidth(imageWidth);
            scrollPane.setMinViewportWidth(imageWidth);
            scrollPane.setPrefViewportHeight(imageHeight);
            scrollPane.setMinViewportHeight(imageHeight);
            scrollPane.setViewportBounds(new BoundingBox(0, 0, width, height));
            scrollPaneVPBounds = scrollPane.getViewportBounds();
            double scrollPaneContentWidth  = scrollPaneVPBounds.getWidth();
            double scrollPaneContentHeight = scrollPaneVPBounds.getHeight();

            // Read before canvasDim is updated so deltaNodeScale can compare the new canvas width
            // with the previous one.
            final double oldCanvasWidth = canvasDim.getWidth();
            final double aspectRatio    = imageWidth / imageHeight;

            final double viewportRatio = scrollPaneContentWidth / scrollPaneContentHeight;
            adaptedWidth  = imageWidth;
            adaptedHeight = imageHeight;
            // Fits the image inside the viewport while keeping its aspect ratio: both adapted
            // sides are scaled by the same factor. Example: a 2000x1000 image in an 800x600
            // viewport has viewportRatio 1.33 < 2, so it takes the else branch with factor 0.6,
            // giving 1200x600.
            if (viewportRatio > aspectRatio) { // wider than high
                adaptedHeight *= scrollPaneContentWidth / imageWidth;
                adaptedWidth  *= scrollPaneContentWidth / imageWidth;
            } else {                                // higher than wide
                adaptedHeight *= scrollPaneContentHeight / imageHeight;
                adaptedWidth  *= scrollPaneContentHeight / imageHeight;
            }
            canvasDim.set(adaptedWidth, adaptedHeight);

            resizeLayer(imageLayer, adaptedWidth, adaptedHeight);
            resizeLayer(bottomLayer, adaptedWidth, adaptedHeight);
            // The text layer spans the whole region instead of the adapted image size.
            resizeLayer(textLayer, width, height);
            resizeLayer(toolLayer, adaptedWidth, adaptedHeight);
            resizeLayer(dndLayer, adaptedWidth, adaptedHeight);
            resizeLayer(topLayer, adaptedWidth, adaptedHeight);
            // The overlay layer takes the full region width but only the adapted height.
            resizeLayer(overlayLayer, width, adaptedHeight);

            imageScaleX = canvasDim.getWidth() / imageWidth;
            imageScaleY = canvasDim.getHeight() / imageHeight;

            double gridStep = getGridStep() * imageScaleX;

            // Starts the dash pattern a sixth of a grid step before the grid origin, then steps
            // back whole grid steps until the offset is at or below zero, so dashes line up with
            // grid lines from the left and top edges.
            dashOffsetX = gridStartX - gridStep * 1d / 6d;
            // Loops forever if gridStep is zero or negative while the offset is positive.
            while(dashOffsetX > 0) { dashOffsetX -= gridStep; }

            dashOffsetY = gridStartY - gridStep * 1d / 6d;
            while(dashOffsetY > 0) { dashOffsetY -= gridStep; }

            // Ratio of new to old canvas width, used to rescale nodes by the relative change
            // rather than an absolute size.
            deltaNodeScale = canvasDim.getWidth() / oldCanvasWidth;
            if (getScaleNodes()) {
                // A zero ratio is skipped so currentNodeScale is never collapsed to zero.
                if (deltaNodeScale != 0) {
                    currentNodeScale *= deltaNodeScale;
                }
                if (isShowing()) {
                    scaleNodes(deltaNodeScale, false);
                }
            }

            // Hook for subclasses, run after all layer sizes and scales are updated but before the
            // redraw uses them.
            afterResizeBeforeRedraw();

            redraw();
            // Records when the last effective resize happened, in nanoseconds; only set when width
            // and height were both positive.
            lastResize = System.nanoTime();
        }
    }

    protected void afterResizeBeforeRedraw() {}

    private void resizeLayer(Canvas layer, double width, double height) {
        layer.setWidth(width);
        layer.setHeight(height);
    }

    /**
     * Reads the primary screen size, not the window size, so the preferred size is that of the
     * full screen minus insets.
     */
    private void onShowingChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            final Scene scene = getScene();
            setCursor(cursor);
            fireEditorEvent(new EditorIsShowingEvent(this, EditorEventType.IS_SHOWING, true, false));
            if (null != editorIsShowingConsumer) { editorIsShowingConsumer.accept(this); }
            // Everything below needs the window, so nothing below runs while the region is not in
            // a scene.
            if (null == scene) { return; }
            window = scene.getWindow();
            Rectangle2D screenBounds = Screen.getPrimary().getBounds();
            width  = screenBounds.getWidth() - getInsets().getLeft() - getInsets().getRight();
            height = screenBounds.getHeight() - getInsets().getTop() - getInsets().getBottom();
            setPrefSize(width, height);

            // Without an image, a blank writable image of screen size is created so the canvas,
            // viewport and scales have a 1:1 base.
            if (null == getImage() && width > 0 && height > 0) {
                imageWidth    = width;
                imageHeight   = height;
                imageScaleX   = 1;
                imageScaleY   = 1;
                canvasOriginX = 0;
                canvasOriginY = 0;
                image         = new WritableImage((int) imageWidth, (int) imageHeight);
                canvasDim.set(imageWidth, imageHeight);
                viewport.set(0, 0, imageWidth, imageHeight);
                setImage(image);
            } else {
                setImage(getImage());
            }
            // Scale 1.0 applies node scaling without changing size, then the render list is
            // rebuilt for the current viewport.
            scaleNodes(1.0, false);
            updateNodesToRender();

            if (null == scene) { return; }
            window = scene.getWindow();

            crossCursorImage      = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/cross-cursor.png"));
            resizeTopCursorImage  = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/cross-cursor.png"));
            resizeRightCursorImage = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/cross-cursor.png"));
            resizeBottomCursorImage = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/cross-cursor.png"));
            resizeLeftCursorImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/cross-cursor.png"));
            rotateCursorImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/rotate-cursor.png"));
            addCursorImage        = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/add-cursor.png"));
            addCursorCloseImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/add-cursor-close.png"));
            polygonCursorImage        = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/polygon-lasso-cursor.png"));
            polygonCursorCloseImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/polygon-lasso-cursor-close.png"));

            flag1_32blueImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-1_32b.png"));
            flag1_32orangeImage = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-1_32o.png"));
            flag2_32blueImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-2_32b.png"));
            flag2_32orangeImage = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-2_32o.png"));
            flag3_32blueImage   = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-3_32b.png"));
            flag3_32orangeImage = new Image(Editor.class.getResourceAsStream("/eu/hansolo/fx/gedit/icon/flag-3_32o.png"));
        } else {
            fireEditorEvent(new EditorIsShowingEvent(this, EditorEventType.IS_SHOWING, false, true));
        }
    }
    private void onSceneChanged(ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) {
        if (null == newScene) { return; }
        // Bindings need a window; if the scene has none yet, setup waits until one is attached.
        if (null != getScene().getWindow()) {
            initBindings();
        } else {
            // Wait until the scene is attached to a window
            sceneProperty().get().windowProperty().addListener((windowObservable, oldWindow, newWindow) -> {
                if (null == newWindow) { return; }
                initBindings();
            });
        }
    }

    private void onScroll(ScrollEvent e) {
        // While canvasScale is at or below 100 % a positive wheel delta is swallowed without
        // zooming; (int) truncation means a scale of 1.009 still counts as 100 %.
        if ((int)(canvasScale * 100) <= 100 && e.getDeltaY() > 0) {
            e.consume();
        } else {
            final double  dY     = e.getDeltaY();
            final double  deltaY = Math.abs(dY);
            final boolean negative  = dY < 0;
            // Wheel deltas are snapped to fixed zoom steps (100, 50, 20, 10, 5), keeping the sign,
            // so a large wheel or touchpad delta cannot produce an arbitrary jump.
            if (deltaY > 100) {
                zoom(negative ? -100 : 100, getMouseX(), getMouseY(), true);
            } else if (deltaY > 50) {
                zoom(negative ? -50 : 50, getMouseX(), getMouseY(), true);
            } else if (deltaY > 20) {
                zoom(negative ? - 20 : 20, getMouseX(), getMouseY(), true);
            } else if (deltaY > 10) {
                zoom(negative ? -10 : 10, getMouseX(), getMouseY(), true);
            } else {
                zoom(negative ? -5 : 5, getMouseX(), getMouseY(), true);
            }
        }
    }

    private void onMouseEvent(final MouseEvent e) {
        // Tooltip is anchored 10 px right of and 70 px above the pointer in screen coordinates.
        tooltip.setAnchorX(e.getScreenX() + 10);
        tooltip.setAnchorY(e.getScreenY() - 70);
        setMouseXY(e.getX(), e.getY());
        final EventType type = e.getEventType();
        // Modifier and button states are kept in static fields, so all editor instances share the
        // latest event's values.
        isCtrlDown        = e.isControlDown();
        isShiftDown       = e.isShiftDown();
        isAltDown         = e.isAltDown();
        isPrimaryButton   = e.isPrimaryButtonDown();
        isSecondaryButton = e.isSecondaryButtonDown();
        if (MouseEvent.MOUSE_ENTERED.equals(type)) {
            mouseEntered();
        } else if (MouseEvent.MOUSE_EXITED.equals(type)) {
            mouseExited();
        } else if (MouseEvent.MOUSE_MOVED.equals(type)) {
            mouseMoved();
        } else if (MouseEvent.MOUSE_PRESSED.equals(type)) {
            // Presses with only a non-primary button do not trigger mousePressed.
            if (isPrimaryButton) {
                mousePressed();
            }
        } else if (MouseEvent.MOUSE_DRAGGED.equals(type)) {
            mouseDragged(e);
        } else if (MouseEvent.MOUSE_RELEASED.equals(type)) {
            mouseReleased();
        } else if (MouseEvent.MOUSE_CLICKED.equals(type)) {
            // The click count is stored before mouseClicked runs so the handler can tell single
            // from double clicks.
            mouseClicks = e.getClickCount();
            mouseClicked();
        }
    }
}
