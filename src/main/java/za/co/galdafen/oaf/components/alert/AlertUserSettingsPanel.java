/*
 * Builds a settings panel where the user chooses, for each alert type, whether it is shown, hidden
 * for the session or always hidden, and how it is delivered. getMainPanel groups the alert types
 * by module: each module gets a header with a collapse toggle and a collapsible pane, and each
 * alert gets a row with a tri-state checkbox, a description and a method combo, plus a hidden pane
 * of two ignore radios. The per-alert components are kept in maps keyed by alert type, alert name
 * or a string key, and the listeners and the model sync methods look them up there.
 * updateFieldsFromModel copies alert state into the controls, and commit writes it back and saves
 * it through the alert manager.
 */
package za.co.galdafen.oaf.components.alert;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.JXCollapsiblePane;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.ModuleManager;
import za.co.galdafen.oaf.alerts.AlertManager;
import za.co.galdafen.oaf.alerts.AlertType;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.TristateCheckBox;
import za.co.galdafen.oaf.components.ValidatingSubPanel;
import za.co.galdafen.oaf.layout.VerticalLayout;

/**
 * Panel to let the user customize the alert settings
 */
public class AlertUserSettingsPanel extends ValidatingSubPanel {
    /**
     * These single-component fields are scratch slots: each builder and listener overwrites them
     * with whatever it is handling at that moment, so they hold no lasting per-alert state; the
     * maps below do.
     */
    private JPanel mainPanel;
    private JPanel alertPanel;
    private JPanel modulePanelHeader;
    private JXCollapsiblePane modulePanel;
    private JXCollapsiblePane ignorePane;
    private JLabel toggle;
    private JComboBox alertMethodsCombo;
    private TristateCheckBox showAlertsCheckbox;
    private JRadioButton sessionIgnore;
    private JRadioButton alwaysIgnore;
    private ButtonGroup radioGroup;

    /**
     * Field initialisers run before the constructor body, so both managers are already set when
     * initialize builds the rows.
     */
    private ModuleManager moduleMgr = Application.getInstance().getManager(ModuleManager.class);
    private AlertManager alertMgr = Application.getInstance().getManager(AlertManager.class);

    /**
     * Keys are the alert type's string form with "sessionIgnore" or "alwaysIgnore" appended, so
     * each alert type has two entries here.
     */
    private HashMap<String, JRadioButton> radioMap = new HashMap<String, JRadioButton>();
    private HashMap<String, ButtonGroup> radioGroupMap = new HashMap<String, ButtonGroup>();
    private HashMap<AlertType, JComboBox> alertMethodComboMap = new HashMap<AlertType, JComboBox>();
    private HashMap<AlertType, TristateCheckBox> showAlertsCheckboxMap = new HashMap<AlertType, TristateCheckBox>();
    /**
     * Scratch map that the checkbox listener fills with enable flags; allowEdits applies them and
     * then empties it.
     */
    private HashMap<Component, Boolean> components = new HashMap<Component, Boolean>();

    /**
     * Module panes are keyed by the module identifier from the module manager, which the toggle
     * uses to find its pane; ignore panes are keyed by the alert's name instead.
     */
    private HashMap<String, JXCollapsiblePane> modulePanelMap = new HashMap<String, JXCollapsiblePane>();
    private HashMap<String, JXCollapsiblePane> ignorePanelMap = new HashMap<String, JXCollapsiblePane>();

    /**
     * Builds every row once through initialize, then refreshes through the inherited refresh.
     */
    public AlertUserSettingsPanel() {
        initialize();
        refresh();
    }

    private void initialize() {
        this.setLayout(new BorderLayout(2, 2));
        this.add(getMainPanel());
        this.refresh();
    }

    /**
     * On the first request for an alert type, builds a fixed-width, non-editable combo holding
     * every alert method and registers it in alertMethodComboMap.
     */
    private JComboBox getAlertMethodsCombo(AlertType alert, boolean enabled) {
        if (alertMethodComboMap.get(alert) == null) {
            alertMethodsCombo = new JComboBox();

            // Items are stored upper-cased, so updateFieldsFromModel upper-cases the stored method
            // before selecting it, and updateModelFromFields writes the upper-case text back.
            for (String method : alertMgr.getAlertMethods()) {
                alertMethodsCombo.addItem(method.toUpperCase());

            }

            alertMethodsCombo.setPreferredSize(new Dimension(125, 20));
            alertMethodsCombo.setEditable(false);
            alertMethodsCombo.setEnabled(enabled);

            alertMethodComboMap.put(alert, alertMethodsCombo);
        }

        return alertMethodsCombo;
    }

