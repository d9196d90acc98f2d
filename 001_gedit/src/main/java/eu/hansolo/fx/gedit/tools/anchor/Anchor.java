package eu.hansolo.fx.gedit.tools.anchor;

import javafx.geometry.Pos;

/**
 * The point of a node's bounds that positions and sizes refer to, e.g. Pos.TOP_LEFT for the min
 * corner.
 */
public class Anchor {
    /**
     * Any Pos is kept as given, including baseline positions and null.
     */
    private Pos position;


    public Anchor(final Pos position) {
        this.position = position;
    }


    public Pos getPosition() { return position; }
    public void setPosition(final Pos position) { this.position = position; }
}
