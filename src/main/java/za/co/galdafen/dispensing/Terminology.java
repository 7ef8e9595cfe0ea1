/*
 * Looks up abbreviation-to-description pairs in the TERMINOLOGY data, with Afrikaans lookups kept
 * apart from all other languages. Entries that are found go into a static weak map keyed by the
 * abbreviation, with the language name appended for Afrikaans. getTerminology checks that map
 * first, then runs a named query through getTerminologySQL, which reads only the first row. The
 * instance methods update, delete or add rows, and deleteTerminology also drops both cache keys
 * for the abbreviation.
 */
package za.co.galdafen.dispensing;

import java.io.IOException;
import java.util.WeakHashMap;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

public class Terminology {

	/**
	 * Weak keys let entries vanish once their key strings are no longer referenced, so a later
	 * lookup may query again.
	 */
	private static WeakHashMap<String, Terminology> cache = new WeakHashMap<String, Terminology>();

	private final static String AFRIKAANS = "AFRIKAANS";

	protected String abbreviation = "", description = "", language;

	public static Terminology getTerminology(String abbreviation, String language)
	    throws IOException {

		// Key example: "BD" in English is cached as "BD", in Afrikaans as "BDAFRIKAANS"; any
		// language other than Afrikaans uses the English query.
		Terminology terminology = cache.get(abbreviation
		    + (language.equals(AFRIKAANS) ? language : ""));

		// Returns null when no row matches; misses are not cached, so they are queried every time.
		if (terminology == null)

		if (language.equals(AFRIKAANS)) terminology = getTerminologySQL(Strings
		    .formatString("Terminology.getAfrikaans", SQLUtils
		        .valueToParam(abbreviation)), language);
		else
			terminology = getTerminologySQL(Strings.formatString("Terminology.get",
			    SQLUtils.valueToParam(abbreviation)), language);

		return terminology;
	}

	private static Terminology getTerminologySQL(String sql, String language)
	    throws IOException {

		Terminology terminology = null;

		Object[][] terminology1 = CacheManager.executeQuery(sql);

		if (terminology1.length > 0) {

			terminology = new Terminology();
			terminology.readFromFieldArray(terminology1[0]);

		}

		// Keyed by the abbreviation from the row rather than the argument; an empty abbreviation
		// is not cached.
		if (terminology != null && terminology.getAbbreviation().length() > 0)
			cache.put(terminology.getAbbreviation()
			    + (language.equals(AFRIKAANS) ? language : ""), terminology);

		return terminology;
	}

	private void readFromFieldArray(Object[] fields) {

		this.abbreviation = SQLUtils.fieldToString(fields[0]);
		this.description = SQLUtils.fieldToString(fields[1]);

	}

	public String getAbbreviation() {

		return this.abbreviation;
	}

	public String getDescription() {

		return this.description;
	}

	/**
	 * The setters change only this object, which may be the cached instance; updateTerminology
	 * writes the description for the current abbreviation.
	 */
	public void setAbbreviation(String abbreviation) {

		if (!this.abbreviation.equals(abbreviation)) this.abbreviation = abbreviation;
	}

	public void setDescription(String description) {

		if (!this.description.equals(description)) this.description = description;
	}

	public void updateTerminology() {

		try {
			CacheManager.executeCommand("UPDATE TERMINOLOGY SET DESCRIPTION =" + SQLUtils
			    .valueToParam(
			    description) + "WHERE ABBREVIATION =" + SQLUtils.valueToParam(abbreviation));
		} catch (CacheException e) {
			LogUtils.logException(e);
		}

	}

	/**
	 * Deletes by the argument, not by this object's own abbreviation.
	 */
	public void deleteTerminology(String abbreviation) {

		try {
			CacheManager.executeCommand("DELETE FROM TERMINOLOGY WHERE ABBREVIATION ="
			    + SQLUtils.valueToParam(abbreviation));
			cache.remove(abbreviation);
			cache.remove(abbreviation + AFRIKAANS);
		} catch (CacheException e) {
			LogUtils.logException(e);
		}

	}

	public void addTerminology(String abbreviation, String description) {

		try {
			// Adds nothing when the abbreviation already exists; the new value is the abbreviation
			// and description joined by "|".
			if (!CacheManager.exists("TERMINOLOGY", "ABBREVIATION", SQLUtils
			    .valueToParam(abbreviation))) CacheManager.addToCache("TERMINOLOGY",
			    SQLUtils.valueToParam(abbreviation) + "|" + SQLUtils
			        .valueToParam(description));
		} catch (CacheException e) {
			LogUtils.logException(e);
		}

	}

	/**
	 * Returns null if the query fails; a row that fails to read leaves a null element behind.
	 * Results are not put in the cache.
	 */
	public static Terminology[] getAll(String language) {
		Object terminologys1[][];
		Terminology terminologys[] = null;

		try {

			if (language.equals(AFRIKAANS)) terminologys1 = CacheManager
			    .executeQuery(Strings.getString("Terminology.getAllAfrikaans"));
			else
				terminologys1 = CacheManager.executeQuery(Strings
				    .getString("Terminology.getAll"));

			terminologys = new Terminology[terminologys1.length];

			for (int i = 0; i < terminologys1.length; i++) try {

				terminologys[i] = new Terminology();
				terminologys[i].readFromArray(terminologys1[i]);

			} catch (Exception e) {

				LogUtils.logException(e);
			}

		} catch (CacheException e) {
			LogUtils.logException(e);
		}

		return terminologys;
	}

	private void readFromArray(Object[] fields) {

		this.abbreviation = SQLUtils.fieldToString(fields[0]);
		this.description = SQLUtils.fieldToString(fields[1]);

	}
}
