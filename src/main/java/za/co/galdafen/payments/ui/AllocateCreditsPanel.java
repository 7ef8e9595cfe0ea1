/*
 * Builds the Swing panel used to allocate a credit across an account's outstanding bills: a header
 * with the account details and four balance figures, and below it a titled bills table with a
 * totals footer. Every component is built lazily by its getter, and the constructor pulls the
 * whole tree in through getHeaderPanel and getBillsPanel. A PaymentAllocationViewModel must be
 * supplied afterwards through setViewModel; it feeds the table model, adds extra highlighters and
 * supplies the totals. After the first validateModel call has updated the totals, each table
 * change revalidates and refreshes the panel, and scrolling or column changes re-notify the
 * inherited feedbackDecorator.
 */
package za.co.galdafen.payments.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountHeaderForm;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.EditingTable;
import za.co.galdafen.oaf.components.TableFooter;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.border.TitleBorder;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.components.table.TableFooterColumnModel;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.payments.PatientPaymentItem;
import za.co.galdafen.payments.PaymentItem;
import za.co.galdafen.plaf.LafManager;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.ui.DecimalTotalRenderer;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.utils.Utils;

/**
 * This panel displays the account and the allocation balances at the top,
 * and a table of the outstanding bills with their allocations below.
 * 
 */
@SuppressWarnings("serial")
public final class AllocateCreditsPanel extends DefaultValidatingPanel {
    /**
     * Shows the credit amount, its unallocated part, the total unallocated
     * (including previous credit) and the available funds.
     * 
     */
    private static class AllocationBalancePanel extends JPanel {
        
        /**
         * Each figure is a pair of ValueLabels: a plain-font caption and a centred value. The
         * outer panel's updateFieldsFromModel writes the value fields directly, so their names are
         * relied on from outside this class.
         */
        private ValueLabel creditLabel;
        private ValueLabel creditField;
        private ValueLabel unallocLabel;
        private ValueLabel unallocField;
        private ValueLabel totalUnallocLabel;
        private ValueLabel totalUnallocField;
        private ValueLabel availableLabel;
        private ValueLabel availableField;
        
        public AllocationBalancePanel() {
            super();
            initialize();
        }
        
