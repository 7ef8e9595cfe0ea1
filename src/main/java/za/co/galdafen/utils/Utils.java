package za.co.galdafen.utils;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

/**
 * General utilities: rounding and VAT of amounts, number and date conversions, folders of the
 * application, and small helpers for arrays and text.
 */
public class Utils
{
    /**
     * System property naming the application folder (where the settings files, plug-ins and reports
     * are kept).
     */
    public static final String APPLICATION_FOLDER_PROPERTY = "galdafen.home";

    /**
     * System property naming the areas that run in test mode, comma separated ("all" for every
     * area), e.g. <code>-Dgaldafen.testmode=Statements,SMS</code>.
     */
    public static final String TEST_MODE_PROPERTY = "galdafen.testmode";

    /** The VAT rate in percent. */
    public static final double VAT_RATE = 15.0;

    private static final String DEFAULT_DATE_FORMAT_PATTERN = "dd/MM/yyyy";

    private static final String SHORT_DATE_FORMAT_PATTERN = "dd/MM/yy";

    private static final String TIME_FORMAT_PATTERN = "HH:mm";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static final String ADMIN_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static String adminCode;

    protected Utils()
    {
    }

    // ------------------------------------------------------------------ application

    /**
     * @return the application folder: the folder named by the system property
     *         {@value #APPLICATION_FOLDER_PROPERTY}, or else the working directory the program was
     *         started in.
     */
    public static File getApplicationFolder()
    {
        String home = System.getProperty(APPLICATION_FOLDER_PROPERTY);
        if (home == null || home.trim().length() == 0)
        {
            home = System.getProperty("user.dir");
        }
        return new File(home).getAbsoluteFile();
    }

    /**
     * @return the path of the application folder.
     */
    public static String getApplicationFolderName()
    {
        return getApplicationFolder().getPath();
    }

    /**
     * @return the user's home folder.
     */
    public static File getUserFolder()
    {
        return new File(System.getProperty("user.home"));
    }

    /**
     * @return the user's own folder for the given application.
     */
    public static File getUserFolder(String appId)
    {
        return new File(getUserFolder(), ".galdafen" + File.separator + appId);
    }

