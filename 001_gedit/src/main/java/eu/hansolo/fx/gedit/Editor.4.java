package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tools.Alignment;
import eu.hansolo.fx.gedit.tools.CrossHairType;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tree.GNode;
import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.DoublePropertyBase;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;

@DefaultProperty("children")
public class Editor extends Region {
    protected ScrollPane                 scrollPane;
    private   Alignment                  alignment;
    private   boolean                    _crossHairVisible;
    private   BooleanProperty            crossHairVisible;
    private   Paint                      _crossHairStroke;
    private   ObjectProperty<Paint>      crossHairStroke;
    private   CrossHairType              _crossHairType;
    private   ObjectProperty<CrossHairType> crossHairType;
    private   boolean                    _clampToCanvas;
    private   BooleanProperty            clampToCanvas;
    private   boolean                    _snapToGrid;
    private   BooleanProperty            snapToGrid;
    private   double                     _gridOriginX;
    private   DoubleProperty             gridOriginX;
    private   double                     _gridOriginY;
    private   DoubleProperty             gridOriginY;
    private   double                     _gridStep;
    private   DoubleProperty             gridStep;
    private   Paint                      _gridStroke;
    private   ObjectProperty<Paint>      gridStroke;
    private   boolean                    _gridVisible;
    private   BooleanProperty            gridVisible;
    protected double                     gridStartX;
    protected double                     gridStartY;
    private   boolean                    _scaleOverlayVisible;
    private   BooleanProperty            scaleOverlayVisible;
    private   Paint                      _scaleOverlayStroke;
    private   ObjectProperty<Paint>      scaleOverlayStroke;
    private   Pos                        _scaleOverlayPosition;
    private   ObjectProperty<Pos>        scaleOverlayPosition;
    private   boolean                    _textVisible;
    private   BooleanProperty            textVisible;
    protected double                     imageScaleX;
    protected double                     imageScaleY;
    private   DoubleProperty             x;
    private   DoubleProperty             y;
    private   double                     _mouseX;
    private   DoubleProperty             mouseX;
    private   double                     _mouseY;
    private   DoubleProperty             mouseY;
    private   double                     _snappedX;
    private   DoubleProperty             snappedX;
    private   double                     _snappedY;
    private   DoubleProperty             snappedY;
    protected double                     mouseXInView;
    protected double                     mouseYInView;
    private   Paint                      _defaultShapeFill;
    private   ObjectProperty<Paint>      defaultShapeFill;
    private   Paint                      _defaultShapeStroke;
    private   ObjectProperty<Paint>      defaultShapeStroke;
    private   Paint                      _fill;
    private   ObjectProperty<Paint>      fill;
    private   Paint                      _stroke;
    private   ObjectProperty<Paint>      stroke;
    private   Paint                      _selectionToolFill;
    private   ObjectProperty<Paint>      selectionToolFill;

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
            _gridStep = Helper.clamp(5.0, 1000.0, GRID_STEP);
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
                    set(Helper.clamp(5.0, 1000.0, get()));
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
        // Once the alignment is set, the point is turned from x/y into lat/lon; otherwise the raw
        // image coordinates are returned. Either way the caller gets a new Point.
        return new Point(alignment.isAligned() ? new Point(alignment.xyToLatLon(getX(), getY())) : new Point(getX(), getY()));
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
}
