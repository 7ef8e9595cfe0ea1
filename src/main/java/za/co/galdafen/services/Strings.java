/*
 * Looks up text from the "za.co.galdafen.services.strings" resource bundle and fills MessageFormat
 * placeholders. A null or empty key yields an empty string. A missing key is logged and returned
 * unchanged, so the raw key shows up in output.
 */
package za.co.galdafen.services;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

public class Strings {

	private static final String BUNDLE_NAME = "za.co.galdafen.services.strings"; //$NON-NLS-1$

	/**
	 * The bundle loads when the class initializes; if it is absent, the class fails to initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		if (key == null || key.length() == 0)
			return ""; //$NON-NLS-1$

		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			Logger.getLogger(e.getClassName()).warning(e.getLocalizedMessage());
			LogUtils.logException(e);

			return key;
		}
	}

	public static String formatString(String key, Object a) {
		return formatString(key, new Object[] { a });
	}

	public static String formatString(String key, Object... args) {

		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		numberFormat.setGroupingUsed(false);
		// Placeholders such as {0} are replaced from args in order.
		return MessageFormat.format(getString(key), args);
	}

}
