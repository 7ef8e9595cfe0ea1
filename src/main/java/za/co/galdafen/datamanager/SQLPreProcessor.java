package za.co.galdafen.datamanager;

import za.co.galdafen.utils.Copyright;

/**
 * Interface meant to be implemented by any class that is to pre-process SQL before execution.
 * 
 */
@Copyright("2008 Sample Vendor. All rights reserved")
public interface SQLPreProcessor {
	/**
	 * Pre-processes the SQL statement.
	 * 
	 * @param sql The SQL statement to pre-process.
	 * @return the pre-processed SQL statement.
	 */
	public abstract String processSql(String sql);
}
