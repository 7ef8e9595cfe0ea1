/*
 * Builds the stock-on-hand Jasper report for a date, feeding it a StockOnHandDataSource and
 * filling the title, generation-time and practice-name parameters.
 */
package za.co.galdafen.stock.ui;

import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.Utils;

public class StockOnHandReport extends JasperDocument
{
    public StockOnHandReport(Date reportDate)
    {
        super("Stock On Hand", "reports/StockOnHandReport.jasper");
        dataSource = new StockOnHandDataSource(reportDate);
        if (parms == null)
        {
            parms = new HashMap<String, Object>(5);
        }
        parms.put("title", "Stock On Hand Report for " + Utils.dateToString(reportDate) + "\n Voorraad Op Hande vir " + Utils.dateToString(reportDate));
        // This is the time the report is generated, not the report date.
        parms.put("reportDate", new Date());
        parms.put("practiceName", Practice.getInstance().getName());
    }
}
