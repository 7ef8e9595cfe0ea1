/*
 * Loads billing procedures from cached queries and prices them. The static getProcedure and
 * findProcedure methods build SQL from keyed templates in Strings, run it through CacheManager and
 * fill a Procedure from the first row, or from each row, via readFromArray, which fixes the column
 * order. Pricing combines a unit value, looked up by discipline, date and place of service, with
 * units from the loaded row. Those units are either a flat count or a sum over time intervals
 * capped at a maximum. Most defaults come from the Practice singleton, which must be set up before
 * any lookup.
 */
package za.co.galdafen.data;

import java.text.BreakIterator;
import java.util.Date;

import za.co.galdafen.anaesthetic.AnaestheticProcedure;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class Procedure {
	/**
	 * Values of the type column; isConsultation tests for TYPE_CONSULTATION.
	 */
	public static final int TYPE_PROCEDURE = 0;
	public static final int TYPE_CONSULTATION = 1;

	/**
	 * Discipline codes compared against the practice's discipline in getRateType and
	 * getDiscipline.
	 */
	public static final String RATE_TYPE_ANA = "010";
	public static final String RATE_TYPE_GP = "014";
	public static final String RATE_TYPE_SP = "999";

	protected int type;
	protected String code;
	protected String name;
	protected String sourceList;
	protected int sectionId;
	protected boolean timeBased;
	protected boolean durationRequired;
	/**
	 * Passed as the unit code to the unit value lookup in getPrice and in the instance
	 * getUnitValue.
	 */
	private String unitValueCode;
	private double units;
	/**
	 * Length of one interval, in the same unit as duration; getUnits(int) divides the duration by
	 * it.
	 */
	private int interval;
	/**
	 * Five per-interval unit counts; an empty (NaN) entry reuses the previous interval's count.
	 */
	private double[] intervalUnits;
	private double maxUnits;
	private double pc_units; // Professional component units
	private double tc_units; // Technical component units

	public static final String STANDARD_PROCEDURE_LIST = "STD";
	public static final String WCA_PROCEDURE_LIST = "WCASTD";
	public static final String STANDARD_PROCEDURE_UNIT_LIST = "STANDARD";
	public static final String WCA_PROCEDURE_UNIT_LIST = "COID";

	public static final char USAGE_PROCEDURE = 'P';
	public static final char USAGE_ANAESTHETIC = 'A';

	/**
	 * Constructor when the usage is not specified. Usage is determined from the
	 * record in the database
	 */
	protected Procedure() {
	}

	/**
	 * Uses split professional and technical pricing only when both pc_units and tc_units are
	 * positive; otherwise multiplies the unit value by getUnits(duration). Example: unit value
	 * 10.0 with 3 flat units gives 30.0 before Utils.roundValue.
	 */
	public double getPrice(String discipline, int duration, Date date, int placeOfService) {
		Double value = 0.0;
		if (tc_units > 0 && pc_units > 0) {
			value = getProfPrice(discipline, unitValueCode, duration, date, placeOfService)
					+ getTechnicalPrice(discipline, unitValueCode, duration, date, placeOfService);
		} else {
			// Starts as NaN so a missing unit value comes back as NaN instead of pricing at zero.
			value = Double.NaN;
			double unitValue = getUnitValue(unitValueCode, discipline, date, placeOfService);
			if (!Double.isNaN(unitValue)) {
				value = unitValue * getUnits(duration);
				value = Utils.roundValue(value, 1);
			}
		}
		return value;
	}

	/**
	 * medicalAidCode is used as the unit code; when no unit value is found, NaN is returned
	 * unchanged.
	 */
	public double getProfPrice(String discipline, String medicalAidCode, int duration, Date date,
			int placeOfService) {
		Double value = 0.0;
		value = getUnitValue(medicalAidCode, discipline, date, placeOfService);
		if (!Double.isNaN(value)) {
			value = value * pc_units;
			value = Utils.roundValue(value, 1);
		}
		return value;
	}

	public double getTechnicalPrice(String discipline, String medicalAidCode, int duration, Date date,
			int placeOfService) {
		Double value = 0.0;

		// The technical component is always priced with the fixed "CPTTC" unit code.
		value = getUnitValue("CPTTC", discipline, date, placeOfService);
		if (!Double.isNaN(value)) {
			value = value * tc_units;
			value = Utils.roundValue(value, 1);
		}

		return value;
	}

	/**
	 * Column order: code, type, name, source list, section id, time-based flag, duration-required
	 * flag and one skipped column. Unless searchOnly, then come the unit value code and the
	 * professional and technical units. Time-based rows add maxUnits, interval and five interval
	 * units; other rows add a single units value. A different query shape shifts every later
	 * field.
	 */
	private void readFromArray(Object[] data, boolean searchOnly, Bill bill) {
		int index = 0;
		// Set all the stuff that is common to all searches up first
		code = SQLUtils.fieldToString(data[index++]);
		type = SQLUtils.fieldToInt(data[index++]);
		name = SQLUtils.fieldToString(data[index++]);
		sourceList = SQLUtils.fieldToString(data[index++]);
		sectionId = SQLUtils.fieldToInt(data[index++]);
		timeBased = SQLUtils.fieldToBoolean(data[index++]);
		durationRequired = SQLUtils.fieldToBoolean(data[index++]);
		// Skips a column this object does not keep; dropping this step would misalign every
		// remaining read.
		index++;
		// Rows loaded with searchOnly leave the pricing fields at their defaults, so getPrice on
		// them has no unit data.
		if (!searchOnly) {
			unitValueCode = SQLUtils.fieldToString(data[index++]);
			pc_units= SQLUtils.fieldToDouble(data[index++]);
			tc_units= SQLUtils.fieldToDouble(data[index++]);
			if (timeBased) {
				maxUnits = SQLUtils.fieldToDouble(data[index++]);
				interval = SQLUtils.fieldToInt(data[index++]);
				intervalUnits = new double[5];
				for (int i = 0; i < intervalUnits.length; i++) {
					intervalUnits[i] = SQLUtils.nullableFieldToDouble(data[index++]);
				}
			} else {
				units = SQLUtils.fieldToDouble(data[index++]);
			}
		}
		if (bill != null) {
			// Runs after code is set, because the alias lookup is keyed on the procedure code.
			name = getCorrectDescription(this, bill);
		}

	}

	/**
	 * Searches user procedures first and applies no bill alias.
	 */
	public static Procedure getProcedure(String code, String sourceList, String rateCode, Date date,
			PlaceOfService placeOfService, String modifier) {
		return getProcedure(new Procedure(), code, sourceList, null, rateCode, date, true, placeOfService, modifier,
				null);
	}

	public static Procedure getProcedure(String code, String sourceList, String rateCode, Date date,
			boolean usingUserProcedures, PlaceOfService placeOfService, String modifier) {
		return getProcedure(new Procedure(), code, sourceList, null, rateCode, date, usingUserProcedures,
				placeOfService, modifier, null);
	}

	/**
	 * Loads a procedure and, when a bill is given, takes the description from
	 * the practice's alias for the bill instead of the procedure table.
	 */
	public static Procedure getProcedure(String code, String sourceList, String rateCode, Date date,
			boolean userProcedures, PlaceOfService placeOfService, String modifier, Bill bill) {
		return getProcedure(new Procedure(), code, sourceList, null, rateCode, date, userProcedures, placeOfService,
				modifier, bill);
	}

	// Uses the practice's description alias if one exists, otherwise the procedure name
	private static String getCorrectDescription(Procedure procedure, Bill bill) {
		String newState = procedure.getName();
		UserDescriptionAlias alias = UserDescriptionAlias.getProcedureAlias(Practice.getInstance().getId(),
				bill.getProcedureSourceList(), procedure.getCode(), bill.getMedicalAidOption());
		if (alias != null && alias.getPracID() == Practice.getInstance().getId())
			newState = alias.getDescription();
		return newState;
	}

	/**
	 * Fills and returns destination, so a subclass can pass its own instance. The user procedure
	 * table is tried first when enabled, and its first row wins. A cache failure there is logged
	 * and falls through to the standard table, which returns null when no row matches or the query
	 * fails. A null date means today, and a null place of service means ROOMS.
	 */
	protected static Procedure getProcedure(Procedure destination, String code, String sourceList, String discipline,
			String rateCode, Date date, boolean usingUserProcedures, PlaceOfService placeOfService, String modifier,
			Bill bill) {
		// Defaults come from the current practice's type.
		if (discipline == null)
			discipline = Practice.getInstance().getType().getDiscipline();
		if (sourceList == null)
			sourceList = Practice.getInstance().getType().getProcedureList();// Use
																				// default
																				// list
																				// for
																				// this
																				// practice
																				// type

		Object[][] data = null;
		// Try the user procedures first
		if (usingUserProcedures) {
			String userSql = Strings.formatString("UserProcedure.GetUserProcedure", SQLUtils.valueToParam(code),
					SQLUtils.valueToParam(sourceList), discipline, rateCode,
					SQLUtils.valueToParam(date == null ? new Date() : date));
			try {
				data = CacheManager.executeQuery(userSql);
				if (data.length > 0) {
					destination.readFromArray(data[0], false, bill);
					return destination;
				}
			} catch (CacheException x) {
				LogUtils.logException(x);
			}
		}

		// getDiscipline receives destination, so a non-anaesthetic procedure in an anaesthetic
		// practice is searched under the specialist discipline.
		String sql = Strings.formatString("Procedure.GetProcedure", SQLUtils.valueToParam(getRateType(discipline)),
				SQLUtils.valueToParam(date == null ? new Date() : date), SQLUtils.valueToParam(code),
				SQLUtils.valueToParam(sourceList), SQLUtils.valueToParam(getDiscipline(discipline, destination)),
				SQLUtils.valueToParam(rateCode),
				placeOfService == null ? SQLUtils.valueToParam(PlaceOfService.ROOMS.ordinal())
						: SQLUtils.valueToParam(placeOfService.ordinal()),
				SQLUtils.valueToParam(modifier), SQLUtils.valueToParam(Practice.getInstance().getId()));

		try {
			data = CacheManager.executeQuery(sql);
			if (data.length <= 0)
				return null;
			destination.readFromArray(data[0], false, bill);
			return destination;
		} catch (CacheException x) {
			LogUtils.logException(x);
			return null;
		}
	}

	/**
	 * The result depends only on the practice's discipline: RATE_TYPE_GP for a GP practice and
	 * RATE_TYPE_SP for any other.
	 */
	private static String getRateType(String discipline) {
		if (Practice.getInstance().getType().getDiscipline().equals(RATE_TYPE_GP)) {
			return RATE_TYPE_GP;
		} else {
			return RATE_TYPE_SP;
		}
	}

	/**
	 * A non-anaesthetic procedure in a practice whose discipline is RATE_TYPE_ANA gets
	 * RATE_TYPE_SP. Otherwise the result is the given discipline, or the practice's discipline
	 * when the given one is blank. A null procedure skips the first rule.
	 */
	private static String getDiscipline(String discipline, Procedure procedure) {
		if (procedure != null && !(procedure instanceof AnaestheticProcedure)) {
			if (Practice.getInstance().getType().getDiscipline().equals(RATE_TYPE_ANA)) {
				return RATE_TYPE_SP;// Search specialist Procs
			}
		}

		return ValidationUtils.isBlank(discipline) ? Practice.getInstance().getType().getDiscipline() : discipline;
	}

	public boolean isConsultation() {
		return type == TYPE_CONSULTATION;
	}

	/**
	 * Reads units from the database rather than from the loaded fields, and returns 0 when there
	 * is no row or on a logged cache error. A specialist practice asking for RATE_TYPE_SP is
	 * mapped to its own discipline. A null sourceList field is replaced by the practice's default
	 * list, and the replacement is kept on the object.
	 */
	public double getUnits(String discipline, String rateCode, Date date, int duration, int placeOfService) {
		double units = 0.0;
		if (discipline == null || (discipline.equals(RATE_TYPE_SP) && Practice.getInstance().isSpecialist()))
			discipline = Practice.getInstance().getType().getDiscipline();// Use practice type if not specified
																			// or for specialists asking for the
																			// generic specialist rate
		if (sourceList == null)
			sourceList = Practice.getInstance().getType().getProcedureList();// Use
																				// default
																				// list
																				// for
																				// this
																				// practice
																				// type
		Object data[][] = null;
		String sql = "";
		sql = Strings.formatString("Procedure.GetUnits", "UNITS1", SQLUtils.valueToParam(discipline),
				SQLUtils.valueToParam(code), SQLUtils.valueToParam(sourceList), SQLUtils.valueToParam(rateCode),
				SQLUtils.valueToParam(date == null ? new Date() : date), placeOfService,
				SQLUtils.valueToParam(getDiscipline(discipline, null)));
		try {
			data = CacheManager.executeQuery(sql);
			if (data.length > 0) {
				// The object's timeBased flag decides how the row is read: column 0 is the
				// maximum, column 1 the interval length and columns 2 to 6 the per-interval units.
				if (timeBased) {
					double maxUnits = SQLUtils.nullableFieldToDouble(data[0][0]);
					// Example: duration 40 with interval 15 gives ceil(2.67) = 3 intervals.
					int intervals = (int) Math.ceil(((double) duration) / SQLUtils.fieldToInt(data[0][1]));
					double[] units1 = new double[5];
					double lastUnit = 0.0;
					// Only the first five intervals are summed here, so longer durations add
					// nothing past the fifth. Empty entries reuse the previous value: {2, NaN, 1}
					// over 3 intervals gives 2 + 2 + 1 = 5.
					for (int i = 0; i < units1.length; i++) {
						units1[i] = SQLUtils.nullableFieldToDouble(data[0][i + 2]);
						if (i < intervals) {
							if (!Double.isNaN(units1[i]))
								lastUnit = units1[i];
							units += lastUnit;
						}
					}
					// A missing or non-positive maximum means no cap.
					if (!Double.isNaN(maxUnits) && maxUnits > 0 && units > maxUnits)
						units = maxUnits;
				} else {
					units = SQLUtils.fieldToDouble(data[0][0]);
				}
			}
		} catch (CacheException x) {
			LogUtils.logException(x);
		}
		return units;
	}

	/**
	 * Prices from the fields loaded by readFromArray, without querying. Procedures that are not
	 * time-based, or that do not require a duration, return the flat units field.
	 */
	public double getUnits(int duration) {
		if (timeBased && durationRequired) {
			// readFromArray sets units only for rows that are not time-based, so for a loaded
			// time-based row the sum starts at 0.
			double totalUnits = units;
			if (intervalUnits != null) {
				int intervals = (int) Math.ceil(((double) duration) / interval);
				double lastUnit = 0.0;
				// Unlike the database variant, intervals past the fifth keep adding the last
				// non-empty value. Example: interval 10 and duration 70 give 7 intervals; with {1,
				// 1, NaN, NaN, NaN} the total is 7 unless maxUnits is lower.
				for (int i = 0; i < intervals; i++) {
					if (i < intervalUnits.length && !Double.isNaN(intervalUnits[i]))
						lastUnit = intervalUnits[i];
					totalUnits += lastUnit;
				}
			}
			if (!Double.isNaN(maxUnits) && maxUnits > 0 && totalUnits > maxUnits)
				totalUnits = maxUnits;
			return totalUnits;
		}
		return units;
	}

	@Override
	public boolean equals(Object other) {
		// Equality is by code alone, so procedures from different lists with the same code are
		// equal.
		if (code == null)
			return other == null;
		return other instanceof Procedure && code.equals(((Procedure) other).code);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal codes give equal hashes.
		return code == null ? super.hashCode() : 2 + code.hashCode();
	}

	/**
	 * The rateCode argument goes into the discipline slot of the static lookup. A missing value
	 * becomes 0 here rather than NaN, and any other value passes through Utils.roundValue with 4.
	 */
	public double getUnitValue(String rateCode, Date date, int rule) {
		double value = Double.NaN;
		value = getUnitValue(unitValueCode, rateCode, date, rule);
		return Double.isNaN(value) ? 0 : Utils.roundValue(value, 4);
	}

	public static Procedure[] findProcedure(String searchText, String listCode, String rateCode, Date fromDate,
			boolean basicDetailsOnly) throws CacheException {
		return findProcedure(searchText, listCode, rateCode, fromDate,
				Practice.getInstance().getType().getDiscipline(), basicDetailsOnly);
	}

	/**
	 * Returns null, not an empty array, when searchText is null or empty, and cache errors reach
	 * the caller. basicDetailsOnly loads rows as searchOnly, so the results lack pricing data.
	 */
	public static Procedure[] findProcedure(String searchText, String listCode, String rateCode, Date fromDate,
			String discipline, boolean basicDetailsOnly) throws CacheException {
		Procedure[] procedures = null;
		if (searchText != null && searchText.length() > 0) {
			BreakIterator boundary = BreakIterator.getWordInstance();
			boundary.setText(searchText);
			int start = 0;
			int end = boundary.next();
			int count = 0;
			if (listCode == null)
				listCode = Practice.getInstance().getType().getProcedureList();
			StringBuffer buf = new StringBuffer();
			StringBuffer reps = new StringBuffer();
			StringBuffer prefix = new StringBuffer();
			// Long.MIN_VALUE is sent when rateCode names no known rate.
			long rateCodeID = Long.MIN_VALUE;
			ChargeRate rate = ChargeRate.getRate(rateCode);
			if (rate != null) {
				rateCodeID = rate.getId();
			}

			String listParam = SQLUtils.escapeString(listCode);
			String disciplineParam = SQLUtils.escapeString(discipline);
			buf.append(Strings.formatString("Procedure.FindProcedure", disciplineParam, SQLUtils.valueToParam(rateCodeID),
					SQLUtils.valueToParam(fromDate)));
			// Each word-boundary segment is trimmed and blank segments are skipped, so "knee
			// scope" yields two numbered words. Each word gets a fragment carrying its escaped
			// text, its 1-based number and the list code.
			while (end != BreakIterator.DONE) {// count the number of words to
												// search for
				String txt = searchText.substring(start, end).trim();
				if (txt.length() > 0) {
					count++;

					Object args[] = { SQLUtils.escapeString(txt), count, listParam };
					reps.append(' ').append(Strings.formatString("Procedure.findProcedureTwo", args));
				}
				start = end;
				end = boundary.next();
			}

			// The same args feed findProcedureThree, Four and Five: the word count, the list, the
			// joined per-word fragments and the escaped full text.
			Object args[] = { count, listParam, reps, SQLUtils.escapeString(searchText) };
			buf.append(Strings.formatString("Procedure.findProcedureThree", args));

			// The header template is appended a second time, so the final query holds two
			// FindProcedure parts.
			buf.append(Strings.formatString("Procedure.FindProcedure", disciplineParam, SQLUtils.valueToParam(rateCodeID),
					SQLUtils.valueToParam(fromDate)));
			prefix.append(" " + Strings.formatString("Procedure.findProcedureFour", args));
			buf.append(prefix);
			buf.append(" " + Strings.formatString("Procedure.findProcedureFive", args));
			Object[][] data = CacheManager.executeQuery(buf.toString());
			// One Procedure per row, in query order; no alias is applied.
			procedures = new Procedure[data.length];
			for (int i = 0; i < data.length; i++) {
				procedures[i] = new Procedure();
				procedures[i].readFromArray(data[i], basicDetailsOnly, null);
			}
		}
		return procedures;
	}

	/**
	 * Returns NaN when no row is found or the query fails; a failure is also reported through
	 * GaldaFen.showException. The practice's own discipline and id are always sent alongside the
	 * requested discipline.
	 */
	public static double getUnitValue(String unitCode, String discipline, Date date, int rule) {
		String sql = Strings.formatString("Procedure.GetUnitValue", SQLUtils.valueToParam(discipline),
				SQLUtils.valueToParam(date), SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline()),
				SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(unitCode),SQLUtils.valueToParam(rule));
		Object[][] data = (Object[][]) null;
		double value = Double.NaN;
		try {
			data = CacheManager.executeQuery(sql);
		} catch (CacheException x) {
			GaldaFen.showException(null, "Failed to load unit value price", x, true);
		}
		if (data != null && data.length > 0) {
			value = SQLUtils.nullableFieldToDouble(data[0][0]);
		}
		return value;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public boolean isDurationRequired() {
		return durationRequired;
	}

	public boolean isTimeBased() {
		return timeBased;
	}

	/**
	 * A procedure section read from a keyed query; the parent is loaded on the first getParent
	 * call and cached in parent.
	 */
	public static final class Section {
		private int id;
		private String description;
		/**
		 * -1 means no parent; getParent queries only when parentId is non-negative.
		 */
		private int parentId = -1;
		private String sourceList;
		private Section parent;
		private String name;

		private Section() {
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * A failed parent load is logged and returns null, leaving parent unset so the next call
		 * retries.
		 */
		public Section getParent() {
			if (parent == null && parentId >= 0)
				try {
					parent = getSection(sourceList, parentId);
				} catch (CacheException x) {
					LogUtils.logException(x);
				}
			return parent;
		}

		/**
		 * Returns null when no row matches.
		 */
		private static Section getSection(String sourceList, int sectionId) throws CacheException {
			Section section = null;
			Object data[][] = CacheManager.executeQuery(Strings.formatString("Procedure.Section.Get",
					SQLUtils.valueToParam(sourceList), SQLUtils.valueToParam(sectionId)));
			if (data.length > 0) {
				section = new Section();
				section.readFromArray(data[0]);
			}
			return section;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Column order: source list, id, parent id, description.
		 */
		private void readFromArray(Object data[]) {
			int index = 0;
			this.sourceList = SQLUtils.fieldToString(data[index++]);
			this.id = SQLUtils.fieldToInt(data[index++]);
			this.parentId = SQLUtils.fieldToInt(data[index++]);
			this.description = SQLUtils.fieldToString(data[index++]);
		}
	}

	public String getSourceList() {
		return sourceList;
	}

	public int getType() {
		return type;
	}

	public static enum ProcedureUsage {
		PROCEDURE, ANAESTHETIC
	}

}
