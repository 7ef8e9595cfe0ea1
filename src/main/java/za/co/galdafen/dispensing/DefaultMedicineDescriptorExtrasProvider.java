/*
 * Supplies extra data for medicine descriptors, keyed by string; the only value filled here is the
 * average unit price from MedicineDescriptorUtils. The batch getExtras copies the collection to an
 * array, fetches all prices in one call, then hands each descriptor its own map through the
 * callback. The single form does the same for one descriptor and returns the map.
 */
package za.co.galdafen.dispensing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.data.MedicineDescriptor;

public class DefaultMedicineDescriptorExtrasProvider implements MedicineDescriptorExtrasProvider
{
	public static final String KEY_AVERAGE_UNIT_PRICE = "averageUnitPrice";
	public static final String KEY_ICON_INDICATORS = "iconIndicators";
	
	/**
	 * Ranks a price against normal. The level is the signed distance from normal, for example
	 * VERY_HIGH is 2 and VERY_LOW is -2, and toString gives the display label.
	 */
	public static enum PriceLevel 
	{
		VERY_HIGH(2,"Very High"),
		HIGH(1,"High"),
		NORMAL(0,"Normal"),
		LOW(-1,"Low"),
		VERY_LOW(-2,"Very Low");
		
		private int level;
		private String description;
		
		private PriceLevel(int level, String desc)
		{
			this.level = level;
			this.description = desc;
		}
		
		@Override
		public String toString()
		{
			return this.description;
		}
		
		/**
		 * Returns a value indicating the distance of the price from normal.
		 * 
		 * @return Returns 1 or 2 for higher prices than normal or -1,-2 for lower than normal.
		 */
		public int getLevel()
		{
			return level;
		}
	}
	
	public DefaultMedicineDescriptorExtrasProvider()
	{
		
	}
	
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.dispensing.MedicineDescriptorExtrasProvider#getExtras(java.util.Collection, za.co.galdafen.dispensing.ExtrasProvider.Callback)
	 */
	@Override
	public void getExtras(Collection<MedicineDescriptor> descriptors, ExtrasProvider.Callback<MedicineDescriptor> callback)
	{
		MedicineDescriptor[] tmpList = descriptors.toArray(new MedicineDescriptor[descriptors.size()]);
		
		Map<MedicineDescriptor,Double> prices = MedicineDescriptorUtils.getAverageMedicinePrice(tmpList);
		
		for(MedicineDescriptor currM: tmpList)
		{
			Map<String, Object> extras = new HashMap<String, Object>();
			
			// A descriptor without a price gets no entry under this key rather than a null value,
			// so callers should test for the key.
			if(prices.containsKey(currM))
				extras.put(KEY_AVERAGE_UNIT_PRICE, prices.get(currM));
			
			callback.call(currM, extras);
		}
		
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.dispensing.MedicineDescriptorExtrasProvider#getExtras(za.co.galdafen.data.MedicineDescriptor)
	 */
	@Override
	public Map<String, Object> getExtras(MedicineDescriptor med)
	{
		Map<String, Object> extras = new HashMap<String, Object>();
		
		Map<MedicineDescriptor,Double> prices = MedicineDescriptorUtils.getAverageMedicinePrice(new MedicineDescriptor[] { med });
		
		if(prices.containsKey(med))
			extras.put(KEY_AVERAGE_UNIT_PRICE, prices.get(med));

		return extras;
	}
	
}
