/*
 * Builds the monthly interest charged report for the month that contains a given date. It fills
 * the report's parameter map with a two-line title (English, then Afrikaans), the practice name,
 * the run time and an incomplete marker. The constructor is private, so createInstance is the only
 * way in, and it always passes a null map.
 */
package za.co.galdafen.reporting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.common.AfrikaansMonths;
import za.co.galdafen.practice.Practice;

public class MonthlyInterestChargedReport extends
        InterestChargedReport {

    private final SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
    private final SimpleDateFormat syf = new SimpleDateFormat("yyyy");
    
    
    private MonthlyInterestChargedReport(Date fromDate, Map<String, Object> reportParms) {
        super("Monthly Interest Charged Report", fromDate, reportParms);
        
        // Moves fromDate to the first of its month at midnight, then reads the year and month that
        // drive both the Afrikaans month name and the incomplete check.
        Calendar cal = Calendar.getInstance();
        cal.setTime(fromDate);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        
        String currMonth = AfrikaansMonths.getMonth(month);
        
        // The same calendar is reused for the current time. The marker is "(Incomplete)" only when
        // the report's year and month match the current ones; otherwise it stays null.
        cal.setTime(new Date());
        
        String incomplete = null;
        if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month) {
            incomplete = "(Incomplete)";
        }
        
        if (parms == null) {
            parms = new HashMap<String, Object>(5);
        }

        // The English line formats fromDate with the default locale's month name, and the second
        // line pairs the Afrikaans month name with the year.
        parms.put("title", "Interest Charged for "
                + sdf.format(fromDate) + "\n"
                + " Rente Gehef vir " + currMonth + " " + syf.format(fromDate));

        parms.put("practiceName", Practice.getInstance().getName());
        parms.put("reportDate", new Date());
        parms.put("Incomplete", incomplete);
    }

    public static final MonthlyInterestChargedReport createInstance(Date fromDate) {
        return new MonthlyInterestChargedReport(fromDate, null);
    }

}