    /**
     * Creates and registers the "always hide" radio under the key alert + "alwaysIgnore" when none
     * exists for that key.
     */
    private JRadioButton getAlwaysIgnoreRadio(final AlertType alert) {
        if (radioMap.get(alert + "alwaysIgnore") == null) {
            alwaysIgnore = new JRadioButton();
            alwaysIgnore.setText(Messages.AlertUserSettingsPanel_AlwaysHide);
            radioMap.put(alert + "alwaysIgnore", alwaysIgnore);
        }

        return alwaysIgnore;
    }

    /**
     * Creates and registers the "hide for session" radio under alert + "sessionIgnore". Its
     * listener fetches the checkbox from showAlertsCheckboxMap when an event fires, so the
     * checkbox must be registered before the radio changes state; getMainPanel builds an alert's
     * row before its ignore pane.
     */
    private JRadioButton getSesssionIgnoreRadio(final AlertType alert) {
        if (radioMap.get(alert + "sessionIgnore") == null) {
            sessionIgnore = new JRadioButton();
            sessionIgnore.setText(Messages.AlertUserSettingsPanel_HideForSession);
            sessionIgnore.getModel().addItemListener(new ItemListener() {

                // Unless the tri-state checkbox is selected, its state follows the session radio:
                // partially selected when the radio is selected and not selected when it is deselected
                @Override
                public void itemStateChanged(ItemEvent event) {
                    showAlertsCheckbox = showAlertsCheckboxMap.get(alert);

                    if (showAlertsCheckbox.getState() != TristateCheckBox.State.SELECTED) {
                        showAlertsCheckbox.setState(((ButtonModel) event.getSource()).isSelected()
                                ? TristateCheckBox.State.PARTIALY_SELECTED
                                : TristateCheckBox.State.NOT_SELECTED);
                        showAlertsCheckbox.repaint();
                    }
                }
            });
            radioMap.put(alert + "sessionIgnore", sessionIgnore);
        }

        return sessionIgnore;
    }

    /**
     * Puts both ignore radios of an alert in one ButtonGroup, so selecting one deselects the
     * other, and the session radio's deselection fires its listener.
     */
    private ButtonGroup getRadioGroup(AlertType alert) {
        if (radioGroupMap.get(alert) == null) {
            radioGroup = new ButtonGroup();
            radioGroup.add(getAlwaysIgnoreRadio(alert));
            radioGroup.add(getSesssionIgnoreRadio(alert));
        }

        return radioGroup;
    }

