/*
 * Prepares the Jasper report for one goods received note, attaching a data source for the given
 * number and setting the title, number and print date parameters.
 */
package za.co.galdafen.stock.ui;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

/**
 * The Goods Recieved Note report for a single G.R.N.
 *
 */
public class GRNReport extends JasperDocument {

    public GRNReport(String grnNumber, Map<String, Object> parmMap) {
        super("Goods Recieved Note", "reports/GRNReport.jasper");
        parms = parmMap;
        dataSource = new GRNReportDataSource(grnNumber);
        //set report parameters
        if (parms == null) {
            parms = new HashMap<String, Object>(3);
        }
        parms.put("title", "Goods Recieved Note \n Goedere Ontvangs Bewys ");
        parms.put("grn", grnNumber);
        parms.put("reportDate", new Date());
    }
}
