/*
 * Feeds a JasperReports statistical report of transactions by date of service, grouped by up to
 * five user-chosen levels such as practitioner, venue, operator, account type or account. The
 * constructor stores the date range and selections and seeds the title and graph parameters.
 * modifyDesign then calls setGrouping, which fills the SQL fragment fields, level codes and
 * byDoctor flag that getQueryString reads, and it sets the per-level page-break and totals flags
 * on the design. For each row read by the inherited next, getKeyGroup builds a section key, and
 * the row is added to running totals, to a per-group sub-report data source held in
 * groupDataSources, and to the detail lines. getFieldValue then answers report fields from the
 * current row and those shared fields, so the level codes chosen at design time must match the
 * column positions the query returns.
 */
package za.co.galdafen.reporting;

import static za.co.galdafen.utils.SQLUtils.fieldToBoolean;
import static za.co.galdafen.utils.SQLUtils.fieldToDouble;
import static za.co.galdafen.utils.SQLUtils.fieldToInt;
import static za.co.galdafen.utils.SQLUtils.fieldToLong;
import static za.co.galdafen.utils.SQLUtils.fieldToString;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.design.JasperDesign;

import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

public class DOSDetailedDataSource extends NewDetailedPeriodEndReportDataSource
{
	/**
	 * Start and end of the report range, cloned in the constructor; used as query parameters and
	 * by the opening and closing balance queries.
	 */
	private Date reportDate;
	private Date reportEndDate;
	/**
	 * Grouping level names in order, index 0 being the outermost level; only indexes 0 to 4 are
	 * read, and a null entry leaves that level unset.
	 */
	private String[] selectedGroups;
	/**
	 * Selected option labels and check-box codes; read for graphs, for row ordering and for the
	 * per-level page-break and totals flags.
	 */
	private String[] selectedCheckBoxes;
	/**
	 * Section prefixes placed at the front of every key from getKeyGroup; the letters A to H tell
	 * the sections apart and, where keys are ordered as text, put income first and other journals
	 * last, with a bar before the two-character sort order.
	 */
	protected final static String GROUP_INCOME 						= "A|";
	protected final static String GROUP_INCOME_JOURNALS 			= "B|";
	protected final static String GROUP_DISCOUNTS_WRITEOFFS 		= "C|";
	protected final static String GROUP_DISCOUNTS_WRITEOFFS_JOURNALS= "D|";
	protected final static String GROUP_RECEIPTS 					= "E|";
	protected final static String GROUP_RECEIPT_JOURNALS 			= "F|";
	protected final static String GROUP_OTHER 						= "G|";
	protected final static String GROUP_OTHER_JOURNALS 				= "H|";
	/**
	 * Amount, VAT and quantity of the current row, refreshed in next; amt holds the total
	 * including VAT, and the code treats a NaN vat as a row with no VAT figure.
	 */
	private double amt						= 0;
	private Double vat						= 0d;
	private int qty 						= 0;
	/**
	 * Per grouping level: the chosen label, a code 1 to 5 (practitioner, venue, operator, account
	 * type, account; 0 when unset) that picks the row column to report, and the page-break and
	 * totals flags exposed to the report.
	 */
	private String keyLabel1, keyLabel2, keyLabel3, keyLabel4, keyLabel5;
	private int keyValue1=0, keyValue2=0, keyValue3=0, keyValue4=0, keyValue5=0;
	private boolean newPage1=false, newPage2=false, newPage3=false, newPage4=false, newPage5=false;
	private boolean showTotals1=false, showTotals2=false, showTotals3=false, showTotals4=false, showTotals5=false;
	/**
	 * SQL fragments substituted into the query template; they start as NULL placeholders or empty
	 * text and are replaced by setGrouping, so the query only selects, joins, groups and orders by
	 * the chosen columns once modifyDesign has run.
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
	 * One sub-report data source per distinct group key from getGroupKey, filled in next and
	 * looked up again when the report asks for groupDataSource.
	 */
	private HashMap<String,GroupDetailedPeriodEndReportDataSource> groupDataSources = new HashMap<String,GroupDetailedPeriodEndReportDataSource>();
	/**
	 * Set when any grouping level is Practitioner; picks the doctor-aware query template in
	 * getQueryString.
	 */
	private boolean byDoctor;
	
	/**
	 * Stores the inputs and writes title, completeness flag, practice name and the graph switch
	 * into the parameter map; the map is kept and written to in place, so the caller's map sees
	 * these entries. selectedCheckBoxes must not be null, since it is iterated without a check.
	 */
	public DOSDetailedDataSource(Map<String, Object> parameters, Date startDate, Date endDate, String[] selectedGroups, String[] selectedCheckBoxes) 
	{
		this.reportDate = Utils.cloneDate(startDate);
		this.reportEndDate = Utils.cloneDate(endDate);
		this.selectedGroups = selectedGroups;
		this.selectedCheckBoxes = selectedCheckBoxes;
		
		this.parameters=parameters;
		
		// The period parameter is cast to Integer, so any other type stored there throws
		// ClassCastException.
		FormatReportHeading formatReportHeading = new FormatReportHeading("Statistical Date of Service Report for ","\n Statistieke Diensdatum Verslag vir ",(Integer) parameters.get("period"),startDate,endDate);
		
		//Turn on/off graphs
		boolean showGraphs=false;
		for (String checkBox : selectedCheckBoxes)
			if (checkBox.equals("Show Graphs"))
				showGraphs = true;
		
		this.parameters.put("title", formatReportHeading.getTitle());
		this.parameters.put("Incomplete", formatReportHeading.getIncomplete());
		this.parameters.put("practiceName", Practice.getInstance().getName());
		this.parameters.put("showGraphs", showGraphs);
		// showAllTotals is always false for this report; per-level totals are decided later in
		// modifyDesign.
		this.parameters.put("showAllTotals", false);
		
	}
	/**
	 * Answers the report engine for the current row, using the row index kept by the superclass.
	 */
	public Object getFieldValue(JRField jrField) throws JRException 
	{
		return getFieldValue(jrField,row);
	}
	
