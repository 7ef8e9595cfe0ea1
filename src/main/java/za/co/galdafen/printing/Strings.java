package za.co.galdafen.printing;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * String lookup class
 * 
 */
public class Strings {

	private static final String BUNDLE_NAME = "za.co.galdafen.printing.strings"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Strings() {
	}

	/**
	 * Looks up a message in the resource bundle.
	 * 
	 * @param key
	 *            the message identifier to look up. May be null.
	 * @return the value of the message in the current locale, the key itself if not found, or an empty string
	 *         for a null or empty key.
	 */
	public static String getString(String key) {
		// Null and empty keys return an empty string without a bundle lookup.
		if (key == null || key.length() == 0) {
			return "";
		}

		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			Logger.getLogger(Strings.class.getName()).warning(e.getLocalizedMessage());
			LogUtils.logException(e);
			// A missing key is logged and the key itself is returned, so the UI shows the key
			// rather than failing.
			return key;
		}
	}
	
	/**
	 * Format a resource string that takes a single parameter.
	 * 
	 * @param key The resource name
	 * @param arg The argument to format.
	 * @return the formatted string.
	 */
	public static String formatString(String key, Object arg) {
		// MessageFormat rules apply, so a single quote in the resource text must be doubled.
		return MessageFormat.format(getString(key), arg);
	}
	
	/**
	 * Format a resource string that takes any number of parameters.
	 * 
	 * @param key The resource name
	 * @param args The arguments to format.
	 * @return the formatted string.
	 */
	public static String formatString(String key, Object[] args) {
		return MessageFormat.format(getString(key), args);
	}
}
