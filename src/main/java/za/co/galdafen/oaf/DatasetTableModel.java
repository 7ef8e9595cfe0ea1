package za.co.galdafen.oaf;

import java.beans.Beans;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.datamanager.DataSet;

/**
 * Table model listing datasets by id and name, optionally followed by one blank row.
 */
class DatasetTableModel extends AbstractTableModel {
	private DataSet[]			dataset;
	private boolean				b_emptyRowVisible	= true;
	private Comparator<DataSet>	comparator;
	public static final int		COLUMN_ID			= 0;
	public static final int		COLUMN_NAME			= 1;
	public static final String[]	colNames	= {
														Messages.getString("ID"), Messages.getString("Name")
													};	//$NON-NLS-1$ //$NON-NLS-2$

	public DatasetTableModel() {
	}

	public DatasetTableModel(boolean emptyRowVisible) {
		b_emptyRowVisible= emptyRowVisible;
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int columnIndex) {
		return colNames[columnIndex];
	}

	/**
	 * Retrieves the number of columns for this table model.
	 * 
	 * @return The number of columns this model will offer. This call will always return
	 *         {@literal 2} for the current implementation.
	 * @see AbstractTableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return colNames.length;
	}

	/**
	 * Retrieves the number of rows this model will offer.
	 * <p />
	 * If the table displays an empty row then the returned row count will also include the empty row.
	 * However, if no empty row is displayed but the model currently doesn't hold any data then this
	 * method will return a zero count.
	 * 
	 * @return The number of rows offered by the model. If the current model's data contains
	 *         {@literal n} rows then this method will return either {@literal n} if the empty row is
	 *         not to be displayed or {@literal n+1} if an empty row is to be displayed.
	 * @see AbstractTableModel#getRowCount()
	 */
	public int getRowCount() {
		// With the empty row shown, a null dataset still gives one row, and n datasets give n+1.
		if (b_emptyRowVisible)
			return dataset == null ? 1 : dataset.length + 1;
		return dataset == null ? 0 : dataset.length;
	}

	/**
	 * Retrieves the value of the cell.
	 * 
	 * <p>
	 * Ensure that the parameters to this method are within the valid range: <code>
	 * 0 &lt;= row &lt; getRowCount()<br />
	 * 0 &lt;= column &lt; getColumnCount()
	 * </code>
	 * </p>
	 * 
	 * @param row
	 *            The row for which the value must be returned.
	 * @param column
	 *            The column for which the value must be returned.
	 * @return The appropriate member from the object in the location identified by the
	 *         <code>row</code> parameter. Or <code><b>null</b></code> if the object in that row is <code>
	 *         <b>null</b></code>.
	 * @see AbstractTableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column) {
		DataSet s;
		// Rows at or past the data length, such as the trailing empty row, yield null in every
		// column.
		if (dataset == null || row >= dataset.length)
			return null;
		s= dataset[row];
		if (s == null)
			return null;
		switch (column) {
			case COLUMN_ID:
				return s.getId();
			case COLUMN_NAME:
				return s.getName();
			default:
				return null;
		}
	}

	public void setDataSets(DataSet[] dsets) {
		// At design time the model keeps no data so builders show an empty table.
		if (Beans.isDesignTime())
			return;
		this.dataset= dsets;
		// Sorting happens in place on the caller's array, ordered by ascending id; a null id or
		// null element would throw here.
		if (dataset != null)
			Arrays.sort(dataset, getComparator());
		this.fireTableDataChanged();
	}

	/**
	 * The comparator is created on first use and reused afterwards.
	 */
	private Comparator<DataSet> getComparator() {
		if (comparator == null) {
			comparator= new Comparator<DataSet>() {
				public int compare(DataSet o1, DataSet o2) {
					return o1.getId().compareTo(o2.getId());
				}
			};
		}
		return comparator;
	}

	public DataSet getDataSet(int index) {
		// Out-of-range indexes, including the empty row, return null instead of throwing.
		if (index < 0 || dataset == null || index >= dataset.length)
			return null;
		return dataset[index];
	}

	public boolean isEmptyRowVisible() {
		return b_emptyRowVisible;
	}

	/**
	 * Fires a full data change because the row count changes by one.
	 */
	public void setEmptyRowVisible(boolean visible) {
		this.b_emptyRowVisible= visible;
		this.fireTableDataChanged();
	}
}
