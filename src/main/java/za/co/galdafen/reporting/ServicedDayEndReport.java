/*
 * Binds the serviced day-end report layout to a ServicedDayEndReportDataSource that is created
 * from the given date range and the grouping and detail options.
 */
package za.co.galdafen.reporting;

import java.util.Date;

import za.co.galdafen.reports.JasperDocument;

public class ServicedDayEndReport extends JasperDocument {
	
	public ServicedDayEndReport(String title, Date start, Date end, boolean byDoctor, boolean byType, boolean detailed) {
		super(title,"reports/ServicedDayEndDef.jasper");
		dataSource = new ServicedDayEndReportDataSource(start, end, byDoctor, byType, detailed);
	}
}
