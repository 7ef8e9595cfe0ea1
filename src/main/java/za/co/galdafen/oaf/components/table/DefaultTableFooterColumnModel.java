package za.co.galdafen.oaf.components.table;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 * @see TableFooterColumnModel
 * @see TableFooterColumn
 * @see JTableFooter
 */
public class DefaultTableFooterColumnModel implements TableFooterColumnModel {

	/** The columns in this model. */
	protected Vector<TableFooterColumn> columns;

	/** A listener. */
	protected EventListenerList listenerList = new EventListenerList();
/**
 * @see TableFooterColumnModel
 * @see TableFooterColumn
 * @see JTableFooter
 */
public DefaultTableFooterColumnModel() {
	super();
	this.columns = new Vector<TableFooterColumn>();
}
/**
 * @param column TableFooterColumn
 */
public void addColumn(TableFooterColumn column) {

	// Nulls are refused here, but insertColumnAt does not check for them.
	if (column == null) throw new IllegalArgumentException("Object is null");

	this.columns.addElement(column);
}
/**
 * @return TableFooter column
 * @param columnIndex the column index
 */
public TableFooterColumn getColumn(int columnIndex) {

	return this.columns.elementAt(columnIndex);
}
/**
 * @return the number of columns
 */
public int getColumnCount() {
	return this.columns.size();
}
/**
 * @return an enumeration of the columns
 */
public Enumeration<TableFooterColumn> getColumns() {

	return this.columns.elements();

}
/**
 * @param column TableFooterColumn
 */
public void removeColumn(TableFooterColumn column) {

	// Only the first occurrence is removed if a column was added twice. An unknown column is
	// ignored.
	int columnIndex = this.columns.indexOf(column);

	if (columnIndex != -1) {
		this.columns.removeElementAt(columnIndex);
	}
}
/**
 * @param column TableFooterColumn
 * @param columnIndex int
 */
public void insertColumnAt(TableFooterColumn column, int columnIndex) {
	this.columns.insertElementAt(column, columnIndex);
}

public void moveColumn(int fromViewIndex, int toViewIndex) {
	
	synchronized (this.columns) {
		// The element is removed first, so toViewIndex refers to positions after removal; both
		// indices must be within range or an ArrayIndexOutOfBoundsException is thrown.
		this.columns.insertElementAt(this.columns.remove(fromViewIndex), toViewIndex);
	}
	
}
}
