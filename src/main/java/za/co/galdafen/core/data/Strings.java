package za.co.galdafen.core.data;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * Access to the strings defined in a resource bundle.
 */
public final class Strings {

  private static final String BUNDLE_NAME = "za.co.galdafen.core.data.strings"; //$NON-NLS-1$

  /**
   * Loaded once when the class initialises; if the bundle is missing, class initialisation fails
   * and every later use of Strings throws.
   */
  private static final ResourceBundle bundle =
      ResourceBundle.getBundle( BUNDLE_NAME );

  /**
   * Gets the string definition from this resource bundle.
   * @param key string key
   * @return the string definition in this resource bundle
   */
  public static String getString( final String key ) {
    // A null or empty key yields an empty string; a key missing from the bundle is logged and
    // returned as is, so callers never get null.
    if (key != null && key.length() != 0) {
      try {
        return bundle.getString( key );
      } catch (MissingResourceException e) {
        LogUtils.logThrowable(Level.WARNING,  e );
        return key;
      }
    }
    return "";
  }

  /**
   * Gets and formats the string definition from this resource bundle.
   * @param key        string key
   * @param args       the arguments to format the string with
   * @see java.text.MessageFormat
   * @return the string definition in this resource bundle
   */
  public static String formatString( final String key, final Object... args ) {
    // This integer format is built and configured but never passed to MessageFormat, so numeric
    // arguments still use MessageFormat's default locale formatting.
    NumberFormat format = NumberFormat.getIntegerInstance();
    format.setGroupingUsed( false );
    return MessageFormat.format( getString( key ), args );
  }

  /**
   * Gets and formats the string definition from this resource bundle.
   * @param key        string key
   * @param arg        the arguments to format the string with
   * @return the string definition in this resource bundle
   * @see java.text.MessageFormat
   */
  public static String formatString( final String key, final Object arg ) {
    // Wraps the single argument so that an array passed as arg is treated as one value instead of
    // being spread into the varargs.
    return formatString( key, new Object[] { arg } );
  }
}
