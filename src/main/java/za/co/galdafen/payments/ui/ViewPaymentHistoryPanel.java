/*
 * Shows an account's payment history as a sortable table, with an account header above it and,
 * below it, a row of column totals and a notes pane for the selected payment. The table is built
 * lazily and shared: the scroll pane, the footer's mirrored totals row and the highlighters all
 * use the same entryTable and tableModel. activate refreshes the header forms and reloads the
 * model through refresh, which also recomputes the totals, then puts the anchor on the first row.
 * Double-click, Enter or Space call entryTableItemChosen, which passes the anchored payment to
 * registered ObjectSelectionListeners through fireObjectSelected.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountBalancePanel;
import za.co.galdafen.account.ui.AccountHeaderForm;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

final class ViewPaymentHistoryPanel extends JPanel {

    /**
     * Key shared by the table's action map and input map; Enter and Space are bound to it in
     * getEntryTable.
     */
    private static final String CHOOSE_ROW_ACTION = "chooseRow";

    /**
     * accForm and balanceForm are assigned in getHeaderPanel and refreshed by activate, so
     * activate depends on initialize having built the header.
     */
    private AccountHeaderForm accForm;
    private Account account;
    private JXTable entryTable;
    private PaymentHistoryTableModel tableModel;
    private JPanel footerPanel;
    private JScrollPane scrollPane;
    private JScrollPane notesScroll;

    private JTextPane notesText;

    private JPanel headerPanel;
    private AccountBalancePanel balanceForm;

    /**
     * Total labels filled by refresh; in the footer they sit under table columns 4 to 8.
     */
    private ValueLabel paidLabel;
    private ValueLabel unallocatedLabel;
    private ValueLabel vatLabel;
    private ValueLabel maAmountLabel;

    private ValueLabel patAmountLabel;

    private JPanel totalPanel;

    /**
     * Starting widths for seven columns, passed to the column model together with the key its
     * layout is saved under.
     */
    private static final int[] colWidths = new int[] {
        55, 165, 90, 55, 60, 60, 45
    };

    /**
     * Constructor
     *
     * @param account
     *            account for which payments history must be displayed
     */
    public ViewPaymentHistoryPanel(final Account account) {
        // listenerList is the field inherited from JComponent; a new list is set here before
        // initialize, and fireObjectSelected reads it.
        this.account = account;

        // initialize the listeners
        listenerList = new EventListenerList();

        initialize();
    }

    private void initialize() {
        setLayout(new BorderLayout(2, 2));

        // getScrollPane creates the table before getFooterPanel runs, though getFooterPanel would
        // also create it through getEntryTable.
        add(getHeaderPanel(), BorderLayout.NORTH);
        add(getScrollPane(), BorderLayout.CENTER);
        add(getFooterPanel(), BorderLayout.SOUTH);
    }

    private JPanel getHeaderPanel() {
        if (headerPanel == null) {
            headerPanel = new JPanel();
            headerPanel.setLayout(new BorderLayout(0, 1));

            headerPanel.add(accForm = new AccountHeaderForm(account),
                BorderLayout.NORTH);
            headerPanel.add(
                balanceForm = new AccountBalancePanel(account),
                BorderLayout.SOUTH);
        }
        return headerPanel;
    }

    private JPanel getFooterPanel() {
        if (footerPanel == null) {
            footerPanel = new JPanel();
            footerPanel.setLayout(new BorderLayout(2, 2));

            totalPanel = new JPanel();
            // TableMirrorLayout is given the table so that each label added with a column index
            // lines up under that table column.
            totalPanel.setLayout(new TableMirrorLayout(totalPanel, getEntryTable()));

            paidLabel = new ValueLabel();
            paidLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            unallocatedLabel = new ValueLabel();
            unallocatedLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            vatLabel = new ValueLabel();
            vatLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            maAmountLabel = new ValueLabel();
            maAmountLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            patAmountLabel = new ValueLabel();
            patAmountLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            // Each constraint maps a footer cell to table column 0 to 8; columns 1 to 3 get empty
            // labels, so "Total" stands alone in the first cell and the amounts start at column 4.
            final TableMirrorLayout.Constraint column0Constraint = new TableMirrorLayout.Constraint();
            column0Constraint.columnIndex = 0;
            final TableMirrorLayout.Constraint column1Constraint = new TableMirrorLayout.Constraint();
            column1Constraint.columnIndex = 1;
            final TableMirrorLayout.Constraint column2Constraint = new TableMirrorLayout.Constraint();
            column2Constraint.columnIndex = 2;
            final TableMirrorLayout.Constraint column3Constraint = new TableMirrorLayout.Constraint();
            column3Constraint.columnIndex = 3;
            final TableMirrorLayout.Constraint column4Constraint = new TableMirrorLayout.Constraint();
            column4Constraint.columnIndex = 4;
            final TableMirrorLayout.Constraint column5Constraint = new TableMirrorLayout.Constraint();
            column5Constraint.columnIndex = 5;
            final TableMirrorLayout.Constraint column6Constraint = new TableMirrorLayout.Constraint();
            column6Constraint.columnIndex = 6;
            final TableMirrorLayout.Constraint column7Constraint = new TableMirrorLayout.Constraint();
            column7Constraint.columnIndex = 7;
            final TableMirrorLayout.Constraint column8Constraint = new TableMirrorLayout.Constraint();
            column8Constraint.columnIndex = 8;

            totalPanel.add(new ValueLabel("Total"), column0Constraint);
            totalPanel.add(new ValueLabel(), column1Constraint);
            totalPanel.add(new ValueLabel(), column2Constraint);
            totalPanel.add(new ValueLabel(), column3Constraint);
            totalPanel.add(paidLabel, column4Constraint);
            totalPanel.add(unallocatedLabel, column5Constraint);
            totalPanel.add(vatLabel, column6Constraint);
            totalPanel.add(maAmountLabel, column7Constraint);
            totalPanel.add(patAmountLabel, column8Constraint);

            footerPanel.add(totalPanel, BorderLayout.NORTH);

            footerPanel.add(getNotesScroll(), BorderLayout.SOUTH);
        }
        return footerPanel;
    }

    private JTable getEntryTable() {
        if (entryTable == null) {
            // tableModel is assigned in the same expression so the highlighter predicate, refresh
            // and the selection code can look up rows by model index.
            entryTable = new JXTable(tableModel = new PaymentHistoryTableModel(account));
            // The column model is built only after entryTable is assigned, because
            // createColumnModel passes that field to it.
            final PersistingTableColumnModel columnModel = createColumnModel();

            columnModel.setDefaultVisibleColumns(getDefaultVisibleColumns());

            entryTable.setColumnControlVisible(true);
            entryTable.setColumnModel(columnModel);
            entryTable.setPreferredScrollableViewportSize(
                new Dimension(600, 345));
            // Double cells render as decimals and Date cells in dd/MM/yyyy form.
            entryTable.setDefaultRenderer(Double.class,
                new DecimalCellRenderer());
            entryTable.setDefaultRenderer(Date.class,
                new DateCellRenderer("dd/MM/yyyy"));
            // Only one whole row can be selected at a time, so getSelectedRow and the anchor index
            // each point at a single payment.
            entryTable.setCellSelectionEnabled(false);
            entryTable.setColumnSelectionAllowed(false);
            entryTable.setRowSelectionAllowed(true);
            entryTable.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
            entryTable.setFillsViewportHeight(false);

            entryTable.getActionMap().put(CHOOSE_ROW_ACTION,
                new AbstractAction() {

                    @Override
                    public void actionPerformed(final ActionEvent event) {
                        entryTableItemChosen();
                    }
                });
            // A double click chooses the row; a single click only selects it and, through the
            // listener below, updates the notes.
            entryTable.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(final MouseEvent event) {
                    if (event.getClickCount() > 1) {
                        entryTableItemChosen();
                    }
                }
            });
            entryTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {

                    @Override
                    public void valueChanged(final ListSelectionEvent event) {
                        // Events with valueIsAdjusting set are skipped, so the notes are reloaded
                        // once the selection settles rather than at every intermediate step.
                        if (!event.getValueIsAdjusting()) {
                            refreshCommentsPanel();
                        }
                    }
                });

            // add keys to trigger the row choosing
            final InputMap inputMap = entryTable.getInputMap(
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            // Bound in the map used when the table or one of its children has focus, so Enter and
            // Space run the same choose action as a double click.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);

            addHighlighters();
        }
        return entryTable;
    }

    private PersistingTableColumnModel createColumnModel() {
        // The column layout is kept under the key "account.payment.history", and colWidths gives
        // the starting widths.
        return new PersistingTableColumnModel(entryTable,
            "account.payment.history", colWidths);
    }

    private int[] getDefaultVisibleColumns() {
        return new int[] {
            0, 1, 2, 3, 4, 5, 6
        };
    }

    private void addHighlighters() {
        // A row counts as cancelled when its model row holds a transaction whose isCancelled is
        // true, and a null transaction is never highlighted. The view row from the adapter is
        // converted first because the table may be sorted.
        final HighlightPredicate cancelledPredicate = new HighlightPredicate() {

            @Override
            public boolean isHighlighted(final Component component,
                                         final ComponentAdapter componentAdapter) {
                final Transaction paymentAt = tableModel.getPaymentAt(
                    entryTable.convertRowIndexToModel(componentAdapter.row));
                return paymentAt == null
                    ? false
                    : paymentAt.isCancelled();
            }
        };

        // Cancelled rows keep their background (null) and get a darkened red foreground made
        // translucent with 205, plus an italic form of the table font. Both highlighters share the
        // one predicate.
        final ColorHighlighter highlighter = new ColorHighlighter(
            cancelledPredicate,
            null,
            MesGraphicsUtils.makeTranslucent(Color.RED.darker(), 205));

        final FontHighlighter fontHighlighter = new FontHighlighter(
            cancelledPredicate,
            UIManager.getFont("Table.font").deriveFont(Font.ITALIC));

        entryTable.addHighlighter(highlighter);
        entryTable.addHighlighter(fontHighlighter);
    }

    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane(getEntryTable());
            scrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }
        return scrollPane;
    }

    private JTextPane getNotesText() {
        if (notesText == null) {
            notesText = new JTextPane();
            // The notes are read-only plain text and cannot take focus, so keyboard focus stays on
            // the table and its Enter and Space bindings.
            notesText.setBorder(new EmptyBorder(2, 2, 2, 2));
            notesText.setContentType("text/plain");
            notesText.setEditable(false);
            notesText.setFocusable(false);
        }
        return notesText;
    }

    private JScrollPane getNotesScroll() {
        if (notesScroll == null) {
            notesScroll = new JScrollPane();
            notesScroll.setViewportView(getNotesText());
            notesScroll.setPreferredSize(new Dimension(632, 48));
        }

        return notesScroll;
    }

    private void refreshCommentsPanel() {
        // With no selection, the previous notes stay shown. The view row is converted to a model
        // row before lookup. getNotes can throw CacheException, which is logged, and the old text
        // then stays in place.
        if (entryTable.getSelectedRow() > -1) {
            final int selectedRow = entryTable.getSelectedRow();
            final Transaction paymentAt = tableModel.getPaymentAt(
                entryTable.convertRowIndexToModel(selectedRow));
            try {
                notesText.setText(paymentAt.getNotes());
            } catch (final CacheException e) {
                LogUtils.logException(e);
            }
        }

    }

    protected void entryTableItemChosen() {
        // The anchor index is converted from view to model order because the table can be sorted.
        // With no anchor (-1) or an anchor past the last row, nothing is chosen.
        final int anchorSelectionIndex = entryTable.getSelectionModel().getAnchorSelectionIndex();
        if (anchorSelectionIndex < 0 || anchorSelectionIndex >= entryTable.getRowCount()) {
            return;
        }
        fireObjectSelected(
            tableModel.getPaymentAt(entryTable.convertRowIndexToModel(anchorSelectionIndex)));
    }

    final void refresh(final boolean hideReversed) {
        // The model reloads first, leaving out reversed entries when hideReversed is true, so the
        // totals below come from the reloaded rows.
        tableModel.refresh(hideReversed);

        // column is post-incremented, so the five labels read the totals of model columns 4, 5, 6,
        // 7 and 8 in that order, matching the footer cells they occupy.
        int column = 4;
        this.paidLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(column++)));
        this.unallocatedLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(column++)));
        this.vatLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(column++)));
        this.maAmountLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(column++)));
        this.patAmountLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(column++)));
    }

    /**
     * Add the given listener
     *
     * @param l
     *            listener to add
     */
    public void addObjectSelectionListener(final ObjectSelectionListener l) {
        listenerList.add(ObjectSelectionListener.class, l);
    }

    /**
     * Remove the given listener
     *
     * @param l
     *            listener to remove
     */
    public void removeObjectSelectionListener(final ObjectSelectionListener l) {
        listenerList.remove(ObjectSelectionListener.class, l);
    }

    private void fireObjectSelected(final Object selection) {
        // Guaranteed to return a non-null array
        final Object[] listeners = listenerList.getListenerList();
        ObjectSelectionEvent event = null;
        // Process the listeners last to first, notifying those
        // that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ObjectSelectionListener.class) {
                // Lazily create the event:
                if (event == null) {
                    event = new ObjectSelectionEvent(this, selection);
                }
                ((ObjectSelectionListener) listeners[i + 1]).objectSelected(event);
            }
        }
    }

    public void activate(final boolean hideReversed) {
        accForm.refresh();
        balanceForm.refresh();
        refresh(hideReversed);
        // If no row is selected, the anchor and lead are put on row 0 when the model has rows.
        // Because entryTableItemChosen reads the anchor index, Enter or Space right after
        // activation then chooses the first payment.
        if ((entryTable.getSelectedRow() < 0)
            || (entryTable.getSelectedRow() > tableModel.getRowCount())) {
            if (tableModel.getRowCount() > 0) {
                entryTable.getSelectionModel().setAnchorSelectionIndex(0);
                entryTable.getSelectionModel().setLeadSelectionIndex(0);
            }
        }
        // Focus goes to the table so its key bindings work at once.
        entryTable.requestFocus();
    }
}
