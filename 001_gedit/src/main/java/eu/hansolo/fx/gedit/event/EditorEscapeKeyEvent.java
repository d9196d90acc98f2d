/*
 * A payload-free event fixed to the KEY_ESCAPE type.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorEscapeKeyEvent extends EditorEvent {
    public EditorEscapeKeyEvent(final Editor src) { super(src, EditorEventType.KEY_ESCAPE); }
}
