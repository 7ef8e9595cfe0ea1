package za.co.galdafen.oaf.components;

import java.util.Vector;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.TotallingTableModel;
import za.co.galdafen.utils.Copyright;

/**
 * A default table footer model
 *
 * @see za.co.galdafen.oaf.components.TableFooterModel
 */
@Copyright("2008 Acme Widgets. All rights reserved")
public class DefaultTableFooterModel implements TableFooterModel {
	/** The summable column values */
	private final Vector<Object> values;
	/** The cell classes */
	private final Vector<Class<?>> classes;
	/** The table model */
	private TotallingTableModel tableModel;

	/**
	 * Create a new default table footer model using the specified table model
	 *
	 * @param tm The table model to construct the footer model from
	 */
	public DefaultTableFooterModel(TotallingTableModel tm) {
		values = new Vector<Object>();
		classes = new Vector<Class<?>>();
		tableModel = tm;
		// The model is stored before initialisation so recalculate later works on the same model.
		// A null model leaves the footer with zero columns.
		initializeFromTableModel(tm);
	}

	/**
	 * Initialize the footer model using the provided table model
	 *
	 * @param tm The table model
	 */
	protected void initializeFromTableModel(TotallingTableModel tm) {
		if (tm != null) {
			for (int i = 0; i < tm.getColumnCount(); i++) {
				if (tm.isColumnSummable(i)) {
					// Summable columns start at 0 and report the table's column class; others hold
					// null and report Object.
					values.add(Double.valueOf(0d));
					classes.add(tm.getColumnClass(i));
				} else {
					values.add(null);
					classes.add(Object.class);
				}
			}
			calculateFromModel(tm);
		}
	}

	/**
	 * Calculate the cell values using the provided table model
	 *
	 * @param tm The table model
	 */
	protected void calculateFromModel(TotallingTableModel tm) {
		try {
			for (int col = 0; col < tm.getColumnCount(); col++) {
				if (tm.isColumnSummable(col)) {
					// Each summable total is reset before summing so repeated recalculation does
					// not accumulate.
					values.setElementAt(Double.valueOf(0d), col);
					for (int row = 0; row < tm.getRowCount(); row++) {
						Number i = tm.getSummableCellValue(row, col);
						// Null and NaN cells are skipped, so cells 2.0, null and NaN total 2.0.
						if (i != null && !Double.isNaN(i.doubleValue())) {
							Double d = Double.valueOf(i.doubleValue() + ((Number) values.get(col)).doubleValue());
							values.setElementAt(d, col);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any error, including a column count that changed since construction, is shown to the
			// user and leaves partial totals.
			Application.showException(ex);
		}
	}

	/**
	 * @see za.co.galdafen.oaf.components.TableFooterModel#getColumnCount()
	 */
	public int getColumnCount() {
		return values == null ? 0 : values.size();
	}

	/**
	 * @see za.co.galdafen.oaf.components.TableFooterModel#getValue(int)
	 */
	public Object getValue(int column) {
		// Values is final and always set, so the null branch never runs.
		return values == null ? Double.valueOf(0d) : values.get(column);
	}

	/**
	 * @see za.co.galdafen.oaf.components.TableFooterModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(int column) {
		// Throws for a column outside the range captured at construction.
		return classes.get(column);
	}

	/**
	 * @see za.co.galdafen.oaf.components.TableFooterModel#recalculate()
	 */
	public void recalculate() {
		calculateFromModel(tableModel);
	}
}
