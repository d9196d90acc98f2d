/*
 * A payload-free event fixed to the INTERRUPT type.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorInterruptEvent extends EditorEvent {
    public EditorInterruptEvent(Editor editor) { super(editor, EditorEventType.INTERRUPT); }
}
