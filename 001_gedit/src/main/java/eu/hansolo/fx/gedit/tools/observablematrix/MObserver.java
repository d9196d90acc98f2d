/*
 * Functional callback that receives MEvent instances of type T.
 */
package eu.hansolo.fx.gedit.tools.observablematrix;

@FunctionalInterface
public interface MObserver<T extends MEvent> {
    void handle(final T EVENT);
}
