/*
 * Holds one patient prescription record and moves it to and from the database through named
 * queries run by CacheManager. The static finders run a query and fill new instances with
 * readFromArray, which reads each row's columns by position, so the query's column order must
 * match the order read there. write and delete send the fields back as parameters of insert and
 * delete commands on a caller-supplied connection. validate checks the repeats limit and reports
 * it as a ValidationResult.
 */
package za.co.galdafen.billing;

import com.jgoodies.validation.ValidationResult;

import java.sql.Connection;
import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;

public class PatientScript {
	private long patientId;
	private String scriptNo;
	private Date scriptDate;
	private Doctor doc;
	private Diagnosis primaryDiagnosis;
	private int repeats;
	private String allergies;
	private String requirements;
	private String patientName;
	private int type;
	private boolean markedAsDeleted;
	private String profileNo;

	/**
	 * Returns null when the query gives no data, an empty array when it gives zero rows, and
	 * otherwise one instance per row in the order the query returns them.
	 */
	public static PatientScript[] getScriptsForPatient(long patientId) throws CacheException {
		PatientScript[] poo = null;
		if (poo == null) {
			Object[][] data = CacheManager.executeQuery(Strings.formatString("PatientScripts.Get", SQLUtils.valueToParam(patientId)));
			if (data != null) {
				poo = new PatientScript[data.length];
				for (int i = 0; i < data.length; i++) {
					PatientScript pScript = new PatientScript();
					pScript.readFromArray(data[i]);
					poo[i] = pScript;
				}
			}
		}
		return poo;
	}

	/**
	 * Only the first returned row is used; with zero rows the result is null.
	 */
	public static PatientScript getScriptsForScriptNo(String scriptNo) throws CacheException {
		PatientScript poo = null;
		if (poo == null) {
			Object[][] data = CacheManager.executeQuery(Strings.formatString("PatientScripts.GetForScriptNo", SQLUtils.valueToParam(scriptNo)));
			if (data.length > 0) {
				PatientScript pScript = new PatientScript();
				pScript.readFromArray(data[0]);
				poo = pScript;
			}
		}
		return poo;
	}

	/**
	 * Column order is patientId, scriptNo, scriptDate, repeats, allergies, requirements, doctor
	 * id, diagnosis code, patientName, deleted flag, profileNo and type flag.
	 */
	private void readFromArray(Object[] data) {
		int i = 0;
		try {
			patientId = SQLUtils.fieldToLong(data[i++]);
			scriptNo = SQLUtils.fieldToString(data[i++]);
			scriptDate = SQLUtils.fieldToDate(data[i++]);
			// A null repeats column becomes 0; i is advanced on the next line because data[i] is
			// read twice here.
			repeats = SQLUtils.fieldToInt(data[i] == null ? 0 : data[i]);
			i++;
			allergies = SQLUtils.fieldToString(data[i++]);
			requirements = SQLUtils.fieldToString(data[i++]);
			// The stored ids are resolved into full objects, so each row read can cause further
			// lookups.
			doc = Doctor.getDoctor(SQLUtils.fieldToLong(data[i++]));
			primaryDiagnosis = Diagnosis.getDiagnosis(SQLUtils.fieldToString(data[i++]));
			patientName = SQLUtils.fieldToString(data[i++]);
			markedAsDeleted = SQLUtils.fieldToBoolean(data[i++]);
			profileNo = SQLUtils.fieldToString(data[i++]);
			// The last column is a boolean stored as 1 when true and 0 when false; type has no
			// setter, so only this method sets it.
			type = SQLUtils.fieldToBoolean(data[i++]) ? 1 : 0;
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
	}

	public static String getProfileNoForPatient(long patientId) throws CacheException {
		String poo = null;
		if (poo == null) {
			// The scalar result is converted straight to a string, so the result depends only on
			// the query's single value.
			poo = SQLUtils.fieldToString(CacheManager.executeScalar(Strings.formatString("PatientScripts.GetProfileNo", SQLUtils.valueToParam(patientId))));
		}
		return poo;
	}

	public String getScriptNo() {
		return scriptNo;
	}

	public String getAllergies() {
		return allergies;
	}

	public int getRepeats() {
		return repeats;
	}

	public String getRequirements() {
		return requirements;
	}

	public void setAllergies(String allergies) {
		this.allergies = allergies;
	}

	public void setRepeats(int repeats) {
		this.repeats = repeats;
	}

	public void setRequirements(String requirements) {
		this.requirements = requirements;
	}

	public void setScriptNo(String script) {
		this.scriptNo = script;
	}

	public Date getScriptDate() {
		return scriptDate;
	}

	public void setScriptDate(Date scriptDate) {
		this.scriptDate = scriptDate;
	}

	public Diagnosis getPrimaryDiagnosis() {
		return primaryDiagnosis;
	}

	public void setDiagnosis(Diagnosis primaryDiagnosis) {
		this.primaryDiagnosis = primaryDiagnosis;
	}

	public void setPatientId(long patientId) {
		this.patientId = patientId;
	}

	public void setDoctor(Doctor doc) {
		this.doc = doc;
	}

	public Doctor getDoctor() {
		return doc;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setProfileNo(String profileNo) {
		this.profileNo = profileNo;
	}

	public String getProfileNo() {
		return profileNo;
	}

	public void setMarkAsDeleted(boolean markedAsDeleted) {
		this.markedAsDeleted = markedAsDeleted;
	}

	public boolean isDeleted() {
		return markedAsDeleted;
	}

	public int getType() {
		return type;
	}

	@Deprecated
	public void write() throws CacheException {
		write(CacheManager.getConnection());
	}

	/**
	 * Writes eleven values in the order the insert query expects; type is not written. Doctor and
	 * diagnosis must be set, since their id and code are read here.
	 */
	public void write(Connection connection) throws CacheException {
		CacheManager.executeCommand(
			connection,
			Strings.formatString("PatientScripts.Insert", SQLUtils.valueToParam(patientId), SQLUtils.valueToParam(scriptNo), SQLUtils
				.valueToParam(scriptDate), SQLUtils.valueToParam(repeats), SQLUtils.valueToParam(allergies), SQLUtils
				.valueToParam(requirements), SQLUtils.valueToParam(doc.getId()), SQLUtils.valueToParam(primaryDiagnosis.getCode()), SQLUtils
				.valueToParam(patientName), SQLUtils.valueToParam(markedAsDeleted), SQLUtils.valueToParam(profileNo)));
	}

	@Deprecated
	public void delete() throws CacheException {
		delete(CacheManager.getConnection());
	}

	/**
	 * The command gets patientId, scriptNo and the deleted flag, so the flag should be set before
	 * calling.
	 */
	public void delete(Connection connection) throws CacheException {
		CacheManager.executeCommand(connection, Strings.formatString("PatientScripts.Delete", SQLUtils.valueToParam(patientId), SQLUtils.valueToParam(scriptNo), SQLUtils
			.valueToParam(markedAsDeleted)));
	}

	public ValidationResult validate() {
		EntityValidationSupport v = new EntityValidationSupport(this, "patientScript");
		// Six repeats pass; seven or more add an error on the repeats property.
		if (repeats > 6) {
			v.addError("repeats", "The <b>maximum</b> number of repeats is <b>6</b>");
		}
		return v.getResult();
	}
}
