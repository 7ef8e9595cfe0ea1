/*
 * Supplies rows for the procedure code report. The constructor stores the date range, code or
 * group, procedure list and doctor flag. getQueryString fills one of two named query templates
 * with them. getFieldValue maps each Jasper field name to a column of the current row, turning
 * doctor and patient ids into names.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;

public class ProcedureCodeDataSource extends ReportDataSource{
	private Date reportDate;
	private Date reportEndDate;
	
	private String group;
	private String code;
	private String procList;
	
	private boolean byDoctor;

	/**
	 * group must not be null, since getQueryString calls group.equals on it.
	 */
	public ProcedureCodeDataSource(Date reportDate, Date reportEndDate, String group, String code, String procList, boolean byDoctor) {
		this.reportDate = reportDate;
		this.reportEndDate = reportEndDate;
		
		this.group = group;
		this.code = code;
		this.procList = procList;
		this.byDoctor = byDoctor;
		
		this.parameters = new HashMap<String, Object>();
		
		parameters.put("ReportDate", reportDate);
	}

	@Override
	protected String getQueryString() {
		String order = "";
		String doctors = "NULL ";
		
		// With byDoctor the order text sorts by DRID with null ids first and the doctor text is
		// B.DOCTORID. Otherwise the order text stays empty and the SQL literal NULL is used.
		if(byDoctor){
			order += "DRID nulls first,";
			doctors = "B.DOCTORID ";
		}
		
		// An empty group passes the code as the fourth parameter and selects the
		// ProcedureCodeReport template. Any other group is passed itself and selects the
		// ProcedureGroupDataSource template.
		Object[] vars = new Object[]{
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(reportDate),
				SQLUtils.valueToParam(reportEndDate),	
				SQLUtils.valueToParam((group.equals("") ? code : group)),
				SQLUtils.valueToParam(procList),
				order,
				doctors
		};
		
		if(group.equals("")){
			return Strings.formatString("ProcedureCodeReport.getQueryString", vars);
		}else{
			return Strings.formatString("ProcedureGroupDataSource.getQueryString", vars);
		}
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		if (field.getName().equals("DoctorName")) {
			Doctor d = null;
			// A null doctor id, or one Doctor.getDoctor does not resolve, is labelled as the
			// practice.
			if(records[row][0] != null){
				d = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
			}
			
			return d == null ? "Practice / Praktyk" : d.getName();
		}
		if (field.getName().equals("code")) {
			return records[row][1];
		}
		if (field.getName().equals("description")) {
			return records[row][2];
		}
		if (field.getName().equals("amount")) {
			return SQLUtils.fieldToDouble(records[row][3]);
		}
		if (field.getName().equals("paid")) {
			return SQLUtils.fieldToDouble(records[row][4]);
		}
		if (field.getName().equals("outstanding")) {
			return SQLUtils.fieldToDouble(records[row][5]);
		}
		if (field.getName().equals("onClaim")) {
			return SQLUtils.fieldToDouble(records[row][6]);
		}
		if (field.getName().equals("patLiab")) {
			return SQLUtils.fieldToDouble(records[row][7]);
		}
		if (field.getName().equals("procList")) {
			return records[row][8];
		}
		if (field.getName().equals("accountNo")) {
			// The id -9999999 is shown as SUSPENSE. Any other value is turned into text by
			// concatenation, so a null id becomes the text null.
			if(records[row][9] != null && SQLUtils.fieldToLong(records[row][9]) == -9999999L){
				return "SUSPENSE";
			}else{
				return records[row][9] + "";
			}
		}
		if (field.getName().equals("patientName")) {
			// An IOException from the patient lookup is rethrown as a JRException, so the report
			// fill fails with the cause attached.
			try{
				return Patient.getPatient(SQLUtils.fieldToLong(records[row][10])).getDisplayName();
			}catch(IOException e){
				throw new JRException(e);
			}
		}
		if (field.getName().equals("billDate")){
			return records[row][11];
		}
		return null;
	}
	
}
