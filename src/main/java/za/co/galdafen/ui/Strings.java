package za.co.galdafen.ui;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import za.co.galdafen.utils.logging.LogUtils;

public class Strings {
	private static final String BUNDLE_NAME = Strings.class.getPackage().getName() + ".strings";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Strings() {
	}

	/**
	 * Returns the value of the specified key in the strings file. If the key
	 * cannot be found, it returns the key as is.
	 * 
	 * @param key
	 *            The key to fetch.
	 * @return The string value associated to key in the strings resource bundle
	 *         or the key itself if not found.
	 */
	public static String getString(String key) {
		// Null or empty keys give an empty string without looking up the bundle.
		if (key == null || key.length() == 0)
			return "";
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			GaldaFen.logger.warning(e.getLocalizedMessage());
			LogUtils.logException(e);
			return key;
		}
	}

	/**
	 * Builds a MessageFormat from the value and formats it with a single object
	 * parameter.
	 * 
	 * @param key
	 *            The key to fetch.
	 * @param arg
	 *            The object to insert into the parameter.
	 * @return The formatted string.
	 */
	public static String formatString(String key, Object arg) {
		// If the key is missing, the key itself becomes the pattern, so a quote or brace in it is
		// read as format syntax.
		return MessageFormat.format(getString(key), arg);
	}

	/**
	 * Builds a MessageFormat from the value and formats it with the specified
	 * objects.
	 * 
	 * @param key
	 *            The key to fetch.
	 * @param args
	 *            The objects to format into the string.
	 * @return The formatted string.
	 */
	public static String formatString(String key, Object... args) {
		return MessageFormat.format(getString(key), args);
	}

}
