/*
 * Flattens an account's bills into rows for a JasperReports statement. build fills the row list
 * and the per-scheme totals; the engine then steps through the rows with next and reads each field
 * with getFieldValue. Each bill row comes first, followed by its item rows unless isSummary is
 * set. The scheme totals map is shared with every totals sub-report data source handed out, so
 * build must run before the report is filled.
 */
package za.co.galdafen.account.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.reporting.StatementTotalsDataSource;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Rows of a detailed account statement: one row for each bill, followed (unless the statement is a
 * summary) by one row for each of its items. The outstanding, on-claim and patient amounts of the
 * bills are also totalled per medical aid scheme for the totals sub-report.
 */
public class DetailedStatementDataSource implements JRDataSource {

	/** Outstanding, on-claim and patient amounts of one scheme. */
	public static final class Amounts {
		/**
		 * Sums are kept unrounded while bills are added and are rounded by Utils.roundDecimalValue
		 * only when read.
		 */
		private double os;
		private double ma;
		private double pat;

		public Double getOs() {
			return Utils.roundDecimalValue(os);
		}

		public Double getMa() {
			return Utils.roundDecimalValue(ma);
		}

		public Double getPat() {
			return Utils.roundDecimalValue(pat);
		}
	}

	/**
	 * One report row; a null item marks the bill's own row, and a non-null item marks one of its
	 * item rows.
	 */
	private static final class Entry {
		private final Bill bill;
		private final BillItem item;

		Entry(Bill bill, BillItem item) {
			this.bill = bill;
			this.item = item;
		}
	}

	private final Account account;
	private final Date date;
	private final boolean outstandingOnly;
	private final boolean allBills;
	private final boolean hideDetailsOnCompanyAccounts;
	private final boolean showFullBillDetails;
	private final boolean showDiagCodes;
	private final boolean isSummary;
	private final List<Entry> entries = new ArrayList<Entry>();
	private final HashMap<String, Amounts> schemeTotals = new HashMap<String, Amounts>();
	/**
	 * Cursor into entries; -1 means next has not been called yet.
	 */
	private int row = -1;

	public DetailedStatementDataSource(Account account, Date date, boolean outstandingOnly, boolean allBills,
			boolean hideDetailsOnCompanyAccounts, boolean showFullBillDetails, boolean showDiagCodes, boolean isSummary) {
		this.account = account;
		this.date = date;
		this.outstandingOnly = outstandingOnly;
		this.allBills = allBills;
		this.hideDetailsOnCompanyAccounts = hideDetailsOnCompanyAccounts;
		this.showFullBillDetails = showFullBillDetails;
		this.showDiagCodes = showDiagCodes;
		this.isSummary = isSummary;
	}

	/**
	 * Outstanding bills at the statement date, or the bill history (reversed bills only with
	 * allBills).
	 */
	public void build() {
		// Clearing first lets build run again without doubling the rows or the totals.
		entries.clear();
		schemeTotals.clear();
		row = -1;
		Bill[] bills;
		try {
			// outstandingOnly picks the bills outstanding at the statement date; otherwise the
			// history is read with !allBills. On an IOException the error is logged and the
			// statement has no rows and no totals.
			bills = outstandingOnly ? account.getOutstandingBillsAtDate(date) : account.getBillHistory(!allBills);
		} catch (IOException e) {
			LogUtils.logException(e);
			return;
		}
		for (Bill bill : bills) {
			entries.add(new Entry(bill, null));
			if (!isSummary)
				for (BillItem item : bill.getAllBillItems())
					entries.add(new Entry(bill, item));
			// Bills with no medical aid option are grouped under "Private"; the others are keyed
			// by display name, so two options with the same name share one total.
			String scheme = bill.getMedicalAidOption() == null ? "Private" : bill.getMedicalAidOption().getFullDisplayName();
			Amounts amounts = schemeTotals.get(scheme);
			if (amounts == null) {
				amounts = new Amounts();
				schemeTotals.put(scheme, amounts);
			}
			// Totals are added per bill whether or not item rows are listed.
			amounts.os += bill.getTotalOutstanding();
			amounts.ma += bill.getTotalOnClaim();
			amounts.pat += bill.getTotalPatientDue();
		}
	}

