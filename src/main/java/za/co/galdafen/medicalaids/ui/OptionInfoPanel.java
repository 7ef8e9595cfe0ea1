/*
 * Builds a read-only Swing panel that shows one option: its code and full display name, its acute
 * and chronic dispensing rules, its services rules for rooms and for hospital, and two
 * dispensing-fee tables. The constructor lays out every label, value field and table once in a
 * three-column GridBagLayout. The ethical and consumable fee tables read from two
 * DispensingFeeTableModel instances. After construction, setOption either fills every field and
 * points both fee models at a rule, or blanks the fields and gives the models null. The fee models
 * must exist before their tables are built, because each table is constructed on whatever its
 * model field holds at that moment.
 */
package za.co.galdafen.medicalaids.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.ui.FieldLabel;

/**
 * Display option and rule information.
 */
@SuppressWarnings("serial")
final class OptionInfoPanel extends JPanel {

    /**
     * Holds the option code, shown in column 2 of row 0. It is created lazily by getOptionField
     * while initialize adds components, so it is non-null by the time setOption can be called.
     */
    private ValueLabel optionField;
    /**
     * Shown in column 1 of row 0 and created lazily by getOptionFullDisplayNameField during
     * initialize.
     */
    private ValueLabel optionFullDisplayNameField;
    private ValueLabel optionAcuteDispensingRuleField;
    private ValueLabel optionAcuteDispensingRuleCodeField;
    private ValueLabel optionChronicRuleField;
    private ValueLabel optionChronicRuleCodeField;
    private ValueLabel optionProcedureRuleField;
    private ValueLabel optionProcedureRuleCodeField;
    /**
     * Table models shared with the two tables. setOption replaces their rule, and they are never
     * reassigned after initialize.
     */
    private DispensingFeeTableModel ethicalFeeModel;
    private DispensingFeeTableModel consumableFeeModel;
    /**
     * Built lazily by their getters, which initialize calls only after the matching model field
     * has been assigned.
     */
    private JTable optionEthicalDispensingFeesTable;
    private JTable optionConsumableDispensingFeesTable;
    private FieldLabel optionLabel;
    private FieldLabel optionAcuteDispensingRuleLabel;
    private FieldLabel optionChronicRuleLabel;
    private FieldLabel optionProcedureRuleLabel;
    private FieldLabel optionEthicalFeesLabel;
    private FieldLabel optionConsumableFeesLabel;
    /**
     * Value and code fields for the services rule at PlaceOfService.HOSPITAL, placed in row 4
     * below the rooms services rule in row 3.
     */
    private ValueLabel inHospitalProcedureRuleField;
    private ValueLabel inHospitalProcedureRuleCodeField;
    private FieldLabel inHospitalProcedureRuleLabel;

    /**
     * Builds and lays out all child components immediately, so setOption can be called as soon as
     * the constructor returns.
     */
    public OptionInfoPanel() {
        super();
        initialize();
    }

