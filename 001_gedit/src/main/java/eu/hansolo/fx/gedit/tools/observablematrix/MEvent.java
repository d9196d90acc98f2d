/*
 * Base event holding an optional source object and an MEventType; the one-argument constructor
 * leaves the source null, and ANY is the same object as MEventType.ROOT.
 */
package eu.hansolo.fx.gedit.tools.observablematrix;

public class MEvent {
    public static final MEventType<MEvent> ANY = MEventType.ROOT;

    protected Object source;
    protected MEventType<? extends MEvent> eventType;


    public MEvent(final MEventType<? extends MEvent> eventType) {
        this(null, eventType);
    }
    public MEvent(Object source, final MEventType<? extends MEvent> eventType) {
        this.source    = source;
        this.eventType = eventType;
    }


    public Object getSource() {
        return source;
    }

    public MEventType<? extends MEvent> getEventType() {
        return eventType;
    }
}
