/*
 * Holds one stock take line: counted packs and loose units, the expected quantity on hand, and the
 * derived actual count and variance. Rows loaded by getStockTakeItems carry only a stock code, so
 * getStockItem resolves the StockItem lazily and falls back to one built from the Medicine when no
 * stock row exists. setPacks and setLoose each call recalculate, which needs the resolved item's
 * medicine. write picks update or insert by whether the stock code already exists.
 */
package za.co.galdafen.stock;

import java.sql.Connection;
import java.util.logging.Logger;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Wraps useful info for a stock take line item (results of stock taking)
 * 
 */
public class StockTakeLineItem {

    /** Creates a new instance of StockTakeLineItem */
    private StockTakeLineItem() {
    }

    /**
     * Used when starting a new stock take; stockCode stays null, so getStockItem returns this item
     * as given.
     */
    public StockTakeLineItem(StockItem stockItem) {
        this.stockItem = stockItem;
    }
    private StockItem stockItem;
    private String stockCode;
    /**
     * NaN means not counted yet; readFromArray turns database nulls back into NaN.
     */
    private double packs = Double.NaN;
    private double loose = Double.NaN;
    /**
     * Expected quantity on hand when the stock take began; variance is measured against it.
     */
    private double quantity;
    private double actual = Double.NaN;
    private double variance = Double.NaN;

    /**
     * Returns the underlying stock item for this line item
     * @return the StockItem associated with this line item
     */
    public StockItem getStockItem() {
        // Lookup errors are logged and swallowed, so callers may still get null.
        if (stockItem == null && stockCode != null) {
            try {
                stockItem = StockItem.getStockItem(stockCode);
                if (stockItem == null) {
                    Medicine medicine = Medicine.getMedicine(stockCode);
                    if (medicine != null) {
                        stockItem = new StockItem(medicine);
                    }
                }
            } catch (CacheException ex) {
                Logger.getLogger(getClass().getName()).severe(ex.getMessage());
                LogUtils.logException(ex);
            }
        }
        return stockItem;
    }

    public double getPacks() {
        return packs;
    }

    public void setPacks(double packs) {
        this.packs = packs;
        // Once packs are counted, loose defaults to 0 so both parts add up; setPacks(2) with loose
        // unset leaves loose at 0.
        if (!Double.isNaN(packs) && Double.isNaN(loose)) {
            loose = 0;
        }
        recalculate();
    }

    public double getLoose() {
        return loose;
    }

    public void setLoose(double loose) {
        this.loose = loose;
        if (!Double.isNaN(loose) && Double.isNaN(packs)) {
            packs = 0;
        }
        recalculate();
    }

    public double getQuantity() {
        return quantity;
    }

    /**
     * Package-private; StockTake sets it from the quantity on hand when creating the stock take.
     */
    void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getActual() {
        return actual;
    }

    public double getVariance() {
        return variance;
    }

    /**
     * Gets a list of stock take line Items
     * @return list of line items
     * @throws za.co.galdafen.cache.CacheException
     */
    public static StockTakeLineItem[] getStockTakeItems() throws CacheException {
        StockTakeLineItem[] items;
        StockTakeLineItem item;
        String qry = Strings.getString("StockTakeLineItem.GetLineItems");
        Object[][] result = CacheManager.executeQuery(qry);
        items = new StockTakeLineItem[result.length];
        for (int i = 0; i < result.length; i++) {
            item = new StockTakeLineItem();
            item.readFromArray(result[i]);
            items[i] = item;
        }

        return items;
    }

    private void readFromArray(Object[] row) {
        int i = 0;
        // Column order must match the line items query: code, packs, loose, quantity, actual,
        // variance.
        stockCode = SQLUtils.fieldToString(row[i++]);
        packs = SQLUtils.nullableFieldToDouble(row[i++]);
        loose = SQLUtils.nullableFieldToDouble(row[i++]);
        quantity = SQLUtils.fieldToDouble(row[i++]);
        actual = SQLUtils.nullableFieldToDouble(row[i++]);
        variance = SQLUtils.nullableFieldToDouble(row[i++]);
    }

    /**
     * Writes this item into the database
     * @throws za.co.galdafen.cache.CacheException
     */
    void write(Connection conn) throws CacheException {
        // Needs getStockItem to resolve to a non-null item.
        Object[] params = new Object[]{SQLUtils.valueToParam(getStockItem().getStockCode()),
            SQLUtils.valueToParam(packs),
            SQLUtils.valueToParam(loose),
            SQLUtils.valueToParam(quantity),
            SQLUtils.valueToParam(actual),
            SQLUtils.valueToParam(variance)};
        // The existence check runs on the same connection as the command.
        CacheManager.executeCommand(conn, Strings.formatString(
                CacheManager.exists(conn, "STOCK_TAKE", "STOCKCODE",
                SQLUtils.valueToParam(getStockItem().getStockCode())) ? "StockTake.Update" : "StockTake.Insert",
                params));
    }

    private void recalculate() {
        // With pack size 10, packs 2, loose 3 and quantity 20, actual is 23 and variance 3; if
        // both counts are NaN, variance stays NaN.
        actual = loose;
        if (!Double.isNaN(packs)) {
            double packQuantity = packs * getStockItem().getMedicine().getDispensingPackSize();
            actual = Double.isNaN(actual) ? packQuantity : actual + packQuantity;
        }
        variance = Double.isNaN(actual) ? Double.NaN : Utils.roundValue(actual - quantity, 3);
    }

    public String getDescription() {
        // The field is filled by the getStockItem call before it is read.
        return getStockItem() == null ? "" : stockItem.getDescription();
    }
}
