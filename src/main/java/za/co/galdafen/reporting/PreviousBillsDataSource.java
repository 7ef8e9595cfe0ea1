/*
 * Builds the rows of the previous bills report for one patient and serves them to JasperReports
 * one row at a time. build() runs the patient's bill query and turns each record into a Bill. It
 * adds a header row for each distinct bill dated within the range, followed by rows for its items,
 * price modifiers and script lines. It then sorts all rows so each bill's detail follows its
 * header. It must run before next() and getFieldValue(), which read the shared entries list
 * through the row cursor.
 */
package za.co.galdafen.reporting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.MaterialBillItem;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * This class provides data for the previous bills report
 */
public class PreviousBillsDataSource extends ReportDataSource implements JRDataSource
{
	/**
	 * Inclusive date range that a bill's date of service, reduced to its date portion, must fall
	 * within to appear in the report.
	 */
	private Date startDate;
	private Date endDate;
	private Patient patient;
	/**
	 * Report rows in print order, rebuilt by build(); mixes bill headers with item, modifier and
	 * script rows.
	 */
	private ArrayList<ReportEntry> entries;
	/**
	 * Reset to zero by build(); getFieldValue() returns it negated for the "unallocated" field on
	 * every row.
	 */
	private double unallocated;

	/**
	 * One report row. Optional columns return null by default, so each subclass overrides only the
	 * columns it fills; the three row types below BillEntry return null for due.
	 */
	private abstract static class ReportEntry
	{
		public abstract Long getTranNo();
		public abstract Date getDate();
		/**
		 * Sort key used by the comparator in build(); it is the row's date unless a subclass
		 * overrides it.
		 */
		public Date getSortDate()
		{
			return getDate();
		}
		public String getCode()
		{
			return null;
		}
		public Long getAccountNo()
		{
			return null;
		}
		public abstract String getDescription();
		public String getDiagnosis()
		{
			return null;
		}
		public String getNappi()
		{
			return null;
		}
		public abstract Double getAmount();
		public Double getPaid()
		{
			return null;
		}
		public Double getQty()
		{
			return null;
		}
		public Double getOnClaim()
		{
			return null;
		}
		public abstract Double getDue();
		public String getNotes()
		{
			return null;
		}
	}

	/**
	 * Header row for a whole bill. It is non-static so it can be created alongside the data
	 * source's other state, and its equals() lets buildBillEntries() skip a bill that the query
	 * returns twice.
	 */
	private final class BillEntry extends ReportEntry
	{
		private Bill bill;

		public BillEntry(Bill bill)
		{
			this.bill = bill;
		}

		/**
		 * Rows whose bill has no transaction get a null transaction number; the comparator then
		 * leaves such rows ordered by date alone. A cache failure is logged and also yields null.
		 */
		public Long getTranNo()
		{
			try {
				Transaction billTransaction = bill.getBillTransaction();
				return billTransaction == null ? null : billTransaction.getId();
			}
			catch (CacheException e) {
				Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
			}
			return null;
		}

		/**
		 * Two headers are equal when their bills are equal; entries.contains() relies on this to
		 * drop duplicate bills.
		 */
		public boolean equals(Object obj)
		{
			return obj instanceof BillEntry && bill.equals(((BillEntry)obj).bill);
		}

		public int hashCode()
		{
			return (int)bill.getBillNumber();
		}

		public Long getAccountNo()
		{
			return bill.getAccount().getNumber();
		}

		public Date getDate()
		{
			return bill.getDateOfService();
		}

		public String getDescription()
		{
			if (bill.getDebitNoteItem() != null)
				return bill.getDebitNoteItem().getDescription();
			if (bill.getInterestItem() != null)
				return bill.getInterestItem().getDescription();
			return "";
		}

		public Double getAmount()
		{
			return new Double(Utils.roundDecimalValue(bill.getTotalPrice()));
		}

		/**
		 * Due is total price minus the amount on claim plus the medical aid payment total,
		 * rounded; for example 500 - 300 + 0 gives 200. A cache failure is logged and leaves the
		 * column null.
		 */
		public Double getDue()
		{
			Double value = null;
			try {
				value = Utils.roundDecimalValue(bill.getTotalPrice() - bill.getTotalOnClaim() + bill.getMedicalAidPaymentTotal());
			}
			catch (CacheException e) {
				Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
			}
			return value;
		}

