package za.co.galdafen.dispensing;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;

/**
 * Dosage instructions expanded with the seeded terminology, as a script item's instructions are
 * before they are printed.
 */
public class AbbreviationExpanderTest {

	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open("test_e");
	}

	@Test
	public void anAbbreviationAfterADecimalDoseIsExpanded() {
		// The dot in 2.5 must not stop TDS from being expanded. The expansion comes from test_e's
		// terminology and ends in a space.
		assertEquals("2.5 three times a day ", new AbbreviationExpander("2.5 TDS", "ENGLISH").decode(0));
	}
}
