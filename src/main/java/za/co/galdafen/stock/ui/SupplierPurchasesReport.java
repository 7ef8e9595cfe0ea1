/*
 * Jasper report of supplier purchases between two dates, filled by SupplierPurchasesDataSource,
 * with the practice name and run date added as parameters.
 */
package za.co.galdafen.stock.ui;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class SupplierPurchasesReport extends JasperDocument {

	public SupplierPurchasesReport (String title, Date startDate, Date endDate, Map<String, Object> parms) {
		super(title, "reports/SupplierPurchasesReport.jasper");
		this.parms = parms;
		// A null map is replaced by a new one; a map passed in is changed in place.
		if (this.parms == null) {
			this.parms = new HashMap<String, Object>(2);
		}
		this.parms.put("practiceName", Practice.getInstance().getName());
		this.parms.put("reportDate", new Date());
		dataSource = new SupplierPurchasesDataSource(startDate, endDate);
	}

}
