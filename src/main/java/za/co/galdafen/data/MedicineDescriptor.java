/*
 * Describes a medicine at the level of its base NAPPI with a display name, a discontinued flag and
 * the generic IDs of the medicines mapped to it. Instances are built in three ways: from a
 * Medicine by get, from a name-prefix prepared query by findByName, or from a NAPPI list query by
 * findByNappis. The two queries return columns in the order that readFromArray reads. Equality
 * uses only name and NAPPI, so descriptors that differ in discontinued flag or generic IDs still
 * compare equal.
 */
package za.co.galdafen.data;

import java.sql.PreparedStatement;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

public class MedicineDescriptor {
	private String name;
	private String nappi;
	private boolean discontinued;
	/**
	 * Starts empty, and setGenericIds never replaces it with null, so callers can loop over it
	 * without a null check; the getter hands out this same array.
	 */
	private String[] genericIds = new String[0];

	protected MedicineDescriptor() {

	}

	protected MedicineDescriptor(String name, String nappi, boolean discontinued) {
		this.name = name;
		this.nappi = nappi;
		this.discontinued = discontinued;
	}

	/**
	 * Produces full medicine name including dosage, volume description and
	 * presentation.
	 * 
	 * @return Full name.
	 */
	public String getName() {

		return name;
	}

	/**
	 * Returns 6-character base NAPPI.
	 * 
	 * @return NAPPI.
	 */
	public String getNappi() {

		return nappi;
	}

	/**
	 * Returns true if discontinued.
	 * 
	 * @return True if discontinued.
	 */
	public boolean isDiscontinued() {

		return discontinued;
	}

	/**
	 * Returns an array of generic IDs for all mapped medicines.
	 * 
	 * @return Array of generic IDs.
	 */
	public String[] getGenericIds() {

		return genericIds;
	}

	void setDiscontinued(boolean discontinued) {
		this.discontinued = discontinued;
	}

	void setName(String name) {
		this.name = name;
	}

	void setNappi(String nappi) {
		this.nappi = nappi;
	}

	/**
	 * A null from the database array conversion is ignored, which keeps the previous value, the
	 * empty array by default.
	 */
	void setGenericIds(String[] genericIds) {
		if (genericIds != null) {
			this.genericIds = genericIds;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((nappi == null) ? 0 : nappi.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MedicineDescriptor other = (MedicineDescriptor) obj;
		// Fields left out of equals are also left out of hashCode, which keeps the two consistent.
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (nappi == null) {
			if (other.nappi != null) {
				return false;
			}
		} else if (!nappi.equals(other.nappi)) {
			return false;
		}
		return true;
	}

	public static MedicineDescriptor[] findByName(String name) throws Exception {
		PreparedStatement st = CacheManager
				.getPreparedStatement(
						"MedicineDescriptor.Get",
						"select distinct l.name, m.disc is not null and not m.disc = '' as discontinued, m.nappi, ARRAY(select distinct(gen_id) from med007 where nappi= m.nappi and gen_id is not null and gen_id != '') from med007 m inner join l_medicinenames l on l.code = m.code where l.name like ?");
		// The name is escaped before "%" is added, so the query matches names that start with the
		// given text.
		st.setString(1, SQLUtils.escapeString(name) + "%");
		Object[][] res = CacheManager
				.executePreparedQuery(st);
		MedicineDescriptor[] m = new MedicineDescriptor[res.length];
		for (int i = 0; i < res.length; i++) {
			Object[] o = res[i];
			m[i] = new MedicineDescriptor();
			m[i].readFromArray(o);
		}
		return m;
	}

	/**
	 * Expects columns in the order name, discontinued, NAPPI, generic ID array.
	 */
	protected void readFromArray(Object[] a) {
		setName(SQLUtils.fieldToString(a[0]));
		setDiscontinued(SQLUtils.fieldToBoolean(a[1]));
		setNappi(SQLUtils.fieldToString(a[2]));
		setGenericIds((String[])SQLUtils.fieldToArray(a[3]));
	}

	public static MedicineDescriptor get(Medicine medicine) {
		// Keeps only the first six characters of the NAPPI, so the medicine's code plus suffix
		// must be at least six long or substring throws. Descriptors made this way keep an empty
		// generic ID list.
		return new MedicineDescriptor(medicine.getFullName(), medicine
				.getNappiCode().substring(0, 6), medicine.isDiscontinued());
	}

	public static MedicineDescriptor[] findByNappis(String[] nappis) {
		String[] params = new String[nappis.length];
		for (int i = 0; i < nappis.length; i++) {
			params[i] = SQLUtils.valueToParam(nappis[i]);
		}
		String param_list = Utils.join(params, ",");
		// An empty input gives an empty join, so no query runs and an empty array is returned.
		if ((param_list != null) && (param_list.length() != 0)) {
			String query = Strings.formatString(
					"MedicineDesciptor.GetByNappis", param_list);
			Object[][] res = CacheManager.executeQuery(query);
			MedicineDescriptor[] m = new MedicineDescriptor[res.length];
			for (int i = 0; i < res.length; i++) {
				Object[] o = res[i];
				m[i] = new MedicineDescriptor();
				m[i].readFromArray(o);
			}
			return m;
		} else {
			return new MedicineDescriptor[0];
		}
	}
}
