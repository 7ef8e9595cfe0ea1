/*
 * Loads pharmacological classifications through CacheManager queries named by Strings keys and
 * maps each result row's five columns into a Mims. The columns are read in a fixed order: code,
 * then levels one to four. A single-code lookup keeps only the first row or returns null, while a
 * partial search builds an array of all matches. Equality and hashing follow mimsCode once it is
 * set.
 */
package za.co.galdafen.patient;

import java.util.ArrayList;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

public class Mims {
	
	protected String mimsCode;
	protected String level1;
	protected String level2;
	protected String level3;
	protected String level4;
	
	public String getMimsCode() {
		return mimsCode;
	}
	
	/**
	 * Joins only levels one to three, so level4 never appears here or in toString. All three must
	 * be non-null, since each is trimmed.
	 */
	public String getDescription() {
		return level1.trim() + " | " + level2.trim() + " | " + level3.trim();
	}
	public String getLevel2() {
		return level2;
	}
	public String getLevel3() {
		return level3;
	}
	public String getLevel4() {
		return level4;
	}
	
	public static final Mims getPharamacologicalClassification(String mimsCode)
		throws CacheException
	{
		// The code goes through valueToParam before formatting. Any rows after the first are
		// ignored, and no rows yields null.
		Object[][] result = CacheManager.executeQuery(Strings.formatString("Mims.GetClassification", SQLUtils.valueToParam(mimsCode)));
		Mims mims = null;
		if(result.length > 0)
		{
			mims = new Mims();
			mims.readFromArray(result[0]);
		}
		return mims;
	}
	
	protected Mims createNew() {
		return new Mims();
	}
	
	public static Mims[] getPharamacologicalClassifications(String partialMims) {
		ArrayList<Mims> mims = null;
		if(partialMims != null && partialMims.length() > 0)
		{
			try {
				// Each row is mapped in the same column order that readFromArray uses.
				Object[][] data = CacheManager.executeQuery(Strings.formatString("Mims.GetMimsNames", SQLUtils.escapeString(partialMims)));
				mims = new ArrayList<Mims>(data.length);
				for(int index = 0; index < data.length; index++)
				{
					Mims mim = new Mims();
					mim.mimsCode = SQLUtils.fieldToString(data[index][0]);
					mim.level1 = SQLUtils.fieldToString(data[index][1]);
					mim.level2 = SQLUtils.fieldToString(data[index][2]);
					mim.level3 = SQLUtils.fieldToString(data[index][3]);
					mim.level4 = SQLUtils.fieldToString(data[index][4]);
					mims.add(mim);
				}
			} catch (CacheException e) {
				// The failure is logged and swallowed. Because mims is still null, the caller gets
				// null instead of an empty array, the same as for empty or null input.
				LogUtils.logException(e);
			}
		}
		Mims[] results = null;
		if(mims != null)
		{
			results = new Mims[mims.size()];
			mims.toArray(results);
		}
		return results;
	}
	
	protected void readFromArray(Object[] data)
	{
		int offset = 0;
		// Columns: code, then the four classification levels
		mimsCode = SQLUtils.fieldToString(data[offset++]);
		level1 = SQLUtils.fieldToString(data[offset++]);
		level2 = SQLUtils.fieldToString(data[offset++]);
		level3 = SQLUtils.fieldToString(data[offset++]);
		level4 = SQLUtils.fieldToString(data[offset++]);
	}
	
	@Override
	public boolean equals(Object o) {
		// Without a code, equality falls back to object identity. With one, two instances match
		// whenever their codes are equal.
		if(mimsCode == null)
			return super.equals(o);
		if(o == null || !(o instanceof Mims))
			return false;
		return mimsCode.equals(((Mims)o).mimsCode);
	}
	
	@Override
	public int hashCode() {
		// Kept in step with equals so hashed collections treat equal codes as one key.
		if(mimsCode == null)
			return super.hashCode();
		return mimsCode.hashCode();
	}
	
	@Override
	public String toString() {
		return getDescription();
	}
}
