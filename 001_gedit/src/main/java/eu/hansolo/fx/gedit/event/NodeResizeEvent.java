/*
 * Reports a resize of a node as a NODE_RESIZE event, carrying the node's Path after the change and
 * before it.
 */
package eu.hansolo.fx.gedit.event;

import eu.hansolo.fx.gedit.Editor;
import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

public class NodeResizeEvent extends EditorNodeEvent {
    private Path path;
    private Path oldPath;


    /**
     * Both paths are kept as the references passed in, with no checks, so either may be null.
     */
    public NodeResizeEvent(final Editor SRC, final GNode<Path> NODE, final Path PATH, final Path OLD_PATH) {
        super(SRC, EditorEventType.NODE_RESIZE, NODE);
        path    = PATH;
        oldPath = OLD_PATH;
    }


    public Path getPath() { return path; }

    public Path getOldPath() { return oldPath; }
}
