package za.co.galdafen.patient;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jgoodies.validation.ValidationResult;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * A medical aid membership: the member number on a scheme's plan and option, the main member and
 * the dependants (each patient on the membership, main member included, with the dependant
 * number). Rows read by "Patient.GetMembership" and "MedicalAidMembership.GetByNumber" hold the
 * columns id, member number, plan code, option code, main member patient id; the dependants come
 * from "MedicalAidMembership.GetDependants" as patient id, dependant number.
 */
public class MedicalAidMembership {

	/**
	 * Any negative id, starting with Long.MIN_VALUE, marks a membership that is not yet stored.
	 */
	private long id = Long.MIN_VALUE;
	private String number;
	private String planCode;
	private Plan plan;
	private Option option;
	private Scheme validationScheme;
	private Patient mainMember;
	/**
	 * Long.MIN_VALUE means no main member. Only an id of 0 or more is looked up.
	 */
	private long mainMemberId = Long.MIN_VALUE;
	/**
	 * Null until first use, when the stored dependants are loaded.
	 */
	private Dependant[] dependants;
	/**
	 * Set when loading the dependants failed. write then refuses to run, because it deletes the
	 * stored dependant rows before inserting the ones held here.
	 */
	private boolean dependantsUnreadable;

	public MedicalAidMembership() {
	}

