/*
 * Titled, scrollable table of an account's members; choosing a row opens that member in the
 * patient-selection step. The table model starts with an empty account, and refresh copies the
 * panel's account into it, so setAccount needs a following refresh before the new members show.
 * Enter, space and a double click all call the same handler.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.patient.ui.ChoosePatientStep;
import za.co.galdafen.ui.GaldaFen;

public class AccountMembersPanel extends JPanel {

    /**
     * Account whose members are listed; while it is null, refresh leaves the model unchanged.
     */
    private Account account;

    private JTable membersTable;

    private ChooseAccMembersTableModel model;

    private static final String CHOOSE_ROW_ACTION = "chooseRow";

    /**
     * Preferred widths in pixels, applied to columns by index starting at the first.
     */
    private static final int[] colWidths = { 30, 170, 40, 60, 25, 150, 100, 40 };

    public AccountMembersPanel() {
        this(null);
    }

    public AccountMembersPanel(Account account) {
        this.account = account;

        setLayout(new BorderLayout());
        add(new TitleBar("Account Members"), BorderLayout.NORTH);

        membersTable = new JTable();
        // Starts from an empty Account so the table has a model before any account is set.
        model = new ChooseAccMembersTableModel(new Account());
        membersTable.setModel(model);
        membersTable.setPreferredScrollableViewportSize(new Dimension(100, 100));
        membersTable.getTableHeader().setReorderingAllowed(false);
        membersTable.setColumnSelectionAllowed(false);
        membersTable.setRowSelectionAllowed(true);
        membersTable.getTableHeader().setReorderingAllowed(false);
        membersTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        membersTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer());
        membersTable.setShowGrid(false);
        for (int i = 0; i < colWidths.length; i++) {
            membersTable.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
        }

        membersTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // Enter, space or a double click opens the selected member
        Action selectRow = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                entryTableItemChosen();
            }
        };
        membersTable.getActionMap().put(CHOOSE_ROW_ACTION, selectRow);
        membersTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    entryTableItemChosen();
                }
            }

        });

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Enter and space choose a row while focus is on
        // the table or on a component inside it, such as a cell editor.
        InputMap im = membersTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);

        add(new JScrollPane(membersTable), BorderLayout.CENTER);
    }

    /**
     * Takes the row at the selection anchor and makes a new patient step, whose previous step is
     * the main frame's current one. It gives that step the member and makes it the current step.
     */
    private final void entryTableItemChosen() {
        int selected = membersTable.getSelectionModel().getAnchorSelectionIndex();
        ChoosePatientStep step = new ChoosePatientStep(new SimpleTask(""), GaldaFen.getMainFrame().getUiStep()); //$NON-NLS-1$

        step.setPatient(model.getPatient(selected));
        GaldaFen.getMainFrame().setUiStep(step);
    }

    /**
     * Does nothing while the account is null.
     */
    final void refresh() {
        if (account != null) {
            model.setAccount(account);
        }
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

}
