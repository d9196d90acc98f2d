/*
 * Carries a new and a previous scaling value in meters, tagged SCALING, which sits under SCALE and
 * so also matches is(SCALE) and is(Editor).
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorScalingEvent extends EditorEvent {
    private double scalingInMeters;
    private double oldScalingInMeters;

    public EditorScalingEvent(Editor editor, double scalingInMeters, double oldScalingInMeters) {
        super(editor, EditorEventType.SCALING);
        this.scalingInMeters    = scalingInMeters;
        this.oldScalingInMeters = oldScalingInMeters;
    }

    public double getScalingInMeters() { return scalingInMeters; }

    public double getOldScalingInMeters() { return oldScalingInMeters; }
}
