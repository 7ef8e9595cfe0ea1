/*
 * Modal dialog for editing or creating a referring doctor, or an assistant when the assistant flag
 * is set. Construction builds the panels lazily, then refresh copies an existing doctor's values
 * into the three fields. On focus changes the per-field validators only capture trimmed text into
 * the mpNumber, name and practiceNo fields. The update and new handlers run them again as a final
 * check, reject an MP number held by another doctor and a practice number whose length is not 0, 7
 * or 13, then write the doctor and close. Callers read isCancelled and getReferringDoctor once the
 * dialog returns.
 */
package za.co.galdafen.practice.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.common.MPNumber;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

@SuppressWarnings("serial")
public class ReferringDoctorDialog extends JDialog {


	/**
	 * The doctor being edited; when null, only the new and cancel buttons are shown. Saving as new
	 * replaces it with a fresh object.
	 */
	private ReferringDoctor referringDoctor;

	// This field indicates whether the dialog is for an assistant
	private boolean assistant = false;
	
	// This field indicates whether the dialog is cancelled
	private boolean cancelled = true;
	
	/**
	 * Trimmed field values captured by the validate methods; the action handlers read these, so
	 * validateAll must run before they are used.
	 */
	private String mpNumber;
	private String name;
	private String practiceNo;
	
	private JPanel mainPanel;
	private JPanel detailPanel;
	private JPanel buttonPanel;
	private JTextField mpNoField;
	private JTextField nameField;
	private JTextField pracNoField;
	private JButton updateButton;
	private JButton newButton;
	private JButton cancelButton;
	
	public ReferringDoctorDialog(ReferringDoctor r) {
		// Modal with the main frame as owner, so showing it blocks the caller until the dialog is
		// disposed.
		super(GaldaFen.getMainFrame(), true);

		referringDoctor = r;
		// initialize must run before refresh, which writes into fields that the panel construction
		// creates.
		initialize();
		pack();
		setLocationRelativeTo(getParent());
		refresh();
	}

	public ReferringDoctorDialog(ReferringDoctor r, boolean assistant) {
		super(GaldaFen.getMainFrame(), true);
		referringDoctor = r;
		// Set before initialize, because the title and the new-button label are chosen from it
		// while the UI is built.
		this.assistant = assistant;
		initialize();
		pack();
		setLocationRelativeTo(getParent());
		refresh();
	}
	/**
	 * Displays details of referring doctor, if we have a doctor.
	 */
	private void refresh() {
		if (referringDoctor != null) {
			mpNoField.setText(referringDoctor.getMpNumber());
			nameField.setText(referringDoctor.getName());
			pracNoField.setText(referringDoctor.getPracticeNo());

			// Update is disabled when the doctor reports isNew, leaving only save as new. The null
			// check above also keeps updateButton, which is created only for a non-null doctor,
			// from being touched.
			updateButton.setEnabled(!referringDoctor.isNew());
		}
	}

