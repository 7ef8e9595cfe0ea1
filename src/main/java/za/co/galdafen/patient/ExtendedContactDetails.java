package za.co.galdafen.patient;

import java.sql.Connection;

import com.jgoodies.validation.ValidationResult;

import za.co.galdafen.billing.Employer;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * A patient's next of kin (name, telephone, address), occupation and employer. Rows of
 * "ExtendedContactDetails.Get" hold kin, kin tel, the kin address (line 1, line 2, city, code),
 * occupation and employer id. The employer itself, with its address, is a {@link Employer}.
 */
public class ExtendedContactDetails {

	private Patient patient;
	private String kin = "";
	private String homeTel = "";
	private Address nextOfKinAddress = new Address();
	private String occupation = "";
	/**
	 * -1 means no employer, and write stores any negative id as null.
	 */
	private long employerId = -1L;
	/**
	 * This can hold a name with no employer object; write then creates a new employer under that
	 * name.
	 */
	private String employerName = "";
	private Address employerAddress = new Address();
	private Employer employer;

	public ExtendedContactDetails(Patient patient) {
		this.patient = patient;
	}

	/** The stored details of the patient, or null when there are none. */
	public static ExtendedContactDetails getContactDetails(Patient patient) {
		if (patient == null || patient.getNumber() < 0) {
			return null;
		}
		try {
			Object[][] dd = CacheManager.executeQuery(
			    Strings.formatString("ExtendedContactDetails.Get", SQLUtils.valueToParam(patient.getNumber())));
			if (dd.length > 0) {
				ExtendedContactDetails d = new ExtendedContactDetails(patient);
				d.kin = SQLUtils.fieldToString(dd[0][0]);
				d.homeTel = SQLUtils.fieldToString(dd[0][1]);
				// Columns 2 to 5 hold the kin address.
				d.nextOfKinAddress = ContactDetails.readAddress(dd[0], 2);
				d.occupation = SQLUtils.fieldToString(dd[0][6]);
				Long emp = SQLUtils.nullableFieldToLong(dd[0][7]);
				// A null column becomes -1. Otherwise setEmployerId loads the employer's name and
				// address.
				d.setEmployerId(emp == null ? -1L : emp.longValue());
				return d;
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		return null;
	}

	/**
	 * Takes the employer of that name: a stored one brings its address; an unknown name starts a new
	 * employer, stored on {@link #write(Connection)}.
	 */
	public void readEmployer(String name) {
		// A blank name clears every employer field, including the address.
		if (ValidationUtils.isBlank(name)) {
			employer = null;
			employerId = -1L;
			employerName = "";
			employerAddress = new Address();
			return;
		}
		// The same name as the employer already held keeps it, together with any address edits
		// made since.
		if (employer != null && name.equals(employer.getEmployerName())) {
			return;
		}
		try {
			Employer found = Employer.getEmployer(name);
			if (found != null) {
				employer = found;
				employerId = found.getId();
				employerName = found.getEmployerName();
				employerAddress = found.getAddress().copy();
				return;
			}
		} catch (CacheException e) {
			// A failed lookup is logged, and the name is then treated as a new employer.
			LogUtils.logException(e);
		}
		// The address already held is kept and is written as the new employer's address.
		employer = null;
		employerId = -1L;
		employerName = name;
	}

	public void setEmployerId(long employerId) {
		// Every employer field is cleared first, so a failed or missing lookup leaves no stale
		// name or address.
		this.employerId = employerId;
		employer = null;
		employerName = "";
		employerAddress = new Address();
		if (employerId >= 0) {
			try {
				employer = Employer.getEmployer(employerId);
				if (employer == null) {
					// An id with no stored employer becomes -1. A failed read, by contrast, keeps
					// the id with an empty name.
					this.employerId = -1L;
				}
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
			if (employer != null) {
				employerName = employer.getEmployerName();
				employerAddress = employer.getAddress().copy();
			}
		}
	}

	/** Stores the employer (new or with its changed address) and then the patient's row. */
	public void write(Connection connection) throws CacheException {
		// The employer is written first, and its id is then used for the patient's row.
		if (ValidationUtils.isNotBlank(employerName)) {
			if (employer == null) {
				employer = new Employer();
				employer.setEmployerName(employerName);
			}
			Address a = ContactDetails.nonNull(employerAddress);
			// The address held here overwrites the employer's address on every write.
			employer.setAddr1(a.getLine1());
			employer.setAddr2(a.getLine2());
			employer.setCity(a.getCity());
			employer.setPostCode(a.getPostCode());
			employer.write(connection);
			employerId = employer.getId();
		}
		// With no name, employerId is -1 unless the stored employer could not be read; that link is kept.
		Address kinAddr = ContactDetails.nonNull(nextOfKinAddress);
		boolean exists = CacheManager.exists(connection,
		    Strings.formatString("ExtendedContactDetails.Exists", SQLUtils.valueToParam(patient.getNumber())));
		// The values are the patient number, kin, kin tel, the kin address, occupation and
		// employer id, in the order of the Get row.
		CacheManager.executeCommand(connection, Strings.formatString(
		    exists ? "ExtendedContactDetails.Update" : "ExtendedContactDetails.Insert",
		    SQLUtils.valueToParam(patient.getNumber()), SQLUtils.valueToParam(kin), SQLUtils.valueToParam(homeTel),
		    SQLUtils.valueToParam(kinAddr.getLine1()), SQLUtils.valueToParam(kinAddr.getLine2()),
		    SQLUtils.valueToParam(kinAddr.getCity()), SQLUtils.valueToParam(kinAddr.getPostCode()),
		    SQLUtils.valueToParam(occupation),
		    SQLUtils.valueToParam(employerId < 0 ? null : Long.valueOf(employerId))));
	}

	/** Checks the next-of-kin and employer addresses. */
	public ValidationResult validate() {
		EntityValidationSupport support = new EntityValidationSupport(this, "extendedContactDetails");
		if (nextOfKinAddress != null) {
			support.addAll(nextOfKinAddress.validate(false));
		}
		if (employerAddress != null) {
			support.addAll(employerAddress.validate(false));
		}
		return support.getResult();
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	public String getKin() {
		return kin;
	}

	public void setKin(String kin) {
		this.kin = kin;
	}

	/** The next of kin's telephone number. */
	public String getHomeTel() {
		return homeTel;
	}

	public void setHomeTel(String homeTel) {
		this.homeTel = homeTel;
	}

	public Address getNextOfKinAddress() {
		return nextOfKinAddress;
	}

	public void setNextOfKinAddress(Address nextOfKinAddress) {
		this.nextOfKinAddress = nextOfKinAddress;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	/**
	 * There is no setter for the name; it changes only through readEmployer or setEmployerId.
	 */
	public String getEmployerName() {
		return employerName;
	}

	public Address getEmployerAddress() {
		return employerAddress;
	}

	public void setEmployerAddress(Address employerAddress) {
		this.employerAddress = employerAddress;
	}
}
