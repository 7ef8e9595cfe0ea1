/*
 * Turns a period's transaction rows into a date-of-service statistical summary for a JasperReports
 * report, optionally broken down by up to four grouping levels (practitioner, venue, operator,
 * account type). The constructor fills the report parameters. modifyDesign then reads the chosen
 * groups and checkboxes, builds the SQL fragments and sets page breaks on the design; it must run
 * before getQueryString for the query to pick up those fragments. Each call to next classifies the
 * current row into a keyed summary line and adds its quantity, amount and VAT to both the overall
 * totals and a per-group accumulator. getFieldValue then serves the row's group labels, flags and
 * amounts, plus the accumulator for the row's group.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.design.JasperDesign;

import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * The records table and row cursor used throughout come from the superclass. The columns read here
 * are 0 doctor id, 1 kind, 2 sub-kind, 3 quantity, 4 amount, 5 VAT, 6 detail, 7 second detail, 8
 * venue, 9 operator and 10 account type.
 */
public class DOSSumDataSource extends PeriodEndReportDataSource {
	private Date reportDate;
	private Date reportEndDate;
	private String[] selectedGroups;
	private String[] selectedCheckBoxes;
	/**
	 * Letter prefixes of the summary keys built in getKeyGroup. With the two-digit sort code after
	 * them, keys compared as strings order first by group A to H and then by code.
	 */
	protected static final String GROUP_INCOME = "A|";
	protected static final String GROUP_INCOME_JOURNALS = "B|";
	protected static final String GROUP_DISCOUNTS_WRITEOFFS = "C|";
	protected static final String GROUP_DISCOUNTS_WRITEOFFS_JOURNALS = "D|";
	protected static final String GROUP_RECEIPTS = "E|";
	protected static final String GROUP_RECEIPT_JOURNALS = "F|";
	protected static final String GROUP_OTHER = "G|";
	protected static final String GROUP_OTHER_JOURNALS = "H|";
	/**
	 * Quantity, amount and VAT of the current row, refreshed on each next and read by
	 * getFieldValue and addGroupAmounts. A null or NaN VAT is treated as the row having no
	 * separate VAT figure.
	 */
	private double amt = 0.0;
	private Double vat = 0.0;
	private int qty = 0;
	/**
	 * Names of the selected grouping levels, copied from selectedGroups by setGrouping; each stays
	 * null when its level is unused.
	 */
	private String keyLabel1;
	private String keyLabel2;
	private String keyLabel3;
	private String keyLabel4;
	/**
	 * Code of what each level groups by: 1 practitioner, 2 venue, 3 operator, 4 account type, 0
	 * none.
	 */
	private int keyValue1 = 0;
	private int keyValue2 = 0;
	private int keyValue3 = 0;
	private int keyValue4 = 0;
	/**
	 * Per-level report flags, set in modifyDesign from the GRPCBn1 (new page) and GRPCBn2 (show
	 * totals) checkbox ids.
	 */
	private boolean newPage1 = false;
	private boolean newPage2 = false;
	private boolean newPage3 = false;
	private boolean newPage4 = false;
	private boolean showTotals1 = false;
	private boolean showTotals2 = false;
	private boolean showTotals3 = false;
	private boolean showTotals4 = false;
	/**
	 * SQL fragments spliced into the query template. The NULL defaults hold a column's place when
	 * its level is not selected. setGrouping replaces them with real columns, joins and GROUP BY /
	 * ORDER BY prefixes.
	 */
	String pDrFieldSQL = "NULL ";
	String pVenueFieldSQL = ",NULL ";
	String pOperaterFieldSQL = ",NULL ";
	String pTypeFieldSQL = ",NULL ";
	String pVenueTableSQL = "";
	String pOperatorTableSQL = "";
	String pBillInfoTableSQL = "";
	String pOrderBySQL = "";
	String pGroupBySQL = "";
	/**
	 * Accumulators keyed by getGroupKey, so each distinct combination of grouping values gets its
	 * own summary, handed to the report through the groupDataSource field.
	 */
	private HashMap<String, GroupPeriodEndReportDataSource> groupDataSources = new HashMap<>();
	/**
	 * Set when any level groups by practitioner; it selects the per-doctor query template in
	 * getQueryString.
	 */
	private boolean byDoctor;

