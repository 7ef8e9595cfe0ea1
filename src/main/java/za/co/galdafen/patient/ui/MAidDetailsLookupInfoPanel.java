/*
 * Shows a patient's medical aid details as read-only caption and value pairs on a rounded panel:
 * scheme, membership number, main member, dependant number and patient ID. The constructor builds
 * the grid once. setPatient can then be called as often as needed to refill the value labels from
 * a Patient and its MedicalAidMembership. A null patient, or one without a membership, blanks the
 * membership values, while the ID value depends only on the patient.
 */
package za.co.galdafen.patient.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.RoundedPanel;

class MAidDetailsLookupInfoPanel extends RoundedPanel {

	/**
	 * Passed to setHighlight on the panel and on all five caption labels, so they share one
	 * highlight setting.
	 */
	private static final int HIGHLIGHT = 0;
	private ValueLabel schemeLabel = null;
	private ValueLabel schemeField = null;
	private ValueLabel memberNoLabel = null;
	private ValueLabel memberNoField = null;
	private ValueLabel mainMemberLabel = null;
	private ValueLabel mainMemberField = null;
	private ValueLabel depNoLabel = null;
	private ValueLabel depNoField = null;
	private ValueLabel patIdLabel = null;
	private ValueLabel patIdField = null;

	/**
	 * This is the default constructor
	 */
	public MAidDetailsLookupInfoPanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {

		depNoField = new ValueLabel();
		depNoLabel = new ValueLabel();
		mainMemberField = new ValueLabel();
		mainMemberLabel = new ValueLabel();
		memberNoField = new ValueLabel();
		memberNoLabel = new ValueLabel();
		schemeField = new ValueLabel();
		patIdLabel = new ValueLabel();
		patIdField = new ValueLabel();
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		schemeLabel = new ValueLabel();

		// Row 0 holds Scheme and Membership No, and row 1 holds Main Member and Dep. No; each
		// caption sits in an even column with its value in the next column.
		this.setLayout(new GridBagLayout());
		this.setHighlight(HIGHLIGHT);
		schemeLabel.setText("Scheme");
		schemeLabel.setHighlight(HIGHLIGHT);
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 0;
		gridBagConstraints3.insets = new Insets(0, 0, 2, 2);
		gridBagConstraints3.anchor = GridBagConstraints.WEST;
		gridBagConstraints4.gridx = 1;
		gridBagConstraints4.gridy = 0;
		gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
		// This is the only non-zero weightx, so column 1 (scheme and main member values) absorbs
		// all extra width when the panel grows.
		gridBagConstraints4.weightx = 1.0;
		gridBagConstraints4.insets = new Insets(0, 0, 0, 3);
		// Main member and dependant number get no column count; they are only stretched to their
		// cells by HORIZONTAL fill.
		schemeField.setColumns(20);
		gridBagConstraints5.gridx = 2;
		gridBagConstraints5.gridy = 0;
		gridBagConstraints5.insets = new Insets(0, 0, 0, 2);
		memberNoLabel.setText("Membership No");
		memberNoLabel.setHighlight(HIGHLIGHT);
		gridBagConstraints6.gridx = 3;
		gridBagConstraints6.gridy = 0;
		memberNoField.setColumns(15);
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 1;
		gridBagConstraints7.anchor = GridBagConstraints.WEST;
		gridBagConstraints7.insets = new Insets(0, 0, 0, 2);
		mainMemberLabel.setText("Main Member");
		mainMemberLabel.setHighlight(HIGHLIGHT);
		gridBagConstraints8.gridx = 1;
		gridBagConstraints8.gridy = 1;
		gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints8.insets = new Insets(0, 0, 0, 3);
		gridBagConstraints9.gridx = 2;
		gridBagConstraints9.gridy = 1;
		gridBagConstraints9.anchor = GridBagConstraints.WEST;
		depNoLabel.setText("Dep. No");
		depNoLabel.setHighlight(HIGHLIGHT);
		gridBagConstraints10.gridx = 3;
		gridBagConstraints10.gridy = 1;
		gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
		patIdLabel.setText("Pat Id");
		patIdLabel.setHighlight(HIGHLIGHT);
		patIdField.setColumns(11);
		gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
		this.add(schemeLabel, gridBagConstraints3);
		this.add(schemeField, gridBagConstraints4);
		this.add(memberNoLabel, gridBagConstraints5);
		this.add(memberNoField, gridBagConstraints6);
		this.add(mainMemberLabel, gridBagConstraints7);
		this.add(mainMemberField, gridBagConstraints8);
		this.add(depNoLabel, gridBagConstraints9);
		this.add(depNoField, gridBagConstraints10);
		// gridBagConstraints12 and 11 keep the default RELATIVE gridx and gridy, so GridBagLayout
		// places each pat-ID component after the component added just before it rather than at a
		// fixed cell.
		this.add(patIdLabel, gridBagConstraints12);
		this.add(patIdField, gridBagConstraints11);
	}

	/**
	 * The dependant number is requested from the membership with this patient passed in, so the
	 * result is specific to the patient shown.
	 */
	void setPatient(Patient pat) {
		MedicalAidMembership memb = (pat == null) ? null : pat
				.getMedicalAidMembership();
		if (memb == null) {
			schemeField.setText("");
			memberNoField.setText("");
			mainMemberField.setText("");
			depNoField.setText("");
		} else {
			// Scheme name and main member display name fall back to "" when those objects are
			// null; the membership number and dependant number are shown exactly as returned.
			schemeField.setText((memb.getScheme() == null) ? "" : memb
					.getScheme().getName());
			memberNoField.setText(memb.getNumber());
			mainMemberField
					.setText((memb.getMainMember() == null) ? "" : memb
							.getMainMember().getDisplayName());
			depNoField.setText(memb.getDependantNumber(pat));
		}
		// This is set outside the membership branch, so a patient without medical aid still shows
		// its ID number.
		patIdField.setText((pat == null) ? "" : pat.getIdNumber());
	}
}
