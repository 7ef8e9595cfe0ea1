/*
 * Lets the user pick one dependant of a medical aid membership from a modal dialog and hands the
 * choice back through getSelection. The constructor builds a single-selection table over
 * DependantTableModel, loads it through refresh, and wires Ok, Enter and Space to tableItemChosen.
 * tableItemChosen stores the dependant at the lead selection index and disposes the dialog. Cancel
 * or closing the window disposes without storing anything, so the selection stays null.
 * setSelection can preselect a row and needs the model to have been refreshed, which the
 * constructor already does.
 */
package za.co.galdafen.medicalaids.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Comparator;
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
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.patient.Dependant;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.ui.GaldaFen;

public final class ChooseDependantDialog extends JDialog {

    private JTable table;
    private DependantTableModel tableModel;
    private Dependant selection = null;

    public ChooseDependantDialog(MedicalAidMembership mem) {
        // Modal, so showing the dialog blocks the caller until dispose runs; getSelection is meant
        // to be read after that.
        super(GaldaFen.getMainFrame(), true);
        setTitle("Choose a Patient");
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout(3, 3));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        table = new JTable(tableModel = new DependantTableModel(mem));
        table.setPreferredScrollableViewportSize(new Dimension(550, 100));
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Only a bare Enter, with no Shift, Ctrl, Alt or Meta held, moves focus away from
                // the table.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) {
                    table.transferFocus();
                }
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                // When the table gains focus with no lead yet, the lead goes to the first row, so
                // Enter, Space or Ok pick a row instead of raising the validation error; an empty
                // table is left alone.
                if (tableModel.getRowCount() > 0
                        && table.getSelectionModel().getLeadSelectionIndex() < 0) {
                    table.getSelectionModel().setSelectionInterval(0, 0);
                }
            }
        });
        // Must run after the model is attached, since the widths are applied to the columns the
        // model defines.
        setTableColumnWidths();
        // Applies to the DOB column, the only one the model reports as Date.
        table.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));
        table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                tableItemChosen();
            }
        });
        // The ancestor-of-focused map lets Enter and Space choose a row while the table or
        // anything inside it holds focus.
        InputMap inputMap = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
        JScrollPane pane = new JScrollPane(table);
        getContentPane().add(pane, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new ButtonAreaLayout());
        JButton button = new JButton("Ok");
        button.setMnemonic('o');
        button.setDefaultCapable(true);
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                tableItemChosen();
            }
        });
        getRootPane().setDefaultButton(button);
        buttonPanel.add(button);
        button = new JButton("Cancel");
        button.setMnemonic('c');
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ChooseDependantDialog.this.dispose();
            }
        });
        buttonPanel.add(button);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Loads and sorts the rows before pack so the table shows the membership's dependants when
        // first displayed.
        refresh();
        pack();

        // Centre the dialog over the main frame.
        setLocationRelativeTo(GaldaFen.getMainFrame());

    }
    /**
     * One entry per model column, in column order. The first three columns get only a minimum and
     * preferred width, so they can grow. The last four are also capped at the same width, which
     * fixes them; for example, column 3 (FullNames) stays at exactly 150.
     */
    private final static int[] colWidths = {
        40, 40, 20, 150, 100, 50, 65
    };

    private void setTableColumnWidths() {
        TableColumnModel columnModel = table.getColumnModel();
        TableColumn column;

        // The loop runs over colWidths, not the column count, so this array must not be longer
        // than the model's seven columns or getColumn throws.
        for (int i = 0; i < colWidths.length; i++) {
            column = columnModel.getColumn(i);
            column.setPreferredWidth(colWidths[i]);
            column.setMinWidth(colWidths[i]);
            if (i > 2) {
                column.setMaxWidth(colWidths[i]);
            }
        }
    }
    private final static String CHOOSE_ROW_ACTION = "chooseRow";

    protected void tableItemChosen() {
        // The lead index rather than getSelectedRow is read, so the row the lead points to counts
        // as chosen; it is -1 when no lead has been set.
        int row = table.getSelectionModel().getLeadSelectionIndex();
        if (row < 0) {
            // The dialog stays open so the user can pick a row or cancel.
            GaldaFen.showValidationError("Please select a Patient from the list.");
        } else {
            selection = tableModel.getDependant(row);
            // Close the dialog.
            dispose();
        }
    }

    final void refresh() {
        tableModel.refresh();
    }

    //---------------------------------------------------------------------
    // GETTER METHODS
    //---------------------------------------------------------------------
    public Dependant getSelection() {
        // Null until a row is chosen; stays null after Cancel or closing the window.
        return selection;
    }

    //---------------------------------------------------------------------
    // UTILITY CLASSES
    //---------------------------------------------------------------------
    private final static class DependantTableModel extends AbstractTableModel {

        private MedicalAidMembership membership;

        public DependantTableModel(MedicalAidMembership mem) {
            membership = mem;
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Reporting Date for the DOB column lets the table use the date renderer set on it;
            // other columns fall back to Object.
            if (col == 6) {
                return Date.class;
            } else {
                return super.getColumnClass(col);
            }
        }
        /**
         * Null until refresh runs, and the row count is zero meanwhile.
         */
        private Dependant[] dependants;
        private final static String[] colNames = new String[]{
            "DepNo", "Account", "Initials", "FullNames", "Surname", "Title", "DOB"
        };

        protected Dependant getDependant(int row) {
            // Returns null for a negative row or before refresh; a row past the end throws.
            if (dependants == null || row < 0) {
                return null;
            } else {
                return dependants[row];
            }
        }

        public int getColumnCount() {
            return colNames.length;
        }

        public int getRowCount() {
            return (dependants == null ? 0 : dependants.length);
        }

        public Object getValueAt(int row, int col) {
            switch (col) {
                case 0:
                    return dependants[row].getNumber();
                case 1:
                    return getAccountNo(dependants[row]);
                case 2:
                    return dependants[row].getPatient().getInitials();
                case 3:
                    return dependants[row].getPatient().getFullNames();
                case 4:
                    return dependants[row].getPatient().getSurname();
                case 5:
                    return dependants[row].getPatient().getTitle();
                case 6:
                    return dependants[row].getPatient().getDateOfBirth();
                default:
                    return null;
            }
        }

        /**
         * The Account column is empty when the dependant's patient has no account.
         */
        private Long getAccountNo(Dependant d) {
            Account acc = d.getPatient().getAccount();
            if (acc != null) {
                return acc.getNumber();
            } else {
                return null;
            }
        }

        final void refresh() {
            // Sorted in place by dependant number, so row order follows DepNo and the indices used
            // by getDependant match what is displayed.
            dependants = membership.getDependants();
            Arrays.sort(dependants, new Comparator<Dependant>() {

                public int compare(Dependant obj1, Dependant obj2) {
                    return obj1.getNumber().compareTo(obj2.getNumber());
                }
            });
            fireTableDataChanged();
        }

        @Override
        public String getColumnName(int col) {
            return colNames[col];
        }

        /**
         * Linear search by equals that returns the first matching row, or -1 for null or no match;
         * refresh must have run first because the array is read without a null check.
         */
        public int getIndexOf(Dependant d) {
            int retValue = -1;
            if (d != null) {
                for (int i = 0; i < dependants.length && retValue < 0; i++) {
                    if (d.equals(dependants[i])) {
                        retValue = i;
                    }
                }
            }
            return retValue;
        }
    }

    /**
     * Moves the anchor and lead to the dependant's row, the index tableItemChosen reads, so
     * pressing Ok chooses it.
     */
    public void setSelection(Dependant sel) {
        int index = tableModel.getIndexOf(sel);
        table.getSelectionModel().setAnchorSelectionIndex(index);
        table.getSelectionModel().setLeadSelectionIndex(index);
    }
}
