/*
 * Reads and writes account types through named queries that CacheManager runs after
 * Strings.formatString fills in parameters encoded by SQLUtils. Each Types holder takes its code
 * and description from the first two columns of a row. The two readers log a query failure and
 * swallow it, while the count, insert, update and delete methods pass CacheException to the
 * caller. The instance description field is separate from all the static methods.
 */
package za.co.galdafen.account;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

public class AccountTypes {

	private String description;
	
	public static final class Types{
		/**
		 * Integer.MIN_VALUE marks a code that no row has filled in.
		 */
		public int code = Integer.MIN_VALUE;
		public String description = null;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	
	public static Types[] getTypes() {
		Types[] result = null;
		try {
			// The query always runs with parameter 0. If it throws, the exception is logged and
			// null is returned.
			Object[][] rows = CacheManager.executeQuery(Strings.formatString(
					"AccountTypes.GetTypes", SQLUtils
							.valueToParam("0")));
			result = new Types[rows.length];
			Types it;
			for (int i = 0; i < rows.length; i++) {
				it = new Types();
				it.code 	   = SQLUtils.fieldToInt(rows[i][0]);
				it.description = SQLUtils.fieldToString(rows[i][1]);
				result[i] = it;
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		return result;		
	}
	
	public static Types getType(Integer accountType) {
		Types it = new Types();
		try {
			Object[][] rows = CacheManager.executeQuery(Strings.formatString(
					"AccountTypes.GetType", SQLUtils
							.valueToParam(accountType)));
			
			// With no rows the loop leaves the code at Integer.MIN_VALUE, and with several rows
			// the last one wins. On a query failure the same unfilled holder is returned.
			if (rows == null) return null;
				
			for (int i = 0; i < rows.length; i++) {
				it.code 	   = SQLUtils.fieldToInt(rows[i][0]);
				it.description = SQLUtils.fieldToString(rows[i][1]);
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		} 
		return it;
	}
	
	
	public static Integer countAccounts(Integer typeCode) throws CacheException {
		int result = 0;
		Object[][] rows = CacheManager.executeQuery(Strings.formatString(
				"AccountTypes.Find", SQLUtils
						.valueToParam(typeCode)));
		if (rows.length > 0) {

			// A null count cell is read as 0, and an empty result also gives 0.
			result = SQLUtils.fieldToInt(rows[0][0] == null ? Integer.valueOf(0) : rows[0][0]);
		}
		return result;
	}


	public static void removeAccountType(Integer accountType)
			throws CacheException {
		// set accounts to a null account type before deleting
		CacheManager
				.executeCommand(Strings.formatString(
						"AccountTypes.RemoveFromAccounts",
						new Object[] { SQLUtils
								.valueToParam(accountType), SQLUtils
								.valueToParam(Long.valueOf(Practice.getInstance().getId()))}));
		// now the account type.
		CacheManager.executeCommand(Strings.formatString(
				"AccountTypes.Delete", SQLUtils
						.valueToParam(accountType)));
		
		
	}

	public static void updateAccountType(final Types type)
			throws CacheException {
		CacheManager.executeCommand(Strings.formatString("AccountTypes.Update",new Object[] {SQLUtils
                .valueToParam(Integer.valueOf(type.code)),
			SQLUtils.valueToParam(type.description)}));
	}

	public static void insertAccountType(final Types type)
			throws CacheException {
		CacheManager.executeCommand(Strings.formatString("AccountTypes.Insert",new Object[] {SQLUtils
                    .valueToParam(Integer.valueOf(type.code)),
				SQLUtils.valueToParam(type.description)}));
	}  
	
}
