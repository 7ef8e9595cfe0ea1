/*
 * A date-of-service report that reuses the serviced day-end layout and data source and adds header
 * parameters to the report. The "Incomplete" parameter is "(Incomplete)" when the end date falls
 * on today's date, and null otherwise. The title is given in two languages and formats both dates
 * as dd/MM/yy.
 */
package za.co.galdafen.reporting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.practice.Practice;

public class SelectiveDayEndReport extends ServicedDayEndReport {

	private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");

	private SelectiveDayEndReport(Date start, Date end, boolean byDoctor, boolean byType, boolean detailed) {
		super("Date of Service Report", start, end, byDoctor, byType, detailed);
		String incomplete = null;
		Calendar cal = Calendar.getInstance();
		// Only year, month and day of the end date are compared, so any time of day on today's
		// date counts as today.
		cal.setTime(end);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		// The report is incomplete when it ends today
		cal.setTime(new Date());
		if ((cal.get(Calendar.YEAR) == year) && (cal.get(Calendar.MONTH) == month) && (cal.get(Calendar.DATE) == day)) {
	      incomplete = "(Incomplete)";
	    }
		// Creates the map only if the superclass left it null; entries already there are kept.
		if (parms == null) parms = new HashMap<String, Object>(5);
		parms.put("Incomplete", incomplete);
		parms.put("practiceName", Practice.getInstance().getName());
		parms.put("reportDate",  new Date());
		parms.put("title", 
				"Date of Service Report for " + sdf.format(start) + " To " + sdf.format(end) + 
				"\n Diens Datum Verslag Vir " + sdf.format(start) + " Tot " + sdf.format(end)
			);
	}
	
	/**
	 * Callers obtain instances only through this factory, because the constructor is private.
	 */
	public static final SelectiveDayEndReport createInstance(Date start, Date end, boolean byDoctor, boolean byType, boolean detailed) {
		return new SelectiveDayEndReport(start, end, byDoctor, byType, detailed);
	}
}
