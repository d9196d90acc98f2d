/*
 * A payload-free event fixed to the MOUSE_CLICKED type.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorMouseClickedEvent extends EditorEvent {
    public EditorMouseClickedEvent(final Editor src) { super(src, EditorEventType.MOUSE_CLICKED); }
}
