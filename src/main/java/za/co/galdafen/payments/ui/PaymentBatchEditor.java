/*
 * Builds a Swing panel that edits a payment batch. A header form of batch fields sits above an
 * EditingTable of batch items, and below the table is a strip of column totals laid out to line up
 * under the table's columns. setPaymentBatch binds a batch, hands it to the table model and to the
 * add and change actions, recalculates its totals and calls refresh(). updateModelFromFields
 * writes the header back into the batch and recomputes the totals and the difference label.
 * Removing an item updates both the batch and the table model, then recalculates and redisplays
 * the totals. Three highlighters mark invalid rows, write-off cells that fall within the
 * practice's automatic write-off limits, and negative balances.
 */
package za.co.galdafen.payments.ui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.actions.AbstractRemoveAction;
import za.co.galdafen.oaf.components.DateChooser;
import za.co.galdafen.oaf.components.DecimalTextField;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.EditingTable;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.components.table.highlighters.NegativeAmountHighlighter;
import za.co.galdafen.oaf.components.table.highlighters.NegativeAmountPredicate;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Editing component to edit a Remittance batch.
 */
@Copyright("2011 Acme Health Software. All rights reserved")
class PaymentBatchEditor extends DefaultValidatingPanel {

    private JPanel mainPanel;
    private JScrollPane scrollPane1;
    private EditingTable table;
    private JPanel headerPanel;
    private JTextField descriptionField;
    private JTextField refNoField;
    private DateChooser dateField;
    private DecimalTextField checkField;
    private ValueLabel diffField;
    private JTextField funderRefField;
    private JTextField eftNoField;
    private ValueLabel totalField;
    private TitleBar titleBar;
    private JPanel totalPanel;
    /**
     * Supplies the item rows and the per-column sums that refreshTotals reads by model column
     * index.
     */
    private PaymentBatchItemTableModel tableModel;
    private ValueLabel amountField;
    private ValueLabel maAmountField;
    private ValueLabel plAmountField;
    private ValueLabel woAmountField;
    private ValueLabel balanceField;

    /**
     * Stays null until setPaymentBatch is called; updateFieldsFromModel, updateModelFromFields,
     * validateModel and activate all check for null before touching it.
     */
    private PaymentBatch paymentBatch;

    /**
     * Attached at most once, the first time a remittance-type batch is set, because the null check
     * keeps a second lookup from being added to descriptionField.
     */
    private AdministratorNameLookup adminLookup;

    private AddPaymentsForAccountAction addPaymentAction;
    private Action removePaymentAction;
    /**
     * Same class as addPaymentAction, but its createStep override opens the step already set to
     * the account of the selected row.
     */
    private AddPaymentsForAccountAction changePaymentAction;
    /**
     * Field initializers run before the constructor body, so this action is built before
     * initComponents; setPaymentBatch later gives it the current batch through setRemittance.
     */
    private AddPaymentsForSuspenseAccountAction addToSuspenseAccountAction = new AddPaymentsForSuspenseAccountAction(
            Application.getInstance().getCurrentStep(), paymentBatch,
            Account.getSuspenseAccount());
    private GenerateRefnoAction generateRefNoAction;

