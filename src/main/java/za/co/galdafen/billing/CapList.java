package za.co.galdafen.billing;

import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Represents a Cap List
 */
public class CapList {
	private String capListCode;
	private String procListCode;
	private String description;
	private Date effDate;
	private Date discDate;
	
	/**
	 * Returns the Cap List object with specified cap list code and procedure list code and at a given date
	 * @param capListCode the cap list code
	 * @param procListCode the procedure list code
	 * @param date the date
	 * @return the cap list object
	 */
	public static CapList getCapList(String capListCode, String procListCode, Date date) {
		// Stays null when no row matches or the query fails.
		CapList capList = null;
		String sql = Strings.formatString("CapList.Get", 
				SQLUtils.valueToParam(capListCode), SQLUtils.valueToParam(procListCode), SQLUtils.valueToParam(date));
		try {
			// Only the first row is used when several cap lists match the codes and date.
			Object[][] data = CacheManager.executeQuery(sql);
			if(data.length > 0) {
				capList = new CapList();
				capList.readFromArray(data[0]);
			}
		}
		catch(CacheException e) {
			// A query failure is logged and treated like no match, so callers cannot tell the two
			// apart.
			LogUtils.logException(e);
		}
		return capList;
	}
	
	/**
	 * Reads columns from index 0 in this fixed order; the query must return them the same way.
	 */
	private void readFromArray(Object[] a) {
		int i = 0;
		capListCode 	= SQLUtils.fieldToString(a[i++]);
		procListCode	= SQLUtils.fieldToString(a[i++]);
		description 	= SQLUtils.fieldToString(a[i++]);
		effDate			= SQLUtils.fieldToDate(a[i++]);
		discDate		= SQLUtils.fieldToDate(a[i++]);
	}
}
