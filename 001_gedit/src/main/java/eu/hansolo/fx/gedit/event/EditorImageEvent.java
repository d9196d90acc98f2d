/*
 * Carries a new and a previous visibility flag for the image, tagged IMAGE_VISIBLE. Both flags are
 * fixed once constructed.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorImageEvent extends EditorEvent {
    private boolean visible;
    private boolean wasVisible;

    public EditorImageEvent(Editor editor, boolean visible, boolean wasVisible) {
        super(editor, EditorEventType.IMAGE_VISIBLE);
        this.visible    = visible;
        this.wasVisible = wasVisible;
    }

    public boolean isVisible() { return visible; }

    public boolean wasVisible() { return wasVisible; }
}
