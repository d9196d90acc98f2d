/*
 * Builds a JavaFX LinearGradient from an angle and a stop list, with its start and end points in
 * proportional coordinates. Both constructors and both setters go through init, which rebuilds the
 * whole gradient. setAngle keeps the current stops, and setStops keeps the stored angle.
 */
package eu.hansolo.fx.gedit.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.DefaultProperty;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

@DefaultProperty("children")
public class LinearGradientD {
    private double         angle;
    private LinearGradient gradient;


    public LinearGradientD(final double ANGLE, final Stop... STOPS) {
        this(ANGLE, Arrays.asList(STOPS));
    }
    public LinearGradientD(final double ANGLE, final List<Stop> STOP_LIST) {
        init(ANGLE, STOP_LIST);
    }


    private void init(final double ANGLE, final List<Stop> STOP_LIST) {
        // % keeps the sign, so -90 stays -90 and 450 becomes 90. The trigonometry below uses the
        // raw value, which gives the same cosine and sine.
        angle = ANGLE % 360.0;

        double  angleRad  = Math.toRadians(ANGLE);
        double  x         = Math.cos(angleRad);
        double  y         = Math.sin(angleRad);
        // A negative component moves the start to the far side of that axis. At 0 degrees the
        // gradient runs from (0,0) to (1,0), left to right. At 180 degrees it runs from (1,0) to
        // about (0,0), right to left.
        double  x1        = x > 0 ? 0 : Math.abs(x);
        double  y1        = y > 0 ? 0 : Math.abs(y);
        double  x2        = x > 0 ? Math.abs(x) : 0;
        double  y2        = y > 0 ? Math.abs(y) : 0;
        gradient = new LinearGradient(x1, y1, x2, y2, true, CycleMethod.NO_CYCLE, STOP_LIST);
    }

    public LinearGradient get() { return gradient; }

    public double getAngle() { return angle; }
    public void setAngle(final double ANGLE) { init(ANGLE, getStops()); }

    public List<Stop> getStops() { return null == gradient ? new ArrayList<>() : gradient.getStops(); }
    public void setStops(final List<Stop> STOP_LIST) { init(angle, STOP_LIST); }
}
