package za.co.galdafen.ui;

/**
 * Authenticates a user by name and password.
 */
@Deprecated
public interface LoginService {

	/**
	 * @param userName the user name
	 * @param password the password
	 * @return true if the user was successfully authenticated
	 */
	public boolean authenticate(String userName, byte[] password);
 
}
