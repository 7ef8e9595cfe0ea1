package za.co.galdafen.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.Test;

/**
 * The money a report's data source totals from the rows of its query, given in place of the
 * database.
 */
public class ReportTotalsTest {

	private static Object value(JRDataSource source, String name) throws Exception {
		JRDesignField field = new JRDesignField();
		field.setName(name);
		return source.getFieldValue((JRField) field);
	}

	@Test
	public void assistantFeesBillTotalSumsTheItemsOfTheBill() throws Exception {
		Date now = new Date();
		final Object[][] rows = {
				{ "Assistant fee", "0029", new BigDecimal("300.00"), new BigDecimal("45.00"), "0190", "Consultation", now, Long.valueOf(4711),
						Long.valueOf(5), "Dr B Helper", "0111111", "0222222", Long.valueOf(9002), "Billed", new BigDecimal("100.00") },
				{ "Assistant fee", "0029", new BigDecimal("200.00"), new BigDecimal("30.00"), "0191", "Follow-up", now, Long.valueOf(4711),
						Long.valueOf(5), "Dr B Helper", "0111111", "0222222", Long.valueOf(9002), "Billed", new BigDecimal("0.00") } };
		AssistantFeesDataSource source = new AssistantFeesDataSource(now, now, new String[0]) {
			@Override
			public void build() {
				records = rows;
			}
		};
		// the report reads the assistant before the bill total on each row
		assertTrue(source.next());
		assertEquals("Dr B Helper", value(source, "assistant"));
		assertNull(value(source, "billTotal"));
		assertTrue(source.next());
		assertEquals("Dr B Helper", value(source, "assistant"));
		assertEquals(500.0, ((Number) value(source, "billTotal")).doubleValue(), 0.001);
		assertFalse(source.next());
	}

	@Test
	public void incomePerConsultationSumsTheConsultationsOfADay() throws Exception {
		Date now = new Date();
		JRDataSource source = QueryRows.incomePerConsultation(now, now, true, false, new Object[][] {
				{ Integer.valueOf(2026), "December", Integer.valueOf(0), new BigDecimal("300.00"), new BigDecimal("1.000"), Long.valueOf(7),
						Long.valueOf(1), null, Integer.valueOf(12) },
				{ Integer.valueOf(2026), "December", Integer.valueOf(0), new BigDecimal("200.00"), new BigDecimal("1.000"), Long.valueOf(7),
						Long.valueOf(2), null, Integer.valueOf(12) } });
		assertTrue(source.next());
		assertEquals(2.0, ((Number) value(source, "consultations")).doubleValue(), 0.001);
		assertEquals(500.0, ((Number) value(source, "consultationsAmt")).doubleValue(), 0.001);
		assertFalse(source.next());
	}
}
