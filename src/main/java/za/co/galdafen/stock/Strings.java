package za.co.galdafen.stock;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * Implements a convenient string accessing mechanism for the stock resource bundle.
 */
public class Strings {

	private static final String BUNDLE_NAME = "za.co.galdafen.stock.strings";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );

	/**
	 * Get the value of the java.util.String at the specified key in the stock resource bundle.
	 *
	 * @param key the key of a java.util.String value in the stock resource bundle
	 *
	 * @return the java.util.String value found at the specified key or the key itself if nothing can be found
	 *
	 */
	public static String getString( String key ) {
		// A null or empty key returns an empty string without touching the bundle.
		if( key == null || key.length() == 0 ){
			return "";
		}

		try{
			return RESOURCE_BUNDLE.getString( key );
		} catch( MissingResourceException e ){
			// A missing key is logged and the key itself is returned, so the UI shows the key
			// rather than failing.
			Logger.getLogger( e.getClassName() ).warning( e.getLocalizedMessage() );
			LogUtils.logException( e );
			return key;
		}
	}


	/**
	 * Get the value of the java.util.String at the specified key in the stock resource bundle, format it using the
	 * given parameter.
	 *
	 * @param key   the key of a java.util.String value in the stock resource bundle
	 * @param param the parameter to format the string with
	 *
	 * @return the java.util.String value found at the specified key or the key itself if nothing can be found
	 *
	 */
	public static String formatString( String key, Object param ){
		// The param is wrapped explicitly so that a single array argument is treated as one value,
		// not as the varargs array.
		return formatString( key, new Object[]{ param } );
	}


	/**
	 * Get the value of the java.util.String at the specified key in the stock resource bundle, format it using the
	 * given parameters.
	 *
	 * @param key    the key of a java.util.String value in the stock resource bundle
	 * @param params the parameters to format the string with
	 *
	 * @return the java.util.String value found at the specified key or the key itself if nothing can be found
	 *
	 */
	public static String formatString( String key, Object... params ){
		// Grouping is turned off on a fresh NumberFormat instance. MessageFormat builds its own
		// formatters, so this line does not change the output below.
		NumberFormat.getIntegerInstance().setGroupingUsed( false );
		return MessageFormat.format( getString( key ), params );
	}
}
