package za.co.galdafen.medicalaids;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * A medical aid scheme.
 * 
 */
public final class Scheme implements Funder {
	private static final Logger logger = Logger.getLogger(Scheme.class.getName());

	
	private boolean capitationScheme = false;

	private String code;
	private String name;
	private String remarkCode;
	private Map<String, Plan> plans;
	private String[][] prefixes;
	private SchemeInfo schemeInfo;
	private boolean infoLoaded = false;
	private String procedureSourceList;
	private String procedureSourceDiscipline;
	private String procedureUnitList;
	private String defaultChargeRate;

	private MedicalAidSettings settings;
	private MedAidChargeRateSettings moreSettings;
	private String chargeRate;
	private boolean isWorkmansComp =false;
	private boolean isRoadAccidentFund;
	private boolean isCompany;
	private boolean isInsuranceMedical;
	private boolean isPrivate;

	/** A cache of loaded schemes, keyed by name */
	static final HashMap<String, SoftReference<Scheme>> nameCache = new HashMap<String, SoftReference<Scheme>>(100);

	/**
	 * Get array of schemes based on search string.
	 * 
	 * @param searchStr
	 *            the search string used to find a scheme
	 * @return array of schemes
	 */
	@SuppressWarnings("unchecked")
	public static final Scheme[] getSchemes(String searchStr) {
		ArrayList list = null;
		try {
			Object[][] result = CacheManager.executeQuery(Strings.formatString("Scheme.GetSchemes",
					new StringBuilder().append("E'").append(SQLUtils.escapeString(searchStr)).append("%' ").toString()));
			list = new ArrayList(result.length);
			for (int i = 0; i < result.length; i++) {
				Scheme scheme = new Scheme();
				scheme.readFromFieldArray(result[i]);
				list.add(scheme);
				nameCache.put(scheme.getName(), new SoftReference(scheme));
			}
		} catch (CacheException cEx) {
			LogUtils.logException(logger, cEx);
		}

		if (list != null) {
			Scheme[] schemes = new Scheme[list.size()];
			list.toArray(schemes);
			return schemes;
		}
		return null;
	}

	private Scheme() {
	}

	/**
	 * Update the scheme information.
	 * 
	 * @throws ValidationException
	 *             if data saved is not validated
	 * @throws CacheException
	 *             if data not saved
	 */
	public void write() throws ValidationException, CacheException {
		// The id is stamped just before writing because SchemeInfo instances are created without
		// one.
		schemeInfo.setId(this.getCode());
		schemeInfo.write();
	}

	/**
	 * Get the scheme code.
	 * 
	 * @return the code of the scheme.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Get the scheme name.
	 * 
	 * @return the name of the scheme.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the list of plans available.
	 * 
	 * @return plan array of plans.
	 */
	public Plan[] getPlans() {
		if (plans == null) {
			// Plans are loaded once per instance and kept for its lifetime; a failed query leaves
			// plans null so the next call retries the database.
			String sqlCondition = Strings.formatString("Scheme.GetPlans", SQLUtils.valueToParam(code));
			try {
				Object[][] records = CacheManager.executeQuery(sqlCondition);
				plans = new HashMap<String, Plan>(records.length);
				for (int i = 0; i < records.length; i++) {
					Plan plan = new Plan(this, records[i][0].toString(), records[i][1].toString());
					plans.put(plan.getCode(), plan);
				}

			} catch (CacheException cEx) {
				LogUtils.logException(logger, cEx);
				return null;
			}
		}

		// convert to array
		Plan[] plansCopy = null;
		// The array is a fresh copy of the map values, so callers may modify it without touching
		// the cached plans; order follows the HashMap, not the database.
		if (plans != null) {
			plansCopy = new Plan[plans.size()];
			plansCopy = plans.values().toArray(plansCopy);
		}
		return plansCopy;
	}

	private Plan getPlan(String aString) {
		if (plans == null) {
			getPlans();
		}
		// If loading failed, plans is still null here and this lookup throws NullPointerException;
		// callers get no null-safe fallback.
		return plans.get(aString);
	}

	/**
	 * Find a plan of this scheme by its name, ignoring case.
	 * 
	 * @param s
	 *            the plan name
	 * @return the matching plan, or null if none matches
	 */
	public Plan getPlanByName(String s) {
		if (plans == null) {
			getPlans();
		}
		Plan result = null;
		// Same precondition as getPlan: the plan load must have succeeded, otherwise plans is
		// null. The first case-insensitive name match wins.
		for (Plan aPlan : plans.values()) {
			if (aPlan.getName().equalsIgnoreCase(s)) {
				result = aPlan;
				break;
			}
		}
		return result;
	}

