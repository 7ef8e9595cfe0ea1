/*
 * Builds an alert-options editor that groups every alert type under its module in collapsible
 * sections, one row per type with a Show checkbox, a display-method combo and an override combo.
 * getMainPanel builds the rows once, and the combo and checkbox helpers register each control in a
 * per-type map. refresh and commit then walk all alert types through those maps to load from, and
 * store into, AlertPracticeSettings under keys of the form practiceId.typeName.Setting.
 * Single-control fields such as alertMethodsCombo are scratch slots reassigned on every use, so
 * listeners fetch their control from the map by type instead of trusting the field.
 */
package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;

import org.jdesktop.swingx.JXCollapsiblePane;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.ModuleManager;
import za.co.galdafen.oaf.alerts.AlertManager;
import za.co.galdafen.oaf.alerts.AlertType;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ui.PracticeOptionsEditor;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TitledBorder;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.logging.LogUtils;

public class AlertOptionPanel extends JPanel implements PracticeOptionsEditor {
    private JPanel mainPanel;
    private JPanel alertPanel;
    private JXCollapsiblePane modulePanel;
    private JComboBox alertMethodsCombo;
    private JComboBox alertOverideCombo;
    private JCheckBox showAlertsCheckbox;
    /**
     * Module ids and alert types captured by getMainPanel when it builds the rows.
     */
    String[] modules;
    AlertType[] alertTypes;
    /**
     * Per-type controls. refresh and commit skip a type missing from showAlertsCheckboxMap, and
     * commit expects both combo maps to hold an entry for every type that has a checkbox.
     */
    private HashMap<AlertType, JComboBox> alertMethodComboMap = new HashMap();
    private HashMap<AlertType, JComboBox> alertOverideComboMap = new HashMap();
    private HashMap<AlertType, JCheckBox> showAlertsCheckboxMap = new HashMap();
    /**
     * Module id to its collapsible section, looked up by the toggle label's click handler.
     */
    private HashMap<String, JXCollapsiblePane> modulePanelMap = new HashMap();



    /**
     * This is the default constructor
     */
    public AlertOptionPanel() {
        super();
        // initialize has already filled the control maps, so this refresh can load saved values
        // into the rows.
        initialize();
        refresh();
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        this.setLayout(new BorderLayout(2, 2));
        this.add(getMainPanel(), BorderLayout.CENTER);
        refresh();
    }

    /**
     * Combo UI whose value area fills the whole combo. BasicComboBoxUI normally reserves room for
     * the arrow button, which this panel hides or removes.
     */
    static class InvisibleComboUi extends BasicComboBoxUI {
        public static ComponentUI createUI(JComponent c) {
            return new InvisibleComboUi();
        }

        @Override
        protected Rectangle rectangleForCurrentValue() {
            int width = comboBox.getWidth();
            int height = comboBox.getHeight();
            Insets insets = getInsets();
            // For example, a 50 by 25 combo with zero insets gets a value rectangle of 0,0,50,25.
            return new Rectangle(insets.left, insets.top, width - (insets.left + insets.right), height - (insets.top + insets.bottom));
        }
    };

    /**
     * Returns the cached display-method combo for a type, creating it on the first call. Its items
     * are the AlertManager's methods, and the ultrabold font with a low dotted underline makes it
     * read as emphasised text rather than a box.
     */
    private JComboBox getAlertMethodsCombo(final AlertType type) {
        if (alertMethodComboMap.get(type) == null) {
            alertMethodsCombo = new JComboBox();
            alertMethodsCombo.setUI((ComboBoxUI) InvisibleComboUi.createUI(alertMethodsCombo));
            alertMethodsCombo.setBorder(BorderFactory.createEmptyBorder());
            alertMethodsCombo.setPreferredSize(new Dimension(50, 25));
            alertMethodsCombo.setEditable(false);
            alertMethodsCombo.setToolTipText("Message display method");

            // Items are uppercased so they match what setAlertMethodsCombo selects and the "NONE"
            // test in commit.
            for (String method : Application.getInstance().getManager(AlertManager.class).getAlertMethods()) {
                alertMethodsCombo.addItem(method.toUpperCase());
            }

            final Map map = new Hashtable();
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD);
            map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_DOTTED);

            alertMethodsCombo.setFont(alertMethodsCombo.getFont().deriveFont(map));

