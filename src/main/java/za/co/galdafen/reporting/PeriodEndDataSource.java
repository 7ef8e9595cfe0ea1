/*
 * Feeds a JasperReports period-end summary from rows fetched by a query built from the selected
 * grouping. The constructor fills the title and graph parameters. modifyDesign reads the grouping
 * and checkbox choices, sets the SQL fragments that getQueryString inserts into a template, and
 * sets page breaks on the design groups. Each next() call sorts the current row into a prefixed
 * group key and adds it to running turnover totals and to a sub data source keyed by the row's
 * practitioner, venue or operator values. getFieldValue then answers report fields from the
 * current row and those running values, loading balances on the first "openingBal" request.
 */
package za.co.galdafen.reporting;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.design.JasperDesign;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * Rows of the records array are read by position: 0 doctor id, 1 transaction type, 2 transaction
 * table, 3 quantity, 4 amount, 5 VAT, 6 sub type, 7 transaction group, 8 venue, 9 operator, 10
 * payment category.
 */
public class PeriodEndDataSource extends PeriodEndReportDataSource {
	private Date reportDate;
	private Date reportEndDate;

	private String[] selectedGroups;
	private String[] selectedCheckBoxes;
	/**
	 * NaN marks the balances as not yet loaded. The first "openingBal" field request replaces it
	 * and also fills movement and closingBal, which read 0 until then.
	 */
	double openingBal = Double.NaN;
	double movement = 0;
	double closingBal = 0;

	// Groups
	// ------------------------------------------------------------------
	protected static final String GROUP_INCOME = "A|";
	/**
	 * Group key prefixes: getKeyGroup puts one of these in front of a two-digit sort code and a
	 * description, and next() tests the prefix with startsWith to decide which running totals a
	 * row feeds. Journal rows of each kind take the letter after their base group.
	 */
	protected static final String GROUP_INCOME_JOURNALS = "B|";
	protected static final String GROUP_DISCOUNTS_WRITEOFFS = "C|";
	protected static final String GROUP_DISCOUNTS_WRITEOFFS_JOURNALS = "D|";
	protected static final String GROUP_RECEIPTS = "E|";
	protected static final String GROUP_RECEIPT_JOURNALS = "F|";
	protected static final String GROUP_OTHER = "G|";
	protected static final String GROUP_OTHER_JOURNALS = "H|";

	// Current field values
	// --------------------------------------------------------------

	private double amt = 0;
	/**
	 * VAT of the current row. A NaN value means the row carries no VAT, so "vat" reports null and
	 * "amt" reports the full amount.
	 */
	private Double vat = null;
	private int qty = 0;
	/**
	 * Running totals across all rows read so far, so a field read on a given row reflects every
	 * row up to and including it.
	 */
	private double vatableTurnover = 0;
	private double debitNotesNoVat = 0;
	private double interest = 0;
	private double otherJournals = 0;
	private double nettTurnover = 0;

	// Grouping helpers
	private String keyLabel1;
	/**
	 * Names chosen for the grouping levels, copied from selectedGroups in setGrouping. A label
	 * longer than one character also puts the summary on a new page.
	 */
	private String keyLabel2;
	private String keyLabel3;

	/**
	 * Column a level groups on: 0 none, 1 practitioner (column 0), 2 venue (column 8), 3 operator
	 * (column 9). An unrecognised label leaves 0.
	 */
	private int keyValue1 = 0;
	private int keyValue2 = 0;
	private int keyValue3 = 0;

	/**
	 * Set from the checkboxes in modifyDesign and exposed both as report parameters and as row
	 * fields.
	 */
	private boolean newPage1 = false;
	private boolean newPage2 = false;
	private boolean newPage3 = false;

	private boolean showTotals1 = false;
	private boolean showTotals2 = false;
	private boolean showTotals3 = false;

	/**
	 * SQL fragments that getQueryString places into the query template. The defaults select NULL
	 * columns and add no joins, grouping or ordering. Only the doctor fragment lacks a leading
	 * comma.
	 */
	String pDrFieldSQL = "NULL ";
	String pVenueFieldSQL = ",NULL ";
	String pOperaterFieldSQL = ",NULL ";
	String pVenueTableSQL = "";
	String pOperatorTableSQL = "";
	String pBillInfoTableSQL = "";
	String pOrderBySQL = "";
	String pGroupBySQL = "";

	// Sub report data source for group totals
	private HashMap<String, GroupPeriodEndReportDataSource> groupDataSources = new HashMap<String, GroupPeriodEndReportDataSource>();
	/**
	 * Chooses the practitioner query template in getQueryString; it is set when any grouping level
	 * is "Practitioner".
	 */
	private boolean byDoctor;

