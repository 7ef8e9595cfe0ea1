/*
 * Row-based source of items and of values looked up by row and column name.
 */
package za.co.galdafen.common.ui;

public interface ChooserModel {
	int getRowCount();
	Object getValue(int rowIndex, String columnName);
	Object getItem(int index);
}
