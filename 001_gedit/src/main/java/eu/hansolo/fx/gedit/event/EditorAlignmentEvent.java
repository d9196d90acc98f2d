/*
 * Records a change of Alignment with its new and previous values, under ALIGNMENT, a child of
 * ALIGN, so is(ALIGN) also matches it.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.tools.Alignment;

public class EditorAlignmentEvent extends EditorEvent {
    private Alignment alignment;
    private Alignment oldAlignment;

    public EditorAlignmentEvent(Editor editor, Alignment alignment, Alignment oldAlignment) {
        super(editor, EditorEventType.ALIGNMENT);
        this.alignment = alignment;
        this.oldAlignment = oldAlignment;
    }

    public Alignment getAlignment() { return alignment; }

    public Alignment getOldAlignment() { return oldAlignment; }
}