    /**
     * @return <code>true</code> when the given area runs in test mode (see
     *         {@value #TEST_MODE_PROPERTY}).
     */
    public static boolean isTestMode(String area)
    {
        String modes = System.getProperty(TEST_MODE_PROPERTY);
        if (modes == null)
        {
            return false;
        }
        for (String mode : modes.split(","))
        {
            mode = mode.trim();
            if (mode.equalsIgnoreCase("all") || mode.equalsIgnoreCase(area))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the support code of this run. It is drawn from a secure random source the first
     * time it is asked for, and stays the same until the program ends.
     */
    public static synchronized String generateAdminCode()
    {
        if (adminCode == null)
        {
            SecureRandom random = new SecureRandom();
            StringBuilder code = new StringBuilder(12);
            for (int i = 0; i < 12; i++)
            {
                code.append(ADMIN_CODE_CHARS.charAt(random.nextInt(ADMIN_CODE_CHARS.length())));
            }
            adminCode = code.toString();
        }
        return adminCode;
    }

    /**
     * @return a new random UUID.
     */
    public static String generateUUID()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * @return the size of the screen without task bars.
     */
    public static Dimension getUsableScreenSize()
    {
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return new Dimension(bounds.width, bounds.height);
    }

    // ------------------------------------------------------------------ amounts

    /**
     * Rounds an amount to two decimals, halves away from zero.
     */
    public static double roundDecimalValue(double value)
    {
        return roundValue(value, 2);
    }

    /**
     * Rounds an amount to two decimals; <code>null</code> stays <code>null</code>.
     */
    public static Double roundDecimalValue(Double value)
    {
        return value == null ? null : Double.valueOf(roundDecimalValue(value.doubleValue()));
    }

    /**
     * Rounds a value to the given number of decimals, halves away from zero.
     */
    public static double roundValue(double value, int decimals)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Rounds a value to the given number of decimals; <code>null</code> stays <code>null</code>.
     */
    public static Double roundValue(Double value, int decimals)
    {
        return value == null ? null : Double.valueOf(roundValue(value.doubleValue(), decimals));
    }

    /**
     * @return the divisor that gives the VAT contained in a VAT-inclusive amount, e.g. 115 / 15.
     */
    public static double getVAT()
    {
        return (100.0 + VAT_RATE) / VAT_RATE;
    }

    /**
     * @return the VAT contained in a VAT-inclusive amount, rounded to two decimals.
     */
    public static double getVAT(double amount)
    {
        return getVAT(amount, 2);
    }

    /**
     * @return the VAT contained in a VAT-inclusive amount, rounded to the given decimals.
     */
    public static double getVAT(double amount, int decimals)
    {
        return roundValue(amount * VAT_RATE / (100.0 + VAT_RATE), decimals);
    }

    /**
     * @return the amount with VAT added (not rounded).
     */
    public static double addVAT(double amount)
    {
        return amount * (100.0 + VAT_RATE) / 100.0;
    }

    /**
     * @return the amount with two decimals, e.g. "1234.50".
     */
    public static String doubleToDecimalString(double value)
    {
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(roundDecimalValue(value));
    }

    /**
     * @return the amount with two decimals, or "" for <code>null</code>.
     */
    public static String doubleToDecimalString(Double value)
    {
        return value == null ? "" : doubleToDecimalString(value.doubleValue());
    }

    /**
     * @return the value without needless decimals, e.g. "2" or "2.5".
     */
    public static String doubleToString(double value)
    {
        return new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * @return the value without needless decimals, or "" for <code>null</code>.
     */
    public static String doubleToString(Double value)
    {
        return value == null ? "" : doubleToString(value.doubleValue());
    }

    /**
     * Reads an amount typed by a user (e.g. "1234.50" or "1,234.5"), rounded to two decimals; blank
     * text is zero.
     * 
     * @throws ParseException if the text is not a number.
     */
    public static double stringToDecimal(String text) throws ParseException
    {
        return roundDecimalValue(stringToDouble(text));
    }

    /**
     * Reads a number typed by a user (e.g. "2.5" or "1,234"); blank text is zero.
     * 
     * @throws ParseException if the text is not a number.
     */
    public static double stringToDouble(String text) throws ParseException
    {
        if (text == null)
        {
            return 0;
        }
        String value = text.replaceAll("\\s", "");
        if (value.length() == 0)
        {
            return 0;
        }
        ParsePosition position = new ParsePosition(0);
        Number number = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.US)).parse(value,
            position);
        if (number == null || position.getIndex() != value.length())
        {
            try
            {
                // e.g. the scientific notation of Double.toString
                return Double.parseDouble(value);
            }
            catch (NumberFormatException e)
            {
                // not a number
            }
            throw new ParseException("Not a number: " + text, position.getErrorIndex() < 0 ? position.getIndex()
                : position.getErrorIndex());
        }
        return number.doubleValue();
    }

    /**
     * @return the value, or <code>0</code> for <code>null</code> or NaN.
     */
    public static double toNonNullValue(Double value)
    {
        return (value == null || value.isNaN()) ? 0 : value.doubleValue();
    }

    /**
     * @return the value as an object, or <code>null</code> for NaN.
     */
    public static Double primitiveToObject(double value)
    {
        return Double.isNaN(value) ? null : Double.valueOf(value);
    }

    /**
     * @return the value, or <code>null</code> for <code>null</code> or NaN.
     */
    public static Double primitiveToObject(Double value)
    {
        return value == null ? null : primitiveToObject(value.doubleValue());
    }

    /**
     * @return the value, or NaN for <code>null</code>.
     */
    public static double objectToPrimitive(Double value)
    {
        return value == null ? Double.NaN : value.doubleValue();
    }

    // ------------------------------------------------------------------ comparing

    /**
     * @return <code>true</code> when both are the same object (or <code>null</code>) or equal.
     */
    public static boolean equals(Object o1, Object o2)
    {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    public static int compare(long v1, long v2)
    {
        return v1 < v2 ? -1 : (v1 == v2 ? 0 : 1);
    }

    /**
     * Compares two values; <code>null</code> comes first.
     */
    public static <T extends Comparable<? super T>> int compare(T v1, T v2)
    {
        if (v1 == null)
        {
            return v2 == null ? 0 : -1;
        }
        if (v2 == null)
        {
            return 1;
        }
        return v1.compareTo(v2);
    }

    /**
     * @return the first value that is not <code>null</code>, or <code>null</code>.
     */
    public static <T> T coallesce(T... values)
    {
        if (values != null)
        {
            for (T value : values)
            {
                if (value != null)
                {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Searches an array sorted by an attribute for an attribute value.
     * 
     * @return the index of a matching item, or <code>-(insertion point) - 1</code> when there is
     *         none (as {@link java.util.Arrays#binarySearch(Object[], Object)}).
     */
    public static <T, A> int binarySearch(T[] items, A value, AttributeComparator<? super T, ? super A> comparator)
    {
        int low = 0;
        int high = items.length - 1;
        while (low <= high)
        {
            int mid = (low + high) >>> 1;
            int cmp = comparator.compare(items[mid], value);
            if (cmp < 0)
            {
                low = mid + 1;
            }
            else if (cmp > 0)
            {
                high = mid - 1;
            }
            else
            {
                return mid;
            }
        }
        return -(low + 1);
    }

    // ------------------------------------------------------------------ text

    /**
     * @return the text of the value, or "" for <code>null</code>.
     */
    public static String toNonNullString(Object value)
    {
        return value == null ? "" : value.toString();
    }

    /**
     * @return the text of the value, or <code>null</code> for <code>null</code>.
     */
    public static String toString(Object value)
    {
        return value == null ? null : value.toString();
    }

    /**
     * @return the parts joined with the separator between them.
     */
    public static String join(String[] parts, String separator)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                result.append(separator);
            }
            result.append(parts[i]);
        }
        return result.toString();
    }

    /**
     * Adds the words (runs of letters and digits) of the text to the set.
     */
    public static void getWords(String text, Set<String> words)
    {
        if (text == null)
        {
            return;
        }
        for (String word : text.split("[^\\p{L}\\p{N}]+"))
        {
            if (word.length() > 0)
            {
                words.add(word);
            }
        }
    }

    /**
     * @return the text with every regular expression special character escaped by a backslash.
     */
    public static String escapeRegex(String text)
    {
        return text.replaceAll("([\\\\.\\[\\]{}()*+?^$|\\-])", "\\\\$1");
    }

    /**
     * @return the text as HTML, its lines kept.
     */
    public static String textToHtml(String text)
    {
        return "<html>" + encodeLines(text) + "</html>";
    }

    /**
     * @return the text as HTML in a block with the given CSS style.
     */
    public static String textToHtml(String text, String style)
    {
        return "<html><div style=\"" + style + "\">" + encodeLines(text) + "</div></html>";
    }

    /**
     * @return <code>null</code> for empty text (no tool tip), else the text as HTML.
     */
    public static String textToHtmlWithCheck(String text)
    {
        if (text == null || text.trim().length() == 0)
        {
            return null;
        }
        return textToHtml(text);
    }

    /**
     * The lines of the text joined by line breaks; HTML the text holds (e.g. bold parts of
     * messages) is kept, without its own html tags.
     */
    private static String encodeLines(String text)
    {
        return (text == null ? "" : text).replaceAll("(?i)</?html>", "").replaceAll("\r?\n", "<br>");
    }

    /**
     * @return a validation result with one message of the given severity for every line of text.
     */
    public static ValidationResult stringToValidationResult(String text, Severity severity)
    {
        ValidationResult result = new ValidationResult();
        if (text != null)
        {
            for (String line : text.split("\r?\n"))
            {
                if (line.trim().length() > 0)
                {
                    result.add(new SimpleValidationMessage(line, severity));
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ dates

    public static String getDefaultDateFormatPattern()
    {
        return DEFAULT_DATE_FORMAT_PATTERN;
    }

    /**
     * @return a new, strict date format of the default pattern.
     */
    public static DateFormat getDefaultDateFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat(DEFAULT_DATE_FORMAT_PATTERN);
        format.setLenient(false);
        return format;
    }

    /**
     * @return the date in the default format, or "" for <code>null</code>.
     */
    public static String dateToString(Date date)
    {
        return date == null ? "" : getDefaultDateFormat().format(date);
    }

    /**
     * @return the date with a two digit year, or "" for <code>null</code>.
     */
    public static String dateToShortString(Date date)
    {
        return date == null ? "" : new SimpleDateFormat(SHORT_DATE_FORMAT_PATTERN).format(date);
    }

    /**
     * @return the time of day as hours and minutes, or "" for <code>null</code>.
     */
    public static String dateToTimeString(Date date)
    {
        return date == null ? "" : new SimpleDateFormat(TIME_FORMAT_PATTERN).format(date);
    }

    /**
     * Reads a date in the default format; blank text gives <code>null</code>.
     */
    public static Date stringToDate(String text) throws ParseException
    {
        if (text == null || text.trim().length() == 0)
        {
            return null;
        }
        return getDefaultDateFormat().parse(text.trim());
    }

    /**
     * Reads a date in the given format; blank text gives <code>null</code>.
     */
    public static Date stringToDate(String text, String pattern) throws ParseException
    {
        if (text == null || text.trim().length() == 0)
        {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /**
     * @return the date as an XML schema dateTime, or <code>null</code>.
     */
    public static String printXMLDate(Date date)
    {
        if (date == null)
        {
            return null;
        }
        String text = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
        // the zone offset is written with a colon: +0200 -> +02:00
        return text.substring(0, text.length() - 2) + ":" + text.substring(text.length() - 2);
    }

    /**
     * @return a copy of the date, or <code>null</code>.
     */
    public static Date cloneDate(Date date)
    {
        return date == null ? null : (Date) date.clone();
    }

    /**
     * @return the start (midnight) of the day of the date, or <code>null</code>.
     */
    public static Date getDatePortion(Date date)
    {
        return date == null ? null : setTimePortion(date, 0, 0, 0, 0);
    }

    /**
     * @return the day of the date at the given time, or <code>null</code>.
     */
    public static Date setTimePortion(Date date, int hour, int minute, int second, int millisecond)
    {
        if (date == null)
        {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, millisecond);
        return cal.getTime();
    }

    /**
     * @return today at midnight.
     */
    public static Date getTodaysDate()
    {
        return getDatePortion(new Date());
    }

    /**
     * @return tomorrow at midnight.
     */
    public static Date getTomorrowsDate()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getTodaysDate());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * @return the first day of this month at midnight.
     */
    public static Date getStartOfMonth()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getTodaysDate());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * @return the first day of next month at midnight.
     */
    public static Date getStartOfNextMonth()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getStartOfMonth());
        cal.add(Calendar.MONTH, 1);
        return cal.getTime();
    }

    /**
     * @return the number of calendar days from the first date to the second (negative when the
     *         second is earlier).
     */
    public static int dateDiffInDays(Date from, Date to)
    {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(getDatePortion(from));
        Calendar c2 = Calendar.getInstance();
        c2.setTime(getDatePortion(to));
        // whole days in UTC terms, so a daylight saving change does not shift the count
        long t1 = c1.getTimeInMillis() + c1.get(Calendar.ZONE_OFFSET) + c1.get(Calendar.DST_OFFSET);
        long t2 = c2.getTimeInMillis() + c2.get(Calendar.ZONE_OFFSET) + c2.get(Calendar.DST_OFFSET);
        return (int) Math.round((t2 - t1) / 86400000d);
    }

    /**
     * @return the number of days from the date until today.
     */
    public static int ageInDays(Date date)
    {
        return dateDiffInDays(date, new Date());
    }

    /**
     * @return the age in whole years today of someone born on the date.
     */
    public static int ageInYears(Date birthDate)
    {
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthDate);
        Calendar now = Calendar.getInstance();
        int years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
            || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birth
                .get(Calendar.DAY_OF_MONTH)))
        {
            years--;
        }
        return years;
    }

    /**
     * @return the age of someone born on the date as text, e.g. "34 yrs 2 mths", "5 mths" or
     *         "12 days"; "" for <code>null</code>.
     */
    public static String dateToAgeString(Date birthDate)
    {
        if (birthDate == null)
        {
            return "";
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthDate);
        Calendar now = Calendar.getInstance();
        int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH)
            - birth.get(Calendar.MONTH);
        if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))
        {
            months--;
        }
        if (months < 0)
        {
            return "";
        }
        if (months == 0)
        {
            return ageInDays(birthDate) + " days";
        }
        int years = months / 12;
        months = months % 12;
        if (years == 0)
        {
            return months + " mths";
        }
        return months == 0 ? years + " yrs" : years + " yrs " + months + " mths";
    }

