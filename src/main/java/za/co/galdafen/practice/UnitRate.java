/*
 * Loads and saves per-practice rate tables through the cache store, always keyed by the current
 * Practice instance. getUnitRates runs one query with the current date and maps columns 2 to 23 of
 * each row into a map of named values per code, while getUnitRate fetches a single RATE value for
 * one tariff code directly. setUnitRates writes back only RATE1 to RATE5 for each code, choosing
 * update or insert by an existence check. Names missing from the map read as NaN through getValue.
 */
package za.co.galdafen.practice;

import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.SQLUtils;

public final class UnitRate {

    private String code;
    private String name;
    /**
     * Maps a rate name such as SAMA or RATE3 to its value; set only by getUnitRates.
     */
    private HashMap<String, Double> valueMap;

    public static final double getUnitRate(String tariffCode, String rate) throws CacheException {
        // Only names starting with RATE are looked up in the store; any other name, such as SAMA,
        // returns NaN without a query. A null rate throws NullPointerException.
        if (!rate.startsWith("RATE")) {
            return Double.NaN;
        } else {
            String command = Strings.formatString("UnitRate.Get",
                    SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(tariffCode), rate);
            return za.co.galdafen.core.old.SQLUtils.nullableFieldToDouble(CacheManager.executeScalar(command));
        }
    }

    public static final UnitRate[] getUnitRates() throws CacheException {
        UnitRate[] result = null;
        // Columns 0 and 1 hold the code and name; columns 2 to 23 are read as values in the fixed
        // order below.
        Object[][] fields = CacheManager.executeQuery(Strings.formatString("UnitRate.GetAll", SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(new Date())));
        result = new UnitRate[fields.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new UnitRate();
            result[i].code = SQLUtils.fieldToString(fields[i][0]);
            result[i].name = SQLUtils.fieldToString(fields[i][1]);
            result[i].valueMap = new HashMap<>();
            // Each cell is cast straight to Double, so columns 2 to 23 must hold Double or null,
            // or a ClassCastException is thrown; a null cell is stored as null and getValue then
            // reports NaN.
            result[i].valueMap.put("SAMA", (Double) (fields[i][2]));
            result[i].valueMap.put("COID", (Double) (fields[i][3]));
            result[i].valueMap.put("DISC", (Double) (fields[i][4]));
            result[i].valueMap.put("A", (Double) (fields[i][5]));
            result[i].valueMap.put("B", (Double) (fields[i][6]));
            result[i].valueMap.put("C", (Double) (fields[i][7]));
            result[i].valueMap.put("D", (Double) (fields[i][8]));
            result[i].valueMap.put("E", (Double) (fields[i][9]));
            result[i].valueMap.put("F", (Double) (fields[i][10]));
            result[i].valueMap.put("G", (Double) (fields[i][11]));
            result[i].valueMap.put("H", (Double) (fields[i][12]));
            result[i].valueMap.put("HPCMP", (Double) (fields[i][13]));
            result[i].valueMap.put("BEPMED", (Double) (fields[i][14]));
            result[i].valueMap.put("PREMAI", (Double) (fields[i][15]));
            result[i].valueMap.put("PREMAO", (Double) (fields[i][16]));
            result[i].valueMap.put("PREMBI", (Double) (fields[i][17]));
            result[i].valueMap.put("PREMBO", (Double) (fields[i][18]));
            result[i].valueMap.put("RATE1", (Double) (fields[i][19]));
            result[i].valueMap.put("RATE2", (Double) (fields[i][20]));
            result[i].valueMap.put("RATE3", (Double) (fields[i][21]));
            result[i].valueMap.put("RATE4", (Double) (fields[i][22]));
            result[i].valueMap.put("RATE5", (Double) (fields[i][23]));
        }
        return result;
    }

    /**
     * Each code costs two store calls, an existence check and then an insert or update; an empty
     * array writes nothing.
     */
    public static final void setUnitRates(UnitRate[] rates) throws CacheException {
        for (int i = 0; i < rates.length; i++) {
            final boolean exists = CacheManager.exists(
                    Strings.formatString("UnitRate.Exists",
                            SQLUtils.valueToParam(Practice.getInstance().getId()),
                            SQLUtils.valueToParam(rates[i].code)));
            final String command = exists ? "UnitRate.Update" : "UnitRate.Insert";
            // Only RATE1 to RATE5 are written; the other named values in the map are not saved,
            // and a missing rate is passed on as NaN from getValue.
            CacheManager.executeCommand(Strings.formatString(command, SQLUtils.valueToParam(Practice.getInstance().getId()),
                    SQLUtils.valueToParam(rates[i].code), SQLUtils.valueToParam(rates[i].getValue("RATE1")),
                    SQLUtils.valueToParam(rates[i].getValue("RATE2")),
                    SQLUtils.valueToParam(rates[i].getValue("RATE3")), SQLUtils.valueToParam(rates[i].getValue("RATE4")),
                    SQLUtils.valueToParam(rates[i].getValue("RATE5"))));
        }
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns NaN for a name absent from the map or mapped to null, so getValue("X") gives NaN.
     */
    public double getValue(String rate) {
        Double value = valueMap.get(rate);
        return value == null ? Double.NaN : value;
    }

    public void setValue(String rate, Double value) {
        valueMap.put(rate, value);
    }

    /**
     * Each row holds six entries: the code followed by RATE1 to RATE5, in that order.
     */
    public static Object[][] getAllAsArray(UnitRate[] urs) {
        final Object[][] result = new Object[urs.length][12];
        for (int i = 0; i < urs.length; i++) {
            result[i] = new Object[]{urs[i].code, urs[i].getValue("RATE1"), urs[i].getValue("RATE2"), urs[i].getValue("RATE3"), urs[i].getValue("RATE4"), urs[i].getValue("RATE5")};
        }
        return result;
    }

}
