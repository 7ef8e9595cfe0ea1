package za.co.galdafen.ui;

import javax.swing.table.AbstractTableModel;

public abstract class ValidatingTableModel extends AbstractTableModel
{
	/**
	 * Lets the model report that a value must be put back to oldValue after setCellValue.
	 */
	protected boolean resetValue; // Set to true if value must be reset after call
	protected Object oldValue;
	
	public abstract boolean setCellValue(Object newVal, int rowIndex, int colIndex);
	
	public boolean resetValue(){ return resetValue;}
	public Object getOldValue(){ return oldValue;}
}
