package za.co.galdafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

import za.co.galdafen.account.Account;

/**
 * Amounts: rounding, VAT and reading what users type.
 */
public class UtilsTest
{
    @Test
    public void amountsAreRoundedTaxedAndRead() throws Exception
    {
        // 2.675 is stored just below 2.675 as a double, yet it must round to 2.68; negatives round
        // away from zero.
        assertEquals(2.68, Utils.roundDecimalValue(2.675), 0);
        assertEquals(-2.68, Utils.roundDecimalValue(-2.675), 0);
        assertEquals(15.0, Utils.getVAT(115.0), 0);
        // getVAT() is the divisor that takes VAT out of an inclusive amount: 115 / it = 15.
        assertEquals(15.0, Utils.roundDecimalValue(115.0 / Utils.getVAT()), 0);
        assertEquals(115.0, Utils.addVAT(100.0), 1e-9);
        assertEquals("1234.50", Utils.doubleToDecimalString(1234.5));

        // Spaces and commas are skipped and the value is rounded to cents: 1,234.565 gives
        // 1234.57; empty text gives 0.
        assertEquals(1234.57, Utils.stringToDecimal(" 1,234.565 "), 0);
        assertEquals(0.0, Utils.stringToDecimal(""), 0);
        assertEquals(1.0E-4, Utils.stringToDouble(String.valueOf(1.0E-4)), 0);
        try
        {
            Utils.stringToDecimal("12a");
            fail("not a number");
        }
        catch (ParseException e)
        {
            // expected
        }
    }

    /**
     * The suspense account (-9999999) is not equal to anything by Account.equals, but is the same
     * object as itself: AccountChooserPanel.setAccount and its AccountPanel stop calling each other.
     */
    @Test
    public void sameObjectIsEqual()
    {
        Account suspense = new Account();
        suspense.setNumber(-9999999);
        assertTrue(Utils.equals(suspense, suspense));
        assertTrue(Utils.equals(null, null));
    }
}
