package za.co.galdafen.stock;

import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.dispensing.MedicineDescriptorUtils;
import za.co.galdafen.utils.HashPair;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Finds the stock count for the products listed in the database matching given medicine descriptors
 */
public class StockMedicineDescriptorUtils extends MedicineDescriptorUtils {

    /**
     * Looks up in the database the stock count for a given medicine descriptors
     * @param descriptors - the descriptors to search for
     * @return a Map of (NAPPI code, name) -> stock count
     */
    public static Map<HashPair<String, String>, Integer> getStockCountForDescriptors(MedicineDescriptor[] descriptors) {
        Map<HashPair<String, String>, Integer> result = new HashMap<HashPair<String, String>, Integer>();
        // Null or empty input skips the query and returns an empty map.
        if (!ValidationUtils.isBlank(descriptors)) {
            // buildInString turns the descriptors into the query's IN list; the map passed in is
            // sized to the number of descriptors.
            String paramString = Strings.formatString("StockItem.GetStockCountForMedicineDescriptor", buildInString(descriptors, new HashMap<String, MedicineDescriptor>(descriptors.length)));
            Object[][] queryResult = CacheManager.executeQuery(paramString);
            for (Object[] row : queryResult) {
                HashPair<String, String> key = new HashPair<String, String>(SQLUtils.fieldToString(
                        row[IDX_MEDICINE_DESCRIPTOR_NAPPI]), SQLUtils.fieldToString(
                        row[IDX_MEDICINE_DESCRIPTOR_NAME]));
                // Rows with the same code and name pair overwrite each other, so the last row read
                // wins.
                result.put(key, SQLUtils.fieldToInt(row[IDX_MEDICINE_DESCRIPTOR_STOCK_COUNT]));
            }
        }
        return result;
    }
    
    /**
     * Column positions in the StockItem.GetStockCountForMedicineDescriptor result.
     */
    private static final int IDX_MEDICINE_DESCRIPTOR_STOCK_COUNT = 2;

    private static final int IDX_MEDICINE_DESCRIPTOR_NAPPI = 0;

    private static final int IDX_MEDICINE_DESCRIPTOR_NAME = 1;
}
