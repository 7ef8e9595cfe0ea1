/*
 * Looks up message texts in the resource bundle named after this package plus ".strings" and fills
 * their placeholders with MessageFormat.
 */
package za.co.galdafen.comms.old;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

class Strings {

	private static final String BUNDLE_NAME = Strings.class.getPackage().getName() + ".strings"; //$NON-NLS-1$

	/**
	 * Loaded once when the class initialises; a missing bundle makes that initialisation fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );

	private Strings() {
	}

	public static String getString( String key ) {
		// A null or empty key gives an empty string without a lookup.
		if ( key == null || key.length() == 0 ) {
			return "";
		}

		try {
			return RESOURCE_BUNDLE.getString( key );

		} catch ( MissingResourceException e ) {
			Logger.getAnonymousLogger( BUNDLE_NAME ).warning( e.getLocalizedMessage() );
			LogUtils.logException( e );
			// A missing key is logged and the key itself is returned, so some text still shows.
			return key;

		}
	}

	public static String formatString( String key, Object argument ) {
		// If the key is missing, the key text serves as the pattern; a pattern "Paid {0}" with
		// argument 5 gives "Paid 5".
		return MessageFormat.format( Strings.getString( key ), argument );
	}

	public static String formatString( String key, Object[] arguments ) {
		// Array elements fill {0}, {1} and so on, in order.
		return MessageFormat.format( Strings.getString( key ), arguments );
	}
}
