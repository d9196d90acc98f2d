/*
 * Wraps a Slider in a Region to make a labelled angle control. The slider's own value property is
 * the angle, so getAngle and angleProperty read and expose it directly. The value label is bound
 * to that property.
 */
package eu.hansolo.fx.gedit.tools.anglepicker;

import javafx.beans.property.DoubleProperty;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Picks an angle in degrees from 0 to 360 with a slider; the label shows the current value.
 */
public class AnglePicker extends Region {
    private final Slider slider;


    public AnglePicker() {
        // Range 0 to 360, starting at 0. The visible major ticks every 90 fall at 0, 90, 180, 270
        // and 360.
        slider = new Slider(0, 360, 0);
        slider.setMajorTickUnit(90);
        slider.setShowTickMarks(true);
        Label valueLabel = new Label();
        // Rounding applies to the display only. For example, 47.6 shows as 48°, while the slider
        // keeps the fraction.
        valueLabel.textProperty().bind(slider.valueProperty().asString("%.0f°"));
        valueLabel.setMinWidth(40);
        HBox.setHgrow(slider, Priority.ALWAYS);
        HBox box = new HBox(5, new Label("Angle"), slider, valueLabel);
        getChildren().setAll(box);
    }


    public double getAngle() { return slider.getValue(); }
    public DoubleProperty angleProperty() { return slider.valueProperty(); }

    @Override protected void layoutChildren() {
        layoutInArea(getChildren().get(0), snappedLeftInset(), snappedTopInset(),
                     getWidth() - snappedLeftInset() - snappedRightInset(), getHeight() - snappedTopInset() - snappedBottomInset(),
                     0, HPos.LEFT, VPos.TOP);
    }
}
