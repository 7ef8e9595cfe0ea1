/*
 * Header panel for a bill's script screen. It shows the patient's name and age, the medical aid
 * scheme, plan and option, the account, today's date as the script date, the doctor with an MP
 * number, and an acute or chronic choice. The constructor builds and lays out every component
 * before it calls the inherited refresh. updateFieldsFromModel copies bill data into those
 * components, while updateModelFromFields writes only the chosen doctor back to the bill.
 * Switching between acute and chronic fires an "isChronic" property change to registered
 * listeners, and plugins can add their own components beside the two radio buttons when the group
 * is first built.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ScriptHeaderValidation;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.CompletionTask;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.RadioButtonGroupPanel;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ui.DoctorLookup;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

@SuppressWarnings("serial")
final class ScriptPatientHeaderPanel extends DefaultValidatingPanel {

    /**
     * The bill whose details are shown; setBill replaces it, and setDoctor is the only write this
     * panel makes to it.
     */
    private Bill bill;
    private ValueLabel nameField;
    private ValueLabel ageField;
    private ValueLabel medAidField;
    private ValueLabel accField;
    private ValueLabel accNoField;
    private ValueLabel scriptDateField;
    private ValueLabel drField;
    private ValueLabel mpField;

    /**
     * Both buttons are created lazily by their getters, and the group's action handler clears the
     * other button when one is chosen.
     */
    private JRadioButton scriptAcuteRadio;
    private JRadioButton scriptChronicRadio;
    private JCheckBox scriptChronicWithApplicationCheck;

    private RadioButtonGroupPanel scriptTypeGroup;

    /**
     * Free-text doctor name typed by the user; its DoctorLookup maps the text back to a doctor key
     * in updateModelFromFields.
     */
    private JTextField doctorText;
    private DoctorLookup docLookup;
    /**
     * Used by validateModel; setBill hands it each new bill so the panel and the validation check
     * the same bill.
     */
    private ScriptHeaderValidation validation;

    /**
     * Set once the plugin loader has run, even when it failed, so plugin components are never
     * added a second time.
     */
    private boolean pluginsLoaded = false;

    public ScriptPatientHeaderPanel(Bill argBill, ScriptHeaderValidation argValidation) {
	super();
	bill = argBill;
	validation = argValidation;
	// initialize creates every field that updateFieldsFromModel writes to, so it has to run before
	// refresh.
	initialize();
	refresh();
    }

    private void initialize() {

	// set the layout
	setLayout(new GridBagLayout());

	// create the patient information components
	JLabel patientLabel = new JLabel(Strings.getString("Patient"));
	nameField = new ValueLabel();
	nameField.setColumns(32);
	ageField = new ValueLabel();
	ageField.setHighlight(2);
	ageField.setHorizontalAlignment(SwingConstants.CENTER);
	ageField.setColumns(5);
	medAidField = new ValueLabel();
	medAidField.setHighlight(2);
	medAidField.setColumns(34);

	// create the account information components
	JLabel accountLabel = new JLabel(Strings.getString("Account"));
	accField = new ValueLabel();
	accField.setHighlight(0);
	accField.setColumns(32);
	accNoField = new ValueLabel();
	accNoField.setHorizontalAlignment(SwingConstants.CENTER);
	accNoField.setHighlight(0);
	accNoField.setColumns(7);

	// create the doctor information components
	JLabel doctorLabel = new JLabel(Strings.getString("Doctor"));
	drField = new ValueLabel();
	drField.setHighlight(0);
	drField.setColumns(20);
	mpField = new ValueLabel();
	mpField.setHorizontalAlignment(SwingConstants.CENTER);
	mpField.setHighlight(0);
	mpField.setColumns(5);

	// create the layout for the patient information components
	GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	// Label columns get weight 0.1 and value columns get weight 1, so most extra width goes to
	// columns 1 and 3; GridBagLayout uses the largest weight in a column, so column 3 stays at 1
	// even though its row 2 cell asks for 0.1.
	gridBagConstraints1.weightx = 0.1D;
	gridBagConstraints1.anchor = GridBagConstraints.EAST;
	gridBagConstraints1.insets = new Insets(0, 0, 0, 1);
	gridBagConstraints1.gridwidth = 1;
	gridBagConstraints1.gridy = 0;
	GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
	gridBagConstraints2.gridx = 1;
	gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints2.weightx = 1D;
	// The one-pixel bottom inset separates the name from the account name below it in column 1.
	gridBagConstraints2.insets = new Insets(0, 0, 1, 1);
	gridBagConstraints2.gridwidth = 1;
	gridBagConstraints2.gridy = 0;
	gridBagConstraints2.anchor = GridBagConstraints.EAST;
	GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
	gridBagConstraints3.gridx = 2;
	gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints3.weightx = 0.1D;
	gridBagConstraints3.insets = new Insets(0, 0, 0, 1);
	gridBagConstraints3.gridwidth = 1;
	gridBagConstraints3.gridy = 0;
	gridBagConstraints3.anchor = GridBagConstraints.EAST;
	GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
	gridBagConstraints5.gridx = 3;
	gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints5.weightx = 1D;
	gridBagConstraints5.insets = new Insets(0, 0, 0, 1);
	gridBagConstraints5.gridwidth = 1;
	gridBagConstraints5.gridy = 0;
	gridBagConstraints5.anchor = GridBagConstraints.EAST;

	// create the layout for the account information components
	GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
	gridBagConstraints6.gridx = 0;
	gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints6.weightx = 0.1D;
	gridBagConstraints6.insets = new Insets(0, 0, 0, 1);
	gridBagConstraints6.gridwidth = 1;
	gridBagConstraints6.gridy = 1;
	gridBagConstraints6.anchor = GridBagConstraints.EAST;
	GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
	gridBagConstraints7.gridx = 1;
	gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints7.weightx = 1D;
	gridBagConstraints7.insets = new Insets(0, 0, 1, 1);
	gridBagConstraints7.gridwidth = 1;
	gridBagConstraints7.gridy = 1;
	gridBagConstraints7.anchor = GridBagConstraints.EAST;
	GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
	gridBagConstraints8.gridx = 2;
	gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints8.weightx = 0.1D;
	gridBagConstraints8.insets = new Insets(0, 0, 0, 1);
	gridBagConstraints8.gridwidth = 1;
	gridBagConstraints8.gridy = 1;
	gridBagConstraints8.anchor = GridBagConstraints.EAST;
	GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
	gridBagConstraints10.gridx = 3;
	gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints10.weightx = 1D;
	gridBagConstraints10.insets = new Insets(0, 0, 0, 0);
	gridBagConstraints10.gridwidth = 1;
	gridBagConstraints10.gridy = 1;
	gridBagConstraints10.anchor = GridBagConstraints.EAST;

	// create the layout for the doctor information components
	GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
	gridBagConstraints11.gridx = 0;
	gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints11.weightx = 0.1D;
	gridBagConstraints11.insets = new Insets(0, 0, 0, 1);
	gridBagConstraints11.gridwidth = 1;
	gridBagConstraints11.gridy = 2;
	gridBagConstraints11.anchor = GridBagConstraints.EAST;
	GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
	gridBagConstraints12.gridx = 1;
	gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints12.weightx = 1D;
	gridBagConstraints12.insets = new Insets(0, 0, 0, 1);
	gridBagConstraints12.gridwidth = 1;
	gridBagConstraints12.gridy = 2;
	gridBagConstraints12.anchor = GridBagConstraints.EAST;
	GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
	gridBagConstraints13.gridx = 2;
	gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints13.weightx = 0.1D;
	gridBagConstraints13.insets = new Insets(0, 0, 0, 1);
	gridBagConstraints13.gridwidth = 1;
	gridBagConstraints13.gridy = 2;
	gridBagConstraints13.anchor = GridBagConstraints.EAST;
	GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
	gridBagConstraints15.gridx = 3;
	gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints15.weightx = 0.1D;
	gridBagConstraints15.insets = new Insets(0, 0, 0, 1);
	gridBagConstraints15.gridwidth = 1;
	gridBagConstraints15.gridy = 2;
	gridBagConstraints15.anchor = GridBagConstraints.EAST;

	// add the patient, account and doctor information components to the panel
	add(patientLabel, gridBagConstraints1);
	add(nameField, gridBagConstraints2);
	add(ageField, gridBagConstraints3);
	add(medAidField, gridBagConstraints5);
	add(accountLabel, gridBagConstraints6);
	add(accField, gridBagConstraints7);
	add(accNoField, gridBagConstraints8);
	// getScriptDatePanel also assigns scriptDateField, so this call must happen before anything
	// sets the script date.
	add(getScriptDatePanel(), gridBagConstraints10);
	add(doctorLabel, gridBagConstraints11);
	add(getDoctorText(), gridBagConstraints12);
	add(getMpField(), gridBagConstraints13);
	// Building the group here also triggers the one-time plugin load, so plugin components end up
	// in the doctor row's last cell.
	add(getScriptTypeRadioGroup(), gridBagConstraints15);

    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
	super.addPropertyChangeListener(listener);

    }

    /**
     * Selected when created, so a new panel starts as acute until updateFieldsFromModel finds a
     * chronic item.
     */
    private JRadioButton getScriptAcuteRadio() {
	if (scriptAcuteRadio == null) {
	    scriptAcuteRadio = new JRadioButton("Acute");
	    scriptAcuteRadio.setSelected(true);
	}
	return scriptAcuteRadio;
    }

    private JRadioButton getScriptChronicRadio() {
	if (scriptChronicRadio == null) {
	    scriptChronicRadio = new JRadioButton("Chronic");
	    scriptChronicRadio.setSelected(false);
	}
	return scriptChronicRadio;
    }

    /**
     * Returns the shared group and builds it on the first call.
     */
    private RadioButtonGroupPanel getScriptTypeRadioGroup() {

	if (scriptTypeGroup == null) {
	    scriptTypeGroup = new RadioButtonGroupPanel() {

		@Override
		protected void fireActionEvent(ActionEvent event) {
		    // Only the "Acute" and "Chronic" commands are handled: the opposite button is cleared,
		    // "isChronic" fires, and then the event goes on to the group's own listeners; a null
		    // event or any other command is neither forwarded nor turned into a property change.
		    if (event != null
			    && ("Chronic".equals(event.getActionCommand()) || "Acute".equals(event.getActionCommand()))) {
			if ("Chronic".equals(event.getActionCommand())) {
			    scriptAcuteRadio.setSelected(false);
			    // The old and new values always differ (false to true here, true to false for
			    // Acute), so listeners are notified on every click.
			    ScriptPatientHeaderPanel.this.firePropertyChange("isChronic", false, true);
			} else if ("Acute".equals(event.getActionCommand())) {
			    scriptChronicRadio.setSelected(false);
			    ScriptPatientHeaderPanel.this.firePropertyChange("isChronic", true, false);
			}
			super.fireActionEvent(event);
		    }
		}
	    };
	    // The two fixed buttons are added before any plugin components, so they always come first
	    // in the group.
	    scriptTypeGroup.add(getScriptAcuteRadio());
	    scriptTypeGroup.add(getScriptChronicRadio());

	    // The field is assigned above before this call, so when the loader calls
	    // getScriptTypeRadioGroup again it gets the existing group back instead of building
	    // another.
	    if (!pluginsLoaded) {
		loadPluginAddionalScriptActions();
	    }
	}
	return scriptTypeGroup;

    }

    /**
     * This method initializes doctorText
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getDoctorText() {
	if (doctorText == null) {
	    doctorText = new JTextField();
	    doctorText.setDocument(new UppercaseDocument(48));
	    doctorText.setColumns(21);
	    // Attaches a lookup list to the text field and widens its first column to 170 pixels.
	    docLookup = DoctorLookup.attachDoctorLookup(doctorText, 0, 0, 300, 100);
	    docLookup.setColumnWidth(0, 170);
	    doctorText.putClientProperty("infotext", "DoctorInfoText");
	    initializeValidatingComponent(doctorText, "scriptValidation.doctor", true);
	}
	return doctorText;
    }

    /**
     * Copies the bill into the display fields; the script date is always the current date and is
     * not read from the bill.
     */
    protected void updateFieldsFromModel() {

	Patient patient = bill.getPatient();
	AdditionalBillDetails additionalDetails = null;

	// If reading additional details throws IOException, the error is shown to the user and the
	// name and age fall back to the patient record.
	try {
	    additionalDetails = bill.getAdditionalDetails();
	} catch (IOException ioe) {
	    GaldaFen.showException(ioe);
	}

	// When additional details exist, their name and date of birth take the place of the patient's
	// own for this bill.
	if (additionalDetails != null) {
	    nameField.setText(additionalDetails.getPatientName());
	    ageField.setText(Utils.dateToAgeString(additionalDetails.getPatientDOB()));
	} else {
	    nameField.setText(patient.getShortDisplayName());
	    ageField.setText(Utils.dateToAgeString(patient.getDateOfBirth()));
	}

	// Expects the bill to have an option whose plan and scheme are set, since each level is
	// dereferenced without a check.
	Option medOption = bill.getMedicalAidOption();
	Plan plan = medOption.getPlan();
	Scheme scheme = plan.getScheme();

	String medAidText;

	String planName = plan.getName();

	// The plan and scheme names are added only when they are not already at the start of the next
	// name. For example, scheme "Alpha", plan "Core" and option "Core Plus" give "Core Plus" here
	// and then "Alpha Core Plus" below, while plan "Alpha Core" would skip the scheme prefix.
	if (medOption.getName().startsWith(planName)) {

	    medAidText = medOption.getName();

	} else {

	    medAidText = planName + " " + medOption.getName();

	}

	if (!plan.getName().startsWith(scheme.getName())) {
	    medAidText = scheme.getName() + " " + medAidText;
	}

	medAidField.setText(medAidText);
	Account account = bill.getAccount();

	String accountName = null;
	String accountNumber = null;
	// A bill with no account leaves both account fields blank, so values from a previous bill are
	// not left on screen.
	if (account == null) {
	    accountName = "";
	    accountNumber = "";
	} else {

	    accountName = account.getName();
	    accountNumber = Long.toString(account.getNumber());

	}

	accField.setText(accountName);
	accNoField.setText(accountNumber);

	Date scriptDate = new Date();
	scriptDateField.setText(Utils.dateToString(scriptDate));

	Doctor doctor = bill.getDoctor();
	// A bill with no doctor clears both the doctor text and the MP number.
	if (doctor != null) {
	    doctorText.setText(doctor.getName());
	    mpField.setText(doctor.getMpNumber());
	} else {
	    doctorText.setText("");
	    mpField.setText("");
	}

	// A chronic script item on the bill selects Chronic; otherwise Acute is selected.
	if (bill.getChronicScriptItem() != null) {
	    getScriptChronicRadio().setSelected(true);
	} else {
	    getScriptAcuteRadio().setSelected(true);
	}

    }

    /**
     * Writes only the doctor back to the bill; every other field on this panel is display-only.
     */
    public void updateModelFromFields() {

	// The trimmed text goes to the lookup, which returns a Long doctor key or null when nothing
	// matches.
	Long key = (Long) docLookup.getKey(doctorText.getText().trim());
	if (key != null) {
	    Doctor doctor = Practice.getInstance().getDoctor(key.longValue());
	    bill.setDoctor(doctor);
	} else {
	    // With no key the bill keeps its doctor and the text is reset to that doctor's name, or
	    // cleared, so unrecognised input is thrown away.
	    doctorText.setText((bill.getDoctor() != null ? bill.getDoctor().getName() : ""));
	}

    }

    @Override
    public ValidationResult validateModel() {
	// Falls back to the inherited validation only when the constructor was given no validation.
	return validation == null ? super.validateModel() : validation.validate();
    }

    private ValueLabel getMpField() {
	if (mpField == null) {
	    mpField = new ValueLabel();
	    mpField.setHorizontalAlignment(SwingConstants.CENTER);
	}
	return mpField;
    }

    /**
     * Builds a new panel and reassigns scriptDateField on every call, so it is called once, from
     * initialize.
     */
    private JPanel getScriptDatePanel() {

	JPanel scriptDatePanel = new JPanel();
	scriptDatePanel.setLayout(new GridBagLayout());

	ValueLabel scriptDateLabel = new ValueLabel(Strings.getString("scriptDate"));
	// The label is shown in bold to set it apart from the date value beside it.
	scriptDateLabel.setFont(scriptDateLabel.getFont().deriveFont(Font.BOLD));
	scriptDateLabel.setHighlight(0);
	scriptDateLabel.setColumns(6);

	scriptDateField = new ValueLabel();
	scriptDateField.setHorizontalAlignment(SwingConstants.LEFT);
	scriptDateField.setHighlight(0);
	scriptDateField.setColumns(25);

	GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints1.weightx = 0.1D;
	gridBagConstraints1.anchor = GridBagConstraints.EAST;
	gridBagConstraints1.insets = new Insets(0, 0, 0, 0);
	gridBagConstraints1.gridwidth = 1;
	gridBagConstraints1.gridy = 0;

	GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
	gridBagConstraints2.gridx = 1;
	gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints2.weightx = 1.0D;
	gridBagConstraints2.insets = new Insets(0, 0, 0, 0);
	gridBagConstraints2.gridwidth = 1;
	gridBagConstraints2.gridy = 0;
	gridBagConstraints2.anchor = GridBagConstraints.EAST;

	scriptDatePanel.add(scriptDateLabel, gridBagConstraints1);
	scriptDatePanel.add(scriptDateField, gridBagConstraints2);

	return scriptDatePanel;
    }

    public Patient getPatient() {
	return bill.getPatient();
    }

    /**
     * Requires a non-null validation, which is told about the new bill before refresh redisplays
     * it.
     */
    public void setBill(Bill argBill) {

	bill = argBill;
	validation.setBill(bill);
	refresh();
    }

    /**
     * Puts keyboard focus in the doctor field, which the constructor has already created.
     */
    public void activate() {
	doctorText.requestFocus();
    }

    /**
     * Reads the extensions connected to the "completionTask" point of plugin
     * "za.co.galdafen.plugin.core". Each extension's "class" parameter is loaded through its
     * declaring plugin's class loader and created with its no-argument constructor. If the task's
     * component is present, it is added to the script type group.
     */
    private void loadPluginAddionalScriptActions() {

	try {

	    PluginManager pluginManager = GaldaFen.getInstance().getPluginManager();
	    Collection<Extension> connectedExtensions = pluginManager.getRegistry()
		    .getExtensionPoint("za.co.galdafen.plugin.core", "completionTask").getConnectedExtensions();

	    for (Extension extension : connectedExtensions) {

		Extension.Parameter className = extension.getParameter("class");
		CompletionTask task = null;
		PluginClassLoader classLoader = pluginManager.getPluginClassLoader(extension
			.getDeclaringPluginDescriptor());

		// Extensions without a "class" parameter are skipped.
		if (className != null) {

		    try {

			Class<?> clazz = classLoader.loadClass(className.valueAsString());
			task = (CompletionTask) clazz.newInstance();

			if (task != null && task.getTaskComponent() != null) {
			    getScriptTypeRadioGroup().add(task.getTaskComponent());
			}

		    } catch (Exception e) {
			// A failure in one extension is logged and the loop moves on to the next.
			LogUtils.logException(e);
		    }

		}

	    }

	} catch (Exception e) {
	    // A failure to read the registry is logged, and the panel keeps just the two fixed
	    // buttons.
	    LogUtils.logException(e);
	} finally {
	    // Set in finally, so the load is never retried, whether or not it succeeded.
	    pluginsLoaded = true;
	}

    }

}
