/*
 * Builds the goods transfer note for one transfer number by pairing the compiled report layout
 * with a data source for that transfer and setting its title and date.
 */
package za.co.galdafen.stock.ui;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

public class TransferReport  extends JasperDocument {

	public TransferReport(long transferNo, Map<String, Object> parms) {
		super("Goods Transfer Note","reports/TransferReport.jasper");
		this.parms = parms;
		this.dataSource = new TransferReportDataSource(transferNo);
		// A caller's map is reused as is, so title and reportDate are written into it.
		if (this.parms == null) this.parms = new HashMap<String, Object>(3);
		this.parms.put("title", "Goods Transfer Note \n Goedere Oordrag Bewys");
		this.parms.put("reportDate", new Date());
	}

}
