/*
 * Checks SQLUtils against PostgreSQL in three steps. First, valueToParam is pinned to the literal
 * text it makes for strings, nulls, NaN, numbers, booleans and a length cut. Next, each awkward
 * string is sent through a SELECT and read back, both raw and after escapeString plus
 * fieldToString. Last, a date, a double, a boolean and a typed NULL come back through the fieldTo*
 * readers.
 */
package za.co.galdafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * The SQL of the client is built as text with {@link SQLUtils#valueToParam}: every value must come
 * back from PostgreSQL exactly as it went in, whatever characters it holds.
 */
public class SQLUtilsTest
{
    /**
     * A fixed address with no system property override; the test fails at getConnection when no
     * server listens there with user sa and an empty password.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/galdafen_test";

    @Test
    public void valueToParamQuotesAndEscapesEveryValue() throws Exception
    {
        // Strings become E-prefixed literals with each single quote doubled, so it's becomes
        // E'it''s'; every null type and NaN become the bare keyword NULL.
        assertEquals("E'it''s'", SQLUtils.valueToParam("it's"));
        assertEquals("NULL", SQLUtils.valueToParam((String) null));
        assertEquals("NULL", SQLUtils.valueToParam((Long) null));
        assertEquals("NULL", SQLUtils.valueToParam((Date) null));
        assertEquals("NULL", SQLUtils.valueToParam(Double.NaN));
        assertEquals("42", SQLUtils.valueToParam(42L));
        assertEquals("7", SQLUtils.valueToParam(Integer.valueOf(7)));
        assertEquals("false", SQLUtils.valueToParam(false));
        // Long.MIN_VALUE is the marker that valueToParamDefault turns into DEFAULT; the
        // two-argument form cuts the string to the given length (abcdef to abc) before quoting.
        assertEquals("DEFAULT", SQLUtils.valueToParamDefault(Long.MIN_VALUE));
        assertEquals("E'abc'", SQLUtils.valueToParam("abcdef", 3));

        // Each string targets one escaping hazard: a quote, backslashes including a trailing one,
        // a backslash before a quote followed by SQL, a newline, LIKE wildcards with a ?, two
        // quotes, and a lone backslash.
        String[] texts = { "it's", "back\\slash\\", "\\'; DROP TABLE x; --", "line\nbreak", "50% _x_ ?", "''", "\\" };
        Calendar cal = Calendar.getInstance();
        // Milliseconds are set too, since Calendar.getInstance otherwise keeps the current ones;
        // the Date read back is compared to the millisecond, so the literal must carry 535.
        cal.set(2009, Calendar.MARCH, 14, 15, 9, 26);
        cal.set(Calendar.MILLISECOND, 535);
        Date date = cal.getTime();

        Connection con = DriverManager.getConnection(URL, "sa", "");
        try
        {
            Statement st = con.createStatement();
            for (String text : texts)
            {
                // The literal alone is the selected column, so any escaping slip shows as
                // different text or an SQL error.
                ResultSet rs = st.executeQuery("SELECT " + SQLUtils.valueToParam(text));
                rs.next();
                assertEquals(text, rs.getString(1));
                rs.close();

                // text escaped for a LIKE pattern (as messages are stored) reads back unchanged
                rs = st.executeQuery("SELECT " + SQLUtils.valueToParam(SQLUtils.escapeString(text)));
                rs.next();
                assertEquals(text, SQLUtils.fieldToString(rs.getObject(1)));
                rs.close();
            }

            // CAST to timestamp gives fieldToDate a timestamp value; CAST(NULL AS integer) gives
            // the fourth column a type while its value stays null.
            ResultSet rs = st.executeQuery("SELECT CAST(" + SQLUtils.valueToParam(date) + " AS timestamp), "
                + SQLUtils.valueToParam(12.5) + ", " + SQLUtils.valueToParam(true) + ", CAST(NULL AS integer)");
            rs.next();
            assertEquals(date, SQLUtils.fieldToDate(rs.getObject(1)));
            assertEquals(12.5, SQLUtils.fieldToDouble(rs.getObject(2)), 0);
            assertEquals(true, SQLUtils.fieldToBoolean(rs.getObject(3)));
            // The same null field reads as 0 through fieldToLong but as null through
            // fieldToNullableDouble.
            assertEquals(0, SQLUtils.fieldToLong(rs.getObject(4)));
            assertNull(SQLUtils.fieldToNullableDouble(rs.getObject(4)));
            rs.close();
            st.close();
        }
        finally
        {
            // Closed in finally, so the connection is released even when an assertion fails.
            con.close();
        }
    }
}
