/*
 * Checks the outstanding-accounts data sources against rows written once per class into a freshly
 * recreated PostgreSQL schema. Setup loads three schema scripts into that schema. It then inserts
 * doctors, accounts, bills and allocations chosen so that one bill is left out for each reason:
 * fully paid, dated tomorrow, or belonging to another practice. Each test builds a data source
 * over the shared connection with practice 1 settings and drains it through rows. In the by-doctor
 * case the summary is handed over in the parameters map and is read only after the detail source
 * has been drained.
 */
package za.co.galdafen.reports.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The outstanding-accounts report rows, read from a practice database on this machine's PostgreSQL
 * (galdafen_test, tables from the practice schema files in their own schema).
 */
public class AccountOutstandingDataSourceTest {

	/**
	 * Dropped with CASCADE and recreated on every class run, so rows from an earlier run never
	 * reach the assertions.
	 */
	private static final String SCHEMA = "found_reports_test";

	/**
	 * The schema files of the tables the reports read, in setup/datacenter.sh's order: doctor in the
	 * client's practice.sql, which extends tables of services/sql/schema.sql; account, bill, tran and
	 * allocation in the client's money.sql.
	 */
	private static final String[] SCHEMA_FILES = { "/za/co/galdafen/services/sql/schema.sql",
			"/za/co/galdafen/data/sql/practice.sql", "/za/co/galdafen/data/sql/money.sql" };

	/**
	 * Shared by setup, every test and the data sources under test; it stays open until close runs
	 * after the last test.
	 */
	private static Connection connection;

