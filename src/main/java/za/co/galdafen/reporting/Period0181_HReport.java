/*
 * Base for the 0181H report. It uses the Period0181HReport layout, stores the caller's parameter
 * map as given, attaches a Period0181HDataSource for the date range, and turns Excel export off.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

public class Period0181_HReport extends JasperDocument {

    public Period0181_HReport(String title, Date startDate, Date endDate, Map<String, Object> parms) {
        super(title, "reports/Period0181HReport.jasper");
        // May be null; the subclass then creates the map.
        this.parms = parms;
        dataSource = new Period0181HDataSource(startDate, endDate);
        supportsExcel = false;
    }
}
