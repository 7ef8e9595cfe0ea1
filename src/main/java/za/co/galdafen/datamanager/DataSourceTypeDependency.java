/*
 * Records that one data source type depends on another, as a pair of type strings read from and
 * added to the database. getDependencies loads every pair for a given dependent type, and write
 * inserts a pair only when an Exists query returns no rows. The setters raise the dirty flag when
 * a value changes, and readFromArray clears it. equals and hashCode compare only the two type
 * strings.
 */
package za.co.galdafen.datamanager;

import java.sql.Connection;
import java.sql.SQLException;

import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Represents a Data Source Type Dependency.
 */
public class DataSourceTypeDependency {

	private String dependentDataSourceType = null;
	private String dataSourceType = null;
	private boolean dirty = true;
	

	/**
	 * An empty result gives a zero-length array. A close failure is logged and does not replace an
	 * exception from the query.
	 */
	public static DataSourceTypeDependency[] getDependencies(String dependentDataSourceType) throws SQLException {
		Connection connection = null;		
		DataSourceTypeDependency[] dsTypeDeps = null;
		try {
			connection = ConnectionManager.getInstance().createReadOnlyConnection();
			
			String stmt = Strings.formatString("DataSourceTypeDep.GetForDepDSType", SQLUtils.valueToParam(dependentDataSourceType)); //$NON-NLS-1$
			Object data[][] = ConnectionManager.getInstance().executeQuery(connection, stmt);
			
			dsTypeDeps = new DataSourceTypeDependency[data.length];
			for (int i = 0; i < data.length; i++) {
				dsTypeDeps[i] = new DataSourceTypeDependency();
				dsTypeDeps[i].readFromArray(data[i]);
			}
			
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					LogUtils.logException(e);
				}
				connection = null;
			}
		}
		
		return dsTypeDeps;
	}
	
	/**
	 * Opens its own connection through createConnection rather than the read-only one. An
	 * SQLException is caught and printed here, so the caller gets no exception and cannot tell
	 * whether the insert ran.
	 */
	public void write() {
		String stmt = Strings.formatString("DataSourceTypeDep.Exists", SQLUtils.valueToParam(getDependentDataSourceType()), SQLUtils.valueToParam(getDataSourceType())); //$NON-NLS-1$

		Connection connection = null;
		try {
			connection = ConnectionManager.getInstance().createConnection();
			Object[][] result = ConnectionManager.getInstance().executeQuery(connection, stmt);
			
			boolean insert = true;
			// Any returned row counts as an existing pair, which keeps duplicates out.
			if (result.length > 0) {
				insert = false;
			}
			
			if (insert) {
				stmt = Strings.formatString("DataSourceTypeDep.Insert", SQLUtils.valueToParam(getDependentDataSourceType()), SQLUtils.valueToParam(getDataSourceType()));
			} else {
				// Returning inside try still runs the finally block, so the connection is closed
				// on this path too.
				return;
			}
			
			ConnectionManager.getInstance().executeCommand(connection, stmt);		
		} catch (SQLException e) {
			e.printStackTrace();
			
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
				}
				connection = null;
			}
		}

	}
	
	/**
	 * Expects the dependent type first and the type second. dirty is cleared because the fields
	 * now match the stored row.
	 */
	private void readFromArray(Object[] data) {
		int i = 0;
		dependentDataSourceType = SQLUtils.fieldToString(data[i++]);
		dataSourceType = SQLUtils.fieldToString(data[i++]);
		dirty = false;
	}

	/**
	 * @return the dependentDataSourceType
	 */
	public String getDependentDataSourceType() {
		return dependentDataSourceType == null ? null : dependentDataSourceType;
	}

	/**
	 * @param depDSType the dependentDataSourceType to set
	 */
	public void setDependentDataSourceType(String depDSType) {
		// The value is replaced and the object marked dirty only when Utils.equals reports a
		// difference, so setting the same value keeps it clean.
		if (!Utils.equals(dependentDataSourceType, depDSType)) {
			dependentDataSourceType = depDSType;
			dirty = true;
		}
	}

	/**
	 * @return the dsType
	 */
	public String getDataSourceType() {
		return dataSourceType == null ? null : dataSourceType;
	}

	/**
	 * @param dsType the dsType to set
	 */
	public void setDataSourceType(String dsType) {
		if (!Utils.equals(dataSourceType, dsType)) {
			dataSourceType = dsType;
			dirty = true;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier scheme with 0 for a null field; with both fields null the
		// result is 31 × (31 × 1 + 0) + 0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((getDependentDataSourceType() == null) ? 0 : getDependentDataSourceType().hashCode());
		result = prime
				* result
				+ ((getDataSourceType() == null) ? 0 : getDataSourceType().hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		final DataSourceTypeDependency other = (DataSourceTypeDependency) obj;

		// Each field is compared null-aware, matching hashCode, so equal objects always hash
		// alike.
		if (getDependentDataSourceType() == null) {
			if (other.getDependentDataSourceType() != null) {
				return false;
			}
		} else if (!getDependentDataSourceType().equals(other.getDependentDataSourceType())) {
			return false;
		}
		
		if (getDataSourceType() == null) {
			if (other.getDataSourceType() != null) {
				return false;
			}
		} else if (!getDataSourceType().equals(other.getDataSourceType())) {
			return false;
		}
		
		return true;
	}
}
