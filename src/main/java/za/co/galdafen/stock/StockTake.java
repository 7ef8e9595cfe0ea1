package za.co.galdafen.stock;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;

/**
 * Provides functionality for carrying out a stock take
 * 
 */
public class StockTake {

    /** Creates a new instance of StockTake */
    private StockTake() {
    }

    public static StockTake createNewStockTake(Connection conn) throws CacheException {
        // Any previous stock take is wiped before every item is written with its system quantity
        // on hand.
        clear();
        StockItem[] items = StockItem.getAll();
        StockTake stockTake = new StockTake();
        stockTake.items = new StockTakeLineItem[items.length];
        for (int i = 0; i < items.length; i++) {
            stockTake.items[i] = new StockTakeLineItem(items[i]);
            stockTake.items[i].setQuantity(items[i].getQuantityOnHand());
            stockTake.items[i].write(conn);
        }
        // Sorted only after writing, so database rows follow getAll order while the in-memory
        // order is by description.
        stockTake.sortItems();
        CacheManager.setParameter("STOCK_TAKE_DATE", SQLUtils.dateToDBString(new Date()));
        return stockTake;
    }

    private static void clear() throws CacheException {
        CacheManager.executeCommand(Strings.getString("StockTake.Clear"));
    }

    /**
     * This method should be idempotent
     * @throws CacheException
     */
    private void loadItems() throws CacheException {
        if (items == null) {
            items = StockTakeLineItem.getStockTakeItems();
            // The early return when items is already loaded makes repeated calls load only once.
            sortItems();
        }
    }

    /**
     * Sorts the items in the stock take in alphabetical order by description
     */
    private void sortItems() {
        Arrays.sort(items, new Comparator<StockTakeLineItem>() {

            public int compare(StockTakeLineItem o1, StockTakeLineItem o2) {
                // Requires getDescription() to be non-null on both items; line items return ""
                // when they have no stock item.
                return o1.getDescription().compareTo(o2.getDescription());
            }
        });
    }

    /**
     * inserts changes made to items in the stake take to the db
     */
    public boolean update(Connection conn) throws CacheException {
        if (items == null) {
            return false;
        } else {
            // The table is cleared and fully rewritten rather than updated row by row.
            clear();
            for (int i = 0; i < items.length; i++) {
                items[i].write(conn);
            }
            return true;
        }
    }

    /**
     * Gets the number of items in the stake take or 0 is there are currently no items
     * @return number of stake take items as int
     */
    public int getItemCount() {
        return items == null ? 0 : items.length;
    }

    /**
     * Gets the item at given index 
     * @param i index of item to get
     * @return stake take item (null if there are no stock take items at all)
     */
    public StockTakeLineItem getItem(int i) {
        return items == null ? null : items[i];
    }
    protected StockTakeLineItem[] items;
    private Date date;

    /**
     * Returns an instance of this class containing the /current/ stock stake items
     * @return current stock take
     */
    public static StockTake getCurrentStockStake() throws CacheException {
        StockTake take = new StockTake();
        try {
            take.date = SQLUtils.dbStringToDate(CacheManager.getParameter("STOCK_TAKE_DATE"));
        } catch (ParseException ex) {
            throw new CacheException(ex);
        }
        // A missing date is set to now and saved, so the first read stamps the take.
        if (take.date == null) {
            take.date = new Date();

            CacheManager.setParameter("STOCK_TAKE_DATE", SQLUtils.dateToDBString(take.date));
        }
        take.loadItems();
        // Null means no stock take is in progress.
        return take.getItemCount() == 0 ? null : take;
    }

    public void completeStockStake(Connection conn) throws IOException {
        for (StockTakeLineItem item : items) {
            // Lines never counted (NaN) and lines that match (zero) produce no transaction.
            if (!Double.isNaN(item.getVariance()) && item.getVariance() != 0) {
                StockTransaction trans = new StockTransaction(3);
                trans.setStockItem(item.getStockItem());
                trans.setQuantity(item.getVariance());
                trans.write(conn);
            }        
        }
        // Clearing runs after all transactions are written, so the take is discarded only once it
        // has been posted.
        clear();
    }

    public Date getDate() {
        // Returns a copy, so callers cannot change the stored date.
        return date == null ? null : (Date) date.clone();
    }
}