    /**
     * Each component gets its own GridBagConstraints, and all of them are added at the end, in row
     * order. Rows 0 to 4 hold the option and rule fields, rows 5 and 6 hold the ethical table and
     * its label, and rows 7 and 8 hold the consumable table and its label.
     */
    private void initialize() {

        setLayout(new GridBagLayout());
        // Leaves a 3-pixel margin on every side between the panel edge and its contents.
        setBorder(new EmptyBorder(3, 3, 3, 3));

        optionLabel = new FieldLabel();
        optionAcuteDispensingRuleLabel = new FieldLabel();
        optionChronicRuleLabel = new FieldLabel();
        optionProcedureRuleLabel = new FieldLabel();
        inHospitalProcedureRuleLabel = new FieldLabel();
        optionEthicalFeesLabel = new FieldLabel();
        optionConsumableFeesLabel = new FieldLabel();
        optionAcuteDispensingRuleField = new ValueLabel();
        optionAcuteDispensingRuleCodeField = new ValueLabel();
        optionChronicRuleField = new ValueLabel();
        optionChronicRuleCodeField = new ValueLabel();
        optionProcedureRuleField = new ValueLabel();
        inHospitalProcedureRuleField = new ValueLabel();
        optionProcedureRuleCodeField = new ValueLabel();
        inHospitalProcedureRuleCodeField = new ValueLabel();

        // Layout the panel
        //
        // Gridx: 0 - labels and Fees table
        //        1 - values
        //        2 - codes

        GridBagConstraints optionLabelConstraints = new GridBagConstraints();
        // Separate constraint objects are used per component. GridBagLayout copies constraints
        // when a component is added, so one object could be reused, but it would have to be reset
        // between uses.
        GridBagConstraints acuteDispensingRuleLabelConstraints = new GridBagConstraints();
        GridBagConstraints chronicRuleLabelConstraints = new GridBagConstraints();
        GridBagConstraints procedureRuleLabelConstraints = new GridBagConstraints();
        GridBagConstraints inHospitalProcedureRuleLabelConstraints = new GridBagConstraints();
        GridBagConstraints optionFieldConstraints = new GridBagConstraints();
        GridBagConstraints optionFullDisplayNameFieldConstraints = new GridBagConstraints();
        GridBagConstraints acuteDispensingRuleFieldConstraints = new GridBagConstraints();
        GridBagConstraints chronicRuleFieldConstraints = new GridBagConstraints();
        GridBagConstraints procedureRuleFieldConstraints = new GridBagConstraints();
        GridBagConstraints inHospitalProcedureRuleFieldConstraints = new GridBagConstraints();
        GridBagConstraints acuteDispensingRuleCodeFieldConstraints = new GridBagConstraints();
        GridBagConstraints chronicRuleCodeFieldConstraints = new GridBagConstraints();
        GridBagConstraints procedureRuleCodeFieldConstraints = new GridBagConstraints();
        GridBagConstraints inHospitalProcedureRuleCodeFieldConstraints = new GridBagConstraints();
        GridBagConstraints ethicalFeesLabelConstraints = new GridBagConstraints();
        GridBagConstraints ethicalFeesTableConstraints = new GridBagConstraints();
        GridBagConstraints consumableFeesLabelConstraints = new GridBagConstraints();
        GridBagConstraints consumableFeesTableConstraints = new GridBagConstraints();

        // Option

        optionLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Insets are top, left, bottom, right, so this leaves a 2-pixel gap to the right of the
        // label only. The rule rows below also leave 2 pixels beneath each row.
        optionLabelConstraints.insets = new Insets(0, 0, 0, 2);

        optionLabelConstraints.gridx = 0;
        optionLabelConstraints.gridy = 0;

        optionLabel.setText("Option");

        // The full display name sits in column 1 and the short option code in column 2. This is
        // the same value-then-code order the rule rows use.
        optionFullDisplayNameFieldConstraints.gridx = 1;
        optionFullDisplayNameFieldConstraints.gridy = 0;
        optionFullDisplayNameFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        optionFullDisplayNameFieldConstraints.insets = new Insets(0, 0, 2, 2);
        optionFullDisplayNameFieldConstraints.gridwidth = 1;
        // This is the only constraint with a horizontal weight. Any spare width therefore goes to
        // column 1, and the label and code columns stay at their preferred widths.
        optionFullDisplayNameFieldConstraints.weightx = 1.0;

        // The code column has no weight, so its width comes from the 8-column preferred size the
        // code fields request.
        optionFieldConstraints.gridx = 2;
        optionFieldConstraints.gridy = 0;
        optionFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        optionFieldConstraints.insets = new Insets(0, 0, 2, 2);
        optionFieldConstraints.gridwidth = 1;

        // Acute Dispensing Rule

        optionAcuteDispensingRuleLabel.setText("Acute Dispensing Rule");

        acuteDispensingRuleLabelConstraints.gridx = 0;
        acuteDispensingRuleLabelConstraints.gridy = 1;
        acuteDispensingRuleLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
        acuteDispensingRuleLabelConstraints.insets = new Insets(0, 0, 2, 2);

        // Every value and code field in rows 1 to 4 is set to the same highlight level of 0.
        optionAcuteDispensingRuleField.setHighlight(0);

        acuteDispensingRuleFieldConstraints.gridx = 1;
        acuteDispensingRuleFieldConstraints.gridy = 1;
        acuteDispensingRuleFieldConstraints.anchor = GridBagConstraints.WEST;
        acuteDispensingRuleFieldConstraints.insets = new Insets(0, 0, 2, 2);
        acuteDispensingRuleFieldConstraints.gridwidth = 1;
        acuteDispensingRuleFieldConstraints.fill = GridBagConstraints.HORIZONTAL;

        // The code fields ask for 8 columns and centre their text, which keeps column 2 a fixed,
        // narrow width for short codes.
        optionAcuteDispensingRuleCodeField.setColumns(8);
        optionAcuteDispensingRuleCodeField.setHorizontalAlignment(JLabel.CENTER);
        optionAcuteDispensingRuleCodeField.setHighlight(0);

        acuteDispensingRuleCodeFieldConstraints.gridx = 2;
        acuteDispensingRuleCodeFieldConstraints.gridy = 1;
        acuteDispensingRuleCodeFieldConstraints.anchor = GridBagConstraints.WEST;
        acuteDispensingRuleCodeFieldConstraints.insets = new Insets(0, 0, 2, 2);
        acuteDispensingRuleCodeFieldConstraints.gridwidth = 1;
        acuteDispensingRuleCodeFieldConstraints.fill = GridBagConstraints.HORIZONTAL;

        // Chronic Dispensing Rule

        optionChronicRuleLabel.setText("Chronic Dispensing Rule");

        chronicRuleLabelConstraints.gridx = 0;
        chronicRuleLabelConstraints.gridy = 2;
        chronicRuleLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
        chronicRuleLabelConstraints.insets = new Insets(0, 0, 2, 2);
        chronicRuleLabelConstraints.gridwidth = 1;

        optionChronicRuleField.setHighlight(0);

        chronicRuleFieldConstraints.gridx = 1;
        chronicRuleFieldConstraints.gridy = 2;
        chronicRuleFieldConstraints.anchor = GridBagConstraints.WEST;
        chronicRuleFieldConstraints.insets = new Insets(0, 0, 2, 2);
        chronicRuleFieldConstraints.gridwidth = 1;
        chronicRuleFieldConstraints.fill = GridBagConstraints.HORIZONTAL;

        optionChronicRuleCodeField.setColumns(8);
        optionChronicRuleCodeField.setHorizontalAlignment(JLabel.CENTER);
        optionChronicRuleCodeField.setHighlight(0);

        chronicRuleCodeFieldConstraints.gridx = 2;
        chronicRuleCodeFieldConstraints.gridy = 2;
        chronicRuleCodeFieldConstraints.anchor = GridBagConstraints.WEST;
        chronicRuleCodeFieldConstraints.insets = new Insets(0, 0, 2, 2);
        chronicRuleCodeFieldConstraints.gridwidth = 1;
        chronicRuleCodeFieldConstraints.fill = GridBagConstraints.HORIZONTAL;

        // Services / procedure Rule

        optionProcedureRuleLabel.setText("Services Rule");

        procedureRuleLabelConstraints.gridx = 0;
        procedureRuleLabelConstraints.gridy = 3;
        procedureRuleLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
        procedureRuleLabelConstraints.insets = new Insets(0, 0, 2, 2);

        optionProcedureRuleField.setHighlight(0);

        procedureRuleFieldConstraints.gridx = 1;
        procedureRuleFieldConstraints.gridy = 3;
        procedureRuleFieldConstraints.anchor = GridBagConstraints.NORTHWEST;
        procedureRuleFieldConstraints.insets = new Insets(0, 0, 2, 2);
        procedureRuleFieldConstraints.gridwidth = 1;
        procedureRuleFieldConstraints.fill = GridBagConstraints.HORIZONTAL;

        optionProcedureRuleCodeField.setColumns(8);
        optionProcedureRuleCodeField.setHorizontalAlignment(JLabel.CENTER);
        optionProcedureRuleCodeField.setHighlight(0);

        procedureRuleCodeFieldConstraints.gridx = 2;
        procedureRuleCodeFieldConstraints.gridy = 3;
        procedureRuleCodeFieldConstraints.anchor = GridBagConstraints.NORTHWEST;
        procedureRuleCodeFieldConstraints.insets = new Insets(0, 0, 2, 2);
        procedureRuleCodeFieldConstraints.gridwidth = 1;
        procedureRuleCodeFieldConstraints.fill = GridBagConstraints.HORIZONTAL;

        // Services / procedure Rule - In Hospital

        inHospitalProcedureRuleLabel.setText("In Hospital Services");

        inHospitalProcedureRuleLabelConstraints.gridx = 0;
        inHospitalProcedureRuleLabelConstraints.gridy = 4;
        inHospitalProcedureRuleLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
        inHospitalProcedureRuleLabelConstraints.insets = new Insets(0, 0, 2, 2);

        inHospitalProcedureRuleField.setHighlight(0);

        inHospitalProcedureRuleFieldConstraints.gridx = 1;
        inHospitalProcedureRuleFieldConstraints.gridy = 4;
        inHospitalProcedureRuleFieldConstraints.anchor = GridBagConstraints.NORTHWEST;
        inHospitalProcedureRuleFieldConstraints.insets = new Insets(0, 0, 2, 2);
        inHospitalProcedureRuleFieldConstraints.gridwidth = 1;
        inHospitalProcedureRuleFieldConstraints.fill = GridBagConstraints.HORIZONTAL;

        inHospitalProcedureRuleCodeField.setColumns(8);
        inHospitalProcedureRuleCodeField.setHorizontalAlignment(JLabel.CENTER);
        inHospitalProcedureRuleCodeField.setHighlight(0);

        inHospitalProcedureRuleCodeFieldConstraints.gridx = 2;
        inHospitalProcedureRuleCodeFieldConstraints.gridy = 4;
        inHospitalProcedureRuleCodeFieldConstraints.anchor = GridBagConstraints.NORTHWEST;
        inHospitalProcedureRuleCodeFieldConstraints.insets = new Insets(0, 0, 2, 2);
        inHospitalProcedureRuleCodeFieldConstraints.gridwidth = 1;
        inHospitalProcedureRuleCodeFieldConstraints.fill = GridBagConstraints.HORIZONTAL;

        // Ethical fees

        optionEthicalFeesLabel.setText("Ethical Price Table");

        ethicalFeesLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
        ethicalFeesLabelConstraints.insets = new Insets(0, 0, 0, 2);

        ethicalFeesLabelConstraints.gridx = 0;
        ethicalFeesLabelConstraints.gridy = 5;
        ethicalFeesLabelConstraints.gridwidth = 3;
        ethicalFeesLabelConstraints.fill = GridBagConstraints.HORIZONTAL;

        // Must run before the table getter on the next line. Otherwise the JTable would be built
        // without this model and would not show its data. The only difference between the two
        // models' construction is this constructor flag: true here and false for the consumable
        // model.
        ethicalFeeModel = new DispensingFeeTableModel(true);

        // Wrapping the table in a JScrollPane also shows its column header, and lets rows beyond
        // the preferred 50-pixel viewport height scroll.
        JScrollPane ethicalFeesPane = new JScrollPane(getOptionEthicalDispensingFeesTable());

        ethicalFeesTableConstraints.anchor = GridBagConstraints.NORTHWEST;

        ethicalFeesTableConstraints.gridx = 0;
        ethicalFeesTableConstraints.gridy = 6;
        ethicalFeesTableConstraints.gridwidth = 3;
        // Both fee tables have weighty 0.5, so extra vertical space is split evenly between them.
        // The fields above have no vertical weight and keep their height.
        ethicalFeesTableConstraints.weighty = 0.5;
        ethicalFeesTableConstraints.fill = GridBagConstraints.BOTH;

        // Consumable fees

        optionConsumableFeesLabel.setText("Consumable Price Table");

        consumableFeesLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
        consumableFeesLabelConstraints.insets = new Insets(0, 0, 0, 2);

        consumableFeesLabelConstraints.gridx = 0;
        consumableFeesLabelConstraints.gridy = 7;
        // The span starts at column 0 and is wider than the three columns in use, so the label and
        // table cover the full width like the ethical pair.
        consumableFeesLabelConstraints.gridwidth = 40;
        consumableFeesLabelConstraints.fill = GridBagConstraints.HORIZONTAL;

        // Created just before its table, for the same ordering reason as the ethical model.
        consumableFeeModel = new DispensingFeeTableModel(false);

        JScrollPane consumableFeesPane = new JScrollPane(getOptionConsumableDispensingFeesTable());

        consumableFeesTableConstraints.anchor = GridBagConstraints.NORTHWEST;

        consumableFeesTableConstraints.gridx = 0;
        consumableFeesTableConstraints.gridy = 8;
        consumableFeesTableConstraints.gridwidth = 40;
        consumableFeesTableConstraints.weighty = 0.5;
        consumableFeesTableConstraints.fill = GridBagConstraints.BOTH;

        // Add components to the panel

        add(optionLabel, optionLabelConstraints);
        // The getters called here create the option code and display-name fields on first use.
        // That is how those two fields come to exist before setOption runs.
        add(getOptionFullDisplayNameField(), optionFullDisplayNameFieldConstraints);
        add(getOptionField(), optionFieldConstraints);
        add(optionAcuteDispensingRuleLabel, acuteDispensingRuleLabelConstraints);
        add(optionAcuteDispensingRuleField, acuteDispensingRuleFieldConstraints);
        add(optionAcuteDispensingRuleCodeField, acuteDispensingRuleCodeFieldConstraints);
        add(optionChronicRuleLabel, chronicRuleLabelConstraints);
        add(optionChronicRuleField, chronicRuleFieldConstraints);
        add(optionChronicRuleCodeField, chronicRuleCodeFieldConstraints);
        add(optionProcedureRuleLabel, procedureRuleLabelConstraints);
        add(optionProcedureRuleField, procedureRuleFieldConstraints);
        add(optionProcedureRuleCodeField, procedureRuleCodeFieldConstraints);
        add(inHospitalProcedureRuleLabel, inHospitalProcedureRuleLabelConstraints);
        add(inHospitalProcedureRuleField, inHospitalProcedureRuleFieldConstraints);
        add(inHospitalProcedureRuleCodeField, inHospitalProcedureRuleCodeFieldConstraints);
        add(optionEthicalFeesLabel, ethicalFeesLabelConstraints);
        add(ethicalFeesPane, ethicalFeesTableConstraints);
        add(optionConsumableFeesLabel, consumableFeesLabelConstraints);
        add(consumableFeesPane, consumableFeesTableConstraints);
    }

