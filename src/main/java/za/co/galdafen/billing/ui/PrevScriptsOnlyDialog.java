/*
 * Provides a modal dialog for picking one of a patient's saved scripts. The upper table lists the
 * scripts and the lower table shows the items of the script currently selected. Each settled
 * selection change updates selectedPatientScript, and every selection event reloads the lower
 * table. Enter, Space and OK confirm a choice only if the script is not marked deleted, and
 * deleted rows are drawn in italic strikethrough with a translucent dark red foreground. The
 * Delete action marks the selected script deleted and deletes it through the cache connection.
 * After the dialog closes, callers read isCancelled, getSelectedPatientScript, getPatientScript
 * and getSelectedScriptItems.
 */
package za.co.galdafen.billing.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.billing.PatientScript;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.MaintenanceTable;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Class/Dialog that allows for the select of previous saved scripts.
 */

public class PrevScriptsOnlyDialog extends JDialog {

    /**
     * Key in the table's action map that the Enter and Space bindings in its input map resolve to.
     */
    private static final String CHOOSE_ROW_ACTION = "chooseRow";

    /**
     * One instance is shared by the title bar tool and the table's remove action. It starts
     * disabled, as set in getDeleteAction.
     */
    private final class DeleteAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public DeleteAction() {

            super();
            putValue(Action.NAME, "Delete Script");
            putValue(Action.SHORT_DESCRIPTION, "Mark this script as deleted");
            putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("list-remove.png"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        }

        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent event) {
            // Nothing happens when no row is selected. The row index from the table is used as the
            // model index.
            int selRow = getTable().getSelectedRow();
            if (selRow >= 0) {
                PatientScript pscr = getTableModel().getPatientScript(selRow);
                int response = Application.showConfirmation("Are you sure you want to delete this ?", "Script");
                // Only a Yes answer deletes the script.
                if (response == JOptionPane.YES_OPTION) {
                    // The flag is set before the delete call. If the cache call fails, the error
                    // is only logged and the object stays marked deleted in memory, so it is still
                    // highlighted.
                    pscr.setMarkAsDeleted(true);
                    try {
                        pscr.delete(CacheManager.getConnection());
                    } catch (CacheException e) {
                        LogUtils.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Preferred and minimum widths for the Date, Diagnosis and Type columns of the scripts table.
     */
    private static final int[] colWidths = { 64, 320, 30 };

    /**
     * Widths for the script item table. Indexes above 2 also get a maximum width, so its fourth
     * column is fixed at 60.
     */
    private static final int[] scriptColWidths = { 30, 60, 300, 60 };

    private static final Color darkRed = Color.RED.darker();

    private MaintenanceTable previousScriptsTable;

    private JTable scriptTable;

    private PatientScriptsTableModel patientScriptsTableModel;

    private ScriptTableModel scriptTableModel;

    /**
     * Follows the settled selection in the upper table. It is null when nothing is chosen, after
     * Cancel, or after a deleted script is confirmed.
     */
    private PatientScript selectedPatientScript = null;

    private String authorisationNumber = null;

    private TitleBar titleBar;

    private DeleteAction deleteAction = null;

    /**
     * Stays true unless OK is pressed. Closing the window and pressing Cancel both leave it true.
     */
    private boolean cancelled = true;

    public PrevScriptsOnlyDialog(Patient patient) {
        // Modal, with the main frame as owner, so the constructor's caller is blocked while the
        // dialog is shown.
        super(GaldaFen.getMainFrame(), true);
        setTitle("Choose a Previous Script");
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLayout(new VerticalLayout());
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(getTitleBar());

        // Built while nothing is selected yet, so it starts with an empty item array.
        scriptTable = new JTable(scriptTableModel = new ScriptTableModel(getScriptItems()));
        scriptTable.setPreferredScrollableViewportSize(new Dimension(460, 100));
        setScriptTableColumnWidths();
        JScrollPane scriptTableScroller = new JScrollPane(scriptTable);

        try {
            previousScriptsTable = new MaintenanceTable();
            // If loading the scripts fails, the table is shown with no scripts.
            patientScriptsTableModel = new PatientScriptsTableModel(PatientScript.getScriptsForPatient(patient
                    .getNumber()));
            previousScriptsTable.setModel(patientScriptsTableModel);
        } catch (CacheException e) {
            LogUtils.logException(e);
            // The empty array keeps getRowCount and the focus and selection logic below working
            // when there are no scripts.
            patientScriptsTableModel = new PatientScriptsTableModel(new PatientScript[0]);
            previousScriptsTable.setModel(patientScriptsTableModel);
        }
        previousScriptsTable.setRemoveAction(getDeleteAction());
        previousScriptsTable.setPreferredScrollableViewportSize(new Dimension(440, 100));
        previousScriptsTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                // Enter without modifiers moves focus to the next component.
                if (ke.getKeyCode() == KeyEvent.VK_ENTER && ke.getModifiers() == 0)
                    previousScriptsTable.transferFocus();
            }
        });
        previousScriptsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        previousScriptsTable.setColumnSelectionAllowed(false);
        previousScriptsTable.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // When the table gains focus with rows but no lead selection, the first row is
                // selected so the keyboard choice has a target.
                if (patientScriptsTableModel.getRowCount() > 0
                        && previousScriptsTable.getSelectionModel().getLeadSelectionIndex() < 0) {
                    previousScriptsTable.getSelectionModel().setSelectionInterval(0, 0);
                }
            }
        });
        setTableColumnWidths();
        // Shows script dates as day/month/year.
        previousScriptsTable.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));
        previousScriptsTable.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                tableItemChosen();
            }
        });
        // The selected script is updated only once a selection settles, but the item table is
        // refreshed on every event. During a drag it therefore keeps showing the items of the last
        // settled row.
        previousScriptsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    // This does not check the deleted flag, so browsing a deleted script still
                    // shows its items.
                    PrevScriptsOnlyDialog.this.getItemChosen();
                }
                scriptTableModel.refresh(getScriptItems());
            }
        });
        previousScriptsTable.getSelectionModel().setLeadSelectionIndex(0);
        // These bindings also fire while focus is in a component inside the table, such as a cell
        // editor.
        InputMap map = previousScriptsTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);

        add(new JScrollPane(previousScriptsTable));
        add(scriptTableScroller);

        addHiglighters();

        JPanel buttonArea = new JPanel();
        buttonArea.setLayout(new ButtonAreaLayout());

        JButton okButton = new JButton("Ok");
        okButton.setMnemonic('o');
        okButton.setDefaultCapable(true);

        // OK closes the dialog with cancelled false even when tableItemChosen rejects a deleted
        // script. In that case the caller finds a null selection.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                tableItemChosen();
                cancelled = false;
                dispose();
            }
        });
        // As the default button, OK also fires on Enter from components that do not consume that
        // key.
        getRootPane().setDefaultButton(okButton);
        buttonArea.add(okButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic('c');
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Clears the choice so the getters return null or empty values. cancelled stays
                // true.
                selectedPatientScript = null;
                dispose();
            }
        });

        buttonArea.add(cancelButton);
        getContentPane().add(buttonArea);
        pack();
        setLocationRelativeTo(GaldaFen.getMainFrame());
    }

    /**
     * Created on first use, and holds the same delete action as the table.
     */
    private TitleBar getTitleBar() {
        if (titleBar == null) {
            titleBar = new TitleBar();
            titleBar.setTitle("Scripts");
            titleBar.addTool(getDeleteAction());
        }
        return titleBar;
    }

    /**
     * Created once and disabled. Every caller shares this one instance.
     */
    private DeleteAction getDeleteAction() {
        if (deleteAction == null) {
            deleteAction = new DeleteAction();
            deleteAction.setEnabled(false);
        }
        return deleteAction;
    }

    private JXTable getTable() {
        return previousScriptsTable;
    }

    private PatientScriptsTableModel getTableModel() {
        return patientScriptsTableModel;
    }

    private void addHiglighters() {

        HighlightPredicate predicate = new HighlightPredicate() {

            public boolean isHighlighted(Component component, ComponentAdapter adapter) {

                // The view row is converted to a model row so the right script is checked when the
                // table is sorted. The same predicate drives both highlighters below, so only
                // deleted scripts are restyled.
                PatientScript pscr = getTableModel().getPatientScript(getTable().convertRowIndexToModel(adapter.row));
                return pscr.isDeleted();
            }
        };

        // The null background leaves the cell background unchanged. Only the foreground takes the
        // translucent dark red.
        ColorHighlighter highlighter = new ColorHighlighter(predicate, null, MesGraphicsUtils.makeTranslucent(darkRed,
                205));
        // Derives an italic version of the table font, then adds the strikethrough attribute to
        // that font's attribute map.
        Map map = UIManager.getFont("Table.font").deriveFont(Font.ITALIC).getAttributes();
        map.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        Font strikethroughFont = new Font(map);
        FontHighlighter strikethroughHighlighter = new FontHighlighter(predicate, strikethroughFont);

        getTable().addHighlighter(highlighter);
        getTable().addHighlighter(strikethroughHighlighter);
    }

    /**
     * Applies colWidths by index, so the scripts table must have at least as many columns as there
     * are entries.
     */
    private void setTableColumnWidths() {
        TableColumnModel columnModel = previousScriptsTable.getColumnModel();

        for (int i = 0; i < colWidths.length; i++) {
            TableColumn column = columnModel.getColumn(i);
            column.setPreferredWidth(colWidths[i]);
            column.setMinWidth(colWidths[i]);
            if (i > 2) {
                column.setMaxWidth(colWidths[i]);
            }
        }
    }

    private void setScriptTableColumnWidths() {
        TableColumnModel columnModel = scriptTable.getColumnModel();

        for (int i = 0; i < scriptColWidths.length; i++) {
            TableColumn column = columnModel.getColumn(i);
            column.setPreferredWidth(scriptColWidths[i]);
            column.setMinWidth(scriptColWidths[i]);
            if (i > 2) {
                column.setMaxWidth(scriptColWidths[i]);
            }
        }
    }

    /**
     * Records the row at the lead selection index without checking whether it is deleted. A
     * negative index leaves the previous choice in place.
     */
    protected void getItemChosen() {
        int rowNo = previousScriptsTable.getSelectionModel().getLeadSelectionIndex();
        if (rowNo < 0)
            return;
        selectedPatientScript = patientScriptsTableModel.getPatientScript(rowNo);
    }

    /**
     * Same lookup as getItemChosen, but a deleted script shows a warning and clears the choice.
     */
    protected void tableItemChosen() {
        int rowNo = previousScriptsTable.getSelectionModel().getLeadSelectionIndex();
        if (rowNo < 0)
            return;
        if (patientScriptsTableModel.getPatientScript(rowNo).isDeleted()) {
            Application.showWarning("This has been deleted");
            selectedPatientScript = null;
            return;
        }
        selectedPatientScript = patientScriptsTableModel.getPatientScript(rowNo);
    }

    /**
     * Reloads the full Script by its number each time it is called. It returns null when nothing
     * is chosen.
     */
    public Script getPatientScript() throws CacheException {
        return selectedPatientScript == null ? null : Script.getScript(selectedPatientScript.getScriptNo());
    }

    public PatientScript getSelectedPatientScript() {
        return selectedPatientScript;
    }

    public String getSelectedAuthorisationNumber() {
        return authorisationNumber;
    }

    /**
     * An unknown or null script gives index -1, which is passed on to the selection model as it
     * stands.
     */
    public void setPatientScript(PatientScript patientScript) {
        int rowNumber = patientScriptsTableModel.getIndexOf(patientScript);
        previousScriptsTable.getSelectionModel().setAnchorSelectionIndex(rowNumber);
        previousScriptsTable.getSelectionModel().setLeadSelectionIndex(rowNumber);
    }

    /**
     * Holds a fixed array of scripts, in the order it was given, for the upper table.
     */
    private static final class PatientScriptsTableModel extends AbstractTableModel {

        private PatientScript[] patientScripts;

        public PatientScriptsTableModel(PatientScript[] patientScripts) {
            super();
            this.patientScripts = patientScripts;
        }

        private static final String[] colNames = { "Date", "Diagnosis", "Type" };

        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case 0:
                return Date.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
            default:
                return String.class;
            }
        }

        /**
         * Returns null for a negative row or a null array. A row past the end throws.
         */
        protected PatientScript getPatientScript(int row) {
            if (patientScripts != null && row >= 0) {
                return patientScripts[row];
            }
            return null;
        }

        public int getColumnCount() {
            return colNames.length;
        }

        public int getRowCount() {
            // Reads the array length directly, so the array must be non-null.
            return patientScripts.length;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
            case 0:
                return patientScripts[rowIndex].getScriptDate();
            case 1:
                return patientScripts[rowIndex].getPrimaryDiagnosis() == null ? null : patientScripts[rowIndex]
                        .getPrimaryDiagnosis().getDisplayName();
            case 2:
                // A type of 1 shows as Chronic; any other value shows as Acute.
                return patientScripts[rowIndex].getType() == 1 ? "Chronic" : "Acute";
            default:
                return null;
            }
        }

        public String getColumnName(int column) {
            return colNames[column];
        }

        /**
         * Returns the first index whose script equals the argument, or -1 when the argument is
         * null or absent. The loop stops as soon as a match is found.
         */
        public int getIndexOf(PatientScript pscr) {
            int index = -1;
            if (pscr != null) {
                for (int i = 0; i < patientScripts.length && index < 0; i++) {
                    if (pscr.equals(patientScripts[i])) {
                        index = i;
                    }
                }
            }
            return index;
        }
    }

    public ScriptItem[] getSelectedScriptItems() {
        // Returns an empty array when nothing is chosen. Otherwise the selection is delegated to
        // the script item table model.
        return selectedPatientScript == null ? (new ScriptItem[0]) : scriptTableModel.getSelectedScriptItems();
    }

    public void setDisableSelection() {
        scriptTableModel.setDisableSelection();
    }

    /**
     * Returns an empty array when nothing is selected, when the script is not found, or when the
     * cache lookup fails (the failure is logged).
     */
    private ScriptItem[] getScriptItems() {
        if (selectedPatientScript != null) {
            Script scr;
            try {
                scr = Script.getScript(selectedPatientScript.getScriptNo());
                if (scr != null)
                    return ScriptItem.getItemsForScript(scr);
            } catch (CacheException e) {
                LogUtils.logException(e);
            }
        }
        return new ScriptItem[0];
    }

    public boolean isCancelled() {
        return cancelled;
    }

}
