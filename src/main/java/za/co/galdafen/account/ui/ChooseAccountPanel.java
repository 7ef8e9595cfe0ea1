/*
 * Panel that stacks an account chooser, the chosen account's members panel and a "Recent History"
 * table. When the chooser reports a selection, the listener passes the account to the members
 * panel and the history model, refreshes both, and repaints. Each sub-component is built lazily by
 * its getter, and the constructor calls them in order, so all fields are set once construction
 * ends. Cache errors from the history refresh are shown through GaldaFen.showException rather than
 * thrown.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;

final class ChooseAccountPanel extends JPanel {
    /**
     * Preferred widths for the first six history columns, by index. Only preferred widths are set,
     * with no minimum or maximum.
     */
    private static final int[] colWidths = {
        50,
        50,
        50,
        220,
        165,
        65
    };
    /**
     * Each of these fields is created on first use by its getter.
     */
    private AccountChooserPanel chooserPanel;
    private AccountMembersPanel membersPanel;
    private JPanel historyPanel;
    private JScrollPane scrollPane;
    private LimitedHistoryTableModel tableModel;
    private JTable entryTable;

    public ChooseAccountPanel() {
        setLayout(new VerticalLayout(2));
        add(getChooserPanel());
        add(getMembersPanel());
        add(getHistoryPanel());
    }

    private AccountChooserPanel getChooserPanel() {
        if (chooserPanel == null) {
            chooserPanel = new AccountChooserPanel();
            chooserPanel.addObjectSelectionListener(
                new ObjectSelectionListener() {
                    @Override
                    public void objectSelected(ObjectSelectionEvent ose) {
                        // Casts the selection, so the chooser must report an Account.
                        Account account = (Account) ose.getSelection();
                        // Reads the membersPanel field directly; it relies on the constructor
                        // having set it before any selection arrives.
                        membersPanel.setAccount(account);
                        membersPanel.refresh();
                        refreshTableModel(account);
                        repaint();
                    }
                }
            );
        }

        return chooserPanel;
    }

    protected void refreshTableModel(Account account) {
        // The account is set before refresh so the model loads that account's history.
        tableModel.setAccount(account);

        try {
            tableModel.refresh();
        } catch (CacheException ce) {
            // On a cache failure the error is shown and the table keeps whatever the model already
            // held.
            GaldaFen.showException(ce);
        }
    }

    private AccountMembersPanel getMembersPanel() {
        if (membersPanel == null) {
            membersPanel = new AccountMembersPanel();
        }

        return membersPanel;
    }

    public void addObjectSelectionListener(ObjectSelectionListener osl) {
        // Outside listeners go on the chooser, so they receive the same selection events this
        // panel handles internally.
        getChooserPanel().addObjectSelectionListener(osl);
    }

    public void removeObjectSelectionListener(ObjectSelectionListener osl) {
        getChooserPanel().removeObjectSelectionListener(osl);
    }

    /**
     * Activate the chooser panel and refresh the data model.
     */
    public void activate() {
        // Uses the fields directly, so it must only be called after construction.
        chooserPanel.activate();

        try {
            // Reloads history for the model's current account without changing it.
            tableModel.refresh();
        } catch (CacheException ce) {
            GaldaFen.showException(ce);
        }
    }

    public void refresh() {
        chooserPanel.refreshTotals(true);
    }

    private JPanel getHistoryPanel() {
        if (historyPanel == null) {
            historyPanel = new JPanel();
            historyPanel.setLayout(new BorderLayout());
            historyPanel.add(new TitleBar("Recent History"), BorderLayout.NORTH);
            historyPanel.add(getScrollPane(), BorderLayout.CENTER);
        }

        return historyPanel;
    }

    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView(getEntryTable());
            scrollPane.setBorder(MesBorders.getScrollBorder());
        }

        return scrollPane;
    }

    private JTable getEntryTable() {
        if (entryTable == null) {
            entryTable = new JTable();
            entryTable.setModel(getTableModel());
            entryTable.setPreferredScrollableViewportSize(new Dimension(600, 50));
            entryTable.setColumnSelectionAllowed(false);
            entryTable.setRowSelectionAllowed(true);
            // A resized column takes or gives space only from the columns to its right.
            entryTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            entryTable.getTableHeader().setReorderingAllowed(false);
            entryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // These renderers apply to every column whose model class is Double or Date.
            entryTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());
            entryTable.setDefaultRenderer(Date.class, new DateCellRenderer("dd MMM yy"));

            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
            renderer.setHorizontalAlignment(SwingConstants.CENTER);
            // Centers column 1 only.
            entryTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

            // Set the preferred column widths
            for (int nCount = 0; nCount < colWidths.length; ++nCount) {
                // Assumes the model reports at least six columns, as getColumn fails for a missing
                // index.
                entryTable.getColumnModel().getColumn(nCount).setPreferredWidth(colWidths[nCount]);
            }

            entryTable.setShowGrid(false);
        }

        return entryTable;
    }

    private LimitedHistoryTableModel getTableModel() {
        if (tableModel == null) {
            tableModel = new LimitedHistoryTableModel();
        }

        return tableModel;
    }

    protected void setAccount(Account account) {
        chooserPanel.setAccount(account);
    }
}