            // The selected entry is drawn centred, blue on light grey, in the bold underlined
            // font. Other entries are plain labels.
            alertMethodsCombo.setRenderer(new ListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    JLabel label = new JLabel(value.toString());
                    if (isSelected == true) {
                        label.setOpaque(true);
                        label.setForeground(Color.BLUE);
                        label.setBackground(Color.LIGHT_GRAY);
                        label.setHorizontalAlignment(JLabel.CENTER);
                        label.setFont(alertMethodsCombo.getFont().deriveFont(map));
                    }
                    return label;
                }
            });

            // One rounded border instance is reused by every mouse-enter on this combo.
            final MesBorders.RoundedBorder border = new MesBorders.RoundedBorder(5);
            alertMethodsCombo.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    // The shared field may hold another type's combo, so it is re-fetched by type.
                    // The hover border is shown only while enabled, so a combo disabled through
                    // the Show checkbox stays flat.
                    alertMethodsCombo = alertMethodComboMap.get(type);
                    if (alertMethodsCombo.isEnabled() == true) {
                        alertMethodsCombo.setBorder(border);
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    alertMethodsCombo = alertMethodComboMap.get(type);
                    if (alertMethodsCombo.isEnabled() == true) {
                        alertMethodsCombo.setBorder(BorderFactory.createEmptyBorder());
                    }
                }
            });

            // Hiding the arrow button leaves only the value text visible.
            for (Component c : alertMethodsCombo.getComponents()) {
                if (c instanceof AbstractButton) {
                    c.setVisible(false);
                }
            }

            alertMethodComboMap.put(type, alertMethodsCombo);
            return alertMethodsCombo;
        }
        else {
            return alertMethodComboMap.get(type);
        }
    }

    /**
     * The value is uppercased to match the items. On a non-editable JComboBox, a non-null value
     * that is not among the items leaves the current selection unchanged.
     */
    private void setAlertMethodsCombo(Object value, final AlertType type) {
        alertMethodsCombo = alertMethodComboMap.get(type);
        if (alertMethodsCombo != null) {
            alertMethodsCombo.setSelectedItem(value == null? null : value.toString().toUpperCase());
        }
    }

    /**
     * Built like the method combo, but 100 pixels wide, with items from getAlertOverides, and with
     * the arrow button removed rather than hidden.
     */
    private JComboBox getAlertOveridesCombo(final AlertType type) {
        if (alertOverideComboMap.get(type) == null) {
            alertOverideCombo = new JComboBox();
            alertOverideCombo.setUI((ComboBoxUI) InvisibleComboUi.createUI(alertOverideCombo));
            alertOverideCombo.setBorder(BorderFactory.createEmptyBorder());
            alertOverideCombo.setPreferredSize(new Dimension(100, 25));
            alertOverideCombo.setToolTipText("Users who may override these settings");

            final Map map = new Hashtable();
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD);
            map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_DOTTED);

            alertOverideCombo.setFont(alertOverideCombo.getFont().deriveFont(map));

            alertOverideCombo.setRenderer(new ListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    JLabel label = new JLabel(value.toString());
                    if (isSelected == true) {
                        label.setOpaque(true);
                        label.setForeground(Color.BLUE);
                        label.setBackground(Color.LIGHT_GRAY);
                        label.setHorizontalAlignment(JLabel.CENTER);
                        label.setFont(alertOverideCombo.getFont().deriveFont(map));
                    }
                    return label;
                }
            });

            alertOverideCombo.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    alertOverideCombo = alertOverideComboMap.get(type);
                    if (alertOverideCombo.isEnabled() == true) {
                        // Unlike the method combo, a new rounded border is created on each
                        // mouse-enter.
                        alertOverideCombo.setBorder(new MesBorders.RoundedBorder(5));
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    alertOverideCombo = alertOverideComboMap.get(type);
                    if (alertOverideCombo.isEnabled() == true) {
                        alertOverideCombo.setBorder(BorderFactory.createEmptyBorder());
                    }
                }
            });

            for (Component c : alertOverideCombo.getComponents()) {
                if (c instanceof AbstractButton) {
                    // Removing a child while looping is safe here because getComponents returns an
                    // array that was taken before the loop began.
                    alertOverideCombo.remove(c);
                }
            }

            for (String override : Application.getInstance().getManager(AlertManager.class).getAlertOverides()) {
                alertOverideCombo.addItem(override.toUpperCase());
            }

            alertOverideComboMap.put(type, alertOverideCombo);
            return alertOverideCombo;
        }
        else {
            return alertOverideComboMap.get(type);
        }
    }

    /**
     * No uppercasing is done here. The values commit stores are already item text, and the default
     * passed by refresh is uppercase.
     */
    private void setAlertOveridesCombo(Object value, final AlertType type) {
        alertOverideCombo = alertOverideComboMap.get(type);
        if (alertOverideCombo != null)
            alertOverideCombo.setSelectedItem(value);
    }

    /**
     * Not cached. Each call makes a fresh, initially selected checkbox and replaces the type's map
     * entry, so it must be called once per type, as getAlertPanel does.
     */
    private JCheckBox getShowAlertsCheckbox(final AlertType type) {
        showAlertsCheckbox = new JCheckBox();
        showAlertsCheckbox.setText("Show");
        showAlertsCheckbox.setToolTipText("Show/Hide these alerts");
        showAlertsCheckbox.setSelected(true);
        showAlertsCheckbox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A user click enables or disables only that type's method combo. The override
                    // combo stays usable.
                    if (((JCheckBox) e.getSource()).isSelected()) {
                        alertMethodsCombo = alertMethodComboMap.get(type);
                        alertMethodsCombo.setEnabled(true);
                    }
                    else {
                        alertMethodsCombo = alertMethodComboMap.get(type);
                        alertMethodsCombo.setEnabled(false);
                    }
                }
        });
        showAlertsCheckboxMap.put(type, showAlertsCheckbox);
        return showAlertsCheckbox;
    }

    /**
     * Lays out one row that reads, for a type described as Reminder, "[x] Show Reminder  alerts as
     * POPUP Allow ADMINISTRATORS to change this". Baseline alignment keeps the labels and combos
     * level.
     */
    private JPanel getAlertPanel(AlertType type) {
        FlowLayout flowlayout = new FlowLayout(FlowLayout.LEFT);
        flowlayout.setHgap(1);
        flowlayout.setVgap(1);
        flowlayout.setAlignOnBaseline(true);
        alertPanel = new JPanel();
        alertPanel.setLayout(flowlayout);

        final Map map = new Hashtable();
        map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD);
        map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_DOTTED);

        // The two trailing spaces separate the green type name from the following label.
        String typeName = type.getDescription() + "  ";
        JLabel typeLabel = new JLabel(typeName);
        typeLabel.setForeground(new Color(8, 108, 24));
        typeLabel.setFont(typeLabel.getFont().deriveFont(map));

        alertPanel.add(getShowAlertsCheckbox(type));
        alertPanel.add(typeLabel);
        alertPanel.add(new FieldLabel(" alerts as "));
        alertPanel.add(getAlertMethodsCombo(type));
        alertPanel.add(new FieldLabel(" Allow "));
        alertPanel.add(getAlertOveridesCombo(type));
        alertPanel.add(new FieldLabel(" to change this."));

        return alertPanel;
    }

    /**
     * The toggle starts with the collapse icon, matching a section that starts expanded. Each
     * click flips the module's section and swaps the icon to show the next action.
     */
    private JLabel getToggle(final String module) {
        final JLabel toggle = new JLabel();
        toggle.setIcon(Application.getInstance().getTinyIcon("collapse.png"));
        toggle.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    modulePanel = modulePanelMap.get(module);
                    modulePanel.setCollapsed(!modulePanel.isCollapsed());
                    if (modulePanel.isCollapsed() == true) {
                        toggle.setIcon(Application.getInstance().getTinyIcon("expand.png"));
                    }
                    else {
                        toggle.setIcon(Application.getInstance().getTinyIcon("collapse.png"));
                    }
                }
        });
        return toggle;
    }

    private void setShowAlertsCheckbox(boolean value, AlertType type) {
        showAlertsCheckbox = showAlertsCheckboxMap.get(type);
        if (showAlertsCheckbox != null)
            showAlertsCheckbox.setSelected(value);
    }

    /**
     * True as soon as any alert type belongs to the module. It decides whether the module gets a
     * header row.
     */
    private boolean moduleHasAlerts(String module) {
        AlertType[] allAlertTypes = Application.getInstance().getManager(AlertManager.class).getAllAlertTypes();
        for (AlertType type : allAlertTypes) {
            if (type.getModule().equals(module)) {
                return true;
            }
        }
        return false;
    }

    private String[] getModules() {
        return GaldaFen.getInstance().getManager(ModuleManager.class).getModules();
    }

    private AlertType[] getAlertTypes() {
        return Application.getInstance().getManager(AlertManager.class).getAllAlertTypes();
    }

    /**
     * This method initializes mainPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getMainPanel() {
        // Built only once, so repeated calls return the same panel and never duplicate the
        // controls or the map entries.
        if (mainPanel == null) {

            mainPanel = new JPanel();
            mainPanel.setLayout(new VerticalLayout(false));
            mainPanel.setBorder(new CompoundBorder(new TitledBorder("Alert Options"), BorderFactory.createEmptyBorder(3, 3, 3, 3)));

            alertTypes = getAlertTypes();
            modules = getModules();
            for (int j = 0; j < modules.length; j++) {
                // Every module gets a section and a map entry, even one with no alerts. Only
                // modules with alerts get a title separator with a toggle.
                modulePanel = new JXCollapsiblePane();
                modulePanel.setLayout(new VerticalLayout());
                modulePanelMap.put(modules[j], modulePanel);

                if (moduleHasAlerts(modules[j])) {
                    JPanel jp = new JPanel(new BorderLayout());
                    jp.add(new TitleSeparator(GaldaFen.getInstance().getManager(ModuleManager.class).getModuleName(modules[j])), BorderLayout.CENTER);
                    jp.add(getToggle(modules[j]), BorderLayout.EAST);
                    mainPanel.add(jp);
                }
                for (AlertType type : alertTypes) {
                    // A type lands in the section whose module id equals the type's module.
                    if (type.getModule().equals(modules[j].toString())) {
                        alertPanel = getAlertPanel(type);
                        modulePanel.add(alertPanel);
                    }
                }
                mainPanel.add(modulePanel);
            }
        }
        return mainPanel;
    }

    /**
     * Commit is to store any changes made to the settings
     */
    @Override
    public void commit() {
        Settings settings = AlertPracticeSettings.getInstance();

        try {
            // Existing settings are loaded first so that keys not written here survive the save. A
            // load failure is logged and the commit continues.
            settings.load();
        }
        catch (IOException e) {
            LogUtils.logException(e);
        }

        Long  practiceId = Practice.getInstance().getId();
        AlertType[] allAlertTypes = Application.getInstance().getManager(AlertManager.class).getAllAlertTypes();
        for (int i = 0; i < allAlertTypes.length; i++) {
            // Types with no row on the panel are skipped.
            if (showAlertsCheckboxMap.get(allAlertTypes[i]) != null) {
                settings.putBoolean(practiceId + "." + allAlertTypes[i].getName() + ".ShowAlerts", showAlertsCheckboxMap.get(allAlertTypes[i]).isSelected());
                settings.putString(practiceId + "." + allAlertTypes[i].getName() + ".AlertOveride", alertOverideComboMap.get(allAlertTypes[i]).getSelectedItem().toString());

                // A type is hidden when its method is NONE. The next branch can also force it
                // hidden.
                allAlertTypes[i].setHidden(alertMethodComboMap.get(allAlertTypes[i]).getSelectedItem().toString().equals("NONE"));
                allAlertTypes[i].setOverride(alertOverideComboMap.get(allAlertTypes[i]).getSelectedItem().toString());

                // Example: unchecked with POPUP selected gives hidden=true, and neither the
                // AlertMethod key nor the display method is written. Checked with NONE gives
                // hidden=true, AlertMethod "NONE" and display method "none".
                if (!showAlertsCheckboxMap.get(allAlertTypes[i]).isSelected()) {
                    allAlertTypes[i].setHidden(true);
                    allAlertTypes[i].setOverride(alertOverideComboMap.get(allAlertTypes[i]).getSelectedItem().toString());
                }
                else {
                    settings.putString(practiceId + "." + allAlertTypes[i].getName() + ".AlertMethod", alertMethodComboMap.get(allAlertTypes[i]).getSelectedItem().toString());
                    allAlertTypes[i].setDisplayMethod(alertMethodComboMap.get(allAlertTypes[i]).getSelectedItem().toString().toLowerCase());
                    allAlertTypes[i].setOverride(alertOverideComboMap.get(allAlertTypes[i]).getSelectedItem().toString());
                }
            }
        }
        try {
            // A save failure is only logged, so callers of commit are not told that it failed.
            settings.save("GaldaFen Alert Settings");
        }
        catch (IOException e) {
            LogUtils.logException(e);
        }
    }

    @Override
    public void refresh() {
        Settings settings = AlertPracticeSettings.getInstance();
        try {
            settings.load();
        }
        catch (IOException e) {
            LogUtils.logException(e);
        }

        Long  practiceId = Practice.getInstance().getId();
        AlertType[] allAlertTypes = Application.getInstance().getManager(AlertManager.class).getAllAlertTypes();
        for (AlertType type : allAlertTypes) {
            if (showAlertsCheckboxMap.get(type) != null) {
                setShowAlertsCheckbox(settings.getBoolean(practiceId + "." + type.getName() + ".ShowAlerts", true), type);
                setAlertMethodsCombo(settings.getString(practiceId + "." + type.getName() + ".AlertMethod", "POPUP"), type);
                setAlertOveridesCombo(settings.getString(practiceId + "." + type.getName() + ".AlertOveride", "ADMINISTRATORS"), type);
            }
        }
    }

    @Override
    public JComponent getComponent() {
        // The panel serves as its own editor component.
        return this;
    }

}
