package za.co.galdafen.practice;

import java.util.HashMap;
import java.util.logging.Logger;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Represents the different practice types.
 */
public final class PracticeType
{
	/**
	 * A lazily filled cache keyed by typeCode, with a null key possible; it is not synchronised.
	 */
	private static HashMap<String, PracticeType> types;
	
	private String 
		typeCode, 
		name, 
		discipline, 
		procedureList,
		anaestheticModifierCode;
	private double anaestheticMultiplier;
	private boolean 
		referralRequired, 
		supported;
	private String defaultConsultationCode;
	private String[] standardConsultationCodes;
	private String[] standardHospitalVisits;
	
	private PracticeType()
	{	
		
	}
	
	@Override
	public String toString()
	{
		return typeCode + " - " + name;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Two types compare equal by typeCode alone; when typeCode is null, identity is used
		// instead.
		if(typeCode != null && o != null && o instanceof PracticeType)
			return typeCode.equals(((PracticeType)o).typeCode);
		return super.equals(o);
	}
	
	@Override
	public int hashCode()
	{
		// Kept consistent with equals: the typeCode hash, or the identity hash when typeCode is
		// null.
		return typeCode == null ? super.hashCode() : typeCode.hashCode();
	}
	
	public static PracticeType getType(String typeCode)
	{
		if(types == null)
		{
			try
			{
				// When loading fails the exception is only logged, and types.get below then throws
				// NullPointerException because types is still null.
				loadTypes();
			}
			catch (CacheException e)
			{
				Logger.getLogger(PracticeType.class.getName()).severe(e.getMessage());
				LogUtils.logException(e);
			}
		}
		
		return types.get(typeCode);
	}
	
	private static void loadTypes() throws CacheException
	{
		Object[][] typeArray = CacheManager.executeQuery(Strings.getString("PracticeType.GetAvailable"));
		// If rows share a type code, the last row read overwrites the earlier ones.
		types = new HashMap<String, PracticeType>(typeArray.length);
		
		for (int i = 0; i < typeArray.length; i++)
		{
			PracticeType type = new PracticeType();
			type.readFromArray(typeArray[i]);
			types.put(type.typeCode, type);
		}
	}

	/**
	 * Populates properties from row values.
	 * 
	 * @param values The values representing a row of fields.
	 */
	private void readFromArray(Object[] values)
	{
		int i = 0;
		// The positions must match the column order of the "PracticeType.GetAvailable" query.
		typeCode = SQLUtils.fieldToString(values[i++]);
		name = SQLUtils.fieldToString(values[i++]);
		discipline = SQLUtils.fieldToString(values[i++]);
		procedureList = SQLUtils.fieldToString(values[i++]);
		i++; // Skip an unused column
		anaestheticModifierCode = SQLUtils.fieldToString(values[i++]);
		anaestheticMultiplier = SQLUtils.fieldToDouble(values[i++]);
		referralRequired = SQLUtils.fieldToBoolean(values[i++]);
		defaultConsultationCode = SQLUtils.fieldToString(values[i++]);
		supported = SQLUtils.fieldToBoolean(values[i++]);
	}
	
