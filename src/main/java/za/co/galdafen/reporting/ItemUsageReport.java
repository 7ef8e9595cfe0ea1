/*
 * Builds the item-usage report document from its compiled template, the caller's parameters and a
 * data source limited to one medicine between the two dates.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.reports.JasperDocument;

public class ItemUsageReport
        extends JasperDocument {

    public ItemUsageReport(String name, Date startDate, Date endDate, Medicine med, Map<String, Object> parms) {
        super(name, "reports/ItemUsageReport.jasper");
        this.parms = parms;
        dataSource = new ItemUsageDataSource(startDate, endDate, med);
    }

}
