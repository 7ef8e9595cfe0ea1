/*
 * Shows user admin fees in a four-column editable table backed by UserAdminFeesTableModel, with
 * column-specific editors and renderers, and saves them. validateAll checks each row's code and
 * description and stops at the first problem with a message. commitChanges runs validateAll and
 * then writes each row whose code is not blank. The constructor builds the table before wrapping
 * it in a scroll pane and refreshing, because both steps use fields that the builder sets.
 */
package za.co.galdafen.practice.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.billing.UserAdminFee;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.ValidatingCellEditor;

public class UserAdminFeesMaintenancePanel extends JPanel {
	
	private MesTable adminFeesTable;

	private UserAdminFeesTableModel userAdminFeesTableModel;
	
	private AdminFeeCellEditor itemCellEditor;
	
	/**
	 * Preferred widths for columns 0 to 3. The loop that applies them fetches columns by this
	 * array's length, so the model must supply at least four columns.
	 */
	private static final int[] colWidths = { 50, 400, 100, 50 };

	public UserAdminFeesMaintenancePanel() {

		setLayout(new BorderLayout());
		// Called for its side effect: it sets adminFeesTable and userAdminFeesTableModel, which
		// the following lines use.
		getAdminFeeTable();
		
		add(new JScrollPane(adminFeesTable), BorderLayout.CENTER);
		
		refresh();
	}
	
   	private MesTable getAdminFeeTable() {
	
	if (adminFeesTable == null) {
		
		adminFeesTable = new MesTable(userAdminFeesTableModel = new UserAdminFeesTableModel());
		
	    adminFeesTable.setColumnSelectionAllowed(false);
		adminFeesTable.setRowSelectionAllowed(false);
		adminFeesTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		
		itemCellEditor = new AdminFeeCellEditor(userAdminFeesTableModel);
		
		adminFeesTable.getTableHeader().setReorderingAllowed(false);
		adminFeesTable.setCellEditor(itemCellEditor);
		// The same column-aware editor is registered for String, Double and Boolean cells, and it
		// chooses the real editor by column index.
		adminFeesTable.setDefaultEditor(String.class, itemCellEditor);
		adminFeesTable.setDefaultEditor(Double.class, itemCellEditor);
		adminFeesTable.setDefaultEditor(Boolean.class, itemCellEditor);

		adminFeesTable.setDefaultRenderer(Double.class, new DecimalCellRenderer(){
			// Integers are shown through toString without decimal formatting, other numbers use
			// DecimalCellRenderer's formatting, and null becomes an empty cell.
			protected void setValue(Object o) {
				if (o instanceof Integer) setText(o.toString());
				else if (o instanceof Number) super.setValue(o);
				else setText(o == null ? "" : o.toString());
			}
		});
				
		// Columns 0 and 3 are centred; column 2 uses the decimal renderer whatever class the model
		// reports for it.
		adminFeesTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
				JLabel label = (JLabel)super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
				label.setHorizontalAlignment(JLabel.CENTER);
				return label;
		}});
				
		adminFeesTable.getColumnModel().getColumn(3).setCellRenderer(new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
				JLabel label = (JLabel)super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
				label.setHorizontalAlignment(JLabel.CENTER);
				return label;
		}});
			
		adminFeesTable.getColumnModel().getColumn(2).setCellRenderer(new DecimalCellRenderer());
		
		for(int i = 0;i < colWidths.length;i++)
			adminFeesTable.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
	 }
		
		return adminFeesTable;
  }
  
    final void refresh() {
      	// Only notifies listeners that all rows may have changed, so the table redraws from the
      	// model.
      	userAdminFeesTableModel.fireTableDataChanged();
	}
    
	/**
	 * Rules for each non-null row: the code must be non-null; a blank code is rejected only when
	 * the description is non-blank; a non-null description must not be blank. For example, code ""
	 * with a null description passes and is then skipped by commitChanges, while code " " with
	 * description "Fee" fails.
	 */
	public boolean validateAll(boolean check) {

		for (int i = 0; i < userAdminFeesTableModel.getRowCount(); i++) {
			UserAdminFee row = userAdminFeesTableModel.getUserAdminFee(i);
			if (row != null) {
				if (row.getCode() == null) {
					GaldaFen.showValidationError("Please enter an Admin Fee Code");
					return false;
				}
				if (row.getCode().trim().length() < 1 && row.getDescription() != null && row.getDescription().trim().length() > 0) {
					GaldaFen.showValidationError("Admin fee code must not be spaces");
					return false;
				}
				if (row.getDescription() != null && row.getDescription().trim().length() < 1) {
					GaldaFen.showValidationError("All Admin Fees Must have a Description");
					return false;
				}
			}
		}
		return true;
	}
    
    public boolean commitChanges() throws IOException {

		if (!validateAll(true)) {
			return false;
		}

		// Validation guarantees a non-null code for each non-null row, so trim cannot throw here.
		// An IOException from write stops the loop and propagates, and rows written before it stay
		// written.
		for (int i = 0; i < userAdminFeesTableModel.getRowCount(); i++) {
			final UserAdminFee admfee = userAdminFeesTableModel.getUserAdminFee(i);
			if (admfee != null && admfee.getCode().trim().length() > 0) {
				admfee.write();
			}
		}
		return true;
	}
    
    public void activate() {
    	
    	adminFeesTable.requestFocus();	
    }
    
	/**
	 * Class AdminFeeCellEditor.
	 */
	private static final class AdminFeeCellEditor extends ValidatingCellEditor {

		public AdminFeeCellEditor(ValidatingTableModel tableModel) {
			super(tableModel);
		}


		/**
		 * The editors are fields inherited from ValidatingCellEditor; any column outside 0 to 3
		 * falls back to the text editor.
		 */
		protected TableCellEditor getCellEditor(int row, int col) {
			switch (col) {
			case 0:
				return textCellEditor;
			case 1:
				return textCellEditor;
			case 2:
				return decimalCellEditor;
			case 3:
				return booleanEditor;
			default:
				return textCellEditor;
			}

		}
		
		public boolean stopCellEditing() {
			return super.stopCellEditing();
		}
	}
}
