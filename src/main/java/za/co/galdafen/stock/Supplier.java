/*
 * Supplier records are loaded from and saved to the cache through named query templates, and
 * checked before saving. The static lookups run a formatted query and turn the first row, or every
 * row, into a Supplier through readFromArray. Callers then edit fields with the setters, call
 * validate and call write. The id decides whether write inserts or updates. Reading and writing
 * rely on one column order: id, name, registration number, two address lines, city, postcode,
 * email, phone, cell, fax.
 */
package za.co.galdafen.stock;

import com.jgoodies.validation.ValidationResult;

import org.apache.commons.validator.EmailValidator;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.TelNumber;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

public class Supplier
{
	/**
	 * Long.MIN_VALUE marks a supplier that has not been stored yet, and write treats any negative
	 * id as new.
	 */
	private long id = Long.MIN_VALUE;
	/**
	 * The text fields start as empty strings rather than null, so a newly built supplier can go
	 * straight to validate, which calls length() on several of them.
	 */
	private String supplierName = "";
	private String supplierRegNo = "";
	private String supplierAddr1 = "";
	private String supplierAddr2 = "";
	private String supplierCity = "";
	private String supplierPostCode = "";
	private String supplierPhone = "";
	private String supplierCell = "";
	private String supplierFax = "";
	private String supplierEmail = "";

	public static Supplier getSupplier(long id)
	{
		// Returns null when no row matches and also when the query fails, after the CacheException
		// is logged; if several rows come back, only the first is used.
		Supplier supplier = null;
		String query = za.co.galdafen.data.Strings.formatString("Supplier.GetSupplier",SQLUtils.valueToParam(Long.valueOf(id)));
		Object[][] data = null;
		try{
			data = CacheManager.executeQuery(query);
		}catch(CacheException e){
			LogUtils.logException(e);
		}
		if(data != null && data.length > 0){
			supplier = new Supplier();
			supplier.readFromArray(data[0]);
		}
		return supplier;
	}

	public static final Supplier getSupplier(String name)
	{
		// Same pattern as the id lookup but through the name template: errors are logged, not
		// thrown, and null means either not found or failed.
		Supplier supplier = null;
		String query = za.co.galdafen.data.Strings.formatString("Supplier.GetSupplierByName",SQLUtils.valueToParam(name));
		Object[][] data = null;
		try{
			data = CacheManager.executeQuery(query);
		}catch(CacheException e){
			LogUtils.logException(e);
		}
		if(data != null && data.length > 0){
			supplier = new Supplier();
			supplier.readFromArray(data[0]);
		}
		return supplier;
	}

	/**
	 * Reads the columns by position, so every query feeding this method must return them in the
	 * order above; email comes before phone, cell and fax, as in the parameters built by write.
	 */
	private void readFromArray(Object[] data)
	{
		int idx = 0;
		id = SQLUtils.fieldToLong(data[idx++]);
		supplierName = SQLUtils.fieldToString(data[idx++]);
		supplierRegNo = SQLUtils.fieldToString(data[idx++]);
		supplierAddr1 = SQLUtils.fieldToString(data[idx++]);
		supplierAddr2 = SQLUtils.fieldToString(data[idx++]);
		supplierCity = SQLUtils.fieldToString(data[idx++]);
		supplierPostCode = SQLUtils.fieldToString(data[idx++]);
		supplierEmail = SQLUtils.fieldToString(data[idx++]);
		supplierPhone = SQLUtils.fieldToString(data[idx++]);
		supplierCell = SQLUtils.fieldToString(data[idx++]);
		supplierFax = SQLUtils.fieldToString(data[idx++]);
	}

	public String getSupplierName()
	{
		return supplierName;
	}

	public String getRegNo()
	{
		return supplierRegNo;
	}

	public String getAddr1()
	{
		return supplierAddr1;
	}

	public String getAddr2()
	{
		return supplierAddr2;
	}

	public String getCity()
	{
		return supplierCity;
	}

	public String getPostCode()
	{
		return supplierPostCode;
	}

	public String getEmail()
	{
		return supplierEmail;
	}

	public String getPhone()
	{
		return supplierPhone;
	}

	public String getCell()
	{
		return supplierCell;
	}

	public String getFax()
	{
		return supplierFax;
	}

	public void setSupplierName(String supplierName)
	{
		this.supplierName = supplierName;
	}

	public void setRegNo(String supplierRegNo)
	{
		this.supplierRegNo = supplierRegNo;
	}

	public void setAddr1(String supplierAddr1)
	{
		this.supplierAddr1 = supplierAddr1;
	}

	public void setAddr2(String supplierAddr2)
	{
		this.supplierAddr2 = supplierAddr2;
	}

	public void setCity(String city)
	{
		this.supplierCity = city;
	}

	public void setPostCode(String supplierPostCode)
	{
		this.supplierPostCode = supplierPostCode;
	}

	public void setEmail(String supplierEmail)
	{
		this.supplierEmail = supplierEmail;
	}

	public void setPhone(String supplierPhone)
	{
		this.supplierPhone = supplierPhone;
	}

	public void setCell(String supplierCell)
	{
		this.supplierCell = supplierCell;
	}

