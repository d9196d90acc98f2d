package eu.hansolo.fx.gedit.tools.observablematrix;

/**
 * Named type of an MEvent; ROOT is the type that MEvent.ANY stands for.
 */
public class MEventType<T extends MEvent> {
    /**
     * equals is not overridden, so types match only as the same instance.
     */
    public static final MEventType<MEvent> ROOT = new MEventType<>("EVENT");

    private final String name;


    public MEventType(final String name) {
        this.name = name;
    }


    @Override public String toString() { return name; }
}
