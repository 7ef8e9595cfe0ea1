package za.co.galdafen.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

public class ChargeRate {

	/**
	 * The default procedure list code.
	 */
	public static final String DEFAULT_PROCLIST = "STD";
	/**
	 * Default charge rate
	 */
    public static final String DEFAULT = "STANDARD*";
    /**
     * Charge rate for CPT4 values
     */
    public static final String CPT4 = "CPT4*";
    /**
     * Charge rate for COID values
     */
    public static final String COID = "COID*";

    private Long chargeRateId;
    private String chargeRateCode;
    private ChargeRate parent;
    private String parentCode;
    private double markup;
    private double rooms_markup;
    private double hospital_markup;
    private double day_clinic_markup;
    private boolean userDefined;
    private Integer pos;
    private Date effDate;
    private Date discDate;
    private String description;
    private String procList;

    private HashMap<String, Double> hospUnitValues;
    private HashMap<String, Double> roomUnitValues;
    private HashMap<String, Double> dayClinicUnitValues;
    

    private static Vector<ChargeRate> chargeRates;

    /**
     * Instances come from createRate or from loading the database.
     */
    protected ChargeRate() {}

    /**
     * Create a new charge rate that is not persisted in the database.
     *
     * @param code Code for the new charge rate
     * @param userDefined true if this is a user defined rate
     * @return Newly initialized charge rate
     * @see #getRate(String) Use this method to get a charge rate
     */
    public static final ChargeRate createRate(String code, boolean userDefined) {
        ChargeRate newRate = new ChargeRate();
        newRate.setChargeRateCode(code);
        newRate.setUserDefined(userDefined);
        return newRate;
    }

