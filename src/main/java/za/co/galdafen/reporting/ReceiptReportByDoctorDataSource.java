/*
 * Supplies receipt rows, broken down by doctor, for a Jasper report. The constructor reads the
 * date range and period from the shared parameter map and writes back the title, incomplete
 * marker, practice name and flags. getQueryString picks the entered-date or date-of-service doctor
 * template with a sort order from the flags. next builds the rows on its first call, and
 * getFieldValue maps field names to columns of the current row.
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
import za.co.galdafen.utils.Utils;

public class ReceiptReportByDoctorDataSource extends ReportDataSource {

	private Date startDate;
	private Date endDate;

	private boolean byDateOfService;
	private boolean byAccount;
	private boolean byReceipt;

	public ReceiptReportByDoctorDataSource(Map<String, Object> parameters, boolean byDateOfService, boolean byAccount,
			boolean byReceipt) {
		// The caller's map is kept and changed in place, so the keys written here are visible to
		// whoever passed it.
		this.parameters = parameters;

		// reportDate and reportEndDate must map to Date values, and the period key read below must
		// be an Integer, or the casts fail.
		startDate = (Date) parameters.get("reportDate");
		endDate = (Date) parameters.get("reportEndDate");

		this.byDateOfService = byDateOfService;
		this.byAccount = byAccount;
		this.byReceipt = byReceipt;

		this.parameters.put("title", "Receipt Report for " + Utils.dateToString(startDate) + "\n Kwitansies Verslag vir "
				+ Utils.dateToString(startDate));

		FormatReportHeading heading = new FormatReportHeading("Receipt Report Summary for ", "\n Kwitansies Opsomming Verslag vir ", (Integer) parameters.get("period"), startDate,
				endDate);

		this.parameters.put("title", heading.getTitle());
		this.parameters.put("Incomplete", heading.getIncomplete());
		this.parameters.put("practiceName", Practice.getInstance().getName());
		// byDoctor is always true for this source, while ReceiptReportDataSource sets it false.
		this.parameters.put("byDoctor", true);
		this.parameters.put("breakdown", byDateOfService ? "by Receipt Date" : "by Entered Date");
		this.parameters.put("byAccount", byAccount);
		this.parameters.put("byReceipt", byReceipt);

	}
	
	
	@Override
	protected String getQueryString() {
		String orderBy = "trantype, description nulls first, trandate nulls first, refno nulls first";
		
		// When both byAccount and byReceipt are set, the receipt order wins because it is assigned
		// last.
		if(byAccount){
			orderBy = "trantype, description nulls first, accountid, trandate nulls first, refno nulls first";
		}
		if(byReceipt){
			orderBy = "trantype, description nulls first, refno nulls first, trandate nulls first";
		}

		// Unlike the plain receipt source, the dates go in as short database date strings rather
		// than Date values.
		Object[] vars = new Object[] { SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(SQLUtils.dateToShortDBString(startDate)),
				SQLUtils.valueToParam(SQLUtils.dateToShortDBString(endDate)), orderBy };

		if (byDateOfService) {
			return Strings.formatString("ReceiptReport.GetByDoctorDateOfService", vars);

		} else {
			return Strings.formatString("ReceiptReport.GetByDoctor", vars);
		}
		
	}
	
	@Override
	public Object getFieldValue(JRField field) throws JRException {
		if (field.getName().equals("DoctorName")) {
			Doctor d = null;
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
			// A value whose text is longer than 16 characters is converted directly. A shorter one
			// is converted from its text form. A null gives null.
			if(records[row][10] != null){
				if(SQLUtils.fieldToString(records[row][10]).length() > 16){
					return SQLUtils.fieldToDate(records[row][10]);
				}else{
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
			// The account is looked up from the id in column 3. A null id or an account that is
			// not found gives an empty string.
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
		if (field.getName().equals("comments")){
			return SQLUtils.fieldToString(records[row][8]);
		}
		if (field.getName().equals("byDOS")){
			return byDateOfService;
		}
		if (field.getName().equals("reversed")){
			// A row counts as reversed when its transaction type equals Transaction.TYPE_JOURNAL.
			if(SQLUtils.fieldToInt(records[row][0]) == Transaction.TYPE_JOURNAL){
				return true;
			}else{
				return false;
			}
		}
		return null;
	}

	@Override
	public boolean next() throws JRException {
		// Rows are built on the first call only. If build leaves records null, the source reports
		// no rows. The row index is incremented before the bounds check.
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
