/*
 * Plain enum with two values, TRANSVERSE and LONGITUDINAL, and no fields.
 */
package eu.hansolo.fx.gedit.tools;

public enum EquipmentAccessType {
    TRANSVERSE,
    LONGITUDINAL
}
