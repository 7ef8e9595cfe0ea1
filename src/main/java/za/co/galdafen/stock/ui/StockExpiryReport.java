package za.co.galdafen.stock.ui;

import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

/**
 * Stock received in batches that carry an expiry date, soonest expiry first, with the quantity
 * still on hand of each item.
 */
public class StockExpiryReport extends JasperDocument {

	public StockExpiryReport() {
		super("Stock Expiry", "reports/StockExpiryReport.jasper");
		dataSource = new StockExpiryDataSource();
		// The map is created only when the JasperDocument constructor has not already supplied
		// one, so any entries it holds are kept.
		if (parms == null) {
			parms = new HashMap<String, Object>(3);
		}
		// The newline puts a second title line under the first.
		parms.put("title", "Stock Expiry Report\n Voorraad Vervaldatum Verslag");
		parms.put("reportDate", new Date());
		parms.put("practiceName", Practice.getInstance().getName());
	}
}
