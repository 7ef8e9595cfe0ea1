package za.co.galdafen.ioc;

/**
 * Thrown when an {@link IObjectContainer} cannot build an object.
 */
public class ResolutionException extends RuntimeException {

	/**
	 * Only the message and cause are kept; no other state is serialized.
	 */
	private static final long serialVersionUID = 1L;

	public ResolutionException(String message) {
		super(message);
	}

	/**
	 * The cause is passed on so the real constructor failure stays visible.
	 */
	public ResolutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
