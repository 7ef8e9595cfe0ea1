/*
 * Reads texts and MessageFormat patterns from a bundle loaded once when the class initialises, so
 * a bundle missing at that point makes class initialisation fail.
 */
package za.co.galdafen.reporting;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * Looks up reporting texts in the "galdafen" resource bundle of this package.
 */
class Strings {

    private static final String BUNDLE_NAME = "za.co.galdafen.reporting.galdafen"; // NON-NLS

    private static final ResourceBundle RESOURCE_BUNDLE =
            ResourceBundle.getBundle(BUNDLE_NAME);

    private Strings() {
    }

    public static String getString(final String key) {
        // A null or empty key gives an empty string without touching the bundle.
        if (key == null || key.length() == 0)
            return "";

        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException exception) {
            Logger.getLogger(Strings.class.getName()).warning(exception.getLocalizedMessage());
            LogUtils.logException(exception);

            // A missing key is logged and the key itself is returned, so callers show the key
            // instead of failing.
            return key;
        }
    }

    public static String formatString(
            final String key,
            final Object arg) {
        // The looked-up text is the pattern, so a missing key is formatted as the key text itself.
        return MessageFormat.format(getString(key), arg);
    }

    public static String formatString(
            final String key,
            final Object[] args) {
        return MessageFormat.format(getString(key), args);
    }

}
