/*
 * Builds a desktop drawing editor around an Editor canvas: init creates the sample nodes, the
 * editor, the pickers, the menus and the editor listeners, and start lays out tool bar, tool
 * palette, property panel, status bar and canvas in a BorderPane. Handlers call editor methods on
 * the current selection, while editor callbacks write position, size, rotation, style and names
 * back into the fields and the element list. State is shared through instance fields, so
 * createTopSide must run before createLeftSide, which wires the group buttons it creates. Lengths
 * show in image pixels or meters, chosen by the px/m radio buttons.
 */
package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.event.EditorEventType;
import eu.hansolo.fx.gedit.event.EditorMousePosEvent;
import eu.hansolo.fx.gedit.event.EditorSelectionTypeEvent;
import eu.hansolo.fx.gedit.event.EditorZoomEvent;
import eu.hansolo.fx.gedit.event.NodeDoubleClickEvent;
import eu.hansolo.fx.gedit.event.NodeResizeEvent;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.RectBounds;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.icon.Icons;
import eu.hansolo.fx.gedit.tools.DTO;
import eu.hansolo.fx.gedit.tools.GNodeListCell2;
import eu.hansolo.fx.gedit.tools.Helper;
import eu.hansolo.fx.gedit.tools.LinearGradientD;
import eu.hansolo.fx.gedit.tools.SelectionType;
import eu.hansolo.fx.gedit.tools.anchor.AnchorSelector;
import eu.hansolo.fx.gedit.tools.anglepicker.AnglePicker;
import eu.hansolo.fx.gedit.tools.colorchooser.ColorChooser;
import eu.hansolo.fx.gedit.tools.cornerradii.CornerRadii;
import eu.hansolo.fx.gedit.tools.gradientpicker.GradientPicker;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.GNodeShapeType;
import eu.hansolo.fx.gedit.tree.GNodeType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.jsilhouette.javafx.Almond;
import org.kordamp.jsilhouette.javafx.Arrow;
import org.kordamp.jsilhouette.javafx.Asterisk;
import org.kordamp.jsilhouette.javafx.Cross;
import org.kordamp.jsilhouette.javafx.Donut;
import org.kordamp.jsilhouette.javafx.RegularPolygon;
import org.kordamp.jsilhouette.javafx.Star;

/**
 * JavaFX application whose fields hold every control that more than one method touches. The editor
 * listeners and the panel handlers read each other's controls through these fields instead of
 * passing them around. Many fields are only assigned in the create methods called from start,
 * while the editor listeners are registered in init. Those listeners therefore depend on no editor
 * event arriving before start has built the panels.
 */
public class Demonstrator extends Application {
    /**
     * Status bar text for the mouse position, with one decimal per axis. For example, the point
     * (12.34, 5.0) becomes "x: 12.3 y: 5.0".
     */
    private static final String POSITION_FORMAT    = "x: %.1f y: %.1f";
    /**
     * Zoom factor with no decimals. A zoom of 3.0 shows as "3x", and a fraction is rounded, so 1.5
     * shows as "2x".
     */
    private static final String ZOOM_FORMAT        = "%.0fx";
    /**
     * Meters per image pixel with three decimals. A scale of 0.25 shows as "1px:0.250m".
     */
    private static final String SCALE_FORMAT       = "1px:%.3fm";
    /**
     * Accepts the whole text only if it is empty, all digits, or digits followed by a dot and
     * optional digits. So "", "12", "12." and "12.5" match. Text such as ".5", "-1" or "1e3" does
     * not match.
     */
    private static final Pattern VALID_DOUBLE_PATTERN = Pattern.compile("((\\d*)|(\\d+\\.\\d*))");

    /**
     * Running total filled by the recursive calcNoOfNodes. It is static because that method is
     * static. Nothing resets it, so a second count would add on top of the first.
     */
    private static int           noOfNodes = 0;

    /**
     * Kept from start so the file dialogs have an owner window.
     */
    private Stage                               stage;
    /**
     * One chooser serves every dialog. Each handler replaces its extension filters with setAll
     * before opening it.
     */
    private FileChooser                         fileChooser;
    private FileChooser.ExtensionFilter         imgFilter;
    private FileChooser.ExtensionFilter         gdtFilter;
    /**
     * The drawing canvas. Nearly every handler in this class reads its selection or calls into it.
     */
    private Editor                              editor;
    private ContextMenu                         contextMenu;
    /**
     * Shows the anchor that X and Y are measured from. It is also rotated to match the selected
     * node's rotation angle.
     */
    private AnchorSelector                      anchorSelector;
    private TextField                           xField;
    private TextField                           yField;
    private TextField                           wField;
    private TextField                           hField;
    private TextField                           rField;
    /**
     * When selected, the X/Y/W/H fields read and write image pixels. Otherwise they use meters
     * through editor.pixelToMeter and editor.meterToPixel.
     */
    private RadioButton                         pixel;
    /**
     * The four corner-radius spinners are fields because the selection-changed handler in
     * createRightSide fills in their editor text.
     */
    private Spinner<Double>                     topLeft;
    private Spinner<Double>                     topRight;
    private Spinner<Double>                     bottomRight;
    private Spinner<Double>                     bottomLeft;
    /**
     * Hidden and unmanaged unless a single rounded rectangle is selected, so it takes no layout
     * space otherwise.
     */
    private Pane                                cornerRadiiPane;
    /**
     * Created hidden in createRightMouseButtonMenu and stacked over the canvas in createCenter.
     */
    private ColorPicker                         colorPicker;
    private Label                               zoomLabel;
    private Label                               scalingLabel;
    private Label                               positionLabel;
    private Label                               selectedNodeName;
    private Button                              remove;
    /**
     * These three pickers are built in init, wired in registerListeners and placed into tabs by
     * createTabPane. All three methods use the same instances.
     */
    private ColorChooser                        colorChooser;
    private GradientPicker                      gradientPicker;
    private AnglePicker                         anglePicker;
    private ToggleButton                        pointer;
    private ToggleButton                        polygonLasso;
    private ToggleButton                        editPath;
    private Button                              addToNode;
    /**
     * Updated from the selected node's fill and stroke on selection and on NODE_FILL/NODE_STROKE
     * events.
     */
    private Paint                               fill;
    private Paint                               stroke;
    /**
     * Rebuilt from the gradient stops and the angle each time either picker changes, then applied
     * as the selected node's fill.
     */
    private LinearGradientD                     linearGradient;
    private Button                              flipHorizontal;
    private Button                              flipVertical;
    private Button                              rotateLeft90;
    private Button                              rotateRight90;
    private Button                              moveToBack;
    private Button                              backOne;
    private Button                              forwardOne;
    private Button                              moveToFront;
    private Button                              group;
    private Button                              ungroup;
    private TextField                           distInMetersField;
    private Slider                              lineWidthSlider;
    private TextField                           lineWidthField;
    private ToggleButton                        lineCapRoundButton;
    private ToggleButton                        lineCapButtButton;
    private ToggleButton                        lineCapSquareButton;
    private ToggleButton                        lineJoinRoundButton;
    private ToggleButton                        lineJoinBevelButton;
    private ToggleButton                        lineJoinMiterButton;
    /**
     * Lists every node in the flattened hierarchy, as rebuilt by updateElements. Its selection and
     * the editor's single selection mirror each other.
     */
    private ListView<GNode<Path>>               elements;
    /**
     * Shape templates offered by the Add template tool. It is built once in init and shown beside
     * that button.
     */
    private ContextMenu                         shapesMenu;

    /**
     * The starting nodes handed to the editor in init.
     */
    private List<GNode<Path>>                   nodes;


    /**
     * JavaFX calls init once, before start. It builds the two sample path nodes, the editor and
     * the pickers, then creates the menus and registers the listeners. The listener lambdas read
     * fields that start assigns later, so they only work once start has built the panels.
     */
    @Override public void init() {
        Path                             javaPath = new Path();
        // The path data is given as SVG path commands. Each "Z M" begins a new closed subpath, so
        // several outlines end up in the one Path of this node.
        javaPath.appendSVGPath("M 315.6187 203.0444 L 315.6187 224.3552 C 315.6187 224.3552 305.0695 233.3083 293.5276 233.9958 C 277.5074 232.6427 279.6996 219.4503 279.6996 219.4503 C 280.0494 205.3567 294.0335 203.5518 294.0335 203.5518 C 299.5422 202.6018 315.6187 203.0444 315.6187 203.0444 ZM 265.8717 159.2389 L 268.2325 170.4017 C 268.2325 170.4017 285.0959 164.8203 297.4062 165.4968 C 309.8851 166.6808 315.6187 174.0843 315.6187 176.4905 L 315.6187 190.3594 L 300.4417 190.3594 C 273.5105 190.3594 261.4872 206.5215 261.4872 221.8182 C 261.4872 249.146 284.459 248.203 288.1313 248.203 C 309.8851 248.203 319.4973 234.6723 319.4973 234.6723 L 319.4973 245.3277 L 333.9998 245.3277 L 333.9998 175.9831 C 333.9998 175.9831 334.4231 150.8226 299.4476 150.8226 C 280.0363 150.8226 265.8717 159.2389 265.8717 159.2389 ZM 172.2798 152.4736 L 200.779 245.8351 L 224.5564 245.8351 C 224.5564 245.8351 236.0332 219.5528 241.6294 200.6467 C 246.1763 185.35 252.8868 152.4736 252.8868 152.4736 L 232.9881 152.4736 C 232.9881 152.4736 229.2281 175.742 225.9054 190.8668 C 223.1074 204.4448 214.7756 227.3996 214.7756 227.3996 C 214.7756 227.3996 208.6922 204.816 204.3203 189.1754 C 201.3473 178.1756 192.1786 152.4736 192.1786 152.4736 L 172.2798 152.4736 ZM 142.0944 202.537 L 142.0944 224.3552 C 142.0944 224.3552 132.3884 233.4774 120.8465 234.1649 C 104.8263 232.8118 106.5126 219.6194 106.5126 219.6194 C 106.8624 205.5258 121.3524 203.5518 121.3524 203.5518 C 126.8611 202.6018 142.0944 202.537 142.0944 202.537 ZM 93.1905 159.2389 L 95.5514 170.4017 C 95.5514 170.4017 112.4148 164.8203 124.7251 165.4968 C 137.204 166.6808 142.0944 173.9152 142.0944 176.3214 L 142.0944 190.3594 L 129.1096 190.3594 C 102.1784 190.3594 87.9629 206.6906 87.9629 221.9873 C 87.9629 249.3151 111.7778 248.203 115.4502 248.203 C 137.204 248.203 145.467 234.6723 145.467 234.6723 L 145.467 245.3277 L 161.3186 245.3277 L 161.3186 175.9831 C 161.3186 175.9831 161.7419 150.8226 126.7665 150.8226 C 107.3551 150.8226 93.1905 159.2389 93.1905 159.2389 ZM 54.0675 120 L 54.0675 232.4736 C 54.2361 257.3361 42.3474 262.6638 34 269.1755 L 43.1063 280 C 43.1063 280 55.0793 274.4186 62.4992 267.6532 C 62.4992 267.6532 73.7133 255.8452 73.7133 237.9704 L 73.7133 120 L 54.0675 120 Z");
        GNode<Path>                      java1 = new GNode<>(javaPath, GNodeShapeType.PATH);
        java1.setName("Java", true);
        java1.setFill(Color.WHITE);
        // A transparent stroke means only the fill is drawn for this node.
        java1.setStroke(Color.TRANSPARENT);

        Path                             fxPath = new Path();
        fxPath.appendSVGPath("M 433.1031 153.3706 L 463.4783 197.7193 L 416.228 246.6382 L 446.097 246.6382 L 475.6284 215.1541 L 497.0599 246.8075 L 522.2037 246.8075 L 490.4111 199.9875 L 534.1852 153.3706 L 505.1599 153.3706 L 477.8222 182.9928 L 458.5846 153.3706 L 433.1031 153.3706 ZM 466.6846 120.1937 C 466.6846 120.1937 402.7278 120.363 401.5466 120.1937 C 387.8777 120.1937 373.1964 123.2406 367.4588 151.3394 C 361.4134 180.9459 346.7024 246.8075 346.7024 246.8075 L 369.6526 246.8075 L 380.6214 195.688 L 447.6157 195.688 L 433.2719 175.0371 L 384.5027 175.0371 C 384.5027 175.0371 388.0465 159.295 389.2278 153.3706 C 391.4215 144.23 394.2903 141.5217 400.7028 141.5217 L 462.6346 141.5217 L 466.6846 120.1937 Z");
        GNode<Path> fx = new GNode<>(fxPath, GNodeShapeType.PATH);
        fx.setName("FX", true);
        fx.setFill(Color.web("#4c9bdb"));
        fx.setStroke(Color.TRANSPARENT);

        // The two filters are swapped into the shared fileChooser: images for Load image, .gdt
        // files for import and save.
        imgFilter = new FileChooser.ExtensionFilter("Image Files", "*.jpg", "*.png");
        gdtFilter = new FileChooser.ExtensionFilter("GEdit Files", "*.gdt");
        fileChooser = new FileChooser();

        nodes = new ArrayList<>();
        nodes.add(java1);
        nodes.add(fx);

        // The visual bounds exclude task bars. The canvas takes this size, with fractions cut off
        // by the int casts.
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();

        editor = new Editor((int) screenBounds.getWidth(), (int) screenBounds.getHeight());
        // Loaded as a class-path resource relative to this class's package, then shown as the
        // background image.
        editor.setImage(new Image(Demonstrator.class.getResourceAsStream("hiltrup.png")));
        editor.setImageVisible(true);
        editor.setGridVisible(false);
        editor.setSnapToGrid(false);
        // A grid step of 11 applies once the grid or snap-to-grid is switched on through the menu
        // or the palette.
        editor.setGridStep(11);
        editor.setCrossHairVisible(true);
        editor.setCrossHairStroke(Color.MAGENTA);
        editor.setGridStroke(Color.rgb(0, 0, 0, 0.25));
        editor.setTooltipVisible(true);
        editor.setAlignmentFlagsVisible(true);
        editor.setScalingFlagsVisible(true);
        // The context-menu slider starts at 9, but it only reaches the editor through its change
        // listener. So this value of 12 stays in effect until the slider is moved.
        editor.setRenderingThreshold(12);
        editor.setFocusTraversable(false);
        // Used by the Add template tool. The shape menu later feeds templates to the editor
        // through addTemplate.
        editor.setTemplateAnchor(Pos.CENTER_LEFT);
        editor.setContinuesAdd(false);
        // The editor starts with the two sample nodes, so the element list and the start-up node
        // count include them.
        editor.setNodes(nodes);

        colorChooser   = new ColorChooser();
        gradientPicker = new GradientPicker();
        anglePicker    = new AnglePicker();
        fill           = Color.BLACK;
        stroke         = Color.BLACK;
        // Starts from the pickers' current angle and stops. The gradient observers overwrite both
        // before each use.
        linearGradient = new LinearGradientD(anglePicker.getAngle(), gradientPicker.getStops());

        shapesMenu = createShapeMenu();

        // Must come after colorPicker is needed by nobody yet, but before createCenter, which
        // stacks colorPicker over the canvas. It also sets the contextMenu field that the
        // right-click filter in registerListeners shows.
        createRightMouseButtonMenu();
        // Runs last in init because the handlers need the editor, the pickers and the context menu
        // that the lines above create.
        registerListeners();
    }

