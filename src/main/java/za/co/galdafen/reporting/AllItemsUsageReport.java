package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

/**
 * Every stock item billed between two dates, with the quantities and amounts billed and reversed.
 */
public class AllItemsUsageReport extends JasperDocument {

	private static final String[] FIELDS = { "code", "description", "qty", "charged", "reversedQty", "reversed" };

	public AllItemsUsageReport(String name, Date startDate, Date endDate, Map<String, Object> parms) {
		super(name, "reports/AllItemsUsageReport.jasper");
		this.parms = parms;
		// The query is looked up by key and given the start and end dates. The first argument is
		// passed as null.
		dataSource = new QueryDataSource(null, "AllItemsUsageReport.GetQueryString", FIELDS, startDate, endDate);
	}
}
