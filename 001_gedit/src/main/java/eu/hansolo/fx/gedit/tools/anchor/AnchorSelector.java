package eu.hansolo.fx.gedit.tools.anchor;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;

/**
 * Picks one of the nine anchor positions from a 3 x 3 grid of toggle buttons laid out like the
 * positions they stand for. One button is always selected.
 */
public class AnchorSelector extends Region {
    /**
     * Row-major order: index i sits at column i % 3, row i / 3, so index 5 (CENTER_RIGHT) lands at
     * column 2, row 1.
     */
    private static final Pos[]               POSITIONS = { Pos.TOP_LEFT,    Pos.TOP_CENTER,    Pos.TOP_RIGHT,
                                                           Pos.CENTER_LEFT, Pos.CENTER,        Pos.CENTER_RIGHT,
                                                           Pos.BOTTOM_LEFT, Pos.BOTTOM_CENTER, Pos.BOTTOM_RIGHT };
    /**
     * Holds the anchor even when no button stands for it, e.g. a baseline position or null.
     */
    private        final ObjectProperty<Pos> selectedAnchor;
    private        final ToggleGroup         toggleGroup;


    /**
     * A position outside the nine (e.g. Pos.BASELINE_LEFT) selects no button until one is clicked.
     */
    public AnchorSelector(final Pos anchor) {
        selectedAnchor = new SimpleObjectProperty<>(this, "selectedAnchor", anchor);
        toggleGroup    = new ToggleGroup();
        GridPane grid  = new GridPane();
        for (int i = 0 ; i < POSITIONS.length ; i++) {
            ToggleButton button = new ToggleButton();
            button.setUserData(POSITIONS[i]);
            button.setToggleGroup(toggleGroup);
            button.setMinSize(0, 0);
            button.setPrefSize(12, 12);
            button.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            // Comparing with == works because Pos values are enum constants.
            button.setSelected(POSITIONS[i] == anchor);
            GridPane.setFillWidth(button, true);
            GridPane.setFillHeight(button, true);
            grid.add(button, i % 3, i / 3);
        }
        // The three columns and rows share the selector evenly.
        for (int i = 0 ; i < 3 ; i++) {
            ColumnConstraints column = new ColumnConstraints();
            column.setPercentWidth(100.0 / 3.0);
            grid.getColumnConstraints().add(column);
            RowConstraints row = new RowConstraints();
            row.setPercentHeight(100.0 / 3.0);
            grid.getRowConstraints().add(row);
        }
        // Clicking the selected button again would leave none selected, so it is selected again.
        toggleGroup.selectedToggleProperty().addListener((o, oldToggle, newToggle) -> {
            if (null == newToggle) {
                // Re-selecting the old button sets the property to its current value, which
                // reports no change.
                oldToggle.setSelected(true);
            } else {
                selectedAnchor.set((Pos) newToggle.getUserData());
            }
        });
        // Setting the property from code selects the matching button.
        selectedAnchor.addListener((o, ov, nv) -> {
            // Selecting a button feeds back through the group listener, which sets the same value
            // again and so stops there. A value that matches no button leaves the current
            // selection as it is.
            for (Toggle toggle : toggleGroup.getToggles()) {
                if (toggle.getUserData() == nv) { toggle.setSelected(true); }
            }
        });
        getChildren().setAll(grid);
        // It keeps the size it is given instead of growing with its container.
        setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
    }


    public Pos getSelectedAnchor() { return selectedAnchor.get(); }
    public ObjectProperty<Pos> selectedAnchorProperty() { return selectedAnchor; }

    @Override protected void layoutChildren() {
        // The grid is given the whole area inside the padding.
        layoutInArea(getChildren().get(0), snappedLeftInset(), snappedTopInset(),
                     getWidth() - snappedLeftInset() - snappedRightInset(), getHeight() - snappedTopInset() - snappedBottomInset(),
                     0, HPos.LEFT, VPos.TOP);
    }
}
