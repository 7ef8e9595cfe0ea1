package za.co.galdafen.dispensing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Encapsulates the parameters determining a dispensing fee for a medicine.
 * <p>
 * Each DispensingFee consists of a list of different calculations based upon a mark-up amount, starting price
 * and ending price, limit, and fixed amount if any.
 * 
 */
@Copyright("2005-2008 Northwind Pharmacy Software. All rights reserved")
public final class DispensingFee 
{
	/**
	 * Shared defaults and a lazily built fee table keyed by fee code, filled on first use and
	 * never reloaded.
	 */
	private static double defaultProfFee = 0;
	private static double defaultMarkup = -1;
	private static HashMap<String, List<DispensingFee>> feeMap = null;
	
	private int startSchedule;
	private int endSchedule;
	private double startPrice;
	private double endPrice;
	private char calcType;
	private String feeCode;
	private String tierCode;
	private double fixedFee;
	private double markup;
	private double cap;
	private boolean profFee;
	private char level;

	private DispensingFee()
	{
	}
	
	/**
	 * Returns the dispensing fee for a medicine with the specified {@code feecode} and {@code schedule} 
	 * and {@code price}.  Looks through the list of dispensing fees for that feecode and returns the first
	 * one that matches within the range of startSchedule and endSchedule and within the range of startPrice
	 * and endPrice.
	 * 
	 * @param feecode The feecode of the medicine.
	 * @param schedule The schedule number of the medicine.
	 * @param price The price of the medicine.
	 * 
	 * @return Returns the estimated dispensing fee for this medicine, or 0.0 if no rows are present in the 
	 * database for this medicine.
	 */
	public final static double getDispensingFee(String feecode, int schedule, double price) 
	{
		double result = 0d;
		
		if(DispensingFee.feeMap == null)
		{
			try
			{
				// If loading fails the map stays null and the lookup that follows throws a
				// NullPointerException.
				loadFeeMap();
			}
			catch (CacheException e)
			{
				LogUtils.logException(e);
			}
		}
		
		List<DispensingFee> feeList = feeMap.get(feecode);
				
		if(feeList != null)
		{
			loop:
			for(DispensingFee fee : feeList)
			{
				// if it is in the correct range 
				if(fee.startSchedule <= schedule && fee.endSchedule >= schedule)
				{
					if(fee.startPrice <= price && fee.endPrice >= price)
					{
						result = fee.getFee(price);
						break loop;
					}
				}
			}
		}
		
		// The fee is rounded even when no row matched, so that case returns 0.
		result = Utils.roundDecimalValue(result);

		return result;
	}

	/**
	 * Returns all the DispensingFee objects for a feecode.
	 * 
	 * @param feeCode The feecode to get dispensing fees for.
	 * 
	 * @return Returns a list of DispensingFees for that feeCode or null if there are no
	 * DispensingFees for that feecode. Returns a copy of the internal set of DispensingFees.
	 */
	public final static List<DispensingFee> getDispensingFees(String feeCode)
	{
		if(feeMap == null)
		{
			try 
			{
				loadFeeMap();
			}
			catch (CacheException e) 
			{
				LogUtils.logException(e);
			}
		}

		List<DispensingFee> list = feeMap.get(feeCode);
		
		if(list != null)
			list = new ArrayList<DispensingFee>(list);
		
		return list;
	}
	
	/**
	 * Used by <code>getDispensingFee</code> to load the fee classes into a private hashtable for the application to refer to.
	 * 
	 * @throws CacheException If there is a problem accessing the CacheManager.
	 */
	private final static void loadFeeMap() throws CacheException 
	{
		Object[][] result = CacheManager.executeQuery(Strings.getString("DispensingFee.GetAll"));
		// Rows for the same fee code keep their query order, which decides which row wins when
		// ranges overlap.
		DispensingFee.feeMap = new HashMap<String, List<DispensingFee>>(result.length);
		
		for (int row=0; row<result.length; row++)
		{
			String feeCode = SQLUtils.fieldToString(result[row][0]);
			DispensingFee val = createDispensingFee(result[row]);
			List<DispensingFee> list = feeMap.get(feeCode);
			if(list == null)
			{
				list = new ArrayList<DispensingFee>(3);
				feeMap.put(feeCode, list);
			}
			
			list.add(val);
		}
	}

	private final static DispensingFee createDispensingFee(Object[] row)
	{
		DispensingFee fee = new DispensingFee();
		int f = 0;
		// Column order must match the DispensingFee.GetAll query.
		fee.feeCode = SQLUtils.fieldToString(row[f++]);					// feeCode
		fee.tierCode = SQLUtils.fieldToString(row[f++]);					// tierCode
		fee.startSchedule = SQLUtils.fieldToInt(row[f++]);
		fee.endSchedule = SQLUtils.fieldToInt(row[f++]);
		fee.startPrice = SQLUtils.fieldToDouble(row[f++]);
		fee.endPrice = SQLUtils.fieldToDouble(row[f++]);
		fee.fixedFee = SQLUtils.fieldToDouble(row[f++]);
		fee.markup = SQLUtils.fieldToDouble(row[f++]);
		fee.calcType = SQLUtils.fieldToChar(row[f++]);
		fee.cap = SQLUtils.fieldToDouble(row[f++]);
		fee.profFee = SQLUtils.fieldToBoolean(row[f++]);
		fee.level = SQLUtils.fieldToChar(row[f++]);
		
		return fee;
	}
	
	private double getFee(double price)
	{
		double result= 0;
		switch(calcType)
		{
			case 'D':	
				//((price-fixed)*(1+markup))-price
				result = ((price-fixedFee)*(1+markup/100));
				break;
			case 'S': 
				//(price*(1+markup)+fixed)-price
				result = price*(1+markup/100)+fixedFee;
				break;
			default:
				//((price+fixed)*(1+markup))-price
				result = (price+fixedFee)*(1+markup/100);
				break;
		}

		// Only the amount above the price is the fee, kept between 0 and cap; a cap of 0 always
		// gives 0.
		result = Math.min(cap, Math.max(0, result - price));

		return result;
	}

	public char getCalcType()
	{
		return calcType;
	}

	public double getCap()
	{
		return cap;
	}

	public double getEndPrice()
	{
		return endPrice;
	}

	public int getEndSchedule()
	{
		return endSchedule;
	}

	public double getFixedFee()
	{
		return fixedFee;
	}

	public double getMarkup()
	{
		return markup;
	}

	public double getStartPrice()
	{
		return startPrice;
	}

	public int getStartSchedule()
	{
		return startSchedule;
	}	
}
