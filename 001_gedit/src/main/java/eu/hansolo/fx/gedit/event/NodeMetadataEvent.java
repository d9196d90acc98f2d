/*
 * Signals a change of a node's Metadata as a NODE_METADATA event, with the new and the replaced
 * metadata available through getters.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;
import eu.hansolo.fx.gedit.tree.Metadata;

public class NodeMetadataEvent extends EditorNodeEvent {
    private Metadata metadata;
    private Metadata oldMetadata;


    /**
     * Both objects are stored by reference as given. The event makes no comparison between the two
     * values.
     */
    public NodeMetadataEvent(final Editor SRC, final GNode<Path> NODE, final Metadata METADATA, final Metadata OLD_METADATA) {
        super(SRC, EditorEventType.NODE_METADATA, NODE);
        metadata    = METADATA;
        oldMetadata = OLD_METADATA;
    }


    public Metadata getMetadata() { return metadata; }

    public Metadata getOldMetadata() { return oldMetadata; }
}
