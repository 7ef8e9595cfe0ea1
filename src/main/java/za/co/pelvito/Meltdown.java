/*
 * Checked exception carrying a message and cause, declared by reactor startup and shutdown.
 */
package za.co.pelvito;

public class Meltdown extends Exception {
    public Meltdown(String message, Throwable cause) {
        super(message, cause);
    }
}
