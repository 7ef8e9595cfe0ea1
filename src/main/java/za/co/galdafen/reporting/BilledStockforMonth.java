/*
 * Builds the monthly items-billed-to-patients report. The constructor sets a bilingual title from
 * the period's month and year and marks the report incomplete when that month is the current one.
 * buildReport creates and builds the data source for the same period before the base class renders
 * it.
 */
package za.co.galdafen.reporting;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.common.AfrikaansMonths;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.Utils;

public class BilledStockforMonth extends JasperDocument {

	private Date period;
	private final SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
	private final SimpleDateFormat syf = new SimpleDateFormat("yyyy");

	public BilledStockforMonth(Date period) {
		super("Items Billed to Patients", "reports/BilledStockReport.jasper");
		this.period = Utils.cloneDate(period);
		parms = new HashMap<String, Object>();
		Calendar cal = Calendar.getInstance();
		cal.setTime(period);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		// month is Calendar's zero-based value, passed as is.
		String afrm = AfrikaansMonths.getMonth(month);
		cal.setTime(new Date());
		String comp = null;
		// Compared against the current clock, so a period is marked incomplete only while its
		// month is still running.
		if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month)
			comp = "(Incomplete)";
		cal.setTime(period);
		this.parms = new HashMap<String, Object>();
		this.parms.put("reportDate", period);
		parms.put("practiceName", Practice.getInstance().getName());
		this.parms.put("title", "Items Billed to Patients in " + sdf.format(period) + "\n Pasient Rekening Items vir " + afrm + " " + syf.format(period));
		this.parms.put("Incomplete", comp);

	}

	public void buildReport() throws JRException, FileNotFoundException {
		// The data source is built only once; a later call reuses the rows already loaded.
		if (dataSource == null) {
			dataSource = new BilledStockDataSource(period);
			((BilledStockDataSource) dataSource).build();
		}
		super.buildReport();
	}

}
