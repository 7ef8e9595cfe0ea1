/*
 * Unchecked exception that wraps a cause, with or without a message, for failures in model code.
 */
package za.co.pelvito.model;

@SuppressWarnings("serial")
public class ModelException extends RuntimeException {

    public ModelException(String message, Exception e) {
        super(message, e);
    }

    public ModelException(Exception e) {
        super(e);
    }
}