	/**
	 * Matches the field name against each known field in turn, and unknown names return null. The
	 * keyValue fields turn a level code into a row value: code 1 turns the doctor id in column 0
	 * into the doctor's name, or Practice when the column is null or no doctor is found; codes 2
	 * and 3 return the venue and operator columns 17 and 18; code 4 turns column 19 into an
	 * account type description; code 5 returns the account column 4.
	 */
	private Object getFieldValue(JRField jrField, int row) throws JRException 
	{
		 if (jrField.getName().equals("keyLabel1"))
		 	return keyLabel1;
		 if (jrField.getName().equals("keyLabel2"))
		 	return keyLabel2;
		 if (jrField.getName().equals("keyLabel3"))
		 	return keyLabel3;
		 if (jrField.getName().equals("keyLabel4"))
		 	return keyLabel4;
		 if (jrField.getName().equals("keyLabel5"))
		 	return keyLabel5;
		 if (jrField.getName().equals("keyValue1"))
		 {
		 	// A level that was never chosen keeps code 0, falls to the default branch and reports
		 	// null.
		 	switch(keyValue1)
		 	{
		 		case 1:
		 			if (records[row][0]!=null){
		 				Doctor doc = Doctor.getDoctor(fieldToLong(records[row][0]));
		 				return doc==null?"Practice":doc.getName();
		 			} else {
		 				return "Practice";
		 			}
		 		case 2:
		 			return records[row][17];
		 		case 3:
		 			return records[row][18];
		 		case 4:
		 			return AccountTypes.getType(fieldToInt(records[row][19])).description;
		 		case 5:
		 			return fieldToString(records[row][4]);
		 		default:
		 			return null;
		 	}
		 }
		 if (jrField.getName().equals("keyValue2"))
		 {
		 	switch(keyValue2)
		 	{
		 		case 1:
		 			if (records[row][0]!=null){
		 				Doctor doc = Doctor.getDoctor(fieldToLong(records[row][0]));
		 				return doc==null?"Practice":doc.getName();
		 			} else {
		 				return "Practice";
		 			}
		 		case 2:
		 			return records[row][17];
		 		case 3:
		 			return records[row][18];
		 		case 4:
		 			return AccountTypes.getType(fieldToInt(records[row][19])).description;
		 		case 5:
		 			return fieldToString(records[row][4]);
		 		default:
		 			return null;
		 	}
		 }
		 if (jrField.getName().equals("keyValue3"))
		 {
		 	switch(keyValue3)
		 	{
		 		case 1:
		 			if (records[row][0]!=null){
		 				Doctor doc = Doctor.getDoctor(fieldToLong(records[row][0]));
		 				return doc==null?"Practice":doc.getName();
		 			} else {
		 				return "Practice";
		 			}
		 		case 2:
		 			return records[row][17];
		 		case 3:
		 			return records[row][18];
		 		case 4:
		 			return AccountTypes.getType(fieldToInt(records[row][19])).description;
		 		case 5:
		 			return fieldToString(records[row][4]);
		 		default:
		 			return null;
		 	}
		 }
		 if (jrField.getName().equals("keyValue4"))
		 {
		 	switch(keyValue4)
		 	{
		 		case 1:
		 			if (records[row][0]!=null){
		 				Doctor doc = Doctor.getDoctor(fieldToLong(records[row][0]));
		 				return doc==null?"Practice":doc.getName();
		 			} else {
		 				return "Practice";
		 			}
		 		case 2:
		 			return records[row][17];
		 		case 3:
		 			return records[row][18];
		 		case 4:
		 			return AccountTypes.getType(fieldToInt(records[row][19])).description;
		 		case 5:
		 			return fieldToString(records[row][4]);
		 		default:
		 			return null;
		 	}
		 }
		 if (jrField.getName().equals("keyValue5"))
		 {
		 	switch(keyValue5)
		 	{
		 		case 1:
		 			if (records[row][0]!=null){
		 				Doctor doc = Doctor.getDoctor(fieldToLong(records[row][0]));
		 				return doc==null?"Practice":doc.getName();
		 			} else {
		 				return "Practice";
		 			}
		 		case 2:
		 			return records[row][17];
		 		case 3:
		 			return records[row][18];
		 		case 4:
		 			return AccountTypes.getType(fieldToInt(records[row][19])).description;
		 		case 5:
		 			return fieldToString(records[row][4]);
		 		default:
		 			return null;
		 	}
		 }
		 if (jrField.getName().equals("newPage1"))
		 	return newPage1;
		 if (jrField.getName().equals("newPage2"))
			 	return newPage2;
		 if (jrField.getName().equals("newPage3"))
			 	return newPage3;
		 if (jrField.getName().equals("newPage4"))
			 	return newPage4;
		 if (jrField.getName().equals("newPage5"))
			 	return newPage5;
		 if (jrField.getName().equals("showTotals1"))
			 	return showTotals1;
		 if (jrField.getName().equals("showTotals2"))
			 	return showTotals2;
		 if (jrField.getName().equals("showTotals3"))
			 	return showTotals3;
		 if (jrField.getName().equals("showTotals4"))
			 	return showTotals4;
		 if (jrField.getName().equals("showTotals5"))
			 	return showTotals5;
		 // The summary is always reported as hidden.
		 if (jrField.getName().equals("hideSummary"))
			 	return true;
		 // Returns the sub-report for the current row's group key, which is the same object that
		 // next added this group's rows to.
		 if (jrField.getName().equals("groupDataSource"))
		 {
			 return groupDataSources.get(getGroupKey());
		 }
		 // Net amount: for a row with amt 115 and vat 15, amt reports 100, vat reports 15 and tot
		 // reports 115; with a null or NaN vat, amt reports the full 115 and vat reports null.
		 if (jrField.getName().equals("amt"))
		 {
			if (vat!=null && !vat.isNaN())
			 return amt-vat;
			 else
			 return amt;
		 }
		 if (jrField.getName().equals("vat"))
		 {
			if (vat!=null && !vat.isNaN())
			return vat;
			else
			return null;
		 }
		 if (jrField.getName().equals("tot"))
		 {
			 return amt;
		 }
		 // MPNo gives the doctor's MP number, or null when column 0 is null or no doctor matches;
		 // DoctorName follows the same rule as level code 1.
		 if (jrField.getName().equals("MPNo"))
		 {
			 	if (records[row][0]!=null){
			 		Doctor doc = Doctor.getDoctor(fieldToLong(records[row][0]));
			 		return doc==null?null:doc.getMpNumber();
			 	}
		 }
		 else if (jrField.getName().equals("DoctorName"))
			 	if (records[row][0]!=null){
			 		Doctor doc = Doctor.getDoctor(fieldToLong(records[row][0]));
			 		return doc==null?"Practice":doc.getName();
			 	} else {
			 		return "Practice";
			 	}
		 return null;
	}
	/**
	 * Builds the label part of a section key from the transaction kind, handing bills, write-offs
	 * and payments to their own tables. Journals are told apart by code, and bill-reversal
	 * journals are labelled by the type of item reversed. Any kind or journal code not listed
	 * yields OTHER.
	 */
	private String getDescription(int kind, int subKind, int detail, int code, int reason)
	{
		switch (kind) {
					case Transaction.TYPE_BILL:
					{
						return getBillItemDesc(subKind, detail);
					}
					case Transaction.TYPE_WRITEOFF:
					{
						return getWriteOffDesc(code);
					}
					case Transaction.TYPE_PAYMENT:
					{
						return getPaymentDesc(subKind);
					}
					case Transaction.TYPE_JOURNAL:
					{
						if (code==Transaction.JOURNAL_DEBIT)
							return "Debit Journal";
						else if (code==Transaction.JOURNAL_CREDIT)
							return "Credit Journal";
						else if (code==Transaction.JOURNAL_BILL_REVERSAL)
							return getJournalDesc(subKind, detail, reason);
						else if (code==Transaction.JOURNAL_RD_CHEQUE)
							return "RD Cheque";
						else if (code==Transaction.JOURNAL_PAYMENT_REVERSAL)
							return "Receipts Reversals";
						else if (code==Transaction.JOURNAL_DISCOUNT_REVERSAL)
							return "Discount Reversal";
						else if (code==Transaction.JOURNAL_BAD_DEBT)
							return "Bad Debt";
						else if (code==Transaction.JOURNAL_REVERSAL)
							return "Journal Reversal";
					}
				}
		return "OTHER";
	}
	
	
	/**
	 * Maps a write-off code to its label; getDescription passes the transaction code here, not the
	 * sub-kind.
	 */
	private String getWriteOffDesc (int code)
	{
		switch (code) {
			case Transaction.WRITEOFF:
			{
				return "Write Offs";
			}
			case Transaction.WRITEOFF_BAD_DEBT:
			{
				return "Bad Debts";
			}
			case Transaction.WRITEOFF_PATIENT_DISCOUNT:
			{
				return "Patient Discounts";
			}
			case Transaction.WRITEOFF_MEDICAL_AID_DISCOUNT:
			{
				return "Medical Aid Discounts";
			}
			case Transaction.WRITEOFF_SETTLEMENT_DISCOUNT:
			{
				return "Settlement Discounts";
			}
			case Transaction.WRITEOFF_REALLOCATED_DISCOUNT:
			{
				return "Reallocated Discounts";
			}
			case Transaction.WRITEOFF_FEE_REDUCTION:
			{
				return "Fee Reductions";
			}
		}
		return "OTHER";
		
	}
	
