/*
 * Checked exception for meta failures that wraps a message and cause, so callers must catch or
 * declare it.
 */
package za.co.pelvito.imeta;

public class MetaException extends Exception {

    public MetaException(String message, Throwable t) {
        super(message, t);
    }

}
