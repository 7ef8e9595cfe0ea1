package za.co.galdafen.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.printing.DynamicJasperDocument;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.PracticeType;
import za.co.galdafen.ui.Parameters;

/**
 * The day end report's data source (PeriodEndDataSource, period 0) run through the CacheManager
 * against test_d, prepared from the schema files with one account: a bill of the day before (the
 * opening balance), and on the report day a bill of a consultation and a material, a cash payment
 * and a write-off; later months hold a debit note, a workmen's-compensation claim, bills without a practitioner,
 * an e-mail and an SMS, a bill reversal, a bill captured the day after its date of service, a hospital bill reversed and a
 * medical aid payment of 0.00.
 */
public class DayEndReportTest {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432";
	private static final String DATABASE = "test_d";

	/**
	 * The data is seeded once and shared by every test. Each scenario sits in its own month, or on
	 * the report day, so no test's period picks up another's rows.
	 */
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
			// Only the report day's bill gets VAT: 460 * 15 / 115 = 60.00 and 115 * 15 / 115 =
			// 15.00.
			st.execute("UPDATE allocation SET vat = amount * 15 / 115 WHERE tranid = 9002");
			// a cash payment of 300.00 allocated to the consultation, and a patient discount of 15.00
			st.execute("INSERT INTO tran (tranid, practiceid, accountid, trandate, trantype, subtype, amount) VALUES "
					+ "(9003, 1, 9001, '2024-03-05 11:00', 2, 1, -300), (9004, 1, 9001, '2024-03-05 12:00', 1, 2, -15)");
			// The receipt goes against item 1, the consultation, and the discount against item 2,
			// the material. Each is allocated in full.
			st.execute("INSERT INTO allocation (tranid, billno, itemno, amount) VALUES (9003, 9002, 1, -300), (9004, 9002, 2, -15)");
			// the next day is outside the report
			bill(st, 9005, "2024-03-06 08:00", new double[] { 999 }, new int[] { 0 });
			// April, for the month reports: a consultation 0190 of 450.00 with an admin fee 0001 of 50.00, on claim with
			// a scheme; two cash receipts, 200.00 allocated to the consultation and 100.00 not; a line to suspense
			bill(st, 9101, "2024-04-02 09:00", new double[] { 450, 50 }, new int[] { 0, 7 });
			// Type 0 items become the consultation 0190 and every other type becomes the admin fee
			// 0001.
			st.execute("UPDATE billitem SET code = CASE type WHEN 0 THEN '0190' ELSE '0001' END WHERE billno = 9101");
			st.execute("INSERT INTO sch007 (code_s, name) VALUES ('S9', 'Test Scheme') ON CONFLICT DO NOTHING");
			st.execute("INSERT INTO plan007 (code_p, code_s, name) VALUES ('P9', 'S9', 'Test Plan') ON CONFLICT DO NOTHING");
			st.execute("INSERT INTO opt007 (code_no, code_p, name) VALUES ('O9', 'P9', 'Test Option') ON CONFLICT DO NOTHING");
			st.execute("UPDATE bill SET code_no = 'O9' WHERE billno = 9101");
			// The whole April bill is marked as the scheme's share, which puts the account on
			// claim for the medical aid statement run.
			st.execute("UPDATE allocation SET medaidamount = amount WHERE tranid = 9101");
			st.execute("INSERT INTO tran (tranid, practiceid, accountid, trandate, trantype, subtype, amount) VALUES "
					+ "(9102, 1, 9001, '2024-04-02 10:00', 2, 1, -200), (9103, 1, 9001, '2024-04-03 10:00', 2, 1, -100), "
					+ "(9104, 1, -9999999, '2024-04-03 11:00', 2, 4, -70)");
			// Only the 200.00 receipt is allocated. The 100.00 one stays unallocated, which is why
			// the grouped test finds one receipt under the bill's group and one under none.
			st.execute("INSERT INTO allocation (tranid, billno, itemno, amount, medaidamount) VALUES (9102, 9101, 1, -200, -200)");
			// June: the account's member Thabo Mokoena has a consultation 0190 of 300.00 (diagnosis J06.9) and the account a
			// debit note of 80.00 as Record Debit Note writes it: no patient, its diagnosis the text 'null', the private option
			st.execute("INSERT INTO patient (patientid, surname, fullnames, initials, title) VALUES (9001, 'Mokoena', 'Thabo', 'T', 'Mr') ON CONFLICT DO NOTHING");
			st.execute("INSERT INTO accountmember (patientid, accountid) VALUES (9001, 9001) ON CONFLICT DO NOTHING");
			bill(st, 9201, "2024-06-03 09:00", new double[] { 300 }, new int[] { 0 });
			st.execute("UPDATE bill SET patientid = 9001, diagnosis1 = 'J06.9', proclist = 'STD' WHERE billno = 9201");
			st.execute("UPDATE billitem SET code = '0190' WHERE billno = 9201");
			bill(st, 9202, "2024-06-04 09:00", new double[] { 80 }, new int[] { 8 });
			// The patient id is Long.MIN_VALUE. The reports then have to fall back to the
			// account's member for the name.
			st.execute("UPDATE bill SET patientid = -9223372036854775808, diagnosis1 = 'null', code_no = 'PRIVATE' WHERE billno = 9202");
			// The debit note is owed by the patient, which makes it show in the Patient Due report
			// and in the daily liability.
			st.execute("UPDATE allocation SET patientamount = amount WHERE tranid = 9202");
			// July: a workmen's-compensation bill on claim for the member Sipho Dube, whose membership has no member number
			st.execute("INSERT INTO patient (patientid, surname, fullnames, title) VALUES (9002, 'Dube', 'Sipho', 'Mr') ON CONFLICT DO NOTHING");
			st.execute("INSERT INTO accountmember (patientid, accountid) VALUES (9002, 9001) ON CONFLICT DO NOTHING");
			// A NULL member number is the case the billed items' member line has to print through.
			st.execute("INSERT INTO medicalaidmembership (membershipid, memberno, code_p, code_no, mainmember) VALUES (9002, NULL, 'COID', 'COID', 9002) "
					+ "ON CONFLICT DO NOTHING");
			st.execute("INSERT INTO dependant (membershipid, patientid, dependantno) VALUES (9002, 9002, '00') ON CONFLICT DO NOTHING");
			bill(st, 9301, "2024-07-02 09:00", new double[] { 350 }, new int[] { 0 });
			st.execute("UPDATE bill SET patientid = 9002, code_no = 'COID' WHERE billno = 9301");
			st.execute("INSERT INTO claim (claimid, practiceid, accountid, billno, dependantno, type, claimdate, amount) VALUES "
					+ "(9301, 1, 9001, 9301, '00', 0, '2024-07-02 09:05', 350) ON CONFLICT DO NOTHING");
			// August: a debit note of 60.00 as Record Debit Note writes it and a private admin fee 0001 of 50.00, both with no
			// practitioner, and a receipt of 25.00 to suspense
			bill(st, 9401, "2024-08-01 09:00", new double[] { 60 }, new int[] { 8 });
			bill(st, 9403, "2024-08-01 10:00", new double[] { 50 }, new int[] { 7 });
			// "billno > 9400" catches only the two August bills because it runs before the later
			// bills exist. Moving it below them would strip their practitioner too.
			st.execute("UPDATE bill SET code_no = 'PRIVATE', doctorid = -9223372036854775808 WHERE billno > 9400");
			st.execute("UPDATE billitem SET code = '0001' WHERE billno = 9403");
			st.execute("INSERT INTO tran (tranid, practiceid, accountid, trandate, trantype, subtype, amount) VALUES (9402, 1, -9999999, '2024-08-02 10:00', 2, 4, -25)");
			// August: an e-mail to the account, then an SMS
			st.execute("INSERT INTO event_history (practiceid, accountid, action, recipients, event_date) VALUES "
					+ "(1, 9001, 'email', 'day.end@example.com', '2024-08-01 09:00'), (1, 9001, 'sms', '0821234567', '2024-08-02 09:00')");
			// September: bills of 300.00 and 120.00, the second reversed the next day as Bill.reverse writes it
			bill(st, 9501, "2024-09-01 09:00", new double[] { 300 }, new int[] { 0 });
			bill(st, 9502, "2024-09-01 10:00", new double[] { 120 }, new int[] { 0 });
			// Both statements go in one execute, separated by a semicolon. The bill's own
			// transaction is flagged cancelled alongside the reversing transaction added next.
			st.execute("UPDATE bill SET status = -1 WHERE billno = 9502; UPDATE tran SET cancelled = true WHERE tranid = 9502");
			st.execute("INSERT INTO tran (tranid, practiceid, accountid, trandate, trantype, subtype, amount, cancelled) VALUES "
					+ "(9503, 1, 9001, '2024-09-02 09:00', 5, 2, -120, true)");
			// The reversal nets the bill to nothing: 300 + 120 - 120 = 300 for the month.
			st.execute("INSERT INTO allocation (tranid, billno, itemno, amount) VALUES (9503, 9502, 1, -120)");
			// October: a consultation of the 31st (diagnosis J06.9) captured on 1 November
			bill(st, 9601, "2024-10-31 09:00", new double[] { 200 }, new int[] { 0 });
			// The date of service stays in October while the transaction moves to November. A
			// report by transaction date and one by date of service then see different months.
			st.execute("UPDATE bill SET diagnosis1 = 'J06.9' WHERE billno = 9601; UPDATE tran SET trandate = '2024-11-01 09:00' WHERE tranid = 9601");
			// December: a hospital consultation 0190 of 200.00 reversed the same month, and a medical aid payment of 0.00
			bill(st, 9701, "2024-12-02 09:00", new double[] { 200 }, new int[] { 0 });
			// Place of service 1 makes this the hospital bill. Its 200.00 and the reversal of
			// -200.00 must net to 0 by place of service.
			st.execute("UPDATE billitem SET code = '0190' WHERE billno = 9701; INSERT INTO bill_info (billno, placeofservice) VALUES (9701, 1)");
			st.execute("UPDATE bill SET status = -1 WHERE billno = 9701; UPDATE tran SET cancelled = true WHERE tranid = 9701");
			st.execute("INSERT INTO tran (tranid, practiceid, accountid, trandate, trantype, subtype, amount, cancelled) VALUES "
					+ "(9702, 1, 9001, '2024-12-03 09:00', 5, 2, -200, true), (9703, 1, 9001, '2024-12-04 09:00', 2, 4, 0, false)");
			st.execute("INSERT INTO allocation (tranid, billno, itemno, amount) VALUES (9702, 9701, 1, -200)");
			// IFNULL over a status and a number, as the account status condition calls it, where the schema does not give it yet
			st.execute("DO $$ BEGIN PERFORM ifnull(CAST(NULL AS smallint), 0); EXCEPTION WHEN undefined_function THEN "
					+ "CREATE FUNCTION ifnull(anycompatible, anycompatible) RETURNS anycompatible LANGUAGE sql AS 'SELECT COALESCE($1, $2)'; END $$");
		}
		Parameters.putString("Cache.LocalServerAlias", SERVER);
		CacheManager.setServerNumber(DATABASE);
		CacheManager.startup();
		// Practice id 1 matches the practiceid of every seeded row.
		Practice practice = Practice.createNewPractice();
		practice.setPracticeId(1);
		// the seeded general practitioner type: no referral, so the admin fees report keeps reversals in
		practice.setType(PracticeType.getType("14"));
		Practice.setInstance(practice);
	}

	/** The parameters of a report over April 2024, as the options chooser gives them. */
	private static Map<String, Object> april(int period) {
		return month(Calendar.APRIL, period);
	}

	/** The parameters of a report over a month of 2024, as the options chooser gives them. */
	private static Map<String, Object> month(int month, int period) {
		// clear() drops the current time, so the period runs from midnight on the 1st to midnight
		// on the 1st of the next month. For DECEMBER the end rolls into January of the next year.
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2024, month, 1);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("reportDate", day.getTime());
		day.add(Calendar.MONTH, 1);
		parms.put("reportEndDate", day.getTime());
		parms.put("period", Integer.valueOf(period));
		return parms;
	}

	/** A design with the four groups the data sources' modifyDesign sets. */
	private static JasperDesign fourGroups() throws Exception {
		JasperDesign design = new JasperDesign();
		for (int i = 0; i < 4; i++) {
			JRDesignGroup group = new JRDesignGroup();
			group.setName("g" + i);
			design.addGroup(group);
		}
		return design;
	}

	private static Object value(JRDataSource source, String name) throws Exception {
		JRDesignField field = new JRDesignField();
		// Only the name is set, because the data sources are read here by field name alone.
		field.setName(name);
		return source.getFieldValue((JRField) field);
	}

	@Test
	public void monthToMonthCountsEveryReceiptWithItsVat() throws Exception {
		MonthToMonthReportDataSource source = new MonthToMonthReportDataSource(april(3), null, new String[0]);
		while (source.next()) {
			// the rows are summed as they are read
		}
		JRDataSource summary = source.getSummaryDataSource();
		boolean cash = false;
		while (summary.next()) {
			if ("Cash".equals(value(summary, "tranType"))) {
				cash = true;
				// both receipts, the allocated one too, and no VAT on them: the amount is a number
				assertEquals(2, ((Number) value(summary, "qty")).intValue());
				// -200 + -100, the two April receipts. The allocated one is counted as well.
				assertEquals(-300, ((Number) value(summary, "amount")).doubleValue(), 0.001);
			}
		}
		assertTrue(cash);
	}

	@Test
	public void monthToMonthCountsAnAllocatedJournalOnce() throws Exception {
		// the discount of 15.00, all of it allocated to the material
		assertEquals(1, monthToMonthCount(Calendar.MARCH, "Patient Discounts"));
	}

	@Test
	public void monthToMonthCountsAPaymentOfNothing() throws Exception {
		// the medical aid payment of 0.00, as the month end counts it
		assertEquals(1, monthToMonthCount(Calendar.DECEMBER, "Medical Aid"));
	}

	/** The count of a kind in the Month To Month summary of a month of 2024. */
	private static int monthToMonthCount(int month, String tranType) throws Exception {
		MonthToMonthReportDataSource source = new MonthToMonthReportDataSource(month(month, 3), null, new String[0]);
		while (source.next()) {
			// the rows are summed as they are read
		}
		JRDataSource summary = source.getSummaryDataSource();
		int count = 0;
		while (summary.next()) {
			if (tranType.equals(value(summary, "tranType"))) {
				// The quantities are summed over every summary row of the kind, so a kind split
				// over several rows still gives its full count.
				count += ((Number) value(summary, "qty")).intValue();
			}
		}
		return count;
	}

	@Test
	public void monthToMonthByPractitionerPrintsEveryLine() throws Exception {
		DynamicJasperDocument doc = new DynamicJasperDocument("reports/MonthToMonthReport.jrxml",
				new MonthToMonthReportDataSource(month(Calendar.AUGUST, 3), null, new String[] { "By Practitioner" }));
		doc.buildReport();
		String text = text(doc.getJasperPrint());
		// the receipt to suspense (no practitioner) and the bills (an id no practitioner has), both "Practice", above the totals
		String lines = text.substring(0, text.indexOf("Totals for the period"));
		// Each printed text is followed by "|". The three amounts are August's receipt of -25.00
		// and the bills of 50.00 and 60.00.
		assertTrue(text, lines.contains("|-25.00|") && lines.contains("|50.00|") && lines.contains("|60.00|"));
	}

	@Test
	public void countsGroupedByPractitionerStandBesideTheirAmounts() throws Exception {
		PeriodEndDataSource source = new PeriodEndDataSource(april(2), new String[] { "Practitioner" }, new String[0]);
		source.modifyDesign(fourGroups());
		List<JRDataSource> groups = new ArrayList<JRDataSource>();
		while (source.next()) {
			// The same group source comes back on several rows. Keeping each only once makes its
			// rows be read only once.
			JRDataSource group = (JRDataSource) value(source, "groupDataSource");
			if (!groups.contains(group)) {
				groups.add(group);
			}
		}
		// the receipt allocated to the practitioner's bill under the bill's group, the one not allocated under none
		List<String> cash = new ArrayList<String>();
		for (JRDataSource group : groups) {
			while (group.next()) {
				if ("Cash".equals(value(group, "tranType"))) {
					// Amounts are rounded and joined with the count so the sorted list compares as
					// plain text.
					cash.add(value(group, "qty") + " " + Math.round(((Number) value(group, "amount")).doubleValue()));
				}
			}
		}
		Collections.sort(cash);
		assertEquals("[1 -100, 1 -200]", cash.toString());
	}

	@Test
	public void procedureAnalysisByPlaceOfServiceNetsAHospitalReversal() throws Exception {
		Map<String, Object> parms = month(Calendar.DECEMBER, 3);
		ReportDataSource source = new PeriodProcedureAnalysisByPOSDataSource((Date) parms.get("reportDate"), (Date) parms.get("reportEndDate"),
				parms, new String[0]);
		double hospital = 0;
		while (source.next()) {
			// 200.00 billed less the 200.00 reversal leaves 0 at the hospital.
			hospital += ((Number) value(source, "hospamount")).doubleValue();
		}
		assertEquals(0, hospital, 0.001);
	}

	@Test
	public void locationVenueAndOperatorNetTheBillReversalsAsTheDayEndDoes() throws Exception {
		Map<String, Object> parms = month(Calendar.SEPTEMBER, 3);
		Date from = (Date) parms.get("reportDate");
		Date to = (Date) parms.get("reportEndDate");
		double dayEnd = 0;
		for (PeriodEndDataSource source = new PeriodEndDataSource(parms, null, new String[0]); source.next();) {
			dayEnd += ((Number) value(source, "tot")).doubleValue();
		}
		// 300 + 120 - 120: the reversed bill nets out of the day end.
		assertEquals(300, dayEnd, 0.001);
		ReportDataSource[] sources = { new LocationDataSource(from, to, false, false), new LocationSummaryDataSource(from, to, false),
				new DetailedVenueDataSource(from, to, false, null), new DetailedOperatorDataSource(from, to, false), new OperatorDataSource(from, to, false) };
		for (ReportDataSource source : sources) {
			double total = 0;
			while (source.next()) {
				// the bills are at the rooms
				total += ((Number) value(source, source instanceof LocationDataSource || source instanceof LocationSummaryDataSource ? "rooms" : "amount")).doubleValue();
			}
			// The class name in the message tells which source disagreed.
			assertEquals(source.getClass().getSimpleName(), dayEnd, total, 0.001);
		}
	}

	@Test
	public void adminFeesOfAPracticeWithoutReferralsAreSplitIntoBilledAndReversed() throws Exception {
		AdminFeesDataSource source = new AdminFeesDataSource(april(2), new String[] { "Practitioner" }, new String[0]);
		source.modifyDesign(fourGroups());
		assertTrue(source.next());
		assertEquals("0001", value(source, "code"));
		assertEquals(50, ((Number) value(source, "charged")).doubleValue(), 0.001);
		// April has no reversals, so the admin fee gives only its "Billed" row.
		assertEquals("Billed", value(source, "keyValue2"));
		assertFalse(source.next());
	}

	@Test
	public void procedureAnalysisCountsTheConsultations() throws Exception {
		Map<String, Object> parms = april(2);
		for (ReportDataSource source : new ReportDataSource[] {
				new PeriodProcedureAnalysisDataSource((Date) parms.get("reportDate"), (Date) parms.get("reportEndDate"), parms, new String[0]),
				new PeriodProcedureAnalysisByPOSDataSource((Date) parms.get("reportDate"), (Date) parms.get("reportEndDate"), parms, new String[0]) }) {
			assertTrue(source.next());
			assertEquals("0190", value(source, "code"));
			// The admin fee 0001 on the same bill gives no row of its own.
			assertFalse(source.next());
		}
	}

	@Test
	public void debitNotesAreReportedUnderTheAccountsMember() throws Exception {
		Map<String, Object> parms = month(Calendar.JUNE, 3);
		Date from = (Date) parms.get("reportDate");
		Date to = (Date) parms.get("reportEndDate");
		// the detailed venue, location and operator reports read a patient for each bill
		for (ReportDataSource source : new ReportDataSource[] { new DetailedVenueDataSource(from, to, false, null),
				new LocationDataSource(from, to, false, false), new DetailedOperatorDataSource(from, to, false) }) {
			// The consultation and the debit note both carry the member's name, although the debit
			// note has no patient.
			for (int bill = 0; bill < 2; bill++) {
				assertTrue(source.next());
				assertEquals("Mokoena, Thabo Mr", value(source, "patientName"));
			}
			assertFalse(source.next());
		}
		// patients billed: both bills under the member
		ReportDataSource patients = new PatientStatisticsDataSource(from, to, new String[0], parms);
		assertTrue(patients.next());
		assertEquals("Mokoena, T Mr", value(patients, "patientName"));
		// 300.00 for the consultation plus 80.00 for the debit note.
		assertEquals(380, ((Number) value(patients, "thisPeriodAmount")).doubleValue(), 0.001);
		assertFalse(patients.next());
		// diagnosis analysis: the percentage base counts the diagnoses the rows count
		ReportDataSource diagnoses = new PeriodDiagnosisDataSource(from, to, new String[0], parms);
		assertTrue(diagnoses.next());
		// Rows and base must agree, so the debit note's diagnosis text 'null' is in neither of
		// them.
		assertEquals(100, ((Number) value(diagnoses, "qty")).doubleValue() / ((Number) value(diagnoses, "total")).doubleValue(), 0.001);
		assertFalse(diagnoses.next());
		// patient due: the debit note is due by the account's member
		PatientDuePerMedAidDataSource due = new PatientDuePerMedAidDataSource();
		boolean debitNote = false;
		while (due.next()) {
			debitNote |= String.valueOf(value(due, "medAid")).startsWith("Private") && "Mokoena, Thabo Mr".equals(value(due, "patientName"))
					&& ((Number) value(due, "amount")).doubleValue() == 80;
		}
		assertTrue(debitNote);
	}

	@Test
	public void patientDueListsADebitNoteOpenedEarlierInTheSession() throws Exception {
		// the debit note loaded earlier in the session, as the detailed Patients Billed report loads each bill
		Bill.getBill(9202);
		PatientDuePerMedAidDataSource due = new PatientDuePerMedAidDataSource();
		boolean debitNote = false;
		while (due.next()) {
			debitNote |= "Mokoena, Thabo Mr".equals(value(due, "patientName")) && ((Number) value(due, "amount")).doubleValue() == 80;
		}
		assertTrue(debitNote);
	}

	@Test
	public void diagnosisAnalysisByDateOfServiceTakesItsBaseByDateOfService() throws Exception {
		Map<String, Object> parms = month(Calendar.OCTOBER, 3);
		ReportDataSource diagnoses = new PeriodDiagnosisDataSource((Date) parms.get("reportDate"), (Date) parms.get("reportEndDate"),
				new String[] { "by Date of Service" }, parms);
		assertTrue(diagnoses.next());
		assertEquals(100, ((Number) value(diagnoses, "qty")).doubleValue() / ((Number) value(diagnoses, "total")).doubleValue(), 0.001);
	}

	@Test
	public void procedureCodeReportCoversTheConsultations() throws Exception {
		Map<String, Object> parms = month(Calendar.JUNE, 3);
		// as the options chooser gives a code of the practice type's procedure list
		ProcedureCodeDataSource source = new ProcedureCodeDataSource((Date) parms.get("reportDate"), (Date) parms.get("reportEndDate"), "", "0190",
				Practice.getInstance().getType().getProcedureList(), false);
		assertTrue(source.next());
		assertEquals("0190", value(source, "code"));
		assertEquals(300, ((Number) value(source, "amount")).doubleValue(), 0.001);
		assertFalse(source.next());
	}

	@Test
	public void billedItemsShowAClaimOfAMembershipWithoutNumber() throws Exception {
		Map<String, Object> parms = month(Calendar.JULY, 3);
		BilledItemsReportDataSource source = new BilledItemsReportDataSource((Date) parms.get("reportDate"), (Date) parms.get("reportEndDate"), parms);
		boolean member = false;
		while (source.next()) {
			// the claim's member details line compares the membership's number with the claim's
			member |= String.valueOf(value(source, "description")).startsWith("Main Member : ");
		}
		assertTrue(member);
	}

	@Test
	public void billedItemsTotalsCountTheDebitNote() throws Exception {
		Map<String, Object> parms = month(Calendar.AUGUST, 2);
		DynamicJasperDocument doc = new DynamicJasperDocument("reports/BillItemsReport.jrxml",
				new BilledItemsReportDataSource((Date) parms.get("reportDate"), (Date) parms.get("reportEndDate"), parms));
		doc.buildReport();
		String text = text(doc.getJasperPrint());
		// the admin fee of 50.00 and the debit note of 60.00, which is listed by its bill row alone
		assertTrue(text, text.contains("Total billed|110.00|"));
	}

	@Test
	public void detailedPeriodEndPrintsEveryLineOfThePracticeTotal() throws Exception {
		DynamicJasperDocument doc = new DynamicJasperDocument("reports/DetailedPeriodEnd.jrxml",
				new DetailedPeriodEndReportDataSource(month(Calendar.AUGUST, 2), new String[] { "Practitioner" }, new String[] { "GRPCB02" }));
		doc.buildReport();
		String text = text(doc.getJasperPrint());
		// the receipt to suspense (no practitioner's id) and the bills (an id no practitioner has) all under "Practice"
		int total = text.indexOf("Total Practice|85.00|");
		assertTrue(text, total > 0 && text.lastIndexOf("|-25.00|", total) > 0 && text.lastIndexOf("|60.00|", total) > 0);
	}

	@Test
	public void statementRunsSelectTheirAccounts() throws Exception {
		// the medical aid statement run with the account status condition: the scheme's account on claim
		MedAidStatementQuery medAid = new MedAidStatementQuery();
		AccountStatementRunPanel.AccountStatusCondition status = new AccountStatementRunPanel.AccountStatusCondition();
		status.setAction(QueryCondition.ACTION_INCLUDE);
		medAid.addCondition(status);
		Object[][] rows = CacheManager.executeQuery(medAid.getSQL());
		// Only the account on claim with the scheme qualifies.
		assertEquals(1, rows.length);
		assertEquals("Test Scheme", rows[0][0]);
		assertEquals(9001L, ((Number) rows[0][2]).longValue());
		// the account statement run leaves out the suspense account, which has no address to print
		rows = CacheManager.executeQuery(new AccountStatementQuery().getSQL());
		assertEquals(1, rows.length);
		assertEquals(9001L, ((Number) rows[0][0]).longValue());
	}

	@Test
	public void emailSmsReportComesInTheOrderChosen() throws Exception {
		Map<String, Object> parms = month(Calendar.AUGUST, 3);
		JRDataSource source = new EmailSMSReport((Date) parms.get("reportDate"), (Date) parms.get("reportEndDate"), parms,
				new String[] { "Email", "SMS", "Email Address / Cell No" }).getDataSource();
		assertTrue(source.next());
		assertEquals("0821234567", value(source, "address"));
	}

	/**
	 * The bill, its transaction and its items are all numbered "no", so a later UPDATE on that
	 * tranid reaches this bill's own allocations. Each item is allocated in full to it. "types"
	 * must be at least as long as "prices". For example, prices 460 and 115 give a total of 575.
	 */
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

	@Test
	public void dailyPatientLiabilityLeavesLaterBillsOut() throws Exception {
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2024, Calendar.MARCH, 5);
		DailyPatientLiabilityDataSource source = new DailyPatientLiabilityDataSource(day.getTime());
		// build() has to run before next() can return rows.
		source.build();
		// of the account's bills only June's debit note of 80.00 is owed by the patient: not a liability of 5 March
		assertFalse(source.next());
	}

	@Test
	public void dayEndTotalsTheDaysTransactions() throws Exception {
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2024, Calendar.MARCH, 5);
		// One day: midnight of the report day up to midnight of the next, which leaves the bills
		// of the day before and the day after out.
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
		// 575 billed - 300 received - 15 discounted = 260.
		assertEquals(575 - 300 - 15, total, 0.001);
		// income and discounts make the turnover; receipts do not
		assertEquals(575 - 15, ((Number) value(source, "vatableTurnover")).doubleValue(), 0.001);
		assertEquals(200, ((Number) value(source, "openingBal")).doubleValue(), 0.001);
		// Opening balance 200 plus the day's movement of 260.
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
		// the discount and the receipt, each allocated in full, counted once
		assertTrue(text, text.contains("Patient Discounts|1|-15.00") && text.contains("Cash|1|-300.00"));
		assertTrue(text, text.contains("Practitioner: "));
		// the practitioner's lines are printed under its heading, above its total
		assertTrue(text, text.substring(text.indexOf("Practitioner: "), text.indexOf("260.00")).contains("Consultations|1|400.00"));
		assertTrue(text, text.contains("460.00") && text.contains("260.00"));
		// grouped by practitioner, the summary starts on a page of its own
		assertEquals(2, print.getPages().size());
	}

	private static String text(JasperPrint print) {
		StringBuilder text = new StringBuilder();
		for (Object page : print.getPages()) {
			// Every page is flattened into one "|"-separated string so the assertions can match
			// "label|count|amount".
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

	/** Rows of the query given in place of the database, as for the two cases after it. */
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
				// The fixed rows stand in for the query's result.
				records = rows;
			}
		};
		// the report reads the assistant before the bill total on each row
		assertTrue(source.next());
		assertEquals("Dr B Helper", value(source, "assistant"));
		// The rows differ only in codes and amounts. The total of 300.00 + 200.00 comes on the
		// second row, none on the first.
		assertNull(value(source, "billTotal"));
		assertTrue(source.next());
		assertEquals("Dr B Helper", value(source, "assistant"));
		assertEquals(500.0, ((Number) value(source, "billTotal")).doubleValue(), 0.001);
		assertFalse(source.next());
	}

	@Test
	public void incomePerConsultationSumsTheConsultationsOfADay() throws Exception {
		Date now = new Date();
		// Two consultations of the same day and month come out as one row: a count of 2 and 300.00
		// + 200.00 = 500.00.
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
