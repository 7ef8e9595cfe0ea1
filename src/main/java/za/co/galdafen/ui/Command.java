package za.co.galdafen.ui;

/**
 * A command with named parameters that is run through execute.
 */
public interface Command {
	/**
	 * Used to pass a parameter controlDataMap
	 */
	void setParameter(String name, Object value);

	/**
	 * Used by a callback code to get data
	 */
	Object getParameter(String name);

	/**
	 * Executes the command associated with the controlDataMap
	 */
	void execute();
}
