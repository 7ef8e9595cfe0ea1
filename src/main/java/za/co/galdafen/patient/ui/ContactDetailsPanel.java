package za.co.galdafen.patient.ui;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.sql.Connection;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.Address;
import za.co.galdafen.common.TelNumber;
import za.co.galdafen.oaf.components.TelTextField;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.ContactDetails;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.AddressEntryPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.RoundedPanel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitleLabel;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.ui.YesNoDocument;
import za.co.galdafen.utils.validation.ValidationException;

/** Register Patient wizard: Contact Details panel.
 *  
 */
public class ContactDetailsPanel extends JPanel
{
    // cross-reference to current patient
    private Patient patient;

    // top panel
    private RoundedPanel patientPanel;
    // account panel
    private RoundedPanel accountPanel;

    // contact details sub-panel
    private TitledPanel contactPanel;
    // administrative checklist sub-panel
    private TitledPanel checkPanel;
    // filing sub-panel
    private TitledPanel filingPanel;

    // residential address panel
    private AddressEntryPanel resAddrPanel;
    // postal address panel
    private AddressEntryPanel postAddrPanel;

    // telephone numbers
    private JTextField homeTelText;
    private JTextField workTelText;
    private JTextField cellText;
    private JTextField faxText;
    // email
    private JTextField emailText;

    private JTextField maCardCheck;
    private JTextField contractCheck;
    private JTextField authCheck;
    private JTextField signedCheck;
    private JTextField maCopyCheck;
    private JTextField idCopyCheck;

    // contract no
    private JTextField contractText;
    // filing reference
    private JTextField filingText;