    /**
     * Builds a new checkbox on every call and registers it under the alert type, replacing any
     * earlier one. It starts enabled only when canConfigure allows.
     */
    private TristateCheckBox getShowAlertsCheckbox(final AlertType alert, boolean enabled) {

        // Create new instance of TristateCheckBox first but put an icon with a rehashed class
        // so as to override the standard icon
        showAlertsCheckbox = new TristateCheckBox() {
            {
                this.setIcon(new TristateCheckBoxIcon() {

                    // Only SELECTED draws the normal tick; NOT_SELECTED and PARTIALY_SELECTED both
                    // draw a cross, so the label and radios must show which kind of hiding is
                    // chosen.
                    @Override
                    protected void paintTick(Component c, Graphics g, int x, int y, int w, int h, ButtonModel model) {
                        switch (((TristateCheckBox) c).getState()) {
                            case SELECTED:
                                super.paintTick(c, g, x, y, w, h, model);
                                break;

                            case NOT_SELECTED:
                                paintCross(c, g, x, y, w, h, model);
                                break;

                            case PARTIALY_SELECTED:
                                paintCross(c, g, x, y, w, h, model);
                                break;

                            default:

                                break;
                        }
                    }
                });
            }
        };

        showAlertsCheckbox.setText(Messages.AlertUserSettingsPanel_Show); // Text to show for tri-state checkbox
        showAlertsCheckbox.setEnabled(enabled);

        // The radios, combo and ignore pane are looked up when the event fires, so this works only
        // after getMainPanel has built the whole row and its ignore pane.
        showAlertsCheckbox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                TristateCheckBox showAlertsCheckbox = (TristateCheckBox) event.getSource();

                sessionIgnore = radioMap.get(alert + "sessionIgnore");
                alwaysIgnore = radioMap.get(alert + "alwaysIgnore");
                alertMethodsCombo = alertMethodComboMap.get(alert);

                // Fully shown: the ignore choice no longer applies, so the pane collapses and only
                // the delivery method can be edited.
                if (showAlertsCheckbox.getState() == TristateCheckBox.State.SELECTED) {
                    ignorePane = ignorePanelMap.get(alert.getName());
                    ignorePane.setCollapsed(true); // hide ignore options

                    components.put(sessionIgnore, false); // disable session ignore options
                    components.put(alwaysIgnore, false); // disable always ignore options
                    components.put(alertMethodsCombo, true); // enable alert methods options
                    allowEdits(components); // modify the selective components based on the map
                }
                else {
                    ignorePane = ignorePanelMap.get(alert.getName());
                    ignorePane.setCollapsed(false);

                    components.put(sessionIgnore, true); // enable session ignore options
                    components.put(alwaysIgnore, true); // enable always ignore options
                    components.put(alertMethodsCombo, false); // disable alert methods options
                    allowEdits(components); // modify the selective components based on the map

                    // Selecting the session radio fires its listener, which sets PARTIALY_SELECTED
                    // again. In the NOT_SELECTED case, selecting the always radio makes the group
                    // deselect the session radio; that listener then sets NOT_SELECTED, so the
                    // checkbox and radios agree.
                    if (showAlertsCheckbox.getState() == TristateCheckBox.State.PARTIALY_SELECTED) {
                        sessionIgnore.setSelected(true);
                    }
                    else {
                        alwaysIgnore.setSelected(true);
                    }
                }

                showAlertsCheckbox.repaint();
            }
        });

        showAlertsCheckboxMap.put(alert, showAlertsCheckbox);

        return showAlertsCheckbox;
    }

    // For selectively enabling and disabling components based on a map
    private void allowEdits(HashMap<Component, Boolean> components) {
        // Only radios, combos and tri-state checkboxes are switched; any other component in the
        // map is skipped. The parameter hides the field of the same name, but the caller passes
        // that field, so the clear below empties the shared map before the next use.
        for (Component comp : components.keySet()) {
            if (comp instanceof JRadioButton) {
                ((JRadioButton) comp).setEnabled(components.get(comp));
            }

            if (comp instanceof JComboBox) {
                ((JComboBox) comp).setEnabled(components.get(comp));
            }

            if (comp instanceof TristateCheckBox) {
                ((TristateCheckBox) comp).setEnabled(components.get(comp));
            }
        }

        components.clear(); // remove after use
    }

    /**
     * Linear scan over every alert type; returns true at the first one whose module equals the
     * given identifier, false when there are none.
     */
    private boolean moduleHasAlerts(String moduleName) {
        AlertType[] allAlertTypes = alertMgr.getAllAlertTypes();

        for (AlertType alert : allAlertTypes) {
            if (alert.getModule().equals(moduleName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each call makes a new label. A click flips its module pane's collapsed state and then shows
     * expand.png while collapsed and collapse.png while open.
     */
    private JLabel getToggle(final String moduleName) {
        toggle = new JLabel();
        toggle.setIcon(Application.getInstance().getTinyIcon("collapse.png"));
        toggle.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                modulePanel = modulePanelMap.get(moduleName);
                modulePanel.setCollapsed(!modulePanel.isCollapsed());

                if (modulePanel.isCollapsed()) {
                    ((JLabel) e.getSource()).setIcon(Application.getInstance().getTinyIcon("expand.png"));
                }
                else {
                    ((JLabel) e.getSource()).setIcon(Application.getInstance().getTinyIcon("collapse.png"));
                }
            }
        });

        return toggle;
    }

    /**
     * The separator shows the module's display name from the module manager, while the toggle and
     * pane map use the raw identifier.
     */
    private JPanel getModulePanelHeader(String moduleName) {
        modulePanelHeader = new JPanel(new BorderLayout());
        modulePanelHeader.add(new TitleSeparator(moduleMgr.getModuleName(moduleName)), BorderLayout.CENTER);
        modulePanelHeader.add(getToggle(moduleName), BorderLayout.EAST);

        return modulePanelHeader;
    }

    /**
     * Built only once, on the first call; later calls return the same panel. The vertical layout
     * stacks each module's header above its pane.
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new VerticalLayout(false));

            mainPanel.setBorder(new CompoundBorder(new TitledBorder(Messages.AlertUserSettingsPanel_AlertOptions),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)));

            String[] modules = moduleMgr.getModules();
            AlertType[] allAlertTypes = alertMgr.getAllAlertTypes();

            // Group the alerts by module
            for (int i = 0; i < modules.length; i++) {
                // A pane and header are created only for modules that own at least one alert type.
                if (moduleHasAlerts(modules[i])) {
                    modulePanel = getModulePanel(modules[i]);
                    mainPanel.add(getModulePanelHeader(modules[i]));
                }

                // Each alert adds three rows to its module pane: the checkbox row, the collapsed
                // ignore pane under it, and a blank label as spacing.
                for (AlertType alert : allAlertTypes) {
                    if (alert.getModule().equals(modules[i].toString())) {
                        modulePanel.add(getAlertPanel(alert));
                        modulePanel.add(getIgnorePane(alert));

                        modulePanel.add(new JLabel("  ")); // add additional padding //$NON-NLS-1$
                    }
                }

                if (modulePanel != null) {
                    mainPanel.add(modulePanel);
                }
            }
        }

        return mainPanel;
    }

    /**
     * Registers the pane under the module identifier so the header toggle can collapse and expand
     * it.
     */
    private JXCollapsiblePane getModulePanel(String moduleName) {
        modulePanel = new JXCollapsiblePane();
        modulePanel.setLayout(new VerticalLayout(0));

        modulePanelMap.put(moduleName, modulePanel);

        return modulePanel;
    }

    /**
     * The pane starts collapsed; the checkbox listener and updateFieldsFromModel open it when the
     * alert is not fully shown.
     */
    private JXCollapsiblePane getIgnorePane(AlertType alert) {
        FlowLayout f = new FlowLayout(FlowLayout.LEFT, 1, 0);
        f.setAlignOnBaseline(true);

        ignorePane = new JXCollapsiblePane();
        ignorePane.setLayout(f);
        ignorePane.setCollapsed(true);

        ignorePanelMap.put(alert.getName(), ignorePane);

        // Building the group creates both radios first, so the two getters below return those same
        // instances for this alert.
        radioGroup = getRadioGroup(alert);

        ignorePane.add(new JLabel("        ")); // additional padding for radios to the right
        // enabled state of radios is controlled by the checkbox
        ignorePane.add(getSesssionIgnoreRadio(alert));
        ignorePane.add(getAlwaysIgnoreRadio(alert));

        return ignorePane;
    }

    /**
     * Lays out one alert row left-aligned on a shared baseline: checkbox, description, " as " and
     * the method combo.
     */
    private JPanel getAlertPanel(AlertType alert) {

        alertPanel = new JPanel();
        FlowLayout f = new FlowLayout(FlowLayout.LEFT, 1, 0);
        f.setAlignOnBaseline(true);
        alertPanel.setLayout(f);

        String displayString = alert.getDescription() + "  "; // additional padding to the right of display string

        JLabel alertOption = new JLabel(displayString);
        alertOption.setToolTipText(alert.getDescription() + " Tooltip"); // TODO -- get tool tip value
        // The description label is drawn green, ultra-bold and with a low dotted underline, using
        // a font derived from the label's own.
        alertOption.setForeground(new Color(8, 108, 24));
        Map<TextAttribute, Object> map = new Hashtable<TextAttribute, Object>();
        map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD);
        map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_DOTTED);
        alertOption.setFont(alertOption.getFont().deriveFont(map));

        // The checkbox goes in before the combo is created, and both use canConfigure, so an alert
        // the user may not change shows both controls disabled.
        alertPanel.add(getShowAlertsCheckbox(alert, canConfigure(alert)));
        alertPanel.add(alertOption);
        alertPanel.add(new JLabel(" as ")); //$NON-NLS-1$
        alertPanel.add(getAlertMethodsCombo(alert, canConfigure(alert)));

        return alertPanel;
    }

    /**
     * The override value is compared without regard to case. "everyone" lets any user configure
     * the alert; "administrators" does only when the alert manager reports an admin user; any
     * other value gives false.
     */
    private boolean canConfigure(AlertType alert) {
        if (alert.getOverride().equalsIgnoreCase("administrators") && alertMgr.isAlertedUserAdmin()) {
            return true;
        }
        else if (alert.getOverride().equalsIgnoreCase("everyone")) {
            return true;
        }

        return false;
    }

    /**
     * Copies each alert type's stored state into its controls. Alerts without a registered
     * checkbox are skipped, and a checkbox implies that its combo exists, since getAlertPanel
     * creates both together.
     */
    @Override
    protected void updateFieldsFromModel() {
        AlertType[] allAlertTypes = alertMgr.getAllAlertTypes();

        for (int i = 0; i < allAlertTypes.length; i++) {
            showAlertsCheckbox = showAlertsCheckboxMap.get(allAlertTypes[i]);
            sessionIgnore = radioMap.get(allAlertTypes[i] + "sessionIgnore");
            alwaysIgnore = radioMap.get(allAlertTypes[i] + "alwaysIgnore");
            alertMethodsCombo = alertMethodComboMap.get(allAlertTypes[i]);
            ignorePane = ignorePanelMap.get(allAlertTypes[i].getName());

            if (showAlertsCheckbox != null) {
                // Hidden is checked first. For example, hidden true with session hidden false
                // gives NOT_SELECTED; hidden false with session hidden true gives
                // PARTIALY_SELECTED; both false give SELECTED.
                if (allAlertTypes[i].isHidden()) {
                    showAlertsCheckbox.setState(TristateCheckBox.State.NOT_SELECTED);
                }
                else if (allAlertTypes[i].isSessionHidden()) {
                    showAlertsCheckbox.setState(TristateCheckBox.State.PARTIALY_SELECTED);
                }
                else {
                    showAlertsCheckbox.setState(TristateCheckBox.State.SELECTED);
                }

                // The combo can be edited only for a fully shown alert the user is allowed to
                // configure.
                alertMethodsCombo.setEnabled(showAlertsCheckbox.getState() == TristateCheckBox.State.SELECTED
                        && canConfigure(allAlertTypes[i]));
                alertMethodsCombo.setSelectedItem(allAlertTypes[i].getDisplayMethod().toUpperCase());

                // Only opens the ignore pane; a pane that is already open is left open here.
                if ((ignorePane != null) && (showAlertsCheckbox.getState() != TristateCheckBox.State.SELECTED)
                        && canConfigure(allAlertTypes[i])) {
                    ignorePane.setCollapsed(false);
                }

                // The radio checks run in the opposite order to the checkbox checks, session
                // hidden first. Selecting a radio fires the session listener, which can reset the
                // checkbox state chosen above when that state is not SELECTED.
                if ((sessionIgnore != null) && (alwaysIgnore != null)) {
                    if (allAlertTypes[i].isSessionHidden()) {
                        sessionIgnore.setSelected(true);
                    }
                    else if (allAlertTypes[i].isHidden()) {
                        alwaysIgnore.setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Writes each checkbox state back onto its alert type; alert types without a checkbox are left
     * untouched.
     */
    @Override
    public void updateModelFromFields() {
        AlertType[] allAlertTypes = alertMgr.getAllAlertTypes();

        for (int i = 0; i < allAlertTypes.length; i++) {
            showAlertsCheckbox = showAlertsCheckboxMap.get(allAlertTypes[i]);
            sessionIgnore = radioMap.get(allAlertTypes[i] + "sessionIgnore");
            alwaysIgnore = radioMap.get(allAlertTypes[i] + "alwaysIgnore");
            alertMethodsCombo = alertMethodComboMap.get(allAlertTypes[i]);

            if (showAlertsCheckbox != null) {
                switch (showAlertsCheckbox.getState()) {
                    case SELECTED:
                        // The delivery method is stored only for fully shown alerts, as the
                        // upper-case combo text; in the other two states the alert keeps its
                        // previous method.
                        allAlertTypes[i].setDisplayMethod(alertMethodsCombo.getSelectedItem().toString());
                        allAlertTypes[i].setHidden(false);
                        allAlertTypes[i].setSessionHidden(false);

                        break;

                    // The two flags are set as opposites, so each state maps to exactly one of
                    // shown, always hidden or session hidden.
                    case NOT_SELECTED:
                        allAlertTypes[i].setSessionHidden(false);
                        allAlertTypes[i].setHidden(true);

                        break;

                    case PARTIALY_SELECTED:
                        allAlertTypes[i].setHidden(false);
                        allAlertTypes[i].setSessionHidden(true);

                        break;

                    default:

                        break;
                }
            }
        }
    }

    /**
     * Always returns an empty result, so this panel never reports validation errors.
     */
    @Override
    public ValidationResult validateModel() {
        return ValidationResult.EMPTY;
    }

    /**
     * Fields are copied into the alert types before saveSettings, so the save includes the current
     * choices in the panel.
     */
    public void commit() {
        updateModelFromFields();
        alertMgr.saveSettings();
    }
}