	public String getDiscipline()
	{
		return discipline;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getProcedureList()
	{
		// A null list falls back to "STD", and that value is then stored.
		if(procedureList == null) procedureList = "STD";
		
		return procedureList;
	}
	
	public boolean isSupported()
	{
		return supported;
	}
	
	public String getTypeCode()
	{
		return this.typeCode;
	}
	
	public static PracticeType[] getAvailableTypes() throws CacheException
	{
		if(types == null) loadTypes();
		
		PracticeType[] temp = new PracticeType[types.size()];
		// Ordering follows the HashMap, so no particular order is guaranteed.
		return temp = types.values().toArray(temp);
	}
	
	/**
	 * Gets the default modifier code for the anaesthetic.
	 * 
	 * @return The default modifier code for the anaesthetic.
	 */
	public String getAnaestheticModifierCode()
	{
		return this.anaestheticModifierCode;
	}
	
	/**
	 * Gets the default anaesthetic multiplier for applying to the 
	 * minute rate in a GP/FP practice type. If this anaesthetic 
	 * multiplier is greater than zero, then a minute rate should be displayed.
	 * 
	 * @return The default anaesthetic multiplier for this practice type.
	 */
	public double getAnaestheticMultiplier()
	{
		return this.anaestheticMultiplier;
	}
	
	/**
	 * Gets true if this practice requires a referral be added below a procedure.
	 * 
	 * @return True if this practice requires a referral be added below a procedure.
	 */
	public boolean isReferralRequired()
	{
		return this.referralRequired;
	}
	
	public String getDefaultMaterialCode(String category) throws CacheException
	{
		// The result goes through a different SQLUtils class from the one used for parameters.
		return za.co.galdafen.utils.SQLUtils.fieldToString(CacheManager.executeScalar(Strings.formatString("PracticeType.GetDefaultMaterialCode", SQLUtils.valueToParam(this.discipline), SQLUtils.valueToParam(category))));
	}
	
	/**
	 * Gets the default consultation code for consultation 0.
	 * 
	 * @return The default consultation code for consultation 0.
	 */
	public String getDefaultConsultationCode()
	{
		return this.defaultConsultationCode;
	}
	
	/**
	 * Gets an array containing the consultation codes
	 * that can be used as alternatives to, or in
	 * conjuction with the default consultation code.
	 * 
	 * @return An array containing the default consultation codes.
	 */
	public String[] getStandardConsultationCodes()
	{
		// Filled once for each type; after a failed query it stays null and the query runs again
		// next time.
		if (standardConsultationCodes == null)
		{
			String sql = Strings.formatString("PracticeType.GetStandardConsultationCodes", SQLUtils.valueToParam(discipline));
			try
			{
				Object[][] codes = CacheManager.executeQuery(sql);
				standardConsultationCodes = new String[codes.length];
				
				for (int i = 0; i < codes.length; i++)
				{
					standardConsultationCodes[i] = SQLUtils.fieldToString(codes[i][0]);
				}
			}
			catch (CacheException e)
			{
				Logger.getLogger(PracticeType.class.getName()).severe(e.getMessage());
				LogUtils.logException(e);
			}
		}
		
		return standardConsultationCodes;
	}
	
	public String[] getStandardHospitalVisits()
	{
		if(standardHospitalVisits == null)
		{
			String sql = Strings.formatString("PracticeType.GetStandardHospitalVisits", SQLUtils.valueToParam(discipline));
			try
			{
				Object[][] visits = CacheManager.executeQuery(sql);
				standardHospitalVisits = new String[visits.length];
				
				for (int i = 0; i < visits.length; i++)
				{
					standardHospitalVisits[i] = SQLUtils.fieldToString(visits[i][0]);
				}
			}
			catch (CacheException e)
			{
				LogUtils.logException(e);
			}
		}
		
		return standardHospitalVisits;
	}
	
	/**
	 * Gets true if <code>code</code> represents a standard consultation code for this
	 * practice type.
	 * 
	 * @param code The consultation code to check.
	 * 
	 * @return True if <code>code</code> represents a standard consultation code for this
	 * practice type.
	 */
	public boolean isStandardConsultationCode(String code)
	{
		getStandardConsultationCodes();
		// Throws NullPointerException if the query failed and left the array null.
		for (int i = 0; i < standardConsultationCodes.length; i++)
		{
			// The equals call is made on each stored code, so a null code row throws here.
			if(standardConsultationCodes[i].equals(code)) return true;
		}
		return false;
	}
	
	/**
	 * Checks if the specified code is a standard code used for a hospital visit.
	 * 
	 * @param code The code to check.
	 * @return True if the specified code is a standard code used for a hospital visit.
	 */
	public boolean isStandardHospitalVisit(String code)
	{
		getStandardHospitalVisits();
		
		// Same null risk as isStandardConsultationCode when the lookup has failed.
		for (int i = 0; i < standardHospitalVisits.length; i++)
		{
			if(standardHospitalVisits[i].equals(code)) return true;
		}
		
		return false;
	}
}
