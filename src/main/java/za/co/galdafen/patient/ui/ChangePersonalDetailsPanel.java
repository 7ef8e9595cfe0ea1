/*
 * Swing panel for editing one patient's personal data, contact data (residential, postal and
 * next-of-kin addresses, phone, cell, fax, email), extended data (next of kin, occupation,
 * employer) and referring doctor. It edits a ContactDetails taken from copy() or newly built, and
 * an ExtendedContactDetails. Each field's InputVerifier checks the trimmed text and writes it into
 * these objects when focus leaves the field, while refresh() pushes the objects' values back into
 * the fields. The chosen referring doctor is held in refDr and can change through the name lookup,
 * a typed name or the F2 edit dialog. commitChanges runs validateAll and then writes everything
 * through one shared Connection.
 */
package za.co.galdafen.patient.ui;

import com.jgoodies.validation.util.ValidationUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.apache.commons.validator.EmailValidator;

import za.co.galdafen.billing.ui.AddRefDocDialog;
import za.co.galdafen.billing.ui.EmployerNameLookup;
import za.co.galdafen.common.Address;
import za.co.galdafen.common.TelNumber;
import za.co.galdafen.oaf.components.TelTextField;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.border.TitleBorder;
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
import za.co.galdafen.reminders.Reminder;
import za.co.galdafen.ui.AddressEntryPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.validation.ValidationException;

public class ChangePersonalDetailsPanel extends JPanel {
    /**
     * Patient whose details are edited; its contact details are replaced only in commitChanges.
     */
    private Patient patient;

    private PersonalDetailsPanel detailsPanel;

    private JPanel contactPanel;

    private TitledPanel extendedContactPanel;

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
     * Working contact details that the field verifiers write into; they are attached to the
     * patient and saved in commitChanges.
     */
    private ContactDetails contactDetails;

    /**
     * Working extended details (next of kin, employer, occupation); set up in the constructor and
     * saved in commitChanges.
     */
    private ExtendedContactDetails extendedContactDetails;

    private JTextField refDoctorText;

    private ReferringDoctorLookup refDrLookup;

    private ValueLabel refMpText;

    private ValueLabel refPrNoText;

    /**
     * Referring doctor the patient had when the panel was built; checkAccountMembersWithoutRefDoc
     * compares names against it to tell whether the doctor changed.
     */
    private ReferringDoctor originalRefDoc;

    /**
     * Bound to F2 on the referring doctor field to open the doctor edit dialog.
     */
    private final EditRefDrAction editRefDrAction = new EditRefDrAction();

    /** Current referring doctor. */
    private ReferringDoctor refDr;

