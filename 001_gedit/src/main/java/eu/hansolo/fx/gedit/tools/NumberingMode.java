/*
 * Plain enum of four numbering modes, with no fields or methods.
 */
package eu.hansolo.fx.gedit.tools;

public enum NumberingMode {
    ISO,
    SEQUENCE,
    ALPHABETICAL,
    CUSTOM
}
