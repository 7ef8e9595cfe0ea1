package za.co.galdafen.stock.ui;

import java.util.HashMap;

import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.stock.StockTake;

/**
 * Stock Sheet report for a stock take.
 * <p>
 *
 */
public class StockTakeSheet extends JasperDocument {

  /**
   * The constructor initializes the parameters for the report.
   * 
   * @param stockTake the stock take
   */
  public StockTakeSheet(StockTake stockTake) {
    // The title is Afrikaans and English and is shown on the sheet.
    super("Stock Take Sheet", "reports/StockSheet.jasper"); //$NON-NLS-1$
    
    // Replaces any parameters set by the superclass constructor.
    parms = new HashMap<String, Object>();
    parms.put("title", "Stock Take Sheet / Voorraad Verslag"); //$NON-NLS-1$
    
    parms.put("stockTakeDate", stockTake.getDate()); //$NON-NLS-1$
    
    // set up the data source
    dataSource = new StockSheetDataSource(stockTake);
  }
}