		public String getDiagnosis()
		{
			Diagnosis primaryDiagnosis = bill.getPrimaryDiagnosis();
			if (primaryDiagnosis != null)
				return primaryDiagnosis.toString();
			return null;
		}

		public Double getOnClaim()
		{
			return new Double(bill.getTotalOnClaim());
		}

		public String getNotes()
		{
			try {
				return bill.getBillTransaction().getNotes();
			}
			catch (CacheException e) {
				Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
			}
			return null;
		}
   	}

	/**
	 * Detail row for a single item on a bill. Its date and transaction number come from the owning
	 * bill, so it sorts next to that bill's header.
	 */
	private static class BillItemEntry extends ReportEntry
	{
		protected BillItem billItem;

		public BillItemEntry(BillItem billItem)
		{
			this.billItem = billItem;
		}

		public Long getTranNo()
		{
			try {
				Transaction billTransaction = billItem.getBill().getBillTransaction();
				return billTransaction == null ? null : billTransaction.getId();
			}
			catch (Exception e) {
				Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
			}
			return null;
		}

		public Date getDate()
		{
			return billItem.getBill().getDateOfService();
		}

		public String getDescription()
		{
			return billItem.getDescription();
		}

		public Double getAmount()
		{
			return new Double(billItem.getPrice());
		}

		/**
		 * Paid is the medical aid payment total for this item; it is null if the cache lookup
		 * fails.
		 */
		public Double getPaid()
		{
			Double value = null;
			try {
				value = billItem.getMedicalAidPaymentTotal();
			}
			catch (CacheException e) {
				Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
			}
			return value;
		}

		public Double getQty()
		{
			return billItem.getQuantity();
		}

		public Double getDue()
		{
			return null;
		}

		public String getCode()
		{
			return billItem.getCode();
		}

		public String getNappi()
		{
			// type 3 is a material item
			if (billItem.getType() == BillItem.TYPE_MATERIAL)
				return ((MaterialBillItem)billItem).getMaterial().getNappiCode();
			return null;
		}
   	}

	/**
	 * Sub-row listing one medicine from a script item. Only the description and NAPPI columns
	 * carry values, and the amount, quantity and due columns stay empty.
	 */
	private static final class ScriptItemEntry extends ReportEntry
	{
		private ScriptBillItem billItem;
		private ScriptItem scriptItem;

		public ScriptItemEntry(ScriptBillItem billItem, ScriptItem scriptItem)
		{
			this.billItem = billItem;
			this.scriptItem = scriptItem;
		}

		public Long getTranNo()
		{
			try {
				Transaction billTransaction = billItem.getBill().getBillTransaction();
				return billTransaction == null ? null : billTransaction.getId();
			}
			catch (CacheException e) {
				Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
			}
			return null;
		}

		public Date getDate()
		{
			return billItem.getBill().getDateOfService();
		}

		/**
		 * Indented by four spaces and suffixed with "x" and the script quantity, so it reads as a
		 * line under its script item.
		 */
		public String getDescription()
		{
			return "    " + scriptItem.getDescription() + "  x" + Utils.doubleToString(scriptItem.getQuantity());
		}

		public Double getAmount()
		{
			return null;
		}

		public Double getQty()
		{
			return null;
		}

		public Double getDue()
		{
			return null;
		}

		public String getCode()
		{
			return "";
		}

		public String getNappi()
		{
			return scriptItem.getMedicine().getNappiCode();
		}
   	}

	/**
	 * Sub-row for a price modifier applied to a procedure item, showing the modifier's code and
	 * description but no amount.
	 */
	private static final class PriceModifierEntry extends ReportEntry
	{
		private BillItem billItem;
		private ModifierBillItem modifier;

		public PriceModifierEntry(BillItem billItem, ModifierBillItem modifier)
		{
			this.billItem = billItem;
			this.modifier = modifier;
		}

		public Long getTranNo()
		{
			try {
				Transaction billTransaction = billItem.getBill().getBillTransaction();
				return billTransaction == null ? null : billTransaction.getId();
			}
			catch (CacheException e) {
				Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
			}
			return null;
		}

