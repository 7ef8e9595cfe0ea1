package za.co.galdafen.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.Test;

/**
 * The assistant fees report walking the rows of its query, given here in place of the database.
 */
public class AssistantFeesDataSourceTest {

	@Test
	public void nullVatCountsAsZeroInTheAssistantTotals() throws Exception {
		// columns: 2 charged, 3 VAT, 9 assistant, 12 bill number, 13 type, 14 paid
		final Object[][] rows = {
				{ "Dr A", "0190", 100.0, 14.0, "P1", "Consult", null, 1L, 5L, "Smith", null, null, 10L, "A", 0.0 },
				{ "Dr A", "0191", 50.0, null, "P2", "Visit", null, 1L, 5L, "Smith", null, null, 11L, "A", 0.0 } };
		AssistantFeesDataSource source = new AssistantFeesDataSource(null, null, new String[0]) {
			@Override
			public void build() {
				records = rows;
			}
		};
		JRDesignField assistant = new JRDesignField();
		assistant.setName("assistant");
		JRDesignField billTotal = new JRDesignField();
		billTotal.setName("billTotal");
		while (source.next()) {
			source.getFieldValue(assistant);
			source.getFieldValue(billTotal);
		}

		assertTrue(source.getTotals().containsKey("Smith|A"));
		assertEquals(14.0, source.getTotals().get("Smith|A").getVat(), 0.001);
	}
}
