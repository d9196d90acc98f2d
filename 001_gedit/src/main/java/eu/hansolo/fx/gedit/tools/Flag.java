/*
 * Three constants that map to the ints 1, 2 and 3 through getValue.
 */
package eu.hansolo.fx.gedit.tools;

public enum Flag {
    ONE(1),
    TWO(2),
    THREE(3);

    final int value;

    Flag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
