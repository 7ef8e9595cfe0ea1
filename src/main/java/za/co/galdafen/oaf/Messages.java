/*
 * Looks up localized strings in a single resource bundle, reloading it whenever the bundle's
 * locale no longer equals the JVM default locale. A missing key is returned wrapped in exclamation
 * marks instead of throwing, e.g. "NavBar.Back" gives "!NavBar.Back!".
 */
package za.co.galdafen.oaf;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "za.co.galdafen.oaf.messages";

	private static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	private static synchronized void reload() {
		bundle = ResourceBundle.getBundle(BUNDLE_NAME);
	}

	public static String getString(String key) {
		try {
			if (!bundle.getLocale().equals(Locale.getDefault())) {
				reload();
			}
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
