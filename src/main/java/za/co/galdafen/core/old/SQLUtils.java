package za.co.galdafen.core.old;

import java.sql.Clob;
import java.sql.SQLException;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Utilities for SQL-style queries.
 */
public final class SQLUtils
    extends za.co.galdafen.utils.SQLUtils
{
    /**
     * Postgres code constant.
     */
    private static final String DBENGINE_POSTGRES = "postgres";

    /**
     * Converts a text database field to a String.
     * 
     * @param field the object to convert to a String.
     * @return the field as a String object.
     */
    public static final String fieldToString(Object field)
    {
        if (field != null)
        {
            // some storage engines and JDBC drivers return the fields using an array of byte
            // data
            if (field instanceof byte[])
            {
                // Byte arrays are decoded with the platform default charset.
                field = new String((byte[]) field);
            }
            
               if (field instanceof Clob) {
                  Clob clob = (Clob) field;
                  try {
                     // Clob positions start at 1; the length is cast to int, so only content up to
                     // Integer.MAX_VALUE characters is handled.
                     field = clob.getSubString(1, (int)clob.length());
                  } catch (SQLException ex) {
                     LogUtils.logException(ex);
                  }
               }
               
            // Note:
            //   Some stored fields contain escaped characters, which are converted back to
            //   their real meaning here.
            String result = field.toString()
                .replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n").replaceAll("\\\\([\\\\_?%])", "$1");
            // Side effect of converting null from storage engine to a string value
            if (!result.equalsIgnoreCase("null"))
            {
               return result;
            }
        }
        return "";
    }
    
   /**
    * Converts a text database field to a String, or <code>null</code> if there is no value.
    * 
    * @param field the object to convert to a String.
    * @return the field as a String object.
    */
   public static String nullableFieldToString(Object field)
   {
       if (field != null)
       {
           // Only the line-break escapes are undone here; escaped backslash, underscore, question
           // mark and percent stay as they are.
           String result = field.toString()
               .replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n");
           // Side effect of converting null from storage engine to a string value
           if (!result.equalsIgnoreCase("null"))
           {
              return result;
           }
       }
       return null;
   }


    /**
     * Converts the given boolean value to a string for use as a query parameter.
     * 
     * @param value the value to convert.
     * @return the string representation of the given value.
     */
    public static String valueToParam(boolean value)
    {
        return (value ? "true" : "false");
    }

    /**
     * Converts the given character to a string representation of the character for use as a query
     * parameter; Postgres gets an octal escaped byte.
     * 
     * @param value the value to convert.
     * @return the string representation of the given value.
     */
    public static final String valueToParam(String enginecode, char value)
    {
        if (DBENGINE_POSTGRES.equals(enginecode))
        {
            // Postgres
            return "'" + String.format("\\%03o", (byte) value) + "'";
        }
        // Others
        return valueToParam(Character.valueOf(value));
    }


    /**
     * Converts a numeric database field to a rounded decimal value.
     */
    public static double fieldToDecimal(Object object)
    {
        return Utils.roundDecimalValue(fieldToDouble(object));
    }

    /**
     * Converts a numeric database field to a double, or <code>0</code> if the field is
     * <code>null</code> or <code>NaN</code>.
     * 
     * @param field the object to convert to a double.
     * @return the field as a double value.
     */
    public static double fieldToDouble(Object field)
    {
        double result = 0;
        if (field != null)
        {
            if (field instanceof Number)
            {
                ((Number) field).doubleValue();
            }
            // Every non-null value, numbers included, is parsed from its string form, so text that
            // is not a number throws NumberFormatException.
            result = Double.parseDouble(field.toString());
        }

        // NaN is mapped to 0, so callers cannot tell NaN apart from a real zero.
        if (Double.isNaN(result))
        {
            result = 0;
        }

        return result;
    }

    /**
     * Converts the given database field to a long value.
     * 
     * @param field the database field to convert.
     * @return the value of the database field as a long, or <code>null</code> if the field is
     *         <code>null</code>.
     */
    public static Long nullableFieldToLong(Object field)
    {
        if (field != null)
        {

            // Long.parseLong accepts only plain integer text; "12.5" throws NumberFormatException.
            return field instanceof Number ? ((Number) field).longValue() : Long.parseLong(field
                .toString());

        }
        return null;
    }


    /**
     * Converts a numeric database field to a double, or <code>NaN</code> if the field is
     * <code>null</code>.
     */
    public static double nullableFieldToDouble(Object field)
    {
        if (field != null)
        {
            return field instanceof Number ? ((Number) field).doubleValue() : Double
                .parseDouble(field.toString());

        }
        return Double.NaN;
    }

    /**
     * Converts the given byte array to a string in hex notation, or "NULL" if the array is
     * <code>null</code> or empty.
     * 
     * @param bytes the bytes to convert
     * @return a string representation of the given array.
     */
    public static String valueToParam(byte[] bytes)
    {
        // Null and empty arrays both become the SQL literal NULL, not an empty hex value.
        if (bytes == null || bytes.length == 0)
        {
            return "NULL";
        }
        else
        {
            return valueToParam(Utils.byteArrayToHexString(bytes));
        }
    }


}
