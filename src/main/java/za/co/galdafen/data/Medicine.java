/*
 * Holds one medicine row and turns it into names, prices and dispensing quantities, with static
 * finders that query through CacheManager and fill each instance with readFromArray. Most getters
 * load lazily: when the object has not been loaded and the wanted field is unset, they call
 * read(), which fetches the row by code. readFromArray depends on a fixed column order, so every
 * query whose rows it reads must return that order. Some values, such as dosage label,
 * presentation description and usage verb, come from separate scalar queries and are cached in
 * fields after the first call. Equality and hashing use only the code.
 */
package za.co.galdafen.data;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Logger;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class Medicine {
	protected String code;
	protected String name;
	protected String presentation;
	protected String volumeDescription;
	private String nappiCode = "";
	private int schedule = 0;
	protected double unitPrice = 0d;
	private double packSize = 0d;
	private double costPrice;
	private double dispensingPackSize = 0d;
	private int volumePackFlag;
	private String genericID;
	private int markup;
	private boolean addPDF;
	private String disc = "";
	protected String variant;
	private String lastDosageLabel;
	/**
	 * Set by readFromArray and by read() even when no row matched, so a missing code is not
	 * queried again; stays false after a CacheException, so the next lazy getter retries.
	 */
	protected boolean loaded = false;
	protected boolean dirty = false;
	private String presentationDescription;
	private String usageVerb;

	private String manufacturerCode;

	/**
	 * Caches reference prices per flag for this instance, filled by getReferencePrice.
	 */
	private HashMap<String, Double> referencePriceMap = new HashMap<String, Double>();
	private String dosageDescription;
	private String dosage;
	private String nappiSuffix;

	public static final int FLAG_PACK = 0;
	public static final int FLAG_VOLUME = 1;

	public String getName() {
		// The lazy load runs only when name is still null and no load has been done, so a name
		// that was read or set earlier is returned without a query.
		if ((name == null) && !loaded) {
			read();
		}
		return name;
	}

	public double getUnitPrice() {
		// A real price of zero cannot be told apart from "not read", so a zero price on an
		// unloaded object triggers one read.
		if ((unitPrice == 0d) && !loaded) {
			read();
		}
		return unitPrice;

	}

	public String getCode() {
		if ((code == null) && !loaded) {
			read();
		}
		return code;
	}

	public String getNappiCode() {
		if (!loaded) {
			read();
		}
		// Returns the base code and suffix joined, for example "123456" and "001" give
		// "123456001"; getShortNappi and getNappiSuffix return the parts.
		return nappiCode + nappiSuffix;
	}

	public String getPresentation() {
		if ((presentation == null) && !loaded) {
			read();
		}
		return presentation;
	}

	public String getDosageDescription() {
		return dosageDescription;
	}

	public String getDosage() {
		return dosage;
	}

	/**
	 * Unlike the null-guarded getters, this one checks only the loaded flag, because the default 0
	 * is also a valid schedule.
	 */
	public int getSchedule() {
		if (!loaded) {
			read();
		}
		return schedule;
	}

	/**
	 * Quotes each code with valueToParam and joins them with commas into one list parameter; an
	 * empty array skips the query and gives an empty result. Results follow the row order of the
	 * query, not the order of codes, and unknown codes are missing from the result.
	 */
	public static Medicine[] getAll(String[] codes) {
		Object[][] res = null;
		String code_list;
		// generate code list for query
		String[] params = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			params[i] = SQLUtils.valueToParam(codes[i]);
		}
		code_list = Utils.join(params, ",");
		// query database
		if (codes.length == 0) {
			res = new Object[0][0];
		} else {
			res = CacheManager.executeQuery(Strings.formatString(
					"Medicine.GetMedicines", code_list));
		}
		Medicine[] list = null;
		list = new Medicine[res.length];
		for (int i = 0; i < res.length; i++) {
			list[i] = new Medicine();
			list[i].readFromArray(res[i]);
		}
		return list;
	}

	/**
	 * Returns the first column of each matching row, or null if the query fails; an empty array
	 * means nothing matched.
	 */
	public static final String[] getMedicineNames(String partialName) {
		Object[][] res = null;
		try {
			res = CacheManager.executeQuery(Strings.formatString(
					"Medicine.GetMedicineNames",
					SQLUtils.escapeString(partialName)));
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		if (res != null) {
			String[] names = new String[res.length];
			for (int i = 0; i < res.length; i++) {
				names[i] = (String) res[i][0];
			}
			return names;
		} else {
			return null;
		}
	}

	/**
	 * Binds partialName plus "%" into a cached prepared statement, so it matches by prefix. Each
	 * result pair holds the first two columns of a row; null is returned if preparing or running
	 * the query fails.
	 */
	public static final String[][] getMedicineNamesAndManufacturers(
			String partialName) {
		Object[][] res = null;
		try {
			PreparedStatement st = CacheManager.getPreparedStatement(
					"Medicine.GetNamesAndManufacturers",
					Strings.getString("Medicine.GetNamesAndManufacturers"));
			st.setString(1, partialName + "%");
			res = CacheManager.executePreparedQuery(st);
		} catch (CacheException e) {
			LogUtils.logException(e);
		} catch (SQLException e) {
			LogUtils.logException(e);
		}
		String[][] names;
		if (res != null) {
			names = new String[res.length][2];
			for (int i = 0; i < res.length; i++) {
				names[i] = new String[] { (String) res[i][0], (String) res[i][1] };
			}
		} else {
			names = null;
		}
		return names;

	}

	/**
	 * Returns null when no row matches the code; query errors reach the caller.
	 */
	public static final Medicine getMedicine(String code)
			throws CacheException {

		Object[][] res = CacheManager
				.executeQuery(Strings.formatString("Medicine.GetMedicine",
						SQLUtils.valueToParam(code)));
		Medicine med = null;
		if (res.length > 0) {
			med = new Medicine();
			med.readFromArray(res[0]);
		}
		return med;
	}

	public static Medicine[] getMedicinesByName(String name) throws IOException {
		Object[][] res = CacheManager
				.executeQuery(Strings.formatString(
						"Medicine.GetMedicineDetailsByName",
						SQLUtils.valueToParam(name)));
		Medicine[] p = new Medicine[res.length];
		for (int i = 0; i < res.length; i++) {
			p[i] = new Medicine();
			p[i].readFromArray(res[i]);
		}
		return p;
	}

	public static Medicine[] getMedicinesByFullName(String name)
			throws IOException {
		Object[][] res = CacheManager
				.executeQuery(Strings.formatString(
						"Medicine.GetMedicineDetailsByFullName",
						SQLUtils.valueToParam(name)));
		Medicine[] p = new Medicine[res.length];
		for (int i = 0; i < res.length; i++) {
			p[i] = new Medicine();
			p[i].readFromArray(res[i]);
		}
		return p;
	}

	/**
	 * Find all generic equivalents to this medicine.
	 * 
	 * @return Array of matching medicines.
	 * @throws IOException
	 */
	public final Medicine[] getGenericEquivalents() throws IOException {
		Object[][] res;
		if ((genericID == null) || (genericID.length() == 0)) {
			return new Medicine[0];
		} else {
			res = CacheManager.executeQuery(Strings
					.formatString("Medicine.GetGenericEquivalents",
							SQLUtils.valueToParam(code),
							SQLUtils.valueToParam(genericID)));
		}

		Medicine[] p = createArray(res.length);
		for (int i = 0; i < res.length; i++) {
			p[i] = createNew();
			p[i].readFromArray(res[i]);
		}
		return p;
	}

	/**
	 * Returns null for a null or empty query and when the query fails, and an empty array when
	 * nothing matches, so callers must handle both.
	 */
	public static Medicine[] searchMedicines(String q) {
		if ((q != null) && (q.length() > 0)) {
			String query = Strings.formatString("Medicine.SearchNames",
					SQLUtils.escapeString(q));
			try {
				Object[][] res = CacheManager.executeQuery(query);
				Medicine[] found = new Medicine[res.length];
				for (int i = 0; i < res.length; i++) {
					found[i] = new Medicine();
					found[i].readFromArray(res[i]);
				}
				return found;
			} catch (CacheException ce) {
				LogUtils.logException(ce);
			}

		}
		return null;

	}

	public static Medicine[] searchMedicinesByFullName(String q) {
		if ((q != null) && (q.length() > 0)) {
			String query = Strings.formatString("Medicine.SearchFullNames",
					SQLUtils.escapeString(q));
			try {
				Object[][] res = CacheManager.executeQuery(query);
				Medicine[] found = new Medicine[res.length];
				for (int i = 0; i < res.length; i++) {
					found[i] = new Medicine();
					found[i].readFromArray(res[i]);
				}
				return found;
			} catch (CacheException ce) {
				LogUtils.logException(ce);
			}

		}
		return null;

	}

	protected Medicine[] createArray(int size) {
		return new Medicine[size];
	}

	protected Medicine createNew() {
		return new Medicine();
	}

	/**
	 * Pack price is packSize times unitPrice; for example a cost price of 120 over a dispensing
	 * pack of 30 gives a unit price of 4, and a pack size of 30 then gives 120.
	 */
	public double getPackPrice() {
		if ((packSize == 0d) && !loaded) {
			read();
		}

		return packSize * unitPrice;
	}

	public double getPackSize() {
		if ((packSize == 0d) && !loaded) {
			read();
		}

		return packSize;
	}

	public double getDispensingPackSize() {
		if (!loaded) {
			read();
		}
		return dispensingPackSize;
	}

	public String getGenericId() {
		if (!loaded) {
			read();
		}

		return genericID;
	}

	/**
	 * Fetches by the current code; only the first row is used. The loaded flag is set even when no
	 * row is found.
	 */
	protected void read() {
		try {
			Object[][] res = CacheManager.executeQuery(Strings.formatString(
					"Medicine.GetMedicine", SQLUtils.valueToParam(code)));
			if (res.length > 0) {
				readFromArray(res[0]);
			}
			loaded = true;
		} catch (CacheException e) {
			Logger.getLogger(Material.class.getName()).severe(
					e.getLocalizedMessage());
			LogUtils.logException(e);
		}
	}

	/**
	 * Column layout: 0 code, 1 name, 2 presentation, 3 dosage, 4 dosage description, 5 a component
	 * used only in the variant, 6 volume description, 7 dispensing pack size, 9 pack size, 11 cost
	 * price, 12 NAPPI, 13 NAPPI suffix, 14 schedule, 15 generic ID, 16 manufacturer, 18 disc, 19
	 * volume/pack flag, 25 markup, 26 PDF flag. The skipped indices are read past, so a row must
	 * have at least 27 columns.
	 */
	protected void readFromArray(Object[] a) {
		int index = 0;
		code = SQLUtils.fieldToString(a[index++]);
		name = SQLUtils.fieldToString(a[index++]);
		presentation = SQLUtils.fieldToString(a[index++]);
		dosage = SQLUtils.fieldToString(a[index++]);
		dosageDescription = SQLUtils.fieldToString(a[index++]);
		String b = SQLUtils.fieldToString(a[index++]);
		volumeDescription = SQLUtils.fieldToString(a[index++]);
		// Presentation is read third but placed last in the variant, giving, for example, "500 mg
		// TAB".
		variant = buildName(new String[] {dosage, dosageDescription, b,
				volumeDescription, presentation });
		dispensingPackSize = SQLUtils.fieldToDouble(a[index++]);
		index++;
		packSize = SQLUtils.fieldToDouble(a[index++]);
		index++;
		costPrice = SQLUtils.fieldToDouble(a[index++]);
		nappiCode = SQLUtils.fieldToString(a[index++]);
		nappiSuffix = SQLUtils.fieldToString(a[index++]);
		schedule = SQLUtils.fieldToInt(a[index++]);
		genericID = SQLUtils.fieldToString(a[index++]);
		manufacturerCode = SQLUtils.fieldToString(a[index++]);
		index++;
		disc = SQLUtils.fieldToString(a[index++]);
		volumePackFlag = SQLUtils.fieldToInt(a[index++]);
		index += 2;
		index += 2;
		index++;
		markup = SQLUtils.fieldToInt(a[index++]);
		addPDF = SQLUtils.fieldToInt(a[index++]) == 1;
		// Derived after both inputs are set; with double division, a dispensing pack size of zero
		// gives Infinity or NaN instead of an exception.
		unitPrice = costPrice / dispensingPackSize;
		loaded = true;
	}

	/**
	 * FLAG_PACK (0) means billing by pack, but the listed presentation codes always bill per unit.
	 * Presentation must already be set, because equals is called on it with no lazy load.
	 */
	private boolean billByPack() {
		boolean billByPack = volumePackFlag == 0;
		if (presentation.equals("TAB") || presentation.equals("CAP") ||
				presentation.equals("DSP") || presentation.equals("SRT") ||
				presentation.equals("SRC") || presentation.equals("CPS") ||
				presentation.equals("FCT") || presentation.equals("VAT") ||
				presentation.equals("SUP") || presentation.equals("LOZ") ||
				presentation.equals("EFT") || presentation.equals("ECT") ||
				presentation.equals("WAF")) {
			billByPack = false;
		}
		return billByPack;
	}

	public int getVolumePackFlag() {
		return volumePackFlag;
	}

	/**
	 * Looks up the per-flag cache first and queries only when no price is stored for that flag.
	 */
	public double getReferencePrice(String flag) throws CacheException {
		Double refPrice = referencePriceMap.get(flag);
		if (refPrice == null) {
			refPrice = loadReferencePrice(flag);
			referencePriceMap.put(flag, refPrice);
		}
		return refPrice;
	}

	private Double loadReferencePrice(String flag) throws CacheException {

		Object res = CacheManager.executeScalar(Strings.formatString(
				"Medicine.GetReferencePrice", SQLUtils.valueToParam(code),
				SQLUtils.valueToParam(flag)));
		return SQLUtils.nullableFieldToDouble(res);

	}

	public String getFullName() {
		return (getName() + " " + getVariant()).trim();
	}

	public String getVariant() {
		return variant;
	}

	public String getVolumeDescription() {
		return volumeDescription;
	}

	/**
	 * Default method for constructing a medicine name. May be overridden by
	 * subclasses.
	 * 
	 * @param components
	 *            Array of component strings.
	 * @return Full medicine name.
	 */
	protected String buildName(String[] components) {
		String n = "";
		for (int i = 0; i < components.length; i++) {
			// Trimming after each step drops empty components without leaving double spaces:
			// "500", "", "mg" becomes "500 mg".
			n = (n + " " + components[i]).trim();
		}
		return n;
	}

	/**
	 * Return the last used dosage label for this medicine (or "AS DIRECTED"
	 * if not available)
	 * 
	 * @return Last used label for this medicine.
	 */
	public String getLastDosageLabel() {
		// Computed once. If there is no generic ID, or no earlier label is found, the result is
		// "AS DIRECTED". After a CacheException the field stays null, so this call returns null
		// and the next call queries again.
		if (lastDosageLabel == null) {
			if (ValidationUtils.isNotBlank(genericID)) {
				String sql = Strings.formatString("Medicine.GetLastDosageLabel",
						SQLUtils.valueToParam(genericID));
				try {
					Object res = CacheManager.executeScalar(sql);

					lastDosageLabel = (res == null ? "AS DIRECTED"
							: SQLUtils.fieldToString(res));
				} catch (CacheException e) {
					Logger.getLogger(this.getClass().getName()).severe(
							e.getLocalizedMessage());
					LogUtils.logException(e);
				}
			} else {
				lastDosageLabel = "AS DIRECTED";
			}
		}
		return lastDosageLabel;
	}

	/**
	 * Set the last dosage label for this medicine.
	 * 
	 * @param lastDosageLabel
	 *            Dosage label.
	 */
	public void setLastDosageLabel(String lastDosageLabel) {
		// Ignored when there is no generic ID, so those medicines keep the "AS DIRECTED" default.
		if ((genericID == null) || (genericID.length() == 0)) {
			return;
		}
		this.lastDosageLabel = lastDosageLabel;
	}

	public boolean useSEP() {
		if (!loaded) {
			read();
		}
		// True only when there is no positive markup and the PDF flag column held 1.
		return (markup <= 0.0d) && addPDF;
	}

	public double getCostPrice() {
		if (!loaded) {
			read();
		}
		return costPrice;
	}

	public double getStandardDispensingQty() {
		// Pack-billed medicines dispense a quantity of 1 (one pack); all others dispense the full
		// dispensing pack size in units.
		return billByPack() ? 1d : getDispensingPackSize();
	}

	/**
	 * Return true if the medicine is schedule 1-9.
	 * 
	 * @return True if ethical medicine.
	 */
	public boolean isEthical() {
		// Reads the field as it is, with no lazy load, so an unloaded object reports false because
		// the schedule defaults to 0.
		return (schedule > 0) && (schedule <= 9);
	}

	public String getPresentationDescription() {
		// Falls back to the raw presentation code when there is no row or the query fails, and
		// caches that fallback too, so a failed lookup is not retried.
		if (presentationDescription == null) {
			try {
				Object res = CacheManager
						.executeScalar(Strings.formatString(
								"Medicine.getPresentationDescription",
								SQLUtils.valueToParam(getPresentation())));
				if (res != null) {
					presentationDescription = SQLUtils.fieldToString(res);
				}

			} catch (CacheException ce) {
				LogUtils.logException(ce);
			}
			if (presentationDescription == null) {
				presentationDescription = getPresentation();
			}
		}
		return presentationDescription;
	}

	public String getUsageVerb() {
		if (usageVerb == null) {
			try {
				Object res = CacheManager.executeScalar(Strings.formatString(
						"Medicine.getUsageVerb",
						SQLUtils.valueToParam(getPresentation())));
				if (res != null) {
					usageVerb = SQLUtils.fieldToString(res);
				}

			} catch (CacheException ce) {
				LogUtils.logException(ce);
			}
			if (usageVerb == null) {
				usageVerb = getPresentation();
			}
		}
		return usageVerb;
	}

	public boolean isDiscontinued() {
		if (!loaded) {
			read();
		}
		// Any non-blank disc value counts as discontinued.
		if (disc.trim().length() > 0) {
			return true;
		} else {

			return false;
		}
	}

	public String getUnitDescription() {
		// Uses the volume description when one exists and otherwise the looked-up presentation
		// description.
		return ((volumeDescription == null) || (volumeDescription.length() == 0)) ? getPresentationDescription()
				: volumeDescription;
	}

	public String getShortUnitDescription() {
		return ((volumeDescription == null) || (volumeDescription.length() == 0)) ? getPresentation()
				: volumeDescription;
	}

	/**
	 * The array must follow the column layout described on readFromArray.
	 */
	public static Medicine createFromArray(Object[] a) {
		Medicine m = new Medicine();
		m.readFromArray(a);
		return m;
	}

	public String getManufacturerCode() {
		return manufacturerCode;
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
		// Only the code decides equality, and a null code is equal to nothing but the same
		// instance. The getClass check keeps a subclass instance from ever equaling a plain
		// Medicine.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Medicine other = (Medicine) obj;
		if (code == null) {
			return false;
		} else if (!code.equals(other.code)) {
			return false;
		}
		return true;
	}

	public String getShortNappi() {
		if (!loaded) {
			read();
		}

		return nappiCode;
	}

	public String getNappiSuffix() {
		if (!loaded) {
			read();
		}

		return nappiSuffix;
	}
}
