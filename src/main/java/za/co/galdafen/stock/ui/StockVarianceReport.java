/*
 * Builds the variance report from reports/StockVarianceReport.jasper with a
 * StockVarianceDataSource and a title parameter, creating the parameter map first when it is null.
 */
package za.co.galdafen.stock.ui;

import java.util.HashMap;

import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.stock.StockTake;

public class StockVarianceReport extends JasperDocument {

  StockVarianceReport(StockTake stockTake) {
    super("Stock Take Variance", "reports/StockVarianceReport.jasper");
    
    // set up the data source
    dataSource = new StockVarianceDataSource(stockTake);
    
    if(parms == null) {
      this.parms = new HashMap<String, Object>(2);
    }
    
    parms.put("title", "Stock Take Variance Report \n Verskille Voorraad Verslag");
  }
}
