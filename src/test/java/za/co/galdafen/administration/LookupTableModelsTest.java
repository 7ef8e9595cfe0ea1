/*
 * Checks that the administration lookup models find rows by typed text in any case, including row
 * 0. Both tests read lookup data from the database that MoneyTestDatabase opens once for the
 * class.
 */
package za.co.galdafen.administration;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.practice.Practice;

/**
 * Administration lookups: typed text finds its contract or code whatever its case, the first row too.
 */
public class LookupTableModelsTest {

	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open();
	}

	@Test
	public void contractsAreFoundIgnoringCase() {
		// Writes two contracts, coded "Talpha" and "TBeta", with their names in different cases so
		// that the lookups must ignore case.
		for (String name : new String[] { "alpha", "Beta" }) {
			CapitationContract c = new CapitationContract();
			c.setContractCode("T" + name);
			c.setContractName(name);
			c.setDiscipline(Practice.getInstance().getType().getDiscipline());
			c.write();
		}
		CapitationContractTableModel model = CapitationContractTableModel.getProcListTableModel();
		assertEquals("alpha", String.valueOf(model.getValueAt(model.indexOf("ALPHA"), 0)));
		// find takes a prefix: "al" must land on the row named "alpha".
		assertEquals("alpha", String.valueOf(model.getValueAt(model.find("al"), 0)));
	}

	@Test
	public void aPrefixOfTheFirstChargeRateFindsIt() {
		ProcedurePriceChargeRateTableModel model = ProcedurePriceChargeRateTableModel.getChargeRateTableModel();
		String first = (String) model.getValueAt(0, 0);
		// Drops the last character of row 0's text, so find must match it as a prefix and return 0
		// rather than a later row; the text needs at least one character for substring.
		assertEquals(0, model.find(first.substring(0, first.length() - 1)));
	}
}