	/**
	 * Initializes the dialog.
	 */
	private void initialize() {
		// Closing the window disposes the dialog without touching cancelled, which stays at its
		// initial true.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		if (assistant) {
			setTitle("Assistant Details");
		} else {
			setTitle("Referring Doctor Details");
		}
		setContentPane(getMainPanel());
	}
	
	public ReferringDoctor getReferringDoctor() {
		return referringDoctor;
	}

	/**
	 * This method initializes mainPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel() {
		// Built once; later calls return the same panel.
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			mainPanel.setLayout(new BorderLayout(3, 3));
			mainPanel.add(getDetailPanel(), BorderLayout.CENTER);
			mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	/**
	 * This method initializes detailPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getDetailPanel() {
		if (detailPanel == null) {
			detailPanel = new JPanel();
			detailPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));
			detailPanel.add(new FieldLabel("Name"));
			detailPanel.add(getNameField());
			detailPanel.add(new FieldLabel("MP No"));
			detailPanel.add(getMpNoField());
			detailPanel.add(new FieldLabel("Pr No"));
			detailPanel.add(getPracNoField());
		}
		return detailPanel;
	}

	/**
	 * This method initializes mpNoField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getMpNoField() {
		if (mpNoField == null) {
			mpNoField = new JTextField(8);
			mpNoField.setDocument(new UppercaseDocument(10));
			mpNoField.setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent c) {
					// Passing false only records the text and always returns true, so focus is
					// never held in this field; the blank and format checks wait for validateAll.
					return validateMpNo(false);
				}
			});
		}
		return mpNoField;
	}

	/**
	 * Validates the MP Number.
	 * 
	 * @return <code>true</code> if valid, <code>false</code> if not valid.
	 */
	protected boolean validateMpNo(boolean finalCheck) {
		// Captured before the finalCheck test so the stored value is current even when no checks
		// run.
		mpNumber = mpNoField.getText().trim();
		if (finalCheck) {
			if (mpNumber.length() == 0) {
				Application.showValidationError("MP Number cannot be blank");
				mpNoField.requestFocus();
				return false;
			}
			try {
				// A ValidationException's message is shown as is and focus returns to the field.
				MPNumber.validate(mpNumber);
			} catch (ValidationException e) {
				Application.showValidationError(e.getMessage());
				mpNoField.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * This method initializes nameField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getNameField() {
		if (nameField == null) {
			nameField = new JTextField(25);
			nameField.setDocument(new UppercaseDocument(50));
			nameField.setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent component) {
					return validateName(false);
				}
			});
		}
		return nameField;
	}

	/**
	 * Validates the ReferringDoctor's Name.
	 * 
	 * @return <code>true</code> if valid, <code>false</code> if not valid.
	 */
	protected boolean validateName(boolean finalCheck) {
		// Same capture-then-check pattern as validateMpNo; only blankness is checked here.
		name = nameField.getText().trim();
		if (finalCheck) {
			if (name.length() == 0) {
				Application.showValidationError("Dr's Name cannot be blank");
				nameField.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * This method initializes pracNoField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getPracNoField() {
		if (pracNoField == null) {
			pracNoField = new JTextField(10);
			pracNoField.setDocument(new NumberDocument(13));
			pracNoField.setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent component) {
					return validatePracNo();
				}
			});
		}
		return pracNoField;
	}

	/**
	 * Validates the ReferringDoctor's Practice No.
	 * 
	 * @return <code>true</code> if valid, <code>false</code> if not valid.
	 */
	protected boolean validatePracNo() {
		// Always succeeds; the practice number length is checked in the button handlers instead.
		practiceNo = pracNoField.getText().trim();
		// TODO : add Practice No validation
		return true;
	}

	/**
	 * This method initializes buttonPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			buttonPanel.setLayout(new ButtonAreaLayout());

			// The update button exists only when there is a doctor to update, so
			// updateButtonActionPerformed can rely on referringDoctor being non-null.
			if (referringDoctor != null)
				buttonPanel.add(getUpdateButton());
			buttonPanel.add(getNewButton());
			buttonPanel.add(getCancelButton());
		}
		return buttonPanel;
	}

	/**
	 * This method initializes updateButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getUpdateButton() {
		if (updateButton == null) {
			updateButton = new JButton("Update Details");
			updateButton.setMnemonic('u');
			// Makes the focused field's InputVerifier run when this button gains focus, refreshing
			// the captured text; those verifiers always return true, so the click is never
			// blocked.
			updateButton.setVerifyInputWhenFocusTarget(true);
			updateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateButtonActionPerformed(e);
				}
			});
		}
		return updateButton;
	}

	protected void updateButtonActionPerformed(ActionEvent event) {
		// Validation fills mpNumber, name and practiceNo before they are used below.
		if (!validateAll())
			return;
		ReferringDoctor r = null;
		try {
			// A lookup failure is shown and aborts without saving.
			r = ReferringDoctor.getReferringDoctorByMPNo(mpNumber);
		} catch (CacheException e) {
			Application.showException(e);
			return;
		}
		// A match with the same id is this doctor's own record, so an unchanged MP number passes;
		// a different id means the number belongs to someone else.
		if (r != null && r.getId() != referringDoctor.getId()) {
			Application.showValidationError("Another Referring Doctor with this MP Number already exists on the system.");
			mpNoField.requestFocus();
			return;
		}
		// Length after trimming must be 0, 7 or 13: blank and 1234567 pass, 12345678 is rejected.
		if (practiceNo.trim().length() > 0 && 
				practiceNo.trim().length() != 7 && 
				practiceNo.trim().length() != 13) {														
			Application.showError("Practice number must be 7 or 13 Digits.");
			return;
		}

		// The existing object is updated in place, so a caller holding the same reference sees the
		// new values.
		referringDoctor.setMpNumber(mpNumber);
		referringDoctor.setName(name);
		referringDoctor.setPracticeNo(practiceNo);
		try {
			referringDoctor.write();
		} catch (ValidationException ve) {
			Application.showValidationError(ve.getMessage());
			return;
		} catch (IOException e) {
			Application.showException(e);
			return;
		}
		// Runs only after a successful write, so a failed save keeps the dialog open.
		cancelled = false;
		this.dispose();
	}

	/**
	 * This method initializes newButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getNewButton() {
		if (newButton == null) {
			if (assistant)
				newButton = new JButton("Save as New Assistant");
			else
				newButton = new JButton("Save as New Doctor");
			newButton.setMnemonic('n');
			newButton.setVerifyInputWhenFocusTarget(true);
			newButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					newButtonActionPerformed(e);
				}
			});
		}
		return newButton;
	}

	protected void newButtonActionPerformed(ActionEvent event) {
		if (!validateAll())
			return;
		ReferringDoctor r = null;
		try {
			r = ReferringDoctor.getReferringDoctorByMPNo(mpNumber);
		} catch (CacheException e) {
			Application.showException(e);
			return;
		}
		// Unlike update, any existing match rejects, since the record being created has no id to
		// compare.
		if (r != null) {
			Application.showValidationError("A Referring Doctor with this MP Number already exists on the system.");
			mpNoField.requestFocus();
			return;
		}
		if (practiceNo.trim().length() > 0 && 
				practiceNo.trim().length() != 7 && 
				practiceNo.trim().length() != 13) {														
			Application.showError("Practice number must be 7 or 13 Digits.");
			return;
		}
		// A fresh object replaces the passed-in doctor, so getReferringDoctor afterwards returns
		// the new record rather than the one given to the constructor.
		referringDoctor = new ReferringDoctor();
		referringDoctor.setMpNumber(mpNumber);
		referringDoctor.setName(name);
		referringDoctor.setPracticeNo(practiceNo);
		try {
			referringDoctor.write();
		} catch (ValidationException ve) {
			Application.showValidationError(ve.getMessage());
			return;
		} catch (IOException e) {
			Application.showException(e);
			return;
		}
		cancelled = false;
		this.dispose();
	}

	private boolean validateAll() {
		// Short-circuits at the first failure, so only one error message is shown and focus goes
		// to that field; later fields then keep their previously captured values.
		return validateMpNo(true)
			&& validateName(true)
			&& validatePracNo();
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			cancelButton.setMnemonic('c');
			cancelButton.setVerifyInputWhenFocusTarget(true);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelButtonActionPerformed(e);
				}
			});
		}
		return cancelButton;
	}

	protected void cancelButtonActionPerformed(ActionEvent event) {
		cancelled = true;
		this.dispose();
	}

	/**
	 * Indicates that the user cancelled the dialog.
	 * 
	 * @return <code>true</code> if cancelled.
	 */
	public boolean isCancelled() {
		// True unless an update or a save as new wrote the doctor; closing through the window
		// frame also leaves it true.
		return cancelled;
	}
	
}
