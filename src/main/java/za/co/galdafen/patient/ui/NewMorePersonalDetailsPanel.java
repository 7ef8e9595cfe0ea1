/*
 * Builds the patient contact form: residential, postal and next-of-kin addresses, phone numbers
 * and e-mail, occupation, employer and its address, and the referring doctor. The fields edit
 * working ContactDetails and ExtendedContactDetails objects and a chosen ReferringDoctor, not the
 * patient directly. updateFieldsFromModel copies those objects into the widgets.
 * updateModelFromFields copies the widgets back, and address-change events and some focus-lost
 * events trigger it. commitChanges pulls the fields in and validates everything. It then attaches
 * the details and doctor to the patient, writes both detail records, and offers to give the new
 * doctor to other account members who have none.
 */
package za.co.galdafen.patient.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import za.co.galdafen.billing.ui.AddRefDocDialog;
import za.co.galdafen.billing.ui.EmployerNameLookup;
import za.co.galdafen.common.Address;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.TelTextField;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.ContactDetails;
import za.co.galdafen.patient.ExtendedContactDetails;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.practice.ui.ReferringDoctorDialog;
import za.co.galdafen.practice.ui.ReferringDoctorLookup;
import za.co.galdafen.ui.AddressEntryPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

public class NewMorePersonalDetailsPanel extends DefaultValidatingPanel {
	 
	/**
	 * Patient whose details are edited; commitChanges attaches the contact details and referring
	 * doctor to it.
	 */
	private Patient patient;
	private TitledPanel contactPanel;
	private JPanel extendedContactPanel;
	private AddressEntryPanel resAddrPanel;
	private AddressEntryPanel postAddrPanel;
	private AddressEntryPanel empAddrPanel;
	private AddressEntryPanel kinAddrPanel;
	private JTextField emailText;
	private TelTextField homeTelText;
	private TelTextField workTelText;
	private JTextField cellText;
	private TelTextField faxText;
	private TelTextField kinTelText;
	private JTextField employerText;	
	private JTextField occupationText;
	private JTextField kinText;
	/**
	 * Working copy of the patient's contact details; it becomes the patient's own only in
	 * commitChanges.
	 */
	private ContactDetails contactDetails;
	/**
	 * Kin and employer details; updateFieldsFromModel creates a blank one if it is null.
	 */
	private ExtendedContactDetails extendedContactDetails;
	private JTextField refDoctorText;
	private ValueLabel refMpText;
	private ValueLabel refPrNoText;
	/**
	 * Doctor the patient had when the panel was built; checkAccountMembersWithoutRefDoc compares
	 * the committed doctor's name against it.
	 */
	private ReferringDoctor originalRefDoc;


	private static final String EDIT_ACTION = "edit";
	/**
	 * Bound to F2 on the referring doctor field to open the doctor dialog.
	 */
	private final EditRefDrAction editRefDrAction = new EditRefDrAction();
	/**
	 * Doctor currently chosen in the panel, or null; the field, MP and practice number labels are
	 * all drawn from it.
	 */
	private ReferringDoctor refDr;
	
