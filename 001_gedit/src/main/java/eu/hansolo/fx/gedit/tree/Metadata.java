/*
 * Lets a value of any type T be attached to a node and read back through getData().
 */
package eu.hansolo.fx.gedit.tree;

public interface Metadata<T> {
    T getData();
}
