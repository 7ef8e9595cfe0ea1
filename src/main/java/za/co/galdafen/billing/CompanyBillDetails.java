package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Represents the additional company details for a bill
 */
public class CompanyBillDetails implements AdditionalBillDetails {
	
	public static CompanyBillDetails getCompanyBillDetails(Bill bill) throws IOException {
		// Returns null when the bill has no company row; the bill is attached only to a found
		// result.
		CompanyBillDetails details = getCompanyBillDetails(Strings.formatString("CompanyBillDetails.Company", SQLUtils.valueToParam(bill.getBillNumber())));
		if (details != null) {
			details.bill = bill;
		}
		return details;
	}
	
	private static CompanyBillDetails getCompanyBillDetails(String query) throws IOException {
		CompanyBillDetails details = null;
		// Only the first row is read; further rows are ignored.
		Object[][] data = CacheManager.executeQuery(query);
		if (data.length > 0) {
			details = new CompanyBillDetails();
			details.readFromFieldArray(data[0]);
		}
		return details;
	}

	private Bill bill;

	/** the employee name */
	protected String employeeName;
	
	/** the employee number */
	protected String employeeId;
	
	/** the identity number of the employee */
	protected String employeeIdNo;
	
	/** the date of birth of the patient */
	private Date patientDOB;

	/** the bill id (key) */
	protected long billId;
	
	/** the patient id */
	protected long patientId;

	protected boolean loaded;

	/**
	 * Creates a new CompanyBillDetails and associates it to the specified bill
	 * @param bill the bill object to associate with the new company details object
	 */
	public CompanyBillDetails(Bill bill) {
		super();
		// Long.MIN_VALUE marks an unset id; checks elsewhere test for values of 0 or more.
		this.billId = Long.MIN_VALUE;
		this.patientId = Long.MIN_VALUE;
		this.bill = bill;
		this.billId = bill.getBillNumber();
		this.loaded = false;
	}

	private CompanyBillDetails() {
		super();
		this.billId = Long.MIN_VALUE;
		this.patientId = Long.MIN_VALUE;
		this.loaded = false;
	}

	private void readFromFieldArray(Object[] data) {
		this.billId 		 = SQLUtils.fieldToLong(data[0]);
		this.patientId 		 = SQLUtils.fieldToLong(data[1]);
		this.employeeName	 = SQLUtils.fieldToString(data[2]);
		this.employeeId	 	 = SQLUtils.fieldToString(data[3]);
		
		// A null column keeps the date of birth null; an unparsable string is logged and leaves
		// the field unchanged.
		if(data[4] == null) {
			this.patientDOB = null;
		}
		else {
			try {
				this.patientDOB = SQLUtils.dbStringToDate(data[4].toString());
			} catch (ParseException e) {
				LogUtils.logException(e);
			}
		}

		this.employeeIdNo = SQLUtils.fieldToString(data[5]);
		
		// Set only after a full read from a database row.
		this.loaded = true;
	}

	/** @return the employee name */
	public String getEmployeeName() {
		return this.employeeName;
	}

	/** @return the employee number */
	public String getEmployeeNumber() {
		return this.employeeId;
	}

	/** @return the identity number of the employee */
	public String getEmployeeIdNumber() {
		return this.employeeIdNo;
	}

	/** @param idNumber the identity number of the employee */
	public void setEmployeeIdNumber(String idNumber) {
		this.employeeIdNo = idNumber;
	}

	/**
	 * Sets the employee name
	 * @param employeeName the employee name
	 */
	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	/**
	 * Sets the employee number
	 * @param employeeId the employee number
	 */
	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	/**
	 * Sets the date of birth of the patient
	 * @param patientDateOfBirth the date of birth of the patient
	 */
	public void setPatientDateOfBirth(Date patientDateOfBirth) {
		// The date is copied in and copied out so callers cannot change the stored value through
		// their reference.
		this.patientDOB = Utils.cloneDate(patientDateOfBirth);
	}

	/**
	 * Saves the company details to the database
	 * @deprecated use {@link #write(Connection)} in stead
	 * @throws ValidationException
	 * @throws IOException
	 */
	@Deprecated
	public void write() throws ValidationException, IOException {
		write(CacheManager.getConnection());
	}

	@Override
	public void write(Connection con) throws ValidationException, IOException {
		// With no id yet, the record is treated as new and inserted; otherwise an existing COMPANY
		// row means update.
		boolean exists = this.billId >= 0 && CacheManager.exists(con, "COMPANY", "COMPANYID", SQLUtils.valueToParam(this.billId));

		// An empty or null employee name fails before any database work.
		if(this.employeeName == null || this.employeeName.length() == 0) {
			throw new ValidationException("Employee Name cannot be blank");
		}

		// The ids are refreshed from the bill just before saving, so the stored row follows the
		// bill's current number and patient.
		this.billId		 = this.getBill().getBillNumber();
		this.patientId 	 = this.bill.getPatient().getNumber();

		String sql = Strings.formatString(exists ? "CompanyBillDetails.Update" : "CompanyBillDetails.Insert",
				SQLUtils.valueToParam(this.billId),
				SQLUtils.valueToParam(this.patientId),
				SQLUtils.valueToParam(this.employeeName),
				SQLUtils.valueToParam(this.employeeId),
				SQLUtils.valueToParam(this.patientDOB),
				SQLUtils.valueToParam(this.employeeIdNo));

		
		CacheManager.executeCommand(con, sql);
	}

	/**
	 * Deletes the company bill details from the database
	 * @throws CacheException
	 * @throws ValidationException
	 */
	public void delete() throws CacheException, ValidationException {
		String sql = Strings.formatString("CompanyBillDetails.Delete",
				SQLUtils.valueToParam(this.billId));
		CacheManager.executeCommand(sql);
	}

	@Override
	public int getBillDetailType() {
		// The constant 2 identifies company details among the bill detail types.
		return DETAIL_TYPE_COMPANY;
	}

	@Override
	public String getPatientName() {
		// The employee name stands in as the patient name for company bills.
		return employeeName;
	}

	@Override
	public Date getPatientDOB() {
		return Utils.cloneDate(this.patientDOB);
	}

	/**
	 * Reloads stored values over unsaved edits; if no row exists the object keeps its current
	 * state.
	 */
	public void revert() throws CacheException {
		Object[][] data = CacheManager.executeQuery(Strings.formatString("CompanyBillDetails.Company", SQLUtils.valueToParam(this.bill.getBillNumber())));
		if (data.length > 0) {
			readFromFieldArray(data[0]);
		}
	}

	public Bill getBill() throws CacheException {
		// The bill is loaded lazily by id, only when the id was set.
		if (bill == null && billId >= 0) {
			bill = Bill.getBill(billId);
		}

		return bill;
	}

	@Override
	public AdditionalBillDetails copyTo(Bill bill) {
		CompanyBillDetails cbd;
		cbd = new CompanyBillDetails();
		cbd.bill = bill;
		cbd.billId = bill.getBillNumber();
		cbd.employeeName = this.employeeName;
		cbd.employeeId = this.employeeId;
		cbd.patientDOB = this.getPatientDOB();
		cbd.employeeIdNo = this.employeeIdNo;
		return cbd;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (billId ^ (billId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CompanyBillDetails other = (CompanyBillDetails) obj;
		if (billId != other.billId)
			return false;
		return true;
	} 
}