	/**
	 * Precondition: parameters must hold "reportDate", "reportEndDate" and an Integer "period".
	 * selectedCheckBoxes must be non-null, because the loop below iterates over it.
	 */
	public PeriodEndDataSource(Map<String, Object> parameters, String[] selectedGroups, String[] selectedCheckBoxes) {
		this.parameters = parameters;
		reportDate = (Date) parameters.get("reportDate");
		reportEndDate = (Date) parameters.get("reportEndDate");
		this.selectedGroups = selectedGroups;
		this.selectedCheckBoxes = selectedCheckBoxes;

		int period = (Integer) parameters.get("period");
		String reportTitle = "";
		String reportTitle2 = "";
		// Periods 0 to 3 give day, week, month and year titles, each with a second line in
		// Afrikaans. Any other period leaves both titles empty.
		switch (period) {
		case 0:
			reportTitle = "Day End Summary for ";
			reportTitle2 = "\n Dag Einde Opsomming vir ";
			break;
		case 1:
			reportTitle = "Week End Summary for ";
			reportTitle2 = "\n Week Einde Opsomming vir ";
			break;
		case 2:
			reportTitle = "Month End Summary for ";
			reportTitle2 = "\n Maand Einde Opsomming vir ";
			break;
		case 3:
			reportTitle = "Year End Summary for ";
			reportTitle2 = "\n Jaar Einde Opsomming vir ";
			break;
		}

		FormatReportHeading heading = new FormatReportHeading(reportTitle, reportTitle2, period, reportDate, reportEndDate);

		// Find out if we need graphs with this report
		// --------------------------------------------------

		boolean showGraphs = false;
		for (String selectedBox : selectedCheckBoxes) {
			if (selectedBox.equals("Show Graphs")) {
				showGraphs = true;
				break;
			}
		}
		this.parameters.put("title", heading.getTitle());
		this.parameters.put("Incomplete", heading.getIncomplete());
		this.parameters.put("practiceName", Practice.getInstance().getName());
		this.parameters.put("showGraphs", showGraphs);
		this.parameters.put("showAllTotals", true);
	}

	/**
	 * Delegates with the row index inherited from the base class, so answers refer to the row that
	 * next() most recently advanced to.
	 */
	@Override
	public Object getFieldValue(JRField field) throws JRException {
		return getFieldValue(field, this.row);
	}

	/**
	 * Compares the field name against each case in turn and returns the first match; a name that
	 * matches nothing returns null. Grouping labels, flags and running totals come from fields,
	 * while doctor, venue and operator values are read from the current record.
	 */
	private Object getFieldValue(JRField field, int row) throws JRException {

		if (field.getName().equals("keyLabel1")) {
			return keyLabel1;
		}
		if (field.getName().equals("keyLabel2")) {
			return keyLabel2;
		}
		if (field.getName().equals("keyLabel3")) {
			return keyLabel3;
		}
		// Each keyValue field returns the display value for its level: the doctor's name, or
		// "Practice" when the row or the lookup has no doctor; the venue, or a single space when
		// there is none; or the operator value as stored.
		if (field.getName().equals("keyValue1")) {
			switch (keyValue1) {
			case 1:
				if (records[row][0] != null) {
					Doctor dr = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
					return dr == null ? "Practice" : dr.getName();
				}
				return "Practice";
			case 2: // Venue
				return records[row][8] == null ? " " : records[row][8];
			case 3: // Operator
				return records[row][9];
			default:
				return null;
			}
		}
		if (field.getName().equals("keyValue2")) {
			switch (keyValue2) {
			case 1:
				if (records[row][0] != null) {
					Doctor dr = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
					return dr == null ? "Practice" : dr.getName();
				}
				return "Practice";
			case 2: // Venue
				return records[row][8] == null ? " " : records[row][8];
			case 3: // Operator
				return records[row][9];
			default:
				return null;
			}
		}
		if (field.getName().equals("keyValue3")) {
			switch (keyValue3) {
			case 1:
				if (records[row][0] != null) {
					Doctor dr = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
					return dr == null ? "Practice" : dr.getName();
				}
				return "Practice";
			case 2: // Venue
				return records[row][8] == null ? " " : records[row][8];
			case 3: // Operator
				return records[row][9];
			default:
				return null;
			}
		}

		if (field.getName().equals("newPage1")) {
			return this.newPage1;
		}
		if (field.getName().equals("newPage2")) {
			return this.newPage2;
		}
		if (field.getName().equals("newPage3")) {
			return this.newPage3;
		}
		if (field.getName().equals("showTotals1")) {
			return this.showTotals1;
		}
		if (field.getName().equals("showTotals2")) {
			return this.showTotals2;
		}
		if (field.getName().equals("showTotals3")) {
			return this.showTotals3;
		}
		// Returns the sub data source collected for the current row's grouping values, so each
		// group sees totals only for its own practitioner, venue or operator combination.
		if (field.getName().equals("groupDataSource")) {
			return groupDataSources.get(getGroupKey());
		}
		// Amount excluding VAT. A row with amount 115 and VAT 15 reports "amt" 100, "vat" 15 and
		// "tot" 115.
		if (field.getName().equals("amt")) {
			if (!Double.isNaN(vat)) {
				return (amt - vat);
			}
			return amt;
		}
		if (field.getName().equals("vat")) {
			if (Double.isNaN(vat)) {
				return null;
			}
			return vat;
		}
		if (field.getName().equals("tot")) {
			return amt;
		}

		if (field.getName().equals("vatableTurnover")) {
			return vatableTurnover;
		}
		if (field.getName().equals("interest")) {
			return interest;
		}
		if (field.getName().equals("otherJournals")) {
			return otherJournals;
		}
		if (field.getName().equals("debitNotesNoVat")) {
			return debitNotesNoVat;
		}
		if (field.getName().equals("nettTurnover")) {
			return nettTurnover;
		}
		// When the row has no doctor id, this falls through the remaining checks and ends by
		// returning null.
		if (field.getName().equals("MPNo")) {
			if (records[row][0] != null) {
				Doctor dr = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
				return dr == null ? null : dr.getMpNumber();
			}
		}

		if (field.getName().equals("DoctorName")) {
			if (records[row][0] != null) {
				Doctor dr = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
				return dr == null ? "Practice" : dr.getName();
			}
			return "Practice";
		}

		// Loaded lazily, once: both scalar queries run on the first request and movement is
		// derived from them. For example, opening 1000 and closing 1250 give movement 250. Parse
		// and cache failures are rethrown as JRException, which stops the report fill.
		if (field.getName().equals("openingBal")) {
			if (Double.isNaN(openingBal)) {
				try {
					openingBal = Utils.stringToDecimal(CacheManager.executeScalar(getOpeningBalQuery()).toString());
					closingBal = Utils.stringToDecimal(CacheManager.executeScalar(getClosingBalQuery()).toString());
				} catch (ParseException e) {
					throw new JRException(e);
				} catch (CacheException e) {
					throw new JRException(e);
				}

				movement = (closingBal - openingBal);
			}
			return openingBal;
		}

		if (field.getName().equals("movement")) {
			return movement;
		}

		if (field.getName().equals("closingBal")) {
			return closingBal;
		}

		return null;
	}

