/*
 * Builds a bilingual report heading for a period and decides whether that period is still running.
 * getTitle appends to the title field and sets incomplete, so it must run before getIncomplete.
 * Each call appends the period text again.
 */
package za.co.galdafen.reporting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import za.co.galdafen.common.AfrikaansMonths;

public class FormatReportHeading {
	private String incomplete = "";
    private String title;
    private String afrTitle;
    /**
     * Selects the heading style: 0 a single date, 1 a week number, 2 a month, 3 a month range, 4 a
     * date range. Any other value leaves the title as given.
     */
    private int period;
    private Date reportDate;
    private Date reportEndDate;
	
	/**
	 * SimpleDateFormat is not thread-safe, and these instances are static and shared, which is why
	 * the formatting is wrapped in synchronized blocks.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private static final SimpleDateFormat smf = new SimpleDateFormat("MMMM yyyy");
    private static final SimpleDateFormat syf = new SimpleDateFormat("yyyy");
	
	public FormatReportHeading(String title, String afrTitle, int period, Date fromDate, Date toDate) {
		super();
		this.title = title;
		this.afrTitle = afrTitle;
		this.period = period;
		this.reportDate = fromDate;
		this.reportEndDate = toDate;
	}
	
	public String getTitle() {
		
		Calendar c = Calendar.getInstance();
        
		c.setTime(reportDate);
		// WEEK_OF_YEAR follows the default locale's week rules, so the same date can yield
		// different week numbers on differently configured machines.
		int week = c.get(Calendar.WEEK_OF_YEAR);
        String afmonth = AfrikaansMonths.getMonth(c.get(Calendar.MONTH));
        
        //Use the todate to calc the period end date
        c.setTime(reportEndDate);
        // These fields come from the end date and are compared below with today's date to set the
        // incomplete marker.
        int PEyear = c.get(Calendar.YEAR);
        int PEmonth = c.get(Calendar.MONTH);
        int PEweek = c.get(Calendar.WEEK_OF_MONTH);        
        int PEday = c.get(Calendar.DAY_OF_MONTH);        

        //check and set whether the period is complete
        c.setTime(new Date());
        
		switch (period) {		
		case 0: {
            synchronized (sdf) {
    			title += sdf.format(reportDate) + afrTitle
						+ sdf.format(reportDate);
			}
    		// A daily heading is marked incomplete when today is in the end date's year and month
    		// but on an earlier day.
    		if (c.get(Calendar.YEAR) == PEyear
        	 && c.get(Calendar.MONTH) == PEmonth
        	 && c.get(Calendar.DAY_OF_MONTH) < PEday) {
        			incomplete = "(Incomplete)";
			} 
			
			break;
		}
		case 1: {
    		title += "Week " + week   + afrTitle
					+ "Week " + week;
			// A weekly heading is incomplete when today is in the end date's month but in an
			// earlier week of that month.
			if (c.get(Calendar.YEAR) == PEyear
        	 && c.get(Calendar.MONTH) == PEmonth
        	 && c.get(Calendar.WEEK_OF_MONTH) < PEweek) {
        			incomplete = "(Incomplete)";
			}
			break;
		}
		case 2: {
            synchronized (smf) {
    			title += smf.format(reportDate) + afrTitle + afmonth
						+ " " + syf.format(reportDate);
			}
			// A monthly heading is incomplete when today falls in the same year as the end date
			// but in an earlier month.
			if (c.get(Calendar.YEAR) == PEyear
				 && c.get(Calendar.MONTH) < PEmonth) {
				incomplete = "(Incomplete)";
			} 
			break;
		}
		case 3: {
			//Set up for pretty printing
			Calendar acc = Calendar.getInstance();
			// The end date is treated as exclusive; stepping back one day gives the last included
			// date, so an end of 1 March 2024 prints as February 2024.
			acc.setTime(reportEndDate);
			acc.add(Calendar.DAY_OF_MONTH, -1);
			
            synchronized (syf) {
    			title += smf.format(reportDate) + " - " + smf.format(acc.getTime()) + afrTitle + afmonth
						+ " " + syf.format(reportDate)+ " - " + AfrikaansMonths.getMonth(acc.get(Calendar.MONTH)) + " " + syf.format(acc.getTime());
			}
			// A month-range heading is flagged only when the current year is earlier than the end
			// date's year.
			if (c.get(Calendar.YEAR) < PEyear) 
				incomplete = "(Incomplete)";

			break;
		}
                    
		case 4: {
        	//Set up for pretty printing
			Calendar acc = Calendar.getInstance();
			acc.setTime(reportEndDate);
			acc.add(Calendar.DAY_OF_MONTH, -1);
			
            int y = acc.get(Calendar.YEAR);
            int m = acc.get(Calendar.MONTH);
            int d = acc.get(Calendar.DAY_OF_MONTH);
            
            synchronized (sdf) {
    			title += sdf.format(reportDate) + " - " + sdf.format(acc.getTime())
    			            		+ afrTitle
									+ sdf.format(reportDate) + " - " + sdf.format(acc.getTime());
			}
			// A date-range heading is flagged only when today is exactly the last included day.
			if (c.get(Calendar.YEAR) == y
				 && c.get(Calendar.MONTH) == m
				 && c.get(Calendar.DAY_OF_MONTH) == d) {
				incomplete = "(Incomplete)";
			} 
			break;
		}
		default: {
			break;
		}		
		}
		
		return title;
	}

	public String getIncomplete() {		
		return incomplete;
	}
}
