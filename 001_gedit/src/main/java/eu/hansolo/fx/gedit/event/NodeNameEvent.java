/*
 * Carries the renaming of a node as a NODE_NAME event, keeping the new name and the old one.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeNameEvent extends EditorNodeEvent {
    private String name;
    private String oldName;


    /**
     * Both names are stored unchecked, so null or empty strings pass through to listeners.
     */
    public NodeNameEvent(final Editor SRC, final GNode<Path> NODE, final String NAME, final String OLD_NAME) {
        super(SRC, EditorEventType.NODE_NAME, NODE);
        name    = NAME;
        oldName = OLD_NAME;
    }


    public String getName() { return name; }

    public String getOldName() { return oldName; }
}
