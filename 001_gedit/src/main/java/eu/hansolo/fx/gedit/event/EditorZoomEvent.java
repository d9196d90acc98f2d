/*
 * Carries a new and a previous zoom value, tagged ZOOM, a direct child of Editor. Neither value is
 * checked or range-limited.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorZoomEvent extends EditorEvent {
    private double zoom;
    private double oldZoom;

    public EditorZoomEvent(Editor editor, double zoom, double oldZoom) {
        super(editor, EditorEventType.ZOOM);
        this.zoom    = zoom;
        this.oldZoom = oldZoom;
    }

    public double getZoom() { return zoom; }

    public double getOldZoom() { return oldZoom; }
}
