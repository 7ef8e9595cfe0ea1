/*
 * Shows a modal table of patients, each with a checkbox, for the referring-doctor choice named in
 * the title. The constructor builds three areas in order: the select, de-select and invert buttons
 * on top, the table in the centre, and OK and Cancel below. Building the table also allocates the
 * selected flags, one per patient. The inner table model reads and writes the dialog's own
 * patients and selected arrays directly, so row i of the table is always patients[i] and
 * selected[i]. OK turns the ticked rows into a list before the dialog closes, and callers read
 * that list afterwards through getSelectedPatients.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;

public class AddRefDocDialog extends JDialog {

    private JPanel buttonPanel = null;
    private JPanel selectionButtonPanel = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JPanel mainPanel = null;
    private JButton selectAll;
    private JButton deSelectAll;
    private JButton invertSelection;
    /**
     * patTable is the model and patsTable is the view; both are created once, in getMainPanel.
     */
    private SelectionTableModel patTable;
    private MesTable patsTable;
    private Patient[] patients;
    /**
     * One flag per row, allocated in getMainPanel with patients.length entries. It is null until
     * the main panel is built and is always indexed the same way as patients.
     */
    private boolean[] selected;
    /**
     * Stays null until OK is pressed, so after Cancel or the close box getSelectedPatients returns
     * null.
     */
    private ArrayList<Patient> selectedPatients;
    /**
     * Preferred widths for the model's columns in order: the checkbox column, then the patient
     * name column. The loop in getMainPanel reads one column per entry, so this array must not
     * have more entries than the model has columns.
     */
    private static final int[] colWidths = { 40, 400 };

    public AddRefDocDialog(Patient[] patients, ReferringDoctor doctor) {
        // Modal, so showing the dialog blocks the caller until OK, Cancel or the close box
        // disposes it.
        super(GaldaFen.getMainFrame(), true);
        if (patients == null)
            this.patients = null;
        else {
            // The dialog keeps its own array, so later changes to the caller's array slots do not
            // shift the rows. The Patient objects themselves are shared.
            this.patients = new Patient[patients.length];
            System.arraycopy(patients, 0, this.patients, 0, patients.length);
        }
        setTitle("Set the referring Doctor to " + doctor.getName() + " for");
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout(3, 3));
        // getMainPanel runs after getSelectionButtonPanel, but the selection buttons only reach
        // the model when clicked. By then the table model and the selected array exist.
        getContentPane().add(getSelectionButtonPanel(), BorderLayout.NORTH);
        getContentPane().add(getButtonPanel(), BorderLayout.SOUTH);
        getContentPane().add(getMainPanel(), BorderLayout.CENTER);
        this.pack();
        this.setLocationRelativeTo(this.getParent());
    }

    private JPanel getButtonPanel() {
        if (buttonPanel == null) {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new ButtonAreaLayout());
            buttonPanel.setBorder(BorderFactory
                    .createEmptyBorder(3, 3, 3, 3));
            buttonPanel.add(getOkButton(), null);
            buttonPanel.add(getCancelButton(), null);

        }
        return buttonPanel;
    }

    private JButton getOkButton() {
        if (okButton == null) {
            okButton = new JButton();
            okButton.setText("Ok");
            okButton.setMnemonic('o');
            okButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    accept();

                }
            });
        }
        return okButton;
    }

    private void accept() {
        // The list is collected before dispose so it is ready when the modal show returns to the
        // caller.
        buildSelectedList();
        dispose();
    }

    private void buildSelectedList() {
        // patients.length is the largest size the result can reach. Example: patients A, B, C with
        // flags true, false, true give the list A, C, in table order.
        selectedPatients = new ArrayList<Patient>(patients.length);
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                selectedPatients.add(patients[i]);
            }
        }
    }

    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton();
            cancelButton.setText("Cancel");
            cancelButton.setMnemonic('c');
            cancelButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    cancel();
                }
            });
        }
        return cancelButton;
    }

    private void cancel() {
        // No list is built, which lets the caller tell Cancel (null) apart from an OK with nothing
        // ticked (an empty array).
        dispose();
    }

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new VerticalLayout());
            selected = new boolean[patients.length];
            /*
             * Create the patient selection table
             */
            patsTable = new MesTable();
            // The model takes no arguments because it reads the outer patients and selected
            // arrays.
            patTable = new SelectionTableModel();
            patsTable.setModel(patTable);
            TableColumn column = null;
            for (int i = 0; i < colWidths.length; i++) {
                column = patsTable.getColumnModel().getColumn(i);
                column.setPreferredWidth(colWidths[i]);
            }

            patsTable.setPreferredScrollableViewportSize(new Dimension(400,
                    120));
            // Column order is fixed so that index 0 stays the checkbox column that setValueAt and
            // isCellEditable expect. Row and column selection are off, so a patient is chosen only
            // by ticking its checkbox.
            patsTable.getTableHeader().setReorderingAllowed(false);
            patsTable.setColumnSelectionAllowed(false);
            patsTable.setRowSelectionAllowed(false);
            JScrollPane sPane = new JScrollPane(patsTable);
            mainPanel.add(sPane);

        }
        return mainPanel;
    }

    /**
     * Two-column model over the dialog's arrays: column 0 is selected[row] as a Boolean and column
     * 1 is the patient's display name. Each bulk change ends with fireTableDataChanged so the
     * table repaints every row.
     */
    private final class SelectionTableModel extends AbstractTableModel {
        /*
         * table model columns
         */
        private final String[] colNames = { "Select", "Patient" };

        public SelectionTableModel() {

        }

        /**
         * Example: flags true, false, false become false, true, true.
         */
        public void invertSelection() {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = !selected[i];
            }
            fireTableDataChanged();
        }

        public void deselectAll() {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = false;
            }
            fireTableDataChanged();
        }

        public void selectAll() {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = true;
            }
            fireTableDataChanged();
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // Only the checkbox column is stored. The incoming value passes through
                // SQLUtils.fieldToBoolean before it goes into selected.
                selected[rowIndex] = SQLUtils.fieldToBoolean(value);
            }
        }

        @Override
        public int getColumnCount() {
            return colNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return colNames[column];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Reporting Boolean for column 0 is what lets a JTable-based view draw and edit that
            // column as a checkbox. Any other index falls back to the superclass answer.
            switch (columnIndex) {
            case 0:
                return Boolean.class;
            case 1:
                return String.class;
            default:
                return super.getColumnClass(columnIndex);
            }
        }

        @Override
        public int getRowCount() {
            // The row count follows patients, which matches selected.length because selected is
            // allocated from it.
            return patients.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
            case 0:
                return selected[rowIndex];
            case 1:
                return patients[rowIndex].getDisplayName();
            default:
                return null;
            }
        }

        public void refresh() {
            fireTableDataChanged();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the checkbox column is editable; the name column is read-only.
            return (columnIndex == 0);
        }

    }

    private JPanel getSelectionButtonPanel() {
        if (selectionButtonPanel == null) {
            selectionButtonPanel = new JPanel();
            selectionButtonPanel.setLayout(new ButtonAreaLayout());
            selectionButtonPanel.setBorder(BorderFactory.createEmptyBorder(3,
                    3, 3, 3));
            selectionButtonPanel.add(getSelectAll(), null);
            selectionButtonPanel.add(getDeSelectAll(), null);
            selectionButtonPanel.add(getInvertSelection(), null);
        }
        return selectionButtonPanel;
    }

    /**
     * This method initializes selectAll
     * 
     * @return javax.swing.JButton
     */
    private JButton getSelectAll() {
        if (selectAll == null) {
            selectAll = new JButton("Select All");
            // With true, any InputVerifier on the component losing focus runs before this button
            // takes the focus.
            selectAll.setVerifyInputWhenFocusTarget(true);
            selectAll.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    selectAll();
                }
            });
        }
        return selectAll;
    }

    /**
     * This method initializes deSelectAll
     * 
     * @return javax.swing.JButton
     */
    private JButton getDeSelectAll() {
        if (deSelectAll == null) {
            deSelectAll = new JButton("De-Select All");
            deSelectAll.setVerifyInputWhenFocusTarget(true);
            deSelectAll.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    deSelectAll();
                }
            });
        }
        return deSelectAll;
    }

    /**
     * This method initializes invertSelection
     * 
     * @return javax.swing.JButton
     */
    private JButton getInvertSelection() {
        if (invertSelection == null) {
            invertSelection = new JButton("Invert Selection");
            invertSelection.setVerifyInputWhenFocusTarget(true);
            invertSelection
                    .addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent e) {
                            invertSelection();
                        }

                    });
        }
        return invertSelection;
    }

    /**
     * The three selection handlers hand off to the model, which changes the shared flags and
     * repaints the table.
     */
    private void selectAll() {
        patTable.selectAll();
    }

    private void deSelectAll() {
        patTable.deselectAll();
    }

    private void invertSelection() {
        patTable.invertSelection();
    }

    public Patient[] getSelectedPatients() {
        Patient results[] = null;
        if (selectedPatients != null) {
            // toArray fills this exactly sized array in place and returns it. When nothing is
            // ticked, its length is zero.
            Patient pats[] = new Patient[selectedPatients.size()];
            results = selectedPatients.toArray(pats);
        }
        return results;
    }

}
