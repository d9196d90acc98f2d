package eu.hansolo.fx.gedit.tools.gradientpicker.event;

import java.util.List;

import javafx.scene.paint.Stop;

/**
 * Carries the stops of a gradient after the user changed them, sorted by offset.
 */
public class GradientEvent {
    private final List<Stop> stops;


    public GradientEvent(final List<Stop> stops) {
        // Stores the list as passed; GradientPicker passes a new one from getStops each time.
        this.stops = stops;
    }


    public List<Stop> getStops() { return stops; }
}
