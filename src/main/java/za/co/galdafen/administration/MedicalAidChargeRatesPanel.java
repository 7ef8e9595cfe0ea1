/*
 * Shows medical aid charge rate settings, one scheme, plan and option per row with a charge rate,
 * in an editable table, and checks the list for repeated scheme, plan and option entries. The
 * scroll pane, table and model are built lazily in that order when the panel is constructed.
 * MedicalAidChargeRatesCellEditor picks an editor per column, narrowing the plan and option
 * lookups to the row and giving the charge rate editor the rate the row would inherit.
 * ChargeRateEditor stores a charge rate key in the model while showing its text, and a custom
 * renderer shows the row's charge rate in the rate column.
 */
package za.co.galdafen.administration;

import java.awt.Component;
import java.awt.Dimension;
import java.util.HashSet;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.MedAidChargeRateSettings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.ui.SchemeLookup;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.patient.ui.OptionLookup;
import za.co.galdafen.patient.ui.PlanLookup;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.ChargeRateLookup;
import za.co.galdafen.ui.LookupController;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Panel used to display and edit Medical Aid charge rate settings
 *
 */
public class MedicalAidChargeRatesPanel extends javax.swing.JPanel {

    private javax.swing.JScrollPane scrollPane = null;
    private MesTable settingsTable = null;

    /**
     * Created once by getTableModel; stays null if loading from the cache fails.
     */
    private MedicalAidChargeRatesTableModel tableModel;

    /**
	 * This is the default constructor
	 */
	public MedicalAidChargeRatesPanel() {
            initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
            this.setLayout(new java.awt.BorderLayout(3, 3));
            this.add(getScrollPane(), java.awt.BorderLayout.CENTER);
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private javax.swing.JScrollPane getScrollPane() {
            if (scrollPane == null) {
                scrollPane = new javax.swing.JScrollPane();
                scrollPane.setViewportView(getMoreSettingsTable());
                scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            }
            return scrollPane;
	}

	/**
	 * This method initializes jTable
	 * 
	 * @return javax.swing.JTable
	 */
	private MesTable getMoreSettingsTable() {
            if (settingsTable == null) {
                settingsTable = new MesTable();
                // Unlike the settings panel, the model here is built without a reference to the
                // table.
                settingsTable.setModel(getTableModel());
                settingsTable.setRowSelectionAllowed(false);
                settingsTable
                                .setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
                settingsTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
                // Registered only for String cells, so cells of other classes keep the table's own
                // editors.
                MedicalAidChargeRatesCellEditor cellEditor= new MedicalAidChargeRatesCellEditor(tableModel);
                settingsTable.setCellEditor(cellEditor);
                settingsTable.setDefaultEditor(String.class, cellEditor);

                // super runs first for selection colours and border; the text it set from the cell
                // value is then replaced with the charge rate of the row's settings, or cleared
                // when the model has none for that row. The row index goes to the model as given.
                DefaultTableCellRenderer chargeRenderer = new DefaultTableCellRenderer() {

                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        MedAidChargeRateSettings settings = tableModel.getMoreSettings(row);
                        setText(settings == null ? null: settings.getChargeRate());
                        setHorizontalAlignment(LEFT);
                        return ret;
                    }
                };
                settingsTable.getColumnModel().getColumn(MedicalAidChargeRatesTableModel.COLUMN_CHARGE_RATE).setCellRenderer(chargeRenderer);

                // Minimum widths keep AUTO_RESIZE_SUBSEQUENT_COLUMNS from shrinking the code and
                // rate columns below a readable size.
                TableColumnModel cm = settingsTable.getColumnModel();
                cm.getColumn(MedicalAidChargeRatesTableModel.COLUMN_SCHEME).setPreferredWidth(107);
                cm.getColumn(MedicalAidChargeRatesTableModel.COLUMN_SCHEME).setMinWidth(107);
                cm.getColumn(MedicalAidChargeRatesTableModel.COLUMN_PLAN).setPreferredWidth(108);
                cm.getColumn(MedicalAidChargeRatesTableModel.COLUMN_PLAN).setMinWidth(108);
                cm.getColumn(MedicalAidChargeRatesTableModel.COLUMN_OPTION).setPreferredWidth(93);
                cm.getColumn(MedicalAidChargeRatesTableModel.COLUMN_OPTION).setMinWidth(93);
                cm.getColumn(MedicalAidChargeRatesTableModel.COLUMN_CHARGE_RATE).setPreferredWidth(40);
                cm.getColumn(MedicalAidChargeRatesTableModel.COLUMN_CHARGE_RATE).setMinWidth(40);
            }
            return settingsTable;
	}