		public Date getDate()
		{
			return billItem.getBill().getDateOfService();
		}

		public String getDescription()
		{
			return modifier.getDescription();
		}

		public Double getAmount()
		{
			return null;
		}

		public Double getDue()
		{
			return null;
		}

		public String getCode()
		{
			return modifier.getCode();
		}
   	}

	/**
     * Create a report data source for the previous bills of the specified patient
     *
     * @param startDate
     * @param endDate
     * @param patient
     */
	public PreviousBillsDataSource(Date startDate, Date endDate, Patient patient)
	{
		// Both bounds are compared against the date portion of each bill's date in
		// buildBillEntries().
		this.startDate = Utils.cloneDate(startDate);
		this.endDate = Utils.cloneDate(endDate);
		this.patient = patient;
	}

    /*--------------------------------------------------------------------------------
     * ReportDataSource overrides
     *------------------------------------------------------------------------------*/

    /**
     * Returns the value for the specified field
     *
     * @throws JRException
     *
     * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
     */
	public Object getFieldValue(JRField field) throws JRException
	{
		// Reads the row selected by the last next() call; build() must have run and next() must
		// have returned true.
		ReportEntry entry = entries.get(row);
		if (field.getName().equals("name"))
			return patient.getDisplayName();
		if (field.getName().equals("tranNo"))
			return entry.getTranNo();
		if (field.getName().equals("tranDate"))
			return entry.getDate();
		// The account number -9999999 is shown as the text "SUSPENSE"; any other number is
		// returned as a string.
		if (field.getName().equals("accountNo")) {
			if (entry.getAccountNo() != null && entry.getAccountNo().longValue() == -9999999L)
				return "SUSPENSE";
			else
				return entry.getAccountNo() + "";
		}
		if (field.getName().equals("code"))
			return entry.getCode();
		if (field.getName().equals("description"))
			return entry.getDescription();
		if (field.getName().equals("diagnosis"))
			return entry.getDiagnosis();
		if (field.getName().equals("nappi"))
			return entry.getNappi();
		// True only for bill header rows, which tells them apart from detail rows in the report.
		if (field.getName().equals("bill"))
			return entry instanceof BillEntry ? true : false;
		if (field.getName().equals("amount"))
			return entry.getAmount();
		if (field.getName().equals("paid"))
			return entry.getPaid();
		if (field.getName().equals("qty"))
			return entry.getQty();
		if (field.getName().equals("onClaim"))
			return entry.getOnClaim();
		if (field.getName().equals("due"))
			return entry.getDue();
		if (field.getName().equals("unallocated"))
			return -unallocated;
		if (field.getName().equals("notes"))
			return entry.getNotes();
		return null;
	}

    /**
     * Advances to the next item in the datasource
     *
     * @throws JRException
     *
     * @see net.sf.jasperreports.engine.JRDataSource#next()
     */
	public boolean next() throws JRException
	{
		// Advances before testing, so starting from -1 the first call selects row 0. With no
		// entries, the first call returns false.
		return ++row < entries.size();
	}

	public void build()
	{
		// Resetting the cursor and the list lets build() be called again without rows from an
		// earlier run.
		row = -1;
		entries = new ArrayList<ReportEntry>();
		unallocated = 0.0;
		try {
			// Each query record becomes one Bill. If the query or a conversion throws, the
			// exception is logged and entries keeps whatever was added before the failure.
			records = CacheManager.executeQuery(getQueryString());
			Bill[] bills = new Bill[records.length];
			for (int i = 0; i < records.length; i++)
				bills[i] = Bill.createFromArray(records[i]);
			buildBillEntries(bills);
			// Rows are sorted by date, then by transaction number. A bill header sorts before the
			// rows with equal keys so its items follow it.
			Collections.sort(entries, new Comparator<ReportEntry>()
			{
				// Collections.sort is stable, so rows that compare equal keep their insertion
				// order. An item therefore stays ahead of its own modifier and script rows.
				public int compare(ReportEntry entry1, ReportEntry entry2)
				{
					int retVal = 0;
					if (entry1.getSortDate() != null && entry2.getSortDate() != null)
						retVal = entry1.getSortDate().compareTo(entry2.getSortDate());
					if (retVal == 0 && entry1.getTranNo() != null && entry2.getTranNo() != null)
						retVal = entry1.getTranNo().compareTo(entry2.getTranNo());
					// When date and transaction number tie, a bill header sorts before the detail
					// rows. For example, a header and an item from the same bill with the same
					// date and transaction number give -1, which puts the header first.
					if (retVal == 0 && entry1 instanceof BillEntry && !(entry2 instanceof BillEntry))
						retVal = -1;
					else if (retVal == 0 && entry2 instanceof BillEntry && !(entry1 instanceof BillEntry))
						retVal = 1;
					return retVal;
				}
			});
		}
		catch (Exception e) {
			Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
			LogUtils.logException(e);
		}
	}

