package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.event.EditorEventObserver;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.PathPoint;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tools.AlignPos;
import eu.hansolo.fx.gedit.tools.Alignment;
import eu.hansolo.fx.gedit.tools.CrossHairType;
import eu.hansolo.fx.gedit.tools.CtxBounds;
import eu.hansolo.fx.gedit.tools.CtxDimension;
import eu.hansolo.fx.gedit.tools.SelectionType;
import eu.hansolo.fx.gedit.tools.anchor.Anchor;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeObserver;
import java.util.List;
import java.util.Timer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import javafx.beans.DefaultProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.paint.Paint;
import javafx.stage.Screen;
import javafx.stage.Window;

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

    }