	public NewMorePersonalDetailsPanel(Patient patient) {
		super();
		
		this.patient = patient;
		
		setLayout(new VerticalLayout(2));
		
		
		
		// CONTACT DETAILS PANEL

		contactPanel = new TitledPanel(Strings.getString("ContactInformation"));
		add(contactPanel);
		contactPanel.setLayout(new ColumnLayout(1, 0, 2));
		
		JPanel addrInfoPanel = new JPanel();
		addrInfoPanel.setLayout(new ColumnLayout(3, 2, 5));
		contactPanel.add(addrInfoPanel);
		
		TitleSeparator resAddrHeader = new TitleSeparator(Strings.getString("ResidentialAddress"));
		resAddrHeader.setPreferredSize(new Dimension(200, 20));

		TitleSeparator postAddrHeader = new TitleSeparator(Strings.getString("PostalAddress"));
		postAddrHeader.setPreferredSize(new Dimension(200, 20));

		TitleSeparator kinAddrHeader = new TitleSeparator(Strings.getString("NextOfKinAddress"));
		kinAddrHeader.setPreferredSize(new Dimension(200, 20));
		
		addrInfoPanel.add(resAddrHeader);
		addrInfoPanel.add(postAddrHeader);
		addrInfoPanel.add(kinAddrHeader);
		
		resAddrPanel = new AddressEntryPanel(new Address(), false);
		resAddrPanel.setAddressRequired(false);
		// Every address change pushes all fields into the models. updateModelFromFields checks for
		// null models, so it can run before the constructor has built them.
		resAddrPanel.addPropertyChangeListener("addressChange", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateModelFromFields(); // update the address
			}
		});
		initializeValidatingComponent(resAddrPanel,  "contacts.resAddrPanel", false);
		
		addrInfoPanel.add(resAddrPanel);
		
		postAddrPanel = new AddressEntryPanel(new Address(), false);
		postAddrPanel.setAddressRequired(false);
		postAddrPanel.addPropertyChangeListener("addressChange", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateModelFromFields(); // update the address
			}
		});
		initializeValidatingComponent(postAddrPanel,  "contacts.postAddrPanel", false);
		addrInfoPanel.add(postAddrPanel);
		
		kinAddrPanel = new AddressEntryPanel(new Address(), false);
		kinAddrPanel.setAddressRequired(false);
		kinAddrPanel.addPropertyChangeListener("addressChange", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateModelFromFields(); // update the address
			}
		});
		// The kin address panel and the employer address panel share this validation key.
		initializeValidatingComponent(kinAddrPanel,  "extendedContactDetails", false);
		addrInfoPanel.add(kinAddrPanel);

		
		JPanel contactRow1 = new JPanel();
		contactRow1.setLayout(new ColumnLayout(2, 3, 2));
		addrInfoPanel.add(contactRow1);
		
		JPanel contactRow2 = new JPanel();
		contactRow2.setLayout(new ColumnLayout(2, 3, 2));
		addrInfoPanel.add(contactRow2);

		JPanel contactRow3 = new JPanel();
		contactRow3.setLayout(new ColumnLayout(2, 3, 2));
		addrInfoPanel.add(contactRow3);

		
		contactRow3.add(new JLabel(Strings.getString("KinTelNo")));
		kinTelText = new TelTextField();
		contactRow3.add(kinTelText);

		contactRow1.add(new JLabel(Strings.getString("HomeTel")));
		contactRow1.add(homeTelText = new TelTextField());
		initializeValidatingComponent(homeTelText, "contacts.homeTel", false);
		
		contactRow1.add(new JLabel(Strings.getString("WorkTel")));
		contactRow1.add(workTelText = new TelTextField());
		initializeValidatingComponent(workTelText, "contacts.workTel", false);
		
		
		contactRow2.add(new JLabel(Strings.getString("Cell")));
		cellText = new JTextField(12);
		cellText.setDocument(new NumberDocument(10));
		initializeValidatingComponent(cellText, "contacts.cellNo", false);
		contactRow2.add(cellText);

		contactRow2.add(new JLabel(Strings.getString("Fax")));
		contactRow2.add(faxText = new TelTextField());
		initializeValidatingComponent(faxText, "contacts.faxNo", false);

		contactRow3.add(new JLabel(Strings.getString("NextOfKin")));
		kinText = new JTextField();
		kinText.setDocument(new UppercaseDocument(32));
		kinText.setColumns(20);
		contactRow3.add(kinText);
		
		add(new JLabel());
		
		// E-mail address
		
		JPanel emailPanel = new JPanel();
		emailPanel.setLayout(new ColumnLayout(2, 2, 3));
		contactPanel.add(emailPanel);
		
		emailPanel.add(new JLabel(Strings.getString("email")));
		emailPanel.add(emailText = new JTextField(49));
		initializeValidatingComponent(emailText, "contacts.email", false);
		
		
		// EXTENDED CONTACT DETAILS

		extendedContactPanel = new TitledPanel(Strings.getString("Other"));
		extendedContactPanel.setLayout(new ColumnLayout(2, 5, 3));
		extendedContactPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		add(extendedContactPanel);
		
		TitleSeparator refDoctorHeader = new TitleSeparator(Strings.getString("ReferringDoctorDetails"));
		refDoctorHeader.setPreferredSize(new Dimension(300, 20));

		TitleSeparator employerHeader = new TitleSeparator(Strings.getString("EmployerDetails"));
		employerHeader.setPreferredSize(new Dimension(350, 20));
		
		extendedContactPanel.add(refDoctorHeader);
		extendedContactPanel.add(employerHeader);
		
		JPanel contactRefRow1 = new JPanel();
		contactRefRow1.setLayout(new ColumnLayout(2, 3, 3));
		extendedContactPanel.add(contactRefRow1);

		JPanel employerPanel = new JPanel();
		employerPanel.setLayout(new ColumnLayout(2, 3, 3));
		extendedContactPanel.add(employerPanel);

		employerPanel.add(new FieldLabel(Strings.getString("Occupation")));
		occupationText = new JTextField();
		occupationText.setColumns(30);
		occupationText.setDocument(new UppercaseDocument(32));
		employerPanel.add(occupationText);
		// Writes all fields back to the models when the occupation field loses focus.
		occupationText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				updateModelFromFields();
			}
		});

		employerPanel.add(new JLabel(Strings.getString("Employer")));
		employerText = new JTextField();
		employerText.setDocument(new UppercaseDocument(50));
		employerText.setColumns(30);		
		EmployerNameLookup.attachEmployerNameLookup(employerText, 0, 0, 400, 100);
		employerPanel.add(employerText);
		employerText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				// Looks up the typed, trimmed employer name, then shows whatever employer address
				// that lookup leaves on the details, replacing what the address panel held.
				extendedContactDetails.readEmployer(employerText.getText() == null ? null : employerText.getText().trim());
				empAddrPanel.setAddress(extendedContactDetails.getEmployerAddress());
			}
		});
		
	

		empAddrPanel = new AddressEntryPanel(new Address(), true);
		empAddrPanel.setAddressRequired(false);
		empAddrPanel.addPropertyChangeListener("addressChange", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateModelFromFields(); // update the extended contact details
			}
		});
		initializeValidatingComponent(empAddrPanel, "extendedContactDetails", false);
		extendedContactPanel.add(new JLabel());
		extendedContactPanel.add(empAddrPanel);
		

		contactRefRow1.add(new FieldLabel("Ref. Doctor"));
		contactRefRow1.add(getRefDoctorText());		
		contactRefRow1.add(new FieldLabel("MP No."));
		contactRefRow1.add(getRefMpText());		
		contactRefRow1.add(new FieldLabel("Pr No."));
		contactRefRow1.add(getRefPrNoText());		
		
		// refDr starts as the patient's current doctor, so committing without touching the field
		// keeps it.
		originalRefDoc = patient.getReferringDoctor();
		refDr = originalRefDoc;

		// initialise contact details
		if (patient.getContactDetails() == null) {
			contactDetails = new ContactDetails(patient);
			contactDetails.setPostalAddress(patient.getAccount() == null ? new Address(): patient.getAccount().getAddress().copy());
			contactDetails.setResidentialAddress(new Address());
		} else
			contactDetails = patient.getContactDetails().copy();
		
		// initialise extended contact details
		extendedContactDetails = ExtendedContactDetails.getContactDetails(patient);
		
		refresh();
	}    
	
	/**
	 * Creates the referring doctor field once and wires its lookup, focus handling and F2 edit
	 * binding; later calls return the same field.
	 */
	private JTextField getRefDoctorText() {
		if (refDoctorText == null) {
			refDoctorText = new JTextField();
			refDoctorText.setDocument(new UppercaseDocument(50));
			refDoctorText.setColumns(28);
			initializeValidatingComponent(refDoctorText, "refDoctor", false);
			final ReferringDoctorLookup lookup = ReferringDoctorLookup.attachLookup(refDoctorText, 0, 0, 250, 80);
			refDoctorText.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					super.focusLost(e);
					
					// A blank field clears the doctor. Fields are redrawn only if a doctor was
					// set, so the MP and practice number labels empty too.
					if (ValidationUtils.isBlank(refDoctorText.getText())) {
						// Cleared out
						if (refDr != null) {
							// It is being removed
							refDr = null;
							updateFieldsFromModel();
						}
						return;
					}
					
					// 1. First check if the doctor is in the lookup list already
					refDr = lookup.getDoctor(lookup.getSelectedIndex());
					// 2. If it is not, then we need to add it
					if (refDr == null) {
						refDr = new ReferringDoctor();
						refDr.setName(refDoctorText.getText());
						// Redrawn before the dialog opens so the field shows the typed name during
						// editing.
						updateFieldsFromModel();
						ReferringDoctorDialog dlg = new ReferringDoctorDialog(refDr);
						dlg.setVisible(true);
						refDr = dlg.getReferringDoctor();
						lookup.reload();
						if (dlg.isCancelled())
							refDr = null;
					}
					updateFieldsFromModel();
				}
			});
			refDoctorText.getActionMap().put(EDIT_ACTION, editRefDrAction);
			// Because the binding is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, F2 fires while the field
			// has focus.
			refDoctorText.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), EDIT_ACTION);
			refDoctorText.putClientProperty("infotext", "DoctorInfoText");
		}
		return refDoctorText;
	}
	
	private ValueLabel getRefMpText() {
		if (refMpText == null) {
			refMpText = new ValueLabel();
			refMpText.setColumns(14);
		}
		return refMpText;
	}
	
	private ValueLabel getRefPrNoText() {
		if (refPrNoText == null) {
			refPrNoText = new ValueLabel();
			refPrNoText.setColumns(14);
		}
		return refPrNoText;
	}
	/**
	 * Replaces the working contact details with the patient's own object when it has one;
	 * otherwise the previous working details stay. The fields are not redrawn here.
	 */
	public void setPatient(Patient patient) {
		this.patient = patient;
		if (patient.getContactDetails() != null)
			contactDetails = patient.getContactDetails();
	}
	/**
	 * Does nothing for a null doctor, or when a doctor existed at construction and the new one has
	 * the same name. Otherwise it collects account members with no referring doctor. If any exist,
	 * a dialog lets the user pick some, and each picked member gets this doctor. For example, with
	 * three members of whom one has a doctor, the dialog lists the other two.
	 */
	private void checkAccountMembersWithoutRefDoc(ReferringDoctor refDr) {
		if (refDr == null)
			return;
		
		// No change to Referring Doctor.
		if (originalRefDoc != null && refDr.getName().equals(originalRefDoc.getName()))
			return;

		if (patient.getAccount() != null) {
			
			// Get all the members without a referring doctor
			ArrayList members = new ArrayList();
			Patient[] accMembers = patient.getAccount().getMembers();
			for (int i = 0; i < accMembers.length; i++) {
				if((accMembers[i]).getReferringDoctor()==null){
					members.add(accMembers[i]);
				}	
				
								
			}
			
			if(members.size()>0){
			
			// Show dialog with the members
			AddRefDocDialog dlg = new AddRefDocDialog((Patient[]) members.toArray(new Patient[members.size()]),refDr);
			dlg.setVisible(true);
			Patient[] selectedPatients = dlg.getSelectedPatients();
			// Set referring doctor.
			if (selectedPatients!=null){
							
				for (int i = 0; i < selectedPatients.length; i++) {
					selectedPatients[i].setReferringDoctor(refDr);
				}
			}
		  }
		}
	}
	
	/**
	 * Returns false without writing anything if validation finds errors, after showing the
	 * messages. On success it writes both detail records, then runs the account member check with
	 * the doctor now on the patient.
	 */
	public boolean commitChanges(Connection con) throws ValidationException, IOException {
		
		// Fields are pulled in first so validation and the writes see what is on screen, including
		// text still in a focused field.
		updateModelFromFields();

		ValidationResult vr = validateModel();
		if (vr.hasErrors()) {
			Application.showValidationMessages(vr);
			if (vr.hasErrors())
				return false;
		}
		// Links the working copy back to the patient so the written record and the patient refer
		// to each other.
		contactDetails.setPatient(patient);
		patient.setContactDetails(contactDetails);
		// Commit the new referring doctor set for this patient (if there is one)
		patient.setReferringDoctor(refDr, con);

		// Check with the user if the account members must also have this doctor set

		contactDetails.write(con);
		
		// Kin and employer details are written after the contact details, using the same
		// connection.
		extendedContactDetails.setPatient(patient);
		extendedContactDetails.write(con);
		checkAccountMembersWithoutRefDoc(patient.getReferringDoctor());
		return true;
	}
	public void activate() {
	}
	public ReferringDoctor getReferringDoctor() {
		return refDr;
	}
	
	/**
	 * Opens the doctor dialog on the current doctor, or on none. The result becomes the chosen
	 * doctor, but cancelling clears it, unlike an untouched field.
	 */
	private final class EditRefDrAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			updateFieldsFromModel();
			ReferringDoctorDialog dlg = new ReferringDoctorDialog(refDr);
			dlg.setVisible(true);
			refDr = dlg.getReferringDoctor();
			if (dlg.isCancelled())
				refDr = null;
			updateFieldsFromModel();
		}
	}

	protected void updateFieldsFromModel() {
		// Ensures a kin and employer record exists, with an empty kin address and employer id -1.
		if (extendedContactDetails == null) {
			extendedContactDetails = new ExtendedContactDetails(patient); 
			extendedContactDetails.setNextOfKinAddress(new Address());
			extendedContactDetails.setEmployerId(-1L);
		}	
		
		if (contactDetails != null) {
			homeTelText.setText(contactDetails.getHomeTel());
			workTelText.setText(contactDetails.getWorkTel());
			cellText.setText(contactDetails.getCellNumber());
			faxText.setText(contactDetails.getFaxNumber());
			emailText.setText(contactDetails.getEmail());

			resAddrPanel.setAddress(contactDetails.getResidentialAddress());
			postAddrPanel.setAddress(contactDetails.getPostalAddress());
		}

		if (extendedContactDetails != null) {
			kinText.setText(extendedContactDetails.getKin());
			kinTelText.setText(extendedContactDetails.getHomeTel());
			empAddrPanel.setAddress(extendedContactDetails.getEmployerAddress());
			kinAddrPanel.setAddress(extendedContactDetails.getNextOfKinAddress());
			employerText.setText(extendedContactDetails.getEmployerName());
			occupationText.setText(extendedContactDetails.getOccupation());
		}
		
		// With no doctor, the name field and both number labels are set to empty strings.
		refDoctorText.setText(refDr == null ? "" : refDr.getName());
		refMpText.setText(refDr == null ? "" : refDr.getMpNumber());
		refPrNoText.setText(refDr == null ? "" : refDr.getPracticeNo());
	}
	
	/**
	 * Text values are trimmed, and a null text stays null. Both address panels replace the model
	 * addresses with whatever they currently return.
	 */
	public void updateModelFromFields() {
		if (contactDetails != null) {
			contactDetails.setHomeTel(homeTelText.getText() == null ? null: homeTelText.getText().trim());
			contactDetails.setWorkTel(workTelText.getText() == null ? null: workTelText.getText().trim());
			contactDetails.setCellNumber(cellText.getText() == null ? null: cellText.getText().trim());
			contactDetails.setFaxNumber(faxText.getText() == null ? null: faxText.getText().trim());
			contactDetails.setEmail(emailText.getText() == null ? null: emailText.getText().trim());
			contactDetails.setResidentialAddress(resAddrPanel.getAddress());
			contactDetails.setPostalAddress(postAddrPanel.getAddress());
		}		
		
		if (extendedContactDetails != null) {
			extendedContactDetails.setKin(kinText.getText() == null ? null: kinText.getText().trim());
			extendedContactDetails.setHomeTel(kinTelText.getText() == null ? null: kinTelText.getText().trim());
			extendedContactDetails.setOccupation(occupationText.getText() == null ? null: occupationText.getText().trim());			
			// The employer is resolved again from the typed name before the employer address
			// panel's address overwrites the one the lookup set.
			extendedContactDetails.readEmployer(employerText.getText() == null ? null: employerText.getText().trim());
	 		extendedContactDetails.setNextOfKinAddress(kinAddrPanel.getAddress());
	 		extendedContactDetails.setEmployerAddress(empAddrPanel.getAddress());
		}
	}

	/**
	 * Gathers results from each address panel, both detail models and the chosen doctor into one
	 * result, skipping any that are null.
	 */
	public ValidationResult validateModel() {
		EntityValidationSupport vs = new EntityValidationSupport(this, "practice");

		if (resAddrPanel != null)
			vs.addAll(resAddrPanel.validateModel());
		if (postAddrPanel != null)
			vs.addAll(postAddrPanel.validateModel());
		if (empAddrPanel != null)
			vs.addAll(empAddrPanel.validateModel());
		if (kinAddrPanel != null)
			vs.addAll(kinAddrPanel.validateModel());
		if (contactDetails != null)
			vs.addAll(contactDetails.validate());
		if (extendedContactDetails != null)
			vs.addAll(extendedContactDetails.validate());
		if (refDr != null)
			vs.addAll(refDr.validate(false));
		return vs.getResult();
	}

}
