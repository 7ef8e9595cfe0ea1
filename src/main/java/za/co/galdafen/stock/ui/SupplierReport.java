/*
 * Jasper history report for one supplier, filled by SupplierReportDataSource, with title, supplier
 * name, practice name and run date as parameters.
 */
package za.co.galdafen.stock.ui;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.stock.Supplier;

public class SupplierReport extends JasperDocument {

    public SupplierReport(Supplier supplier, Map<String, Object> parms) {
        super("Supplier History Report", "reports/SupplierReport.jasper");
        this.parms = parms;
        this.dataSource = new SupplierReportDataSource(supplier);
        // A null map is replaced by a new one; a caller's map gets the four entries added in
        // place, overwriting any with the same keys.
        if (this.parms == null) {
            this.parms = new HashMap<String, Object>(2);
        }

        this.parms.put("title", "Supplier History Report \n Verskaffer Verslag");
        // supplier must not be null: its name is read here and its id by the data source query.
        this.parms.put("supplier", supplier.getSupplierName());
        this.parms.put("practiceName", Practice.getInstance().getName());
        this.parms.put("reportDate", new Date());
    }
}
