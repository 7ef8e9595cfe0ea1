/*
 * Builds the interest-charged report document from its compiled template, the caller's parameter
 * map and a data source limited to the month from the given date.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

public class InterestChargedReport
        extends JasperDocument {

    public InterestChargedReport(String name, Date date, Map<String, Object> parms) {
        super(name, "reports/InterestChargedReport.jasper");
        this.parms = parms;
        dataSource = new InterestChargedDataSource(date);
    }

}