	public void setFax(String supplierFax)
	{
		this.supplierFax = supplierFax;
	}

	/**
	 * A new supplier, whose id is still Long.MIN_VALUE, runs the insert template and takes the
	 * command's returned value as its id, so a second write on the same object runs the update
	 * template. Unlike the lookups, this method passes a CacheException on to the caller.
	 */
	public void write() throws CacheException
	{
		String statement;
		// The order here must match the placeholders of both the Update and Insert templates.
		Object[] params = { SQLUtils.valueToParam(Long.valueOf(id)),
							SQLUtils.valueToParam(supplierName),
							SQLUtils.valueToParam(supplierRegNo),
							SQLUtils.valueToParam(supplierAddr1),
							SQLUtils.valueToParam(supplierAddr2),
							SQLUtils.valueToParam(supplierCity),
							SQLUtils.valueToParam(supplierPostCode),
							SQLUtils.valueToParam(supplierEmail),
							SQLUtils.valueToParam(supplierPhone),
							SQLUtils.valueToParam(supplierCell),
							SQLUtils.valueToParam(supplierFax) };

		if (id >= 0){
			statement = za.co.galdafen.data.Strings.formatString("Supplier.Update",params);
			CacheManager.executeCommand(statement);
		}else{
			statement = za.co.galdafen.data.Strings.formatString("Supplier.Insert",params);
			id = SQLUtils.fieldToLong(CacheManager.executeCommand(statement));
		}
	}

	public static Supplier[] getSuppliersByName(String name) throws CacheException
	{
		// The name is escaped, followed by %, and wrapped as an E'...' literal with a backslash
		// escape character, so the template receives a prefix pattern rather than a plain value.
		// Failures propagate, and when nothing matches the result is an empty array.
		String query = za.co.galdafen.data.Strings.formatString("Supplier.GetSupplierByName", "E'" + SQLUtils.escapeString(name) + "%' ESCAPE E'\\\\'");
		Object[][] suppliers = CacheManager.executeQuery(query);
		Supplier[] arr = new Supplier[suppliers.length];
		for (int x = 0; x < suppliers.length; x++)
		{
			arr[x] = new Supplier();
			arr[x].readFromArray(suppliers[x]);
		}
		return arr;
	}

	/**
	 * Copies every field, including the id, so writing a copy of a stored supplier updates that
	 * same record.
	 */
	public Supplier copy()  {
		Supplier copy = new Supplier();
        copy.id = id;
		copy.supplierAddr1 = supplierAddr1;
		copy.supplierAddr2 = supplierAddr2;
		copy.supplierCell = supplierCell;
		copy.supplierCity = supplierCity;
		copy.supplierEmail = supplierEmail;
		copy.supplierFax = supplierFax;
		copy.supplierName = supplierName;
		copy.supplierPhone = supplierPhone;
		copy.supplierPostCode = supplierPostCode;
		copy.supplierRegNo = supplierRegNo;
		return copy;
	}

    public long getId() {
        return id;
    }

	/**
	 * A blank name is the only missing value that counts as an error; blank registration, phone,
	 * cell, fax and email values only add warnings. A non-empty phone, cell or fax must pass
	 * TelNumber.validate, and a non-blank email must pass the commons EmailValidator; otherwise an
	 * error is recorded under that field's key.
	 */
	public ValidationResult validate(){
		EntityValidationSupport validationSupport = new EntityValidationSupport(this, "supplier");
		if(ValidationUtils.isBlank(supplierName)){
			validationSupport.addError("name","Please enter the suppliers name");
		}
		
		if(ValidationUtils.isBlank(supplierRegNo)){
			validationSupport.addWarning("regNo","Please enter the suppliers registration No");
		}
		
		if(ValidationUtils.isBlank(supplierPhone)){
			validationSupport.addWarning("phoneNo","Missing supplier phone number");
		}

		//Check if it is valid telephone number
		if(supplierPhone.length() > 0){
			try {
				TelNumber.validate(supplierPhone);
			} catch (ValidationException e) {
				validationSupport.addError("phoneNo","Please enter a valid phone number");
			}
		}
		
		if(ValidationUtils.isBlank(supplierCell)){
			validationSupport.addWarning("cellNo","Missing cell number");
		}
		
		if(supplierCell.length() > 0){
			try {
				TelNumber.validate(supplierCell);
			} catch (ValidationException e) {
				validationSupport.addError("cellNo","Please enter a valid cell number");
			}
		}
		
		if(ValidationUtils.isBlank(supplierFax)){
			validationSupport.addWarning("faxNo","Missing fax number");
		}
		
		if(supplierFax.length() > 0){
			try {
				TelNumber.validate(supplierFax);
			} catch (ValidationException e) {
				validationSupport.addError("faxNo","Please enter a valid fax number");
			}
		}
		
		if(ValidationUtils.isBlank(supplierEmail)){
			validationSupport.addWarning("email","Missing email number");
		}else if(!EmailValidator.getInstance().isValid(supplierEmail)){
			validationSupport.addError("email","Please enter a valid Email Address");
		}
		
		return validationSupport.getResult();
	}
}
