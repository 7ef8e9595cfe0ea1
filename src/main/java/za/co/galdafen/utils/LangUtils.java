/*
 * Spells whole numbers from 0 to 999999 as English or Afrikaans words. It splits the number
 * recursively into thousands, hundreds, tens and units, and takes each word from parallel tables
 * whose first index is the language mode.
 */
package za.co.galdafen.utils;

/**
 * Language utilities: numbers written out in words, in English (mode {@link #ENGLISH}) or
 * Afrikaans (mode {@link #AFRIKAANS}).
 */
public final class LangUtils
{
    public static final int ENGLISH = 0;

    public static final int AFRIKAANS = 1;

    private static final String[][] UNITS = {
        { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve",
            "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" },
        { "nul", "een", "twee", "drie", "vier", "vyf", "ses", "sewe", "agt", "nege", "tien", "elf", "twaalf", "dertien",
            "veertien", "vyftien", "sestien", "sewentien", "agttien", "negentien" } };

    /**
     * Indexed by the tens digit; entries 0 and 1 are empty because values below 20 come straight
     * from UNITS.
     */
    private static final String[][] TENS = {
        { "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" },
        { "", "", "twintig", "dertig", "veertig", "vyftig", "sestig", "sewentig", "tagtig", "negentig" } };

    private static final String[] HUNDRED = { "hundred", "honderd" };

    private static final String[] THOUSAND = { "thousand", "duisend" };

    private static final String[] AND = { "and", "en" };

    private LangUtils()
    {
    }

    /**
     * Writes a whole number (given as digits) in words, e.g. "21" gives "twenty-one" (English) or
     * "een-en-twintig" (Afrikaans). Text that is not a number below a million is returned unchanged.
     */
    public static String numberToWords(String digits, int mode)
    {
        // The trimmed text must be one to six digits, which keeps the value below a million and
        // inside an int; leading zeros pass, e.g. "007" gives "seven".
        if (digits == null || !digits.trim().matches("\\d{1,6}"))
        {
            return digits;
        }
        // Any mode other than AFRIKAANS falls back to English.
        int lang = mode == AFRIKAANS ? AFRIKAANS : ENGLISH;
        return toWords(Integer.parseInt(digits.trim()), lang);
    }

    private static String toWords(int n, int lang)
    {
        if (n < 20)
        {
            return UNITS[lang][n];
        }
        if (n < 100)
        {
            int units = n % 10;
            String tens = TENS[lang][n / 10];
            if (units == 0)
            {
                return tens;
            }
            // Afrikaans puts the unit first: 47 gives "sewe-en-veertig" where English gives
            // "forty-seven".
            return lang == AFRIKAANS ? UNITS[lang][units] + "-en-" + tens : tens + "-" + UNITS[lang][units];
        }
        if (n < 1000)
        {
            String result = UNITS[lang][n / 100] + " " + HUNDRED[lang];
            // E.g. 250 gives "two hundred and fifty", while 300 stops at "three hundred".
            return n % 100 == 0 ? result : result + " " + AND[lang] + " " + toWords(n % 100, lang);
        }
        // The thousands count is spelled recursively. A remainder below 100 is joined with "and",
        // e.g. 1005 gives "one thousand and five", but a larger one is not, e.g. 2300 gives "two
        // thousand three hundred".
        String result = toWords(n / 1000, lang) + " " + THOUSAND[lang];
        int rest = n % 1000;
        if (rest == 0)
        {
            return result;
        }
        return rest < 100 ? result + " " + AND[lang] + " " + toWords(rest, lang) : result + " " + toWords(rest, lang);
    }
}
