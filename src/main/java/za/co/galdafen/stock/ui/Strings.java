/*
 * Looks up UI text in this package's strings resource bundle and falls back to the shared ui
 * Strings lookup when a key is missing there; a null or empty key gives an empty string.
 * formatString fills the placeholders in the looked-up pattern using MessageFormat.
 */
package za.co.galdafen.stock.ui;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Strings {
  private static final String BUNDLE_NAME = Strings.class.getPackage().getName() + ".strings"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  public static String getString(String key) {
    if (key == null || key.length() == 0) {
      return ""; //$NON-NLS-1$
    }
    
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return za.co.galdafen.ui.Strings.getString(key);
    }
  }
  
  public static String formatString(String key, Object argument) {
    return formatString(key, new Object[] {argument});
  }
  
  public static String formatString(String key, Object... arguments) {
    NumberFormat.getIntegerInstance().setGroupingUsed(false);
    return MessageFormat.format(getString(key), arguments);
  }
}
