package za.co.galdafen.oaf.printing;

/**
 * Thrown when the user cancels a print, for example by closing the printer chooser.
 */
public class PrintCancelledException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause can be attached.
	 */
	public PrintCancelledException(String message) {
		super(message);
	}
}
