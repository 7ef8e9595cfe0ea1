/*
 * Unchecked exception that wraps a message and a cause for base failures.
 */
package za.co.pelvito.base;

public class BaseException extends RuntimeException {

    public BaseException(String string, Throwable cause) {
        super(string, cause);
    }
}
