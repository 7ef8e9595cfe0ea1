/*
 * Builds the goods-received-note entry screen: a header for the supplier, note date, note number
 * and expected total, an editable table of line items, and a totals row under the table. The panel
 * holds one GoodsRecievedNote that everything reads and writes. updateFieldsFromModel copies the
 * note into the header and recomputes the running and remaining totals, and updateModelFromFields
 * copies the header back into the note. The table model edits the note's line items directly and
 * always shows one extra blank row; typing a medicine name into that row appends a new line item.
 * Callers load a note with setGRN, can prompt for stock levels with validateNewItems, and persist
 * with save.
 */
package za.co.galdafen.stock.ui;

import com.jgoodies.validation.ValidationResult;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.billing.ui.MedicineSearchDialog;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.ui.MedicineNameLookup;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.stock.GoodsRecievedLineItem;
import za.co.galdafen.stock.GoodsRecievedNote;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.stock.Supplier;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.MonthYearCellEditor;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Header fields and the table are registered through the inherited initializeValidatingComponent
 * under goodsRecievedNote.* keys, and validateModel returns the note's own validation result
 * whenever a note is present.
 */
class GoodsRecievedPanel extends DefaultValidatingPanel
{
    public static final int CHRONIC_MEDICINES = 1;

    /**
     * df shows an expiry as month and year only; setExpiryDate reads that text back by putting
     * this prefix in front, so a shown "MM/yyyy" is parsed as "01/MM/yyyy", the first day of the
     * month.
     */
    private static final String DATE_PREFIX = "01/";
    private static final DateFormat df = new SimpleDateFormat("MM/yyyy");

    private TitledPanel goodsInwardPanel;
    private JPanel goodsPanel;
    private JPanel fillerPanel;
    private JTextField supplierText;
    private JDateChooser dateChooser;
    private JTextField goodsReceiptText;
    private JTextField checkTotalText;
    private ValueLabel remField;
    private ValueLabel currentTotal;
    private JTable itemTable;
    /**
     * totalPrice is the unrounded sum of line prices, totalAmount the same sum rounded, and
     * grnTotalAmount the expected total typed in the header; updateFieldsFromModel recomputes all
     * three.
     */
    private double totalPrice = 0.0;
    private double totalAmount = 0.0;
    private double grnTotalAmount = 0.0;
    private GoodsItemTableModel tableModel;
    private MedicineVariantEditor variantCellEditor;
    private GoodsRecievedNote goodsRecievedNote;
    /**
     * Scratch reference reused by the loops in updateFieldsFromModel and validateNewItems; after a
     * loop it holds the last item visited.
     */
    private GoodsRecievedLineItem item;
    /**
     * Kept so that updateModelFromFields can tell whether a new-supplier dialog is already showing
     * and not open a second one.
     */
    private SupplierDetailsDialog supplierDetailsDialog = null;

    private GoodsItemCellEditor itemCellEditor;

    public GoodsRecievedPanel()
    {
        // The note must exist before the table is built, because the table model's getRowCount
        // reads it straight away.
        initialise();

        setLayout(new BorderLayout());
        add(getGoodsInwardPanel(), BorderLayout.NORTH);
        // The goods panel has to be added before the south panel: getGoodsPanel creates itemTable,
        // and getTotalsPanel hands itemTable to TableMirrorLayout, so swapping these calls would
        // give that layout a null table.
        add(getGoodsPanel(), BorderLayout.CENTER);
        add(getSouthPanel(), BorderLayout.SOUTH);
        refresh();
    }

    /**
     * Puts the totals row on top and a blank filler with a preferred height of 100 pixels below
     * it, leaving space under the totals.
     */
    private JPanel getSouthPanel()
    {
        if (fillerPanel == null)
        {
            fillerPanel = new JPanel();
            fillerPanel.setLayout(new BorderLayout());

            fillerPanel.add(getTotalsPanel(), BorderLayout.NORTH);

            JPanel filler = new JPanel();
            filler.setPreferredSize(new Dimension(80, 100));
            fillerPanel.add(filler, BorderLayout.SOUTH);
        }
        return fillerPanel;
    }

    /**
     * Lays out one label for each table column, 0 to 7, so the row lines up under the table:
     * "Totals" sits under the Goods column, six blank labels fill the middle columns, and
     * currentTotal sits under the Price column. It is not cached and is only reached through
     * getSouthPanel's one-time build.
     */
    private JPanel getTotalsPanel()
    {
        JPanel totalsPanel = new JPanel();
        totalsPanel.setLayout(new TableMirrorLayout(totalsPanel, itemTable));

        ValueLabel totalsLabel = new ValueLabel("Totals");
        ValueLabel totalEmptyLabel1 = new ValueLabel();
        ValueLabel totalEmptyLabel2 = new ValueLabel();
        ValueLabel totalEmptyLabel3 = new ValueLabel();
        ValueLabel totalEmptyLabel4 = new ValueLabel();
        ValueLabel totalEmptyLabel5 = new ValueLabel();
        ValueLabel totalEmptyLabel6 = new ValueLabel();
        currentTotal = new ValueLabel();
        currentTotal.setHorizontalAlignment(SwingConstants.RIGHT);

        TableMirrorLayout.Constraint constraint1 = new TableMirrorLayout.Constraint();
        constraint1.columnIndex = 0;
        constraint1.colSpan = 1;

        TableMirrorLayout.Constraint constraint2 = new TableMirrorLayout.Constraint();
        constraint2.columnIndex = 1;
        constraint2.colSpan = 1;

        TableMirrorLayout.Constraint constraint3 = new TableMirrorLayout.Constraint();
        constraint3.columnIndex = 2;
        constraint3.colSpan = 1;

        TableMirrorLayout.Constraint constraint4 = new TableMirrorLayout.Constraint();
        constraint4.columnIndex = 3;
        constraint4.colSpan = 1;

        TableMirrorLayout.Constraint constraint5 = new TableMirrorLayout.Constraint();
        constraint5.columnIndex = 4;
        constraint5.colSpan = 1;

        TableMirrorLayout.Constraint constraint6 = new TableMirrorLayout.Constraint();
        constraint6.columnIndex = 5;
        constraint6.colSpan = 1;

        TableMirrorLayout.Constraint constraint7 = new TableMirrorLayout.Constraint();
        constraint7.columnIndex = 6;
        constraint7.colSpan = 1;

        TableMirrorLayout.Constraint constraint8 = new TableMirrorLayout.Constraint();
        constraint8.columnIndex = 7;
        constraint8.colSpan = 1;

        totalsPanel.add(totalsLabel, constraint1);
        totalsPanel.add(totalEmptyLabel1, constraint2);
        totalsPanel.add(totalEmptyLabel2, constraint3);
        totalsPanel.add(totalEmptyLabel3, constraint4);
        totalsPanel.add(totalEmptyLabel4, constraint5);
        totalsPanel.add(totalEmptyLabel5, constraint6);
        totalsPanel.add(totalEmptyLabel6, constraint7);
        totalsPanel.add(currentTotal, constraint8);
        return totalsPanel;
    }

