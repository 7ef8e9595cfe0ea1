/*
 * Holds a patient's contact data, loads it from one row of a cached query and saves it by
 * inserting or updating the patient's row. getContactDetails reads the row keyed by patient number
 * into the fields. write picks Update or Insert depending on whether the row exists. validate and
 * copy work only on the fields in memory.
 */
package za.co.galdafen.patient;

import java.sql.Connection;

import com.jgoodies.validation.ValidationResult;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * A patient's telephone numbers, e-mail and residential and postal addresses. Rows of
 * "ContactDetails.Get" hold home tel, work tel, cell, fax, e-mail, then the residential address
 * (line 1, line 2, city, code) and the postal address (POSTAL1, POSTAL2, POSTALCITY, POSTALCODE).
 */
public class ContactDetails implements za.co.galdafen.common.ContactDetails {

	private Patient patient;
	/**
	 * Text fields start empty, not null, and both addresses start as blank Address objects, so a
	 * new object can be written or validated at once.
	 */
	private String homeTel = "";
	private String workTel = "";
	private String cellNumber = "";
	private String faxNumber = "";
	private String email = "";
	private Address residentialAddress = new Address();
	private Address postalAddress = new Address();

	public ContactDetails(Patient patient) {
		this.patient = patient;
	}

	/** The stored details of the patient, or null when there are none. */
	public static ContactDetails getContactDetails(Patient patient) {
		// A null patient or a negative patient number returns null without running the query.
		if (patient == null || patient.getNumber() < 0) {
			return null;
		}
		try {
			Object[][] dd = CacheManager.executeQuery(
			    Strings.formatString("ContactDetails.Get", SQLUtils.valueToParam(patient.getNumber())));
			// Only the first row is read. An empty result gives null, as does a cache error, which
			// is only logged.
			if (dd.length > 0) {
				ContactDetails cd = new ContactDetails(patient);
				cd.readFromFieldArray(dd[0]);
				return cd;
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		return null;
	}

	private void readFromFieldArray(Object[] f) {
		homeTel = SQLUtils.fieldToString(f[0]);
		workTel = SQLUtils.fieldToString(f[1]);
		cellNumber = SQLUtils.fieldToString(f[2]);
		faxNumber = SQLUtils.fieldToString(f[3]);
		email = SQLUtils.fieldToString(f[4]);
		// Fields 5 to 8 hold the residential address and 9 to 12 the postal one, so a row needs at
		// least 13 columns.
		residentialAddress = readAddress(f, 5);
		postalAddress = readAddress(f, 9);
	}

	static Address readAddress(Object[] f, int start) {
		Address a = new Address();
		a.setLine1(SQLUtils.fieldToString(f[start]));
		a.setLine2(SQLUtils.fieldToString(f[start + 1]));
		a.setCity(SQLUtils.fieldToString(f[start + 2]));
		a.setPostCode(SQLUtils.fieldToString(f[start + 3]));
		return a;
	}

	/**
	 * Lets write send blank values when a setter has set an address to null.
	 */
	static Address nonNull(Address a) {
		return a == null ? new Address() : a;
	}

	/** Inserts or updates the row of the patient. */
	public void write(Connection connection) throws CacheException {
		Address res = nonNull(residentialAddress);
		Address post = nonNull(postalAddress);
		// The check and the command both run on the connection the caller passes, which this
		// method neither commits nor closes.
		boolean exists = CacheManager.exists(connection,
		    Strings.formatString("ContactDetails.Exists", SQLUtils.valueToParam(patient.getNumber())));
		CacheManager.executeCommand(connection, Strings.formatString(
		    exists ? "ContactDetails.Update" : "ContactDetails.Insert",
		    SQLUtils.valueToParam(patient.getNumber()), SQLUtils.valueToParam(homeTel),
		    SQLUtils.valueToParam(workTel), SQLUtils.valueToParam(cellNumber), SQLUtils.valueToParam(faxNumber),
		    SQLUtils.valueToParam(email), SQLUtils.valueToParam(res.getLine1()), SQLUtils.valueToParam(res.getLine2()),
		    SQLUtils.valueToParam(res.getCity()), SQLUtils.valueToParam(res.getPostCode()),
		    SQLUtils.valueToParam(post.getLine1()), SQLUtils.valueToParam(post.getLine2()),
		    SQLUtils.valueToParam(post.getCity()), SQLUtils.valueToParam(post.getPostCode())));
	}

	/** Checks the e-mail address, when given, and both addresses. */
	public ValidationResult validate() {
		EntityValidationSupport support = new EntityValidationSupport(this, "contacts");
		// A blank e-mail is allowed; only a non-blank one must be well formed.
		if (ValidationUtils.isNotBlank(email) && !ValidationUtils.isValidEmailAddress(email)) {
			support.addError("email", "Please enter a valid <b>Email Address</b>");
		}
		if (residentialAddress != null) {
			support.addAll(residentialAddress.validate(false));
		}
		if (postalAddress != null) {
			support.addAll(postalAddress.validate(false));
		}
		return support.getResult();
	}

	/** A copy with its own addresses. */
	public ContactDetails copy() {
		ContactDetails cd = new ContactDetails(patient);
		cd.homeTel = homeTel;
		cd.workTel = workTel;
		cd.cellNumber = cellNumber;
		cd.faxNumber = faxNumber;
		cd.email = email;
		// Addresses are copied through Address.copy, so edits to the copy's addresses do not reach
		// this object; the patient is shared.
		cd.residentialAddress = residentialAddress == null ? null : residentialAddress.copy();
		cd.postalAddress = postalAddress == null ? null : postalAddress.copy();
		return cd;
	}

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	/**
	 * Returns the home number, the same value as getHomeTel; getTel2 likewise returns the work
	 * number.
	 */
	public String getTel1() {
		return homeTel;
	}

	public String getTel2() {
		return workTel;
	}

	public String getHomeTel() {
		return homeTel;
	}

	public void setHomeTel(String homeTel) {
		this.homeTel = homeTel;
	}

	public String getWorkTel() {
		return workTel;
	}

	public void setWorkTel(String workTel) {
		this.workTel = workTel;
	}

	public String getCellNumber() {
		return cellNumber;
	}

	public void setCellNumber(String cellNumber) {
		this.cellNumber = cellNumber;
	}

	public String getFaxNumber() {
		return faxNumber;
	}

	public void setFaxNumber(String faxNumber) {
		this.faxNumber = faxNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Address getResidentialAddress() {
		return residentialAddress;
	}

	public void setResidentialAddress(Address residentialAddress) {
		this.residentialAddress = residentialAddress;
	}

	public Address getPostalAddress() {
		return postalAddress;
	}

	public void setPostalAddress(Address postalAddress) {
		this.postalAddress = postalAddress;
	}
}