	/**
	 * This method initializes the table model
         * 
	 */
	private MedicalAidChargeRatesTableModel getTableModel() {
            if (tableModel == null) {
                try {
                    tableModel = new MedicalAidChargeRatesTableModel(MedAidChargeRateSettings.getAll());
                } catch (CacheException ex) {
                    GaldaFen.showException(ex);
                }
            }
            return tableModel;
	}

    /**
     * Returns the same array as getSettings.
     */
    MedAidChargeRateSettings[] getMoreSettings() {
        return tableModel.getMedAidChargeRateSettings();
    }

    /**
     * Validates that the same scheme/plan/option has not been entered
     * twice
     * @return <code>true</code> if no duplicate entries exist
     */
    boolean validateAll() {
        // Repeats are found through MedAidChargeRateSettings equals and hashCode; the error points
        // at the later copy, so rows A, B, A stop at row 2, column 0. An empty list passes.
        MedAidChargeRateSettings[] settings = tableModel.getMedAidChargeRateSettings();
        HashSet<MedAidChargeRateSettings> set = new HashSet(settings.length);
        for (int i = 0; i < settings.length; i++) {
            if (set.contains(settings[i])) {
                showTableError("Cannot enter the same Scheme, Plan and Option more than once", i, 0);
                return false;
            }
            set.add(settings[i]);
        }
        // The option cache is cleared only after the check passes.
        Option.clearCache();
        return true;
    }

    private void showTableError(String message, final int row, final int col) {
        // After the message the offending cell is selected and the table focused, so the user
        // lands on it.
        GaldaFen.showValidationError(message);
        settingsTable.getSelectionModel().setSelectionInterval(row, row);
        settingsTable.getColumnModel().getSelectionModel().setSelectionInterval(col, col);
        settingsTable.requestFocus();
    }

    /**
     * Cell editor for the Medical Aid charge rates table. Updates the plan,
     * option and charge rate lookups with the row's values
     *
     */
    private static final class MedicalAidChargeRatesCellEditor extends ValidatingCellEditor {

        private UppercaseTextCellEditor schemeEditor = new UppercaseTextCellEditor();
        private UppercaseTextCellEditor planEditor;
        private UppercaseTextCellEditor optionEditor;

        private PlanLookup planLookup;
        private OptionLookup optionLookup;
        /**
         * Shared across rows; its parent rate is reset on every edit of the rate column.
         */
        private ChargeRateEditor chargeRateEditor;

        private MedicalAidChargeRatesCellEditor(ValidatingTableModel tableModel) {
            super(tableModel);

            // Each code editor gets a popup lookup at offset 0,0 and size 200 by 150; the plan and
            // option lookups are kept so each edit can narrow them.
            SchemeLookup.attachSchemeLookup(schemeEditor.getEditor(), 0, 0, 200, 150);
            planEditor = new UppercaseTextCellEditor();
            planLookup = PlanLookup.attachPlanLookup(planEditor.getEditor(), 0, 0, 200, 150);
            
            optionEditor = new UppercaseTextCellEditor();
            optionLookup = OptionLookup.attachOptionLookup(optionEditor.getEditor(), 0, 0, 200, 150);
            
            chargeRateEditor = new ChargeRateEditor();
        }

