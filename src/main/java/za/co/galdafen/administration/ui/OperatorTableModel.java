/*
 * Presents an array of operators as two string columns: the name, and an Active flag shown as Y or
 * N. By default it adds one trailing empty row after the operators. getValueAt and getOperator
 * return null for that row and for any row past the array. setOperators replaces the whole array
 * and fires a data-change event, except at design time.
 */
package za.co.galdafen.administration.ui;

import java.beans.Beans;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.Operator;

public class OperatorTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	private Operator operators[] = null;
	private boolean emptyRowVisible = true;
	
	public static final int COLUMN_DESC = 0;
	public static final int COLUMN_ACTIVE = 1;
	
	public static final String colNames[] = { "Operator", "Active" };

	public OperatorTableModel()
	{
	}

	public OperatorTableModel(boolean emptyRowVisible)
	{
		this.emptyRowVisible = emptyRowVisible;
	}
	
	@Override
	public String getColumnName(int column) {
		return colNames[column];
	}
	
	@Override
	public int getColumnCount()
	{
		return colNames.length;
	}

	@Override
	public int getRowCount()
	{
		// With 3 operators and the empty row visible this returns 4, and the empty row is index 3.
		// With no array loaded it returns 1, or 0 when the empty row is off.
		if (emptyRowVisible)
			return 1 + (operators == null ? 0 : operators.length);
		else
			return (operators == null ? 0 : operators.length);
	}
	
	@Override
	public Object getValueAt(int row, int col)
	{
		if (operators != null && row < operators.length)
		{
			Operator op = operators[row];
			
			switch (col)
			{
			case COLUMN_DESC:
				return op == null ? null : op.getName();
			case COLUMN_ACTIVE:
				// Null array entries give null cells rather than throwing.
				return op == null ? null : op.isActive()?"Y":"N";
			}
		}

		return null;
	}

	public void setOperators(Operator[] operators)
	{
		if (Beans.isDesignTime())
			return;

		this.operators = operators;
		fireTableDataChanged();
	}

	@Override
	public Class<?> getColumnClass(int column) 
	{
		return String.class;
	}

	public boolean isEmptyRowVisible()
	{
		return emptyRowVisible;
	}

	public void setEmptyRowVisible(boolean emptyRowVisible)
	{
		this.emptyRowVisible = emptyRowVisible;
		fireTableDataChanged();
	}

	public Operator getOperator(int row)
	{
		if (operators != null && row >= 0 && row < operators.length)
		{
			return operators[row];
		}

		return null;
	}

}
