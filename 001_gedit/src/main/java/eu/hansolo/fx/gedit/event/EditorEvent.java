/*
 * Abstract base for the editor events, pairing the source Editor with an EditorEventType. Both are
 * final and set only in the constructor. Type matching goes through EditorEventType.is.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;

public abstract class EditorEvent {
    private final Editor          src;
    private final EditorEventType type;


    // ******************** Constructors **************************************
    public EditorEvent(Editor src, EditorEventType type) {
        this.src = src;
        this.type = type;
    }


    // ******************** Methods *******************************************
    public Editor getSrc() { return src; }

    public EditorEventType getType() { return type; }
}
