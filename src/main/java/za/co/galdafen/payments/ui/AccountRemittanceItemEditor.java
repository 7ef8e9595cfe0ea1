/*
 * Provides the cell editor for a remittance allocation table. It edits decimal amounts and turns
 * single key presses into allocation shortcuts. The outer editor lazily creates one DecimalEditor
 * and forwards start, value and stop calls to it. That editor switches between its own text field
 * and a second, wider-bounded editor used only for the write-off column. Each quick-key Action is
 * registered twice: once in the text fields' input and action maps, and once in an EditorDocument
 * filter that drops the same characters so they are never typed into the amount. Every action asks
 * the table model to allocate, copies the model's new value back into the field, then moves focus
 * with TableFocusSetter.
 */
package za.co.galdafen.payments.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.utils.Utils;

final class AccountRemittanceItemEditor extends AbstractCellEditor implements TableCellEditor {

	/**
	 * ActionMap keys that link each quick-key KeyStroke in the input map to its Action. They must
	 * be distinct or one binding would replace another.
	 */
	private static final String 
		ALLOCATE_DEFAULT = "allocate_default", 
		ALLOCATE_BILL = "allocate_bill", 
		ALLOCATE_ALL = "allocate_all", 
		ALLOCATE_OUTSTANDING = "allocate_outstanding", 
		ALLOCATE_PATIENT = "allocate_patient",
		ALLOCATE_MEDICAL_AID = "allocate_medical_aid",
		ALLOCATE_CUSTOM = "allocate-custom", 
		ALLOCATE_ACCOUNT = "allocate-account";
	
	private JTable table;
	private AccountRemittanceItemTableModel tableModel;
	/**
	 * Null until the first edit starts, which is why getCellEditorValue checks it.
	 */
	private DecimalEditor cellEditor;
	
	public AccountRemittanceItemEditor(JTable table, AccountRemittanceItemTableModel tableModel) {
		this.table = table;
		this.tableModel = tableModel;
	}
	
	@Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return getCellEditor().getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	@Override
  public Object getCellEditorValue() {
		// Returns null if no edit has started yet, because the delegate does not exist.
		return cellEditor == null ? null : cellEditor.getCellEditorValue();
	}

	/**
	 * Created on first use rather than in the constructor. By then the action fields exist, and
	 * the delegate needs them because EditorDocument reads getQuickKeys.
	 */
	private DecimalEditor getCellEditor() {
		if(cellEditor == null)
			cellEditor = new DecimalEditor();
		return cellEditor;
	}

	private KeyStroke getKeyStrokeForAction(Action action) {
		// Returns null for an action that has no accelerator set.
		return (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
	}
	
	public Action[] getQuickKeys() {
		// This array drives the list of characters that EditorDocument refuses to insert. An
		// action added here is blocked from typing but only fires if assignQuickKeys also binds
		// it.
		return new Action[] {allocateRowAction, allocateBillAction, allocateAllAction, allocateAllOutstandingAction, allocateToMedicalAidAction, allocateToPatientAction, allocateCustomAction, addPaymentAction};
	}
	
  @Override
	public boolean stopCellEditing() {
	  //check if the cell is valid
	  if(table != null) {
	  	// If no cell is being edited, getEditingRow returns -1, so the value is checked against
	  	// row 0 and column 0 instead.
	  	int row = Math.max(0, table.getEditingRow());
	  	int column = Math.max(0, table.getEditingColumn());
	  	// If the model rejects the value, editing stays open and the method returns false without
	  	// notifying listeners.
	  	if(!tableModel.setCellValue(getCellEditorValue(), row, column)) {
	  		if(table.getEditorComponent() != null) {
	  			//if we do not re-focus here, the user will get locked out of the transactions table
	  			//until they focus on the cell again manually
	  			//once the job is done, happily focus the cell again
	        SwingUtilities.invokeLater(new Runnable() {

		        public void run() {
		          Component c = table.getEditorComponent();
							if(c != null) c.requestFocus();
	          }
        	});
	  		}
	  		return false;
	  	}
	  }
		// Only reached when the value was accepted or there is no table; the superclass then
		// notifies the editor listeners.
		return super.stopCellEditing();
	}

	/**
	 * These actions are shared by both text fields through assignQuickKeys. They read the table's
	 * current editing cell when fired, not a stored one.
	 */
	private final AbstractAction allocateRowAction = new AllocateRowAction();
	private final AbstractAction allocateBillAction = new AllocateEntireBillAction();
	private final AbstractAction allocateAllAction = new AllocateAllAction();
	private final AbstractAction allocateAllOutstandingAction = new AllocateAllOutstandingAction();
	private final AllocateToPatientAction allocateToPatientAction = new AllocateToPatientAction();
	private final AllocateToMedicalAidAction allocateToMedicalAidAction = new AllocateToMedicalAidAction();
	private final AllocateCustomAction allocateCustomAction = new AllocateCustomAction();
	private final AddPaymentAction addPaymentAction = new AddPaymentAction();
	
	
	private final class AllocateRowAction extends AbstractAction {
		
		public AllocateRowAction() {
			putValue(Action.SHORT_DESCRIPTION, "Pay Medical Aid due");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
		}
		
		public void actionPerformed(ActionEvent e) {
			int row = table.getEditingRow();
			int column = table.getEditingColumn();
			if(tableModel.allocateDefaultAmount(row, column)) {
				// Copies the model's newly allocated amount into the field so the visible text
				// matches the model before focus moves to the next row.
				cellEditor.setCellEditorValue((Double)tableModel.getValueAt(row, column));
				TableFocusSetter.setTableFocus(table, ++row, column);
			}
		}
	}
		
	private final class AllocateEntireBillAction extends AbstractAction {
		
		public AllocateEntireBillAction() {
			putValue(Action.SHORT_DESCRIPTION, "Pay all Medical Aid outstanding for the selected Bill");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B, 0));
		}
		