	/**
	 * Builds the readable part of a group key. Journal rows are labelled by transaction group, and
	 * bill reversals by item type. Journal groups that match no case fall out of the switch and
	 * return "OTHER", as unknown types do.
	 */
	private String getDescription(int tranType, int tranTable, int subTranType, int tranGroup, int paymentCategory) {

		switch (tranType) {
		case Transaction.TYPE_BILL:
			return getBillItemDesc(tranTable, subTranType);
		case Transaction.TYPE_WRITEOFF:
			return getWriteOffDesc(tranGroup);
		case Transaction.TYPE_PAYMENT:
			return getPaymentDesc(tranTable);
		case Transaction.TYPE_FEE:
			return "Service Fee";
		case Transaction.TYPE_JOURNAL:
			if (tranGroup == Transaction.JOURNAL_DEBIT)
				return "Debit Journal";
			if (tranGroup == Transaction.JOURNAL_CREDIT)
				return "Credit Journal";
			if (tranGroup == Transaction.JOURNAL_BILL_REVERSAL)
				return getJournalDesc(tranTable, subTranType, paymentCategory);
			if (tranGroup == Transaction.JOURNAL_RD_CHEQUE)
				return "RD Cheque";
			if (tranGroup == Transaction.JOURNAL_PAYMENT_REVERSAL)
				return "Receipts Reversals";
			if (tranGroup == Transaction.JOURNAL_DISCOUNT_REVERSAL)
				return "Discount Reversal";
			if (tranGroup == Transaction.JOURNAL_BAD_DEBT)
				return "Bad Debt";
			if (tranGroup == Transaction.JOURNAL_REVERSAL)
				return "Journal Reversal";
		}

		return "OTHER";
	}

	/**
	 * The caller passes the row's transaction group here, so write-off labels are chosen by group.
	 */
	private String getWriteOffDesc(int subTranType) {
		switch (subTranType) {
		case Transaction.WRITEOFF:
			return "Write Offs";
		case Transaction.WRITEOFF_BAD_DEBT:
			return "Bad Debts";
		case Transaction.WRITEOFF_PATIENT_DISCOUNT:
			return "Patient Discounts";
		case Transaction.WRITEOFF_MEDICAL_AID_DISCOUNT:
			return "Medical Aid Discounts";
		case Transaction.WRITEOFF_SETTLEMENT_DISCOUNT:
			return "Settlement Discounts";
		case Transaction.WRITEOFF_REALLOCATED_DISCOUNT:
			return "Reallocated Discounts";
		case Transaction.WRITEOFF_FEE_REDUCTION:
			return "Fee Reductions";
		}

		return "OTHER";
	}