    /**
     * Order matters: getRefDoctorText, getRefMpText and getRefPrNoText must have built their
     * components before setReferringDoctor(doc) writes into them, and every field must exist
     * before the final refresh() fills them.
     */
    public ChangePersonalDetailsPanel(final Patient patient) {
        super();
        this.patient = patient;

        // A patient without stored contact details gets new ones whose postal address comes from
        // the account address through copy(), or is empty when there is no account, and whose
        // residential address is empty.
        if (patient.getContactDetails() == null) {
            contactDetails = new ContactDetails(patient);
            contactDetails.setPostalAddress((patient.getAccount() == null) ? new Address() : patient.getAccount().getAddress().copy());
            contactDetails.setResidentialAddress(new Address());
        } else {
            contactDetails = patient.getContactDetails().copy();
        }

        // With no stored extended details, a new object is made with an empty next-of-kin address
        // and employer id -1L.
        extendedContactDetails = ExtendedContactDetails.getContactDetails(patient);
        if (extendedContactDetails == null) {
            extendedContactDetails = new ExtendedContactDetails(patient);
            extendedContactDetails.setNextOfKinAddress(new Address());
            extendedContactDetails.setEmployerId(-1L);
        }

        setLayout(new VerticalLayout(2));

        detailsPanel = new PersonalDetailsPanel();
        detailsPanel.setPatient(patient);
        detailsPanel.setAllowChanges(true);
        add(detailsPanel);

        contactPanel = new JPanel();
        add(contactPanel);

        // The contact area stacks a three-column address grid above the email row; the three
        // separators fill the first row as column headings.
        contactPanel.setLayout(new ColumnLayout(1, 0, 2));
        JPanel addressPanel = new JPanel();
        addressPanel.setLayout(new ColumnLayout(3, 2, 5));
        contactPanel.add(addressPanel);

        contactPanel.setBorder(new TitleBorder(Strings.getString("ContactInformation")));

        TitleSeparator separator = new TitleSeparator(Strings.getString("ResidentialAddress"));
        separator.setPreferredSize(new Dimension(200, 20));

        TitleSeparator separator2 = new TitleSeparator(Strings.getString("PostalAddress"));
        separator2.setPreferredSize(new Dimension(200, 20));

        TitleSeparator separator3 = new TitleSeparator(Strings.getString("NextOfKinAddress"));
        separator3.setPreferredSize(new Dimension(200, 20));

        addressPanel.add(separator);
        addressPanel.add(separator2);
        addressPanel.add(separator3);

        resAddrPanel = new AddressEntryPanel(contactDetails.getResidentialAddress(), false);
        resAddrPanel.setAddressRequired(false);
        addressPanel.add(resAddrPanel);

        postAddrPanel = new AddressEntryPanel(contactDetails.getPostalAddress(), false);
        postAddrPanel.setAddressRequired(false);
        addressPanel.add(postAddrPanel);

        kinAddrPanel = new AddressEntryPanel(extendedContactDetails.getNextOfKinAddress(), false);
        kinAddrPanel.setAddressRequired(false);
        addressPanel.add(kinAddrPanel);

        JPanel telPanel = new JPanel();
        telPanel.setLayout(new ColumnLayout(2, 3, 2));
        addressPanel.add(telPanel);

        JPanel cellFaxPanel = new JPanel();
        cellFaxPanel.setLayout(new ColumnLayout(2, 3, 2));
        addressPanel.add(cellFaxPanel);

        JPanel kinPanel = new JPanel();
        kinPanel.setLayout(new ColumnLayout(2, 3, 2));
        addressPanel.add(kinPanel);

        kinPanel.add(new JLabel(Strings.getString("KinTelNo")));
        kinTelText = new TelTextField();
        // Each verifier returns false to keep focus in an invalid field; on true the value has
        // already been written into the working details.
        kinTelText.setInputVerifier(new InputVerifier() {

            public boolean verify(final JComponent input) {
                return validateKinTel();
            }
        });
        kinPanel.add(kinTelText);

        telPanel.add(new JLabel(Strings.getString("HomeTel")));
        homeTelText = new TelTextField();
        homeTelText.setInputVerifier(new InputVerifier() {

            public boolean verify(final JComponent input) {
                return validateHomeTel();
            }
        });
        telPanel.add(homeTelText);

        telPanel.add(new JLabel(Strings.getString("WorkTel")));
        workTelText = new TelTextField();
        workTelText.setInputVerifier(new InputVerifier() {

            public boolean verify(final JComponent input) {
                return validateWorkTel();
            }
        });
        telPanel.add(workTelText);

        cellFaxPanel.add(new JLabel(Strings.getString("Cell")));
        cellText = new JTextField(12);
        cellText.setDocument(new NumberDocument(10));
        // Passing false enables the warning about active SMS reminders when an existing cell
        // number is cleared; validateAll passes true to skip it.
        cellText.setInputVerifier(new InputVerifier() {

            public boolean verify(final JComponent input) {
                return validateCell(false);
            }
        });
        cellFaxPanel.add(cellText);

        cellFaxPanel.add(new JLabel(Strings.getString("Fax")));
        faxText = new TelTextField();
        faxText.setInputVerifier(new InputVerifier() {

            public boolean verify(final JComponent input) {
                return validateFax();
            }
        });
        cellFaxPanel.add(faxText);

        kinPanel.add(new JLabel(Strings.getString("NextOfKin")));
        kinText = new JTextField();
        kinText.setDocument(new UppercaseDocument(32));
        kinText.setColumns(20);
        kinText.setInputVerifier(new InputVerifier() {

            public boolean verify(final JComponent input) {
                return validateKin();
            }
        });
        kinPanel.add(kinText);

        // Empty label placed as a spacer between the contact block and the Other block in the
        // vertical layout.
        add(new JLabel());

        JPanel emailPanel = new JPanel();
        emailPanel.setLayout(new ColumnLayout(2, 2, 3));
        contactPanel.add(emailPanel);

        emailPanel.add(new JLabel(Strings.getString("email")));
        emailText = new JTextField(49);
        emailText.setInputVerifier(new InputVerifier() {

            public boolean verify(final JComponent input) {
                return validateEmail();
            }
        });
        emailPanel.add(emailText);

        extendedContactPanel = new TitledPanel(Strings.getString("Other"));
        extendedContactPanel.setLayout(new ColumnLayout(2, 5, 3));
        extendedContactPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        add(extendedContactPanel);

        TitleSeparator separator5 = new TitleSeparator(Strings.getString("ReferringDoctorDetails"));
        separator5.setPreferredSize(new Dimension(300, 20));

        TitleSeparator separator6 = new TitleSeparator(Strings.getString("EmployerDetails"));
        separator6.setPreferredSize(new Dimension(350, 20));

        extendedContactPanel.add(separator5);
        extendedContactPanel.add(separator6);

        JPanel panel3;
        JPanel refDocPanel = new JPanel();
        refDocPanel.setLayout(new ColumnLayout(2, 3, 3));
        extendedContactPanel.add(refDocPanel);
        JPanel employerPanel = new JPanel();
        employerPanel.setLayout(new ColumnLayout(2, 3, 3));
        extendedContactPanel.add(employerPanel);

        employerPanel.add(new FieldLabel(Strings.getString("Occupation")));
        occupationText = new JTextField();
        occupationText.setColumns(30);
        occupationText.setDocument(new UppercaseDocument(32));
        occupationText.setInputVerifier(new InputVerifier() {

            public boolean verify(final JComponent input) {
                return validateOccupation();
            }
        });
        employerPanel.add(occupationText);

        employerPanel.add(new JLabel(Strings.getString("Employer")));
        employerText = new JTextField();
        employerText.setDocument(new UppercaseDocument(50));
        employerText.setColumns(30);
        // Attaches the employer name lookup to the employer text field.
        EmployerNameLookup.attachEmployerNameLookup(employerText, 280, 0, 400, 100);
        employerText.setInputVerifier(new InputVerifier() {

            public boolean verify(final JComponent input) {
                return validateEmployer();
            }
        });
        employerPanel.add(employerText);

        empAddrPanel = new AddressEntryPanel(extendedContactDetails.getEmployerAddress());
        empAddrPanel.setAddressRequired(false);
        // Empty label added to the two-column Other panel just before the employer address panel.
        extendedContactPanel.add(new JLabel());
        extendedContactPanel.add(empAddrPanel);

        // panel3 is just another name for refDocPanel; it receives the doctor name field and the
        // MP and practice number labels.
        panel3 = refDocPanel;
        panel3.add(new FieldLabel("Ref. Doctor"));
        panel3.add(getRefDoctorText());

        panel3.add(new FieldLabel("MP No."));
        panel3.add(getRefMpText());

        panel3.add(new FieldLabel("Pr No."));
        panel3.add(getRefPrNoText());

        // The doctor is shown first and then remembered as the original, so a later name change
        // can be spotted on commit.
        ReferringDoctor doc = patient.getReferringDoctor();
        setReferringDoctor(doc);
        originalRefDoc = doc;

        refresh();
    }

