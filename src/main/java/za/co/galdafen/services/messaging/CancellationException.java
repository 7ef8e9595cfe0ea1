/*
 * Checked exception that the messaging build and send methods declare to signal cancellation, with
 * the usual four constructors.
 */
package za.co.galdafen.services.messaging;

public class CancellationException extends Exception {

	public CancellationException() {
	}

	public CancellationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CancellationException(String message) {
		super(message);
	}

	public CancellationException(Throwable cause) {
		super(cause);
	}

}