        private void initialize() {
            creditLabel = new ValueLabel();
            creditField = new ValueLabel();
            unallocLabel = new ValueLabel();
            unallocField = new ValueLabel();
            totalUnallocLabel = new ValueLabel();
            totalUnallocField = new ValueLabel();
            availableLabel = new ValueLabel();
            availableField = new ValueLabel();
            CellConstraints cc = new CellConstraints();

            creditLabel.setText("Credit Amount");
            creditLabel.setHighlight(Font.PLAIN);
            // Column counts only set preferred widths, 6 for the credit field and 4 for the
            // others. The fill columns of the layout decide the final width.
            creditField.setColumns(6);
            unallocLabel.setText("Unallocated");
            unallocLabel.setHighlight(Font.PLAIN);
            unallocField.setColumns(4);
            totalUnallocLabel.setText("Total Unalloc.");
            totalUnallocLabel.setHighlight(Font.PLAIN);
            totalUnallocField.setColumns(4);
            availableLabel.setText("Available Funds");
            availableLabel.setHighlight(Font.PLAIN);
            availableField.setColumns(4);
            // The value 2 is passed to ValueLabel.setHighlight as it stands. The captions use
            // Font.PLAIN instead.
            availableField.setHighlight(2);
            
            // Twelve columns make four groups. Each group has a default-width caption column, a
            // fill column with grow weight 1.0 and a fixed 1px column with weight 0. The four
            // value columns therefore share any spare width equally, and the layout has a single
            // default-height row.
            PanelBuilder builder = new PanelBuilder(
                    new FormLayout(new ColumnSpec[] {
                            FormFactory.DEFAULT_COLSPEC,
                            new ColumnSpec(ColumnSpec.FILL, 
                                Sizes.DEFAULT, 1.0f),
                            new ColumnSpec(ColumnSpec.LEFT, 
                                Sizes.constant("1px", true), 0.0f),
                            FormFactory.DEFAULT_COLSPEC,
                            new ColumnSpec(ColumnSpec.FILL,
                                Sizes.DEFAULT, 1.0f),
                            new ColumnSpec(ColumnSpec.LEFT, 
                                Sizes.constant("1px", true), 0.0f), 
                            FormFactory.DEFAULT_COLSPEC,
                            new ColumnSpec(ColumnSpec.FILL,
                                Sizes.DEFAULT, 1.0f),
                            new ColumnSpec(ColumnSpec.LEFT, 
                                Sizes.constant("1px", true), 0.0f), 
                            FormFactory.DEFAULT_COLSPEC,
                            new ColumnSpec(ColumnSpec.FILL,
                                Sizes.DEFAULT, 1.0f),
                            new ColumnSpec(ColumnSpec.LEFT, 
                            Sizes.constant("1px", true), 0.0f)
                            },
                            RowSpec.decodeSpecs("default")),
                            this);
            // Captions go in columns 1, 4, 7 and 10 and values in 2, 5, 8 and 11. Columns 3, 6, 9
            // and 12 stay empty as 1px separators.
            builder.add(creditLabel, cc.xy(1, 1));
            builder.add(creditField, cc.xy(2, 1)); 
            builder.add(unallocLabel, cc.xy(4, 1));
            builder.add(unallocField, cc.xy(5, 1)); 
            builder.add(totalUnallocLabel, cc.xy(7, 1));
            builder.add(totalUnallocField, cc.xy(8, 1)); 
            builder.add(availableLabel, cc.xy(10, 1));
            builder.add(availableField, cc.xy(11, 1)); 

            creditField.setHorizontalAlignment(SwingConstants.CENTER);
            unallocField.setHorizontalAlignment(SwingConstants.CENTER);
            totalUnallocField.setHorizontalAlignment(SwingConstants.CENTER);
            availableField.setHorizontalAlignment(SwingConstants.CENTER);
        }
    }
    
    /**
     * Created by getTableModel while the table is being built. The highlight predicates look
     * entries up in it by model row index.
     */
    protected PaymentAllocationTableModel tableModel = null;
    /** The account whose credits are allocated */
    protected Account account = null;
    /** Contains entered credit, unalloc and available credits */
    protected AllocationBalancePanel allocBalancePanel = null;
    protected JPanel billsPanel = null;
    protected JPanel headerPanel = null;
    private PatientPaymentItemEditor itemEditor = null;
    private TitleBar billTitleBar = null;
    private EditingTable paymentsTable = null;

    private JScrollPane scrollPane = null;
    private TableFooter tableFooter = null;
    
    /** Column width of the bills table */
    private static final int[] colWidths = 
        new int[] { 50, 50, 35, 95, 75, 52, 52, 52, 52, 52, 52, 52, 52};

    /** Stores all bills */
    private PatientPaymentItem[] items = null;

    /** Contains the details panel */
    private AccountHeaderForm accountInfoPanel;
    private double thisCreditAmount;
    /**
     * The last result with errors that was shown to the user. validateModel compares new errors
     * with it, so the same messages are not shown again on every table change.
     */
    private ValidationResult oldResult;
    
    /** 
     * Set once the totals have been updated; table changes only trigger
     * validation after that.
     */
    private boolean totalsUpdated = false;
    /**
     * Null until setViewModel is called. validateModel, updateFieldsFromModel and getCreditAmount
     * dereference it, so none of them may run before then.
     */
    private PaymentAllocationViewModel viewmodel;
    
