/*
 * Shows the medicine exclusions of one medical-aid option in two stacked tables, with a second
 * table listing the medicines of whichever exclusion is selected. The upper table is fixed to the
 * array given at construction. A selection listener on it asks the upper model for the chosen
 * exclusion and passes it to the lower model's refresh, which reloads the medicines and redraws.
 * Both tables share one array of column widths.
 */
package za.co.galdafen.medicalaids.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.medicalaids.MedicineExclusion;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TitledBorder;

public class ViewOptionExceptionPanel extends JPanel {

	/**
	 * Widths in pixels for column 0 and column 1 of both tables, each of which has exactly two
	 * columns: code 50, description or medicine name 560.
	 */
	private static final int[] colWidths = new int[] { 50, 560 };
	public JTable exceptionTable;
	private JTable medicineExceptionTable;
	/**
	 * Kept so a selected row index can be turned back into its MedicineExclusion.
	 */
	private ExceptionsTableModel tableModel;
	/**
	 * Its contents are replaced on each refresh, so the table object itself is never rebuilt.
	 */
	private MedicineExceptionTableModel medicineExceptionTableModel;

	public ViewOptionExceptionPanel(MedicineExclusion[] exceptionsForOption, Option currentOption) {
		// The title is built from the option's full display name, so currentOption must not be
		// null.
		setBorder(new CompoundBorder(new TitledBorder("Exceptions for " + currentOption.getFullDisplayName()),
				BorderFactory.createEmptyBorder(3, 3, 3, 3)));

		setLayout(new VerticalLayout());

		// No row sorter is set on this table, so a selected view row is also the model row, which
		// refreshMedicinesTable relies on.
		exceptionTable = new JTable(tableModel = new ExceptionsTableModel(exceptionsForOption));
		exceptionTable.setPreferredScrollableViewportSize(new Dimension(200, 150));
		exceptionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		exceptionTable.setColumnSelectionAllowed(false);
		exceptionTable.setRowSelectionAllowed(true);
		exceptionTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent event) {
				// Events fired while a selection is still being dragged are skipped, so the
				// medicines are loaded once when it settles rather than once per step.
				if (!event.getValueIsAdjusting())
					refreshMedicinesTable();

			}
		});
		add(new JScrollPane(exceptionTable));

		// The model starts with no medicines array and so reports zero rows until an exclusion is
		// picked.
		medicineExceptionTable = new JTable(
				medicineExceptionTableModel = new MedicineExceptionTableModel());
		medicineExceptionTable.setPreferredScrollableViewportSize(new Dimension(610, 170));
		medicineExceptionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		medicineExceptionTable.setColumnSelectionAllowed(false);
		medicineExceptionTable.setRowSelectionAllowed(true);
		// Sorting changes only the view order; the model keeps the order in which the exclusion
		// returned its medicines.
		medicineExceptionTable.setAutoCreateRowSorter(true);
		final JScrollPane scrollPane = new JScrollPane(medicineExceptionTable);
		add(scrollPane);

		// Must run after both tables exist, because it reads the column model of each.
		setTableColumnWidths();
	}

	/**
	 * Gives every column its width as both preferred and minimum, so the code column cannot shrink
	 * below 50 and the name column below 560, while either may still grow.
	 */
	private void setTableColumnWidths() {
		final TableColumnModel columnModel = exceptionTable.getColumnModel();
		for (int i = 0; i < colWidths.length; i++) {
			final TableColumn column = columnModel.getColumn(i);
			column.setPreferredWidth(colWidths[i]);
			column.setMinWidth(colWidths[i]);
			if (i > 2)
				column.setMaxWidth(colWidths[i]);
		}

		final TableColumnModel medicineColumnModel = medicineExceptionTable.getColumnModel();
		for (int i = 0; i < colWidths.length; i++) {
			final TableColumn column = medicineColumnModel.getColumn(i);
			column.setPreferredWidth(colWidths[i]);
			column.setMinWidth(colWidths[i]);
			if (i > 2)
				column.setMaxWidth(colWidths[i]);
		}
	}

	/**
	 * When nothing is selected (row -1) the medicine table keeps whatever it last showed.
	 */
	private void refreshMedicinesTable() {
		if (exceptionTable.getSelectedRow() > -1) {
			MedicineExclusion exception = tableModel.getExceptionAt(exceptionTable.getSelectedRow());
			if (exception != null) {
				medicineExceptionTableModel.refresh(exception);
			}
		}
	}

	/**
	 * Read-only model over the exclusion array passed in; the array is never replaced, and its
	 * length sets the row count.
	 */
	private static final class ExceptionsTableModel extends AbstractTableModel {
		private MedicineExclusion[] exceptionsForOption;

		public ExceptionsTableModel(MedicineExclusion[] exceptionsForOption) {
			this.exceptionsForOption = exceptionsForOption;
		}

		private static final String[] colNames = new String[] { "Code", "Description" };

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Column 0 is declared as String; column 1 falls back to the base class, which reports
			// Object.
			return columnIndex == 0 ? String.class : super.getColumnClass(columnIndex);
		}

		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public int getRowCount() {
			return exceptionsForOption.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return exceptionsForOption[rowIndex].getCode();
			case 1:
				return exceptionsForOption[rowIndex].getDescription();
			default:
				return null;
			}
		}

		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}

		/**
		 * Returns null instead of throwing when the index is outside the array, such as -1 for no
		 * selection.
		 */
		public MedicineExclusion getExceptionAt(int rowIndex) {
			return rowIndex >= 0 && rowIndex < exceptionsForOption.length ? exceptionsForOption[rowIndex]
					: null;
		}
	}

	/**
	 * Holds the medicines of the exclusion last passed to refresh; before the first refresh the
	 * array is null.
	 */
	private static final class MedicineExceptionTableModel extends AbstractTableModel {
		private Medicine[] medicines;

		public MedicineExceptionTableModel(Medicine[] medicines) {
			this.medicines = medicines;
		}

		public MedicineExceptionTableModel() {
		}

		private static final String[] colNames = new String[] { "Code", "Medicine" };

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return columnIndex == 0 ? String.class : super.getColumnClass(columnIndex);
		}

		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public int getRowCount() {
			// A null array is reported as zero rows, so the empty table can be drawn before any
			// exclusion is chosen.
			return medicines == null ? 0 : medicines.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return medicines[rowIndex].getCode();
			case 1:
				return medicines[rowIndex].getFullName();
			default:
				return null;
			}
		}

		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}

		/**
		 * If loading throws a CacheException, the error is shown and the previous medicines stay
		 * in place; listeners are notified in both cases, so the table redraws.
		 */
		public void refresh(MedicineExclusion medicineException) {
			try {
				this.medicines = medicineException.getMedicines();
			} catch (CacheException e) {
				GaldaFen.showException(e);
			}
			fireTableDataChanged();
		}
	}
}
