/*
 * Shows a modal, single-selection table of the given patients over the application's main frame
 * and records which one the user picks. The selection listener writes the current row's patient
 * into the patient field on every change. Select keeps the highlighted row, while Cancel or
 * closing the window sets the field to null. Because the dialog is modal, showing it blocks the
 * caller until a handler calls dispose, after which getSelectedPatient returns the result. When
 * the table gains focus with nothing selected it picks the first row, and a bare Enter moves focus
 * on to the next component.
 */
package za.co.galdafen.patient.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;

/**
 * Modal dialog that lets the user pick one of several patients.
 * @see #getSelectedPatient() to find out who the patient is that was selected
 */
public class ChoosePatientsDialog extends JDialog {

    public static final int CANCEL_OPTION=0;
    /**
     * Written by the selection listener on every row change, by the two button handlers and on
     * closing the window, so it reflects the last of those to run.
     */
    private Patient patient=null;
    private JTable patientTable;
    private PatientTableModel patientTableModel;
    private JButton selectButton;

    /**
     * This returns a patient object that the user selected
     * or null if a selection was not made (or the dialog was cancelled)
     */
    public Patient getSelectedPatient() {
        return patient;
    }

    /**
     * The array goes straight into PatientTableModel, and the dialog is owned by the main frame
     * returned by GaldaFen.getMainFrame().
     */
    public ChoosePatientsDialog(Patient[] patients) {
        super(GaldaFen.getMainFrame());
        setTitle("Patients with matching medical aid details");
        this.setResizable(false);
        this.setModal(true);
        addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent e) {
                // Closing the window is a cancel, like the Cancel button.
                patient = null;
            }
        });
        this.getContentPane().setLayout(new GridLayout(1, 1));
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel tablePanel = new JPanel(new FlowLayout());

        // The model is kept in a field so the selection listener and the Select handler can turn a
        // row index back into a Patient.
        patientTable = new JTable(patientTableModel = new PatientTableModel(patients));
        patientTable.setPreferredScrollableViewportSize(new Dimension(680, 300));
        // Any column whose class is Date is drawn as a two-digit day and month followed by a
        // four-digit year, separated by slashes.
        patientTable.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));


        // Pressing ENTER in the table moves the focus on.
        patientTable.addKeyListener(new KeyAdapter() {
            @Override
			public void keyPressed(final KeyEvent event) {
                // Only Enter with no modifier keys moves focus; with Shift or Ctrl held the
                // modifiers are non-zero and the table handles the key itself.
                if (event.getKeyCode() == KeyEvent.VK_ENTER &&
                	event.getModifiers() == 0) {
                	patientTable.transferFocus();
                }
            }
        });

        patientTable.setColumnSelectionAllowed(false);
        ListSelectionModel patientTableSelectionModel;
        // With single selection the lead selection index is the one selected row, which is what
        // the listener and the Select handler read.
        patientTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        patientTableSelectionModel = patientTable.getSelectionModel();

        // Select the first row in the table when it gets focus
        patientTable.addFocusListener(new FocusAdapter() {
            @Override
			public void focusGained(FocusEvent e) {
                // Row 0 is selected only when the table has rows and nothing is selected (lead
                // index -1), so regaining focus keeps a row the user already chose; the column
                // selection is also set to column 0.
                if (patientTable.getRowCount() > 0 &&
                    patientTable.getSelectionModel().getLeadSelectionIndex() < 0) {
                    patientTable.getSelectionModel().setSelectionInterval(0, 0);
                    patientTable.getColumnModel().getSelectionModel().
                                            setSelectionInterval(0, 0);
                }
            }
        });

        // This adds the selection listener
        patientTableSelectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
			public void valueChanged(ListSelectionEvent e) {
                int row;
                // This also fires for the selection made by the focus listener, so patient holds a
                // value as soon as a row is highlighted, before Select is pressed.
                row = patientTable.getSelectionModel().getLeadSelectionIndex();
                patient = patientTableModel.getPatient(row);

            }
         });

        // These five calls require the model to have at least five columns, because getColumn
        // throws for an index that doesn't exist.
        setColumnWidth(0, 80);
        setColumnWidth(1, 180);
        setColumnWidth(2, 60);
        setColumnWidth(3, 220);
        setColumnWidth(4, 200);

       tablePanel.add(new JScrollPane(patientTable));
        mainPanel.add(tablePanel, BorderLayout.CENTER);
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayout(1, 0, 3, 0));
        selectButton = new JButton(Strings.getString("Select"));
        selectButton.setMnemonic('S');
        buttonsPanel.add(selectButton);
        selectButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                selectButtonActionPerformed(e);
            }
        });
        JButton cancelButton;

        cancelButton = new JButton(Strings.getString("Cancel"));
        cancelButton.setMnemonic('C');
        buttonsPanel.add(cancelButton);
        cancelButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                cancelButtonActionPerformed(e);
            }
        });
        JPanel southPanel = new JPanel(new FlowLayout());
        southPanel.add(buttonsPanel);
        mainPanel.add(southPanel, BorderLayout.SOUTH);
        this.getContentPane().add(mainPanel);
        // The size is fixed because resizing is turned off; passing null to setLocationRelativeTo
        // centres the dialog on the screen.
        setSize(720, 420);
        setLocationRelativeTo(null);
    }

    /**
     * Each column gets a 50-pixel floor so dragging cannot shrink it out of sight; the preferred
     * width is what the table starts from.
     */
    private void setColumnWidth(int col, int width) {
        TableColumn column =  patientTable.getColumnModel().getColumn(col);
        column.setMinWidth(50);
        column.setPreferredWidth(width);

    }

    /**
     * Clearing the field is needed because the selection listener may already have stored the
     * highlighted row's patient.
     */
    protected void cancelButtonActionPerformed(ActionEvent e) {
        patient = null;
        dispose();
    }

    /**
     * When no row is selected (index -1), patient keeps whatever the listener last wrote, and the
     * dialog still closes.
     */
    protected void selectButtonActionPerformed(ActionEvent e) {
        int row = patientTable.getSelectionModel().getLeadSelectionIndex();
        if (row > -1)
            patient = patientTableModel.getPatient(row);
        dispose();
    }
}
