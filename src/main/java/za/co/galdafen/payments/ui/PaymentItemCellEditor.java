/*
 * Edits decimal amounts in a payment batch table where three single keys run allocations instead
 * of being typed. The inner editor is built lazily. Its text field gets a document that swallows
 * those keys, plus key bindings that run the matching actions on the row being edited. A committed
 * value goes through the model's setCellValue, and a rejected value keeps the editor open.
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

public class PaymentItemCellEditor extends AbstractCellEditor implements TableCellEditor {	

	/**
	 * Action map keys that link each key stroke in the text field's input map to its action in
	 * getCellEditor.
	 */
	private static final String ALLOCATE_DEFAULT = "allocate_default";
	private static final String ALLOCATE_PATIENT = "allocate_patient";
	private static final String ALLOCATE_MEDICAL_AID = "allocate_medical_aid";
	
	private JTable table;
	private PaymentBatchItemTableModel tableModel;

	/**
	 * Created on the first call to getCellEditor and null until then, so getCellEditorValue
	 * returns null before any cell has been edited.
	 */
	private NoBeepDecimalEditor cellEditor;
	
	private final class AllocateToMedicalAidAction extends AbstractAction {
		public AllocateToMedicalAidAction() {
			putValue(SHORT_DESCRIPTION, "Move Short payment or Over payment amounts to Medical Aid Liable");
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, 0));
		}
		
		public void actionPerformed(ActionEvent event) {
			int row = table.getEditingRow();
			tableModel.allocateToMedicalAid(row);
		}
	}
	
	private final class AllocateToPatientAction extends AbstractAction {
		public AllocateToPatientAction() {
			putValue(SHORT_DESCRIPTION, "Move Short payment or Over payment amounts to Patient Liable");
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, 0));
		}
		
		public void actionPerformed(ActionEvent event) {
			int row = table.getEditingRow();
			tableModel.allocateToPatient(row);
		}
		
	}
	
	private final class AllocateRowAction extends AbstractAction {
		
		public AllocateRowAction() {
			putValue(SHORT_DESCRIPTION, "Pay Medical Aid due");
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
		}

		public void actionPerformed(ActionEvent event) {
			int row = table.getEditingRow();
			int col = table.getEditingColumn();
			// Only when the model reports an allocation does the editor take the new amount and
			// focus move down. When editing row 3, column 2, the editor value becomes the model
			// value at (3, 2) and focus goes to (4, 2). That value must be a Double or null for
			// the cast to succeed.
			if(tableModel.allocateDefaultAmount(row, col)) {
				row++;
				cellEditor.setCellEditorValue((Double)tableModel.getValueAt(row-1, col));
				TableFocusSetter.setTableFocus(table, row, col);
			}
		}
	}
	
	private final class EditorDocument extends DecimalDocument {
		private char[] ignoreChars;
		
		public EditorDocument() {
			super();
			ignoreChars = null;
			Action actions[] = getQuickKeys();
			// Key codes of letters and space equal their upper-case character codes, so VK_M, VK_P
			// and VK_SPACE become 'M', 'P' and ' '. The actions already exist here because this
			// document is only built from getCellEditor, after field initialisation.
			ignoreChars = new char[actions.length];
			for(int i = 0;i < actions.length;i++) {
				KeyStroke ks = getKeyStrokeForAction(actions[i]);
				ignoreChars[i] = (char) ks.getKeyCode();
			}
		}

		public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			if(!isReservedChar(text))
				super.replace(offset, length, text, attrs);
		}

		public void insertString(int offset, String text, AttributeSet attrs) throws BadLocationException {
			if(!isReservedChar(text))
				super.insertString(offset, text, attrs);
		}

		private boolean isReservedChar(String str) {
			// Only single-character input is checked, so typed keys are filtered while a pasted
			// string of several characters passes through. Upper-casing lets 'm' and 'p' match.
			if(str.length() == 1) {
				char c = str.toUpperCase().charAt(0);
				int i = 0;
				for(;i < ignoreChars.length;i++)
					if(c == ignoreChars[i])
						return true;
			}
			else
				return false;
			return false;
		}
		
	}
	
	private final class NoBeepDecimalEditor extends DecimalCellEditor {
		public NoBeepDecimalEditor() {
			super();
			// Replaces the document of the inherited editor field so the reserved keys never reach
			// the decimal text.
			editor.setDocument(new EditorDocument());
		}
		
	}

	private final AbstractAction allocateRowAction = new AllocateRowAction();
	private final AllocateToPatientAction allocateToPatientAction = new AllocateToPatientAction();
	
	private final AllocateToMedicalAidAction allocateToMedicalAidAction = new AllocateToMedicalAidAction();
	
	public PaymentItemCellEditor(JTable table, PaymentBatchItemTableModel tableModel) {
		super();
		this.table = table;
		this.tableModel = tableModel;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return getCellEditor().getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	public Object getCellEditorValue() {
		return cellEditor == null ? null : cellEditor.getCellEditorValue();
	}

	private NoBeepDecimalEditor getCellEditor() {
		if(cellEditor == null) {
			cellEditor = new NoBeepDecimalEditor();
			// The no-argument getInputMap returns the focused-component map, so these keys act
			// only while the text field has focus.
			ActionMap am = cellEditor.getEditor().getActionMap();
			am.put(ALLOCATE_DEFAULT, allocateRowAction);
			am.put(ALLOCATE_PATIENT, allocateToPatientAction);
			am.put(ALLOCATE_MEDICAL_AID, allocateToMedicalAidAction);
			InputMap m = cellEditor.getEditor().getInputMap();
			m.put(getKeyStrokeForAction(allocateRowAction), ALLOCATE_DEFAULT);
			m.put(getKeyStrokeForAction(allocateToPatientAction), ALLOCATE_PATIENT);
			m.put(getKeyStrokeForAction(allocateToMedicalAidAction), ALLOCATE_MEDICAL_AID);
		}
		return cellEditor;
	}
	
	private KeyStroke getKeyStrokeForAction(Action action) {
		return  (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
	}
	
	public Action[] getQuickKeys() {
		return  new Action[] { allocateRowAction, allocateToMedicalAidAction, allocateToPatientAction };
	}
	
	public boolean stopCellEditing() {
		if(table != null) {
			// When no cell is being edited the table returns -1, which is clamped to row and
			// column 0.
			int row = Math.max(0, table.getEditingRow());
			int col = Math.max(0, table.getEditingColumn());
			// A rejected value returns false so editing continues. The focus request is deferred
			// with invokeLater so it runs after the current event has finished.
			if (!tableModel.setCellValue(getCellEditorValue(), row, col)) {
				if(table.getEditorComponent() != null)
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Component ec = table.getEditorComponent();
							if(ec != null)
								ec.requestFocus();
						}
					});
				return false;
			}
		}
		return super.stopCellEditing();
	}

	public JTextField getEditor() {
		return getCellEditor().getEditor();
	}
	
}
