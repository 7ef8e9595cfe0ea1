/*
 * Binds the compiled FinalNoticesReport template to a data source for the given date and options,
 * and keeps the caller's parameter map, which may be null, for subclasses to fill.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

public class FinalNoticesReport extends JasperDocument {
	
	public FinalNoticesReport(String title, Date toDate, Map<String, Object> parms,String[] opt) {
		super(title, "reports/FinalNoticesReport.jasper");
		this.parms = parms;
		dataSource = new FinalNoticesReportDataSource(toDate,opt);
	}
}