	/**
	 * Mirrors getBillItemDesc with reversal labels. Debit notes whose payment category marks them
	 * as without VAT get their own label.
	 */
	private String getJournalDesc(int tranTable, int subTranType, int paymentCategory) {
		switch (tranTable) {
		case BillItem.TYPE_CONSULTATION:
			return "Consultation Reversals";
		case BillItem.TYPE_PROCEDURE:
			return "Procedure Reversals";
		case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
			return "Anaesthetic Procedure Reversals";
		case BillItem.TYPE_MATERIAL:
			return "Material Reversals";
		case BillItem.TYPE_ACUTE_SCRIPT:
			return "Dispensed Acute Script Reversals";
		case BillItem.TYPE_CHRONIC_SCRIPT:
			return "Dispensed Chronic Script Reversals";
		case BillItem.TYPE_MODIFIER:
			if (subTranType == 1)
				return "Procedure Modifier Reversals";
			if (subTranType == 2)
				return "Anaesthetic Modifiers Reversals";
			return "Modifier Reversals";
		case BillItem.TYPE_FEE:
			return "Admin Fee Reversals";
		case BillItem.TYPE_DEBIT_NOTE:
			if (paymentCategory == Transaction.BILL_DEBIT_NOTE_NO_VAT)
				return "Debit Notes Without Vat";
			return "Debit Note Reversals";
		case BillItem.TYPE_INTEREST:
			return "Interest Reversals";
		}

		return "OTHER";
	}

	private String getPaymentDesc(int tranTable) {
		switch (tranTable) {

		case Transaction.PAYMENT_CASH:
			return "Cash";
		case Transaction.PAYMENT_CHEQUE:
			return "Cheques";
		case Transaction.PAYMENT_BANK_TRANSFER:
			return "Bank Transfers";
		case Transaction.PAYMENT_MEDICAL_AID:
			return "Medical Aid";
		case Transaction.PAYMENT_CC:
			return "Credit Card";
		case Transaction.PAYMENT_REALLOCATION:
			return "Reallocations";
		}

		return "OTHER";
	}

	private String getBillItemDesc(int tranTable, int subTranType) {
		switch (tranTable) {

		case BillItem.TYPE_CONSULTATION:
			return "Consultations";

		case BillItem.TYPE_PROCEDURE:
			return "Procedures";

		case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
			return "Anaesthetic Procedures";

		case BillItem.TYPE_MATERIAL:
			return "Materials";

		case BillItem.TYPE_ACUTE_SCRIPT:
			return "Dispensed Acute Scripts";

		case BillItem.TYPE_CHRONIC_SCRIPT:
			return "Dispensed Chronic Scripts";

		case BillItem.TYPE_MODIFIER:
			if (subTranType == 1)
				return "Procedure Modifiers";
			if (subTranType == 2)
				return "Anaesthetic Modifiers";
			return "Modifiers";

		case BillItem.TYPE_FEE:
			return "Admin Fees";

		case BillItem.TYPE_DEBIT_NOTE:
			return "Debit Notes";

		case BillItem.TYPE_INTEREST:
			return "Interest";
		}

		return "OTHER";
	}

	/**
	 * Gives the two-digit code that sits between the prefix and the description in a group key;
	 * for example, a consultation bill gives "A|01Consultations". Unknown types give "OTHER".
	 */
	private String getSortOrder(int tranType, int tranTable, int subTranType, int paymentCategory) {

		switch (tranType) {
		case Transaction.TYPE_BILL:
			return getBillItemSortOrder(tranTable, subTranType);
		case Transaction.TYPE_WRITEOFF:
			return getWriteOffSortOrder(tranTable);
		case Transaction.TYPE_PAYMENT:
			return getPaymentSortOrder(tranTable);
		case Transaction.TYPE_FEE:
			return "00";
		case Transaction.TYPE_JOURNAL:
			return getJournalSortOrder(tranTable, subTranType);
		}
		return "OTHER";
	}

	/**
	 * Anaesthetic procedures and anaesthetic modifiers share "08", and procedure and other
	 * modifiers share "03". Their keys still differ by description.
	 */
	private String getBillItemSortOrder(int tranTable, int subTranType) {
		switch (tranTable) {

		case BillItem.TYPE_CONSULTATION:
			return "01";

		case BillItem.TYPE_PROCEDURE:
			return "02";

		case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
			return "08";

		case BillItem.TYPE_MATERIAL:
			return "04";

		case BillItem.TYPE_ACUTE_SCRIPT:
			return "05";

		case BillItem.TYPE_CHRONIC_SCRIPT:
			return "06";

		case BillItem.TYPE_MODIFIER:
			if (subTranType == 1)
				return "03";
			if (subTranType == 2)
				return "08";
			return "03";

		case BillItem.TYPE_FEE:
			return "07";

		case BillItem.TYPE_DEBIT_NOTE:
			return "13";

		case BillItem.TYPE_INTEREST:
			return "16";
		}

		return "OTHER";
	}

	/**
	 * Every listed write-off type gets "00", so write-off keys differ only by description.
	 */
	private String getWriteOffSortOrder(int tranTable) {
		switch (tranTable) {
		case Transaction.WRITEOFF:
		case Transaction.WRITEOFF_BAD_DEBT:
		case Transaction.WRITEOFF_PATIENT_DISCOUNT:
		case Transaction.WRITEOFF_MEDICAL_AID_DISCOUNT:
		case Transaction.WRITEOFF_SETTLEMENT_DISCOUNT:
		case Transaction.WRITEOFF_REALLOCATED_DISCOUNT:
		case Transaction.WRITEOFF_FEE_REDUCTION:
			return "00";
		}
		return "OTHER";
	}

