/*
 * Carries a change of the paint used for a node's text, keeping the new text fill and the previous
 * one.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

import javafx.scene.paint.Paint;

public class NodeTextFillEvent extends EditorNodeEvent {
    private Paint textFill;
    private Paint oldTextFill;


    /**
     * Both paints are stored by reference, unchecked. A listener reads them back through
     * getTextFill and getOldTextFill.
     */
    public NodeTextFillEvent(final Editor SRC, final GNode<Path> NODE, final Paint TEXT_FILL, final Paint OLD_TEXT_FILL) {
        super(SRC, EditorEventType.NODE_FILL, NODE);
        textFill    = TEXT_FILL;
        oldTextFill = OLD_TEXT_FILL;
    }


    public Paint getTextFill() { return textFill; }

    public Paint getOldTextFill() { return oldTextFill; }
}
