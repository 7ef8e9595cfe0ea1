/*
 * Loads the medicines an option lists with a co-payment, pairing each row's co-payment text with a
 * Medicine built from the rest of that row; instances are created only by the static loader.
 */
package za.co.galdafen.medicalaids;

import java.util.logging.Logger;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

public class MedicineCoPayment
{
	private String coPayment;
	private Medicine medicine;
	
	private MedicineCoPayment()
	{
	}
	
	/**
	 * Returns null when the query throws a CacheException; a row that fails to read is logged, and
	 * its entry keeps an object holding only the fields read before the failure.
	 */
	public static MedicineCoPayment[] getMedicineCoPaymentsForOption(Option option)
	{
		MedicineCoPayment[] ret = null;
		String sql = Strings.formatString("MedicineCoPayment.GetForOption", new Object[]{SQLUtils.valueToParam(option.getCode())});
		try
		{
			Object[][] data = CacheManager.executeQuery(sql);
			ret = new MedicineCoPayment[data.length];
			for (int count = 0; count < ret.length; count++)
			{
				try
				{
					ret[count] = new MedicineCoPayment();
					ret[count].readFromFieldArray(data[count]);
				}
				catch (Exception ex)
				{
					Logger.getLogger(MedicineCoPayment.class.getName()).severe(ex.getLocalizedMessage());
					LogUtils.logException(ex);
				}
			}
		}
		catch (CacheException e)
		{
			LogUtils.logException(e);
		}
		return ret;
	}
	
	private void readFromFieldArray(Object[] objects)
	{
		// Column 0 is the co-payment; the remaining columns are copied, shifted down by one, into
		// the array Medicine.createFromArray reads.
		coPayment = SQLUtils.fieldToString(objects[0]);
		Object[] temp = new Object[objects.length - 1];
		System.arraycopy(objects, 1, temp, 0, temp.length);
		medicine = Medicine.createFromArray(temp);
	}
	
	public String getCoPayment()
	{
		return coPayment;
	}
	
	public Medicine getMedicine()
	{
		return medicine;
	}
}
