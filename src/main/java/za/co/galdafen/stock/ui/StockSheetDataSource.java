/*
 * Feeds the line items of a StockTake to a JasperReports fill, one item per row, with the practice
 * name available as a field on every row.
 */
package za.co.galdafen.stock.ui;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.stock.StockTake;
import za.co.galdafen.stock.StockTakeLineItem;

class StockSheetDataSource implements JRDataSource {
	private StockTake stockTake;
	/**
	 * Starts at -1, so the first next() call moves to item 0; item fields are valid only after
	 * next() has returned true.
	 */
	private int idx = -1;
	
	protected StockSheetDataSource(StockTake stockTake) {
		this.stockTake = stockTake;
	}
	
	/* (non-Javadoc)
	 * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
	 */
	public Object getFieldValue(JRField field) throws JRException {
		// Checked before the item lookup, so the practice name does not depend on idx.
		if (field.getName().equals("practiceName"))
			return Practice.getInstance().getName();
		StockTakeLineItem item = this.stockTake.getItem(this.idx);
		if (field.getName().equals("stockItem"))
			return item.getDescription();
		if (field.getName().equals("packsize"))
			return item.getStockItem().getMedicine().getDispensingPackSize();
		if (field.getName().equals("qty"))
			return item.getQuantity();
		if (field.getName().equals("min"))
			return item.getStockItem().getMinStockLevel();
		if (field.getName().equals("max"))
			return item.getStockItem().getMaxStockLevel();
		return null;
	}
	
	/* (non-Javadoc)
	 * @see net.sf.jasperreports.engine.JRDataSource#next()
	 */
	public boolean next() throws JRException {
		// Pre-increments, so a stock take with zero items returns false on the first call and no
		// row is read.
		return ++this.idx < this.stockTake.getItemCount();
	}

}
