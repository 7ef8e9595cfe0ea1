package za.co.galdafen.reports;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRJdk13Compiler;
import net.sf.jasperreports.engine.util.JRProperties;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.DetailedStatementDataSource;
import za.co.galdafen.account.ui.DetailedStatementDiagnosis;
import za.co.galdafen.common.Address;
import za.co.galdafen.oaf.printing.DynamicJasperDocument;
import za.co.galdafen.common.BankDetails;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.payments.ui.ReceiptDataSource;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.PracticeType;
import za.co.galdafen.reporting.BilledItemsReportDataSource;
import za.co.galdafen.reporting.BilledStockforMonth;
import za.co.galdafen.reporting.ClaimStatusReportDataSource;
import za.co.galdafen.reporting.AssistantFeesDataSource;
import za.co.galdafen.reporting.AuditReportDataSource;
import za.co.galdafen.reporting.DetailedBillReversalReportDataSource;
import za.co.galdafen.reporting.DetailedOperatorDataSource;
import za.co.galdafen.reporting.FinalNoticeReport;
import za.co.galdafen.reporting.OperatorReport;
import za.co.galdafen.reporting.FlaggedAccountsDataSource;
import za.co.galdafen.reporting.FlaggedAccountsReport;
import za.co.galdafen.reporting.IncomePerConsultationReport;
import za.co.galdafen.reporting.MacroReport;
import za.co.galdafen.reporting.MedAidPaymentAnalysis;
import za.co.galdafen.reporting.PatientListReport;
import za.co.galdafen.reporting.JournalReportDataSource;
import za.co.galdafen.reporting.LocationDataSource;
import za.co.galdafen.reporting.LocationReport;
import za.co.galdafen.reporting.MonthToMonthReportDataSource;
import za.co.galdafen.reporting.MonthlyInterestChargedReport;
import za.co.galdafen.reporting.MonthlyItemUsageReport;
import za.co.galdafen.reporting.PeriodAssistantFeesReport;
import za.co.galdafen.reporting.PeriodDiscountWriteOffReportDataSource;
import za.co.galdafen.reporting.PricingVarianceReportDataSource;
import za.co.galdafen.reporting.ProcedureCodeDataSource;
import za.co.galdafen.reporting.ProcedureCodeReport;
import za.co.galdafen.reporting.PricingVarianceSummaryReportDataSource;
import za.co.galdafen.reporting.QueryRows;
import za.co.galdafen.reporting.ReceiptReportDataSource;
import za.co.galdafen.reporting.ReceiptSummaryReportDataSource;
import za.co.galdafen.reporting.ReferredPatientsDataSource;
import za.co.galdafen.reporting.StockScheduleDataSource;
import za.co.galdafen.reporting.StatementTotalsDataSource;
import za.co.galdafen.stock.ui.GRNReport;
import java.io.File;
import java.nio.file.Files;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.util.SimpleFileResolver;
import za.co.galdafen.account.ui.AccountNotesDataSource;
import za.co.galdafen.account.ui.AccountNotesPrint;
import za.co.galdafen.account.ui.FinalNoticeLetter;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.CompanyBillDetails;
import za.co.galdafen.billing.Employer;
import za.co.galdafen.billing.InsuranceMedical;
import za.co.galdafen.billing.LegalRepresentative;
import za.co.galdafen.billing.RoadAccidentFundBillDetails;
import za.co.galdafen.billing.RoadAccidentFundClaim;
import za.co.galdafen.billing.WCABillDetails;
import za.co.galdafen.billing.WorkmansCompAClaim;
import za.co.galdafen.billing.ui.CompanyDetailsDataSource;
import za.co.galdafen.billing.ui.InsuranceMedicalDetailsDataSource;
import za.co.galdafen.billing.ui.RAFBillDetailsDataSource;
import za.co.galdafen.billing.ui.WCABillDetailsDataSource;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.reporting.CompanyMonthlyInvoiceReport;
import za.co.galdafen.reporting.MedAidStatement;
import za.co.galdafen.reporting.WCAStatement;
import za.co.galdafen.reporting.accounts.AccountStatementRunSummary;
import za.co.galdafen.reporting.accounts.DetailedTransactionReport;
import za.co.galdafen.reporting.accounts.DetailedTransactionReportDataSource;
import za.co.galdafen.reporting.accounts.MedAidStatementRunSummary;

/**
 * The report designs shipped as .jrxml text compile with the JDK's javac and fill with the values
 * their callers and data sources give: a field or parameter whose name or class does not match
 * makes the fill throw. Where a data source needs no database it is the real one; the database
 * backed ones get the rows their query returns (in the JDBC classes) or, where the data source is
 * out of reach, an empty row and the caller's parameters.
 */
public class ReportDesignsTest {

	@BeforeClass
	public static void compiler() {
		JRProperties.setProperty(JRProperties.COMPILER_CLASS, JRJdk13Compiler.class.getName());
		JRProperties.setProperty(JRProperties.COMPILER_TEMP_DIR, System.getProperty("java.io.tmpdir"));
		Practice practice = Practice.createNewPractice();
		practice.setName("Test Practice");
		practice.setNumber("0123456");
		Address address = new Address();
		address.setLine1("1 Main Road");
		address.setLine2("Rondebosch ");
		address.setCity("Cape Town");
		address.setPostCode("7700");
		practice.setAddress(address);
		Practice.setInstance(practice);
	}

	private static JasperReport compile(String name) throws JRException {
		InputStream in = ReportDesignsTest.class.getClassLoader().getResourceAsStream("reports/" + name + ".jrxml");
		assertTrue("reports/" + name + ".jrxml is on the class path", in != null);
		return JasperCompileManager.compileReport(in);
	}

	/** A document as its caller makes it, built from the design compiled here. */
	private static JasperDocument document(final JasperReport report, String name, JRDataSource ds, Map<String, Object> parms) {
		return new JasperDocument(name, "reports/" + name + ".jasper", ds, parms) {
			@Override
			protected JasperReport loadReport() {
				return report;
			}
		};
	}

	private static String text(JasperPrint print) {
		StringBuilder s = new StringBuilder();
		for (Object page : print.getPages()) {
			collect(((JRPrintPage) page).getElements(), s);
		}
		return s.toString();
	}

