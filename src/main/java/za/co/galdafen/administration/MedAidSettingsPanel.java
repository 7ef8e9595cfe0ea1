/*
 * Shows all medical aid settings in an editable table and checks the edited list for repeated
 * scheme, plan and option entries. The scroll pane, table and model are built lazily in that
 * order, and the table is stored before its model is created so the model receives it. One
 * SettingsCellEditor handles every string, boolean and double cell and hands each edit to a
 * per-column editor, narrowing the plan and option lookups to the row's scheme and plan. Callers
 * read the edited rows with getSettings, check them with validateAll and reload them from the
 * cache with refresh.
 */
package za.co.galdafen.administration;

import java.util.HashSet;

import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.MedicalAidSettings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.ui.SchemeLookup;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.patient.ui.OptionLookup;
import za.co.galdafen.patient.ui.PlanLookup;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.logging.LogUtils;

public class MedAidSettingsPanel extends javax.swing.JPanel {

    private javax.swing.JScrollPane scrollPane = null;
    private MesTable settingsTable = null;

    /**
     * Created once by getTableModel; stays null if loading the settings from the cache fails.
     */
    private MedicalAidSettingsTableModel tableModel;

    /**
	 * This is the default constructor
	 */
	public MedAidSettingsPanel() {
            initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
            this.setLayout(new java.awt.BorderLayout(3, 3));
            // The scroll pane builds the table and model on first access, so all three exist once
            // the constructor returns.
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
                scrollPane.setViewportView(getSettingsTable());
                scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            }
            return scrollPane;
	}

	/**
	 * This method initializes jTable
	 * 
	 * @return javax.swing.JTable
	 */
	private MesTable getSettingsTable() {
            if (settingsTable == null) {
                // The table is stored before setModel runs because getTableModel passes
                // settingsTable to the model's constructor; creating the model first would hand it
                // null.
                settingsTable = new MesTable();
                settingsTable.setModel(getTableModel());
                settingsTable.setRowSelectionAllowed(false);
                settingsTable
                                .setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
                settingsTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
                settingsTable.getTableHeader().setPreferredSize(
                                new java.awt.Dimension(400, 30));
                // One editor is registered for all three value classes, so getCellEditor, not the
                // cell's class, picks the editor for each column.
                SettingsCellEditor cellEditor = new SettingsCellEditor(tableModel);
                settingsTable.setCellEditor(cellEditor);
                settingsTable.setDefaultEditor(String.class, cellEditor);
                settingsTable.setDefaultEditor(Boolean.class, cellEditor);
                settingsTable.setDefaultEditor(Double.class, cellEditor);
                // Centres whatever it renders; set below on the preferred-provider and use-82
                // columns, where it replaces the renderer those columns would get by class.
                javax.swing.table.DefaultTableCellRenderer alignCenter = new javax.swing.table.DefaultTableCellRenderer() {
                    @Override
                    public java.awt.Component getTableCellRendererComponent(
                                    javax.swing.JTable table, Object value, boolean isSelected,
                                    boolean hasFocus, int row, int column) {
                            setHorizontalAlignment(CENTER);
                            return super.getTableCellRendererComponent(table, value,
                                            isSelected, hasFocus, row, column);
                    }
                };
                
                DecimalCellRenderer numberRenderer = new DecimalCellRenderer();
                // Minimum dispensing percent and service markup get their own renderer built from
                // the pattern ##0.##, while other double columns use the default one.
                DecimalCellRenderer fiftyRenderer = new DecimalCellRenderer("##0.##");
                settingsTable.setDefaultRenderer(Double.class, numberRenderer);
                settingsTable.getColumnModel().getColumn(MedicalAidSettingsTableModel.COLUMN_MIN_DISP).setCellRenderer(fiftyRenderer);
                settingsTable.getColumnModel().getColumn(MedicalAidSettingsTableModel.COLUMN_PROC_MARKUP).setCellRenderer(fiftyRenderer);
                settingsTable.getColumnModel().getColumn(MedicalAidSettingsTableModel.COLUMN_PREF_PROV).setCellRenderer(
                                alignCenter);
                settingsTable.getColumnModel().getColumn(MedicalAidSettingsTableModel.COLUMN_USE_82_PRE).setCellRenderer(
                                alignCenter);                                
                // Minimum widths keep AUTO_RESIZE_SUBSEQUENT_COLUMNS from squeezing the code and
                // price columns below a readable size; the use-82 column gets only a preferred
                // width.
                TableColumnModel cm = settingsTable.getColumnModel();
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_SCHEME).setPreferredWidth(107);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_SCHEME).setMinWidth(107);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_PLAN).setPreferredWidth(108);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_PLAN).setMinWidth(108);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_OPTION).setPreferredWidth(93);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_OPTION).setMinWidth(93);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_CONS).setPreferredWidth(40);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_CONS).setMinWidth(40);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_CONS_PRICE).setPreferredWidth(50);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_CONS_PRICE).setMinWidth(50);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_HOSP_PRICE).setPreferredWidth(50);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_HOSP_PRICE).setMinWidth(50);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_MIN_DISP).setPreferredWidth(41);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_MIN_DISP).setMinWidth(41);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_PROC_MARKUP).setPreferredWidth(41);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_PROC_MARKUP).setMinWidth(41);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_ADMIN_FEE).setPreferredWidth(40);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_ADMIN_FEE).setMinWidth(40);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_PREF_PROV).setPreferredWidth(30);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_PREF_PROV).setMinWidth(30);
                cm.getColumn(MedicalAidSettingsTableModel.COLUMN_USE_82_PRE).setPreferredWidth(35);
                // Queued on the event thread so it runs after the panel is built, with the last
                // row and column 0; an empty model passes row -1.
                SwingUtilities.invokeLater(new TableFocusSetter(settingsTable, tableModel
                                .getRowCount() - 1, 0));
            }
            return settingsTable;
	}
        
	/**
	 * This method initializes the table model
         * 
	 */
	private MedicalAidSettingsTableModel getTableModel() {
            if (tableModel == null) {
                try {
                    tableModel = new MedicalAidSettingsTableModel(MedicalAidSettings
                                    .getAll(), settingsTable);
                } catch (CacheException ex) {
                    GaldaFen.showException(ex);
                }
            }
            return tableModel;
	}


    /**
     * Cell editor for Medical Aid Settings table. Updates the plan
     * and option lookups with the row's values
     *
     */
    private static final class SettingsCellEditor extends ValidatingCellEditor {

        private UppercaseTextCellEditor schemeEditor = new UppercaseTextCellEditor();
        private UppercaseTextCellEditor planEditor;
        private UppercaseTextCellEditor optionEditor;

        /**
         * Kept as fields so getCellEditor can narrow each lookup to the row being edited.
         */
        private PlanLookup planLookup;
        private OptionLookup optionLookup;

        private SettingsCellEditor(ValidatingTableModel tableModel) {
            super(tableModel);

            // Every text editor gets a popup lookup at offset 0,0 and size 200 by 150; only the
            // scheme lookup is not kept, as it needs no narrowing.
            SchemeLookup.attachSchemeLookup(schemeEditor.getEditor(), 0, 0, 200, 150);
            planEditor = new UppercaseTextCellEditor();
            planLookup = PlanLookup.attachPlanLookup(planEditor.getEditor(), 0, 0, 200, 150);
            
            optionEditor = new UppercaseTextCellEditor();
            optionLookup = OptionLookup.attachOptionLookup(optionEditor.getEditor(), 0, 0, 200, 150);
            
        }

        @Override
        protected TableCellEditor getCellEditor(int row, int column) {
            MedicalAidSettings settings = ((MedicalAidSettingsTableModel) tableModel)
                    .getSettings(row);
            // When the editor has a table, the view column is turned into a model column, so the
            // cases below stay tied to model columns even if columns are moved.
            int col = table != null ? table.convertColumnIndexToModel(
                    column) : column;
            switch (col) {
                case 0: //Scheme column
                    return schemeEditor;
                case 1: //Plan column
                    // Only plans of the row's scheme are offered; a row with no settings object
                    // passes null.
                    planLookup.setScheme(settings == null ? null
                            : settings.getScheme()); //No scheme yet
                    // A row without a plan starts the editor at *, and the lookup is then
                    // positioned on whatever text the editor holds.
                    if (settings != null && settings.getPlan() == null) {
                        planEditor.setCellEditorValue("*");
                    }
                    planLookup.find(planEditor.getEditor().getText());
                    return planEditor;
                case 2: //Option column
                    optionLookup.setPlan(settings == null ? null
                            : settings.getPlan()); //No plan yet
                    // When the row has no plan the option editor also starts at *, before the
                    // lookup searches its text.
                    if (settings != null && settings.getPlan() == null) {
                        optionEditor.setCellEditorValue("*");
                    }
                    optionLookup.find(optionEditor.getEditor().getText());
                    return optionEditor;
                // Column 3, the consultation code, is not listed, so it falls to the plain text
                // editor, as do any columns past 10.
                case 4: //Cons price
                case 5: //Hosp price
                case 6: //Min disp %
                case 7: //Service markup
                case 8: //Admin fee
                    return decimalCellEditor;
                case 9: //Pref prov
                    return booleanEditor;
                case 10: //Use 82
                    return booleanEditor;
                default:
                    return textCellEditor;
            }
        }
    }

    /**
     * Returns the model's rows as they stand after editing.
     */
    MedicalAidSettings[] getSettings() {
        return tableModel.getMedicalAidSettings();
    }

    /**
     * Validates that the same scheme/plan/option has not been entered
     * twice
     * @return <code>true</code> if no duplicate entries exist
     */
    boolean validateAll() {
        // Repeats are found through MedicalAidSettings equals and hashCode. The error points at
        // the later copy: rows A, B, A stop at row 2, column 0. An empty list passes.
        MedicalAidSettings[] settings = tableModel.getMedicalAidSettings();
        HashSet<MedicalAidSettings> set = new HashSet(settings.length);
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
     * Reloads the settings list and updates the table model
     */
    public void refresh() {
        try {
            // A cache failure is only logged and the table keeps its current rows, whereas a
            // failure while building the model shows the error.
            tableModel.updateSettings(MedicalAidSettings.getAll());
        } catch (CacheException ex) {
            LogUtils.logException(ex);
        }
    }

}
