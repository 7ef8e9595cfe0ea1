/*
 * Shows a modal dialog listing a patient's Road Accident Fund claims, followed by a final "New
 * Injury" row. The OK button, the dialog's default button, and Enter or Space in the table all
 * call tableItemChosen. That method stores the lead row's claim, or a newly constructed claim for
 * the New Injury row, and closes the dialog. Cancel or closing the window leaves the selection
 * null. ClaimTableModel loads the claims when refresh runs, which the constructor does before
 * pack. setSelectedRoadAccidentFundComp can point the lead selection at an existing claim.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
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

import za.co.galdafen.billing.RoadAccidentFundClaim;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;

public class ChooseRoadAccidentFundClaimDialog extends JDialog {
    private static final String CHOOSE_ROW_ACTION = "chooseRow";

    /**
     * Widths by column index, matching colNames. setTableColumnWidths looks up one column per
     * entry, so the count must equal the model's four columns.
     */
    private static final int[] colWidths = { 20, 50, 130, 70 };

    public ChooseRoadAccidentFundClaimDialog(Patient patient) {
        super(GaldaFen.getMainFrame(), true);
        setTitle("Choose a Road Accident Fund Claim");
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.getContentPane().setLayout(new BorderLayout(3, 3));

        ((JPanel) getContentPane()).setBorder(BorderFactory
                .createEmptyBorder(5, 5, 5, 5));

        table = new JTable(tableModel = new ClaimTableModel(patient));
        table.setPreferredScrollableViewportSize(new Dimension(550, 100));
        // A plain Enter press, with no modifiers, also moves focus out of the table.
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER
                        && e.getModifiers() == 0) {
                    table.transferFocus();
                }
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.setColumnSelectionAllowed(false);
        table.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // The row count is always at least one because of the New Injury row, so gaining
                // focus selects the first row whenever nothing is selected yet.
                if (tableModel.getRowCount() > 0
                        && table.getSelectionModel().getLeadSelectionIndex() < 0) {
                    table.getSelectionModel().setSelectionInterval(0, 0);
                }
            }
        });
        setTableColumnWidths();
        // Column 1 reports Date.class, so claim dates render as day/month/year.
        table.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));

        table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                tableItemChosen();
            }
        });

        // Bindings in the ancestor-of-focused map override the table's own Enter and Space
        // handling, and both choose the lead row.
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                CHOOSE_ROW_ACTION);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
                CHOOSE_ROW_ACTION);

        JScrollPane scrollPane = new JScrollPane(table);
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        // Button area
        JPanel buttonArea = new JPanel();
        buttonArea.setLayout(new ButtonAreaLayout());

        JButton button = new JButton("Ok");
        button.setMnemonic('o');
        button.setDefaultCapable(true);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tableItemChosen();
            }
        });
        // Making OK the default button lets Enter anywhere in the dialog choose the row.
        getRootPane().setDefaultButton(button);
        buttonArea.add(button);

        button = new JButton("Cancel");
        button.setMnemonic('c');
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clear the selection and dispose of the dialog.
                selectedRoadAccidentFundClaim = null;
                dispose();
            }
        });
        buttonArea.add(button);

        getContentPane().add(buttonArea, BorderLayout.SOUTH);

        // Loads the claims and preselects row 0 before pack sizes the dialog.
        refresh();
        pack();
        setLocationRelativeTo(GaldaFen.getMainFrame());
    }

    /**
     * Sets preferred and minimum widths on all four columns. Only index 3 also gets a maximum, so
     * for example Docket No is held at 70.
     */
    private void setTableColumnWidths() {
        TableColumnModel colModel = table.getColumnModel();
        for (int i = 0; i < colWidths.length; i++) {
            TableColumn col = colModel.getColumn(i);
            col.setPreferredWidth(colWidths[i]);
            col.setMinWidth(colWidths[i]);
            if (i > 2) {
                // Only the Docket No column gets a fixed width
                col.setMaxWidth(colWidths[i]);
            }
        }
    }

    protected void tableItemChosen() {
        // Reads the lead index, which setSelectedRoadAccidentFundComp also sets. If the claims
        // failed to load, the model returns null for any row, and the dialog closes with no
        // selection.
        int row = table.getSelectionModel().getLeadSelectionIndex();
        if (row < 0) {
            GaldaFen.showValidationError("Please select a Claim from the list.");
            return;
        }

        selectedRoadAccidentFundClaim = tableModel.getRoadAccidentFundClaim(row);
        this.dispose();
    }

    final void refresh() {
        // Reloads the claims, then selects the first row if nothing is selected.
        tableModel.refresh();
        if (table.getSelectedRow() < 0 && tableModel.getRowCount() > 0) {
            table.getSelectionModel().setSelectionInterval(0, 0);
        }
    }

    private RoadAccidentFundClaim selectedRoadAccidentFundClaim = null;
    private ChooseRoadAccidentFundClaimDialog.ClaimTableModel tableModel;
    private JTable table;

    public RoadAccidentFundClaim getSelectedRoadAccidentFundClaim() {
        return selectedRoadAccidentFundClaim;
    }

    /**
     * Has one row per claim plus the New Injury row.
     */
    private final static class ClaimTableModel extends
            javax.swing.table.AbstractTableModel {

        private RoadAccidentFundClaim[] claims;
        private Patient patient;

        public ClaimTableModel(Patient patient) {
            this.patient = patient;
        }

        private static final String[] colNames = new String[] { "Claim Reference",
                "Claim Date", "Attorney Name", "Docket No", };

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 1) {
                return Date.class;
            }
            return super.getColumnClass(columnIndex);
        }

        /**
         * With three claims, rows 0 to 2 return the stored claims. Row 3 returns a new
         * RoadAccidentFundClaim, a different object on each call.
         */
        protected RoadAccidentFundClaim getRoadAccidentFundClaim(int row) {
            if (claims == null || row < 0) {
                return null;
            }
            boolean isNewRow = row == claims.length;
            if (isNewRow) {
                return new RoadAccidentFundClaim();
            } else {
                return claims[row];
            }
        }

        @Override
        public int getColumnCount() {
            return colNames.length;
        }

        @Override
        public int getRowCount() {
            // A null array still shows the single New Injury row.
            return claims == null ? 1 : claims.length + 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // The last row is the "New Injury" entry
            boolean isNewRow = claims == null || rowIndex == claims.length;
            switch (columnIndex) {
            case 0:
                return isNewRow ? "New Injury" : this.claims[rowIndex]
                        .getClaimRef();
            case 1:
                return isNewRow ? null : this.claims[rowIndex]
                        .getDateOfAccident();

            case 2:
                // The attorney name comes from the legal representative, and is null when there is
                // none.
                return isNewRow ? null : this.claims[rowIndex]
                        .getLegalRepresentative() == null ? null : this.claims[rowIndex]
                        .getLegalRepresentative().getName();
            case 3:
                return isNewRow ? null : this.claims[rowIndex].getDocketNo();
            default:
                return null;
            }
        }

        final void refresh() {
            try {
                // If loading throws, the exception is shown and the previous array is kept (null
                // on the first load). The table is notified either way.
                claims = RoadAccidentFundClaim.getClaimsFromPatient(patient);
            } catch (CacheException e) {
                GaldaFen.showException(e);
            }
            fireTableDataChanged();
        }

        public String getColumnName(int columnIndex) {
            return colNames[columnIndex];
        }

        /**
         * Returns the index of the first claim equal to the argument, or -1 for null or no match.
         * The New Injury row is never matched.
         */
        public int getIndexOf(RoadAccidentFundClaim claim) {
            int idx = -1;
            if (claim != null && claims != null) {
                for (int i = 0; i < claims.length && idx < 0; i++) {
                    if (claim.equals(claims[i])) {
                        idx = i;
                    }
                }
            }
            return idx;
        }
    }

    public void setSelectedRoadAccidentFundComp(
            RoadAccidentFundClaim selectCliam) {
        // Only the anchor and lead indices are set. tableItemChosen reads the lead, so OK then
        // picks this claim.
        int idx = tableModel.getIndexOf(selectCliam);
        table.getSelectionModel().setAnchorSelectionIndex(idx);
        table.getSelectionModel().setLeadSelectionIndex(idx);
    }

}
