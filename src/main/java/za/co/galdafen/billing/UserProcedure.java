package za.co.galdafen.billing;

import java.text.BreakIterator;
import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A procedure that has been added by a user.
 */
public class UserProcedure extends Procedure {

	private double price;

	/**
	 * Create an empty UserProcedure object.
	 */
	public UserProcedure() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDurationRequired(boolean durationRequired) {
		this.durationRequired = durationRequired;
	}

	public void setTimeBased(boolean timeBased) {
		this.timeBased = timeBased;
	}

	public void setSourceList(String sourceList) {
		this.sourceList = sourceList;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		// Unboxes the argument, so passing null throws a NullPointerException rather than clearing
		// the price.
		if(this.price != price) {
			this.price = price;
		}
	}

	/**
	 * This method will populate the object from an array of fields.
	 */
	private void readFromArray(Object[] data)
	{
		int col = 0;

		// Columns are consumed strictly in order through col, so this sequence must match the
		// select list of the queries that feed it.
		code = SQLUtils.fieldToString(data[col++]);
		type = SQLUtils.fieldToInt(data[col++]);
		name = SQLUtils.fieldToString(data[col++]);
		sourceList = SQLUtils.fieldToString(data[col++]);
		sectionId = SQLUtils.fieldToInt(data[col++]);
		timeBased = SQLUtils.fieldToBoolean(data[col++]);
		durationRequired = SQLUtils.fieldToBoolean(data[col++]);
		// The two columns at positions 7 and 8 are read past so that the price lands on the tenth
		// column; the query must keep this column order or every later field shifts.
		col++; // skipped column
		col++; // skipped column
		price = SQLUtils.fieldToDouble(data[col++]);
	}


	/**
	 * Gets all the UserProcedures defined in the system.
	 */
	public static UserProcedure[] getAll()
	{
		String sql = Strings.getString("UserProcedure.GetAll"); //$NON-NLS-1$

		try {
			Object[][] data = CacheManager.executeQuery(sql);

			// An empty result gives an empty array; null is returned only when the query fails and
			// the exception has been logged.
			UserProcedure[] objs = new UserProcedure[data.length];

			for(int c=0; c<data.length; c++) {
				objs[c] = new UserProcedure();
				objs[c].readFromArray(data[c]);
			}
			return objs;
		} catch(CacheException e) {
			LogUtils.logException(e);
		}

		return null;
	}

	/**
	 * Finds a user defined procedure based on procedure code.
	 *
	 * @param code procedure code to find
	 * @param tlaCode the code of the category to which this code is linked
	 * @param discipline the acronym to depict specifics
	 * @return a user procedure object
	 */
	public static UserProcedure getProcedure(String code, String tlaCode, String discipline, Date effDate) {
		// The category code is passed in the procedure list position and the discipline as the
		// specifics, with the discipline itself left null so it falls back to the practice type.
		return getProcedure(new UserProcedure(), code, tlaCode, null, discipline, effDate);
	}

	/**
	 * This will get the UserProcedure for the code and other parameters. The
	 * UserProcedure will be parsed into the provided UserProcedure object
	 *
	 * @param proc the UserProcedure object to be filled out
	 * @param code procedure code
	 * @param procedureList the procedure list to get the user proc from
	 * @param discipline the discipline under which the user code was defined
	 * @param effDate the effective date
	 * @return the object passed in or null if it does not exist
	 */
	protected static UserProcedure getProcedure(UserProcedure proc, String code, String procedureList, String discipline, String specifics, Date effDate) {
		// A null discipline or procedure list falls back to the current practice type, so callers
		// may pass null for either.
		if(discipline == null) {
			discipline = Practice.getInstance().getType().getDiscipline();
		}
		if(procedureList == null) {
			procedureList = Practice.getInstance().getType().getProcedureList();
		}

		// A null effective date means the lookup is made as of now.
		String sql = Strings.formatString("UserProcedure.GetUserProcedure", SQLUtils.valueToParam(code),
				SQLUtils.valueToParam(procedureList), escapeValue(discipline), escapeValue(specifics), SQLUtils.valueToParam(effDate==null?new Date():effDate));
		try {
			Object[][] data = CacheManager.executeQuery(sql);
			// Only the first matching row is used; further matches are ignored and the passed
			// object is filled in place.
			if(data.length > 0) {
				proc.readFromArray(data[0]);
				return proc;
			}
		} catch(CacheException e) {
			LogUtils.logException(e);
		}
		return null;
	}

