/*
 * Runs one bill's acute or chronic script as a Swing data-entry panel: the script bill item is
 * fetched from the bill, or created and stored back on it, and a header, script options fields, a
 * medicines table and two total lines are built around it. The table model shows each script item
 * as two rows, an even medicine row and an odd dosage-instructions row, plus one trailing row for
 * a placeholder item that joins the script once a name or variant is entered. Cell edits go
 * through ScriptItemTableModel.setCellValue, which changes the ScriptItem, adds or removes it on
 * the bill item and calls updateTotals to recalculate the bill item, then the bill, then refresh
 * the labels and total lines. MedicineTable and MedicineTableUI stretch each instruction cell
 * across the middle columns. Plugin-loaded validators put their messages in a warning label, and
 * commitChanges validates the script before the bill is kept, dropping the script bill item if it
 * has no medicines.
 */
package za.co.galdafen.dispensing.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.billing.ui.AbstractBillDetailPanel;
import za.co.galdafen.billing.ui.BillDiagnosisLookup;
import za.co.galdafen.billing.ui.BillHeaderPanel;
import za.co.galdafen.billing.ui.BillUIStep;
import za.co.galdafen.billing.ui.MedicineSearchDialog;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.dispensing.AcuteScriptBillItem;
import za.co.galdafen.dispensing.ChronicScriptBillItem;
import za.co.galdafen.dispensing.DispensingRule;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.TextCellEditor;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.RepeatsCellEditor;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationMessage;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * User interface for entering Medicines
 */
public class MedicinesPanel extends AbstractBillDetailPanel {

    /** Medicine Name column index */
    private static final int COLUMN_MED_NAME = 0;
    /** Pack Size column index */
    private static final int COLUMN_PACK_SIZE = 1;
    /** Qty column index */
    private static final int COLUMN_QTY = 2;
    /** Price column index */
    private static final int COLUMN_PRICE = 3;
    /** Levy column index */
    private static final int COLUMN_LEVY = 4;
    /** Diagnosis column index */
    private static final int COLUMN_DIAGNOSIS = 5;
    /** Dosage Duration column index */
    private static final int COLUMN_DURATION = 6;
    /** Repeats column index */
    private static final int COLUMN_REPEATS = 7;
    /** Discount column index */
    private static final int COLUMN_DISC = 8;
    /** Medical Aid column index */
    private static final int COLUMN_MED_AID = 9;
    /** Patient Due column index */
    private static final int COLUMN_PAT_DUE = 10;
    /** Acute scripts */
    public static final int TYPE_ACUTE_MEDICINES = 0;
    /** Chronic scripts */
    public static final int TYPE_CHRONIC_MEDICINES = 1;
    private JPanel scriptOptionsPanel;
    private JTextField scriptAuthText;
    private JTextField scriptRepeatsText;
    private JTextField scriptMaxRepeatsText;
    private JTextField scriptFrequencyText;
    private BillHeaderPanel headerPanel;
    /**
     * Created inside getItemTable and shared by the table, the cell editors, updateFieldsFromModel
     * and the selection listener, so it is null until getItemTable has run.
     */
    private ScriptItemTableModel tableModel;
    private ScriptTotalLinePanel medTotalPanel;
    /**
     * Both editors are built by the ScriptItemCellEditor constructor but kept on the panel,
     * because the model's setMedicineName and setVariant read their lookup selections directly.
     */
    private MedicineVariantEditor variantCellEditor;
    private MedicineNameCellEditor nameEditor;
    private JLabel scriptNoLabel;
    private JLabel scriptLevyLabel;
    private JLabel scriptDiscLabel;
    private JLabel scriptMALabel;
    private JLabel scriptDueLabel;

    /**
     * Main table for entering medicines
     */
    private JTable itemTable;
    /**
     * Compared only against TYPE_ACUTE_MEDICINES, so any value other than TYPE_ACUTE_MEDICINES is
     * handled as a chronic script.
     */
    private int type;
    /**
     * Set by getScriptBillItem before any component is created; the model, the script line label
     * and the totals dereference it without null checks.
     */
    private ScriptBillItem billItem;
    private JPanel scriptPanel;
    private MedicinesPanel.ScriptItemCellEditor itemCellEditor;
    /**
     * Only setRepeatScript sets this; once it is true, updateFieldsFromModel disables the repeat
     * number field whenever the bill item already has a repeat number above zero.
     */
    private boolean repeatScript = false;

    /**
     * One width per model column, in COLUMN_ order; getItemTable adds 3 to each before applying
     * it, so the medicine column starts from 203.
     */
    private static final int[] colWidths = new int[]{
        200,     // Medicine
        60,    // Pack Size
        40, // Qty
        55, // Price
        47, // Levy
        50, // Diagnosis
        50, // Dosage Duration
        40, // Repeats
        40, // Discount
        55, // Med Aid
        55, // Pat Due
    };
    private JPanel totalPanel;
    private JPanel southPanel;
    /**
     * Created hidden in getSouthPanel but only added to southPanel while the medicine validators
     * report messages.
     */
    private ValueLabel warningLabel;
    private JScrollPane scrollPane;
    private JPanel medsTitlePanel;
    private JPanel tableHeaderPanel;
    /**
     * Filled from the application's current node on the first updateNode call and reused
     * afterwards.
     */
    private InteractionNode node = null;
    private Vector<MedicineDecorator> decorators;

    /**
     * Constructor
     * 
     * @param bill
     * @param type
     */
    public MedicinesPanel (Bill bill, int type) {
        // The superclass keeps the bill, which getScriptBillItem reads at the start of initialize.
        super (bill);
        this.type = type;
        // initialize must come before updateTotals: updateTotals writes to the script line labels
        // and refreshes the total panels, and those are only created while the layout is built.
        initialize ();
        updateTotals ();
        refresh ();
    }

    /**
     * Builds the panel top to bottom: bill header, script options row, then a title panel holding
     * the column captions, the table and the totals.
     */
    private void initialize () {
        // Runs first because the table model's constructor and getRowCount read
        // billItem.getScript().
        getScriptBillItem ();
        setLayout (new VerticalLayout (3));
        headerPanel = new BillHeaderPanel (bill);
        headerPanel.setEditable (false);
        headerPanel.refresh ();
        add (headerPanel);
        // Creating the options panel here creates the four script text fields that the
        // initializeValidatingComponent calls below bind.
        add (getScriptOptionsPanel ());
        // The table is created before getTableHeaderPanel, because getColumnHeader hands the
        // itemTable field, not its getter, to its TableMirrorLayout.
        scrollPane = new JScrollPane(getItemTable ());

        titlePanel = new JPanel();
        titlePanel.setBorder (BorderFactory.createEmptyBorder (3, 3, 3, 3));
        titlePanel.setLayout (new BorderLayout (3, 3));
        titlePanel.add(getTableHeaderPanel(), BorderLayout.NORTH);
        titlePanel.add(scrollPane, BorderLayout.CENTER);
        titlePanel.add(getSouthPanel(), BorderLayout.SOUTH);
        add (titlePanel);

        // Each field is registered against a property path of the bill item so validation results
        // can be shown on it; the table is registered under the script item path.
        initializeValidatingComponent (scriptRepeatsText, "billItem.repeatNumber", false);
        initializeValidatingComponent (scriptMaxRepeatsText, "billItem.maxRepeats", false);
        initializeValidatingComponent (scriptFrequencyText, "billItem.frequency", false);
        initializeValidatingComponent (scriptAuthText, "billItem.auth", false);
        initializeValidatingComponent (itemTable, "scriptItem.l", false);
    }

    /**
     * The south panel puts the two total lines in the centre; validateMedicineChoice later adds or
     * removes the warning label in its north slot.
     */
    private JPanel getSouthPanel () {
        if (southPanel == null) {
            southPanel = new JPanel ();
            southPanel.setLayout (new BorderLayout (2, 2));
            warningLabel = new ValueLabel();
            warningLabel.setHighlight (2);
            warningLabel.setVisible(false);
            southPanel.add (getTotalPanel (), BorderLayout.CENTER);
        }
        return southPanel;
    }

    /**
     * Stacks the script totals above the whole-bill totals. Both line panels are given itemTable,
     * so this must run after getItemTable.
     */
    private JPanel getTotalPanel () {
        if (totalPanel == null) {
            totalPanel = new JPanel (new VerticalLayout (2));
            medTotalPanel = new ScriptTotalLinePanel ();
            totalPanel.add (medTotalPanel);
            billTotalPanel = new ScriptBillTotalLinePanel ();
            totalPanel.add (billTotalPanel);
        }
        return totalPanel;
    }

