/*
 * Supplies the stock extras hasstock and stocklevel for medicine descriptors, either for a batch
 * through a callback or for one descriptor as a returned map. The batch path fetches all stock
 * counts in one call, keyed by NAPPI code and name. The single path walks the medicines matching
 * the descriptor.
 */
package za.co.galdafen.stock;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.dispensing.ExtrasProvider;
import za.co.galdafen.dispensing.MedicineDescriptorExtrasProvider;
import za.co.galdafen.dispensing.MedicineDescriptorUtils;
import za.co.galdafen.utils.HashPair;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Provides stock information for this stock application. 
 * Extras are:<br/>
 * <ul>
 *   <li><i>hasstock</i>, a boolean, which is <code>true</code> when the
 *   matching stock item has stock on hand</li> 
 *   <li><i>stocklevel</i>, an integer, the remaining stock.</li>
 * </ul>
 */
public class MedicineDescriptorStockExtrasProvider 
	implements MedicineDescriptorExtrasProvider
{

	public static final String STOCK_LEVEL = "stocklevel";
	public static final String HAS_STOCK = "hasstock";

	/**
	 * Calls the callback once per descriptor, in the collection's order. A descriptor with no
	 * stock count still gets a call, with an empty map, which differs from a level of zero.
	 */
	@Override
	public void getExtras(
			final Collection<MedicineDescriptor> descriptors,
			final ExtrasProvider.Callback<MedicineDescriptor> callback
	) {
		final MedicineDescriptor[] descriptorArray =
				descriptors.toArray(new MedicineDescriptor[descriptors.size()]);
		final Map<HashPair<String, String>, Integer> stockLevels =
				StockMedicineDescriptorUtils
				.getStockCountForDescriptors(descriptorArray);
		for (final MedicineDescriptor descriptor : descriptorArray) {
			final Map<String, Object> result = new HashMap<String, Object>();
			// The key pairs getNappi() with getName(); a descriptor whose pair is absent from the
			// map gets no extras.
			final Integer stockLevel =
					stockLevels.get(
							new HashPair<String, String>(
									descriptor.getNappi(),
									descriptor.getName()
							)
					);
			if (stockLevel != null) {
				// A level of 0 or less gives hasstock false.
				result.put(HAS_STOCK, stockLevel > 0);
				result.put(STOCK_LEVEL, stockLevel);
			}
			callback.call(descriptor, result);
		}
	}

	/**
	 * Only medicines that are stock items contribute; with several, the last one's values
	 * overwrite earlier ones. Any exception is logged and whatever was collected so far is
	 * returned.
	 */
	@Override
	public Map<String, Object> getExtras(final MedicineDescriptor descriptor) {
		final Map<String, Object> result = new HashMap<String, Object>();
		try 
		{
			for(Medicine m : MedicineDescriptorUtils.findMedicines(descriptor)){
				if (!StockUtils.isStockItem(m.getFullName())) {
					continue;
				}
				result.put(HAS_STOCK, StockUtils.isInStock(m));
				result.put(STOCK_LEVEL, StockUtils.getStockCountForMedicine(m));
			}
		} catch (Exception e) {
			LogUtils.logException(e);
		}
		return result;
	}

}
