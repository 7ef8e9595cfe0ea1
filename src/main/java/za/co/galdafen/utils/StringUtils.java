package za.co.galdafen.utils;

/**
 * Text utilities.
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * @return the words of the text joined in camel case, e.g. "Monthly statement" gives
     *         "monthlyStatement"; <code>null</code> for <code>null</code>.
     */
    public static String toCamelCase(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        // Any run of characters other than letters and digits separates words. A leading separator
        // such as "-" leaves an empty first word, which is skipped.
        for (String word : text.trim().split("[^\\p{L}\\p{N}]+"))
        {
            if (word.length() == 0)
            {
                continue;
            }
            if (result.length() == 0)
            {
                // The first word is all lower case; later words get only their first letter upper
                // case, e.g. "VAT rate" gives "vatRate".
                result.append(word.toLowerCase());
            }
            else
            {
                result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
            }
        }
        return result.toString();
    }
}
