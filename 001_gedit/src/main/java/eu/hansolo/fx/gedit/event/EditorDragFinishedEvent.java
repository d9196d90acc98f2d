/*
 * A payload-free event fixed to the DRAG_FINISHED type.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorDragFinishedEvent extends EditorEvent {
    public EditorDragFinishedEvent(Editor editor) { super(editor, EditorEventType.DRAG_FINISHED); }
}