	/**
	 * Copies the dates, stores both arrays as given and writes the heading and flags into the
	 * parameters map, which is the caller's own map object. parameters must hold an Integer under
	 * "period", and selectedCheckBoxes must be non-null here because it is iterated without a
	 * check.
	 */
	public DOSSumDataSource(Map<String, Object> parameters, Date startDate, Date endDate, String[] selectedGroups, String[] selectedCheckBoxes) {
		this.reportDate = Utils.cloneDate(startDate);
		this.reportEndDate = Utils.cloneDate(endDate);
		this.selectedGroups = selectedGroups;
		this.selectedCheckBoxes = selectedCheckBoxes;
		this.parameters = parameters;
		// The heading is built from the start and end dates and the period value; its title and
		// incomplete marker are copied into parameters below.
		FormatReportHeading heading = new FormatReportHeading("Statistical Date of Service Report for ",
				"\n Statistieke Diensdatum Verslag vir ", (Integer)parameters.get("period"), startDate, endDate);
		boolean showGraphs = false;
		// Only the exact label "Show Graphs" turns graphs on; the loop stops at the first match.
		for (String checkBox : selectedCheckBoxes) {
			if (checkBox.equals("Show Graphs")) {
				showGraphs = true;
				break;
			}
		}
		this.parameters.put("title", heading.getTitle());
		this.parameters.put("Incomplete", heading.getIncomplete());
		this.parameters.put("practiceName", Practice.getInstance().getName());
		this.parameters.put("showGraphs", showGraphs);
		this.parameters.put("showAllTotals", false);
	}

	/**
	 * Delegates to the private overload with the current row cursor, so every field reflects the
	 * row last reached by next.
	 */
	@Override
	public Object getFieldValue(JRField jrf) throws JRException {
		return getFieldValue(jrf, row);
	}

