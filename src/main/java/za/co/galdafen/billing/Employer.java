/*
 * Holds an employer's name, registration and VAT numbers, contact numbers, email and an Address,
 * read from and written to the database through named queries run by CacheManager. Lookups by id
 * or name fill a new instance with readFromArray. write inserts or updates depending on whether id
 * has been assigned, and records the new id after an insert so a later write updates the same row.
 * validate checks the fields without touching the database, giving errors for bad values and
 * warnings for missing ones.
 */
package za.co.galdafen.billing;

import com.jgoodies.validation.ValidationResult;

import java.sql.Connection;

import org.apache.commons.validator.EmailValidator;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.common.TelNumber;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

public class Employer {
	
	/**
	 * Returns null when no row has the id; otherwise the first row fills a fresh Employer.
	 */
	public static Employer getEmployer(long id) throws CacheException {
		Employer e = null;
		String sql = Strings.formatString("Employer.GetEmployer",SQLUtils.valueToParam(id));
		Object[][] result = null;
		result = CacheManager.executeQuery(sql);
		if (result != null && result.length > 0) {
			e = new Employer();
			e.readFromArray(result[0]);
		}
		return e;
	}

	/**
	 * A null name skips the query and returns null; when several rows match, only the first is
	 * used.
	 */
	public static final Employer getEmployer(String name) throws CacheException {
		Employer emp = null;
		Object[][] data = null;
		if (name != null) {
			data = CacheManager.executeQuery(Strings.formatString("Employer.GetEmployersByName", SQLUtils.valueToParam(name)));
			if (data != null && data.length > 0) {
				emp = new Employer();
				emp.readFromArray(data[0]);
			}
		}
		return emp;
	}

	/**
	 * Reads twelve columns by position: id, name, registration, four address parts, email, phone,
	 * cell, fax and VAT number. This order matches the parameter array in write, so a change to
	 * one must be made to both.
	 */
	private void readFromArray(Object[] data) {
		int i = 0;
		this.id = SQLUtils.fieldToLong(data[i++]);
		this.employerName = SQLUtils.fieldToString(data[i++]);
		this.employerRegNo = SQLUtils.fieldToString(data[i++]);
		this.address.setLine1(SQLUtils.fieldToString(data[i++]));
		this.address.setLine2(SQLUtils.fieldToString(data[i++]));
		this.address.setCity(SQLUtils.fieldToString(data[i++]));
		this.address.setPostCode(SQLUtils.fieldToString(data[i++]));
		this.employerEmail = SQLUtils.fieldToString(data[i++]);
		this.employerPhone = SQLUtils.fieldToString(data[i++]);
		this.employerCell = SQLUtils.fieldToString(data[i++]);
		this.employerFax = SQLUtils.fieldToString(data[i++]);
		this.employerVatNo = SQLUtils.fieldToString(data[i++]);
	}

	/**
	 * Fields start as empty strings so validate can call length() on a fresh instance.
	 */
	private String employerName = "";
	private String employerRegNo = "";
	private String employerPhone= "";
	private String employerCell = "";
	private String employerFax = "";
	private String employerEmail = "";
	private String employerVatNo ="";
	private Address address = new Address();
	/**
	 * Long.MIN_VALUE marks a record not yet stored; write treats any negative id as new.
	 */
	private long id = Long.MIN_VALUE;
	
	public String getEmployerName() {
		return employerName;
	}
	public String getRegNo() {
		return employerRegNo;
	}
	public String getAddr1() {
		return address.getLine1();
	}
	public String getAddr2() {
		return address.getLine2();
	}
	public String getCity() {
		return address.getCity();
	}
	public String getPostCode() {
		return address.getPostCode();
	}
	public String getEmail() {
		return employerEmail;
	}
	public String getPhone() {
		return employerPhone;
	}
	public String getCell() {
		return employerCell;
	}
	public String getFax() {
		return employerFax;
	}
	public String getVatNo() {
		return employerVatNo;
	}
	
