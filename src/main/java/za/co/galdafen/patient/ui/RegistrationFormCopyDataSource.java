/*
 * Feeds one patient's details to the filled-in registration form report as a single-row Jasper
 * data source. The report engine calls next, which reloads optional per-practice text settings
 * from a .cfg file and takes snapshots of the patient's contact and extended contact details.
 * getFieldValue then answers each field by name from those settings, the patient or the snapshots.
 */
package za.co.galdafen.patient.ui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.common.Address;
import za.co.galdafen.patient.ContactDetails;
import za.co.galdafen.patient.ExtendedContactDetails;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Defines the data source for a patient's filled-in registration form
 */

// ::TODO move the repeated code to common location
public class RegistrationFormCopyDataSource implements JRDataSource {

    /**
     * Starts before the first row; next moves it to 0 for the only record.
     */
    protected int row = -1;
    private Properties props = null;
    /**
     * The four addresses start as empty Address objects, so a patient without details prints blank
     * address fields; next may replace them, even with null, which getFieldValue turns into an
     * empty string.
     */
    private Address kinAddress;
    private Address postalAddress;
    private Address address;
    private Address empAddress;
    private ExtendedContactDetails extendedContactDetails;
    private ContactDetails contactDetails;
    private Patient patient = null;

    /**
     * Create a new RegistrationFormCopyDataSource instance
     */
    public RegistrationFormCopyDataSource(Patient patient) {
	kinAddress = new Address();
	postalAddress = new Address();
	address = new Address();
	empAddress = new Address();
	this.patient = patient;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
     */
    public Object getFieldValue(JRField field) throws JRException {
	// Relies on next having loaded props first; the names compared here must match the fields
	// declared in the report layout.
	if (field.getName().equals("practiceLogo")) {
	    // Class.getResource resolves the path relative to GaldaFen's package unless it starts with
	    // a slash; with no logo setting this branch falls through to the final return null.
	    if (props.getProperty("logo") != null) {
		return GaldaFen.class.getResource(props.getProperty("logo")); //$NON-NLS-1$
	    }
	} else if (field.getName().equals("registrationFormName")) {
	    if (props.getProperty("registrationFormName") != null) {
		return props.getProperty("registrationFormName"); //$NON-NLS-1$
	    } else {
		return "Registration Form"; //$NON-NLS-1$
	    }
	} else if (field.getName().equals("contractText")) {
	    return props.getProperty("contractText"); //$NON-NLS-1$
	} else if (field.getName().equals("terms")) {
	    return props.getProperty("terms"); //$NON-NLS-1$
	} else if (field.getName().equals("termsHeader")) {
	    return props.getProperty("termsHeader"); //$NON-NLS-1$
	} else if (field.getName().equals("copyTermHeader")) {
	    return props.getProperty("copyTermHeader"); //$NON-NLS-1$
	} else if (field.getName().equals("copyTerm1")) {
	    return props.getProperty("copyTerm1"); //$NON-NLS-1$
	} else if (field.getName().equals("accno")) {
	    // The account is dereferenced directly, so the patient must have one when the report is
	    // filled.
	    return patient.getAccount().getNumber();
	} else if (field.getName().equals("surname")) {
	    return patient.getSurname();
	} else if (field.getName().equals("firstNames")) {
	    return patient.getFullNames();
	} else if (field.getName().equals("initials")) {
	    return patient.getInitials();
	} else if (field.getName().equals("title")) {
	    return patient.getTitle();
	} else if (field.getName().equals("idNo")) {
	    return patient.getIdNumber();
	} else if (field.getName().equals("dob")) {
	    return patient.getDateOfBirth();
	} else if (field.getName().equals("gender")) {
	    // Concatenating with an empty string hands the report the gender as text.
	    return patient.getGender() + "";
	} else if (field.getName().equals("language")) {
	    return patient.getLanguage();
	} else if (field.getName().equals("address")) {
	    return address == null ? "" : address.getLine1();
	} else if (field.getName().equals("suburb")) {
	    return address == null ? "" : address.getLine2();
	} else if (field.getName().equals("city")) {
	    return address == null ? "" : address.getCity();
	} else if (field.getName().equals("postCode")) {
	    return address == null ? "" : address.getPostCode();
	} else if (field.getName().equals("homeTel")) {
	    return contactDetails == null ? "" : contactDetails.getHomeTel();
	} else if (field.getName().equals("workTel")) {
	    return contactDetails == null ? "" : contactDetails.getWorkTel();
	} else if (field.getName().equals("occupation")) {
	    return extendedContactDetails == null ? "" : extendedContactDetails.getOccupation();
	} else if (field.getName().equals("email")) {
	    return contactDetails == null ? "" : contactDetails.getEmail();
	} else if (field.getName().equals("postalAddress")) {
	    return postalAddress == null ? "" : postalAddress.getLine1();
	} else if (field.getName().equals("postalSuburb")) {
	    return postalAddress == null ? "" : postalAddress.getLine2();
	} else if (field.getName().equals("postalCity")) {
	    return postalAddress == null ? "" : postalAddress.getCity();
	} else if (field.getName().equals("postalPostCode")) {
	    return postalAddress == null ? "" : postalAddress.getPostCode();
	} else if (field.getName().equals("cell")) {
	    return contactDetails == null ? "" : contactDetails.getCellNumber();
	} else if (field.getName().equals("fax")) {
	    return contactDetails == null ? "" : contactDetails.getFaxNumber();
	} else if (field.getName().equals("employer")) {
	    return extendedContactDetails == null ? "" : extendedContactDetails.getEmployerName();
	} else if (field.getName().equals("kinAddress")) {
	    return kinAddress == null ? "" : kinAddress.getLine1();
	} else if (field.getName().equals("kinSuburb")) {
	    return kinAddress == null ? "" : kinAddress.getLine2();
	} else if (field.getName().equals("kinCity")) {
	    return kinAddress == null ? "" : kinAddress.getCity();
	} else if (field.getName().equals("kinPostCode")) {
	    return kinAddress == null ? "" : kinAddress.getPostCode();
	} else if (field.getName().equals("nextOfKin")) {
	    return extendedContactDetails == null ? "" : extendedContactDetails.getKin();
	} else if (field.getName().equals("kinTel")) {
	    return extendedContactDetails == null ? "" : extendedContactDetails.getHomeTel();
	} else if (field.getName().equals("workAddress")) {
	    return empAddress == null ? "" : empAddress.getLine1();
	} else if (field.getName().equals("workCity")) {
	    return empAddress == null ? "" : empAddress.getCity();
	} else if (field.getName().equals("workPostCode")) {
	    return empAddress == null ? "" : empAddress.getPostCode();
	} else {
	    return null;
	}
	return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.sf.jasperreports.engine.JRDataSource#next()
     */
    public boolean next() throws JRException {
	// optional per-practice settings; a missing file is ignored
	InputStream is = null;
	// For example, practice number 1234 gives reports/RegistrationFormCopy1234.cfg under the
	// application folder.
	File f = new File(Utils.getApplicationFolder(), "reports/RegistrationFormCopy" //$NON-NLS-1$
		+ Practice.getInstance().getNumber() + ".cfg"); //$NON-NLS-1$
	// A fresh Properties on each call means a missing file leaves every setting null rather than
	// keeping earlier values.
	props = new Properties();
	try {
	    final FileInputStream fis = new FileInputStream(f);
	    is = new BufferedInputStream(fis);
	    props.load(is);
	} catch (FileNotFoundException ex) {
	} catch (IOException ex) {
	    // Read errors are logged and the report continues with whatever was loaded.
	    LogUtils.logException(ex);
	} finally {
	    if (is != null) {
		try {
		    is.close();
		    is = null;
		} catch (IOException ex) {
		    LogUtils.logException(ex);
		}
	    }
	}

	// The copy keeps later edits to the patient out of the printed values; its postal and
	// residential addresses replace the empty defaults.
	contactDetails = patient.getContactDetails() == null ? null : patient.getContactDetails().copy();
	if (contactDetails != null) {
	    postalAddress = contactDetails.getPostalAddress();
	    address = contactDetails.getResidentialAddress();
	} else {
	    // Without contact details a new ContactDetails for the patient is used, and the addresses
	    // keep their empty defaults.
	    contactDetails = new ContactDetails(patient);
	}
	// When extended details exist, their next-of-kin and employer addresses are used; otherwise a
	// new ExtendedContactDetails is created and those addresses stay empty.
	extendedContactDetails = ExtendedContactDetails.getContactDetails(patient);
	if (extendedContactDetails != null) {
	    kinAddress = extendedContactDetails.getNextOfKinAddress();
	    empAddress = extendedContactDetails.getEmployerAddress();
	} else {
	    extendedContactDetails = new ExtendedContactDetails(patient);
	}
	// First call: row -1 becomes 0 and returns true; the second makes it 1 and returns false,
	// ending the report after one record.
	row++;
	if (row < 1) {
	    return true;
	} else {
	    return false;
	}
    }

}