		public void actionPerformed(ActionEvent e) {
			int row = table.getEditingRow();
			int column = table.getEditingColumn();
			// The result is used as the number of rows allocated to the bill; zero or less means
			// nothing was done.
			int lastSelectedRow = tableModel.allocateDefaultBillAmount(row, column);
			if(lastSelectedRow > 0) {
				cellEditor.setCellEditorValue((Double)tableModel.getValueAt(row, column));
				PaymentBatchItem item = tableModel.getEntryAt(row);
				// Example: starting at row 4 with a result of 3 and 10 rows gives a limit of 7, so
				// the loop below checks rows 5 and 6.
				lastSelectedRow = Math.min(row + lastSelectedRow, tableModel.getRowCount()); //select upto last row allocated to the bill
				//move down until we hit a closing (snippet) row
				for(row += 1; row < lastSelectedRow; row++) {
					PaymentBatchItem item_ = tableModel.getEntryAt(row);
					// Stops at the first row whose debit differs from the starting row's. If every
					// row matches, row ends at the limit.
					if(!Utils.equals(item_.getDebit(), item.getDebit()))
						break;
				}
				//select the next editable row in the same column
				row = Math.max(0, Math.min(row, tableModel.getRowCount()-1));//out of bounds check
				// Focus goes to column 6, not to the column being edited.
				TableFocusSetter.setTableFocus(table, row, 6); //if row == lastRow, the next cell is the write-off cell we want to be in
			}
		}
	}
	
	private final class AllocateAllAction extends AbstractAction {
		
		public AllocateAllAction() {
			putValue(Action.NAME, "All");
			putValue(Action.SHORT_DESCRIPTION, "Pay all Medical Aid amounts");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, 0));
		}
		
		public void actionPerformed(ActionEvent e) {
			int row = table.getEditingRow();
			int column = table.getEditingColumn();
			// Allocates from the editing row onward and returns the last row it touched; a result
			// of zero or less means no move.
			int lastRow = tableModel.fillDefaultAmountAll(row);
			if(lastRow > 0 && row >= 0) {
				cellEditor.setCellEditorValue((Double)tableModel.getValueAt(row, column));
				// Clamped so focus stays inside the table. For example, 12 becomes 9 when there
				// are 10 rows.
				lastRow = Math.max(0, Math.min(lastRow, tableModel.getRowCount()-1));//out of bounds check
				TableFocusSetter.setTableFocus(table, lastRow, 6); //if row == lastRow, the next cell is the write-off cell we want to be in
			}
		}
	}
	
	private final class AllocateAllOutstandingAction extends AbstractAction {
		
		public AllocateAllOutstandingAction() {
			putValue(Action.NAME, "All Outstanding");
			putValue(Action.SHORT_DESCRIPTION, "Pay all Outstanding amounts (including Patient Due)");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, 0));
		}
		
		public void actionPerformed(ActionEvent e) {
			int row = table.getEditingRow();
			int column = table.getEditingColumn();
			int lastRow = tableModel.fillOutstandingAmountAll(row);
			// Unlike the all-amounts action, a result of 0 still counts as success here.
			if(lastRow >= 0 && row >= 0) {
				cellEditor.setCellEditorValue((Double)tableModel.getValueAt(row, column));
				lastRow = Math.max(0, Math.min(lastRow, tableModel.getRowCount()-1));//out of bounds check
				TableFocusSetter.setTableFocus(table, lastRow, 6); //if row == lastRow, the next cell is the write-off cell we want to be in
			}
		}
	}
	
	private final class AllocateToPatientAction extends AbstractAction {
		
		public AllocateToPatientAction() {
			putValue(Action.SHORT_DESCRIPTION, "Move Short payment or Over payment amounts to Patient Liable");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, 0));
		}
		
		public void actionPerformed(ActionEvent e) {
			int row = table.getEditingRow();
			// Only the model changes here; neither the field text nor the focus is updated.
			tableModel.allocateToPatient(row);
		}
	}
	
	private final class AllocateToMedicalAidAction extends AbstractAction {
		
		public AllocateToMedicalAidAction() {
			putValue(Action.SHORT_DESCRIPTION, "Move Short payment or Over payment amounts to Medical Aid Liable");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, 0));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			int row = table.getEditingRow();
			tableModel.allocateToMedicalAid(row);
		}
	}
	
	private final class AllocateCustomAction extends AbstractAction {
		public AllocateCustomAction() {
			putValue(Action.SHORT_DESCRIPTION, "Allocate custom split");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, 0));
		}
		
		public void actionPerformed(ActionEvent e) {
			int row = table.getEditingRow();
			int column = table.getEditingColumn();
			// Runs only while a cell is actually being edited.
			if(row != -1 && column != -1) {
				tableModel.allocateCustomAmount(row);
				cellEditor.setCellEditorValue((Double)tableModel.getValueAt(row, column));
				TableFocusSetter.setTableFocus(table, row, column);
			}
		}
	}
	
	/**
	 * Not final. Its description and accelerator come from AddPaymentToAccountAction.
	 */
	private class AddPaymentAction extends AddPaymentToAccountAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			int row = table.getEditingRow();
			int column = table.getEditingColumn();
			// The model is always called first; the field refresh and focus move happen only if it
			// succeeds and the row is valid.
			if(tableModel.addPaymentEntry(row, column) && row >= 0) {
				cellEditor.setCellEditorValue((Double)tableModel.getValueAt(row, column));
				TableFocusSetter.setTableFocus(table, ++row, column);
			}
		}
	}
	
	/**
	 * A decimal document that silently drops any single character matching a quick-key
	 * accelerator. The key then triggers its action without also changing the amount.
	 */
	private final class EditorDocument extends DecimalDocument {
		
		private char[] ignoreChars = null;
		
		public EditorDocument(double maximum, double minimum) {
			super(maximum, minimum);
			initialize();
		}

		public EditorDocument() {
	    super();
	    initialize();
    }

		private void initialize() {
			/***
			 * We only care about the action accelerators used by table cell editors. 
			 * If a key is typed where the modifier is not 0 then we assume it's not the 
			 * editor shortcuts and treat it like any normal character
			 * 
			 *     ***** NOTE *****
			 *     take care to ensure that none of the custom actions map to ENTER, INSERT or DELETE
			 */
			Action[] actions = getQuickKeys();
			// Holds one entry per quick-key action, in getQuickKeys order. The cast relies on VK_A
			// to VK_Z equalling 'A' to 'Z' and VK_SPACE equalling ' '.
			this.ignoreChars = new char[actions.length];
			for(int i = 0; i < actions.length; i++) {
				KeyStroke ks = getKeyStrokeForAction(actions[i]);
				ignoreChars[i] = (char)ks.getKeyCode();
			}
		}

		/* (non-Javadoc)
     * @see za.co.galdafen.oaf.components.text.DecimalDocument#replace(int, int, java.lang.String, javax.swing.text.AttributeSet)
     */
    @Override
    public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
    	// Both replace and insertString are filtered, so a reserved key is dropped whichever path
    	// the text field uses.
    	if(!isReservedChar(text))
    		super.replace(offset, length, text, attrs);
    }
		
		@Override
		public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
			if(!isReservedChar(str))
				super.insertString(offset, str, a);
		}

		// true if the text is a single character bound to one of the quick key actions
    private boolean isReservedChar(String text) {
			// Only single-character input is checked, so pasted text with several characters is
			// inserted even if it contains reserved letters. Example: typing 'b' becomes 'B',
			// which equals VK_B, so it is dropped.
			if(text.length() == 1) {
  			char c = text.toUpperCase().charAt(0);
  			for(int i = 0; i < ignoreChars.length; i++) {
  				if(c == ignoreChars[i])
  					return true;
  			}
  		}
			return false;
    }

	}
	
	/**
	 * Uses itself for ordinary columns and writeOffEditor for the write-off column. currentEditor
	 * records which one the current edit uses.
	 */
	private final class DecimalEditor extends DecimalCellEditor {
		
		/**
		 * Bounded to plus or minus 99999999. The instance initializer runs after the
		 * DecimalCellEditor constructor, so editor, max and min are already set when it replaces
		 * the document and binds the keys.
		 */
		private DecimalCellEditor writeOffEditor = new DecimalCellEditor(99999999.0, -99999999.0) {
			{
				editor.setDocument(new EditorDocument(max, min));
				assignQuickKeys(editor);
			}
		};
		
		/**
		 * Set each time editing starts; null before the first edit.
		 */
		private DecimalCellEditor currentEditor;

		public DecimalEditor() {
	    super();
	    editor.setDocument(new EditorDocument());
	    assignQuickKeys(editor);
    }

		/**
		 * getInputMap with no argument returns the WHEN_FOCUSED map, so the shortcuts fire only
		 * while this text field has focus.
		 */
		private void assignQuickKeys(JComponent c) {
			ActionMap am = c.getActionMap();
			am.put(ALLOCATE_DEFAULT, allocateRowAction);
			am.put(ALLOCATE_BILL, allocateBillAction);
			am.put(ALLOCATE_ALL, allocateAllAction);
			am.put(ALLOCATE_OUTSTANDING, allocateAllOutstandingAction);
			am.put(ALLOCATE_PATIENT, allocateToPatientAction);
			am.put(ALLOCATE_MEDICAL_AID, allocateToMedicalAidAction);
			am.put(ALLOCATE_CUSTOM, allocateCustomAction);
			am.put(ALLOCATE_ACCOUNT, addPaymentAction);
			InputMap im = c.getInputMap();
			im.put(getKeyStrokeForAction(allocateRowAction), ALLOCATE_DEFAULT);
			im.put(getKeyStrokeForAction(allocateBillAction), ALLOCATE_BILL);
			im.put(getKeyStrokeForAction(allocateAllAction), ALLOCATE_ALL);
			im.put(getKeyStrokeForAction(allocateToPatientAction), ALLOCATE_PATIENT);
			im.put(getKeyStrokeForAction(allocateToMedicalAidAction), ALLOCATE_MEDICAL_AID);
			im.put(getKeyStrokeForAction(allocateAllOutstandingAction), ALLOCATE_OUTSTANDING);
			im.put(getKeyStrokeForAction(allocateCustomAction), ALLOCATE_CUSTOM);
			im.put(getKeyStrokeForAction(addPaymentAction), ALLOCATE_ACCOUNT);
			
	  }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    	// Chosen before delegating, so the value getter and setter below talk to the same field
    	// that was just handed to the table.
    	currentEditor = column == AccountRemittanceItemTableModel.COLUMN_WRITE_OFF ? writeOffEditor : this;
    	return
    		column == AccountRemittanceItemTableModel.COLUMN_WRITE_OFF ? writeOffEditor.getTableCellEditorComponent(table, value, isSelected, row, column) :
    		super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    @Override
    public Object getCellEditorValue() {
    	// Before any edit, currentEditor is null and the result is null.
    	return currentEditor == this ? super.getCellEditorValue() : currentEditor == null ? null : writeOffEditor.getCellEditorValue();
    }

		@Override
    public void setCellEditorValue(Double value) {
    	// Does nothing if no edit has started.
    	if(currentEditor == this)
    		super.setCellEditorValue(value);
    	else if(currentEditor == writeOffEditor)
    		writeOffEditor.setCellEditorValue(value);
    }

		@Override
    public JTextField getEditor() {
			// Returns the text field of whichever editor is active for the current column.
			return currentEditor == writeOffEditor ? writeOffEditor.getEditor() : super.getEditor();
    }
	}
}