	public void setEmployerName(String name) {
		this.employerName = name;
	}
	public void setRegNo(String regno) {
		this.employerRegNo = regno;
	}
	public void setVatNo(String vatno)
	{
		this.employerVatNo = vatno;
	}
	public void setAddr1(String l) {
		address.setLine1(l);
	}
	public void setAddr2(String l) {
		address.setLine2(l);
	}
	public void setCity(String l) {
		address.setCity(l);
	}
	public void setPostCode(String l) {
		address.setPostCode(l);
	}
	public void setEmail(String email) {
		this.employerEmail = email;
	}
	public void setPhone(String Phone) {
		this.employerPhone = Phone;
	}
	public void setCell(String cell) {
		this.employerCell = cell;
	}
	public void setFax(String fax) {
		this.employerFax = fax;
	}
	@Deprecated
	public void write() throws CacheException {
		write(CacheManager.getConnection());
	}
	/**
	 * Parameters follow readFromArray's column order and are shared by both statements. With id at
	 * its initial Long.MIN_VALUE the insert runs and its returned value becomes id; once id is
	 * zero or more the update runs.
	 */
	public void write(Connection con) throws CacheException {
		Object[] prms = new Object[] {
				SQLUtils.valueToParam(id),
				SQLUtils.valueToParam(employerName),
				SQLUtils.valueToParam(employerRegNo),
				SQLUtils.valueToParam(address.getLine1()),
				SQLUtils.valueToParam(address.getLine2()),
				SQLUtils.valueToParam(address.getCity()),
				SQLUtils.valueToParam(address.getPostCode()),
				SQLUtils.valueToParam(employerEmail),
				SQLUtils.valueToParam(employerPhone),
				SQLUtils.valueToParam(employerCell),
				SQLUtils.valueToParam(employerFax),
				SQLUtils.valueToParam(employerVatNo),
		};
		if (id >= 0) {
			CacheManager.executeCommand(con, Strings.formatString("Employer.Update", prms));
		}else {
			Long recid = SQLUtils.fieldToLong(CacheManager.executeCommand(con, Strings.formatString("Employer.Insert", prms)));
			id = recid;
		}
	}
	public static Employer[] getEmployersByName(String name) throws CacheException {
		if (name == null) return new Employer[0];
		// Builds a prefix match: the escaped name followed by %, quoted, with an ESCAPE clause, so
		// "Smi" matches every name starting with Smi. A null name returns an empty array without a
		// query.
		Object[][] data = CacheManager.executeQuery(Strings.formatString("Employer.GetEmployersByName", "'" + SQLUtils.escapeString(name) + "%' ESCAPE '\\\\'"));
		Employer[] emps = new Employer[data.length];
		for (int i = 0; i < data.length; i++) {
			emps[i] = new Employer();
			emps[i].readFromArray(data[i]);
		}
		return emps;
	}
	
	/**
	 * Carries the id over, so writing the copy updates the same row. The address comes from
	 * address.copy(), while the strings are assigned directly.
	 */
	public Employer copy() {
		Employer emp = new Employer();
		emp.id = id;
		emp.address = address.copy();
		emp.employerCell = employerCell;
		emp.employerEmail = employerEmail;
		emp.employerFax = employerFax;
		emp.employerName = employerName;
		emp.employerPhone = employerPhone;
		emp.employerRegNo = employerRegNo;
		emp.employerVatNo = employerVatNo;
		return emp;
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * Returns the held Address itself, so changes made through it change this employer.
	 */
	public Address getAddress() {
		return address;
	}
	
	/**
	 * Only a blank name is an error on its own; a blank registration, phone, cell, fax or email
	 * adds a warning. Each non-empty phone, cell or fax number must pass TelNumber.validate, or an
	 * error is added under its key; an empty fax adds only the missing warning. A non-blank email
	 * must pass the commons EmailValidator.
	 */
	public ValidationResult validate() {
		EntityValidationSupport ret = new EntityValidationSupport(this, "employer");
		
		if (ValidationUtils.isBlank(employerName)) ret.addError("name", "Please enter the <b>employers name</b>");
		if (ValidationUtils.isBlank(employerRegNo)) ret.addWarning("regNo", "Please enter the employers <b>Registration No</b>");
		
		if (ValidationUtils.isBlank(employerPhone)) ret.addWarning("phoneNo", "Missing employer <b>Phone Number</b>");
		if (employerPhone.length()> 0) {
			try {
				TelNumber.validate(employerPhone);
			}catch (ValidationException e) {
				ret.addError("phoneNo", "Please enter a valid <b>Phone Number</b>");
			}
		}
		if (ValidationUtils.isBlank(employerCell))  ret.addWarning("cellNo", "Missing <b>Cell Number</b>");
		if (employerCell.length() > 0) {
			try {
				TelNumber.validate(employerCell);
			}catch (ValidationException e) {
				ret.addError("cellNo", "Please enter a valid <b>Cell Number</b>");
			}
		}
		if (ValidationUtils.isBlank(employerFax))  ret.addWarning("faxNo", "Missing <b>Fax Number</b>");
		if (employerFax.length() > 0) {
			try {
				TelNumber.validate(employerFax);
			}catch (ValidationException e) {
				ret.addError("faxNo", "Please enter a valid <b>Fax Number</b>");
			}
			
		}
		if (ValidationUtils.isBlank(employerEmail)) {
			ret.addWarning("email", "Missing <b>Email Addresss</b>");
		}else {
			if (!EmailValidator.getInstance().isValid(employerEmail)) {
				ret.addError("email", "Please enter a valid <b>Email Address</b>");
			}
		}
		return ret.getResult();
	}

}