    /**
     * A non-null option fills every field from its rules. A null option sets every text to an
     * empty string and detaches both fee models, so the panel never shows stale values from a
     * previous option.
     */
    public void setOption(Option option) {
        if (option != null) {
            optionField.setText(option.getCode());
            optionFullDisplayNameField.setText(option.getFullDisplayName());
            // Each rule provides two things: its description goes in column 1 and its code in
            // column 2 of the same row.
            optionAcuteDispensingRuleField.setText(option.getAcuteDispensingRule().getDescription());
            optionAcuteDispensingRuleCodeField.setText(option.getAcuteDispensingRule().getCode());
            optionChronicRuleField.setText(option.getChronicDispensingRule().getDescription());
            optionChronicRuleCodeField.setText(option.getChronicDispensingRule().getCode());
            // The plain services row shows the rule for PlaceOfService.ROOMS. The next row asks
            // the same option for PlaceOfService.HOSPITAL.
            optionProcedureRuleField.setText(option.getProcedureRule(PlaceOfService.ROOMS).getDescription());
            optionProcedureRuleCodeField.setText(option.getProcedureRule(PlaceOfService.ROOMS).getCode());
            inHospitalProcedureRuleField.setText(option.getProcedureRule(PlaceOfService.HOSPITAL).getDescription());
            inHospitalProcedureRuleCodeField.setText(option.getProcedureRule(PlaceOfService.HOSPITAL).getCode());
            // Both the ethical and the consumable fee model receive the option's acute dispensing
            // rule. The chronic rule is shown only as text above.
            ethicalFeeModel.setDispensingRule(option.getAcuteDispensingRule());
            consumableFeeModel.setDispensingRule(option.getAcuteDispensingRule());
        } else {
            optionField.setText("");
            optionFullDisplayNameField.setText("");
            optionAcuteDispensingRuleField.setText("");
            optionAcuteDispensingRuleCodeField.setText("");
            optionChronicRuleField.setText("");
            optionChronicRuleCodeField.setText("");
            optionProcedureRuleField.setText("");
            optionProcedureRuleCodeField.setText("");
            inHospitalProcedureRuleField.setText("");
            inHospitalProcedureRuleCodeField.setText("");
            // Passing null leaves each model with no rule to read fees from.
            ethicalFeeModel.setDispensingRule(null);
            consumableFeeModel.setDispensingRule(null);
        }
    }

