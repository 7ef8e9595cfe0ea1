package za.co.galdafen.core.common;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

public class IdNumber {

    /**
     * SimpleDateFormat is not thread-safe, so every parse with this shared instance is
     * synchronized on it. Non-lenient parsing rejects dates such as month 13.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    static {
        sdf.setLenient(false);
    }

    private String idNumber;

    private Date dateOfBirth;

    private char gender;

    protected IdNumber(String idNumber, Date dateOfBirth, char gender) {
        this.idNumber = idNumber;
        this.dateOfBirth = dateOfBirth;
        this.gender = gender;
    }

    /**
     * Throws NullPointerException on null. Only the trimmed length is checked here, so non-digit
     * characters are not rejected.
     */
    public static IdNumber fromString(String idNumber) throws ValidationException {
        idNumber = idNumber.trim();
        final int length = idNumber.length();
        if(length < 13) {
            throw new ValidationException("ID Number is too short. Must be 13 digits.");
        }
        if(length > 13) {
            throw new ValidationException("ID Number is too long. Must be 13 digits");
        }

        Date date = null;
        try {
            synchronized(sdf) {
                // The first six digits are YYMMDD. 19xx is tried first; 20xx is used if that date
                // is invalid or would make the person 100 or older. For example, 050101 becomes
                // 2005-01-01 instead of 1905.
                date = sdf.parse("19" + idNumber.substring(0, 6));
            }
        } catch(ParseException ex) {
            // Suppress
        }
        if((date == null) || (Utils.ageInYears(date) >= 100)) {
            try {
                synchronized(sdf) {
                    date = sdf.parse("20" + idNumber.substring(0, 6));
                }
            } catch(ParseException ex) {
                // If the 19xx date parsed but 20xx did not, the 19xx date is kept even when it is
                // 100 or more years ago.
                if(date == null) {
                    throw new ValidationException("The Date portion of the ID Number is inavlid");
                }
            }
        }

        // The seventh digit gives the gender: 0 to 4 means 'F' and 5 to 9 means 'M'.
        final int genderDigit = Character.digit(idNumber.charAt(6), 10);
        final char gender = genderDigit < 5 ? 'F' : 'M';
        return new IdNumber(idNumber, date, gender);
    }

    public Date getDateOfBirth() {
        return Utils.cloneDate(dateOfBirth);
    }

    public char getGender() {
        return gender;
    }

    public String getIdNumber() {
        return idNumber;
    }

    /**
     * Validates the given ID Number to ensure it is complete and has valid values.
     * All input is trimmed prior to processing
     * @param idNumber The ID Number to validate. If not exactly 13 characters then
     * an error is generated.
     * @param birthDate The birth date. Only used for comparison with the value
     * in the ID Number. Will generate a warning if the values are different.
     * May be null
     * @param gender The gender. Only used for comparison with the value in the
     * ID Number. Will generate a warning if the values are different. May be '\0'
     * to skip the comparison
     */
    public static ValidationResult validate(String idNumber, Date birthDate, char gender) {
        idNumber = idNumber.trim();
        final ValidationResult result = new ValidationResult();

        // The date, gender and check-digit checks run only at exactly 13 characters, so a wrong
        // length produces only the length error.
        validateLength(idNumber, result);
        if(idNumber.length() == 13) {
            validateDate(idNumber, birthDate, result);
            validateGender(idNumber, gender, result);
            validateCDV(idNumber, result);
        }

        return result;
    }

    /**
     * Check-digit mismatch is a warning, not an error. Digits at even positions are summed as they
     * are; digits at odd positions are doubled and their decimal digits summed, e.g. 7 becomes 14,
     * adding 1+4. The check digit should equal 10 minus the last digit of the total; when that
     * last digit is 0 the result is 10 and no comparison is made.
     */
    private static void validateCDV(String idNumber, ValidationResult result) {
        // Check CDV (Check Digit Validation)
        final int cdv = Character.digit(idNumber.charAt(12), 10);
        final StringBuffer intermediate = new StringBuffer(32);

        final char[] idNumArray = idNumber.toCharArray();
        // Double every second digit (excluding the check digit) and concatenate the results
        for(int count = 0; count < idNumArray.length - 1; count++) {
            final int digit = Character.digit(idNumArray[count], 10);
            intermediate.append(Integer.toString(count % 2 == 0 ? digit : digit * 2));
        }

        int resultOfCalc = 0;
        final char[] ints = intermediate.toString().toCharArray();
        for(int count = 0; count < ints.length; count++) {
            resultOfCalc += Character.digit(ints[count], 10);
        }
        // Get the last digit of the result
        final String resultStr = Integer.toString(resultOfCalc);
        int newCdv = Character.digit(resultStr.charAt(resultStr.length() - 1), 10);
        newCdv = 10 - newCdv;
        if((newCdv < 10) && (newCdv != cdv)) {
            result.add(new SimpleValidationMessage("ID Number fails the Check Digit Validation", Severity.WARNING));
        }
    }

    private static void validateGender(String idNumber, char gender, ValidationResult result) {
       // Check gender
       if(gender != 0) {
           final int genderDigit = Character.digit(idNumber.charAt(6), 10);
           final char gDigit = genderDigit < 5 ? 'F' : 'M';
           if(gDigit != gender) {
                result.add(new SimpleValidationMessage(
                    "ID Number is inconsistent with the Gender provided", Severity.WARNING));
            }
       }
    }

    private static void validateDate(String idNumber, Date birthDate, ValidationResult result) {
        // Check Birth Date
        if(birthDate != null) {
            Date date = null;
            try {
                synchronized(sdf) {
                    date = sdf.parse("19" + idNumber.substring(0, 6));
                }
            } catch(ParseException ex) {
            }

            // Uses the same 19xx/20xx century rule as fromString, so both give the same birth date
            // for the same number.
            if((date == null) || (Utils.ageInYears(date) >= 100)) {
                try {
                    synchronized(sdf) {
                        date = sdf.parse("20" + idNumber.substring(0, 6));
                    }
                } catch(ParseException ex) {
                    if(date == null) {
                        result.add(new SimpleValidationMessage("ID Number is invalid", Severity.ERROR));
                    }
                }
            }
            // If neither century parses, date stays null, so this mismatch warning is added along
            // with the error.
            if(!ValidationUtils.equals(date, birthDate)) {
                result.add(new SimpleValidationMessage(
                        "ID Number is inconsistent with the Date of Birth provided", Severity.WARNING));
            }
        }
    }

    private static void validateLength(String idNumber, ValidationResult result) {
        // Ensure number
        if(!ValidationUtils.hasBoundedLength(idNumber, 13, 13)) {
            result.add(new SimpleValidationMessage("ID Number must be 13 digits", Severity.ERROR));
        }
    }
}
