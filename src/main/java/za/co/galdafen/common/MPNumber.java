package za.co.galdafen.common;

import za.co.galdafen.utils.validation.ValidationException;

public class MPNumber {
    /**
     * Checks only the length: 9 or 10 characters returns true, and any other length throws
     * ValidationException. The characters themselves are not checked.
     */
    public static boolean validate(String number) throws ValidationException {
        if (number.length() < 9) {
            throw new ValidationException("MP Number is too short");
        } else if (number.length() > 10) {
            throw new ValidationException("MP Number is too long");
        }
        return true;
    }
}