    private JPanel getGoodsPanel()
    {
        if (goodsPanel == null)
        {
            goodsPanel = new JPanel();
            goodsPanel.setLayout(new BorderLayout());

            JScrollPane scrollPane = new JScrollPane(getItemTable());
            goodsPanel.add(scrollPane, BorderLayout.CENTER);
        }
        return goodsPanel;
    }

    /**
     * Creates a new goods received note dated today.
     */
    private void initialise()
    {
        goodsRecievedNote = new GoodsRecievedNote();
        goodsRecievedNote.setGoodsInDate(new Date());
    }

    /**
     * Two-row grid: the labels go in row 0 and their fields in row 1, across five columns. Every
     * field has weightx 0.1, so extra width is shared equally among the fields, while the labels
     * keep their preferred size.
     */
    private TitledPanel getGoodsInwardPanel()
    {
        if (goodsInwardPanel == null)
        {
            goodsInwardPanel = new TitledPanel("Goods Inwards");
            goodsInwardPanel.setLayout(new GridBagLayout());

            GridBagConstraints labelcon1 = new GridBagConstraints();
            labelcon1.gridx = 0;
            labelcon1.gridy = 0;
            labelcon1.anchor = GridBagConstraints.WEST;
            labelcon1.insets = new Insets(0, 0, 0, 1);
            labelcon1.fill = GridBagConstraints.NONE;
            
            GridBagConstraints con1 = new GridBagConstraints();
            con1.gridx = 0;
            con1.gridy = 1;
            con1.anchor = GridBagConstraints.WEST;
            con1.insets = new Insets(0, 0, 0, 1);
            con1.fill = GridBagConstraints.HORIZONTAL;
            con1.weightx = 0.1;

            GridBagConstraints labelcon2 = new GridBagConstraints();
            labelcon2.gridx = 1;
            labelcon2.gridy = 0;
            labelcon2.anchor = GridBagConstraints.WEST;
            labelcon2.insets = new Insets(0, 0, 0, 1);
            labelcon2.fill = GridBagConstraints.NONE;
            
            GridBagConstraints con2 = new GridBagConstraints();
            con2.gridx = 1;
            con2.gridy = 1;
            con2.anchor = GridBagConstraints.WEST;
            con2.insets = new Insets(0, 0, 0, 1);
            con2.fill = GridBagConstraints.HORIZONTAL;
            con2.weightx = 0.1;

            GridBagConstraints labelcon3 = new GridBagConstraints();
            labelcon3.gridx = 2;
            labelcon3.gridy = 0;
            labelcon3.anchor = GridBagConstraints.WEST;
            labelcon3.insets = new Insets(0, 0, 0, 1);
            labelcon3.fill = GridBagConstraints.NONE;

            GridBagConstraints con3 = new GridBagConstraints();
            con3.gridx = 2;
            con3.gridy = 1;
            con3.anchor = GridBagConstraints.WEST;
            con3.insets = new Insets(0, 0, 0, 1);
            con3.fill = GridBagConstraints.HORIZONTAL;
            con3.weightx = 0.1;

            GridBagConstraints labelcon4 = new GridBagConstraints();
            labelcon4.gridx = 3;
            labelcon4.gridy = 0;
            labelcon4.anchor = GridBagConstraints.WEST;
            labelcon4.insets = new Insets(0, 0, 0, 1);
            labelcon4.fill = GridBagConstraints.NONE;

            GridBagConstraints con4 = new GridBagConstraints();
            con4.gridx = 3;
            con4.gridy = 1;
            con4.anchor = GridBagConstraints.WEST;
            con4.insets = new Insets(0, 0, 0, 1);
            con4.fill = GridBagConstraints.HORIZONTAL;
            con4.weightx = 0.1;

            GridBagConstraints labelcon5 = new GridBagConstraints();
            labelcon5.gridx = 4;
            labelcon5.gridy = 0;
            labelcon5.anchor = GridBagConstraints.WEST;
            labelcon5.insets = new Insets(0, 0, 0, 1);
            labelcon5.fill = GridBagConstraints.NONE;

            GridBagConstraints con5 = new GridBagConstraints();
            con5.gridx = 4;
            con5.gridy = 1;
            con5.anchor = GridBagConstraints.WEST;
            con5.insets = new Insets(0, 0, 0, 1);
            con5.fill = GridBagConstraints.HORIZONTAL;
            con5.weightx = 0.1;

            goodsInwardPanel.add(new FieldLabel("Supplier"), labelcon1);
            goodsInwardPanel.add(getSupplierText(), con1);

            goodsInwardPanel.add(new FieldLabel("G.R.N. Date"), labelcon2);
            goodsInwardPanel.add(getDateChooser(), con2);

            goodsInwardPanel.add(new FieldLabel("G.R.N. No."), labelcon3);
            goodsInwardPanel.add(getGoodsReceiptText(), con3);

            goodsInwardPanel.add(new FieldLabel("G.R.N. Total"), labelcon4);
            goodsInwardPanel.add(getCheckTotal(), con4);
            
            goodsInwardPanel.add(new FieldLabel("Remaining"), labelcon5);
            goodsInwardPanel.add(getRemField(), con5);
        }
        return goodsInwardPanel;
    }

