/*
 * Supplies the rows of the final notices report. It picks one of two named query templates
 * depending on an option, queries a one-month window, and maps each row's columns onto report
 * fields by name.
 */
package za.co.galdafen.reporting;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Practice;

public class FinalNoticesReportDataSource extends PeriodEndReportDataSource {
	private Date reportDate;
	private boolean singleEntryPerAccount = false;

	public FinalNoticesReportDataSource(Date toDate,String[] options){
		super();
		this.reportDate = toDate;
		this.parameters = new HashMap<String, Object>();
		parameters.put("ReportDate", toDate);
		
		// The options array must not be null; only an exact, case-sensitive match of the label
		// switches the query to one row per account.
		for(String opt : options){
			if(opt.equals("Single Entry Per Account")){
				singleEntryPerAccount = true;
				break;
			}
		}
	}

	@Override
	protected String getQueryString() {
		// The window runs from reportDate to one calendar month later, for example 1 March to 1
		// April. The templates receive the start, the end and the practice id in that order.
		Calendar c = Calendar.getInstance();
		c.setTime(reportDate);
		c.add(Calendar.MONTH, 1);
		Date nextDate = c.getTime();
		
		Object[] params = {	SQLUtils.valueToParam(reportDate),
				SQLUtils.valueToParam(nextDate),
				SQLUtils.valueToParam(Practice.getInstance().getId())};
		
		if(singleEntryPerAccount){
			return za.co.galdafen.data.Strings.formatString("FinalNoticesReport.getSingleEntryPerAccount", params);
		} else {
			return za.co.galdafen.data.Strings.formatString("FinalNoticesReport.getQueryString", params);
		}
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		// Columns by position: 0 is the date, 1 the account id, 2 the account name, 3 the amount,
		// and 4 and 5 are alternative user names.
		Object[] o = records[row];

		if(field.getName().equals("date"))
			return o[0];
		else if(field.getName().equals("account")){
			// The account id -9999999 is shown as "SUSPENSE"; any other value is concatenated to
			// text.
			if(o[1] != null && SQLUtils.fieldToLong(o[1]) == -9999999L){
				return "SUSPENSE";
			}
			
			return o[1] + ""; 
		}
		else if(field.getName().equals("accountName"))
			return o[2];
		else if(field.getName().equals("amount"))
			return o[3];
		else if(field.getName().equals("userName")){
			// Column 4 is used when it holds at least one non-blank character; otherwise the
			// report falls back to column 5.
			if(SQLUtils.fieldToString(o[4]) != null && SQLUtils.fieldToString(o[4]).trim().length() >= 1){
				return o[4];
			} else {
				return o[5];
			}
		}
		
		return null;
	}

	
}
