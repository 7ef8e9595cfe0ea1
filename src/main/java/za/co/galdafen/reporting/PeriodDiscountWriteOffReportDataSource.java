/*
 * Supplies rows for the discount and write-off report. The constructor takes the date range from
 * the parameter map and adds the heading entries. next builds the records on its first call, then
 * advances the row and loads the account, bill, patient and doctor named by that row's ids.
 * getFieldValue reads plain values straight from the row and names and numbers from those loaded
 * objects.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;

public final class PeriodDiscountWriteOffReportDataSource extends ReportDataSource {
	private Date reportDate;
	private Date reportEndDate;
	private Bill bill;
	private Account account;
	private Patient patient;
	private Doctor doctor;

	/**
	 * The "reportDate" and "reportEndDate" entries must hold Date values, or the casts fail.
	 */
	public PeriodDiscountWriteOffReportDataSource(Map<String, Object> parameters) {
		super(parameters);
		this.parameters = parameters;
		this.reportDate = (Date) this.parameters.get("reportDate");
		this.reportEndDate = (Date) this.parameters.get("reportEndDate");
		
		FormatReportHeading frDate = new FormatReportHeading(
                "Discount & WriteOff Report for ", 
                "\n Afslag & Afskryf Verslag vir ",
                (Integer) parameters.get("period"), reportDate, reportEndDate);
		this.parameters.put("title", frDate.getTitle());
        this.parameters.put("Incomplete", frDate.getIncomplete());
        
		this.parameters.put("practiceName", Practice.getInstance().getName());
	}

	@Override
	public boolean next() throws JRException {
		// Rows are built lazily on the first call; if building leaves records null, the source
		// reports no rows.
		if (this.records == null) {
			this.build();
		}
		boolean result = this.records == null ? false : (++this.row < this.records.length);
		if (result) {
			// The lookups run once per row, from the ids in columns 6, 7, 9 and 10, so every field
			// read for the row reuses them. An IOException ends the fill as a JRException.
			try {				
				account = Account.getAccount(SQLUtils.fieldToLong(this.records[this.row][6]));				
				bill = Bill.getBill(SQLUtils.fieldToLong(this.records[this.row][7]));	
				patient = Patient.getPatient(SQLUtils.fieldToLong(this.records[this.row][9]));	
				doctor = Doctor.getDoctor(SQLUtils.fieldToLong(this.records[this.row][10]));
			} catch (IOException e) {
				throw new JRException(e);
			}
		}
		return result;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		return getFieldValue(field, this.row);
	}

	private Object getFieldValue(JRField field, int row) throws JRException {
		if (field.getName().equals("tranType")) {
			return this.records[row][0];
		} else if (field.getName().equals("subType")) {
			return this.records[row][1];
		} else if (field.getName().equals("tranDate")) {
			return this.records[row][2];
		} else if (field.getName().equals("description")) {
			return this.records[row][3];
		} else if (field.getName().equals("nettAmount")) {
			// Column 4 is the total and column 5 the VAT. A total of 115.0 with 15.0 VAT gives a
			// nett of 100.0; with no VAT the nett equals the total and vatAmount is null.
			if(this.records[row][5] == null){
				return SQLUtils.fieldToDouble(this.records[row][4]);
			}else{
				return SQLUtils.fieldToDouble(this.records[row][4]) - SQLUtils.fieldToDouble(this.records[row][5]);
			}			
		} else if (field.getName().equals("vatAmount")) {
			if(this.records[row][5] == null){
				return null;
			}else{
				return SQLUtils.fieldToDouble(this.records[row][5]);
			}			
		} else if (field.getName().equals("totAmount")) {			
			return SQLUtils.fieldToDouble(this.records[row][4]);
		} else if (field.getName().equals("billDate")) {			
			return this.records[row][8];
		} else if (field.getName().equals("accNo")){
			// The account number -9999999 prints as SUSPENSE.
			if(account!=null && account.getNumber() == -9999999){
				return "SUSPENSE";
			}else{
				return account==null?null:account.getNumber()+"";
			}			
		} else if (field.getName().equals("accName")){
			if(account != null){
				return account.getName();
			}
		} else if (field.getName().equals("fileRef")){
			if(account != null){
				return account.getFilingReference();
			}
		} else if (field.getName().equals("billNo")){
			if(bill != null){
				return bill.getBillNumber();
			}
		} else if (field.getName().equals("patName")){
			if(patient != null){
				return patient.getDisplayName();
			}
		} else if (field.getName().equals("doctorName")){
			if(doctor != null){
				return doctor.getName();
			}
			// Rows without a doctor are shown under the practice.
			return "Practice";
		} else if (field.getName().equals("doctorId")){
			if(doctor != null){
				return doctor.getId();
			}
		}
		return null;
	}

	@Override
	protected String getQueryString() {
		// The named template receives the practice id and the two dates as SQL parameters, in that
		// order.
		return Strings.formatString("PeriodDiscountWriteOffReport.GetQueryString",
				SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), SQLUtils.valueToParam(this.reportDate), SQLUtils.valueToParam(this.reportEndDate));
	}

}
