package za.co.pelvito.base.sql;

import java.sql.Array;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;

import za.co.pelvito.IKey;

/**
 * Enables SQL Array use of Array of Keys.
 *
 */
@SuppressWarnings("serial")
public class SQLKeyArray implements Array {

	/**
	 * SQL appropriate string representation of the Array.
	 */
	String sarray = null;
	
	/**
	 * java.lang.Object[] -- Within the confines of the jdbc API, the closest compatible structure is the object array, which will contain Key objects.
	 */
	Object[] keys = null;
	
	/**
	 * 
	 * @param sarray	SQL appropriate string representation of the Array
	 * @param keys	Array of Keys constituent of the Array.
	 */
	public SQLKeyArray(String sarray, IKey... keys) {
		this.sarray = sarray;
		this.keys = keys;
	}

	/**
	 * After free, getArray returns null and toString returns null.
	 */
	@Override
	public void free() {
		sarray = null;
		keys = null;
	}

	/**
	 * Compatible with JDBC.
	 */
	@Override
	public Object getArray() {
		return keys;
	}

	/**
	 * Compatible with JDBC.
	 */
	@Override
	public Object getArray(long index, int count) {
		// Indexes above Integer.MAX_VALUE cannot address a Java array, so they are rejected before
		// the narrowing cast.
		if (index > Integer.MAX_VALUE)
			throw new RuntimeException("Index out of range: " + index);
		else
			return Arrays.copyOfRange(keys, (int) index - 1, (int) index - 1 + count);
	}

	/**
	 * Rather than using map based content, this class only handles Arrays of Keys.
	 * This method is thus out of scope.
	 * @param map	N/A
	 */
	@Override
	public Object getArray(long index, int count, Map<String, Class<?>> map) {
		// Returns null without using the map or the range.
		return null;
	}

	/**
	 * See java.sql.Array documentation for JDBC compatibility.
	 * @return	sql type id -5 (BigInt).
	 */
	@Override
	public int getBaseType() {
		// -5 is the value of java.sql.Types.BIGINT, matching the int8 base type name.
		return -5;
	}

	/**
	 * SQL compatible name for a type.
	 * @return	Constituent keys are always associated with the base table.
	 */
	@Override
	public String getBaseTypeName() {
		return "int8";
	}

	/**
	 * 
	 * @return SQL Array string appropriately formatted for the underlying remote storage structure.
	 */
	public String toString() {
		return sarray;
	}

	/**
	 * Not supported.
	 */
	@Override
	public Object getArray(Map<String, Class<?>> map) {
		throw new UnsupportedOperationException(getClass().getName() + ".getArray(java.util.Map<String,Class<?>> map)");
	}

	/**
	 * Not supported.
	 */
	@Override
	public ResultSet getResultSet() {
		throw new UnsupportedOperationException(getClass().getName() + ".getResultSet()");
	}

	/**
	 * Not supported.
	 */
	@Override
	public ResultSet getResultSet(long index, int count) {
		throw new UnsupportedOperationException(getClass().getName() + ".getResultSet(long index, int count)");
	}

	/**
	 * Not supported.
	 */
	@Override
	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) {
		throw new UnsupportedOperationException(getClass().getName()
				+ ".getResultSet(long index, int count, java.util.Map<String,Class<?>> map)");
	}

	/**
	 * Not supported.
	 */
	@Override
	public ResultSet getResultSet(Map<String, Class<?>> map) {
		throw new UnsupportedOperationException(getClass().getName() + ".getResultSet(java.util.Map<String,Class<?>> map)");
	}

}
