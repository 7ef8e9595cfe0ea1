/*
 * Quick payment entry for the allocation table: a cell editor wraps a decimal text editor and
 * binds single keys to allocation actions on the PaymentAllocationTableModel. The wrapped editor
 * is built on first use. At that point each action goes into the text field's ActionMap under a
 * string key, and its accelerator keystroke goes into the InputMap under the same key. A
 * replacement document also drops typed characters that match those keystrokes. Each action reads
 * the editing row from the table and calls the model; some actions then copy the model's new value
 * into the editor and move focus with TableFocusSetter. stopCellEditing writes the value to the
 * model itself and keeps editing open when the model refuses it.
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

// Support for quick payment entry.
// Can replace the standard table cell editor of the allocation table.
final class PatientPaymentItemEditor extends AbstractCellEditor implements TableCellEditor
{
    /**
     * ActionMap keys; getCellEditor uses each one both as the ActionMap key and as the InputMap
     * value, which is what links a keystroke to its action.
     */
    private static final String ALLOCATE_DEFAULT = "allocate_default";
    private static final String ALLOCATE_CUSTOM = "allocate-custom";
    private static final String ALLOCATE_BILL = "allocate_bill";
    private static final String ALLOCATE_ALL = "allocate_all";
    private static final String ALLOCATE_OUTSTANDING = "allocate_outstanding";
    private static final String ALLOCATE_PATIENT = "allocate_patient";
    private static final String ALLOCATE_MEDICAL_AID = "allocate_medical_aid";

    /**
     * Set once by the constructor; the actions and stopCellEditing read the editing row and column
     * from it.
     */
    private JTable table = null;
    /**
     * Receives every allocation request and the value written by stopCellEditing.
     */
    private PaymentAllocationTableModel tableModel = null;
    /**
     * Created lazily by getCellEditor, so it stays null until the first edit or getEditor call.
     */
    private NoBeepDecimalEditor cellEditor = null;
    
    /**
     * Each action carries its own ACCELERATOR_KEY, and getCellEditor and EditorDocument read the
     * key binding from that value.
     */
    private final AbstractAction allocateRowAction = new AllocateRowAction();
    private final AbstractAction allocateCustomAction = new AllocateCustomAction();
    private final AbstractAction allocateBillAction = new AllocateEntireBillAction();
    private final AbstractAction allocateAllAction = new AllocateAllAction();
    private final AbstractAction allocateAllOutstandingAction = new AllocateAllOutstandingAction();
    private final AllocateToPatientAction allocateToPatientAction = new AllocateToPatientAction();
    private final AllocateToMedicalAidAction allocateToMedicalAidAction = new AllocateToMedicalAidAction();

    public PatientPaymentItemEditor(JTable table
            , PaymentAllocationTableModel tm)
    {
        super();
        this.table = table;
        this.tableModel = tm;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column)
    {
        // Delegates to the lazily built decimal editor, so the bindings are installed before the
        // first edit begins.
        return getCellEditor().getTableCellEditorComponent(table, value, isSelected, row, column);
    }
        
    @Override
    public Object getCellEditorValue()
    {
        // Returns null before any editor has been created rather than forcing creation.
        return cellEditor == null ? null : cellEditor.getCellEditorValue();
    }
    
    private NoBeepDecimalEditor getCellEditor()
    {
        if (cellEditor == null)
        {
            cellEditor = new NoBeepDecimalEditor();
            // replace existing actions with our actions:
            ActionMap am = cellEditor.getEditor().getActionMap();
            // Installs the actions under their keys; any action the text field already had under
            // the same key is replaced.
            am.put(ALLOCATE_DEFAULT, allocateRowAction);
            am.put(ALLOCATE_CUSTOM, allocateCustomAction);
            am.put(ALLOCATE_BILL, allocateBillAction);
            am.put(ALLOCATE_ALL, allocateAllAction);
            am.put(ALLOCATE_OUTSTANDING, allocateAllOutstandingAction);
            am.put(ALLOCATE_PATIENT, allocateToPatientAction);
            am.put(ALLOCATE_MEDICAL_AID, allocateToMedicalAidAction);
            
            // Binds each action's accelerator (Space, C, B, A, P, M, O) in the text field's
            // focused input map, so these keys trigger an allocation instead of editing text.
            InputMap im = cellEditor.getEditor().getInputMap();
            im.put(getKeyStrokeForAction(allocateRowAction), ALLOCATE_DEFAULT);
            im.put(getKeyStrokeForAction(allocateCustomAction), ALLOCATE_CUSTOM);
            im.put(getKeyStrokeForAction(allocateBillAction), ALLOCATE_BILL);
            im.put(getKeyStrokeForAction(allocateAllAction), ALLOCATE_ALL);
            im.put(getKeyStrokeForAction(allocateToPatientAction), ALLOCATE_PATIENT);
            im.put(getKeyStrokeForAction(allocateToMedicalAidAction), ALLOCATE_MEDICAL_AID);
            im.put(getKeyStrokeForAction(allocateAllOutstandingAction), ALLOCATE_OUTSTANDING);
        }
        return cellEditor;
    }

    private KeyStroke getKeyStrokeForAction(Action a)
    {
        // Returns the accelerator set in each action's constructor; every action in this class
        // sets one, so the result is not null for them.
        return (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
    }

    // return an array of actions for this editors quick payment keys:
    public Action[] getQuickKeys()
    {
        // Builds a new array of all seven actions on each call; EditorDocument derives its
        // reserved characters from this array.
        Action[] rval = new Action[]{allocateRowAction, allocateCustomAction, 
                allocateBillAction, allocateAllAction, allocateAllOutstandingAction,
                allocateToMedicalAidAction, allocateToPatientAction};
        return rval;
    }
    
    // If the model rejects the editor value, keep editing and
    // return focus to the editor component.
    @Override
    public boolean stopCellEditing()
    {
        if(table != null){
            // A value of -1 (no editing cell) is clamped to row or column 0.
            int r = Math.max(0, table.getEditingRow());
            int c = Math.max(0, table.getEditingColumn());
            // The model decides whether the value is accepted; false means the value stays
            // uncommitted and editing continues.
            if (!tableModel.setCellValue(this.getCellEditorValue(), 
                    r, c)){
                if (table.getEditorComponent()!=null){
                    // Focus is requested later on the event thread, after the current event has
                    // finished, so it lands on the editor that is still open.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Component c = table.getEditorComponent();
                            if (c!=null){
                                c.requestFocus();
                            }
                        }
                    });
                }
                // Returning false tells JTable that editing did not stop, so the editor remains in
                // place.
                return false;
            }
        }
        // Only on acceptance, or with no table, are the listeners told that editing stopped.
        return super.stopCellEditing();
    }


    // Gives access to the editor text field:
    public JTextField getEditor()
    {
        // Forces creation, so callers always get a text field that already carries the quick-key
        // bindings.
        return getCellEditor().getEditor();
    }
    
    // Subclass DecimalCellEditor so that the internal document 
    // knows which keys are mapped to actions, so it does not 
    // insert these chars into the text field on keyPressed:
    private final class NoBeepDecimalEditor extends DecimalCellEditor
    {
        public NoBeepDecimalEditor()
        {
            super();
            // Replaces the inherited text field's document so that reserved keys are filtered out
            // before they reach the text.
            editor.setDocument(new EditorDocument());
        }
    }

    
    // Overide insertString to ignore characters that are mapped to any actions.
    private final class EditorDocument extends DecimalDocument
    {
        /**
         * One entry per quick key, in the same order as getQuickKeys.
         */
        private char[] ignoreChars = null;
        
        public EditorDocument()
        {
            super();
            // The outer action fields are already set when the editor is created lazily, so every
            // entry here is non-null.
            Action[] keys = getQuickKeys();
            ignoreChars = new char[keys.length];
            for (int i = 0; i < keys.length; i++)
            {
                KeyStroke ks = getKeyStrokeForAction(keys[i]);
                // For Space and the letter keys, the KeyEvent code equals the character code of
                // the space or the uppercase letter; for example, VK_C gives 'C'.
                ignoreChars[i] = (char) ks.getKeyCode();
            }
        }

        @Override
        public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException
        {
            // Reserved single characters are dropped silently; everything else goes through the
            // decimal document's own handling.
            if (!isReservedChar(text))
            {
                super.replace(offset, length, text, attrs);
            }
        }

        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            // Same filter for direct inserts, so a typed 'b' does not enter the field while the B
            // binding runs.
            if (!isReservedChar(str))
            {
                super.insertString(offs, str, a);
            }
        }
        
        private boolean isReservedChar(String text)
        {
            boolean rval = false;
            // Only single-character input is checked; a pasted string such as "12a" passes through
            // unchanged.
            if (text.length() == 1)
            {
                // Upper-casing lets lowercase keys match; for example, "o" becomes 'O', which
                // equals VK_O, so the character is reserved.
                char c = text.toUpperCase().charAt(0);
                for (int i = 0; i < ignoreChars.length; i++) 
                {
                    if (c==ignoreChars[i])
                    {
                        rval = true;
                        break;
                    } 
                }
            }
            return rval;
        }
    }

    // Fill the Due amount, then move focus to the same column on the next row:
    //   
    private final class AllocateRowAction extends AbstractAction
    {
        public AllocateRowAction()
        {
            super();
            putValue(SHORT_DESCRIPTION, "Pay Patient due");
            // Space with no modifiers.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            int r = table.getEditingRow();
            int c = table.getEditingColumn();
            int vc = table.convertColumnIndexToModel(c);
            // Works only while a cell is being edited; the view column is converted to the model
            // column before the model is queried.
            if (r > -1)
            {
                // allocate the due amount payment, and close the editor:
                // If the allocation fails, just move to the next row:
                if (tableModel.allocateDefaultAmount(r, vc))
                {
                    // Shows the allocated amount in the open editor before focus moves away.
                    cellEditor.setCellEditorValue( (Double)tableModel.getValueAt(r, vc) );
                    TableFocusSetter.setTableFocus(table, ++r, c);
                }
                else
                {
                    // Focus still advances to the same view column on the next row when the model
                    // refuses the allocation.
                    TableFocusSetter.setTableFocus(table, ++r, c);
                }
            }
        }
    }
    
    // Allocate a custom split for the row and stay on the same row:
    //       
    private final class AllocateCustomAction extends AbstractAction
    {
        public AllocateCustomAction()
        {
            super();
            putValue(SHORT_DESCRIPTION, "Allocate custom split");
            // C with no modifiers; unlike Space, focus is not moved.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            int r = table.getEditingRow();
            int c = table.getEditingColumn();
            int vc = table.convertColumnIndexToModel(c);
            // Needs both a valid row and a valid column, because the column is used to read back
            // the value.
            if (r > -1 && c > -1)
            {
                // Only the row is passed, so the split does not depend on which column is being
                // edited.
                tableModel.allocateCustomAmount(r);
                // set the editor value
                cellEditor.setCellEditorValue( (Double)tableModel.getValueAt(r, vc) );
            }
        }
    }
    
    // Fill extra balance as needed to entire bill, 
    // then move focus to the next bill:
    //       
    private final class AllocateEntireBillAction extends AbstractAction
    {
        public AllocateEntireBillAction()
        {
            super();
            putValue(SHORT_DESCRIPTION, "Pay all Patient Due for the selected Bill");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            int r = table.getEditingRow();
            int c = table.getEditingColumn();
            int vc = table.convertColumnIndexToModel(c);
            if (r > -1)
            {
                int nextRow = tableModel.allocateDefaultBillAmount(r, vc);
                // Zero or a negative result leaves the editor value and the focus unchanged.
                if (nextRow > 0 )
                {
                    cellEditor.setCellEditorValue( (Double)tableModel.getValueAt(r, vc) );
                    
                    // Find the first following row that belongs to a later document:
                    final PaymentAllocationTableModel.PaymentEntry currentRec = tableModel.getEntryAt(r);
                    // The model's result is treated as a row count past r, capped at the row
                    // count. For example, with r=3, a result of 4 and 10 rows, the scan covers
                    // rows 4 to 6.
                    nextRow = Math.min(r + nextRow, tableModel.getRowCount());
                    PaymentAllocationTableModel.PaymentEntry pe;
                    int i = r + 1;
                    // Stops at the first row with a higher document ordinal than the edited row.
                    // For example, if rows 4 and 5 share row 3's document and row 6 does not, i
                    // ends at 6.
                    for (; i < nextRow; i++)
                    {
                        pe = tableModel.getEntryAt(i);
                        if (pe.getDocumentOrdinal() > currentRec.getDocumentOrdinal())
                        {
                            break;
                        }
                    }
                    // Validate result:
                    nextRow = Math.max(0, Math.min(i, tableModel.getRowCount()-1));
                    
                    // Focus goes to view column 7 of the chosen row, whatever column was being
                    // edited.
                    TableFocusSetter.setTableFocus(table, nextRow, 7); // TODO: column should be the first outstanding column.
                }
            }
        }
    }
    
    // Pay all Patient Due amounts:
    //   
    private final class AllocateAllAction extends AbstractAction
    {
        public AllocateAllAction()
        {
            super();
            putValue(NAME, "All");
            putValue(SHORT_DESCRIPTION, "Pay all Patient Due amounts");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            int r = table.getEditingRow();
            int c = table.getEditingColumn();
            int vc = table.convertColumnIndexToModel(c);
            if (r > -1)
            {
                // The return value is used without a check; it is clamped below, so -1 becomes row
                // 0 and 12 becomes 9 in a 10-row table.
                int nextRow = tableModel.fillDefaultAmountAll(r);
                cellEditor.setCellEditorValue( (Double)tableModel.getValueAt(r, vc) );
                // Keeps the focus target inside the table's row range.
                nextRow = Math.max(0, Math.min(nextRow, tableModel.getRowCount()-1));
                TableFocusSetter.setTableFocus(table, nextRow, 7); //TODO: column cannot be hardcoded.
            }
        }
    }

    // Pay all Outstanding amounts, including Medical Aid payments:
    //   
    private final class AllocateAllOutstandingAction extends AbstractAction
    {
        public AllocateAllOutstandingAction()
        {
            super();
            putValue(NAME, "All Outstanding");
            putValue(SHORT_DESCRIPTION, "Pay all Outstanding amounts (including Medical Aid Payments)");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            int r = table.getEditingRow();
            int c = table.getEditingColumn();
            int vc = table.convertColumnIndexToModel(c);
            if (r > -1)
            {
                // A result of -1 leaves the editor value and focus unchanged.
                int nextRow = tableModel.fillOutstandingAmountAll(r);
                if (nextRow > -1)
                {
                    cellEditor.setCellEditorValue( (Double)tableModel.getValueAt(r, vc) );
                    // Focus moves to the row after the one returned; for example, with a return of
                    // 4, focus goes to row 5, and with a return of 9 in a 10-row table it stays at
                    // 9.
                    nextRow = Math.max(0, Math.min(nextRow+1, tableModel.getRowCount()-1));
                    TableFocusSetter.setTableFocus(table, nextRow, 7); //TODO: column cannot be hardcoded.
                }
            }
        }
    }

    // Allocate Short payments and Over payments to Patient Liable:
    //   
    private final class AllocateToPatientAction extends AbstractAction
    {
        public AllocateToPatientAction()
        {
            super();
            putValue(SHORT_DESCRIPTION, "Move Short payment or Over payment amounts to Patient Liable");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            int r = table.getEditingRow();
            if (r > -1)
            {
                // Only the model changes here; the editor value and focus are not updated by this
                // action.
                tableModel.allocateToPatient(r);
            }
        }
    }
    // Allocate Short payments and Over payments to Medical Aid Liable:
    //   
    private final class AllocateToMedicalAidAction extends AbstractAction
    {
        public AllocateToMedicalAidAction()
        {
            super();
            putValue(SHORT_DESCRIPTION, "Move Short payment or Over payment amounts to Medical Aid Liable");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            int r = table.getEditingRow();
            if (r > -1)
            {
                // Like the patient action, this only asks the model to move the amounts for the
                // editing row.
                tableModel.allocateToMedicalAid(r);
            }
        }
    }
}
