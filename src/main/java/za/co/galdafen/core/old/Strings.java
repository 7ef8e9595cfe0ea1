package za.co.galdafen.core.old;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * Utility class providing access to translatable strings from a {@link ResourceBundle}.
 */
final class Strings
{
    /**
     * Name of the resource bundle containing application strings.
     */
    private static final String BUNDLE_NAME = "za.co.galdafen.core.strings";

    /**
     * Resource bundle containing application strings.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Local logging facility.
     */
    private static Logger logger = Logger.getLogger(Strings.class.getName());

    /**
     * Not to be instantiated by client code.
     */
    private Strings()
    {
        // intentionally blank
    }

    /**
     * Returns a string that the specified key maps to.
     * 
     * @param key the key to look up in the resources.
     * @return the mapped string
     */
    public static String getString(final String key)
    {
        // Null or empty keys give an empty string without looking up the bundle.
        if (key == null || key.length() == 0) {
            return "";
        }  
        try
        {
            // The bundle is loaded once when the class initialises; if it is missing, the class
            // fails to load.
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException ex)
        {
            logger.warning(ex.getLocalizedMessage());
            LogUtils.logException(ex);
            // A missing key is logged and the key itself is returned, so the caller always gets a
            // non-null string.
            return key;
        }
    }
    
    /**
     * Returns a string that the specified key maps to, formatted with the specified values.
     * 
     * @param key the key to look up in the resources
     * @param object the object values to insert into the string
     * @return the formatted string for the specified key.
     */
    public static String formatString(final String key, final Object object)
    {
        // MessageFormat treats single quotes in the pattern as escapes, so a literal apostrophe in
        // the resource must be written as two.
        return MessageFormat.format(Strings.getString(key), new Object[] { object });
    }
    
    /**
     * Returns a string that the specified key maps to, formatted with the specified values.
     * 
     * @param key the key to look up in the resources
     * @param object the object values to insert into the string
     * @return the formatted string for the specified key.
     */
    public static String formatString(final String key, final Object[] object)
    {
        return MessageFormat.format(Strings.getString(key), object);
    }
}