	/**
	 * Finds a user procedure based on the search string.
	 *
	 * @param desc the search string
	 * @param tlaCode the code of the category to which this code is linked
	 * @param specifics the specifics to filter on
	 * @return an array of user defined procedures
	 */
	@SuppressWarnings("deprecation")
	public static UserProcedure[] findProcedure(String desc, String tlaCode, String specifics, Date effDate) throws CacheException {
		UserProcedure[] ret = null;

		// A null or empty search string returns null, not an empty array.
		if(desc != null && desc.length() > 0) {
			BreakIterator wb = BreakIterator.getWordInstance();
			wb.setText(desc);

			int start = 0;
			int end = wb.next();
			int count = 0;

			String discipline = Practice.getInstance().getType().getDiscipline();
			if(tlaCode == null) {
				tlaCode = Practice.getInstance().getType().getProcedureList();
			}
			StringBuffer q = new StringBuffer();

			q.append(Strings.formatString("UserProcedure.FindProcedure", escapeValue(discipline), escapeValue(specifics),
										  SQLUtils.valueToParam(effDate)));

			// Each word-break segment adds one numbered condition; a text such as "knee scan"
			// yields segments "knee", " ", "scan", and the blank one is trimmed away, so count
			// ends at 2.
			while(end != -1) {
				String searchFor = (desc.substring(start, end)).trim();
				if(searchFor.length() > 0 ) {
					count ++;
					q.append(Strings.formatString("UserProcedure.findUserProcedureTwo", SQLUtils.escapeString(searchFor), Integer.valueOf(count), escapeValue(tlaCode)));
				}

				// Segments are contiguous, so the next one starts where this one ended.
				start = end;
				end = wb.next();
			}

			q.append(Strings.formatString("UserProcedure.findUserProcedureThree", escapeValue(tlaCode)));

			Object[][] data = CacheManager.executeQuery(q.toString());

			ret = new UserProcedure[data.length];
			for(int c=0; c<ret.length; c++) {
				ret[c] = new UserProcedure();
				ret[c].readFromArray(data[c]);
			}
		}

		return ret;
	}

	/**
	 * Escapes a text value for use inside a quoted SQL literal, keeping null as is.
	 */
	private static String escapeValue(String value) {
		return value == null ? null : SQLUtils.escapeString(value);
	}

	/**
	 * Writes out the object to the database. This will issue an insert or update
	 * depending on whether the object already exists in the database.
	 */
	public void write() throws CacheException
	{

		Object[] data;
		// Write and delete fill the same ten positional parameters, matching the read order, with
		// the two read-past columns sent as null and a fixed "F".
		data = new Object[10];
		data[0] = SQLUtils.valueToParam(code);
		data[1] = SQLUtils.valueToParam(Integer.valueOf(type));
		data[2] = SQLUtils.valueToParam(name);
		data[3] = SQLUtils.valueToParam(sourceList);
		data[4] = null;
		data[5] = SQLUtils.valueToParam(timeBased);
		data[6] = SQLUtils.valueToParam(durationRequired);
		data[7] = null;
		data[8] = SQLUtils.valueToParam("F");
		data[9] = SQLUtils.valueToParam(Double.valueOf(price));

		String sql = Strings.formatString("UserProcedure.Exists", data);
		// Chooses update or insert on whether the existence query finds a row; the two steps are
		// not atomic.
		String query = CacheManager.exists(sql)?"UserProcedure.Update":"UserProcedure.Insert";

		sql = Strings.formatString(query, data);

		CacheManager.executeCommand(sql);
	}

	/**
	 * Removes an item from the database.
	 */
	public void delete()
	{

		Object[] data;
		data = new Object[10];
		data[0] = SQLUtils.valueToParam(code);
		data[1] = SQLUtils.valueToParam(Integer.valueOf(type));
		data[2] = SQLUtils.valueToParam(name);
		data[3] = SQLUtils.valueToParam(sourceList);
		data[4] = null;
		data[5] = SQLUtils.valueToParam(timeBased);
		data[6] = SQLUtils.valueToParam(durationRequired);
		data[7] = null;
		data[8] = SQLUtils.valueToParam("F");
		data[9] = SQLUtils.valueToParam(Double.valueOf(price));

		String sql = Strings.formatString("UserProcedure.Delete", data);
		try {
			CacheManager.executeCommand(sql);
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
	}

	/**
	 * Checks to see if this code has been used yet.
	 *
	 * @return true if the procedure has been billed for before
	 */
	public boolean hasBeenUsed() throws CacheException {
		return CacheManager.exists(Strings.formatString("UserProcedure.HasBeenUsed", SQLUtils.valueToParam(code)));
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result
				+ ((sourceList == null) ? 0 : sourceList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Equality also requires the base class to agree, then adds code and source list; hashCode
		// mixes in the same two fields so equal objects hash alike.
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof UserProcedure)) {
			return false;
		}
		UserProcedure other = (UserProcedure) obj;
		if (code == null) {
			if (other.code != null) {
				return false;
			}
		} else if (!code.equals(other.code)) {
			return false;
		}
		if (sourceList == null) {
			if (other.sourceList != null) {
				return false;
			}
		} else if (!sourceList.equals(other.sourceList)) {
			return false;
		}
		return true;
	}

}
