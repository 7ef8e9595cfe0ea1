package za.co.galdafen.billing;

import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Represents a Cap Procedure
 */
public class CapProcedure {
	private String capListCode;
	private long procId;
	private Date effDate;
	private Date discDate;

	/**
	 * Returns the Cap Procedure object with specified cap list code and procedure id and at a given date
	 * @param capListCode the cap list code
	 * @param procId the procedure Id
	 * @param date the date
	 * @return the cap procedure object
	 */
	public static CapProcedure getCapProcedure(String capListCode, String procId, Date date) {
		// Stays null when no row matches or the query fails.
		CapProcedure capProcedure = null;
		String sql = Strings.formatString("CapProcedure.GetCapProcedure",
				SQLUtils.valueToParam(capListCode), SQLUtils.valueToParam(procId), SQLUtils.valueToParam(date));
		try {
			// Only the first row is read if several procedures match.
			Object[][] data = CacheManager.executeQuery(sql);
			if(data.length > 0) {
				capProcedure = new CapProcedure();
				capProcedure.readFromArray(data[0]);
			}
		}
		catch(CacheException e) {
			// Failures are logged and reported as a null result, the same as no match.
			LogUtils.logException(e);
		}
		return capProcedure;
	}
	
	/**
	 * The procId argument arrives as a String but is read back from the row as a long.
	 */
	private void readFromArray(Object[] a) {
		int i = 0;
		capListCode 	= SQLUtils.fieldToString(a[i++]);
		procId			= SQLUtils.fieldToLong(a[i++]);
		effDate 		= SQLUtils.fieldToDate(a[i++]);
		discDate		= SQLUtils.fieldToDate(a[i++]);
	}
}
