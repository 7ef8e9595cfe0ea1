/*
 * Unchecked wrapper that carries a message and the failure that caused it.
 */
package za.co.pelvito.meta;

public class MetaRuntimeException extends RuntimeException {

	public MetaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
