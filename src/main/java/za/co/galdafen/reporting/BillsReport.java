/*
 * Sets up the bills report for a date range, with a bilingual title and a data source that loads
 * the bills.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class BillsReport extends JasperDocument {

	public BillsReport(Date startDate, Date endDate, String[] options, Map<String, Object> parms) {
		super("Bills Report", "reports/BillsForMonthReport.jasper");

		// The caller's map is used directly, so the title and practice name written below land in
		// it; it must hold an Integer or nothing under period.
		this.parms = parms;
		
		FormatReportHeading title = new FormatReportHeading("Bills Report for ", "\n  Eise Verslag vir ", (Integer) parms.get("period"), startDate, endDate);
		this.parms.put("title", title.getTitle());
		this.parms.put("Incomplete", title.getIncomplete());
		this.parms.put("practiceName", Practice.getInstance().getName());
		dataSource = new BillsReportDataSource(startDate,endDate);
	}

}
