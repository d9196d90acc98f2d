package eu.hansolo.fx.gedit.event;

/**
 * A single method interface, so observers can be given as lambdas.
 */
@FunctionalInterface
public interface EditorEventObserver {
    /**
     * Invoked when an {@link EditorEvent} is fired.
     *
     * @param evt the fired {@link EditorEvent}
     */
    void onEditorEvent(final EditorEvent evt);
}