	/**
	 * Resolves a report field by name. Labels and page/totals flags come straight from fields,
	 * each keyValueN turns that level's code into the row's display value, and unknown names
	 * return null.
	 */
	private Object getFieldValue(JRField jrf, int row) throws JRException {
		if (jrf.getName().equals("keyLabel1")) {
			return keyLabel1;
		} else if (jrf.getName().equals("keyLabel2")) {
			return keyLabel2;
		} else if (jrf.getName().equals("keyLabel3")) {
			return keyLabel3;
		} else if (jrf.getName().equals("keyLabel4")) {
			return keyLabel4;
		} else if (jrf.getName().equals("keyValue1")) {
			// The same switch is repeated for each level. Code 1 looks up the doctor from column 0
			// and falls back to "Practice" when the id is null or unknown. Codes 2 and 3 return
			// the raw venue or operator column, 4 maps the account type code to its description,
			// and 0 (no grouping) yields null.
			switch (keyValue1) {
			case 1:
				if (this.records[row][0] != null) {
					Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
					return (doctor == null) ? "Practice" : doctor.getName();
				} else {
					return "Practice";
				}
			case 2:
				return this.records[row][8];
			case 3:
				return this.records[row][9];
			case 4:
				// A null or negative type code shows as "Normal". A non-negative code with no
				// matching type shows the code, e.g. " Missing Type for code 9".
				if (this.records[row][10] != null && SQLUtils.fieldToInt(this.records[row][10]) >= 0) {
					AccountTypes.Types type = AccountTypes.getType(SQLUtils.fieldToInt(this.records[row][10]));
					return (type == null) ? " Missing Type for code " + SQLUtils.fieldToInt(this.records[row][10]) : type.description;
				} else {
					return "Normal";
				}
			case 0:
			default:
				return null;
			}
		} else if (jrf.getName().equals("keyValue2")) {
			switch (keyValue2) {
			case 1:
				if (this.records[row][0] != null) {
					Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
					return (doctor == null) ? "Practice" : doctor.getName();
				} else {
					return "Practice";
				}
			case 2:
				return this.records[row][8];
			case 3:
				return this.records[row][9];
			case 4:
				if (this.records[row][10] != null && SQLUtils.fieldToInt(this.records[row][10]) >= 0) {
					AccountTypes.Types type = AccountTypes.getType(SQLUtils.fieldToInt(this.records[row][10]));
					return (type == null) ? " Missing Type for code " + SQLUtils.fieldToInt(this.records[row][10]) : type.description;
				} else {
					return "Normal";
				}
			case 0:
			default:
				return null;
			}
		} else if (jrf.getName().equals("keyValue3")) {
			switch (keyValue3) {
			case 1:
				if (this.records[row][0] != null) {
					Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
					return (doctor == null) ? "Practice" : doctor.getName();
				} else {
					return "Practice";
				}
			case 2:
				return this.records[row][8];
			case 3:
				return this.records[row][9];
			case 4:
				if (this.records[row][10] != null && SQLUtils.fieldToInt(this.records[row][10]) >= 0) {
					AccountTypes.Types type = AccountTypes.getType(SQLUtils.fieldToInt(this.records[row][10]));
					return (type == null) ? " Missing Type for code " + SQLUtils.fieldToInt(this.records[row][10]) : type.description;
				} else {
					return "Normal";
				}
			case 0:
			default:
				return null;
			}
		} else if (jrf.getName().equals("keyValue4")) {
			switch (keyValue4) {
			case 1:
				if (this.records[row][0] != null) {
					Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
					return (doctor == null) ? "Practice" : doctor.getName();
				} else {
					return "Practice";
				}
			case 2:
				return this.records[row][8];
			case 3:
				return this.records[row][9];
			case 4:
				if (this.records[row][10] != null && SQLUtils.fieldToInt(this.records[row][10]) >= 0) {
					AccountTypes.Types type = AccountTypes.getType(SQLUtils.fieldToInt(this.records[row][10]));
					return (type == null) ? " Missing Type for code " + SQLUtils.fieldToInt(this.records[row][10]) : type.description;
				} else {
					return "Normal";
				}
			case 0:
			default:
				return null;
			}
		} else if (jrf.getName().equals("newPage1")) {
			return newPage1;
		} else if (jrf.getName().equals("newPage2")) {
			return newPage2;
		} else if (jrf.getName().equals("newPage3")) {
			return newPage3;
		} else if (jrf.getName().equals("newPage4")) {
			return newPage4;
		} else if (jrf.getName().equals("showTotals1")) {
			return showTotals1;
		} else if (jrf.getName().equals("showTotals2")) {
			return showTotals2;
		} else if (jrf.getName().equals("showTotals3")) {
			return showTotals3;
		} else if (jrf.getName().equals("showTotals4")) {
			return showTotals4;
		} else if (jrf.getName().equals("hideSummary")) {
			// The summary band is hidden for every row of this data source.
			return true;
		} else if (jrf.getName().equals("groupDataSource")) {
			// Returns the accumulator for the current row's group, built up by addGroupAmounts
			// during next.
			return groupDataSources.get(getGroupKey());
		} else if (jrf.getName().equals("amt")) {
			if (vat == null || vat.isNaN()) {
				return amt;
			} else {
				return amt - vat;
			}
		} else if (jrf.getName().equals("vat")) {
			if (vat == null || vat.isNaN()) {
				return null;
			} else {
				return vat;
			}
		} else if (jrf.getName().equals("tot")) {
			return amt;
		} else if (jrf.getName().equals("MPNo")) {
			// A null doctor column falls through to the final return null.
			if (records[row][0] != null) {
				Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
				return (doctor == null) ? null : doctor.getMpNumber();
			}
		} else if (jrf.getName().equals("DoctorName")) {
			if (records[row][0] != null) {
				Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
				return (doctor == null) ? "Practice" : doctor.getName();
			} else {
				return "Practice";
			}
		}
		return null;
	}

