/*
 * Prepares the summary pricing variance report, which has the same title and completeness rules as
 * the detailed report but fewer columns. The constructor derives the report's last day from
 * ReportEndDate and sets the title, the "(Incomplete)" marker and the practice name in the
 * parameters. getFieldValue() returns columns of the current query record by position, replacing
 * the doctor id with a name.
 */
package za.co.galdafen.reporting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.common.AfrikaansMonths;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

/**
 * This class provides data for the Pricing Variance summary report
 */
public final class PricingVarianceSummaryReportDataSource extends ReportDataSource
{
	private Date reportDate;
	private Date reportEndDate;

	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private static final SimpleDateFormat smf = new SimpleDateFormat("MMMM yyyy");
	private static final SimpleDateFormat syf = new SimpleDateFormat("yyyy");

    /**
     * Create a report data source for the Pricing Variance summary report
     *
     * @param parameters
     */
	public PricingVarianceSummaryReportDataSource(Map<String, Object> parameters)
	{
		super(parameters);
		reportDate = (Date)parameters.get("ReportDate");
		reportEndDate = (Date)parameters.get("ReportEndDate");
		Calendar startCal = Calendar.getInstance();
		// Moving back one day from the end date yields the last covered day, which both
		// completeness checks compare with today.
		startCal.setTime(reportEndDate);
		startCal.add(Calendar.DATE, -1);
		int calendarYear = startCal.get(Calendar.YEAR);
		int calendarMonth = startCal.get(Calendar.MONTH);
		int day = startCal.get(Calendar.DATE);
		Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		String incompleteStr = null;
		// The day-end marker is set only when today is the last covered day.
		if (SQLUtils.fieldToBoolean(parameters.get("DayEndReport"))) {
			if (today.get(Calendar.YEAR) == calendarYear && today.get(Calendar.MONTH) == calendarMonth &&
					today.get(Calendar.DATE) == day) {
				incompleteStr = "(Incomplete)";
			}
			synchronized (sdf) {
				this.parameters.put("title", "Price Variance Report for " + sdf.format(reportDate) + "\n Prys Verskil Verslag vir " + sdf.format(reportDate));
			}
		}
		// This test is not chained to the day-end one. If both flags are true, the month-end title
		// and marker replace those set just above.
		if (SQLUtils.fieldToBoolean(parameters.get("MonthEndReport"))) {
			if (today.get(Calendar.YEAR) == calendarYear && today.get(Calendar.MONTH) == calendarMonth) {
				incompleteStr = "(Incomplete)";
			}
			// The zero-based Calendar month selects the Afrikaans month name shown in the second
			// line of the title.
			String afrMonth = AfrikaansMonths.getMonth(calendarMonth);
			synchronized(smf) {
				this.parameters.put("title", "Price Variance Report for " + smf.format(reportDate) + "\n Prys Verskil Verslag vir " + afrMonth + " " + syf.format(reportDate));
			}
		}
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

	private Object getFieldValue(JRField field, int index)
	{
		// Record columns in order are doctor id, sign, description, code, price and charged.
		if (field.getName().equals("doctorId"))
			return records[index][0];
		if (field.getName().equals("doctorName")) {
			Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[index][0]));
			// A doctor id with no matching doctor is reported as "Practice".
			return doctor == null ? "Practice" : doctor.getName();
		}
		if (field.getName().equals("sign"))
			return records[index][1];
		if (field.getName().equals("description"))
			return records[index][2];
		if (field.getName().equals("code"))
			return records[index][3];
		if (field.getName().equals("price"))
			return records[index][4];
		if (field.getName().equals("charged"))
			return records[index][5];
		return null;
	}

    /*--------------------------------------------------------------------------------
     * ReportDataSource overrides
     *------------------------------------------------------------------------------*/

    /**
     * Returns the query string to retrieve the pricing variance summary to build the report
     *
     * @return
     */
	protected String getQueryString()
	{
		// Fills the named summary query with the practice id and the date range.
		return za.co.galdafen.data.Strings.formatString("PricingVarianceSummaryReport.getQueryString",
									SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate));
	}
}