	/**
	 * Medical aid payments get "00", the lowest code. Unknown payment kinds get "06" rather than
	 * "OTHER".
	 */
	private String getPaymentSortOrder(int tranTable) {
		switch (tranTable) {
		case Transaction.PAYMENT_CASH:
			return "01";
		case Transaction.PAYMENT_CHEQUE:
			return "03";
		case Transaction.PAYMENT_BANK_TRANSFER:
			return "04";
		case Transaction.PAYMENT_MEDICAL_AID:
			return "00";
		case Transaction.PAYMENT_CC:
			return "02";
		case Transaction.PAYMENT_REALLOCATION:
			return "05";
		}

		return "06";
	}

	private String getJournalSortOrder(int tranTable, int subTranType) {
		switch (tranTable) {

		case BillItem.TYPE_CONSULTATION:
			return "01";

		case BillItem.TYPE_PROCEDURE:
			return "02";

		case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
			return "08";

		case BillItem.TYPE_MATERIAL:
			return "04";

		case BillItem.TYPE_ACUTE_SCRIPT:
			return "05";

		case BillItem.TYPE_CHRONIC_SCRIPT:
			return "06";

		case BillItem.TYPE_MODIFIER:
			if (subTranType == 1)
				return "03";
			if (subTranType == 2)
				return "08";
			return "03";

		case BillItem.TYPE_FEE:
			return "07";

		case BillItem.TYPE_DEBIT_NOTE:
			return "13";

		case BillItem.TYPE_INTEREST:
			return "16";
		}

		return "OTHER";
	}

	/**
	 * The templates refer to each value by its position in params, so the order must stay in step
	 * with both templates. The practice id and dates go through valueToParam, while the SQL
	 * fragments are passed as plain strings.
	 */
	@Override
	protected String getQueryString() {
		Object[] params = new Object[] {
				SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
				SQLUtils.valueToParam(reportDate),
				SQLUtils.valueToParam(reportEndDate),
				pGroupBySQL,
				pOrderBySQL,
				pDrFieldSQL,
				pVenueFieldSQL,
				pOperaterFieldSQL,
				pBillInfoTableSQL,
				pVenueTableSQL,
				pOperatorTableSQL
				};
		
		// Grouping by practitioner needs the doctor column, so a separate template is used
		// whenever any level selects "Practitioner".
		if (byDoctor) {
			return Strings.formatString("PeriodEndReport.getQueryString", params);
		}
		return Strings.formatString("PeriodEndReport.getTranQuery", params);
	}

	/**
	 * Must run before getQueryString builds the query, since the grouping fragments it reads are
	 * set only by setGrouping here. The design must have at least four groups: indexes 0 to 2
	 * follow the three grouping levels, and index 3 never starts a new page.
	 */
	public void modifyDesign(JasperDesign design) {

		if (selectedGroups != null) {
			setGrouping();
		}

		// Flags are cleared first, so only the checkboxes ticked now switch them on.
		showTotals1 = false;
		newPage1 = false;
		showTotals2 = false;
		newPage2 = false;
		showTotals3 = false;
		newPage3 = false;

		if (selectedCheckBoxes != null) {
			for (String selectedCheckBox : selectedCheckBoxes) {

				// Each checkbox code pairs a level digit (0, 1, 2) with an action digit: 2 shows
				// that level's totals and 1 starts that level on a new page.
				if (selectedCheckBox.equals("GRPCB02")) {
					showTotals1 = true;
				} else if (selectedCheckBox.equals("GRPCB12")) {
					showTotals2 = true;
				} else if (selectedCheckBox.equals("GRPCB22")) {
					showTotals3 = true;
				} else if (selectedCheckBox.equals("GRPCB01")) {
					newPage1 = true;
				} else if (selectedCheckBox.equals("GRPCB11")) {
					newPage2 = true;
				} else if (selectedCheckBox.equals("GRPCB21")) {
					newPage3 = true;
				}
			}
		}

		parameters.put("showTotals1", this.showTotals1);
		parameters.put("showTotals2", this.showTotals2);
		parameters.put("showTotals3", this.showTotals3);
		parameters.put("showTotals4", false);

		parameters.put("newPage1", this.newPage1);
		parameters.put("newPage2", this.newPage2);
		parameters.put("newPage3", this.newPage3);
		parameters.put("newPage4", false);

		// Summary on new page on grouped summary reports
		parameters.put("summaryOnNewPage", ((keyLabel1 != null && keyLabel1.length() > 1) ? true : false)
				|| ((keyLabel2 != null && keyLabel2.length() > 1) ? true : false)
				|| ((keyLabel3 != null && keyLabel3.length() > 1) ? true : false));

		// The summary gets its own page when any grouping level is named. For example, ["Venue"]
		// makes keyLabel1 "Venue" and the flag true; with no grouping the summary stays on the
		// last page.
		if (SQLUtils.fieldToBoolean(parameters.get("summaryOnNewPage"))) {
			design.setSummaryNewPage(true);
		} else {
			design.setSummaryNewPage(false);
		}

		JRGroup[] groups = design.getGroups();
		
		if (SQLUtils.fieldToBoolean(parameters.get("newPage1"))) {
			groups[0].setStartNewPage(true);
		} else {
			groups[0].setStartNewPage(false);
		}

		if (SQLUtils.fieldToBoolean(parameters.get("newPage2"))) {
			groups[1].setStartNewPage(true);
		} else {
			groups[1].setStartNewPage(false);
		}

		if (SQLUtils.fieldToBoolean(parameters.get("newPage3"))) {
			groups[2].setStartNewPage(true);
		} else {
			groups[2].setStartNewPage(false);
		}
		groups[3].setStartNewPage(false);
	}