	/**
	 * Columns are id, number, plan code, option code and main member id. Dependants are not read
	 * here.
	 */
	public static MedicalAidMembership createFromArray(Object[] fields) {
		MedicalAidMembership m = new MedicalAidMembership();
		m.id = SQLUtils.fieldToLong(fields[0]);
		m.number = SQLUtils.nullableFieldToString(fields[1]);
		m.planCode = SQLUtils.nullableFieldToString(fields[2]);
		String optionCode = SQLUtils.nullableFieldToString(fields[3]);
		// An empty option code, or a failed lookup that is logged, leaves the option null.
		if (optionCode != null && optionCode.length() > 0) {
			try {
				m.option = Option.getOption(optionCode);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
		Long main = SQLUtils.nullableFieldToLong(fields[4]);
		m.mainMemberId = main == null ? Long.MIN_VALUE : main.longValue();
		return m;
	}

	/** The stored membership with the given number on the scheme, or null. */
	public static MedicalAidMembership getMedicalAidMembership(Scheme scheme, String number) throws CacheException {
		// With no scheme or a blank number, null is returned without a query. The number is
		// trimmed, so " 123 " looks up "123".
		if (scheme == null || number == null || number.trim().length() == 0) {
			return null;
		}
		Object[][] dd = CacheManager.executeQuery(Strings.formatString("MedicalAidMembership.GetByNumber",
		    SQLUtils.valueToParam(scheme.getCode()), SQLUtils.valueToParam(number.trim())));
		// Only the first matching row is used.
		return dd.length > 0 ? createFromArray(dd[0]) : null;
	}

	public long getId() {
		return id;
	}

	public boolean isNew() {
		return id < 0;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Option getOption() {
		return option;
	}

	public void setOption(Option option) {
		this.option = option;
		// An option without a plan leaves the current plan as it was.
		if (option != null && option.getPlan() != null) {
			setPlan(option.getPlan());
		}
	}

	public Plan getPlan() {
		// The plan comes from the code first, then from the option. The result is cached until
		// setPlanCode or setPlan.
		if (plan == null && planCode != null && planCode.length() > 0) {
			plan = Plan.getPlan(planCode);
		}
		if (plan == null && option != null) {
			plan = option.getPlan();
		}
		return plan;
	}

	public void setPlan(Plan plan) {
		this.plan = plan;
		this.planCode = plan == null ? null : plan.getCode();
	}

	public void setPlanCode(String planCode) {
		this.planCode = planCode;
		// Clearing the cached plan makes the next getPlan look up the new code.
		this.plan = null;
	}

	/** The scheme of the plan, or the one set for validation while no plan is chosen. */
	public Scheme getScheme() {
		Plan p = getPlan();
		// The scheme set for validation is used only when no plan with a scheme is found.
		return p != null && p.getScheme() != null ? p.getScheme() : validationScheme;
	}

	/** Sets the scheme that validation checks against before a plan is chosen; it is not stored. */
	public void setForValidationOnly(Scheme scheme) {
		this.validationScheme = scheme;
	}

	public Patient getMainMember() {
		// A failed or empty lookup is logged or left null and is tried again on the next call.
		if (mainMember == null && mainMemberId >= 0) {
			try {
				mainMember = Patient.getPatient(mainMemberId);
			} catch (IOException e) {
				LogUtils.logException(e);
			}
		}
		return mainMember;
	}

	/** The main member is one of the dependants (dependant number 00 when not on the membership yet). */
	public void setMainMember(Patient mainMember) {
		this.mainMember = mainMember;
		this.mainMemberId = mainMember == null ? Long.MIN_VALUE : mainMember.getNumber();
		// A patient already listed keeps their dependant number. Otherwise the patient is added as
		// "00".
		if (mainMember != null && !isDependant(mainMember)) {
			addDependant(new Dependant("00", mainMember));
		}
	}

	public boolean isMainMember(Patient patient) {
		Patient main = getMainMember();
		return main != null && patient != null && main.equals(patient);
	}

	/** The dependants, main member included; the array is the membership's own. */
	public Dependant[] getDependants() {
		// A failed load gives an empty array, which is not null, so the load is not retried.
		if (dependants == null) {
			dependants = loadDependants();
		}
		// This is the array itself: changing its elements changes the membership. Adding or
		// removing a dependant, however, replaces it.
		return dependants;
	}

	public int getDependantCount() {
		return getDependants().length;
	}

	public boolean isDependant(Patient patient) {
		return findDependant(patient) != null;
	}

	/** The dependant number of the patient on this membership, or null when not on it. */
	public String getDependantNumber(Patient patient) {
		Dependant d = findDependant(patient);
		return d == null ? null : d.getNumber();
	}

	/** Adds the dependant, or replaces the entry of a patient already on the membership. */
	public void addDependant(Dependant dependant) {
		Dependant[] current = getDependants();
		for (int i = 0; i < current.length; i++) {
			// Patients are matched with samePatient, so an entry with no patient matches a
			// dependant with no patient.
			if (samePatient(current[i].getPatient(), dependant.getPatient())) {
				current[i] = dependant;
				return;
			}
		}
		// The array grows by one; for example, three entries become four with the new one at index
		// 3.
		Dependant[] grown = Arrays.copyOf(current, current.length + 1);
		grown[current.length] = dependant;
		dependants = grown;
	}

	public void removeDependant(Patient patient) {
		List<Dependant> kept = new ArrayList<Dependant>();
		for (Dependant d : getDependants()) {
			if (!samePatient(d.getPatient(), patient)) {
				kept.add(d);
			}
		}
		// Every entry of that patient is removed.
		dependants = kept.toArray(new Dependant[kept.size()]);
	}

	public void removeAllDependants() {
		// The flag is cleared too, so the next write goes ahead and deletes the stored dependant
		// rows.
		dependants = new Dependant[0];
		dependantsUnreadable = false;
	}

	/** A copy with its own dependants list (the patients themselves are shared). */
	public MedicalAidMembership copy() {
		MedicalAidMembership m = new MedicalAidMembership();
		m.id = id;
		m.number = number;
		m.planCode = planCode;
		m.plan = plan;
		m.option = option;
		m.validationScheme = validationScheme;
		m.mainMember = mainMember;
		m.mainMemberId = mainMemberId;
		// The dependants are loaded before the flag is copied, so the copy carries any failure
		// from that load.
		Dependant[] deps = getDependants();
		m.dependantsUnreadable = dependantsUnreadable;
		m.dependants = new Dependant[deps.length];
		for (int i = 0; i < deps.length; i++) {
			// New Dependant objects are made, but they hold the same patients.
			m.dependants[i] = new Dependant(deps[i].getNumber(), deps[i].getPatient());
		}
		return m;
	}

	public ValidationResult validate() {
		return validate(true, true, true);
	}

	/**
	 * Checks the scheme, plan and option (each only when asked) and the member number, which the
	 * scheme may require.
	 */
	public ValidationResult validate(boolean scheme, boolean plan, boolean option) {
		EntityValidationSupport support = new EntityValidationSupport(this, "membership");
		Scheme s = getScheme();
		if (scheme && s == null) {
			support.addError("scheme", "Please choose a <b>Medical Aid Scheme</b>");
		}
		if (plan && getPlan() == null) {
			support.addError("plan", "Please choose a <b>Plan</b>");
		}
		if (option && this.option == null) {
			support.addError("option", "Please choose an <b>Option</b>");
		}
		// The number is checked whenever the scheme requires it, whichever of the three flags is
		// set.
		if (s != null && s.requiresMembershipNo() && ValidationUtils.isBlank(number)) {
			support.addError("number", "The <b>Membership No</b> must be entered");
		}
		return support.getResult();
	}

	/**
	 * Inserts or updates the membership and rewrites its dependant rows. May be called again on the
	 * same membership: once stored it updates.
	 */
	public void write(Connection connection) throws ValidationException, IOException {
		String optionCode = option == null ? null : option.getCode();
		Plan p = getPlan();
		String plan = p == null ? planCode : p.getCode();
		Patient main = getMainMember();
		long mainId = main == null ? mainMemberId : main.getNumber();
		// Loading the dependants here, before DeleteDependants runs, keeps the stored list from
		// being lost.
		Dependant[] deps = getDependants();
		if (dependantsUnreadable) {
			throw new IOException("The dependants of the membership could not be read");
		}
		// A negative id always goes to Insert without an exists check.
		boolean exists = id >= 0 && CacheManager.exists(connection,
		    Strings.formatString("MedicalAidMembership.Exists", SQLUtils.valueToParam(id)));
		Object oid = CacheManager.executeCommand(connection, Strings.formatString(
		    exists ? "MedicalAidMembership.Update" : "MedicalAidMembership.Insert",
		    SQLUtils.valueToParamDefault(id), SQLUtils.valueToParam(number), SQLUtils.valueToParam(plan),
		    SQLUtils.valueToParam(optionCode),
		    SQLUtils.valueToParam(mainId < 0 ? null : Long.valueOf(mainId))));
		// Keeping the inserted id makes a second write update. If no id comes back, the id stays
		// negative.
		if (!exists && oid != null) {
			id = SQLUtils.fieldToLong(oid);
		}
		// All dependant rows are replaced by the current list.
		CacheManager.executeCommand(connection,
		    Strings.formatString("MedicalAidMembership.DeleteDependants", SQLUtils.valueToParam(id)));
		for (Dependant d : deps) {
			// Entries with no patient, or with a negative patient number, are not stored.
			if (d.getPatient() != null && d.getPatient().getNumber() >= 0) {
				CacheManager.executeCommand(connection, Strings.formatString("MedicalAidMembership.InsertDependant",
				    SQLUtils.valueToParam(id), SQLUtils.valueToParam(d.getPatient().getNumber()),
				    SQLUtils.valueToParam(d.getNumber())));
			}
		}
	}

	private Dependant[] loadDependants() {
		List<Dependant> list = new ArrayList<Dependant>();
		// A membership that is not stored has no dependants to load.
		if (id >= 0) {
			try {
				Object[][] dd = CacheManager.executeQuery(
				    Strings.formatString("MedicalAidMembership.GetDependants", SQLUtils.valueToParam(id)));
				for (Object[] row : dd) {
					Patient p = Patient.getPatient(SQLUtils.fieldToLong(row[0]));
					if (p != null) {
						// The main member is filled from the dependants, which spares a later
						// lookup.
						if (p.getNumber() == mainMemberId && mainMember == null) {
							mainMember = p;
						}
						list.add(new Dependant(SQLUtils.nullableFieldToString(row[1]), p));
					}
				}
			} catch (IOException e) {
				// Rows read before the failure are still returned, but the flag stops write.
				LogUtils.logException(e);
				dependantsUnreadable = true;
			}
		}
		return list.toArray(new Dependant[list.size()]);
	}

	private Dependant findDependant(Patient patient) {
		if (patient == null) {
			return null;
		}
		for (Dependant d : getDependants()) {
			if (samePatient(d.getPatient(), patient)) {
				return d;
			}
		}
		return null;
	}

	private static boolean samePatient(Patient a, Patient b) {
		// The same object or equals counts as the same patient, and two nulls count as the same.
		return a == b || (a != null && a.equals(b));
	}
}