	public boolean equals(Object object) {
		if (!(object instanceof Scheme))
			return false;
		Scheme other = (Scheme) object;
		// Two schemes with null codes are never equal, not even to themselves, while hashCode
		// falls back to identity for them.
		return code != null && code.equals(other.code);
	}

	public int hashCode() {
		if (code != null)
			return code.hashCode();
		return super.hashCode();
	}

	public boolean isPrivate() {
		// A company scheme always counts as private, even when its own private flag is false.
		return isPrivate || isCompany();

	}

	public boolean isWorkmansComp() {
		return isWorkmansComp;
	}

	public boolean isRoadAccidentFund() {
		return isRoadAccidentFund;
	}

	public boolean isCompany() {
		return isCompany;
	}

	public boolean isInsuranceMedical() {
		return isInsuranceMedical;
	}


	Option[] getOptionsFromPrefix(String aPrefix) {
		loadPrefixes();
		Vector optionsMatchedVector = new Vector ();
		Option optionToAdd = null;
		if (prefixes != null) {
			for (int i = 0; i < prefixes.length; i++) {
				// Every prefix row whose first column starts aPrefix contributes an option, so one
				// prefix can yield several options. For example, rows "12" and "123" both match
				// "12345".
				if (aPrefix.startsWith((prefixes[i][0]))) {
					// Columns 1 and 2 are a plan code and an option code; a row naming a plan this
					// scheme lacks makes getPlan return null and this line throw.
					optionToAdd = getPlan(prefixes[i][1]).getOption(prefixes[i][2]);
					optionsMatchedVector.add(optionToAdd);
				}
			}
			Option[] result = new Option[optionsMatchedVector.size()];
			optionsMatchedVector.copyInto(result);
			return result;
		}

		return new Option[0];
	}

	private void loadPrefixes() {
		if (prefixes == null) {
			try {
				Object[][] records = CacheManager.executeQuery(Strings.formatString("Scheme.GetPrefixes",
						SQLUtils.valueToParam(code)));
				// Rows are assumed to have at most three columns; a wider row overflows the inner
				// array. On query failure prefixes stays null and is retried next call.
				prefixes = new String[records.length][3];
				for (int i = 0; i < records.length; i++) {
					for (int j = 0; j < records[i].length; j++) {
						prefixes[i][j] = records[i][j].toString();
					}
				}
			} catch (CacheException cEx) {
				LogUtils.logException(logger, cEx);
			}
		}

	}

	public static final Scheme getScheme(String code) throws IOException {
		Scheme scheme = null;
		// Unlike the other lookups, this neither reads nor fills nameCache, so it always queries
		// and returns a new instance.
		Object[][] record = CacheManager.executeQuery(Strings.formatString("Scheme.GetScheme",
				new Object[]{SQLUtils.valueToParam(code)}));

		if (record.length > 0) {
			scheme = new Scheme();
			scheme.readFromFieldArray(record[0]);
		}

		return scheme;
	}

	private void readFromFieldArray(Object[] row) {
		// Column order is fixed: code, name, capitation type, remark code, then the five funder
		// flags. Every scheme query feeding this must select in that order.
		this.code = row[0].toString();
		this.name = row[1].toString();
		// Only the character 'C' marks a capitation scheme; any other value, including null, reads
		// as not capitation.
		this.capitationScheme = SQLUtils.fieldToChar(row[2]) == 'C';
		this.remarkCode = SQLUtils.fieldToString(row[3]);
		this.isWorkmansComp = SQLUtils.fieldToBoolean(row[4]);
		this.isRoadAccidentFund = SQLUtils.fieldToBoolean(row[5]);
		this.isCompany = SQLUtils.fieldToBoolean(row[6]);
		this.isInsuranceMedical = SQLUtils.fieldToBoolean(row[7]);
		this.isPrivate = SQLUtils.fieldToBoolean(row[8]);		
	}

	

