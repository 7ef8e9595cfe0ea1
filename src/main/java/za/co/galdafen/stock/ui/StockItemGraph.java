package za.co.galdafen.stock.ui;

import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

/**
 * Graph of one stock item's movements (received, dispensed, adjusted) per day over the chosen
 * period.
 */
public class StockItemGraph extends JasperDocument {

	public StockItemGraph(String stockCode, Map<String, Object> parms) {
		super("Stock Item Graph", "reports/StockItemGraph.jasper");
		// The data source gets this same map and reads its start and end dates from it.
		this.parms = parms;
		this.dataSource = new StockItemGraphDataSource(stockCode, parms);
	}
}
