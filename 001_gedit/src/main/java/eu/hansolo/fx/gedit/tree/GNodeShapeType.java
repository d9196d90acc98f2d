/*
 * Lists the shape kinds a node can take, each with a display description; PATH is described as
 * "Polygon".
 */
package eu.hansolo.fx.gedit.tree;

public enum GNodeShapeType {
    PATH("Polygon"), LINE("Line"), RECTANGLE("Rectangle"), ROUNDED_RECTANGLE("RoundedRectangle"), ELLIPSE("Ellipse");

    private final String description;

    GNodeShapeType(final String DESCRIPTION) {
        this.description = DESCRIPTION;
    }

    public String getDescription() {
        return this.description;
    }
}