    /**
     * Builds the medicines table once, with no Swing header (getColumnHeader draws captions in its
     * place) and with cell selection turned off.
     */
    private JTable getItemTable () {
        if (itemTable == null) {
            itemTable = new MedicineTable (tableModel = new MedicinesPanel.ScriptItemTableModel ());
            itemTable.setTableHeader (null);
            itemTable.setColumnSelectionAllowed (false);
            itemTable.setRowSelectionAllowed (false);
            itemTable.setAutoResizeMode (JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

            // F3 is bound at the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT level, so it also fires while
            // a cell editor inside the table has focus, unless that editor has its own F3 binding.
            SearchAction action = new SearchAction ();
            itemTable.getActionMap ().put ("search", action);
            itemTable.getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put (KeyStroke.getKeyStroke (KeyEvent.VK_F3, 0), "search");

            // A single ScriptItemCellEditor serves every column class and picks the real editor
            // for each row and column itself.
            itemCellEditor = new ScriptItemCellEditor (tableModel);
            itemTable.setCellEditor (itemCellEditor);
            itemTable.setDefaultEditor (String.class, itemCellEditor);
            itemTable.setDefaultEditor (Double.class, itemCellEditor);
            itemTable.setDefaultEditor (Integer.class, itemCellEditor);
            // Renders an Integer as a day count, e.g. 7 becomes "7 days"; other numbers use the
            // decimal format, and anything else is shown as text, with null shown empty.
            itemTable.setDefaultRenderer (Double.class, new DecimalCellRenderer () {

				@Override
                protected void setValue (Object value) {
				    if (value instanceof Integer) {
				        setText (value.toString () + " days");
				    } else if (value instanceof Number) {
				        super.setValue (value);
				    } else {
				        setText (value == null ? "" : value.toString ());
				    }
				}
            });

            // Same as the Double renderer except that an Integer is shown as a bare number with no
            // unit.
            itemTable.setDefaultRenderer (Integer.class, new DecimalCellRenderer () {

				@Override
                protected void setValue (Object value) {
				    if (value instanceof Integer) {
				        setText (value.toString ());
				    } else if (value instanceof Number) {
				        super.setValue (value);
				    } else {
				        setText (value == null ? "" : value.toString ());
				    }
				}
            });

            // medicine names align left, instruction captions align right
            itemTable.getColumnModel ().getColumn (0).setCellRenderer (new DefaultTableCellRenderer () {

				@Override
                public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected,
												boolean hasFocus, int row, int column) {
				    JLabel comp = (JLabel) super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
				    // Even rows are medicine rows and odd rows carry the instructions caption, so
				    // row parity picks the alignment.
				    comp.setHorizontalAlignment (row % 2 == 0 ? SwingConstants.LEFT : SwingConstants.RIGHT);
				    return comp;
				}
            });
            // pack size on medicine rows, dosage instructions on instruction rows
            itemTable.getColumnModel ().getColumn (1).setCellRenderer (new TableCellRenderer () {

                    // Even rows show the pack size as a formatted number, while odd rows show the
                    // dosage instruction text that MedicineTable spreads across the following
                    // columns.
                    private DecimalCellRenderer packSizeRenderer = new DecimalCellRenderer (Strings
                            .getString ("DecimalCellRenderer.Pattern"));

                    private DefaultTableCellRenderer instructionsRenderer = new DefaultTableCellRenderer ();


                    public Component getTableCellRendererComponent (JTable table, Object value,
											boolean isSelected, boolean hasFocus, int row,
											int column) {
				        return (row % 2 == 0 ? packSizeRenderer : instructionsRenderer)
                                .getTableCellRendererComponent (table, value, isSelected,
                                        hasFocus, row, column);
				    }
                });
            // fix the script item quantities
            itemTable.getColumnModel ().getColumn (2).setCellRenderer (new DecimalCellRenderer (Strings
                    .getString ("DecimalCellRenderer.Pattern")));
            // fix the script item patient due
            DecimalCellRenderer renderer = new DecimalCellRenderer ();
            renderer.setForeground (Color.RED);
            // The last column is COLUMN_PAT_DUE, so patient due amounts are drawn in red like the
            // patient due total on the script line.
            itemTable.getColumnModel ().getColumn (itemTable.getColumnCount () - 1)
                    .setCellRenderer (renderer);

            // setTableColumnProperties is applied to every model column, since colWidths has one
            // entry per column.
            for (int i = 0; i < colWidths.length; i++) {
                setTableColumnProperties (itemTable, i, colWidths[i] + 3);
            }
            // Once a selection change has settled, the medicine on the selected row is run through
            // the plugin validators so the warning label follows the selection; the placeholder
            // row is skipped by the model.
            itemTable.getSelectionModel ().addListSelectionListener (new ListSelectionListener () {

			    public void valueChanged (ListSelectionEvent e) {
			        if (!e.getValueIsAdjusting ())
			            tableModel.validateMedicineChoice (itemTable.getSelectedRow ());
			    }
            });
        }
        return itemTable;
    }

    /**
     * Puts the column captions above the script summary line, both aligned to the table's columns.
     */
    private JPanel getTableHeaderPanel () {
        if (tableHeaderPanel == null) {
            tableHeaderPanel = new JPanel ();
            tableHeaderPanel.setLayout(new BorderLayout());
            tableHeaderPanel.add(getColumnHeader(), BorderLayout.NORTH);
            tableHeaderPanel.add(getScriptLinePanel(), BorderLayout.SOUTH);
        }
        return tableHeaderPanel;
    }

    /**
     * TableMirrorLayout sizes and places each label over the table column named in its Constraint,
     * so the summary line follows column width changes. Script number sits under pack size, and
     * the levy and discount labels sit under the diagnosis and duration columns, the same columns
     * the bill total line uses for levies and the medical aid discount.
     */
    private JPanel getScriptLinePanel () {
        if (scriptPanel == null) {
            scriptPanel = new JPanel ();
            scriptPanel.setLayout(new TableMirrorLayout(scriptPanel, getItemTable()));
            TableMirrorLayout.Constraint col0 = new TableMirrorLayout.Constraint();
            col0.columnIndex = COLUMN_MED_NAME;
            col0.colSpan = 1;
            TableMirrorLayout.Constraint col1 = new TableMirrorLayout.Constraint();
            col1.columnIndex = COLUMN_PACK_SIZE;
            col1.colSpan = 1;
            TableMirrorLayout.Constraint col2 = new TableMirrorLayout.Constraint();
            col2.columnIndex = 2;
            col2.colSpan = 1;
            TableMirrorLayout.Constraint col3 = new TableMirrorLayout.Constraint();
            col3.columnIndex = COLUMN_PRICE;
            col3.colSpan = 1;
            TableMirrorLayout.Constraint col4 = new TableMirrorLayout.Constraint();
            col4.columnIndex = COLUMN_LEVY;
            col4.colSpan = 1;
            TableMirrorLayout.Constraint col5 = new TableMirrorLayout.Constraint();
            col5.columnIndex = COLUMN_DIAGNOSIS;
            col5.colSpan = 1;
            TableMirrorLayout.Constraint col6 = new TableMirrorLayout.Constraint();
            col6.columnIndex = COLUMN_DURATION;
            col6.colSpan = 1;
            TableMirrorLayout.Constraint col7 = new TableMirrorLayout.Constraint();
            col7.columnIndex = COLUMN_REPEATS;
            col7.colSpan = 1;
            TableMirrorLayout.Constraint col8 = new TableMirrorLayout.Constraint();
            col8.columnIndex = COLUMN_DISC;
            col8.colSpan = 1;
            TableMirrorLayout.Constraint col9 = new TableMirrorLayout.Constraint();
            col9.columnIndex = COLUMN_MED_AID;
            col9.colSpan = 1;
            TableMirrorLayout.Constraint col10 = new TableMirrorLayout.Constraint();
            col10.columnIndex = COLUMN_PAT_DUE;
            col10.colSpan = 1;
            FieldLabel lab0 = new FieldLabel("Script");
            JLabel lab1 = new JLabel();
            JLabel lab4 = new JLabel();
            JLabel lab5 = new JLabel();
            JLabel lab6 = new JLabel();
            JLabel lab7 = new JLabel();
            scriptLevyLabel = new JLabel();
            scriptLevyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            scriptDiscLabel = new JLabel();
            scriptDiscLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            scriptMALabel = new JLabel();
            scriptMALabel.setHorizontalAlignment(SwingConstants.RIGHT);
            scriptDueLabel = new JLabel();
            scriptDueLabel.setForeground(Color.RED);
            scriptDueLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            // Never null here, because getScriptBillItem gives the bill item a script before the
            // UI is built.
            scriptNoLabel = new JLabel(billItem.getScript().getNumber());
            scriptPanel.add(lab0, col0);
            scriptPanel.add(scriptNoLabel, col1);
            scriptPanel.add(lab4, col2);
            scriptPanel.add(lab5, col3);
            scriptPanel.add(lab6, col4);
            scriptPanel.add(lab7, col7);
            scriptPanel.add(lab1, col8);
            scriptPanel.add(scriptLevyLabel, col5);
            scriptPanel.add(scriptDiscLabel, col6);
            scriptPanel.add(scriptMALabel, col9);
            scriptPanel.add(scriptDueLabel, col10);
        }
        return scriptPanel;
    }

    /**
     * Replaces the hidden JTable header with captions that a TableMirrorLayout aligns to the table
     * columns. It uses the itemTable field directly, so the table must already exist.
     */
    private JPanel getColumnHeader () {
        if (medsTitlePanel == null) {
            medsTitlePanel = new JPanel ();
            medsTitlePanel.setLayout(new TableMirrorLayout(medsTitlePanel, itemTable));
            TableMirrorLayout.Constraint col0 = new TableMirrorLayout.Constraint();
            col0.columnIndex = COLUMN_MED_NAME;
            col0.colSpan = 1;
            TableMirrorLayout.Constraint col1 = new TableMirrorLayout.Constraint();
            col1.columnIndex = COLUMN_PACK_SIZE;
            col1.colSpan = 1;
            TableMirrorLayout.Constraint col2 = new TableMirrorLayout.Constraint();
            col2.columnIndex = COLUMN_QTY;
            col2.colSpan = 1;
            TableMirrorLayout.Constraint col3 = new TableMirrorLayout.Constraint();
            col3.columnIndex = COLUMN_PRICE;
            col3.colSpan = 1;
            TableMirrorLayout.Constraint col4 = new TableMirrorLayout.Constraint();
            col4.columnIndex = COLUMN_LEVY;
            col4.colSpan = 1;
            TableMirrorLayout.Constraint col5 = new TableMirrorLayout.Constraint();
            col5.columnIndex = COLUMN_DIAGNOSIS;
            col5.colSpan = 1;
            TableMirrorLayout.Constraint col6 = new TableMirrorLayout.Constraint();
            col6.columnIndex = COLUMN_DURATION;
            col6.colSpan = 1;
            TableMirrorLayout.Constraint col7 = new TableMirrorLayout.Constraint();
            col7.columnIndex = COLUMN_REPEATS;
            col7.colSpan = 1;
            TableMirrorLayout.Constraint col8 = new TableMirrorLayout.Constraint();
            col8.columnIndex = COLUMN_DISC;
            col8.colSpan = 1;
            TableMirrorLayout.Constraint col9 = new TableMirrorLayout.Constraint();
            col9.columnIndex = COLUMN_MED_AID;
            col9.colSpan = 1;
            TableMirrorLayout.Constraint col10 = new TableMirrorLayout.Constraint();
            col10.columnIndex = COLUMN_PAT_DUE;
            col10.colSpan = 1;
            ValueLabel lab0 = new ValueLabel(Strings.getString("Medicines"));
            ValueLabel lab1 = new ValueLabel(Strings.getString("PackSize"));
            ValueLabel lab2 = new ValueLabel(Strings.getString("Qty"));
            ValueLabel lab3 = new ValueLabel(Strings.getString("Price"));
            ValueLabel lab4 = new ValueLabel(Strings.getString("Levy"));
            ValueLabel lab5 = new ValueLabel("Diag");
            ValueLabel lab6 = new ValueLabel("Duration");
            ValueLabel lab7 = new ValueLabel("Repeats");
            ValueLabel lab8 = new ValueLabel("Discount");
            ValueLabel lab9 = new ValueLabel(Strings.getString("MedAid"));
            ValueLabel lab10 = new ValueLabel(Strings.getString("PatDue"));
            // Patient due is the only caption given the bright highlight, matching the red patient
            // due cells.
            lab10.setHighlight(ValueLabel.HIGHLIGHT_BRIGHT);

            medsTitlePanel.add(lab0, col0);
            medsTitlePanel.add(lab1, col1);
            medsTitlePanel.add(lab2, col2);
            medsTitlePanel.add(lab3, col3);
            medsTitlePanel.add(lab4, col4);
            medsTitlePanel.add(lab5, col5);
            medsTitlePanel.add(lab6, col6);
            medsTitlePanel.add(lab7, col7);
            medsTitlePanel.add(lab8, col8);
            medsTitlePanel.add(lab9, col9);
            medsTitlePanel.add(lab10, col10);
            
        }
        return medsTitlePanel;
    }