	/**
	 * Reads up to three labels in order. Level one assigns the GROUP BY and ORDER BY text and
	 * levels two and three append to it. For ["Venue", "Practitioner"] this gives
	 * "V.NAME,B.DOCTORID," and "VENUE nulls first,DRID nulls first," and sets byDoctor.
	 */
	private void setGrouping() {

		// Reset so that only the current selection decides which template getQueryString uses.
		byDoctor = false; 
		
		// A null entry skips its level, but later levels are still read. A label other than the
		// three names sets keyLabel but leaves its keyValue at 0.
		if (selectedGroups.length > 0 && selectedGroups[0] != null) {
			keyLabel1 = selectedGroups[0];

			if (keyLabel1.equals("Practitioner")) {
				keyValue1 = 1;
				pDrFieldSQL = "B.DOCTORID ";
				pGroupBySQL = "B.DOCTORID,";
				pOrderBySQL = "DRID nulls first,";
				byDoctor = true;
			} else if (keyLabel1.equals("Venue")) {
				keyValue1 = 2;
				pVenueFieldSQL = ",V.NAME AS VENUE ";
				pGroupBySQL = "V.NAME,";
				pOrderBySQL = "VENUE nulls first,";

			} else if (keyLabel1.equals("Operator")) {
				keyValue1 = 3;
				pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				pGroupBySQL = "OP.NAME,";
				pOrderBySQL = "OPERATOR nulls first,";
			}
		}
		if (selectedGroups.length > 1 && selectedGroups[1] != null) {
			keyLabel2 = selectedGroups[1];

			if (keyLabel2.equals("Practitioner")) {
				keyValue2 = 1;
				pDrFieldSQL = "B.DOCTORID ";
				pGroupBySQL += "B.DOCTORID,";
				pOrderBySQL += "DRID nulls first,";
				byDoctor = true;
			} else if (keyLabel2.equals("Venue")) {
				keyValue2 = 2;
				pVenueFieldSQL = ",V.NAME AS VENUE ";
				pGroupBySQL += "V.NAME,";
				pOrderBySQL += "VENUE nulls first,";

			} else if (keyLabel2.equals("Operator")) {
				keyValue2 = 3;
				pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				pGroupBySQL += "OP.NAME,";
				pOrderBySQL += "OPERATOR nulls first,";
			}
		}
		if (selectedGroups.length > 2 && selectedGroups[2] != null) {
			keyLabel3 = selectedGroups[2];

			if (keyLabel3.equals("Practitioner")) {
				keyValue3 = 1;
				pDrFieldSQL = "B.DOCTORID ";
				pGroupBySQL += "B.DOCTORID,";
				pOrderBySQL += "DRID nulls first,";
				byDoctor = true;
			} else if (keyLabel3.equals("Venue")) {
				keyValue3 = 2;
				pVenueFieldSQL = ",V.NAME AS VENUE ";
				pGroupBySQL += "V.NAME,";
				pOrderBySQL += "VENUE nulls first,";

			} else if (keyLabel3.equals("Operator")) {
				keyValue3 = 3;
				pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				pGroupBySQL += "OP.NAME,";
				pOrderBySQL += "OPERATOR nulls first,";
			}
		}
		// The venue and operator joins both go through BILL_INFO aliased as I, so either one
		// installs the same BILL_INFO join.
		if (!pVenueFieldSQL.equals(",NULL")) {
			pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
			pVenueTableSQL = " LEFT OUTER JOIN VENUE AS V ON V.VENUE_ID = I.VENUE_ID ";
		}
		if (!pOperaterFieldSQL.equals(",NULL")) {
			pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
			pOperatorTableSQL = " LEFT OUTER JOIN OPERATOR AS OP ON OP.OPERATOR_ID = I.OPERATOR_ID ";
		}
	}

	protected String getOpeningBalQuery() {
		return Strings.formatString("PeriodEndReport.getOpeningBalQuery", SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
		        SQLUtils.valueToParam(reportDate));
	}

