package za.co.galdafen.services.messaging;

/**
 * The Class MessagingException.
 */
public class MessagingException extends Exception {

	/**
	 * Instantiates a new messaging exception.
	 */
	public MessagingException() {
		// Carries no message and no cause.
		super();
	}

	/**
	 * @param message
	 * @param cause
	 */
	public MessagingException(final String message, final Throwable cause) {
		// Keeps the underlying cause so callers can read the original failure.
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public MessagingException(final String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public MessagingException(final Throwable cause) {
		super(cause);
	}

}
