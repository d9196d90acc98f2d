/*
 * Carries a Flag together with a new and a previous AlignPos for scaling, tagged SCALE_POS under
 * SCALE. The constructor takes the flag before the two positions, unlike the field order. All
 * three values are fixed once built.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.tools.AlignPos;
import eu.hansolo.fx.gedit.tools.Flag;

public class EditorScalePosEvent extends EditorEvent {
    private AlignPos scalePos;
    private AlignPos oldScalePos;
    private Flag     flag;

    public EditorScalePosEvent(Editor editor, Flag flag, AlignPos scalePos, AlignPos oldScalePos) {
        super(editor, EditorEventType.SCALE_POS);
        this.flag        = flag;
        this.scalePos    = scalePos;
        this.oldScalePos = oldScalePos;
    }

    public Flag getFlag() { return flag; }

    public AlignPos getScalePos() { return scalePos; }

    public AlignPos getOldScalePos() { return oldScalePos; }
}