	/**
	 * Uses the same template as the opening balance, evaluated at reportEndDate instead of
	 * reportDate.
	 */
	protected String getClosingBalQuery() {
		return Strings.formatString("PeriodEndReport.getOpeningBalQuery", SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
		        SQLUtils.valueToParam(reportEndDate));
	}

	/**
	 * Advances through the base class, then caches quantity, amount and VAT for the current row,
	 * because getFieldValue reads these fields rather than the record. A null quantity or amount
	 * counts as 0.
	 */
	@Override
	public boolean next() throws JRException {

		boolean next = super.next();
		if (next) {
			int tranTable = SQLUtils.fieldToInt(records[this.row][2]);
			qty = records[this.row][3] == null ? 0 : SQLUtils.fieldToInt(records[this.row][3]);
			amt = records[this.row][4] == null ? 0 : SQLUtils.fieldToDouble(records[this.row][4]);
			vat = SQLUtils.fieldToDouble(records[this.row][5]);

			String groupKey = getKeyGroup();

			// Income and discount groups (A to D) add the VAT-inclusive amount to both turnover
			// totals, and other groups (G, H) add it only to nett turnover. For example, a 115
			// consultation bill adds 115 to both, while a 20 interest bill adds 20 to nettTurnover
			// and to interest.
			if (groupKey.startsWith(GROUP_INCOME) || groupKey.startsWith(GROUP_INCOME_JOURNALS) || groupKey.startsWith(GROUP_DISCOUNTS_WRITEOFFS)
					|| groupKey.startsWith(GROUP_DISCOUNTS_WRITEOFFS_JOURNALS)) {
				vatableTurnover += (SQLUtils.fieldToDouble(amt));
				nettTurnover += (SQLUtils.fieldToDouble(amt));
			} else if (groupKey.startsWith(GROUP_RECEIPTS) || groupKey.startsWith(GROUP_RECEIPT_JOURNALS)) {
				// Receipts are not added to any turnover total
			} else if (groupKey.startsWith(GROUP_OTHER) || groupKey.startsWith(GROUP_OTHER_JOURNALS)) {
				nettTurnover += (SQLUtils.fieldToDouble(amt));
				if (groupKey.startsWith(GROUP_OTHER_JOURNALS)) {
					otherJournals += (SQLUtils.fieldToDouble(amt));
				}
				// Interest and debit-note rows that reach the other groups are also tallied
				// separately, whatever their VAT.
				if (tranTable == BillItem.TYPE_INTEREST) {
					interest += (SQLUtils.fieldToDouble(amt));
				}
				if (tranTable == BillItem.TYPE_DEBIT_NOTE) {
					debitNotesNoVat += (SQLUtils.fieldToDouble(amt));
				}
			}

			// Each row is counted twice: once in the overall totals through addAmount, and once in
			// the sub data source for its grouping values.
			addAmount(groupKey, qty, amt, vat);
			addGroupAmounts(groupKey);
		}
		return next;
	}

