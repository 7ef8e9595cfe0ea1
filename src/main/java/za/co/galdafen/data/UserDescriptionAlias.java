package za.co.galdafen.data;

import java.util.HashMap;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.utils.SQLUtils;

/**
 * User defined description aliases.
 * 
 */
public class UserDescriptionAlias
{
	public static final int LEVEL_ALL = 0;
	public static final int LEVEL_SCHEME = 1;
	public static final int LEVEL_PLAN = 2;
	public static final int LEVEL_OPTION = 3;

	private long pracID;
	private String proclist;
	private String code;
	private String description;
	private String funderid;

	public UserDescriptionAlias(long pracID, String proclist, String code, String description, String funderid)
	{
		super();
		this.pracID=pracID;
		this.proclist=proclist;
		this.code=code;
		this.description=description;
		this.funderid=funderid;
	}

	public UserDescriptionAlias()
	{
		;
	}

	/**
	 * Retrieves the user description alias for the specified search parameters.
	 * <P>
	 * The specified practice id, pronto list or pronto code must exist or <code>null</code> will be
	 * returned.  If the specified option code does not have an associated alias then the hierachy
	 * of the option will be searched for an alias.  If no alias can be found at any level in the hierachy
	 * then the default user defined proc description will be returned.  If no default proc description exists
	 * null will be returned.
	 * 
	 * @param pracID The practice Id whose procedure description is being searched for.
	 * @param proclist The proclist of the user proc description being searched for.
	 * @param code The code of the user proc description being searched for.
	 * @param option The option whose hierachy is searched.
	 * 
	 * @return The user proc description or null.
	 */
	public static UserDescriptionAlias getProcedureAlias(long pracID, String proclist, String code, Option option)
	{
		// The IN list always carries the option, plan and scheme codes, so one query returns every
		// candidate level at once.
		Object[][] result=CacheManager.executeQuery(Strings.formatString("ProcedureAlias.getUserProcedureNames",
				SQLUtils.valueToParam(Long.valueOf(pracID)), 
				SQLUtils.valueToParam(proclist), 
				SQLUtils.valueToParam(code), 
				"(" + SQLUtils.valueToParam(option.getCode()) + "," + SQLUtils.valueToParam(option.getPlan().getCode()) + "," + SQLUtils.valueToParam(option.getPlan().getScheme().getCode()) + ")"));
		HashMap HM;
		
		if (result==null || result.length==0)
			return null;
		else
		{
			HM = new HashMap();
			for (Object[] row: result )
			{
				UserDescriptionAlias mi = assembleProcedure(row);
	
				// A null funder is keyed as the string "null" so the default alias can be looked
				// up like any other level; a later row with the same funder replaces an earlier
				// one.
				HM.put(mi.getFunderid()==null ? "null": mi.getFunderid(), mi);
			}
						
			// Most specific level wins: option, then plan, then scheme, then the default with no
			// funder.
			if (HM.get(option.getCode())!= null)
			{
				return (UserDescriptionAlias)HM.get(option.getCode());
			}
			else if (HM.get(option.getPlan().getCode()) != null)
			{
				return (UserDescriptionAlias)HM.get(option.getPlan().getCode());
			}
			else if (HM.get(option.getPlan().getScheme().getCode()) != null)
			{
				return (UserDescriptionAlias)HM.get(option.getPlan().getScheme().getCode());
			}
			else if (HM.get("null") != null)
			{
				return (UserDescriptionAlias)HM.get("null");
			}
		}
		
		return null;
	}

	/**
	 * Save this procedure list into the database.
	 */
	public void write()
	{
		CacheManager.executeCommand(Strings.formatString("ProcedureAlias.insertNewUserProcDescription", assembleFullParms()));
	}
	
	/**
	 * Save this procedure list into the database.
	 */
	public void update()
	{
		String sql = null;
		// A null funder needs its own statement, so rows with a null funder are matched by a
		// separate query.
		if(funderid == null)
		{
			sql = Strings.formatString("ProcedureAlias.updateNullUserProcDescription", assembleFullParms());
		}
		else 
		{
			sql = Strings.formatString("ProcedureAlias.updateUserProcDescription", assembleFullParms());
		}

		CacheManager.executeCommand(sql);
	}

	/**
	 * Delete this procedure list from the database if its option code is below the level set by
	 * the specified parameter.
	 * 
	 * @param level Value representing the level to delete from below
	 */
	public void delete(Integer level)
	{
		String sql = null;
		if(level != null)
		{
			// A level outside 0 to 3 leaves sql null, so nothing is executed.
			switch (level) {
			case UserDescriptionAlias.LEVEL_ALL:
				sql = Strings.formatString("ProcedureAlias.deleteUserProcDescriptionBelowALL", assembleFunderParms());
				break;
				
			case UserDescriptionAlias.LEVEL_SCHEME:
				sql = Strings.formatString("ProcedureAlias.deleteUserProcDescriptionfromBelowSchemeLevel", assembleFunderParms());
				break;
				
			case UserDescriptionAlias.LEVEL_PLAN:
				sql = Strings.formatString("ProcedureAlias.deleteUserProcDescriptionfromBelowPlanLevel", assembleFunderParms());
				break;
				
			case UserDescriptionAlias.LEVEL_OPTION:
				sql = Strings.formatString("ProcedureAlias.deleteUserProcDescription", assembleFunderParms());
				break;
			}
		}
		else if(funderid != null)
		{
			sql = Strings.formatString("ProcedureAlias.deleteUserProcDescription", assembleFunderParms());
		}
		else
		{
			sql = Strings.formatString("ProcedureAlias.deleteUserProcDescriptionNullFunder", assembleSearchParms());
		}

		if(sql != null)
		{
			CacheManager.executeCommand(sql);
		}
	}
	
