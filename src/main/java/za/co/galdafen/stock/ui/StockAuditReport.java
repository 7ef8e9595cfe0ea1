package za.co.galdafen.stock.ui;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

/**
 * Stock Movement Report.
 */
public class StockAuditReport extends JasperDocument {


	/**
	 * Creates new StockAuditReport
	 * @param startDate start date
	 * @param endDate end date
	 * @param drug stock code to filter on
	 * @param parms parameter map
	 */
	public StockAuditReport(Date startDate, Date endDate, String drug, Map<String, Object> parms) {
		// The parameter map is used as given and may be null.
		super("Stock Movement Report", "reports/StockAuditReport.jasper");
		
		this.parms = parms;
		this.dataSource = new StockAuditDataSource(startDate, endDate, drug);
	}

}
