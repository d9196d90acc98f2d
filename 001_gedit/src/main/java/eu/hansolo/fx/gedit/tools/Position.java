/*
 * Plain enum of four sides plus UNDEFINED, carrying no data.
 */
package eu.hansolo.fx.gedit.tools;

public enum Position {
    UNDEFINED,
    TOP,
    RIGHT,
    BOTTOM,
    LEFT
}