    /**
     * Creates a new credit allocation panel.
     * 
     * @param account
     *            The account whose credits are allocated.
     */
    public AllocateCreditsPanel(Account account) {
        super();
        
        // The account must be stored before the panels are built, because later code such as
        // updateFieldsFromModel hands it to the header form.
        this.account = account;
        setLayout(new VerticalLayout());
        setBorder(new EmptyBorder(3, 3, 3, 3));
        // Adding these two panels builds the whole tree through the lazy getters, including the
        // table, its model and its editor. The table model is created while viewmodel is still
        // null and gets a view model only in setViewModel.
        add(getHeaderPanel());
        add(getBillsPanel());
    }

    /**
     * The table model is fetched first so it exists before the view model is handed to it. Each
     * call appends the view model's highlighters to the table again and removes none added
     * earlier.
     */
    public void setViewModel(PaymentAllocationViewModel viewmodel) {
        PaymentAllocationTableModel tableModel = getTableModel();
        this.viewmodel = viewmodel;
        tableModel.setViewModel(viewmodel);
        addViewmodelHighlighters();
    }
    
    /**
     * Returns the header panel. Contains payment summary details at the top and 
     * allocation details at the bottom.
     * 
     * @return Details of payment and allocated funds.
     */
    public JPanel getHeaderPanel() {
        if (headerPanel == null) {
            headerPanel = new JPanel();
            headerPanel.setLayout(new VerticalLayout());
            headerPanel.setBorder(new TitleBorder("Allocation Details"));
            headerPanel.add(getAccountInfoPanel());
            // VerticalLayout stacks the account details above the balance row.
            headerPanel.add(getAllocationBalancePanel());
        }
        return headerPanel;
    }

    /**
     * This panel displays the titlebar, the bills allocation table and the 
     * footer showing the totals.
     * 
     * @return Panel showing bills and allocations.
     */
    private JPanel getBillsPanel() {
        if (billsPanel == null) {
            billsPanel = new JPanel();
            billsPanel.setLayout(new BorderLayout());
            billsPanel.add(getTitleBar(), BorderLayout.NORTH);
            billsPanel.add(getScrollPane(), BorderLayout.CENTER);
            billsPanel.add(getTableFooter(), BorderLayout.SOUTH);
        }
        return billsPanel;
    }

    /**
     * Titlebar for associated bill table.
     * 
     * @return The titlebar.
     */
    private TitleBar getTitleBar() {
        if (billTitleBar == null) {
            billTitleBar = new TitleBar();
            billTitleBar.setTitle("Outstanding Bills");
        }
        return billTitleBar;
    }
    
