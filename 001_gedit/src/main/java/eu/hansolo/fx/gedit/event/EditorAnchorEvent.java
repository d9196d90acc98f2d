package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

import javafx.geometry.Pos;

/**
 * Note that this event is tagged with ANCHOR, so observers filtering by type
 * see it as an anchor event.
 */
public class EditorAnchorEvent extends EditorEvent {
    private Pos anchorPosition;
    private Pos oldAnchorPosition;

    public EditorAnchorEvent(Editor editor, Pos anchorPosition, Pos oldAnchorPosition) {
        super(editor, EditorEventType.ANCHOR);
        this.anchorPosition    = anchorPosition;
        this.oldAnchorPosition = oldAnchorPosition;
    }

    public Pos getAnchorPosition() { return anchorPosition; }

    public Pos getOldAnchorPosition() { return oldAnchorPosition; }
}
