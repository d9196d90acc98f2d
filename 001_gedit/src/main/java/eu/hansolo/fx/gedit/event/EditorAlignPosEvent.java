/*
 * Records a change of AlignPos with both new and previous values, under ALIGN_POS, a child of
 * ALIGN, so is(ALIGN) also matches it.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.tools.AlignPos;

public class EditorAlignPosEvent extends EditorEvent {
    private AlignPos alignPos;
    private AlignPos oldAlignPos;

    public EditorAlignPosEvent(Editor editor, AlignPos alignPos, AlignPos oldAlignPos) {
        super(editor, EditorEventType.ALIGN_POS);
        this.alignPos    = alignPos;
        this.oldAlignPos = oldAlignPos;
    }

    public AlignPos getAlignPos() { return alignPos; }

    public AlignPos getOldAlignPos() { return oldAlignPos; }
}
