package za.co.galdafen.reporting;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import za.co.galdafen.reports.common.AgeAnalysisSettings;
import za.co.galdafen.reports.common.Settings;

/**
 * The extra details an age analysis can print under each account (address, phone numbers,
 * medical aid details, file reference, account notes and payment details). The age analysis
 * panels show it in their extras section and pass their settings through it.
 */
public class SubReportPanel extends JPanel {
	private JCheckBox showAddressCheck;
	private JCheckBox showPhoneCheck;
	private JCheckBox showMedAidDetailsCheck;
	private JCheckBox showFileRefCheck;
	private JCheckBox showAccountNotesCheck;
	private JCheckBox printPaymentDetailsCheck;

	public SubReportPanel() {
		super();
		initialize();
	}

	private void initialize() {
		// Zero rows lets the grid grow as needed with two columns. The six boxes fill three rows,
		// left to right, in the order they are added.
		setLayout(new GridLayout(0, 2, 4, 2));
		setOpaque(false);
		add(showAddressCheck = new JCheckBox("Show Address"));
		add(showPhoneCheck = new JCheckBox("Show Phone Numbers"));
		add(showMedAidDetailsCheck = new JCheckBox("Show Medical Aid Details"));
		add(showFileRefCheck = new JCheckBox("Show File Reference"));
		add(showAccountNotesCheck = new JCheckBox("Show Account Notes"));
		add(printPaymentDetailsCheck = new JCheckBox("Show Payment Details"));
	}

	/**
	 * Despite the name, this writes the six check box states into the given settings object, which
	 * must not be null.
	 */
	public void getAgeAnalysisSettings(AgeAnalysisSettings settings) {
		settings.setShowAddress(showAddressCheck.isSelected());
		settings.setShowPhone(showPhoneCheck.isSelected());
		settings.setShowMedAidDetails(showMedAidDetailsCheck.isSelected());
		settings.setShowFileRef(showFileRefCheck.isSelected());
		settings.setShowAccountNotes(showAccountNotesCheck.isSelected());
		settings.setPrintPaymentDetails(printPaymentDetailsCheck.isSelected());
	}

	/**
	 * Stores the check boxes and the name of the report the settings belong to.
	 */
	public void saveSettings(Settings settings, String reportName) {
		// Each key is the field name of its check box. refreshSettings reads the same keys, so
		// renaming a key here stops saved settings from loading.
		settings.setString("reportName", reportName);
		settings.setBoolean("showAddressCheck", showAddressCheck.isSelected());
		settings.setBoolean("showPhoneCheck", showPhoneCheck.isSelected());
		settings.setBoolean("showMedAidDetailsCheck", showMedAidDetailsCheck.isSelected());
		settings.setBoolean("showFileRefCheck", showFileRefCheck.isSelected());
		settings.setBoolean("showAccountNotesCheck", showAccountNotesCheck.isSelected());
		settings.setBoolean("printPaymentDetailsCheck", printPaymentDetailsCheck.isSelected());
	}

	/**
	 * Reads back the six keys written by saveSettings. The report name is not read here.
	 */
	public void refreshSettings(Settings settings) {
		showAddressCheck.setSelected(settings.getBoolean("showAddressCheck"));
		showPhoneCheck.setSelected(settings.getBoolean("showPhoneCheck"));
		showMedAidDetailsCheck.setSelected(settings.getBoolean("showMedAidDetailsCheck"));
		showFileRefCheck.setSelected(settings.getBoolean("showFileRefCheck"));
		showAccountNotesCheck.setSelected(settings.getBoolean("showAccountNotesCheck"));
		printPaymentDetailsCheck.setSelected(settings.getBoolean("printPaymentDetailsCheck"));
	}
}
