/*
 * Describes one pluggable table column over rows of type T: its name, position, value class and
 * width limits, plus per-cell reading, editing and a numeric value for columns marked summable.
 */
package za.co.galdafen.oaf.components;

import javax.swing.table.TableCellRenderer;

import za.co.galdafen.utils.Copyright;

@Copyright("2007 Example Software Ltd. All rights reserved")
public interface PluginTableColumn<T> {

	String getName();

	int getOrdinal();

	Class<?> getColumnClass();

	Object getValue(int columnIndex, T row);

	Number getSummableValue(int columnIndex, T row);

	boolean isSummable();

	int getMinimumWidth();

	int getMaximumWidth();

	int getPreferredWidth();

	boolean isEditable(int columnIndex, T row);

	void setValue(Object aValue, int rowIndex, int columnIndex);
	
	void setHeaderRenderer(TableCellRenderer renderer);

}
