/*
 * Holds a user-defined admin fee keyed by code, with a description, an amount and an active flag.
 * It is read from and written to storage through CacheManager, using SQL from Strings templates.
 * The static loaders fill instances from result rows with readFromFieldArray, which also clears
 * the new flag. write checks for an existing row and then updates or inserts. Equality and hashing
 * use the code alone.
 */
package za.co.galdafen.billing;

import java.io.IOException;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

public class UserAdminFee
{
	/**
	 * Only readFromFieldArray clears this; write leaves it unchanged.
	 */
	private boolean isNew = true;
	private String code;
	private String description;
	private double amount;
	private boolean active;

	public double getAmount()
	{
		return amount;
	}

	public String getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean getActive()
	{
		return active;
	}

	public void setAmount(double value)
	{
		amount = value;
	}

	public void setCode(String value)
	{
		code = value;
	}

	public void setDescription(String value)
	{
		description = value;
	}

	public void setActive(boolean value)
	{
		active = value;
	}

	public static UserAdminFee getUserAdminFee(String code) throws IOException
	{
		UserAdminFee adminFee = null;
		Object[][] recs = CacheManager.executeQuery(Strings.formatString("UserAdminFee.GetUserAdminFee", SQLUtils
				.valueToParam(code)));
		// An unknown code gives null.
		if (recs.length > 0)
		{
			adminFee = new UserAdminFee();
			adminFee.readFromFieldArray(recs[0]);
		}
		return adminFee;

	}

	public static UserAdminFee[] getUserAdminFees() throws IOException
	{
		UserAdminFee[] recs = null;
		Object[][] data = CacheManager.executeQuery(Strings.formatString("UserAdminFee.GetUserAdminFees"));
		recs = new UserAdminFee[data.length];
		for (int i = 0; i < recs.length; i++)
		{
			// A row that fails to read is logged and leaves a null slot in the result.
			try
			{
				recs[i] = new UserAdminFee();
				recs[i].readFromFieldArray(data[i]);
			}
			catch (Exception e)
			{
				LogUtils.logException(e);
			}
		}
		return recs;
	}

	/**
	 * Columns are code, description, amount and active, in that order.
	 */
	private void readFromFieldArray(Object[] rec)
	{
		code = SQLUtils.fieldToString(rec[0]);
		description = SQLUtils.fieldToString(rec[1]);
		amount = SQLUtils.fieldToDouble(rec[2]);
		active = SQLUtils.fieldToBoolean(rec[3]);
		isNew = false;
	}

	public boolean write() throws IOException
	{
		Object[] vals = {
				SQLUtils.valueToParam(code),
				SQLUtils.valueToParam(description),
				SQLUtils.valueToParam(amount),
				SQLUtils.valueToParam(active) };
		// The exists check and the update or insert receive the same four values in the same
		// order; write returns true whenever no exception is thrown.
		String sql = Strings.formatString("UserAdminFee.Exists", vals);
		boolean exists = CacheManager.exists(sql);
		sql = Strings.formatString(exists ? "UserAdminFee.Update" : "UserAdminFee.Insert", vals);
		CacheManager.executeCommand(sql);
		return true;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other)
	{
		boolean result = true;
		// With no code set, the result is false for any argument.
		if (other == null || code == null || !(other instanceof UserAdminFee))
		{
			result = false;
		}
		else
		{
			result = code.equals(((UserAdminFee) other).getCode());
		}

		return result;

	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Without a code the identity hash is used; with code "A" (hash 65) the result is 76.
		if (code == null)
		{
			return super.hashCode();
		}
		// UserAdminFee HashCode is 11 + code
		return 11 + code.hashCode();
	}

	public boolean isNew()
	{
		return isNew;
	}

	public static UserAdminFee[] getActiveAdminFees() throws CacheException
	{
		UserAdminFee[] recs = null;
		Object[][] data = CacheManager.executeQuery(Strings.formatString("UserAdminFee.GetActiveAdminFees"));
		recs = new UserAdminFee[data.length];
		for (int i = 0; i < recs.length; i++)
		{
			// As in getUserAdminFees, a row that fails to read leaves a null entry.
			try
			{
				recs[i] = new UserAdminFee();
				recs[i].readFromFieldArray(data[i]);
			}
			catch (Exception e)
			{
				LogUtils.logException(e);
			}
		}
		return recs;
	}

}