	/**
	 * Labels reversed bill items by item type; modifiers are split further by detail, the type of
	 * item they modify, and debit notes by reason, so a reversal of a no-VAT debit note reads
	 * Debit Notes Without Vat.
	 */
	private String getJournalDesc (int subKind, int detail, int reason)
	{
		switch (subKind) {
			case BillItem.TYPE_CONSULTATION:
			{
				return "Consultation Reversals";
			}
			case BillItem.TYPE_PROCEDURE:
			{
				return "Procedure Reversals";
			}
			case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
			{
				return "Anaesthetic Procedure Reversals";
			}
			case BillItem.TYPE_MATERIAL:
			{
				return "Material Reversals";
			}
			case BillItem.TYPE_ACUTE_SCRIPT:
			{
				return "Dispensed Acute Script Reversals";
			}
			case BillItem.TYPE_CHRONIC_SCRIPT:
			{
				return "Dispensed Chronic Script Reversals";
			}
			case BillItem.TYPE_MODIFIER:
			{
				if (detail==BillItem.TYPE_PROCEDURE)
					return "Procedure Modifier Reversals";
				else if (detail==BillItem.TYPE_ANAESTHETIC_PROCEDURE)
					return "Anaesthetic Modifiers Reversals";
				else
					return "Modifier Reversals";
			}
			case BillItem.TYPE_FEE:
			{
				return "Admin Fee Reversals";
			}
			case BillItem.TYPE_DEBIT_NOTE:
			{
				if (reason==Transaction.BILL_DEBIT_NOTE_NO_VAT)
					return "Debit Notes Without Vat";
				else
					return "Debit Note Reversals";
			}
			case BillItem.TYPE_INTEREST:
			{
				return "Interest Reversals";
			}
		}
		return "OTHER";
	}
	
	/**
	 * Payment labels by sub-kind; an unmatched sub-kind gives OTHER here, whereas
	 * getPaymentSortOrder gives 06 for it.
	 */
	private String getPaymentDesc (int subKind)
	{
		switch (subKind) {
			case Transaction.PAYMENT_CASH:
			{
				return "Cash";
			}
			case Transaction.PAYMENT_CHEQUE:
			{
				return "Cheques";
			}
			case Transaction.PAYMENT_BANK_TRANSFER:
			{
				return "Bank Transfers";
			}
			case Transaction.PAYMENT_MEDICAL_AID:
			{
				return "Medical Aid";
			}
			case Transaction.PAYMENT_CC:
			{
				return "Credit Card";
			}
			case Transaction.PAYMENT_REALLOCATION:
			{
				return "Reallocations";
			}
		}
		return "OTHER";
		
	}
	