    /**
     * Blank input is accepted and stored as an empty string; non-blank input must pass the commons
     * EmailValidator. The raw text is checked, but the trimmed text is stored.
     */
    private boolean validateEmail() {
        if (emailText.getText() != null && (emailText.getText().trim().length() > 0) && !EmailValidator.getInstance().isValid(emailText.getText())) {
            GaldaFen.showValidationError("Please enter a valid Email Address");

            return false;
        }

        contactDetails.setEmail(emailText.getText().trim());
        return true;
    }

    /**
     * Accepts any text; it only copies the trimmed next-of-kin name into the extended details.
     */
    private boolean validateKin() {
        extendedContactDetails.setKin(kinText.getText().trim());
        return true;
    }

    /**
     * readEmployer gets the trimmed name. refresh() then redisplays the extended details,
     * including the employer address. Because refresh rewrites every field from the working
     * objects, any text typed in another field that has not passed its verifier yet is replaced.
     */
    private boolean validateEmployer() {
        extendedContactDetails.readEmployer(employerText.getText().trim());
        refresh();
        return true;
    }

    /**
     * Stores the occupation and redisplays all fields through refresh(), like validateEmployer.
     */
    private boolean validateOccupation() {
        extendedContactDetails.setOccupation(occupationText.getText().trim());
        refresh();
        return true;
    }