        @Override
        protected TableCellEditor getCellEditor(int row, int column) {
            // Null when the model has no settings for this row.
            MedAidChargeRateSettings moreSettings = ((MedicalAidChargeRatesTableModel) tableModel)
                    .getMoreSettings(row);

            // The column index is switched on as given, with no view-to-model conversion.
            switch (column) {
                case 0: //Scheme column
                    return schemeEditor;
                case 1: //Plan column
                    // Only plans of the row's scheme are offered; a row with no settings object
                    // passes null.
                    planLookup.setScheme(moreSettings == null ? null
                            : moreSettings.getScheme()); //No scheme yet
                    // A row without a plan starts the editor at *, and the lookup is then
                    // positioned on the editor's current text.
                    if (moreSettings != null && moreSettings.getPlan() == null) {
                        planEditor.setCellEditorValue("*");
                    }
                    planLookup.find(planEditor.getEditor().getText());
                    return planEditor;
                case 2: //Option column
                    optionLookup.setPlan(moreSettings == null ? null
                            : moreSettings.getPlan()); //No plan yet
                    // When the row has no plan the option editor also starts at *, before the
                    // lookup searches its text.
                    if (moreSettings != null && moreSettings.getPlan() == null) {
                        optionEditor.setCellEditorValue("*");
                    }
                    optionLookup.find(optionEditor.getEditor().getText());
                    return optionEditor;
                // The parent rate is set again on each edit because the editor is shared and rows
                // can differ in scheme.
                case 3: //Charge rate
                    // getParentChargeRate falls back to the practice default when the row has
                    // no settings.
                    chargeRateEditor.setParentChargeRate(getParentChargeRate(moreSettings));
                    return chargeRateEditor;
                default:
                    return textCellEditor;
            }
        }

        /**
         * Resolves the rate a row inherits: the scheme's default charge rate when the row has a
         * scheme with one, else the practice default. A row with no scheme, or whose scheme's
         * default is null, also gets the practice value.
         */
        private String getParentChargeRate(MedAidChargeRateSettings settings) {
            String chargeRate = null;
            if (settings != null && settings.getScheme() != null) {
                chargeRate = settings.getScheme().getDefaultChargeRate();
            }
            return (chargeRate == null
                    ? Practice.getInstance().getDefaultChargeRate() : chargeRate);
        }
    }

    public void refresh() {
        // A cache failure is only logged and the table keeps its current rows, whereas a failure
        // while building the model shows the error.
        try {
            tableModel.updateSettings(MedAidChargeRateSettings.getAll());
        } catch (CacheException ex) {
            LogUtils.logException(ex);
        }
    }

    /**
     * Returns the same array as getMoreSettings.
     */
    public MedAidChargeRateSettings[] getSettings() {
        return tableModel.getMedAidChargeRateSettings();
    }

    /**
     * Text editor whose lookup maps charge rate keys, which the model stores, to their display
     * text, which the field shows.
     */
    private static class ChargeRateEditor extends UppercaseTextCellEditor {

        private ChargeRateLookup lookup;

        @Override
        public Object getCellEditorValue() {
            // The value committed to the model is the key of the item selected in the lookup, not
            // the typed text.
            return lookup.getSelectedObjectKey();
        }

        public void setParentChargeRate(String parentChargeRate) {
            lookup.setParentChargeRate(parentChargeRate);
        }

        @Override
        public void setCellEditorValue(Object value) {
            // The lookup is positioned on the incoming value first, so the field then shows that
            // item's display text rather than the raw value.
            lookup.selectItem(value);
            super.setCellEditorValue(lookup.getSelectedText());
        }
        
        public ChargeRateEditor() {
            super();
            // The popup is 80 by 260 and is driven by a LookupController on the inherited editor
            // field; setFixedList(false) is applied once the lookup is wired.
            Dimension size = new Dimension(80, 260);
            lookup = new ChargeRateLookup(size);
            new LookupController(editor, lookup, 0, 0);
            lookup.setFixedList(false);
        }

    }

}
