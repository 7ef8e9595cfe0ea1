/*
 * Modal dialog for entering or editing an attorney's name, address and contact numbers, with
 * validation before it closes. The constructor keeps the passed representative as the result and
 * edits a copy of it. Values move between fields and model in two directions.
 * updateFieldsFromModel pushes the model into the fields after a name lookup, and
 * updateModelFromFields pulls typed values back before validation. OK hands out the edited model
 * through getLegalRepresentative only when validation finds no errors and any warnings are
 * accepted. Cancel leaves the original object as the result.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import za.co.galdafen.billing.LegalRepresentative;
import za.co.galdafen.common.Address;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DefaultValidatingDialog;
import za.co.galdafen.oaf.components.TelTextField;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.AddressEntryPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.validation.EntityValidationSupport;

public class AttorneyDetailsDialog extends DefaultValidatingDialog {
	private JPanel mainPanel = null;
	//to work with model and keep track of what's happening
	private LegalRepresentative legalRepresentative;
	/**
	 * Created once by getAddressPanel. Its addressChange events copy all fields into the model.
	 */
	private AddressEntryPanel attorneyAddressPanel;

	/**
	 * Holds the address last pushed into the address panel by updateFieldsFromModel.
	 */
	private Address address = new Address();
	private JTextField attorneyText;
	private JTextField attorneyPhoneText;
	private JTextField attorneyCellText;
	private JTextField attorneyFaxText;
	private JTextField attorneyEmailText;
	/**
	 * The dialog's result. It starts as the object passed to the constructor and is replaced by
	 * the edited model only when OK succeeds.
	 */
	private LegalRepresentative newDetails;

	public AttorneyDetailsDialog(LegalRepresentative newDetails, boolean modal) {
		super(GaldaFen.getMainFrame(), true);

		// Edits go to the copy, so after Cancel getLegalRepresentative returns the caller's own
		// object rather than the edited one.
		this.legalRepresentative = newDetails.copy();
		this.newDetails = newDetails;
		// This title is overwritten by the one initialize sets next.
		this.setTitle("Add or Update Attorney Details");
		// initialize has to run before anything touches the text fields, because
		// updateFieldsFromModel and updateModelFromFields dereference them without null checks.
		initialize();
		refresh();
		this.setLocationRelativeTo(this.getParent());
	}

	private void initialize() {
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setResizable(false);
		this.setTitle("Attorney Maintenance");
		this.setModal(true);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(2, 2));
		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		this.setContentPane(panel);

		panel.add(getMainPanel(), BorderLayout.CENTER);
		panel.add(getButtonsPanel(), BorderLayout.SOUTH);

		this.pack();
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new ColumnLayout(1, 3, 10));
			mainPanel.add(getAttorneyPanel());
			mainPanel.add(getSubPanel());
		}
		return mainPanel;
	}

	/**
	 * Builds a fresh panel on each call, laid out in two columns. The address heading sits over
	 * the address panel, and the contact heading sits over the contact fields.
	 */
	private JPanel getSubPanel() {
		JPanel p = new JPanel();
		p.setLayout(new ColumnLayout(2, 3, 3));

		TitleSeparator addrSep = new TitleSeparator(Strings.getString("AttorneyAddress"));
		addrSep.setPreferredSize(new Dimension(250, 20));
		p.add(addrSep);

		TitleSeparator contactSep = new TitleSeparator(Strings.getString("AttorneyDetails"));
		contactSep.setPreferredSize(new Dimension(350, 20));
		p.add(contactSep);

		p.add(getAddressPanel());
		p.add(getContactDetailsPanel());

		return p;
	}

	private JPanel getAttorneyPanel() {
		JPanel p = new JPanel();
		p.setLayout(new ColumnLayout(2, 3, 3));
		p.add(new FieldLabel(Strings.getString("AttorneyName"))); //$NON-NLS-1$
		p.add(getAttorneyText());
		return p;
	}

	private JPanel getContactDetailsPanel() {
		JPanel p = new JPanel();
		p.setLayout(new ColumnLayout(2, 3, 1));
		p.add(new JLabel(Strings.getString("AttorneyPhone"))); //$NON-NLS-1$
		p.add(getAttorneyPhoneText());

		p.add(new JLabel(Strings.getString("AttorneyCell"))); //$NON-NLS-1$
		p.add(getAttorneyCellText());

		p.add(new JLabel(Strings.getString("AttorneyFax"))); //$NON-NLS-1$
		p.add(getAttorneyFaxText());

		p.add(new JLabel(Strings.getString("AttorneyEmail"))); //$NON-NLS-1$
		p.add(getAttorneyEmailText());

		return p;
	}

	private JPanel getButtonsPanel() {
		// adds an Ok and Cancel button
		JPanel panel = new JPanel();
		panel.setLayout(new ButtonAreaLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		JButton okButton = new JButton("Ok");
		okButton.setMnemonic('o');
		okButton.setVerifyInputWhenFocusTarget(true);
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Fields are copied into the model first so that validation sees what is on
				// screen.
				updateModelFromFields();
				ValidationResult validationResult = validateModel();
				// Errors keep the dialog open once the messages are shown. Warnings alone ask for
				// confirmation, and any answer other than Yes also keeps it open. Example: no
				// errors and one warning, and the user answers No, so newDetails stays unchanged.
				if (validationResult.hasErrors() || validationResult.hasWarnings()) {
					Application.showValidationMessages(validationResult);
					if (validationResult.hasErrors()) {
						return;
					}

					int iResult = Application.showConfirmation("Accept these warnings  ?", "Warnings");
					if (iResult != JOptionPane.YES_OPTION) {
						return;
					}
				}
				// The field values were copied into the model before validation.
				newDetails = legalRepresentative;
				// newDetails is now the edited model. It can be a different object from the one
				// passed in, if a name lookup loaded another representative.
				AttorneyDetailsDialog.this.dispose();
			}
		});
		panel.add(okButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('c');
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Cancel skips validation and leaves newDetails as the constructor's argument.
				AttorneyDetailsDialog.this.dispose();
			}
		});
		panel.add(cancelButton);

		return panel;
	}

	private JTextField getAttorneyText() {
		if (attorneyText == null) {
			attorneyText = new JTextField();
			attorneyText.setDocument(new UppercaseDocument(50));
			attorneyText.setColumns(40);
			LegalRepLookup.attachLookup(attorneyText, 0, 0, 300, 100);
			attorneyText.addFocusListener(new java.awt.event.FocusAdapter() {
				// On leaving the name field with a changed name, a known name loads that representative and all its
				// details. An unknown name starts a new representative holding only that name, so
				// anything typed in the other fields is dropped.
				public void focusLost(java.awt.event.FocusEvent e) {
					super.focusLost(e);
					// Example: "  SMITH " is trimmed to "SMITH". If the model is already named
					// SMITH, nothing is reloaded, so other fields typed since keep their values.
					String typedName = attorneyText.getText() == null ? null : attorneyText.getText().trim();
					if (typedName != null && legalRepresentative != null && typedName.equals(legalRepresentative.getName()))
						return;
					LegalRepresentative newRep =
							LegalRepresentative.getLegalRepresentative(attorneyText.getText() == null ? null : attorneyText.getText().trim());
					if (newRep != null)
						setLegalRepresentative(newRep);
					else {
						//need to warn the user that we are adding a new legal representative and any other details for it will be lost.	
						newRep = new LegalRepresentative();
						newRep.setName(attorneyText.getText() == null ? null : attorneyText.getText().trim());
						setLegalRepresentative(newRep);
					}
				}
			});
			initializeValidatingComponent(attorneyText, "legalRepresentative.name", false);
		}
		return attorneyText;
	}

	private void setLegalRepresentative(LegalRepresentative legalRep) {
		// Replaces the model, then pushes it into every field. The validation result returned here
		// is not kept; the OK handler validates again.
		legalRepresentative = legalRep;
		updateFieldsFromModel();
		validateModel();
	}

	private JPanel getAddressPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new VerticalLayout());
		// The wrapper panel is new on each call, but the address panel inside it is built once and
		// reused.
		if (attorneyAddressPanel == null) {
			attorneyAddressPanel = new AddressEntryPanel();
			attorneyAddressPanel.setAddressRequired(false);

			attorneyAddressPanel.addPropertyChangeListener("addressChange", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Any address change copies every field into the model, not just the address.
					updateModelFromFields();
				}
			});
			initializeValidatingComponent(attorneyAddressPanel, "address", false);

		}
		panel.add(attorneyAddressPanel);
		return panel;
	}

	private JTextField getAttorneyPhoneText() {
		if (attorneyPhoneText == null) {
			attorneyPhoneText = new TelTextField();
			initializeValidatingComponent(attorneyPhoneText, "legalRepresentative.phoneNo", false);
		}
		return attorneyPhoneText;
	}

	private JTextField getAttorneyCellText() {
		if (attorneyCellText == null) {
			attorneyCellText = new JTextField();
			attorneyCellText.setDocument(new NumberDocument(10));
			attorneyCellText.setColumns(10);
			initializeValidatingComponent(attorneyCellText, "legalRepresentative.cellNo", false);
		}
		return attorneyCellText;
	}

	private JTextField getAttorneyFaxText() {
		if (attorneyFaxText == null) {
			attorneyFaxText = new TelTextField();
			initializeValidatingComponent(attorneyFaxText, "legalRepresentative.faxNo", false);
		}
		return attorneyFaxText;
	}

	private JTextField getAttorneyEmailText() {
		if (attorneyEmailText == null) {
			attorneyEmailText = new JTextField();
			attorneyEmailText.setDocument(new UppercaseDocument(50));
			attorneyEmailText.setColumns(40);
			attorneyEmailText.putClientProperty("infotext", "NameInfoText");
			initializeValidatingComponent(attorneyEmailText, "attorneyEmailText.email", false);
		}
		return attorneyEmailText;
	}

	/**
	 * This is called whenever we update the model from another event and the display needs to be updated
	 * 
	 * Updates the fields that belong to this component.
	 */
	protected void updateFieldsFromModel() {
		// With no model, the fields keep whatever they already show.
		if (legalRepresentative != null) {
			attorneyText.setText(legalRepresentative.getName());
			address = legalRepresentative.getAddress();
			attorneyAddressPanel.setAddress(address);
			attorneyEmailText.setText(legalRepresentative.getEmail());

			// Only the phone number maps null to an empty string; the other values go to setText
			// as they are.
			attorneyPhoneText.setText(legalRepresentative.getTelNumber() == null ? "" : legalRepresentative.getTelNumber());
			attorneyCellText.setText(legalRepresentative.getCellNumber());
			attorneyFaxText.setText(legalRepresentative.getFaxNumber());
		}

	}

	/**
	 * Copies the values entered in the fields into the legal representative model.
	 */
	public void updateModelFromFields() {

		// Requires a non-null model and fully built fields. Each text value is trimmed before it
		// is stored.
		legalRepresentative.setName(attorneyText.getText() == null ? null : attorneyText.getText().trim());
		legalRepresentative.setTelNumber(attorneyPhoneText.getText() == null ? null : attorneyPhoneText.getText().trim());
		legalRepresentative.setCellNumber(attorneyCellText.getText() == null ? null : attorneyCellText.getText().trim());
		legalRepresentative.setFaxNumber(attorneyFaxText.getText() == null ? null : attorneyFaxText.getText().trim());
		legalRepresentative.setEmail(attorneyEmailText.getText() == null ? null : attorneyEmailText.getText().trim());
		Address address = attorneyAddressPanel.getAddress();
		legalRepresentative.setAddress(address);

	}

	public ValidationResult validateModel() {
		// Messages from the address panel are added first, then the representative's own validate
		// results. Either part is skipped when its object is null.
		EntityValidationSupport vsupport = new EntityValidationSupport(this, "legalRepresentative");
		if (attorneyAddressPanel != null) {
			vsupport.addAll(attorneyAddressPanel.validateModel());
		}
		if (legalRepresentative != null) {
			//now for the legal representative itself - to validate standard field requirements
			vsupport.addAll(legalRepresentative.validate());
		}
		return vsupport.getResult();
	}

	/**
	 * Returns the constructor's object unless OK succeeded, and the edited model if it did.
	 */
	public LegalRepresentative getLegalRepresentative() {
		return newDetails;
	}

}
