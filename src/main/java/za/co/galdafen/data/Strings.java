package za.co.galdafen.data;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * Looks up and formats strings from the data resource bundle
 */
public class Strings {
	private static final String BUNDLE_NAME = "za.co.galdafen.data.strings";
	/**
	 * Loaded once at class initialisation; a missing bundle makes the class fail to initialise.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		String value="";
		// Null or empty keys return an empty string without a lookup.
		if(key==null||key.length()==0) return value;
		try {
			value=RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException exception) {
            Logger.getLogger(exception.getClassName()).warning(exception.getLocalizedMessage());
			LogUtils.logException(exception);
			// A missing key returns the key itself, so callers still get displayable text.
			value=key;
		}
		return value;
	}

	/**
	 * Formats a string in the resource bundle taking a single argument.
	 * @param key the key value in the resource bundle
	 * @param arg an argument
	 * @return The string from the resource bundle formatted with the parameter specified
	 */
	public static String formatString(String key,Object arg){
		// Wrapping keeps an array argument as one format argument instead of spreading it.
		return formatString(key,new Object[]{arg});
	}

	/**
	 * Formats a string in the resource bundle with the arguments specified.
	 * @param key the key value in the resource bundle
	 * @param args an array of formatting parameters
	 * @return The string from the resource bundle formatted with the parameter specified
	 */
	public static String formatString(String key, Object ... args){
		NumberFormat formatter=NumberFormat.getIntegerInstance();
		formatter.setGroupingUsed(false);
		return MessageFormat.format(getString(key),args);
	}

}
