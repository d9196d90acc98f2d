/*
 * An event without payload, tagged ACTIVATE_SELECTION_TOOL.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public class EditorActivateSelectionToolEvent extends EditorEvent {

    public EditorActivateSelectionToolEvent(Editor editor) {
        super(editor, EditorEventType.ACTIVATE_SELECTION_TOOL);
    }

}