	/**
	 * Classifies the row by testing the branches in order, so the first match wins. Bills other
	 * than interest go to income unless their group is the no-VAT debit-note code. Journals go to
	 * income or discount journals depending on their group and, for credits, reversals and bad
	 * debts, on whether VAT is present. Write-offs and payments get their own groups, interest and
	 * no-VAT debit-note bills go to other, and anything left becomes an other journal.
	 */
	private String getKeyGroup() {
		int tranType = SQLUtils.fieldToInt(records[this.row][1]);
		int tranTable = SQLUtils.fieldToInt(records[this.row][2]);
		int subTranType = SQLUtils.fieldToInt(records[this.row][6]);
		int tranGroup = SQLUtils.fieldToInt(records[this.row][7]);
		int paymentCategory = SQLUtils.fieldToInt(records[this.row][10]);

		String grandSubDivision = null;
		String groupKey;

		if (tranType == Transaction.TYPE_BILL && tranTable != BillItem.TYPE_INTEREST && tranGroup != Transaction.BILL_DEBIT_NOTE_NO_VAT) 
		{
			groupKey = GROUP_INCOME + getSortOrder(tranType, tranTable, subTranType, paymentCategory)
					+ getDescription(tranType, tranTable, subTranType, tranGroup, paymentCategory);
		}
		else if (tranType == Transaction.TYPE_JOURNAL && (tranGroup == Transaction.JOURNAL_BILL_REVERSAL || (tranGroup == Transaction.JOURNAL_CREDIT && !Double.isNaN(vat)) || (tranGroup == Transaction.JOURNAL_REVERSAL && !Double.isNaN(vat)))
				&& tranTable != BillItem.TYPE_INTEREST && paymentCategory != Transaction.BILL_DEBIT_NOTE_NO_VAT) 
		{
			groupKey = GROUP_INCOME_JOURNALS + getSortOrder(tranType, tranTable, subTranType, paymentCategory)
					+ getDescription(tranType, tranTable, subTranType, tranGroup, paymentCategory);
		} 
		else if (tranType == Transaction.TYPE_WRITEOFF) 
		{
			groupKey = GROUP_DISCOUNTS_WRITEOFFS + getSortOrder(tranType, tranTable, subTranType, paymentCategory)
					+ getDescription(tranType, tranTable, subTranType, tranGroup, paymentCategory);
		}
		else if (tranType == Transaction.TYPE_JOURNAL && (tranGroup == Transaction.JOURNAL_DISCOUNT_REVERSAL || (tranGroup == Transaction.JOURNAL_BAD_DEBT && !Double.isNaN(vat)))) 
		{
			groupKey = GROUP_DISCOUNTS_WRITEOFFS_JOURNALS + getSortOrder(tranType, tranTable, subTranType, paymentCategory)
					+ getDescription(tranType, tranTable, subTranType, tranGroup, paymentCategory);
		} 
		else if (tranType == Transaction.TYPE_PAYMENT) 
		{
			groupKey = GROUP_RECEIPTS + getSortOrder(tranType, tranTable, subTranType, paymentCategory)
					+ getDescription(tranType, tranTable, subTranType, tranGroup, paymentCategory);
		}
		else if ((tranType == Transaction.TYPE_JOURNAL && tranGroup == Transaction.JOURNAL_RD_CHEQUE) ||(tranType == Transaction.TYPE_JOURNAL && tranGroup == Transaction.JOURNAL_PAYMENT_REVERSAL)) 
		{
			groupKey = GROUP_RECEIPT_JOURNALS + getSortOrder(tranType, tranTable, subTranType, paymentCategory)
					+ getDescription(tranType, tranTable, subTranType, tranGroup, paymentCategory);
		} 
		else if ((tranType == Transaction.TYPE_BILL && tranTable == BillItem.TYPE_INTEREST) || (tranType == Transaction.TYPE_BILL && tranTable == BillItem.TYPE_DEBIT_NOTE))
		{
			groupKey = GROUP_OTHER + getSortOrder(tranType, tranTable, subTranType, paymentCategory)
					+ getDescription(tranType, tranTable, subTranType, tranGroup, paymentCategory);

			// No-VAT debit notes keep their sort code but get a fixed description, so they are
			// totalled apart from other debit notes.
			if (tranGroup == Transaction.BILL_DEBIT_NOTE_NO_VAT) {
				groupKey = GROUP_OTHER + getSortOrder(tranType, tranTable, subTranType, paymentCategory) + "Debit Journal without VAT";
			}
		} 
		else 
		{
			groupKey = GROUP_OTHER_JOURNALS + getSortOrder(tranType, tranTable, subTranType, paymentCategory)
					+ getDescription(tranType, tranTable, subTranType, tranGroup, paymentCategory);

			if (tranGroup == 3 || (tranGroup == 1 && Double.isNaN(vat)) || (tranGroup == 6 && !Double.isNaN(vat))) {
				groupKey = GROUP_OTHER_JOURNALS + getSortOrder(tranType, tranTable, subTranType, paymentCategory)
						+ getDescription(tranType, tranTable, subTranType, tranGroup, paymentCategory);
			}
		}

		return groupKey;
	}

	/**
	 * Finds or creates the sub data source for the current row's grouping values and adds the row
	 * under its group key. Putting it back into the map is what registers a newly created source.
	 */
	private void addGroupAmounts(String groupKey) 
	{
		String key = getGroupKey();
		GroupPeriodEndReportDataSource grouping = groupDataSources.get(key);
		if (grouping == null) 
		{
			grouping = new GroupPeriodEndReportDataSource();
		}
		grouping.addAmount(groupKey, qty, amt, vat);
		groupDataSources.put(key, grouping);
	}

	/**
	 * Joins the current row's values for each configured level with no separator; for example,
	 * Venue then Practitioner with venue "Main" and doctor 12 gives "Main12". With no grouping the
	 * key is empty, so all rows share one sub data source.
	 */
	private String getGroupKey() 
	{

		String key = "";

		if (keyValue1 == 1) {
			key += SQLUtils.fieldToLong(records[this.row][0]);
		} else if (keyValue1 == 2) {
			key += SQLUtils.fieldToString(records[this.row][8]);
		} else if (keyValue1 == 3) {
			key += SQLUtils.fieldToString(records[this.row][9]);
		}
		if (keyValue2 == 1) {
			key += SQLUtils.fieldToLong(records[this.row][0]);
		} else if (keyValue2 == 2) {
			key += SQLUtils.fieldToString(records[this.row][8]);
		} else if (keyValue2 == 3) {
			key += SQLUtils.fieldToString(records[this.row][9]);
		}
		if (keyValue3 == 1) {
			key += SQLUtils.fieldToLong(records[this.row][0]);
		} else if (keyValue3 == 2) {
			key += SQLUtils.fieldToString(records[this.row][8]);
		} else if (keyValue3 == 3) {
			key += SQLUtils.fieldToString(records[this.row][9]);
		}
		return key;
	}
}
