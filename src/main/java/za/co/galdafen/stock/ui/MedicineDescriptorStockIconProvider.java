/*
 * Supplies the tiny "stock" icon for a medicine descriptor, chosen by StockUtils from the view
 * model's "hasstock" extra. If loading the icon fails, the error is logged and the IconInfo is
 * returned with only its id and name set.
 */
package za.co.galdafen.stock.ui;

import java.io.IOException;

import za.co.galdafen.dispensing.ui.AbstractMedicineDescriptorViewModel;
import za.co.galdafen.dispensing.ui.MedicineDescriptorIconProvider;
import za.co.galdafen.oaf.IconInfo;
import za.co.galdafen.stock.StockUtils;
import za.co.galdafen.utils.logging.LogUtils;

public class MedicineDescriptorStockIconProvider 
implements MedicineDescriptorIconProvider
{
	private static final String ID = "stock";
	private static final String NAME = "Stock";
	
	@Override
	public IconInfo getTinyIcon(AbstractMedicineDescriptorViewModel viewModel)
	{
		IconInfo info = new IconInfo();
		info.setId(ID);
		info.setName(NAME);
		try
		{
			info.setIcon(StockUtils.getTinyStockIcon((Boolean)viewModel.getExtra("hasstock")));
		}
		catch (IOException ioe)
		{
			LogUtils.logException(ioe);
		}
		return info;
	}

}
