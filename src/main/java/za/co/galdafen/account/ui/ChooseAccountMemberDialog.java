/*
 * Modal dialog over the main frame that lists an account's members, sorted by initials, in a
 * five-column table, and lets the user choose one. A choice comes from Enter or Space bound on the
 * table, or from the Ok button; it stores the patient and disposes the dialog. Cancel disposes
 * without storing, so getSelectedPatient then stays null. The callers' order is: construct,
 * optionally call setSelectedPatient, show, then read getSelectedPatient. The inner
 * MemberTableModel keeps the account and reloads and sorts its members on refresh, which the
 * constructor runs before pack. All selection is read through the lead selection index.
 */
package za.co.galdafen.account.ui;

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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;

public final class ChooseAccountMemberDialog extends JDialog {
    /**
     * Action-map key that both the Enter and Space bindings point to.
     */
    private static final String CHOOSE_ROW_ACTION = "chooseRow";
    /**
     * Widths by column index. Each is used as preferred and minimum width, and columns 3 and 4
     * (Title, DOB) are also capped at theirs.
     */
    private static final int[] colWidths = {20, 150, 100,  50, 65};
    private JTable table;
    private MemberTableModel tableModel;
    /**
     * Stays null until tableItemChosen finds a selected row, so it is null after Cancel or after
     * closing the window.
     */
    private Patient selectedPatient = null;

    public ChooseAccountMemberDialog(Account account) {
        // Modal with the main frame as owner, so showing the dialog blocks the caller until it is
        // disposed.
        super(GaldaFen.getMainFrame(), true);
        setTitle("Choose a Patient");
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout(3, 3));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The model has no rows until refresh runs at the end of this constructor.
        table = new JTable(tableModel = new MemberTableModel(account));
        table.setPreferredScrollableViewportSize(new Dimension(550, 100));

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ke) {
                // Plain Enter, with no modifier keys, moves focus on from the table.
                if (ke.getKeyCode() == KeyEvent.VK_ENTER && ke.getModifiers() == 0) {
                    table.transferFocus();
                }
            }
        });

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed(false);

        table.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent ke) {
                // When the table gains focus with rows but no lead selection, selects the first
                // row and first column, so a keyboard choice has a row to act on.
                if (tableModel.getRowCount() > 0 && table.getSelectionModel().getLeadSelectionIndex() < 0) {
                    table.getSelectionModel().setSelectionInterval(0, 0);
                    table.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
                }
            }
        });

        setTableColumnWidths();
        // DOB cells use this renderer because the model reports column 4 as Date.class.
        table.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));
        table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                tableItemChosen();
            }
        });
        // These bindings fire while the table or one of its descendants has focus.
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
        JScrollPane scrollLines = new JScrollPane(table);
        getContentPane().add(scrollLines, BorderLayout.CENTER);
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new ButtonAreaLayout());
        JButton button = new JButton("Ok");
        button.setMnemonic('o');
        button.setDefaultCapable(true);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                tableItemChosen();
            }
        });

        // As the default button, Ok is triggered by Enter when focus is elsewhere in the dialog.
        getRootPane().setDefaultButton(button);
        buttonPane.add(button);
        button = new JButton("Cancel");
        button.setMnemonic('c');

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });

        buttonPane.add(button);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
        // Loads and sorts the members before pack and placement, so the dialog opens with its rows
        // filled.
        refresh();
        pack();
        setLocationRelativeTo(GaldaFen.getMainFrame());
    }

    private void setTableColumnWidths() {
        TableColumnModel tableColumnModel = table.getColumnModel();
        TableColumn tableColumn;

        for (int nCount = 0; nCount < colWidths.length; ++nCount) {
            tableColumn = tableColumnModel.getColumn(nCount);
            tableColumn.setPreferredWidth(colWidths[nCount]);
            tableColumn.setMinWidth(colWidths[nCount]);
            // Only indices 3 and 4 get a maximum, so those columns stay at exactly 50 and 65.
            if (nCount > 2) {
                tableColumn.setMaxWidth(colWidths[nCount]);
            }
        }
    }

    protected void tableItemChosen() {
        // With no lead selection the dialog shows a validation error and stays open.
        if (table.getSelectionModel().getLeadSelectionIndex() < 0) {
            GaldaFen.showValidationError("Please select a Patient from the list.");
        } else {
            // The lead index is used directly as a position in the sorted members array.
            selectedPatient = tableModel.getPatient(table.getSelectionModel().getLeadSelectionIndex());
            dispose();
        }
    }

    final void refresh() {
        tableModel.refresh();
    }

    /**
     * Returns the selected patient.
     * @return The patient instance selected by the user.
     */
    public Patient getSelectedPatient() {
        return selectedPatient;
    }

    private static final class MemberTableModel extends AbstractTableModel {
        /**
         * Account whose members are fetched again on every refresh.
         */
        private Account account;
        /**
         * Null until the first refresh, and getRowCount reports 0 meanwhile.
         */
        private Patient[] members;
        private static final String[] colNames = {
            "Initials",
            "FullNames",
            "Surname",
            "Title",
            "DOB"
        };

        public MemberTableModel(Account account) {
            this.account = account;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Only column 4 is Date; the others use the superclass's Object, which gets the
            // default renderer.
            return (column == 4 ? Date.class : super.getColumnClass(column));
        }

        /**
         * Obtain the ith patient.
         * @param index
         * @return the patient. If index < 0 or members is null, null is returned.
         */
        protected Patient getPatient(int index) {
            if (members != null && index >= 0) {
                return members[index];
            } else {
                return null;
            }
        }

        @Override
        public int getColumnCount() {
            return colNames.length;
        }

        @Override
        public int getRowCount() {
            return members == null ? 0 : members.length;
        }

        @Override
        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    return members[row].getInitials();
                case 1:
                    return members[row].getFullNames();
                case 2:
                    return members[row].getSurname();
                case 3:
                    return members[row].getTitle();
                case 4:
                    return members[row].getDateOfBirth();
            }
            return null;
        }

        final void refresh() {
            // Sorts the array returned by getMembers in place by initials, then notifies the
            // table.
            members = account.getMembers();
            Arrays.sort(members, new Comparator<Patient>() {
                @Override
                public int compare(Patient p1, Patient p2) {
                    // String.compareTo gives case-sensitive order, so "AB" sorts before "B" and
                    // uppercase before lowercase.
                    return p1.getInitials().compareTo(p2.getInitials());
                }
            });
            fireTableDataChanged();
        }

        @Override
        public String getColumnName(int column) {
            return colNames[column];
        }

        /**
         * Returns the position of the specified patient in the list.
         * @param Patient patient
         */
        public int getIndexOf(Patient patient) {
            int nIndex = -1;

            if (patient != null) {
                // Linear search by equals that stops at the first match. A null or absent patient
                // gives -1.
                for (int nCount = 0; nCount < members.length && nIndex < 0; ++nCount) {
                    if (patient.equals(members[nCount])) {
                        nIndex = nCount;
                    }
                }
            }

            return nIndex;
        }
    }

    /**
     * Sets the initially selected value.
     * @param patient The patient.
     */
    public void setSelectedPatient(Patient patient) {
        // Gives -1 when the patient is not in the list.
        int index = tableModel.getIndexOf(patient);
        // Sets anchor and lead without a selection interval. The lead is what tableItemChosen and
        // the focus handler read.
        table.getSelectionModel().setAnchorSelectionIndex(index);
        table.getSelectionModel().setLeadSelectionIndex(index);
    }

}