	public int getRowCount() {
		return entries.size();
	}

	public boolean next() throws JRException {
		// Pre-increment: with 3 entries next returns true for rows 0, 1 and 2, then false when row
		// reaches 3.
		return ++row < entries.size();
	}

	public Object getFieldValue(JRField field) throws JRException {
		// Valid only after next has returned true.
		Entry entry = entries.get(row);
		String name = field.getName();
		if (name.equals("billRow")) {
			return entry.item == null;
		} else if (name.equals("invoiceNo")) {
			return entry.bill.getBillNumber();
		} else if (name.equals("tranDate")) {
			return entry.bill.getDateOfService();
		} else if (name.equals("hideDetails")) {
			// The same value on every row: details are hidden when full details are off, or when
			// company-account hiding is on for a summary.
			return !showFullBillDetails || (hideDetailsOnCompanyAccounts && isSummary);
		} else if (name.equals("showDiagCodes")) {
			return showDiagCodes;
		} else if (name.equals("billDetails")) {
			// Sub-report objects are built only on bill rows; item rows get null.
			return entry.item == null ? new DetailedStatementSubReport(entry.bill) : null;
		} else if (name.equals("basicDetails")) {
			// a bill with no patient (a debit note) has no patient line
			return entry.item == null && entry.bill.getPatient() != null ? new DetailedStatementBasicDetails(entry.bill) : null;
		} else if (name.equals("diagnosis")) {
			return entry.item == null && showDiagCodes ? new DetailedStatementDiagnosis(getDiagnoses(entry.bill)) : null;
		} else if (name.equals("schemeTotals")) {
			// Each call wraps the same totals map in a new data source.
			return new StatementTotalsDataSource(schemeTotals);
		} else if (entry.item == null) {
			if (name.equals("amount"))
				return entry.bill.getTotalPrice();
			if (name.equals("onClaim"))
				return entry.bill.getTotalOnClaim();
			if (name.equals("due"))
				return entry.bill.getTotalPatientDue();
			if (name.equals("os"))
				return entry.bill.getTotalOutstanding();
		} else {
			if (name.equals("code"))
				return entry.item.getCode();
			if (name.equals("description"))
				return entry.item.getDescription();
			if (name.equals("qty"))
				return entry.item.getQuantity();
			if (name.equals("amount"))
				return entry.item.getPrice();
			if (name.equals("onClaim"))
				return entry.item.getMedicalAidOutstanding();
			if (name.equals("due"))
				return entry.item.getPatientOutstanding();
			// An item's outstanding is its on-claim plus patient amounts, rounded; e.g. 120.50 +
			// 30.25 gives 150.75.
			if (name.equals("os"))
				return Utils.roundDecimalValue(entry.item.getMedicalAidOutstanding() + entry.item.getPatientOutstanding());
		}
		return null;
	}

	/**
	 * The primary diagnosis code and up to three secondary codes, joined by " / ".
	 */
	private static String getDiagnoses(Bill bill) {
		// With no primary code nothing is shown, even when secondary codes exist. Secondary slots
		// 0 to 2 are read and empty ones are skipped, so A with secondaries in slots 0 and 2 gives
		// "A / B / C".
		if (bill.getPrimaryDiagnosis() == null)
			return null;
		StringBuilder s = new StringBuilder(bill.getPrimaryDiagnosis().getFullCode());
		for (int i = 0; i < 3; i++)
			if (bill.getSecondaryDiagnosis(i) != null)
				s.append(" / ").append(bill.getSecondaryDiagnosis(i).getFullCode());
		return s.toString();
	}
}
