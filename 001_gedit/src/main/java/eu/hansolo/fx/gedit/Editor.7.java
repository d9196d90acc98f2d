package eu.hansolo.fx.gedit;
import eu.hansolo.fx.gedit.event.EditorAnchorEvent;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.anchor.Anchor;
import eu.hansolo.fx.gedit.tree.GNode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import javafx.beans.DefaultProperty;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.DoublePropertyBase;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;

@DefaultProperty("children")
public class Editor extends Region {

    protected final Cursor                       cursor                          = Cursor.DEFAULT;
    protected       Image                        flag1_32blueImage;
    protected       Image                        flag1_32orangeImage;
    protected       Image                        flag2_32blueImage;
    protected       Image                        flag2_32orangeImage;
    protected       Image                        flag3_32orangeImage;
    /**
     * The marker sizes are static, so setting them on one editor changes them for every Editor
     * instance.
     */
    protected static double                      markerRectSize;
    protected static double                      markerHalfRectSize;
    protected static double                      markerSmallRectSize;
    protected static double                      markerHalfSmallRectSize;
    protected static double                      markerCircleSize;
    protected static double                      markerCircleRadius;
    protected static double                      markerCrossSize;
    protected static double                      markerHalfCrossSize;

    /**
     * graphic settings
     */
    protected Canvas                        topLayer;
    private Anchor anchor;
    private GNode<Path>                     copiedNode;
    private BooleanProperty                 addTemplate;

    /**
     * admin properties
     */
    private boolean                         _nodesCanOverlap;
    private BooleanProperty                 nodesCanOverlap;
    private boolean                         _measureOnMove;
    private BooleanProperty                 measureOnMove;
    private boolean                         _measureAngleVisible;
    private BooleanProperty                 measureAngleVisible;
    private boolean                         _addAlignFlag1;
    private BooleanProperty                 addAlignFlag1;
    private boolean                         _addAlignFlag2;
    private BooleanProperty                 addAlignFlag2;
    private boolean                         _addAlignFlag3;
    private BooleanProperty                 addAlignFlag3;
    private boolean                         _addScaleFlag1;
    private BooleanProperty                 addScaleFlag1;
    private boolean                         _addScaleFlag2;
    private BooleanProperty                 addScaleFlag2;
    private boolean                         _addPolygonLasso;
    private BooleanProperty                 addPolygonLasso;
    protected Path                          polygonLasso;
    protected boolean                       polygonLassoCanBeClosed;
    protected double                        currentNodeScale;
    private Supplier<GNode<Path>>           templateSupplier;
    protected GNode<Path>                   template;
    protected List<GNode<Path>>             allowedNodes;
    private boolean                         allowedNodesExplicitly;
    private double                          _renderingThreshold;
    private DoubleProperty                  renderingThreshold;
    protected double                        gridRenderThreshold;
    protected BooleanBinding                showing;
    private boolean                         _zoomEnabled;
    private BooleanProperty                 zoomEnabled;
    private boolean                         _mouseDragSelectionEnabled;
    private BooleanProperty                 mouseDragSelectionEnabled;

    /**
     * technical properties
     */
    protected ObservableList<GNode<Path>>   nodes;
    private EventHandler<ScrollEvent>       scrollFilter;


    /**
     * CALLBACKS
     */
    protected Consumer<Pos> anchorPositionConsumer;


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
        markerCircleSize   = 8;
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
        markerRectSize     = 8;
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
        markerSmallRectSize     = 6;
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
        markerCrossSize = 6;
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
    public void addTemplate(final GNode<Path> TEMPLATE, final List<? extends GNode<Path>> ALLOWED_NODES, final boolean EXPLICTLY) {
        if (null == TEMPLATE) { return; }

        this.allowedNodesExplicitly = EXPLICTLY;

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
            redraw();
        } else {
            renderingThreshold.set(Helper.clamp(1, 30, SIZE));
        }
    }
    public DoubleProperty renderingThresholdProperty() {
        if (null == renderingThreshold) {
            renderingThreshold = new DoublePropertyBase(_renderingThreshold) {
                @Override protected void invalidated() {
                    // The grid threshold is derived here as well, so both paths keep the ratio of
                    // one tenth before redrawing.
                    gridRenderThreshold = get() / 10.0;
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
        // The viewBox starts at 0,0 and spans the combined width and height of the nodes. Nodes
        // with bounds 100,50 to 300,150 give a viewBox of width 200 and height 100.
        RectBounds normedBounds = new RectBounds(0, 0, boundsOfNodes.getWidth(), boundsOfNodes.getHeight());
        String viewBox = normedBounds.toSvgString();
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

}
