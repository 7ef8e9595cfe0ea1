package za.co.galdafen.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.printing.DynamicJasperDocument;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.Parameters;

/**
 * The day end report's data source (PeriodEndDataSource, period 0) run through the CacheManager
 * against test_d, prepared from the schema files with one account: a bill of the day before (the
 * opening balance), and on the report day a bill of a consultation and a material, a cash payment
 * and a write-off.
 */
public class DayEndReportTest {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432";
	private static final String DATABASE = "test_d";

	@BeforeClass
	public static void database() throws Exception {
		// the test's own database: a fresh schema, as the files define it now
		try (Connection conn = MoneyTestDatabase.connect(DATABASE, true);
				Statement st = conn.createStatement()) {
			st.execute("INSERT INTO account (accountid, accname) VALUES (9001, 'Day End') ON CONFLICT DO NOTHING");
			// the day before: a consultation of 200.00
			bill(st, 9001, "2024-03-04 10:00", new double[] { 200 }, new int[] { 0 });
			// the report day: a consultation of 460.00 (VAT 60.00) and a material of 115.00 (VAT 15.00)
			bill(st, 9002, "2024-03-05 09:00", new double[] { 460, 115 }, new int[] { 0, 3 });
			st.execute("UPDATE allocation SET vat = amount * 15 / 115 WHERE tranid = 9002");
			// a cash payment of 300.00 allocated to the consultation, and a patient discount of 15.00
			st.execute("INSERT INTO tran (tranid, practiceid, accountid, trandate, trantype, subtype, amount) VALUES "
					+ "(9003, 1, 9001, '2024-03-05 11:00', 2, 1, -300), (9004, 1, 9001, '2024-03-05 12:00', 1, 2, -15)");
			st.execute("INSERT INTO allocation (tranid, billno, itemno, amount) VALUES (9003, 9002, 1, -300), (9004, 9002, 2, -15)");
			// the next day is outside the report
			bill(st, 9005, "2024-03-06 08:00", new double[] { 999 }, new int[] { 0 });
		}
		Parameters.putString("Cache.LocalServerAlias", SERVER);
		CacheManager.setServerNumber(DATABASE);
		CacheManager.startup();
		Practice practice = Practice.createNewPractice();
		practice.setPracticeId(1);
		Practice.setInstance(practice);
	}

	private static void bill(Statement st, long no, String date, double[] prices, int[] types) throws Exception {
		double total = 0;
		for (double price : prices) {
			total += price;
		}
		st.execute("INSERT INTO bill (billno, practiceid, accountid, billingdate, doctorid, totalprice, status) VALUES (" + no
				+ ", 1, 9001, '" + date + "', 1, " + total + ", 2)");
		st.execute("INSERT INTO tran (tranid, practiceid, accountid, trandate, trantype, subtype, amount) VALUES (" + no + ", 1, 9001, '"
				+ date + "', 0, 0, " + total + ")");
		for (int i = 0; i < prices.length; i++) {
			st.execute("INSERT INTO billitem (billno, itemno, type, description, price, quantity) VALUES (" + no + ", " + (i + 1)
					+ ", " + types[i] + ", 'item', " + prices[i] + ", 1)");
			st.execute("INSERT INTO allocation (tranid, billno, itemno, amount) VALUES (" + no + ", " + no + ", " + (i + 1) + ", "
					+ prices[i] + ")");
		}
	}

	private static Object value(PeriodEndDataSource source, String name) throws Exception {
		JRDesignField field = new JRDesignField();
		field.setName(name);
		return source.getFieldValue((JRField) field);
	}

	@Test
	public void dayEndTotalsTheDaysTransactions() throws Exception {
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2024, Calendar.MARCH, 5);
		Date from = day.getTime();
		day.add(Calendar.DAY_OF_MONTH, 1);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("reportDate", from);
		parms.put("reportEndDate", day.getTime());
		parms.put("period", Integer.valueOf(0));

		PeriodEndDataSource source = new PeriodEndDataSource(parms, null, new String[0]);
		int rows = 0;
		double total = 0;
		while (source.next()) {
			rows++;
			total += ((Number) value(source, "tot")).doubleValue();
		}
		// consultations, materials, the patient discount and the cash receipt
		assertEquals(4, rows);
		assertEquals(575 - 300 - 15, total, 0.001);
		// income and discounts make the turnover; receipts do not
		assertEquals(575 - 15, ((Number) value(source, "vatableTurnover")).doubleValue(), 0.001);
		assertEquals(200, ((Number) value(source, "openingBal")).doubleValue(), 0.001);
		assertEquals(200 + 260, ((Number) value(source, "closingBal")).doubleValue(), 0.001);
		assertEquals(260, ((Number) value(source, "movement")).doubleValue(), 0.001);
		assertFalse(source.next());
	}

	@Test
	public void dayEndDesignIsFilled() throws Exception {
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2024, Calendar.MARCH, 5);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("reportDate", day.getTime());
		day.add(Calendar.DAY_OF_MONTH, 1);
		parms.put("reportEndDate", day.getTime());
		parms.put("period", Integer.valueOf(0));

		DynamicJasperDocument doc = new DynamicJasperDocument("reports/PeriodEndReport.jrxml",
				new PeriodEndDataSource(parms, new String[] { "Practitioner" }, new String[] { "GRPCB02" }));
		doc.buildReport();
		JasperPrint print = doc.getJasperPrint();
		String text = text(print);
		assertTrue(text, text.contains("Consultations") && text.contains("Materials") && text.contains("Cash"));
		assertTrue(text, text.contains("Practitioner: "));
		assertTrue(text, text.contains("460.00") && text.contains("260.00"));
		// grouped by practitioner, the summary starts on a page of its own
		assertEquals(2, print.getPages().size());
	}

	private static String text(JasperPrint print) {
		StringBuilder text = new StringBuilder();
		for (Object page : print.getPages()) {
			text(((JRPrintPage) page).getElements(), text);
		}
		return text.toString();
	}

	private static void text(List<?> elements, StringBuilder text) {
		for (Object element : elements) {
			if (element instanceof JRPrintText) {
				text.append(((JRPrintText) element).getText()).append('|');
			} else if (element instanceof JRPrintFrame) {
				// the rows of a list
				text(((JRPrintFrame) element).getElements(), text);
			}
		}
	}
}
