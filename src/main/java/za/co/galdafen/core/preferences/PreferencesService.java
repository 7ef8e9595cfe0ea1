/*
 * Single shared entry point to the three preference roots: a system root created on first use, a
 * session root, and a user root that links to System.Users.<userName>, so user settings live in
 * the system tree.
 */
package za.co.galdafen.core.preferences;

import java.sql.SQLException;

import za.co.galdafen.session.ClientSession;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.logging.LogUtils;

@Copyright("2007 - 2011 Example Vendor")
public class PreferencesService {

	static final String SESSION_ROOT = "CurrentSession";
	static final String SYSTEM_ROOT = "System";
	static final String USER_ROOT = "User";

	private static PreferencesService instance = new PreferencesService();

	private Preferences systemRoot;
	private Preferences userRoot;
	private Preferences sessionRoot;

	public static final PreferencesService getInstance() {
		return instance;
	}

	private void loadSystemRoot() {
		systemRoot = new SystemRootPreferences();
	}

	public Preferences getSystemPreferences(final String path) throws SQLException {
		return getSystemRoot().node(PreferencePath.getPath(path));
	}

	public Preferences getSystemRoot() {
		if (systemRoot == null)
			loadSystemRoot();
		return systemRoot;
	}

	/**
	 * Created on the first call with that call's session and returned unchanged after that.
	 */
	public Preferences getSessionRoot(ClientSession session) {
		if (sessionRoot == null)
			sessionRoot = new SessionNode(session);
		return sessionRoot;
	}

	public Preferences getUserRoot(final String userName) {
		// When linking fails the error is logged and whatever userRoot then holds is returned.
		if (userRoot == null || !userRoot.name().equals(userName)) {
			try {
				linkUserRoot(userName);
			} catch (SQLException e) {
				LogUtils.logException(e);
			}
		}
		return userRoot;
	}

	/**
	 * Builds a root named User with path User and links it to System.Users.<userName>, creating
	 * that node if absent.
	 */
	private void linkUserRoot(final String userName) throws SQLException {
		userRoot = new Preferences(USER_ROOT, Preferences.NODE_TYPE_ROOT);
		userRoot.setPathName(USER_ROOT);
		userRoot.setLink(getSystemRoot().node("Users").node(userName));
		userRoot.flush();
	}
}