    /**
     * Creates the consumable table once, on the first call, and then returns the same instance. It
     * reads consumableFeeModel at that moment, so that field must already be set.
     */
    private JTable getOptionConsumableDispensingFeesTable() {

        if (this.optionConsumableDispensingFeesTable == null) {

            this.optionConsumableDispensingFeesTable = new JTable(consumableFeeModel);
            // Columns whose model class is Double are drawn by DecimalCellRenderer instead of
            // JTable's default number renderer.
            this.optionConsumableDispensingFeesTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());
            // The preferred viewport of 400 by 50 pixels keeps each table's initial height small.
            // The weighty setting then lets the table grow when the panel is taller.
            this.optionConsumableDispensingFeesTable.setPreferredScrollableViewportSize(new Dimension(400, 50));
            // Without focus, the table is skipped when tabbing and cannot be edited or navigated
            // from the keyboard.
            this.optionConsumableDispensingFeesTable.setFocusable(false);

            // Set column sizing
            this.optionConsumableDispensingFeesTable.getColumnModel().getColumn(0).setPreferredWidth(70);
            // The model must report at least eight columns, because getColumn with index 7 fails
            // on a smaller column model. The preferred widths total 70+70+5×60+30 = 440 pixels,
            // more than the 400-pixel viewport. JTable's default auto-resize mode fits the columns
            // to the visible width instead of scrolling sideways, so these widths act mostly as
            // proportions.
            this.optionConsumableDispensingFeesTable.getColumnModel().getColumn(1).setPreferredWidth(70);
            this.optionConsumableDispensingFeesTable.getColumnModel().getColumn(2).setPreferredWidth(60);
            this.optionConsumableDispensingFeesTable.getColumnModel().getColumn(3).setPreferredWidth(60);
            this.optionConsumableDispensingFeesTable.getColumnModel().getColumn(4).setPreferredWidth(60);
            this.optionConsumableDispensingFeesTable.getColumnModel().getColumn(5).setPreferredWidth(60);
            this.optionConsumableDispensingFeesTable.getColumnModel().getColumn(6).setPreferredWidth(60);
            this.optionConsumableDispensingFeesTable.getColumnModel().getColumn(7).setPreferredWidth(30);

        }
        return this.optionConsumableDispensingFeesTable;
    }

    /**
     * Same lazy creation as the consumable table, but bound to ethicalFeeModel, with the same
     * renderer, viewport and eight column widths.
     */
    private JTable getOptionEthicalDispensingFeesTable() {

        if (this.optionEthicalDispensingFeesTable == null) {

            // Reads ethicalFeeModel at this moment. initialize assigns that field before calling
            // this getter.
            this.optionEthicalDispensingFeesTable = new JTable(ethicalFeeModel);
            this.optionEthicalDispensingFeesTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());
            this.optionEthicalDispensingFeesTable.setPreferredScrollableViewportSize(new Dimension(400, 50));
            this.optionEthicalDispensingFeesTable.setFocusable(false);

            // Set column sizing
            this.optionEthicalDispensingFeesTable.getColumnModel().getColumn(0).setPreferredWidth(70);
            this.optionEthicalDispensingFeesTable.getColumnModel().getColumn(1).setPreferredWidth(70);
            this.optionEthicalDispensingFeesTable.getColumnModel().getColumn(2).setPreferredWidth(60);
            this.optionEthicalDispensingFeesTable.getColumnModel().getColumn(3).setPreferredWidth(60);
            this.optionEthicalDispensingFeesTable.getColumnModel().getColumn(4).setPreferredWidth(60);
            this.optionEthicalDispensingFeesTable.getColumnModel().getColumn(5).setPreferredWidth(60);
            this.optionEthicalDispensingFeesTable.getColumnModel().getColumn(6).setPreferredWidth(60);
            this.optionEthicalDispensingFeesTable.getColumnModel().getColumn(7).setPreferredWidth(30);

        }
        return this.optionEthicalDispensingFeesTable;
    }

    /**
     * Creates the option code field on first call with the same 8-column, centred style as the
     * rule code fields. Later calls return the same instance.
     */
    private ValueLabel getOptionField() {
        if (optionField == null) {
            optionField = new ValueLabel();
            optionField.setColumns(8);
            optionField.setHorizontalAlignment(JLabel.CENTER);
        }
        return optionField;
    }

    /**
     * Creates the full display name field on first call. Later calls return the same instance.
     */
    private ValueLabel getOptionFullDisplayNameField() {
        if (optionFullDisplayNameField == null) {
            optionFullDisplayNameField = new ValueLabel();
            // At 40 columns, this field gives column 1 its preferred width. Column 1 also takes
            // any extra width because of its weightx.
            optionFullDisplayNameField.setColumns(40);
        }
        return optionFullDisplayNameField;
    }
}