    /**
     * @return The scroll pane for the bills table.
     */
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            // The vertical scroll bar is always shown, so the viewport width does not change as
            // rows are added or removed.
            scrollPane.setVerticalScrollBarPolicy(
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane.setViewportView(getPaymentsTable());
            final JScrollPane fPanel = scrollPane;
            // Scrolling moves the table cells on screen. Each adjustment therefore sends the
            // inherited feedbackDecorator a "result" property change with null old and new values,
            // the same signal the column-model listener below sends.
            fPanel.getVerticalScrollBar().addAdjustmentListener(
                    new AdjustmentListener() {
                        @Override
                        public void adjustmentValueChanged(AdjustmentEvent e) {
                            feedbackDecorator.propertyChange(
                                new PropertyChangeEvent(
                                    e, "result", null, null));
                        }
                    });
        }
        return scrollPane;
    }

    /**
     * @return The bills table showing all the bills and allocations of the
     * selected credit. This table is the one with highlighters on it.
     */
    public EditingTable getPaymentsTable() {
        if (paymentsTable == null) {
            // paymentsTable is assigned before getTableModel runs further down, so the table model
            // is constructed with this table rather than with null.
            paymentsTable = new EditingTable();
            paymentsTable
                    .setPreferredScrollableViewportSize(new Dimension(250, 100));
            // The 13 entries of colWidths and the key "receipting.allocateCredits" are handed to
            // PersistingTableColumnModel for the table's columns.
            paymentsTable.setColumnModel(new PersistingTableColumnModel(
                    paymentsTable, "receipting.allocateCredits", colWidths));

            paymentsTable.setModel(getTableModel());
            // Row selection is turned off, so selection-colour highlighting does not cover whole
            // rows.
            paymentsTable.setRowSelectionAllowed(false);

            // One renderer instance serves Date, Double, String and Object columns. Only Double
            // columns get PatientPaymentItemEditor, so only those cells are edited through it.
            PatientPaymentItemCellRenderer renderer =
                    new PatientPaymentItemCellRenderer();
            paymentsTable.setDefaultRenderer(Date.class, renderer);
            paymentsTable.setDefaultRenderer(Double.class, renderer);
            paymentsTable.setDefaultRenderer(String.class, renderer);
            paymentsTable.setDefaultRenderer(Object.class, renderer);
            paymentsTable.setDefaultEditor(Double.class, 
                getItemEditor());
    
            // Every column-model change, including a selection change or a margin change, forwards
            // the same synthetic "result" event to feedbackDecorator, because each of these can
            // move cells on screen.
            paymentsTable.getColumnModel().addColumnModelListener(
                new TableColumnModelListener() {
                    @Override
                    public void columnSelectionChanged(ListSelectionEvent e) {
                        feedbackDecorator.propertyChange(
                            new PropertyChangeEvent(
                                e, "result", null, null));
                    }
                    @Override
                    public void columnRemoved(TableColumnModelEvent e) {
                        feedbackDecorator.propertyChange(
                                new PropertyChangeEvent(
                                    e, "result", null, null));
                    }
                    @Override
                    public void columnMoved(TableColumnModelEvent e) {
                        feedbackDecorator.propertyChange(
                                new PropertyChangeEvent(
                                    e, "result", null, null));
                    }
                    @Override
                    public void columnMarginChanged(ChangeEvent e) {
                        feedbackDecorator.propertyChange(
                                new PropertyChangeEvent(
                                    e, "result", null, null));
                    }
                    @Override
                    public void columnAdded(TableColumnModelEvent e) {
                        feedbackDecorator.propertyChange(
                                new PropertyChangeEvent(
                                    e, "result", null, null));
                    }
                });
            // Odd document ordinals mark a band. Math.abs keeps negative ordinals working: -3 % 2
            // is -1 in Java, and abs turns it into 1. Rows without an entry are never odd.
            // Converting the view row to a model row keeps the result right under sorting.
            HighlightPredicate odd =
                new HighlightPredicate() {
                    public boolean isHighlighted(
                        Component componenet, ComponentAdapter adapter) {
                        PaymentAllocationTableModel.PaymentEntry entry =
                            tableModel.getEntryAt(
                                paymentsTable.convertRowIndexToModel(
                                    adapter.row));
                        return entry == null 
                            ? false
                            : Math.abs(entry.getDocumentOrdinal() % 2) == 1;
                    }
                };
            // This predicate passes view indices straight to JTable.isCellEditable, which converts
            // them to model indices itself.
            HighlightPredicate notEditable = new HighlightPredicate() {
                @Override
                public boolean isHighlighted(Component componenet,
                                             ComponentAdapter adapter) {
                    return !paymentsTable.isCellEditable(
                        adapter.row, adapter.column);
                }
            };
            // True only in the medical aid and patient-due model columns, and only when that
            // item's outstanding amount there is below zero. A null entry or item gives false.
            HighlightPredicate negativeOutstanding = new HighlightPredicate() {
                public boolean isHighlighted(Component componenet,
                                             ComponentAdapter adapter) {
                    PaymentAllocationTableModel.PaymentEntry entry =
                        tableModel.getEntryAt(
                            paymentsTable.convertRowIndexToModel(adapter.row));
                    if (entry != null) {
                        PaymentItem item = entry.getPaymentItem();
                        if (item != null) {
                            int column = 
                                paymentsTable.convertColumnIndexToModel(
                                    adapter.column);
                            // model columns 9 and 10 show the medical aid and
                            // patient outstanding amounts
                            if (column == PaymentAllocationTableModel.COLUMN_MED_AID
                                && item.getMedicalAidOutstanding() < 0) {
                                return true;
                            } else if (column == PaymentAllocationTableModel.COLUMN_PATIENT_DUE
                                && item.getPatientOutstanding() < 0) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            // Marks cells of items whose liability has changed. The amount and write-off columns
            // are excluded first, so edited values there never turn bold.
            HighlightPredicate changed = new HighlightPredicate() {
                public boolean isHighlighted(Component componenet,
                                             ComponentAdapter adapter) {
                    int column =
                        paymentsTable.convertColumnIndexToModel(adapter.column);
                    if (column == PaymentAllocationTableModel.COLUMN_AMOUNT || column == PaymentAllocationTableModel.COLUMN_WRITE_OFF) {
                        return false;
                    }
                    PaymentAllocationTableModel.PaymentEntry entry =
                        tableModel.getEntryAt(
                            paymentsTable.convertRowIndexToModel(adapter.row));
                    if (entry != null) {
                        PaymentItem item = entry.getPaymentItem();
                        if (item != null) {
                            return item.isLiabilityChanged();
                        }
                    }
                    return false;
                }
            };
            
            // Only read-only cells are shaded. Odd-ordinal documents get the cell shading colour
            // lightened by 0.2 and the others lightened by 0.65, so the bands follow documents and
            // not single rows.
            ColorHighlighter oddHighlight =
                    new ColorHighlighter(new HighlightPredicate.AndHighlightPredicate(
                            new HighlightPredicate [] {odd,
                                    notEditable}),
                    MesGraphicsUtils.lighten(LafManager.getCellShadingColor(),
                            0.2f), UIManager.getColor("Table.foreground"));
            ColorHighlighter evenHighlight =
                    new ColorHighlighter(new HighlightPredicate.AndHighlightPredicate(
                                    new HighlightPredicate [] {
                                            new HighlightPredicate.NotHighlightPredicate(
                                                    odd),
                                            notEditable}),
                            MesGraphicsUtils.lighten(LafManager.getCellShadingColor(),
                                    0.65f), UIManager.getColor("Table.foreground"));
            // With a null background the cell keeps its normal background and only the text turns
            // red. The last two colours are the selected background and foreground.
            ColorHighlighter whiteOnRed =
                new ColorHighlighter(
                    negativeOutstanding, null, 
                    MesGraphicsUtils.lighten(Color.RED, 0.025f),
                    MesGraphicsUtils.lighten(Color.RED, 0.025f), Color.WHITE);
            FontHighlighter liabilityChange =
                new FontHighlighter(
                    changed, paymentsTable.getFont().deriveFont(Font.BOLD));
            // SwingX applies highlighters in array order, so the red text and the bold font are
            // applied on top of the shading. The view model's highlighters are appended after
            // these four.
            paymentsTable.setHighlighters(new Highlighter [] {
                oddHighlight, evenHighlight, whiteOnRed, liabilityChange });
        }
        return paymentsTable;
    }
    
    /**
     * Called from setViewModel, after the constructor has built paymentsTable. It throws if
     * viewmodel is null.
     */
    private void addViewmodelHighlighters() {
        for (Highlighter highlighter : this.viewmodel.getHighlighters()) {
            paymentsTable.addHighlighter(highlighter);    
        }
    }
    
    /**
     * @return The table model for the allocation bill table.
     */
    private PaymentAllocationTableModel getTableModel() {
        if (tableModel == null) {
            // paymentsTable may only be null here if this getter were called before
            // getPaymentsTable.
            tableModel = new PaymentAllocationTableModel(paymentsTable);
            tableModel.addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    // Until the first validateModel call has set totalsUpdated, table changes are
                    // ignored. Changes made while the table is loaded therefore do not trigger
                    // validation or refresh.
                    if (totalsUpdated) {
                        showValidationResult(validateModel());
                        refresh();
                    }
                }
            });
            tableModel.setViewModel(this.viewmodel);
        }
        return tableModel;
    }

    /**
     * Returns the editor for bills table.
     * 
     * @return The editor for bills table.
     */
    private PatientPaymentItemEditor getItemEditor() {
        if (itemEditor == null) {
            // getPaymentsTable returns the table already being built, because the field is set
            // before this getter is reached from inside it.
            itemEditor =
                    new PatientPaymentItemEditor(getPaymentsTable(), getTableModel());
        }
        return itemEditor;
    }
  
    private TableFooter getTableFooter() {
        if (tableFooter == null) {
            tableFooter = new TableFooter();
            // The footer is bound to the table, so its column model follows the table's columns.
            // Double totals are drawn by DecimalTotalRenderer.
            tableFooter.setTable(getPaymentsTable());
            tableFooter.setDefaultRenderer(Double.class, 
                new DecimalTotalRenderer());
            TableFooterColumnModel columnModel =
                tableFooter.getTableFooterColumnModel();
            // Footer columns 7, 8 and 11 get setHighlight(2).
            columnModel.getColumn(7)
                .setHighlight(2);
            columnModel.getColumn(8)
                .setHighlight(2);
            columnModel.getColumn(11)
                .setHighlight(2);
            
        }
        return tableFooter;
    }
    
    /**
     * Creates the editor on first use, so the quick keys are available even before any cell has
     * been edited.
     */
    public Action[] getQuickKeys() {
        PatientPaymentItemEditor editor = getItemEditor();
        return editor.getQuickKeys();
    }
    
    /**
     * Checks if value is in array.
     * 
     * @param value
     *            The value to check for.
     * @param values
     *            The values to check for value in.
     * @return <code>True</code> if value is contained in values else
     *         <code>false</code>.
     */
    private boolean isMemberOf(Object value, Object[] values) {
        // Scans the array with Utils.equals and returns true at the first match. An empty array
        // gives false.
        for (Object v : values) {
            if (Utils.equals(v, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the view model's unallocated part of this credit, not the full credit amount that
     * creditField shows.
     */
    public double getCreditAmount() {
        return viewmodel.getThisCreditUnalloc();
    }

    /**
     * The account that contains the payment and outstanding bills.
     * 
     * @return The account that contains the details of the payment and
     * bills.
     */
    public Account getAccount() {
        return account;
    }
    
    /**
     * Sets the account details. Does NOT update other details.
     * 
     * @param account The account details.
     */
    public void setAccount(Account account) {
        // The header form is not refreshed here. The new account is shown only when
        // updateFieldsFromModel runs.
        this.account = account;
    }
    
    /**
     * Updates the view model totals and marks the totals as updated.
     */
    private void updateTotals() {
        // Setting the flag after the view-model update lets table-change events trigger validation
        // from now on.
        this.viewmodel.updateTotals();
        this.totalsUpdated = true;
    }
    
    @Override
    public ValidationResult validateModel() {
        // The validating table is set up first, then the table model is validated, then the totals
        // are recomputed. The totals must be current before the funds check below reads them.
        initializeValidatingTable();
        ValidationResult result = tableModel.ValidateModel();
        updateTotals();
        
        // Allocating more than the available funds makes getFundsRemaining negative. For example,
        // 150.00 allocated from 100.00 gives -50.00, and this error is added.
        if (viewmodel.getFundsRemaining() < 0) {
            result.add(new SimpleValidationMessage(
                    "The total amount allocated exceeds the amount available",
                    Severity.ERROR, "Remittance.Account Total"));
        }
        
        // Messages are shown only when the result has errors that differ from the last ones shown.
        // On the first error result oldResult is null, so the comparison fails and the messages
        // are shown.
        if (result.hasErrors()) {
            if (!compareMessage(result.getMessages(), 
                oldResult == null ? null : oldResult.getMessages())) {
                oldResult = result;
                Application.showValidationMessages(result);
            }
        }
        
        return result;
    }
    
    /**
     * Initializes the validating table with the write-off, discount and amount
     * keys of each item.
     */
    private void initializeValidatingTable() {
        // When items is null, nothing is registered. Otherwise each item adds three keys built
        // from its hash code, in this order: an item whose hashCode is 42 gives
        // "PatientPaymentItem.writeoff42", "PatientPaymentItem.discount42" and
        // "PatientPaymentItem.amount42".
        if (items != null) {
            ArrayList<Object> fields = new ArrayList<Object>();
            for (PatientPaymentItem item : items) {
                fields.add(new String(
                        "PatientPaymentItem.writeoff" + item.hashCode()));
                fields.add(new String(
                        "PatientPaymentItem.discount" + item.hashCode()));
                fields.add(new String(
                        "PatientPaymentItem.amount" + item.hashCode()));
            }
            Object[] oFields = new Object[fields.size()];
            fields.toArray(oFields);        
            // The key list is passed to the inherited initializeValidatingComponent together with
            // the table and true.
            initializeValidatingComponent(paymentsTable, oFields, true);
        }
    }
    
    private boolean compareMessage(List<?> messages, List<?> oldMessages) {
        // Lists that are not equal, including a null oldMessages, count as different. Equal lists
        // are then also compared element by element through toString.
        if (!messages.equals(oldMessages)) {
            return false;
        }
        for (int i = 0; i < messages.size(); i++) {
            if (!messages.get(i).toString().equals(oldMessages.get(i).toString())) {
                return false;
            }
        }
        return true;
    }
    
    public JPanel getAllocationBalancePanel() {
        if (allocBalancePanel == null) {
            allocBalancePanel = new AllocationBalancePanel();
        }
        return allocBalancePanel;
    }

    /**
     * Updates the balance panel and account info panel.
     */
    protected void updateFieldsFromModel() {
        // The header form and the four value fields are set from the account and the view model.
        // All of them must exist, which the constructor ensures, and viewmodel must already be
        // set.
        accountInfoPanel.setAccount(account);
        allocBalancePanel.creditField.setText(
            Utils.doubleToDecimalString(viewmodel.getThisCreditAmount()));
        allocBalancePanel.unallocField.setText(
            Utils.doubleToDecimalString(viewmodel.getThisCreditUnalloc()));
        // The total unallocated amount adds the previous credit to this credit's unallocated part,
        // for example 100.00 + 25.50 shown as 125.50.
        allocBalancePanel.totalUnallocField.setText(
            Utils.doubleToDecimalString(
                    viewmodel.getThisCreditUnalloc()
                    + viewmodel.getPreviousCredit()));
        allocBalancePanel .availableField.setText(Utils.doubleToDecimalString(
            viewmodel.getFundsRemaining()));
    }
    
    public void updateModelFromFields() {
    }
    
    private AccountHeaderForm getAccountInfoPanel() {
        if (accountInfoPanel == null) {
            accountInfoPanel = new AccountHeaderForm();
        }
        
        return accountInfoPanel;
    }

    public void activate() {
        // Only a table with rows gets focus. invokeLater defers the focus change until the current
        // event has been handled. Model column 7 is converted to its view index, so the same
        // column is targeted even if the user has moved columns.
        if ((this.paymentsTable != null) 
            && (this.paymentsTable.getRowCount() > 0)) {
            SwingUtilities.invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        TableFocusSetter.setTableFocus(
                            paymentsTable, 
                            0,
                            paymentsTable.convertColumnIndexToView(7));
                    }
                });

        }
    }
}