	/**
	 * Bill item labels, matching getJournalDesc without the Reversals wording; modifiers take
	 * their label from the type of item held in detail.
	 */
	private String getBillItemDesc(int subKind, int detail)
	{
		switch (subKind) {
			case BillItem.TYPE_CONSULTATION:
			{
				return "Consultations";
			}
			case BillItem.TYPE_PROCEDURE:
			{
				return "Procedures";
			}
			case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
			{
				return "Anaesthetic Procedures";
			}
			case BillItem.TYPE_MATERIAL:
			{
				return "Materials";
			}
			case BillItem.TYPE_ACUTE_SCRIPT:
			{
				return "Dispensed Acute Scripts";
			}
			case BillItem.TYPE_CHRONIC_SCRIPT:
			{
				return "Dispensed Chronic Scripts";
			}
			case BillItem.TYPE_MODIFIER:
			{
				if (detail==BillItem.TYPE_PROCEDURE)
					return "Procedure Modifiers";
				else if (detail==BillItem.TYPE_ANAESTHETIC_PROCEDURE)
					return "Anaesthetic Modifiers";
				else
					return "Modifiers";
			}
			case BillItem.TYPE_FEE:
			{
				return "Admin Fees";
			}
			case BillItem.TYPE_DEBIT_NOTE:
			{
				return "Debit Notes";
			}
			case BillItem.TYPE_INTEREST:
			{
				return "Interest";
			}
		}
		return "OTHER";
	}
	/**
	 * Two-character sort part that follows the section prefix in a key, chosen by kind; kinds not
	 * listed give OTHER.
	 */
	private String getSortOrder(int kind, int subKind, int detail, int reason)
	{
		switch (kind) {
					case Transaction.TYPE_BILL:
					{
						return getBillItemSortOrder(subKind, detail);
					}
					case Transaction.TYPE_WRITEOFF:
					{
						return getWriteOffSortOrder(subKind);
					}
					case Transaction.TYPE_PAYMENT:
					{
						return getPaymentSortOrder(subKind);
					}
					case Transaction.TYPE_JOURNAL:
					{
						return getJournalSortOrder(subKind, detail);
					}
				}
		return "OTHER";
	}
	/**
	 * Bill item sort codes: consultations 01, procedures 02, modifiers 03, then materials, acute
	 * and chronic scripts and admin fees 04 to 07. Anaesthetic procedures and their modifiers
	 * share 08, so A|08Anaesthetic Modifiers and A|08Anaesthetic Procedures differ only in their
	 * label text.
	 */
	private String getBillItemSortOrder(int subKind, int detail) {
			switch (subKind) 
			{
			case BillItem.TYPE_CONSULTATION:
			{
				return "01";
			}
			case BillItem.TYPE_PROCEDURE:
			{
				return "02";
			}
			case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
			{
				return "08";
			}
			case BillItem.TYPE_MATERIAL:
			{
				return "04";
			}
			case BillItem.TYPE_ACUTE_SCRIPT:
			{
				return "05";
			}
			case BillItem.TYPE_CHRONIC_SCRIPT:
			{
				return "06";
			}
			case BillItem.TYPE_MODIFIER:
			{
				if (detail==BillItem.TYPE_PROCEDURE)
					return "03";
				else if (detail==BillItem.TYPE_ANAESTHETIC_PROCEDURE)
					return "08";
				else
					return "03";
			}
			case BillItem.TYPE_FEE:
			{
				return "07";
			}
			case BillItem.TYPE_DEBIT_NOTE:
			{
				return "13";
			}
			case BillItem.TYPE_INTEREST:
			{
				return "16";
			}
		}
		return "OTHER";
		
	}
	
	/**
	 * Every listed write-off type sorts as 00, so keys in section C differ only by their label
	 * text; values not listed give OTHER.
	 */
	private String getWriteOffSortOrder(int subKind) {
			switch (subKind) 
			{
			case Transaction.WRITEOFF:
			{
				return "00";
			}
			case Transaction.WRITEOFF_BAD_DEBT:
			{
				return "00";
			}
			case Transaction.WRITEOFF_PATIENT_DISCOUNT:
			{
				return "00";
			}
			case Transaction.WRITEOFF_MEDICAL_AID_DISCOUNT:
			{
				return "00";
			}
			case Transaction.WRITEOFF_SETTLEMENT_DISCOUNT:
			{
				return "00";
			}
			case Transaction.WRITEOFF_REALLOCATED_DISCOUNT:
			{
				return "00";
			}
			case Transaction.WRITEOFF_FEE_REDUCTION:
			{
				return "00";
			}
			
		}
		return "OTHER";
	}
	
	/**
	 * Medical aid receipts take 00, then cash, credit card, cheques, bank transfers and
	 * reallocations take 01 to 05; any other sub-kind takes 06 rather than OTHER.
	 */
	private String getPaymentSortOrder (int subKind)
	{
		switch (subKind) {
			case Transaction.PAYMENT_CASH:
			{
				return "01";
			}
			case Transaction.PAYMENT_CHEQUE:
			{
				return "03";
			}
			case Transaction.PAYMENT_BANK_TRANSFER:
			{
				return "04";
			}
			case Transaction.PAYMENT_MEDICAL_AID:
			{
				return "00";
			}
			case Transaction.PAYMENT_CC:
			{
				return "02";
			}
			case Transaction.PAYMENT_REALLOCATION:
			{
				return "05";
			}
		}
		return "06";
		
	}
	
	/**
	 * Journal sort codes follow the reversed item type with the same values as
	 * getBillItemSortOrder, so a reversal holds the same position within its journal section as
	 * the original item does in income; a sub-kind that is not an item type gives OTHER.
	 */
	private String getJournalSortOrder (int subKind, int detail)
	{
		switch (subKind) {
			case BillItem.TYPE_CONSULTATION:
			{
				return "01";
			}
			case BillItem.TYPE_PROCEDURE:
			{
				return "02";
			}
			case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
			{
				return "08";
			}
			case BillItem.TYPE_MATERIAL:
			{
				return "04";
			}
			case BillItem.TYPE_ACUTE_SCRIPT:
			{
				return "05";
			}
			case BillItem.TYPE_CHRONIC_SCRIPT:
			{
				return "06";
			}
			case BillItem.TYPE_MODIFIER:
			{
				if (detail==BillItem.TYPE_PROCEDURE)
					return "03";
				else if (detail==BillItem.TYPE_ANAESTHETIC_PROCEDURE)
					return "08";
				else
					return "03";
			}
			case BillItem.TYPE_FEE:
			{
				return "07";
			}
			case BillItem.TYPE_DEBIT_NOTE:
			{
				return "13";
			}
			case BillItem.TYPE_INTEREST:
			{
				return "16";
			}
		}
		return "OTHER";
	}
	
