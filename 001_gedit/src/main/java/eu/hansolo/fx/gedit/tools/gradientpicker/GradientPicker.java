package eu.hansolo.fx.gedit.tools.gradientpicker;

import eu.hansolo.fx.gedit.tools.gradientpicker.event.GradientEvent;
import eu.hansolo.fx.gedit.tools.gradientpicker.event.GradientObserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

/**
 * Edits the stops of a linear gradient: one row per stop with a colour picker and an offset
 * slider (0 to 1), a button to add a stop and one per row to remove it, and a preview bar of the
 * gradient running left to right. It starts with black at 0 and white at 1; at least two stops
 * stay.
 */
public class GradientPicker extends Region {
    /**
     * A remove button does nothing while only this many rows remain, so getStops never returns
     * fewer than two stops and colorAt never gets an empty list.
     */
    private static final int                    MIN_STOPS = 2;
    private final        List<GradientObserver> observers;
    private final        Pane                   preview;
    private final        VBox                   stopRows;


    public GradientPicker() {
        // A copy-on-write list lets an observer add another during an event, while the running
        // forEach keeps going over the list as it was.
        observers = new CopyOnWriteArrayList<>();
        preview   = new Pane();
        preview.setPrefHeight(20);
        stopRows  = new VBox(5);
        addStopRow(new Stop(0, Color.BLACK));
        addStopRow(new Stop(1, Color.WHITE));
        // Called directly because no observer can have been added yet, so there is nothing to
        // fire.
        updatePreview();

        Button addButton = new Button("Add stop");
        // A new stop goes in the middle with the colour the gradient has there.
        addButton.setOnAction(e -> {
            // With the starting black and white stops this is the colour halfway between them.
            addStopRow(new Stop(0.5, colorAt(getStops(), 0.5)));
            stopsChanged();
        });
        // The VBox is the only child, and layoutChildren reads it as child 0.
        getChildren().setAll(new VBox(5, preview, stopRows, addButton));
    }


    /**
     * The stops in offset order, a new list on every call.
     */
    public List<Stop> getStops() {
        List<Stop> stops = new ArrayList<>();
        for (javafx.scene.Node row : stopRows.getChildren()) {
            // Child 0 must be the colour picker and child 1 the slider, the order addStopRow
            // builds; another order breaks these casts.
            HBox rowBox = (HBox) row;
            stops.add(new Stop(((Slider) rowBox.getChildren().get(1)).getValue(), ((ColorPicker) rowBox.getChildren().get(0)).getValue()));
        }
        // Rows keep insertion order, so a stop added at 0.5 after the one at 1 still comes out
        // between 0 and 1. Equal offsets keep row order because the sort is stable.
        stops.sort(Comparator.comparingDouble(Stop::getOffset));
        return stops;
    }

    private void addStopRow(final Stop stop) {
        ColorPicker colorPicker  = new ColorPicker(stop.getColor());
        Slider      offsetSlider = new Slider(0, 1, stop.getOffset());
        Button      removeButton = new Button("-");
        HBox        row          = new HBox(5, colorPicker, offsetSlider, removeButton);
        HBox.setHgrow(offsetSlider, Priority.ALWAYS);
        colorPicker.setOnAction(e -> stopsChanged());
        // While the thumb is dragged only the end of the drag counts as a change.
        offsetSlider.valueProperty().addListener((o, ov, nv) -> { if (!offsetSlider.isValueChanging()) { stopsChanged(); } });
        // Fires once when a drag ends; a change made without dragging is caught by the value
        // listener above.
        offsetSlider.valueChangingProperty().addListener((o, wasChanging, isChanging) -> { if (!isChanging) { stopsChanged(); } });
        removeButton.setOnAction(e -> {
            if (stopRows.getChildren().size() <= MIN_STOPS) { return; }
            stopRows.getChildren().remove(row);
            stopsChanged();
        });
        stopRows.getChildren().add(row);
    }

    /**
     * Linear interpolation between the stops enclosing the offset; before the first or after the
     * last stop its colour is taken.
     */
    private static Color colorAt(final List<Stop> stops, final double offset) {
        // Needs at least one stop, because get(0) throws on an empty list.
        Stop lower = stops.get(0);
        for (Stop upper : stops) {
            // The stops must be sorted. On the first pass lower and upper are the same stop, so
            // range is 0 and its colour is returned, which covers offsets at or before the first
            // stop. Between stops at 0 and 1, offset 0.25 gives the fraction 0.25.
            if (upper.getOffset() >= offset) {
                double range = upper.getOffset() - lower.getOffset();
                return range <= 0 ? upper.getColor() : lower.getColor().interpolate(upper.getColor(), (offset - lower.getOffset()) / range);
            }
            lower = upper;
        }
        return lower.getColor();
    }

    private void stopsChanged() {
        updatePreview();
        fireGradientEvent(new GradientEvent(getStops()));
    }

    private void updatePreview() {
        // Proportional coordinates: 0 to 1 spans the preview's width from left to right, at
        // constant height.
        LinearGradient gradient = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, getStops());
        preview.setBackground(new Background(new BackgroundFill(gradient, null, null)));
    }

    @Override protected void layoutChildren() {
        layoutInArea(getChildren().get(0), snappedLeftInset(), snappedTopInset(),
                     getWidth() - snappedLeftInset() - snappedRightInset(), getHeight() - snappedTopInset() - snappedBottomInset(),
                     0, HPos.LEFT, VPos.TOP);
    }


    // ******************** Event handling ************************************
    public void addGradientObserver(final GradientObserver observer) {
        // An observer added twice still gets each event once.
        if (!observers.contains(observer)) { observers.add(observer); }
    }

    private void fireGradientEvent(final GradientEvent event) {
        observers.forEach(observer -> observer.onGradientChanged(event));
    }
}
