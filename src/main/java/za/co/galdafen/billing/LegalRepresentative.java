/*
 * Loads, saves and validates a patient's legal representative: a name, an address of two lines
 * plus city and post code, telephone, cell and fax numbers, and an email. Each loader runs a
 * cache-layer query and hands the row, or each row, to readFromArray, which depends on a fixed
 * column order. An id of Long.MIN_VALUE marks a record that has not been saved yet, and write uses
 * the id to choose between update and insert. validate gathers errors and warnings into one result
 * instead of throwing, so every problem can be shown at once.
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
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * 
 * Represents a {@link Patient} Legal Representative
 *
 */
public class LegalRepresentative {

	private long id = Long.MIN_VALUE;
	private String name; 
	private Address address;
	private String telNumber;
	private String cellNumber;
	private String faxNumber;
	private String email;
	
	/**
	 * Returns null when the query yields no row, and a CacheException from the query reaches the
	 * caller, unlike the by-name lookup below.
	 */
	public static LegalRepresentative getLegalRepresentative(long id) throws CacheException {
		LegalRepresentative lr = null;
		Object[][] res = CacheManager.executeQuery(Strings.formatString("LegalRepresentative.GetLegalRepresentative", SQLUtils.valueToParam(id)));
			
		if(res != null && res.length > 0) {
			lr = new LegalRepresentative();
			lr.readFromArray(res[0]);
		}
		
		return lr;
	}

	/**
	 * 
	 * @param name
	 * @return
	 */
	public final static LegalRepresentative getLegalRepresentative(String name) {
		LegalRepresentative lr = null;
		String sql = Strings.formatString("LegalRepresentative.GetLegalRepByName", SQLUtils.valueToParam(name));
	    Object[][] res = null;
	    // A query failure is logged and swallowed, so the caller gets null both when no
	    // representative has this name and when the lookup itself fails.
	    try {
	      res = CacheManager.executeQuery(sql);
	    }
	    catch (CacheException cx) {
	      LogUtils.logException(cx);
	    }
	    if(res != null && res.length > 0) {
	      lr = new LegalRepresentative();
	      lr.readFromArray(res[0]);
	    }  
	    
	    return lr;
	}
 
	private void readFromArray(Object[] fields) {
		int i = 0;
		this.id = SQLUtils.fieldToLong(fields[i++]);
		this.name = SQLUtils.fieldToString(fields[i++]);
		this.address = new Address();
		this.address.setLine1(SQLUtils.fieldToString(fields[i++]));
		this.address.setLine2(SQLUtils.fieldToString(fields[i++]));
		this.address.setCity(SQLUtils.fieldToString(fields[i++]));
		this.address.setPostCode(SQLUtils.fieldToString(fields[i++]));
		this.telNumber = SQLUtils.fieldToString(fields[i++]);
		this.cellNumber = SQLUtils.fieldToString(fields[i++]);
		this.faxNumber = SQLUtils.fieldToString(fields[i++]);
		this.email = SQLUtils.fieldToString(fields[i++]);
	}

	/**
	 * 
	 * @throws CacheException
	 * @deprecated
	 */
	@Deprecated
	public void write() throws CacheException {
		this.write(CacheManager.getConnection());
	}
	
	/**
	 * 
	 * @param conn
	 * @throws CacheException
	 */
	public void write(Connection conn) throws CacheException {
		// The parameters follow the same column order as readFromArray, and a null address sends
		// null for all four address parts instead of failing.
		Object[] params = { 
			SQLUtils.valueToParam(this.id),
			SQLUtils.valueToParam(this.name),
			SQLUtils.valueToParam(address == null ? null : this.address.getLine1()),
			SQLUtils.valueToParam(address == null ? null : this.address.getLine2()),
			SQLUtils.valueToParam(address == null ? null : this.address.getCity()),
			SQLUtils.valueToParam(address == null ? null : this.address.getPostCode()),
			SQLUtils.valueToParam(this.telNumber),
			SQLUtils.valueToParam(this.cellNumber),
			SQLUtils.valueToParam(this.faxNumber),
			SQLUtils.valueToParam(this.email)
			};
		// Any non-negative id is taken to be an existing row. A new object still holds
		// Long.MIN_VALUE, so it is inserted, and the insert command's returned value becomes its
		// id, which makes a second write an update.
		if(id >= 0) {
			CacheManager.executeCommand(Strings.formatString("LegalRepresentative.Update", params));
		}
		else {
			Object res = CacheManager.executeCommand(Strings.formatString("LegalRepresentative.Insert", params));
			this.id = SQLUtils.fieldToLong(res);
		}
	}

