/*
 * Carries a new and a previous showing flag. Unlike its siblings, the caller supplies the type, so
 * the same class can carry IS_SHOWING or any other constant.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorIsShowingEvent extends EditorEvent {
    private boolean wasShowing;
    private boolean showing;

    public EditorIsShowingEvent(Editor src, EditorEventType type, boolean showing, boolean wasShowing) {
        super(src, type);
        this.showing    = showing;
        this.wasShowing = wasShowing;
    }

    public boolean isShowing() { return showing; }

    public boolean wasShowing() { return wasShowing; }
}
