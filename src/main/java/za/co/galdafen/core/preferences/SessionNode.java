/*
 * Root of the session tree at path CurrentSession, with a single User child that links to the user
 * root when the session has a user name.
 */
package za.co.galdafen.core.preferences;

import java.sql.SQLException;
import java.util.HashMap;

import za.co.galdafen.session.ClientSession;

final class SessionNode extends Preferences {

	private final ClientSession session;

	SessionNode(final ClientSession session) {
		super(PreferencesService.SESSION_ROOT, Preferences.NODE_TYPE_ROOT);
		this.session = session;
		pathName = PreferencesService.SESSION_ROOT;
	}

	@Override
	protected void loadChildren() throws SQLException {

		// The map is set before addChild, which would otherwise call loadChildren again.
		children = new HashMap<String, Preferences>();
		if (session.getUserName() != null) {
			Preferences user = new Preferences(this, PreferencesService.USER_ROOT, NODE_TYPE_LINK);
			user.setLink(PreferencesService.getInstance().getUserRoot(session.getUserName()));
			addChild(user);
		}
	}

}
