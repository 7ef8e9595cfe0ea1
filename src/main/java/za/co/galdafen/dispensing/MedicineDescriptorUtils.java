package za.co.galdafen.dispensing;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * Utilities for {@link za.co.galdafen.data.MedicineDescriptor MedicineDescriptors}
 *
 */
public class MedicineDescriptorUtils {

    /**
     * Returns a map of averages of medicine unit prices.<br>
     * <br>
     * @param descriptors The medicines for which we want the average price.
     *
     * @return A {@link Map} where MedicineDescriptors are the key and the average unit price is the Value.
     *
     * @throws za.co.galdafen.cache.CacheException If there are problems fetching the data.
     */
    public static Map<MedicineDescriptor, Double> getAverageMedicinePrice(MedicineDescriptor[] descriptors) throws CacheException {
        Map<MedicineDescriptor, Double> result = new HashMap<MedicineDescriptor, Double>(descriptors.length);

        // An empty array skips the query, since an empty IN list would be invalid SQL, and an
        // empty map is returned.
        if(descriptors.length > 0){
            Map<String, MedicineDescriptor> temp = new HashMap<String, MedicineDescriptor>(descriptors.length);

            // The query key's spelling is kept as it stands because it must match the key in the
            // strings resource. The temp map is filled as a side effect of building the IN list,
            // so it must be built before the rows are read.
            Object[][] values = CacheManager.executeQuery(Strings.formatString("MedcineDescriptor.GetAverageUnitPrice", buildInString(descriptors, temp)));

            for (Object[] value : values) {
                // Rows are matched back to descriptors by NAPPI. A NAPPI the map lacks gives a
                // null key, and a null price value stays null. Descriptors with no row are absent
                // from the result.
                result.put(temp.get(SQLUtils.fieldToString(value[0])), SQLUtils.fieldToNullableDouble(value[1]));
            }
        }
        return result;
    }

    /**
     * Returns the NAPPI's in a formatted string.<br>
     * <br>
     * @param descriptors The descriptors to use.
     * @param descr Filled with the descriptors, keyed by their NAPPI.
     *
     * @return A string which contains the formatted NAPPI's.
     */
    public static String buildInString(MedicineDescriptor[] descriptors, Map<String, MedicineDescriptor> descr){
        String[] nappi = new String[descriptors.length];
        for (int i = 0; i < descriptors.length; i++) {
            String current = descriptors[i].getNappi();
            nappi[i] = SQLUtils.valueToParam(current);
            // When NAPPIs repeat, the last descriptor wins in the map, but each one still appears
            // in the joined list.
            descr.put(current, descriptors[i]);
        }
        // For example, two descriptors give both quoted NAPPIs joined by a comma, ready for an SQL
        // IN clause.
        return Utils.join(nappi, ",");
    }


    public static Medicine[] findMedicines(MedicineDescriptor product) throws Exception {
        String name = "Medicine.GetUsingNappi";
        PreparedStatement st = CacheManager.getPreparedStatement(name, Strings.getString(name));
        st.setString(1, product.getNappi());

        Object[][] rec = CacheManager.executePreparedQuery(st);
        // The array is sized from the row count, so the loop fills every slot.
        Medicine[] result = new Medicine[rec.length];

        int i = 0;
        for (Object[] current : rec) {
            result[i++] = Medicine.createFromArray(current);
        }

        return result;
    }

    /**
     * The stored codes do not follow the enum order: 2 is VERY_HIGH and 3 is NORMAL. Any other
     * code, including 0, maps to VERY_LOW.
     */
    private static DefaultMedicineDescriptorExtrasProvider.PriceLevel getCorrectPriceLevel(int priceLevel) {
        switch(priceLevel) {
            case 1: return DefaultMedicineDescriptorExtrasProvider.PriceLevel.HIGH;
            case 2: return DefaultMedicineDescriptorExtrasProvider.PriceLevel.VERY_HIGH;
            case 3: return DefaultMedicineDescriptorExtrasProvider.PriceLevel.NORMAL;
            case 4: return DefaultMedicineDescriptorExtrasProvider.PriceLevel.LOW;
        }
        return DefaultMedicineDescriptorExtrasProvider.PriceLevel.VERY_LOW;
    }
}
