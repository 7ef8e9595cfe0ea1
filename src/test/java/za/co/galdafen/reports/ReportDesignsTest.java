/*
 * Compiles the .jrxml designs found under reports/ on the class path with the JDK compiler and
 * fills each with parameters and rows shaped as its callers and data sources give them. Each
 * printed page is then flattened to one pipe-separated string and searched for expected fragments.
 * Data sources that query the database get their records array set directly; those that look
 * things up row by row are replaced by map-backed sources, wrapped, or subclassed to answer single
 * fields. The tests share the Practice instance set in compiler(), and one test writes its
 * practice type by reflection.
 */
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
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.stock.StockTake;
import za.co.galdafen.stock.StockTakeLineItem;
import za.co.galdafen.stock.Supplier;
import za.co.galdafen.stock.ui.LowStockReport;
import za.co.galdafen.stock.ui.MonthSupplierPurchasesReport;
import za.co.galdafen.stock.ui.PeriodStockAuditReport;
import za.co.galdafen.stock.ui.StockAdjustmentReport;
import za.co.galdafen.stock.ui.StockExpiryReport;
import za.co.galdafen.stock.ui.StockItemGraph;
import za.co.galdafen.stock.ui.StockOnHandReport;
import za.co.galdafen.stock.ui.StockTakeSheet;
import za.co.galdafen.stock.ui.StockVarianceReport;
import za.co.galdafen.stock.ui.SupplierReport;
import za.co.galdafen.stock.ui.TransferReport;
import za.co.galdafen.account.ui.OutstandingAccountsPanel;
import za.co.galdafen.notifications.InfoNotification;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.RegistrationForm;
import za.co.galdafen.patient.ui.RegistrationFormCopy;
import za.co.galdafen.patient.ui.RegistrationFormPage2;
import za.co.galdafen.reporting.DOSDetailedDataSource;
import za.co.galdafen.reporting.DetailedPeriodEndReportDataSource;
import za.co.galdafen.reporting.InfoNotificationReport;
import za.co.galdafen.reporting.PatientLiableSummaryReport;
import za.co.galdafen.reporting.PatientNotesReport;
import za.co.galdafen.utils.Utils;
import net.sf.jasperreports.engine.util.JRSaver;
import java.io.File;
import java.nio.file.Files;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.util.SimpleFileResolver;
import za.co.galdafen.account.ui.AccountNotesDataSource;
import za.co.galdafen.account.ui.AccountNotesPrint;
import za.co.galdafen.account.ui.FinalNoticeLetter;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ChargeInterestTableItem;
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
import za.co.galdafen.reporting.billing.ChargeInterestDocument;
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

	/**
	 * Runs once before all tests: it picks the JDK compiler with its work files in the system temp
	 * directory, then installs a new practice whose name, number and address are the values many
	 * assertions below look for.
	 */
	@BeforeClass
	public static void compiler() {
		// Set through JRProperties so every compileReport call in this class uses the JDK
		// compiler.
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
		// Designs are read as source from the class path; the assertion below fails with the
		// resource path named instead of letting the compiler fail on a null stream.
		InputStream in = ReportDesignsTest.class.getClassLoader().getResourceAsStream("reports/" + name + ".jrxml");
		assertTrue("reports/" + name + ".jrxml is on the class path", in != null);
		return JasperCompileManager.compileReport(in);
	}

	/** A document as its caller makes it, built from the design compiled here. */
	private static JasperDocument document(final JasperReport report, String name, JRDataSource ds, Map<String, Object> parms) {
		// The .jasper path is the one a caller would pass, but loadReport is overridden to hand
		// back the design compiled here, so no compiled file needs to exist on disk.
		return new JasperDocument(name, "reports/" + name + ".jasper", ds, parms) {
			@Override
			protected JasperReport loadReport() {
				return report;
			}
		};
	}

	/**
	 * Joins the text of every page into one string with '|' after each text element; assertions
	 * match runs of adjacent cells such as "Rooms|460.00|", and consecutive separators mark cells
	 * that printed nothing.
	 */
	private static String text(JasperPrint print) {
		StringBuilder s = new StringBuilder();
		for (Object page : print.getPages()) {
			collect(((JRPrintPage) page).getElements(), s);
		}
		return s.toString();
	}

	/**
	 * Frames are searched recursively, so text inside them appears in the same run as top-level
	 * text; elements that are neither text nor frames add nothing.
	 */
	private static void collect(List<?> elements, StringBuilder s) {
		for (Object e : elements) {
			if (e instanceof JRPrintText) {
				s.append(((JRPrintText) e).getText()).append('|');
			} else if (e instanceof JRPrintFrame) {
				collect(((JRPrintFrame) e).getElements(), s);
			}
		}
	}

	/**
	 * Takes keys and values in turn. An odd count fails with ArrayIndexOutOfBoundsException on the
	 * last key, a non-String key fails the cast, and a repeated key keeps its last value.
	 */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	/** The parameters ReportOptionsChooserAction gives a report of one day. */
	private static Map<String, Object> chooser(Date day) {
		// Gives both spellings of the date keys; tests that need another period overwrite "period"
		// on the returned map, which is a new HashMap on each call.
		return map("reportDate", day, "ReportDate", day, "reportEndDate", day, "ReportEndDate", day, "period", Integer.valueOf(0));
	}

	/** The text of the design filled as its caller fills it. */
	private static String fill(String name, JRDataSource ds, Map<String, Object> parms) throws Exception {
		// Compiles from source, then builds through the document so its own parameter handling
		// applies, and returns the flattened text.
		JasperDocument doc = document(compile(name), name, ds, parms);
		doc.buildReport();
		return text(doc.getJasperPrint());
	}

	@Test
	public void designsCompileAndFillWithTheirCallersValues() throws Exception {
		// One instant as both Date and Timestamp; rows built as query rows carry the Timestamp for
		// their date columns.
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
		// kind is final because the anonymous subclass below captures it.
		for (final String kind : new String[] { "Cash", "Cheque" }) {
			// the description is otherwise looked up in the database by type
			Transaction t = new Transaction(account) {
				@Override
				public String getDescription() {
					return kind;
				}
			};
			t.setType(Transaction.TYPE_PAYMENT);
			// Two payments of -150 each; together they make the 300.00 the receipt is expected to
			// print.
			t.setAmount(-150);
			payments.add(t);
		}
		// The real ReceiptDataSource over the account, the receipt and the two payments; the last
		// argument is passed as null.
		JasperDocument doc = document(compile("Receipt"), "Receipt", new ReceiptDataSource(account, receipt, payments, null), null);
		doc.buildReport();
		String printed = text(doc.getJasperPrint());
		// "Cheque|" checks that the second payment's description filled a whole cell.
		assertTrue(printed, printed.contains("R0042") && printed.contains("Test Practice") && printed.contains("Cheque|"));
		assertTrue(printed, printed.contains("300.00"));

		// GRN: the document as the stock screens make it, its data source given the query's row
		JasperReport grnDesign = compile("GRNReport");
		// The document as the stock screens make it; its data source's records are replaced before
		// filling, so build does not load them.
		final GRNReport grn = new GRNReport("GRN7", null);
		((ReportDataSource) grn.getDataSource()).records = new Object[][] { { "Pharma Ltd", stamp, null, new BigDecimal("10.000"),
				new BigDecimal("2.000"), new BigDecimal("115.000"), null, null, "B1", stamp, "GRN7", stamp } };
		// The design compiled here is filled with the document's own data source and parms, so any
		// parameter the document puts must match the design's class.
		JasperDocument grnDoc = document(grnDesign, "GRNReport", grn.getDataSource(), grn.parms);
		grnDoc.buildReport();
		printed = text(grnDoc.getJasperPrint());
		// 115.000 in the row is expected to print at two decimals, as 115.00.
		assertTrue(printed, printed.contains("Pharma Ltd") && printed.contains("GRN7") && printed.contains("115.00"));

		// Receipt report: the chooser's parameters, the data source's own, and a row of its query
		Map<String, Object> chooser = map("reportDate", now, "reportEndDate", now, "period", Integer.valueOf(0));
		// A local map named chooser with only three keys; the data source gets it as its
		// parameters.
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
		// chooser(now) still calls the method, not the local map: Java keeps method and variable
		// names apart.
		ReceiptSummaryReportDataSource summary = new ReceiptSummaryReportDataSource(chooser(now), false, false);
		summary.records = new Object[][] { { Integer.valueOf(2), "Cash", new BigDecimal("300.00"), null } };
		printed = fill("ReceiptSummaryReport", summary, null);
		assertTrue(printed, printed.contains("Cash|") && printed.contains("300.00") && printed.contains("by Entered Date"));

		JournalReportDataSource journals = new JournalReportDataSource(chooser(now), false, false);
		journals.records = new Object[][] { { stamp, "Debit Journal", suspense, "Suspense Account", "J42", "bank fee",
				new BigDecimal("-50.00"), null, null, Integer.valueOf(99), null, null } };
		printed = fill("JournalReport", journals, null);
		// The journal row on the suspense account prints its type with "(Unallocated)" added and
		// its account as SUSPENSE.
		assertTrue(printed, printed.contains("Debit Journal (Unallocated)") && printed.contains("SUSPENSE") && printed.contains("-50.00"));

		Map<String, Object> parms = chooser(now);
		DetailedBillReversalReportDataSource reversals = new DetailedBillReversalReportDataSource(parms, 0);
		reversals.records = new Object[][] { { null, new BigDecimal("115.00"), new BigDecimal("15.000"), suspense, null, "R7", stamp,
				stamp, "wrong item", Integer.valueOf(1), Integer.valueOf(0), "admin", Long.valueOf(1) } };
		// The same parms map goes to both the data source and the document.
		printed = fill("DetailedBillReversals", reversals, parms);
		// The expected 100.00 is the row's 115.00 less its 15.000, shown beside 115.00 itself.
		assertTrue(printed, printed.contains("Suspense Account") && printed.contains("SUSP9999") && printed.contains("100.00")
				&& printed.contains("115.00"));

		// The report's factory makes the document; only its data source's records are replaced,
		// and its parms are used as they are.
		JasperDocument interest = MonthlyInterestChargedReport.createInstance(now);
		((ReportDataSource) interest.getDataSource()).records = new Object[][] { { stamp, Long.valueOf(4711), "J Smith",
				new BigDecimal("12.50") } };
		printed = fill("InterestChargedReport", interest.getDataSource(), interest.parms);
		assertTrue(printed, printed.contains("J Smith") && printed.contains("12.50") && printed.contains("Interest Charged for"));
		// Charge Interest fills the same design with the interest of the selected accounts: 1200 liable at 12 % a year
		ChargeInterestTableItem liable = new ChargeInterestTableItem();
		// Only a selected item with a liable amount is charged; here a single account owes 1200.
		liable.selected = true;
		liable.account = account;
		liable.liable = 1200;
		// built is used because ChargeInterestDocument loads its design from the application
		// folder itself.
		printed = built(new ChargeInterestDocument(new ChargeInterestTableItem[] { liable }, 12));
		// 12.00 equals 1200 × 12 % divided by 12, both for the account's line and for the total.
		assertTrue(printed, printed.contains("|4711|J Smith|12.00|") && printed.contains("Total interest charged|12.00|"));

		ReferredPatientsDataSource referred = new ReferredPatientsDataSource(chooser(now));
		referred.records = new Object[][] { { "Dr A Ref", "0765432", "Jan Smith", Long.valueOf(4711), stamp, Long.valueOf(9002) },
				{ "Dr A Ref", "0765432", "Piet Smith", suspense, stamp, Long.valueOf(9003) } };
		// Two rows of one referrer: the second, on the suspense account, prints SUSPENSE, and the
		// footer counts both patients.
		printed = fill("ReferredPatientsReport", referred, null);
		assertTrue(printed, printed.contains("Dr A Ref") && printed.contains("4711|") && printed.contains("SUSPENSE|")
				&& printed.contains("Patients referred: 2"));

		JasperDocument notices = FinalNoticeReport.createInstance(now, new String[0]);
		((ReportDataSource) notices.getDataSource()).records = new Object[][] { { stamp, Long.valueOf(4711), "J Smith", Double.valueOf(575.0),
				" ", "clerk" } };
		// Double 575.0 from the row prints as 575.00; the empty options array given to
		// createInstance still yields a fillable document.
		printed = fill("FinalNoticesReport", notices.getDataSource(), notices.parms);
		assertTrue(printed, printed.contains("J Smith") && printed.contains("clerk|") && printed.contains("575.00")
				&& printed.contains("Final Notices for"));

		// the audit chooser asks for a transaction type
		parms = chooser(now);
		parms.put("period", Integer.valueOf(5));
		// Both keys are overwritten on a fresh chooser map, so the other tests' maps keep period
		// 0.
		parms.put("TranType", Integer.valueOf(2));
		AuditReportDataSource audit = new AuditReportDataSource(parms);
		audit.records = new Object[][] { { Long.valueOf(77), stamp, "clerk", "Payment - cash", new BigDecimal("-300.00"), null, "R0042",
				Integer.valueOf(2), "Transaction", suspense } };
		// The same map goes to the data source and to the fill, as the audit chooser passes it.
		printed = fill("AuditReport", audit, parms);
		assertTrue(printed, printed.contains("Delete|") && printed.contains("SUSPENSE|") && printed.contains("Payment - cash")
				&& printed.contains("-300.00"));

		parms = chooser(now);
		parms.put("StartSchedule", Integer.valueOf(0));
		parms.put("EndSchedule", Integer.valueOf(7));
		// The constructor is reached by reflection with setAccessible; getDeclaredConstructor
		// needs the exact parameter types, Date, Date, Map, or it throws NoSuchMethodException.
		Constructor<StockScheduleDataSource> schedule = StockScheduleDataSource.class.getDeclaredConstructor(Date.class, Date.class, Map.class);
		schedule.setAccessible(true);
		StockScheduleDataSource scheduled = schedule.newInstance(now, now, parms);
		scheduled.records = new Object[][] { { Boolean.FALSE, Integer.valueOf(1), "7001", "Codeine 30mg", new BigDecimal("20.000"), null,
				stamp, stamp, Integer.valueOf(5) } };
		// The schedule bounds in parms reach both the data source and the design.
		printed = fill("StockScheduleReport", scheduled, parms);
		assertTrue(printed, printed.contains("Schedule 5") && printed.contains("Codeine 30mg") && printed.contains("Medicines"));

		// Stock usage: a design changed by its data source's grouping and totals before it is compiled
		// (the data source is package private, as its callers are in its package)
		Constructor<?> usage = Class.forName("za.co.galdafen.reporting.StockUsageDataSource").getDeclaredConstructor(Map.class,
				String[].class, String[].class);
		// newInstance below wraps any exception from the constructor in InvocationTargetException.
		usage.setAccessible(true);
		// The cast holds because the package-private class extends ReportDataSource; the grouping
		// array and the option code are passed as the report screen's options.
		ReportDataSource used = (ReportDataSource) usage.newInstance(chooser(now), new String[] { "Practitioner" }, new String[] { "GRPCB02" });
		used.records = new Object[][] { { Boolean.FALSE, Integer.valueOf(1), "7001", "Paracetamol 500mg", new BigDecimal("20.000"),
				new BigDecimal("115.00"), new BigDecimal("15.000"), new BigDecimal("50.00"), new BigDecimal("100.000"),
				new BigDecimal("5.00"), null, null, null } };
		// Takes the .jrxml path itself and no compiled report, so the data source can reshape the
		// design before it is compiled.
		DynamicJasperDocument dynamic = new DynamicJasperDocument("reports/StockUsageReport.jrxml", used);
		dynamic.buildReport();
		printed = text(dynamic.getJasperPrint());
		// "Practitioner: Practice" is the group header of the Practitioner grouping for a row with
		// no practitioner value.
		assertTrue(printed, printed.contains("Practitioner: Practice") && printed.contains("Medicines Billed")
				&& printed.contains("Paracetamol 500mg") && printed.contains("10.00|") && printed.contains("110.00")
				&& printed.contains("Test Practice"));

		// Admin fees: the same kind of design, grouped by practitioner with its totals; month end period.
		// Its grouping asks the practice type (loaded from the database): a general practice's
		Constructor<PracticeType> generalPractice = PracticeType.class.getDeclaredConstructor();
		generalPractice.setAccessible(true);
		// Writes a PracticeType made by its no-argument constructor straight into the shared
		// practice's type field. This stays set for any later test in the same JVM.
		Field practiceType = Practice.class.getDeclaredField("type");
		practiceType.setAccessible(true);
		practiceType.set(Practice.getInstance(), generalPractice.newInstance());
		parms = chooser(now);
		parms.put("period", Integer.valueOf(2));
		Constructor<?> fees = Class.forName("za.co.galdafen.reporting.AdminFeesDataSource").getDeclaredConstructor(Map.class,
				String[].class, String[].class);
		fees.setAccessible(true);
		// Same shape as the stock usage source: parameters, then the grouping, then the option
		// code.
		ReportDataSource adminFees = (ReportDataSource) fees.newInstance(parms, new String[] { "Practitioner" }, new String[] { "GRPCB02" });
		adminFees.records = new Object[][] { { "0000", "Admin fee", Integer.valueOf(3), new BigDecimal("45.00"), new BigDecimal("6.75"),
				new BigDecimal("0.00"), Integer.valueOf(0), null, null, null } };
		dynamic = new DynamicJasperDocument("reports/AdminFeesReport.jrxml", adminFees);
		dynamic.buildReport();
		printed = text(dynamic.getJasperPrint());
		// Period 2 on the map is what the "Month End" title is expected to follow.
		assertTrue(printed, printed.contains("Practitioner: Practice") && printed.contains("Base Fee - Admin fee")
				&& printed.contains("45.00") && printed.contains("6.75") && printed.contains("Month End Admin Fee Report for")
				&& printed.contains("Total Practice"));

		// Month to month: the chooser's "By Practitioner", rows of two months (ordered by year and month)
		// in the JDBC classes of the query; the two balances are scalar queries of their own, answered here
		parms = chooser(now);
		parms.put("period", Integer.valueOf(3));
		// Three fields are answered here and all others fall through to the row values; 1000
		// opening plus 250 movement matches the 1250 closing balance.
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
		// Rows for months 11 and 12 of 2026, which print as November and December; 920.00 plus
		// 460.00 makes the 1,380.00 expected in the totals.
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
		// The package-private data source is made by reflection; only the document's parms come
		// from BilledStockforMonth.
		ReportDataSource billed = (ReportDataSource) billedStock.newInstance(now);
		billed.records = new Object[][] { { Long.valueOf(4711), "Mr", "J", "Smith", Boolean.TRUE, Integer.valueOf(1), "7001",
				"Paracetamol 500mg", new BigDecimal("20.000"), new BigDecimal("115.00"), stamp, null } };
		printed = fill("BilledStockReport", billed, stock.parms);
		// "Mr J Smith" is expected from the row's title, initials and surname values printed
		// together.
		assertTrue(printed, printed.contains("Mr J Smith") && printed.contains("Medicines") && printed.contains("Paracetamol 500mg")
				&& printed.contains("Reversed|") && printed.contains("Items Billed to Patients in"));

		// Assistant fees: the report as the month end step makes it, two items of one bill; the patient's
		// name is loaded from the database, answered here
		parms = chooser(now);
		parms.put("period", Integer.valueOf(2));
		// The report is made only for its parms; its data source is replaced by the subclass
		// below, which answers the patient name.
		PeriodAssistantFeesReport assistants = PeriodAssistantFeesReport.createInstance(now, now, new String[0], parms);
		AssistantFeesDataSource assisted = new AssistantFeesDataSource(now, now, new String[0]) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("patientName") ? "Jan Smith" : super.getFieldValue(field);
			}
		};
		// Two items of one bill by one assistant: 300 + 200 = 500.00, VAT 45 + 30 = 75.00, and 100
		// + 0 = 100.00 in the last column, giving the summed line checked below.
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
		// Double 20 prints as "20" with no decimals, and the second row's TRUE is expected to show
		// as "Yes".
		assertTrue(printed, printed.contains("Macro: Flu visit") && printed.contains("Paracetamol 500mg") && printed.contains("20|")
				&& printed.contains("Yes|") && printed.contains("Test Practice"));

		JasperDocument patients = new PatientListReport();
		// The cast reaches records; the class of this object is also the one whose accountCount
		// field is set below.
		ReportDataSource patientRows = (ReportDataSource) patients.getDataSource();
		patientRows.records = new Object[][] { { "Smith", "Jan", "J", stamp, null, null, null } };
		// the number of accounts is a count query of its own, answered here
		Field accountCount = patientRows.getClass().getDeclaredField("accountCount");
		// getDeclaredField above searches only the data source's own class, not its superclasses;
		// setAccessible lets the test write the field whatever its access.
		accountCount.setAccessible(true);
		accountCount.set(patientRows, Integer.valueOf(3));
		printed = fill("PatientList", patientRows, patients.parms);
		// Rows are counted from records (one row) while accounts come from the field (3).
		assertTrue(printed, printed.contains("Smith|Jan|J|") && printed.contains("Patients: 1    Accounts: 3")
				&& printed.contains("Patient List"));

		JasperDocument flagged = new FlaggedAccountsReport("Flagged Accounts");
		// Every row's outstanding amount is answered as 575.0, so the two rows total 1,150.00.
		FlaggedAccountsDataSource flags = new FlaggedAccountsDataSource() {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("outstandingAmt") ? 575.0 : super.getFieldValue(field);
			}
		};
		flags.records = new Object[][] { { Long.valueOf(4711), "J Smith", Integer.valueOf(2) }, { suspense, "Suspense Account", Integer.valueOf(2) } };
		// The document is made only for its parms; the fill uses the subclass above.
		printed = fill("FlaggedAccountsReport", flags, flagged.parms);
		assertTrue(printed, printed.contains("Status: HANDED OVER") && printed.contains("SUSPENSE|") && printed.contains("1,150.00")
				&& printed.contains("Total flagged accounts: 2") && printed.contains("Test Practice"));

		// Operator: the chooser's summary and "Detailed" reports; the patient's name is loaded from the database, answered here
		JasperDocument operators = OperatorReport.createInstance(now, now, new String[0], chooser(now));
		((ReportDataSource) operators.getDataSource()).records = new Object[][] { { null, new BigDecimal("460.00"), new BigDecimal("69.000"),
				Long.valueOf(2), null }, { "Sister B", new BigDecimal("115.00"), new BigDecimal("17.250"), Long.valueOf(1), null } };
		// The summary design: a null operator name prints "Unknown / Onbekend", and 460.00 plus
		// 115.00 gives the 575.00 total.
		printed = fill("OperatorReport", operators.getDataSource(), operators.parms);
		assertTrue(printed, printed.contains("Unknown / Onbekend|2|460.00|69.00|") && printed.contains("Sister B|1|115.00")
				&& printed.contains("575.00") && printed.contains("Operator Report for") && printed.contains("Test Practice"));
		// With the "Detailed" option the factory gives parms for the detailed design, filled over
		// its own data source.
		operators = OperatorReport.createInstance(now, now, new String[] { "Detailed" }, chooser(now));
		DetailedOperatorDataSource operated = new DetailedOperatorDataSource(now, now, false) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("patientName") ? "Smith, Jan" : super.getFieldValue(field);
			}
		};
		operated.records = new Object[][] { { Long.valueOf(4711), Long.valueOf(5), "Sister B", new BigDecimal("115.00"), new BigDecimal("17.250"),
				stamp, null, stamp, Long.valueOf(9002) } };
		// 17.250 from the row prints as 17.25.
		printed = fill("DetailedOperatorReport", operated, operators.parms);
		assertTrue(printed, printed.contains("4711|Smith, Jan|9002|") && printed.contains("Sister B|115.00|17.25|")
				&& printed.contains("Operator Report for") && printed.contains("Test Practice"));

		// Location: the chooser's summary and "Detailed" reports, one place of service a row
		JasperDocument locations = LocationReport.createInstance(now, now, new String[0], chooser(now));
		((ReportDataSource) locations.getDataSource()).records = new Object[][] { { Integer.valueOf(0), new BigDecimal("460.00"),
				new BigDecimal("69.000"), null }, { Integer.valueOf(1), new BigDecimal("115.00"), new BigDecimal("17.250"), null } };
		// Each row's amount goes into the column of its place, so the total line shows 460.00 and
		// 115.00 in separate columns, and VAT 69.00 + 17.25 = 86.25.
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
		// The detailed design puts the amount in its place's column, leaving the other place
		// columns empty.
		printed = fill("LocationReport", located, locations.parms);
		assertTrue(printed, printed.contains("4711|Smith, Jan|") && printed.contains("|||115.00|17.25|") && printed.contains("Practitioner: Practice")
				&& printed.contains("Location Report for") && printed.contains("Test Practice"));

		// Procedure code: the chooser's one code, and one procedure group by practitioner; the patient's
		// name is loaded from the database, answered here
		parms = chooser(now);
		parms.put("period", Integer.valueOf(5));
		// putAll adds the chooser's single code and its name to the map that both the report and
		// the fill use.
		parms.putAll(map("group", "", "name", "Consultation", "ProcedureCode", "0190", "sourceList", "NRPL"));
		JasperDocument procedures = new ProcedureCodeReport("Procedure Code Report", now, now, new String[0], parms);
		ProcedureCodeDataSource procedure = new ProcedureCodeDataSource(now, now, "", "0190", "NRPL", false) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("patientName") ? "Smith, Jan" : super.getFieldValue(field);
			}
		};
		// Two rows of code 0190: 460 + 460 = 920.00 billed, with the second row on the suspense
		// account.
		procedure.records = new Object[][] { { null, "0190", "Consultation", new BigDecimal("460.00"), new BigDecimal("300.00"),
				new BigDecimal("160.00"), new BigDecimal("100.00"), new BigDecimal("60.00"), "NRPL", Long.valueOf(4711), Long.valueOf(5), stamp },
				{ null, "0190", "Consultation", new BigDecimal("460.00"), new BigDecimal("0"), new BigDecimal("460.00"),
						new BigDecimal("460.00"), new BigDecimal("0"), "NRPL", suspense, null, stamp } };
		printed = fill("ProcedureCodeReport", procedure, procedures.parms);
		// With the data source's last argument false, no "Practitioner:" header is expected.
		assertTrue(printed, printed.contains("4711|Smith, Jan|Consultation|460.00|300.00|160.00|100.00|60.00|")
				&& printed.contains("SUSPENSE|") && printed.contains("Total 0190: 2 billed") && printed.contains("920.00")
				&& printed.contains("0190 Consultation") && !printed.contains("Practitioner:") && printed.contains("Test Practice"));
		// The same map is reused with a group name, and the code is given empty to the data source
		// below.
		parms.put("group", "Flu visit");
		procedures = new ProcedureCodeReport("Procedure Code Report", now, now, new String[] { "By Practitioner" }, parms);
		procedure = new ProcedureCodeDataSource(now, now, "Flu visit", "", "NRPL", true) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("patientName") ? "Smith, Jan" : super.getFieldValue(field);
			}
		};
		// Two codes of one group: 460 + 115 = 575.00 for the practice, each code with its own
		// total line.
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
		// QueryRows feeds the rows through build, so the data source's grouping on load still
		// runs.
		ReportDataSource earned = QueryRows.incomePerConsultation(now, now, true, true, new Object[][] {
				{ Integer.valueOf(2026), "December", Integer.valueOf(0), new BigDecimal("920.00"), new BigDecimal("2.000"), null, Long.valueOf(2), "Rooms", Integer.valueOf(12) },
				{ Integer.valueOf(2026), "December", Integer.valueOf(1), new BigDecimal("200.00"), new BigDecimal("1.000"), null, Long.valueOf(1), "Rooms", Integer.valueOf(12) },
				{ Integer.valueOf(2026), "December", Integer.valueOf(4), new BigDecimal("80.00"), new BigDecimal("4.000"), null, Long.valueOf(1), "Rooms", Integer.valueOf(12) } });
		printed = fill("IncomePerConsultationReport", earned, income.parms);
		// The three rows share one month and venue and collapse to one line: 920 + 200 + 80 =
		// 1,200.00 over a count of 2, and 600.00 matches 1,200.00 divided by 2.
		assertTrue(printed, printed.contains("2026 December|Rooms|2|920.00|200.00|0.00|80.00|1,200.00|600.00|")
				&& printed.contains("Practitioner: Practice") && printed.contains("Total Practice|2|920.00|200.00|0.00|80.00|1,200.00|600.00|")
				&& printed.contains("Income Per Consultation Report for") && printed.contains("Test Practice"));

		// Med aid payments: its data source loads and groups the payments from the database when the report
		// is built, so the rows are the values it gives, schemes first
		JasperDocument medAidPayments = new MedAidPaymentAnalysis(now, now, chooser(now));
		// Scheme rows come first, as the data source gives them; the unallocated row goes under
		// the unmatched payers heading.
		Map<String, Object> scheme = map("schemeName", "Discovery", "aveDays", Integer.valueOf(12), "current", 920.0, "period30", null,
				"period60", null, "period90", null, "unallocated", Boolean.FALSE, "total", 920.0);
		Map<String, Object> payer = map("schemeName", "GEMS EFT", "aveDays", Integer.valueOf(95), "current", null, "period30", null,
				"period60", null, "period90", 115.0, "unallocated", Boolean.TRUE, "total", 115.0);
		// 920.00 current plus 115.00 over 90 days gives the 1,035.00 grand total.
		printed = fill("MedAidPaymentAnalysis", new JRMapCollectionDataSource(Arrays.asList(scheme, payer)), medAidPayments.parms);
		assertTrue(printed, printed.contains("Discovery|12|920.00||||920.00|")
				&& printed.contains("Payers not matched to a scheme|GEMS EFT|95||||115.00|115.00|") && printed.contains("Total|920.00|||115.00|1,035.00|") && printed.contains("Medical Aid Payment Analysis for")
				&& printed.contains("Test Practice"));

		// Procedure analysis: its data source reads the account types from the database when it is made, so
		// the parameters are the chooser's, the report's and the data source's ("by Doctor", "by Venue"), and
		// the rows the values it gives: a code billed and reversed
		parms = chooser(now);
		parms.put("period", Integer.valueOf(5));
		// byDoctor and byType are Strings while byVenue and byOperator are Booleans; each class
		// has to match the design's parameter, or the fill throws.
		parms.putAll(map("title", "Procedure Analysis Report for " + now, "Incomplete", "", "practiceName", "Test Practice", "byDoctor", "true",
				"byType", "false", "byVenue", Boolean.TRUE, "byOperator", Boolean.FALSE, "byRefDr", Boolean.FALSE));
		// total is the period's amount over 100: 920 / 9.2 = 100.00 and -460 / 9.2 = -50.00.
		Map<String, Object> billedCode = map("total", 9.2, "DoctorName", "Practice / Praktyk", "code", "0190", "description", "Consultation",
				"qty", Integer.valueOf(2), "amount", 920.0, "byType", Boolean.FALSE, "typeName", null, "tranDesc", "BILL", "venue", "Rooms");
		Map<String, Object> reversedCode = map("total", 9.2, "DoctorName", "Practice / Praktyk", "code", "0190", "description", "Consultation",
				"qty", Integer.valueOf(-1), "amount", -460.0, "byType", Boolean.FALSE, "typeName", null, "tranDesc", "BILL REVERSAL", "venue", null);
		// The reversal's null venue prints "No venue", and 2 - 1 = 1 and 920 - 460 = 460.00 give
		// the overall total.
		printed = fill("PeriodProcedureAnalysisReport", new JRMapCollectionDataSource(Arrays.asList(billedCode, reversedCode)), parms);
		assertTrue(printed, printed.contains("Practitioner: Practice / Praktyk|BILL|0190|Consultation|Rooms |2|920.00|100.00|")
				&& printed.contains("BILL REVERSAL|0190|Consultation|No venue |-1|-460.00|-50.00|Total BILL REVERSAL|-1|-460.00|")
				&& printed.contains("Total|1|460.00|") && !printed.contains("Account type") && printed.contains("Test Practice"));

		// "by Place of Service": each row fills the columns of its place (rooms, hospital, day clinic)
		Map<String, Object> rooms = map("DoctorName", "Practice / Praktyk", "code", "0190", "description", "Consultation", "qty", Integer.valueOf(2),
				"amount", 920.0, "hospqty", Integer.valueOf(0), "hospamount", 0.0, "dayclinicqty", Integer.valueOf(0), "dayclinicamount", 0.0,
				"byType", Boolean.FALSE, "typeDesc", "BILL", "venue", "Rooms");
		// A row for each place: the rooms row fills qty and amount, the hospital row hospqty and
		// hospamount.
		Map<String, Object> hospital = map("DoctorName", "Practice / Praktyk", "code", "0190", "description", "Consultation", "qty", Integer.valueOf(0),
				"amount", 0.0, "hospqty", Integer.valueOf(1), "hospamount", 460.0, "dayclinicqty", Integer.valueOf(0), "dayclinicamount", 0.0,
				"byType", Boolean.FALSE, "typeDesc", "BILL", "venue", null);
		printed = fill("PeriodProcedureAnalysisByPosReport", new JRMapCollectionDataSource(Arrays.asList(rooms, hospital)), parms);
		// Each place keeps its own columns in the totals: 2 and 920.00 in rooms, 1 and 460.00 in
		// hospital, and zeros for the day clinic.
		assertTrue(printed, printed.contains("Practitioner: Practice / Praktyk|BILL|0190|Consultation|Rooms |2|920.00|0|0.00|0|0.00|")
				&& printed.contains("0190|Consultation|No venue |0|0.00|1|460.00|0|0.00|Total BILL|2|920.00|1|460.00|0|0.00|")
				&& printed.contains("Total|2|920.00|1|460.00|0|0.00|") && printed.contains("Test Practice"));

		// Statement: the statement's parameters; a bill row and an item row with the real sub-sources
		HashMap<String, DetailedStatementDataSource.Amounts> schemes = new HashMap<String, DetailedStatementDataSource.Amounts>();
		schemes.put("Private", new DetailedStatementDataSource.Amounts());
		// A bill row carries its invoice number and diagnosis; the item row below carries code and
		// description instead.
		Map<String, Object> billRow = map("billRow", Boolean.TRUE, "invoiceNo", Long.valueOf(9002), "tranDate", now, "amount", 575.0,
				"onClaim", 0.0, "due", 575.0, "os", 575.0, "diagnosis", new DetailedStatementDiagnosis("J06.9"), "schemeTotals",
				new StatementTotalsDataSource(schemes));
		Map<String, Object> itemRow = map("billRow", Boolean.FALSE, "code", "0190", "description", "Consultation", "qty", 1.0,
				"amount", 460.0, "onClaim", 0.0, "due", 460.0, "os", 460.0, "schemeTotals", new StatementTotalsDataSource(schemes));
		// The statement's parameters: the account object, ageing buckets, bank details and a flag
		// to show diagnosis codes.
		Map<String, Object> statement = map("practiceNo", "0123456", "practiceName", "Test Practice", "showDiagCodes", Boolean.TRUE,
				"account", account, "accountNumber", "4711", "accAddr1", null, "dueCurrent", 575.0, "due30", 0.0, "due60", 0.0, "due90", 0.0,
				"onClaim", 0.0, "messages", null, "date", now, "bankDetails", bank);
		doc = document(compile("DetailedStatement"), "DetailedStatement",
				new JRMapCollectionDataSource(Arrays.asList(billRow, itemRow)), statement);
		doc.buildReport();
		printed = text(doc.getJasperPrint());
		// "Private" comes from the key of the scheme totals map given to the sub-source.
		assertTrue(printed, printed.contains("J Smith") && printed.contains("Invoice 9002") && printed.contains("J06.9")
				&& printed.contains("Consultation") && printed.contains("Private") && printed.contains("First Bank"));

		// The others: the parameters their callers put, in the callers' classes, and an empty row
		Map<String, Map<String, Object>> callers = new HashMap<String, Map<String, Object>>();
		// Each entry maps a design name to its caller's parameters, filled over one empty row;
		// only the practice name is checked, but any parameter of the wrong class would make the
		// fill throw.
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
		// Set on a fresh chooser map, so the other entries keep their own maps.
		parms.put("DayEndReport", true);
		callers.put("PriceVarianceReport", new PricingVarianceReportDataSource(parms).getParameters());
		callers.put("DebitNoteReport", map("reportDate", now, "reportEndDate", now, "period", Integer.valueOf(2), "title",
				"Debit Note Report", "Incomplete", "", "practiceName", "Test Practice"));
		callers.put("BillItemsReport", new BilledItemsReportDataSource(now, now, chooser(now)).getParameters());
		parms = chooser(now);
		parms.put("MonthEndReport", true);
		callers.put("PriceVarianceSummaryReport", new PricingVarianceSummaryReportDataSource(parms).getParameters());
		// Only code and full name are overridden, enough for the item usage report's parms.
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
		// HashMap order is unspecified; each design is compiled and filled on its own, so the
		// order does not matter.
		for (Map.Entry<String, Map<String, Object>> caller : callers.entrySet()) {
			doc = document(compile(caller.getKey()), caller.getKey(), new JREmptyDataSource(), caller.getValue());
			doc.buildReport();
			assertTrue(caller.getKey(), text(doc.getJasperPrint()).contains("Test Practice"));
		}

		// a parameter of another class than the design's is refused
		try {
			// The chooser's reportDate given as a String; the design declares a Date, so the fill
			// is expected to throw.
			document(compile("GRNReport"), "GRNReport", new JREmptyDataSource(), map("reportDate", "today")).buildReport();
			assertTrue("a String for the Date parameter reportDate was taken", false);
		} catch (JRException e) {
			// The message must name the mismatched parameter.
			assertTrue(e.getMessage(), e.getMessage().contains("reportDate"));
		}
	}

	// ---- Stock and supplier designs

	/** The rows of a data source, with the fields it looks up in the database (the medicine's) answered here. */
	private static JRDataSource answering(final JRDataSource rows, final Map<String, Object> answers) {
		// Field names in answers win over the wrapped rows even where those rows have the field
		// too; next is passed through, so every row gets the same answers.
		return new JRDataSource() {
			public boolean next() throws JRException {
				return rows.next();
			}

			public Object getFieldValue(JRField field) throws JRException {
				return answers.containsKey(field.getName()) ? answers.get(field.getName()) : rows.getFieldValue(field);
			}
		};
	}

	/** A document's data source given the rows of its query, in the JDBC classes of its columns. */
	private static ReportDataSource rows(JRDataSource ds, Object[]... records) {
		((ReportDataSource) ds).records = records;
		// Sets the records on the same object and returns it, so a non-ReportDataSource fails the
		// cast.
		return (ReportDataSource) ds;
	}

	private static ReportDataSource packagePrivate(String name, Map<String, Object> parms) throws Exception {
		// Looks up a class of the stock.ui package by simple name and its Map constructor, which
		// is made accessible.
		Constructor<?> made = Class.forName("za.co.galdafen.stock.ui." + name).getDeclaredConstructor(Map.class);
		made.setAccessible(true);
		return (ReportDataSource) made.newInstance(parms);
	}

	@Test
	public void stockAndSupplierDesignsFillWithTheirDataSourcesValues() throws Exception {
		Date now = new Date();
		Timestamp stamp = new Timestamp(now.getTime());
		// Quantities and prices at three decimals; 60.000 is expected to print as 60 and 115.000
		// as 115.00.
		BigDecimal two = new BigDecimal("2.000"), sixty = new BigDecimal("60.000"), price = new BigDecimal("115.000");
		Map<String, Object> described = map("stockDescription", "Paracetamol 500mg");

		// Goods transfer note, as the stock reports make it for the chosen transfer
		JasperDocument doc = new TransferReport(7L, chooser(now));
		// The row goes into the document's own data source, and the stock description comes from
		// the answers.
		String printed = fill("TransferReport", answering(rows(doc.getDataSource(), new Object[] { "Pharma Ltd", stamp, "7001", two, sixty,
				price, null, null, "B1", stamp, "7", stamp }), described), doc.parms);
		// "Reference: 7" follows the transfer id passed to the report.
		assertTrue(printed, printed.contains("Test Practice|Goods Transfer Note") && printed.contains("Transfer:|7|")
				&& printed.contains("Pharma Ltd") && printed.contains("Paracetamol 500mg|2|60|115.00|15.00|Total|115.00|15.00|Reference: 7"));

		// Stock take: the sheet to count on and the variance of an item counted as one pack of 30
		Medicine paracetamol = new Medicine() {
			// Overrides name, pack size 30 and cost price 60, so the stock take needs no database
			// lookups for them.
			@Override
			public String getFullName() {
				return "Paracetamol 500mg";
			}

			@Override
			public double getDispensingPackSize() {
				return 30;
			}

			@Override
			public double getCostPrice() {
				return 60;
			}
		};
		// StockTake's no-argument constructor and its items field are reached by reflection; the
		// take holds just the counted line.
		Constructor<StockTake> newTake = StockTake.class.getDeclaredConstructor();
		newTake.setAccessible(true);
		StockTake take = newTake.newInstance();
		StockTakeLineItem counted = new StockTakeLineItem(new StockItem(paracetamol));
		// One pack counted: with a pack size of 30 this is 30 units, which the sheet and the
		// variance report show.
		counted.setPacks(1);
		Field items = StockTake.class.getDeclaredField("items");
		items.setAccessible(true);
		items.set(take, new StockTakeLineItem[] { counted });
		doc = new StockTakeSheet(take);
		printed = fill("StockSheet", doc.getDataSource(), doc.parms);
		// One item to count, listed with its pack size and zeros.
		assertTrue(printed, printed.contains("Paracetamol 500mg|30|0|0|0|") && printed.contains("Items to count: 1"));
		Constructor<StockVarianceReport> variance = StockVarianceReport.class.getDeclaredConstructor(StockTake.class);
		variance.setAccessible(true);
		doc = variance.newInstance(take);
		printed = fill("StockVarianceReport", doc.getDataSource(), doc.parms);
		// Nothing on hand against 30 counted; 69.00 matches the cost price 60 plus 15 %.
		assertTrue(printed, printed.contains("Paracetamol 500mg|0|30|69.00|") && printed.contains("Items with a variance: 1|69.00|"));

		doc = new StockOnHandReport(now);
		// Cost, VAT and value are answered per row: 120.00 + 18.00 = 138.00, and with one row the
		// totals equal it.
		printed = fill("StockOnHandReport", answering(rows(doc.getDataSource(), new Object[] { "7001", null, sixty }), map("stockItem",
				"Paracetamol 500mg (30 PACK)", "index", "P", "nappi", "7000001", "unitDesc", "", "cost", 120.0, "vat", 18.0, "value", 138.0)), doc.parms);
		assertTrue(printed, printed.contains("P|7001|Paracetamol 500mg (30 PACK)|7000001|60|120.00|18.00|138.00|")
				&& printed.contains("Total (1 items)|120.00|18.00|138.00|"));

		// Low stock: its data source looks each item's medicine up as it moves to the row, so the row is the values it gives
		doc = new LowStockReport(null, true);
		// ave is 50 / 6, expected as 8.33; the pack size 30.0 shows in brackets after the name.
		Map<String, Object> low = map("stockCode", "7001", "stockItem", "Paracetamol 500mg", "packsize", 30.0, "packQty", new BigDecimal("30.000"),
				"qty", new BigDecimal("10.000"), "min", sixty, "max", new BigDecimal("120.000"), "period6Qty", new BigDecimal("50.000"), "ave", 50.0 / 6,
				"shortageInPacks", 2.0);
		printed = fill("LowStockReport", new JRMapCollectionDataSource(Arrays.asList(low)), doc.parms);
		assertTrue(printed, printed.contains("7001|Paracetamol 500mg (30)||||||50|8.33|10|60|120|2|")
				&& printed.contains("Items below their minimum level: 1") && printed.contains("Low Stock Level Report"));

		// Supplier history: two goods received notes of the chosen supplier (the practice is not VAT registered: no VAT)
		Supplier pharma = new Supplier();
		pharma.setSupplierName("Pharma Ltd");
		doc = new SupplierReport(pharma, chooser(now));
		// Two notes of one supplier, each 115.000; the second has a null expiry date.
		printed = fill("SupplierReport", answering(rows(doc.getDataSource(), new Object[] { "Pharma Ltd", "GRN7", stamp, "7001", two, sixty, price,
				null, null, "B1", stamp, "GRN7", stamp, "clerk" }, new Object[] { "Pharma Ltd", "GRN8", stamp, "7001", two, sixty, price, null, null,
				"B2", null, "GRN8", stamp, "clerk" }), described), doc.parms);
		// 115.00 + 115.00 = 230.00 in the supplier total; the empty cells where VAT would be
		// follow the heading's note that there is none.
		assertTrue(printed, printed.contains("Verslag|Pharma Ltd|") && printed.contains("|G.R.N. GRN7 received ") && printed.contains("Paracetamol 500mg|B2||2|60|115.00||")
				&& printed.contains("Total G.R.N. GRN8|115.00||Total|230.00||"));

		doc = new StockExpiryReport();
		// One batch dated at epoch 0, long past, and one a year ahead (365 days of 86,400,000 ms);
		// only the first is marked Expired.
		printed = fill("StockExpiryReport", rows(doc.getDataSource(), new Object[] { "7001", "Paracetamol 500mg", "B1", new Timestamp(0), sixty },
				new Object[] { "7001", "Paracetamol 500mg", "B2", new Timestamp(now.getTime() + 86400000L * 365), sixty }), doc.parms);
		assertTrue(printed, printed.contains("|7001|Paracetamol 500mg|B1|60|Expired|") && printed.contains("B2|60||")
				&& printed.contains("Batches: 2, expired: 1"));

		// Stock movement: the balance brought forward, a sale and an adjustment with its reason, a running balance
		Map<String, Object> parms = chooser(now);
		parms.put("period", Integer.valueOf(5));
		// The factory takes the period as 5 too, alongside the map.
		doc = PeriodStockAuditReport.createInstance(now, now, null, 5, parms);
		// Balance brought forward 60, then a sale of -25 and a breakage of -5, giving running
		// balances of 35 and 30.
		printed = fill("StockAuditReport", answering(rows(doc.getDataSource(), new Object[] { null, "7001", null, stamp, sixty, null, null, null,
				null, null, null, null, null, null }, new Object[] { Long.valueOf(11), "7001", null, stamp, new BigDecimal("-25.000"), null,
				Integer.valueOf(2), null, null, price, null, "9002", "clerk", null }, new Object[] { Long.valueOf(12), "7001", null, stamp,
				new BigDecimal("-5.000"), null, Integer.valueOf(0), null, null, null, null, null, "clerk", "Breakage" }), map("itemDesc",
				"Paracetamol 500mg")), doc.parms);
		// The breakage reason is printed in place of the transaction type, and the carried balance
		// of 30 closes the item.
		assertTrue(printed, printed.contains("7001 Paracetamol 500mg|") && printed.contains("|BALANCE B/F||||60|60|")
				&& printed.contains("|SOLD|9002|||-25|35|115.00|clerk|") && printed.contains("|Breakage||||-5|30||clerk|Balance c/f 7001|30|")
				&& printed.contains("Stock Movement Report for"));

		doc = new StockAdjustmentReport(now);
		printed = fill("StockAdjustmentReport", answering(rows(doc.getDataSource(), new Object[] { "7001", null, new BigDecimal("-5.000"), stamp,
				"clerk" }), map("stockItem", "Paracetamol 500mg", "index", "P", "user", "clerk", "value", -11.5)), doc.parms);
		// A -5 adjustment with its value answered as -11.50 makes both the line and the footer
		// total.
		assertTrue(printed, printed.contains("|7001|Paracetamol 500mg|-5|clerk|-11.50|Adjustments: 1|-11.50|"));

		// Purchases of the month: a goods received note and a transfer of one supplier
		doc = MonthSupplierPurchasesReport.createInstance(now, null);
		// The last value is G in the first row and T in the second; the two rows print under a
		// G.R.N. heading and a transfer heading.
		printed = fill("SupplierPurchasesReport", answering(rows(doc.getDataSource(), new Object[] { "Pharma Ltd", "GRN7", stamp, "7001", two,
				sixty, price, null, null, "B1", stamp, Integer.valueOf(1), stamp, "clerk", "G" }, new Object[] { "Pharma Ltd", "7", stamp, "7001", two,
				sixty, price, null, null, null, null, Integer.valueOf(1), stamp, "clerk", "T" }), described), doc.parms);
		// Each note is 115.00, so the supplier and the month both total 230.00.
		assertTrue(printed, printed.contains("Total G.R.N. GRN7|115.00||Transfer 7 of ") && printed.contains("Total transfer 7|115.00||")
				&& printed.contains("Total Pharma Ltd|230.00||Total for the month|230.00||"));

		parms = chooser(now);
		// line numbers count from 0
		ReportDataSource transfers = rows(packagePrivate("SupplierTransfersDataSource", parms), new Object[] { "Pharma Ltd", Long.valueOf(7),
				stamp, "7001", two, sixty, price, Integer.valueOf(0), stamp, "clerk" });
		printed = fill("SupplierTransfersReport", answering(transfers, described), parms);
		// The line number 0 in the row prints as 1.
		assertTrue(printed, printed.contains("Transfer 7 of ") && printed.contains("1|Paracetamol 500mg|2|60|115.00||Total transfer 7|115.00||")
				&& printed.contains("Monthly Transfers Report for"));

		parms = chooser(now);
		// The chosen medicine goes into parms, which reach both the data source and the fill.
		parms.put("Medicine", "7001");
		ReportDataSource suppliers = rows(packagePrivate("ItemSupplierDataSource", parms), new Object[] { "Pharma Ltd", "GRN7", stamp, "7001", two,
				sixty, price, null, null, "B1", stamp, "GRN7", stamp, "1 Main Rd", null, "Cape Town", "7700", null, "021 555 0101", null, null });
		printed = fill("ItemSupplierReport", answering(suppliers, described), parms);
		// Address parts are joined with ", ", and a null second line leaves an empty part: "1 Main
		// Rd, , Cape Town, 7700".
		assertTrue(printed, printed.contains("Pharma Ltd|1 Main Rd, , Cape Town, 7700|Tel: 021 555 0101 ")
				&& printed.contains("GRN7|Paracetamol 500mg|B1|") && printed.contains("Total Pharma Ltd|115.00||"));

		// the graph: as StockReportsStep makes it, the movements of each day and type
		parms = chooser(now);
		parms.putAll(map("Medicine", "7001", "title", "Stock Item Graph", "practiceName", "Test Practice"));
		// The document is made as StockReportsStep makes it, with the medicine code and the title
		// in parms.
		doc = new StockItemGraph("7001", parms);
		printed = fill("StockItemGraph", rows(doc.getDataSource(), new Object[] { stamp, Integer.valueOf(1), sixty }, new Object[] { stamp,
				Integer.valueOf(2), new BigDecimal("-25.000") }), doc.parms);
		// Received 60 and sold -25 give a net movement of 35.
		assertTrue(printed, printed.contains("|Received|60|") && printed.contains("|Sold|-25|Net movement|35|"));

		doc = za.co.galdafen.reporting.DailyAllItemsUsageReport.createInstance(now, chooser(now));
		printed = fill("AllItemsUsageReport", rows(doc.getDataSource(), new Object[] { "7001", "Paracetamol 500mg", 60.0, new BigDecimal("230.00"),
				2.0, new BigDecimal("7.67") }), doc.parms);
		// The single row sets both the line and the totals: 230.00 billed and 7.67 average.
		assertTrue(printed, printed.contains("7001|Paracetamol 500mg|60|230.00|2|7.67|Total (1 items)|230.00|7.67|")
				&& printed.contains("Items Billed on"));
	}

	// ---- Statistical reports (Statistical, More Statistical, Location / Operator > Venue, WCA) ----

	/** Rows as a data source gives them: the field names, comma separated, and a row of values each. */
	private static JRDataSource rows(String fields, Object[]... values) {
		// Turns each values array into a map keyed by the comma-separated names, trimmed. A row
		// shorter than the names fails with ArrayIndexOutOfBoundsException, and values beyond the
		// names are dropped.
		List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
		for (Object[] row : values) {
			Map<String, Object> m = new HashMap<String, Object>();
			// The names are split again for every row; they are the same each time.
			String[] names = fields.split(",");
			for (int i = 0; i < names.length; i++) {
				m.put(names[i].trim(), row[i]);
			}
			list.add(m);
		}
		return new JRMapCollectionDataSource(list);
	}

	@Test
	public void statisticalDesignsFillWithTheirRows() throws Exception {
		Date now = new Date();
		Timestamp stamp = new Timestamp(now.getTime());
		Long account = Long.valueOf(4711);
		Long suspense = Long.valueOf(-9999999L);

		// the reports over one query: the documents as their callers make them, the query's rows
		JasperDocument doc = new za.co.galdafen.reporting.DrugUsageReport("Drugs Used By Report", now, now, chooser(now), "7001");
		((ReportDataSource) doc.getDataSource()).records = new Object[][] { { stamp, account, "J SMITH", "A Doctor", 20.0, 115.0 },
				{ stamp, suspense, "P SMITH", null, 10.0, 57.5 } };
		// Quantities 20 + 10 = 30 and amounts 115.00 + 57.50 = 172.50 over two bills.
		String printed = fill("DrugUsageReport", doc.getDataSource(), doc.parms);
		assertTrue(printed, printed.contains("Medicine: 7001") && printed.contains("4711|J SMITH|A Doctor|20|115.00|")
				&& printed.contains("SUSPENSE|P SMITH") && printed.contains("Total: 2 bills|30|172.50|") && printed.contains("Drugs Used By Report for"));

		// Both kinds are chosen, so the footer counts one email and one SMS.
		doc = new za.co.galdafen.reporting.EmailSMSReport(now, now, chooser(now), new String[] { "Email", "SMS" });
		((ReportDataSource) doc.getDataSource()).records = new Object[][] {
				{ stamp, "Email", account, "SMITH, J MR", "jan@example.org", "account.statement", "Sent" },
				{ stamp, "SMS", account, "SMITH, J MR", "0821234567", "message", null } };
		printed = fill("EmailSMSReport", doc.getDataSource(), doc.parms);
		assertTrue(printed, printed.contains("|Email|4711|SMITH, J MR|jan@example.org|account.statement|Sent|")
				&& printed.contains("Emails sent: 1    SMS sent: 1    Total: 2") && printed.contains("Test Practice"));

		doc = new za.co.galdafen.reporting.WCAOutstandingClaimsReport("WCA Outstanding Claims");
		((ReportDataSource) doc.getDataSource()).records = new Object[][] {
				{ "Compensation Commissioner", account, "J SMITH", "WCA/77", Long.valueOf(9001), stamp, 575.0, 575.0 },
				{ "Compensation Commissioner", account, "J SMITH", null, Long.valueOf(9004), stamp, 300.0, 100.0 } };
		printed = fill("WCAOutstandingClaimsReport", doc.getDataSource(), doc.parms);
		// Claimed 575 + 300 = 875.00 and outstanding 575 + 100 = 675.00 over two claims.
		assertTrue(printed, printed.contains("4711|J SMITH|WCA/77|9001|") && printed.contains("Total Compensation Commissioner: 2 claims|875.00|675.00|")
				&& printed.contains("WCA Outstanding Claims"));

		Map<String, Object> parms = chooser(now);
		// The same parms map goes to the data source and to the fill; the null and the empty array
		// are passed as the report screen's other options.
		ReportDataSource items = new za.co.galdafen.reporting.WCAOutstandingItemsDataSource(parms, now, now, null, new String[0]);
		items.records = new Object[][] { { "Compensation Commissioner", account, "J SMITH", Long.valueOf(9001), stamp, "0190", "Consultation",
				new BigDecimal("460.00"), new BigDecimal("460.00") } };
		printed = fill("WCAOutstandingItemsReport", items, parms);
		assertTrue(printed, printed.contains("|0190|Consultation|460.00|460.00|") && printed.contains("Total: 1 items|460.00|460.00|")
				&& printed.contains("WCA Outstanding Bill Items for"));

		// Venue: in summary one line a venue, the rows sorted by venue; "Detailed" bill by bill
		parms = chooser(now);
		// Venue is put as null, which the report's factory and the design receive as no venue
		// chosen.
		parms.put("Venue", null);
		doc = za.co.galdafen.reporting.VenueReport.createInstance(now, now, new String[0], parms);
		ReportDataSource venues = new za.co.galdafen.reporting.DetailedVenueDataSource(now, now, false, null) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				return field.getName().equals("patientName") ? "SMITH, JAN" : super.getFieldValue(field);
			}
		};
		// Two Rooms bills, 460 + 115 = 575.00 with VAT 60 + 15 = 75.00, and one with no venue of
		// 300.00 and 39.13; the totals are 875.00 and 114.13.
		Object[][] billed = { { account, Long.valueOf(1), "Rooms", new BigDecimal("460.00"), new BigDecimal("60.000"), stamp, null, stamp, Long.valueOf(9001) },
				{ suspense, Long.valueOf(1), null, new BigDecimal("300.00"), new BigDecimal("39.130"), stamp, null, stamp, Long.valueOf(9002) },
				{ account, Long.valueOf(1), "Rooms", new BigDecimal("115.00"), new BigDecimal("15.000"), stamp, null, stamp, Long.valueOf(9003) } };
		venues.records = billed;
		// The summary fill reads the detailed data source's rows too, one line for each venue.
		printed = fill("VenueReport", venues, doc.parms);
		assertTrue(printed, printed.contains("|Rooms|2|575.00|75.00|Unknown / Onbekend|1|300.00|39.13|Total: 3 bills|875.00|114.13|")
				&& !printed.contains("Practitioner:") && printed.contains("Venue Report for"));
		// Records are set again and the cursor rewound, because the first fill left it at the end.
		venues.records = billed;
		venues.moveFirst();
		printed = fill("DetailedVenueReport", venues, doc.parms);
		// Bills are grouped by venue, with Rooms totalled at 575.00 and 75.00.
		assertTrue(printed, printed.contains("Venue: Rooms|") && printed.contains("|9003|4711|SMITH, JAN|") && printed.contains("|9002|SUSPENSE|")
				&& printed.contains("Total Rooms: 2 bills|575.00|75.00|"));

		// Scheme statistics by administrator: interest bills apart from the scheme's others
		doc = za.co.galdafen.reporting.PeriodSchemeStatisticsReport.createInstance(now, now, new String[] { "by Administrator" }, chooser(now));
		((ReportDataSource) doc.getDataSource()).records = new Object[][] {
				{ null, "OTHER", "Compensation Commissioner", Integer.valueOf(2), 875.0, 500.0, 0.0, 0.0, "STD" },
				{ null, "OTHER", "Compensation Commissioner", Integer.valueOf(1), 12.5, 0.0, 0.0, 0.0, "TINTEREST" },
				{ null, "UNALLOCATED", null, Integer.valueOf(1), 300.0, 0.0, 100.0, -15.0, "STD" } };
		// The TINTEREST row prints apart as the scheme's interest line; a null scheme name prints
		// as Private.
		printed = fill("PeriodSchemeStatisticsReport", doc.getDataSource(), doc.parms);
		// OTHER totals 2 + 1 = 3 bills and 875.00 + 12.50 = 887.50; with the private row, 4 bills
		// and 1,187.50.
		assertTrue(printed, printed.contains("Administrator: OTHER|Compensation Commissioner|2|875.00|500.00|")
				&& printed.contains("Compensation Commissioner - Interest|1|12.50|") && printed.contains("Total OTHER|3|887.50|500.00|0.00|0.00|")
				&& printed.contains("Private|1|300.00|0.00|100.00|-15.00|") && printed.contains("Total|4|1,187.50|500.00|100.00|-15.00|")
				&& !printed.contains("Practitioner:"));

		// Diagnoses: their data source reads the account types from the database when it is made,
		// so the rows are the values it gives (total: the diagnoses of the period over 100)
		parms = chooser(now);
		parms.putAll(map("title", "Diagnosis Analysis Report for", "practiceName", "Test Practice", "byDoctor", "true", "byType", "false"));
		String diagnoses = "total, DoctorName, typeName, code, description, qty, patientName, accountId, tel, cell";
		// total 0.04: three diagnoses give 3 / 0.04 = 75.00, and both rows together give 4 / 0.04
		// = 100.00.
		Object[][] diagnosed = { { 0.04, "Practice / Praktyk", null, "J06.9", "Acute upper respiratory infection", 3, "SMITH, JAN", "4711", null, "0821234567" },
				{ 0.04, "Practice / Praktyk", null, "J06.9", "Acute upper respiratory infection", 1, "SMITH, PIET", "SUSPENSE", "0215551234", null } };
		// This design gets only the first row.
		printed = fill("PeriodDiagnosisReport", rows(diagnoses, diagnosed[0]), parms);
		assertTrue(printed, printed.contains("Practitioner: Practice / Praktyk|J06.9|Acute upper respiratory infection|3|75.00|")
				&& printed.contains("Total Practice / Praktyk|3|") && !printed.contains("Account type"));
		// The patient design gets both rows, one line for each patient under the code.
		printed = fill("PeriodPatDiagnosisReport", rows(diagnoses, diagnosed), parms);
		assertTrue(printed, printed.contains("J06.9 Acute upper respiratory infection|4711|SMITH, JAN||0821234567|3|")
				&& printed.contains("SUSPENSE|SMITH, PIET|0215551234||1|Total J06.9: 2 patients|4|100.00|"));

		// Script analysis: a design changed by its data source's grouping and totals before it is compiled
		za.co.galdafen.reporting.PeriodScriptAnalysisDataSource scripts = new za.co.galdafen.reporting.PeriodScriptAnalysisDataSource(chooser(now),
				new String[] { "Practitioner", "Scheme" }, new String[] { "GRPCB02" });
		// Two scripts with 3 items (1.50 items and 115.00 for each) and one with 1 item; the
		// practice totals 3 scripts, 4 items, 1.33 and 330.00 over 3 = 110.00.
		scripts.records = new Object[][] { { null, "Compensation Commissioner", null, Integer.valueOf(2), 230.0, Integer.valueOf(3) },
				{ null, "Private", null, Integer.valueOf(1), 100.0, Integer.valueOf(1) } };
		// The grouping is by Practitioner then Scheme, so each scheme header sits inside the
		// practitioner group.
		DynamicJasperDocument dynamic = new DynamicJasperDocument("reports/PeriodScriptAnalysisReport.jrxml", scripts);
		dynamic.buildReport();
		printed = text(dynamic.getJasperPrint());
		assertTrue(printed, printed.contains("Practitioner: Practice|Scheme: Compensation Commissioner|2|3|1.50|230.00|115.00|Scheme: Private|1|1|")
				&& printed.contains("Total Practice|3|4|1.33|330.00|110.00|") && printed.contains("Script Analysis for"));
		// "Detailed": the medicine is looked up in the database as each row is read, so the rows are its values
		parms = chooser(now);
		parms.putAll(map("title", "Script Analysis for", "practiceName", "Test Practice", "showTotals1", Boolean.TRUE));
		// Item numbers 1 + 2 = 3, quantities 20 + 30 = 50 and charges 115.00 + 90.00 = 205.00 in
		// the script's total.
		printed = fill("DetailedScriptAnalysisReport", rows("keyLabel1, keyValue1, medicine, itemNo, quantity, charged",
				new Object[] { "Script", "S100", "PARACETAMOL 500MG", 1, 20, 115.0 }, new Object[] { "Script", "S100", "IBUPROFEN 200MG", 2, 30, 90.0 }), parms);
		assertTrue(printed, printed.contains("Script: S100|PARACETAMOL 500MG|1|20|115.00|IBUPROFEN 200MG|2|30|90.00|Total S100|3|50|205.00|"));

		// Bills, patients billed and 0181H: their data sources look each row's account, patient or bill
		// up in the database, so the rows are the values they give; the parameters are the reports'
		doc = new za.co.galdafen.reporting.BillsReport(now, now, new String[0], chooser(now));
		printed = fill("BillsForMonthReport", rows("accountNo, accountName, totalAmount, medicalAid", new Object[] { "4711", "SMITH, J MR",
				new BigDecimal("875.00"), "Compensation Commissioner" }, new Object[] { "SUSPENSE", null, new BigDecimal("20.00"), null }), doc.parms);
		// 875.00 + 20.00 = 895.00 over two accounts; the null name leaves its cell empty.
		assertTrue(printed, printed.contains("4711|SMITH, J MR|Compensation Commissioner|875.00|SUSPENSE|") && printed.contains("Total: 2 accounts|895.00|")
				&& printed.contains("Bills Report for"));
		String patientFields = "DoctorName, schemeName, accountId, patientName, newPatient, firstBill, lastBill, thisPeriod, thisPeriodAmount, os, byDoctor, "
				+ "billNo, patientCount, totPatCount";
		// One new and one existing patient: visits 2 + 1 = 3 and amounts 875 + 100 = 975.00.
		Object[][] patients = { { "Dr A", null, "4711", "SMITH, J MR", "New Patients Billed", now, now, 2, 875.0, 775.0, true, 9001L, 1, 1 },
				{ "Dr A", null, "4712", "JONES, P MRS", "Existing Patients Billed", now, now, 1, 100.0, 0.0, true, 9003L, 1, 1 } };
		doc = za.co.galdafen.reporting.PatientStatisticsReport.createInstance(now, now, new String[0], chooser(now));
		printed = fill("PatientStatisticsReport", rows(patientFields, patients), doc.parms);
		assertTrue(printed, printed.contains("Practitioner: Dr A|4711|SMITH, J MR|Yes|") && printed.contains("Total Dr A: 2 patients|3|975.00|")
				&& printed.contains("New Patients Billed: 1    Existing Patients Billed: 1") && printed.contains("Patients Billed Report for"));
		// The same rows and parms fill the detailed design, which lists each bill.
		printed = fill("DetailedPatientsBilledReport", rows(patientFields, patients), doc.parms);
		assertTrue(printed, printed.contains("|9001|4711|SMITH, J MR|Yes|") && printed.contains("Total Dr A: 2 bills, new patients 1, existing 1|3|975.00|"));
		// The last argument 2 is passed as the report's caller gives it.
		doc = za.co.galdafen.reporting.Period0181HReport.createInstance(now, now, 2);
		printed = fill("Period0181HReport", rows("date, patient, dob, mainMember, medAidNo, amount", new Object[] { stamp, "SMITH, JAN MR", now,
				"SMITH, JAN MR", "12345", 300.0 }), doc.parms);
		// The practice address from compiler() is joined as "1 Main Road, Rondebosch, Cape Town
		// 7700".
		assertTrue(printed, printed.contains("|SMITH, JAN MR|") && printed.contains("|12345|300.00|Total: 1 items|300.00|")
				&& printed.contains("1 Main Road, Rondebosch, Cape Town 7700") && printed.contains("0181H Report for"));

		// Patient due per medical aid: its data source reads the outstanding bills when the report is built
		doc = za.co.galdafen.reporting.PatientDuePerMedAidReport.createInstance();
		printed = fill("PatientDuePerMedAidReport", rows("medAid, account, filingRef, patientName, amount, flag",
				new Object[] { "", "4711", "F12", "SMITH, JAN", 200.0, true }, new Object[] { "Discovery", "SUSPENSE", null, "SMITH, PIET", 50.0, false }), doc.parms);
		// An empty medical aid prints "None / Geen"; 200 + 50 = 250.00 over two patients.
		assertTrue(printed, printed.contains("Medical aid: None / Geen|4711|F12|SMITH, JAN|200.00|") && printed.contains("Total Discovery: 1 patients|50.00|")
				&& printed.contains("Total: 2 patients|250.00|") && printed.contains("Patient Due Per Medical Aid Report"));

		// Billed items by scheme: the data source sums a month's item types per scheme
		// (given in place of the query, as the data source groups them as it loads them)
		doc = za.co.galdafen.reporting.BilledItemsSummaryBySchemeReport.createInstance(now, now, new String[0], chooser(now));
		// A month's item kinds summed per scheme: 460.00 and 115.00 for one scheme make 575.00,
		// and 300.00 is on its own line.
		ReportDataSource byScheme = QueryRows.billedItemsSummaryByScheme(now, now, false, new Object[][] {
				{ Integer.valueOf(2026), "December", Integer.valueOf(0), new BigDecimal("460.00"), 1.0, null, Long.valueOf(1), "Compensation Commissioner", 12 },
				{ Integer.valueOf(2026), "December", Integer.valueOf(4), new BigDecimal("115.00"), 20.0, null, Long.valueOf(1), "Compensation Commissioner", 12 },
				{ Integer.valueOf(2026), "December", Integer.valueOf(1), new BigDecimal("300.00"), 1.0, null, Long.valueOf(1), "Private", 12 } });
		printed = fill("BilledItemsSummaryBySchemeReport", byScheme, doc.parms);
		assertTrue(printed, printed.contains("2026 December|Compensation Commissioner|460.00|0.00|0.00|115.00|0.00|575.00|Private|0.00|300.00|")
				&& printed.contains("Total|460.00|300.00|0.00|115.00|0.00|875.00|") && !printed.contains("Practitioner:"));
	}

	// ---- Patient documents, liability lists and the detailed period end ----

	/** The document as its class makes and builds it, its design compiled here and found in the application folder. */
	private static String built(JasperDocument doc) throws Exception {
		// Each call makes a new temporary application folder with a reports directory inside.
		java.io.File app = java.nio.file.Files.createTempDirectory("app").toFile();
		new java.io.File(app, "reports").mkdir();
		// The document's jasperFile with its leading "reports/" and trailing ".jasper" stripped
		// names the .jrxml to compile; the compiled report is saved at jasperFile under the new
		// folder.
		JRSaver.saveObject(compile(doc.jasperFile.replaceAll("^reports/|\\.jasper$", "")), new java.io.File(app, doc.jasperFile));
		String home = System.getProperty(Utils.APPLICATION_FOLDER_PROPERTY);
		System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, app.getPath());
		try {
			doc.buildReport();
		} finally {
			// System.setProperty rejects a null value, so a property that was unset is cleared
			// instead of restored.
			if (home == null) {
				System.clearProperty(Utils.APPLICATION_FOLDER_PROPERTY);
			} else {
				System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, home);
			}
		}
		return text(doc.getJasperPrint());
	}

	/** Rows of the values a data source gives where it reads them from the database. */
	@SafeVarargs
	private static JRDataSource rows(Map<String, ?>... rows) {
		// A Map varargs parameter is a generic array; @SafeVarargs marks that the method only
		// reads it, which a private static method may declare.
		return new JRMapCollectionDataSource(Arrays.asList(rows));
	}

	@Test
	public void patientDocumentsAndDetailedPeriodEndFill() throws Exception {
		Date now = new Date();
		Timestamp stamp = new Timestamp(now.getTime());
		Long suspense = Long.valueOf(-9999999L);
		Account account = new Account();
		account.setNumber(4711);
		account.setName("J Smith");
		Patient patient = new Patient();
		patient.setSurname("Smith");
		patient.setFullNames("Jan");
		patient.setTitle("Mr");
		patient.setDateOfBirth(stamp);
		patient.setAccount(account);

		// Patient notes: the report as the notes step makes it, a note in place of the notes file
		PatientNotesReport notes = new PatientNotesReport("Patient Notes Report", now, now,
				map("reportDate", now, "title", "Patient Notes", "practiceName", "Test Practice"), patient);
		((ReportDataSource) notes.getDataSource()).records = new Object[][] { { stamp, "Allergic to penicillin" } };
		// The report's records are one row of date and note text, used in place of reading the
		// notes file.
		String printed = fill("PatientNotesReport", notes.getDataSource(), notes.parms);
		// The patient header and account number come from the patient and its account, not from
		// the rows.
		assertTrue(printed, printed.contains("Patient: Smith, Jan Mr") && printed.contains("Account: 4711")
				&& printed.contains("Allergic to penicillin") && printed.contains("Test Practice"));

		// Bill history: a bill and its item as the data source gives them (it reads the bills from the database)
		Map<String, Object> bill = map("name", "Jan Smith", "tranNo", Long.valueOf(9002), "tranDate", now, "accountNo", "4711",
				"description", "", "diagnosis", "J06.9", "bill", true, "amount", 575.0, "onClaim", 460.0, "due", 115.0, "unallocated", -0.0);
		// accountNo is the String "null" on the item row; the item's line is checked without it.
		Map<String, Object> item = map("name", "Jan Smith", "tranNo", Long.valueOf(9002), "tranDate", now, "accountNo", "null", "code", "0190",
				"description", "Consultation", "bill", false, "amount", 460.0, "paid", 400.0, "qty", 1.0, "unallocated", -0.0);
		printed = fill("PreviousBillsReport", rows(bill, item), map("reportDate", now, "title", "Patient Bill History Report",
				"practiceName", "Test Practice", "accountName", "J Smith"));
		// The bill's 575.00 less 460.00 on claim gives the 115.00 due, and one bill makes the
		// footer.
		assertTrue(printed, printed.contains("Account 4711  Transaction 9002  Diagnosis J06.9|575.00|460.00|115.00|")
				&& printed.contains("0190||Consultation|1|460.00|400.00|") && printed.contains("Bills: 1|575.00|460.00|115.00|"));

		// Consultation record: the patient's row as the data source gives it (balances come from the database)
		printed = fill("ConsultationRecord", rows(map("account", "4711", "patName", "Smith, Jan Mr", "dob", now, "allergies", "Penicillin",
				"osBal", 575.0, "pat0", 575.0, "pat30", 0.0, "pat60", 0.0, "pat90", 0.0, "pat120", 0.0, "onClaim", 460.0, "accountLiable", 115.0)),
				map("practiceName", "Test Practice", "message", "Notes / Notas", "date", now));
		// Balance, ageing buckets, on claim and liable amount print in this order on one line.
		assertTrue(printed, printed.contains("Smith, Jan Mr|") && printed.contains("Penicillin")
				&& printed.contains("575.00|575.00|0.00|0.00|0.00|0.00|460.00|115.00|") && printed.contains("Notes / Notas"));

		// Registration forms: the blank form, the patient's copy and the dependants' page as the patient screens make them
		printed = built(new RegistrationForm());
		// The blank form prints the practice name and address from the shared practice.
		assertTrue(printed, printed.contains("Registration Form|") && printed.contains("Test Practice") && printed.contains("1 Main Road"));
		printed = built(new RegistrationFormCopy(patient));
		// The copy fills in the patient and the account number.
		assertTrue(printed, printed.contains("4711|") && printed.contains("Smith|") && printed.contains("Jan|"));
		printed = built(new RegistrationFormPage2(null));
		// "Cape Town" comes from the practice address's city.
		assertTrue(printed, printed.contains("Signed at / Geteken te Cape Town"));

		// Scripts, A4 and A5: the parameters the script document puts, an item as its data source gives it
		Map<String, Object> script = map("practiceName", "Test Practice", "groupPracNo", "0123456", "copy", Boolean.TRUE, "patName", "Smith, Jan Mr",
				"date", now, "dob", now, "gender", "M", "age", "40", "pracNo", "0123456", "docName", "Dr A Doc", "showRepeats", Boolean.TRUE,
				"repeats", "2 (TWO / TWEE)");
		Map<String, Object> line = map("script", "S77", "scriptType", "Acute", "itemNo", "1.", "description", "Paracetamol 500mg __ __",
				"units", "20 TAB", "dosageLabel", "2 tablets 3 times a day", "duration", Integer.valueOf(5), "icd10", "J06.9",
				"lineLevelRepeats", Boolean.FALSE, "schedule6Description", null);
		// The same parameters and item fill both the A4 and the A5 design.
		for (String design : new String[] { "ScriptDocument", "ScriptDocumentA5" }) {
			printed = fill(design, rows(line), script);
			// Repeats show because showRepeats is TRUE; the duration 5 prints as "for 5 days".
			assertTrue(printed, printed.contains("Script No: S77  (Acute)") && printed.contains("COPY / AFSKRIF")
					&& printed.contains("2 tablets 3 times a day   for 5 days") && printed.contains("Repeats / Herhalings: 2 (TWO / TWEE)"));
		}

		// Info notification: the report as its dialog makes it
		InfoNotification info = new InfoNotification();
		info.setDescription("Server maintenance");
		info.setPriority(2);
		info.setDate(now);
		// The text with HTML markup is expected back with the bold turned into a styled-text tag,
		// "Tonight</style>".
		printed = built(new InfoNotificationReport(info, "<b>Tonight</b> from 20:00"));
		assertTrue(printed, printed.contains("Server maintenance") && printed.contains("Tonight</style> from 20:00") && printed.contains("Info Notification"));

		// Patients seen with outstanding accounts: accounts as the data source gives them (it reads them from the database)
		printed = fill("DailyPatientLiabilityReport", rows(map("accNo", "4711", "accName", "J Smith", "todaysLiability", 115.0,
				"previousLiability", 50.0, "paidAmount", 20.0, "totalLiability", 165.0)), map("reportDate", now, "practiceName", "Test Practice",
				"title", "Daily Patient Liability"));
		// 115.00 today + 50.00 earlier = 165.00 total; the paid amount prints after the total.
		assertTrue(printed, printed.contains("4711|J Smith||115.00|50.00|165.00|20.00|") && printed.contains("Accounts: 1|115.00|50.00|165.00|20.00|"));

		ArrayList<OutstandingAccountsPanel.AccountAmount> amounts = new ArrayList<OutstandingAccountsPanel.AccountAmount>();
		amounts.add(new OutstandingAccountsPanel.AccountAmount(account, 115.0));
		// Two entries for the same account: 115.00 + 50.00 = 165.00 over a count of 2.
		amounts.add(new OutstandingAccountsPanel.AccountAmount(account, 50.0));
		printed = built(new PatientLiableSummaryReport("Patient Liable", amounts));
		assertTrue(printed, printed.contains("4711|J Smith|115.00|") && printed.contains("Accounts: 2|165.00|") && printed.contains("Patient Liable"));

		// Detailed Day End: the chooser's "Practitioner" grouping with totals; a consultation and a cash payment in the
		// query's columns, the suspense account's; the balances are scalar queries of their own, answered here
		Object[] consultation = { null, 0, 0, "Consultation", suspense, null, new BigDecimal("460.00"), new BigDecimal("460.00"),
				new BigDecimal("60.000"), null, null, Long.valueOf(9002), "R1", "0190", stamp, 0, 0, null, null, stamp, 0, Long.valueOf(9002), 1, 1.0 };
		// A cash payment of -300.00 on the suspense account, one of the two rows with the
		// consultation above.
		Object[] cash = { null, 2, 1, null, suspense, null, null, new BigDecimal("-300.00"), null, null, null, Long.valueOf(9003), "R0042", null,
				null, 0, 1, null, null, stamp, 0, Long.valueOf(9002), null, 1.0 };
		DetailedPeriodEndReportDataSource detailed = new DetailedPeriodEndReportDataSource(chooser(now), new String[] { "Practitioner" },
				new String[] { "GRPCB02" }) {
			@Override
			public Object getFieldValue(JRField field) throws JRException {
				String name = field.getName();
				// Opening 1000.0 plus a movement of 160.0, which is 460.00 billed less 300.00
				// paid, gives the closing 1160.0.
				return name.equals("openingBal") ? 1000.0 : name.equals("movement") ? 160.0 : name.equals("closingBal") ? 1160.0 : super.getFieldValue(field);
			}
		};
		detailed.records = new Object[][] { consultation, cash };
		DynamicJasperDocument period = new DynamicJasperDocument("reports/DetailedPeriodEnd.jrxml", detailed);
		period.buildReport();
		printed = text(period.getJasperPrint());
		// The consultation row prints the suspense account three ways, as SUSPENSE, SUSP9999 and
		// Suspense Account.
		assertTrue(printed, printed.contains("Practitioner: Practice|") && printed.contains("Income: Consultations|")
				&& printed.contains("SUSPENSE|SUSP9999|Suspense Account|R1|0190|Consultation|1|460.00|||60.00|460.00|")
				&& printed.contains("Payments Received: Cash|") && printed.contains("Total Practice|160.00|") && printed.contains("Cash|1|-300.00||-300.00|")
				&& printed.contains("Vatable turnover|460.00|") && printed.contains("Closing balance|1,160.00|") && printed.contains("Day End Report for"));
		// Exactly two pages are expected from these two rows.
		assertTrue(period.getJasperPrint().getPages().size() == 2);

		// Detailed Date of Service: no grouping; the same rows, no turnover or balances
		DOSDetailedDataSource dos = new DOSDetailedDataSource(chooser(now), now, now, null, new String[0]);
		// The same two rows, but with no grouping; the design is the same .jrxml.
		dos.records = new Object[][] { consultation, cash };
		period = new DynamicJasperDocument("reports/DetailedPeriodEnd.jrxml", dos);
		period.buildReport();
		printed = text(period.getJasperPrint());
		// No "Vatable turnover" line for date of service.
		assertTrue(printed, printed.contains("Consultation|1|460.00|||60.00|460.00|") && printed.contains("Statistical Date of Service Report for")
				&& !printed.contains("Vatable turnover"));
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
		// Bank details set on the shared practice, which documents made later in this test print.
		Practice.getInstance().setBankDetails(bank);

		// the invoice's sub-report of a bill's additional details, as Invoice names it, over the data
		// source it gives; the sub-reports compiled where the invoice's file resolver finds them
		File app = Files.createTempDirectory("reports").toFile();
		// deleteOnExit removes files in reverse order of registration, so the sub-report files
		// registered later go first, then the reports folder, then this one; each folder has to be
		// empty to be deleted.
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
		// Design name to its data source and two texts it must print; CompanyDetails expects "" as
		// its second text, which any output contains.
		Map<String, Object[]> details = new HashMap<String, Object[]>();
		details.put("WCADetails", new Object[] { new WCABillDetailsDataSource(new WCABillDetails(null, wca)), "Claim No: WCA-77", "Employer: Acme Mining" });
		details.put("RAFDetails", new Object[] { new RAFBillDetailsDataSource(new RoadAccidentFundBillDetails(null, raf)), "Docket No: CAS 12/3", "Adv Law" });
		details.put("CompanyDetails", new Object[] { new CompanyDetailsDataSource(company), "Employee No: E12", "" });
		details.put("InsuranceDetails", new Object[] { new InsuranceMedicalDetailsDataSource(insured), "policy No: POL9", "Broker: Brokers Inc" });
		for (Map.Entry<String, Object[]> sub : details.entrySet()) {
			File jasper = new File(app, "reports/" + sub.getKey() + ".jasper");
			JRSaver.saveObject(compile(sub.getKey()), jasper);
			jasper.deleteOnExit();
			// The sub-report path is relative; the file resolver rooted at the temporary folder
			// turns "reports/X.jasper" into the file saved just above.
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
		// The HTML description prints its &nbsp; as U+00A0; VAT 60 + 15 = 75.00 beside the claim
		// amount 575.00.
		assertTrue(printed, printed.contains("Consultation") && printed.contains("Diag:\u00a0S62.5") && printed.contains("Paracetamol 500mg") && printed.contains("|7001234|20|100.00|15.00|115.00|")
				&& printed.contains("75.00|575.00|") && printed.contains("Claim No: WCA-77") && printed.contains("ICD10: S62.5 Fracture of thumb")
				&& printed.contains("Employer: Acme Mining") && printed.contains("Dr A Treat") && printed.contains("First Bank"));

		// Company monthly invoice: two bills of the month
		JasperDocument companyInvoice = CompanyMonthlyInvoiceReport.createInstance(now, account, false);
		printed = fill("CompanyMonthlyInvoice", new JRMapCollectionDataSource(Arrays.asList(
				map("dateOfService", now, "employeeName", "Jan Smith", "employeeNo", "Empl No. E12", "totalPrice", 575.0, "detailed", Boolean.FALSE),
				map("dateOfService", now, "employeeName", "Piet Smith", "employeeNo", "Empl No. E13", "totalPrice", 200.0, "detailed", Boolean.FALSE))),
				companyInvoice.parms);
		// 575.00 + 200.00 = 775.00 over two invoices.
		assertTrue(printed, printed.contains("Jan Smith|Empl No. E12|575.00|") && printed.contains("Total due (2 invoices)|775.00|")
				&& printed.contains("Account: 4711") && printed.contains("Company Invoice -- for") && printed.contains("First Bank"));

		// Medical aid statements: the statement's parameters, lines of two members (JDBC classes where they come from the query)
		Constructor<Scheme> newScheme = Scheme.class.getDeclaredConstructor();
		// Scheme's no-argument constructor and its name field are reached by reflection; the
		// statement prints the name in its heading.
		newScheme.setAccessible(true);
		Scheme scheme = newScheme.newInstance();
		Field schemeName = Scheme.class.getDeclaredField("name");
		schemeName.setAccessible(true);
		schemeName.set(scheme, "Discovery");
		// Member M100 has 460 + 115 = 575.00 and M200 has 300.00, for a total of 875.00.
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
		// Lines of 460.00, none and 150.0: the claim totals 610.00, and the null line adds
		// nothing.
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
		// The emailed row carries an exception list whose message, "no address", must be printed.
		Map<String, Object> emailedRow = map("account", "SUSPENSE", "accountName", "Suspense", "howSent", "Emailed", "email", "a@b.c", "amount", 25.0,
				"condition0", "Outstanding for more than xxx days condition was not selected", "exceptionList", Arrays.asList(new Exception("no address")));
		printed = fill("StatementSummary", new JRMapCollectionDataSource(Arrays.asList(printedRow, emailedRow)),
				new AccountStatementRunSummary(null, null, null, null).parms);
		// 575 + 25 = 600.00 over two statements.
		assertTrue(printed, printed.contains("4711|J Smith|Printed||575.00|") && printed.contains("Statements: 2|600.00|")
				&& printed.contains("Outstanding for more than xxx days") && printed.contains("no address") && printed.contains("Statement Run Summary"));
		printed = fill("MedAidStatementSummary", new JRMapCollectionDataSource(Arrays.asList(map("account", "4711", "scheme", "Discovery",
				"accountName", "J Smith", "amount", 460.0, "condition4", "Unsupported Medical Aids not selected"))),
				new MedAidStatementRunSummary(null, null, null).parms);
		// The condition texts given in the rows are printed.
		assertTrue(printed, printed.contains("4711|Discovery|J Smith|460.00|") && printed.contains("Unsupported Medical Aids not selected"));

		// Remittance: a matched payment with a write-off and an unmatched one
		printed = fill("MedAidRemittanceDetails", new JRMapCollectionDataSource(Arrays.asList(
				map("administrator", "Discovery", "remittDate", now, "receiptNo", "R0042", "remittTotal", 500.0, "paymentNo", 0, "accountNo", "4711",
						"accountName", "J Smith", "billNo", Long.valueOf(9002), "billItemNo", ",itemno=1", "description", "Consultation", "claimed", 460.0,
						"paid", 400.0, "liab", -40.0, "wOff", 20.0, "medAidDue", 20.0, "comments", "short paid"),
				map("remittTotal", 500.0, "paymentNo", 1, "accountNo", "-----", "accountName", "Ignored", "description", "This is an unmatched item",
						"paid", 100.0, "ignored", Boolean.TRUE))),
				map("title", "Medical Aid Remittance / Mediese Fonds Betalings", "practiceName", "Test Practice", "reportDate", now));
		// Paid 400 + 100 = 500.00 over two items; the liability, write-off and due totals come
		// from the matched line only.
		assertTrue(printed, printed.contains("4711|J Smith|9002|Consultation|460.00|400.00|-40.00|20.00|20.00|short paid")
				&& printed.contains("This is an unmatched item") && printed.contains("Items: 2|500.00|-40.00|20.00|20.00|") && printed.contains("Receipt No: R0042"));

		// Transaction report: the report's parameters and the data source over a bill and a payment (no patient)
		DetailedTransactionReport transactions = new DetailedTransactionReport(now, now, account, false, true, true, false);
		DetailedTransactionReportDataSource tranRows = new DetailedTransactionReportDataSource(now, now, 4711, false, true, false);
		// A bill of 575.00 with VAT 75.000 and a cash payment of -300.00, with no patient in
		// either row.
		tranRows.records = new Object[][] { { stamp, "Bill", null, "9002", new BigDecimal("575.00"), new BigDecimal("75.000"), Integer.valueOf(0),
				Long.valueOf(9002), Integer.valueOf(0) }, { stamp, "Payment - cash", null, "R0042", new BigDecimal("-300.00"), null, Integer.valueOf(2), null,
				Integer.valueOf(1) } };
		printed = fill("DetailedTransactionReport", tranRows, transactions.parms);
		// 575.00 - 300.00 = 275.00 movement, and VAT 75.00 from the bill only.
		assertTrue(printed, printed.contains("Bill (bill 9002)||9002|75.00|575.00|") && printed.contains("Payment - cash||R0042||-300.00|")
				&& printed.contains("Transactions: 2    Movement for the period|75.00|275.00|") && printed.contains("Account: 4711  J Smith"));

		// Account notes and the final notice letter, filled in and blank
		AccountNotesPrint notes = new AccountNotesPrint(account, "Phoned about the bill");
		printed = fill("AccountNotes", new AccountNotesDataSource(account, "Phoned about the bill"), notes.parms);
		assertTrue(printed, printed.contains("Account: 4711  J Smith") && printed.contains("Phoned about the bill"));
		printed = fill("FinalNoticeLetter", new JRMapCollectionDataSource(Arrays.asList(map("accountNo", "4711", "youName", "J Smith", "Addr1",
				"2 Long Street", "amount", 575.0))), map("practiceName", "Test Practice", "reportDate", now, "paidByDate", now));
		assertTrue(printed, printed.contains("Dear J Smith") && printed.contains("R 575.00") && printed.contains("Account No: 4711"));
		// Nulls for the account and amounts and true as the last argument give the blank letter,
		// which must print no "null" text.
		JasperDocument blank = new FinalNoticeLetter(null, null, null, true);
		printed = fill("FinalNoticeLetter", blank.getDataSource(), blank.parms);
		assertTrue(printed, printed.contains("Dear Sir / Madam") && printed.contains("FINAL NOTICE") && !printed.contains("null"));
	}
}