    /**
     * Blank is allowed. A non-blank number that makes TelNumber.validate throw shows the exception
     * message, returns focus to the field and stores nothing.
     */
    private boolean validateFax() {
        String fno = faxText.getText().trim();
        if (fno.length() > 0) {
            try {
                TelNumber.validate(fno);
            } catch (ValidationException ve) {
                GaldaFen.showValidationError(ve.getLocalizedMessage());
                faxText.requestFocus();
                return false;
            }
        }

        contactDetails.setFaxNumber(fno);
        return true;
    }

    /**
     * check is true when called from validateAll, which skips the reminder warning; the number is
     * stored in both modes once it passes validation.
     */
    private boolean validateCell(final boolean check) {
        String cellno = cellText.getText().trim();
        if (cellno.length() > 0) {
            try {
                TelNumber.validate(cellno);
            } catch (ValidationException ve) {
                GaldaFen.showValidationError(ve.getLocalizedMessage());
                cellText.requestFocus();
                return false;
            }
        }

        if (!check) {
            // The original number comes from the patient's stored contact details, not the working
            // object. The warning therefore appears only when a saved number is now blank, for
            // example saved "0821234567" and field cleared. It is only a warning, so the blank
            // number is still stored.
            String origCellNumber = patient.getContactDetails() == null ? null : patient.getContactDetails().getCellNumber();
            if (ValidationUtils.isBlank(cellno) && ValidationUtils.isNotBlank(origCellNumber)) {
                // Check if there's any Reminders that are SMSed
                if (hasActiveSmsReminders()) {
                    GaldaFen.showWarning(Strings.getString("ActiveReminders"));
                }
            }
        }

        contactDetails.setCellNumber(cellno);
        return true;
    }