	/**
	 * Fills the report query template with the practice id, the date range and the fragments built
	 * by setGrouping, and byDoctor picks which template is used, so setGrouping must run before
	 * this. The template receives its values in the order of this array.
	 */
	protected String getQueryString()
	{
		Object params[] = {SQLUtils.valueToParam(Practice.getInstance().getId()),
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
		if (byDoctor)
			return za.co.galdafen.data.Strings.formatString("DOSDetailedReport.getQueryString", params);
		else
			return za.co.galdafen.data.Strings.formatString("DOSDetailedReport.getTranQuery", params);
	}
	
	 /**
	  * Applies the chosen grouping and per-level options to the design. setGrouping runs first,
	  * and only when groups were chosen; then all ten flags are reset, derived again from the
	  * check-box codes, published as parameters and copied onto the design's groups.
	  */
	 public void modifyDesign(JasperDesign jasperDesign) 
	 {
		 if (selectedGroups != null)
		 {
			 setGrouping();
		 }
		
		//Turn on/off totals and page breaks
		showTotals1=false; newPage1=false;
		showTotals2=false; newPage2=false;
		showTotals3=false; newPage3=false;
		showTotals4=false; newPage4=false;
		showTotals5=false; newPage5=false;
			
		if (selectedCheckBoxes != null)
		{
			// Codes read as GRPCB, a level digit 0 to 4, then 1 for a page break or 2 for totals:
			// GRPCB31 starts level four on a new page, and GRPCB42 shows totals for level five.
			// Unknown codes are ignored.
			for (String checkBox : selectedCheckBoxes)
			{
				if (checkBox.equals("GRPCB02"))
					showTotals1 = true;
				else if (checkBox.equals("GRPCB12"))
					showTotals2 = true;
				else if (checkBox.equals("GRPCB22"))
					showTotals3 = true;
				else if (checkBox.equals("GRPCB32"))
					showTotals4 = true;
				else if (checkBox.equals("GRPCB42"))
					showTotals5 = true;
				else if (checkBox.equals("GRPCB01"))
					newPage1 = true;
				else if (checkBox.equals("GRPCB11"))
					newPage2 = true;
				else if (checkBox.equals("GRPCB21"))
					newPage3 = true;
				else if (checkBox.equals("GRPCB31"))
					newPage4 = true;
				else if (checkBox.equals("GRPCB41"))
					newPage5 = true;
			}
		}
		
		this.parameters.put("showTotals1", showTotals1);
		this.parameters.put("showTotals2", showTotals2);
		this.parameters.put("showTotals3", showTotals3);
		this.parameters.put("showTotals4", showTotals4);
		this.parameters.put("showTotals5", showTotals5);
		this.parameters.put("newPage1", newPage1);
		this.parameters.put("newPage2", newPage2);
		this.parameters.put("newPage3", newPage3);
		this.parameters.put("newPage4", newPage4);
		this.parameters.put("newPage5", newPage5);
		this.parameters.put("summaryOnNewPage",true);
		// The summary always starts on a new page.
		jasperDesign.setSummaryNewPage(true);
		
		// The design must define at least five groups in level order, because indexes 0 to 4 are
		// set every time; with fewer groups this throws ArrayIndexOutOfBoundsException.
		JRGroup[] groups = jasperDesign.getGroups();
		if (fieldToBoolean(parameters.get("newPage1")))
			groups[0].setStartNewPage(true);
		else groups[0].setStartNewPage(false);
		if (fieldToBoolean(parameters.get("newPage2")))
			groups[1].setStartNewPage(true);
		else groups[1].setStartNewPage(false);
		if (fieldToBoolean(parameters.get("newPage3")))
			groups[2].setStartNewPage(true);
		else groups[2].setStartNewPage(false);
		if (fieldToBoolean(parameters.get("newPage4")))
			groups[3].setStartNewPage(true);
		else groups[3].setStartNewPage(false);
		if (fieldToBoolean(parameters.get("newPage5")))
			groups[4].setStartNewPage(true);
		else groups[4].setStartNewPage(false);
	}
	
	 /**
	  * Turns the ordered level names into level codes and SQL fragments. Each level adds its
	  * column to the group-by and order-by text, each entry ending in a comma, and Practitioner at
	  * any level sets byDoctor. An unrecognised name still sets the label but leaves the code at
	  * 0, so that level reports null.
	  */
	 private void setGrouping() 
	 {
		// byDoctor is worked out from scratch, so only the current selection decides which
		// template is used.
		byDoctor = false;
		if (selectedGroups.length > 0 && selectedGroups[0] != null)
		 {
			 keyLabel1 = selectedGroups[0];
			 if (keyLabel1.equals("Practitioner"))
			 {
				 keyValue1 = 1;
				 pDrFieldSQL = "B.DOCTORID ";
				 pGroupBySQL = "B.DOCTORID,";
				 pOrderBySQL = "DRID nulls first,";
				 byDoctor = true;
			 }
			 else if (keyLabel1.equals("Venue"))
			 {
				 keyValue1 = 2;
				 pVenueFieldSQL = ",V.NAME AS VENUE ";
				 pGroupBySQL = "V.NAME,";
				 pOrderBySQL = "VENUE nulls first,";
			 }
			 else if (keyLabel1.equals("Operator"))
			 {
				 keyValue1 = 3;
				 pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				 pGroupBySQL = "OP.NAME,";
				 pOrderBySQL = "OPERATOR nulls first,";
			 }
			 else if(keyLabel1.equals("Type"))
			 {
				 keyValue1 = 4;
				 pTypeFieldSQL = ",AI.TYPE AS ACCTYPE";
				 pGroupBySQL += "AI.TYPE,";
				 pOrderBySQL += "ACCTYPE nulls first,";
			 }
			 else if (keyLabel1.equals("Account"))
			 {
				 keyValue1 = 5;
				 pGroupBySQL += "B.ACCOUNTID,";
				 pOrderBySQL += "ACCOUNTID nulls first,";
			 }
		}
			 
		// Later levels append to the fragments; for Venue then Practitioner the group-by text
		// becomes V.NAME,B.DOCTORID, and the order-by becomes VENUE nulls first,DRID nulls first,
		// followed by the fixed tail added below.
		if (selectedGroups.length > 1 && selectedGroups[1] != null)
		 {
			 keyLabel2 = selectedGroups[1];
			 if (keyLabel2.equals("Practitioner"))
			 {
				 keyValue2 = 1;
				 pDrFieldSQL = "B.DOCTORID ";
				 pGroupBySQL += "B.DOCTORID,";
				 pOrderBySQL += "DRID nulls first,";
				 byDoctor = true;
			 }
			 else if (keyLabel2.equals("Venue"))
			 {
				 keyValue2 = 2;
				 pVenueFieldSQL = ",V.NAME AS VENUE ";
				 pGroupBySQL += "V.NAME,";
				 pOrderBySQL += "VENUE nulls first,";
			 }
			 else if (keyLabel2.equals("Operator"))
			 {
				 keyValue2 = 3;
				 pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				 pGroupBySQL += "OP.NAME,";
				 pOrderBySQL += "OPERATOR nulls first,";
			 }
			 else if(keyLabel2.equals("Type"))
			 {
				 keyValue2 = 4;
				 pTypeFieldSQL = ",AI.TYPE AS ACCTYPE";
				 pGroupBySQL += "AI.TYPE,";
				 pOrderBySQL += "ACCTYPE nulls first,";
			 }
			 else if (keyLabel2.equals("Account"))
			 {
				 keyValue2 = 5;
				 pGroupBySQL += "B.ACCOUNTID,";
				 pOrderBySQL += "ACCOUNTID nulls first,";
			 }
		}

		if (selectedGroups.length > 2 && selectedGroups[2] != null)
		 {
			 keyLabel3 = selectedGroups[2];
			 if (keyLabel3.equals("Practitioner"))
			 {
				 keyValue3 = 1;
				 pDrFieldSQL = "B.DOCTORID ";
				 pGroupBySQL += "B.DOCTORID,";
				 pOrderBySQL += "DRID nulls first,";
				 byDoctor = true;
			 }
			 else if (keyLabel3.equals("Venue"))
			 {
				 keyValue3 = 2;
				 pVenueFieldSQL = ",V.NAME AS VENUE ";
				 pGroupBySQL += "V.NAME,";
				 pOrderBySQL += "VENUE nulls first,";
			 }
			 else if (keyLabel3.equals("Operator"))
			 {
				 keyValue3 = 3;
				 pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				 pGroupBySQL += "OP.NAME,";
				 pOrderBySQL += "OPERATOR nulls first,";
			 }
			 else if(keyLabel3.equals("Type"))
			 {
				 keyValue3 = 4;
				 pTypeFieldSQL = ",AI.TYPE AS ACCTYPE";
				 pGroupBySQL += "AI.TYPE,";
				 pOrderBySQL += "ACCTYPE nulls first,";
			 }
			 else if (keyLabel3.equals("Account"))
			 {
				 keyValue3 = 5;
				 pGroupBySQL += "B.ACCOUNTID,";
				 pOrderBySQL += "ACCOUNTID nulls first,";
			 }
		}
			 
		if (selectedGroups.length > 3 && selectedGroups[3] != null)
		 {
			 keyLabel4 = selectedGroups[3];
			 if (keyLabel4.equals("Practitioner"))
			 {
				 keyValue4 = 1;
				 pDrFieldSQL = "B.DOCTORID ";
				 pGroupBySQL += "B.DOCTORID,";
				 pOrderBySQL += "DRID nulls first,";
				 byDoctor = true;
			 }
			 else if (keyLabel4.equals("Venue"))
			 {
				 keyValue4 = 2;
				 pVenueFieldSQL = ",V.NAME AS VENUE ";
				 pGroupBySQL += "V.NAME,";
				 pOrderBySQL += "VENUE nulls first,";
			 }
			 else if (keyLabel4.equals("Operator"))
			 {
				 keyValue4 = 3;
				 pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				 pGroupBySQL += "OP.NAME,";
				 pOrderBySQL += "OPERATOR nulls first,";
			 }
			 else if(keyLabel4.equals("Type"))
			 {
				 keyValue4 = 4;
				 pTypeFieldSQL = ",AI.TYPE AS ACCTYPE ";
				 pGroupBySQL += "AI.TYPE,";
				 pOrderBySQL += "ACCTYPE nulls first,";
			 }
			 else if (keyLabel4.equals("Account"))
			 {
				 keyValue4 = 5;
				 pGroupBySQL += "B.ACCOUNTID,";
				 pOrderBySQL += "ACCOUNTID nulls first,";
			 }
		}
			 
		if (selectedGroups.length > 4 && selectedGroups[4] != null)
		 {
			 keyLabel5 = selectedGroups[4];
			 if (keyLabel5.equals("Practitioner"))
			 {
				 keyValue5 = 1;
				 pDrFieldSQL = "B.DOCTORID ";
				 pGroupBySQL += "B.DOCTORID,";
				 pOrderBySQL += "DRID nulls first,";
				 byDoctor = true;
			 }
			 else if (keyLabel5.equals("Venue"))
			 {
				 keyValue5 = 2;
				 pVenueFieldSQL = ",V.NAME AS VENUE ";
				 pGroupBySQL += "V.NAME,";
				 pOrderBySQL += "VENUE nulls first,";
			 }
			 else if (keyLabel5.equals("Operator"))
			 {
				 keyValue5 = 3;
				 pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				 pGroupBySQL += "OP.NAME,";
				 pOrderBySQL += "OPERATOR nulls first,";
			 }
			 else if(keyLabel5.equals("Type"))
			 {
				 keyValue5 = 4;
				 pTypeFieldSQL = ",AI.TYPE AS ACCTYPE ";
				 pGroupBySQL += "AI.TYPE,";
				 pOrderBySQL += "ACCTYPE nulls first,";
			 }
			 else if (keyLabel5.equals("Account"))
			 {
				 keyValue5 = 5;
				 pGroupBySQL += "B.ACCOUNTID,";
				 pOrderBySQL += "ACCOUNTID nulls first,";
			 }
		}
		// TYPEA always follows the chosen levels in the ordering, and the tail chosen next closes
		// the order-by text without a trailing comma.
		pOrderBySQL += " TYPEA nulls first,";
		int orderByDate = 0;
		int orderByAccountNo = 0;
		// Order by Date wins over Order by Account No. when both are ticked; with neither, rows
		// are ordered by SUBTYPEA, CODE and then date. selectedCheckBoxes must not be null here
		// either.
		for (String checkBox : selectedCheckBoxes)
			if (checkBox.equals("Order by Date"))
				orderByDate = 1;
			else if (checkBox.equals("Order by Account No."))
				orderByAccountNo = 1;
		if (orderByDate != 0)
			pOrderBySQL += " ORDERDATE NULLS FIRST, BILLNO NULLS FIRST, ITEMNO NULLS FIRST";
		else if (orderByAccountNo != 0)
			pOrderBySQL += " ACCOUNTID NULLS FIRST, ORDERDATE NULLS FIRST";
		else
			pOrderBySQL += " SUBTYPEA NULLS FIRST, CODE NULLS FIRST, ORDERDATE NULLS FIRST";
		
		// Selects the query-order sort type, which matches the ordering built above.
		this.setSortType(DetailsDataSource.SORT_TYPE_QUERY_ORDER);
		
		if (!pVenueFieldSQL.equals(",NULL"))
		{
			pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
			pVenueTableSQL = " LEFT OUTER JOIN VENUE AS V ON V.VENUE_ID = I.VENUE_ID ";
		}
		if (!pOperaterFieldSQL.equals(",NULL"))
		{
			pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
			pOperatorTableSQL = " LEFT OUTER JOIN OPERATOR AS OP ON OP.OPERATOR_ID = I.OPERATOR_ID ";
		}
		
	 }
	
	/**
	 * Opening balance for this practice as at the report start date.
	 */
	protected String getOpeningBalQuery() 
	{
		return za.co.galdafen.data.Strings.formatString("PeriodEndReport.getOpeningBalQuery",
				   SQLUtils.valueToParam(Practice.getInstance().getId()),
				   SQLUtils.valueToParam(reportDate));
	}

	/**
	 * Uses the same template as getOpeningBalQuery but with the end date, which gives the balance
	 * as at the end of the range.
	 */
	protected String getClosingBalQuery() {
		return za.co.galdafen.data.Strings.formatString("PeriodEndReport.getOpeningBalQuery",
				   SQLUtils.valueToParam(Practice.getInstance().getId()),
				   SQLUtils.valueToParam(reportEndDate));
	}
	
	/**
	 * Advances through the superclass and, when a row exists, loads its amount and VAT, classifies
	 * the row and records it three ways: in the overall totals under its section key, in the
	 * sub-report for its group key, and as a detail line. Each row counts as quantity 1, and a
	 * null amount counts as 0.
	 */
	public boolean next() throws JRException 
	{
		boolean next = super.next(); 
		
		if(next) 
		{
			qty = 1;
			amt = records[row][7]==null?0:fieldToDouble(records[row][7]);
			// vat is kept as fieldToDouble returns it; getKeyGroup and getFieldValue treat NaN as
			// meaning there is no VAT.
			vat = fieldToDouble(records[row][8]);
			String keyGroup = getKeyGroup();
			addAmount(keyGroup,qty,amt,vat);
			addGroupAmounts(keyGroup);
			addDetailLine(keyGroup,records[row],row);
		}
		
		
		
		return next;
	}
	/**
	 * Builds the section key for the current row from the section prefix, the two-character sort
	 * order and the label. Branches are tested in order and the first match wins: a bill debit
	 * note with an ordinary code falls into income as A|13Debit Notes, while one carrying the
	 * no-VAT bill code reaches the other section as G|13Debit Note No VAT.
	 */
	private String getKeyGroup() 
	{
		//For the description
		int kind = fieldToInt(records[row][1]);
		int subKind = fieldToInt(records[row][2]);
		int detail = fieldToInt(records[row][15]);
		int code = fieldToInt(records[row][16]);
		int reason = fieldToInt(records[row][20]);
		
		
		
		String keyGroup=null;
		
		// Income is every bill except interest and no-VAT debit notes.
		if(kind == Transaction.TYPE_BILL && subKind!=BillItem.TYPE_INTEREST && code!=Transaction.BILL_DEBIT_NOTE_NO_VAT) {
			keyGroup=GROUP_INCOME+getSortOrder(kind, subKind, detail, reason)+getDescription(kind, subKind, detail, code, reason);
		}
		else if (kind == Transaction.TYPE_JOURNAL && (code == Transaction.JOURNAL_BILL_REVERSAL || (code==Transaction.JOURNAL_CREDIT && !vat.isNaN())||(code == Transaction.JOURNAL_REVERSAL && !vat.isNaN())) && subKind!=BillItem.TYPE_INTEREST && reason!= Transaction.BILL_DEBIT_NOTE_NO_VAT) {
			keyGroup=GROUP_INCOME_JOURNALS+getSortOrder(kind, subKind, detail, reason)+getDescription(kind, subKind, detail, code, reason);
		}
		else if (kind == Transaction.TYPE_WRITEOFF) {
			keyGroup=GROUP_DISCOUNTS_WRITEOFFS+getSortOrder(kind, subKind, detail, reason)+getDescription(kind, subKind, detail, code, reason);
		}
		else if (kind == Transaction.TYPE_JOURNAL && (code ==Transaction.JOURNAL_DISCOUNT_REVERSAL || (code==Transaction.JOURNAL_BAD_DEBT && !vat.isNaN()))) {
			keyGroup=GROUP_DISCOUNTS_WRITEOFFS_JOURNALS+getSortOrder(kind, subKind, detail, reason)+getDescription(kind, subKind, detail, code, reason);
		}
		else if (kind == Transaction.TYPE_PAYMENT) {
			keyGroup=GROUP_RECEIPTS+getSortOrder(kind, subKind, detail, reason)+getDescription(kind, subKind, detail, code, reason);
		}
		else if (kind == Transaction.TYPE_JOURNAL && code ==Transaction.JOURNAL_RD_CHEQUE || (kind == Transaction.TYPE_JOURNAL && code ==Transaction.JOURNAL_PAYMENT_REVERSAL)) {
			keyGroup=GROUP_RECEIPT_JOURNALS+getSortOrder(kind, subKind, detail, reason)+getDescription(kind, subKind, detail, code, reason);
		}
		else if (kind == Transaction.TYPE_BILL && subKind==BillItem.TYPE_INTEREST || kind == Transaction.TYPE_BILL && subKind==BillItem.TYPE_DEBIT_NOTE || kind == Transaction.TYPE_BILL && code==Transaction.BILL_DEBIT_NOTE_NO_VAT){
			keyGroup=GROUP_OTHER+getSortOrder(kind, subKind, detail, reason)+getDescription(kind, subKind, detail, code, reason);
			if (code==Transaction.BILL_DEBIT_NOTE_NO_VAT)
				keyGroup=GROUP_OTHER+getSortOrder(kind, subKind, detail, reason)+"Debit Note No VAT";
		}
		else
		{
			keyGroup=GROUP_OTHER_JOURNALS+getSortOrder(kind, subKind, detail, reason) + getDescription(kind, subKind, detail, code, reason);
			if (code == 3 || (code==1 && vat.isNaN())||(code == 6 && !vat.isNaN()))
				keyGroup=GROUP_OTHER_JOURNALS+getSortOrder(kind, subKind, detail, reason) + getDescription(kind, subKind, detail, code, reason);
		}
		return keyGroup;
	}

	/**
	 * Adds the current row to the sub-report for its group key, creating and storing a new one the
	 * first time that key is seen.
	 */
	private void addGroupAmounts(String keyGroup) 
	{
		String groupKey = getGroupKey();
		GroupDetailedPeriodEndReportDataSource groupDataSource = groupDataSources.get(groupKey);
		if (groupDataSource == null)
			groupDataSource = new GroupDetailedPeriodEndReportDataSource();
		groupDataSource.addDetailLine(keyGroup, records[row], row);
		groupDataSources.put(groupKey, groupDataSource);
	}
	
	/**
	 * Joins the current row's values for each chosen level, in level order and with no separator;
	 * with levels Practitioner then Venue, doctor id 12 and venue Main give 12Main. With no level
	 * chosen the key is the empty string, so all rows share a single sub-report.
	 */
	private String getGroupKey()
	{
		String groupKey = "";
		if (keyValue1 == 1)
		{
			//When keyvalue is 1 then Doctor - see above
			groupKey += fieldToLong(records[row][0]);
		}
		else if (keyValue1 == 2)
		{
			//When keyvalue is 2 then Venue - see above
			groupKey += fieldToString(records[row][17]);
		}
		else if (keyValue1 == 3)
		{
			//When keyvalue is 3 then OPERATOR - see above
			groupKey += fieldToString(records[row][18]);
		}
		else if (keyValue1 == 4)
		{
			//When keyvalue is 4 then Type - see above
			groupKey += fieldToString(records[row][19]);
		}
		else if (keyValue1 == 5)
		{
			// Code 5 uses the account column, the same column that getFieldValue reports for that
			// code.
			groupKey += fieldToString(records[row][4]);
		}
		if (keyValue2 == 1)
		{
			//When keyvalue is 1 then Doctor - see above
			groupKey += fieldToLong(records[row][0]);
		}
		else if (keyValue2 == 2)
		{
			//When keyvalue is 2 then Venue - see above
			groupKey += fieldToString(records[row][17]);
		}
		else if (keyValue2 == 3)
		{
			//When keyvalue is 3 then OPERATOR - see above
			groupKey += fieldToString(records[row][18]);
		}
		else if (keyValue2 == 4)
		{
			//When keyvalue is 4 then Type - see above
			groupKey += fieldToString(records[row][19]);
		}
		else if (keyValue2 == 5)
		{
			groupKey += fieldToString(records[row][4]);
		}
		if (keyValue3 == 1)
		{
			//When keyvalue is 1 then Doctor - see above
			groupKey += fieldToLong(records[row][0]);
		}
		else if (keyValue3 == 2)
		{
			//When keyvalue is 2 then Venue - see above
			groupKey += fieldToString(records[row][17]);
		}
		else if (keyValue3 == 3)
		{
			//When keyvalue is 3 then OPERATOR - see above
			groupKey += fieldToString(records[row][18]);
		}
		else if (keyValue3 == 4)
		{
			//When keyvalue is 4 then Type - see above
			groupKey += fieldToString(records[row][19]);
		}
		else if (keyValue3 == 5)
		{
			groupKey += fieldToString(records[row][4]);
		}
		if (keyValue4 == 1)
		{
			//When keyvalue is 1 then Doctor - see above
			groupKey += fieldToLong(records[row][0]);
		}
		else if (keyValue4 == 2)
		{
			//When keyvalue is 2 then Venue - see above
			groupKey += fieldToString(records[row][17]);
		}
		else if (keyValue4 == 3)
		{
			//When keyvalue is 3 then OPERATOR - see above
			groupKey += fieldToString(records[row][18]);
		}
		else if (keyValue4 == 4)
		{
			//When keyvalue is 4 then Type - see above
			groupKey += fieldToString(records[row][19]);
		}
		else if (keyValue4 == 5)
		{
			groupKey += fieldToString(records[row][4]);
		}
		if (keyValue5 == 1)
		{
			//When keyvalue is 1 then Doctor - see above
			groupKey += fieldToLong(records[row][0]);
		}
		else if (keyValue5 == 2)
		{
			//When keyvalue is 2 then Venue - see above
			groupKey += fieldToString(records[row][17]);
		}
		else if (keyValue5 == 3)
		{
			//When keyvalue is 3 then OPERATOR - see above
			groupKey += fieldToString(records[row][18]);
		}
		else if (keyValue5 == 4)
		{
			//When keyvalue is 4 then Type - see above
			groupKey += fieldToString(records[row][19]);
		}
		else if (keyValue5 == 5)
		{
			groupKey += fieldToString(records[row][4]);
		}
		
		return groupKey;
	}

}
