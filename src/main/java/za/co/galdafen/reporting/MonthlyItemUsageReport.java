/*
 * Builds an item usage report for one medicine over one calendar month. createInstance works out
 * the start of that month and the start of the next from any date inside it. The private
 * constructor then fills the parameter map with a two-language title, an incomplete marker, the
 * run time, the practice name and the medicine's full name.
 */
package za.co.galdafen.reporting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.common.AfrikaansMonths;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Practice;

public class MonthlyItemUsageReport extends ItemUsageReport {

    private final SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
    private final SimpleDateFormat syf = new SimpleDateFormat("yyyy");
    
    /**
     * medicine must be non-null, because its full name is read into the parameters.
     */
    private MonthlyItemUsageReport(Date fromDate, Date toDate, Medicine medicine,
            Map<String, Object> reportParms) {
        super("Item Usage Report", fromDate, toDate, medicine, reportParms);
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(fromDate);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        
        cal.setTime(new Date());
        
        String incomplete = null;
        // The marker is set only when the report's month and year match the current ones;
        // otherwise it stays null.
        if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month) {
            incomplete = "(Incomplete)";
        }
        
        String currMonth = AfrikaansMonths.getMonth(month);
        
        // When parms already holds a map, the entries below are written into that same map and
        // replace any existing values under the same keys.
        if (parms == null) {
            parms = new HashMap<String, Object>(3);
        }
        
        parms.put("title", "Item Usage Report for "
                + sdf.format(fromDate) + "\n"
                + " Verbruik Verslag vir " + currMonth + " " + syf.format(fromDate));
        parms.put("Incomplete", incomplete);
        parms.put("reportDate", new Date());
        parms.put("practiceName", Practice.getInstance().getName());
        parms.put("medicineName", medicine.getFullName());
    }

    public static final MonthlyItemUsageReport createInstance(Date fromDate,
            Medicine medicine,
            Map<String, Object> parms) {
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(fromDate);
        // Only the day is reset, so start and end both keep fromDate's time of day.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        
        Date start = cal.getTime();
        
        // end is exactly one month after start. For example, a mid-month date gives the 1st of
        // that month and the 1st of the next, at the same time of day.
        cal.add(Calendar.MONTH, 1);
        
        Date end = cal.getTime();
        
        return new MonthlyItemUsageReport(start, end, medicine, parms);
    }
}
