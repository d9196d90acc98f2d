/*
 * Holder that bundles an info string, two AlignPos scale points, a scaling value in meters, a list
 * of path nodes and a background image. Each field is set once in the constructor and exposed
 * through a getter, with no checks on any value.
 */
package eu.hansolo.fx.gedit.tools;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

import java.util.List;

import javafx.scene.image.Image;

public class DTO {
    private final String      info;
    private final AlignPos    scalePos1;
    private final AlignPos    scalePos2;
    private final double      scalingInMeters;
    private final List<GNode<Path>> nodes;
    private final Image       backgroundImage;


    public DTO(final String info, final AlignPos scalePos1, final AlignPos scalePos2,
               final double scalingInMeters, final List<GNode<Path>> nodes, final Image backgroundImage) {
        this.info = info;
        this.scalePos1 = scalePos1;
        this.scalePos2 = scalePos2;
        this.scalingInMeters = scalingInMeters;
        // The list is kept by reference, so later changes made through the caller's list also show
        // through getNodes.
        this.nodes = nodes;
        this.backgroundImage = backgroundImage;
    }


    public String getInfo() { return info; }

    public AlignPos getScalePos1() { return scalePos1; }

    public AlignPos getScalePos2() { return scalePos2; }

    public double getScalingInMeters() { return scalingInMeters; }

    public List<GNode<Path>> getNodes() { return nodes; }

    public Image getBackgroundImage() { return backgroundImage; }
}
