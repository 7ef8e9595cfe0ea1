/*
 * Builds a supplier purchases report for one calendar month, with a two-line title naming the
 * month as "MMMM yyyy".
 */
package za.co.galdafen.stock.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MonthSupplierPurchasesReport extends SupplierPurchasesReport
{
	private final SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
	
	private MonthSupplierPurchasesReport(Date startDate, Date endDate, Map<String, Object> parms)
	{
		super("Monthly Purchases Report", startDate, endDate, parms);
		if(this.parms == null)
		{
			this.parms = new HashMap<String, Object>(2);
		}
		this.parms.put("title", "Monthly Purchases Report for " + sdf.format(startDate) + "\n Maandelikse Aankope Verslag Vir " + sdf.format(startDate));
	}
	
	/**
	 * Moves the given date to the first of its month and uses the first of the next month as the
	 * end, keeping the time of day. The private constructor is reached only through here.
	 */
	public static final MonthSupplierPurchasesReport createInstance(Date month, Map<String, Object> reportParms)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(month);
		calendar.set(Calendar.DATE, 1);
		
		Date startDate = calendar.getTime();
		
		calendar.add(Calendar.MONTH, 1);
		
		Date endDate = calendar.getTime();
		
		return new MonthSupplierPurchasesReport(startDate, endDate, reportParms);
	}
}
