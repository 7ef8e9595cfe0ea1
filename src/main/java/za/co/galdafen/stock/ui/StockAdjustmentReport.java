/*
 * Builds the stock adjustment report for the calendar month that contains a given date. The
 * constructor moves that date to the first of its month and takes the first of the next month as
 * the end. It passes both to a StockAdjustmentDataSource and fills the report parameters with an
 * English and Afrikaans title, the print time and the practice name.
 */
package za.co.galdafen.stock.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.common.AfrikaansMonths;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

/**
 * Stock Adjustment Report
 */
public class StockAdjustmentReport extends JasperDocument {
	
	private final SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
	private final SimpleDateFormat syf = new SimpleDateFormat("yyyy");

	
	public StockAdjustmentReport(Date adjustDate) {
		
		super("Stock Adjustment Report", "reports/StockAdjustmentReport.jasper");

		Calendar cal=Calendar.getInstance();
		cal.setTime(adjustDate);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		
		final Date startDate=cal.getTime();
		// The month name is read before the add below, so it names the report month rather than
		// the next one. Only the day is reset, so the time of day from adjustDate stays in both
		// bounds.
		final String month=AfrikaansMonths.getMonth(cal.get(Calendar.MONTH));
		cal.add(Calendar.MONTH, 1);
		final Date endDate=cal.getTime();
		
		this.dataSource=new StockAdjustmentDataSource(startDate, endDate);
		
		if (this.parms==null) {
			this.parms=new HashMap<String, Object>(5);
		}
		
		this.parms.put("title", "Stock Adjustment Report for "+sdf.format(startDate)+"\n Voorraad Verandering vir "+month+" "+syf.format(startDate));
		this.parms.put("reportDate", new Date());
		this.parms.put("practiceName", Practice.getInstance().getName());
				
	}
	
	
}
