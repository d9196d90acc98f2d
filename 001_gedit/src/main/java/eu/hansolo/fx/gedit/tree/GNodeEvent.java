/*
 * Carries one change notification from a GNode to a GNodeObserver: the source node, the kind of
 * change, the new value of type T and an optional previous value. All fields are final, and the
 * three-argument constructor leaves the old value null.
 */
package eu.hansolo.fx.gedit.tree;

public class GNodeEvent<T> {
    private final GNode     NODE;
    private final GNodeEventType    TYPE;
    private final T         VALUE;
    private final T         OLD_VALUE;


    // ******************** Constructors ******************************************
    public GNodeEvent(final GNode SRC, final GNodeEventType TYPE, final T VALUE) {
        this(SRC, TYPE, VALUE, null);
    }
    public GNodeEvent(final GNode SRC, final GNodeEventType TYPE, final T VALUE, final T OLD_VALUE) {
        this.NODE          = SRC;
        this.TYPE          = TYPE;
        this.VALUE         = VALUE;
        this.OLD_VALUE     = OLD_VALUE;
    }


    // ******************** Methods ***********************************************
    public GNode     getNode()    { return NODE; }
    public GNodeEventType    getType()    { return TYPE; }
    public T         getValue()   { return VALUE; }
    public T         getOldValue(){ return OLD_VALUE; }

    /**
     * Builds JSON-like text from the node id, the type name and the old value; values are not
     * quoted, so a null old value prints as null.
     */
    @Override public String toString() {
        return new StringBuilder().append("{ ")
                                  .append("\"node\":").append(NODE.getId()).append(",")
                                  .append("\"type\":").append(TYPE.name()).append(",")
                                  .append("\"oldValue\":").append(OLD_VALUE).append(" }")
                                  .toString();
    }
}
