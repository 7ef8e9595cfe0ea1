/*
 * Looks up diagnosis codes through named queries run by CacheManager and turns each result row
 * into a Diagnosis through assembleDiagnosis, sorting multi-row results with one comparator.
 * getSearchResult is the main entry point: input shaped like a code or a morphology code goes to
 * getDiagnoses, and any other input goes to the word search in findDiagnoses. Single lookups by
 * code go through a shared map of soft references and return clones. Later setParent, setPrimary
 * or setPostFix calls on a returned object therefore leave the cached one unchanged. Equality and
 * hashing use only the code.
 */
package za.co.galdafen.billing;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public final class Diagnosis implements Cloneable {
	
	/**
	 * Runs the condition query for one code and returns the first column of every row as a string,
	 * in row order. When the query gives null or no rows it returns null rather than an empty
	 * array.
	 */
	public static final String[] getDiagnosisConditionCode(String code) {
		Object[][] data = CacheManager.executeQuery(Strings.formatString("Diagnosis.GetConiditionByDiagnosisCode", SQLUtils.valueToParam(code)));
		if (data != null && data.length > 0) {
			String[] codes = new String[data.length];
			for (int i = 0; i < data.length; i++) {
				codes[i] = SQLUtils.fieldToString(data[i][0]);
			}
			return codes;
		}
		return null;
	}

	/**
	 * Splits the search on single spaces and passes the query two patterns plus the dos date: one
	 * needs the words in order, joined by ".*", and one matches any word, joined by "|". A null or
	 * empty search skips the query and yields an empty array.
	 */
	public static Diagnosis[] findDiagnoses(String search, Date dos) throws CacheException {
		List<Diagnosis> result = new ArrayList<Diagnosis>();
		Object[][] data = null;
		if (search != null && search.length() > 0) {
			String[] words = search.split(" ");
			data = CacheManager.executeQuery(Strings.formatString("Diagnosis.findDiagnosis", createSearchString(words, ".*"), createSearchString(words, "|"), SQLUtils.valueToParam(dos)));
			if (data != null && data.length > 0) {
				for (int i = 0; i < data.length; i++) {
					result.add(assembleDiagnosis(data[i]));
				}
			}
		}
		return sortDiagnosisList(result);
	}

	/**
	 * Wraps each non-empty word, regex-escaped and then SQL-escaped, in a group that opens with a
	 * doubled backslash and m. For words {"chest", "pain"} and sep ".*" this gives
	 * (\\mchest).*(\\mpain); with "|" it gives (\\mchest)|(\\mpain).
	 */
	private static String createSearchString(String[] words, String sep) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < words.length; i++) {
			if (words[i].length() > 0) {
				ret.append("(\\\\m");
				ret.append(SQLUtils.escapeString(Utils.escapeRegex(words[i])));
				ret.append(")");
				if (i != words.length -1) ret.append(sep);
			}
		}
		return ret.toString();
	}

	public static Diagnosis getDiagnosis(String code) throws CacheException {
		if (code == null || code.length() == 0) return null;
		// A missing entry and a reference the collector has already cleared are both treated as a
		// miss, so the row is reloaded and the entry replaced.
		SoftReference<Diagnosis> ref = _cache.get(code);
		Diagnosis diag = ref == null ? null : ref.get();
		if (diag == null) {
			Object[][] data = CacheManager.executeQuery(Strings.formatString("Diagnosis.GetDiagnosis", new Object[] {SQLUtils.valueToParam(code)}));
			if (data != null && data.length > 0) {
				diag = assembleDiagnosis(data[0]);
				// Only codes that were found are stored, so an unknown code queries the database
				// on every call.
				_cache.put(code, new SoftReference<Diagnosis>(diag));
			}
		}
		try {
			// Callers get a shallow copy, so setters called on the result change only that copy;
			// the cached object keeps the values read from the row.
			return diag == null ? null : (Diagnosis) diag.clone();
		} catch (CloneNotSupportedException e) {
			LogUtils.logException(e);
		}
		return null;
	}

	/**
	 * Fills the GetByCode query with the SQL-escaped search and the dos date and returns every
	 * row, sorted. A CacheException is printed rather than thrown, and the rows gathered so far
	 * are returned sorted.
	 */
	public static final Diagnosis[] getDiagnoses(String search, Date dos) {
		final List<Diagnosis> result = new ArrayList<Diagnosis>();
		try {
			Object[][] data = CacheManager.executeQuery(Strings.formatString("Diagnosis.GetByCode", SQLUtils.escapeString(search), SQLUtils.valueToParam(dos)));
			for (int i = 0; i < data.length; i++) {
				result.add(assembleDiagnosis(data[i]));
			}
		} catch (CacheException e) {
			e.printStackTrace();
		}
		return result == null ? new Diagnosis[0] : sortDiagnosisList(result);
	}

	/**
	 * Uses the same query name as getDiagnoses but passes only the escaped code. It returns the
	 * first row as a fresh, uncached Diagnosis, or null when nothing comes back.
	 */
	public static Diagnosis getDiagnosesByCode(String code) {
		Object[][] data = CacheManager.executeQuery(Strings.formatString("Diagnosis.GetByCode", new Object[] {SQLUtils.escapeString(code)}));
		if (data != null && data.length > 0) {
			return assembleDiagnosis(data[0]);
		}
		return null;
	}

	private String code;
	private String description;
	private String parent;
	private boolean primary;
	private boolean injury;
	private boolean cause;
	private boolean dagger;
	private boolean asterisk;
	private boolean clinicalUse;
	private boolean morphology;
	private char gender;
	private Date effDate;
	private Date discDate;

	/**
	 * Matches M and three or four digits, optionally followed by a slash and a digit, then either
	 * the end of input or whitespace and any text; case is ignored. For "M8000/3" group 1 is
	 * "M8000/3".
	 */
	private static final Pattern MORPHOLOGY_PATTERN = Pattern.compile("((M\\d{3,4})(\\z|/)(\\z|\\d))(\\z|\\s.*)",Pattern.CASE_INSENSITIVE);
	/**
	 * Matches input that opens with a letter, then digits, a dot, a word character and a digit in
	 * a fixed order, and then either the end of input or whitespace and free text. For "J45.9
	 * asthma" group 1 is "J45.9". A plain word such as "asthma" fails because its second character
	 * is not a digit.
	 */
	private static final Pattern STANDARD_PATTERN = Pattern.compile("^([A-Z](\\z|\\d($|\\z|\\d($|\\z|\\.($|\\z|\\w($|\\z|\\d)?))?)))(\\z|\\s).*",Pattern.CASE_INSENSITIVE);
	/**
	 * Suffix shown after the code in display names and full codes; it is never read from a row and
	 * takes no part in equality.
	 */
	private String postFix;
	// Loaded diagnoses by code, softly held so they can be reclaimed
	private static Map<String, SoftReference<Diagnosis>> _cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Diagnosis>>());

	public Diagnosis() {
	}

	public Diagnosis(String code, String description, String parent, boolean primary, boolean injury, boolean cause, boolean dagger, boolean asterisk, boolean clinicalUse, boolean morphology, char gender, Date effDate, Date discDate) {
		this.code = code;
		this.description = description;
		this.parent = parent;
		this.primary = primary;
		this.injury = injury;
		this.cause = cause;
		this.dagger = dagger;
		this.asterisk = asterisk;
		this.clinicalUse = clinicalUse;
		this.morphology = morphology;
		this.gender = gender;
		this.effDate = effDate;
		this.discDate = discDate;
	}

	/**
	 * Reads thirteen columns by position: code, description, parent, the seven flags in
	 * constructor order, gender and the two dates. A query that returns columns in another order
	 * shifts every field.
	 */
	private static Diagnosis assembleDiagnosis(Object[] row) {
		int i = 0;
		return new Diagnosis(SQLUtils.fieldToString(row[i++]), SQLUtils.fieldToString(row[i++]), SQLUtils.fieldToString(row[i++]), SQLUtils.fieldToBoolean(row[i++]), SQLUtils.fieldToBoolean(row[i++]), SQLUtils.fieldToBoolean(row[i++]), SQLUtils.fieldToBoolean(row[i++]), SQLUtils.fieldToBoolean(row[i++]), SQLUtils.fieldToBoolean(row[i++]), SQLUtils.fieldToBoolean(row[i++]), SQLUtils.fieldToChar(row[i++]), SQLUtils.fieldToDate(row[i++]), SQLUtils.fieldToDate(row[i++]));
	}

	private static Diagnosis[] sortDiagnosisList(List<Diagnosis> diagnosisList) {
		Diagnosis[] result = diagnosisList.toArray(new Diagnosis[diagnosisList.size()]);
		Arrays.sort(result, getComparator());
		return result;
	}

	/**
	 * Goes through getDiagnosis, so the parent comes from the soft cache as a copy; a null or
	 * unknown parent code gives null.
	 */
	public static Diagnosis getParentDiagnosis(Diagnosis diag) {
		return diag.getParent() != null ? Diagnosis.getDiagnosis(diag.getParent()) : null;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getParent() {
		return parent;
	}

	public boolean isPrimary() {
		return primary;
	}

	public boolean isInjury() {
		return injury;
	}

	public boolean isCause() {
		return cause;
	}

	public boolean isDagger() {
		return dagger;
	}

	public boolean isAsterisk() {
		return asterisk;
	}

	public boolean isClinicalUse() {
		return clinicalUse;
	}

	public boolean isMorphology() {
		return morphology;
	}

	public char getGender() {
		return gender;
	}

	public Date getEffDate() {
		return effDate;
	}

	public Date getDiscDate() {
		return discDate;
	}

	/**
	 * Never returns null, so getDisplayName shows no text for a missing suffix.
	 */
	public String getPostFix() {
		if (postFix == null) return "";
		return postFix;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public void setPostFix(String postfix) {
		this.postFix = postfix;
	}

	/**
	 * For code J45.9 with no suffix and description Asthma this gives "J45.9 - Asthma".
	 */
	public String getDisplayName() {
		return getCode() + getPostFix() + " - " + getDescription();
	}

	public String getFullCode() {
		if (postFix == null) return code;
		return code + postFix;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Diagnosis other = (Diagnosis) obj;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		return true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow field copy: the Date fields are the same objects as in the original.
		return super.clone();
	}

	public static Diagnosis[] getSearchResult(String search) {
		return getSearchResult(search, new Date());
	}

	/**
	 * Tries the code pattern first and then the morphology pattern, passing only group 1 to
	 * getDiagnoses so trailing text is dropped; input matching neither goes to the word search.
	 * "J45.9 asthma" looks up J45.9, "M8000/3" looks up M8000/3, and "chest pain" runs
	 * findDiagnoses.
	 */
	public static Diagnosis[] getSearchResult(String search, Date dos) {
		Diagnosis[] result;
		Matcher m = STANDARD_PATTERN.matcher(search);
		if (m.matches()) {
			result = getDiagnoses(m.group(1), dos);
		}else
		{
			m = MORPHOLOGY_PATTERN.matcher(search);
			if (m.matches()) {
				result = getDiagnoses(m.group(1), dos);
			}else {
				result = findDiagnoses(search, dos);
			}
		}
		return result;
	}

	private static Comparator<Diagnosis> getComparator() {
		return new Comparator<Diagnosis>(){

			public int compare(Diagnosis o1, Diagnosis o2) {
				// Splits each code at its last dot; with no dot, or a dot at index 0, the whole
				// code is the head and the tail is empty.
				int i = o1.getCode().lastIndexOf('.');
				int j = o2.getCode().lastIndexOf('.');
				String v1 = i > 0 ? o1.getCode().substring(0, i)  : o1.getCode();
				String v2 = j > 0 ? o2.getCode().substring(0, j)  : o2.getCode();
				String d1 = i > 0 ? o1.getCode().substring(i)  : "";
				String d2 = j > 0 ? o2.getCode().substring(j)  : "";
				// Heads are ordered first. Within the same head, a tail ending in .9 or .99 sorts
				// ahead, and otherwise the tails are compared. For J45.0 against J45.9 the heads
				// are equal and d2 ends in .9, so k is 1 and J45.9 sorts first.
				int k = Utils.compare(v1, v2);
				if (k == 0) {
					if (!d1.endsWith(".9") && !d1.endsWith(".99")) {
						if (d2.endsWith(".9") || d2.endsWith(".99")) {
							k = 1;
						}else {
							k = Utils.compare(d1, d2);
						}
					}else {
						k = -1;
					}
				}
				return k;
			}};
	}

	public static Pattern getStandardPattern() {
		return STANDARD_PATTERN;
	}

	public static Pattern getmorphologyPattern() {
		return MORPHOLOGY_PATTERN;
	}
	
	

}
