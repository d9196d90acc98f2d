package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.event.EditorSelectionEvent;
import eu.hansolo.fx.gedit.event.NodeRemovedEvent;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.PathPoint;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tools.SelectionType;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import eu.hansolo.fx.gedit.tree.GNodeType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;

@DefaultProperty("children")
public class Editor extends Region {
    // Cursors
    protected final Cursor cursor                         = Cursor.DEFAULT;
    protected       Image crossCursorImage;
    protected       Image addCursorImage;

    // Measuring
    private boolean                 _measure;
    private BooleanProperty         measure;
    protected Point                 measurePoint1;
    private   boolean               _measurePath;
    private   BooleanProperty       measurePath;
    protected List<Point>           measurePoints;

    // Selection   
    protected ObservableList<GNode<Path>>    selectedNodes;
    private   ObjectProperty<SelectionType>  selectionType;
    private   GNode<Path>                    parentNode;
    protected RectBounds                     selectionBounds;    
    private   boolean                        _shiftAddsToSelection;
    private   BooleanProperty                shiftAddsToSelection;  

    // Adding
    private   boolean               _addEllipse;
    private   BooleanProperty       addEllipse;   
    private   boolean               _addRectangle;
    private   BooleanProperty       addRectangle;
    private   boolean               _addRoundedRectangle;
    private   BooleanProperty       addRoundedRectangle;
    private   boolean               _addLine;
    private   BooleanProperty       addLine;
    private   boolean               _addPath;
    private   BooleanProperty       addPath;
    private   boolean               _addToSelectedNode;
    private   BooleanProperty       addToSelectedNode;
    private   boolean               _addPointToPath;
    private   BooleanProperty       addPointToPath;
    private   boolean               _editPath;
    private   BooleanProperty       editPath;  
    private   boolean               _addTemplate;
    private   BooleanProperty       addTemplate; 
    private   boolean               _snapTemplateToGrid;
    private   BooleanProperty       snapTemplateToGrid;     
    private   Pos                   _templateAnchor;
    private   ObjectProperty<Pos>   templateAnchor;    
    private   boolean               _continuesAdd;
    private   BooleanProperty       continuesAdd;
    private   Function<Path, GNode<Path>> nodeFactory;
    protected GNode<Path>           template;
    protected Path                  selectedPath;
    protected Path                  parentPath;
    protected List<PathPoint>       selectedPathPoints;
    protected int                   selectedPathPointIndex;
    protected int                   selectedPointIndex;

    protected ObservableList<GNode<Path>> nodes;
    protected Consumer<GNode<Path>> nodeRemovedEvtConsumer;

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
                case 0: {
                    double[] itemPoints = selNode.getShape().getPointsNoClone();
                    selNode.getShape().tryToRemovePoint(itemPoints[index], itemPoints[index + 1]);
                    break;
                }
                case 1:
                    // Segment type 2 copies the next pair into this one; for example, with
                    // selectedPointIndex 4, entries 4 and 5 take the values of 6 and 7. The array
                    // is written in place through getPointsNoClone, with nothing removed.
                    if (2 == selectedPathPoint.getSegType()) {
                        double[] shapePoints = selNode.getShape().getPointsNoClone();
                        shapePoints[selectedPointIndex]     = shapePoints[selectedPointIndex + 2];
                        shapePoints[selectedPointIndex + 1] = shapePoints[selectedPointIndex + 3];
                        break;
                    }
                    // Segment type 3 skips one control pair and copies the pair after it; for
                    // example, with selectedPointIndex 4, entries 4 and 5 take 8 and 9.
                    if (3 == selectedPathPoint.getSegType()) {
                        double[] shapePoints = selNode.getShape().getPointsNoClone();
                        shapePoints[selectedPointIndex]     = shapePoints[selectedPointIndex + 4];
                        shapePoints[selectedPointIndex + 1] = shapePoints[selectedPointIndex + 5];
                    }
                    break;
                case 2: {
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
        removeFromSelection(Arrays.asList(selection));
    }
    /**
     * Unlike the other selection changes, this fires no event. It also clears the list it was
     * given, so callers must not pass a list they still need, or an unmodifiable one; the
     * Arrays.asList wrapper from the varargs overload does not support clear.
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
     * Does nothing unless exactly one non-line node is selected. The parent node and parent path
     * are only set through the plain field; once the property exists, its invalidated() takes care
     * of them.
     */
    public void setAddToSelectedNode(final boolean addToSelectedNode) {
        if (SelectionType.SINGLE == getSelectionType()) {
            GNode<Path> selNode = getSelection().get(0);
            if (null == selNode || GNodeShapeType.LINE == selNode.getShapeType()) { return; }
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
}
