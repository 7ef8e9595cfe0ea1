package za.co.galdafen.utils.validation;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Checks of values: those of JGoodies' ValidationUtils, blank checks of arrays, and e-mail
 * addresses.
 */
public class ValidationUtils
{
    /**
     * The local part is dot-separated runs of letters, digits and the listed symbols, with no
     * leading, trailing or doubled dots. Domain labels may not start or end with a hyphen. The
     * last label is two or more letters, so IP-literal domains and quoted local parts never match.
     */
    private static final Pattern EMAIL = Pattern
        .compile("[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

    protected ValidationUtils()
    {
    }

    public static boolean equals(Object o1, Object o2)
    {
        return com.jgoodies.validation.util.ValidationUtils.equals(o1, o2);
    }

    /**
     * @return <code>true</code> for <code>null</code>, empty or whitespace-only text.
     */
    public static boolean isBlank(String text)
    {
        return com.jgoodies.validation.util.ValidationUtils.isBlank(text);
    }

    public static boolean isNotBlank(String text)
    {
        return !isBlank(text);
    }

    /**
     * @return <code>true</code> for <code>null</code> or an empty array.
     */
    public static boolean isBlank(Object[] array)
    {
        // Unlike the text check, an array holding only nulls or blank strings is not blank.
        return array == null || array.length == 0;
    }

    public static boolean isNotBlank(Object[] array)
    {
        return !isBlank(array);
    }

    public static boolean isNumeric(String text)
    {
        return com.jgoodies.validation.util.ValidationUtils.isNumeric(text);
    }

    public static boolean isAlphanumeric(String text)
    {
        return com.jgoodies.validation.util.ValidationUtils.isAlphanumeric(text);
    }

    public static boolean hasBoundedLength(String text, int min, int max)
    {
        return com.jgoodies.validation.util.ValidationUtils.hasBoundedLength(text, min, max);
    }

    public static boolean isFutureDay(Date date)
    {
        return com.jgoodies.validation.util.ValidationUtils.isFutureDay(date);
    }

    /**
     * @return <code>true</code> when the text is one e-mail address (local part, "@", domain).
     */
    public static boolean isValidEmailAddress(String text)
    {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }
}