	/**
	 * Search the internal cache for the medical aid, loading it from the
	 * database if it is not cached.
	 * 
	 * @param name the name of the medical aid to find
	 * @return the medical aid
	 */
	public static final Scheme getSchemeByName(String name) throws CacheException {
		// The cache is keyed by the exact name passed in, so names differing in case or spacing
		// are cached separately. A cleared soft reference counts as a miss and triggers a reload.
		Scheme scheme = getFromCache(name);
		if (scheme == null) {
			String select = Strings.formatString("Scheme.GetSchemeByName",new Object[]{SQLUtils.valueToParam(name)});
			Object[][] record = CacheManager.executeQuery(select);
			if (record.length > 0) {
				scheme = new Scheme();
				scheme.readFromFieldArray(record[0]);
				// The static HashMap is not synchronised; concurrent callers of this or getSchemes
				// can corrupt it.
				nameCache.put(name, new SoftReference(scheme));
			}
		}

		return scheme;
	}

	private static Scheme getFromCache(String key) {
		SoftReference<Scheme> softRef = nameCache.get(key);
		return softRef == null ? null : softRef.get();
	}

	public boolean isCapitationScheme() {
		return capitationScheme;
	}

	static Scheme getSchemeForPlan(Plan plan) {
		Scheme scheme = null;
		String sqlStatement = Strings.formatString("Scheme.GetSchemeForPlan", SQLUtils.valueToParam(plan.getCode()));
		try {
			Object[][] record = CacheManager.executeQuery(sqlStatement);
			if (record.length > 0) {
				scheme = new Scheme();
				scheme.readFromFieldArray(record[0]);
			}
		} catch (CacheException cEx) {
			LogUtils.logException(logger, cEx);
		}
		return scheme;
	}

	public String getAddress1() {
		// infoLoaded is set only after a successful load, so a failure is retried on the next
		// access. A successful load with no row leaves schemeInfo null and is not retried.
		if (!infoLoaded) {
			loadInfo();
		}
		return schemeInfo == null ? null : schemeInfo.getAddress1();
	}

	public String getAddress2() {
		if (!infoLoaded) {
			loadInfo();
		}
		return schemeInfo == null ? null : schemeInfo.getAddress2();
	}

	public String getAdministrator() {
		if (!infoLoaded) {
			loadInfo();
		}
		return schemeInfo == null ? null : schemeInfo.getAdministrator();
	}

	public String getAdministratorCode() {
		if (!infoLoaded) {
			loadInfo();
		}
		return schemeInfo == null ? null : schemeInfo.getAdministratorCode();
	}

	public String getEmailAddress() {
		if (!infoLoaded) {
			loadInfo();
		}
		return schemeInfo == null ? null : schemeInfo.getEmailAddress();
	}

	public String getFaxNumber() {
		if (!infoLoaded) {
			loadInfo();
		}
		return schemeInfo == null ? null : schemeInfo.getFaxNumber();
	}

	public String getTelNumber() {
		if (!infoLoaded) {
			loadInfo();
		}
		return schemeInfo == null ? null : schemeInfo.getTelNumber();
	}

	public String getWebsiteAddress() {
		if (!infoLoaded) {
			loadInfo();
		}
		return schemeInfo == null ? null : schemeInfo.getWebsiteAddress();
	}

	public double getDispensingMarkup() {
		if (settings == null) {
			try {
				settings = MedicalAidSettings.get(this);
			} catch (CacheException cEx) {
				LogUtils.logException(logger, cEx);
			}
		}
		// NaN, not zero, signals that the settings could not be loaded, so callers must test with
		// Double.isNaN.
		return settings == null ? Double.NaN : settings.getMinimumDispensingMarkup();
	}

	public void setAddress1(String address1) {
		if (!infoLoaded) {
			loadInfo();
		}
		// Setters assume loadInfo produced a SchemeInfo; when it did not, this throws
		// NullPointerException.
		schemeInfo.setAddr1(address1);
	}

	public void setAddress2(String address2) {
		if (!infoLoaded) {
			loadInfo();
		}
		schemeInfo.setAddr2(address2);
	}

	public void setAdministrator(String administrator) {
		if (!infoLoaded) {
			loadInfo();
		}
		schemeInfo.setAdministrator(administrator);
	}

	public void setAdministratorCode(String administratoCode) {
		if (!infoLoaded) {
			loadInfo();
		}
		schemeInfo.setAdministratorCode(administratoCode);
	}

	public void setEmailAddress(String emailAddress) {
		if (!infoLoaded) {
			loadInfo();
		}
		schemeInfo.setEmail(emailAddress);
	}

