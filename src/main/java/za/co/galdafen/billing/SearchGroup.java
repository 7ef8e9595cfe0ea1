/*
 * Holds a named search group (name, code, procedure list and an integer type) and persists it
 * through CacheManager, using SQL from Strings templates. getAll reads every row into instances.
 * write checks for an existing row and then updates or inserts, and delete removes the row. Cache
 * failures are logged rather than thrown, so the only sign of an error a caller gets is a null
 * from getAll.
 */
package za.co.galdafen.billing;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

public class SearchGroup
{
	
	private String name;
	private String code;
	private int type;
	private String procList;
	
	public void setName(String value)
	{
		name = value;
	}
	
	public void setCode(String value)
	{
		code = value;
	}
	
	
	public void setType(int value)
	{
		type = value;
	}

	public void setProcList(String lst)
	{
		procList = lst;
	}
	
	/**
	 * Column order is name, code, procedure list, type; the GetAll template must return them in
	 * that order.
	 */
	private void readFromArray(Object[] recs)
	{
		int i = 0;
		name = SQLUtils.fieldToString(recs[i++]);
		code = SQLUtils.fieldToString(recs[i++]);
		procList = SQLUtils.fieldToString(recs[i++]);
		type = SQLUtils.fieldToInt(recs[i++]);
	}
	
	/**
	 * Get all the groups in the system
	 */
	public static SearchGroup[] getAll()
	{
		String sql = Strings.getString("SearchGroup.GetAll");
		try
		{
			Object[][] recs = CacheManager.executeQuery(sql);
			SearchGroup[] grps = new SearchGroup[recs.length];
			for(int i = 0; i < grps.length ; i++)
			{
				grps[i] = new SearchGroup();
				grps[i].readFromArray(recs[i]);
			}
			return grps;
		}
		catch(CacheException e)
		{
			// On a cache failure this returns null instead of an empty array.
			LogUtils.logException(e);
			return null;
		}
	}
	
	public void write()
	{
		String sql;
		// The same four values, in this order, feed the exists check and the update or insert
		// template.
		Object[] vals = {
				SQLUtils.valueToParam(name),
				SQLUtils.valueToParam(code),
				SQLUtils.valueToParam(procList),
				SQLUtils.valueToParam(type)};
		sql = Strings.formatString("SearchGroup.Exists", vals);
		boolean exists = false;
		try
		{
			exists = CacheManager.exists(sql);
		}
		catch(CacheException e)
		{
			// If the check fails, exists stays false and the group is inserted.
			LogUtils.logException(e);
		}
		
		sql = Strings.formatString(exists ? "SearchGroup.Update" : "SearchGroup.Insert", vals);
		try
		{
			CacheManager.executeCommand(sql);
		}
		catch(CacheException e)
		{
			LogUtils.logException(e);
		}
		
	}
	
	public void delete()
	{
		// The delete template receives all four fields, in the order write uses.
		String sql = Strings.formatString("SearchGroup.Delete", SQLUtils.valueToParam(name),
				SQLUtils.valueToParam(code), SQLUtils.valueToParam(procList),SQLUtils.valueToParam(type));
		try
		{
			CacheManager.executeCommand(sql);
		}
		catch(CacheException e)
		{
			LogUtils.logException(e);
		}
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the type
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @return the code
	 */
	public String getCode()
	{
		return code;
	}
	/**
	 * @return the procList
	 */
	public String getProcList()
	{
		return procList;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Type is left out of both hashCode and equals, so two groups that differ only by type are
		// equal.
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((procList == null) ? 0 : procList
				.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SearchGroup other = (SearchGroup) obj;
		// A null field matches only another null field.
		if (code == null)
		{
			if (other.code != null)
				return false;
		}
		else if (!code.equals(other.code))
			return false;
		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (procList == null)
		{
			if (other.procList != null)
				return false;
		}
		else if (!procList.equals(other.procList))
			return false;
		return true;
	}
	
	
	
}
