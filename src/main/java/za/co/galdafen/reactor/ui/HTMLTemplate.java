package za.co.galdafen.reactor.ui;

/**
 * Turns a list value into the HTML fragment that shows it.
 */
public interface HTMLTemplate {

	/**
	 * Returns markup without the surrounding html tags, which the renderer adds.
	 */
	String bind(Object object);
}
