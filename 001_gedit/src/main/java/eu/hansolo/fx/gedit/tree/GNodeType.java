/*
 * Separates plain nodes from groups; GNodeBuilder makes GROUP nodes transparent.
 */
package eu.hansolo.fx.gedit.tree;

public enum GNodeType {
    NODE, GROUP
}
