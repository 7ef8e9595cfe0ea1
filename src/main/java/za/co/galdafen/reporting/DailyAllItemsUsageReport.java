package za.co.galdafen.reporting;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

/**
 * A report to show the items used for a particular day.
 */

public class DailyAllItemsUsageReport extends AllItemsUsageReport {
	
    /**
     * Constructs a new instance of this report.
     * 
     * @param startDate the date at which to start the report.
     * @param endDate the date at which to end the report.
     * @param parms optional report parameters.
     */
    
    private DailyAllItemsUsageReport(Date startDate, Date endDate, Map<String, Object> parms) {
        super("All Items Billed Report", startDate, endDate, parms);
        // work out if the date at which this report will run is today,
        // in which case it might cause the report to be incomplete            
        Calendar calendarToday = Calendar.getInstance();
        // Captures the report's start day so it can be compared with today.
        calendarToday.setTime(startDate);
        
        int todaysYear = calendarToday.get(Calendar.YEAR);
        int todaysMonth = calendarToday.get(Calendar.MONTH);
        int todaysDate = calendarToday.get(Calendar.DATE);
        
        calendarToday.setTime(new Date());
        
        String lblIncomplete = null;
        // A report covering today is marked incomplete because billing may still continue.
        if (calendarToday.get(Calendar.YEAR) == todaysYear &&
            calendarToday.get(Calendar.MONTH) == todaysMonth &&
            calendarToday.get(Calendar.DATE) == todaysDate) {
            
            lblIncomplete = "(Incomplete)";
        }
        
        // The superclass may leave parms null, so a map is created before adding entries.
        if (this.parms == null) {
			this.parms = new HashMap<String, Object>(4);
		}
		
        
		this.parms.put("reportDate", startDate);

		this.parms.put("title", "Items Billed on " + Utils.dateToString(startDate) + "\n Rekening Gelewer Verslag vir " + Utils.dateToString(startDate));
		this.parms.put("Incomplete", lblIncomplete);
		this.parms.put("practiceName", Practice.getInstance().getName());
		
    }
    
    /**
     * Constructs a new instance of this report for the specified date.
     * 
     * @param date the date on which to run the report.
     * @param parms optional report parameters.
     */
    
    public static final DailyAllItemsUsageReport createInstance(Date date, Map<String, Object> parms) {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(date);
    	
    	// The start keeps the time of day of the given date; it is not truncated to midnight.
    	Date startDate = calendar.getTime();
    	// The end is exactly one day later, e.g. 5 Jun 09:00 to 6 Jun 09:00.
    	calendar.add(Calendar.DATE, 1);
    	Date endDate = calendar.getTime();
    	
    	return new DailyAllItemsUsageReport(startDate, endDate, parms);
    }
}
