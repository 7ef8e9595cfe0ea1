/*
 * Modal dialog that lists a patient's earlier scripts with their bills and returns the one the
 * user picks to print. Each input row gives a bill id and a script number, which TableItem turns
 * into a cached Bill and Script. The top table shows bill date, script type and diagnosis, and the
 * lower one shows the items of the selected script. Changing the selection sets selectedScript and
 * refreshes the item table. Print, Enter or Space close the dialog with that script, while Cancel
 * or closing the window clear it, and the caller reads getSelectedScript once the modal dialog has
 * closed.
 */
package za.co.galdafen.patient.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.GaldaFen;

public class ViewScriptsDialog extends JDialog {

    private static final String CHOOSE_ROW_ACTION = "chooseRow";
    /**
     * Preferred and minimum widths for the bill table's Date, Type and Diagnosis columns;
     * scriptColWidths does the same for Quantity and Medicine.
     */
    private static final int[] colWidths = new int[] { 64, 50, 326 };
    private static final int[] scriptColWidths = new int[] { 60, 380 };

    private JTable billTable;
    private JTable scriptTable;
    private BillTableModel billTableModel;
    private ScriptTableModel scriptTableModel;

    /**
     * Shared by the listeners and the buttons. It is null after Cancel or a window close, or when
     * no row was ever selected.
     */
    private Script selectedScript = null;
    private String authorisationNumber = null;

    /**
     * One bill-table row. Each lookup fails on its own: a CacheException is shown to the user and
     * leaves that field null.
     */
    private static final class TableItem {
        public TableItem(String scriptNumber, long billId) {
            try {
                this.script = Script.getScript(scriptNumber);
            }
            catch (CacheException e) {
                GaldaFen.showException(e);
            }
            try {
                this.bill = Bill.getBill(billId);
            }
            catch (CacheException e) {
                GaldaFen.showException(e);
            }
        }

        public Script script;
        public Bill bill;
    }