	private static void collect(List<?> elements, StringBuilder s) {
		for (Object e : elements) {
			if (e instanceof JRPrintText) {
				s.append(((JRPrintText) e).getText()).append('|');
			} else if (e instanceof JRPrintFrame) {
				collect(((JRPrintFrame) e).getElements(), s);
			}
		}
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	/** The parameters ReportOptionsChooserAction gives a report of one day. */
	private static Map<String, Object> chooser(Date day) {
		return map("reportDate", day, "ReportDate", day, "reportEndDate", day, "ReportEndDate", day, "period", Integer.valueOf(0));
	}

	/** The text of the design filled as its caller fills it. */
	private static String fill(String name, JRDataSource ds, Map<String, Object> parms) throws Exception {
		JasperDocument doc = document(compile(name), name, ds, parms);
		doc.buildReport();
		return text(doc.getJasperPrint());
	}

	@Test
	public void designsCompileAndFillWithTheirCallersValues() throws Exception {
		Date now = new Date();
		Timestamp stamp = new Timestamp(now.getTime());
		Account account = new Account();
		account.setNumber(4711);
		account.setName("J Smith");
		BankDetails bank = new BankDetails();
		bank.setBankName("First Bank");

		// Receipt: the real data source over a receipt of two payments
		Receipt receipt = new Receipt(account, "R0042");
		receipt.setChequeNo("CHQ9");
		List<Transaction> payments = new ArrayList<Transaction>();
		for (final String kind : new String[] { "Cash", "Cheque" }) {
			// the description is otherwise looked up in the database by type
			Transaction t = new Transaction(account) {
				@Override
				public String getDescription() {
					return kind;
				}
			};
			t.setType(2);
			t.setAmount(-150);
			payments.add(t);
		}
		JasperDocument doc = document(compile("Receipt"), "Receipt", new ReceiptDataSource(account, receipt, payments, null), null);
		doc.buildReport();
		String printed = text(doc.getJasperPrint());
		assertTrue(printed, printed.contains("R0042") && printed.contains("Test Practice") && printed.contains("Cheque|"));
		assertTrue(printed, printed.contains("300.00"));

		// GRN: the document as the stock screens make it, its data source given the query's row
		JasperReport grnDesign = compile("GRNReport");
		final GRNReport grn = new GRNReport("GRN7", null);
		((ReportDataSource) grn.getDataSource()).records = new Object[][] { { "Pharma Ltd", stamp, null, new BigDecimal("10.000"),
				new BigDecimal("2.000"), new BigDecimal("115.000"), null, null, "B1", stamp, "GRN7", stamp } };
		JasperDocument grnDoc = document(grnDesign, "GRNReport", grn.getDataSource(), grn.parms);
		grnDoc.buildReport();
		printed = text(grnDoc.getJasperPrint());
		assertTrue(printed, printed.contains("Pharma Ltd") && printed.contains("GRN7") && printed.contains("115.00"));

		// Receipt report: the chooser's parameters, the data source's own, and a row of its query
		Map<String, Object> chooser = map("reportDate", now, "reportEndDate", now, "period", Integer.valueOf(0));
		ReceiptReportDataSource receipts = new ReceiptReportDataSource(chooser, false, false, false);
		receipts.records = new Object[][] { { Integer.valueOf(2), stamp, "Cash", null, "J Smith", "R0042", null,
				new BigDecimal("300.00"), "paid", null, stamp } };
		doc = document(compile("ReceiptReport"), "ReceiptReport", receipts, null);
		doc.buildReport();
		printed = text(doc.getJasperPrint());
		assertTrue(printed, printed.contains("Cash|") && printed.contains("J Smith") && printed.contains("300.00"));

		// The Day End / Month End reports: the chooser's parameters (with the data source's own) and
		// a row of each query, in the JDBC classes of its columns; the suspense account needs no database
		Long suspense = Long.valueOf(-9999999L);
		ReceiptSummaryReportDataSource summary = new ReceiptSummaryReportDataSource(chooser(now), false, false);
		summary.records = new Object[][] { { Integer.valueOf(2), "Cash", new BigDecimal("300.00"), null } };
		printed = fill("ReceiptSummaryReport", summary, null);
		assertTrue(printed, printed.contains("Cash|") && printed.contains("300.00") && printed.contains("by Entered Date"));

		JournalReportDataSource journals = new JournalReportDataSource(chooser(now), false, false);
		journals.records = new Object[][] { { stamp, "Debit Journal", suspense, "Suspense Account", "J42", "bank fee",
				new BigDecimal("-50.00"), null, null, Integer.valueOf(99), null, null } };
		printed = fill("JournalReport", journals, null);
		assertTrue(printed, printed.contains("Debit Journal (Unallocated)") && printed.contains("SUSPENSE") && printed.contains("-50.00"));

		Map<String, Object> parms = chooser(now);
		DetailedBillReversalReportDataSource reversals = new DetailedBillReversalReportDataSource(parms, 0);
		reversals.records = new Object[][] { { null, new BigDecimal("115.00"), new BigDecimal("15.000"), suspense, null, "R7", stamp,
				stamp, "wrong item", Integer.valueOf(1), Integer.valueOf(0), "admin", Long.valueOf(1) } };
		printed = fill("DetailedBillReversals", reversals, parms);
		assertTrue(printed, printed.contains("Suspense Account") && printed.contains("SUSP9999") && printed.contains("100.00")
				&& printed.contains("115.00"));

		JasperDocument interest = MonthlyInterestChargedReport.createInstance(now);
		((ReportDataSource) interest.getDataSource()).records = new Object[][] { { stamp, Long.valueOf(4711), "J Smith",
				new BigDecimal("12.50") } };
		printed = fill("InterestChargedReport", interest.getDataSource(), interest.parms);
		assertTrue(printed, printed.contains("J Smith") && printed.contains("12.50") && printed.contains("Interest Charged for"));

		ReferredPatientsDataSource referred = new ReferredPatientsDataSource(chooser(now));
		referred.records = new Object[][] { { "Dr A Ref", "0765432", "Jan Smith", Long.valueOf(4711), stamp, Long.valueOf(9002) },
				{ "Dr A Ref", "0765432", "Piet Smith", suspense, stamp, Long.valueOf(9003) } };
		printed = fill("ReferredPatientsReport", referred, null);
		assertTrue(printed, printed.contains("Dr A Ref") && printed.contains("4711|") && printed.contains("SUSPENSE|")
				&& printed.contains("Patients referred: 2"));

		JasperDocument notices = FinalNoticeReport.createInstance(now, new String[0]);
		((ReportDataSource) notices.getDataSource()).records = new Object[][] { { stamp, Long.valueOf(4711), "J Smith", Double.valueOf(575.0),
				" ", "clerk" } };
		printed = fill("FinalNoticesReport", notices.getDataSource(), notices.parms);
		assertTrue(printed, printed.contains("J Smith") && printed.contains("clerk|") && printed.contains("575.00")
				&& printed.contains("Final Notices for"));

		// the audit chooser asks for a transaction type
		parms = chooser(now);
		parms.put("period", Integer.valueOf(5));
		parms.put("TranType", Integer.valueOf(2));
		AuditReportDataSource audit = new AuditReportDataSource(parms);
		audit.records = new Object[][] { { Long.valueOf(77), stamp, "clerk", "Payment - cash", new BigDecimal("-300.00"), null, "R0042",
				Integer.valueOf(2), "Transaction", suspense } };
		printed = fill("AuditReport", audit, parms);
		assertTrue(printed, printed.contains("Delete|") && printed.contains("SUSPENSE|") && printed.contains("Payment - cash")
				&& printed.contains("-300.00"));

		parms = chooser(now);
		parms.put("StartSchedule", Integer.valueOf(0));
		parms.put("EndSchedule", Integer.valueOf(7));
		Constructor<StockScheduleDataSource> schedule = StockScheduleDataSource.class.getDeclaredConstructor(Date.class, Date.class, Map.class);
		schedule.setAccessible(true);
		StockScheduleDataSource scheduled = schedule.newInstance(now, now, parms);
		scheduled.records = new Object[][] { { Boolean.FALSE, Integer.valueOf(1), "7001", "Codeine 30mg", new BigDecimal("20.000"), null,
				stamp, stamp, Integer.valueOf(5) } };
		printed = fill("StockScheduleReport", scheduled, parms);
		assertTrue(printed, printed.contains("Schedule 5") && printed.contains("Codeine 30mg") && printed.contains("Medicines"));

		// Stock usage: a design changed by its data source's grouping and totals before it is compiled
		// (the data source is package private, as its callers are in its package)
		Constructor<?> usage = Class.forName("za.co.galdafen.reporting.StockUsageDataSource").getDeclaredConstructor(Map.class,
				String[].class, String[].class);
		usage.setAccessible(true);
		ReportDataSource used = (ReportDataSource) usage.newInstance(chooser(now), new String[] { "Practitioner" }, new String[] { "GRPCB02" });
		used.records = new Object[][] { { Boolean.FALSE, Integer.valueOf(1), "7001", "Paracetamol 500mg", new BigDecimal("20.000"),
				new BigDecimal("115.00"), new BigDecimal("15.000"), new BigDecimal("50.00"), new BigDecimal("100.000"),
				new BigDecimal("5.00"), null, null, null } };
		DynamicJasperDocument dynamic = new DynamicJasperDocument("reports/StockUsageReport.jrxml", used);
		dynamic.buildReport();
		printed = text(dynamic.getJasperPrint());
		assertTrue(printed, printed.contains("Practitioner: Practice") && printed.contains("Medicines Billed")
				&& printed.contains("Paracetamol 500mg") && printed.contains("10.00|") && printed.contains("110.00")
				&& printed.contains("Test Practice"));

		// Admin fees: the same kind of design, grouped by practitioner with its totals; month end period.
		// Its grouping asks the practice type (loaded from the database): a general practice's
		Constructor<PracticeType> generalPractice = PracticeType.class.getDeclaredConstructor();
		generalPractice.setAccessible(true);
		Field practiceType = Practice.class.getDeclaredField("type");
		practiceType.setAccessible(true);
		practiceType.set(Practice.getInstance(), generalPractice.newInstance());
		parms = chooser(now);
		parms.put("period", Integer.valueOf(2));
		Constructor<?> fees = Class.forName("za.co.galdafen.reporting.AdminFeesDataSource").getDeclaredConstructor(Map.class,
				String[].class, String[].class);
		fees.setAccessible(true);
		ReportDataSource adminFees = (ReportDataSource) fees.newInstance(parms, new String[] { "Practitioner" }, new String[] { "GRPCB02" });
		adminFees.records = new Object[][] { { "0000", "Admin fee", Integer.valueOf(3), new BigDecimal("45.00"), new BigDecimal("6.75"),
				new BigDecimal("0.00"), Integer.valueOf(0), null, null, null } };
		dynamic = new DynamicJasperDocument("reports/AdminFeesReport.jrxml", adminFees);
		dynamic.buildReport();
		printed = text(dynamic.getJasperPrint());
		assertTrue(printed, printed.contains("Practitioner: Practice") && printed.contains("Base Fee - Admin fee")
				&& printed.contains("45.00") && printed.contains("6.75") && printed.contains("Month End Admin Fee Report for")
				&& printed.contains("Total Practice"));

		// Month to month: the chooser's "By Practitioner", rows of two months (ordered by year and month)
		// in the JDBC classes of the query; the two balances are scalar queries of their own, answered here
		parms = chooser(now);
		parms.put("period", Integer.valueOf(3));
		MonthToMonthReportDataSource months = new MonthToMonthReportDataSource(parms, null, new String[] { "By Practitioner" }) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				if (field.getName().equals("openingBal")) {
					return 1000.0;
				} else if (field.getName().equals("closingBal")) {
					return 1250.0;
				} else if (field.getName().equals("movement")) {
					return 250.0;
				}
				return super.getFieldValue(field);
			}
		};
		Integer zero = Integer.valueOf(0);
		months.records = new Object[][] {
				{ null, zero, zero, Long.valueOf(2), new BigDecimal("920.00"), new BigDecimal("138.00"), zero, zero, null, null, zero,
						Integer.valueOf(2026), Integer.valueOf(11) },
				{ null, zero, zero, Long.valueOf(1), new BigDecimal("460.00"), new BigDecimal("69.00"), zero, zero, null, null, zero,
						Integer.valueOf(2026), Integer.valueOf(12) } };
		printed = fill("MonthToMonthReport", months, null);
		assertTrue(printed, printed.contains("November 2026") && printed.contains("December 2026")
				&& printed.contains("Practitioner: Practice") && printed.contains("920.00") && printed.contains("1,380.00")
				&& printed.contains("1,250.00") && printed.contains("Monthly Totals"));

