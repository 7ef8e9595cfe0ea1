package za.co.galdafen.stock.ui;

import java.net.URL;

import za.co.galdafen.stock.StockItem;
import za.co.galdafen.utils.Copyright;

/**
 * Supplies the HTML shown when a user selects or orders a stock item that warrants a notification.
 */
@Copyright("2007 Sample Health Systems. All rights reserved")
public interface StockNotificationContentProvider
{
    /**
     * Returns the HTML content to display in the notification window
     *
     * @param stockItem     The stock item the user attempted to select or order
     */
    String getHTMLContent(StockItem stockItem);

    /**
     * Returns the URL Base to use for relative URLs specified in the content.
     */
    URL getURLBase();
}
