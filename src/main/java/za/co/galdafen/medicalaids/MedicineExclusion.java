/*
 * Lists the exclusion groups attached to a medical aid option and the medicines in each group.
 * getExclusions builds one group from each code and description row. getMedicines later uses that
 * code to query the group's medicine codes and resolves each one through Medicine.getMedicine.
 */
package za.co.galdafen.medicalaids;

import java.util.logging.Logger;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * This is a class to keep track of medicines excluded by specific medical aid options.
 */
public class MedicineExclusion
{
	private String code;	
	private String description;	
	
	/**
	 * Returns null when the query throws a CacheException; a row that fails to read is logged, and
	 * its entry keeps an object whose fields may be unset.
	 */
	public static MedicineExclusion[] getExclusions(Option option)
	{
		MedicineExclusion[] toReturn = null;
		String sql = Strings.formatString("MedicineException.GetExclusions", new Object[]{SQLUtils.valueToParam(option.getCode())});
		try
		{
			Object[][] data = CacheManager.executeQuery(sql);
			toReturn = new MedicineExclusion[data.length];
			for (int count = 0; count < toReturn.length; count++)
			{
				try
				{
					toReturn[count] = new MedicineExclusion();
					toReturn[count].readFromFieldArray(data[count]);
				}
				catch (Exception ex)
				{
					Logger.getLogger(MedicineExclusion.class.getName()).severe(ex.getMessage());
					LogUtils.logException(ex);
				}
			}
		}
		catch (CacheException e)
		{
			LogUtils.logException(e);
		}
		return toReturn;
	}
	
	private void readFromFieldArray(Object[] array)
	{
		code = SQLUtils.fieldToString(array[0]);
		description = SQLUtils.fieldToString(array[1]);
	}

	public String getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Depends on code having been read by getExclusions; the first column of each row is a
	 * medicine code, results keep row order, and a CacheException reaches the caller.
	 */
	public Medicine[] getMedicines()
	throws CacheException
	{
		Medicine[] toReturn = null;
		Object[][] data = CacheManager.executeQuery(Strings.formatString("MedicineException.GetMedicines", new Object[]{SQLUtils.valueToParam(code)}));
		toReturn = new Medicine[data.length];
		for (int count = 0; count < toReturn.length; count++)
			toReturn[count] = Medicine.getMedicine(SQLUtils.fieldToString(data[count][0]));
		return toReturn;
	}
}