    /**
     * Reuses the bill's existing script bill item of the panel's type or creates one, stores it
     * back on the bill so the bill holds the same object the panel edits, and makes sure it has a
     * script. Any type other than acute takes the chronic branch.
     */
    private void getScriptBillItem () {
        if (type == TYPE_ACUTE_MEDICINES) {
            // get the existing acute bill item
            billItem = bill.getAcuteScriptItem ();
            if (billItem == null) {
                // create a new one if it doesn't exist
                billItem = new AcuteScriptBillItem (bill);
            }
            // ensure its set on the bill
            bill.setAcuteScriptItem ((AcuteScriptBillItem) billItem);
            if (billItem.getScript() == null) {
                // create a new script if required
                billItem.setScript(Script.createAcuteScript());
            }
        } else {
            // get the existing chronic bill item
            billItem = bill.getChronicScriptItem ();
            if (billItem == null) {
                // create a new one if it doesn't exist
                billItem = new ChronicScriptBillItem (bill);
            }
            // ensure its set on the bill
            bill.setChronicScriptItem ((ChronicScriptBillItem) billItem);
            if (billItem.getScript() == null) {
                // create a new script if required
                billItem.setScript(Script.createChronicScript());
            }
        }
    }

    /**
     * Updates the header, script fields and item table from the bill item
     */
    protected void updateFieldsFromModel () {
        // update the header
        headerPanel.setEditable (true);
        headerPanel.refresh ();
        headerPanel.setEditable (false);
        // update the script header fields
        scriptAuthText.setText (billItem.getAuthorisationNumber ());
        // Zero or negative values are shown as an empty field rather than "0"; e.g. frequency 30
        // gives "30" and frequency 0 gives blank. The repeat and max repeat fields follow the same
        // rule.
        scriptFrequencyText.setText (billItem.getFrequency () > 0 ? (billItem.getFrequency () + "") : null);
        scriptRepeatsText.setText (billItem.getRepeatNumber () > 0 ? (billItem.getRepeatNumber () + "") : null);
        if (billItem.getRepeatNumber() > 0 && repeatScript)
        	scriptRepeatsText.setEnabled(false);
        scriptMaxRepeatsText.setText (billItem.getMaxRepeats () > 0 ? (billItem.getMaxRepeats () + "") : null);
        // update the item table
        if (!billItem.allowChanges ()) {
            scriptFrequencyText.setEditable (false);
            scriptMaxRepeatsText.setEditable (false);
            tableModel.setEditable (false);
        }
        // Uses the row being edited, or row 0 when nothing is edited, and halves it to get the
        // item index; e.g. editing row 5 gives item 2, and an index past the script gives the
        // placeholder item.
        int row = itemTable.getEditingRow () < 0 ? 0 : itemTable.getEditingRow ();
        ScriptItem si = tableModel.getItemAt (row >> 1);
        if (si != null) {
        	if (si.getMedicineDescriptor() != null)
        		nameEditor.setCellEditorValue (si.getMedicineDescriptor ().getName ());
        	if (si.getMedicine() != null)
        		variantCellEditor.setCellEditorValue (si.getMedicine ().getVariant ());
        }
        tableModel.refresh();
        // Deferred with invokeLater so it runs after the pending table refresh; the last row is
        // the placeholder row, so focus lands ready for a new medicine name.
        SwingUtilities.invokeLater (new TableFocusSetter (itemTable, itemTable.getRowCount () - 1, 0));
    }

    /**
     * Copies the script fields to the bill item
     */
    public void updateModelFromFields () {
        // update the script
        String s = scriptMaxRepeatsText.getText ();
        if (ValidationUtils.isNotBlank (s)) {
            int num = Integer.parseInt (s);
            billItem.setMaxRepeats (num);
        }
        else {
            billItem.setMaxRepeats (0);
        }
        s = scriptRepeatsText.getText ();
        if (ValidationUtils.isNotBlank (s)) {
            int num = Integer.parseInt (s);
            billItem.setRepeatNumber (num);
        }
        else {
            billItem.setRepeatNumber (0);
        }
        s = scriptFrequencyText.getText ();
        if (ValidationUtils.isNotBlank (s)) {
            int num = Integer.parseInt (s);
            billItem.setFrequency (num);
        }
        else {
            billItem.setFrequency (0);
        }
        // The authorisation number is stored trimmed and may be empty.
        billItem.setAuthorisationNumber (scriptAuthText.getText ().trim ());
    }

    @Override
    public ValidationResult validateModel () {
        // Validates the script bill item itself, including its nested data going by the true flag;
        // the superclass check is used only before billItem exists.
        return billItem == null ? super.validateModel () : billItem.validate (true);
    }

    /**
     * The bill item is recalculated before the bill so the bill totals include the fresh script
     * amounts. The script line shows discount negated, and medical aid and patient due minus the
     * amounts carried by the items; e.g. a contribution of 300 with 250 on items shows 50.00. Any
     * failure is shown to the user rather than thrown.
     */
    private final void updateTotals () {
        try {
            billItem.recalculate ();
            bill.recalculate ();
            scriptLevyLabel.setText(Utils.doubleToDecimalString(billItem.getLevy ()));
            scriptDiscLabel.setText(Utils.doubleToDecimalString(-billItem.getDiscount ()));
            scriptMALabel.setText(Utils.doubleToDecimalString(billItem.getMedicalAidContribution () - billItem.getItemContributions ()));
            scriptDueLabel.setText(Utils.doubleToDecimalString(billItem.getPatientDue () - billItem.getItemsPatientDue ()));
            billTotalPanel.refresh ();
            medTotalPanel.refresh ();
        }
        catch (Exception e) {
            Application.showException (e);
        }
    }

