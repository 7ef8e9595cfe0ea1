package za.co.galdafen.utils;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * Utilities for SQL built as text: every <code>valueToParam</code> turns a value into an SQL
 * literal (strings and dates quoted and escaped, <code>NULL</code> for <code>null</code>), and the
 * <code>fieldToX</code> methods convert the values of JDBC results.
 */
public class SQLUtils
{
    private static final String NULL = "NULL";

    private static final String DEFAULT = "DEFAULT";

    private static final String DB_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String DB_DATE_PATTERN = "yyyy-MM-dd";

    private static final String DB_TIME_PATTERN = "HH:mm:ss";

    protected SQLUtils()
    {
    }

    // ------------------------------------------------------------------ values to SQL

    /**
     * @return the text as an SQL string literal (quotes doubled, backslashes escaped), or
     *         <code>NULL</code>.
     */
    public static String valueToParam(String value)
    {
        if (value == null)
        {
            return NULL;
        }
        StringBuilder result = new StringBuilder(value.length() + 4);
        // In an E'...' string a backslash starts an escape, so backslashes are doubled as well as
        // quotes. For example, it's gives E'it''s' and a\b gives E'a\\b'.
        result.append("E'");
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
            case '\'':
                result.append("''");
                break;
            case '\\':
                result.append("\\\\");
                break;
            case '\0':
                // PostgreSQL text cannot hold a zero character
                break;
            default:
                result.append(c);
            }
        }
        return result.append('\'').toString();
    }

    /**
     * @return the text cut to at most <code>maxLength</code> characters as an SQL string literal,
     *         or <code>NULL</code>.
     */
    public static String valueToParam(String value, int maxLength)
    {
        // The text is cut before escaping, so the limit counts characters of the value, not of the
        // literal. A negative maxLength makes substring throw.
        if (value != null && value.length() > maxLength)
        {
            value = value.substring(0, maxLength);
        }
        return valueToParam(value);
    }

    public static String valueToParam(long value)
    {
        return Long.toString(value);
    }

    /**
     * @return the number, or <code>NULL</code> for NaN and infinity.
     */
    public static String valueToParam(double value)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return NULL;
        }
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays "0.1". toPlainString
        // avoids exponents, so 1e20 gives "100000000000000000000".
        return BigDecimal.valueOf(value).toPlainString();
    }

    /**
     * @return the number, or <code>NULL</code> for <code>null</code>, NaN and infinity; a number
     *         whose text is not numeric is quoted as a string.
     */
    public static String valueToParam(Number value)
    {
        if (value == null)
        {
            return NULL;
        }
        // A Float is widened to double first, so 0.1f is written as 0.10000000149011612.
        if (value instanceof Double || value instanceof Float)
        {
            return valueToParam(value.doubleValue());
        }
        if (value instanceof BigDecimal)
        {
            return ((BigDecimal) value).toPlainString();
        }
        String text = value.toString();
        try
        {
            // This round trip accepts integer types and any number whose text is numeric, and
            // writes it without an exponent.
            return new BigDecimal(text).toPlainString();
        }
        catch (NumberFormatException e)
        {
            return valueToParam(text);
        }
    }

    public static String valueToParam(boolean value)
    {
        return value ? "true" : "false";
    }

    public static String valueToParam(Boolean value)
    {
        return value == null ? NULL : valueToParam(value.booleanValue());
    }

    public static String valueToParam(char value)
    {
        return valueToParam(String.valueOf(value));
    }

    public static String valueToParam(Character value)
    {
        return value == null ? NULL : valueToParam(value.charValue());
    }

    public static String valueToParam(UUID value)
    {
        return value == null ? NULL : valueToParam(value.toString());
    }

    /**
     * @return the date and time as a quoted ISO timestamp, e.g. '2009-03-01 14:05:00.000', or
     *         <code>NULL</code>.
     */
    public static String valueToParam(Date value)
    {
        // A new format is made on each call because SimpleDateFormat is not thread-safe. The time
        // is written in the JVM's default time zone, with no offset.
        return value == null ? NULL : "'" + new SimpleDateFormat(DB_DATE_TIME_PATTERN).format(value) + "'";
    }

    /**
     * @return the time of day as a quoted time, e.g. '14:05:00', or <code>NULL</code>.
     */
    public static String timeToParam(Date value)
    {
        return value == null ? NULL : "'" + new SimpleDateFormat(DB_TIME_PATTERN).format(value) + "'";
    }

    /**
     * @return <code>DEFAULT</code> for an unsaved id ({@link Long#MIN_VALUE}), else the id.
     */
    public static String valueToParamDefault(long id)
    {
        // Long.MIN_VALUE marks an unsaved id. DEFAULT lets the database fill in the column's
        // default value.
        return id == Long.MIN_VALUE ? DEFAULT : valueToParam(id);
    }

    /**
     * @return <code>DEFAULT</code> for <code>null</code> or an unsaved id ({@link Long#MIN_VALUE}),
     *         else the id.
     */
    public static String valueToParamDefault(Long id)
    {
        return id == null ? DEFAULT : valueToParamDefault(id.longValue());
    }

    /**
     * Escapes text for a LIKE pattern inside an escape string literal (E'...'): backslash,
     * question mark, percent, underscore and the single quote get a backslash before them, and
     * line breaks become \r and \n. {@link #fieldToString(Object)} turns these back.
     */
    public static String escapeString(String value)
    {
        // Null returns null, and no enclosing quotes are added. The caller puts the result inside
        // E'...'.
        if (value == null)
        {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
            case '\\':
            case '?':
            case '%':
            case '_':
            case '\'':
                result.append('\\').append(c);
                break;
            case '\r':
                result.append("\\r");
                break;
            case '\n':
                result.append("\\n");
                break;
            default:
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * @return the date and time as unquoted database text, or "" for <code>null</code>.
     */
    public static String dateToDBString(Date date)
    {
        return date == null ? "" : new SimpleDateFormat(DB_DATE_TIME_PATTERN).format(date);
    }

    /**
     * @return the date (no time) as unquoted database text, or <code>null</code>.
     */
    public static String dateToShortDBString(Date date)
    {
        return date == null ? null : new SimpleDateFormat(DB_DATE_PATTERN).format(date);
    }

    /**
     * Reads a date written by the database ("yyyy-MM-dd", with or without a time of day).
     * 
     * @return the date, or <code>null</code> for blank text or "null".
     * @throws ParseException if the text is not such a date.
     */
    public static Date dbStringToDate(String text) throws ParseException
    {
        if (text == null)
        {
            return null;
        }
        text = text.trim();
        if (text.length() == 0 || text.equalsIgnoreCase("null"))
        {
            return null;
        }
        // a longer fraction of a second (e.g. microseconds) is cut to milliseconds
        int dot = text.indexOf('.');
        // Only a pure digit fraction is cut, e.g. "14:05:00.123456" becomes "14:05:00.123". Text
        // with anything else after the dot is left as it is.
        if (dot > 0 && text.length() > dot + 4 && text.substring(dot + 1).matches("\\d+"))
        {
            text = text.substring(0, dot + 4);
        }
        // Each pattern must use up the whole text, else "yyyy-MM-dd" would accept a date with a
        // time and drop the time. Non-lenient parsing rejects dates such as 2009-02-30.
        String[] patterns = { DB_DATE_TIME_PATTERN, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", DB_DATE_PATTERN };
        for (String pattern : patterns)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length())
            {
                return date;
            }
        }
        throw new ParseException("Not a database date: " + text, 0);
    }

    /**
     * @return a SQL date of the day of the date, or <code>null</code>.
     */
    public static java.sql.Date utilDateToSqlDate(Date date)
    {
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    // ------------------------------------------------------------------ result values

    /**
     * @return all rows of the result, each row an array of its column values.
     */
    public static Object[][] resultToArray(ResultSet rs) throws SQLException
    {
        // Columns are numbered from 1 in JDBC. A result with no rows gives an empty array, and the
        // result set is read to its end.
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        List<Object[]> rows = new ArrayList<Object[]>();
        while (rs.next())
        {
            Object[] row = new Object[columns];
            for (int i = 0; i < columns; i++)
            {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return rows.toArray(new Object[rows.size()][]);
    }

    /**
     * The value itself, or for a row (an array) its first value.
     */
    private static Object single(Object field)
    {
        // This lets a row from resultToArray be passed where one value is expected. An empty row
        // counts as null.
        if (field instanceof Object[])
        {
            Object[] row = (Object[]) field;
            return row.length == 0 ? null : row[0];
        }
        return field;
    }

    /**
     * Converts a text field to a String: "" for <code>null</code>; byte arrays and CLOBs are read
     * as text, and the escapes written by {@link #escapeString(String)} are turned back.
     */
    public static String fieldToString(Object field)
    {
        if (field == null)
        {
            return "";
        }
        if (field instanceof byte[])
        {
            // Bytes are decoded with the platform default charset.
            field = new String((byte[]) field);
        }
        else if (field instanceof Clob)
        {
            Clob clob = (Clob) field;
            try
            {
                // CLOB positions start at 1. A read failure is logged and gives "", not an
                // exception.
                field = clob.getSubString(1, (int) clob.length());
            }
            catch (SQLException e)
            {
                LogUtils.logException(e);
                return "";
            }
        }
        String result = field.toString();
        // Any text containing a backslash is unescaped, whether or not escapeString wrote it. A
        // stored backslash followed by n comes back as a line break.
        if (result.indexOf('\\') >= 0)
        {
            result = unescape(result);
        }
        return result;
    }

    /**
     * @return the text of the field, or <code>null</code> for <code>null</code>.
     */
    public static String nullableFieldToString(Object field)
    {
        return field == null ? null : fieldToString(field);
    }

    private static String unescape(String text)
    {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // A backslash at the very end is kept. An unknown escape such as \t keeps both
            // characters.
            if (c == '\\' && i + 1 < text.length())
            {
                char next = text.charAt(i + 1);
                switch (next)
                {
                case 'r':
                    result.append('\r');
                    i++;
                    continue;
                case 'n':
                    result.append('\n');
                    i++;
                    continue;
                case '\\':
                case '?':
                case '%':
                case '_':
                case '\'':
                    result.append(next);
                    i++;
                    continue;
                default:
                    break;
                }
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * @return the field as a long, <code>0</code> for <code>null</code> or blank text.
     */
    public static long fieldToLong(Object field)
    {
        field = single(field);
        if (field == null)
        {
            return 0;
        }
        if (field instanceof Number)
        {
            return ((Number) field).longValue();
        }
        String text = field.toString().trim();
        if (text.length() == 0)
        {
            return 0;
        }
        try
        {
            // Text with a fraction or exponent falls back to BigDecimal, which drops the fraction:
            // "12.7" gives 12 and "1e3" gives 1000. Other text throws NumberFormatException.
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            return new BigDecimal(text).longValue();
        }
    }

    /**
     * @return the field as a Long, or <code>null</code>.
     */
    public static Long nullableFieldToLong(Object field)
    {
        field = single(field);
        return field == null ? null : Long.valueOf(fieldToLong(field));
    }

    /**
     * @return the field as an int, <code>0</code> for <code>null</code> or blank text.
     */
    public static int fieldToInt(Object field)
    {
        // Values outside the int range wrap, e.g. 4294967297 gives 1.
        return (int) fieldToLong(field);
    }

    /**
     * @return the field as a short, <code>0</code> for <code>null</code> or blank text.
     */
    public static short fieldToShort(Object field)
    {
        // Values outside the short range wrap, e.g. 65537 gives 1.
        return (short) fieldToLong(field);
    }

    /**
     * @return the field as a double, <code>0</code> for <code>null</code>, blank text or NaN.
     */
    public static double fieldToDouble(Object field)
    {
        field = single(field);
        double result = 0;
        if (field instanceof Number)
        {
            result = ((Number) field).doubleValue();
        }
        else if (field != null)
        {
            String text = field.toString().trim();
            if (text.length() > 0)
            {
                // Non-numeric text throws NumberFormatException. The text "NaN" parses and then
                // becomes 0.
                result = Double.parseDouble(text);
            }
        }
        // Only NaN becomes 0. Infinities are returned as they are.
        return Double.isNaN(result) ? 0 : result;
    }

    /**
     * @return the field as an amount rounded to two decimals.
     */
    public static double fieldToDecimal(Object field)
    {
        return Utils.roundDecimalValue(fieldToDouble(field));
    }

    /**
     * @return the field as a Double, or <code>null</code>.
     */
    public static Double fieldToNullableDouble(Object field)
    {
        field = single(field);
        // NaN and blank text give 0.0 here, not null. Only a null field gives null.
        return field == null ? null : Double.valueOf(fieldToDouble(field));
    }

    /**
     * @return the field as a double, or NaN for <code>null</code>.
     */
    public static double nullableFieldToDouble(Object field)
    {
        field = single(field);
        return field == null ? Double.NaN : fieldToDouble(field);
    }

    /**
     * @return the field as a boolean: true for Boolean true, a non-zero number or the text "t",
     *         "true", "y", "yes" or "1"; false otherwise and for <code>null</code>.
     */
    public static boolean fieldToBoolean(Object field)
    {
        field = single(field);
        if (field == null)
        {
            return false;
        }
        if (field instanceof Boolean)
        {
            return ((Boolean) field).booleanValue();
        }
        if (field instanceof Number)
        {
            // The value is cut to an int first, so 0.5 and 4294967296 both give false.
            return ((Number) field).intValue() != 0;
        }
        String text = field.toString().trim();
        // Text is matched ignoring case, except "1". Any other text, including "0", "f" and "no",
        // is false.
        return text.equalsIgnoreCase("t") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("y")
            || text.equalsIgnoreCase("yes") || text.equals("1");
    }

    /**
     * @return the field as a Boolean, or <code>null</code>.
     */
    public static Boolean fieldToNullableBoolean(Object field)
    {
        field = single(field);
        return field == null ? null : Boolean.valueOf(fieldToBoolean(field));
    }

    /**
     * @return the first character of the field, or a space for <code>null</code> or empty text.
     */
    public static char fieldToChar(Object field)
    {
        field = single(field);
        if (field instanceof Character)
        {
            return ((Character) field).charValue();
        }
        String text = field == null ? "" : field.toString();
        return text.length() == 0 ? ' ' : text.charAt(0);
    }

    /**
     * @return the field as a date (a copy as java.util.Date), or <code>null</code>.
     */
    public static Date fieldToDate(Object field)
    {
        field = single(field);
        if (field == null)
        {
            return null;
        }
        if (field instanceof Date)
        {
            // This copies the value, so a caller changing the Date does not touch the driver's
            // object. A Timestamp also becomes a plain Date here.
            return new Date(((Date) field).getTime());
        }
        if (field instanceof Number)
        {
            // A number is taken as milliseconds since the epoch.
            return new Date(((Number) field).longValue());
        }
        try
        {
            return dbStringToDate(field.toString());
        }
        catch (ParseException e)
        {
            // Text that is not a database date is logged and gives null, so callers cannot tell it
            // from a null field.
            LogUtils.logException(e);
            return null;
        }
    }

    /**
     * @return the field as a UUID, or <code>null</code>.
     */
    public static UUID fieldToUUID(Object field)
    {
        field = single(field);
        if (field == null)
        {
            return null;
        }
        if (field instanceof UUID)
        {
            return (UUID) field;
        }
        String text = field.toString().trim();
        // Malformed text throws IllegalArgumentException from UUID.fromString.
        return text.length() == 0 ? null : UUID.fromString(text);
    }

    /**
     * @return the field's bytes, or <code>null</code>.
     */
    public static byte[] fieldToByteArray(Object field)
    {
        if (field == null)
        {
            return null;
        }
        if (field instanceof byte[])
        {
            return (byte[]) field;
        }
        // Text is encoded with the platform default charset.
        return field.toString().getBytes();
    }

    /**
     * @return the elements of an SQL array field, or <code>null</code>.
     */
    public static Object fieldToArray(Object field)
    {
        if (field instanceof Array)
        {
            try
            {
                // This returns the driver's Java array of the elements. A field that is not an SQL
                // array is returned unchanged, and null stays null.
                return ((Array) field).getArray();
            }
            catch (SQLException e)
            {
                LogUtils.logException(e);
                return null;
            }
        }
        return field;
    }
}