	@BeforeClass
	public static void createPracticeData() throws Exception {
		// The search path is set again after the schema is recreated, so the scripts and inserts
		// that follow land in the fresh schema.
		connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/galdafen_test?currentSchema=" + SCHEMA,
				"sa", "");
		Statement statement = connection.createStatement();
		// Both statements go in one execute call; CASCADE removes whatever tables a previous run
		// left in the schema.
		statement.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA);
		statement.execute("SET search_path TO " + SCHEMA);
		for (String file : SCHEMA_FILES) {
			// objects the files put in schema public go to the test's schema too
			statement.execute(readSchema(file).replace("public.", ""));
		}
		// Ids 7 and 8 are the doctor ids the bills below refer to.
		statement.execute("INSERT INTO doctor VALUES (7, 'Dr Able'), (8, 'Dr Baker')");
		// The account named Suspense comes out of the report as SUSPENSE rather than as its
		// number, and it sorts first because its number is negative.
		statement.execute("INSERT INTO account (accountid, accname) VALUES (100, 'Smith'), (-9999999, 'Suspense'), (300, 'Other practice')");
		statement.execute("INSERT INTO bill (billno, practiceid, accountid, doctorid, billingdate, totalprice) VALUES "
				+ "(11, 1, 100, 7, current_date - 10, 100.00),"
				+ "(12, 1, -9999999, 8, current_date, 50.00),"
				+ "(13, 1, 100, 7, current_date - 5, 80.00),"      // paid
				+ "(14, 1, 100, 8, current_date + 1, 70.00),"     // dated tomorrow
				+ "(15, 2, 300, 7, current_date - 1, 60.00),"     // other practice
				+ "(16, 1, 100, 7, current_date - 2, 30.00)");
		// outstanding = the allocations that are not cancelled: each bill's charge, less payments
		statement.execute("INSERT INTO allocation (tranid, billno, itemno, amount, cancelled) VALUES "
				+ "(1, 11, 0, 100.00, false), (2, 11, 0, -60.00, false), (3, 11, 0, -25.00, true),"
				+ "(4, 12, 0, 50.00, false), (5, 13, 0, 80.00, false), (6, 13, 0, -80.00, false),"
				+ "(7, 14, 0, 70.00, false), (8, 15, 0, 60.00, false), (9, 16, 0, 30.00, false)");
		statement.close();
	}

	@AfterClass
	public static void close() throws Exception {
		connection.close();
	}

	private static String readSchema(String file) throws IOException {
		InputStream in = AccountOutstandingDataSourceTest.class.getResourceAsStream(file);
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies 4096 bytes at a time until read reports end of stream, then decodes the whole
			// script as UTF-8.
			for (int n; (n = in.read(buffer)) > 0;) {
				text.write(buffer, 0, n);
			}
			return text.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static Settings settings(boolean byDoctor) {
		Settings settings = new Settings();
		// Practice 1 keeps bill 15, which belongs to practice 2, out of every result.
		settings.setString("practiceId", "1");
		settings.setBoolean("byDoctor", byDoctor);
		return settings;
	}

	/**
	 * Asks the source for each field by name only, and returns one list per record with the values
	 * in the order the names were given.
	 */
	private static List<List<Object>> rows(JRDataSource dataSource, String... fields) throws JRException {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		while (dataSource.next()) {
			List<Object> row = new ArrayList<Object>();
			for (String name : fields) {
				JRDesignField field = new JRDesignField();
				field.setName(name);
				row.add(dataSource.getFieldValue(field));
			}
			rows.add(row);
		}
		return rows;
	}

	@Test
	public void listsTheOutstandingBillsOfThePracticeUpToToday() throws Exception {
		AccountOutstandingDataSource dataSource = new AccountOutstandingDataSource(null, connection, settings(false),
				new HashMap<String, Object>());

		List<List<Object>> rows = rows(dataSource, "billNo", "accountNo", "outstanding", "doctor");

		// Three rows survive: bills 11, 12 and 16. Bill 13 nets to zero, bill 14 is dated after
		// today and bill 15 belongs to practice 2.
		assertEquals(3, rows.size());
		// ordered by account number, then bill date: the suspense account first, shown by name
		assertEquals("12", String.valueOf(rows.get(0).get(0)));
		assertEquals("SUSPENSE", rows.get(0).get(1));
		assertEquals("11", String.valueOf(rows.get(1).get(0)));
		assertEquals("100", rows.get(1).get(1));
		// Bill 11 yields 100 - 60 = 40; the cancelled -25 payment is not counted.
		assertEquals(40.0, ((Number) rows.get(1).get(2)).doubleValue(), 0.001);
		assertEquals("16", String.valueOf(rows.get(2).get(0)));
		// When the report is not grouped by doctor, the doctor column holds "Practice" instead of
		// a name.
		assertEquals("Practice", rows.get(2).get(3));
	}

	@Test
	public void byDoctorHandsTheDoctorTotalsToTheSummary() throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// The summary is constructed empty and is given no connection, so its rows can only come
		// from the detail source it is handed through this map key.
		AccountOutstandingSummaryDataSource summary = new AccountOutstandingSummaryDataSource();
		parameters.put("AccountOutstandingSummaryDataSource", summary);
		AccountOutstandingDataSource dataSource = new AccountOutstandingDataSource(null, connection, settings(true),
				parameters);

		List<List<Object>> rows = rows(dataSource, "billNo", "doctor");
		assertEquals(3, rows.size());
		// Grouped by doctor, the first row belongs to doctor 7.
		assertEquals("Dr Able", rows.get(0).get(1));

		List<List<Object>> totals = rows(summary, "drName", "charged", "outstanding");
		// One total for each doctor that has an outstanding bill.
		assertEquals(2, totals.size());
		// Keyed by name, so the assertions do not depend on the order in which the totals come
		// out.
		Map<Object, List<Object>> byName = new HashMap<Object, List<Object>>();
		for (List<Object> total : totals) {
			byName.put(total.get(0), total);
		}
		// Charged = 100 (bill 11) + 30 (bill 16) = 130. The paid bill 13 and the future bill 14
		// are not added.
		assertEquals(130.0, ((Number) byName.get("Dr Able").get(1)).doubleValue(), 0.001);
		// Outstanding = 40 (bill 11) + 30 (bill 16) = 70.
		assertEquals(70.0, ((Number) byName.get("Dr Able").get(2)).doubleValue(), 0.001);
		assertEquals(50.0, ((Number) byName.get("Dr Baker").get(2)).doubleValue(), 0.001);
	}

	@Test
	public void summaryGivesOneRowForThePracticeWhenNotByDoctor() throws Exception {
		// The summary source takes the same constructor arguments as the detail source and runs
		// its own query over the connection.
		AccountOSSummaryDataSource dataSource = new AccountOSSummaryDataSource(null, connection, settings(false),
				new HashMap<String, Object>());

		List<List<Object>> rows = rows(dataSource, "drName", "charged", "outstanding");

		assertEquals(1, rows.size());
		assertEquals("Practice", rows.get(0).get(0));
		// Charged = 100 + 50 + 30 = 180, from bills 11, 12 and 16.
		assertEquals(180.0, ((Number) rows.get(0).get(1)).doubleValue(), 0.001);
		// Outstanding = 40 + 50 + 30 = 120.
		assertEquals(120.0, ((Number) rows.get(0).get(2)).doubleValue(), 0.001);
		// Once drained, the single-row source keeps returning false.
		assertFalse(dataSource.next());
	}
}
