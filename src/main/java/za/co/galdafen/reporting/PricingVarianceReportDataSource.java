/*
 * Prepares the detailed pricing variance report, taking the date range and the day-end or
 * month-end flag from the report parameters. The constructor writes a bilingual English and
 * Afrikaans title, an "(Incomplete)" marker and the practice name into the parameters.
 * getFieldValue() maps each report field to a fixed column of the current query record, looking up
 * doctor, account and patient details where needed.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.AfrikaansMonths;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

/**
 * This class provides data for the Pricing Variance report.
 */
public final class PricingVarianceReportDataSource extends ReportDataSource
{
	private Date reportDate;
	private Date reportEndDate;

	/**
	 * SimpleDateFormat is not thread-safe, so these shared static formatters are used inside
	 * synchronized blocks.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private static final SimpleDateFormat smf = new SimpleDateFormat("MMMM yyyy");
	private static final SimpleDateFormat syf = new SimpleDateFormat("yyyy");

    /**
     * Create a report data source for the Pricing Variance report
     *
     * @param parameters
     */
	public PricingVarianceReportDataSource(Map<String, Object> parameters)
	{
		super(parameters);
		reportDate = (Date)parameters.get("ReportDate");
		reportEndDate = (Date)parameters.get("ReportEndDate");
		Calendar startCal = Calendar.getInstance();
		// Stepping back one day from the end date gives the last day the report covers.
		startCal.setTime(reportEndDate);
		startCal.add(Calendar.DATE, -1);
		int calendarYear = startCal.get(Calendar.YEAR);
		int calendarMonth = startCal.get(Calendar.MONTH);
		int day = startCal.get(Calendar.DATE);
		Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		String incompleteStr = null;
		// A day-end report is incomplete if today is its last day. For example, when the end date
		// is the day after ReportDate, running the report on ReportDate marks it "(Incomplete)".
		if (SQLUtils.fieldToBoolean(parameters.get("DayEndReport"))) {
			if (today.get(Calendar.YEAR) == calendarYear && today.get(Calendar.MONTH) == calendarMonth &&
					today.get(Calendar.DATE) == day) {
				incompleteStr = "(Incomplete)";
			}
			synchronized(sdf) {
				this.parameters.put("title", "Price Variance Report for " + sdf.format(reportDate) + "\n Prys Verskil Verslag vir " + sdf.format(reportDate));
			}
		}
		else if (SQLUtils.fieldToBoolean(parameters.get("MonthEndReport"))) {
			// A month-end report is incomplete while today falls in the same month and year as its
			// last day.
			if (today.get(Calendar.YEAR) == calendarYear && today.get(Calendar.MONTH) == calendarMonth) {
				incompleteStr = "(Incomplete)";
			}
			// Calendar.MONTH is zero-based, and that index is passed as is to pick the Afrikaans
			// month name.
			String afrMonth = AfrikaansMonths.getMonth(calendarMonth);
			synchronized(smf) {
			this.parameters.put("title", "Price Variance Report for " + smf.format(reportDate) + "\n Prys Verskil Verslag vir " + afrMonth + " " + syf.format(reportDate));
			}
		}
		// If neither flag is set, no title is written and Incomplete is null.
		this.parameters.put("Incomplete", incompleteStr);
		this.parameters.put("practiceName", Practice.getInstance().getName());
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
		return getFieldValue(field, row);
	}

	private Object getFieldValue(JRField field, int index) throws JRException
	{
		// Record columns in order are doctor id, sign, create date, bill date, description, code,
		// price, charged, bill number, account number and patient number.
		if (field.getName().equals("doctorId"))
			return records[index][0];
		if (field.getName().equals("doctorName")) {
			// An id with no matching doctor is reported as "Practice".
			Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[index][0]));
			if (doctor != null)
				return doctor.getName();
			else
				return "Practice";
		}
		if (field.getName().equals("sign"))
			return records[index][1];
		if (field.getName().equals("createDate"))
			return records[index][2];
		if (field.getName().equals("billDate"))
			return records[index][3];
		if (field.getName().equals("description"))
			return records[index][4];
		if (field.getName().equals("code"))
			return records[index][5];
		if (field.getName().equals("price"))
			return records[index][6];
		if (field.getName().equals("charged"))
			return records[index][7];
		if (field.getName().equals("billNo"))
			return records[index][8];
		if (field.getName().equals("accNo")) {
			// An account number equal to the suspense account's number is shown as "SUSPENSE".
			if (records[row][9] != null && SQLUtils.fieldToLong(records[row][9]) == Account.getSuspenseAccount().getNumber())
				return "SUSPENSE";
			else
				return records[row][9] + "";
		}
		if (field.getName().equals("fileRef")) {
			// Returns an empty string when the record has no account or the account is not found.
			if (records[index][9] != null) {
				Account account = Account.getAccount(SQLUtils.fieldToLong(records[index][9]));
				if (account != null)
					return account.getFilingReference();
			}
			return "";
		}
		if (field.getName().equals("patName")) {
			try {
				Patient patient = Patient.getPatient(SQLUtils.fieldToLong(records[index][10]));
				if (patient == null)
					return null;
				return patient.getFullReversedDisplayName();
			}
			catch (IOException e) {
				// A failed patient lookup is rethrown as a JRException, which fails report filling
				// rather than leaving the name blank.
				throw new JRException(e);
			}
		}
		return null;
	}

    /*--------------------------------------------------------------------------------
     * ReportDataSource overrides
     *------------------------------------------------------------------------------*/

    /**
     * Returns the query string to retrieve the pricing variances to build the report
     *
     * @return
     */
	protected String getQueryString()
	{
		// Fills the named query template with the practice id and the report's start and end
		// dates.
		return za.co.galdafen.data.Strings.formatString("PricingVarianceReport.GetQueryString",
									SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate));
	}
}
