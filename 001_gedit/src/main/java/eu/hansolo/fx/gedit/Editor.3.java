package eu.hansolo.fx.gedit;
import eu.hansolo.fx.gedit.event.EditorAlignPosEvent;
import eu.hansolo.fx.gedit.event.EditorImageEvent;
import eu.hansolo.fx.gedit.event.EditorScalePosEvent;
import eu.hansolo.fx.gedit.event.EditorScalingEvent;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.Rectangle;
import eu.hansolo.fx.gedit.location.Location;
import eu.hansolo.fx.gedit.tools.AlignPos;
import eu.hansolo.fx.gedit.tools.Alignment;
import eu.hansolo.fx.gedit.tools.CtxDimension;
import eu.hansolo.fx.gedit.tools.Flag;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tree.GNode;
import java.util.function.Consumer;
import javafx.beans.DefaultProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;

@DefaultProperty("children")
public class Editor extends Region {
    // Layer order in the canvasGroup
    // - ImageLayer
    // - Canvas (bottomLayer)
    // - Canvas (toolLayer)
    // - Canvas (dndLayer)
    // - Canvas (topLayer)
    protected              Rectangle                    viewport;
    protected              Bounds                       scrollPaneVPBounds;
    protected              Canvas                       imageLayer;
    protected              GraphicsContext              imageCtx;
    protected              Canvas                       bottomLayer;
    protected              GraphicsContext              bottomCtx;
    protected              Canvas                       textLayer;
    protected              GraphicsContext              textCtx;
    protected              Canvas                       toolLayer;
    protected              GraphicsContext              toolCtx;
    protected              Canvas                       dndLayer;
    protected              GraphicsContext              dndCtx;
    protected              Canvas                       topLayer;
    protected              GraphicsContext              topCtx;
    protected              Canvas                       overlayLayer;
    protected              GraphicsContext              overlayCtx;
    protected              Image                        image;
    protected              Group                        canvasGroup;
    protected              ScrollPane                   scrollPane;
    protected              Pane                         pane;
    private static         long                         delayBeforeResize;
    private                double                       zoom;
    private                boolean                      scaleNodes;
    private                double                       alignScaleX;
    private                double                       alignScaleY;
    private                AlignPos                     alignPos1;
    private                AlignPos                     alignPos2;
    private                AlignPos                     alignPos3;
    private                Alignment                    alignment;
    private                boolean                      _alignmentFlagsVisible;
    private                BooleanProperty              alignmentFlagsVisible;
    private                AlignPos                     scalePos1;
    private                AlignPos                     scalePos2;
    private                boolean                      _scalingFlagsVisible;
    private                BooleanProperty              scalingFlagsVisible;
    private                boolean                      _opacityPatternVisible;
    private                BooleanProperty              opacityPatternVisible;
    protected              boolean                      transparentBackground;
    private                boolean                      _imageVisible;
    private                BooleanProperty              imageVisible;
    private                boolean                      _crossHairVisible;
    private                BooleanProperty              crossHairVisible;
    protected              double                       imageWidth;
    protected              double                       imageHeight;
    protected              double                       imageScaleX;
    protected              CtxDimension                 canvasDim;
    protected              ObservableList<GNode<Path>>  selectedNodes;
    protected              double                       currentNodeScale;
    protected              BooleanBinding               showing;
    private                Tooltip                      tooltip;
    protected              ObservableList<GNode<Path>>  nodes;
    private                ListChangeListener<GNode<Path>> nodeListChangeListener;
    protected              ListChangeListener<GNode<Path>> selectedNodeListChangeListener;
    protected              InvalidationListener         selectionTypeListener;
    private                EventHandler<MouseEvent>     mouseFilter;
    private                EventHandler<ScrollEvent>    scrollFilter;
    private                InvalidationListener         scrollPaneListener;
    protected              Consumer<AlignPos>           alignPos1Consumer;
    protected              Consumer<AlignPos>           alignPos2Consumer;
    protected              Consumer<AlignPos>           alignPos3Consumer;
    protected              Consumer<Alignment>          alignmentConsumer;
    protected              Consumer<AlignPos>           scalePos1Consumer;
    protected              Consumer<AlignPos>           scalePos2Consumer;
    protected              Consumer<Void>               scalingConsumer;
    private                ChangeListener<Number>       resizeListener;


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
                setPrefSize(1280.0, 1024.0);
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
            sceneProperty().addListener((observable, oldScene, newScene) -> _lambda$registerListeners$13(observable, (Scene) oldScene, (Scene) newScene));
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
        showing.addListener((observable, oldValue, newValue) -> _lambda$initBindings$15(observable, oldValue, newValue));
    }


    // ******************** Public Methods ************************************
    @Override public void layoutChildren() { super.layoutChildren(); }

    /**
     * The minimum size is 5 px and the maximum is 8192 px in each direction. Layout never sizes
     * the editor outside that range.
     */
    @Override protected double computeMinWidth(final double HEIGHT)  { return 5; }
    @Override protected double computeMinHeight(final double WIDTH)  { return 5; }
    @Override protected double computePrefWidth(final double HEIGHT) { return super.computePrefWidth(HEIGHT); }
    @Override protected double computePrefHeight(final double WIDTH) { return super.computePrefHeight(WIDTH); }
    @Override protected double computeMaxWidth(final double HEIGHT)  { return 8192; }
    @Override protected double computeMaxHeight(final double WIDTH)  { return 8192; }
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

        // Meters per pixel is the geographic distance divided by the pixel distance. For example,
        // 500 m between points 250 px apart gives 2.0.
        double distanceP1toP2inPx = alignPos1.getXY().distanceTo(alignPos2.getXY());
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
     * This clears both scale points, sets 1 m per pixel, redraws, and notifies the consumer with
     * no argument.
     */
    public void resetScaling() {
        scalePos1.reset();
        scalePos2.reset();
        setMeterForPixel(1);
        redraw();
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
}
