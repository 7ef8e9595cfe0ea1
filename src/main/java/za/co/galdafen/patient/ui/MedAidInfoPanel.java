/*
 * Shows a patient's medical aid membership as six read-only labels under a title. The constructor
 * lays out a three-column grid in which a row of captions sits above each row of values, then
 * hands the patient to setPatient. setPatient stores the patient and calls refresh, which reads
 * the membership and fills every label. A label is blank when its value is missing. The labels
 * change only when setPatient or refresh runs, so a caller that edits the membership must call
 * refresh afterwards.
 */
package za.co.galdafen.patient.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;

/**
 * Read-only summary of a patient's medical aid membership: scheme, plan, option, membership
 * number, dependant number and main member. Shows blanks when there is no patient or membership.
 */
public class MedAidInfoPanel extends TitledPanel {

	private static final long serialVersionUID = 1L;

	private Patient patient;

	private final ValueLabel schemeField = new ValueLabel();
	private final ValueLabel planField = new ValueLabel();
	private final ValueLabel optionField = new ValueLabel();
	private final ValueLabel numberField = new ValueLabel();
	private final ValueLabel dependantField = new ValueLabel();
	private final ValueLabel mainMemberField = new ValueLabel();

	public MedAidInfoPanel(Patient patient) {
		super(Strings.getString("MedicalAidMembership"));
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 3));
		add(panel);

		// One constraints object serves every add; gridx stays RELATIVE, so each add on a row
		// takes the next column and only gridy changes between rows. With weightx 1, the three
		// columns share the width equally.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.left = 3;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.gridy = 0;
		panel.add(new FieldLabel(Strings.getString("MedicalAidScheme")), gbc);
		panel.add(new FieldLabel(Strings.getString("Plan")), gbc);
		panel.add(new FieldLabel(Strings.getString("Option")), gbc);
		gbc.gridy = 1;
		panel.add(schemeField, gbc);
		panel.add(planField, gbc);
		panel.add(optionField, gbc);
		gbc.gridy = 2;
		panel.add(new FieldLabel(Strings.getString("MembershipNo")), gbc);
		panel.add(new FieldLabel(Strings.getString("DependantNo")), gbc);
		panel.add(new FieldLabel(Strings.getString("MainMember")), gbc);
		gbc.gridy = 3;
		panel.add(numberField, gbc);
		panel.add(dependantField, gbc);
		panel.add(mainMemberField, gbc);

		// Runs last, so the labels are filled once they are all in the grid; a null patient leaves
		// every label blank.
		setPatient(patient);
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
		refresh();
	}

	public void refresh() {
		MedicalAidMembership m = patient == null ? null : patient.getMedicalAidMembership();
		// getScheme gives the plan's scheme, or the validation-only scheme while no plan is
		// chosen.
		schemeField.setText(m == null || m.getScheme() == null ? "" : m.getScheme().getName());
		planField.setText(m == null || m.getPlan() == null ? "" : m.getPlan().getName());
		optionField.setText(m == null || m.getOption() == null ? "" : m.getOption().getName());
		numberField.setText(m == null || m.getNumber() == null ? "" : m.getNumber());
		// Null when the patient is not on the membership, which shows as a blank dependant number.
		String dep = m == null ? null : m.getDependantNumber(patient);
		dependantField.setText(dep == null ? "" : dep);
		Patient main = m == null ? null : m.getMainMember();
		mainMemberField.setText(main == null ? "" : main.getDisplayName());
	}
}