	public void setFaxNumber(String fax) {
		if (!infoLoaded) {
			loadInfo();
		}
		schemeInfo.setFaxNo(fax);
	}

	public void setTelNumber(String tel) {
		if (!infoLoaded) {
			loadInfo();
		}
		schemeInfo.setTelNo(tel);
	}

	public void setWebsiteAddress(String url) {
		if (!infoLoaded) {
			loadInfo();
		}
		schemeInfo.setUrl(url);
	}

	/**
	 * Load the information about the medical aid.
	 */
	private void loadInfo() {
		try {
			schemeInfo = SchemeInfo.getSchemeInfoForScheme(this);
			infoLoaded = true;
		} catch (CacheException cEx) {
			LogUtils.logException(logger, cEx);
		}
	}

	public boolean canSubmit() {
		return !isPrivate() && !isCompany() && !isInsuranceMedical();
	}

	/**
	 * Does this medical aid require a membership number to avoid rejection of
	 * claims?
	 * 
	 * @return true if a membership number is required otherwise false
	 */
	public boolean requiresMembershipNo() {
		// Scheme.RandMutualIOD
		if (code.equals(Strings.getString("Scheme.RandMutualIOD"))){
			return true;
		}
		return !(isWorkmansComp() || isPrivate() || isInsuranceMedical() || isRoadAccidentFund());
	}

	/**
	 * Get the procedure source list for this medical aid.
	 * 
	 * @param discipline
	 *            is the practice discipline, i.e. GENERAL, DENTAL, etc.
	 * @return the procedure source if one exists for this medical aid otherwise
	 *         the default is returned
	 */
	public String getProcedureSourceList(String discipline) {
		if (procedureSourceList == null || !Objects.equals(procedureSourceDiscipline, discipline)) {
			// The list is cached for the discipline asked for. A null result is not cached, so it
			// is re-queried every time.
			procedureSourceDiscipline = discipline;
			procedureSourceList = Scheme.getProcedureSourceList(this, discipline);
		}
		return procedureSourceList == null ? Practice.getInstance().getType().getProcedureList() : procedureSourceList;
	}

	/**
	 * Get the procedure unit list for this medical aid.
	 * 
	 * @param discipline
	 *            is the practice discipline, i.e. GENERAL, DENTAL, etc.
	 * @return the procedure unit list
	 */
	public String getProcedureUnitList(String discipline) {
		if (procedureUnitList == null) {
			procedureUnitList = Scheme.getProcedureUnitList(this, discipline);
		}
		return procedureUnitList == null ? "STANDARD" : procedureUnitList;
	}

	/**
	 * Get the procedure source list for this medical aid.
	 * 
	 * @param funder
	 *            is the medical aid to get the procedure details for
	 * @param discipline
	 *            is the discipline of the practice, e.g. GENERAL, DENTAL, etc.
	 * @return is the name of the procedure source
	 */
	static String getProcedureSourceList(Funder funder, String discipline) {
		String result = null;
		String select = Strings.formatString("Scheme.GetProcedureSourceList", SQLUtils.valueToParam(funder.getCode()),
				SQLUtils.valueToParam(discipline));

		Object rec = null;

		try {
			rec = CacheManager.executeScalar(select);
		} catch (CacheException cEx) {
			LogUtils.logException(cEx);
		}

		if (rec != null) {
			result = SQLUtils.fieldToString(rec);
			// check if CPT
			if (result.equals("CPT4*") && !Practice.getInstance().isCPT4())
				result = null;
		}

		return result;
	}

	/**
	 * Get the procedure unit list for this medical aid.
	 * 
	 * @param funder
	 *            is the medical aid to get the procedure details for
	 * @param discipline
	 *            is the discipline of the practice, e.g. GENERAL, DENTAL, etc.
	 * @return is the name of the procedure unit
	 */
	static String getProcedureUnitList(Funder funder, String discipline) {
		String result = null;
		// The discipline parameter is not used; the practice's own discipline is used for both the
		// source-list lookup and the query.
		String select = Strings.formatString("Scheme.GetProcedureUnitList",
				SQLUtils.valueToParam(funder.getProcedureSourceList(Practice.getInstance().getType().getDiscipline())),
				SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline()),
				SQLUtils.valueToParam(funder.getCode()));

		Object rec = null;

		try {
			rec = CacheManager.executeScalar(select);
		} catch (CacheException cEx) {
			LogUtils.logException(logger, cEx);
		}

