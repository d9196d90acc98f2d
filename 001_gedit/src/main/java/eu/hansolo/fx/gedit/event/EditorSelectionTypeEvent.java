/*
 * Carries a new and a previous SelectionType, tagged SELECTION_TYPE. The values are set once in
 * the constructor and exposed unchanged through the getters, so the pair describes one switch.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.tools.SelectionType;

public class EditorSelectionTypeEvent extends EditorEvent {
    private SelectionType selectionType;
    private SelectionType oldSelectionType;


    public EditorSelectionTypeEvent(final Editor src, final SelectionType selectionType, final SelectionType oldSelectionType) {
        super(src, EditorEventType.SELECTION_TYPE);
        this.selectionType    = selectionType;
        this.oldSelectionType = oldSelectionType;
    }


    public SelectionType getSelectionType() { return selectionType; }

    public SelectionType getOldSelectionType() { return oldSelectionType; }
}
