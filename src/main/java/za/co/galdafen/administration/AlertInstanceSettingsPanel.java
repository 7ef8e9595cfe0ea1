/*
 * Sub-panel in the practice options editor for per-instance alert settings: an "Ignore Alerts"
 * checkbox, two radio buttons for how to ignore, and a combo box of alert display methods. The
 * components are created lazily through getters called while the settings panel is built. The
 * checkbox listener and updateFieldsFromModel both go through allowEdits, which switches between
 * the radio buttons and the combo box.
 */
package za.co.galdafen.administration;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.CompoundBorder;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.alerts.AlertManager;
import za.co.galdafen.oaf.components.ValidatingSubPanel;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.practice.ui.PracticeOptionsEditor;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.TitledBorder;

public class AlertInstanceSettingsPanel extends ValidatingSubPanel implements
		PracticeOptionsEditor {
	private JPanel configPanel;
	private JComboBox alertMethods;
	private JCheckBox ignoreAlerts;
	private ButtonGroup ignorePrefs;
	private JPanel ignorePrefsPanel;
	private JRadioButton sessionIgnore;
	private JRadioButton alwaysIgnore;

	public AlertInstanceSettingsPanel() {
		initialize();
		refresh();
	}

	private void initialize() {
		setLayout(new BorderLayout(2, 2));
		add(getAlertSettingsPanel());
		refresh();
	}

	private ButtonGroup getIgnorePrefs() {
		if (ignorePrefs == null) {
			ignorePrefs = new ButtonGroup();
			ignorePrefs.add(getSessionIgnore());
			ignorePrefs.add(getAlwaysIgnore());
		}
		return ignorePrefs;
	}

	private JRadioButton getSessionIgnore() {
		if (sessionIgnore == null) {
			sessionIgnore = new JRadioButton();
			sessionIgnore.setText("Ignore for session");
		}
		return sessionIgnore;
	}

	private JRadioButton getAlwaysIgnore() {
		if (alwaysIgnore == null) {
			alwaysIgnore = new JRadioButton();
			alwaysIgnore.setText("Always ignore");
		}
		return alwaysIgnore;
	}

	private JComboBox getAlertMethodsCombo() {
		if (alertMethods == null) {
			alertMethods = new JComboBox();
			// Fills the combo with every method name known to the application's AlertManager,
			// shown in uppercase.
			for (String method : Application.getInstance().getManager(
					AlertManager.class).getAlertMethods()) {
				alertMethods.addItem(method.toUpperCase());
			}
			alertMethods.setPreferredSize(new Dimension(125, 20));
		}
		return alertMethods;
	}

	private JCheckBox getIgnoreAlertsCheckbox() {
		if (ignoreAlerts == null) {
			ignoreAlerts = new JCheckBox();
			ignoreAlerts.setText("Ignore Alerts");
			ignoreAlerts.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Checking the box locks the method combo and enables the radio buttons.
					// Unchecking does the reverse.
					if (((JCheckBox) e.getSource()).isSelected()) {
						allowEdits(false);
					} else {
						allowEdits(true);
					}
				}
			});
		}
		return ignoreAlerts;
	}

	/**
	 * With e true, the combo is enabled and editable and both radio buttons are disabled. With
	 * false, the reverse holds. Each call reselects "Ignore for session", so toggling discards an
	 * earlier "Always ignore" choice. The components must already exist, which
	 * getAlertSettingsPanel ensures.
	 */
	private void allowEdits(Boolean e) {
		alertMethods.setEnabled(e);
		alertMethods.setEditable(e);

		sessionIgnore.setEnabled(!e);
		sessionIgnore.setSelected(true);

		alwaysIgnore.setEnabled(!e);
	}

	private void setIgnoreAlertsCheckbox(boolean state) {
		ignoreAlerts.setSelected(state);
	}

	private JPanel getAlertSettingsPanel() {
		if (configPanel == null) {
			configPanel = new JPanel();
			ColumnLayout layout = new ColumnLayout(2);
			configPanel.setLayout(layout);
			configPanel.setBorder(new CompoundBorder(new TitledBorder(
					"Alert Settings (INSTANCE)"), BorderFactory.createEmptyBorder(3,
					3, 3, 3)));

			configPanel.add(getIgnoreAlertsCheckbox());
			// In the two-column layout, this empty label fills the second cell, so the radio
			// buttons start on a new row.
			configPanel.add(new FieldLabel(""));

			// groups the two radio buttons; the group itself is not a component
			getIgnorePrefs();
			configPanel.add(getSessionIgnore());
			configPanel.add(getAlwaysIgnore());

			configPanel.add(new FieldLabel("Method to display alerts  "));
			configPanel.add(getAlertMethodsCombo());
		}
		return configPanel;
	}

	@Override
	public void commit() {
	}

	@Override
	public JComponent getComponent() {
		return null;
	}

	protected void updateFieldsFromModel() {
		// Enables editing exactly when the checkbox is unchecked.
		allowEdits(!ignoreAlerts.isSelected());
	}

	public void updateModelFromFields() {
	}

	@Override
	public ValidationResult validateModel() {
		return null;
	}
}