	/**
	 * Checks if this UserDescriptionAlias exists in the database.
	 * 
	 * @return <code>true</code> if it exists.
	 */
	public boolean existsInDatabase()
	{
		String sql = null;
		
		if(funderid == null)
			sql = Strings.formatString("ProcedureAlias.getUserProcedureNamesWithNullFunder", assembleSearchParms());
		else
			sql = Strings.formatString("ProcedureAlias.getUserProcedureNames",
					SQLUtils.valueToParam(Long.valueOf(pracID)), 
					SQLUtils.valueToParam(proclist), 
					SQLUtils.valueToParam(code),
					"(" + SQLUtils.valueToParam(funderid) + ")");
		
		Object[][] result=CacheManager.executeQuery(sql);
		
		if (result==null || result.length == 0)
		{
			return false;
		}
		else
		{
			for(Object[] row : result)
			{
				// Column 4 is the funder; the row counts only when its funder matches this alias's
				// funder, with null matching null only.
				if(row[4] == null && getFunderid() == null)
				{
					return true;
				}
				else if(row[4] != null && getFunderid() != null && row[4].equals(getFunderid()))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Gets the original description for this UserProcedureDescription.
	 * 
	 * @return The String if a description was found else null is returned.
	 */
	public String getOriginalDescription()
	{
		Object[][] result=CacheManager.executeQuery(Strings.formatString("ProcedureAlias.getOriginalDescription", 
				SQLUtils.valueToParam(code),
				SQLUtils.valueToParam(proclist)));
		
		if (result==null || result.length == 0)
			return null;
		else
			return (String)result[0][0];
	}

	/**
	 * Column order is practice, proclist, code, description, funder, as read by the constructor.
	 */
	private static UserDescriptionAlias assembleProcedure(Object[] row)
	{
		return new UserDescriptionAlias(SQLUtils.fieldToLong(row[0]),
				SQLUtils.fieldToString(row[1]), 
				SQLUtils.fieldToString(row[2]), 
				SQLUtils.fieldToString(row[3]),
				SQLUtils.fieldToString(row[4]));
	}
	
	/**
	 * Parameter order must match the placeholders in the insert and update statements.
	 */
	private Object[] assembleFullParms()
	{
		return new Object[]{
				SQLUtils.valueToParam(Long.valueOf(pracID)),
				SQLUtils.valueToParam(proclist),
				SQLUtils.valueToParam(code),
				SQLUtils.valueToParam(description),
				SQLUtils.valueToParam(funderid)}; 
	}
	
	private Object[] assembleFunderParms()
	{
		return new Object[]{
				SQLUtils.valueToParam(Long.valueOf(pracID)),
				SQLUtils.valueToParam(proclist),
				SQLUtils.valueToParam(code),
				SQLUtils.valueToParam(funderid)}; 
	}
	
	private Object[] assembleSearchParms()
	{
		return new Object[]{
				SQLUtils.valueToParam(Long.valueOf(pracID)),
				SQLUtils.valueToParam(proclist),
				SQLUtils.valueToParam(code)};
	}

	public long getPracID()
	{
		return pracID;
	}

	public String getProclist()
	{
		return proclist;
	}

	public String getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	public String getFunderid()
	{
		return funderid;
	}

	public void setPracID(long pracID)
	{
		this.pracID = pracID;
	}

	public void setProclist(String proclist)
	{
		this.proclist = proclist;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setFunderid(String funderid)
	{
		this.funderid = funderid;
	}

	@Override
	public int hashCode()
	{
		// Hash and equality cover all five fields, description included, so two aliases differing
		// only in text are not equal.
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((code == null) ? 0 : code.hashCode());
		result = PRIME * result + ((description == null) ? 0 : description.hashCode());
		result = PRIME * result + ((funderid == null) ? 0 : funderid.hashCode());
		result = PRIME * result + (int) (pracID ^ (pracID >>> 32));
		result = PRIME * result + ((proclist == null) ? 0 : proclist.hashCode());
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
		final UserDescriptionAlias other = (UserDescriptionAlias) obj;
		if (code == null)
		{
			if (other.code != null)
				return false;
		}
		else if (!code.equals(other.code))
			return false;
		if (description == null)
		{
			if (other.description != null)
				return false;
		}
		else if (!description.equals(other.description))
			return false;
		if (funderid == null)
		{
			if (other.funderid != null)
				return false;
		}
		else if (!funderid.equals(other.funderid))
			return false;
		if (pracID != other.pracID)
			return false;
		if (proclist == null)
		{
			if (other.proclist != null)
				return false;
		}
		else if (!proclist.equals(other.proclist))
			return false;
		return true;
	}
}
