package eu.hansolo.fx.gedit.tools;

import eu.hansolo.fx.gedit.geometry.tools.Point;

import java.util.Locale;

/**
 * A post on the image: its x/y position in pixels and the latitude/longitude in degrees it stands
 * for. All four values start at 0.
 */
public class AlignPos {
    private double x;
    private double y;
    private double lat;
    private double lon;


    public AlignPos() {
        // reset from the constructor sets the start values to 0.
        reset();
    }


    public double getX() { return x; }

    public double getY() { return y; }

    /**
     * A new Point on every call, so changing it does not move the post.
     */
    public Point getXY() { return new Point(x, y); }
    public void setXY(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    public double getLat() { return lat; }

    public double getLon() { return lon; }

    public void setLatLon(final double lat, final double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public void reset() {
        x   = 0;
        y   = 0;
        lat = 0;
        lon = 0;
    }

    /**
     * JSON object as written into the .gdt file by Editor.saveFile, e.g.
     * { "x":10.0, "y":20.0, "lat":0.0, "lon":0.0 }.
     */
    @Override public String toString() {
        // Locale.US keeps the decimal point whatever the default locale, so the JSON stays
        // readable. %s writes Double.toString, e.g. 1.0E7.
        return String.format(Locale.US, "{ \"x\":%s, \"y\":%s, \"lat\":%s, \"lon\":%s }", x, y, lat, lon);
    }
}