	/**
	 * Maps a row's transaction kind to a line description. Bills are named by item type,
	 * write-offs by detail2, payments by sub-kind, and journals by detail2, with bill reversals
	 * named after the reversed item type. Anything unmatched becomes "OTHER".
	 */
	private String getDescription(int kind, int subKind, int detail, int detail2, int accountType) {
		switch (kind) {
		case Transaction.TYPE_BILL:
			return getBillItemDesc(subKind, detail);
		case Transaction.TYPE_WRITEOFF:
			return getWriteOffDesc(detail2);
		case Transaction.TYPE_PAYMENT:
			return getPaymentDesc(subKind);
		case Transaction.TYPE_JOURNAL:
			if (detail2 == Transaction.JOURNAL_DEBIT) {
				return "Debit Journal";
			} else if (detail2 == Transaction.JOURNAL_CREDIT) {
				return "Credit Journal";
			} else if (detail2 == Transaction.JOURNAL_BILL_REVERSAL) {
				return getJournalDesc(subKind, detail, accountType);
			} else if (detail2 == Transaction.JOURNAL_RD_CHEQUE) {
				return "RD Cheque";
			} else if (detail2 == Transaction.JOURNAL_PAYMENT_REVERSAL) {
				return "Receipts Reversals";
			} else if (detail2 == Transaction.JOURNAL_DISCOUNT_REVERSAL) {
				return "Discount Reversal";
			} else if (detail2 == Transaction.JOURNAL_BAD_DEBT) {
				return "Bad Debt";
			} else if (detail2 == Transaction.JOURNAL_REVERSAL) {
				return "Journal Reversal";
			}
			break;
		default:
			break;
		}
		return "OTHER";
	}

	private String getWriteOffDesc(int writeOffType) {
		switch (writeOffType) {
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
		default:
			return "OTHER";
		}
	}

	private String getJournalDesc(int journalType, int detail, int accountType) {
		switch (journalType) {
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
			// detail 1 marks procedure modifiers and 2 anaesthetic ones; any other value gets the
			// generic label.
			if (detail == 1) {
				return "Procedure Modifier Reversals";
			} else if (detail == 2) {
				return "Anaesthetic Modifiers Reversals";
			} else {
				return "Modifier Reversals";
			}
		case BillItem.TYPE_FEE:
			return "Admin Fee Reversals";
		case BillItem.TYPE_DEBIT_NOTE:
			// Debit note reversals on account type 3 are labelled as debit notes without VAT.
			if (accountType == 3) {
				return "Debit Notes Without Vat";
			} else {
				return "Debit Note Reversals";
			}
		case BillItem.TYPE_INTEREST:
			return "Interest Reversals";
		default:
			return "OTHER";
		}
	}

	private String getPaymentDesc(int paymentType) {
		switch (paymentType) {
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
		default:
			return "OTHER";
		}
	}

	private String getBillItemDesc(int billItemType, int detail) {
		switch (billItemType) {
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
			if (detail == 1) {
				return "Procedure Modifiers";
			} else if (detail == 2) {
				return "Anaesthetic Modifiers";
			} else {
				return "Modifiers";
			}
		case BillItem.TYPE_FEE:
			return "Admin Fees";
		case BillItem.TYPE_DEBIT_NOTE:
			return "Debit Notes";
		case BillItem.TYPE_INTEREST:
			return "Interest";
		default:
			return "OTHER";
		}
	}

	/**
	 * Picks the two-digit code that orders lines within a group in the key; unknown kinds give
	 * "OTHER". Unlike getDescription, write-offs are looked up here by sub-kind.
	 */
	private String getSortOrder(int kind, int subKind, int detail, int accountType) {
		switch (kind) {
		case Transaction.TYPE_BILL:
			return getBillItemSortOrder(subKind, detail);
		case Transaction.TYPE_WRITEOFF:
			return getWriteOffSortOrder(subKind);
		case Transaction.TYPE_PAYMENT:
			return getPaymentSortOrder(subKind);
		case Transaction.TYPE_JOURNAL:
			return getJournalSortOrder(subKind, detail);
		}
		return "OTHER";
	}

