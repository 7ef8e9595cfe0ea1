package za.co.galdafen.session;

/**
 * A user's session with the application: preferences, notifications and links are read on its
 * behalf.
 */
public interface ClientSession {

	/**
	 * @return the name of the user the session belongs to, or null if no user is logged on
	 */
	String getUserName();
}