    private boolean hasActiveSmsReminders() {
        // Returns true at the first reminder that is not closed, is SMS and is active; an empty
        // reminder array gives false.
        for (Iterator<Reminder> i = java.util.Arrays.asList(Reminder.getRemindersForPatient(patient)).iterator(); i.hasNext();) {
            Reminder r = i.next();
            if (!r.isClosed() && r.isSMS() && r.getActive()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same rule as the home number: blank allowed, invalid shown and rejected. Focus stays because
     * the verifier returns false.
     */
    private boolean validateWorkTel() {
        String telno = workTelText.getText().trim();
        if (telno.length() > 0) {
            try {
                TelNumber.validate(telno);
            } catch (ValidationException ve) {
                GaldaFen.showValidationError(ve.getLocalizedMessage());
                return false;
            }
        }

        contactDetails.setWorkTel(telno);
        return true;
    }

    /**
     * The next-of-kin number is stored as the home telephone of the extended details, not the
     * patient's contact details.
     */
    private boolean validateKinTel() {
        String telno = kinTelText.getText().trim();
        if (telno.length() > 0) {
            try {
                TelNumber.validate(telno);
            } catch (ValidationException ve) {
                GaldaFen.showValidationError(ve.getLocalizedMessage());
                return false;
            }
        }

        extendedContactDetails.setHomeTel(telno);
        return true;
    }

    private boolean validateHomeTel() {
        String telno = homeTelText.getText().trim();
        if (telno.length() > 0) {
            try {
                TelNumber.validate(telno);
            } catch (ValidationException ve) {
                GaldaFen.showValidationError(ve.getLocalizedMessage());
                return false;
            }
        }

        contactDetails.setHomeTel(telno);
        return true;
    }

    /**
     * Builds the doctor name field lazily on first call. It attaches the lookup list, whose first
     * column is widened to 170, adds a verifier that does not require a name, and binds F2 to the
     * edit action while focus is in the field or inside it.
     */
    private JTextField getRefDoctorText() {
        if (refDoctorText == null) {
            refDoctorText = new JTextField();
            refDoctorText.setDocument(new UppercaseDocument(50));
            refDoctorText.setColumns(28);
            refDrLookup = ReferringDoctorLookup.attachLookup(refDoctorText, 0, 0, 250, 80);
            refDrLookup.setColumnWidth(0, 170);
            refDoctorText.setInputVerifier(new InputVerifier() {

                public boolean verify(final JComponent input) {
                    return validateRefDrName(false);
                }
            });
            refDoctorText.getActionMap().put("edit", editRefDrAction);
            refDoctorText.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
                            "edit");
            refDoctorText.putClientProperty("infotext", "DoctorInfoText");
        }

        return refDoctorText;
    }

    /**
     * Decides which doctor the typed name means. Blank: error if a name is required, otherwise no
     * doctor. Same name as the current doctor: nothing changes. Same name as the lookup's selected
     * entry: that entry is taken. Otherwise, if there is no current doctor or it is not new, a
     * dialog opens for a new doctor carrying the name. If the current doctor is new, it is just
     * renamed. Example: current "SMITH" saved, typed "JONES" not selected, so the dialog opens
     * with "JONES", and cancelling keeps focus here.
     */
    private boolean validateRefDrName(boolean validateRequired) {
        String refName = refDoctorText.getText().trim();

        ReferringDoctor oldRefDoc = getReferringDoctor();
        // Entry under the lookup's selected index; it may be null when nothing matching is
        // selected.
        ReferringDoctor selected = refDrLookup.getDoctor(refDrLookup.getSelectedIndex());

        // If Ref Dr blank
        if (refName.length() == 0) {
            // If blank not allowed
            if (validateRequired) {
                GaldaFen.showValidationError("Referring Doctor must be entered");
                refDoctorText.requestFocus();
                return false;
            }
            oldRefDoc = null;
        } else {
            // Name unchanged from the current doctor
            if (oldRefDoc != null && oldRefDoc.getName().equals(refName)) {
                return true;
            }

            // When the typed name matches the selected entry, that doctor is adopted; the setName
            // below then leaves its name as it was.
            if (selected != null && selected.getName().equals(refName)) {
                oldRefDoc = selected;
            } else {
                // Unless the current doctor is new, capture the doctor's details
                if (oldRefDoc == null || !oldRefDoc.isNew()) {
                    ReferringDoctor refDr = new ReferringDoctor();
                    refDr.setName(refName);
                    if (!chooseReferringDoctor(refDr)) {
                        // If cancelled then disallow exit
                        return false;
                    } else {
                        return true; // Referring doctor is already set
                    }
                }
            }
        }

        // Reached for a selected doctor or a current doctor that is new. For a new one, e.g.
        // "SMIT" typed over as "SMITH", it is renamed in place without a dialog.
        if (oldRefDoc != null) {
            oldRefDoc.setName(refName);
        }

        setReferringDoctor(oldRefDoc);

        return true;
    }

    /**
     * Single place that changes the current doctor. It also fills the name, MP number and practice
     * number displays, showing empty strings for null.
     */
    private void setReferringDoctor(ReferringDoctor refDr) {
        this.refDr = refDr;
        refDoctorText.setText(refDr == null ? "" : refDr.getName());
        refMpText.setText(refDr == null ? "" : refDr.getMpNumber());
        refPrNoText.setText(refDr == null ? "" : refDr.getPracticeNo());
    }

    /**
     * Lazily built read-only display of the doctor's MP number, 14 columns wide.
     */
    private ValueLabel getRefMpText() {
        if (refMpText == null) {
            refMpText = new ValueLabel();
            refMpText.setColumns(14);
        }

        return refMpText;
    }

    /**
     * Lazily built display of the doctor's practice number, 14 columns wide.
     */
    private ValueLabel getRefPrNoText() {
        if (refPrNoText == null) {
            refPrNoText = new ValueLabel();
            refPrNoText.setColumns(14);
        }

        return refPrNoText;
    }

    /**
     * Rebuilds only the contact details, like the constructor does, and also replaces a missing
     * residential or postal address with an empty one before handing them to the address panels.
     * The extended details, refDr and originalRefDoc keep the values set at construction.
     */
    public void setPatient(final Patient patient) {
        this.patient = patient;

        if (patient.getContactDetails() == null) {
            contactDetails = new ContactDetails(patient);
            contactDetails.setPostalAddress((patient.getAccount() == null) ? new Address() : patient.getAccount().getAddress().copy());
            contactDetails.setResidentialAddress(new Address());
        } else {
            contactDetails = patient.getContactDetails().copy();
        }
        if (contactDetails.getResidentialAddress() == null)
            contactDetails.setResidentialAddress(new Address());
        if (contactDetails.getPostalAddress() == null)
            contactDetails.setPostalAddress(new Address());

        resAddrPanel.setAddress(contactDetails.getResidentialAddress());
        postAddrPanel.setAddress(contactDetails.getPostalAddress());

        refresh();
    }

    /**
     * Copies the working objects into every field. The null checks skip a section when its details
     * object is absent.
     */
    final void refresh() {
        detailsPanel.refresh();

        if (contactDetails != null) {
            homeTelText.setText(contactDetails.getHomeTel());
            workTelText.setText(contactDetails.getWorkTel());
            cellText.setText(contactDetails.getCellNumber());
            faxText.setText(contactDetails.getFaxNumber());
            emailText.setText(contactDetails.getEmail());
            resAddrPanel.refresh();
            postAddrPanel.refresh();
        }

        if (extendedContactDetails != null) {
            kinText.setText(extendedContactDetails.getKin());
            kinTelText.setText(extendedContactDetails.getHomeTel());
            // Address panels for the employer and next of kin are rebound to the current address
            // objects each time before redrawing.
            empAddrPanel.setAddress(extendedContactDetails.getEmployerAddress());
            empAddrPanel.refresh();
            kinAddrPanel.setAddress(extendedContactDetails.getNextOfKinAddress());
            kinAddrPanel.refresh();
            employerText.setText(extendedContactDetails.getEmployerName());
            occupationText.setText(extendedContactDetails.getOccupation());
        }

    }

    /**
     * If an account with patients without a referring doctor has a referring doctor added then add the referring
     * doctor to these patients.
     */
    private void checkAccountMembersWithoutRefDoc(ReferringDoctor refDr, Connection connection) {
        // Nothing to offer when the patient ends up with no referring doctor.
        if (refDr == null) {
            return;
        }

        // If detail has not been added/changed then exit
        if (originalRefDoc != null && refDr.getName().equals(originalRefDoc.getName())) {
            return;
        }

        // If patient belongs to an account
        if (patient.getAccount() != null) {
            // Get the list of members with no referring doctor's
            ArrayList<Patient> memberList = new ArrayList<Patient>();
            // Collects the account members whose referring doctor is null; patients outside an
            // account are skipped entirely.
            Patient[] members = patient.getAccount().getMembers();

            for (int i = 0; i < members.length; i++) {
                if (members[i].getReferringDoctor() == null) {
                    memberList.add(members[i]);
                }
            }

            if (memberList.size() > 0) {
                // Show the add ref doc dialog
                AddRefDocDialog arDialog = new AddRefDocDialog(memberList.toArray(new Patient[memberList.size()]), refDr);
                arDialog.setVisible(true);

                // Add ref Dr to selected members
                Patient[] selPatients = arDialog.getSelectedPatients();
                if (selPatients != null) {
                    for (int i = 0; i < selPatients.length; i++) {
                        selPatients[i].setReferringDoctor(refDr, connection);
                    }
                }
            }

        }
    }

    /**
     * Returns false and writes nothing if any check in validateAll fails. On success the contact
     * details are attached and the patient written, then the referring doctor set, then both
     * detail objects written. Last, account members without a doctor are offered the patient's
     * doctor. IOException and ValidationException from these calls propagate to the caller.
     */
    public boolean commitChanges(Connection connection) throws ValidationException, IOException {
        if (validateAll()) {
            patient.setContactDetails(contactDetails);
            patient.write(connection);

            patient.setReferringDoctor(refDr, connection);

            contactDetails.write(connection);
            extendedContactDetails.write(connection);

            checkAccountMembersWithoutRefDoc(patient.getReferringDoctor(), connection);

            return true;
        } else {
            return false;
        }
    }

    /**
     * The && chain stops at the first failure, so later fields are neither checked nor stored.
     * Next of kin, employer, occupation and doctor name are not checked here; their values come
     * from the focus-loss verifiers.
     */
    boolean validateAll() {
        return detailsPanel.validateAll() && validateHomeTel() && validateWorkTel() && validateCell(true) && validateFax() && validateEmail();
    }

    /**
     * Passes activation to the personal details sub-panel only.
     */
    public void activate() {
        detailsPanel.activate();
    }

    private static final String EDIT_ACTION = "edit";

    /**
     * The doctor currently chosen in the panel, which may differ from the patient's saved doctor
     * until commitChanges.
     */
    public ReferringDoctor getReferringDoctor() {
        return refDr;
    }

    /**
     * Opens the doctor dialog on the current doctor and makes its result, even null, the current
     * doctor. It then reloads the lookup so edited or added doctors appear, and refreshes the
     * fields.
     */
    private final class EditRefDrAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            ReferringDoctorDialog rdDialog = new ReferringDoctorDialog(getReferringDoctor());
            rdDialog.setVisible(true);

            ChangePersonalDetailsPanel.this.setReferringDoctor(rdDialog.getReferringDoctor());
            ChangePersonalDetailsPanel.this.refDrLookup.reload();
            ChangePersonalDetailsPanel.this.refresh();
        }
    }

    /**
     * Lets the user complete a doctor in the dialog. A null result, or a doctor whose MP number is
     * null, is treated as no doctor. The result is shown, the lookup is reloaded and that doctor
     * is selected in it. It returns true only when a doctor with an MP number was chosen, so a
     * false result keeps focus in the name field.
     */
    protected boolean chooseReferringDoctor(ReferringDoctor refDr) {
        ReferringDoctorDialog rdDialog = new ReferringDoctorDialog(refDr);
        rdDialog.setVisible(true);
        ReferringDoctor doctor = rdDialog.getReferringDoctor();

        if (doctor != null) {
            if (doctor.getMpNumber() == null) {
                doctor = null;
            }
        }

        setReferringDoctor(doctor);
        refresh();
        refDrLookup.reload();
        refDrLookup.select(doctor);

        return doctor != null;
    }

}