	/**
	 * Consultations come first and interest last. Procedure modifiers share 03, and anaesthetic
	 * modifiers share 08 with anaesthetic procedures, so lines with the same code order by their
	 * description.
	 */
	private String getBillItemSortOrder(int billItemType, int detail) {
		switch (billItemType) {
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
			if (detail == 1) {
				return "03";
			} else if (detail == 2) {
				return "08";
			} else {
				return "03";
			}
		case BillItem.TYPE_FEE:
			return "07";
		case BillItem.TYPE_DEBIT_NOTE:
			return "13";
		case BillItem.TYPE_INTEREST:
			return "16";
		default:
			return "OTHER";
		}
	}

	/**
	 * Every listed write-off type gets 00, which leaves the description alone to order write-off
	 * lines.
	 */
	private String getWriteOffSortOrder(int writeOffType) {
		switch (writeOffType) {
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
	 * Medical aid receipts sort first (00), then cash, card, cheque, transfer and reallocation. An
	 * unknown payment type gets 06 rather than "OTHER".
	 */
	private String getPaymentSortOrder(int paymentType) {
		switch (paymentType) {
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

	/**
	 * Mirrors getBillItemSortOrder, so a reversal sorts at the same position as the item type it
	 * reverses.
	 */
	private String getJournalSortOrder(int journalType, int detail) {
		switch (journalType) {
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
			if (detail == 1) {
				return "03";
			} else if (detail == 2) {
				return "08";
			} else {
				return "03";
			}
		case BillItem.TYPE_FEE:
			return "07";
		case BillItem.TYPE_DEBIT_NOTE:
			return "13";
		case BillItem.TYPE_INTEREST:
			return "16";
		default:
			return "OTHER";
		}
	}


	/**
	 * Fills the template placeholders in fixed order: practice id, start and end dates, GROUP BY
	 * and ORDER BY prefixes, the four selectable columns, then the three joins. These positions
	 * must match the template's. byDoctor chooses between the two templates.
	 */
	@Override
	protected String getQueryString() {
		Object[] params = new Object[]{
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(reportDate),
				SQLUtils.valueToParam(reportEndDate),
				pGroupBySQL,
				pOrderBySQL,
				pDrFieldSQL,
				pVenueFieldSQL,
				pOperaterFieldSQL,
				pTypeFieldSQL,
				pBillInfoTableSQL,
				pVenueTableSQL,
				pOperatorTableSQL
		};		
		if (byDoctor) {
			return Strings.formatString("DOSSummaryReport.getQueryString", params);
		} else {
			return Strings.formatString("DOSSummaryReport.getTranQuery", params);
		}
	}

	/**
	 * Needs a design with at least four groups, since groups 0 to 3 are set unconditionally.
	 * Grouping is resolved first. All eight flags are then reset and switched on only by their
	 * checkbox ids, so any flag missing from the selection ends false.
	 */
	public void modifyDesign(JasperDesign design) {
		if (selectedGroups != null) {
			setGrouping();
		}
		showTotals1 = false;
		newPage1 = false;
		showTotals2 = false;
		newPage2 = false;
		showTotals3 = false;
		newPage3 = false;
		showTotals4 = false;
		newPage4 = false;
		if (selectedCheckBoxes != null) {
			for (String s : selectedCheckBoxes) {
				if (s.equals("GRPCB02")) {
					showTotals1 = true;
				} else if (s.equals("GRPCB12")) {
					showTotals2 = true;
				} else if (s.equals("GRPCB22")) {
					showTotals3 = true;
				} else if (s.equals("GRPCB32")) {
					showTotals4 = true;
				} else if (s.equals("GRPCB01")) {
					newPage1 = true;
				} else if (s.equals("GRPCB11")) {
					newPage2 = true;
				} else if (s.equals("GRPCB21")) {
					newPage3 = true;
				} else if (s.equals("GRPCB31")) {
					newPage4 = true;
				}
			}
		}
		parameters.put("showTotals1", showTotals1);
		parameters.put("showTotals2", showTotals2);
		parameters.put("showTotals3", showTotals3);
		parameters.put("showTotals4", showTotals4);
		parameters.put("newPage1", newPage1);
		parameters.put("newPage2", newPage2);
		parameters.put("newPage3", newPage3);
		parameters.put("newPage4", newPage4);
		// The summary goes on a new page only when the first level's label is longer than one
		// character, which any named first grouping level satisfies.
		parameters.put("summaryOnNewPage", (keyLabel1 != null && keyLabel1.length() > 1));
		if (SQLUtils.fieldToBoolean(parameters.get("summaryOnNewPage"))) {
			design.setSummaryNewPage(true);
		} else {
			design.setSummaryNewPage(false);
		}
		JRGroup[] groups = design.getGroups();
		// The flags are read back from parameters, so the design's page breaks follow the same
		// values the report receives.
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
		if (SQLUtils.fieldToBoolean(parameters.get("newPage4"))) {
			groups[3].setStartNewPage(true);
		} else {
			groups[3].setStartNewPage(false);
		}
	}

	/**
	 * Walks up to four selected group names in order. Each recognised name sets that level's code,
	 * swaps in its SELECT column and appends GROUP BY and ORDER BY entries. For example,
	 * ["Practitioner", "Venue"] gives the GROUP BY prefix "B.DOCTORID,V.NAME,", the ORDER BY
	 * prefix "DRID nulls first,VENUE nulls first," and byDoctor true. An unrecognised name still
	 * sets the label but leaves code 0.
	 */
	private void setGrouping() {
		byDoctor = false;
		// A null entry skips its level, but later levels are still read.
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
			} else if (keyLabel1.equals("Type")) {
				keyValue1 = 4;
				pTypeFieldSQL = ",AI.TYPE AS ACCTYPE";
				pGroupBySQL += "AI.TYPE,";
				pOrderBySQL += "ACCTYPE nulls first,";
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
			} else if (keyLabel2.equals("Type")) {
				keyValue2 = 4;
				pTypeFieldSQL = ",AI.TYPE AS ACCTYPE";
				pGroupBySQL += "AI.TYPE,";
				pOrderBySQL += "ACCTYPE nulls first,";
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
			} else if (keyLabel3.equals("Type")) {
				keyValue3 = 4;
				pTypeFieldSQL = ",AI.TYPE AS ACCTYPE";
				pGroupBySQL += "AI.TYPE,";
				pOrderBySQL += "ACCTYPE nulls first,";
			}
		}
		if (selectedGroups.length > 3 && selectedGroups[3] != null) {
			keyLabel4 = selectedGroups[3];
			if (keyLabel4.equals("Practitioner")) {
				keyValue4 = 1;
				pDrFieldSQL = "B.DOCTORID ";
				pGroupBySQL += "B.DOCTORID,";
				pOrderBySQL += "DRID nulls first,";
				byDoctor = true;
			} else if (keyLabel4.equals("Venue")) {
				keyValue4 = 2;
				pVenueFieldSQL = ",V.NAME AS VENUE ";
				pGroupBySQL += "V.NAME,";
				pOrderBySQL += "VENUE nulls first,";
			} else if (keyLabel4.equals("Operator")) {
				keyValue4 = 3;
				pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				pGroupBySQL += "OP.NAME,";
				pOrderBySQL += "OPERATOR nulls first,";
			} else if (keyLabel4.equals("Type")) {
				keyValue4 = 4;
				pTypeFieldSQL = ",AI.TYPE AS ACCTYPE ";
				pGroupBySQL += "AI.TYPE,";
				pOrderBySQL += "ACCTYPE nulls first,";
			}
		}
		// Venue and operator names are reached through BILL_INFO ids, so each of these joins is
		// set together with the BILL_INFO join it depends on.
		if (!pVenueFieldSQL.equals(",NULL")) {
			pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
			pVenueTableSQL = " LEFT OUTER JOIN VENUE AS V ON V.VENUE_ID = I.VENUE_ID ";
		}
		if (!pOperaterFieldSQL.equals(",NULL")) {
			pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
			pOperatorTableSQL = " LEFT OUTER JOIN OPERATOR AS OP ON OP.OPERATOR_ID = I.OPERATOR_ID ";
		}
	}

	/**
	 * Opening balance for the current practice as at the start date.
	 */
	protected String getOpeningBalQuery() {
		return Strings.formatString("PeriodEndReport.getOpeningBalQuery",   
				SQLUtils.valueToParam(Practice.getInstance().getId()),        
				SQLUtils.valueToParam(reportDate));
	}

	/**
	 * Runs the same balance query at the end date, giving the closing balance.
	 */
	protected String getClosingBalQuery() {
		return Strings.formatString("PeriodEndReport.getOpeningBalQuery",   
				SQLUtils.valueToParam(Practice.getInstance().getId()),        
				SQLUtils.valueToParam(reportEndDate));
	}

	/**
	 * Advances through the superclass, then caches the row's figures; a null quantity or amount
	 * counts as zero. VAT is kept as converted, and getKeyGroup and getFieldValue treat NaN as no
	 * VAT figure. The row is added both to the overall summary under its key and to its group's
	 * accumulator.
	 */
	@Override
	public boolean next() throws JRException {
		boolean next = super.next();
		if (next) {
			qty = (records[row][3] == null) ? 0 : SQLUtils.fieldToInt(records[row][3]);
			amt = (records[row][4] == null) ? 0.0 : SQLUtils.fieldToDouble(records[row][4]);
			vat = SQLUtils.fieldToDouble(records[row][5]);
			String keyGroup = getKeyGroup();
			addAmount(keyGroup, qty, amt, vat);
			addGroupAmounts(keyGroup);
		}
		return next;
	}

	// Builds the summary key: group prefix, sort order and description of the current row.
	private String getKeyGroup() {
		int kind = SQLUtils.fieldToInt(records[row][1]);
		int subKind = SQLUtils.fieldToInt(records[row][2]);
		int detail = SQLUtils.fieldToInt(records[row][6]);
		int detail2 = SQLUtils.fieldToInt(records[row][7]);
		int accountType = SQLUtils.fieldToInt(records[row][10]);
		String key = null;
		// The branches are tried in order and the first match wins. Ordinary bill items go to
		// income, and bill reversals plus VAT-bearing credit or reversal journals outside account
		// type 3 go to income journals. Next come write-offs, discount and bad-debt journals,
		// receipts, and returned-cheque or payment-reversal journals. Interest and debit notes go
		// to other, and everything left goes to other journals. For example, a consultation bill
		// row gives "A|01Consultations".
		if (kind == Transaction.TYPE_BILL &&
				subKind != BillItem.TYPE_INTEREST &&
				detail2 != Transaction.BILL_DEBIT_NOTE_NO_VAT) {
			key = GROUP_INCOME + getSortOrder(kind, subKind, detail, accountType) + getDescription(kind, subKind, detail, detail2, accountType);
		} else if (kind == Transaction.TYPE_JOURNAL && 
				(detail2 == Transaction.JOURNAL_BILL_REVERSAL ||
				detail2 == Transaction.JOURNAL_CREDIT && !vat.isNaN() ||
				detail2 == Transaction.JOURNAL_REVERSAL && !vat.isNaN()
				) &&
				subKind != BillItem.TYPE_INTEREST &&
				accountType != 3) {
			key = GROUP_INCOME_JOURNALS + getSortOrder(kind, subKind, detail, accountType) + getDescription(kind, subKind, detail, detail2, accountType);
		} else if (kind == Transaction.TYPE_WRITEOFF) {
			key = GROUP_DISCOUNTS_WRITEOFFS + getSortOrder(kind, subKind, detail, accountType) + getDescription(kind, subKind, detail, detail2, accountType);
		} else if (kind == Transaction.TYPE_JOURNAL && (detail2 == Transaction.JOURNAL_DISCOUNT_REVERSAL || detail2 == Transaction.JOURNAL_BAD_DEBT && !vat.isNaN())) {
			key = GROUP_DISCOUNTS_WRITEOFFS_JOURNALS + getSortOrder(kind, subKind, detail, accountType) + getDescription(kind, subKind, detail, detail2, accountType);
		} else if (kind == Transaction.TYPE_PAYMENT) {
			key = GROUP_RECEIPTS + getSortOrder(kind, subKind, detail, accountType) + getDescription(kind, subKind, detail, detail2, accountType);
		} else if (kind == Transaction.TYPE_JOURNAL && detail2 == Transaction.JOURNAL_RD_CHEQUE || kind == Transaction.TYPE_JOURNAL && detail2 == Transaction.JOURNAL_PAYMENT_REVERSAL) {
			key = GROUP_RECEIPT_JOURNALS + getSortOrder(kind, subKind, detail, accountType) + getDescription(kind, subKind, detail, detail2, accountType);
		} else if (kind == Transaction.TYPE_BILL && subKind == BillItem.TYPE_INTEREST ||
				kind == Transaction.TYPE_BILL && subKind == BillItem.TYPE_DEBIT_NOTE ||
				kind == Transaction.TYPE_BILL && detail2 == Transaction.BILL_DEBIT_NOTE_NO_VAT) {
			key = GROUP_OTHER + getSortOrder(kind, subKind, detail, accountType) + getDescription(kind, subKind, detail, detail2, accountType);
			// A no-VAT debit note keeps its sort code but swaps its description for a fixed label,
			// so all such rows merge into one line.
			if (detail2 == Transaction.BILL_DEBIT_NOTE_NO_VAT) {
				key = GROUP_OTHER + getSortOrder(kind, subKind, detail, accountType) + "Debit Note No VAT";
			}
		} else {
			key = GROUP_OTHER_JOURNALS + getSortOrder(kind, subKind, detail, accountType) + getDescription(kind, subKind, detail, detail2, accountType);
			if (detail2 == 3 || 
					detail2 == 1 && vat.isNaN() ||
					detail2 == 6 && !vat.isNaN()
					) {
				key = GROUP_OTHER_JOURNALS + getSortOrder(kind, subKind, detail, accountType) + getDescription(kind, subKind, detail, detail2, accountType);
			}
		}
		return key;
	}
	
	/**
	 * Creates the accumulator on a group's first row and stores it back each time. It receives the
	 * same figures the overall summary got for this row.
	 */
	private void addGroupAmounts(String keyGroup) {
		String groupKey = getGroupKey();
		GroupPeriodEndReportDataSource source = groupDataSources.get(groupKey);
		if (source == null) {
			source = new GroupPeriodEndReportDataSource();
		}
		source.addAmount(keyGroup, qty, amt, vat);
		groupDataSources.put(groupKey, source);
	}

	/**
	 * Concatenates the row's values for each active level, in level order and with no separator.
	 * With practitioner then venue, doctor 42 at venue "Main" gives "42Main". Code 0 adds nothing,
	 * so with no grouping every row shares the empty key.
	 */
	private String getGroupKey() {
		String key = "";
		if (keyValue1 == 1) {
			key += SQLUtils.fieldToLong(records[row][0]);
		} else if (keyValue1 == 2) {
			key += SQLUtils.fieldToString(records[row][8]);
		} else if (keyValue1 == 3) {
			key += SQLUtils.fieldToString(records[row][9]);
		} else if (keyValue1 == 4) {
			key += SQLUtils.fieldToString(records[row][10]);
		}
		if (keyValue2 == 1) {
			key += SQLUtils.fieldToLong(records[row][0]);
		} else if (keyValue2 == 2) {
			key += SQLUtils.fieldToString(records[row][8]);
		} else if (keyValue2 == 3) {
			key += SQLUtils.fieldToString(records[row][9]);
		} else if (keyValue2 == 4) {
			key += SQLUtils.fieldToString(records[row][10]);
		}
		if (keyValue3 == 1) {
			key += SQLUtils.fieldToLong(records[row][0]);
		} else if (keyValue3 == 2) {
			key += SQLUtils.fieldToString(records[row][8]);
		} else if (keyValue3 == 3) {
			key += SQLUtils.fieldToString(records[row][9]);
		} else if (keyValue3 == 4) {
			key += SQLUtils.fieldToString(records[row][10]);
		}
		if (keyValue4 == 1) {
			key += SQLUtils.fieldToLong(records[row][0]);
		} else if (keyValue4 == 2) {
			key += SQLUtils.fieldToString(records[row][8]);
		} else if (keyValue4 == 3) {
			key += SQLUtils.fieldToString(records[row][9]);
		} else if (keyValue4 == 4) {
			key += SQLUtils.fieldToString(records[row][10]);
		}
		return key;
	}

}
