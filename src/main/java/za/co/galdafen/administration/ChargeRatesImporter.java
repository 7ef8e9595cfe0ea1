/*
 * Imports charge rates from delimited rows. A parent row describes one rate, and the rows after it
 * whose first column is "UNIT VALUE" carry its unit values. formatFields turns each parent row
 * into a parameter array for the exists query and keeps the raw row and code, while child rows are
 * only queued. getUpdate shows stored and incoming values side by side in a shared dialog and
 * remembers update-all or ignore-all answers. updateChildren checks the proc list, builds
 * ChargeRate objects from the last parent row and the queued children, and collects them; done
 * writes that list only if no check failed.
 */
package za.co.galdafen.administration;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ChargeRatesImporter implements Importer {
	/**
	 * Slot positions in the parameter array that formatFields fills for the
	 * ChargeRatesImport.Exists template; the chain runs from 0 to 13, which is why parms is
	 * created with 14 entries.
	 */
	private static final int CODE_IDX = 0;
	private static final int EFF_DATE_IDX = CODE_IDX + 1;
	private static final int DISC_DATE_IDX = EFF_DATE_IDX + 1;
	private static final int PARENT_IDX = DISC_DATE_IDX + 1;
	private static final int MARKUP = PARENT_IDX + 1;
	private static final int USER_DEFINED_IDX = MARKUP + 1;
	private static final int DESCRIPTION_IDX = USER_DEFINED_IDX + 1;
	private static final int PRACID_IDX = DESCRIPTION_IDX + 1;
	private static final int DISCIPLINE_IDX = PRACID_IDX + 1;
	private static final int PROCLIST_IDX = DISCIPLINE_IDX + 1;
	private static final int POS_IDX = PROCLIST_IDX + 1;
	private static final int ROOMS_MARKUP_IDX = POS_IDX + 1;
	private static final int HOSP_MARKUP_IDX = ROOMS_MARKUP_IDX + 1;
	private static final int DAY_CLINIC_MARKUP_IDX = HOSP_MARKUP_IDX + 1;

	/**
	 * Column positions in an incoming new-format row and in the existing-row arrays given to
	 * getUpdate. Column 0 holds the record type, so the code starts at 1: dates at 2 and 3, parent
	 * at 4, the three markups at 5 to 7, then 8 to 10.
	 */
	private static final int FIELD_CODE_IDX = 1;
	private static final int FIELD_EFF_DATE_IDX = FIELD_CODE_IDX + 1;
	private static final int FIELD_DISC_DATE_IDX = FIELD_EFF_DATE_IDX + 1;
	private static final int FIELD_PARENT_IDX = FIELD_DISC_DATE_IDX + 1;
	private static final int FIELD_ROOMS_MARKUP_IDX = FIELD_PARENT_IDX + 1;
	private static final int FIELD_HOSP_MARKUP_IDX = FIELD_ROOMS_MARKUP_IDX + 1;
	private static final int FIELD_DAY_CLINIC_MARKUP_IDX = FIELD_HOSP_MARKUP_IDX + 1;
	private static final int FIELD_DISCIPLINE_IDX = FIELD_DAY_CLINIC_MARKUP_IDX + 1;
	private static final int FIELD_PROCLIST_IDX = FIELD_DISCIPLINE_IDX + 1;
	private static final int FIELD_POS_IDX = FIELD_PROCLIST_IDX + 1;

	private static final String NAME = "Charge Rates";
	/**
	 * Parameters of the most recent parent row; child rows leave it untouched.
	 */
	private Object[] parms;
	/**
	 * Raw columns of the most recently formatted row of either kind, because formatFields assigns
	 * it before testing for a child row; getUpdate and updateChildren read it by position.
	 */
	private String[] fields;
	/**
	 * Sticky answers: once ignoreAll is set, by the user or by a failed check in updateChildren,
	 * getUpdate returns false for every later row without showing the dialog.
	 */
	boolean updateAll = false;
	boolean ignoreAll = false;
	boolean child = false;
	/**
	 * True when the last parent row had exactly 8 columns, the layout with one markup for all
	 * three locations.
	 */
	boolean oldformat = false;
	/**
	 * Queued unit-value rows, consumed by updateChildren and cleared only after their rate has
	 * been added to chargeRateList.
	 */
	private ArrayList<Object[]> childRecords = new ArrayList<Object[]>();
	/**
	 * Code of the last parent row, used both to look up an existing rate and to create the new
	 * ones.
	 */
	private String chargeRateCode = null;
	long chargeRateId = -1;
	/**
	 * Cleared by any failed check in updateChildren; done then writes nothing, including rates
	 * already collected for earlier parent rows.
	 */
	boolean writeFlag = true;
	ChargeRate newRate;

	/**
	 * Maintains a list of charge rates with one element for each pos. This ensures that all the markups for a particular
	 * charge rate are captured.
	 */
	private ArrayList<ChargeRate> chargeRateList = new ArrayList<ChargeRate>();


	/**
	 * Headings for the comparison dialog; the empty first heading sits over the record type
	 * column, and the ten headings match the ten-column arrays built in getUpdate.
	 */
	private static final String[] colNames = { "", "Code", "Eff Date", "Disc Date", "Parent",
			"Rooms Markup", "Hospital Markup", "Day Clinic Markup", "Description", "Proc List", };
	private UpdateDialog dialog;

	public ChargeRatesImporter() {
		// Built once and reused for every row that getUpdate shows.
		dialog = new UpdateDialog(Application.getInstance().getApplicationFrame());
	}

	/**
	 *
	 * @see za.co.galdafen.administration.Importer#checkValid(java.lang.String)
	 */
	public boolean checkValid(String type) {
		// Exact, case-sensitive match against the importer's name.
		if (NAME.equals(type)){
			return true;
		}
		return false;
	}

	/**
	 *
	 * @see za.co.galdafen.administration.Importer#formatFields(java.lang.String[])
	 */
	public Object[] formatFields(String[] fields) {
		this.fields = fields;
		// A child row is only queued; returning null means no parameters are produced for it.
		if (fields[0].equals("UNIT VALUE")){
			child = true;
			childRecords.add(fields);
			return null;
		}
		child = false;
		parms = new Object[14];
		// An 8-column row uses the old layout; any other length is read with the new layout.
		oldformat = fields.length == 8;
		// i counts columns from 0, and no case matches 0, so the record type column is skipped.
		int i = 0;
		for (String field : fields) {
			if (oldformat)
				i = formatOldFields(i, field);
			else
				i = formatNewFields(i, field);
		}
		return parms;
	}

	/**
	 * @param i
	 * @param field
	 * @return number for the next field to be formatted.
	 */
	private int formatNewFields(int i, String field) {
		switch (i) {
		case FIELD_CODE_IDX:
			parms[CODE_IDX] = SQLUtils.valueToParam(field);
			chargeRateCode = field;
			break;
		case FIELD_EFF_DATE_IDX:
			parms[EFF_DATE_IDX] = SQLUtils.valueToParam(field);
			break;
		case FIELD_DISC_DATE_IDX:
			parms[DISC_DATE_IDX] = SQLUtils.valueToParam(field);
			break;
		case FIELD_PARENT_IDX:
			parms[PARENT_IDX] = SQLUtils.valueToParam(field);
			break;
		case FIELD_ROOMS_MARKUP_IDX:
			// The percent in the row is stored as a multiplier; any markup column marks the rate
			// as user defined.
			parms[ROOMS_MARKUP_IDX] = SQLUtils.valueToParam(ChargeRate.convertPercentToMultiplier(SQLUtils.fieldToDouble(field)));
			parms[USER_DEFINED_IDX] = "true";
			break;
		case FIELD_HOSP_MARKUP_IDX:
			parms[HOSP_MARKUP_IDX] = SQLUtils.valueToParam(ChargeRate.convertPercentToMultiplier(SQLUtils.fieldToDouble(field)));
			parms[USER_DEFINED_IDX] = "true";
			break;
		case FIELD_DAY_CLINIC_MARKUP_IDX:
			parms[DAY_CLINIC_MARKUP_IDX] = SQLUtils.valueToParam(ChargeRate.convertPercentToMultiplier(SQLUtils.fieldToDouble(field)));
			parms[USER_DEFINED_IDX] = "true";
			break;
		case FIELD_DISCIPLINE_IDX:
			// The text of column 8 is stored as the description, while practice id and discipline
			// come from the current practice rather than the row.
			parms[DESCRIPTION_IDX] = SQLUtils.valueToParam(field);
			parms[PRACID_IDX] = SQLUtils.valueToParam(Practice.getInstance().getId());
			parms[DISCIPLINE_IDX] = SQLUtils.valueToParam(Practice.getInstance().getType()
					.getDiscipline());
			break;
		case FIELD_PROCLIST_IDX:
			parms[PROCLIST_IDX] = SQLUtils.valueToParam(field);
			break;
		case FIELD_POS_IDX:
			parms[POS_IDX] = SQLUtils.valueToParam(field);
			break;
		}
		// The caller feeds the returned value back as the next column number.
		return ++i;
	}

	/**
	 * @param i
	 *
	 * @param field
	 * @return number for the next field to be formatted.
	 */
	private int formatOldFields(int i, String field) {
		switch (i) {
		case FIELD_CODE_IDX:
			parms[CODE_IDX] = SQLUtils.valueToParam(field);
			chargeRateCode = field;
			break;
		case FIELD_EFF_DATE_IDX:
			parms[EFF_DATE_IDX] = SQLUtils.valueToParam(field);
			break;
		case FIELD_DISC_DATE_IDX:
			parms[DISC_DATE_IDX] = SQLUtils.valueToParam(field);
			break;
		case FIELD_PARENT_IDX:
			parms[PARENT_IDX] = SQLUtils.valueToParam(field);
			break;
		case FIELD_ROOMS_MARKUP_IDX:
			// The single old-format markup is copied to all three location slots, and no place of
			// service is set.
			parms[MARKUP] = SQLUtils.valueToParam(ChargeRate.convertPercentToMultiplier(SQLUtils.fieldToDouble(field)));
			//Apply the general markup to all 3 locations.
			parms[ROOMS_MARKUP_IDX] = parms[MARKUP];
			parms[HOSP_MARKUP_IDX] = parms[MARKUP];
			parms[DAY_CLINIC_MARKUP_IDX] = parms[MARKUP];
			parms[POS_IDX] = null;
			parms[USER_DEFINED_IDX] = "true";
			break;
		// the old format has a single markup column, so the description and proc list follow directly after it
		case DESCRIPTION_IDX:
			// DESCRIPTION_IDX equals 6 and is used here as a column number: column 6 of an
			// old-format row is the description.
			parms[DESCRIPTION_IDX] = SQLUtils.valueToParam(field);
			parms[PRACID_IDX] = SQLUtils.valueToParam(Practice.getInstance().getId());
			parms[DISCIPLINE_IDX] = SQLUtils.valueToParam(Practice.getInstance().getType()
					.getDiscipline());
			break;
		case PRACID_IDX:
			// PRACID_IDX equals 7 and is used here as a column number: column 7 of an old-format
			// row is the proc list.
			parms[PROCLIST_IDX] = SQLUtils.valueToParam(field);
			break;
		}
		return ++i;
	}

	/**
	 *
	 * @see za.co.galdafen.administration.Importer#getExistSQL()
	 */
	public String getExistSQL() {
		// Fills the named SQL template with the parameters of the last parent row.
		return Strings.formatString("ChargeRatesImport.Exists", parms);
	}

	/**
	 *
	 * @see za.co.galdafen.administration.Importer#getUpdateSQL()
	 */
	public String getUpdateSQL() {
		// Rates are not saved by SQL from this class; done persists them through ChargeRate.write.
		return null;
	}

	/**
	 *
	 * @see za.co.galdafen.administration.Importer#getInsertSQL()
	 */
	public String getInsertSQL() {
		return null;
	}

	/**
	 *
	 * @see za.co.galdafen.administration.Importer#getName()
	 */
	public String getName() {
		return NAME;
	}

	/**
	 *
	 * @see za.co.galdafen.administration.Importer#getUpdate(java.lang.Object[][])
	 */
	public boolean getUpdate(Object[][] existing) {
		if (updateAll) {
			return true;
		}
		if (ignoreAll) {
			return false;
		}
		if (fields.length > 2) {
			// Column 0 of the row is what the dialog shows as its key.
			String key = fields[0];
			dialog.setKey(key);
		}
		// Stored markups are multipliers, so they are turned into percents to match the import
		// columns; for example 1.2 becomes about 20.
		existing[0][FIELD_ROOMS_MARKUP_IDX] = SQLUtils.valueToParam(calcMarkupPercent(SQLUtils.fieldToDouble(existing[0][FIELD_ROOMS_MARKUP_IDX])));
		existing[0][FIELD_HOSP_MARKUP_IDX] = SQLUtils.valueToParam(calcMarkupPercent(SQLUtils.fieldToDouble(existing[0][FIELD_HOSP_MARKUP_IDX])));
		existing[0][FIELD_DAY_CLINIC_MARKUP_IDX] = SQLUtils.valueToParam(calcMarkupPercent(SQLUtils.fieldToDouble(existing[0][FIELD_DAY_CLINIC_MARKUP_IDX])));
		// If the code is found as a ChargeRate, its markups replace the converted values, rounded
		// by Utils.roundDecimalValue.
		ChargeRate rate = ChargeRate.getRate(SQLUtils.fieldToString(existing[0][FIELD_CODE_IDX]));

		if (rate != null) {
			existing[0][FIELD_ROOMS_MARKUP_IDX] = Utils.roundDecimalValue(rate.getRoomsMarkup());
			existing[0][FIELD_HOSP_MARKUP_IDX] = Utils.roundDecimalValue(rate.getHospitalMarkup());
			existing[0][FIELD_DAY_CLINIC_MARKUP_IDX] = Utils.roundDecimalValue(rate.getDayClinicMarkup());

		}
		String[] fields = null;
		// Spreads the 8 old columns over the ten headings: the markup in column 5 fills all three
		// markup columns, the description moves from 6 to 8 and the proc list from 7 to 9.
		if (oldformat) {
			fields = new String[10];
			fields[0] = this.fields[0];
			fields[1] = this.fields[1];
			fields[2] = this.fields[2];
			fields[3] = this.fields[3];
			fields[4] = this.fields[4];
			fields[5] = this.fields[5];
			fields[6] = this.fields[5];
			fields[7] = this.fields[5];
			fields[8] = this.fields[6];
			fields[9] = this.fields[7];
		} else {
			// Drops the last column, the place of service, so an 11-column row gives the ten
			// displayed columns.
			fields = new String[this.fields.length - 1];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = this.fields[i];
			}
		}
		dialog.setData(existing, fields, colNames);
		// The answers are read after setVisible returns; update-all is checked before ignore-all.
		dialog.setVisible(true);
		if (dialog.getUpdateAll()) {
			updateAll = true;
			return true;
		}
		if (dialog.getIgnoreAll()) {
			ignoreAll = true;
			return false;
		}
		return dialog.getUpdate();
	}

	/**
	 *
	 * @see za.co.galdafen.administration.Importer#isChildRecord()
	 */
	public boolean isChildRecord() {
		return child;
	}

	/**
	 * Calculates the markup percentage. If the multiplier is below 1 then it is assumed that the value has already been converted to a the multiplier, and accounting for this the calculation summary is different.
	 * @param multiplier
	 *            - the multiplier to convert.
	 * @return - The percentage.
	 */
	private double calcMarkupPercent(double multiplier) {
		// A missing or non-numeric stored value counts as zero.
		if (Double.isNaN(multiplier)) {
			return 0d;
		}
		// A multiplier of 1 or more gives its excess over 1, so 1.15 gives about 15; a value below
		// 1 is read as a fraction, so 0.15 also gives about 15.
		if (multiplier >= 1) {
			return (multiplier - 1) * 100;
		}
		return multiplier * 100;
	}

	/**
	 *
	 * @see za.co.galdafen.administration.Importer#updateChildren()
	 */
	public void updateChildren() {
		Iterator<Object[]> it = childRecords.iterator();
		// try and get the charge rate based on the code.
		int existing = 0;
		// Uses the code of the last parent row; a found rate marks the import as an update, which
		// skips the conflict checks below.
		ChargeRate rate = ChargeRate.getRate(chargeRateCode);
		String proclist = null;
		if (rate != null) {
			chargeRateId = rate.getId();
			proclist = rate.getProcList();
			existing = 1;
		}
		//If the ChargeRate code already exists and the procedures list code doesn't match then we need to write a
		//warning and ignore all further updates.
		if (proclist != null) {
			// The incoming proc list is column 7 in the old layout and 9 in the new one; a
			// different list on an existing rate stops the import.
			if (!proclist.equals(SQLUtils.fieldToString(oldformat ? this.fields[7]
					: this.fields[9]))) {
				Application.showError("Cannot Import Rates:-  "
						+ "A charge rate with another proc list already exists for "
						+ chargeRateCode);
				// Stops the whole import: later rows are ignored and done writes nothing. The
				// queued child rows are left in place on this path.
				writeFlag = false;
				ignoreAll = true;
				return;
			}
		}

		//Check that the proc list is compatible with the discipline...
		if (!practiceUsesProclist(oldformat ? this.fields[7] : this.fields[9])) {
			// Also reached when the discipline lookup fails or returns no rows, because
			// practiceUsesProclist then returns false.
			Application.showError("Cannot Import Rates:-  The chargerates are not compatible "
					+ "with this discipline");
			writeFlag = false;
			ignoreAll = true;
			return;
		}

		// The new layout gives one rate per place of service, each taking its markup from its own
		// column: rooms 5, hospital 6, day clinic 7.
		if (!oldformat) {
			// pos 0 = rooms, 1 = hospital, 2 = day clinic
			ChargeRate roomsRate = createChargeRate(SQLUtils.fieldToDouble(this.fields[5]), this.fields[9], this.fields[8],
					SQLUtils.fieldToDate(this.fields[2]), SQLUtils.fieldToDate(this.fields[3]),
					ChargeRate.getRate(this.fields[4]), PlaceOfService.ROOMS.ordinal());

			ChargeRate hospitalRate = createChargeRate(SQLUtils.fieldToDouble(this.fields[6]), this.fields[9], this.fields[8],
					SQLUtils.fieldToDate(this.fields[2]), SQLUtils.fieldToDate(this.fields[3]),
					ChargeRate.getRate(this.fields[4]), PlaceOfService.HOSPITAL.ordinal());
			ChargeRate dayClinicRate = createChargeRate(SQLUtils.fieldToDouble(this.fields[7]), this.fields[9], this.fields[8],
					SQLUtils.fieldToDate(this.fields[2]), SQLUtils.fieldToDate(this.fields[3]),
					ChargeRate.getRate(this.fields[4]), PlaceOfService.DAY_CLINIC.ordinal());

			// Each child row carries a key in column 1 and unit values in columns 3, 4 and 5 for
			// hospital, rooms and day clinic. Every value is set on all three rates, and shorter
			// rows set fewer places; for example, a 5-column row sets only hospital and rooms.
			while (it.hasNext()) {
				Object[] fields = it.next();
				if (fields.length > 3) {
					hospitalRate.setUnitValue(SQLUtils.fieldToString(fields[1]), SQLUtils
							.fieldToDouble(fields[3]), PlaceOfService.HOSPITAL.ordinal());
					roomsRate.setUnitValue(SQLUtils.fieldToString(fields[1]), SQLUtils
							.fieldToDouble(fields[3]), PlaceOfService.HOSPITAL.ordinal());
					dayClinicRate.setUnitValue(SQLUtils.fieldToString(fields[1]), SQLUtils
							.fieldToDouble(fields[3]), PlaceOfService.HOSPITAL.ordinal());
				}
				if (fields.length > 4) {
					hospitalRate.setUnitValue(SQLUtils.fieldToString(fields[1]), SQLUtils
							.fieldToDouble(fields[4]), PlaceOfService.ROOMS.ordinal());
					roomsRate.setUnitValue(SQLUtils.fieldToString(fields[1]), SQLUtils
							.fieldToDouble(fields[4]), PlaceOfService.ROOMS.ordinal());
					dayClinicRate.setUnitValue(SQLUtils.fieldToString(fields[1]), SQLUtils
							.fieldToDouble(fields[4]), PlaceOfService.ROOMS.ordinal());
				}
				if (fields.length > 5) {
					hospitalRate.setUnitValue(SQLUtils.fieldToString(fields[1]), SQLUtils
							.fieldToDouble(fields[5]), PlaceOfService.DAY_CLINIC.ordinal());
					roomsRate.setUnitValue(SQLUtils.fieldToString(fields[1]), SQLUtils
							.fieldToDouble(fields[5]), PlaceOfService.DAY_CLINIC.ordinal());
					dayClinicRate.setUnitValue(SQLUtils.fieldToString(fields[1]), SQLUtils
							.fieldToDouble(fields[5]), PlaceOfService.DAY_CLINIC.ordinal());
				}
			}
			// Check if there is a conflict.
			if (existing == 0) {

				// Conflicts are only checked for a code that does not exist yet; the error names
				// the hospital rate.
				if (hospitalRate.hasConflicts() || roomsRate.hasConflicts() || dayClinicRate.hasConflicts()) {
					writeFlag = false;
					ignoreAll = true;
					Application.showError("Cannot Import Rates:-" + hospitalRate.getChargeRateCode()
							+ "  " + hospitalRate.getDescription()
							+ " because it confilicts with an existing Charge Rate");
					return;
				}
			}
			// Rates are kept in the order hospital, rooms, day clinic, and done writes them in
			// that order.
			chargeRateList.add(hospitalRate);
			chargeRateList.add(roomsRate);
			chargeRateList.add(dayClinicRate);
			// Emptied so the unit values are not applied again to the next parent row.
			childRecords.clear();

		} else {
			// The old layout gives one rate with no place of service, using the markup in column
			// 5, proc list 7 and description 6.
			newRate = createChargeRate(SQLUtils.fieldToDouble(this.fields[5]), this.fields[7], this.fields[6],
					SQLUtils.fieldToDate(this.fields[2]), SQLUtils.fieldToDate(this.fields[3]),
					ChargeRate.getRate(this.fields[4]), null);
			while (it.hasNext()) {
				Object[] vals = it.next();
				if (vals.length > 3) {
					newRate.setUnitValue(SQLUtils.fieldToString(vals[1]), SQLUtils
							.fieldToDouble(vals[3]), PlaceOfService.HOSPITAL.ordinal());
				}
				if (vals.length > 4) {
					newRate.setUnitValue(SQLUtils.fieldToString(vals[1]), SQLUtils
							.fieldToDouble(vals[4]), PlaceOfService.ROOMS.ordinal());
				}
				if (vals.length > 5) {
					newRate.setUnitValue(SQLUtils.fieldToString(vals[1]), SQLUtils
							.fieldToDouble(vals[5]), PlaceOfService.DAY_CLINIC.ordinal());
				}
			}
			//Check if there is a conflict.
			if (existing == 0) {
					if (newRate.hasConflicts()) {
						writeFlag = false;
						ignoreAll = true;
						Application.showError("Cannot Import Rates:-" + newRate.getChargeRateCode()
								+ "  " + newRate.getDescription()
								+ " because it confilicts with an existing Charge Rate");
						return;
					}
			}
			chargeRateList.add(newRate);
			childRecords.clear();
		}
	}

	private ChargeRate createChargeRate(double markup, String proclist, String description,
			Date effDate, Date discDate, ChargeRate parent, Integer pos) {
		// pos is an Integer, so each comparison with an ordinal unboxes it; the null test prevents
		// a NullPointerException. With a null pos, every location markup keeps the value
		// createRate gave it.
		ChargeRate rate = ChargeRate.createRate(chargeRateCode, true);
		rate.setMarkup(markup);
		rate.setProcList(proclist);
		rate.setRoomsMarkup(pos != null && pos == PlaceOfService.ROOMS.ordinal() ? markup : rate.getRoomsMarkup());
		rate.setHospitalMarkup(pos != null && pos == PlaceOfService.HOSPITAL.ordinal() ? markup : rate.getHospitalMarkup());
		rate.setDayClinicMarkup(pos != null && pos == PlaceOfService.DAY_CLINIC.ordinal() ? markup : rate.getDayClinicMarkup());
		rate.setDescription(description);
		rate.setEffDate(effDate);
		rate.setDiscDate(discDate);
		rate.setParent(parent);
		// The parent code follows the parent, or is null when the parent column did not resolve to
		// a rate.
		rate.setParentCode(parent == null ? null : parent.getChargeRateCode());
		rate.setPos(pos);
		return rate;
	}

	private boolean practiceUsesProclist(String proclist) {
		// A null list, from a failed or empty lookup, makes every proc list incompatible.
		String[] proclists = getProclistsForPractice();
		if (proclists == null) {
			return false;
		}
		for (String list : proclists) {
			if (list.equals(proclist)) {
				return true;
			}
		}
		return false;
	}

	private String[] getProclistsForPractice() {
		String sql = Strings.formatString("Proclists.GetForDiscipline",
				SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline()));
		Object[][] result = null;
		String[] proclists = null;
		try {
			// On failure the exception is shown and result stays null, so null is returned.
			result = CacheManager.executeQuery(sql);
		} catch (CacheException e) {
			Application.showException(e);
		}
		if (result != null && result.length > 0) {
			proclists = new String[result.length];
			for (int i = 0; i < proclists.length; i++) {
				// Only the first column of each row is used as a proc list name.
				proclists[i] = SQLUtils.fieldToString(result[i][0]);
			}

		}
		return proclists;
	}

	/**
	 *
	 * @see za.co.galdafen.administration.Importer#done()
	 */
	public void done() {
		// Each rate is written separately; a failed write is shown and logged, and the loop goes
		// on with the next rate.
		if (writeFlag) {
			for (Iterator<ChargeRate> iterator = chargeRateList.iterator(); iterator
					.hasNext();) {
				ChargeRate rate = iterator.next();
				try {
					rate.write();
				} catch (CacheException e) {
					Application.showError(e.getMessage());
					LogUtils.logException(e);
				}
			}
		}
	}
}
