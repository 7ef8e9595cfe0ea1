/*
 * Feeds a Jasper report one row for each stock take item whose variance is neither NaN nor 0. next
 * moves idx forward and calls itself again to skip the other items, returning false once past the
 * last item. getFieldValue then reads the item at idx, except for practiceName, which needs no
 * item. The value field is the variance times the unit cost (cost price divided by dispensing pack
 * size), with VAT added. For example, a variance of -2 on a pack of 5 costing 10 gives -4 before
 * VAT. An unknown field or a missing medicine gives null.
 */
package za.co.galdafen.stock.ui;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.stock.StockTake;
import za.co.galdafen.stock.StockTakeLineItem;
import za.co.galdafen.utils.Utils;

/**
 * A Jasper Data Source to feed the stock take items to the stock variance report.
 * Only items with a non-zero variance are returned.
 * <p>
 *
 */
class StockVarianceDataSource implements JRDataSource {
  private StockTake stockTake;
  private int idx = -1;
  
  protected StockVarianceDataSource(StockTake stockTake) {
    this.stockTake = stockTake;
  }
  
  @Override
  public Object getFieldValue(JRField field) throws JRException {
    if(field.getName().equals("practiceName")) { //$NON-NLS-1$
      return Practice.getInstance().getName();
    }
    
    StockTakeLineItem item = stockTake.getItem(idx);
    
    if(field.getName().equals("stockItem")) { //$NON-NLS-1$
      return item.getDescription();
    }
    
    if(field.getName().equals("qty")) { //$NON-NLS-1$
      return item.getQuantity();
    }
    
    if(field.getName().equals("variance")) { //$NON-NLS-1$
      return item.getVariance();
    }
    
    if(field.getName().equals("value")) { //$NON-NLS-1$
      Medicine m = item.getStockItem().getMedicine();
      
      if(m != null) {
        double vprice = 0;
        
        return Double.valueOf(Utils.addVAT(item.getVariance() * (m.getCostPrice() / m.getDispensingPackSize())));
      }
    }
    
    return null;
  }

  @Override
  public boolean next() throws JRException {
    idx++;
    
    if(idx >= stockTake.getItemCount()) {
      return false;
    }
    
    double v = stockTake.getItem(idx).getVariance();
    
    if(Double.isNaN(v) || v == 0) {
      return next();
    }
    
    return true;
  }
}
