/*
 * Edits the list of referring doctors in a table whose three columns each use an upper-case text
 * editor with its own length limit. The RefDrTableModel is built from
 * ReferringDoctor.getAllReferringDoctors while the table is being created. validateAll asks the
 * model to validate and, on failure, moves editing, selection and focus to the cell the exception
 * names. commit calls write on each table row, and a failure on one row does not stop the others.
 */
package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

final class RefDoctorPanel extends JPanel {
	

	/**
	 * Chooses an upper-case editor by model column: 50 characters for the name, 15 for each of the
	 * two numbers, and the inherited textCellEditor for any other column.
	 */
	private static final class SettingsCellEditor extends ValidatingCellEditor {

		private UppercaseTextCellEditor nameEditor = new UppercaseTextCellEditor();
		private UppercaseTextCellEditor mpEditor;
		private UppercaseTextCellEditor pracEditor;
		
		private SettingsCellEditor(ValidatingTableModel model) {
			super(model);
			UppercaseDocument document = new UppercaseDocument(50);
			nameEditor.setDocument(document);
			
			document = new UppercaseDocument(15);
			mpEditor = new UppercaseTextCellEditor();
			mpEditor.setDocument(document);
			
			document = new UppercaseDocument(15);
			pracEditor = new UppercaseTextCellEditor();
			pracEditor.setDocument(document);
		}

		protected TableCellEditor getCellEditor(int row, int column) {
			// Converts the view index to a model index when a table is set, so reordered columns
			// still get the right editor.
			if(table != null)
				column = table.convertColumnIndexToModel(column);
			// model columns: 0 name, 1 MP number, 2 practice number
			switch(column){
				case 0:return nameEditor;
				case 1:return mpEditor;
				case 2:return pracEditor;
				default:return textCellEditor;
			}		
		}	

	}
	   
	private JScrollPane scrollPane = null;
	
	private MesTable settingsTable = null;
	private RefDrTableModel tableModel;
	

	/**
	 * This is the default constructor
	 */
	public RefDoctorPanel() {
		super();
		initialize();
	}

	private void initialize() {
		this.setLayout(new BorderLayout(3, 3));
		this.add(getScrollPane(), BorderLayout.CENTER);
	}

	/**
	 *	This method initializes scrollPane	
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
	 *	This method initializes settingsTable	
	 * 	
	 * @return za.co.galdafen.ui.MesTable	
	 */
	private MesTable getSettingsTable() {
		if (settingsTable == null) {
			settingsTable = new MesTable();
			// getTableModel passes settingsTable to the model, and the field has already been
			// assigned on the line above.
			settingsTable.setModel(getTableModel());
			
			settingsTable.setRowSelectionAllowed(false);
			settingsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			settingsTable.setAutoResizeMode(MesTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			// One editor instance serves as both the table's editor and the default editor for
			// String cells.
			SettingsCellEditor cellEditor = new SettingsCellEditor(tableModel);
			settingsTable.setCellEditor(cellEditor);
			settingsTable.setDefaultEditor(String.class, cellEditor);
			settingsTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer());
			
			TableColumnModel tcm = settingsTable.getColumnModel();
			
			// Minimum widths equal the preferred widths, so subsequent-column resizing cannot
			// shrink these columns below them.
			tcm.getColumn(0).setPreferredWidth(300);
			tcm.getColumn(0).setMinWidth(300);
			tcm.getColumn(1).setPreferredWidth(80);
			tcm.getColumn(1).setMinWidth(80);
			tcm.getColumn(2).setPreferredWidth(80);
			tcm.getColumn(2).setMinWidth(80);

			
		}
		return settingsTable;
	}
	
	private RefDrTableModel getTableModel(){
		if(tableModel == null){
			// On a CacheException the error is only logged and null is returned.
			try {
				tableModel = new RefDrTableModel(ReferringDoctor.getAllReferringDoctors(),settingsTable);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
		return tableModel;
	}
	
	public ReferringDoctor[] getReferring() {
		return tableModel.getRefDocs();
	}

	public boolean validateAll() {
		try {
			// Any failure arrives as ProcedurePricesTableModel.FieldValidationException, which
			// carries the failing row and column.
			tableModel.validate();
		} catch (ProcedurePricesTableModel.FieldValidationException e) {
			GaldaFen.showValidationError(e.getMessage());
			int row = e.getRow();
			int column = e.getColumn();
			// Opens the failing cell for editing and selects its row and column, so the user lands
			// on the value to correct.
			settingsTable.editCellAt(row, column);
			settingsTable.getSelectionModel().setSelectionInterval(row, row);
			settingsTable.getColumnModel().getSelectionModel().setSelectionInterval(column, column);
			settingsTable.requestFocus();
			return false;
		}
		return true;
	}

	public void commit()  {
		ReferringDoctor[] deletes = null;
		try {
			// Loads the doctors currently held in the cache. If loading fails, the list below
			// starts empty.
			deletes = ReferringDoctor.getAllReferringDoctors();
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		ArrayList<ReferringDoctor> notDeleted = new ArrayList<ReferringDoctor>();
		if(deletes != null)
			for (int i = 0; i < deletes.length; i++) {
				notDeleted.add(deletes[i]);
			}
		ReferringDoctor[] current = tableModel.getRefDocs();
		for (int i = 0; i < current.length; i++) {
			// Removes each table row from the cached list using equals. After the loop, notDeleted
			// holds the cached doctors that no row matches.
			if(notDeleted.contains(current[i]))
				notDeleted.remove(current[i]);
			try {
				// Write failures are logged and the loop moves on, so the remaining rows are still
				// written.
				current[i].write();
			} catch (ValidationException e) {
				LogUtils.logException(e);
			} catch (IOException e) {
				LogUtils.logException(e);
			}
		}
		
		
	}

}