    public ContactDetailsPanel(Patient patient)
    {
        super();
        // The patient is used at once for the name label. refresh runs at the very end, after
        // every field exists, because it writes into all of them.
        this.patient = patient;
        
        // main layout manager
        setLayout(new VerticalLayout(3));

        // top (identification) panel
        patientPanel = new RoundedPanel(
            new GridLayout(1, 0, 3, 0));
        patientPanel.setBackground(
            UIManager.getColor("inactiveCaption")); //$NON-NLS-1$
        add(patientPanel);
        // patient name label
        TitleLabel nameLabel = new TitleLabel(
            patient.getTitle() + ". " + //$NON-NLS-1$
            patient.getFullNames() + " " + //$NON-NLS-1$
            patient.getSurname());
        patientPanel.add(nameLabel);

        // account panel
        accountPanel = new RoundedPanel(
            new FlowLayout(FlowLayout.LEFT, 3, 0));
        accountPanel.setBackground(
            UIManager.getColor("inactiveCaption")); //$NON-NLS-1$
        TitleLabel accountLabel = new TitleLabel(
            Strings.getString("ContactDetailsPanel.Account")); //$NON-NLS-1$
        accountPanel.add(accountLabel);
        add(accountPanel);

        // contact details panel
        contactPanel = new TitledPanel(
            Strings.getString("ContactInformation")); //$NON-NLS-1$
        // main layout
        add(contactPanel);
        contactPanel.setLayout(new GridBagLayout());
        contactPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 3));
        // constraints for the layouts
        GridBagConstraints constraints
            = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(0, 3, 3, 0);

        // address labels
        constraints.gridwidth = 2;
        contactPanel.add(
            new FieldLabel(Strings.getString("ResidentialAddress")),  //$NON-NLS-1$
            constraints);
        // Residential spans two columns and postal takes the rest. The telephone rows below are
        // label, field, label, field, so each address sits over one label-field pair.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        contactPanel.add(
            new FieldLabel(Strings.getString("PostalAddress")), //$NON-NLS-1$
            constraints);
        
        // address panels
        resAddrPanel = new AddressEntryPanel(new Address());
        // Both addresses are optional on this panel.
        resAddrPanel.setAddressRequired(false);
        constraints.gridwidth = 2;
        contactPanel.add(resAddrPanel, constraints);
        postAddrPanel = new AddressEntryPanel(new Address());
        postAddrPanel.setAddressRequired(false);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        contactPanel.add(postAddrPanel, constraints);
        
        // email layout
        constraints.fill = GridBagConstraints.NONE;
        // The constraints object is reused. GridBagLayout keeps its own copy of the constraints on
        // add, so changing insets, anchor or gridwidth affects only components added afterwards.
        constraints.insets.top = 3;
        constraints.gridwidth = 1;
        contactPanel.add(
            new FieldLabel(Strings.getString("email")), //$NON-NLS-1$
            constraints);
        emailText = new JTextField(48);
        emailText.setInputVerifier(new InputVerifier()
            {
                // make sure the input is OK
                public boolean verify(JComponent component)
                {
                    return validateEmail();
                }
            });
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        contactPanel.add(emailText, constraints);
        // telephone numbers
        constraints.insets.top = 0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.EAST;
        contactPanel.add(
            new FieldLabel(Strings.getString("HomeTel")), //$NON-NLS-1$
            constraints);
        // home telephone number
        homeTelText = new TelTextField();
        homeTelText.setInputVerifier(new InputVerifier()
            {
                // make sure the input is OK
                public boolean verify(JComponent component)
                {
                    return validateHomeTel();
                }
            });
        constraints.anchor = GridBagConstraints.WEST;
        contactPanel.add(homeTelText, constraints);
        // work number
        constraints.anchor = GridBagConstraints.EAST;
        contactPanel.add(
            new FieldLabel(Strings.getString("WorkTel")), //$NON-NLS-1$
            constraints);
        // work telephone number
        workTelText = new TelTextField();
        workTelText.setInputVerifier(new InputVerifier()
            {
                // make sure the input is OK
                public boolean verify(JComponent component)
                {
                    return validateWorkTel();
                }
            });
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        contactPanel.add(workTelText, constraints);
        // cell layout
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.EAST;
        contactPanel.add(
            new FieldLabel(Strings.getString("Cell")), //$NON-NLS-1$
            constraints);
        cellText = new JTextField(12);
        cellText.setDocument(new NumberDocument(10));
        cellText.setInputVerifier(new InputVerifier()
            {
                // make sure the input is OK
                public boolean verify(JComponent component)
                {
                    return validateCell();
                }
            });
        constraints.anchor = GridBagConstraints.WEST;
        contactPanel.add(cellText, constraints);
        // fax layout
        constraints.anchor = GridBagConstraints.EAST;
        contactPanel.add(
            new FieldLabel(Strings.getString("Fax")), //$NON-NLS-1$
            constraints);
        // fax number
        faxText = new TelTextField();
        faxText.setInputVerifier(new InputVerifier()
            {
                // make sure the input is OK
                public boolean verify(JComponent component)
                {
                    return validateFax();
                }
            });
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        contactPanel.add(faxText, constraints);

        // admin checklist

        // the panel
        checkPanel = new TitledPanel(
            Strings.getString("Checklist")); //$NON-NLS-1$
        checkPanel.setLayout(new GridLayout(0, 2, 5, 5));
        checkPanel.setBorder(
            BorderFactory.createEmptyBorder(3, 3, 3, 3));

        // checklist items layout is in columns
        // left column panel
        JPanel checkPanel1 = new JPanel(
            new ColumnLayout(2, 2, 2));
        // right column
        JPanel checkPanel2 = new JPanel(
            new ColumnLayout(2, 2, 2));
        checkPanel.add(checkPanel1);
        checkPanel.add(checkPanel2);
        // "Patient appears on medical aid card"
        maCardCheck = new JTextField(2);
        maCardCheck.setHorizontalAlignment(JTextField.CENTER);
        // Items alternate between the two column panels. The left gets card, authorised and card
        // copy; the right gets contract completed, signed and ID copy.
        addCheck(checkPanel1, maCardCheck,
            Strings.getString("ContactDetailsPanel.PatientAppearsOnMedicalAidCard")); //$NON-NLS-1$

        // "Master contract completed"
        contractCheck = new JTextField(2);
        contractCheck.setHorizontalAlignment(JTextField.CENTER);
        addCheck(checkPanel2, contractCheck,
            Strings.getString("ContactDetailsPanel.MasterContractCompleted")); //$NON-NLS-1$
        
        // "Patient is authorised"
        authCheck = new JTextField(2);
        authCheck.setHorizontalAlignment(JTextField.CENTER);
        addCheck(checkPanel1, authCheck,
            Strings.getString("ContactDetailsPanel.PatientIsAuthorised")); //$NON-NLS-1$

        // "Master Contract signed"
        signedCheck = new JTextField(2);
        signedCheck.setHorizontalAlignment(JTextField.CENTER);
        addCheck(checkPanel2, signedCheck,
            Strings.getString("ContactDetailsPanel.MasterContractSigned")); //$NON-NLS-1$

        // "Copy of Medical Aid card made"
        maCopyCheck = new JTextField(2);
        maCopyCheck.setHorizontalAlignment(JTextField.CENTER);
        addCheck(checkPanel1, maCopyCheck,
            Strings.getString("ContactDetailsPanel.CopyOfMedicalAidCardMade")); //$NON-NLS-1$

        // "Copy of Account holder ID made"
        idCopyCheck = new JTextField(2);
        idCopyCheck.setHorizontalAlignment(JTextField.CENTER);
        addCheck(checkPanel2, idCopyCheck,
            Strings.getString("ContactDetailsPanel.CopyOfAccountHolderIDMade")); //$NON-NLS-1$

        // add the checkpanel to the main panel
        add(checkPanel);

        // filing panel
        filingPanel = new TitledPanel(
            Strings.getString("Filing")); //$NON-NLS-1$
        filingPanel.setLayout(
            new FlowLayout(FlowLayout.CENTER, 3, 3));
        filingPanel.setBorder(BorderFactory.createEmptyBorder(
            3, 3, 3, 3));
        // contract number
        filingPanel.add(new FieldLabel(
            Strings.getString("MasterContractNumber"))); //$NON-NLS-1$
        contractText = new JTextField(11);
        contractText.setDocument(new NumberDocument(10));
        contractText.setInputVerifier(new InputVerifier()
            {
                // make sure the input is OK
                public boolean verify(JComponent component)
                {
                    return validateContractNo();
                }
            });
        filingPanel.add(contractText);

        // filing reference

        // label
        filingPanel.add(
            new FieldLabel(Strings.getString("FilingReference"))); //$NON-NLS-1$
        filingText = new JTextField(11);
        filingText.setDocument(new UppercaseDocument(10));
        filingText.setInputVerifier(new InputVerifier()
            {
                // make sure the input is OK
                public boolean verify(JComponent component)
                {
                    return validateFilingRef();
                }
            });
        filingPanel.add(filingText);
        // add filing panel to main panel
        add(filingPanel);
        // default values
        refresh();
    }
    
    /** Validate email address.
     * 
     * @return TRUE if valid
     */
    private boolean validateEmail()
    {
        // Always accepts, but copies the trimmed text into the patient's contact details. Every
        // focus change out of the field therefore updates the model, and commitChanges calls this
        // again for the final value.
        patient.getContactDetails().setEmail(emailText.getText().trim());
        return true;
    }

    /** Validate filing reference.
     * 
     * @return TRUE if valid.
     */
    private boolean validateFilingRef()
    {
        // Always accepts, and stores the trimmed reference on the patient's account, which
        // commitChanges later writes to the database.
        if (patient.getAccount() != null)
            patient.getAccount().setFilingReference(
                filingText.getText().trim());
        return true;
    }
    
    /** Validate contract no.
     * 
     * @return TRUE if OK
     */
    private boolean validateContractNo()
    {
        return true;
    }

    /** Update contents of panel from data in the 
     * current Patient instance.
     */
    private void refresh()
    {
        // nothing to do if no patient yet
        if (patient == null)
            return;
        // set field values
        setContactDetailsFields(patient.getContactDetails());
        // Account fields are filled only when the patient has an account. The two medical aid
        // checklist items are disabled and forced to "N" for a private patient, which matches the
        // rule in validateChecks.
        setAdminFields(patient.getAccount());
        // enable/disable some checklist items
        enableCheck(maCardCheck, !patient.isPrivate());
        enableCheck(maCopyCheck, !patient.isPrivate());
    }

    /** Enable/disable checklist checkbox and label.
     * @param checkBox
     * @param enable
     */
    private void enableCheck(JTextField checkBox, boolean enable)
    {
        // set TextField's value
        checkBox.setEnabled(enable);
        // set associated Label's value
        FieldLabel label = (FieldLabel)checkBox.getClientProperty("label"); //$NON-NLS-1$
        // The label is found through the property set in addCheck; a field not added that way has
        // none, and only the field itself changes. Disabling also overwrites the field with "N".
        if (label != null)
            label.setEnabled(enable);
        // additional stuff required when disabling fields
        if (!enable)
        {
            // set checkbox's value to "N"
            checkBox.setText("N"); //$NON-NLS-1$
        }
    }

    /** Validate the fax number.
     * 
     * @return TRUE if valid
     */
    private boolean validateFax()
    {
        // Blank is stored as an empty fax number. For a rejected number nothing is stored, the
        // error is shown and focus returns here.
        String faxNo = faxText.getText().trim();
        // is OK if blank (optional field)
        if (faxNo.length() > 0)
        {
            try
            {
                TelNumber.validate(faxNo);
            }
            catch (ValidationException e)
            {
                // show validation error message
                GaldaFen.showValidationError(e.getLocalizedMessage());
                // move focus back here
                faxText.requestFocus();
                // and exit
                return false;
            }
            // if we go this far then the fax number is OK
            patient.getContactDetails().setFaxNumber(faxNo);
        }
        else
            patient.getContactDetails().setFaxNumber(faxNo);
        return true;
    }
    
    /** Validate the cell number.
     * 
     * @return TRUE if valid
     */
    private boolean validateCell()
    {
        // Blank clears the stored cell number. For a rejected number the error is shown and focus
        // is requested back here before returning false.
        String cellNo = cellText.getText().trim();
        if (cellNo.length() > 0)
        {
            try
            {
                TelNumber.validate(cellNo);
            }
            catch (ValidationException e)
            {
                // show validation error
                GaldaFen.showValidationError(e.getLocalizedMessage());
                cellText.requestFocus();
                return false;
            }
            patient.getContactDetails().setCellNumber(cellNo);
        }
        else
            patient.getContactDetails().setCellNumber(""); //$NON-NLS-1$
        return true;
    }
    
    /** Validate the work telephone number.
     * 
     * @return TRUE if valid
     */
    private boolean validateWorkTel()
    {
        // Same rule as the home number: blank is stored as empty, and anything else must pass
        // TelNumber.validate before it is stored.
        String telNo = workTelText.getText().trim();
        if (telNo.length() > 0)
        {
            try
            {
                TelNumber.validate(telNo);
            }
            catch (ValidationException ex)
            {
                GaldaFen.showValidationError(
                    ex.getLocalizedMessage());
                return false;
            }
            patient.getContactDetails().setWorkTel(telNo);
        }
        else
            patient.getContactDetails().setWorkTel(""); //$NON-NLS-1$
        return true;
    }

    /** Validate the home telephone number.
     * 
     * @return TRUE if valid.
     */
    private boolean validateHomeTel()
    {
        // A blank entry is allowed and stores an empty string, while a non-empty one is stored
        // only after TelNumber.validate accepts it. A false return keeps focus in the field
        // through the InputVerifier.
        String telNo = homeTelText.getText().trim();
        if (telNo.length() > 0)
        {
            try
            {
                TelNumber.validate(telNo);
            }
            catch (ValidationException ex)
            {
                GaldaFen.showValidationError(
                    ex.getLocalizedMessage());
                return false;
            }
            patient.getContactDetails().setHomeTel(telNo);
        }
        else
            patient.getContactDetails().setHomeTel(""); //$NON-NLS-1$
        return true;
    }
    
    /** Add a labelled checkbox.
     * 
     * @param panel the panel to add to
     * @param check the checkbox to add
     * @param label the checkbox label
     */
    private void addCheck(JPanel panel, JTextField check, String label)
    {
        // Replaces the check field's document with a YesNoDocument and links the field to its
        // label through the "label" client property, which enableCheck reads back. The label goes
        // in before the field, so each item's label precedes its field in the column.
        FieldLabel fieldLabel
            = new FieldLabel(label);
        panel.add(fieldLabel);
        
        // text is centred in the field
        check.setHorizontalAlignment(JTextField.CENTER);
        check.setDocument(new YesNoDocument());
        check.putClientProperty("label", fieldLabel); //$NON-NLS-1$
        panel.add(check);
    }

    /** Validate the administrative checklist items.
     * 
     * @return TRUE if valid.
     */
    private boolean validateChecks()
    {
        // "Patient appears on Medical Aid card must be 'Y' if the patient is not private"
        if (!maCardCheck.getText().equals("Y") && !patient.isPrivate()) //$NON-NLS-1$
        {
            // display warning message
            GaldaFen.showValidationError(
                Strings.getString("ContactDetailsPanel.PatientNotOnMedAidCard")); //$NON-NLS-1$
            // This is the only checklist item that can block commitChanges, and only for a
            // non-private patient. For a private patient refresh has already disabled it and set
            // it to "N", which passes.
            maCardCheck.requestFocus();
            return false;
        }
        
        // "Copy of medical aid card made" should be 'Y' if the patient is not private
        boolean maCopySet
            = maCopyCheck.getText().equals("Y"); //$NON-NLS-1$
        // The two copy items below only show a warning and the method still returns true, so they
        // never stop commitChanges.
        if (!patient.isPrivate() && !maCopySet)
        {
            // display warning message
            GaldaFen.showValidationError(
                Strings.getString("ContactDetailsPanel.MedAidCopyNotTaken")); //$NON-NLS-1$
        }
        
        // "Copy of Account Holder ID made"
        boolean idCopySet
            = idCopyCheck.getText().equals("Y"); //$NON-NLS-1$
        if (!idCopySet)
        {
            // display warning
            GaldaFen.showValidationError(
                Strings.getString("ContactDetailsPanel.IDCopyNotTaken")); //$NON-NLS-1$
        }
        
        // if we get all the way here then we consider the checks
        // "OK"
        return true;
    }
    
    /** Set contents of contact details display fields.
     * 
     * @param contactDetails
     */
    private void setContactDetailsFields(ContactDetails contactDetails)
    {
        if (contactDetails != null)
        {
            homeTelText.setText(contactDetails.getHomeTel());
            workTelText.setText(contactDetails.getWorkTel());
            cellText.setText(contactDetails.getCellNumber());
            faxText.setText(contactDetails.getFaxNumber());
            emailText.setText(contactDetails.getEmail());
            // addresses
            Address adr = contactDetails.getResidentialAddress();
            // With no residential address on record, the panel keeps the empty Address it was
            // built with.
            if (adr != null)
                resAddrPanel.setAddress(adr);
            // postal address
            adr = contactDetails.getPostalAddress();
            // With no postal address on record, the account's address is shown instead.
            // commitChanges then saves whatever the postal panel holds as the patient's own postal
            // address.
            if (adr == null)
            {
                if (patient.getAccount() != null)
                    adr = patient.getAccount().getAddress();
                if (adr != null)
                    postAddrPanel.setAddress(adr);
            }
            else
                postAddrPanel.setAddress(adr);
        }
    }
    
    
    /** Set the text in the Account and Filing 
     * panels.
     * 
     * @param account
     */
    private void setAdminFields(Account account)
    {
        if (account != null)
        {
            // filing reference
            filingText.setText(account.getFilingReference());
        }
    }
    
    /** Commit changes to Patient instance
     *  in the data model and then to the
     *  corresponding database tables.
     *  
     * @param connection the database connection
     * @return TRUE if everything went OK
     * @throws ValidationException if it's not OK
     */
    public boolean commitChanges(Connection connection) throws ValidationException, IOException
    {
        // validate both address models
        resAddrPanel.validateModel();
        // The two address panels are checked first, and either may throw ValidationException, in
        // which case nothing below runs and nothing is stored. The field checks that follow run in
        // order and stop at the first false. Later fields are then not copied into the patient on
        // that call, while each check that already passed has stored its value.
        postAddrPanel.validateModel();
        // validate the rest
        if (!validateEmail() ||
            // contact details telephone numbers
            !validateHomeTel() ||
            !validateWorkTel() ||
            !validateCell() ||
            !validateFax() ||
            // admin checklist
            !validateChecks() ||
            // filings
            !validateFilingRef() ||
            !validateContractNo())
            return false;
        else
        {
            // now get the value entered for the address
            // and set it into the Patient instance
            ContactDetails contactDetails = patient.getContactDetails();
            // set addresses into contact details instance
            contactDetails.setResidentialAddress(
                resAddrPanel.getAddress());
            // Residential and postal addresses reach the contact details only here, never through
            // the field verifiers. Contact details are written before the account, and this method
            // does not undo the first write if the second throws.
            contactDetails.setPostalAddress(
                postAddrPanel.getAddress());
            // save to the database
            contactDetails.write(connection);
            // finally update account
            if (patient.getAccount() != null)
                patient.getAccount().write(connection);
        }
        
        return true;
    }
    
    /** Activate the panel.
     * 
     *
     */
    public void activate()
    {
        // Only the residential address panel is activated.
        resAddrPanel.activate();
    }
}