		if (rec != null) {
			result = SQLUtils.fieldToString(rec);
			// check if CPT
			if (result.equals("CPT4*") && !Practice.getInstance().isCPT4())
				result = null;
		}

		return result;
	}

	/**
	 * Lazy load the charge rate settings.
	 * 
	 * @return the charge rate settings, or null if they could not be loaded
	 */
	private final MedAidChargeRateSettings getMoreSettings() {
		if (this.moreSettings == null) {
			try {
				moreSettings = MedAidChargeRateSettings.get(this);
			} catch (CacheException cEx) {
				LogUtils.logException(cEx);
			}
		}
		return this.moreSettings;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.medicalaids.Funder#getChargeRate()
	 */
	public String getChargeRate() {
		if (chargeRate == null) {
			// The default rate is used only when the settings themselves fail to load. If the
			// settings load but hold a null rate, the null is returned and re-queried on every
			// call.
			this.chargeRate = this.getMoreSettings() == null ? this.getDefaultChargeRate() : this.getMoreSettings()
					.getChargeRate();
		}
		return chargeRate;
	}
	
	/**
	 * Retrieve the default charge rate for a medical aid and discipline.
	 * 
	 * @param funder is the medical aid to get the default charge rate for
	 * @param discipline is the discipline of the practice, e.g. GENERAL, DENTAL, etc.
	 * 
	 * @return the default charge time unit code, e.g. COID* for work's comp., or a
	 *         CPT* code
	 */
	static String getDefaultChargeRate(Funder funder, String discipline) {
		String result = null;
		String select = Strings.formatString("Scheme.GetDefaultChargeRate", SQLUtils.valueToParam(funder.getCode()),
				SQLUtils.valueToParam(discipline));

		try {
			Object rec = CacheManager.executeScalar(select);
			if (rec != null) {
				result = SQLUtils.fieldToString(rec);
				if (result.equals("CPT4*") && !Practice.getInstance().isCPT4())
					result = null;
			}
		} catch (CacheException cEx) {
			LogUtils.logException(cEx);
		}

		return result;
	}


	/**
	 * Get the default charge rate.
	 * 
	 * @return the default charge rate
	 */
	public String getDefaultChargeRate() {
		if (defaultChargeRate == null) {
			defaultChargeRate = Scheme
					.getDefaultChargeRate(this, Practice.getInstance().getType().getDiscipline());
		}
		// if the result is null, then return work's comp if appropriate
		// and the default is null
		if (defaultChargeRate == null && isWorkmansComp()) {
			defaultChargeRate = "COID*"; //$NON-NLS-1$
		}

		return defaultChargeRate;
	}

	/**
	 * Gets the full name to display to the user in a list.
	 * 
	 * @return the scheme name
	 */
	public String getFullDisplayName() {
		return getName();
	}

	/**
	 * Retrieve the details of a remark based on its code.
	 * 
	 * @param code
	 *            is the remark code
	 * @return the text of the remark
	 */
	static final String getRemark(String code) {
		try {
			return SQLUtils.fieldToString(CacheManager.executeScalar(Strings.formatString("Remark.Get",
					SQLUtils.valueToParam(code))));
		} catch (CacheException cEx) {
			LogUtils.logThrowable(Level.WARNING, cEx);
			return null;
		}
	}

	/**
	 * Get the remarks for this scheme.
	 * 
	 * @return the scheme remarks as a String array
	 */
	public String[] getRemarks() {
		if (ValidationUtils.isBlank(remarkCode)) {
			return new String[0];
		}
		return new String[]{getRemark(remarkCode)};
	}
	
	public double getDefaultConsultationFee() {
		// getSettings is called for its side effect of filling the settings field, which the
		// second operand then reads.
		return getSettings()==null?Double.NaN: settings.getConsultationPrice();
	}
	
	public double getDefaultHospitalVisitFee() {
		return getSettings()==null?Double.NaN: settings.getHospitalVisitPrice();
	}
	
	
	private final MedicalAidSettings getSettings(){
		if (this.settings == null) {
			try {
				settings = MedicalAidSettings.get(this);
			} catch (CacheException cEx) {
				LogUtils.logException(cEx);
			}
		}
		return settings;
	}

	public double getProcedureMarkup() {
		getSettings();
		return this.settings==null?Double.NaN: this.settings.getProcedureMarkup();
	}
}
