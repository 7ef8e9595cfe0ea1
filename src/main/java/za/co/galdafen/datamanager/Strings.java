package za.co.galdafen.datamanager;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads strings for strings.properties
 * 
 * The strings are resolved against this class's properties and the keys property as well.
 * Keys in this class's properties resolve to another key in the keys property if surrounded
 * by two @@'s eg. @@CountToDeleteAllLabel@@ is resolved against the key in the keys property.
 * If a string or key is missing, the requested ID is returned.
 */
public class Strings {
	
	/** SQL String properties */
	private static final String BUNDLE_NAME = "za.co.galdafen.datamanager.strings"; // $NON-NLS-1$

	/** SQL strings */
	private static final ResourceBundle sqlBundle = ResourceBundle.getBundle(BUNDLE_NAME);
	
	/** Name of the keys properties file */
	private static final String KEY_BUNDLE_NAME = "za.co.galdafen.datamanager.keys"; // $NON-NLS-1$
		
	/** Labels */
	private static ResourceBundle dataKeyBundle = ResourceBundle.getBundle(KEY_BUNDLE_NAME);

	private static final String PATTERN = "(@@(.*?)@@)";

	/**
	 * Gets an SQL string.
	 * 
	 * @param id The ID of the string to obtain.
	 * @return The SQL statement as a string
	 */
	public static String getString(String id) {
		// A null or empty id yields an empty string, while an id with no entry in the bundle
		// yields the id itself.
		String str = "";

		if ((id != null) && (id.length() != 0)){

			try {
				str = sqlBundle.getString(id); //$NON-NLS-1$

				str = formatKeys(str);

			} catch (MissingResourceException e) {
				Logger.getLogger(e.getClassName()).warning(e.getLocalizedMessage());
				e.printStackTrace();

				str = id;
			}

		}
		
		return str;
	}

	private static String formatKeys(String string) {
		// The key bundle is reloaded when the default locale has changed since it was last loaded,
		// so @@ references follow the current locale.
		if (!dataKeyBundle.getLocale().equals(Locale.getDefault())) {
			dataKeyBundle = ResourceBundle.getBundle(KEY_BUNDLE_NAME);
		}

		Matcher matcher = Pattern.compile(PATTERN).matcher(string);
	    // Each @@name@@ is replaced by its value from the key bundle, and the keys are only found
	    // at runtime. replaceAll reads the marker as a regular expression and the value as a
	    // replacement string, so "$" or "\" in a value is taken as a special character. A missing
	    // key throws MissingResourceException, which getString catches and answers by returning
	    // the id.
	    while (matcher.find())
	    	string = string.replaceAll(matcher.group(1), dataKeyBundle.getString(matcher.group(2)));
	    
		return string;
	}

	/**
	 * Creates an SQL string based on replacements
	 * 
	 * @param id
	 * @param onlyArg
	 * @return
	 */
	public static String formatString(String id, Object onlyArg) {
		return formatString(id, new Object[] { onlyArg });
	}
	
	/**
	 * Creates a string based on replacements
	 * 
	 * @param id
	 * @param args
	 * @return
	 */
	public static String formatString(String id, Object... args) {
		
		// nf is never passed to the formatter, so MessageFormat formats numbers with its default
		// locale format, which may group digits.
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setGroupingUsed(false);
		// The MessageFormat pattern rules apply to the SQL text: a single quote starts a quoted
		// section, so a literal quote must be written as two.
		MessageFormat formatter = new MessageFormat(getString(id));
		
		return formatter.format(args);
	}
}
