package za.co.galdafen.stock;

import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A stock item either wraps a Medicine or holds its own stock code, description and price; when a
 * Medicine is present, its name and unit price take precedence over the stored fields.
 */
public class StockItem {


    private boolean isNew = true;

    private Medicine medicine;

    private String description;

    private String stockCode;

    private double minStockLevel;

    private double maxStockLevel;

    private double price = Double.NaN;

    /**
     * Items are held through soft references, so the garbage collector may drop them under memory
     * pressure; a lookup can then miss even for a code that was loaded before. All access goes
     * through synchronized (cache).
     */
    private static HashMap<String, SoftReference<StockItem>> cache =
            new HashMap<String, SoftReference<StockItem>>(1000);

    /**
     *
     * @return the medicine record for this stock item
     */
    public Medicine getMedicine() {
        // Loaded lazily and only once; if the lookup fails, the error is logged and null is
        // returned, so the next call tries again.
        if (medicine == null && this.stockCode != null) {
            try {
                this.medicine = Medicine.getMedicine(this.stockCode);
            } catch (CacheException ex) {
                Logger.getLogger(getClass().getName()).severe(ex.getMessage());
                LogUtils.logException(ex);
            }
        }
        return medicine;
    }

    public StockItem(Medicine medicine) {
        this.medicine = medicine;
    }

    private StockItem() {
    }

    /**
     * Retrieves a StockItem based on the stock code
     * @param stockCode - the stock code for the stock item to retrieve
     * @return the StockItem (null if not found in the database)
     * @throws CacheException if a database communications error occurred
     */
    public static StockItem getStockItem(String stockCode) throws CacheException {
        StockItem item = getCachedItem(stockCode);

        if (item == null) {
            // Only a miss goes to the database; a code that is not in the table is never cached,
            // so every lookup for it queries again.
            String qry = Strings.formatString("StockItem.Get", SQLUtils.valueToParam(stockCode));

            Object[][] result = CacheManager.executeQuery(qry);

            if (result.length > 0) {
                item = new StockItem();
                item.readFromArray(result[0]);
                // Two threads that miss at once may both query and put; the last put wins, which
                // leaves equal items either way.
                synchronized (cache) {
                    cache.put(stockCode, new SoftReference<StockItem>(item));
                }
            }
        }
      

    return item;
}

/**
 * Retrieves an item from the cache (if it is already cached)
 * @param stockCode - stock code
 * @return item from the cache
 */
private static StockItem getCachedItem(String stockCode) {
    SoftReference<StockItem> ref;
    synchronized (cache) {
        ref = cache.get(stockCode);
    }
    // The reference may exist while its referent has been cleared, which is treated the same as a
    // miss.
    return ref == null ? null : ref.get();
}

/**
 * Gets stock items and returns them in a StockItem array
 * @return - array of stock items or an array of length 0 if no items in DB
 */
public static StockItem[] getAll() throws CacheException {
    StockItem[] items = null;
    StockItem item = null;
    String qry = Strings.getString("StockItem.GetAll");
    Object[][] result = CacheManager.executeQuery(qry);
    items = new StockItem[result.length];
    for (int i = 0; i < result.length; i++) {
        item = new StockItem();
        item.readFromArray(result[i]);
        items[i] = item;
    }

    return items;
}

/**
 * Column order must match the StockItem.Get and StockItem.GetAll queries: code, description,
 * price, min, max.
 */
private void readFromArray(Object[] row) {
    int i = 0;
    setStockCode(SQLUtils.fieldToString(row[i++]));
    description = SQLUtils.fieldToString(row[i++]);
    // A NULL price stays NaN so that it can be told apart from a price of zero.
    price = SQLUtils.nullableFieldToDouble(row[i++]);
    setMinStockLevel(SQLUtils.fieldToDouble(row[i++]));
    setMaxStockLevel(SQLUtils.fieldToDouble(row[i++]));
    // Rows read from the database count as stored, so write() issues an update without checking
    // existence.
    isNew = false;
}

public double getMaxStockLevel() {
    return maxStockLevel;
}

public double getMinStockLevel() {
    return minStockLevel;
}

public double getQuantityOnHand() throws CacheException {
    String qry = Strings.formatString("StockItem.GetQtyOnHand", SQLUtils.valueToParam(getStockCode()));

    return SQLUtils.fieldToDouble(CacheManager.executeScalar(qry));
}

public String getStockCode() {
    // For an item built from a Medicine, the code is taken from it on first use and kept from then
    // on.
    if (stockCode == null && medicine != null) {
        stockCode = medicine.getCode();
    }
    return stockCode;
}

public void setMaxStockLevel(double maxStockLevel) {
    this.maxStockLevel = maxStockLevel;
}

public void setMinStockLevel(double minStockLevel) {
    this.minStockLevel = minStockLevel;
}

public void setStockCode(String stockCode) {
    this.stockCode = stockCode;
}

/**
 * Inserts this item into the DB if it is new and not yet stored, otherwise updates it
 */
public void write(Connection conn) throws CacheException {
    String qry;
    Object[] params = new Object[]{SQLUtils.valueToParam(getStockCode()),
                SQLUtils.valueToParam(getDescription()),
                SQLUtils.valueToParam(getPrice()),
                SQLUtils.valueToParam(minStockLevel),
                SQLUtils.valueToParam(maxStockLevel)};

    // A new item still updates if a row with its code already exists, so a Medicine-built item
    // does not insert a duplicate.
    if (!isNew || CacheManager.exists("STOCK", "STOCKCODE", SQLUtils.valueToParam(getStockCode()))) {
        qry = Strings.formatString("StockItem.Update", params);
    } else {
        qry = Strings.formatString("StockItem.Insert", params);
    }

    CacheManager.executeCommand(conn, qry);
}

private double getPrice() {
    // Rounded to 3 decimals, e.g. 12.34567 becomes 12.346; the Medicine's unit price wins over the
    // stored price.
    return Utils.roundValue(medicine == null ? price : medicine.getUnitPrice(), 3);
}

public String getUnitDescription() {
    return medicine == null ? "" : medicine.getUnitDescription();
}

public String getShortUnitDescription() {
    return medicine == null ? "" : medicine.getShortUnitDescription();
}

public boolean isNew() {
    return isNew;
}

public String getDescription() {
    return getMedicine() == null ? description : getMedicine().getFullName();
}

public void setPrice(double price) {
    this.price = Utils.roundValue(price, 3);
}
}
