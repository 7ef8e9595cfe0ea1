package za.co.galdafen.common;

import za.co.galdafen.utils.validation.ValidationException;

/**
 * Numbers starting with "+" must match the international pattern, and all others the local one.
 */
public final class TelNumber {

    /**
     * Validates the telephone number.
     *
     * @param telNumber
     * @return true if the telephone number is valid.
     * @throws ValidationException The telephone number is invalid.
     */
    public static boolean validate(final String telNumber) throws ValidationException {
        // support different formats for local and international numbers
        if (telNumber.startsWith("+")) {
            // assume international format
            if (!telNumber.matches("(\\+\\d{1,3})\\s(\\(\\d\\)\\s)?\\d{5,10}(x(\\d{1,4}))?")) {
                throw new ValidationException("'" + telNumber + "' is not a valid Telephone Number");
            }
        } else {
            // Matches, for example, "(012) 345-6789" or "012 345 6789x12": a 3-digit area code, 3
            // digits, 4 digits and an optional extension.
            if (!telNumber.matches("^\\(?\\d{3}\\)?\\s*\\d{3}\\s*-?\\s*\\d{4}(x(\\d{1,4}))?")) {
                throw new ValidationException("'" + telNumber + "' is not a valid Telephone Number");
            }
        }
        return true;
    }

    public static String parse(final String text) throws ValidationException {
        String number;
        if (text.startsWith("+")) {
            number = text.replaceAll("-", "");
        } else {
            number = text.replaceAll("[\\s-]+", "");
        }

        // validate throws instead of returning false, so this method never returns null.
        if (!validate(number)) return null;

        return number;
    }
}
