/*
 * DataSource represents one database schema of a given type. Its processSql replaces a marker,
 * "<<<" + type prefix + ">>>", with that schema name. Instances come from createDataSource, which
 * takes a DataSourceType and builds the marker lazily from its prefix. They also come from
 * getDataSource and getSchemasForType, which read schema, type and name columns and build the
 * marker from the type column. write inserts or updates the row depending on whether the schema
 * name already exists. equals and hashCode use schema name and type, and a nested validator
 * requires a name.
 */
package za.co.galdafen.datamanager;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

import java.sql.Connection;
import java.sql.SQLException;

import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationUtils;

public final class DataSource implements SQLPreProcessor {
	// PRIVATE MEMBERS
	/**
	 * Describes the type of this data source; its prefix forms the marker
	 */
	private DataSourceType dataSourceType;

	/**
	 * A string in the format of <<<schemaIdentifier>>> which will be replaced
	 * with the schema name at runtime
	 */
	private String marker;

	/**
	 * The schema name that replaces the marker in queries at runtime
	 */
	private String schemaName;

	/**
	 * The type of the data source
	 */
	private String type;

	private String name;

	/**
	 * Created on the first getValidator call.
	 */
	private DataSourceValidator validator;
	
	/**
	 * Checks only that the name is not blank; schema name and type are not validated.
	 */
	protected static class DataSourceValidator implements Validator {
		DataSource dataSource=null;
		
		public DataSourceValidator(DataSource dataSource) {
			this.dataSource = dataSource;
		}
		
		/**
		 * The target argument is ignored; the wrapped data source is always checked.
		 */
		public ValidationResult validate(Object target) { return validate(); } // Validator 2.x entry
		public ValidationResult validate() {
			EntityValidationSupport entityValidationSupport = new EntityValidationSupport(this, "DataSource");
			
			if (ValidationUtils.isBlank(dataSource.name)) {
				entityValidationSupport.addError("Name", "Name is a mandatory field");
			}

			return entityValidationSupport.getResult();
		}
		
	}
	
	/**
	 * Private, so instances come only from createDataSource, the two loaders and copy.
	 */
	private DataSource() {
		this.dataSourceType = null;
		this.marker = null;
		this.schemaName = null;
		this.type = null;
		this.name = null;

		this.validator = null;
	}



	/**
	 * Creates a new data source of the specified type. The private constructor
	 * allows only indirect instantiation through this method.
	 *
	 * @param type
	 */
	public static DataSource createDataSource(DataSourceType type) {
		DataSource dataSource = new DataSource();
		// setType also copies the prefix into type. The marker is left null until getMarker builds
		// it.
		dataSource.setType(type);
		
		return dataSource;
	}