    /**
     * One preferred width for each model column, in colNames order; getItemTable indexes the
     * columns with these, so the array must not be longer than the model's 8 columns.
     */
    private static final int[] colWidths =
    { 160, 125, 60, 60, 60, 60, 60, 60 };

    private JTable getItemTable()
    {
        if (itemTable == null)
        {
            // tableModel is assigned inline so that the cell editor built below, and the outer
            // panel's other methods, share this same model.
            itemTable = new MesTable(tableModel = new GoodsItemTableModel());
            itemTable.setColumnSelectionAllowed(false);
            itemTable.setRowSelectionAllowed(false);
            itemTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            
            // One editor is registered both as the table's editor and as the default for String,
            // Double and Date cells; it hands each edit to the right per-column editor in
            // getCellEditor.
            itemCellEditor = new GoodsItemCellEditor(tableModel);
            itemTable.setCellEditor(itemCellEditor);
            itemTable.setDefaultEditor(String.class, itemCellEditor);
            itemTable.setDefaultEditor(Double.class, itemCellEditor);
            itemTable.setDefaultEditor(Date.class, itemCellEditor);
            itemTable.setDefaultRenderer(Date.class, new DateCellRenderer(Utils.getDefaultDateFormatPattern()));
            // Default renderer for Double columns: an Integer is shown as plain digits, any other
            // Number goes through DecimalCellRenderer formatting, and anything else is shown as
            // its text, or blank for null.
            itemTable.setDefaultRenderer(Double.class, new DecimalCellRenderer()
            {
                protected void setValue(Object value)
                {
                    if (value instanceof Integer)
                    {
                        setText(value.toString());
                    }
                    else if (value instanceof Number)
                    {
                        super.setValue(value);
                    }
                    else
                    {
                        setText(value == null ? "" : value.toString());
                    }
                }
            });

            // Pack quantity and quantity (columns 4 and 5) use the pattern renderer, SEP (column
            // 6) gets a plain DecimalCellRenderer, and price (column 7) keeps the Double default
            // set above.
            DecimalCellRenderer decimalCellRenderer = new DecimalCellRenderer(Strings.getString("DecimalCellRenderer.Pattern")); //$NON-NLS-1$
            itemTable.getColumnModel().getColumn(4).setCellRenderer(decimalCellRenderer);
            itemTable.getColumnModel().getColumn(5).setCellRenderer(decimalCellRenderer);
            itemTable.getColumnModel().getColumn(6).setCellRenderer(new DecimalCellRenderer());

            for (int i = 0; i < colWidths.length; i++)
            {
                itemTable.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
            }
        }
        return itemTable;
    }