		// Items billed to patients: the document as the month end stock step makes it, a row of its query
		BilledStockforMonth stock = new BilledStockforMonth(now);
		Constructor<?> billedStock = Class.forName("za.co.galdafen.reporting.BilledStockDataSource").getDeclaredConstructor(Date.class);
		billedStock.setAccessible(true);
		ReportDataSource billed = (ReportDataSource) billedStock.newInstance(now);
		billed.records = new Object[][] { { Long.valueOf(4711), "Mr", "J", "Smith", Boolean.TRUE, Integer.valueOf(1), "7001",
				"Paracetamol 500mg", new BigDecimal("20.000"), new BigDecimal("115.00"), stamp, null } };
		printed = fill("BilledStockReport", billed, stock.parms);
		assertTrue(printed, printed.contains("Mr J Smith") && printed.contains("Medicines") && printed.contains("Paracetamol 500mg")
				&& printed.contains("Reversed|") && printed.contains("Items Billed to Patients in"));

		// Assistant fees: the report as the month end step makes it, two items of one bill; the patient's
		// name is loaded from the database, answered here
		parms = chooser(now);
		parms.put("period", Integer.valueOf(2));
		PeriodAssistantFeesReport assistants = PeriodAssistantFeesReport.createInstance(now, now, new String[0], parms);
		AssistantFeesDataSource assisted = new AssistantFeesDataSource(now, now, new String[0]) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("patientName") ? "Jan Smith" : super.getFieldValue(field);
			}
		};
		assisted.records = new Object[][] {
				{ "Assistant fee", "0029", new BigDecimal("300.00"), new BigDecimal("45.00"), "0190", "Consultation", stamp, Long.valueOf(4711),
						Long.valueOf(5), "Dr B Helper", "0111111", "0222222", Long.valueOf(9002), "Billed", new BigDecimal("100.00") },
				{ "Assistant fee", "0029", new BigDecimal("200.00"), new BigDecimal("30.00"), "0191", "Follow-up", stamp, Long.valueOf(4711),
						Long.valueOf(5), "Dr B Helper", "0111111", "0222222", Long.valueOf(9002), "Billed", new BigDecimal("0.00") } };
		printed = fill("AssistantFeesReport", assisted, assistants.parms);
		assertTrue(printed, printed.contains("Assistant: Dr B Helper") && printed.contains("Jan Smith") && printed.contains("500.00")
				&& printed.contains("Dr B Helper|Billed|500.00|75.00|100.00|") && printed.contains("Assistant Fees Report for"));

		// Statistical and list reports: the documents as their callers make them, a row of each query in
		// the JDBC classes of its columns; the live account balances are database lookups, answered here
		JasperDocument macros = new MacroReport("Macros");
		((ReportDataSource) macros.getDataSource()).records = new Object[][] { { "Flu visit", "0190", "Consultation", Double.valueOf(1),
				Boolean.FALSE }, { "Flu visit", "7001", "Paracetamol 500mg", Double.valueOf(20), Boolean.TRUE } };
		printed = fill("MacroReport", macros.getDataSource(), macros.parms);
		assertTrue(printed, printed.contains("Macro: Flu visit") && printed.contains("Paracetamol 500mg") && printed.contains("20|")
				&& printed.contains("Yes|") && printed.contains("Test Practice"));

		JasperDocument patients = new PatientListReport();
		ReportDataSource patientRows = (ReportDataSource) patients.getDataSource();
		patientRows.records = new Object[][] { { "Smith", "Jan", "J", stamp, null, null, null } };
		// the number of accounts is a count query of its own, answered here
		Field accountCount = patientRows.getClass().getDeclaredField("accountCount");
		accountCount.setAccessible(true);
		accountCount.set(patientRows, Integer.valueOf(3));
		printed = fill("PatientList", patientRows, patients.parms);
		assertTrue(printed, printed.contains("Smith|Jan|J|") && printed.contains("Patients: 1    Accounts: 3")
				&& printed.contains("Patient List"));

		JasperDocument flagged = new FlaggedAccountsReport("Flagged Accounts");
		FlaggedAccountsDataSource flags = new FlaggedAccountsDataSource() {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("outstandingAmt") ? 575.0 : super.getFieldValue(field);
			}
		};
		flags.records = new Object[][] { { Long.valueOf(4711), "J Smith", Integer.valueOf(2) }, { suspense, "Suspense Account", Integer.valueOf(2) } };
		printed = fill("FlaggedAccountsReport", flags, flagged.parms);
		assertTrue(printed, printed.contains("Status: HANDED OVER") && printed.contains("SUSPENSE|") && printed.contains("1,150.00")
				&& printed.contains("Total flagged accounts: 2") && printed.contains("Test Practice"));

		// Operator: the chooser's summary and "Detailed" reports; the patient's name is loaded from the database, answered here
		JasperDocument operators = OperatorReport.createInstance(now, now, new String[0], chooser(now));
		((ReportDataSource) operators.getDataSource()).records = new Object[][] { { null, new BigDecimal("460.00"), new BigDecimal("69.000"),
				Long.valueOf(2), null }, { "Sister B", new BigDecimal("115.00"), new BigDecimal("17.250"), Long.valueOf(1), null } };
		printed = fill("OperatorReport", operators.getDataSource(), operators.parms);
		assertTrue(printed, printed.contains("Unknown / Onbekend|2|460.00|69.00|") && printed.contains("Sister B|1|115.00")
				&& printed.contains("575.00") && printed.contains("Operator Report for") && printed.contains("Test Practice"));
		operators = OperatorReport.createInstance(now, now, new String[] { "Detailed" }, chooser(now));
		DetailedOperatorDataSource operated = new DetailedOperatorDataSource(now, now, false) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("patientName") ? "Smith, Jan" : super.getFieldValue(field);
			}
		};
		operated.records = new Object[][] { { Long.valueOf(4711), Long.valueOf(5), "Sister B", new BigDecimal("115.00"), new BigDecimal("17.250"),
				stamp, null, stamp, Long.valueOf(9002) } };
		printed = fill("DetailedOperatorReport", operated, operators.parms);
		assertTrue(printed, printed.contains("4711|Smith, Jan|9002|") && printed.contains("Sister B|115.00|17.25|")
				&& printed.contains("Operator Report for") && printed.contains("Test Practice"));

		// Location: the chooser's summary and "Detailed" reports, one place of service a row
		JasperDocument locations = LocationReport.createInstance(now, now, new String[0], chooser(now));
		((ReportDataSource) locations.getDataSource()).records = new Object[][] { { Integer.valueOf(0), new BigDecimal("460.00"),
				new BigDecimal("69.000"), null }, { Integer.valueOf(1), new BigDecimal("115.00"), new BigDecimal("17.250"), null } };
		printed = fill("LocationSummaryReport", locations.getDataSource(), locations.parms);
		assertTrue(printed, printed.contains("Rooms|460.00|||69.00|") && printed.contains("Hospital||115.00||17.25|")
				&& printed.contains("Total|460.00|115.00||86.25|") && printed.contains("Location Report for") && printed.contains("Test Practice"));
		locations = LocationReport.createInstance(now, now, new String[] { "Detailed" }, chooser(now));
		LocationDataSource located = new LocationDataSource(now, now, false, false) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("patientName") ? "Smith, Jan" : super.getFieldValue(field);
			}
		};
		located.records = new Object[][] { { Long.valueOf(4711), Long.valueOf(5), Integer.valueOf(2), new BigDecimal("115.00"),
				new BigDecimal("17.250"), stamp, null, stamp } };
		printed = fill("LocationReport", located, locations.parms);
		assertTrue(printed, printed.contains("4711|Smith, Jan|") && printed.contains("|||115.00|17.25|") && printed.contains("Practitioner: Practice")
				&& printed.contains("Location Report for") && printed.contains("Test Practice"));

		// Procedure code: the chooser's one code, and one procedure group by practitioner; the patient's
		// name is loaded from the database, answered here
		parms = chooser(now);
		parms.put("period", Integer.valueOf(5));
		parms.putAll(map("group", "", "name", "Consultation", "ProcedureCode", "0190", "sourceList", "NRPL"));
		JasperDocument procedures = new ProcedureCodeReport("Procedure Code Report", now, now, new String[0], parms);
		ProcedureCodeDataSource procedure = new ProcedureCodeDataSource(now, now, "", "0190", "NRPL", false) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("patientName") ? "Smith, Jan" : super.getFieldValue(field);
			}
		};
		procedure.records = new Object[][] { { null, "0190", "Consultation", new BigDecimal("460.00"), new BigDecimal("300.00"),
				new BigDecimal("160.00"), new BigDecimal("100.00"), new BigDecimal("60.00"), "NRPL", Long.valueOf(4711), Long.valueOf(5), stamp },
				{ null, "0190", "Consultation", new BigDecimal("460.00"), new BigDecimal("0"), new BigDecimal("460.00"),
						new BigDecimal("460.00"), new BigDecimal("0"), "NRPL", suspense, null, stamp } };
		printed = fill("ProcedureCodeReport", procedure, procedures.parms);
		assertTrue(printed, printed.contains("4711|Smith, Jan|Consultation|460.00|300.00|160.00|100.00|60.00|")
				&& printed.contains("SUSPENSE|") && printed.contains("Total 0190: 2 billed") && printed.contains("920.00")
				&& printed.contains("0190 Consultation") && !printed.contains("Practitioner:") && printed.contains("Test Practice"));
		parms.put("group", "Flu visit");
		procedures = new ProcedureCodeReport("Procedure Code Report", now, now, new String[] { "By Practitioner" }, parms);
		procedure = new ProcedureCodeDataSource(now, now, "Flu visit", "", "NRPL", true) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("patientName") ? "Smith, Jan" : super.getFieldValue(field);
			}
		};
		procedure.records = new Object[][] { { null, "0190", "Consultation", new BigDecimal("460.00"), new BigDecimal("460.00"),
				new BigDecimal("0"), new BigDecimal("0"), new BigDecimal("0"), "NRPL", Long.valueOf(4711), Long.valueOf(5), stamp },
				{ null, "7001", "Paracetamol 500mg", new BigDecimal("115.00"), new BigDecimal("0"), new BigDecimal("115.00"),
						new BigDecimal("0"), new BigDecimal("115.00"), "NRPL", Long.valueOf(4711), Long.valueOf(5), stamp } };
		printed = fill("ProcedureCodeReport", procedure, procedures.parms);
		assertTrue(printed, printed.contains("Practitioner: Practice / Praktyk") && printed.contains("Total 0190: 1 billed")
				&& printed.contains("Total 7001: 1 billed") && printed.contains("575.00") && printed.contains("Flu visit")
				&& printed.contains("Total Practice / Praktyk|575.00|460.00|115.00|0.00|115.00|"));

		// Income per consultation: the chooser's "by Doctor" and "by Venue", the kinds of one month at one venue
		// summed into one line (the data source groups the rows as it loads them, so they are given in place of the query)
		String[] perDoctorAndVenue = { "by Doctor", "by Venue" };
		JasperDocument income = IncomePerConsultationReport.createInstance(now, now, perDoctorAndVenue, chooser(now));
		ReportDataSource earned = QueryRows.incomePerConsultation(now, now, true, true, new Object[][] {
				{ Integer.valueOf(2026), "December", Integer.valueOf(0), new BigDecimal("920.00"), new BigDecimal("2.000"), null, Long.valueOf(2), "Rooms", Integer.valueOf(12) },
				{ Integer.valueOf(2026), "December", Integer.valueOf(1), new BigDecimal("200.00"), new BigDecimal("1.000"), null, Long.valueOf(1), "Rooms", Integer.valueOf(12) },
				{ Integer.valueOf(2026), "December", Integer.valueOf(4), new BigDecimal("80.00"), new BigDecimal("4.000"), null, Long.valueOf(1), "Rooms", Integer.valueOf(12) } });
		printed = fill("IncomePerConsultationReport", earned, income.parms);
		assertTrue(printed, printed.contains("2026 December|Rooms|2|920.00|200.00|0.00|80.00|1,200.00|600.00|")
				&& printed.contains("Practitioner: Practice") && printed.contains("Total Practice|2|920.00|200.00|0.00|80.00|1,200.00|600.00|")
				&& printed.contains("Income Per Consultation Report for") && printed.contains("Test Practice"));

		// Med aid payments: its data source loads and groups the payments from the database when the report
		// is built, so the rows are the values it gives, schemes first
		JasperDocument medAidPayments = new MedAidPaymentAnalysis(now, now, chooser(now));
		Map<String, Object> scheme = map("schemeName", "Discovery", "aveDays", Integer.valueOf(12), "current", 920.0, "period30", null,
				"period60", null, "period90", null, "unallocated", Boolean.FALSE, "total", 920.0);
		Map<String, Object> payer = map("schemeName", "GEMS EFT", "aveDays", Integer.valueOf(95), "current", null, "period30", null,
				"period60", null, "period90", 115.0, "unallocated", Boolean.TRUE, "total", 115.0);
		printed = fill("MedAidPaymentAnalysis", new JRMapCollectionDataSource(Arrays.asList(scheme, payer)), medAidPayments.parms);
		assertTrue(printed, printed.contains("Discovery|12|920.00||||920.00|")
				&& printed.contains("Payers not matched to a scheme|GEMS EFT|95||||115.00|115.00|") && printed.contains("Total|920.00|||115.00|1,035.00|") && printed.contains("Medical Aid Payment Analysis for")
				&& printed.contains("Test Practice"));

		// Procedure analysis: its data source reads the account types from the database when it is made, so
		// the parameters are the chooser's, the report's and the data source's ("by Doctor", "by Venue"), and
		// the rows the values it gives: a code billed and reversed
		parms = chooser(now);
		parms.put("period", Integer.valueOf(5));
		parms.putAll(map("title", "Procedure Analysis Report for " + now, "Incomplete", "", "practiceName", "Test Practice", "byDoctor", "true",
				"byType", "false", "byVenue", Boolean.TRUE, "byOperator", Boolean.FALSE, "byRefDr", Boolean.FALSE));
		Map<String, Object> billedCode = map("total", 9.2, "DoctorName", "Practice / Praktyk", "code", "0190", "description", "Consultation",
				"qty", Integer.valueOf(2), "amount", 920.0, "byType", Boolean.FALSE, "typeName", null, "tranDesc", "BILL", "venue", "Rooms");
		Map<String, Object> reversedCode = map("total", 9.2, "DoctorName", "Practice / Praktyk", "code", "0190", "description", "Consultation",
				"qty", Integer.valueOf(-1), "amount", -460.0, "byType", Boolean.FALSE, "typeName", null, "tranDesc", "BILL REVERSAL", "venue", null);
		printed = fill("PeriodProcedureAnalysisReport", new JRMapCollectionDataSource(Arrays.asList(billedCode, reversedCode)), parms);
		assertTrue(printed, printed.contains("Practitioner: Practice / Praktyk|BILL|0190|Consultation|Rooms |2|920.00|100.00|")
				&& printed.contains("BILL REVERSAL|0190|Consultation|No venue |-1|-460.00|-50.00|Total BILL REVERSAL|-1|-460.00|")
				&& printed.contains("Total|1|460.00|") && !printed.contains("Account type") && printed.contains("Test Practice"));

		// "by Place of Service": each row fills the columns of its place (rooms, hospital, day clinic)
		Map<String, Object> rooms = map("DoctorName", "Practice / Praktyk", "code", "0190", "description", "Consultation", "qty", Integer.valueOf(2),
				"amount", 920.0, "hospqty", Integer.valueOf(0), "hospamount", 0.0, "dayclinicqty", Integer.valueOf(0), "dayclinicamount", 0.0,
				"byType", Boolean.FALSE, "typeDesc", "BILL", "venue", "Rooms");
		Map<String, Object> hospital = map("DoctorName", "Practice / Praktyk", "code", "0190", "description", "Consultation", "qty", Integer.valueOf(0),
				"amount", 0.0, "hospqty", Integer.valueOf(1), "hospamount", 460.0, "dayclinicqty", Integer.valueOf(0), "dayclinicamount", 0.0,
				"byType", Boolean.FALSE, "typeDesc", "BILL", "venue", null);
		printed = fill("PeriodProcedureAnalysisByPosReport", new JRMapCollectionDataSource(Arrays.asList(rooms, hospital)), parms);
		assertTrue(printed, printed.contains("Practitioner: Practice / Praktyk|BILL|0190|Consultation|Rooms |2|920.00|0|0.00|0|0.00|")
				&& printed.contains("0190|Consultation|No venue |0|0.00|1|460.00|0|0.00|Total BILL|2|920.00|1|460.00|0|0.00|")
				&& printed.contains("Total|2|920.00|1|460.00|0|0.00|") && printed.contains("Test Practice"));

		// Statement: the statement's parameters; a bill row and an item row with the real sub-sources
		HashMap<String, DetailedStatementDataSource.Amounts> schemes = new HashMap<String, DetailedStatementDataSource.Amounts>();
		schemes.put("Private", new DetailedStatementDataSource.Amounts());
		Map<String, Object> billRow = map("billRow", Boolean.TRUE, "invoiceNo", Long.valueOf(9002), "tranDate", now, "amount", 575.0,
				"onClaim", 0.0, "due", 575.0, "os", 575.0, "diagnosis", new DetailedStatementDiagnosis("J06.9"), "schemeTotals",
				new StatementTotalsDataSource(schemes));
		Map<String, Object> itemRow = map("billRow", Boolean.FALSE, "code", "0190", "description", "Consultation", "qty", 1.0,
				"amount", 460.0, "onClaim", 0.0, "due", 460.0, "os", 460.0, "schemeTotals", new StatementTotalsDataSource(schemes));
		Map<String, Object> statement = map("practiceNo", "0123456", "practiceName", "Test Practice", "showDiagCodes", Boolean.TRUE,
				"account", account, "accountNumber", "4711", "accAddr1", null, "dueCurrent", 575.0, "due30", 0.0, "due60", 0.0, "due90", 0.0,
				"onClaim", 0.0, "messages", null, "date", now, "bankDetails", bank);
		doc = document(compile("DetailedStatement"), "DetailedStatement",
				new JRMapCollectionDataSource(Arrays.asList(billRow, itemRow)), statement);
		doc.buildReport();
		printed = text(doc.getJasperPrint());
		assertTrue(printed, printed.contains("J Smith") && printed.contains("Invoice 9002") && printed.contains("J06.9")
				&& printed.contains("Consultation") && printed.contains("Private") && printed.contains("First Bank"));

		// The others: the parameters their callers put, in the callers' classes, and an empty row
		Map<String, Map<String, Object>> callers = new HashMap<String, Map<String, Object>>();
		callers.put("Invoice", map("billNo", Long.valueOf(9002), "serviceDate", now, "servicePlace", "Rooms", "patientFullName",
				"Jan Smith", "patientDOB", now, "billedAsPrivate", true, "practiceName", "Test Practice", "bankDetails", bank,
				"accountNo", "4711", "accountURL", "accounts?action=view,accountid=4711", "invoiceNotes", null));
		callers.put("ClaimResponse", map("title", "Claim Response Details", "practiceName", "Test Practice", "reportDate", now,
				"accNo", "4711", "claimDate", now, "claimedAmount", 575.0, "expectedAmount", 575.0, "benefitAmount", 460.0,
				"surname", "Smith, Jan", "dob", now));
		// the data sources of these look each row's account, bill, patient or medical aid up in the database
		callers.put("DiscountWriteOffReport", new PeriodDiscountWriteOffReportDataSource(chooser(now)).getParameters());
		callers.put("ClaimStatus", new ClaimStatusReportDataSource(chooser(now)).getParameters());
		parms = chooser(now);
		parms.put("DayEndReport", true);
		callers.put("PriceVarianceReport", new PricingVarianceReportDataSource(parms).getParameters());
		callers.put("DebitNoteReport", map("reportDate", now, "reportEndDate", now, "period", Integer.valueOf(2), "title",
				"Debit Note Report", "Incomplete", "", "practiceName", "Test Practice"));
		callers.put("BillItemsReport", new BilledItemsReportDataSource(now, now, chooser(now)).getParameters());
		parms = chooser(now);
		parms.put("MonthEndReport", true);
		callers.put("PriceVarianceSummaryReport", new PricingVarianceSummaryReportDataSource(parms).getParameters());
		Medicine paracetamol = new Medicine() {
			@Override
			public String getCode() {
				return "7001";
			}

			@Override
			public String getFullName() {
				return "Paracetamol 500mg";
			}
		};
		// its data source reads the account types from the database when it is made
		callers.put("AccountTypesReport", map("practiceName", "Test Practice", "reportDate", now, "title", "Account Types"));
		callers.put("ItemUsageReport", MonthlyItemUsageReport.createInstance(now, paracetamol, chooser(now)).parms);
		for (Map.Entry<String, Map<String, Object>> caller : callers.entrySet()) {
			doc = document(compile(caller.getKey()), caller.getKey(), new JREmptyDataSource(), caller.getValue());
			doc.buildReport();
			assertTrue(caller.getKey(), text(doc.getJasperPrint()).contains("Test Practice"));
		}

		// a parameter of another class than the design's is refused
		try {
			document(compile("GRNReport"), "GRNReport", new JREmptyDataSource(), map("reportDate", "today")).buildReport();
			assertTrue("a String for the Date parameter reportDate was taken", false);
		} catch (JRException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("reportDate"));
		}
	}

	/**
	 * Invoices, statements, remittances and account printouts: each design filled with the parameters
	 * its document puts (from the document where it is made without a database) and rows of the
	 * values its data source gives, in their classes.
	 */
	@Test
	public void billsStatementsAndAccountPrintoutsFill() throws Exception {
		Date now = new Date();
		Timestamp stamp = new Timestamp(now.getTime());
		Account account = new Account();
		account.setNumber(4711);
		account.setName("J Smith");
		Address home = new Address();
		home.setLine1("2 Long Street");
		account.setAddress(home);
		BankDetails bank = new BankDetails();
		bank.setBankName("First Bank");
		Practice.getInstance().setBankDetails(bank);

		// the invoice's sub-report of a bill's additional details, as Invoice names it, over the data
		// source it gives; the sub-reports compiled where the invoice's file resolver finds them
		File app = Files.createTempDirectory("reports").toFile();
		app.deleteOnExit();
		new File(app, "reports").mkdir();
		new File(app, "reports").deleteOnExit();
		WorkmansCompAClaim wca = new WorkmansCompAClaim();
		wca.setClaimRef("WCA-77");
		wca.setDateOfAccident(now);
		Employer employer = new Employer();
		employer.setEmployerName("Acme Mining");
		wca.setEmployer(employer);
		RoadAccidentFundClaim raf = new RoadAccidentFundClaim();
		raf.setClaimRef("RAF-5");
		raf.setDocketNo("CAS 12/3");
		LegalRepresentative lawyer = new LegalRepresentative();
		lawyer.setName("Adv Law");
		raf.setLegalRepresentative(lawyer);
		CompanyBillDetails company = new CompanyBillDetails(Bill.createBill(account));
		company.setEmployeeId("E12");
		InsuranceMedical insured = new InsuranceMedical(Bill.createBill(account));
		insured.setPolicyId("POL9");
		insured.setBroker("Brokers Inc");
		Map<String, Object[]> details = new HashMap<String, Object[]>();
		details.put("WCADetails", new Object[] { new WCABillDetailsDataSource(new WCABillDetails(null, wca)), "Claim No: WCA-77", "Employer: Acme Mining" });
		details.put("RAFDetails", new Object[] { new RAFBillDetailsDataSource(new RoadAccidentFundBillDetails(null, raf)), "Docket No: CAS 12/3", "Adv Law" });
		details.put("CompanyDetails", new Object[] { new CompanyDetailsDataSource(company), "Employee No: E12", "" });
		details.put("InsuranceDetails", new Object[] { new InsuranceMedicalDetailsDataSource(insured), "policy No: POL9", "Broker: Brokers Inc" });
		for (Map.Entry<String, Object[]> sub : details.entrySet()) {
			File jasper = new File(app, "reports/" + sub.getKey() + ".jasper");
			JRSaver.saveObject(compile(sub.getKey()), jasper);
			jasper.deleteOnExit();
			String printed = fill("Invoice", new JREmptyDataSource(), map("practiceName", "Test Practice", "billNo", Long.valueOf(9002),
					"AdditionalDetailsReport", "reports/" + sub.getKey() + ".jasper", "AdditionalDetailsDataSource", sub.getValue()[0],
					JRParameter.REPORT_FILE_RESOLVER, new SimpleFileResolver(app)));
			assertTrue(printed, printed.contains((String) sub.getValue()[1]) && printed.contains((String) sub.getValue()[2]));
		}

		// WCA invoice: a procedure with its diagnosis (the description in HTML) and a medicine
		Map<String, Object> procedure = map("billNo", Long.valueOf(9002), "dateofservice", now, "schemeName", "WCA", "injAddr1", "2 Long Street",
				"trtDrName", "Dr A Treat", "icdCode10", "S62.5", "icd10", "Fracture of thumb", "code", "0190", "description",
				"<HTML><font size=0><h1><b>Consultation</b></h1><h2>Diag:&nbsp;S62.5</h2></HTML>", "nappi", "", "price", 400.0, "vat", 60.0,
				"lineTotal", 460.0, "claimamt", 575.0);
		Map<String, Object> medicine = map("code", "7001", "description", "<HTML><font size=0><h1><b>Paracetamol 500mg</b></h1></HTML>",
				"nappi", "7001234", "qty", 20.0, "price", 100.0, "vat", 15.0, "lineTotal", 115.0, "claimamt", 575.0);
		String printed = fill("WCAInvoice", new JRMapCollectionDataSource(Arrays.asList(procedure, medicine)), map("pracName", "Test Practice",
				"invNo", Long.valueOf(9002), "injName", "Jan Smith", "claimNo", "WCA-77", "empName", "Acme Mining", "bankDetails", bank));
		assertTrue(printed, printed.contains("Consultation") && printed.contains("Diag:\u00a0S62.5") && printed.contains("Paracetamol 500mg") && printed.contains("|7001234|20|100.00|15.00|115.00|")
				&& printed.contains("75.00|575.00|") && printed.contains("Claim No: WCA-77") && printed.contains("ICD10: S62.5 Fracture of thumb")
				&& printed.contains("Employer: Acme Mining") && printed.contains("Dr A Treat") && printed.contains("First Bank"));

		// Company monthly invoice: two bills of the month
		JasperDocument companyInvoice = CompanyMonthlyInvoiceReport.createInstance(now, account, false);
		printed = fill("CompanyMonthlyInvoice", new JRMapCollectionDataSource(Arrays.asList(
				map("dateOfService", now, "employeeName", "Jan Smith", "employeeNo", "Empl No. E12", "totalPrice", 575.0, "detailed", Boolean.FALSE),
				map("dateOfService", now, "employeeName", "Piet Smith", "employeeNo", "Empl No. E13", "totalPrice", 200.0, "detailed", Boolean.FALSE))),
				companyInvoice.parms);
		assertTrue(printed, printed.contains("Jan Smith|Empl No. E12|575.00|") && printed.contains("Total due (2 invoices)|775.00|")
				&& printed.contains("Account: 4711") && printed.contains("Company Invoice -- for") && printed.contains("First Bank"));

		// Medical aid statements: the statement's parameters, lines of two members (JDBC classes where they come from the query)
		Constructor<Scheme> newScheme = Scheme.class.getDeclaredConstructor();
		newScheme.setAccessible(true);
		Scheme scheme = newScheme.newInstance();
		Field schemeName = Scheme.class.getDeclaredField("name");
		schemeName.setAccessible(true);
		schemeName.set(scheme, "Discovery");
		printed = fill("MedAidStatement", new JRMapCollectionDataSource(Arrays.asList(
				map("memNo", "M100", "memName", "Jan Smith", "optionName", "Classic", "billDate", stamp, "code", "0190", "amount", new BigDecimal("460.00"),
						"statementType", "On Claim", "details", "00 Jan Smith   1.00  Consultation", "details4", "", "extras", "Auth    : A123\n"),
				map("memNo", "M100", "billDate", stamp, "code", "7001", "amount", new BigDecimal("115.00"), "details", "00 Jan Smith  20.00  Paracetamol"),
				map("memNo", "M200", "billDate", stamp, "code", "0190", "amount", new BigDecimal("300.00"), "details", "01 Piet Smith   1.00  Consultation"))),
				new MedAidStatement(scheme, account, false, false).parms);
		assertTrue(printed, printed.contains("MEDICAL AID STATEMENT - Discovery") && printed.contains("Member No: M100   Main member: Jan Smith   Option: Classic")
				&& printed.contains("Auth    : A123") && printed.contains("Total for member|575.00|") && printed.contains("Total|875.00|")
				&& printed.contains("Account: 4711") && printed.contains("First Bank"));
		Map<String, Object> diagnoses = new HashMap<String, Object>();
		diagnoses.put("S62.5", "S62.5");
		printed = fill("WCAStatement", new JRMapCollectionDataSource(Arrays.asList(
				map("claimId", Long.valueOf(1), "claimNo", "WCA-77", "injName", "Jan Smith", "empName", "Acme Mining", "diagnoses", diagnoses, "date", stamp,
						"code", "0190", "description", "<HTML><font size=0>Consultation</HTML>", "qty", 1.0, "lineTotal", new BigDecimal("460.00")),
				map("claimId", Long.valueOf(1), "claimNo", "WCA-77", "lineTotal", null),
				map("claimId", Long.valueOf(1), "claimNo", "WCA-77", "code", "0009", "lineTotal", 150.0))),
				new WCAStatement(scheme, account, false).parms);
		assertTrue(printed, printed.contains("Claim No: WCA-77") && printed.contains("Injured: Jan Smith") && printed.contains("ICD10: S62.5")
				&& printed.contains("Consultation") && printed.contains("Total for claim|610.00|") && printed.contains("WORKMEN'S COMPENSATION STATEMENT"));

		// Run summaries: the accounts printed, then e-mailed, and the run's conditions
		Map<String, Object> printedRow = map("account", "4711", "accountName", "J Smith", "howSent", "Printed", "amount", 575.0, "condition0",
				"Outstanding for more than xxx days condition was not selected");
		Map<String, Object> emailedRow = map("account", "SUSPENSE", "accountName", "Suspense", "howSent", "Emailed", "email", "a@b.c", "amount", 25.0,
				"condition0", "Outstanding for more than xxx days condition was not selected", "exceptionList", Arrays.asList(new Exception("no address")));
		printed = fill("StatementSummary", new JRMapCollectionDataSource(Arrays.asList(printedRow, emailedRow)),
				new AccountStatementRunSummary(null, null, null, null).parms);
		assertTrue(printed, printed.contains("4711|J Smith|Printed||575.00|") && printed.contains("Statements: 2|600.00|")
				&& printed.contains("Outstanding for more than xxx days") && printed.contains("no address") && printed.contains("Statement Run Summary"));
		printed = fill("MedAidStatementSummary", new JRMapCollectionDataSource(Arrays.asList(map("account", "4711", "scheme", "Discovery",
				"accountName", "J Smith", "amount", 460.0, "condition4", "Unsupported Medical Aids not selected"))),
				new MedAidStatementRunSummary(null, null, null).parms);
		assertTrue(printed, printed.contains("4711|Discovery|J Smith|460.00|") && printed.contains("Unsupported Medical Aids not selected"));

		// Remittance: a matched payment with a write-off and an unmatched one
		printed = fill("MedAidRemittanceDetails", new JRMapCollectionDataSource(Arrays.asList(
				map("administrator", "Discovery", "remittDate", now, "receiptNo", "R0042", "remittTotal", 500.0, "paymentNo", 0, "accountNo", "4711",
						"accountName", "J Smith", "billNo", Long.valueOf(9002), "billItemNo", ",itemno=1", "description", "Consultation", "claimed", 460.0,
						"paid", 400.0, "liab", -40.0, "wOff", 20.0, "medAidDue", 20.0, "comments", "short paid"),
				map("remittTotal", 500.0, "paymentNo", 1, "accountNo", "-----", "accountName", "Ignored", "description", "This is an unmatched item",
						"paid", 100.0, "ignored", Boolean.TRUE))),
				map("title", "Medical Aid Remittance / Mediese Fonds Betalings", "practiceName", "Test Practice", "reportDate", now));
		assertTrue(printed, printed.contains("4711|J Smith|9002|Consultation|460.00|400.00|-40.00|20.00|20.00|short paid")
				&& printed.contains("This is an unmatched item") && printed.contains("Items: 2|500.00|-40.00|20.00|20.00|") && printed.contains("Receipt No: R0042"));

		// Transaction report: the report's parameters and the data source over a bill and a payment (no patient)
		DetailedTransactionReport transactions = new DetailedTransactionReport(now, now, account, false, true, true, false);
		DetailedTransactionReportDataSource tranRows = new DetailedTransactionReportDataSource(now, now, 4711, false, true, false);
		tranRows.records = new Object[][] { { stamp, "Bill", null, "9002", new BigDecimal("575.00"), new BigDecimal("75.000"), Integer.valueOf(0),
				Long.valueOf(9002), Integer.valueOf(0) }, { stamp, "Payment - cash", null, "R0042", new BigDecimal("-300.00"), null, Integer.valueOf(2), null,
				Integer.valueOf(1) } };
		printed = fill("DetailedTransactionReport", tranRows, transactions.parms);
		assertTrue(printed, printed.contains("Bill (bill 9002)||9002|75.00|575.00|") && printed.contains("Payment - cash||R0042||-300.00|")
				&& printed.contains("Transactions: 2    Movement for the period|75.00|275.00|") && printed.contains("Account: 4711  J Smith"));

		// Account notes and the final notice letter, filled in and blank
		AccountNotesPrint notes = new AccountNotesPrint(account, "Phoned about the bill");
		printed = fill("AccountNotes", new AccountNotesDataSource(account, "Phoned about the bill"), notes.parms);
		assertTrue(printed, printed.contains("Account: 4711  J Smith") && printed.contains("Phoned about the bill"));
		printed = fill("FinalNoticeLetter", new JRMapCollectionDataSource(Arrays.asList(map("accountNo", "4711", "youName", "J Smith", "Addr1",
				"2 Long Street", "amount", 575.0))), map("practiceName", "Test Practice", "reportDate", now, "paidByDate", now));
		assertTrue(printed, printed.contains("Dear J Smith") && printed.contains("R 575.00") && printed.contains("Account No: 4711"));
		JasperDocument blank = new FinalNoticeLetter(null, null, null, true);
		printed = fill("FinalNoticeLetter", blank.getDataSource(), blank.parms);
		assertTrue(printed, printed.contains("Dear Sir / Madam") && printed.contains("FINAL NOTICE") && !printed.contains("null"));
	}
}