    /**
     * The rates are loaded on first use before the null check, so even a null code triggers the
     * load.
     */
    public static final ChargeRate getRate(String rate) {
    	
    	if (chargeRates == null) {
    		loadChargeRates();
    	}
    	if (rate == null) {
    		return null;
    	}
        for (ChargeRate r : chargeRates) {
            if (r.getChargeRateCode().equals(rate)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Get a list of charge rate codes corresponding to the supplied procedure list
     * @param procList Procedure List code
     * @return Array of charge rate codes that pertain to this procedure list
     */
    public String[] getForProclist(String procList) throws CacheException {

    	if (chargeRates == null) {
    		loadChargeRates();
    	}
        Vector<String> list = new Vector<String>();

        for(ChargeRate r : chargeRates) {
            if (r.getProcList().equals(procList)) {
                list.add(r.getChargeRateCode());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public static String[] getUserDefinedRates() throws CacheException {
    	
    	if (chargeRates == null) {
    		loadChargeRates();
    	}
        Vector<String> list = new Vector<String>();

        for(ChargeRate r : chargeRates) {
            if (r.isUserDefined()) {
                list.add(r.getChargeRateCode());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Walk the ancestry tree of this charge rate to see if the ancestor exists.
     * @param descendent Child charge rate to test
     * @param ancestor Ancestor charge rate to test
     * @param inclUserdefined true if a user defined descendent may be searched
     * @return true if ancestor exists in ancestry tree
     */
	public static boolean isChildOf(String descendent, String ancestor, boolean inclUserdefined) throws CacheException {
		
		// A rate counts as a descendant of itself.
		if ( descendent.equals(ancestor)) {
			return true;
		}
		ChargeRate rate = ChargeRate.getRate(descendent);
		
		if (rate == null) {
			return false;
		}
		// User defined rates are excluded unless the caller asks for them.
		if (rate.isUserDefined() && (inclUserdefined == false)) {
			return false;
		}
		if (rate.hasParent()) {
			if (rate.getParentCode() != null && rate.getParentCode().equals(ancestor)) {
				return true;
			} else {
				boolean walking = true;
				ChargeRate toTest = ChargeRate.getRate(rate.getParentCode());
				
				// This follows parent codes upward until an ancestor matches or a root is reached.
				while(walking) {
					if (toTest.hasParent()) {
						if (toTest.getParentCode().equals(ancestor)) {
							walking = false;
							return true;
						}
					} else {
						walking = false;
					}
					toTest = ChargeRate.getRate(toTest.getParentCode());
				}
				return false;
			}
		}
		return false;
	}

	public static String[] getAllCodes() {
		
		if (chargeRates == null) {
			loadChargeRates();
		}
		Vector<String> codes = new Vector<String>();
		
		for (ChargeRate r : chargeRates) {
			codes.add(r.getChargeRateCode());
		}
		return codes.toArray(new String[codes.size()]);
	}
	
    /**
     * Fill this rate from the first row of a query result
     * @param data Query result rows
     */
    private void readFromArray(Object[][] data) {

        // The column order must match the ChargeRates.GetRate query: id, code, description,
        // effective date, discontinue date, parent code, user defined flag, markup, procedure
        // list, place of service.
        byte i = 0;

        this.chargeRateId = SQLUtils.fieldToLong(data[0][i++]);
        this.chargeRateCode = SQLUtils.fieldToString(data[0][i++]);
        this.description = SQLUtils.fieldToString(data[0][i++]);
        this.effDate = SQLUtils.fieldToDate(data[0][i++]);
        this.discDate = SQLUtils.fieldToDate(data[0][i++]);
        this.parentCode = SQLUtils.fieldToString(data[0][i++]);
        this.userDefined = SQLUtils.fieldToBoolean(data[0][i++]);
        this.markup = calcMarkupPercent(SQLUtils.fieldToDouble(data[0][i++]));
        
        this.procList = SQLUtils.fieldToString(data[0][i++]);
        this.pos = SQLUtils.fieldToInt(data[0][i++]);

        // The markup read from the row belongs to the rate's own place of service. Each other
        // place is queried separately. Any other pos value applies the same markup everywhere.
        if (pos == 0) {
            rooms_markup = markup;
            hospital_markup = readMarkup(1);
            day_clinic_markup = readMarkup(2);
        } 
        else if (pos == 1) {
            hospital_markup = markup;
            rooms_markup = readMarkup(0);
            day_clinic_markup = readMarkup(2);
        }
        else if (pos == 2) {
            day_clinic_markup = markup;
            rooms_markup = readMarkup(0);
            hospital_markup = readMarkup(1);
        }
        else {
            hospital_markup = rooms_markup = day_clinic_markup = markup;
        }
    }

    private double readMarkup(int pos) {
        Object[][] data = CacheManager.executeQuery(Strings.formatString("ChargeRates.GetMarkup",
            new Object[] {
                SQLUtils.valueToParam(chargeRateCode), 
                SQLUtils.valueToParam(new Date()),
                SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline()),
                SQLUtils.valueToParam(Practice.getInstance().getId()),
                SQLUtils.valueToParam(pos) }));
        if (data != null && data.length > 0) {
            return calcMarkupPercent(SQLUtils.fieldToDouble(data[0][0]));
        }
        // When no markup row exists, a markup of 0% is returned.
        return 0.0;
    }

    /**
     * Returns false when the history check fails, after the error has been shown.
     */
    public boolean hasConflicts() {
        String sql = Strings.formatString("ChargeRates.CheckHistory", new Object[]{
           SQLUtils.valueToParam(chargeRateCode),
           SQLUtils.valueToParam(procList),
           SQLUtils.valueToParam(Practice.getInstance().getId()),
           SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline())
        });
        try {
            return CacheManager.exists(sql);
        } catch (CacheException x) {
            GaldaFen.showException("Failed to check chargerate history", x);
        }
        return false;
    }
    
    /**
     * Converts a stored multiplier into a percentage. For example, 1.15 becomes 15.0 and 0.9
     * becomes -10.0. A negative stored value is multiplied by 100 without subtracting 1, and NaN
     * becomes 0.
     */
    private double calcMarkupPercent(double markup) {

        if (Double.isNaN(markup)) {
            markup = 0;
        } else if (markup >= 0) {
            markup = (markup - 1) * 100;
        } else {
            markup = (markup) * 100;
        }
        return markup;
    }

    /**
     * Convert a percentage to a multiplier for costs. Percentages below -100%
     * are treated as -100%.
     * @param percent Percentage markup
     * @return Multiplier for the supplied percentage
     */
    public static double convertPercentToMultiplier(double percent) {

        // This is the inverse of calcMarkupPercent. For example, 15 becomes 1.15, -10 becomes 0.9
        // and 0 becomes 1.0. Anything below -100, such as -150, is clamped to give 0.0.
        if (percent == 0) {
            percent = 1.0;
        } else {
            if (percent > 0) {
                percent = percent / 100.0 + 1.0;
            } else {
                if (percent < -100.0) {
                    percent = -100.0;
                }
                percent = (100 - -percent) / 100.0;
            }
        }
        return percent;
    }

    public void delete() throws CacheException {
        // Delete the charge rate.

        // Check for existing subscribers

        Long[] rates = getAssociatedRates();

        // Each associated rate gets a delete date of today, for both the rate row and its unit
        // values.
        if (rates != null) {
            for (int i = 0; i < rates.length; i++) {
                // Delete all subscribed price data

                Long rate = rates[i];
                Object[] params = new Object[] {
                    SQLUtils.valueToParam(new Date()), // date of delete
                    SQLUtils.valueToParam(rate)
                };
                String removeRate = Strings.formatString("ChargeRates.DeleteRate", params);
                String removeUnits = Strings.formatString("ChargeRates.DeleteUnits", params);
                CacheManager.executeCommand(removeRate);
                CacheManager.executeCommand(removeUnits);
                // Make sure this rate is out of the list of known charge rates (for next time the list is used)
                chargeRates.remove(this);
                // Get rid of children's property too
                deleteChildren(chargeRateCode);
            }
        }
    }

    /**
     * Returns null rather than an empty array when no rates are associated.
     */
    private Long[] getAssociatedRates() throws CacheException {

        Long[] rates = null;
        Object[][] data = CacheManager.executeQuery(
            Strings.formatString("ChargeRates.GetAssociatedRates", new Object[] {
                SQLUtils.valueToParam(chargeRateCode),
                SQLUtils.valueToParam(effDate), 
                SQLUtils.valueToParam(discDate),
                SQLUtils.valueToParam(Practice.getInstance().getId())
            })
        );
        if (data != null && data.length > 0) {
            rates = new Long[data.length];
            for (int i = 0; i < data.length; i++) {
                rates[i] = SQLUtils.fieldToLong(data[i][0]);
            }
        }
        return rates;
    }

    private void deleteChildren(String parent) throws CacheException {


        // Removing an element shifts the indexes. Setting i to -1 makes the loop restart at 0
        // after the increment. Each removed child is deleted in turn, which also removes that
        // child's own children.
        for (int i = 0; i < chargeRates.size(); i++) {
            ChargeRate res = chargeRates.get(i);
            if (res != null && res.getParentCode() != null && res.getParentCode().equals(parent)) {
                chargeRates.removeElementAt(i);
                res.delete();
                // The list has changed, scan again from the start
                i = -1;
            }
        }
    }

    /**
     * Write to /create charge rate -- <b>no checking</b>.
     * @throws CacheException if the write fails
     */
    public void write() throws CacheException {
        if (roomUnitValues == null) {
            readUnitValues();
        }
        // Each markup is rounded before comparing, so tiny floating-point differences still count
        // as equal. When all three places of service match, no place of service is stored, because
        // the rate then applies the same everywhere.
        boolean samePlaceMarkups = Utils.roundDecimalValue(hospital_markup - rooms_markup) == 0 &&
                                    Utils.roundDecimalValue(hospital_markup - day_clinic_markup) == 0;

        Object[] params = new Object[] {
                        SQLUtils.valueToParam(chargeRateCode),
                        SQLUtils.valueToParam("1970-01-01"),
                        SQLUtils.valueToParam("9999-12-31"),
                        SQLUtils.valueToParam(parentCode == null ? chargeRateCode : parentCode),
                        SQLUtils.valueToParam(hasParent() ?
                            Double.isNaN(convertPercentToMultiplier(getMarkup())) ?
                                1.0 :
                                convertPercentToMultiplier(getMarkup()) :
                            1.0), // Written value converted to multiplier
                                    // from percentage (/100 + 1 reqd.)
                        userDefined,
                        SQLUtils.valueToParam(description),
                        SQLUtils.valueToParam(Practice.getInstance().getId()),
                        SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline()),
                        SQLUtils.valueToParam(procList),
                        chargeRateId == null ? null : // Update / insert?
                                SQLUtils.valueToParam(chargeRateId), // Update on id
                        samePlaceMarkups ?
                                null :
                            SQLUtils.valueToParam(pos) // Store the default place of service for this rate
        };
        String query = Strings.formatString("ChargeRates.Insert", params);
        Object[][] data = CacheManager.executeQuery(query);
        if (data != null && data.length > 0) {
            // An insert returns the new id. It is copied into params so that later reuse of the
            // same array targets this row.
            chargeRateId = SQLUtils.fieldToLong(data[0][0]);
            params[10] = SQLUtils.valueToParam(chargeRateId);
        }
        // Store unit values
        writeUnitValues(PlaceOfService.HOSPITAL.ordinal());
        writeUnitValues(PlaceOfService.ROOMS.ordinal());
        writeUnitValues(PlaceOfService.DAY_CLINIC.ordinal());
        // After the maps are nulled, the next getUnitValue or setUnitValue calls readUnitValues
        // again.
        hospUnitValues = null;
        roomUnitValues = null;
        dayClinicUnitValues = null;
        // Reload list (all values) and also values from this rate.
        reloadChargeRates();
    }

    /**
     * This uses the markup for the rate's own place of service. Without a pos, it uses the largest
     * of the general, rooms and hospital markups. The day clinic markup is not included in that
     * fallback.
     */
    private double getMarkup() {

        if (pos != null) {
            if (pos == PlaceOfService.ROOMS.ordinal()) {
                return rooms_markup;
            } else if (pos == PlaceOfService.HOSPITAL.ordinal()) {
                return hospital_markup;
            } else if (pos == PlaceOfService.DAY_CLINIC.ordinal()) {
                return day_clinic_markup;
            }
        }
        return Math.max(markup, Math.max(rooms_markup, hospital_markup));
    }

    public static void reloadChargeRates() throws CacheException {
        
        chargeRates = null;
        loadChargeRates();
    }

    private void writeUnitValues(int poS) throws CacheException {

        // What type to store?

        HashMap<String, Double> values = new HashMap<String, Double>();

        if (poS == PlaceOfService.HOSPITAL.ordinal()) {
            if (hospUnitValues != null) {
                values.putAll(hospUnitValues);
            }
        } else if (poS == PlaceOfService.ROOMS.ordinal()) {
            if (roomUnitValues != null) {
                values.putAll(roomUnitValues);
            }
        } else if (poS == PlaceOfService.DAY_CLINIC.ordinal()) {
            if (dayClinicUnitValues != null) {
                values.putAll(dayClinicUnitValues);
            }
        }

        // Existing unit values for this place are always removed first. Without a stored id, -1 is
        // passed as the rate id.
        CacheManager.executeCommand(Strings.formatString(
            "ChargeRates.RemoveUnitValues", new Object[] {
                chargeRateId == null ? Integer.valueOf(-1) : SQLUtils.valueToParam(chargeRateId),
                SQLUtils.valueToParam(poS)
            }));

        // Only rates without a parent store their own unit values. Child rates get theirs from the
        // parent times the markup multiplier.
        if (!this.hasParent() && values != null && values.size() > 0) {
            Set<Map.Entry<String, Double>> set = values.entrySet();
            for (Map.Entry<String, Double> entry : set) {
                CacheManager.executeCommand(Strings.formatString(
                    "ChargeRates.InsertUnitValues", new Object[] {
                SQLUtils.valueToParam(entry.getKey()),
                SQLUtils.valueToParam(entry.getValue()),
                SQLUtils.valueToParam("1970-01-01"),
                SQLUtils.valueToParam("9999-12-31"),
                SQLUtils.valueToParam(Practice.getInstance().getId()),
                SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline()),
                SQLUtils.valueToParam(poS),
                chargeRateId == null ? Integer.valueOf(-1) : SQLUtils.valueToParam(chargeRateId)
                 }));
            }
        }
    }

    /**
     * All three maps are reset to empty before querying. A failed or empty query therefore leaves
     * empty maps rather than null ones.
     */
    private void readUnitValues() {

        roomUnitValues = new HashMap<String, Double>();
        hospUnitValues = new HashMap<String, Double>();
        dayClinicUnitValues = new HashMap<String, Double>();

        String[][] codes = getUnitValueCodes();
        if (codes == null) {
            return;
        }
        for(String[] ds : codes) {
            String code = ds[0];
            String query = Strings.formatString("ChargeRates.GetUnitValues", new Object[] {
                SQLUtils.valueToParam(chargeRateCode), // Parameter 1 chargeRateCode
                SQLUtils.valueToParam(new Date()),
                SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline()),
                SQLUtils.valueToParam(Practice.getInstance().getId()),
                SQLUtils.valueToParam(code)
            });
            Object[][] data = null;
            try {
                data = CacheManager.executeQuery(query);
            } catch (CacheException ex) {
                GaldaFen.showException(ex);
            }
            if (data != null && data.length > 0) {
                
                // Columns 0, 1 and 2 of the first row hold the values for places of service 0, 1
                // and 2.
                markupUnitValue(code, SQLUtils.fieldToDouble(data[0][0]), 0);
                markupUnitValue(code, SQLUtils.fieldToDouble(data[0][1]), 1);
                markupUnitValue(code, SQLUtils.fieldToDouble(data[0][2]), 2);
            }
        }
    }

    /**
     * This derives the value shown for one tariff code at one place of service.
     */
    private void markupUnitValue(String code, Double value, int pos) {

        // Look at cost to home charge rate if nothing other than a parent
        if (chargeRateId == null) { // New rate
            value = value * getMultiplier(pos);
        }
        else if (userDefined && !(Math.abs(value) > 0.001)) {
            // No custom value
            ChargeRate parent = getParent();
            if (parent != null) {

                value = (parent.getUnitValue(code, pos) == null ? 0 : parent.getUnitValue(code, pos))
                    * getMultiplier(pos);
            }
        }

        // A user defined rate with a parent always takes the parent's value, which overrides the
        // branches above.
        if (userDefined && hasParent()) {
            ChargeRate parent = getParent();
            if (parent != null) {
                value = (parent.getUnitValue(code, pos) == null ? 0 : parent.getUnitValue(code, pos))
                    * getMultiplier(pos);
            }            
        }
        setUnitValue(code, value, pos);
    }

    /**
     * An unknown place of service uses 0%, which gives a multiplier of 1.0.
     */
    private double getMultiplier(int pos) {
        // Returned value converted to multiplier from percentage
        double purePercent = 0.0;
        if (pos == PlaceOfService.ROOMS.ordinal()) {
            purePercent = rooms_markup;
        } else if (pos == PlaceOfService.HOSPITAL.ordinal()) {
            purePercent = hospital_markup;
        } else if (pos == PlaceOfService.DAY_CLINIC.ordinal()) {
            purePercent = day_clinic_markup;
        }
        return ChargeRate.convertPercentToMultiplier(purePercent);
    }

    /**
     * Get all charge rates, loading them from the database if they have not been loaded yet
     * @return All known charge rates
     * @throws CacheException
     */
    public static ChargeRate[] getAll() throws CacheException {

    	if (chargeRates == null) {
    		loadChargeRates();
    	}
        return chargeRates.toArray(new ChargeRate[chargeRates.size()]);
    }

    /**
     * If the query fails or returns no rows, chargeRates stays null. Every later lookup will then
     * query again.
     */
    private static void loadChargeRates() {
            

            String query = Strings.formatString("ChargeRates.GetAll", new Object[] {
                SQLUtils.valueToParam(Practice.getInstance().getId()),
                SQLUtils.valueToParam(new Date()), // today
                SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline())
            });

            Object[][] data = null;
            try {
                data = CacheManager.executeQuery(query);
            } catch (CacheException x) {
                GaldaFen.showException(null, "Failed to query charge rates", x, true);
            }

            if (data != null && data.length > 0) {
                chargeRates = new Vector<ChargeRate>(data.length);
                for (int i = 0; i < data.length; i++) {
                    ChargeRate rate = readChargeRate(SQLUtils.fieldToString(data[i][0]));
                    // The duplicate check relies on equals. That compares code, description,
                    // markup, parent, procedure list and the user defined flag, not the id.
                    if (!chargeRates.contains(rate)) {
                        chargeRates.add(rate);
                    }
                }
            }
    }

    /**
     * Returns null when no row matches the code for today, the practice and the discipline.
     */
    private static ChargeRate readChargeRate(String code) {

        String query = Strings.formatString("ChargeRates.GetRate",
            new Object[] {
       SQLUtils.valueToParam(code), // Parameter, 1 code
        SQLUtils.valueToParam(new Date()),
        SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline()),
        SQLUtils.valueToParam(Practice.getInstance().getId())
            });

        Object[][] data = null;
        ChargeRate rate = null;

        try {
            data = CacheManager.executeQuery(query);
        } catch (CacheException ex) {
            GaldaFen.showException(ex);
        }
        if (data != null && data.length > 0) {
            rate = new ChargeRate();
            rate.readFromArray(data);
        }
        return rate;
    }

    /**
     * Get codes and descriptions of all tariff codes
     * @return Codes are first entry of double-array
     */
    public static String[][] getAllUnitValueCodes() {
            
        String query = Strings.getString("ChargeRates.GetAllUnitValCodes");

        return getUnitValueCodes(query);
    }

    /**
     * Get all the unit value codes (tariffs) that pertain to this rate
     * @return Codes are first entry of double-array
     */
    public String[][] getUnitValueCodes() {
            
        String query = Strings.formatString("ChargeRates.GetUnitValCodes", new Object[] {
            SQLUtils.valueToParam(procList) // Parameter 1 procedure list
        });

        return getUnitValueCodes(query);
    }
    /**
     * Each result row holds a code in column 0 and a description in column 1. Returns null when no
     * rows are found or the query fails.
     */
    private static String[][] getUnitValueCodes(String query) {

        Object[][] data = null;
        String[][] tariffs = null;
        try {
            data = CacheManager.executeQuery(query);
        } catch (CacheException ex) {
            GaldaFen.showException(ex);
        }
        if (data != null && data.length > 0) {
            tariffs = new String[data.length][2];
            for (int i = 0; i < data.length; i++) {
                tariffs[i][0] = SQLUtils.fieldToString(data[i][0]);
                tariffs[i][1] = SQLUtils.fieldToString(data[i][1]);
            }
        }
        return tariffs;
    }

    public static String[] getProclistCodes() {


        String query = "SELECT DISTINCT PROCLIST_CODE FROM PROCEDURE";

        Object[][] data = null;
        String[] lists = null;
        try {
            data = CacheManager.executeQuery(query);
        } catch (CacheException ex) {
            GaldaFen.showException(ex);
        }
        if (data != null && data.length > 0) {
            lists = new String[data.length];
            for (int i = 0; i < lists.length; i++) {
                lists[i] = SQLUtils.fieldToString(data[i][0]);
            }
        }
        return lists;
    }

    /**
     * Get a list of all the charge rates for a particular procedure list
     * @param procList Procedure list code
     * @return Array of charge rates that map to the supplied procedure list
     * @throws CacheException
     */
	public static ChargeRate[] getRatesForProctilst(String procList) throws CacheException {

		ArrayList<ChargeRate> rates = new ArrayList<ChargeRate>();
		
		if (chargeRates == null) {
			loadChargeRates();
		}
		for (ChargeRate rate : chargeRates) {
			if (rate.getProcList().equals(procList)) {
				rates.add(rate);
			}
		}
		return rates.toArray(new ChargeRate[rates.size()]);
	}

	/**
	 * Convenience method to see if this rate has children
	 * @return true if there is at least one child with this rate as parent
	 */
	public boolean hasChildren() {
		for (ChargeRate rate : chargeRates) {
			if (rate.hasParent()) {
				if (rate.getParentCode().equals(this.chargeRateCode)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * NaN values are ignored, so they never enter the maps. The maps are loaded first so that a
	 * later read does not discard this value.
	 */
	public void setUnitValue(String code, double value, int place) {

        if (place == PlaceOfService.HOSPITAL.ordinal()) {
            if (hospUnitValues == null) {
                readUnitValues();
            }
            if (!Double.isNaN(value)) {
                hospUnitValues.put(code, value);
            }
        } else if (place == PlaceOfService.ROOMS.ordinal()) {
            if (roomUnitValues == null) {
                readUnitValues();
            }
            if (!Double.isNaN(value)) {
                roomUnitValues.put(code, value);
            }
        } else if (place == PlaceOfService.DAY_CLINIC.ordinal()) {
            if (dayClinicUnitValues == null) {
                readUnitValues();
            }
            if (!Double.isNaN(value)) {
                dayClinicUnitValues.put(code, value);
            }
        }
    }

    public HashMap<String, Double> getUnitValues(PlaceOfService place) {

        // readUnitValues fills all three maps at once, so checking only the rooms map is enough.
        if (roomUnitValues == null) {
            readUnitValues();
        }
        if (place.equals(PlaceOfService.ROOMS)) {
            return roomUnitValues;
        } else if (place.equals(PlaceOfService.DAY_CLINIC)) {
            return dayClinicUnitValues;
        } else {
            return hospUnitValues;
        }
    }

    public Double getUnitValue(String type, int place)  {
        return getValue(type, place);
    }

    private Double getValue(String type, int place)  {

        if (place == PlaceOfService.HOSPITAL.ordinal()) {
            if (hospUnitValues == null) {
                readUnitValues();
            }
            if (hospUnitValues.containsKey(type)) {
                return hospUnitValues.get(type);
            }
        } else if (place == PlaceOfService.ROOMS.ordinal()) {
            if (roomUnitValues == null) {
                readUnitValues();
            }
            if (roomUnitValues.containsKey(type)) {
                return roomUnitValues.get(type);
            }
        } else if (place == PlaceOfService.DAY_CLINIC.ordinal()) {
            if (dayClinicUnitValues == null) {
                readUnitValues();
            }
            if (dayClinicUnitValues.containsKey(type)) {
                return dayClinicUnitValues.get(type);
            }
        }
        return null;
    }

    /**
     * Set the code by which this charge rate can be referenced
     * @param chargeRateCode Code for this rate
     */
    public void setChargeRateCode(String chargeRateCode) {
        this.chargeRateCode = chargeRateCode;
    }

    public String getChargeRateCode() {
        return chargeRateCode;
    }

    /**
     * Set the parent charge rate for this rate
     * @param parent Parent charge rate
     */
    public void setParent(ChargeRate parent) {
        this.parent = parent;
        // A null parent sets the parent code to the rate's own code, which marks the rate as a
        // root.
        this.parentCode = parent == null ? this.chargeRateCode : parent.getChargeRateCode();
        readUnitValues();
    }

    public String getParentCode() {
        return parentCode;
    }

    public void setMarkup(double markup) {
        this.markup = markup;
    }

    public double getMarkup(int pos) {

        if (pos == PlaceOfService.ROOMS.ordinal()) {
            return getRoomsMarkup();
        } else if (pos == PlaceOfService.HOSPITAL.ordinal()) {
            return getHospitalMarkup();
        } else if (pos == PlaceOfService.DAY_CLINIC.ordinal()) {
            return getDayClinicMarkup();
        } else {
            return markup;
        }
    }

    /**
     * Get the markup for when services are rendered in the practice's consulting rooms
     * @return Percentage markup for when services are rendered in the practice's consulting rooms
     */
    public double getRoomsMarkup() {
        return rooms_markup;
    }

    /**
     * The derived unit values depend on the markups, so they are recomputed after every markup
     * change.
     */
    public void setRoomsMarkup(double rooms_markup) {
        this.rooms_markup = rooms_markup;
        readUnitValues();
    }

    public double getHospitalMarkup() {
        return hospital_markup;
    }

    public void setHospitalMarkup(double hospital_markup) {
        this.hospital_markup = hospital_markup;
        readUnitValues();
    }

    public double getDayClinicMarkup() {
        return day_clinic_markup;
    }

    public void setDayClinicMarkup(double day_clinic_markup) {
        this.day_clinic_markup = day_clinic_markup;
        readUnitValues();
    }

    /**
     * Set the date from which this rate is used.
     * @param effDate Date from which this rate applies
     */
    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public Date getEffDate() {
        return effDate;
    }

    /**
     * Set the date until which this rate applies.
     * @param discDate Date until which this rate applies
     */
    public void setDiscDate(Date discDate) {
        this.discDate = discDate;
    }

    public Date getDiscDate() {
        return discDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Never returns null, so callers can display the result directly.
     */
    public String getDescription() {
        return description == null ? "": description;
    }

    public void setProcList(String procList) {
        this.procList = procList;
    }

    public String getProcList() {
        return procList;
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }

    /**
     * Setting the parent code allows a deferred setting of the parent, i.e.
     * that you need not necessarily search for the parent rate to set the parent
     * but are able to store the parent's code without an actual parent rate object
     * being instantiated
     * @param parentCode Code of the parent rate
     */
    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public Long getId() {
        return chargeRateId;
    }

    /**
     * A rate is a root either when its parent code is null or when its parent code equals its own
     * code.
     */
    public boolean hasParent() {
        if (parentCode != null) {
            return (!parentCode.equals(chargeRateCode));
        }
        return false;
    }

    /**
     * A parent object set directly takes precedence over looking up the parent code.
     */
    public ChargeRate getParent() {
        return this.parent == null ? ChargeRate.getRate(parentCode) : parent;
    }

    /**
     * The place of service for which this charge rate is mostly used
     * @return Place of service as an integer (see also PlaceOfService)
     */
    public int getPos() {
        return this.pos;
    }

    public void setPos(Integer pos) {
        this.pos = pos;
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((chargeRateCode == null) ? 0 : chargeRateCode.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		long temp;
		temp = Double.doubleToLongBits(markup);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		result = prime * result + ((procList == null) ? 0 : procList.hashCode());
		result = prime * result + (userDefined ? 1231 : 1237);
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ChargeRate))
			return false;
		ChargeRate other = (ChargeRate) obj;
		if (chargeRateCode == null) {
			if (other.chargeRateCode != null)
				return false;
		} else if (!chargeRateCode.equals(other.chargeRateCode))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (Double.doubleToLongBits(markup) != Double.doubleToLongBits(other.markup))
			return false;
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (!parent.equals(other.parent))
			return false;
		if (procList == null) {
			if (other.procList != null)
				return false;
		} else if (!procList.equals(other.procList))
			return false;
		if (userDefined != other.userDefined)
			return false;
		return true;
	}

}
