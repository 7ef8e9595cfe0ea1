/*
 * Validates a list of stock transactions, set through setArrayList, and collects errors and
 * warnings per transaction in a ValidationResult. NaN in packs, loose, minimum or maximum stock
 * level means the value was not entered.
 */
package za.co.galdafen.stock;

import com.jgoodies.validation.ValidationResult;

import java.util.ArrayList;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;

public class SetStockTranValidation {

	/**
	 * Must be set before validate, which reads it without a null check.
	 */
	protected ArrayList<StockTransaction> items;
	
	public void setArrayList(ArrayList<StockTransaction> items)
	{
		this.items=items;
	}
	
	public int getSize()
	{
		if (items!=null)
		{
			return items.size();
		}
		else
		{return 0;}
	}
	
	/**
	 * Returns null for a position at or past the end, or when no list is set.
	 */
	public StockTransaction getStockTransaction(int pos)
	{
		if (items!=null && pos<items.size())
		{
			return items.get(pos);
		}
		else
		{
			return null;
		}
	}
	
	public ValidationResult validate() 
	{
		EntityValidationSupport support = new EntityValidationSupport(this,
				"trnValidation");
		
		//Loop though the array
		for (int i=0; i<items.size();i++)
		{
			StockTransaction item=items.get(i);
			
			if(item.productName == null)
			{
				support.addError(item, "goods", "No Goods name");
			}
			
			if(!CacheManager.exists("MED007", 
			        "NAME", 
			        SQLUtils.valueToParam(item.productName)))
			{
				support.addError(item, "goods", "Goods do not exist.");
			}
			
			Medicine m =  item.stockItem == null ? null : item.stockItem.getMedicine();
			
			if(m == null)
			{
				support.addError(item, "variant", "Variant does not exist.");
			}
			
			// Each check skips a NaN on its own side but compares with the other side. Minimum 10
			// with maximum 5 gives both errors, while a NaN on either side gives neither, because
			// NaN comparisons are false.
			if(!Double.isNaN (item.getMinStockLevel()) && item.getMinStockLevel() > item.getMaxStockLevel())
			{
				support.addError(item, "min", "Minimum Stock Level cannot be more than Maximum Stock Level");
			}
			
			if(!Double.isNaN (item.getMaxStockLevel()) && item.getMaxStockLevel() < item.getMinStockLevel())
			{
				support.addError(item, "max", "Maximum Stock Level cannot be less than Minimum Stock Level");
			}
			
			// A negative reason id means no adjustment type was picked.
			if(item.getReasonId() < 0)
			{
				support.addError(item, "reason", "An Adjustment Type must be selected");
			}
			
			// Packs and loose amounts are only checked once the medicine is known, since the
			// messages name it; missing stock levels are only warnings.
			if(m != null)
			{
				if (Double.isNaN(item.getPacks()))
				{
					support.addError(item, "packs", "No packs have been entered for "+m.getFullName());
				}
				
				if (Double.isNaN(item.getLoose()))
				{
					support.addError(item, "loose", "No loose amount has been added for"+m.getFullName());
				}

				// Warnings
				if(Double.isNaN(item.getMinStockLevel()))
				{
					support.addWarning(item, "min", "No minimum stock level has been added for "+m.getFullName());
				}
				
				if(Double.isNaN(item.getMaxStockLevel()))
				{
					support.addWarning(item, "max", "No maximum stock level has been added for "+m.getFullName());
				}
			}		
		}
		return support.getResult();
	}
}
