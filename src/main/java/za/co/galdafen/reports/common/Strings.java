/*
 * Looks up localized text by key in the strings resource bundle and fills its placeholders with
 * MessageFormat, falling back to the key itself when it is missing.
 */
package za.co.galdafen.reports.common;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

public class Strings {
	private static final String BUNDLE_NAME = 
		"za.co.galdafen.reports.common.strings";
	
	/**
	 * Loaded once at class initialization, so a missing bundle fails class loading rather than
	 * each lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = 
		ResourceBundle.getBundle(BUNDLE_NAME);
	
	public static String getString(String key) {
		if (key == null || key.length() == 0) {
			return "";
		}
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			Logger.getLogger(e.getClassName()).warning(e.getLocalizedMessage());
			LogUtils.logException(e);
			// After logging, the key is returned so the missing entry still shows up in the
			// output.
			return key;
		}
	}
	
	public static String formatString(String key, Object arg) {
		// Wrapping the argument explicitly keeps a null arg as a single element, {null}, rather
		// than a null array.
		return formatString(key, new Object[] {arg});
	}
	
	public static String formatString(String key, Object ... args) {
		NumberFormat nf = NumberFormat.getIntegerInstance();
		
		nf.setGroupingUsed(false);
		
		// The looked-up text is the pattern: "Total {0}" with args {5} gives "Total 5".
		return MessageFormat.format(getString(key), args);
	}
}
