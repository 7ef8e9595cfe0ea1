package za.co.galdafen.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * An IdNumber object represents an ID Number.
 *
 */
public class IdNumber {
    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance synchronizes on
     * it.
     */
    private static final SimpleDateFormat sdf =
            new SimpleDateFormat("yyyyMMdd");

    static {
        synchronized (sdf) {
            // Strict parsing, so an impossible date such as month 13 fails instead of rolling
            // over.
            sdf.setLenient(false);
        }
    }

    private String idNumber;
    private Date dateOfBirth;
    private char gender;

    /** The constructor is protected because it is only meant to be called from
     * the factory.
     *
     * @param idNumber - The ID number.
     * @param dateOfBirth
     * @param gender
     */
    protected IdNumber(final String idNumber, final Date dateOfBirth, final char gender) {
        this.idNumber = idNumber;
        this.dateOfBirth = dateOfBirth;
        this.gender = gender;
    }

    /** Creates an ID Number object from a string.
     *
     * @param idNumber
     * @return An ID number object.
     * @exception ValidationException The ID number is invalid.
     */
    public static IdNumber fromString(String idNumber)
            throws ValidationException {
        // A null argument throws NullPointerException. After trimming, exactly 13 characters are
        // required.
        idNumber = idNumber.trim();
        int length = idNumber.length();
        if (length < 13) {
            throw new ValidationException(Strings.getString("IdNumber.TooShort"));
        }
        if (length > 13) {
            throw new ValidationException(Strings.getString("IdNumber.TooLong"));
        }
        // We should probably validate the whole ID number, but we'll settle for
        // a reasonable check instead...
        Date dob = null;
        try {
            Calendar cal = Calendar.getInstance();
            // The century is inferred from the current year. With the current two-digit year at
            // 24, a prefix of 85 falls in the previous century and 05 in the current one.
            int century = cal.get(Calendar.YEAR) / 100;
            int year = cal.get(Calendar.YEAR) % 100;
            int yr;
            try {
                yr = Integer.parseInt(idNumber.substring(0, 2));
            } catch (NumberFormatException e) {
                throw new ValidationException("The ID Number is invalid");
            }
            if (yr > year) {
                century--;
            }
            synchronized (sdf) {
                // The first six characters are read as yyMMdd, with the century prefixed to make
                // yyyyMMdd.
                dob =
                    sdf.parse(
                        century
                            + idNumber.substring(
                                0,
                                6));
            }
        } catch (ParseException e) {
            // An unparsable date of birth is not reported as a failure; the
            // date of birth is left null.
        }
        // A seventh digit of 0-4 gives 'F' and 5-9 gives 'M'. A non-digit gives -1, which also
        // gives 'F'.
        char gender = Character.digit(idNumber.charAt(6), 10) < 5 ? 'F' : 'M';
        return new IdNumber(idNumber, dob, gender);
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

    /** Validates the date of birth against the ID Number.  If the date of
     * birth matches the one decoded from the ID Number, it is stored.
     * @return true if the date of birth equals the stored date of birth or
     * matches the date of birth decoded from the ID Number.
     */
    public boolean isValidDateOfBirth(Date dateOfBirth) {
        // A null argument throws. A null stored date never matches here, so the decode path runs.
        // The century is taken from the given date, not from the current year.
        if (!dateOfBirth.equals(this.dateOfBirth)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateOfBirth);
            int century = cal.get(Calendar.YEAR) / 100;
            Date dob = null;
            synchronized (sdf) {
                try {
                    dob =
                        sdf.parse(
                            century
                                + idNumber.substring(0, 6));
                } catch (ParseException e) {
                    // The ID Number wasn't parsable.
                    return false;
                }
            }
            // Exact millisecond equality: the given date must be local midnight to match.
            if (dateOfBirth.equals(dob)) {
                // keep the date of birth decoded from the ID Number
                this.dateOfBirth = dob;
            } else {
                return false;
            }
        }

        return true;
    }

}