    /**
     * Called first in start. Its body is empty.
     */
    private void initOnFXThread() {

    }

    /**
     * Connects editor callbacks, picker observers, key presses and mouse presses to the panels. It
     * also connects the panels back to the editor for colors and gradients.
     */
    private void registerListeners() {
        // Dispatches on the event type. Each case casts the event to the subtype that carries its
        // data, such as the zoom factor or the mouse position.
        editor.setOnEditorEvent(e -> {
            final Editor EDITOR = e.getSrc();
            final EditorEventType TYPE = e.getType();
            switch(TYPE) {
                case SCALING         -> {
                    // The scale comes from the editor rather than from the event, so the label
                    // always shows the editor's current value.
                    double scaling = EDITOR.getMeterForPixel();
                    scalingLabel.setText(String.format(Locale.US, SCALE_FORMAT, scaling));
                }

                case ZOOM            -> zoomLabel.setText(String.format(Locale.US, ZOOM_FORMAT, ((EditorZoomEvent) e).getZoom()));
                case SELECTION       -> {
                    // Only a single selection is mirrored into the list, which allows one selected
                    // row. Selecting that row triggers the list listener, which sets the same node
                    // as the editor selection.
                    if (SelectionType.SINGLE == EDITOR.getSelectionType()) {
                        // The list holds the flattened hierarchy built by updateElements, so child
                        // nodes inside groups can be found here as well.
                        int index = elements.getItems().indexOf(EDITOR.getSelection().get(0));
                        elements.getSelectionModel().select(index);
                        elements.getFocusModel().focus(index);
                    }
                }

                case SELECTION_TYPE  -> {
                    // Enables or disables the position fields and the tools that need exactly one
                    // node. The three branches are SINGLE, NONE, and all other types.
                    if (SelectionType.SINGLE == ((EditorSelectionTypeEvent) e).getSelectionType()) {
                        GNode<Path> selNode = EDITOR.getSelection().get(0);
                        selectedNodeName.setText(selNode.getName());
                        xField.setDisable(false);
                        yField.setDisable(false);
                        // A group's width and height fields are disabled. Its X, Y and rotation
                        // stay editable.
                        wField.setDisable(GNodeType.GROUP == selNode.getNodeType());
                        hField.setDisable(GNodeType.GROUP == selNode.getNodeType());
                        rField.setDisable(false);
                        // Visible and managed are set together, so the radii row both appears and
                        // takes layout space only for rounded rectangles.
                        cornerRadiiPane.setVisible(GNodeShapeType.ROUNDED_RECTANGLE == selNode.getShapeType());
                        cornerRadiiPane.setManaged(GNodeShapeType.ROUNDED_RECTANGLE == selNode.getShapeType());
                        addToNode.setDisable(false);
                    } else if (SelectionType.NONE == ((EditorSelectionTypeEvent) e).getSelectionType()) {
                        // With nothing selected, the fields show "-" and are disabled. The focus
                        // and action handlers only act on a SINGLE selection, so "-" is never
                        // parsed into a node value.
                        selectedNodeName.setText("");
                        anchorSelector.setRotate(0);
                        xField.setText("-");
                        yField.setText("-");
                        wField.setText("-");
                        hField.setText("-");
                        rField.setText("-");
                        xField.setDisable(true);
                        yField.setDisable(true);
                        wField.setDisable(true);
                        hField.setDisable(true);
                        rField.setDisable(true);
                        // Resets the slider control. Its listener writes widths to nodes only
                        // while the editor reports a selection type other than NONE.
                        lineWidthSlider.setValue(0);
                        cornerRadiiPane.setVisible(false);
                        cornerRadiiPane.setManaged(false);
                        addToNode.setDisable(true);
                        elements.getSelectionModel().clearSelection();
                        // Turns the lasso button off so that the palette no longer shows it as the
                        // active tool.
                        polygonLasso.setSelected(false);
                    } else {
                        // This branch covers every other selection type. The single-row list
                        // cannot show several nodes, so its selection is cleared.
                        selectedNodeName.setText("");
                        cornerRadiiPane.setVisible(false);
                        cornerRadiiPane.setManaged(false);
                        addToNode.setDisable(true);
                        elements.getSelectionModel().clearSelection();
                    }
                }

                case NODE_STROKE     -> {
                    // Caches the selected node's stroke after the editor reports a stroke change.
                    // The fill case below does the same for the fill.
                    if (SelectionType.SINGLE == EDITOR.getSelectionType()) { stroke = EDITOR.getSelection().get(0).getStroke(); }
                }
                case NODE_FILL       -> {
                    if (SelectionType.SINGLE == EDITOR.getSelectionType()) { fill = EDITOR.getSelection().get(0).getFill(); }
                }

                // The list cells show node names, so the list is rebuilt when a name changes.
                case NODE_NAME       -> updateElements();


                // In edit-path mode, a double click adds a point at the clicked position.
                // Otherwise it enters edit-path mode, but only for a single node that is editable,
                // is not a line and is not a group.
                case NODE_DBL_CLK    -> {
                    if (EDITOR.getEditPath()) {
                        EDITOR.setAddPointToPath(true);
                        NodeDoubleClickEvent evt = (NodeDoubleClickEvent) e;
                        // setAddPointToPath is switched on before the point is passed, so
                        // addPointToPathAt is called with that mode already active.
                        EDITOR.addPointToPathAt(evt.getMousePosition());

                    } else {
                        boolean isEditable = false;
                        if (SelectionType.SINGLE == EDITOR.getSelectionType()) {
                            GNode<Path> selNode = EDITOR.getSelection().get(0);
                            boolean nodeIsEditable = selNode.isEditable();
                            boolean correctShapeType = GNodeShapeType.LINE != selNode.getShapeType();
                            boolean correctNodeType = GNodeType.GROUP != selNode.getNodeType();
                            isEditable = nodeIsEditable && correctShapeType && correctNodeType;
                        }
                        // Returns from the whole handler lambda, leaving the tool buttons and the
                        // editor mode unchanged.
                        if (!isEditable) return;
                        // setSelected does not fire the button's action handler, so the editor
                        // mode is set on the next line. The selectedProperty listener in
                        // createLeftSide clears the other tool buttons.
                        editPath.setSelected(true);
                        EDITOR.setEditPath(true);
                    }
                }

                case NODE_RESIZE     -> {
                    NodeResizeEvent evt       = (NodeResizeEvent) e;
                    // Canvas values are divided by the image scale to give image pixels. For
                    // example, a node X of 300 at scale 1.5 shows as "200.00 px". In meter mode
                    // that pixel value then goes through pixelToMeter.
                    double          imageScale = EDITOR.getImageScaleX();
                    GNode<Path>     selNode   = evt.getNode();
                    // W and H come from getDeRotatedBounds, as in every refresh in this class,
                    // while X and Y come from the editor's getNodeX and getNodeY.
                    RectBounds      bounds    = selNode.getDeRotatedBounds();
                    if (pixel.isSelected()) {
                        xField.setText(String.format(Locale.US, "%.2f px", (EDITOR.getNodeX(selNode) / imageScale)));
                        yField.setText(String.format(Locale.US, "%.2f px", (EDITOR.getNodeY(selNode) / imageScale)));
                        wField.setText(String.format(Locale.US, "%.2f px", (bounds.getWidth() / imageScale)));
                        hField.setText(String.format(Locale.US, "%.2f px", (bounds.getHeight() / imageScale)));
                    } else {
                        xField.setText(String.format(Locale.US, "%.2f m", EDITOR.pixelToMeter(EDITOR.getNodeX(selNode) / imageScale)));
                        yField.setText(String.format(Locale.US, "%.2f m", EDITOR.pixelToMeter(EDITOR.getNodeY(selNode) / imageScale)));
                        wField.setText(String.format(Locale.US, "%.2f m", EDITOR.pixelToMeter(bounds.getWidth() / imageScale)));
                        hField.setText(String.format(Locale.US, "%.2f m", EDITOR.pixelToMeter(bounds.getHeight() / imageScale)));
                    }
                }
                case MOUSE_POS       -> {
                    // Shown unconverted, exactly as the event reports it.
                    Point mousePos = ((EditorMousePosEvent) e).getPos();
                    positionLabel.setText(String.format(Locale.US, POSITION_FORMAT, mousePos.getX(), mousePos.getY()));
                }
            }
        });
        // An InvalidationListener fires only after the property has been read since its last
        // change. Calling editor.getSelectionType() here reads it each time, so every later change
        // fires again.
        editor.selectionTypeProperty().addListener(o -> {
            switch(editor.getSelectionType()) {
                case SINGLE -> {
                    // The first selected node decides the fill, stroke, line style and group
                    // buttons.
                    GNode selNode = editor.getSelection().get(0);
                    remove.setDisable((null == selNode && editor.getSelection().isEmpty()));
                    fill   = selNode.getFill();
                    stroke = selNode.getStroke();
                    // Only solid colors go into the color chooser. A gradient fill or stroke
                    // leaves the chooser as it was.
                    if (fill instanceof Color)   { colorChooser.setFill((Color) fill);     }
                    if (stroke instanceof Color) { colorChooser.setStroke((Color) stroke); }
                    // A single group can be ungrouped but not grouped again. A single plain node
                    // can do neither.
                    if (GNodeType.GROUP == selNode.getNodeType()) {
                        group.setDisable(true);
                        ungroup.setDisable(false);
                    } else {
                        group.setDisable(true);
                        ungroup.setDisable(true);
                    }
                    // Setting the slider fires its listener, which writes the same width back to
                    // the selected node.
                    lineWidthSlider.setValue(selNode.getLineWidth());
                    // These buttons share a ToggleGroup, so selecting one deselects the others.
                    // setSelected does not fire their action handlers, so the node's cap is not
                    // rewritten.
                    switch(selNode.getLineCap()) {
                        case ROUND  -> lineCapRoundButton.setSelected(true);
                        case BUTT   -> lineCapButtButton.setSelected(true);
                        case SQUARE -> lineCapSquareButton.setSelected(true);
                    }
                    switch(selNode.getLineJoin()) {
                        case ROUND  -> lineJoinRoundButton.setSelected(true);
                        case BEVEL  -> lineJoinBevelButton.setSelected(true);
                        case MITER  -> lineJoinMiterButton.setSelected(true);
                    }

                    // Arranging, flipping and rotating work on one node only. Their handlers also
                    // check for SINGLE before acting.
                    moveToBack.setDisable(false);
                    backOne.setDisable(false);
                    forwardOne.setDisable(false);
                    moveToFront.setDisable(false);
                    flipHorizontal.setDisable(false);
                    flipVertical.setDisable(false);
                    rotateLeft90.setDisable(false);
                    rotateRight90.setDisable(false);
                }
                case MULTI  -> {
                    // Several selected nodes can be grouped but not arranged, flipped or rotated.
                    group.setDisable(false);
                    ungroup.setDisable(true);
                    moveToBack.setDisable(true);
                    backOne.setDisable(true);
                    forwardOne.setDisable(true);
                    moveToFront.setDisable(true);
                    flipHorizontal.setDisable(true);
                    flipVertical.setDisable(true);
                    rotateLeft90.setDisable(true);
                    rotateRight90.setDisable(true);
                }
                case NONE   -> {
                    // Flip and rotate are not touched here. Their handlers do nothing unless the
                    // selection is SINGLE.
                    group.setDisable(true);
                    ungroup.setDisable(true);
                    moveToBack.setDisable(true);
                    backOne.setDisable(true);
                    forwardOne.setDisable(true);
                    moveToFront.setDisable(true);
                }
            }
        });

        // With one node selected, the chosen color goes to that node. Otherwise it becomes the
        // editor's own fill or stroke, which the shape menu copies into new templates through
        // editor.getFill() and getStroke(). A MULTI selection therefore changes the editor
        // default, not the selected nodes.
        colorChooser.addColorChooserObserver(obs -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                switch(obs.getType()) {
                    case FILL   -> selNode.setFill(colorChooser.getFill());
                    case STROKE -> selNode.setStroke(colorChooser.getStroke());
                }
            } else {
                switch(obs.getType()) {
                    case FILL   -> editor.setFill(colorChooser.getFill());
                    case STROKE -> editor.setStroke(colorChooser.getStroke());
                }
            }
            // Redraws after either kind of change so the new color shows at once.
            editor.drawBottomLayer();
        });

        // The gradient angle is the picker angle plus the node's rotation, so the gradient turns
        // with the node. A picker angle of 45 on a node rotated by 30 gives 75.
        gradientPicker.addGradientObserver(o -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                linearGradient.setStops(gradientPicker.getStops());
                linearGradient.setAngle(anglePicker.getAngle() + editor.getSelection().get(0).getRotationAngle());
                editor.getSelection().get(0).setFill(linearGradient.get());
            }
        });

        // Same computation as the gradient observer. Both refresh the stops and the angle, so
        // either picker can change first.
        anglePicker.angleProperty().addListener(o -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                linearGradient.setStops(gradientPicker.getStops());
                linearGradient.setAngle(anglePicker.getAngle() + editor.getSelection().get(0).getRotationAngle());
                editor.getSelection().get(0).setFill(linearGradient.get());
            }
        });

        // Key events go to the focus owner, and neither the editor nor its scroll pane takes the
        // focus on its own, so a press on the canvas gives the editor the focus for these keys.
        editor.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> editor.requestFocus());
        // The arrow keys move every selected node by one unit. Ctrl+C copies a single node, Ctrl+V
        // pastes, and Escape calls editor.interrupt.
        editor.setOnKeyPressed(e -> {
            final KeyCode       KEY_CODE       = e.getCode();
            final SelectionType SELECTION_TYPE = editor.getSelectionType();
            final boolean       IS_SHIFT_DOWN  = e.isShiftDown();
            final boolean       IS_ALT_DOWN    = e.isAltDown();
            final boolean       IS_CTRL_DOWN   = e.isControlDown();

            switch (KEY_CODE) {
                // Copy needs exactly one selected node. Paste on the next line runs whatever the
                // selection is.
                case C        -> { if (IS_CTRL_DOWN && SelectionType.SINGLE == SELECTION_TYPE) { editor.copyNode(editor.getSelection().get(0)); }}
                case V        -> { if (IS_CTRL_DOWN) { editor.pasteNode(); }}
                case ESCAPE   -> editor.interrupt();
                case UP       -> { if (SelectionType.NONE != SELECTION_TYPE) { editor.getSelection().forEach(node -> node.translateBy(0, -1, true)); }}
                case RIGHT    -> { if (SelectionType.NONE != SELECTION_TYPE) { editor.getSelection().forEach(node -> node.translateBy(1, 0, true)); }}
                case DOWN     -> { if (SelectionType.NONE != SELECTION_TYPE) { editor.getSelection().forEach(node -> node.translateBy(0, 1, true)); }}
                case LEFT     -> { if (SelectionType.NONE != SELECTION_TYPE) { editor.getSelection().forEach(node -> node.translateBy(-1, 0, true)); }}
            }
            // An arrow key left unconsumed would move the focus away from the editor.
            if (KEY_CODE.isArrowKey()) { e.consume(); }

            // Backspace is handled after the first switch, which has no case for it. In edit-path
            // mode a single selection loses its selected point, otherwise the selected nodes are
            // removed.
            switch (SELECTION_TYPE) {
                case SINGLE -> {if (KeyCode.BACK_SPACE.equals(KEY_CODE)) { if (editor.getEditPath()) {
                    editor.removePointInPath(editor.getSelectedPointIndex());
                } else {
                    editor.removeNodes(editor.getSelection());
                }}}
                case MULTI  -> {if (KeyCode.BACK_SPACE.equals(KEY_CODE)) { editor.removeNodes(editor.getSelection()); }}
            }
        });
        // The cast picks the ListChangeListener overload of addListener. A bare lambda would be
        // ambiguous with the InvalidationListener overload. Any change to the editor's node list
        // rebuilds the element list.
        editor.getNodes().addListener((ListChangeListener<GNode<Path>>) c -> updateElements());

        editor.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // A right click shows the context menu unless a path is being drawn, so those clicks
            // stay with the path tool. Consuming the event keeps the editor from handling it too.
            // A filter, because the editor's scroll pane consumes the press before it bubbles up.
            if (MouseButton.SECONDARY == e.getButton() && !editor.getAddPath()) {
                contextMenu.show(editor.getScene().getWindow());
                e.consume();
            }
        });
    }

    /**
     * Builds the five regions of the window and shows the stage, then prints two counts. The first
     * counts editor nodes and the second counts scene-graph nodes.
     */
    @Override public void start(Stage stage) {
        this.stage = stage;
        initOnFXThread();

        // Order matters: createTopSide creates the group and ungroup buttons that createLeftSide
        // wires. createRightSide builds the accordion that creates lineWidthSlider and elements.
        BorderPane pane = new BorderPane();
        pane.setTop(createTopSide());
        pane.setRight(createRightSide());
        pane.setBottom(createBottomSide());
        pane.setLeft(createLeftSide());
        pane.setCenter(createCenter());

        Scene scene = new Scene(pane);
        // Loaded from the class path next to this class. The spacer, panel and segmented-bar style
        // classes used below rely on it.
        scene.getStylesheets().add(Demonstrator.class.getResource("demonstrator.css").toExternalForm());

        stage.setTitle("Editor");
        stage.setScene(scene);
        stage.show();

        int noOfNodesInEditor = 0;
        // Counts the top-level nodes, then adds what each node's flattened() stream yields. Two
        // top-level nodes whose streams each yield one item give 2 + 1 + 1 = 4.
        noOfNodesInEditor += editor.getNodes().size();
        for (int i = 0, size = editor.getNodes().size() ; i < size ; i++) {
            GNode<Path> node = editor.getNodes().get(i);
            noOfNodesInEditor += node.flattened().count();
        }
        System.out.println("No of nodes in editor: " + noOfNodesInEditor);

        // Counts every node below the root pane, including nodes inside control skins once the
        // stage has been shown.
        calcNoOfNodes(pane);
        System.out.println("No of nodes: " + noOfNodes);
    }

    @Override public void stop() {
        // The editor is disposed before System.exit(0) ends the JVM, including any threads still
        // running.
        editor.dispose();
        System.exit(0);
    }

    /**
     * Builds the right-click menu for display options, node flags, bounds tools, export and merge.
     * onShowing refreshes the items from the current selection each time the menu opens. The menu
     * is also stored in the contextMenu field.
     */
    private ContextMenu createRightMouseButtonMenu() {
        // This hidden picker is added to the center StackPane by createCenter.
        colorPicker = new ColorPicker();
        colorPicker.setVisible(false);

        CheckMenuItem selectInvisiblesItem = new CheckMenuItem("Select invisibles");
        // Inverts the editor's current flag instead of reading the item's check mark.
        selectInvisiblesItem.setOnAction(e -> editor.setSelectInvisibleNodes(!editor.getSelectInvisibleNodes()));

        CheckMenuItem showTextItem = new CheckMenuItem("Show text");
        showTextItem.setOnAction(e -> editor.setTextVisible(!editor.getTextVisible()));

        // Runs from 1 to 30 and starts at 9. A block increment of 1 makes each arrow key press
        // move it by one.
        Slider                               renderingThresholdSlider = new Slider(1, 30, 9);
        renderingThresholdSlider.setBlockIncrement(1);
        // CustomMenuItem lets a label and a slider sit inside the menu.
        CustomMenuItem                       minSizeItem              = new CustomMenuItem(new VBox(5, new Label("Rendering Threshold"), renderingThresholdSlider));
        renderingThresholdSlider.valueProperty().addListener((o, ov, nv) -> editor.setRenderingThreshold(nv.doubleValue()));

        TextField                           nameTextField = new TextField();
        CustomMenuItem                        nameMenuItem = new CustomMenuItem(nameTextField);
        // Keeps the menu open when the text field is clicked, so a name can be typed.
        nameMenuItem.setHideOnClick(false);
        // Enter and focus loss both rename the node. The rename applies only to a SINGLE selection
        // and is skipped otherwise.
        nameTextField.setOnAction(e -> {
            GNode<Path> selNode = SelectionType.SINGLE == editor.getSelectionType() ? editor.getSelection().get(0) : null;
            if (null == selNode) { return; }
            selNode.setName(nameTextField.getText(), true);
        });
        nameTextField.focusedProperty().addListener((o, ov, nv) -> {
            if (!nv) {
                GNode<Path> selNode = SelectionType.SINGLE == editor.getSelectionType() ? editor.getSelection().get(0) : null;
                if (null == selNode) { return; }
                selNode.setName(nameTextField.getText(), true);
            }
        });

        MenuItem   addPointItem   = new MenuItem("Add point");
        addPointItem.setOnAction(e -> editor.setAddPointToPath(true));

        CheckMenuItem editableItem = new CheckMenuItem("Editable");
        // The check mark's new state is applied to every selected node. The Rotatable, Resizable,
        // Resizable X/Y and Movable items below follow the same pattern.
        editableItem.setOnAction(e -> {
            List<GNode<Path>> selection = editor.getSelection();
            if (selection.isEmpty()) { return; }
            for (GNode<Path> node : selection) {
                node.setEditable(editableItem.isSelected());
            }
        });

        MenuItem removeImage = new MenuItem("Remove image");
        removeImage.setOnAction(e -> editor.recreateBackgroundImage());

        CheckMenuItem rotatableItem = new CheckMenuItem("Rotatable");
        rotatableItem.setOnAction(e -> {
            List<GNode<Path>> selection = editor.getSelection();
            if (selection.isEmpty()) { return; }
            for (GNode<Path> node : selection) {
                node.setRotatable(rotatableItem.isSelected());
            }
        });

        CheckMenuItem resizableItem = new CheckMenuItem("Resizable");
        resizableItem.setOnAction(e -> {
            List<GNode<Path>> selection = editor.getSelection();
            if (selection.isEmpty()) { return; }
            for (GNode<Path> node : selection) {
                node.setResizable(resizableItem.isSelected());
            }
        });

        CheckMenuItem resizableXItem = new CheckMenuItem("Resizable X");
        resizableXItem.setOnAction(e -> {
            List<GNode<Path>> selection = editor.getSelection();
            if (selection.isEmpty()) { return; }
            for (GNode<Path> node : selection) {
                node.setResizableX(resizableXItem.isSelected());
            }
        });

        CheckMenuItem resizableYItem = new CheckMenuItem("Resizable Y");
        resizableYItem.setOnAction(e -> {
            List<GNode<Path>> selection = editor.getSelection();
            if (selection.isEmpty()) { return; }
            for (GNode<Path> node : selection) {
                node.setResizableY(resizableYItem.isSelected());
            }
        });

        CheckMenuItem movableItem = new CheckMenuItem("Movable");
        movableItem.setOnAction(e -> {
            List<GNode<Path>> selection = editor.getSelection();
            if (selection.isEmpty()) { return; }
            for (GNode<Path> node : selection) {
                node.setMovable(movableItem.isSelected());
            }
        });

        MenuItem adaptBoundsItem = new MenuItem("Adapt child bounds");
        // Uses the first selected node. onShowing disables this item when no node is selected.
        adaptBoundsItem.setOnAction(e -> editor.adaptNodeBounds(editor.getSelection().get(0)));

        MenuItem adaptExactBoundsItem = new MenuItem("Adapt exact child bounds");
        adaptExactBoundsItem.setOnAction(e -> editor.adaptCustomNodeBounds(editor.getSelection().get(0)));

        MenuItem fitToGridItem = new MenuItem("Fit to Grid");
        fitToGridItem.setOnAction(e -> editor.fitToGrid(editor.getSelection().get(0)));

        MenuItem exportItem = new MenuItem("Export SVG");
        // Writes to the relative name gedit.svg, so the file lands in the process's working
        // directory.
        exportItem.setOnAction(e-> editor.exportToSvg("gedit.svg"));

        MenuItem copyAsVectors = new MenuItem("Copy as Vectors");
        copyAsVectors.setOnAction(e -> {
            editor.copyAsVectors(editor.getSelection());
        });

        CheckMenuItem showBackgroundImageItem = new CheckMenuItem("Show background image");
        showBackgroundImageItem.setOnAction(e -> editor.setImageVisible(showBackgroundImageItem.isSelected()));

        CheckMenuItem showGridItem = new CheckMenuItem("Show grid");
        showGridItem.setOnAction(e -> editor.setGridVisible(showGridItem.isSelected()));

        CheckMenuItem showCrossHairItem = new CheckMenuItem("Show cross hair");
        showCrossHairItem.setOnAction(e -> editor.setCrossHairVisible(showCrossHairItem.isSelected()));

        MenuItem convexHullItem = new MenuItem("Convex Hull");
        convexHullItem.setOnAction(e -> editor.adaptNodeBounds(editor.getSelection().get(0)));

        MenuItem customHullItem = new MenuItem("Custom Hull");
        customHullItem.setOnAction(e -> editor.adaptCustomNodeBounds(editor.getSelection().get(0)));

        MenuItem mergeItem = new MenuItem("Merge as new node");
        // Needs at least two selected nodes. A null result from mergeAsNewNode adds nothing.
        mergeItem.setOnAction(e -> {
            List<GNode<Path>> selection = editor.getSelection();
            if (selection.isEmpty()) { return; }
            if (selection.size() == 1) { return; }
            GNode<Path> newNode = editor.mergeAsNewNode(selection);
            if (null == newNode) { return; }
            editor.addNode(newNode);
        });

        MenuItem escapeItem = new MenuItem("Escape");
        escapeItem.setOnAction(e -> editor.interrupt());

        // Items appear in the order added, separated into groups of display options, node flags
        // and tools.
        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(minSizeItem,
                                      showTextItem,
                                      selectInvisiblesItem,
                                      new SeparatorMenuItem(),
                                      new SeparatorMenuItem(),
                                      nameMenuItem,
                                      addPointItem,
                                      editableItem,
                                      rotatableItem,
                                      resizableItem,
                                      resizableXItem,
                                      resizableYItem,
                                      movableItem,
                                      adaptBoundsItem,
                                      adaptExactBoundsItem,
                                      fitToGridItem,
                                      new SeparatorMenuItem(),
                                      showBackgroundImageItem,
                                      showGridItem,
                                      showCrossHairItem,
                                      new SeparatorMenuItem(),
                                      removeImage,
                                      new SeparatorMenuItem(),
                                      exportItem,
                                      new SeparatorMenuItem(),
                                      copyAsVectors,
                                      new SeparatorMenuItem(),
                                      convexHullItem,
                                      customHullItem,
                                      mergeItem,
                                      new SeparatorMenuItem(),
                                      escapeItem);

        // Refreshes the items just before the menu appears, so check marks show the first selected
        // node. In a MULTI selection, applying an item still changes every selected node.
        contextMenu.setOnShowing(e -> {
            SelectionType selectionType = editor.getSelectionType();
            // The selection type decides whether a node is used. Under NONE, selNode is null even
            // if the selection list is not empty.
            GNode<Path> selNode = ((SelectionType.MULTI == selectionType) || (SelectionType.SINGLE == selectionType)) ? editor.getSelection().get(0) : null;

            // The two flags differ: noNodeSelected follows the selection type, and emptySelection
            // follows the list. Editable, Copy as Vectors and Merge use emptySelection, while the
            // rest use noNodeSelected.
            boolean noNodeSelected = null == selNode;
            boolean emptySelection = editor.getSelection().isEmpty();
            nameTextField.setText(noNodeSelected ? "" : selNode.getName());
            addPointItem.setDisable(noNodeSelected);
            editableItem.setDisable(emptySelection);
            editableItem.setSelected(noNodeSelected ? false : selNode.isEditable());
            rotatableItem.setDisable(noNodeSelected);
            rotatableItem.setSelected(noNodeSelected ? false : selNode.isRotatable());
            resizableItem.setDisable(noNodeSelected);
            resizableItem.setSelected(noNodeSelected ? false : selNode.isResizable());
            resizableXItem.setDisable(noNodeSelected);
            resizableXItem.setSelected(noNodeSelected ? false : selNode.isResizableX());
            resizableYItem.setDisable(noNodeSelected);
            resizableYItem.setSelected(noNodeSelected ? false : selNode.isResizableY());
            movableItem.setDisable(noNodeSelected);
            movableItem.setSelected(noNodeSelected ? false : selNode.isMovable());
            adaptBoundsItem.setDisable(noNodeSelected);
            adaptExactBoundsItem.setDisable(noNodeSelected);
            fitToGridItem.setDisable(noNodeSelected);
            copyAsVectors.setDisable(emptySelection);
            convexHullItem.setDisable(noNodeSelected);
            customHullItem.setDisable(noNodeSelected);
            mergeItem.setDisable(emptySelection);
            showBackgroundImageItem.setSelected(editor.getImageVisible());
            showGridItem.setSelected(editor.getGridVisible());
            showCrossHairItem.setSelected(editor.getCrossHairVisible());
        });

        return contextMenu;
    }

    /**
     * Builds the main tool bar for file, clipboard, removal, arrange, flip/rotate, group and align
     * actions. It assigns the remove, arrange, flip, rotate, group and ungroup fields that the
     * selection listener enables and disables.
     */
    private ToolBar createTopSide() {
        Button    newDrawing          = createButton("", new FontIcon(Icons.NEW_ICON), "New drawing");
        Button    loadImage           = createButton("", new FontIcon(Icons.LOAD_IMAGE_ICON), "Load image");
        Button    importFile          = createButton("", new FontIcon(Icons.IMPORT_ICON), "Import from JSON");
        Button    saveFile            = createButton("", new FontIcon(Icons.SAVE_ICON), "Save as JSON");
        Button    svg                 = createButton("", new ImageView(Icons.SVG_IMG), "Export to SVG");
        Region    bigSpacer1          = new Region();
        // Spacers are empty Regions whose size comes only from their style class.
        bigSpacer1.getStyleClass().setAll("big-spacer");
        Button    duplicate           = createButton("", new FontIcon(Icons.DUPLICATE_ICON), "Duplicate node");
        Button    copy                = createButton("", new FontIcon(Icons.COPY_ICON), "Copy node");
        Button    paste               = createButton("", new FontIcon(Icons.PASTE_ICON), "Paste node");
        Region    spacer1             = new Region();
        spacer1.getStyleClass().setAll("spacer");
        remove = createButton("", new FontIcon(Icons.REMOVE_ICON), "Delete node");
        Region    bigSpacer2          = new Region();
        bigSpacer2.getStyleClass().setAll("big-spacer");
        HBox      arrangeButtonBar    = new HBox();
        // The "first", "last" and "capsule" classes mark the ends of each segmented bar for
        // styling.
        arrangeButtonBar.getStyleClass().setAll("segmented-button-bar");
        moveToBack = createButton("", new FontIcon(Icons.MOVE_TO_BACK_ICON), "Move to back");
        moveToBack.getStyleClass().addAll("first");
        backOne = createButton("", new FontIcon(Icons.BACK_ONE_ICON), "Move one to back");
        forwardOne = createButton("", new FontIcon(Icons.FORWARD_ONE_ICON), "Move one forward");
        moveToFront = createButton("", new FontIcon(Icons.MOVE_TO_FRONT_ICON), "Move to front");
        moveToFront.getStyleClass().addAll("last", "capsule");
        arrangeButtonBar.getChildren().addAll(moveToBack, backOne, forwardOne, moveToFront);
        // Starts disabled. The selection listener enables these four for a single node.
        moveToBack.setDisable(true);
        backOne.setDisable(true);
        forwardOne.setDisable(true);
        moveToFront.setDisable(true);
        Region    spacer2             = new Region();
        spacer2.getStyleClass().setAll("spacer");
        HBox      flipRotateButtonBar = new HBox();
        flipRotateButtonBar.getStyleClass().setAll("segmented-button-bar");
        flipHorizontal = createButton("", new FontIcon(Icons.FLIP_HORIZONTAL_ICON), "Flip horizontal");
        flipHorizontal.getStyleClass().add("first");
        flipVertical = createButton("", new FontIcon(Icons.FLIP_VERTICAL_ICON), "Flip vertical");
        rotateLeft90 = createButton("", new FontIcon(Icons.ROTATE_LEFT_90_ICON), "Rotate left 90\u00B0");
        rotateRight90 = createButton("", new FontIcon(Icons.ROTATE_RIGHT_90_ICON), "Rotate right 90\u00B0");
        rotateRight90.getStyleClass().addAll("last", "capsule");
        flipRotateButtonBar.getChildren().addAll(flipHorizontal, flipVertical, rotateLeft90, rotateRight90);
        flipHorizontal.setDisable(true);
        flipVertical.setDisable(true);
        rotateLeft90.setDisable(true);
        rotateRight90.setDisable(true);
        Region    spacer3             = new Region();
        spacer3.getStyleClass().setAll("spacer");
        HBox      groupButtonBar      = new HBox();
        groupButtonBar.getStyleClass().setAll("segmented-button-bar");
        group = createButton("", new FontIcon(Icons.GROUP_ICON), "Group");
        group.getStyleClass().add("first");
        ungroup = createButton("", new FontIcon(Icons.UNGROUP_ICON), "Ungroup");
        ungroup.getStyleClass().addAll("last", "capsule");
        groupButtonBar.getChildren().addAll(group, ungroup);
        group.setDisable(true);
        ungroup.setDisable(true);
        Region    spacer4             = new Region();
        spacer4.getStyleClass().setAll("spacer");
        HBox      alignButtonBar      = new HBox();
        alignButtonBar.getStyleClass().setAll("segmented-button-bar");
        Button    alignLeft                       = createButton("", new FontIcon(Icons.ALIGN_LEFT_ICON), "Align left");
        alignLeft.getStyleClass().add("first");
        Button    alignHorizontalCentres          = createButton("", new FontIcon(Icons.ALIGN_HORIZONTAL_CENTRES_ICON), "Align horizontal centres");
        Button    alignRight                      = createButton("", new FontIcon(Icons.ALIGN_RIGHT_ICON), "Align right");
        Button    alignTop                        = createButton("", new FontIcon(Icons.ALIGN_TOP_ICON), "Align top");
        Button    alignVerticalCentres            = createButton("", new FontIcon(Icons.ALIGN_VERTICAL_CENTRES_ICON), "Align vertical centres");
        Button    alignBottom                     = createButton("", new FontIcon(Icons.ALIGN_BOTTOM_ICON), "Align bottom");
        Button    distributeHorizontalCentres     = createButton("", new FontIcon(Icons.DISTRIBUTE_HORIZONTAL_CENTRES_ICON), "Distribute horizontal centres");
        Button    distributeVerticalCentres       = createButton("", new FontIcon(Icons.DISTRIBUTE_VERTICAL_CENTRES_ICON), "Distribute vertical centres");
        distributeVerticalCentres.getStyleClass().addAll("last", "capsule");
        alignButtonBar.getChildren().addAll(alignLeft,
                                            alignHorizontalCentres,
                                            alignRight,
                                            alignTop,
                                            alignVerticalCentres,
                                            alignBottom,
                                            distributeHorizontalCentres,
                                            distributeVerticalCentres);

        ToolBar   topSide             = new ToolBar();
        topSide.getStyleClass().addAll("panel", "tool-bar-main");
        topSide.getItems().addAll(newDrawing,
                                  loadImage,
                                  importFile,
                                  saveFile,
                                  svg,
                                  bigSpacer1,
                                  duplicate,
                                  copy,
                                  paste,
                                  spacer1,
                                  remove,
                                  bigSpacer2,
                                  arrangeButtonBar,
                                  spacer2,
                                  flipRotateButtonBar,
                                  spacer3,
                                  groupButtonBar,
                                  spacer4,
                                  alignButtonBar);

        // Event handling
        newDrawing.setOnAction(e -> {
            // Resets the editor, then gives it a blank image the size of the screen's visual
            // bounds.
            Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
            editor.reset();
            editor.setEmptyImage((int) screenBounds.getWidth(), (int) screenBounds.getHeight());
        });

        loadImage.setOnAction(e -> {
            fileChooser.getExtensionFilters().setAll(imgFilter);
            // A cancelled dialog returns null and leaves the editor unchanged.
            File file = fileChooser.showOpenDialog(stage);
            if (null == file) { return; }
            editor.setImage(file.toURI().toString());
        });

        importFile.setOnAction(e -> {
            fileChooser.getExtensionFilters().setAll(gdtFilter);
            File file = fileChooser.showOpenDialog(stage);
            if (null == file) { return; }
            try {
                // new String(bytes) decodes the file with the platform default charset.
                String      jsonString      = new String(Files.readAllBytes(Paths.get(file.toURI())));
                DTO         dto             = Helper.buildFromJson(jsonString);
                Image       backgroundImage = dto.getBackgroundImage();
                // Without a background image, the blank canvas reaches to the nodes' max corner, or
                // takes the screen size for an empty drawing.
                if (null == backgroundImage) {
                    RectBounds bounds = Helper.getBoundsFromNodes(dto.getNodes());
                    if (null == bounds) {
                        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
                        editor.setEmptyImage((int) screenBounds.getWidth(), (int) screenBounds.getHeight());
                    } else {
                        // The canvas reaches the nodes' max corner, with fractions cut off. Nodes
                        // reaching (812.7, 433.2) give an 812 by 433 canvas.
                        editor.setEmptyImage((int) bounds.getMaxX(), (int) bounds.getMaxY());
                    }
                } else {
                    editor.setImage(backgroundImage);
                }
                // Removing first makes the imported nodes replace the drawing instead of adding to
                // it.
                editor.removeAllNodes();
                editor.addNodes(dto.getNodes());
                // Restores both scale posts before the distance, so setScalingInMeters gets the
                // loaded post positions.
                editor.setScalePos1XY(dto.getScalePos1().getX(), dto.getScalePos1().getY());
                editor.setScalePos2XY(dto.getScalePos2().getX(), dto.getScalePos2().getY());
                editor.setScalingInMeters(dto.getScalingInMeters());
                // Shows the loaded distance with one decimal, for example 25.0.
                distInMetersField.setText(String.format(Locale.US, "%.1f", dto.getScalingInMeters()));

            } catch (IOException ex) { }// do nothing if the file can't be read
        });

        saveFile.setOnAction(e -> {
            fileChooser.getExtensionFilters().setAll(gdtFilter);
            File file = fileChooser.showSaveDialog(stage);
            if (null == file) { return; }
            // The path is passed exactly as chosen, so any extension comes from the dialog or the
            // user.
            editor.saveFile(file.getAbsolutePath());
        });

        svg.setOnAction(e -> {
            editor.exportToSvg("gedit.svg");
        });

        duplicate.setOnAction(e -> {
            // Duplicate and copy use the first selected node without checking the selection type.
            editor.duplicateNode(editor.getSelection().get(0));
        });

        copy.setOnAction(e -> {
            editor.copyNode(editor.getSelection().get(0));
        });

        paste.setOnAction(e -> {
            editor.pasteNode();
        });

        remove.setOnAction(e -> {
            // A single selection removes that node. Any other non-empty selection removes the
            // whole list.
            GNode<Path> selNode = (SelectionType.SINGLE == editor.getSelectionType()) ? editor.getSelection().get(0) : null;
            if (null != selNode) {
                editor.removeNodes(selNode);
            } else {
                if (!editor.getSelection().isEmpty()) {
                    editor.removeNodes(editor.getSelection());
                }
            }
        });

        flipHorizontal.setOnAction(e -> {
            // Each of the flip, rotate and arrange handlers below acts only on a SINGLE selection.
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.flipHorizontal(editor.getSelection().get(0));
            }
        });

        flipVertical.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.flipVertical(editor.getSelection().get(0));
            }
        });

        rotateLeft90.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.rotateLeft90Deg(editor.getSelection().get(0));
            }
        });

        rotateRight90.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.rotateRight90Deg(editor.getSelection().get(0));
            }
        });

        moveToBack.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.moveNodeToBack(editor.getSelection().get(0));
            }
        });

        backOne.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.moveNodeOneBackward(editor.getSelection().get(0));
            }
        });

        forwardOne.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.moveNodeOneForward(editor.getSelection().get(0));
            }
        });

        moveToFront.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.moveNodeToFront(editor.getSelection().get(0));
            }
        });

        alignLeft.setOnAction(e -> {
            // CENTER_LEFT selects left-edge alignment in alignNodes, and the handlers below pass
            // CENTER_RIGHT, TOP_CENTER and BOTTOM_CENTER for the other edges.
            editor.alignNodes(Pos.CENTER_LEFT, editor.getSelection(), true);
        });

        alignHorizontalCentres.setOnAction(e -> {
            editor.alignHorizontalNodeCentres(editor.getSelection(), true);
        });

        alignRight.setOnAction(e -> {
            editor.alignNodes(Pos.CENTER_RIGHT, editor.getSelection(), true);
        });

        alignTop.setOnAction(e -> {
            editor.alignNodes(Pos.TOP_CENTER, editor.getSelection(), true);
        });

        alignVerticalCentres.setOnAction(e -> {
            editor.alignVerticalNodeCentres(editor.getSelection(), true);
        });

        alignBottom.setOnAction(e -> {
            editor.alignNodes(Pos.BOTTOM_CENTER, editor.getSelection(), true);
        });

        distributeHorizontalCentres.setOnAction(e -> {
            editor.distributeHorizontalNodeCentres(editor.getSelection(), true);
        });

        distributeVerticalCentres.setOnAction(e -> {
            editor.distributeVerticalNodeCentres(editor.getSelection(), true);
        });

        return topSide;
    }

    /**
     * Builds the property panel, with the anchor and the X/Y/W/H/R fields, the unit choice, the
     * corner radii, the fill/stroke/line and element accordion, and the scale row. It registers
     * the handlers that commit field edits to the selected node and refresh the fields from editor
     * callbacks.
     */
    private Pane createRightSide() {
        anchorSelector = new AnchorSelector(Pos.CENTER);
        anchorSelector.setPrefSize(40, 40);
        HBox.setMargin(anchorSelector, new Insets(0, 10, 0, 10));

        // With no decimals and a "px" unit, the initial text is "0 px". The rotation field gets "0
        // °".
        xField = createTextField(0, 0, "px", "X related to anchor");
        yField = createTextField(0, 0, "px", "Y related to anchor");
        wField = createTextField(0, 0, "px", "Width");
        hField = createTextField(0, 0, "px", "Height");
        rField = createTextField(0, 0, "\u00B0", "Rotation");

        HBox xBox    = createPosBox("X:", xField);
        HBox yBox    = createPosBox("Y:", yField);
        HBox wBox    = createPosBox("W:", wField);
        HBox hBox    = createPosBox("H:", hField);
        HBox rBox    = createPosBox("R:", rField);

        // The grid places X and W in row 0, Y and H in row 1, and R alone in row 2.
        GridPane paramGrid = new GridPane();
        paramGrid.setHgap(3);
        paramGrid.setVgap(3);
        paramGrid.add(xBox, 0, 0);
        paramGrid.add(wBox, 1, 0);
        paramGrid.add(yBox, 0, 1);
        paramGrid.add(hBox, 1, 1);
        paramGrid.add(rBox, 0, 2);

        HBox paramBox = new HBox(15, anchorSelector, paramGrid);

        RadioButton meter = new RadioButton("m");
        meter.setFont(Font.font(10));
        // pixel is a field because fieldToPixel and every refresh handler read its state. meter is
        // only needed here.
        pixel = new RadioButton("px");
        pixel.setFont(Font.font(10));
        ToggleGroup unitGroup = new ToggleGroup();
        meter.setToggleGroup(unitGroup);
        pixel.setToggleGroup(unitGroup);
        pixel.setSelected(true);
        HBox unitBox = new HBox(5, meter, pixel);

        cornerRadiiPane = createCornerRadiiEditor();

        // Building the accordion creates lineWidthSlider and the elements list, which earlier
        // listeners already refer to.
        Accordion accordion = createAccordion();

        // The starting distance between the two scale posts, shown with one decimal. A distance of
        // 123.456 shows as "123.5  m", with two spaces because the unit passed in starts with a
        // space.
        double dist = editor.getScalePos1().getXY().distanceTo(editor.getScalePos2().getXY());
        Button                                     pos1ScaleFlag       = createButton("", new ImageView(Icons.FLAG_1_16_BLUE_IMG), "Scale align post 1");
        distInMetersField = createTextField(dist, 1, " m", "Distance between align posts in meter");
        Button                                     pos2ScaleFlag       = createButton("", new ImageView(Icons.FLAG_2_16_BLUE_IMG), "Scale align post 2");
        Button                                     resetScale          = createButton("Reset", "Reset scaling");
        Button                                     scale               = createButton("Scale", "Apply scaling");
        Region                                     scaleBoxSpacer1     = new Region();
        Region                                     scaleBoxSpacer2     = new Region();
        CheckBox                                   scaleFlagsVisibleBox = createCheckBox("", true, "Show/hide align posts");
        HBox                                       scaleBox            = new HBox(5, resetScale, scaleBoxSpacer1, pos1ScaleFlag, distInMetersField, scaleBoxSpacer2, pos2ScaleFlag, scale, scaleFlagsVisibleBox);
        scaleBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(scaleBoxSpacer1, Priority.ALWAYS);
        HBox.setHgrow(scaleBoxSpacer2, Priority.ALWAYS);
        // Stays disabled until a positive distance is confirmed in the field.
        scale.setDisable(true);
        // The filter checks the full text after each edit. Returning null drops the edit, so
        // typing "a" into "12" is rejected while "12.5" is kept.
        distInMetersField.setTextFormatter(new TextFormatter<>(new DoubleStringConverter(), 0.0d, change -> {
            String newText = change.getControlNewText();
            if (VALID_DOUBLE_PATTERN.matcher(newText).matches()) { return change; }
            else { return null; }
        }));
        // Enter, focus loss and the action event each run the same check. Empty text or a value at
        // or below 0 disables Scale. Any other value is rewritten with one decimal and " m", so
        // "12" becomes "12.0 m" and enables Scale.
        distInMetersField.setOnKeyPressed(e-> {
            if (e.getCode().equals(KeyCode.ENTER)) {
                boolean disableScaling = distInMetersField.getText().isEmpty();
                if (!disableScaling) {
                    double meters = Helper.getDoubleFromText(distInMetersField.getText());
                    disableScaling = Double.compare(meters, 0) <= 0;
                    int decimals           = 1;
                    // Builds the format "%.1f m" from the decimals count.
                    final String FORMAT    = new StringBuilder("%.").append(decimals).append("f ").append("m").toString();
                    distInMetersField.setText(String.format(Locale.US, FORMAT, meters));
                }
                scale.setDisable(disableScaling);
            }
        });
        distInMetersField.focusedProperty().addListener((o, ov, nv) -> {
            if (!nv) {
                boolean disableScaling = distInMetersField.getText().isEmpty();
                if (!disableScaling) {
                    double meters = Helper.getDoubleFromText(distInMetersField.getText());
                    disableScaling = Double.compare(meters, 0) <= 0;
                    int decimals           = 1;
                    final String FORMAT    = new StringBuilder("%.").append(decimals).append("f ").append("m").toString();
                    distInMetersField.setText(String.format(Locale.US, FORMAT, meters));
                }
                scale.setDisable(disableScaling);
            }
        });
        distInMetersField.setOnAction(e -> {
            boolean disableScaling = distInMetersField.getText().isEmpty();
            if (!disableScaling) {
                double meters = Helper.getDoubleFromText(distInMetersField.getText());
                disableScaling = Double.compare(meters, 0) <= 0;
                int decimals           = 1;
                final String FORMAT    = new StringBuilder("%.").append(decimals).append("f ").append("m").toString();
                distInMetersField.setText(String.format(Locale.US, FORMAT, meters));
            }
            scale.setDisable(disableScaling);
        });

        pos1ScaleFlag.setOnAction(e -> {
            // Puts the editor into the mode for placing scale post 1. The next handler does the
            // same for post 2.
            editor.setAddScaleFlag1(true);
        });
        pos2ScaleFlag.setOnAction(e -> {
            editor.setAddScaleFlag2(true);
        });
        resetScale.setOnAction(e -> editor.resetScaling());
        scale.setOnAction(e -> {
            // Parses the distance from the field, so text such as "12.0 m" is passed to
            // setScalingInMeters.
            editor.setScalingInMeters(Helper.getDoubleFromText(distInMetersField.getText()));
        });
        scaleFlagsVisibleBox.setOnAction(e -> {
            editor.setScalingFlagsVisible(scaleFlagsVisibleBox.isSelected());
        });

        // An InvalidationListener, kept firing because getSelectedAnchor reads the property each
        // time.
        anchorSelector.selectedAnchorProperty().addListener(e -> editor.setAnchorPosition(anchorSelector.getSelectedAnchor()));

        // Losing focus commits the field. fieldToPixel gives image pixels, multiplying by the
        // image scale gives canvas units, and the result goes through Helper.clampMin with 1. For
        // example, "200 px" at scale 1.5 becomes 300.
        xField.focusedProperty().addListener((o, ov, nv) -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                if (!nv) {
                    double x = fieldToPixel(xField);
                    editor.setNodeX(selNode, Helper.clampMin(1, (x * editor.getImageScaleX())), true);
                }
            }
        });
        yField.focusedProperty().addListener((o, ov, nv) -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                if (!nv) {
                    double y = fieldToPixel(yField);
                    editor.setNodeY(selNode, Helper.clampMin(1, (y * editor.getImageScaleX())), true);
                }
            }
        });
        wField.focusedProperty().addListener((o, ov, nv) -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                if (!nv) {
                    double width = fieldToPixel(wField);
                    editor.setNodeWidth(selNode, Helper.clampMin(1, (width * editor.getImageScaleX())));
                }
            }
        });
        hField.focusedProperty().addListener((o, ov, nv) -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                if (!nv) {
                    double height = fieldToPixel(hField);
                    editor.setNodeHeight(selNode, Helper.clampMin(1, (height * editor.getImageScaleX())));
                }
            }
        });
        rField.focusedProperty().addListener((o, ov, nv) -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                if (!nv) {
                    // Rotation is parsed as degrees and passed on with no unit conversion.
                    double angle = Helper.getDoubleFromText(rField.getText());
                    editor.setNodeRotation(selNode, angle);
                }
            }
        });
        // Enter commits the same way as focus loss. The handlers below do the same for Y, W, H and
        // R.
        xField.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                double x = fieldToPixel(xField);
                editor.setNodeX(selNode, Helper.clampMin(1, (x * editor.getImageScaleX())), true);
            }
        });
        yField.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                double y = fieldToPixel(yField);
                editor.setNodeY(selNode, Helper.clampMin(1, (y * editor.getImageScaleX())), true);
            }
        });
        wField.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                double width = fieldToPixel(wField);
                editor.setNodeWidth(selNode, Helper.clampMin(1, (width * editor.getImageScaleX())));
            }
        });
        hField.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                double height = fieldToPixel(hField);
                editor.setNodeHeight(selNode, Helper.clampMin(1, (height * editor.getImageScaleX())));
            }
        });
        rField.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                double angle = Helper.getDoubleFromText(rField.getText());
                editor.setNodeRotation(selNode, angle);
            }
        });
        pixel.setOnAction(e -> {
            // Switching to pixels converts the current text of X, Y, W and H from meters. The
            // rotation field and the radius spinners keep their text.
            xField.setText(String.format(Locale.US, "%.2f px", editor.meterToPixel(Helper.getDoubleFromText(xField.getText()))));
            yField.setText(String.format(Locale.US, "%.2f px", editor.meterToPixel(Helper.getDoubleFromText(yField.getText()))));
            wField.setText(String.format(Locale.US, "%.2f px", editor.meterToPixel(Helper.getDoubleFromText(wField.getText()))));
            hField.setText(String.format(Locale.US, "%.2f px", editor.meterToPixel(Helper.getDoubleFromText(hField.getText()))));
        });
        meter.setOnAction(e -> {
            // Switching to meters converts the current text of X, Y, W and H from pixels.
            xField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(Helper.getDoubleFromText(xField.getText()))));
            yField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(Helper.getDoubleFromText(yField.getText()))));
            wField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(Helper.getDoubleFromText(wField.getText()))));
            hField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(Helper.getDoubleFromText(hField.getText()))));
        });

        // Refreshes all five fields and the anchor's rotation for a SINGLE selection. Lengths use
        // the same image-scale and unit conversion as the NODE_RESIZE case.
        editor.setOnNodeTransformChanged(node -> {
            System.out.println("Transform");
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                double          imageScale = editor.getImageScaleX();
                GNode<Path>     selNode    = editor.getSelection().get(0);
                RectBounds      bounds     = selNode.getDeRotatedBounds();
                if (pixel.isSelected()) {
                    xField.setText(String.format(Locale.US, "%.2f px", (editor.getNodeX(selNode) / imageScale)));
                    yField.setText(String.format(Locale.US, "%.2f px", (editor.getNodeY(selNode) / imageScale)));
                    wField.setText(String.format(Locale.US, "%.2f px", (bounds.getWidth() / imageScale)));
                    hField.setText(String.format(Locale.US, "%.2f px", (bounds.getHeight() / imageScale)));
                } else {
                    xField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(editor.getNodeX(selNode) / imageScale)));
                    yField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(editor.getNodeY(selNode) / imageScale)));
                    wField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(bounds.getWidth() / imageScale)));
                    hField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(bounds.getHeight() / imageScale)));
                }
                // One decimal with a degree sign, so 30 shows as "30.0 °".
                rField.setText(String.format(Locale.US, "%.1f \u00B0", node.getRotationAngle()));
                anchorSelector.setRotate(node.getRotationAngle());
            }
        });
        // Kept in a variable so the anchor-position handler below can reuse it.
        Consumer<GNode<Path>> translationHandler = node -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                double          imageScale = editor.getImageScaleX();
                GNode<Path>     selNode    = editor.getSelection().get(0);
                RectBounds      bounds     = selNode.getDeRotatedBounds();
                if (pixel.isSelected()) {
                    xField.setText(String.format(Locale.US, "%.2f px", (editor.getNodeX(selNode) / imageScale)));
                    yField.setText(String.format(Locale.US, "%.2f px", (editor.getNodeY(selNode) / imageScale)));
                    wField.setText(String.format(Locale.US, "%.2f px", (bounds.getWidth() / imageScale)));
                    hField.setText(String.format(Locale.US, "%.2f px", (bounds.getHeight() / imageScale)));
                } else {
                    xField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(editor.getNodeX(selNode) / imageScale)));
                    yField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(editor.getNodeY(selNode) / imageScale)));
                    wField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(bounds.getWidth() / imageScale)));
                    hField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(bounds.getHeight() / imageScale)));
                }
                rField.setText(String.format(Locale.US, "%.1f \u00B0", node.getRotationAngle()));
                anchorSelector.setRotate(node.getRotationAngle());
            }
        };
        editor.setOnNodeTranslationChanged(translationHandler);
        // Updates only the angle display, and only when the rotated node is the selected one.
        editor.setOnNodeRotationChanged(node -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                if (editor.getSelection().get(0).equals(node)) {
                    anchorSelector.setRotate(node.getRotationAngle());
                    rField.setText(String.format(Locale.US, "%.1f \u00B0", node.getRotationAngle()));
                }
            }
        });
        // A new anchor changes X and Y, so the fields are refreshed as after a move, in the
        // current unit.
        editor.setOnAnchorPositionChanged(pos -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) { translationHandler.accept(editor.getSelection().get(0)); }
        });
        // c is the new selection list. Besides the usual fields, this fills the radius spinners
        // from the node's vertical radii, or with "0" for other shapes.
        editor.setOnSelectionChanged(c -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                double          imageScale = editor.getImageScaleX();
                GNode<Path>     selNode    = c.get(0);
                GNodeShapeType  shapeType  = selNode.getShapeType();
                RectBounds      bounds     = selNode.getDeRotatedBounds();
                if (pixel.isSelected()) {
                    xField.setText(String.format(Locale.US, "%.2f px", (editor.getNodeX(selNode) / imageScale)));
                    yField.setText(String.format(Locale.US, "%.2f px", (editor.getNodeY(selNode) / imageScale)));
                    wField.setText(String.format(Locale.US, "%.2f px", (bounds.getWidth() / imageScale)));
                    hField.setText(String.format(Locale.US, "%.2f px", (bounds.getHeight() / imageScale)));
                    if (GNodeShapeType.ROUNDED_RECTANGLE == shapeType) {
                        CornerRadii cornerRadii = selNode.getCornerRadii();
                        // Only the spinners' editor text is set, not their values. Their value
                        // listeners therefore do not fire, and the node's radii are not written
                        // back here.
                        topLeft.getEditor().setText(String.format(Locale.US, "%.2f", cornerRadii.getTopLeftVertical()));
                        topRight.getEditor().setText(String.format(Locale.US, "%.2f", cornerRadii.getTopRightVertical()));
                        bottomRight.getEditor().setText(String.format(Locale.US, "%.2f", cornerRadii.getBottomRightVertical()));
                        bottomLeft.getEditor().setText(String.format(Locale.US, "%.2f", cornerRadii.getBottomLeftVertical()));
                    } else {
                        topLeft.getEditor().setText("0");
                        topRight.getEditor().setText("0");
                        bottomRight.getEditor().setText("0");
                        bottomLeft.getEditor().setText("0");
                    }
                } else {
                    xField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(editor.getNodeX(selNode) / imageScale)));
                    yField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(editor.getNodeY(selNode) / imageScale)));
                    wField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(bounds.getWidth() / imageScale)));
                    hField.setText(String.format(Locale.US, "%.2f m", editor.pixelToMeter(bounds.getHeight() / imageScale)));
                    if (GNodeShapeType.ROUNDED_RECTANGLE == shapeType) {
                        CornerRadii cornerRadii = selNode.getCornerRadii();
                        topLeft.getEditor().setText(String.format(Locale.US, "%.2f", editor.pixelToMeter(cornerRadii.getTopLeftVertical())));
                        topRight.getEditor().setText(String.format(Locale.US, "%.2f", editor.pixelToMeter(cornerRadii.getTopRightVertical())));
                        bottomRight.getEditor().setText(String.format(Locale.US, "%.2f", editor.pixelToMeter(cornerRadii.getBottomRightVertical())));
                        bottomLeft.getEditor().setText(String.format(Locale.US, "%.2f", editor.pixelToMeter(cornerRadii.getBottomLeftVertical())));
                    } else {
                        topLeft.getEditor().setText("0");
                        topRight.getEditor().setText("0");
                        bottomRight.getEditor().setText("0");
                        bottomLeft.getEditor().setText("0");
                    }
                }
                rField.setText(String.format(Locale.US, "%.1f \u00B0", selNode.getRotationAngle()));
                anchorSelector.setRotate(selNode.getRotationAngle());
            }
        });

        // The panel stacks the position grid, radii row, unit choice, accordion and scale row, and
        // is at least 250 wide.
        VBox rightSide = new VBox(5, paramBox, cornerRadiiPane, unitBox, new Separator(Orientation.HORIZONTAL), accordion, new Separator(Orientation.HORIZONTAL), scaleBox);
        rightSide.setMinWidth(250);
        rightSide.getStyleClass().add("panel");
        rightSide.setPadding(new Insets(5));

        return rightSide;
    }

    /**
     * Builds the status bar from left to right: zoom, scale, selected node name and mouse
     * position. The editor event handler updates all four labels.
     */
    private Pane createBottomSide() {
        positionLabel     = createLabel("");
        selectedNodeName  = createLabel("");
        zoomLabel         = createLabel("1");
        scalingLabel      = createLabel("");
        Separator separator = new Separator(Orientation.VERTICAL);
        Region    spacerLeft = new Region();
        // Both spacers grow, so the node name sits between them and the position is pushed to the
        // right edge.
        HBox.setHgrow(spacerLeft, Priority.ALWAYS);
        Region  spacerRight = new Region();
        HBox.setHgrow(spacerRight, Priority.ALWAYS);

        HBox coordinatesBox = new HBox(5,
                                       zoomLabel,
                                       separator,
                                       scalingLabel,
                                       spacerLeft,
                                       selectedNodeName,
                                       spacerRight,
                                       positionLabel);
        coordinatesBox.setPadding(new Insets(2, 10, 2, 10));

        return coordinatesBox;
    }

    /**
     * Builds the tool palette. The tool toggles share no ToggleGroup, so each handler clears the
     * other buttons and their editor modes itself before setting its own mode.
     */
    private Pane createLeftSide() {
        ToggleButton                      snapToGrid      = createToggleButton("", new FontIcon(Icons.SNAP_TO_GRID_ICON), "Snap to grid");
        pointer                                           = createToggleButton("", new FontIcon(Icons.POINTER_ICON), "Select");
        polygonLasso                                      = createToggleButton("", new FontIcon(Icons.POLYGON_LASSO_ICON), "Polygon select");
        editPath                                          = createToggleButton("", new FontIcon(Icons.PATH_EDIT_ICON), "Edit polygon");
        ToggleButton addLine            = createToggleButton("", new ImageView(Icons.ADD_LINE_IMG), "Add line");
        ToggleButton addRectangle       = createToggleButton("", new ImageView(Icons.ADD_RECTANGLE_IMG), "Add rectangle");
        ToggleButton       addRoundedRectangle = createToggleButton("", new ImageView(Icons.ADD_ROUNDED_RECTANGLE_IMG), "Add rounded rectangle");
        ToggleButton      addEllipse      = createToggleButton("", new ImageView(Icons.ADD_ELLIPSE_IMG), "Add ellipse");
        ToggleButton                             addPath         = createToggleButton("", new ImageView(Icons.ADD_POLYGON_IMG), "Add polygon");
        ToggleButton                      addTemplate     = createToggleButton("", new ImageView(Icons.ADD_TEMPLATE_IMG), "Add template");
        // Disabled until a single node is selected, as set by the SELECTION_TYPE event.
        addToNode                                         = createButton("", new FontIcon(Icons.ADD_TO_NODE_ICON), "Add to selected node");
        Button          removeParent    = createButton("", new FontIcon(Icons.REMOVE_PARENT_ICON), "Remove parent");
        Button                             measure         = createButton("", new FontIcon(Icons.MEASURE_ICON), "Measure");
        Button                      measurePath     = createButton("", new FontIcon(MaterialDesign.MDI_MATERIAL_UI), "Measure path");
        addToNode.setDisable(true);

        pointer.setSelected(true);

        VBox          leftSide        = new VBox(5,
                                                 snapToGrid,
                                                 pointer,
                                                 polygonLasso,
                                                 editPath,
                                                 addLine,
                                                 addRectangle,
                                                 addEllipse,
                                                 addRoundedRectangle,
                                                 addPath,
                                                 addTemplate,
                                                 addToNode,
                                                 removeParent,
                                                 measure,
                                                 measurePath);
        leftSide.setPadding(new Insets(5));
        leftSide.getStyleClass().add("area");

        // Starts in step with the editor, which init set to no snapping.
        snapToGrid.setSelected(editor.getSnapToGrid());

        // Pointer switches every other tool off. Deselecting it changes nothing in the editor.
        pointer.setOnAction(e -> {
            boolean isSelected = pointer.isSelected();
            if (isSelected) {
                polygonLasso.setSelected(false);
                editor.setAddPolygonLasso(false);
                editPath.setSelected(false);
                editor.setEditPath(false);
                addLine.setSelected(false);
                editor.setAddLine(false);
                addRectangle.setSelected(false);
                editor.setAddRectangle(false);
                addEllipse.setSelected(false);
                editor.setAddEllipse(false);
                addRoundedRectangle.setSelected(false);
                editor.setAddRoundedRectangle(false);
                addPath.setSelected(false);
                editor.setAddPath(false);
                addTemplate.setSelected(false);
                editor.setAddTemplate(false);
            }
        });
        polygonLasso.setOnAction(e -> {
            boolean isSelected = polygonLasso.isSelected();
            if (isSelected) {
                pointer.setSelected(false);
                editPath.setSelected(false);
                editor.setEditPath(false);
                addLine.setSelected(false);
                editor.setAddLine(false);
                addRectangle.setSelected(false);
                editor.setAddRectangle(false);
                addEllipse.setSelected(false);
                editor.setAddEllipse(false);
                addRoundedRectangle.setSelected(false);
                editor.setAddRoundedRectangle(false);
                addPath.setSelected(false);
                editor.setAddPath(false);
                addTemplate.setSelected(false);
                editor.setAddTemplate(false);
            }
            // The button's new state becomes the editor mode, so deselecting the lasso turns it
            // off. The other tool handlers end the same way.
            editor.setAddPolygonLasso(isSelected);
        });
        editPath.setOnAction(e -> {
            boolean isSelected = editPath.isSelected();
            if (isSelected) {
                pointer.setSelected(false);
                polygonLasso.setSelected(false);
                editor.setAddPolygonLasso(false);
                addLine.setSelected(false);
                editor.setAddLine(false);
                addRectangle.setSelected(false);
                editor.setAddRectangle(false);
                addEllipse.setSelected(false);
                addRoundedRectangle.setSelected(false);
                editor.setAddRoundedRectangle(false);
                editor.setAddEllipse(false);
                addPath.setSelected(false);
                editor.setAddPath(false);
                addTemplate.setSelected(false);
                editor.setAddTemplate(false);
            }
            editor.setEditPath(isSelected);
        });
        addLine.setOnAction(e -> {
            boolean isSelected = addLine.isSelected();
            if (isSelected) {
                pointer.setSelected(false);
                polygonLasso.setSelected(false);
                editor.setAddPolygonLasso(false);
                editPath.setSelected(false);
                editor.setEditPath(false);
                addRectangle.setSelected(false);
                editor.setAddRectangle(false);
                addEllipse.setSelected(false);
                editor.setAddEllipse(false);
                addRoundedRectangle.setSelected(false);
                editor.setAddRoundedRectangle(false);
                addPath.setSelected(false);
                editor.setAddPath(false);
                addTemplate.setSelected(false);
                editor.setAddTemplate(false);
            }
            editor.setAddLine(isSelected);
        });
        addRectangle.setOnAction(e -> {
            boolean isSelected = addRectangle.isSelected();
            if (isSelected) {
                pointer.setSelected(false);
                polygonLasso.setSelected(false);
                editor.setAddPolygonLasso(false);
                editPath.setSelected(false);
                editor.setEditPath(false);
                addLine.setSelected(false);
                editor.setAddLine(false);
                addEllipse.setSelected(false);
                editor.setAddEllipse(false);
                addRoundedRectangle.setSelected(false);
                editor.setAddRoundedRectangle(false);
                addPath.setSelected(false);
                editor.setAddPath(false);
                addTemplate.setSelected(false);
                editor.setAddTemplate(false);
            }
            editor.setAddRectangle(isSelected);
        });
        addEllipse.setOnAction(e -> {
            boolean isSelected = addEllipse.isSelected();
            if (isSelected) {
                pointer.setSelected(false);
                polygonLasso.setSelected(false);
                editor.setAddPolygonLasso(false);
                editPath.setSelected(false);
                editor.setEditPath(false);
                addLine.setSelected(false);
                editor.setAddLine(false);
                addRectangle.setSelected(false);
                editor.setAddRectangle(false);
                addRoundedRectangle.setSelected(false);
                editor.setAddRoundedRectangle(false);
                addPath.setSelected(false);
                editor.setAddPath(false);
                addTemplate.setSelected(false);
                editor.setAddTemplate(false);
            }
            editor.setAddEllipse(isSelected);
        });
        addRoundedRectangle.setOnAction(e -> {
            boolean isSelected = addRoundedRectangle.isSelected();
            if (isSelected) {
                pointer.setSelected(false);
                polygonLasso.setSelected(false);
                editor.setAddPolygonLasso(false);
                editPath.setSelected(false);
                editor.setEditPath(false);
                addLine.setSelected(false);
                editor.setAddLine(false);
                addRectangle.setSelected(false);
                editor.setAddRectangle(false);
                addEllipse.setSelected(false);
                editor.setAddEllipse(false);
                addPath.setSelected(false);
                editor.setAddPath(false);
                addTemplate.setSelected(false);
                editor.setAddTemplate(false);
            }
            editor.setAddRoundedRectangle(isSelected);
        });
        addPath.setOnAction(e -> {
            boolean isSelected = addPath.isSelected();
            if (isSelected) {
                pointer.setSelected(false);
                polygonLasso.setSelected(false);
                editor.setAddPolygonLasso(false);
                editPath.setSelected(false);
                editor.setEditPath(false);
                addLine.setSelected(false);
                editor.setAddLine(false);
                addRectangle.setSelected(false);
                editor.setAddRectangle(false);
                addEllipse.setSelected(false);
                editor.setAddEllipse(false);
                addRoundedRectangle.setSelected(false);
                editor.setAddRoundedRectangle(false);
                addTemplate.setSelected(false);
                editor.setAddTemplate(false);
            }
            editor.setAddPath(isSelected);
        });
        addTemplate.setOnAction(e -> {
            boolean isSelected = addTemplate.isSelected();
            if (isSelected) {
                pointer.setSelected(false);
                polygonLasso.setSelected(false);
                editor.setAddPolygonLasso(false);
                editPath.setSelected(false);
                editor.setEditPath(false);
                addLine.setSelected(false);
                editor.setAddLine(false);
                addRectangle.setSelected(false);
                editor.setAddRectangle(false);
                addEllipse.setSelected(false);
                editor.setAddEllipse(false);
                addRoundedRectangle.setSelected(false);
                editor.setAddRoundedRectangle(false);
                addPath.setSelected(false);
                editor.setAddPath(false);
            }
            // Shows the shape menu at the button's top-left screen corner. It appears even when
            // the click deselects the button.
            editor.setAddTemplate(isSelected);
            Bounds boundsInLocal = addTemplate.getBoundsInLocal();
            Bounds screenBounds = addTemplate.localToScreen(boundsInLocal);
            shapesMenu.show(addTemplate, screenBounds.getMinX(), screenBounds.getMinY());
        });
        addToNode.setOnAction(e -> {
            // Switches on add-to-selected-node mode in the editor and does not change any toggle
            // button.
            editor.setAddToSelectedNode(true);
        });
        removeParent.setOnAction(e -> editor.removeParent(editor.getSelection()));
        measure.setOnAction(e -> editor.setMeasure(true));
        measurePath.setOnAction(e -> editor.setMeasurePath(true));
        // The group and ungroup buttons come from createTopSide. After grouping, only ungroup is
        // enabled.
        group.setOnAction(e -> {
            editor.groupNodes(editor.getSelection());
            group.setDisable(true);
            ungroup.setDisable(false);
        });
        ungroup.setOnAction(e -> {
            // Ungrouping needs exactly one node selected, and afterwards both buttons are
            // disabled.
            GNode<Path> selNode = (SelectionType.SINGLE == editor.getSelectionType()) ? editor.getSelection().get(0) : null;
            if (null != selNode) {
                editor.ungroup(selNode);
                group.setDisable(true);
                ungroup.setDisable(true);
            }
        });
        // Catches programmatic selection, such as from a node double-click, which does not fire
        // the action handler. It clears the other tool buttons, but the editor mode itself is set
        // by the caller.
        editPath.selectedProperty().addListener(o -> {
            if (editPath.isSelected()) {
                pointer.setSelected(false);
                addLine.setSelected(false);
                editor.setAddLine(false);
                addRectangle.setSelected(false);
                editor.setAddRectangle(false);
                addEllipse.setSelected(false);
                addRoundedRectangle.setSelected(false);
                editor.setAddRoundedRectangle(false);
                editor.setAddEllipse(false);
                addPath.setSelected(false);
                editor.setAddPath(false);
                addTemplate.setSelected(false);
                editor.setAddTemplate(false);
            }
        });
        snapToGrid.setOnAction(e -> editor.setSnapToGrid(snapToGrid.isSelected()));

        return leftSide;
    }

    /**
     * The hidden colorPicker is stacked over the editor. The full class name is needed because
     * CornerRadii here refers to the gedit tools class.
     */
    private Pane createCenter() {
        StackPane editorPane = new StackPane(editor, colorPicker);
        editorPane.setBackground(new Background(new BackgroundFill(Color.rgb(90, 90, 90, 0.75), javafx.scene.layout.CornerRadii.EMPTY, Insets.EMPTY)));
        return editorPane;
    }

    /**
     * Puts the shared colorChooser on one tab, and the gradient and angle pickers on the other.
     * These are the instances the observers in registerListeners use.
     */
    private TabPane createTabPane() {
        TabPane tabPane = new TabPane();

        Tab     colorTab = new Tab("Color");
        colorTab.setClosable(false);
        colorTab.setContent(colorChooser);
        colorChooser.getStyleClass().add("content-area");
        colorChooser.setPadding(new Insets(5, 5, 0, 5));

        VBox    gradientBox = new VBox(5, gradientPicker, anglePicker);
        Tab     gradientTab = new Tab("Gradient");
        gradientTab.setClosable(false);
        gradientTab.setContent(gradientBox);
        gradientBox.getStyleClass().add("content-area");

        tabPane.getSelectionModel().select(0);
        tabPane.getTabs().addAll(colorTab, gradientTab);

        return tabPane;
    }

    /**
     * Builds the Fill/Stroke/Line pane with its tabs, width slider, cap bar and join bar, and the
     * Elements pane. It also assigns lineWidthSlider and the cap and join button fields.
     */
    private Accordion createAccordion() {
        Label         lineWidthLabel      = new Label("Width");
        // Width runs from 0 to 20 and starts at 1, snapping to ticks with a major unit of 1.
        lineWidthSlider = new Slider(0, 20, 1);
        lineWidthSlider.setBlockIncrement(1);
        lineWidthSlider.setSnapToTicks(true);
        lineWidthSlider.setMajorTickUnit(1);
        lineWidthField   = new TextField(String.format(Locale.US, "%.1f px", lineWidthSlider.getValue()));
        lineWidthField.setMinWidth(50);
        lineWidthField.setMaxWidth(50);
        lineWidthField.setPrefWidth(50);
        lineWidthField.setAlignment(Pos.CENTER_RIGHT);
        HBox           lineWidthBox      = new HBox(5, lineWidthLabel, lineWidthSlider, lineWidthField);
        HBox.setHgrow(lineWidthSlider, Priority.ALWAYS);
        lineWidthBox.setAlignment(Pos.CENTER_RIGHT);

        Label         lineJoinLabel       = new Label("Join");
        ToolBar       lineJoinBar         = new ToolBar();
        Region        lineJoinSpacer      = new Region();
        lineJoinSpacer.getStyleClass().setAll("spacer");
        HBox          lineJoinButtonBar   = new HBox();
        lineJoinButtonBar.getStyleClass().setAll("segmented-button-bar");
        ToggleGroup   lineJoinToggleGroup = new ToggleGroup();
        lineJoinRoundButton = createToggleButton("", new ImageView(Icons.LINE_JOIN_ROUND_IMG), "Line join round");
        lineJoinRoundButton.getStyleClass().addAll("first");
        lineJoinRoundButton.setToggleGroup(lineJoinToggleGroup);
        lineJoinRoundButton.setSelected(true);
        lineJoinBevelButton = createToggleButton("", new ImageView(Icons.LINE_JOIN_BEVEL_IMG), "Line join bevel");
        lineJoinBevelButton.setToggleGroup(lineJoinToggleGroup);
        lineJoinMiterButton = createToggleButton("", new ImageView(Icons.LINE_JOIN_MITER_IMG), "Line join miter");
        lineJoinMiterButton.getStyleClass().addAll("last", "capsule");
        lineJoinMiterButton.setToggleGroup(lineJoinToggleGroup);
        lineJoinButtonBar.getChildren().addAll(lineJoinRoundButton, lineJoinBevelButton, lineJoinMiterButton);
        lineJoinBar.getItems().addAll(lineJoinLabel, lineJoinSpacer, lineJoinButtonBar);
        // The join buttons apply only to a SINGLE selection. The cap buttons below work the same
        // way.
        lineJoinRoundButton.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.getSelection().get(0).setLineJoin(StrokeLineJoin.ROUND);
            }
        });
        lineJoinBevelButton.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.getSelection().get(0).setLineJoin(StrokeLineJoin.BEVEL);
            }
        });
        lineJoinMiterButton.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.getSelection().get(0).setLineJoin(StrokeLineJoin.MITER);
            }
        });

        // The slider value shows as "%.1f px". Typed text is parsed and cut to a whole number, so
        // "3.7 px" sets the slider to 3.
        lineWidthField.textProperty().bindBidirectional(lineWidthSlider.valueProperty(), new StringConverter<Number>() {
            @Override public String toString(final Number number) { return String.format(Locale.US, "%.1f px", number.doubleValue()); }
            @Override public Number fromString(final String string) { return (int)Helper.getDoubleFromText(string); }
        });
        lineWidthField.focusedProperty().addListener((o, ov, nv) -> {
            // On focus loss the text is rewritten as a number with one decimal and " px".
            if (!nv) { lineWidthField.setText(String.format(Locale.US, "%.1f px", Helper.getDoubleFromText(lineWidthField.getText()))); }
        });
        // Unlike cap and join, width goes to every selected node whenever the selection type is
        // not NONE.
        lineWidthSlider.valueProperty().addListener((o, ov, nv) -> {
            if (SelectionType.NONE != editor.getSelectionType()) {
                editor.getSelection().forEach(node -> node.setLineWidth(nv.doubleValue()));
            }
        });

        Label       lineCapLabel        = new Label("Cap");
        ToolBar     lineCapBar          = new ToolBar();
        Region      lineCapSpacer       = new Region();
        lineCapSpacer.getStyleClass().setAll("spacer");
        HBox        lineCapButtonBar    = new HBox();
        lineCapButtonBar.getStyleClass().setAll("segmented-button-bar");
        ToggleGroup lineCapToggleGroup  = new ToggleGroup();
        lineCapRoundButton = createToggleButton("", new ImageView(Icons.LINE_CAP_ROUND_IMG), "Line cap round");
        lineCapRoundButton.getStyleClass().addAll("first");
        lineCapRoundButton.setToggleGroup(lineCapToggleGroup);
        lineCapRoundButton.setSelected(true);
        lineCapButtButton = createToggleButton("", new ImageView(Icons.LINE_CAP_BUTT_IMG), "Line cap butt");
        lineCapButtButton.setToggleGroup(lineCapToggleGroup);
        lineCapSquareButton = createToggleButton("", new ImageView(Icons.LINE_CAP_SQUARE_IMG), "Line cap square");
        lineCapSquareButton.getStyleClass().addAll("last", "capsule");
        lineCapSquareButton.setToggleGroup(lineCapToggleGroup);
        lineCapButtonBar.getChildren().addAll(lineCapRoundButton, lineCapButtButton, lineCapSquareButton);
        lineCapBar.getItems().addAll(lineCapLabel, lineCapSpacer, lineCapButtonBar);
        lineCapRoundButton.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.getSelection().get(0).setLineCap(StrokeLineCap.ROUND);
            }
        });
        lineCapButtButton.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.getSelection().get(0).setLineCap(StrokeLineCap.BUTT);
            }
        });
        lineCapSquareButton.setOnAction(e -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                editor.getSelection().get(0).setLineCap(StrokeLineCap.SQUARE);
            }
        });

        VBox          fillStrokeLinePane   = new VBox(5,
                                                      createTabPane(),
                                                      new Separator(Orientation.HORIZONTAL),
                                                      lineWidthBox,
                                                      new Separator(Orientation.HORIZONTAL),
                                                      lineCapBar,
                                                      lineJoinBar);
        TitledPane    fillAndStrokePane    = new TitledPane();
        fillAndStrokePane.setText("Fill/Stroke/Line");
        fillAndStrokePane.setContent(fillStrokeLinePane);

        // createElementsListView also stores this list in the elements field, so both names refer
        // to the same list.
        ListView<GNode<Path>>    elements = createElementsListView();
        elements.getStyleClass().add("content-area");
        TitledPane    elementsPane         = new TitledPane();
        elementsPane.setText("Elements");
        elementsPane.setContent(elements);

        Accordion     accordion            = new Accordion(fillAndStrokePane, elementsPane);
        accordion.setPrefHeight(400);
        accordion.setExpandedPane(fillAndStrokePane);
        // Opening the Elements pane rebuilds the list so it shows the current nodes.
        accordion.expandedPaneProperty().addListener((o, ov, nv) -> {
            if (null != nv && nv.equals(elementsPane)) { updateElements(); }
        });

        return accordion;
    }

    /**
     * Builds the four corner-radius spinners and the link toggle. Linking copies the top-left
     * value to the other three spinners, and their listeners then apply it to every corner.
     */
    private Pane createCornerRadiiEditor() {
        ImageView     linkedImage      = new ImageView(Icons.LINKED_IMG);
        ImageView     unlinkedImage    = new ImageView(Icons.UNLINKED_IMG);
        ToggleButton  linkedButton     = createToggleButton( "", unlinkedImage, "Link/Unlink");
        linkedButton.getStyleClass().add("linked-button");
        linkedButton.selectedProperty().addListener(o -> {
            if (linkedButton.isSelected()) {
                linkedButton.setGraphic(linkedImage);
                // Setting these values fires their listeners. The button is already selected at
                // that point, so each listener writes its value to all four corners.
                topRight.getValueFactory().setValue(topLeft.getValue());
                bottomRight.getValueFactory().setValue(topLeft.getValue());
                bottomLeft.getValueFactory().setValue(topLeft.getValue());
            } else {
                linkedButton.setGraphic(unlinkedImage);
            }
        });
        // The link button spans both rows and is centered in column 3.
        GridPane.setRowSpan(linkedButton, 2);
        GridPane.setHalignment(linkedButton, HPos.CENTER);
        GridPane.setValignment(linkedButton, VPos.CENTER);

        // Each spinner accepts 0 up to Double.MAX_VALUE and starts at 10.
        SpinnerValueFactory<Double>   topLeftValueFactory   = new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE, 10);
        topLeft = new Spinner<>();
        topLeft.setPrefWidth(70);
        // The left-column spinners get arrows on the left, and the right-column spinners get
        // right-aligned text.
        topLeft.getStyleClass().add(Spinner.STYLE_CLASS_ARROWS_ON_LEFT_VERTICAL);
        topLeft.setEditable(true);
        topLeft.setValueFactory(topLeftValueFactory);

        SpinnerValueFactory<Double>   topRightValueFactory  = new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE, 10);
        topRight = new Spinner<>();
        topRight.setPrefWidth(70);
        topRight.getEditor().setAlignment(Pos.CENTER_RIGHT);
        topRight.setEditable(true);
        topRight.setValueFactory(topRightValueFactory);

        SpinnerValueFactory<Double>   bottomRightValueFactory   = new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE, 10);
        bottomRight = new Spinner<>();
        bottomRight.setPrefWidth(70);
        bottomRight.getEditor().setAlignment(Pos.CENTER_RIGHT);
        bottomRight.setEditable(true);
        bottomRight.setValueFactory(bottomRightValueFactory);

        SpinnerValueFactory<Double>   bottomLeftValueFactory   = new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE, 10);
        bottomLeft = new Spinner<>();
        bottomLeft.setPrefWidth(70);
        bottomLeft.getStyleClass().add(Spinner.STYLE_CLASS_ARROWS_ON_LEFT_VERTICAL);
        bottomLeft.setEditable(true);
        bottomLeft.setValueFactory(bottomLeftValueFactory);

        GridPane cornerRadiiPane = new GridPane();
        cornerRadiiPane.setManaged(false);
        cornerRadiiPane.setVisible(false);
        cornerRadiiPane.setHgap(5);
        cornerRadiiPane.setVgap(5);
        cornerRadiiPane.add(topLeft, 0, 0);
        cornerRadiiPane.add(topRight, 1, 0);
        cornerRadiiPane.add(bottomRight, 1, 1);
        cornerRadiiPane.add(bottomLeft, 0, 1);
        cornerRadiiPane.add(linkedButton, 3, 0);

        // Applies only to a single rounded rectangle. When linked, the value goes to all eight
        // horizontal and vertical radii and into the other spinners' text, and when unlinked only
        // to this corner's pair. Helper.updateRoundedRectNode then rebuilds the shape, so a value
        // of 12.5 shows as "12.5" elsewhere.
        topLeft.valueProperty().addListener(o -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                if (GNodeShapeType.ROUNDED_RECTANGLE == selNode.getShapeType()) {
                    double radius = topLeft.getValue();
                    if (linkedButton.isSelected()) {
                        selNode.getCornerRadii().setTopLeftHorizontal(radius);
                        selNode.getCornerRadii().setTopLeftVertical(radius);
                        selNode.getCornerRadii().setTopRightHorizontal(radius);
                        selNode.getCornerRadii().setTopRightVertical(radius);
                        selNode.getCornerRadii().setBottomRightHorizontal(radius);
                        selNode.getCornerRadii().setBottomRightVertical(radius);
                        selNode.getCornerRadii().setBottomLeftHorizontal(radius);
                        selNode.getCornerRadii().setBottomLeftVertical(radius);
                        topRight.getEditor().setText(Double.toString(radius));
                        bottomRight.getEditor().setText(Double.toString(radius));
                        bottomLeft.getEditor().setText(Double.toString(radius));
                    } else {
                        selNode.getCornerRadii().setTopLeftHorizontal(radius);
                        selNode.getCornerRadii().setTopLeftVertical(radius);
                    }
                    Helper.updateRoundedRectNode(selNode, selNode.getCornerRadii());
                }
            }
        });
        // Same as the top-left listener, for the top-right corner.
        topRight.valueProperty().addListener(o -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                if (GNodeShapeType.ROUNDED_RECTANGLE == selNode.getShapeType()) {
                    double radius = topRight.getValue();
                    if (linkedButton.isSelected()) {
                        selNode.getCornerRadii().setTopLeftHorizontal(radius);
                        selNode.getCornerRadii().setTopLeftVertical(radius);
                        selNode.getCornerRadii().setTopRightHorizontal(radius);
                        selNode.getCornerRadii().setTopRightVertical(radius);
                        selNode.getCornerRadii().setBottomRightHorizontal(radius);
                        selNode.getCornerRadii().setBottomRightVertical(radius);
                        selNode.getCornerRadii().setBottomLeftHorizontal(radius);
                        selNode.getCornerRadii().setBottomLeftVertical(radius);
                        topLeft.getEditor().setText(Double.toString(radius));
                        bottomRight.getEditor().setText(Double.toString(radius));
                        bottomLeft.getEditor().setText(Double.toString(radius));
                    } else {
                        selNode.getCornerRadii().setTopRightHorizontal(radius);
                        selNode.getCornerRadii().setTopRightVertical(radius);
                    }
                    Helper.updateRoundedRectNode(selNode, selNode.getCornerRadii());
                }
            }
        });
        // Same as the top-left listener, for the bottom-right corner.
        bottomRight.valueProperty().addListener(o -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                if (GNodeShapeType.ROUNDED_RECTANGLE == selNode.getShapeType()) {
                    double radius = bottomRight.getValue();
                    if (linkedButton.isSelected()) {
                        selNode.getCornerRadii().setTopLeftHorizontal(radius);
                        selNode.getCornerRadii().setTopLeftVertical(radius);
                        selNode.getCornerRadii().setTopRightHorizontal(radius);
                        selNode.getCornerRadii().setTopRightVertical(radius);
                        selNode.getCornerRadii().setBottomRightHorizontal(radius);
                        selNode.getCornerRadii().setBottomRightVertical(radius);
                        selNode.getCornerRadii().setBottomLeftHorizontal(radius);
                        selNode.getCornerRadii().setBottomLeftVertical(radius);
                        topLeft.getEditor().setText(Double.toString(radius));
                        topRight.getEditor().setText(Double.toString(radius));
                        bottomLeft.getEditor().setText(Double.toString(radius));
                    } else {
                        selNode.getCornerRadii().setBottomRightHorizontal(radius);
                        selNode.getCornerRadii().setBottomRightVertical(radius);
                    }
                    Helper.updateRoundedRectNode(selNode, selNode.getCornerRadii());
                }
            }
        });
        // Same as the top-left listener, for the bottom-left corner.
        bottomLeft.valueProperty().addListener(o -> {
            if (SelectionType.SINGLE == editor.getSelectionType()) {
                GNode<Path> selNode = editor.getSelection().get(0);
                if (GNodeShapeType.ROUNDED_RECTANGLE == selNode.getShapeType()) {
                    double radius = bottomLeft.getValue();
                    if (linkedButton.isSelected()) {
                        selNode.getCornerRadii().setTopLeftHorizontal(radius);
                        selNode.getCornerRadii().setTopLeftVertical(radius);
                        selNode.getCornerRadii().setTopRightHorizontal(radius);
                        selNode.getCornerRadii().setTopRightVertical(radius);
                        selNode.getCornerRadii().setBottomRightHorizontal(radius);
                        selNode.getCornerRadii().setBottomRightVertical(radius);
                        selNode.getCornerRadii().setBottomLeftHorizontal(radius);
                        selNode.getCornerRadii().setBottomLeftVertical(radius);
                        topLeft.getEditor().setText(Double.toString(radius));
                        topRight.getEditor().setText(Double.toString(radius));
                        bottomRight.getEditor().setText(Double.toString(radius));
                    } else {
                        selNode.getCornerRadii().setBottomLeftHorizontal(radius);
                        selNode.getCornerRadii().setBottomLeftVertical(radius);
                    }
                    Helper.updateRoundedRectNode(selNode, selNode.getCornerRadii());
                }
            }
        });

        return cornerRadiiPane;
    }

    /**
     * The list allows one row and draws its cells with GNodeListCell2. Choosing a row selects that
     * node in the editor.
     */
    private ListView<GNode<Path>> createElementsListView() {
        elements = new ListView<>();
        elements.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        elements.setCellFactory(view -> new GNodeListCell2());
        elements.setPrefHeight(50);
        elements.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            // Clearing the list selection gives null here, which leaves the editor selection as it
            // is.
            if (null == nv) { return; }
            editor.setSelection(nv);
        });
        return elements;
    }

    /**
     * Gives the distance from the top-left corner to the editor's anchor. For a node 80 wide and
     * 40 high, BOTTOM_RIGHT gives {80, 40} and CENTER gives {40, 20}. TOP_LEFT and any other
     * anchor give {0, 0}.
     */
    private double[] calculateOffset(final RectBounds nodeBounds) {
        double offsetX = 0;
        double offsetY = 0;

        switch(editor.getAnchorPosition()) {
            case TOP_CENTER     -> offsetX = nodeBounds.getWidth() / 2;
            case TOP_RIGHT      -> offsetX = nodeBounds.getWidth();
            case CENTER_RIGHT   -> { offsetX = nodeBounds.getWidth(); offsetY = nodeBounds.getHeight() / 2; }
            case BOTTOM_RIGHT   -> { offsetX = nodeBounds.getWidth(); offsetY = nodeBounds.getHeight(); }
            case BOTTOM_CENTER  -> { offsetX = nodeBounds.getWidth() / 2; offsetY = nodeBounds.getHeight(); }
            case BOTTOM_LEFT    -> offsetY = nodeBounds.getHeight();
            case CENTER_LEFT    -> offsetY = nodeBounds.getHeight() / 2;
            case CENTER         -> { offsetX = nodeBounds.getWidth() / 2; offsetY = nodeBounds.getHeight() / 2; }
            default             -> { }
        }

        return new double[] {offsetX, offsetY};
    }

    /**
     * Adds each top-level node's hierarchical list in editor order, then replaces the list
     * contents with the result.
     */
    private void updateElements() {
        List<GNode<Path>> nodes = new ArrayList<>();
        editor.getNodes().forEach(node -> nodes.addAll(node.getHierarchicalNodeList()));
        elements.getItems().setAll(nodes);
    }

    /**
     * Each item makes a shape at the origin with fixed sizes and converts its JavaFX path into a
     * gedit Path. It wraps that in a PATH node with the editor's current fill and stroke and
     * passes it on as the template in template mode.
     */
    private ContextMenu createShapeMenu() {
        MenuItem starItem     = new MenuItem("Star");
        MenuItem asteriskItem = new MenuItem("Asterisk");
        MenuItem crossItem    = new MenuItem("Cross");
        MenuItem almondItem   = new MenuItem("Almond");
        MenuItem arrowItem    = new MenuItem("Arrow");
        MenuItem donutItem    = new MenuItem("Donut");
        MenuItem polygonItem  = new MenuItem("Polygon");

        starItem.setOnAction(e -> {
            Star    star        = new Star(0, 0, 50, 20, 5);
            // getShape returns a general Shape, so it is cast to the JavaFX Path that the
            // converter takes.
            Path    starPath    = Helper.createPathFromFxPath((javafx.scene.shape.Path) star.getShape());
            GNode<Path> starNode = new GNode(starPath, GNodeShapeType.PATH);
            starNode.setFill(editor.getFill());
            starNode.setStroke(editor.getStroke());
            editor.setAddTemplate(true);
            editor.addTemplate(starNode);
        });
        asteriskItem.setOnAction(e -> {
            Asterisk    asterisk        = new Asterisk(0, 0, 50, 1);
            Path        asteriskPath    = Helper.createPathFromFxPath((javafx.scene.shape.Path) asterisk.getShape());
            GNode<Path> asteriskNode    = new GNode(asteriskPath, GNodeShapeType.PATH);
            asteriskNode.setFill(editor.getFill());
            asteriskNode.setStroke(editor.getStroke());
            editor.setAddTemplate(true);
            editor.addTemplate(asteriskNode);
        });
        crossItem.setOnAction(e -> {
            Cross   cross        = new Cross(0, 0, 50, 1);
            Path    crossPath    = Helper.createPathFromFxPath((javafx.scene.shape.Path) cross.getShape());
            GNode<Path> crossNode = new GNode(crossPath, GNodeShapeType.PATH);
            crossNode.setFill(editor.getFill());
            crossNode.setStroke(editor.getStroke());
            editor.setAddTemplate(true);
            editor.addTemplate(crossNode);
        });
        almondItem.setOnAction(e -> {
            Almond      almond        = new Almond(0, 0, 50);
            Path        almondPath    = Helper.createPathFromFxPath((javafx.scene.shape.Path) almond.getShape());
            GNode<Path> almondNode    = new GNode(almondPath, GNodeShapeType.PATH);
            almondNode.setFill(editor.getFill());
            almondNode.setStroke(editor.getStroke());
            editor.setAddTemplate(true);
            editor.addTemplate(almondNode);
        });
        arrowItem.setOnAction(e -> {
            Arrow       arrow        = new Arrow(0, 0, 50, 20);
            Path        arrowPath    = Helper.createPathFromFxPath((javafx.scene.shape.Path) arrow.getShape());
            GNode<Path> arrowNode    = new GNode(arrowPath, GNodeShapeType.PATH);
            arrowNode.setFill(editor.getFill());
            arrowNode.setStroke(editor.getStroke());
            editor.setAddTemplate(true);
            editor.addTemplate(arrowNode);
        });
        donutItem.setOnAction(e -> {
            Donut       donut        = new Donut(0, 0, 50, 20, 32);
            Path        donutPath    = Helper.createPathFromFxPath((javafx.scene.shape.Path) donut.getShape());
            GNode<Path> donutNode    = new GNode(donutPath, GNodeShapeType.PATH);
            donutNode.setFill(editor.getFill());
            donutNode.setStroke(editor.getStroke());
            editor.setAddTemplate(true);
            editor.addTemplate(donutNode);
        });
        polygonItem.setOnAction(e -> {
            RegularPolygon   regularPolygon          = new RegularPolygon(0, 0, 50, 32);
            Path             regularPolygonPath      = Helper.createPathFromFxPath((javafx.scene.shape.Path) regularPolygon.getShape());
            GNode<Path>      regularPolygonNode      = new GNode(regularPolygonPath, GNodeShapeType.PATH);
            regularPolygonNode.setFill(editor.getFill());
            regularPolygonNode.setStroke(editor.getStroke());
            editor.setAddTemplate(true);
            editor.addTemplate(regularPolygonNode);
        });

        // Also stores the menu in the shapesMenu field, which init assigns again from the return
        // value.
        shapesMenu = new ContextMenu();
        shapesMenu.getItems().addAll(starItem,
                                     asteriskItem,
                                     crossItem,
                                     almondItem,
                                     arrowItem,
                                     donutItem,
                                     polygonItem);
        return shapesMenu;
    }

    /**
     * Status and position labels use a 10-point font and right alignment.
     */
    private Label createLabel(final String text) {
        Label label = new Label(text);
        label.setFont(Font.font(10));
        label.setAlignment(Pos.CENTER_RIGHT);
        return label;
    }

    private TextField createTextField(final double value, final int decimals, final String unit, final String tooltip) {
        // Builds the format from the decimals and the unit. 0 decimals with "px" gives "%.0f px",
        // and 1 decimal with " m" gives "%.1f  m". Locale.US keeps a dot as the decimal mark.
        final String FORMAT = new StringBuilder("%.").append(decimals).append("f ").append(unit).toString();
        TextField field = new TextField(String.format(Locale.US, FORMAT, value));
        field.setAlignment(Pos.CENTER_RIGHT);
        field.setMaxWidth(70);
        field.setFont(Font.font(10));
        field.setPadding(new Insets(3, 2, 3, 2));
        field.setTooltip(new Tooltip(tooltip));
        return field;
    }

    private Button createButton(final String text, final String tooltip) {
        return createButton(text, null, tooltip);
    }
    /**
     * A FontIcon graphic is set to size 17 and a light grey color, and any other node is used as
     * it is. A null image leaves the button without a graphic.
     */
    private Button createButton(final String text, final Node image, final String tooltip) {
        Button button = new Button(text);
        button.setFont(Font.font(10));
        button.setPadding(new Insets(6));
        if (image instanceof FontIcon) {
            FontIcon icon = (FontIcon) image;
            icon.setIconSize(17);
            icon.setIconColor(Color.web("#dbdbdb"));
            button.setGraphic(icon);
        } else {
            if (null != image) { button.setGraphic(image); }
        }
        button.setTooltip(new Tooltip(tooltip));
        return button;
    }

    private ToggleButton createToggleButton(final String text, final String tooltip) {
        return createToggleButton(text, null, tooltip);
    }
    /**
     * Same styling rules as createButton, for toggle buttons.
     */
    private ToggleButton createToggleButton(final String text, final Node image, final String tooltip) {
        ToggleButton button = new ToggleButton(text);
        button.setFont(Font.font(10));
        button.setPadding(new Insets(6));
        if (image instanceof FontIcon) {
            FontIcon icon = (FontIcon) image;
            icon.setIconSize(17);
            icon.setIconColor(Color.web("#dbdbdb"));
            button.setGraphic(icon);
        } else {
            if (null != image) { button.setGraphic(image); }
        }
        button.setTooltip(new Tooltip(tooltip));
        return button;
    }

    /**
     * A check box with a 10-point font, padding of 6 and a tooltip.
     */
    private CheckBox createCheckBox(final String text, final boolean selected, final String tooltip) {
        CheckBox checkBox = new CheckBox(text);
        checkBox.setSelected(selected);
        checkBox.setFont(Font.font(10));
        checkBox.setPadding(new Insets(6));
        checkBox.setTooltip(new Tooltip(tooltip));
        return checkBox;
    }

    /**
     * A radio button joined to the given group, with the same font, padding and tooltip as the
     * check box.
     */
    private RadioButton createRadioButton(final String text, final ToggleGroup toggleGroup, final boolean selected, final String tooltip) {
        RadioButton radioButton = new RadioButton(text);
        radioButton.setSelected(selected);
        radioButton.setToggleGroup(toggleGroup);
        radioButton.setFont(Font.font(10));
        radioButton.setPadding(new Insets(6));
        radioButton.setTooltip(new Tooltip(tooltip));
        return radioButton;
    }

    /**
     * Returns image pixels. In pixel mode it returns the parsed number, and in meter mode "2.5 m"
     * becomes meterToPixel(2.5).
     */
    private double fieldToPixel(final TextField field) {
        double value = Helper.getDoubleFromText(field.getText());
        return pixel.isSelected() ? value : editor.meterToPixel(value);
    }

    /**
     * The label can grow and the field keeps its width, so the fields line up on the right within
     * their grid cells.
     */
    private HBox createPosBox(final String text, final TextField field) {
        Label label  = createLabel(text);
        HBox  posBox = new HBox(5, label, field);
        posBox.setAlignment(Pos.BASELINE_RIGHT);
        HBox.setHgrow(label, Priority.ALWAYS);
        HBox.setHgrow(field, Priority.NEVER);
        GridPane.setHalignment(posBox, HPos.RIGHT);
        return posBox;
    }


    /**
     * Adds the child count of each parent, then recurses into each child. A root with two
     * children, one of which has three, adds 5, and the root itself is not counted.
     */
    private static void calcNoOfNodes(Node node){
        if (node instanceof Parent) {
            if (((Parent)node).getChildrenUnmodifiable().size()!=0) {
                ObservableList<Node> tempChildren = ((Parent)node).getChildrenUnmodifiable();
                noOfNodes += tempChildren.size();
                for (Node n : tempChildren) {
                    calcNoOfNodes(n);
                }
            }
        }
    }

    /**
     * launch calls init and then start on this class.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
