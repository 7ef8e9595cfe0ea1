/*
 * Builds the scheme statistics report. The constructor writes a heading title, an incomplete flag
 * and the practice name into the caller's parameter map. It then scans the options for three exact
 * labels. "by Doctor" also reaches the layout as the string "true" or "false" under byDoctor, and
 * all three flags go to SchemeStatisticsDataSource with the dates. Instances come from
 * createInstance.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class PeriodSchemeStatisticsReport extends JasperDocument
{
	private PeriodSchemeStatisticsReport(Date startDate, Date endDate, String[] options, Map<String,Object> parms)
	{
		super("Scheme Statistics Report", "reports/PeriodSchemeStatisticsReport.jasper");
		
		this.parms 				= parms;

		FormatReportHeading fmtRptHead = new FormatReportHeading("Scheme Statistics Report for ", "\n Skema Statistiese Verslag vir ", (Integer)parms.get("period"), startDate, endDate);
		this.parms.put("title", fmtRptHead.getTitle());
		this.parms.put("Incomplete", fmtRptHead.getIncomplete());		
		this.parms.put("practiceName", Practice.getInstance().getName());

		boolean byDoctor = false;
		for (String option : options)
		{
			if (option.equals("by Doctor"))
			{
				byDoctor = true;
				break;
			}
		}
		
		boolean byDOS = false;
		for (String option : options)
		{
			if (option.equals("by Date of Service"))
			{
				byDOS = true;
				break;
			}
		}
		
		boolean byAdmin = false;
		for (String option : options)
		{
			if (option.equals("by Administrator"))
			{
				byAdmin = true;
				break;
			}
		}

		if (byDoctor)
		{
			this.parms.put("byDoctor", "true");
		}
		else
		{
			this.parms.put("byDoctor", "false");
		}
		
		// Options other than the three exact, case-sensitive labels are ignored.
		this.dataSource			= new SchemeStatisticsDataSource(startDate, endDate, byDoctor, byDOS, byAdmin);
	}

	public static final PeriodSchemeStatisticsReport createInstance(Date startDate, Date endDate, String[] options, Map<String,Object> parms)
	{
		return new PeriodSchemeStatisticsReport(startDate, endDate, options, parms);
	}
}
