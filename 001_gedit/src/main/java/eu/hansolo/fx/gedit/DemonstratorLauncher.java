/*
 * Forwards start-up arguments unchanged to Demonstrator's main method.
 */
package eu.hansolo.fx.gedit;

public class DemonstratorLauncher {
    public static void main(final String[] args) {
        Demonstrator.main(args);
    }
}
