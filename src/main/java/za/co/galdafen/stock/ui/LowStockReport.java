/*
 * Sets up the Jasper low stock report with a LowStockDataSource and the parameters the layout
 * reads: a two-line title, the run date, the practice name and six period dates. period6Date is
 * the first of the current month and each lower number is one month earlier, matching period1Qty
 * to period6Qty from the data source. A null parameter map is replaced with a new one.
 */
package za.co.galdafen.stock.ui;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.SQLUtils;

public class LowStockReport extends JasperDocument
{
	public LowStockReport(Map<String, Object> reportParms, boolean dontShowZeroShortage)
	{
		super("Low Stock Level Report", "reports/LowStockReport.jasper");
		
		parms = reportParms;
		dataSource = new LowStockDataSource(dontShowZeroShortage);
		
		if(parms == null)
		{
			parms = new HashMap<String, Object>(2);
		}
		parms.put("title", "Low Stock Level Report \n Lae Voorraad Vlak Verslag");
		parms.put("reportDate", new Date());
		
		parms.put("practiceName", Practice.getInstance().getName());
		
		Calendar calendar = Calendar.getInstance();
		
		calendar.set(Calendar.DATE, 1);
		
		parms.put("period6Date", SQLUtils.dateToShortDBString(calendar.getTime()));
		calendar.add(Calendar.MONTH, -1);
		parms.put("period5Date", SQLUtils.dateToShortDBString(calendar.getTime()));
		calendar.add(Calendar.MONTH, -1);
		parms.put("period4Date", SQLUtils.dateToShortDBString(calendar.getTime()));
		calendar.add(Calendar.MONTH, -1);
		parms.put("period3Date", SQLUtils.dateToShortDBString(calendar.getTime()));
		calendar.add(Calendar.MONTH, -1);
		parms.put("period2Date", SQLUtils.dateToShortDBString(calendar.getTime()));
		calendar.add(Calendar.MONTH, -1);
		parms.put("period1Date", SQLUtils.dateToShortDBString(calendar.getTime()));
		
	}
}