	/**
	 * @param repName
	 * @return
	 * @throws CacheException 
	 */
	public static LegalRepresentative[] getLegalRepresentativesByName(String repName) throws CacheException {
		// The name is escaped and wrapped in quotes with a trailing '%', so this finds names that
		// start with repName; for example "Smi" matches "Smith". No match gives an empty array,
		// not null.
		Object[][] res = CacheManager.executeQuery(Strings.formatString("LegalRepresentative.GetLegalRepresentativesByName", "'" + SQLUtils.escapeString(repName) + "%'"));
		LegalRepresentative[] lrs = new LegalRepresentative[res.length];
		for(int i = 0; i < res.length; i++) {
			lrs[i] = new LegalRepresentative();
			lrs[i].readFromArray(res[i]);
		}
		
		return lrs;
	}

	/**
	 * 
	 * @return
	 */
	public LegalRepresentative copy() {
		LegalRepresentative temp = new LegalRepresentative();
		temp.id = this.id;
		temp.name = this.name;
		// The address is duplicated through its own copy method, so edits to the copy's address do
		// not reach this object; the strings are immutable, so sharing them is enough.
		temp.address = address == null ? null : this.address.copy();
		temp.telNumber = this.telNumber;
		temp.cellNumber = this.cellNumber;
		temp.faxNumber = this.faxNumber;
		temp.email = this.email;
		
		return temp;
	}
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the address
	 */
	public Address getAddress() {
		return address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(Address address) {
		this.address = address;
	}

	/**
	 * @return the cellNumber
	 */
	public String getCellNumber() {
		return cellNumber;
	}

	/**
	 * @param cellNumber the cellNumber to set
	 */
	public void setCellNumber(String cellNumber) {
		this.cellNumber = cellNumber;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the faxNumber
	 */
	public String getFaxNumber() {
		return faxNumber;
	}

	/**
	 * @param faxNumber the faxNumber to set
	 */
	public void setFaxNumber(String faxNumber) {
		this.faxNumber = faxNumber;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the telNumber
	 */
	public String getTelNumber() {
		return telNumber;
	}

	/**
	 * @param telNumber the telNumber to set
	 */
	public void setTelNumber(String telNumber) {
		this.telNumber = telNumber;
	}


	/**
	 * @return
	 */
	public ValidationResult validate() {
		// A blank name is an error. The telephone is optional but must pass TelNumber.validate
		// when given. A blank cell, fax or email only raises a warning, while one that is present
		// but malformed is an error; the email is checked with the Commons EmailValidator.
		EntityValidationSupport support = new EntityValidationSupport(this, "legalRepresentative");
		
		if(ValidationUtils.isBlank(this.name)) {
			support.addError("name", "Please enter the legal <b>Representative Name</b>");
		}
				
		if(!ValidationUtils.isBlank(this.telNumber)) {
			try {
				TelNumber.validate(this.telNumber);
			} catch (ValidationException e) {
				support.addError("phoneNo","Please enter a valid <b>Phone Number</b>");
			}			
		}
		
		if(ValidationUtils.isBlank(this.cellNumber)) {
			support.addWarning("cellNo", "Missing <b>Cell Number</b>");
		}
		else {
			try {
				TelNumber.validate(this.cellNumber);
			}catch (ValidationException e) {
				support.addError("cellNo", "Please enter a valid <b>Cell Number</b>");
			}			
		}		
		
		if(ValidationUtils.isBlank(this.faxNumber)) {
			support.addWarning("faxNo", "Missing <b>Fax Number</b>");
		}
		else {
			try {
				TelNumber.validate(this.faxNumber);
			} catch (ValidationException e) {
				support.addError("faxNo", "Please enter a valid <b>Fax Number</b>");
			}
		}
		
		if(ValidationUtils.isBlank(this.email)) {
			support.addWarning("email", "Missing email number");
		}
		else if(!EmailValidator.getInstance().isValid(this.email)) {
			support.addError("email", "Please enter a valid <b>Email Address</b>");
		}
		
		return support.getResult();
	}
}