    public PaymentBatchEditor() {
        initComponents();
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        mainPanel = new JPanel();
        scrollPane1 = new JScrollPane();
        table = new EditingTable();
        headerPanel = new JPanel();
        descriptionField = new JTextField();
        JLabel refLabel = new JLabel();
        refNoField = new JTextField();
        JLabel dateLabel = new JLabel();
        dateField = new DateChooser();
        JLabel checkLabel = new JLabel();
        checkField = new DecimalTextField();
        JLabel diffLabel = new JLabel();
        diffField = new ValueLabel();
        JLabel funderRefLabel = new JLabel();
        funderRefField = new JTextField();
        JLabel eftLabel = new JLabel();
        eftNoField = new JTextField();
        JLabel totalLabel = new JLabel();
        totalField = new ValueLabel();
        titleBar = new TitleBar();
        totalPanel = new JPanel();
        tableModel = new PaymentBatchItemTableModel();
        ValueLabel totalCaption = new ValueLabel();
        amountField = new ValueLabel();
        maAmountField = new ValueLabel();
        plAmountField = new ValueLabel();
        woAmountField = new ValueLabel();
        balanceField = new ValueLabel();
        CellConstraints constraints = new CellConstraints();

        // ======== mainPanel ========
        {
            mainPanel.setLayout(new BorderLayout());

            // ======== scrollPane1 ========
            {
                table.setColumnControlVisible(true);
                // A preferred width of 0 leaves the width to the enclosing BorderLayout, and 250
                // sets the table's preferred visible height.
                table.setPreferredScrollableViewportSize(new Dimension(0, 250));
                scrollPane1.setViewportView(table);
            }
            mainPanel.add(scrollPane1, BorderLayout.CENTER);

            // ======== headerPanel ========
            {
                // Column 1 grows, and the label/field pairs sit in odd columns 3 to 17, separated
                // by gap columns; rows 1 and 3 hold the fields and row 5 holds the title bar.
                headerPanel.setLayout(new FormLayout(
                        "default:grow, $lcgap, right:default, $lcgap, default, $lcgap, right:default, $lcgap, default, $lcgap, right:default, $lcgap, default, $lcgap, right:default, $lcgap, default",
                        "fill:default, $nlgap, fill:default, $lgap, default"));
                headerPanel.add(descriptionField, constraints.xy(1, 1));

                // ---- refLabel ----
                refLabel.setText("Ref.");
                refLabel.setLabelFor(refNoField);
                headerPanel.add(refLabel, constraints.xy(3, 1));

                // ---- refNoField ----
                refNoField.setColumns(10);
                headerPanel.add(refNoField, constraints.xy(5, 1));

                // ---- dateLabel ----
                dateLabel.setText("Date");
                dateLabel.setLabelFor(dateField);
                headerPanel.add(dateLabel, constraints.xy(7, 1));
                headerPanel.add(dateField, constraints.xy(9, 1));

                // ---- checkLabel ----
                checkLabel.setText("Check");
                checkLabel.setLabelFor(checkField);
                headerPanel.add(checkLabel, constraints.xy(11, 1));

                // ---- checkField ----
                checkField.setColumns(10);
                headerPanel.add(checkField, constraints.xy(13, 1));

                // ---- diffLabel ----
                diffLabel.setText("Diff.");
                headerPanel.add(diffLabel, constraints.xy(15, 1));

                // ---- diffField ----
                diffField.setColumns(10);
                headerPanel.add(diffField, constraints.xy(17, 1));

                // ---- funderRefLabel ----
                funderRefLabel.setText("Funder Ref.");
                funderRefLabel.setLabelFor(funderRefField);
                // The label spans columns 1 to 3 and is right-aligned, so it sits against its
                // field in column 5 while the grow column stays on the left.
                headerPanel.add(funderRefLabel,
                        constraints.xywh(1, 3, 3, 1, CellConstraints.RIGHT,
                                CellConstraints.DEFAULT));

                // ---- funderRefField ----
                funderRefField.setColumns(10);
                headerPanel.add(funderRefField, constraints.xy(5, 3));

                // ---- eftLabel ----
                eftLabel.setText("EFT");
                eftLabel.setLabelFor(eftNoField);
                headerPanel.add(eftLabel,
                        constraints.xy(7, 3, CellConstraints.RIGHT,
                                CellConstraints.DEFAULT));

                // ---- eftNoField ----
                eftNoField.setColumns(10);
                headerPanel.add(eftNoField, constraints.xy(9, 3));

                // ---- totalLabel ----
                totalLabel.setText("Total");
                headerPanel.add(totalLabel,
                        constraints.xy(15, 3, CellConstraints.RIGHT,
                                CellConstraints.DEFAULT));

                // ---- totalField ----
                totalField.setHighlight(0);
                totalField.setColumns(10);
                headerPanel.add(totalField, constraints.xy(17, 3));

                // ---- titleBar ----
                titleBar.setTitle("Payments");
                // Spans all 17 columns so the title bar runs the full width of the header.
                headerPanel.add(titleBar, constraints.xywh(1, 5, 17, 1));
            }
            mainPanel.add(headerPanel, BorderLayout.NORTH);

            // ======== totalPanel ========
            {
                totalPanel.setBorder(new EmptyBorder(1, 1, 1, 1));
            }
            mainPanel.add(totalPanel, BorderLayout.SOUTH);

            // ---- totalCaption ----
            totalCaption.setHighlight(0);

            // ---- amountField ----
            amountField.setText("0.00");

            // ---- maAmountField ----
            maAmountField.setText("0.00");

            // ---- plAmountField ----
            plAmountField.setText("0.00");

            // ---- woAmountField ----
            woAmountField.setText("0.00");

            // ---- balanceField ----
            balanceField.setText("0.00");
        }
        add(mainPanel, BorderLayout.CENTER);
        table.setModel(tableModel);
        // Model column indexes that are shown by default; the column control enabled above lets
        // the user show the others.
        int[] visibleColumns = { 0, 2, 4, 5, 7, 10, 8, 9, 11 };
        // Twelve default widths, passed to the persisting column model together with the key
        // "paymentbatch.items.2".
        int[] columnWidths = { 50, 55, 70, 30, 150, 100, 60, 60, 60, 60, 60,
                60 };
        PersistingTableColumnModel model = new PersistingTableColumnModel(
                table, "paymentbatch.items.2", columnWidths);
        model.setDefaultVisibleColumns(visibleColumns);
        table.setColumnModel(model);

        // Gives the totals strip the caption's background so the gaps between the total labels
        // match the labels themselves.
        totalPanel.setBackground(totalCaption.getBackground());
        // TableMirrorLayout places each child by a table column index, so the totals line up under
        // their table columns.
        totalPanel.setLayout(new TableMirrorLayout(totalPanel, table));

        TableMirrorLayout.Constraint constraint = new TableMirrorLayout.Constraint();
        constraint.columnIndex = 0;
        // The caption covers columns 0 to 6, which is everything to the left of the first summed
        // column, 7.
        constraint.colSpan = 7;
        totalPanel.add(totalCaption, constraint);

        TableMirrorLayout.Constraint constraint1 = new TableMirrorLayout.Constraint();
        constraint1.columnIndex = 7;
        constraint1.colSpan = 1;
        // Columns 7 to 11 here are the same indexes that refreshTotals sums with
        // tableModel.getTotal.
        totalPanel.add(amountField, constraint1);

        TableMirrorLayout.Constraint constraint2 = new TableMirrorLayout.Constraint();
        constraint2.columnIndex = 8;
        totalPanel.add(maAmountField, constraint2);

        TableMirrorLayout.Constraint constraint3 = new TableMirrorLayout.Constraint();
        constraint3.columnIndex = 9;
        totalPanel.add(plAmountField, constraint3);

        TableMirrorLayout.Constraint constraint4 = new TableMirrorLayout.Constraint();
        constraint4.columnIndex = 11;
        totalPanel.add(balanceField, constraint4);

        TableMirrorLayout.Constraint constraint5 = new TableMirrorLayout.Constraint();
        constraint5.columnIndex = 10;
        // The write-off total is added after the balance total, but its position comes from
        // columnIndex 10, not from the order of the add calls.
        totalPanel.add(woAmountField, constraint5);

        // Every Double-typed column is edited with PaymentItemCellEditor, which is given both the
        // table and the model.
        table.setDefaultEditor(Double.class, new PaymentItemCellEditor(table,
                tableModel));
        table.setDefaultRenderer(Double.class, new DecimalCellRenderer());

        // shows the suspense account by its filing reference instead of its number
        class AccountNumberRenderer extends DefaultTableCellRenderer {
            @Override
            protected void setValue(Object value) {
                String text = "";
                if (value != null) {
                    Long number = (Long) value;
                    text = String.valueOf(number);
                    if (number.longValue() == Account.getSuspenseAccount()
                            .getNumber()) {
                        text = Account.getSuspenseAccount().getFilingReference();
                    }
                }
                setText(text);
            }
        }

        table.setDefaultRenderer(Long.class, new AccountNumberRenderer());

        // Insert adds payments for an account. The action starts disabled; setPaymentBatch gives
        // it the batch and installs it on the table.
        addPaymentAction = new AddPaymentsForAccountAction() {
            {
                putValue(SMALL_ICON, Application.getInstance().getTinyIcon(
                        "list-add.png"));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                        KeyEvent.VK_INSERT, 0));
                setEnabled(false);
            }
        };
        changePaymentAction = new AddPaymentsForAccountAction() {
            {
                putValue(NAME, "Change Payments for this account");
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                        KeyEvent.VK_ENTER, 0));
                setEnabled(false);
            }

            @Override
            protected AddPaymentsForAccountStep createStep() {
                AddPaymentsForAccountStep step = super.createStep();
                int index = table.getSelectedRow();
                PaymentBatchItem item = tableModel.getEntryAt(index < 0 ? index
                        : table.convertRowIndexToModel(index));
                if (item != null) {
                    step.setAccount(item.getAccount());
                }
                return step;
            }
        };
        removePaymentAction = new AbstractRemoveAction("Payment") {
            // The item is removed from both the batch and the table model so the two stay in step.
            // The selection then moves to the same view row, clamped to the new last row: removing
            // row 4 of 5 leaves 4 rows and selects min(4, 3) = 3. Batch totals are recalculated
            // before the totals strip and the header are redrawn.
            protected void doRemove() {
                int index = table.getSelectedRow();
                PaymentBatchItem item = tableModel.getEntryAt(index < 0 ? index
                        : table.convertRowIndexToModel(index));
                if (item != null) {
                    paymentBatch.removeItem(item);
                    tableModel.removeItem(item);
                    index = Math.min(index, table.getRowCount() - 1);
                    table.getSelectionModel().setSelectionInterval(index, index);
                    paymentBatch.calculateTotals();
                    refreshTotals();
                    refresh();
                }
            }
        };
        generateRefNoAction = new GenerateRefnoAction();

        titleBar.addTool(removePaymentAction);
        titleBar.addTool(addPaymentAction);
        // The description is upper-cased and limited to 100 characters.
        descriptionField.setDocument(new UppercaseDocument(100));
        // The reference, EFT and funder reference fields are limited to 25 characters, and each
        // document is given a pattern that matches a backslash, percent sign, underscore or
        // apostrophe.
        refNoField.setDocument(new MixedCaseRegexDocument(25,
                "\\\\|\\%|\\_|\\'"));
        eftNoField.setDocument(new MixedCaseRegexDocument(25,
                "\\\\|\\%|\\_|\\'"));
        funderRefField.setDocument(new MixedCaseRegexDocument(25,
                "\\\\|\\%|\\_|\\'"));
        // Binds each component to a batch property path for validation; the third argument is true
        // only for description, reference, date and check total.
        initializeValidatingComponent(descriptionField,
                "paymentBatch.description", true);
        initializeValidatingComponent(refNoField,
                "paymentBatch.referenceNumber", true);
        initializeValidatingComponent(dateField,
                "paymentBatch.batchDate", true);
        initializeValidatingComponent(checkField,
                "paymentBatch.checkTotal", true);
        initializeValidatingComponent(totalField,
                "paymentBatch.entryTotal", false);
        initializeValidatingComponent(eftNoField,
                "paymentBatch.eftNo", false);
        initializeValidatingComponent(funderRefField,
                "paymentBatch.funderRef", false);

        createhighlighters();
    }

    private void createhighlighters() {
        // Checks the item with validate() each time a cell is painted and highlights the row when
        // there are errors. The model index is compared with the table's last row index and
        // returns false when they are equal.
        HighlightPredicate errorPredicate = new HighlightPredicate() {
            public boolean isHighlighted(Component renderer,
                    ComponentAdapter adapter) {
                int row = table.convertRowIndexToModel(adapter.row);
                if (row == table.getRowCount() - 1) {
                    return false;
                }
                PaymentBatchItem item = tableModel.getEntryAt(row);
                if (item != null) {
                    return item.validate().hasErrors();
                }
                return false;
            }
        };
        final HighlightPredicate writeOffPredicate = new HighlightPredicate() {

            @Override
            public boolean isHighlighted(Component renderer,
                    ComponentAdapter adapter) {
                // highlights the write-off column when the outstanding
                // balance lies within the practice's auto write-off limits

                int amCol = adapter.viewToModel(adapter.column);
                if (amCol != 10) {
                    return false;
                }
                if (amCol == 10) {
                    int row = table.convertRowIndexToModel(adapter.row);
                    PaymentBatchItem item = tableModel.getEntryAt(row);
                    if (item == null) {
                        return false;
                    }
                    // The cell is highlighted only when the item has a debit item, a non-null,
                    // non-NaN amount and no positive write-off. Example with a limit of 5.00: a
                    // balance of 3.20 is within the under-payment limit, while a balance of -3.20
                    // is checked as 3.20 against the over-payment limit.
                    double balance = item.getAmountOutstanding();
                    boolean amount = item.getAmount() == null ? false
                            : !Double.isNaN(item.getAmount().doubleValue());
                    Double writeOff = item.getWriteOffAmount();
                    boolean writeOffFlag = amount ? Utils
                            .toNonNullValue(writeOff) > 0.0 : false;
                    boolean debitItem = item.getDebitItem() != null;
                    if (debitItem && amount && !writeOffFlag && balance > 0.0
                            && balance <= Practice.getInstance()
                                    .getUnderPaymentAutoWriteOffAmount()) {
                        return true;
                    }
                    if (debitItem && amount && !writeOffFlag && balance < 0.0
                            && Math.abs(balance) <= Practice.getInstance()
                                    .getOverPaymentAutoWriteOffAmount()) {
                        return true;
                    }
                }
                return false;
            }

        };
        // Background is left unchanged, the foreground turns red, and a selected row shows white
        // text on red.
        ColorHighlighter errorHighlighter = new ColorHighlighter(
                errorPredicate, null, Color.RED, Color.RED, Color.WHITE);
        WriteOffHighlighter writeOffHighlighter = new WriteOffHighlighter(
                writeOffPredicate, 10);
        // Marks negative values in model column 11, the balance column summed into balanceField.
        NegativeAmountHighlighter negativeHighlighter = new NegativeAmountHighlighter(
                new NegativeAmountPredicate(table, 11), 11);
        table.setHighlighters(new Highlighter[] { errorHighlighter,
                writeOffHighlighter, negativeHighlighter });
    }

    /**
     * The batch reference, the action batches and the lookup change only when a different batch is
     * passed. The table model, totals, editability and display are updated on every call. A
     * system-generated batch locks the header fields and gets no add, remove or change table
     * actions.
     */
    public void setPaymentBatch(PaymentBatch paymentBatch) {
        if (!Utils.equals(this.paymentBatch, paymentBatch)) {
            this.paymentBatch = paymentBatch;

            addPaymentAction.setBatch(paymentBatch);
            changePaymentAction.setBatch(paymentBatch);

            if (adminLookup == null
                    && paymentBatch.getType().equals(PaymentBatch.Type.REMITTANCE)) {
                adminLookup = AdministratorNameLookup
                        .attachAdministratorNameLookup(descriptionField, 0, 0,
                                250, 150);
            }
        }
        addToSuspenseAccountAction.setRemittance(this.paymentBatch);
        tableModel.setPaymentBatch(paymentBatch);
        paymentBatch.calculateTotals();

        if (this.paymentBatch != null) {
            if (this.paymentBatch.isSystemGenerated()) {
                descriptionField.setEditable(false);
                refNoField.setEditable(false);
                dateField.setEditable(false);
                checkField.setEditable(false);
            } else {
                table.setAddAction(addPaymentAction);
                table.setRemoveAction(removePaymentAction);
                table.setChangeAction(changePaymentAction);
            }
        }
        refresh();
    }

    protected void updateFieldsFromModel() {
        if (paymentBatch != null) {
            descriptionField.setText(paymentBatch.getDescription());
            refNoField.setText(paymentBatch.getReferenceNumber());
            dateField.setDate(paymentBatch.getPaymentDate());
            totalField.setText(Utils.doubleToDecimalString(paymentBatch
                    .getBatchTotal()));
            checkField.setValue(paymentBatch.getCheckTotal());
            funderRefField.setText(paymentBatch.getFunderRef());
            // The EFT field shows the payment reference held in the batch's payment info, not a
            // field of the batch itself.
            eftNoField.setText(paymentBatch.getPaymentInfo().getPaymentRef());
            updateTotalFields();
        }
    }

    public void updateModelFromFields() {
        if (paymentBatch != null) {
            paymentBatch.setDescription(descriptionField.getText());
            paymentBatch.setReferenceNumber(refNoField.getText());
            paymentBatch.setPaymentDate(dateField.getDate());
            try {
                // commitEdit parses the typed text into the field's value; if the text cannot be
                // parsed, the check total is cleared to null instead of keeping the old value.
                checkField.commitEdit();
                paymentBatch.setCheckTotal((Double) checkField.getValue());
            } catch (ParseException e) {
                paymentBatch.setCheckTotal(null);
            }
            paymentBatch.setFunderRef(funderRefField.getText());
            paymentBatch.getPaymentInfo().setPaymentRef(eftNoField.getText());
            paymentBatch.calculateTotals();
            updateTotalFields();
        }

    }

    private void updateTotalFields() {
        // A null check total counts as 0. Example: a check total of 1000.00 and a batch total of
        // 950.50 give 49.50; a NaN result is shown as 0.00.
        double diff = (paymentBatch.getCheckTotal() == null ? 0.0
                : paymentBatch.getCheckTotal().doubleValue())
                - paymentBatch.getBatchTotal();
        diffField
                .setText(Double.isNaN(diff) ? "0.00" : Utils
                        .doubleToDecimalString(Double.valueOf(diff)));
    }

    @Override
    public ValidationResult validateModel() {
        // Without a batch, validation falls back to the superclass; otherwise the batch's own
        // rules decide.
        return paymentBatch == null ? super.validateModel() : paymentBatch
                .validate();
    }

    /**
     * Focus goes to the description when it is blank, or else to column 0 of the last table row.
     * The totals strip is refreshed whether or not a batch is set.
     */
    void activate() {
        if (paymentBatch != null) {
            if (ValidationUtils.isBlank(paymentBatch.getDescription())) {
                descriptionField.requestFocusInWindow();
            } else if (table.getRowCount() > 0) {
                TableFocusSetter.setTableFocus(table, table.getRowCount() - 1,
                        0);
            }
        }
        refreshTotals();
    }

    public Action[] getQuickKeys() {
        // Exposes the reference generator (G key) and the suspense-account action as keyboard
        // shortcuts.
        return new Action[] { generateRefNoAction, addToSuspenseAccountAction };
    }

    /**
     * Each label shows the model's sum for the column it sits under in the totals strip (7 to 11).
     */
    private void refreshTotals() {
        amountField.setText(Utils.doubleToDecimalString(tableModel
                .getTotal(7)));
        maAmountField.setText(Utils.doubleToDecimalString(tableModel
                .getTotal(8)));
        plAmountField.setText(Utils.doubleToDecimalString(tableModel
                .getTotal(9)));
        balanceField
                .setText(Utils.doubleToDecimalString(tableModel
                        .getTotal(11)));
        woAmountField
                .setText(Utils.doubleToDecimalString(tableModel
                        .getTotal(10)));
    }

    /**
     * Fills the reference number from the batch's generateRemittanceRef and redisplays the header;
     * an existing non-empty reference is only replaced after the user confirms with Yes.
     */
    class GenerateRefnoAction extends AbstractAction {

        public GenerateRefnoAction() {
            putValue(SHORT_DESCRIPTION, "Auto Generate Ref. No.");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_G, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (paymentBatch.getReferenceNumber() != null
                    && paymentBatch.getReferenceNumber().length() > 0) {
                if (Application
                        .showConfirmation(
                                "Are you sure you want to overwrite the current Ref. No",
                                "Generate new Ref. No.") == JOptionPane.YES_OPTION) {
                    paymentBatch.setReferenceNumber(paymentBatch
                            .generateRemittanceRef());
                    updateFieldsFromModel();
                }
            } else {
                paymentBatch.setReferenceNumber(paymentBatch
                        .generateRemittanceRef());
                updateFieldsFromModel();
            }
        }
    }
}
