/*
 * Wraps the write-off rows in a Jasper document that uses the compiled write-off template.
 * buildReport fills in default parameters and the data source only when no data source has been
 * set, then hands over to the base class.
 */
package za.co.galdafen.reporting;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class WriteOffSmallAmountsReport extends JasperDocument {

	private Object [][] report;

	public WriteOffSmallAmountsReport(Object[][] report) {
		super("WriteOff Small Amounts Report ", "reports/WriteOffSmallAmountsReport.jasper");
		this.report = report;
	}

	 public void buildReport() throws JRException, FileNotFoundException {
		if ( dataSource == null ) {
			// Parameters already set are kept; the defaults (practice name, both dates set to now,
			// title) are used only when none were given.
			if ( parms == null ) {
				parms = new HashMap<String, Object>(5);
				Practice practice = Practice.getInstance();
				parms.put("practiceName", practice.getName());
				parms.put("reportDate", new Date());
				parms.put("date", new Date());
				parms.put("title", "Small Amounts Written Off Report");
			}
			dataSource = new WriteOffSmallAmountsDataSource(report);
		}
		super.buildReport();
	}
}