    // ------------------------------------------------------------------ bytes

    /**
     * @return the characters encoded as UTF-8.
     */
    public static byte[] toByteArray(char[] chars)
    {
        return new String(chars).getBytes(UTF8);
    }

    /**
     * @return the value as 8 bytes, most significant first.
     */
    public static byte[] toByteArray(long value)
    {
        byte[] result = new byte[8];
        for (int i = 7; i >= 0; i--)
        {
            result[i] = (byte) value;
            value >>>= 8;
        }
        return result;
    }

    /**
     * @return the long held in 8 bytes (most significant first) from the offset.
     */
    public static long longFromByteArray(byte[] bytes, int offset)
    {
        long value = 0;
        for (int i = 0; i < 8; i++)
        {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * @return the bytes as lower case hexadecimal text.
     */
    public static String byteArrayToHexString(byte[] bytes)
    {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            result[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            result[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(result);
    }

    /**
     * @return the serialised form of the object, or <code>null</code> for <code>null</code>.
     */
    public static byte[] objectToByteArray(Object object) throws IOException
    {
        if (object == null)
        {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * @return the object read from its serialised form, or <code>null</code> for
     *         <code>null</code>.
     */
    public static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException
    {
        if (bytes == null)
        {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try
        {
            return in.readObject();
        }
        finally
        {
            in.close();
        }
    }
}
