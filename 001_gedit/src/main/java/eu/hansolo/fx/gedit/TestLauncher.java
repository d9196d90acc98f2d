/*
 * Forwards start-up arguments unchanged to Test's main method.
 */
package eu.hansolo.fx.gedit;

public class TestLauncher {
    public static void main(String[] args) {
        Test.main(args);
    }
}
