/*
 * Plain enum of three cross-hair variants: CROSS, VERTICAL and HORIZONTAL.
 */
package eu.hansolo.fx.gedit.tools;

public enum CrossHairType {
    CROSS,
    VERTICAL,
    HORIZONTAL
}
