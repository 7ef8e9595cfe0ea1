/*
 * Looks up the stored boolean flag for one funder and procedure pair. getProcFlag runs the
 * ProcFlag.Get query with both keys and builds an instance from the first returned row only. It
 * returns null when the query gives no data or zero rows. readFromArray reads the four columns by
 * position, so the query's column order must stay in step with it.
 */
package za.co.galdafen.billing;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;

public class ProcFlag {
	private String funderId;
	private String proc;
	private String fid;
	private boolean value;

	public String getFunderId() {
		return funderId;
	}

	public String getProc() {
		return proc;
	}

	public String getFid() {
		return fid;
	}

	public boolean isValue() {
		return value;
	}

	public void setFunderId(String funderId) {
		this.funderId = funderId;
	}

	public void setProc(String proc) {
		this.proc = proc;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	public static ProcFlag getProcFlag(String funderId, String proc) throws CacheException {
		final Object[][] data = CacheManager.executeQuery(Strings.formatString("ProcFlag.Get", SQLUtils.valueToParam(funderId), SQLUtils.valueToParam(proc)));
		ProcFlag flag = null;
		// Handles both a null result and an empty one by returning null.
		if (data != null && data.length > 0) {
			flag = new ProcFlag();
			flag.readFromArray(data[0]);
		}
		return flag;
	}

	/**
	 * Columns are funderId, proc, fid and value, in that order.
	 */
	private void readFromArray(Object[] data) {
		int i = 0;
		funderId = SQLUtils.fieldToString(data[i++]);
		proc = SQLUtils.fieldToString(data[i++]);
		fid = SQLUtils.fieldToString(data[i++]);
		value = SQLUtils.fieldToBoolean(data[i++]);
	}
}
