/*
 * Carries a rotation of a node as a NODE_ROTATION event. It holds the new angle, the previous
 * angle, and the Point the node turned about.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.geometry.tools.Point;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeRotationEvent extends EditorNodeEvent {
    private double angle;
    private double oldAngle;
    private Point rotationCenter;


    /**
     * Angles are stored as given, with no conversion or wrapping, so an angle of 370 stays 370
     * rather than becoming 10. The center point may be null, because nothing checks it.
     */
    public NodeRotationEvent(final Editor SRC, final GNode<Path> NODE, final double ANGLE, final double OLD_ANGLE, final Point ROTATION_CENTER) {
        super(SRC, EditorEventType.NODE_ROTATION, NODE);
        angle          = ANGLE;
        oldAngle       = OLD_ANGLE;
        rotationCenter = ROTATION_CENTER;
    }


    public double getAngle() { return angle; }

    public double getOldAngle() { return oldAngle; }

    public Point getRotationCenter() { return rotationCenter; }
}