	/**
	 * Only the first matching row is used, and null is returned when there is none. SQL errors
	 * propagate to the caller, unlike in getSchemasForType.
	 */
	public static DataSource getDataSource(String schemaName) throws SQLException {
		DataSource result = null;
		Connection connection = null;
		
		String id = Strings.formatString("DataSource.GetForSchema",
				SQLUtils.valueToParam(schemaName));

		try {
			connection = ConnectionManager.getInstance().createReadOnlyConnection();
			Object[][] dsources = ConnectionManager.getInstance().executeQuery(connection, id);

			if (dsources.length > 0) {
				result = new DataSource();
				result.schemaName = SQLUtils.fieldToString(dsources[0][0]);
				result.type = SQLUtils.fieldToString(dsources[0][1]);
				// Loaded instances have no DataSourceType, so the marker is built here from the
				// type column. For example, type X gives "<<<X>>>".
				result.marker = String.format("<<<%s>>>", SQLUtils.fieldToString(dsources[0][1]));
				result.name = SQLUtils.fieldToString(dsources[0][2]);
			}
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
				}

				connection = null;
			}
		}

		return result;
	}

	/**
	 * Returns one DataSource per row, or an empty array when nothing matches. If the query throws
	 * an SQLException, it is logged and null is returned.
	 */
	public static DataSource[] getSchemasForType(String type) {
		DataSource[] result = null;
		Connection connection = null;

		String id = Strings.formatString("DataSource.GetForType",
				SQLUtils.valueToParam(type));

		try {
			connection = ConnectionManager.getInstance().createReadOnlyConnection();
			Object[][] schemas = ConnectionManager.getInstance().executeQuery(connection, id);

			result = new DataSource[schemas.length];

			for (int s = 0; s < schemas.length; s++) {
				DataSource datasource = new DataSource();
				datasource.schemaName = SQLUtils.fieldToString(schemas[s][0]);
				datasource.type = SQLUtils.fieldToString(schemas[s][1]);
				datasource.marker = String.format("<<<%s>>>", SQLUtils
						.fieldToString(schemas[s][1]));
				datasource.name = SQLUtils.fieldToString(schemas[s][2]);

				result[s] = datasource;
			}
		} catch (SQLException e1) {
			LogUtils.logException(e1);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
				}

				connection = null;
			}
		}

		return result;
	}

	public String getName() {
		return name;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public void setName(String name) {
		this.name = name;
	}

	private void setType(DataSourceType value) {
		this.dataSourceType = value;
		// type always mirrors the prefix of the DataSourceType that was set.
		this.type = dataSourceType.getPrefix();
	}

	/**
	 * Get the string that is used to identify the data source on the client
	 * side. This string is used in SQL queries as a placeholder tag that is
	 * replaced with the actual data source idenfier(schema name) at runtime
	 *
	 * @return
	 */
	private String getMarker() {
		// Built on first use from the DataSourceType prefix. Loaded instances already have a
		// marker and never reach this branch.
		if (marker == null) {
			marker = String.format("<<<%s>>>", dataSourceType.getPrefix());
		}

		return marker;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public String getType() {
		return type;
	}

	@Override
	public String processSql(String sql) {
		String result = sql;

		if (sql != null) {
			// replaceAll treats the marker as a regular expression, and '<' and '>' match
			// literally. For marker "<<<X>>>" and schema s1, "select * from <<<X>>>.t" becomes
			// "select * from s1.t". A null sql is returned as null.
			result = sql.replaceAll(getMarker(), getSchemaName());
		}

		return result;
	}

	// -- Public methods

	@Override
	public String toString() {
		return getSchemaName() + " - " + getName();
	}

	/**
	 * Uses a lookup by schema name on the caller's connection to decide between insert and update.
	 * Both statements receive schema name, type and name.
	 */
	public void write(Connection connection) throws SQLException {
		

		String sql = Strings.formatString(
				"DataSource.GetForSchema",
				SQLUtils.valueToParam(schemaName));

		Object[][] records = ConnectionManager.getInstance().executeQuery(connection, sql);
		boolean isNew = true;

		if (records.length > 0) {
			isNew = false;
		}

		sql = Strings.formatString(isNew ? "DataSource.Insert"
				: "DataSource.Update", 
				SQLUtils.valueToParam(schemaName),
				SQLUtils.valueToParam(type),
				SQLUtils.valueToParam(name));

		ConnectionManager.getInstance().executeCommand(connection, sql);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((schemaName == null) ? 0 : schemaName.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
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
		DataSource other = (DataSource) obj;
		if (schemaName == null) {
			if (other.schemaName != null)
				return false;
		} else if (!schemaName.equals(other.schemaName))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	/**
	 * The DataSourceType is copied through its own copy method, and the string fields are shared.
	 * The validator is not copied, so the copy creates its own on first use.
	 */
	public DataSource copy() {
		DataSource result = new DataSource();
		
		result.dataSourceType = dataSourceType.copy();
		result.marker = marker;
		result.name = name;
		result.schemaName = schemaName;
		result.type = type;
		
		return result;
	}
	
	/**
	 * Created once and bound to this instance.
	 */
	public DataSourceValidator getValidator() {
		if (validator == null) {
			validator = new DataSourceValidator(this);
		}
		return validator;
	}

	public ValidationResult validate() {
		return getValidator().validate();		
	}
}
