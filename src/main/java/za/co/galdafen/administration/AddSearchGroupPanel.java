/*
 * Swing panel that lists every search group in one editable five-column table, with an editor
 * chosen per column. The panel creates its scroll pane, table and table model lazily, in that
 * order, from the constructor. The owning step calls validateAll before reading getSearchGroups.
 * On a failed check, the table moves the user onto the offending cell.
 */
package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.billing.SearchGroup;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.ui.LookupController;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.ProcListLookup;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;

/**
 * UI for the SearchGroup editor.
 * 
 * 
 */
public class AddSearchGroupPanel extends JPanel {
	/**
	 * Returns a different editor for each model column, so that each column gets its own length
	 * limit or lookup.
	 */
	private static final class SettingsCellEditor extends ValidatingCellEditor {
		private UppercaseTextCellEditor nameEditor, codeEditor, descriptionEditor;

		private ProcListEditor procListEditor;

		/**
		 * @param tableModel
		 */
		private SettingsCellEditor(ValidatingTableModel tableModel) {
			super(tableModel);
			codeEditor = new UppercaseTextCellEditor();
			// Code text is uppercased and held to 10 characters. The name editor below allows 25,
			// and the description editor has no limit set here.
			codeEditor.setDocument(new UppercaseDocument(10));
			nameEditor = new UppercaseTextCellEditor();
			nameEditor.setDocument(new UppercaseDocument(25));
			descriptionEditor = new UppercaseTextCellEditor();
			procListEditor = new ProcListEditor();
		}

		protected TableCellEditor getCellEditor(int row, int column) {
			// Maps the view column back to the model index, so the right editor is still used if
			// the user drags columns into another order.
			if (table != null)
				column = table.convertColumnIndexToModel(column);
			switch (column) {
			case COLUMN_CODE:
				return codeEditor;
			case COLUMN_GROUPNAME:
				return nameEditor;
			case COLUMN_DESC:
				return descriptionEditor;
			case COLUMN_PROC_LIST:
				return procListEditor;
			// The type column reuses the code editor, so it shares the same 10-character uppercase
			// limit.
			case COLUMN_TYPE:
				return codeEditor;
			}
			// Falls back to the superclass's text editor for any column not listed.
			return textCellEditor;
		}
	}

	private JScrollPane scrollPane = null;

	private MesTable settingsTable = null;

	private SearchGroupTableModel tableModel;

	/**
	 * Model column indexes, used both for editor selection and for setting column widths.
	 */
	public static final int COLUMN_GROUPNAME = 0;

	public static final int COLUMN_TYPE = 1;

	public static final int COLUMN_PROC_LIST = 2;

	public static final int COLUMN_CODE = 3;

	public static final int COLUMN_DESC = 4;

	/**
	 * Remembered so that a setEnable call made before the table exists is applied when the table
	 * is built.
	 */
	private boolean enable = true;

	/**
	 * This is the default constructor
	 */
	public AddSearchGroupPanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setLayout(new BorderLayout(3, 3));
		this.add(getScrollPane(), BorderLayout.CENTER);
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getSettingsTable());
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}
		return scrollPane;
	}

	/**
	 * This method initializes settingsTable
	 * 
	 * @return MesTable
	 */
	private MesTable getSettingsTable() {
		if (settingsTable == null) {
			settingsTable = new MesTable();
			// settingsTable is assigned just above, so getTableModel passes a non-null table to
			// the new model.
			settingsTable.setModel(getTableModel());
			settingsTable.setRowSelectionAllowed(false);
			settingsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			settingsTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			settingsTable.getTableHeader().setPreferredSize(new Dimension(300, 30));
			// One validating editor serves as the table's editor and as the default for both
			// Integer and String cells.
			SettingsCellEditor cellEditor = new SettingsCellEditor(tableModel);
			settingsTable.setCellEditor(cellEditor);
			settingsTable.setDefaultEditor(Integer.class, cellEditor);
			settingsTable.setDefaultEditor(String.class, cellEditor);
			settingsTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer());
			settingsTable.setEnabled(enable);

			TableColumnModel colModel = settingsTable.getColumnModel();
			// Widths are set by column-model position, which matches the model indexes only
			// because no columns have been moved yet.
			colModel.getColumn(COLUMN_GROUPNAME).setPreferredWidth(100);
			colModel.getColumn(COLUMN_GROUPNAME).setMinWidth(100);

			colModel.getColumn(COLUMN_TYPE).setPreferredWidth(30);
			colModel.getColumn(COLUMN_TYPE).setMinWidth(30);

			colModel.getColumn(COLUMN_PROC_LIST).setPreferredWidth(10);
			colModel.getColumn(COLUMN_PROC_LIST).setMinWidth(10);

			colModel.getColumn(COLUMN_CODE).setPreferredWidth(20);
			colModel.getColumn(COLUMN_CODE).setMinWidth(20);

			colModel.getColumn(COLUMN_DESC).setPreferredWidth(260);
			colModel.getColumn(COLUMN_DESC).setMinWidth(260);

			// Deferred with invokeLater so that focus goes to the name cell of the last row once
			// the table is displayed.
			SwingUtilities.invokeLater(new TableFocusSetter(settingsTable, tableModel.getRowCount() - 1,
					COLUMN_GROUPNAME));
		}

		return settingsTable;
	}

	/**
	 * This method initializes tableModel
	 * 
	 * @return SearchGroupTableModel
	 */
	private SearchGroupTableModel getTableModel() {
		// Loads every stored search group once. Later edits live only in this model until the step
		// commits.
		if (tableModel == null)
			tableModel = new SearchGroupTableModel(SearchGroup.getAll(), settingsTable);
		return tableModel;
	}

	/**
	 * Shows the text of the selected procedure-list item but reports its key as the cell value.
	 */
	private static class ProcListEditor extends UppercaseTextCellEditor {
		private ProcListLookup lookup;

		public Object getCellEditorValue() {
			return lookup.getSelectedObjectKey();
		}

		/**
		 * Selects the lookup entry for the stored key first, then shows that entry's text in the
		 * field.
		 */
		public void setCellEditorValue(Object value) {
			lookup.selectItem(value);
			super.setCellEditorValue(lookup.getSelectedText());
		}

		public ProcListEditor() {
			Dimension dim = new Dimension(60, 0);
			lookup = new ProcListLookup(dim);
			// Ties the lookup popup to the inherited text field.
			new LookupController(super.editor, lookup, 0, 0);
			lookup.setFixedList(false);
		}
	}

	public SearchGroup[] getSearchGroups() {
		return tableModel.getSearchGroups();
	}

	/**
	 * On the first failing field, shows the message, starts editing that cell, selects its row and
	 * column, focuses the table and returns false.
	 */
	public boolean validateAll() {
		try {
			tableModel.validate();
		} catch (SearchGroupTableModel.FieldValidationException e) {
			GaldaFen.showValidationError(e.getMessage());
			int row = e.getRow();
			int col = e.getColumn();
			settingsTable.editCellAt(row, col);
			settingsTable.getSelectionModel().setSelectionInterval(row, row);
			settingsTable.getColumnModel().getSelectionModel().setSelectionInterval(col, col);
			settingsTable.requestFocus();
			return false;
		}
		return true;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
		if (settingsTable != null)
			settingsTable.setEnabled(enable);
	}
}
