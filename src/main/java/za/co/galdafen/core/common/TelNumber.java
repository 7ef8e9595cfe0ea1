/*
 * Checks a telephone number against a ten-digit pattern.
 */
package za.co.galdafen.core.common;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

public final class TelNumber {

    public static ValidationResult validate(String telNumber) {
        // A null number passes with no message. Otherwise the whole string must match; for
        // example, (021) 555-1234 matches.
        ValidationResult result = new ValidationResult();
        // pattern='\(?\d{3}\)?\s*\d{3}\s*\-?\s*\d{4}\s*'
        if((telNumber != null) && (!telNumber.matches("\\(?\\d{3}\\)?\\s*\\d{3}\\s*\\-?\\s*\\d{4}\\s*"))) {
            result.add(new SimpleValidationMessage("is not valid",
                    Severity.ERROR));
        }
        
        return result;
    }
}
