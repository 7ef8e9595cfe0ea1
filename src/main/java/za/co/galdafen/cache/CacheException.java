/*
 * Unchecked exception built from a message, a cause, or both.
 */
package za.co.galdafen.cache;

public class CacheException extends RuntimeException {

	public CacheException(String message, Throwable cause) {
		this(message);
		initCause(cause);
	}

	public CacheException(Throwable cause) {
		// The cause must be non-null, because its message is read first.
		this(cause.getMessage(), cause);
	}

	public CacheException() {
		super();
	}

	public CacheException(String message) {
		super(message);
	}

}