	private void buildBillEntries(Bill[] bills)
	{
		for (int i = 0; i < bills.length; i++) {
			BillEntry billEntry = new BillEntry(bills[i]);
			// Uses BillEntry.equals(), so a bill that appears in several query records produces
			// only one header and one set of detail rows.
			if (!entries.contains(billEntry)) {
				// Both bounds are inclusive. A bill dated on endDate is kept, and one a day later
				// is dropped.
				if (Utils.getDatePortion(billEntry.getDate()).compareTo(startDate) >= 0 &&
					Utils.getDatePortion(billEntry.getDate()).compareTo(endDate) <= 0) {
					entries.add(billEntry);
					// Item rows are skipped when the bill's total price equals its debit note
					// item's price. For example, a bill with a debit note of 150 and a total of
					// 150 shows only its header.
					if (bills[i].getDebitNoteItem() == null || bills[i].getTotalPrice() != bills[i].getDebitNoteItem().getPrice())
						buildBillItemEntries(bills[i]);
				}
			}
		}
	}

	private void buildBillItemEntries(Bill bill)
	{
		for (BillItem billItem : bill.getAllBillItems()) {
			// Each item gets its own row. Procedure-type items also get one row per price
			// modifier, and script-type items get one row per script line, added straight after
			// the item.
			switch (billItem.getType()) {
				// procedure items
				case BillItem.TYPE_CONSULTATION:
				case BillItem.TYPE_PROCEDURE:
				case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
					entries.add(new BillItemEntry(billItem));
					// The cast depends on consultation, procedure and anaesthetic items being
					// ProcedureBillItem instances.
					buildPriceModifierEntries((ProcedureBillItem)billItem);
					break;
				// script items
				case BillItem.TYPE_ACUTE_SCRIPT:
				case BillItem.TYPE_CHRONIC_SCRIPT:
					entries.add(new BillItemEntry(billItem));
					// The cast depends on acute and chronic script items being ScriptBillItem
					// instances.
					buildScriptItemEntries((ScriptBillItem)billItem);
					break;
				default:
					entries.add(new BillItemEntry(billItem));
			}
		}
	}

	private void buildPriceModifierEntries(ProcedureBillItem billItem)
	{
		ModifierBillItem[] modifiers = billItem.getPriceModifiers();
		for (int i = 0; i < modifiers.length; i++) {
			entries.add(new PriceModifierEntry(billItem, modifiers[i]));
		}
	}

	private void buildScriptItemEntries(ScriptBillItem billItem)
	{
		// Lines are added in the script's enumeration order, which the stable sort keeps.
		Enumeration enu = billItem.getScript().getItems();
		while (enu.hasMoreElements()) {
			entries.add(new ScriptItemEntry(billItem, (ScriptItem)enu.nextElement()));
		}
	}

    /*--------------------------------------------------------------------------------
     * ReportDataSource overrides
     *------------------------------------------------------------------------------*/

    /**
     * Returns the query string to retrieve the patient's bills to build the report
     *
     * @return
     */
	protected String getQueryString()
	{
		// Fills the named query template with the patient number and the current practice id.
		return za.co.galdafen.data.Strings.formatString("PreviousBillsDataSource.getQueryString",
										SQLUtils.valueToParam(Long.valueOf(patient.getNumber())), SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())));
	}
}
