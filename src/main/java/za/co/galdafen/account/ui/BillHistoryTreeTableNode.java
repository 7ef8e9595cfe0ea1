/*
 * Shows one BillHistoryTableModel.Entry, held as the node's user object, across nine read-only
 * tree table columns, giving the same fields as the model but with the date formatted as text.
 */
package za.co.galdafen.account.ui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

public class BillHistoryTreeTableNode extends AbstractMutableTreeTableNode
{
	/**
	 * Each node holds its own formatter, producing the day, the abbreviated month name and a
	 * four-digit year.
	 */
	private DateFormat	sdf	= new SimpleDateFormat("dd-MMM-yyyy");

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode#isEditable(int)
	 */
	@Override
	public boolean isEditable(int column)
	{
		return false;
	}

	public int getColumnCount()
	{
		return 9;
	}

	public Object getValueAt(int column)
	{
		BillHistoryTableModel.Entry record = (BillHistoryTableModel.Entry) getUserObject();
		// A node with no user object shows empty cells in every column.
		if (record != null)
		{
			switch (column)
			{
				case BillHistoryTableModel.COLUMN_WARNING:
					return record.warningLabel;
				case BillHistoryTableModel.COLUMN_DATE:
					return record.date == null ? null : sdf.format(record.date);
				case BillHistoryTableModel.COLUMN_TYPEDESC:
					return record.typeDesc;
				case BillHistoryTableModel.COLUMN_CODE:
					return record.code;
				case BillHistoryTableModel.COLUMN_DESCRIPTION:
					return record.description;
				case BillHistoryTableModel.COLUMN_REF:
					return record.ref;
				case BillHistoryTableModel.COLUMN_AMOUNT:
					return record.amount;
				case BillHistoryTableModel.COLUMN_MA_AMOUNT:
					return record.ma_Amount;
				case BillHistoryTableModel.COLUMN_PA_AMOUNT:
					return record.pa_Amount;
			}
		}
		return null;
	}

	/**
	 * Edits are ignored, and isEditable returns false for every column.
	 */
	public void setValueAt(Object value, int column)
	{
	}

}
