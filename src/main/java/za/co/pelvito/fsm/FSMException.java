package za.co.pelvito.fsm;

/**
 * Checked exception raised when a transition cannot be executed.
 */
public class FSMException extends Exception {
    /**
     * @see Exception#Exception(String message, Throwable casue)
     */
    public FSMException(String message, Throwable casue) {
        super(message, casue);
    }
}
