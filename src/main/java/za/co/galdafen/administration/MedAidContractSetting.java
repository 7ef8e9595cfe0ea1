/*
 * Holds one contract setting (funder id, contract code, discipline, effective and discontinued
 * dates) and reads and writes it through CacheManager using named SQL statements. getAll loads
 * every stored row, write inserts or updates depending on an exists query, and delete removes a
 * row by funder id, contract code and discipline. equals and hashCode use only those three key
 * fields, so two settings that differ only in their dates count as equal.
 */
package za.co.galdafen.administration;

import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

//==========================================================================================
public class MedAidContractSetting
{
	private String funderId;
	private String contractCode;
	private String discipline;
	private Date effDate;
	private Date discDate;


	//----------------------------------------------------------------------------------
	private void readFromArray(Object[] values)
	{
		int i = 0;

		funderId = SQLUtils.fieldToString(values[i++]);
		contractCode = SQLUtils.fieldToString(values[i++]);
		discipline = SQLUtils.fieldToString(values[i++]);
		effDate = SQLUtils.fieldToDate(values[i++]);
		discDate = SQLUtils.fieldToDate(values[i++]);
	}


	//----------------------------------------------------------------------------------
	public static MedAidContractSetting[] getAll()
	{
		String sql = Strings.getString("MedAidContractSettings.GetAll");

		try
		{
			// An empty result gives an empty array, while a CacheException gives null, so callers
			// must handle both.
			Object[][] r = CacheManager.executeQuery(sql);
			MedAidContractSetting[] medAidContractSettings = new MedAidContractSetting[r.length];

			for(int i = 0; i < r.length; i++)
			{
				medAidContractSettings[i] = new MedAidContractSetting();
				medAidContractSettings[i].readFromArray(r[i]);
			}

			return medAidContractSettings;
		}
		catch (CacheException e)
		{
			LogUtils.logException(e);

			return null;
		}
	}


	//----------------------------------------------------------------------------------
	public void write()
	{
		// The same five parameters, in field order, are used for the Exists query and for the
		// Update or Insert command.
		Object[] parms = new Object[]
		{
			SQLUtils.valueToParam(funderId),
			SQLUtils.valueToParam(contractCode),
			SQLUtils.valueToParam(discipline),
			SQLUtils.valueToParam(effDate),
			SQLUtils.valueToParam(discDate)
		};

		String existSQL = Strings.formatString("MedAidContractSettings.Exists", parms);

		boolean exists = false;

		try
		{
			// If the exists query fails, the error is logged and exists stays false, so an insert
			// is attempted.
			exists = CacheManager.exists(existSQL);
		}
		catch (CacheException e)
		{
			LogUtils.logException(e);
		}

		String actionSQL = Strings.formatString((exists ? "MedAidContractSettings.Update" : "MedAidContractSettings.Insert"), parms);

		try
		{
			CacheManager.executeCommand(actionSQL);
		}
		catch (CacheException e)
		{
			LogUtils.logException(e);
			// Write failures are rethrown unchecked, while getAll and delete only log theirs.
			throw new RuntimeException(e);
		}
	}


	//----------------------------------------------------------------------------------
	public void delete()
	{
		// Only the three key fields identify the row; the dates play no part in deletion.
		String sql = Strings.formatString("MedAidContractSettings.Delete", SQLUtils.valueToParam(funderId), SQLUtils.valueToParam(contractCode), SQLUtils.valueToParam(discipline));

		try
		{
			CacheManager.executeCommand(sql);
		}
		catch (CacheException e)
		{
			LogUtils.logException(e);
		}
	}


	//----------------------------------------------------------------------------------
	public String getFunderId()
	{
		return funderId;
	}


	//----------------------------------------------------------------------------------
	public void setFunderId(String funderId)
	{
		this.funderId = funderId;
	}


	//----------------------------------------------------------------------------------
	public String getContractCode()
	{
		return contractCode;
	}


	//----------------------------------------------------------------------------------
	public void setContractCode(String contractCode)
	{
		this.contractCode = contractCode;
	}


	//----------------------------------------------------------------------------------
	public String getDiscipline()
	{
		return discipline;
	}


	//----------------------------------------------------------------------------------
	public void setDiscipline(String discipline)
	{
		this.discipline = discipline;
	}


	//----------------------------------------------------------------------------------
	public Date getEffDate()
	{
		return effDate;
	}


	//----------------------------------------------------------------------------------
	public void setEffDate(Date effDate)
	{
		this.effDate = effDate;
	}


	//----------------------------------------------------------------------------------
	public Date getDiscDate()
	{
		return discDate;
	}


	//----------------------------------------------------------------------------------
	public void setDiscDate(Date discDate)
	{
		this.discDate = discDate;
	}


	//----------------------------------------------------------------------------------
	@Override
	public int hashCode()
	{
		// Uses the same three fields as equals so equal settings share a hash; a null field adds
		// 0.
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((contractCode == null) ? 0 : contractCode.hashCode());
		result = (prime * result) + ((funderId == null) ? 0 : funderId.hashCode());
		result = (prime * result) + ((discipline == null) ? 0 : discipline.hashCode());

		return result;
	}


	//----------------------------------------------------------------------------------
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;

		if(obj == null)
			return false;

		if(getClass() != obj.getClass())
			return false;

		MedAidContractSetting other = (MedAidContractSetting) obj;

		// Each key field is compared null-safely: two nulls match, while null against a value does
		// not.
		if(contractCode == null)
		{
			if(other.contractCode != null)
				return false;
		}
		else if(!contractCode.equals(other.contractCode))
			return false;

		if(funderId == null)
		{
			if(other.funderId != null)
				return false;
		}
		else if(!funderId.equals(other.funderId))
			return false;

		if(discipline == null)
		{
			if(other.discipline != null)
				return false;
		}
		else if(!discipline.equals(other.discipline))
			return false;

		return true;
	}
}
