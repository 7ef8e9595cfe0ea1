/*
 * Builds the Final Notices report for the month that contains a given date. The constructor passes
 * the first day of that month up to the parent, which hands it to the data source. It then fills
 * the shared parms map with a bilingual title, the practice name, the run time and an incomplete
 * marker.
 */
package za.co.galdafen.reporting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.common.AfrikaansMonths;
import za.co.galdafen.practice.Practice;

public class FinalNoticeReport extends FinalNoticesReport {
	private final SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
    private final SimpleDateFormat syf = new SimpleDateFormat("yyyy");

	private FinalNoticeReport(Date toDate,Map<String, Object> initialParms,String[] opt) {
		super("Final Notices Report",firstOfMonth(toDate),initialParms,opt);
		
		Calendar c = Calendar.getInstance();
        c.setTime(toDate);
        c.set(c.get(Calendar.YEAR),c.get(Calendar.MONTH), 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        String afmonth = AfrikaansMonths.getMonth(month);
        
        c.setTime(new Date());
        
        //check and set whether the period is complete
		String incomplete = null;
		// The marker is set only when the current year and month equal the report month, so for
		// any past month the "Incomplete" parameter is null.
		if (	c.get(Calendar.YEAR) == year
			&& c.get(Calendar.MONTH) == month) 
		{
			incomplete = "(Incomplete)";
		} 
		
		// The parent stores initialParms here, and createInstance always passes null, so in that
		// path this map is created fresh.
		if (parms == null){
			parms = new HashMap<String, Object>(5);
		}
		// The title pairs the English month from sdf with the Afrikaans name from AfrikaansMonths.
		// For a date in March 2024 it reads "Final Notices for March 2024", a newline, then the
		// Afrikaans line.
		parms.put("title", "Final Notices for "
                + sdf.format(toDate)+ "\n Finale Kennisgewing vir "
                + afmonth+ " " + syf.format(toDate));
        parms.put("practiceName", Practice.getInstance().getName());
		parms.put("reportDate", new Date());
		parms.put("Incomplete", incomplete);
	}
	
	/**
	 * Truncates to midnight on day one in the default time zone, for example 17 March 14:30
	 * becomes 1 March 00:00:00.000.
	 */
	private static Date firstOfMonth(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public final static FinalNoticeReport createInstance(Date toDate,String[] opt){
		return new FinalNoticeReport(toDate,null,opt);		
	}
}