    /**
     * Read-only display of the expected G.R.N. total minus the rounded sum of line prices;
     * updateFieldsFromModel is what writes it.
     */
    private ValueLabel getRemField()
    {
        if (remField == null)
        {
            remField = new ValueLabel();
            remField.setColumns(9);
            remField.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        return remField;
    }

    /**
     * Returns the G.R.N. total text field.
     * 
     * @return total amount field
     */
    private JTextField getCheckTotal()
    {
        if (checkTotalText == null)
        {
            checkTotalText = new JTextField(9);
            checkTotalText.setHorizontalAlignment(SwingConstants.RIGHT);
            checkTotalText.setDocument(new DecimalDocument(999999.99d));
            checkTotalText.addFocusListener(new FocusListener()
            {
                public void focusLost(FocusEvent e)
                {
                    // Leaving the total field refreshes the display so "Remaining" follows the
                    // typed total: copied into the note first, or the refresh puts the old one back.
                    updateModelFromFields();
                    updateFieldsFromModel();
                }

                public void focusGained(FocusEvent e)
                {
                    // void
                }
            });
            // Registers the field under its validation key so that validation messages for the
            // note's total can be tied to it.
            initializeValidatingComponent(checkTotalText, "goodsRecievedNote.checktotal", false);
        }
        return checkTotalText;
    }

    /**
     * Returns the G.R.N. number text field.
     * @return GoodsRecievedNote no field
     */
    private JTextField getGoodsReceiptText()
    {
        if (goodsReceiptText == null)
        {
            goodsReceiptText = new JTextField(12);
            goodsReceiptText.setDocument(new UppercaseDocument(12));
            goodsReceiptText.setHorizontalAlignment(SwingConstants.CENTER);
            initializeValidatingComponent(goodsReceiptText, "goodsRecievedNote.receiptno", false);
        }
        return goodsReceiptText;
    }

    /**
     * this method initializes dateChooser
     * 
     * @return com.toedter.calendar.JDateChooser
     */
    private JDateChooser getDateChooser()
    {
        if (dateChooser == null)
        {
            dateChooser = new JDateChooser();
            // The earliest selectable date is fixed in the code, and the latest is the moment the
            // chooser is created, so future dates cannot be picked from the calendar.
            dateChooser.setMinSelectableDate(new GregorianCalendar(2000, Calendar.JANUARY, 1).getTime());
            dateChooser.setMaxSelectableDate(new Date());
            dateChooser.setDateFormatString("dd/MM/yyyy");
            dateChooser.setAlignmentX(0.5F);
            dateChooser.putClientProperty("selectOnFocus", Boolean.FALSE);
            initializeValidatingComponent(dateChooser, "goodsRecievedNote.date", false);
        }
        return dateChooser;
    }

    /**
     * Returns the supplier name text field.
     * 
     * @return the textfield of the supplier name
     */
    private JTextField getSupplierText()
    {
        if (supplierText == null)
        {
            supplierText = new JTextField(30);
            supplierText.setDocument(new UppercaseDocument(30));
            // Attaches a supplier-name lookup to the field; the text stays uppercase and at most
            // 30 characters because of the document set above.
            SupplierNameLookup.attach(supplierText, 0, 0, 300, 100);
            initializeValidatingComponent(supplierText, "goodsRecievedNote.supplier", false);
        }
        return supplierText;
    }

    /**
     * Update fields from model.
     */
    protected void updateFieldsFromModel()
    {

        // Shows the note's supplier name, or a blank field when the note has no supplier yet.
        supplierText.setText(getSupplier() == null ? "" : getSupplier().getSupplierName());
        dateChooser.setDate(goodsRecievedNote.getGoodsInDate());
        goodsReceiptText.setText(goodsRecievedNote.getGrnNumber());

        grnTotalAmount = goodsRecievedNote.getGRNAmount();
        checkTotalText.setText(Utils.doubleToDecimalString(grnTotalAmount));

        // Remaining is the expected total minus the rounded sum of line prices: with an expected
        // total of 100.00 and lines priced 30.00 and 45.50, the sum is 75.50 and Remaining shows
        // 24.50.
        totalPrice = 0.0;
        for (int i = 0; i < goodsRecievedNote.getItemCount(); i++)
        {
            item = goodsRecievedNote.getItem(i);
            totalPrice += item.getPrice();
        }
        totalAmount = Utils.roundDecimalValue(totalPrice);
        remField.setText(Utils.doubleToDecimalString(grnTotalAmount - totalAmount));
        // The totals row shows the unrounded sum, while Remaining uses the rounded one.
        currentTotal.setText(Utils.doubleToDecimalString(totalPrice));

        // grnTotalAmount is read back from the text just written; if that text does not parse, the
        // amount taken from the note stays.
        String amtText = checkTotalText.getText().trim();
        try
        {
            grnTotalAmount = Utils.stringToDecimal(amtText);
        }
        catch (ParseException e)
        {
            // Ignore
        }
        
        // Repaints the whole table, so price changes and rows added or removed elsewhere become
        // visible.
        tableModel.fireTableDataChanged();
    }

    /**
     * Update model from fields.
     */
    public void updateModelFromFields()
    {
        if (goodsRecievedNote != null)
        {
            String supplierNameText = supplierText.getText().trim();
            Supplier supplier = null;
            // An empty supplier field leaves supplier null, and setSupplier below then clears the
            // note's supplier.
            if (supplierNameText != null && supplierNameText.trim().length() > 0) 
            {
                supplier = Supplier.getSupplier(supplierNameText);
                // A new supplier is only created while the supplier field itself has focus, the
                // typed name matches no existing supplier, and no supplier dialog is showing. This
                // method also runs from the total field's focus listener, and in that case an
                // unknown name just leaves the supplier null.
                if (supplierText.hasFocus() && supplier == null && 
                        (supplierDetailsDialog == null || !supplierDetailsDialog.isVisible())) {
                    // New supplier
                    supplier = new Supplier();
                    supplier.setSupplierName(supplierNameText);
                    supplierDetailsDialog = new SupplierDetailsDialog(supplier, true);
                    supplierDetailsDialog.setVisible(true);
                    // Cancelling the dialog leaves the note with no supplier.
                    if (supplierDetailsDialog.isCancelled())
                    {
                        supplier = null;
                        supplierDetailsDialog.setVisible(false);
                    }
                    else if (supplierDetailsDialog.getSupplier() != null)
                    {
                        supplier = supplierDetailsDialog.getSupplier();
                        // The new supplier is written before it is attached to the note, and the
                        // field is updated with the name as it was finally entered in the dialog.
                        supplier.write();
                        supplierText.setText(supplier.getSupplierName());
                        supplierDetailsDialog.setVisible(false);
                    }                    
                }
            }
            
            setSupplier(supplier);

            if (dateChooser != null)
            {
                // When the chooser holds no valid date, the raw editor text is repaired: slashes
                // are removed and, if exactly eight characters remain, they are read as ddMMyyyy,
                // so a typed "ddMMyyyy" becomes "dd/MM/yyyy" and goes through Utils.stringToDate.
                // Text that still does not parse is ignored.
                dateChooser.validate();
                if (dateChooser.getDate() == null || ! dateChooser.isValid())
                {
                    String dateText = ((JTextFieldDateEditor)dateChooser.getDateEditor().getUiComponent()).getText().trim().replaceAll("/", "");
                    if (dateText.length() == 8)
                    {
                        String dateString = dateText.substring(0, 2) + "/" + dateText.substring(2, 4) + "/" + dateText.substring(4, 8);
                        try
                        {
                            dateChooser.setDate(Utils.stringToDate(dateString));
                            dateChooser.validate();
                        }
                        catch (ParseException e)
                        {
                            // Ignore
                        }
                    }
                }
                // The note takes whatever the chooser holds at this point, which is null if
                // neither the chooser nor the repair produced a date.
                goodsRecievedNote.setGoodsInDate(dateChooser.getDate());
            }

            if (goodsReceiptText != null && goodsReceiptText.getText() != null)
            {
                goodsRecievedNote.setGrnNumber(goodsReceiptText.getText().trim());
            }
            else
            {
                goodsRecievedNote.setGrnNumber(null);
            }

            // An empty total field leaves the note's total unchanged rather than setting it to
            // zero.
            if (checkTotalText != null && checkTotalText.getText() != null &&
                    checkTotalText.getText().trim().length() > 0)
            {
                try
                {
                    goodsRecievedNote.setGRNAmout(Double.parseDouble(checkTotalText.getText().trim()));
                }
                catch (NumberFormatException e)
                {
                    // A total that is not a plain number (e.g. ".") leaves the note's total as it is.
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.oaf.components.DefaultValidatingPanel#validateModel()
     */
    @Override
    public ValidationResult validateModel()
    {
        return validateModel(false);
    }

    /**
     * Registers a validation key for every current line item before validating, so that rows added
     * since the last call are covered; fix is passed straight to the note's own validate.
     */
    public ValidationResult validateModel(boolean fix)
    {
        initializeValidatingTable();
        return goodsRecievedNote == null ? super.validateModel() : goodsRecievedNote.validate(fix);
    }

    /**
     * Builds four keys for each line item (goods, variant, packqty and expiry), each followed by
     * that item's hashCode, so that a message can point at a specific row. The property parts
     * match the names that GoodsItemTableModel.getColumnIndex maps to columns.
     */
    private void initializeValidatingTable()
    {
        if (goodsRecievedNote != null)
        {
            ArrayList keys = new ArrayList();
            for (int i = 0; i < goodsRecievedNote.getItemCount(); i++)
            {
                keys.add(new String("goodsRecievedNote.goods" + goodsRecievedNote.getItem(i).hashCode()));
                keys.add(new String("goodsRecievedNote.variant" + goodsRecievedNote.getItem(i).hashCode()));
                keys.add(new String("goodsRecievedNote.packqty" + goodsRecievedNote.getItem(i).hashCode()));
                keys.add(new String("goodsRecievedNote.expiry" + goodsRecievedNote.getItem(i).hashCode()));
            }
            Object[] keyArray = new Object[keys.size()];
            keys.toArray(keyArray);
            initializeValidatingComponent(itemTable, keyArray, false);
        }
    }

    /**
     * Rows 0 to n-1 are the note's n line items and row n is the blank entry row backed by
     * newItem; the eight columns follow colNames. The set* helpers write straight into the line
     * items and the note.
     */
    private class GoodsItemTableModel extends ValidatingTableModel
    {
        private final String[] colNames =
        { "Goods", "Variant", "Batch", Strings.getString("Expiry"), Strings.getString("PackQty"), Strings.getString("Qty"), "SEP",
                Strings.getString("Price") };

        /**
         * The line item behind the blank last row; it only joins the note once a non-empty
         * medicine name is entered, and a fresh one then takes its place.
         */
        private GoodsRecievedLineItem newItem;
        
        public GoodsItemTableModel()
        {
            createNewItem();
        }

        private void createNewItem()
        {
            newItem = new GoodsRecievedLineItem();
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        public int getColumnCount()
        {
            return 8;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.table.TableModel#getRowCount()
         */
        public int getRowCount()
        {
            // One more than the number of items, for the blank entry row: with 3 items there are 4
            // rows and row 3 is the entry row.
            return goodsRecievedNote.getItemCount() + 1;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * javax.swing.table.TableModel#getColumnName(int)
         */
        public String getColumnName(int columnIndex)
        {
            return colNames[columnIndex];
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            GoodsRecievedLineItem lineItem = getItemAt(rowIndex);
            try
            {
                switch (columnIndex)
                {
                    case 0:
                        return lineItem.getProductName();
                    case 1:
                        return lineItem.getVariantName();
                    case 2:
                        return lineItem.getBatchNumber();
                    case 3:
                        // The expiry is shown as MM/yyyy text, matching the String column class
                        // and the month/year editor.
                        return lineItem.getExpiryDate() == null ? null : df.format(lineItem.getExpiryDate());
                    case 4:
                        return lineItem == newItem ? null : new Double(lineItem.getPackQuantity());
                    case 5:
                        // The blank entry row shows no quantity, and a quantity that is not a
                        // number shows as 0.
                        return lineItem == newItem ? null : (new Double(lineItem.getQuantity()).isNaN() ? 0 : new Double(lineItem.getQuantity()));
                    case 6:
                        // SEP is the medicine's unit price times the quantity, with no VAT added,
                        // unlike calcItemPrice: a unit price of 2.50 and a quantity of 60 give
                        // 150.0. It is 0 for a quantity of zero or less, and blank for the entry
                        // row, a line with no stock item or stock code, or a code with no matching
                        // medicine.
                        if (lineItem == newItem || lineItem.getStockItem() == null || lineItem.getStockItem().getStockCode() == null) return null;
                        if (lineItem.getQuantity() <= 0) return new Double(0);
                        Medicine medicine= Medicine.getMedicine(lineItem.getStockItem().getStockCode());
                        if (medicine == null) return null;
                        return new Double(medicine.getUnitPrice() * lineItem.getQuantity());
                    case 7:
                        return lineItem == newItem ? null : new Double(lineItem.getPrice());
                }
            }
            catch (Exception e)
            {
                // Any lookup failure is logged and the cell is shown empty instead of breaking the
                // table's painting.
                LogUtils.logException(e);
                GaldaFen.getLogger(this).warning(e.getLocalizedMessage());
                return null;
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * javax.swing.table.TableModel#isCellEditable(int,
         * int)
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // The entry row only allows the Goods column, so a line must have a medicine name
            // before anything else can be typed. On real rows, Variant needs a product name, and
            // batch, expiry and pack quantity need a resolved stock item.
            GoodsRecievedLineItem lineItem = getItemAt(rowIndex);
            if (rowIndex >= goodsRecievedNote.getItemCount())
            {
                return (columnIndex == 0) ? true : false;
            }
            switch (columnIndex)
            {
                case 0:
                    return true;
                case 1:
                    return lineItem == null ? false : (lineItem.getProductName() == null ? false : lineItem.getProductName().length() > 0);
                case 2:
                case 3: 
                case 4:
                    return lineItem.getStockItem() != null; // has valid medicine
                case 5:
                case 6:
                    return false; // quantity & SEP are calculated from the pack quantity
                case 7:
                    return true;
            }
            return false;
        }

        /**
         * Expiry is a String column, so its editor receives and returns the "MM/yyyy" text from
         * getValueAt; columns 4 to 7 are Doubles.
         */
        public Class<?> getColumnClass(int columnIndex)
        {
            switch (columnIndex)
            {
                case 0:
                case 1:
                case 2:
                    return String.class;
                case 3:
                    return String.class; // Expiry date
                default:
                    return Double.class;
            }
        }

        /* (non-Javadoc)
         * @see za.co.galdafen.ui.MesTableModel#setCellValue(java.lang.Object, int, int)
         */
        public boolean setCellValue(Object aValue, int rowIndex, int columnIndex)
        {
            // Columns 0 to 4 and 7 return their helper's result directly, without firing a cell
            // update here; any exception is shown to the operator and the edit is reported as
            // failed.
            GoodsRecievedLineItem lineItem = getItemAt(rowIndex);

            try {
                switch (columnIndex)
                {
                    case 0: // Medicine
                        return setMedicineName(aValue.toString(), rowIndex, lineItem);
                    case 1: // Variant
                        return setVariant(aValue.toString(), rowIndex, lineItem);
                    case 2: // Batch
                        return setBatch(aValue.toString(), rowIndex, lineItem);
                    case 3: // Expiry date
                        return setExpiryDate((String) aValue, rowIndex, lineItem);
                    case 4: // Pack Qty
                        // A cleared pack-quantity cell is passed on as -1.
                        return setPackQty(aValue == null ? -1 : ((Double) aValue).doubleValue(), rowIndex, lineItem);
                    case 5: // Store qty
                    case 6: // SEP
                        // Quantity and SEP are computed columns; an edit there changes nothing and
                        // only fires a repaint below.
                        break;
                    case 7:
                        return setPrice((Double) aValue, rowIndex, lineItem);
                }
            } catch (Exception e) {
                GaldaFen.showException(e);
                return false;
            }
            // Only reached by columns 5 and 6 after their break.
            fireTableCellUpdated(rowIndex, columnIndex);
            return true;
        }

        /**
         * @param medicineName
         * @param rowIndex
         * @param lineItem
         * @throws CacheException
         */
        private boolean setMedicineName(String medicineName, int rowIndex, GoodsRecievedLineItem lineItem) throws CacheException
        {
            // A name that matches a medicine is replaced by the medicine's own name and given that
            // medicine's stock item, or a new StockItem when none exists yet. An unmatched name is
            // stored as typed, and the line keeps whatever stock item it already had.
            medicineName = medicineName.trim();
            Medicine medicine = Medicine.getMedicine(medicineName);
            if (medicine != null)
            {
                medicineName = medicine.getName();
                StockItem si = StockItem.getStockItem(medicine.getCode());
                if (si == null)
                {
                    si = new StockItem(medicine);
                }
                lineItem.setStockItem(si);
            }
            lineItem.setProductName(medicineName);
            // Clearing the name on a real row removes that line item from the note; the model then
            // records the new value at that row index for the cell editor's stopCellEditing to put
            // back. On the entry row the empty name is just stored.
            if (medicineName.length() == 0)
            {
                // No medicine specified
                int lineIndex = rowIndex;
                if (lineItem != newItem)
                {
                    goodsRecievedNote.removeItem(lineItem);
                    fireTableRowsDeleted(lineIndex, lineIndex + 1);
                    oldValue = getValueAt(lineIndex, 0);
                    resetValue = true;
                }
                else
                {
                    lineItem.setProductName(medicineName);
                }
                return true;
            }
            else if (lineItem == newItem)
            {
                goodsRecievedNote.addItem(lineItem);
                createNewItem();
                fireTableRowsInserted(rowIndex, rowIndex);
            }
            // Tells the variant editor which product the following Variant lookup should list.
            variantCellEditor.setMedicineName(medicineName);
            validateModel();
            return true;
        }

        /**
         * @param name
         * @param rowIndex
         * @param lineItem
         * @throws CacheException
         */
        private boolean setVariant(String name, int rowIndex, GoodsRecievedLineItem lineItem) throws CacheException
        {
            // The stock item is taken from the medicine selected in the variant lookup; the typed
            // text in name is not used.
            Medicine medicine = variantCellEditor.getSelectedMedicine();
            
            // When the practice setting for dosage instructions in stock is on, the chosen
            // medicine's last dosage label is set to a single space.
            if (Practice.getInstance().isDosageInstructionsInStock() && medicine != null) {
                medicine.setLastDosageLabel(" ");
            }
            
            StockItem si = StockItem.getStockItem(medicine == null ? null : medicine.getCode());
            if (si == null) {
                si = new StockItem(medicine);
            }
            lineItem.setStockItem(si);

            validateModel();
            
            return true;
        }

        /**
         * @param batch
         * @param rowIndex
         * @param lineItem
         */
        private boolean setBatch(String batch, int rowIndex, GoodsRecievedLineItem lineItem) throws Exception
        {
            // The batch text is stored as the editor returned it; unlike the price, it does not
            // trigger revalidation.
            lineItem.setBatchNumber(batch);
            return true;
        }

        /**
         * @param expiry
         * @param rowIndex
         * @param lineItem
         */
        private boolean setExpiryDate(String expiry, int rowIndex, GoodsRecievedLineItem lineItem) throws Exception
        {
            Date expiryDate = null;
            // Empty text, or text that does not parse after the day prefix is added, clears the
            // expiry to null instead of keeping the old date.
            if (expiry != null && expiry.length() > 0) {
                try {
                    expiryDate = Utils.getDefaultDateFormat().parse(DATE_PREFIX + expiry.trim());
                } catch (ParseException e)
                {
                    // Ignore as invalid date entered.
                }
            }
            lineItem.setExpiryDate(expiryDate);
            return true;
        } 

        /**
         * @param packQty
         * @param rowIndex
         * @param lineItem
         */
        private boolean setPackQty(double packQty, int rowIndex, GoodsRecievedLineItem lineItem) throws Exception
        {
            // The pack quantity is turned into units through the medicine's dispensing pack size,
            // and the price is recalculated from those units: 2 packs of size 30 give a quantity
            // of 60 and a price of the unit price times 60 with VAT added. The entry row and lines
            // without a medicine only store the pack quantity.
            if (lineItem != newItem && lineItem.getStockItem() != null && lineItem.getStockItem().getMedicine() != null)
            {
                double quantity = packQty * lineItem.getStockItem().getMedicine().getDispensingPackSize();
                lineItem.setPrice(calcItemPrice(lineItem, quantity));
                lineItem.setQuantity(quantity);
            }
            lineItem.setPackQuantity(packQty);
            return true;
        }

        /**
         * @param lineItem
         * @param quantity
         * @return the item price including VAT
         */
        private double calcItemPrice(GoodsRecievedLineItem lineItem, double quantity)
        {
            // Returns 0.0 for the entry row and for lines without a stock item or medicine;
            // otherwise it returns the unit price times the quantity with Utils.addVAT applied.
            double itemPrice = 0.0;
            if (lineItem != newItem && lineItem.getStockItem() != null && lineItem.getStockItem().getMedicine() != null)
            {
                itemPrice = Utils.addVAT(lineItem.getStockItem().getMedicine().getUnitPrice() * quantity);
            }
            return itemPrice;
        }

        /**
         * @param price
         * @param rowIndex
         * @param lineItem
         * @throws Exception
         */
        private boolean setPrice(Double price, int rowIndex, GoodsRecievedLineItem lineItem) throws Exception
        {
            // A cleared price cell (null) puts back the calculated price for the line's current
            // quantity. The fields are then refreshed so that the totals row and Remaining follow
            // the new price.
            lineItem.setPrice(price == null ? calcItemPrice(lineItem, lineItem.getQuantity()) : price.doubleValue());
            validateModel();
            updateFieldsFromModel();
            return true;
        }

        /**
         * Any index outside the note's items, including the last row and negative values, resolves
         * to the blank entry item, so callers always get an item back.
         */
        public GoodsRecievedLineItem getItemAt(int rowIdx)
        {
            return rowIdx >= 0 && rowIdx < goodsRecievedNote.getItemCount() ? goodsRecievedNote.getItem(rowIdx) : newItem; 
        }
        
        /**
         * Maps the property part of a validation key to its model column, with -1 for an unknown
         * property; the names match those built in initializeValidatingTable.
         */
        public int getColumnIndex(String property)
        {
            if (property.equals("goods")) return 0;
            if (property.equals("variant")) return 1;
            if (property.equals("batch")) return 2;
            if (property.equals("expiry")) return 3;
            if (property.equals("packqty")) return 4;
            if (property.equals("qty")) return 5;
            if (property.equals("sep")) return 6;
            if (property.equals("price")) return 7;
            return -1;
        }
        
        /**
         * Finds the row of a line item by equals; it returns -1 for null and for anything not in
         * the note, which includes the blank entry item.
         */
        public int getIndexOf(Object itemKey)
        {
            if (itemKey == null) return -1;
            for (int i=0; i<goodsRecievedNote.getItemCount(); i++)
            {
                if (itemKey.equals(goodsRecievedNote.getItem(i))) return i;
            }
            return -1;
        }

    }

    /**
     * Chooses the real editor for each cell by model column and, after an edit stops, puts back
     * the name editor's value when the model asked for a reset.
     */
    private class GoodsItemCellEditor extends ValidatingCellEditor
    {
        private MedicineNameCellEditor nameEditor = new MedicineNameCellEditor();
        private TableCellEditor qtyEditor;
        private TableCellEditor batchCellEditor;
        
        public GoodsItemCellEditor(ValidatingTableModel tableModel)
        {
            super(tableModel);
            // Creates the outer panel's variantCellEditor here; setMedicineName in the table model
            // depends on it, so the table has to be built before any medicine name is set.
            variantCellEditor = new MedicineVariantEditor();
            dateCellEditor = new MonthYearCellEditor();
            batchCellEditor = new UppercaseTextCellEditor(15);
            // The quantity editor starts from the Double cell value formatted by
            // Utils.doubleToString, or an empty field when the cell is null.
            qtyEditor = new DecimalCellEditor()
            {
                public Component getTableCellEditorComponent(JTable tbl, Object value, boolean isSelected, int row, int column)
                {
                    if (value == null)
                    {
                        editor.setText("");
                    }
                    else
                    {
                        editor.setText(Utils.doubleToString(((Double) value).doubleValue()));
                    }
                    return editor;
                }
            };
        }

        /* (non-Javadoc)
         * @see za.co.galdafen.ui.ValidatingCellEditor#getCellEditor(int, int)
         */
        @Override
        protected TableCellEditor getCellEditor(int row, int column)
        {
            // The view column is converted to the model column, so that moving table columns does
            // not hand a cell the wrong editor.
            if (table != null)
            {
                column = table.convertColumnIndexToModel(column);
            }
            switch (column)
            {
                case 0: return nameEditor;
                case 1: return variantCellEditor;
                case 2: return batchCellEditor;
                case 3: return dateCellEditor;
                case 4: return qtyEditor;
                case 5: return qtyEditor;
                case 6: return decimalCellEditor;
                case 7: return decimalCellEditor;
            }
            // Fallback text editor for any column beyond the eight handled above.
            return textCellEditor;
        }
        
        /* (non-Javadoc)
         * @see za.co.galdafen.ui.ValidatingCellEditor#stopCellEditing()
         */
        @Override
        public boolean stopCellEditing()
        {
            // When the model flagged a reset after a Goods edit, for example a row removed by
            // clearing its name, the name editor is given the model's stored old value.
            boolean stopped = super.stopCellEditing();
            if (table != null) 
            {
                int columnIndex = table.convertColumnIndexToModel(table.getEditingColumn());
                if (tableModel.resetValue())
                {
                    switch (columnIndex)
                    {
                        case 0:
                            nameEditor.setCellEditorValue(tableModel.getOldValue());
                            break;
                    }
                }
            }
            return stopped;
        }
    }

    private static class MedicineNameCellEditor extends UppercaseTextCellEditor
    {
        public MedicineNameCellEditor()
        {
            // Gives the name editor the "medicineNameInfoText" info-text client property.
            editor.putClientProperty("infotext", "medicineNameInfoText");
            
            // F3: Search for medicine name using the search dialog
            Action search = new AbstractAction()
            {
                // F3 opens the medicine search dialog; a selection replaces the editor text with
                // the chosen medicine's name, while closing with no selection leaves the text as
                // it was.
                public void actionPerformed(ActionEvent e)
                {
                    // Search for medicine names using the search dialog
                    MedicineSearchDialog dlg = new MedicineSearchDialog();
                    dlg.setVisible(true);
                    if (dlg.getSelection() != null) 
                    {
                        editor.setText(dlg.getSelection().getName());
                    }
                }
            };
            editor.getActionMap().put("search", search);
            editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "search");
            
            MedicineNameLookup.attachMedicineNameLookup(editor, 0, 0, 250, 120);
        }
        
    }

    private class MedicineVariantEditor extends UppercaseTextCellEditor
    {
        /**
         * The chronic-medicine lookup is attached in the field initializer, which runs after the
         * superclass constructor has created editor.
         */
        private StockMedicineLookup lookup = StockMedicineLookup.attachChronicMedicineLookup(editor, 0, 0, 460, 120);

        public MedicineVariantEditor()
        {
        }

        /**
         * @param productName
         */
        public void setMedicineName(String productName)
        {
            lookup.setMedicineName(productName);
        }

        public Medicine getSelectedMedicine()
        {
            return lookup.getSelectedMedicine();
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable,
         *      java.lang.Object, boolean, int, int)
         */
        public Component getTableCellEditorComponent(JTable tbl, Object value, boolean isSelected, int rowIdx, int colIdx)
        {
            // Before editing starts, the lookup is primed with the row's product name, and with
            // the row's current medicine only when the cell already shows a variant; an empty cell
            // starts with no medicine selected.
            int row = rowIdx;
            Medicine medicine = null;
            if (tableModel.getItemAt(row).getStockItem() != null) 
            {
                medicine = tableModel.getItemAt(row).getStockItem().getMedicine();
            }
            lookup.setMedicineName(tableModel.getItemAt(row).getProductName());
            if (value != null)
            { 
                lookup.setMedicine(medicine);
            }
            else
            {
                lookup.setMedicine(null);
            }
            return super.getTableCellEditorComponent(tbl, value, isSelected, rowIdx, colIdx);
        }
    }

    /**
     * For each line whose minimum stock level is still NaN and whose stock item is new, the
     * stock-level dialog is shown and the levels entered there are copied onto the line. It stops
     * and returns false at the first dialog that returns false, leaving later lines unprompted.
     */
    protected boolean validateNewItems()
    {
        for (int i = 0; i < goodsRecievedNote.getItemCount(); i++)
        {
            item = goodsRecievedNote.getItem(i);
            if (Double.isNaN(item.getMinStockLevel()) && item.getStockItem().isNew())
            {
                if (!StockLevelDialog.showStockLevelDialog(item.getStockItem()))
                {
                    return false;
                }
                
                item.setMinStockLevel(item.getStockItem().getMinStockLevel());
                item.setMaxStockLevel(item.getStockItem().getMaxStockLevel());
            }
        }
        return true;
    }

    /**
     * @param goodsRecievedNote the goodsRecievedNote to set
     */
    public void setGRN(GoodsRecievedNote goodsRecievedNote)
    {
        // Replaces the note being edited; the table and header read from this field, so both
        // follow the new note once updated below.
        this.goodsRecievedNote = goodsRecievedNote;
        goodsRecievedNote.checkPendingItems();
        validateModel();

        // Put focus in last line (the empty goods entry box).
        SwingUtilities.invokeLater(new TableFocusSetter(itemTable, itemTable.getRowCount()-1, 0));

        updateFieldsFromModel();
    }

    /**
     * save.
     */
    protected boolean save()
    {
        try
        {
            // The note's checks run before the total is copied and the note saved, so an exception
            // from them stops the save.
            goodsRecievedNote.checkGrnExists();
            // The header total is parsed again here, so an empty or non-numeric total field
            // prevents saving.
            goodsRecievedNote.setGRNAmout(Double.parseDouble(checkTotalText.getText().trim()));
            goodsRecievedNote.save();
            return true;
        }
        catch (ValidationException e) 
        {
            GaldaFen.showValidationError(e.getMessage()); // Warn operator
        }
        catch (IOException e)
        {
            LogUtils.logException(e);
        }
        catch (NumberFormatException e)
        {
            LogUtils.logException(e);
        }

        // Returns false on a validation failure, which is shown to the operator, and on an
        // I/O failure or a total that is not a number, which are only logged.
        return false;
    }

    public void activate()
    {
        // Focus goes to the table once a supplier name has been typed, otherwise to the supplier
        // field.
        if (supplierText.getText() != null && supplierText.getText().length() >= 1)
        {
            itemTable.requestFocus();
        }
        else
        {
            supplierText.requestFocus();
        }
    }
    
    /**
     * @return the supplier
     */
    public Supplier getSupplier()
    {
        // Reads from the current note, which the constructor always creates, so there is a note
        // here unless setGRN was given null.
        return goodsRecievedNote.getSupplier();
    }

    /**
     * @param supplier the supplier to set
     */
    public void setSupplier(Supplier supplier)
    {
        goodsRecievedNote.setSupplier(supplier);
    }
    
    GoodsRecievedNote getGoodsRecievedNote()
    {
        return goodsRecievedNote;
    }

}
