package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.ui.DateCellEditor;
import za.co.galdafen.ui.LookupController;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;

/**
 * This panel will provide the UI for a user to add, modify and delete the medical aid contracts.
 */
public class ContractSelectionPanel extends JPanel {

	/**
	 * A custom editor to provide the medical aid contract name lookup. This class allows the user to type in the
	 * initial letters and then select from a list.
	 */
	private static class ContractNameEditor extends UppercaseTextCellEditor {

		/**
		 * Supplies the contract key that the table stores, while the editor shows the lookup's
		 * text.
		 */
		private CapitationContractLookup lookup;

		@Override
		public Object getCellEditorValue() {
			// The key of the selected lookup item is returned, not the typed text.
			return lookup.getSelectedObjectKey();
		}

		@Override
		public void setCellEditorValue(Object c) {
			// The lookup item is selected first, so the editor shows its display text and not the
			// raw key.
			lookup.selectItem(c);
			super.setCellEditorValue(lookup.getSelectedText());
		}

		public ContractNameEditor() {
			Dimension d = new Dimension(350, 250);
			lookup = new CapitationContractLookup(d);
			// Connects the text field to the lookup popup, which positions the list as the user
			// types.
			new LookupController(editor, lookup, 0, 0);
			// A non-fixed list lets the lookup filter its entries as the user types.
			lookup.setFixedList(false);
		}
	}

	/**
	 * A custom Cell Editor for the Medical Aid Contracts table.
	 */
	private static final class SettingsCellEditor extends ValidatingCellEditor {

		private ContractNameEditor nameEditor = new ContractNameEditor();
		private DateCellEditor effDateEditor;
		private DateCellEditor discDateEditor;

		private SettingsCellEditor(ValidatingTableModel tableModel) {
			super(tableModel);
			// Contract names are limited to 25 uppercase characters.
			nameEditor.setDocument(new UppercaseDocument(25));
			effDateEditor = new DateCellEditor();
			discDateEditor = new DateCellEditor();
		}

		@Override
		protected TableCellEditor getCellEditor(int row, int column) {
			if (table != null) {
				// The view index is converted to a model index, so moved columns still get the
				// right editor.
				column = table.convertColumnIndexToModel(column);
			}
			switch (column) {
			case COLUMN_NAME:
				return nameEditor;
			case COLUMN_EFF_DATE:
				return effDateEditor;
			case COLUMN_DISC_DATE:
				return discDateEditor;
			}
			// Any column other than name and dates falls back to the plain text editor.
			return textCellEditor;
		}
	}

	private javax.swing.JScrollPane scrollPane = null;

	private MesTable settingsTable = null;

	private MedAidContractSettingsTableModel tableModel;

	public static final int COLUMN_NAME = 0;
	public static final int COLUMN_EFF_DATE = 1;
	public static final int COLUMN_DISC_DATE = 2;

	private boolean enable = true;

	/**
	 * This is the default constructor
	 */
	public ContractSelectionPanel() {
		super();
		initialize();
	}

	/**
	 * Initialize this component.
	 */
	private void initialize() {
		this.setLayout(new BorderLayout(3, 3));
		this.add(getScrollPane(), BorderLayout.CENTER);
	}

	/**
	 * The scroll pane for holding the table.
	 *
	 * @return the scroll pane.
	 */
	private javax.swing.JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new javax.swing.JScrollPane();
			scrollPane.setViewportView(getSettingsTable());
			// The vertical scroll bar is always shown.
			scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}
		return scrollPane;
	}

	/**
	 * The table for displaying the medical aid contract information.
	 */
	private MesTable getSettingsTable() {
		if (settingsTable == null) {
			settingsTable = new MesTable();

			settingsTable.setModel(getTableModel());
			settingsTable.setRowSelectionAllowed(false);
			settingsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			settingsTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			settingsTable.getTableHeader().setPreferredSize(new Dimension(300, 30));

			SettingsCellEditor cellEditor = new SettingsCellEditor(tableModel);
			settingsTable.setCellEditor(cellEditor);
			settingsTable.setDefaultEditor(String.class, cellEditor);
			settingsTable.setDefaultEditor(Date.class, cellEditor);
			settingsTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer());

			// Keeps setEnable called before the table was built in effect.
			settingsTable.setEnabled(enable);

			TableColumnModel columnModel = settingsTable.getColumnModel();
			columnModel.getColumn(COLUMN_NAME).setPreferredWidth(200);
			columnModel.getColumn(COLUMN_NAME).setMinWidth(200);
			columnModel.getColumn(COLUMN_EFF_DATE).setPreferredWidth(50);
			columnModel.getColumn(COLUMN_EFF_DATE).setMinWidth(50);
			columnModel.getColumn(COLUMN_DISC_DATE).setPreferredWidth(50);
			columnModel.getColumn(COLUMN_DISC_DATE).setMinWidth(50);

			// Focus goes to the name cell of the last row after the UI is laid out. With an empty
			// model the row is -1.
			SwingUtilities.invokeLater(new TableFocusSetter(settingsTable, tableModel.getRowCount() - 1,
					COLUMN_NAME));
		}
		return settingsTable;
	}

	/**
	 * The table model for the Medical aid contract info.
	 *
	 * @return the Table Model.
	 */
	private MedAidContractSettingsTableModel getTableModel() {
		if (tableModel == null) {
			// settingsTable is still null here when the model is built from getSettingsTable.
			tableModel = new MedAidContractSettingsTableModel(MedAidContractSetting.getAll(), settingsTable);
		}
		return tableModel;
	}

	/**
	 * Retrieve the list of settings set on this panel.
	 *
	 * @return The medical aid contract settings as a list of objects in an array.
	 */
	public MedAidContractSetting[] getMedAidContractSettings() {
		// Valid only after getSettingsTable has created the model.
		return tableModel.getMedAidContractSettings();
	}

	/**
	 * Validates that all fields of the table are valid.
	 *
	 * @return True if all the fields are valid false otherwise.
	 */
	public boolean validateAll() {

		try {
			tableModel.validate();
			return true;
		} catch (MedAidContractSettingsTableModel.FieldValidationException e) {
			GaldaFen.showValidationError(e.getMessage());
			int row = e.getRow();
			int col = e.getColumn();
			settingsTable.editCellAt(row, col);
			settingsTable.getSelectionModel().setSelectionInterval(row, row);
			settingsTable.getColumnModel().getSelectionModel().setSelectionInterval(col, col);
			settingsTable.requestFocus();
			return false;
		}
	}

	/**
	 * Set to editable or read only depending on flag.
	 *
	 * @param f
	 *            =if true then the panel will be editable else the panel will be read only.
	 */
	public void setEnable(boolean f) {
		// Stored so the table picks it up if it has not been created yet.
		enable = f;
		if (settingsTable != null) {
			settingsTable.setEnabled(f);
		}
	}
}
