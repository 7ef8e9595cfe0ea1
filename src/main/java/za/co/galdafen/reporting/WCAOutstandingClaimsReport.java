/*
 * Builds the outstanding WCA claims report with a title, today's date and the practice name as
 * parameters, read through a query data source.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

/**
 * The workmen's compensation claims of the practice that are still outstanding, whenever they
 * were served.
 */
public class WCAOutstandingClaimsReport extends JasperDocument {

	/**
	 * Names the columns of each row, in order.
	 */
	private static final String[] FIELDS = { "schemeName", "accNo", "patientName", "claimNo", "billNo", "dos",
			"charged", "outstanding" };

	public WCAOutstandingClaimsReport(String name) {
		super(name, "reports/WCAOutstandingClaimsReport.jasper");
		parms = new HashMap<String, Object>();
		parms.put("title", name);
		parms.put("reportDate", new Date());
		parms.put("practiceName", Practice.getInstance().getName());
		// Spanning new Date(0) to now covers claims of any service date.
		dataSource = new QueryDataSource(new HashMap<String, Object>(), "WCAOutstandingClaimsReport.GetQueryString",
				FIELDS, new Date(0), new Date());
	}
}
