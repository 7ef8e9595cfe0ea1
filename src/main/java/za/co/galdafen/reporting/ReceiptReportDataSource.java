/*
 * Supplies receipt rows for a Jasper report without the per-doctor breakdown. The constructor
 * fills the shared parameter map with the title, incomplete marker, practice name and flags.
 * getQueryString picks the entered-date or date-of-service template and a sort order. next runs
 * the query once, and getFieldValue reads the named field from the current row, looking up the
 * doctor and account where needed.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

public class ReceiptReportDataSource extends ReportDataSource {
	private Date startDate;
	private Date endDate;

	private boolean byDateOfService;
	private boolean byAccount;
	private boolean byReceipt;

	public ReceiptReportDataSource(Map<String, Object> parameters, boolean byDateOfService, boolean byAccount,
			boolean byReceipt) {
		// The map is stored and edited in place. Its reportDate, reportEndDate and period entries
		// must be a Date, a Date and an Integer.
		this.parameters = parameters;

		startDate = (Date) parameters.get("reportDate");
		endDate = (Date) parameters.get("reportEndDate");

		this.byDateOfService = byDateOfService;
		this.byAccount = byAccount;
		this.byReceipt = byReceipt;

		FormatReportHeading heading = new FormatReportHeading("Receipt Report for ", "\n Kwitansies Verslag vir ",
				(Integer) parameters.get("period"), startDate, endDate);

		this.parameters.put("title", heading.getTitle());
		this.parameters.put("Incomplete", heading.getIncomplete());
		this.parameters.put("practiceName", Practice.getInstance().getName());
		// byDoctor is false here, while the by-doctor variant sets it true.
		this.parameters.put("byDoctor", false);
		this.parameters.put("breakdown", byDateOfService ? "by Receipt Date" : "by Entered Date");
		this.parameters.put("byAccount", byAccount);
		this.parameters.put("byReceipt", byReceipt);
	}

	@Override
	protected String getQueryString() {
		String orderBy = "trantype, description nulls first, trandate nulls first, refno nulls first";
		
		// The flags are checked in turn, so byReceipt's order replaces byAccount's when both are
		// set. With neither set, the order is by type, description, date and reference.
		if(byAccount){
			orderBy = "trantype, description nulls first, accountid, trandate nulls first, refno nulls first";
		}
		
		if(byReceipt){
			orderBy = "trantype, description nulls first, refno nulls first, trandate nulls first";
		}

		// Dates are passed as Date values here, while the by-doctor source passes short date
		// strings.
		Object[] vars = new Object[] { SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(startDate),
				SQLUtils.valueToParam(endDate), orderBy };
		
		if (byDateOfService) {
			return Strings.formatString("ReceiptReport.GetByDateOfService", vars);

		} else {
			return Strings.formatString("ReceiptReport.GetQuery", vars);
		}

	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		if (field.getName().equals("DoctorName")) {
			Doctor d = null;
			// A null or unresolved doctor id shows as the practice.
			if(records[row][9] != null){
				d = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][9]));
			}
			
			return d == null ? "Practice / Praktyk" : d.getName();
		}
		if (field.getName().equals("tranType")) {
			return records[row][0];
		}
		if (field.getName().equals("date")) {
			return records[row][1];
		}
		if (field.getName().equals("receiptDate")) {
			// Text longer than 16 characters is converted straight from the field; shorter text is
			// converted through its string form.
			if (records[row][10] != null) {
				if (SQLUtils.fieldToString(records[row][10]).length() > 16) {
					return SQLUtils.fieldToDate(records[row][10]);
				} else {
					return SQLUtils.fieldToDate(SQLUtils.fieldToString(records[row][10]));
				}
			}
			return null;
		}
		if (field.getName().equals("description")) {
			return records[row][2];
		}
		if (field.getName().equals("accNo")) {
			return records[row][3];
		}
		if (field.getName().equals("fileRef")){
			if(records[row][3] != null){
				Account a = Account.getAccount(SQLUtils.fieldToLong(records[row][3]));
				if(a != null){
					return a.getFilingReference();
				}
			}
			
			return "";
		}
		if (field.getName().equals("account")) {
			return records[row][4];
		}
		if (field.getName().equals("rcptNo")) {
			return records[row][5];
		}
		if (field.getName().equals("remittanceId")) {
			return records[row][6];
		}
		if (field.getName().equals("amount")) {
			return SQLUtils.fieldToDouble(records[row][7]);
		}
		if (field.getName().equals("comments")) {
			return SQLUtils.fieldToString(records[row][8]);
		}
		if (field.getName().equals("byDOS")) {
			return byDateOfService;
		}
		if (field.getName().equals("reversed")) {
			// Journal-type rows are flagged as reversed; every other type is not.
			if (SQLUtils.fieldToInt(records[row][0]) == Transaction.TYPE_JOURNAL) {
				return true;
			} else {
				return false;
			}
		}
		return null;
	}

	@Override
	public boolean next() throws JRException {
		// build runs only while records is null. The row index is incremented first, so a row
		// exists only while the index stays below records.length.
		if (records == null) {
			build();
		}
		if (records == null) {
			return false;
		} else if (++row < records.length) {
			return true;
		} else {
			return false;
		}
	}

}