    /**
     * F3 handler for the table: the interaction node is refreshed first so it holds the current
     * bill and selected medicine, then the replace-medicine flow runs.
     */
    private final class SearchAction extends AbstractAction {

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			updateNode();
			new ReplaceDrugAction().actionPerformed(e);
		}
    }

    /**
     * Replace Medicine
     */
    private final class ReplaceDrugAction extends AbstractAction {

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
	        ScriptItemTableModel model = (ScriptItemTableModel) itemTable.getModel();
	        ScriptItem item = model.getScriptItem (itemTable.getSelectedRow (),
	                itemTable.getSelectedColumn ());
	        Medicine med = item.getMedicine();
	        // The quantity is captured before the medicine is replaced and written back
	        // afterwards, so the entered quantity survives the swap.
	        Double qty = item.getQuantity();
	        if (med != null && itemTable.getSelectedColumn () > COLUMN_MED_NAME) {
	            Medicine newMed = getReplaceDrugView(med);
		        if (newMed != null) {
		        	// set the new medicine on the item
		        	item.setMedicine(newMed);
		        	// set the quantity (assumed pack type)
		        	item.setQuantity(qty);
		        	// The descriptor comes from the name editor's lookup rather than the new
		        	// medicine.
		        	item.setMedicineDescriptor(nameEditor.getSelectedMedcineDescriptor());
			        // refresh the table
			        model.fireTableDataChanged ();
			        // update the script medicine lookup
			        if (variantCellEditor != null)
			        	variantCellEditor.lookup.setMedicine(newMed);
		                int row;
		                // getRowCount is always odd, so this takes rowCount - 3, the last real
		                // item's medicine row; e.g. 2 items give 5 rows and row 2. Focus goes to
		                // the editing cell if any, otherwise to that row's price column.
		                if (itemTable.getRowCount () % 2 == 0) {
		                    row = itemTable.getRowCount () - 2;
		                } else {
		                    row = itemTable.getRowCount () - 3;
		                }
			        itemTable.requestFocus ();
			        SwingUtilities.invokeLater (new TableFocusSetter (itemTable, itemTable
			                .getEditingRow () < 0 ? row : itemTable.getEditingRow (),
			                itemTable.getEditingColumn () < 0 ? 3 : itemTable.getEditingColumn ()));
	            }
	        }
		}
    }

    /**
     * Replace Medicine
     * 
     * @param med
     * @return the selected replacement, or null if none was chosen
     */
    public Medicine getReplaceDrugView (Medicine med) {
        ReplaceDrugView view = new ReplaceDrugView (Application.getInstance ()
                .getApplicationFrame ());
        ReplaceDrugViewModel vm = new ReplaceDrugViewModel ();
        vm.setOriginalMedicine (new MedicineViewModel (med));
        view.setViewModel (vm);
        view.setVisible (true);
        MedicineViewModel ml = view.getViewModel ().getSelectedMedicine ();

        return ml == null ? null : ml.getMedicine ();
    }

    /**
     * The bill's medical aid option supplies a separate dispensing rule for acute and chronic
     * scripts; the new-item placeholder and price checks use it.
     */
    private DispensingRule getDispensingRule () {
        return type == TYPE_ACUTE_MEDICINES ? bill.getMedicalAidOption ().getAcuteDispensingRule ()
                : bill.getMedicalAidOption ().getChronicDispensingRule ();
    }

    /**
     * Total line for this script only, read straight from billItem; NaN is returned for columns
     * that have no total.
     */
    private final class ScriptTotalLinePanel extends BillTotalLinePanel {

		/**
		 * Constructor using the panels existing table
		 */
        public ScriptTotalLinePanel () {
            // This constructor calls neither setCols nor addTotal itself, and the panel builds it
            // with no arguments.
            super (Strings.getString ("ScriptTotals"), itemTable);
            setHighlight (0);
        }

        /**
		 * Constructor
		 * 
		 * @param title
		 * @param table
		 * @param highlight
		 */
        public ScriptTotalLinePanel (String title, JTable table, boolean highlight) {
            super (title, table);
            setCols (table, highlight);
        }

        /**
         * Pack size is left out because the medicine-name total spans two columns. The loop stops
         * at the first column past the table's column count, and the last added total gets
         * highlight 2; with all 11 columns, i ends at 10 and the patient due total is highlighted.
         */
        protected void setCols (JTable table, boolean highlight) {
            int[] cols = new int[] { COLUMN_MED_NAME, COLUMN_QTY, COLUMN_PRICE, COLUMN_LEVY, COLUMN_DIAGNOSIS, 
                    COLUMN_DURATION, COLUMN_REPEATS, COLUMN_DISC, COLUMN_MED_AID, COLUMN_PAT_DUE };
            int[] cs = new int[] { 2, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
            int i;
            for (i = 0; i < cols.length && cols[i] < table.getColumnCount (); i++) {
                addTotal (cols[i], cs[i]);
                if (highlight)
                    setColumnHighlight (i, 1);
            }
            setColumnHighlight (i - 1, 2);
        }

        /**
		 * @see za.co.galdafen.billing.ui.AbstractBillDetailPanel.BillTotalLinePanel#getTotal(int)
		 */
        protected double getTotal (int column) {
            switch (column) {
                case COLUMN_MED_NAME:
                    return Double.NaN;
                case COLUMN_QTY:
                    return Double.NaN;
                case COLUMN_PRICE:
                    return MedicinesPanel.this.billItem.getPrice ();
                case COLUMN_LEVY:
                    return MedicinesPanel.this.billItem.getLevy ();
                case COLUMN_PACK_SIZE:
                    return Double.NaN;
                case COLUMN_DIAGNOSIS:
                    return Double.NaN;
                case COLUMN_DURATION:
                    return Double.NaN;
                case COLUMN_REPEATS:
                    return Double.NaN;
                case COLUMN_DISC:
                    // Discount is shown negative so it reads as a deduction.
                    return -MedicinesPanel.this.billItem.getDiscount ();
                case COLUMN_MED_AID:
                    return MedicinesPanel.this.billItem.getMedicalAidContribution ();
                case COLUMN_PAT_DUE:
                    return MedicinesPanel.this.billItem.getPatientDue ();
                default:
            }
            return 0;
        }

        /** do nothing */
        protected void calcTotals () {
        }
    }

    /**
     * Total line panel showing the totals for the whole bill
     */
    private final class ScriptBillTotalLinePanel extends BillTotalLinePanel {

        public ScriptBillTotalLinePanel () {
            super ("Bill Totals", itemTable);
        }

        /**
		 * Constructor
		 * 
		 * @param title
		 * @param table
		 * @param highlight
		 */
        public ScriptBillTotalLinePanel (String title, JTable table, boolean highlight) {
            super (title, table);
            setCols (table, highlight);
        }

        protected void setCols (JTable table, boolean highlight) {
            int[] cols = new int[] { COLUMN_MED_NAME, COLUMN_QTY, COLUMN_PRICE, COLUMN_LEVY, COLUMN_DIAGNOSIS,
                    COLUMN_DURATION, COLUMN_REPEATS, COLUMN_DISC, COLUMN_MED_AID, COLUMN_PAT_DUE };
            int[] cs = new int[] { 2, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
            int i;
            for (i = 0; i < cols.length && cols[i] < table.getColumnCount (); i++) {
                addTotal (cols[i], cs[i]);
                if (highlight)
                    setColumnHighlight (i, 1);
            }
            setColumnHighlight (i - 1, 2);
        }

        protected double getTotal (int column) {
            switch (column) {
                case COLUMN_MED_NAME:
                    return Double.NaN;
                case COLUMN_QTY:
                    return Double.NaN;
                case COLUMN_PRICE:
                    return MedicinesPanel.this.bill.getTotalPrice ();
                case COLUMN_LEVY:
                    return Double.NaN;
                case COLUMN_PACK_SIZE:
                    return Double.NaN;
                case COLUMN_DIAGNOSIS:
                    return MedicinesPanel.this.bill.getTotalLevies (false);
                case COLUMN_DURATION:
                    return -MedicinesPanel.this.bill.getTotalMedAidDiscount ();
                case COLUMN_REPEATS:
                    return Double.NaN;
                case COLUMN_DISC:
                    return Double.NaN;
                case COLUMN_MED_AID:
                    return MedicinesPanel.this.bill.getTotalMedAidContribution ();
                case COLUMN_PAT_DUE:
                    return MedicinesPanel.this.bill.getTotalPatientDue ();
                default:
            }
            return 0;
        }
        
        /** do nothing */
        protected void calcTotals () {
        }
    }

	/**
	 * Script Item Table Model
	 */
	private final class ScriptItemTableModel extends ValidatingTableModel {
	    
	    /**
	     * The placeholder behind the last row; it points at the script but is added to it only
	     * when a name or variant is accepted, after which a new placeholder is made.
	     */
	    private ScriptItem newItem;
	    private boolean editable = true;
	    /**
	     * Loaded on first use from plugin extensions; stays null until a name is set or a medicine
	     * is validated.
	     */
	    private List<MedicineValidator> validators;
	    
	    /**
	     * Constructor
	     */
	    public ScriptItemTableModel () {
	        createNewItem ();
	    }
	    
	    public void refresh () {
	        fireTableDataChanged ();
	    }
	    
	    private void createNewItem () {
	        // Gives the placeholder the dispensing rule of the panel's script type, so exclusions
	        // and pricing apply from its first edit.
	        newItem = new ScriptItem (billItem.getScript (), null);
	        newItem.setDispensingRule (getDispensingRule ());
	    }
	    
	    public int getColumnCount () {
	        return 11;
	    }
	    
	    public int getRowCount () {
	        // Items times two plus one; e.g. 3 items give 7 rows, rows 0 to 5 for the items and
	        // row 6 for the placeholder's medicine row.
	        return (billItem.getScript ().getItemCount () << 1) + 1;
	    }
	    
	    public Object getValueAt (int row, int column) {
	        ScriptItem item = getItemAt(row >>> 1);
	        // Instruction rows show only the caption under the name and the dosage text under pack
	        // size; all other cells stay empty.
	        if (row % 2 != 0) {
	            switch (column) {
	                case COLUMN_MED_NAME:
	                    return Strings.getString ("MedicinesPanel.Instructions");
	                case COLUMN_PACK_SIZE:
	                    return item.getDosageInstructions ();
	            }
	            return null;
	        }
	        if (column == COLUMN_MED_NAME)
	            return (item.getMedicineFullName ());
	        // Apart from the name, cells stay blank until a medicine is chosen, and an exception
	        // from an item getter is logged and the cell shown blank.
	        if (item.getMedicine () != null) {
	        	try {
	        		switch (column) {
	        		case COLUMN_PACK_SIZE:
	        			return item.getMedicine ().getDispensingPackSize ();
	        		case COLUMN_QTY:
	        			return item.getQuantity ();
	        		case COLUMN_PRICE:
	        			return item.getPrice ();
	        		case COLUMN_LEVY:
	        			return item.getLevy ();
	        		case COLUMN_DIAGNOSIS:
	        			return item.getDiagnosis () == null ? null : item.getDiagnosis ().getFullCode ();
	        		case COLUMN_DURATION:
	                    // A negative duration means none was entered and is shown blank; otherwise
	                    // an Integer is returned.
	                    return item.getDosageDuration () < 0 ? null : Integer.valueOf (item.getDosageDuration ());
	        		case COLUMN_REPEATS:
	        			return item.getRepeatString() == null ? null : item.getRepeatString();
	        		case COLUMN_DISC:
	        			return item.getDiscount ();
	        		case COLUMN_MED_AID:
	        			return item.getMedicalAidContribution ();
	        		case COLUMN_PAT_DUE:
	        			return item.getPatientDue ();
                }
	        	} catch (Exception ex) {
	        		LogUtils.logThrowable (Level.WARNING, ex);
	        	}
	        }
	        return null;
	    }
	    
	    public void setEditable (boolean editable) {
	        this.editable = editable;
	    }
	    
	    /**
	     * Instruction rows edit only the pack-size cell, which is where the spanned text sits. On
	     * medicine rows the name is always editable, the variant only once a descriptor is known,
	     * and quantity, price, diagnosis, duration and repeats only for items already in the
	     * script, so the placeholder row accepts just name and variant. Computed amounts are never
	     * editable.
	     */
	    public boolean isCellEditable (int row, int column) {
	        if (!editable)
	            return false;
	        if (row % 2 != 0)
	            return column == COLUMN_PACK_SIZE;
	        int idx = row >> 1;
	        ScriptItem item = getItemAt (idx);
	        switch (column) {
	            case COLUMN_MED_NAME:
	                return true;
	            case COLUMN_PACK_SIZE:
	                return item.getMedicineDescriptor () != null;
	            case COLUMN_QTY:
	                return idx < billItem.getScript ().getItemCount ();
	            case COLUMN_PRICE:
	                return idx < billItem.getScript ().getItemCount ();
	            case COLUMN_DIAGNOSIS:
	                return idx < billItem.getScript ().getItemCount ();
	            case COLUMN_LEVY:
	                return false;
	            case COLUMN_DURATION:
	                return idx < billItem.getScript ().getItemCount ();
	            case COLUMN_REPEATS:
	                return idx < billItem.getScript ().getItemCount ();
	            case COLUMN_MED_AID:
	                return false;
	            case COLUMN_DISC:
	                return false;
	            case COLUMN_PAT_DUE:
	                return false;
	        }
	        return false;
	    }
	    
	    /**
	     * Text columns are reported as String and the rest as Double, which picks the table's
	     * default editors and renderers.
	     */
	    public Class getColumnClass (int columnIndex) {
	        Class cls;
	        switch (columnIndex) {
	            case COLUMN_MED_NAME:
	                cls = String.class;
	                break;
	            case COLUMN_PACK_SIZE:
	                cls = String.class;
	                break;
	            case COLUMN_DIAGNOSIS:
	                cls = String.class;
	                break;
	            case COLUMN_DURATION:
	                cls = String.class;
	                break;
	            case COLUMN_REPEATS:
	                cls = String.class;
	                break;
	            default:
	                cls = Double.class;
	        }
	        return cls;
	    }
	    
	    /**
	     * Returning false rejects the edit. resetValue is cleared first so only a removal during
	     * this call can ask the editor to restore an old name.
	     */
	    public boolean setCellValue (Object value, int row, int column) {
	        resetValue = false;
	        ScriptItem item = getItemAt(row >> 1);
	        if (row % 2 != 0) {
	            if (column == COLUMN_PACK_SIZE) {
	                // Only the spanned instructions cell stores anything on an instruction row;
	                // other columns are accepted without change.
	                return setInstructions ((String) value, row, item);
	            }
	            return true;
	        }
	        int idx = row >> 1;
	        try {
	            switch (column) {
	                case COLUMN_MED_NAME:
	                    return setMedicineName(value.toString(), idx, item);
	                case COLUMN_PACK_SIZE:
	                    // A blank variant is refused when the name cell still holds text, so a
	                    // named item cannot be left with no variant.
	                    boolean valid = setVariant (value.toString (), idx, item);
	                    if (value.toString ().length () == 0 && getValueAt (idx, COLUMN_MED_NAME).toString ().length () != 0) {
	                        valid = false;
	                    }
	                    return valid;
	                case COLUMN_QTY:
	                    // After the quantity changes, the current price is run through setPrice
	                    // again so the reference-price check and totals use the new quantity.
	                    setQuantity(value, idx, item);
	                    return setPrice(item.getPrice(), idx, item);
	                case COLUMN_PRICE:
			            return setPrice (value == null ? -1 : ((Double) value).doubleValue (), idx, item);
	                case COLUMN_LEVY:
	                    return true;
	                case COLUMN_DIAGNOSIS:
	                    return setDiagnosis (value.toString (), idx, item);
	                case COLUMN_DURATION:
	                    try {
	                        // Blank or null clears the duration to -1, which validateItems later
	                        // refuses; values over 999 and non-numeric text are rejected with a
	                        // message.
	                        int i = (value == null || value.equals ("")) ? -1 : Integer.parseInt (value.toString ());
	                        if (i > 999) {
	                            Application.showValidationError ("Duration cannot exceed 999.");
	                            return false;
	                        }
	                        item.setDosageDuration (i);
	                    }
	                    catch (NumberFormatException ex) {
	                        Application.showValidationError ("Invalid Duration entered");
	                        return false;
	                    }
	                    break;
	                case COLUMN_REPEATS:
	                	return setRepeats((String) value, item, idx);
	                case COLUMN_DISC:
	                    return true;
	                case COLUMN_MED_AID:
	                    return true;
	                case COLUMN_PAT_DUE:
	                    return true;
	                default:
	                    return false;
	            }
	            return true;
	        }
	        catch (Exception e) {
                Application.showException (e);
			    return false;
			}
        }
	    
	    /**
	     * The column is ignored; both rows of a pair return the same item.
	     */
	    public ScriptItem getScriptItem (int row, int col) {
	    	return getItemAt(row >>> 1);
	    }

        /**
         * For stock-control users the stock level is checked when the price is not yet set or the
         * quantity changes. Too little stock only warns; e.g. 10 on hand and 12 entered shows a
         * warning with 10, and the quantity is still set to 12. Null stores -1.
         */
        private void setQuantity(Object value, int idx, ScriptItem item) throws CacheException {
            double oldValue = item.getQuantity();
            double newValue = value == null ? -1d : ((Double) value).doubleValue ();
            if (User.getCurrentUser().isStockControl() && (!item.isPriceSet() || oldValue != newValue)) {
                StockItem trackedItem = null;
                if (item.getMedicine() != null) {
                    trackedItem = StockItem.getStockItem(item.getMedicine().getCode());
                }
                if (trackedItem != null) {
                    if (trackedItem.getQuantityOnHand() < newValue) {
                        Application.showWarning(MessageFormat.format("<html>The Current Stock Level for this item is <b>{0}</b></html>", Utils.doubleToString(trackedItem.getQuantityOnHand())));
                    }
                }
            }
            item.setQuantity(value == null ? -1 : newValue);
        }

        /**
         * When the practice uses abbreviations, the text is expanded for the patient's language
         * first. The result is cut to 150 characters, the same limit as the dosage editor, and a
         * blank result becomes "AS DIRECTED".
         */
        private boolean setInstructions (String txt, int idx, ScriptItem item) {
	        // parse 
	        if (Practice.getInstance().isUseAbbreviations()) {
                txt = InstructionParser.parseInstructions(txt, item, bill.getPatient().getLanguage());
	        }
	        if (txt != null) {
	        	if (txt.length() > 150)
	        		txt = txt.substring(0, 150);
	        }
	        item.setDosageInstructions (ValidationUtils.isBlank (txt) ? "AS DIRECTED" : txt);
	        if (item.getMedicine() != null)
	        	MedicinesPanel.this.setDosageLabel (item);
	        return true;
	    }
	    
	    /**
	     * An unchanged name is accepted without touching the item. Any other name first clears the
	     * medicine, because a chosen variant belongs to the previous name.
	     */
	    private boolean setMedicineName (String value, int idx, ScriptItem item) throws CacheException {
            if (validators == null) {
                loadValidators();
            }
            value = value.trim();
            if (Utils.equals(item.getMedicineFullName(), value)) {
                return true;   //Not changed
            }
            item.setMedicine(null);
            // Clearing the name of a real item deletes it and its two rows, then returns false
            // with resetValue set so the editor shows the name now in that row instead. e.g.
            // deleting item 1 of 3 removes rows 2 and 3, and oldValue becomes the name of the
            // former item 2. On the placeholder, clearing only drops the descriptor.
            if (value.length() == 0) {
	            idx <<= 1;
	            if (item != newItem) {
		            billItem.removeScriptItem (item);
		            updateTotals ();
		            fireTableRowsDeleted (idx, idx + 1);
	                oldValue = getValueAt(idx, COLUMN_MED_NAME);
	                resetValue = true;
	                return false;
	            }
	            else {
	                item.setMedicineDescriptor(null);
	                variantCellEditor.setMedicineDescriptor(null);
	                return true;
	            }
	        }
            else {
                // The descriptor picked in the name lookup goes to the item and also filters the
                // variant editor; a named placeholder joins the script and a fresh placeholder
                // takes its row.
                item.setMedicineDescriptor (nameEditor.getSelectedMedcineDescriptor ());
                variantCellEditor.setMedicineDescriptor(nameEditor.getSelectedMedcineDescriptor());
                if (item == newItem) {
	                billItem.addScriptItem (item);
	                createNewItem ();
	            }
	        }
            return true;
        }

        /**
         * Loads the extensions connected to the core plugin's medicineValidator point: each
         * "class" parameter is loaded through its plugin's class loader and created with the
         * no-argument constructor. A failing extension is shown and skipped, and a registry
         * failure is logged, leaving the list empty or partly filled; the list is created first,
         * so loading is not tried again.
         */
        private void loadValidators() {
            validators = new ArrayList(2);
            PluginManager pm = GaldaFen.getInstance().getPluginManager();
            try {
                ExtensionPoint ep = pm.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core",  "medicineValidator");
                Collection<Extension> validatorExtensions = ep.getConnectedExtensions();
                for (Extension ex : validatorExtensions) {
                    MedicineValidator validator = null;
                    Extension.Parameter p = ex.getParameter("class");
                    if(p!=null) {
                        PluginClassLoader cl = pm.getPluginClassLoader(ex.getDeclaringPluginDescriptor());
                        try {
                          Class validatorClass = cl.loadClass(p.valueAsString());
                          validator = (MedicineValidator) validatorClass.newInstance();
                        } catch (Exception ex1) {
                            Application.showException(ex1);
                        }
                    }
                    if (validator != null) {
                        validators.add(validator);
                    }
                }
            } catch (Exception ex) {
                LogUtils.logThrowable(Level.WARNING, ex);
            }
        }

        /**
         * Row / 2 gives the item index, and the placeholder is skipped so an empty trailing row
         * does not clear or show warnings.
         */
        public void validateMedicineChoice(int row) {
            ScriptItem item = getItemAt(row / 2);
            if (item != null && !item.equals(newItem)) {
                validateMedicineChoice(item.getMedicine());
            }
        }

        /**
         * Collects each validator's messages for the patient and medicine; a null medicine gives
         * no messages, so the warning is hidden. Only EntityValidationMessage entries are joined
         * into one HTML text with line breaks, and the label is added to the south panel and
         * relaid out only when it goes from hidden to shown, and removed again when no messages
         * remain.
         */
        private void validateMedicineChoice(Medicine medicine) {
            try {
                EntityValidationSupport support = new EntityValidationSupport(this, "medicines");
                if (medicine != null) {
                    if (validators == null) {
                        loadValidators();
                    }
                    for (MedicineValidator validator : validators) {
                        support.addAll(validator.validateMedicine(bill.getPatient(), medicine));
                    }
                }
                ValidationResult result = support.getResult();
                if (result.hasMessages()) {
                    List messages = result.getMessages();
                    String display = null;
                    for (Object message : messages) {
                        if (message != null && message instanceof EntityValidationMessage) {
                            if (display == null) {
                                display = "<html>" + ((EntityValidationMessage)message).formattedText();
                            } else {
                                display += "<br>" + ((EntityValidationMessage)message).formattedText();
                            }
                        }
                    }
                    if (display != null) {
                        display += "</html>";
                    }
                    warningLabel.setText(display);
                    if (warningLabel.isVisible() == false) {
                        warningLabel.setVisible(true);
                        southPanel.add(warningLabel, BorderLayout.NORTH);
                        warningLabel.revalidate();
                        titlePanel.validate();
                    }
                } else if (warningLabel.isVisible()) {
                    warningLabel.setVisible(false);
                    southPanel.remove(warningLabel);
                    southPanel.invalidate();
                    warningLabel.revalidate();
                }
            } catch (IOException ex) {
                Application.showException(ex);
            }
        }

        /**
         * Set the medicine variant
         * 
         * @param value
         * @param row
         * @param item
         * @return
         */
	    private boolean setVariant (String value, int row, ScriptItem item) throws CacheException {
	        if (value.trim ().length () == 0) {
	            item.setMedicine (null);
	            return true;
	        }
	        Medicine med = variantCellEditor.getSelectedMedicine ();
	        if (med == null) {
	            return false;
	        }
	        for (int i = 0; i < itemTable.getRowCount (); i++) {
	            if (i != row) {
		            ScriptItem si = getItemAt(i);
		            if (si != null && si.getMedicine() != null && med.equals(si.getMedicine())) {
	                        Application.showValidationError ("Cannot enter the same Medicine twice.");
	                        return false;
	                    }
	                }
	            }
	        // The rest runs only when the medicine code actually changes: plugin checks, a
	        // discontinued notice, storing the medicine with the rule's exclusion flag and its
	        // last dosage label, adding a placeholder to the script, and for acute scripts any
	        // macro linked to the code. Node, totals and model validation then follow the change.
	        if (item.getMedicine () == null || !item.getMedicine().getCode().equals(med.getCode())) {
                validateMedicineChoice(med);

                if (med.isDiscontinued()) {
                    Application.showInformation ("This item is marked as discontinued", "Discontinued Warning");
                }
	        	item.setMedicine (med, getDispensingRule().isMedicineExcluded (med));
	            item.setDosageInstructions (med.getLastDosageLabel());
	            if (item == newItem) {
	                billItem.addScriptItem (item);
	                createNewItem ();
	            }

                if (type == TYPE_ACUTE_MEDICINES) {
	                if (BillUIStep.applyLinkedMacro(bill, item.getMedicine().getCode(), MacroItem.Type.ACUTE_MEDICINE)) {
	                    refresh();
	                }
	            }
	            updateNode ();
	            updateTotals ();
	            MedicinesPanel.this.validateModel ();
	        }
	        return true;
	    }
		
		/**
		 * Price is rounded first; with no medicine the edit is accepted and ignored, and nothing
		 * changes when a set price already equals the rounded value.
		 */
		private boolean setPrice (double value, int row, ScriptItem item) throws Exception {
            double v = Utils.roundDecimalValue (value);
            if (item.getMedicine () == null)
                return true;
            if (!item.isPriceSet () || item.getPrice () != v) {
                DispensingRule dr = getDispensingRule();
                Medicine selectedMedicine = item.getMedicine();
                item.setPrice (v);
                double selectedPrice;
                // When the rule's reference price for this medicine and quantity is below the
                // entered price, the pricing dialog decides; e.g. a reference of 80 against 100
                // entered opens it. If another medicine is picked, it replaces the current one
                // with the same quantity and no descriptor, and focus returns to the table. The
                // price chosen in the dialog then overrides the entered one.
                if (dr.getReferencePrice(selectedMedicine, item.getQuantity()) < item.getPrice()) {
                    PricingRequiredDialog.showPricingRequiredPopup(bill, type,
                        item.getMedicine (), item.getPrice (), item.getQuantity (), null);
                    selectedMedicine = PricingRequiredDialog.getSelectedMedicine();
                    selectedPrice = PricingRequiredDialog.getSelectedPrice();
                    if (!selectedMedicine.getCode().equals(item.getMedicine ().getCode())) {
                        ScriptItemTableModel model = (ScriptItemTableModel) itemTable.getModel();
                        item.setMedicine(selectedMedicine);
                        item.setQuantity(item.getQuantity());
                        item.setMedicineDescriptor(null);
                        model.fireTableDataChanged ();
                        if (variantCellEditor != null)
                            variantCellEditor.lookup.setMedicine(selectedMedicine);
	                    int row1;
	                    if (itemTable.getRowCount () % 2 == 0) {
	                        row1 = itemTable.getRowCount () - 2;
	                    } else {
	                        row1 = itemTable.getRowCount () - 3;
	                    }
		                itemTable.requestFocus ();
		                SwingUtilities.invokeLater (new TableFocusSetter (itemTable, itemTable
	                            .getEditingRow () < 0 ? row1 : itemTable.getEditingRow (),
	                            itemTable.getEditingColumn () < 0 ? 3 : itemTable.getEditingColumn ()));
                    }
                    item.setPrice(selectedPrice);
                    item.recalculate ();
                    itemTable.requestFocus ();
                }
                fireTableRowsUpdated (row, row);
                updateTotals ();
            }
            return true;
	    }
	    
	    /**
	     * Blank clears the diagnosis. A code is looked up only when it differs from the item's
	     * current code, and unknown codes, codes not marked for clinical use and cache failures
	     * are refused.
	     */
	    private boolean setDiagnosis (String value, int row, ScriptItem item) {
	        if (ValidationUtils.isBlank (value)) {
	            item.setDiagnosis (null);
	            return true;
	        }
	        Diagnosis d = item.getDiagnosis ();
	        if (d == null || !value.equals (d.getCode ())) {
	            d = null;
	            try {
	                d = Diagnosis.getDiagnosis (value);
	            }
	            catch (CacheException e) {
	                Application.showException (e);
	                return false;
	            }
	            if (d == null || !d.isClinicalUse ()) {
	                Application.showValidationError ("Invalid Diagnosis code entered");
	                return false;
	            }
	            item.setDiagnosis (d);
	        }
	        return true;
	    }
	    
	    /**
         * Repeats
         * 
         * @param value
         * @param item
         * @param row
         * @return
         */
        private boolean setRepeats (String value, ScriptItem item, int row) {
            int ra = -1;
            int or = -1;
            if (value == null || value.trim ().length () < 1 ) {
            	item.setRepeats (ra);
    	        item.setOfRepeats (or);
                return true;
            }
            String[] reps = value.split (" ");
            if (reps != null && reps.length == 3) {
                try {
	                ra = Integer.parseInt (reps[0].toString());
	                or = Integer.parseInt (reps[2].toString());
	        	    item.setRepeats (ra);
	        	    item.setOfRepeats (or);
	                return true;
                } catch (NumberFormatException ex) {
	                Application.showValidationError ("Invalid Repeats entered");
                }
            }
            Application.showValidationError ("Invalid Repeats entered <br> 2 numbers are required e.g 1 of 3");
            return false;
        }
	    
	    /**
	     * Any index outside the script, including a negative one, returns the placeholder, so the
	     * last row and lookups with no selection never return null.
	     */
	    public ScriptItem getItemAt (int idx) {
	        return idx < 0 || idx >= billItem.getScript ().getItemCount () ? newItem : billItem
                    .getScriptItem (idx);
	    }
	    
	    /**
	     * With one row there are only placeholders to check, so validation passes. Otherwise items
	     * are checked in order and the first failure stops it: a missing duration moves focus to
	     * row (i << 1) + 1, e.g. item 0 gives row 1, and an item with no chosen variant is
	     * reported by its full name.
	     */
	    public boolean validateItems () {
	        if (getRowCount () <= 1) {
	            return true;
	        }
	        for (int i = 0; i < billItem.getScript ().getItemCount (); i++) {
	            ScriptItem item = billItem.getScriptItem (i);
	            int row = (i << 1) + 1;
	            if (item.getDosageDuration () < 0) {
	                Application.showValidationError (Strings.getString ("MedicinesPanel.NoDosageWarning"));
	                SwingUtilities.invokeLater (new TableFocusSetter (itemTable, row, COLUMN_DURATION));
	                return false;
	            }
	            
	            if (item.getMedicine() == null) {
	                Application.showValidationError (String.format (Strings.getString ("MedicinesPanel.InvalidVariantWarning"),
	                item.getMedicineFullName()));
	                return false;
	            }
	        }
	        return true;
	    }
	    
	    /**
		 * Get the table column index for the specified field name
		 * 
		 * @param name
		 * @return
		 */
	    public int getColumnIndex (String name) {
	        if (name.equals ("medname"))
	            return COLUMN_MED_NAME;
	        if (name.equals ("variant"))
	            return COLUMN_PACK_SIZE;
	        if (name.equals ("qty"))
	            return COLUMN_QTY;
	        if (name.equals ("price"))
	            return COLUMN_PRICE;
	        if (name.equals ("diagnosis"))
	            return COLUMN_DIAGNOSIS;
	        if (name.equals ("levy"))
	            return COLUMN_LEVY;
	        if (name.equals ("disc"))
	            return COLUMN_DISC;
	        if (name.equals ("duration"))
	            return COLUMN_DURATION;
	        if (name.equals ("repeats"))
	            return COLUMN_REPEATS;
	        if (name.equals ("medaid"))
	            return COLUMN_MED_AID;
	        if (name.equals ("patdue"))
	            return COLUMN_PAT_DUE;
	        return -1;
	    }
	    
        /**
         * Position of a validator in the loaded list, or -1; it expects the validators to be
         * loaded already, since the list is iterated without a null check.
         */
        public int getIndexOf(Object value) {
            if (value == null) {
                return -1;
            }
            int i = 0;
            for (MedicineValidator vl : validators) {
                if (value.equals(vl)) {
                    return i;
                }
                i++;
            }
            return -1;
        }
	}

    /**
     * Cell editor for the script item table
     */
    private final class ScriptItemCellEditor extends ValidatingCellEditor {
    	
    	private DecimalCellEditor qtyEditor;
		private UppercaseTextCellEditor dosageEditor;
    	private RepeatsCellEditor repeatsEditor;
    	protected TextCellEditor diagEditor;
		private BillDiagnosisLookup diagLookup;

		/**
         * Constructor
         * 
         * @param model
         */
        public ScriptItemCellEditor (ValidatingTableModel model) {
            super (model);
            qtyEditor = new DecimalCellEditor(9999.99, 0d);
            // Each time editing starts, the diagnosis lookup is run with the cell's current code
            // so matching codes show at once.
            diagEditor = new UppercaseTextCellEditor() {
				@Override
				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
					Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, col);
					String code = value == null ? "" : value.toString ();
					diagLookup.find(code);
					return comp;
				}
			};
            // These two editors are stored on panel fields so the table model and
            // updateFieldsFromModel can read their lookup selections.
            nameEditor = new MedicineNameCellEditor ();
            variantCellEditor = new MedicineVariantEditor ();
			dosageEditor = new DosageCellEditor();
            // Diagnosis codes are typed in upper case with the document limited by 8.
            diagEditor.setDocument(new UppercaseDocument(8));
            repeatsEditor = new RepeatsCellEditor();
            diagLookup = BillDiagnosisLookup.attach (MedicinesPanel.this.bill, diagEditor.getEditor (), 0, 0, 300, 200);
        }

        /**
		 * @see za.co.galdafen.ui.ValidatingCellEditor#getCellEditor(int,
		 * int)
		 */
        protected TableCellEditor getCellEditor (int row, int column) {
            // Every instruction row uses the dosage editor, whatever column Swing reports.
            if (row % 2 != 0) {
                return dosageEditor;
            }
            switch (column) {
                case COLUMN_MED_NAME:
                    return nameEditor;
                case COLUMN_PACK_SIZE:
                    return variantCellEditor;
                case COLUMN_QTY:
                    return qtyEditor;
                case COLUMN_PRICE:
                    return decimalCellEditor;
                case COLUMN_DIAGNOSIS:
                    return diagEditor;
                case COLUMN_DURATION:
                    return textCellEditor;
                case COLUMN_REPEATS:
                    return repeatsEditor;
            }
	        return textCellEditor;
        }
        
        /**
         * Lets the normal commit run, then, if the model flagged a rejected name edit from a
         * removal, loads the model's old value into the name editor; the editing column is
         * converted from view to model order first.
         */
        public boolean stopCellEditing () {
            boolean result = super.stopCellEditing ();
            if (table != null) {
                int col = table.convertColumnIndexToModel (table.getEditingColumn ());
                    if (tableModel.resetValue()) {
                        switch (col) {
                            case COLUMN_MED_NAME:
                                // the edit was rejected so put the old value back
                                nameEditor.setCellEditorValue(tableModel.getOldValue());
                                break;
                        }
                    }
            }
            return result;
        }
            
    }

    /**
     * Upper-case name editor backed by a descriptor lookup for this bill and script type; F3
     * inside it opens a full medicine search instead of the table's search action.
     */
    private class MedicineNameCellEditor extends UppercaseTextCellEditor {

    	private MedicineDescriptorLookup lookup;

    	public MedicineNameCellEditor () {
            editor.putClientProperty("infotext", "medicineNameInfoText");
            AbstractAction searchAction = new AbstractAction () {
                public void actionPerformed (ActionEvent e) {
                    MedicineSearchDialog dlg = new MedicineSearchDialog ();
                    dlg.setVisible (true);
                    // The chosen medicine's full name goes into the field, and the first
                    // descriptor found with that name becomes the lookup's selection; lookup
                    // errors are only logged, leaving the typed name.
                    if (dlg.getSelection () != null) {
                        Medicine med = dlg.getSelection ();
                        editor.setText (med.getFullName ());
                        try {
                            MedicineDescriptor[] matchingDescriptors = MedicineDescriptor.findByName(med.getFullName());
                            if (ValidationUtils.isNotBlank(matchingDescriptors)) {
	                            MedicineDescriptor medicineDescriptor = matchingDescriptors[0];
                                lookup.getViewModel().setSelectedMedicineDescriptor(new MedicineDescriptorViewModel(medicineDescriptor));
                            }
                        } catch (Exception ex) {
                            LogUtils.logException(ex);
                        }
                    }
                }
            };
            
            editor.getActionMap ().put ("search", searchAction);
            editor.getInputMap ().put (KeyStroke.getKeyStroke (KeyEvent.VK_F3, 0),
                    "search");
            
            lookup = MedicineDescriptorLookup.create (editor, 0, MedicinesPanel.this.bill, MedicinesPanel.this.type);
        }
        
        public MedicineDescriptor getSelectedMedcineDescriptor () {
        	return lookup.getSelectedMedcineDescriptor ();
        }

    }

    /**
     * Variant editor backed by an extended medicine lookup; stock-control users get a popup 60
     * pixels wider than the base 345.
     */
    private class MedicineVariantEditor extends UppercaseTextCellEditor {

    	private ExtendedMedicineLookup lookup;
    	
    	public MedicineVariantEditor () {
    	    int width = 345;
    	    if (User.getCurrentUser().isStockControl()) {
    	     width += 60;
    	    }
            lookup = ExtendedMedicineLookup.attachAcuteMedicineLookup (editor, 0, 0, width, 145);
            lookup.setBill (MedicinesPanel.this.bill);
        }

    	public void setMedicineDescriptor(MedicineDescriptor medicineDescriptor) {
            lookup.setMedicineDescriptor(medicineDescriptor);
        }

    	public Medicine getSelectedMedicine() {
    		return lookup.getSelectedMedicine ();
    	}

        /**
         * Before each edit, the lookup is narrowed to the row item's descriptor and its current
         * selection is re-applied, or cleared when there is none, so the variant list matches that
         * row's medicine name.
         */
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
            ScriptItem item = MedicinesPanel.this.tableModel.getItemAt(row >> 1);
            item.getMedicine();
            lookup.setMedicineDescriptor(item.getMedicineDescriptor());
            Medicine sm = lookup.getSelectedMedicine();
            if (sm != null) {
                lookup.setMedicine(sm);
            } else {
                lookup.setMedicine(null);
            }
            return super.getTableCellEditorComponent(table, value, isSelected, row, col);
        }

    }

    /**
     * Upper-case dosage editor limited to 150 characters; F1 opens the abbreviation list in the
     * patient's language.
     */
    private class DosageCellEditor extends UppercaseTextCellEditor {
    	
    	public DosageCellEditor () {
    		editor.putClientProperty ("infotext", "DosageInfoText");
    		editor.setDocument (new UppercaseDocument(150));
    		AbstractAction helpAction = new AbstractAction () {
                public void actionPerformed (ActionEvent e) {
                	new AbbreviationsListDialog(GaldaFen.getMainFrame(), bill.getPatient().getLanguage()).setVisible(true);
                }
    		};
    		editor.getActionMap ().put ("help", helpAction);
    		editor.getInputMap ().put (
                KeyStroke.getKeyStroke (KeyEvent.VK_F1, 0), "help");
    	}
    }
    
	/**
	 * Instruction rows show one wide cell: the pack-size cell is widened over columns 2 to 9, and
	 * those columns are given zero width at the table's right edge so they neither paint nor take
	 * clicks. The name and patient due columns keep their normal cells.
	 */
	private static class MedicineTable extends MesTable {

		private static final int LAST_SPAN_COLUMN = 9;
	    
	    public MedicineTable (TableModel model) {
		    super(model);
		    setUI (new MedicineTableUI ());
	    }
	    
	    /**
		 * @see javax.swing.JTable#getCellRect(int, int, boolean)
		 */
		public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
		    Rectangle rect = super.getCellRect(row, column, includeSpacing);
		    // e.g. a 63-pixel pack-size column followed by 401 pixels of columns 2 to 9 gives a
		    // 464-pixel instruction cell on odd rows.
		    if (row >=0 && row <= getRowCount() && row % 2 != 0 && column >= COLUMN_PACK_SIZE && column <= LAST_SPAN_COLUMN) {
		        // instruction rows span the pack size cell across the following columns
		        if (column == COLUMN_PACK_SIZE) {
		            TableColumnModel mod = getColumnModel();
		            for (int i = COLUMN_QTY; i <= LAST_SPAN_COLUMN; i++) {
		                rect.width += mod.getColumn (i).getWidth();
		            }
		        } else {
		            rect.x = getWidth();
		            rect.width = 0;
                }
		        return rect;
		    }
		    return rect;
		}

		/**
		 * @see javax.swing.JTable#columnAtPoint(java.awt.Point)
		 */
		public int columnAtPoint(Point point) {
		    // Clicks anywhere in the spanned part of an instruction row are mapped to the
		    // pack-size column, so the dosage editor opens for the whole area.
		    int col = super.columnAtPoint(point);
		    if (col > COLUMN_PACK_SIZE && col <= LAST_SPAN_COLUMN && rowAtPoint(point) % 2 != 0) {
		        col = COLUMN_PACK_SIZE;
		    }
		    return col;
		}
		
	}
	
	/**
	 * Paints the table itself so cell rectangles come from MedicineTable.getCellRect, which makes
	 * the instruction span visible; only the rows and columns inside the clip are painted.
	 */
	private static class MedicineTableUI extends BasicTableUI {
		
		/**
		 * @see BasicTableUI#paint(java.awt.Graphics,
		 *      javax.swing.JComponent)
		 */
		public void paint (Graphics g, JComponent c) {
			if (table.getRowCount () <= 0 || table.getColumnCount () <= 0)
				return; // No cells to display.
			
			Rectangle clip = g.getClipBounds ();
			Point upperLeft = clip.getLocation ();
			Point lowerRight = new Point (clip.x + clip.width - 1,
					clip.y + clip.height - 1);
			
			int rMin = Math.max (table.rowAtPoint (upperLeft), 0);
			int rMax = table.rowAtPoint (lowerRight);
			// This should never happen (as long as our bounds are legal).
			if (rMax == -1)
				rMax = table.getRowCount () - 1;
			int cMin = Math.max (table.columnAtPoint (upperLeft), 0);
			int cMax = table.columnAtPoint (lowerRight);
			// This should never happen.
			if (cMax == -1)
				cMax = table.getColumnCount () - 1;
			
			// Paint the grid and the cells.
			paintGrid (g, rMin, rMax, cMin, cMax);
			paintCells (g, rMin, rMax, cMin, cMax);
		}
		
		/**
		 * Every visible cell is drawn at its possibly widened or collapsed rectangle, less the
		 * column margin, and the renderer pane is emptied afterwards.
		 */
		private void paintCells (Graphics g, int rMin, int rMax, int cMin, int cMax) {
			int columnMargin = table.getColumnModel ().getColumnMargin ();
			for (int row = rMin; row <= rMax; row++) {
				table.getCellRect (row, cMin, false);
				for (int column = cMin; column <= cMax; column++) {
					Rectangle cellRect = table.getCellRect (row, column, false);
					cellRect.width -= columnMargin;
					paintCell (g, cellRect, row, column);
				}
			}
			rendererPane.removeAll ();
		}
		
		private void paintCell (Graphics g, Rectangle cellRect, int row, int column) {
			// The cell being edited is not rendered; its editor component is moved to the cell's
			// rectangle instead, so an instruction editor covers the full span.
			if (table.isEditing ()
					&& table.getEditingRow () == row
					&& table.getEditingColumn () == column) {
				Component component = table.getEditorComponent ();
				component.setBounds (cellRect);
				component.validate ();
			}
			else {
				TableCellRenderer renderer = table.getCellRenderer (row, column);
				Component component = table.prepareRenderer (renderer, row, column);
				rendererPane.paintComponent (g, component, table, cellRect.x, cellRect.y,
						cellRect.width, cellRect.height, true);
			}
		}
		
		/**
		 * Horizontal lines are drawn under each visible row. Vertical lines are placed by adding
		 * up each cell's width, so collapsed zero-width cells add nothing and no divider appears
		 * inside an instruction span.
		 */
		private void paintGrid (Graphics g, int rMin, int rMax, int cMin, int cMax) {
			g.setColor (table.getGridColor ());
			
			Rectangle minCell = table.getCellRect (rMin, cMin, true);
			Rectangle maxCell = table.getCellRect (rMax, cMax, true);
			Rectangle damagedArea = minCell.union (maxCell);
			
			int tableWidth = damagedArea.x + damagedArea.width;
			int y = damagedArea.y;
			for (int row = rMin; row <= rMax; row++) {
				y += table.getRowHeight (row);
				g.drawLine (damagedArea.x, y - 1, tableWidth - 1, y - 1);
			}
			
			y = damagedArea.y;
			for (int row = rMin; row <= rMax; row++) {
				int x1 = damagedArea.x - 1;
				int rowHeight = table.getRowHeight (row);
				for (int column = cMin; column <= cMax; column++) {
					Rectangle cr = table.getCellRect (row, column, true);
					x1 += cr.width;
					g.drawLine (x1, y, x1, y + rowHeight);
				}
				y += rowHeight;
			}
		}
	}

    /**
     * Validates the changes and removes the script item from the bill if the
     * script has no items.
     */
    public boolean commitChanges () {
        // update the bill and test for errors before closing
        ValidationResult result = billItem.validate (true);
        if (result.hasErrors ()) {
            Application.showValidationMessages (result);
            return false;
        }
        if (!tableModel.validateItems ()) {
            return false;
        }
        // If the script has no items then the bill item had better be cleared
        if (billItem.getScript () == null || billItem.getScript ().getItemCount () == 0) {
            if (billItem.getType () == 4) {
                bill.setAcuteScriptItem (null);
            }
            else {
                bill.setChronicScriptItem (null);
            }
        }
        return true;
    }

    /**
	 * Get the BillItem for this view panel
	 * 
	 * @return
	 */
    public ScriptBillItem getBillItem () {
        return billItem;
    }
    
    /**
     * Deferred so the first row's name cell gets focus after the panel is shown, then the
     * interaction node is loaded with the current context.
     */
    void activate () {
        // focus on the itemTable
        SwingUtilities.invokeLater (new TableFocusSetter(itemTable, 0, COLUMN_MED_NAME));
        updateNode ();
    }
    
    /**
     * Publishes the current bill context on the interaction node: bill, patient, medical aid
     * option, primary and secondary diagnoses, the selected medicine, 'A' or 'C' for the script
     * type, and the script.
     */
    private void updateNode () {
    	if (node == null) {
	        //Get the current InteractionNode
	        node = Application.getInstance().getCurrentNode();
    	}
        // Put the Bill onto the node
        node.put("bill", bill);
        // Put the primary diagnosis onto the node
        node.put("primarydiagnosis", bill.getPrimaryDiagnosis());
        // Put the secondary diagnoses onto the node
        node.put("secondarydiagnoses", bill.getSecondaryDiagnoses());
        // Put the selected medicine if applicable
        node.put("medicine", getSelectedMedicine ());
        // Put the patient onto the node
        node.put("patient", bill != null ? bill.getPatient () : null);
        // Put the medical aid option onto the node
        node.put("option", bill != null ? bill.getMedicalAidOption () : null);
        // Put the script type onto the node
        node.put("scripttype", type == TYPE_ACUTE_MEDICINES ? 'A' : 'C');
        // Put the diagnosis onto the node
        node.put("diagnosis", bill != null ? bill.getPrimaryDiagnosis () : null);
        // diagnosis2 to diagnosis4 read secondary diagnoses 0 to 2 when they are present.
        node.put("diagnosis2", bill != null && bill.getSecondaryDiagnoses().length > 0 ? 
        		bill.getSecondaryDiagnoses()[0] : null);
        // Slots diagnosis2 to diagnosis4 read the first three secondary diagnoses and are null
        // when the bill has fewer.
        node.put("diagnosis3", bill != null && bill.getSecondaryDiagnoses().length > 1 ? 
        		bill.getSecondaryDiagnoses()[1] : null);
        node.put("diagnosis4", bill != null && bill.getSecondaryDiagnoses().length > 2 ? 
        		bill.getSecondaryDiagnoses()[2] : null);
        node.put("showAllergies", Boolean.FALSE);
        node.put("showAllergies", Boolean.TRUE);
        node.put("script", billItem.getScript());
    }

    /**
     * Like ReplaceDrugAction but keeps the current medicine when the view returns nothing, always
     * recalculates totals, and moves focus on afterwards. When editing in the diagnosis column it
     * moves to the next row's pack-size cell, otherwise to the next column of the same row.
     */
    private void replaceScriptItem() {
        ScriptItemTableModel model = (ScriptItemTableModel) itemTable.getModel();
        ScriptItem item = model.getScriptItem (itemTable.getSelectedRow (),
                itemTable.getSelectedColumn ());
        Medicine med = item.getMedicine();
        Double qty = item.getQuantity();
        if (med != null && itemTable.getSelectedColumn () > COLUMN_MED_NAME) {
            Medicine newMed = getReplaceDrugView(med);
            if (newMed == null) {
            	newMed = med;
            }
	        if (newMed != null) {
	        	// set the new medicine on the item
	        	item.setMedicine(newMed);
	        	// set the quantity (assumed pack type)
	        	item.setQuantity(qty);
	        	// refresh the table
		        model.fireTableDataChanged ();
		        // update the script medicine lookup
		        if (variantCellEditor != null)
		        	variantCellEditor.lookup.setMedicine(newMed);
	                int row;
	                if (itemTable.getRowCount () % 2 == 0) {
	                    row = itemTable.getRowCount () - 2;
	                } else {
	                    row = itemTable.getRowCount () - 3;
	                }
		        itemTable.requestFocus ();
		        if (itemTable.getEditingColumn() == COLUMN_DIAGNOSIS && itemTable.getRowCount() % 2 != 0) {
		        	SwingUtilities.invokeLater (new TableFocusSetter (itemTable, itemTable
	                            .getEditingRow () < 0 ? row : itemTable.getEditingRow () + 1, 
		            			(itemTable.getEditingColumn () < 0 ? 3 : 1)));
		        } else {
		        	SwingUtilities.invokeLater (new TableFocusSetter (itemTable, (itemTable
	                            .getEditingRow () < 0 ? row : itemTable.getEditingRow ()), 
		        				itemTable.getEditingColumn () < 0 ? 3 : itemTable.getEditingColumn () + 1));
		        }
	        }
        }
        updateTotals ();
      }

    /**
     * Selected row / 2 gives the item, so either row of a pair works; null when nothing is
     * selected, and the placeholder row gives the placeholder's medicine.
     */
    Medicine getSelectedMedicine () {
        return itemTable.getSelectedRow () < 0 ? null
                : tableModel.getItemAt (itemTable.getSelectedRow () / 2).getMedicine ();
    }
    
    /**
     * Lays out the options row as "Repeats : x of y  Frequency : n days  Script Authorisation :
     * text"; the getters create the fields that initialize binds for validation.
     */
    private JPanel getScriptOptionsPanel () {
    	if (scriptOptionsPanel == null) {
    		scriptOptionsPanel = new JPanel ();
    		scriptOptionsPanel.setLayout (new FlowLayout(FlowLayout.LEFT));
    		scriptOptionsPanel.add (new FieldLabel ("Repeats :"));
    		scriptOptionsPanel.add (getScriptRepeatsText());
    		scriptOptionsPanel.add (new FieldLabel (" of "));
    		scriptOptionsPanel.add (getScriptMaxRepeatsText());
    		scriptOptionsPanel.add (new FieldLabel ("Frequency :"));
    		scriptOptionsPanel.add (getScriptFrequencyText ());
    		scriptOptionsPanel.add (new FieldLabel ("days"));
    		scriptOptionsPanel.add (new FieldLabel ("Script Authorisation :"));
    		scriptOptionsPanel.add (getScriptAuthText());
    	}
    	return scriptOptionsPanel;
    }

    private JTextField getScriptRepeatsText () {
    	if (scriptRepeatsText == null) {
    		scriptRepeatsText = new JTextField(1);
    		scriptRepeatsText.setDocument (new NumberDocument (1));
    	}
    	return scriptRepeatsText;
    }

    private JTextField getScriptMaxRepeatsText () {
    	if (scriptMaxRepeatsText == null) {
    		scriptMaxRepeatsText = new JTextField(1);
    		scriptMaxRepeatsText.setDocument (new NumberDocument (1));
    	}
    	return scriptMaxRepeatsText;
    }

    private JTextField getScriptFrequencyText () {
    	if (scriptFrequencyText == null) {
    		scriptFrequencyText = new JTextField(3);
    		scriptFrequencyText.setDocument (new NumberDocument (3));
    	}
    	return scriptFrequencyText;
    }

    private JTextField getScriptAuthText () {
    	if (scriptAuthText == null) {
    		scriptAuthText = new JTextField(20);
    		scriptAuthText.setDocument (new MixedCaseRegexDocument(25, "\\\\"));
    	}
    	return scriptAuthText;
    }

    /**
     * Only takes effect on the next updateFieldsFromModel call, where it locks an existing repeat
     * number.
     */
    protected void setRepeatScript () {
    	repeatScript = true;
    }

    /**
     * Loads the extensions connected to the core plugin's medicineDecorator point with the same
     * class-loading steps as loadValidators, and returns at once if they are already loaded.
     * Per-extension failures are shown and skipped, but a registry failure is not caught here and
     * reaches the caller.
     */
    private void loadMedicineDecorators () {
        if (decorators != null)
            return;
        decorators = new Vector();
        PluginManager pm = GaldaFen.getInstance().getPluginManager();
        ExtensionPoint ep = pm.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core",  "medicineDecorator");
        Collection<Extension> decoratorExtensions = ep.getConnectedExtensions();
        for (Extension ex : decoratorExtensions) {
            MedicineDecorator decorator = null;
            Extension.Parameter p = ex.getParameter("class");
            if(p!=null) {
                PluginClassLoader cl = pm.getPluginClassLoader(ex.getDeclaringPluginDescriptor());
                try {
                  Class decoratorClass = cl.loadClass(p.valueAsString());
                  decorator = (MedicineDecorator) decoratorClass.newInstance();
                } catch (Exception ex1) {
                    Application.showException(ex1);
                }
            }
            if (decorator != null) {
                decorators.add(decorator);
            }
        }
    }

}
