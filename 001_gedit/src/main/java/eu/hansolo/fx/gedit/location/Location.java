package eu.hansolo.fx.gedit.location;

/**
 * A point on the earth given by latitude and longitude in degrees.
 */
public class Location {
    /**
     * All distances are in meters.
     */
    private static final double EARTH_RADIUS = 6_371_000; // mean radius in meters
    private final        double latitude;
    private final        double longitude;


    public Location(final double latitude, final double longitude) {
        this.latitude  = latitude;
        this.longitude = longitude;
    }


    /**
     * Great-circle distance (haversine formula) on a sphere of the mean earth radius. For example,
     * one degree of latitude gives about 111195 m.
     */
    public static double calcDistanceInMeter(final Location location1, final Location location2) {
        final double lat1    = Math.toRadians(location1.latitude);
        final double lat2    = Math.toRadians(location2.latitude);
        final double deltaLat = lat2 - lat1;
        // The longitude difference needs no wrapping: 179 and -179 give 358 degrees, and sin² of
        // 179 degrees equals sin² of 1 degree.
        final double deltaLon = Math.toRadians(location2.longitude - location1.longitude);
        // a is the square of half the chord between the points on a unit sphere and lies from 0 to
        // 1.
        final double a        = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) +
                                Math.cos(lat1) * Math.cos(lat2) * Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) stays accurate both for nearby points and for points on
        // opposite sides of the earth.
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
