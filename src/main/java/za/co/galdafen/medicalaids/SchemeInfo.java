package za.co.galdafen.medicalaids;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Class to hold details about Medical Aid's addresses, telephone and fax
 * numbers, etc.
 * 
 */
public class SchemeInfo {

	/** The code for the scheme */
	private String schemeId;

	/**
	 * The name of the administrator of the scheme.
	 */
	private String administrator;

	/**
	 * The code used by medical aids for the administrator of the scheme.
	 */
	private String administratorCode;

	/** The first line of the medical aid's address. */
	private String address1;

	/** The second line of the medical aid's address */
	private String address2;

	/** The medical aid's telephone number. */
	private String telNumber;

	/** The medical aid's facsimile number. */
	private String faxNumber;

	/** The medical aid's email address. */
	private String emailAddress;

	/** The medical aid's website address. */
	private String websiteAddress;

	/**
	 * Don't allow construction of this class.
	 * 
	 */
	private SchemeInfo() {
	}

	/**
	 * Get the information for the given scheme. If the scheme has updated
	 * information it is read from there, otherwise from the default scheme
	 * information.
	 * 
	 * @param scheme
	 *            the scheme to get the information for
	 * @return an instance of this class with whatever fields are in the
	 *         database for the scheme
	 */
	public static SchemeInfo getSchemeInfoForScheme(Scheme scheme) throws CacheException {
		SchemeInfo schemeInfo = null;
		Object[][] record = null;
		// first check which table has the information
		String select = Strings.formatString("SchemeInfo.WhichTable", SQLUtils.valueToParam(scheme.getCode()));
		record = CacheManager.executeQuery(select);
		if (record.length > 0) {
			// get the updated details
			schemeInfo = new SchemeInfo();
			select = Strings.formatString("SchemeInfo.GetUpdatedSchemeInfo", SQLUtils.valueToParam(scheme.getCode()));
			try {
				record = CacheManager.executeQuery(select);
				// Errors here are logged and swallowed, whereas failures of the other two queries
				// propagate to the caller.
				if (record.length > 0) {
					schemeInfo = new SchemeInfo();
					schemeInfo.getFromArray(record[0]);
				}
			} catch (CacheException cEx) {
				LogUtils.logException(cEx);
			}
		} else {
			select = Strings.formatString("SchemeInfo.GetSchemeInfo", SQLUtils.valueToParam(scheme.getCode()));
			record = CacheManager.executeQuery(select);
			if (record.length > 0) {
				schemeInfo = new SchemeInfo();
				schemeInfo.readFromArray(record[0]);
			}
		}

		return schemeInfo;
	}

	/**
	 * Both readers expect the same eight columns in the same order: administrator, administrator
	 * code, two address lines, telephone, fax, email and website.
	 */
	private void getFromArray(Object[] rec) {
		int i = 0;
		administrator = SQLUtils.fieldToString(rec[i++]);
		administratorCode = SQLUtils.fieldToString(rec[i++]);
		address1 = SQLUtils.fieldToString(rec[i++]);
		address2 = SQLUtils.fieldToString(rec[i++]);
		telNumber = SQLUtils.fieldToString(rec[i++]);
		faxNumber = SQLUtils.fieldToString(rec[i++]);
		emailAddress = SQLUtils.fieldToString(rec[i++]);
		websiteAddress = SQLUtils.fieldToString(rec[i++]);
	}

	private void readFromArray(Object[] rec) {
		int i = 0;
		administrator = SQLUtils.fieldToString(rec[i++]);
		administratorCode = SQLUtils.fieldToString(rec[i++]);
		address1 = SQLUtils.fieldToString(rec[i++]);
		address2 = SQLUtils.fieldToString(rec[i++]);
		telNumber = SQLUtils.fieldToString(rec[i++]);
		faxNumber = SQLUtils.fieldToString(rec[i++]);
		emailAddress = SQLUtils.fieldToString(rec[i++]);
		websiteAddress = SQLUtils.fieldToString(rec[i++]);
	}

	/**
	 * Method to get the first line of the medical aid's address.
	 */
	public String getAddress1() {
		return address1;
	}

	/**
	 * Method to get the second line of the medical aid's address.
	 */
	public String getAddress2() {
		return address2;
	}

	/**
	 * Method to get the name of the administrator of the scheme.
	 */
	public String getAdministrator() {
		return administrator;
	}

	/**
	 * Method to get the code used by medical aids for the administrator of the
	 * scheme.
	 */
	public String getAdministratorCode() {
		return administratorCode;
	}

	/**
	 * Method to get the medical aid's email address.
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * Method to get the medical aid's facsimile number.
	 */
	public String getFaxNumber() {
		return faxNumber;
	}

	/**
	 * Method to get the medical aid's telephone number.
	 */
	public String getTelNumber() {
		return telNumber;
	}

	/**
	 * Method to get the medical aid's website address.
	 * 
	 */
	public String getWebsiteAddress() {
		return websiteAddress;
	}

	/**
	 * Method to set the first line of the medical aid's address.
	 */
	public void setAddr1(String s) {
		address1 = s;
	}

	/**
	 * Method to set the second line of the medical aid's address
	 */
	public void setAddr2(String s) {
		address2 = s;
	}

	/** Method to set the medical aid's email address. */
	public void setEmail(String s) {
		emailAddress = s;
	}

	/** Method to set the medical aid's facsimile number. */
	public void setFaxNo(String s) {
		faxNumber = s;
	}

	/**
	 * Set the schemeId of the scheme that this information is for. This should
	 * be used when updating the information through the write command.
	 * 
	 * @see #write()
	 */
	public void setId(String s) {
		schemeId = s;
	}

	/**
	 * Method to set the name of the administrator of the scheme.
	 */
	public void setAdministrator(String adm) {
		administrator = adm;
	}

	/**
	 * Method to set the code used by medical aids for the administrator of the
	 * scheme.
	 */
	public void setAdministratorCode(String admCode) {
		administratorCode = admCode;
	}

	/** Method to set the medical aid's telephone number. */
	public void setTelNo(String s) {
		telNumber = s;
	}

	/** Method to set the medical aid's website address. */
	public void setUrl(String s) {
		websiteAddress = s;
	}

	/**
	 * Save the scheme user information, updating the existing entry or
	 * inserting a new one if none exists.
	 * 
	 * @throws CacheException
	 *             if we cannot write to the cache
	 */
	public void write() throws CacheException {
		// schemeId must be set through setId before this runs; otherwise the existence check and
		// the write both use a null id.
		String select = Strings.formatString("schemeUser.Exists", SQLUtils.valueToParam(schemeId));
		boolean update = false;

		Object[][] rec = CacheManager.executeQuery(select);
		if (rec.length > 0) {
			update = true;
		}

		// The administrator and administrator code are not among the parameters, so changes to
		// them made through the setters are not saved here.
		Object[] params = new Object[]{SQLUtils.valueToParam(schemeId), SQLUtils.valueToParam(address1),
				SQLUtils.valueToParam(address2), SQLUtils.valueToParam(telNumber), SQLUtils.valueToParam(faxNumber),
				SQLUtils.valueToParam(emailAddress), SQLUtils.valueToParam(websiteAddress)};

		if (update) {
			CacheManager.executeCommand(Strings.formatString("schemeUser.Update", params));
		} else {
			CacheManager.executeCommand(Strings.formatString("schemeUser.Insert", params));
		}
	}
}
