/*
 * Eight compass directions at 45-degree steps, each storing its angle in degrees and, precomputed,
 * in radians. Arithmetic on directions or raw angles goes through getByAngle, which normalizes the
 * angle into 0..360 and snaps it to the nearest of the eight. The two isBetween forms test open
 * angle ranges.
 */
package eu.hansolo.fx.gedit.tools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum Direction {
    N(0),
    NE(45),
    E(90),
    SE(135),
    S(180),
    SW(225),
    W(270),
    NW(315);


    private final double angle;
    private final double angleRad;


    Direction(final double angle) {
        this.angle    = angle;
        this.angleRad = Math.toRadians(angle);
    }

    // ******************** Methods *******************************************
    public double getAngle() { return angle; }
    public double getAngleRad() { return angleRad; }

    /**
     * Adds the two angles, so NE.plus(S) is 45 + 180 = 225, which is SW.
     */
    public Direction plus(final Direction DIRECTION) {
        return getByAngle(getAngle() + DIRECTION.getAngle());
    }
    /**
     * N.minus(E) gives -90, which getByAngle wraps to 270, that is W.
     */
    public Direction minus(final Direction DIRECTION) {
        return getByAngle(getAngle() - DIRECTION.getAngle());
    }
    public Direction plus(final double ANGLE) {
        return getByAngle(this.angle + ANGLE);
    }
    public Direction minus(final double ANGLE) {
        return getByAngle(this.angle - ANGLE);
    }

    /**
     * Compares raw angles without wrapping, and both endpoints are excluded. E is between N and S
     * because 0 < 90 < 180. N is not between NW and NE, because 315 < 0 fails.
     */
    public boolean isBetween(final Direction START_DIR, final Direction END_DIR) {
        if (null == START_DIR || null == END_DIR) return false;
        return START_DIR.getAngle() < angle && angle < END_DIR.getAngle();
    }
    public boolean isBetween(final double START_ANGLE, final double END_ANGLE) {
        // A start above the end is treated as a range crossing 0, e.g. start 315, end 45 makes
        // N (0) match because 0 < 45.
        if (START_ANGLE > END_ANGLE) {
            return START_ANGLE < angle || angle < END_ANGLE;
        } else {
            return START_ANGLE < angle && angle < END_ANGLE;
        }
    }


    public static Direction getByAngle(double angle) {
        // Java's % keeps the sign, so -90 stays -90 here and the next line turns it into 270,
        // while 725 becomes 5.
        angle = angle % 360;
        if (angle < 0) angle = 360 + angle;

        // The distance to N is wrapped, so 350 is 10 away from N and 35 from NW, giving N. On a
        // tie, e.g. 22.5, the later put wins (NE).
        Map<Double, Direction> distances = new HashMap<>();
        distances.put(Math.min(angle, 360 - angle),    N);
        distances.put(Math.abs(NE.getAngle() - angle), NE);
        distances.put(Math.abs(E.getAngle() - angle),  E);
        distances.put(Math.abs(SE.getAngle() - angle), SE);
        distances.put(Math.abs(S.getAngle() - angle),  S);
        distances.put(Math.abs(SW.getAngle() - angle), SW);
        distances.put(Math.abs(W.getAngle() - angle),  W);
        distances.put(Math.abs(NW.getAngle() - angle), NW);

        // The smallest distance key picks the direction. For example, 100 is 10 from E and 35 from
        // SE, so the result is E.
        return distances.get(Collections.min(distances.keySet()));
    }
}
