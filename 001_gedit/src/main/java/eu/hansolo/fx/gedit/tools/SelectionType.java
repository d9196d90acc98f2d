/*
 * Plain enum of three selection kinds: none, single or multiple.
 */
package eu.hansolo.fx.gedit.tools;

public enum SelectionType {
    NONE,
    SINGLE,
    MULTI
}
