/*
 * Shows a modal dialog listing macros by name and records the one the user picks. OK, or Enter in
 * the table, copies the selected row's macro into selection and closes the dialog. Cancel closes
 * the dialog and leaves selection null. Because the dialog is modal, the caller shows it and then
 * reads getSelection once it returns. The panel, table and buttons are built lazily by their
 * getters, starting from initialize.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import za.co.galdafen.billing.Macro;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;

final class ChooseLinkedMacroDialog extends JDialog {

    /**
     * Stays null unless OK succeeds with a row selected.
     */
    private Macro selection;
    private JPanel mainPanel;
    private JScrollPane scrollPane;
    private JTable macroTable;
    private MacroTableModel tableModel;
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Array shared with the table model. A table row index is used directly as an index into it,
     * since no sorter reorders the rows.
     */
    private Macro[] macros;

    public ChooseLinkedMacroDialog(Macro[] macros) {
        super(GaldaFen.getMainFrame(), true);
        this.macros = macros;
        initialize();
        pack();
        // A null argument centres the dialog on the screen.
        this.setLocationRelativeTo(null);
    }

    private void initialize() {
        setTitle("Choose a Macro");
        this.setContentPane(getMainPanel());
    }

    public Macro getSelection() {
        return selection;
    }

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            mainPanel.setLayout(new BorderLayout(3, 3));
            mainPanel.add(new JLabel(Strings
                    .getString("ChooseLinkedMacroDialog.Label")),
                    BorderLayout.NORTH);
            mainPanel.add(getScrollPane(), BorderLayout.CENTER);
            mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
        }
        return mainPanel;
    }

    private JTable getMacroTable() {
        if (macroTable == null) {
            macroTable = new JTable();
            macroTable.setModel(getTableModel());
            macroTable.setPreferredScrollableViewportSize(new Dimension(265,
                    150));
            macroTable.setColumnSelectionAllowed(false);
            TableColumn col = macroTable.getColumnModel().getColumn(0);
            col.setPreferredWidth(250);
            col.setMinWidth(50);
            // The first row is preselected, so Enter or OK works without clicking.
            macroTable.getSelectionModel().setSelectionInterval(0, 0);
            // The Enter binding goes into the table's focused input map, so Enter chooses the row
            // instead of moving the selection down.
            macroTable.getActionMap().put(CHOOSE_ROW,
                    new AbstractAction() {

                        public void actionPerformed(ActionEvent e) {
                            okButtonActionPerformed(e);
                        }
                    });
            macroTable.getInputMap().put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW);
        }
        return macroTable;
    }

    /**
     * Key shared by the action map and the input map.
     */
    private static final String CHOOSE_ROW = "chooseRow";

    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView(getMacroTable());
        }
        return scrollPane;
    }

    private JPanel getButtonPanel() {
        if (buttonPanel == null) {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new ButtonAreaLayout());
            buttonPanel.add(getOkButton());
            buttonPanel.add(getCancelButton());
        }
        return buttonPanel;
    }

    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton("Cancel");
            cancelButton.setMnemonic(KeyEvent.VK_C);
            cancelButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    cancelButtonActionPerformed(evt);
                }
            });
        }
        return cancelButton;
    }

    /**
     * Closes without touching selection, so getSelection returns null after a cancel.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    private JButton getOkButton() {
        if (okButton == null) {
            okButton = new JButton("Ok");
            okButton.setMnemonic(KeyEvent.VK_O);
            okButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    okButtonActionPerformed(evt);
                }
            });
        }
        return okButton;
    }

    /**
     * With no row selected it shows a validation error and keeps the dialog open. Otherwise it
     * maps the row straight to macros and closes.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        if (macroTable.getSelectedRow() < 0) {
            GaldaFen.showValidationError("Please select a Macro to Play.");
            return;
        }
        selection = macros[macroTable.getSelectedRow()];
        this.dispose();
    }

    private MacroTableModel getTableModel() {
        if (tableModel == null) {
            tableModel = new MacroTableModel(macros);
        }
        return tableModel;
    }

    /**
     * One column, "Name". A null array yields zero rows instead of an error.
     */
    private final static class MacroTableModel extends AbstractTableModel {

        private static final String[] colNames = new String[] { "Name" };
        private Macro[] macros;

        public MacroTableModel(Macro[] macs) {
            macros = macs;
        }

        @Override
        public String getColumnName(int column) {
            return colNames[column];
        }

        @Override
        public int getRowCount() {
            return macros == null ? 0 : macros.length;
        }

        @Override
        public int getColumnCount() {
            return colNames.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Any other column yields null, and only column 0 is declared.
            switch (columnIndex) {
            case 0:
                return macros[rowIndex].getName();
            default:
                return null;
            }
        }

    }

}
