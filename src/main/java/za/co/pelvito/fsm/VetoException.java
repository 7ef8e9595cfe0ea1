package za.co.pelvito.fsm;

public class VetoException extends Exception {
	/**
	 * Empty veto exception.
	 */
	public VetoException() {
	}
	/**
	 * @see Exception#Exception(String message, Throwable casue)
	 */
	public VetoException(String message, Throwable casue) {
		// The cause may be null.
		super(message, casue);
	}
	/**
	 * @see Exception#Exception(String message)
	 */
	public VetoException(String message) {
		super(message);
	}
	/**
	 * @see Exception#Exception(Throwable casue)
	 */
	public VetoException(Throwable casue){
		super(casue);
	}
}