    public ViewScriptsDialog(Object[][] data) {
        super(GaldaFen.getMainFrame(), true); // modal
        setTitle("Choose a Previous Script");
        setResizable(false);
        // Closing disposes the dialog, so setVisible returns to the caller the same way it does
        // after Print and Cancel.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                // Closing the window is a cancel, like the Cancel button.
                selectedScript = null;
            }
        });
        getContentPane().setLayout(new BorderLayout(3, 3));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // scriptItems table.
        scriptTable = new JTable(scriptTableModel = new ScriptTableModel(getScriptItems()));
        // The item table built above starts empty, because no script is selected yet and
        // getScriptItems returns a zero-length array.
        scriptTable.setPreferredScrollableViewportSize(new Dimension(440, 100));
        setScriptTableColumnWidths();
        JScrollPane scrollPane = new JScrollPane(scriptTable);
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        // Column 0 of each input row must parse as a long bill id, and column 1 is the script
        // number.
        billTable = new JTable(billTableModel = new BillTableModel(getTableData(data)));
        billTable.setPreferredScrollableViewportSize(new Dimension(440, 100));

        billTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Enter with no modifiers also moves focus off the table.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) {
                    billTable.transferFocus();
                }
            }
        });

        billTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        billTable.setColumnSelectionAllowed(false);
        billTable.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Picks the first row on focus when nothing is selected, so Enter or Space has a
                // row to act on. An empty table stays unselected.
                if (billTableModel.getRowCount() > 0 && billTable.getSelectionModel().getLeadSelectionIndex() < 0) {
                    billTable.getSelectionModel().setSelectionInterval(0, 0);
                }
            }
        });
        setTableColumnWidths();
        billTable.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));

        // default table action (select key).
        billTable.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                tableItemChosen();
            }
        });

        // table selection listener (arrow key).
        billTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // selectedScript only follows the selection once adjusting ends, but the item
                // table refreshes on every event. While the selection is still adjusting, the item
                // table therefore shows the items of the last settled script.
                if (!e.getValueIsAdjusting()) {
                    getItemChosen();
                }
                scriptTableModel.refresh(getScriptItems());
            }
        });

        // automatically select first row's action.
        billTable.getSelectionModel().setLeadSelectionIndex(0);

        // Enter and Space run the same choose action as Print while the table has focus.
        InputMap im = billTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);

        scrollPane = new JScrollPane(billTable);
        getContentPane().add(scrollPane, BorderLayout.NORTH);

        JPanel buttonBar = new JPanel();
        buttonBar.setLayout(new ButtonAreaLayout());

        JButton button = new JButton("Print");
        button.setMnemonic('o');
        button.setDefaultCapable(true);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tableItemChosen();
            }
        });
        // As the root pane's default button, Print also answers Enter elsewhere in the dialog.
        getRootPane().setDefaultButton(button);
        buttonBar.add(button);

        button = new JButton("Cancel");
        button.setMnemonic('c');
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing the script before dispose lets the caller treat null as cancelled.
                selectedScript = null;
                dispose();
            }
        });
        buttonBar.add(button);

        getContentPane().add(buttonBar, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(GaldaFen.getMainFrame());
    }

    /**
     * Sets each bill column's preferred and minimum width from colWidths, by position.
     */
    private void setTableColumnWidths() {
        TableColumnModel colModel = billTable.getColumnModel();
        TableColumn column;

        for (int i = 0; i < colWidths.length; i++) {
            column = colModel.getColumn(i);
            column.setPreferredWidth(colWidths[i]);
            column.setMinWidth(colWidths[i]);

            if (i > 2) {
                column.setMaxWidth(colWidths[i]);
            }
        }
    }

    private void setScriptTableColumnWidths() {
        TableColumnModel colModel = scriptTable.getColumnModel();
        TableColumn column;

        for (int i = 0; i < scriptColWidths.length; i++) {
            column = colModel.getColumn(i);
            column.setPreferredWidth(scriptColWidths[i]);
            column.setMinWidth(scriptColWidths[i]);

            if (i > 2) {
                column.setMaxWidth(scriptColWidths[i]);
            }
        }
    }

    /**
     * Tracks the lead row without closing the dialog; with no lead row the previous choice stands.
     */
    protected void getItemChosen() {
        int i = billTable.getSelectionModel().getLeadSelectionIndex();

        if (i < 0) {
            return;
        }

        selectedScript = billTableModel.getScript(i);
    }

    /**
     * Builds rows in input order. Each TableItem does two cache lookups, so every input row costs
     * two lookups before the dialog shows.
     */
    private ArrayList<TableItem> getTableData(Object[][] data) {
        ArrayList<TableItem> list = new ArrayList<TableItem>(data.length);

        for (int i = 0; i < data.length; i++) {
            list.add(new TableItem(data[i][1].toString(), Long.parseLong(data[i][0].toString())));
        }

        return list;
    }

    /**
     * Same as getItemChosen, but it also disposes the dialog, which ends the caller's modal wait.
     */
    protected void tableItemChosen() {
        int i = billTable.getSelectionModel().getLeadSelectionIndex();

        if (i < 0) {
            return;
        }

        selectedScript = billTableModel.getScript(i);
        dispose();
    }

    public Script getSelectedScript() {
        return selectedScript;
    }

    public String getSelectedAuthorisationNumber() {
        return authorisationNumber;
    }

    public void setScript(Script script) {
        // Matches by equals, and a script not in the list gives -1. The anchor is set before the
        // lead so that the row becomes both ends of the selection.
        int i = billTableModel.getIndexOf(script);

        billTable.getSelectionModel().setAnchorSelectionIndex(i);
        billTable.getSelectionModel().setLeadSelectionIndex(i);
    }

    private ScriptItem[] getScriptItems() {
        // Copies the selected script's items in order. With no script selected it returns an empty
        // array, never null, so ScriptTableModel can always take its length.
        ScriptItem[] items = null;

        if (selectedScript != null) {
            items = new ScriptItem[selectedScript.getItemCount()];

            for (int i = 0; i < selectedScript.getItemCount(); i++) {
                items[i] = selectedScript.getItem(i);
            }

        }
        else {
            items = new ScriptItem[0];
        }

        return items;
    }

    // ----------------------------BILL LISTER TABLE MODEL--------------------------------
    private static final class BillTableModel extends AbstractTableModel {

        /**
         * Uses the given list directly as its rows; the list is not copied.
         */
        public BillTableModel(ArrayList<TableItem> items) {
            this.items = items;
        }

        private ArrayList<TableItem> items;

        private static final String[] colNames = new String[] { "Date", "Type", "Diagnosis" };

        /**
         * Reporting Date for column 0 makes the table use the dd/MM/yyyy DateCellRenderer for that
         * column.
         */
        public Class<?> getColumnClass(int col) {
            switch (col) {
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

        protected Script getScript(int index) {
            // Returns the row's script, or null when the row's item is null.
            TableItem item = items.get(index);

            if (item == null || index < 0) {
                return null;
            }

            return item.script;
        }

        public int getColumnCount() {
            return colNames.length;
        }

        public int getRowCount() {
            return items.size();
        }

        public Object getValueAt(int rowIndex, int colIndex) {
            TableItem item = items.get(rowIndex);

            switch (colIndex) {
                case 0:
                    return item.bill.getDateOfService();
                case 1:
                    // Any script type other than acute shows as Chronic.
                    return item.script.getType() == Script.TYPE_ACUTE ? "Acute" : "Chronic";
                case 2:
                    // A bill with no primary diagnosis leaves this cell empty.
                    return item.bill.getPrimaryDiagnosis() == null ? null : item.bill.getPrimaryDiagnosis().getDisplayName();
                default:
                    return null;
            }
        }

        public String getColumnName(int col) {
            return colNames[col];
        }

        public int getIndexOf(Script script) {
            // Finds the first row whose script equals the argument; gives -1 for null or no match.
            int index = -1;

            if (script != null) {
                for (int i = 0; i < items.size() && index < 0; i++) {
                    if (script.equals(items.get(i).script)) {
                        index = i;
                    }
                }
            }

            return index;
        }
    }

    private static final class ScriptTableModel extends AbstractTableModel {
        /**
         * The rows are the array last passed to the constructor or to refresh.
         */
        public ScriptTableModel(ScriptItem[] items) {
            this.items = items;
        }

        private ScriptItem[] items;

        private static final String[] colNames = new String[] { "Quantity", "Medicine" };

        public Class<?> getColumnClass(int col) {
            switch (col) {
                case 0:
                    // Reported as Double, so the table's default number renderer right-aligns
                    // quantities.
                    return Double.class;
                case 1:
                    return String.class;
                default:
                    return String.class;
            }
        }

        protected ScriptItem getScriptItem(int index) {
            // Null for a null array or a negative index.
            if (items != null && index >= 0) {
                return items[index];
            }

            return null;
        }

        public int getColumnCount() {
            return colNames.length;
        }

        public int getRowCount() {
            return items.length;
        }

        public Object getValueAt(int rowIndex, int colIndex) {
            switch (colIndex) {
                case 0:
                    return items[rowIndex].getQuantity();
                case 1:
                    return " " + items[rowIndex].getMedicine().getFullName();
                default:
                    return null;
            }
        }

        public void refresh(ScriptItem[] items) {
            // Replacing the array and firing a data change redraws all rows while keeping the
            // columns.
            this.items = items;
            fireTableDataChanged();
        }

        public String getColumnName(int col) {
            return colNames[col];
        }

        public int getIndexOf(ScriptItem object) {
            // Finds the first position equal to the argument; gives -1 for null or no match.
            int index = -1;

            if (object != null) {
                for (int i = 0; i < items.length && index < 0; i++) {
                    if (object.equals(items[i])) {
                        index = i;
                    }
                }
            }

            return index;
        }
    }
}
