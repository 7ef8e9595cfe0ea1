/*
 * Looks up localized strings in the actions package resource bundle, which is loaded once when the
 * class initializes.
 */
package za.co.galdafen.oaf.actions;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "za.co.galdafen.oaf.actions.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in exclamation marks, such as "!Foo!", instead
			// of throwing.
			return '!' + key + '!';
		}
	}
}
