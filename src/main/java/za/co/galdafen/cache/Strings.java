/*
 * Looks up text in the package's "strings" resource bundle and fills placeholders with
 * MessageFormat. The bundle is loaded once when the class initialises and is shared by every
 * caller.
 */
package za.co.galdafen.cache;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

import za.co.galdafen.utils.logging.LogUtils;

class Strings {
	private static final String BUNDLE_NAME = Strings.class.getPackage().getName() + ".strings"; //$NON-NLS-1$

	/**
	 * If the bundle cannot be found, getBundle throws here and the class fails to initialise.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Strings() {
	}

	public static String getString(String key) {
		// A null or empty key returns an empty string without touching the bundle.
		if (key == null || key.length() == 0) {
			return ""; //$NON-NLS-1$
		}

		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			LogUtils.logThrowable(Level.WARNING, e);
			return key;
		}
	}

	public static String formatString(String key, Object argument) {
		return MessageFormat.format(getString(key), argument);
	}

	public static String formatString(String key, Object... args) {
		return MessageFormat.format(getString(key), args);
	}
}
