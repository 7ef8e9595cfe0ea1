/*
 * Loads data source types (a prefix, a description and a global flag) from the database and writes
 * one back as an insert or update. Each SQL text comes from Strings by ID and is filled in with
 * MessageFormat. The static lookups open a read-only connection from ConnectionManager, run one
 * query, turn each row into an instance through readFromArray, and close the connection in a
 * finally block. write instead runs on a connection the caller supplies.
 */
package za.co.galdafen.datamanager;

import com.jgoodies.validation.ValidationResult;

import java.sql.Connection;
import java.sql.SQLException;

import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Represents a Data Source Type.
 */
public final class DataSourceType {

	private String description;
	private String prefix;
	private boolean global = false;
	

	/**
	 * Returns null when no row matches the prefix; if several rows come back, only the first is
	 * read.
	 */
	public static DataSourceType getDataSourceType(String prefix) throws SQLException {
		DataSourceType dsType = null;		
		String stmt = Strings.formatString("DataSourceType.Get", SQLUtils.valueToParam(prefix)); //$NON-NLS-1$
		
		Connection connection = null;
		try {
			connection = ConnectionManager.getInstance().createReadOnlyConnection();
			
			Object data[][] = ConnectionManager.getInstance().executeQuery(connection, stmt);
			
			if (data.length > 0) {
				dsType = new DataSourceType();
				dsType.readFromArray(data[0]);
			}
		} finally {
			// A failure to close is only printed, so it cannot replace an exception thrown by the
			// query above.
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				connection = null;
			}
		}
		
		return dsType;
	}
	
	/**
	 * Expects columns in the order prefix, description, global. i advances once per field, so a
	 * query that selects them in another order would fill the wrong fields.
	 */
	private void readFromArray(Object[] data) {
		int i = 0;
		prefix = SQLUtils.fieldToString(data[i++]);
		description = SQLUtils.fieldToString(data[i++]);
		global = SQLUtils.fieldToBoolean(data[i++]);
	}
	
	public static final DataSourceType[] getNonGlobalTypes() throws SQLException {		
		String stmt = Strings.getString("DataSourceType.GetNonGlobalTypes"); //$NON-NLS-1$
		
		return get(stmt);
	}
	
	public static final DataSourceType[] getAll() throws SQLException {		
		String stmt = Strings.getString("DataSourceType.GetAll"); //$NON-NLS-1$
		
		return get(stmt);
	}
		
	/**
	 * Shared by getAll and getNonGlobalTypes. An empty result gives a zero-length array rather
	 * than null.
	 */
	private static DataSourceType[] get(String stmt) throws SQLException {
		DataSourceType[] dsTypes = null;	
		
		Connection connection = null;
		try {
			connection = ConnectionManager.getInstance().createReadOnlyConnection();

			Object data[][] = ConnectionManager.getInstance().executeQuery(connection, stmt);

			dsTypes = new DataSourceType[data.length];
			for (int i = 0; i < data.length; i++) {
				dsTypes[i] = new DataSourceType();
				dsTypes[i].readFromArray(data[i]);
			}
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				connection = null;
			}
		}
		
		return dsTypes;
	}

	/**
	 * Creates or updates the data source type
	 * 
	 * @param connection a connection to use.
	 * @throws SQLException
	 * @throws ValidationException 
	 */
	public void write(Connection connection) throws SQLException, ValidationException {
		ValidationResult result = validate();
		if (result.hasErrors()) {
			throw new ValidationException(result);
		}

		String existsStmt = Strings.formatString("DataSourceType.Exists", //$NON-NLS-1$
				SQLUtils.valueToParam(prefix)); 
		// The prefix alone decides the statement: if the Exists query finds the prefix, the row is
		// updated, otherwise inserted.
		boolean insert = !ConnectionManager.getInstance().exists(connection, existsStmt);
		
		String stmt;
		if (insert) {
			stmt = Strings.formatString("DataSourceType.Insert", //$NON-NLS-1$
					SQLUtils.valueToParam(getPrefix()), 
					SQLUtils.valueToParam(getDescription()),
					SQLUtils.valueToParam(isGlobal()));
		} else {
			stmt = Strings.formatString("DataSourceType.Update", //$NON-NLS-1$
					SQLUtils.valueToParam(getPrefix()), 
					SQLUtils.valueToParam(getDescription()),
					SQLUtils.valueToParam(isGlobal()));
		}
		
		// The caller owns the connection, so commit or rollback is left to the caller.
		ConnectionManager.getInstance().executeCommand(connection, stmt);		
	}
	
	private ValidationResult validate() {
		return ValidationResult.EMPTY;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String alias) {
		this.description = alias;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public boolean isGlobal() {
		return global;
	}
	
	public void setGlobal(boolean global) {
		this.global = global;
	}
	
	/**
	 * Copies the three fields one by one without touching the database.
	 */
	public DataSourceType copy() {
		DataSourceType copy = new DataSourceType();
		copy.description = description;
		copy.global = global;
		copy.prefix = prefix;
		return copy;
	}
	
}
