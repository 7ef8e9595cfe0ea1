/*
 * DataSet models a data set record and acts as an SQL preprocessor. Each SQL string passed through
 * its query, scalar, update, command, exists, prepared-statement and next-number methods is
 * rewritten by every attached DataSource in turn before ConnectionManager runs it. The static
 * getDataSet caches instances by id in a shared synchronized map, and both getDataSet and getAll
 * hold that map's lock while they query. Overloads without a Connection open a read-only
 * connection, delegate to the Connection overload and close it in a finally block. write validates
 * through a lazily created nested validator, then inserts or updates depending on isNew and dirty.
 */
package za.co.galdafen.datamanager;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

@Copyright("2008 Example Vendor. All rights reserved")
public final class DataSet implements SQLPreProcessor {
    /**
     * Cache of DataSet instances keyed by id, filled only by getDataSet. The static lookups also
     * synchronize on this map, so a cache check and the database load that follows it happen as
     * one step.
     */
    private static transient Map<String, DataSet> datasets;

    static {
        datasets = null;
        datasets = Collections.synchronizedMap(new HashMap<String, DataSet>(5));
    }

    // PRIVATE members
    /**
     * The dataname of the dataset
     */
    private String name;

    /**
     * The string identification for the dataset
     */
    private String id;

    // PROTECTED members
    protected boolean isNew;
    /**
     * Set by setName and setID only when the value really changes, and cleared by write. Together
     * with isNew it decides whether write issues any statement at all.
     */
    protected boolean dirty;

    /**
     * Lazily loaded list of attached data sources. Null means not loaded yet, and processSql and
     * getDataSources both treat that as a cue to call loadDataSources.
     */
    private transient Vector<DataSource> dataSources;

    /**
     * Created on the first getValidator call and kept for the life of this instance.
     */
    private DataSetValidator validator;

    /**
     * Private constructor. Creates a new DataSet from the supplied id.
     *
     * @param id - the id of the dataset
     */
    private DataSet(String id) {

        this.dataSources = null;
        this.name = null;
        this.id = null;
        this.isNew = false;
        this.dirty = false;

        this.validator = null;

        this.id = id;
    }

    /**
     * Used for records that do not exist in the database yet. isNew is set so that the first write
     * chooses the insert statement.
     */
    private DataSet() {
        this.dataSources = null;
        this.name = null;
        this.id = null;
        this.isNew = false;
        this.dirty = false;

        this.isNew = true;

    }

    /**
     * Returns a new record with no id or name. Both must be set before write, because the
     * validator reports blank values as errors.
     */
    public static DataSet createDataSet() {
        return new DataSet();
    }

    /**
     * Factory method that creates a DataSet from a record that was read from
     * the database.
     *
     * @param dataSource - the record (id, name)
     * @return DataSet
     */
    private static DataSet createFromArray(Object[] dataSource) {
        // Column 0 of the record is the id and column 1 is the name. Instances built here keep
        // isNew and dirty false, so write does nothing until a setter changes a value.
        DataSet dataSet = new DataSet(SQLUtils.fieldToString(dataSource[0]));

        dataSet.name = SQLUtils.fieldToString(dataSource[1]);

        return dataSet;
    }

    /**
     * Every connection this class opens comes from this read-only factory, including those used by
     * loadDataSources and the static lookups.
     */
    private static final Connection createConnection() throws SQLException {
        return ConnectionManager.getInstance().createReadOnlyConnection();
    }

    /**
     * Gets the name of the dataset
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the dataset
     *
     * @param value
     */
    public void setName(String value) {
        // Setting the same value returns early, so dirty is not raised and write stays a no-op.
        if (Utils.equals(name, value)) {
            return;
        }

        this.name = value;
        dirty = true;
    }

    /**
     * Gets the id of this dataset
     *
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the id of this dataset
     *
     * @param value
     */
    public void setID(String value) {
        // hashCode and equals depend on id, so changing it changes both. An already loaded
        // dataSources list is kept and is not reloaded for the new id.
        if (Utils.equals(id, value)) {
            return;
        }

        this.id = value;
        dirty = true;
    }

    public Object[][] executeQuery(String sql) throws SQLException {
        // Mode 0 is passed through to ConnectionManager unchanged.
        return executeQuery(sql, 0);
    }

    /**
     * Opens its own connection, runs the query and closes the connection. Errors from close are
     * swallowed so they do not replace the result or an exception already thrown by the query.
     */
    public Object[][] executeQuery(String sql, int mode) throws SQLException {
        Object[][] result = null;

        Connection connection = null;

        try {
            connection = createConnection();
            result = executeQuery(connection, sql, mode);
        } finally {
            if (connection != null) {
                connection.setReadOnly(false);

                try {
                    connection.close();
                } catch (SQLException e) {

                }

                connection = null;
            }
        }

        return result;
    }

    public Object executeScalar(String sql) throws SQLException {
        Object result = null;

        Connection connection = null;

        try {
            connection = createConnection();
            // The connection is marked read-only while the scalar runs. The finally block clears
            // the flag before closing.
            connection.setReadOnly(true);

            result = executeScalar(connection, sql);
        } finally {
            if (connection != null) {
                connection.setReadOnly(false);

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
     * No SQL text is involved here, so processSql is not applied. The same open-delegate-close
     * pattern is used, without touching the read-only flag.
     */
    public String generateUUID() throws SQLException {
        String result = null;

        Connection connection = null;

        try {
            connection = createConnection();
            result = generateUUID(connection);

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

    private String generateUUID(Connection connection) throws SQLException {
        return ConnectionManager.getInstance().generateUUID(connection);
    }

    public Object executeScalar(Connection connection, String sql) throws SQLException {
        // The SQL passes through processSql first, so data source markers are replaced with schema
        // names before execution.
        return ConnectionManager.getInstance().executeScalar(connection, processSql(sql));
    }

    public Object[][] executeQuery(Connection connection, String sql) throws SQLException {
        return executeQuery(connection, sql, 0);
    }

    public Object[][] executeQuery(Connection connection, String sql, int mode) throws SQLException {
        return ConnectionManager.getInstance().executeQuery(connection, processSql(sql), mode);
    }

    /**
     * If the list is null, loadDataSources is tried first. When it returns false (null id or a
     * failed query), the SQL is returned unchanged. Otherwise the sources are applied in list
     * order, each one's output feeding the next. For example, a source of type X with schema s1
     * turns "<<<X>>>.t" into "s1.t", and a later source then replaces its own marker in that text.
     */
    @Override
    public String processSql(String sql) {
        String result = sql;

        if (dataSources != null || loadDataSources()) {
            for (DataSource dataSource : dataSources) {
                result = dataSource.processSql(result);
            }
        }

        return result;
    }

    /**
     * Returns null when the list cannot be loaded. Otherwise it returns a new array copied from
     * the internal list.
     */
    public DataSource[] getDataSources() {
        DataSource[] result = null;

        if (dataSources == null) {
            loadDataSources();
        }

        if (dataSources != null) {
            result = new DataSource[dataSources.size()];
            result = dataSources.toArray(result);
        }

        return result;
    }

    /**
     * A null array leaves the current list as it is. A non-null array replaces the list and null
     * elements are dropped. Passing an empty array gives an empty, non-null list, which stops any
     * later lazy loading.
     */
    public void setDataSources(DataSource[] dataSources) {
        if (dataSources != null) {
            this.dataSources = new Vector<DataSource>();

            for (DataSource dataSource : dataSources) {
                if (dataSource != null) {
                    this.dataSources.add(dataSource);
                }
            }
        }
    }

    /**
     * Returns false when id is null, or when the query throws an SQLException, which is logged. In
     * both cases the list stays null, so a later call tries again.
     */
    private boolean loadDataSources() {
        if (this.id == null) {
            return false;
        }

        // The template is filled with this set's id and selects the schema names that belong to
        // it.
        String sql = Strings.formatString("DataSet.GetSchema",
                SQLUtils.valueToParam(this.id));

        Connection connection = null;
        Object[][] result;

        try {
            connection = createConnection();
            result = ConnectionManager.getInstance().executeQuery(connection, sql);
            // The list is assigned only after it is filled. If a getDataSource call throws, the
            // list stays null and is loaded again on the next call.
            Vector<DataSource> loaded = new Vector<DataSource>(result.length);

            for (int i = 0; i < result.length; i++) {
                // Column 0 of each row is a schema name. Each lookup opens its own connection, and
                // schemas that getDataSource cannot find (null) are skipped.
                DataSource dataSource = DataSource.getDataSource(SQLUtils.fieldToString(result[i][0]));
                if (dataSource != null) {
                    loaded.add(dataSource);
                }
            }

            dataSources = loaded;
            return true;

        } catch (SQLException e) {
            LogUtils.logException(e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex1) {

                }
                connection = null;
            }
        }

        return false;
    }

    /**
     * Writes derived members to the database
     *
     * @throws SQLException
     */
    public void writeDataSources(Connection connection) throws SQLException {
        //Remove existing DatasetDataSources first
        if (dataSources != null && dataSources.size() > 0) {
            // Deletes every link row for this id, then inserts one row per source, all on the
            // caller's connection. When the list is null or empty, nothing is deleted, so existing
            // links remain untouched.
            DataSetDataSource.deleteDatasetDataSources(connection, this);

            for (DataSource dataSource : dataSources) {
                String sql = Strings.formatString("DatasetDataSource.Insert",
                        SQLUtils.valueToParam(getId()),
                        SQLUtils.valueToParam(dataSource.getSchemaName()));

                ConnectionManager.getInstance().executeCommand(connection, sql);
            }
        }
    }


    /**
     * Get all datasets
     *
     * @return
     */
    public static DataSet[] getAll() throws SQLException {
        // Builds one new DataSet per row. Results are neither taken from nor added to the cache,
        // so these objects are distinct from the getDataSet instances, although equals still
        // matches them by id.
        DataSet[] dataSets = null;

        // Holds the cache lock for the whole query, serialising it with getDataSet calls.
        synchronized (datasets) {
            String sql = Strings.getString("DataSet.GetAll");

            Object[][] result = null;

            Connection connection = null;

            try {
                connection = createConnection();
                result = ConnectionManager.getInstance().executeQuery(connection, sql);

                //Creates the dataSets
                dataSets = new DataSet[result == null ? 0 : result.length];

                for (int i = 0; i < result.length; i++) {
                    dataSets[i] = createFromArray(result[i]);
                }
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException ex) {

                    }
                    connection = null;
                }
            }
        }
        return dataSets;
    }

    /**
     * Gets an instance of DataSet from the list of datasets or loads it from
     * the database if it is not cached yet
     *
     * @param id
     * @return DataSet
     */
    public static DataSet getDataSet(String id) throws SQLException {
        DataSet dataSet = null;

        // A null id returns null without opening a connection.
        if (id == null) {
            return dataSet;
        }

        synchronized (datasets) {
            // A cached instance is returned as is, so repeated calls for one id share a single
            // object and its state.
            dataSet = datasets.get(id);

            if (dataSet == null) {
                String sql = Strings.formatString("DataSet.Get",
                        SQLUtils.valueToParam(id));

                Object[][] result = null;

                Connection connection = null;

                try {
                    connection = createConnection();
                    result = ConnectionManager.getInstance().executeQuery(connection, sql);

                    //Creates the dataSet and adds it to the cache
                    if (result.length > 0) {
                        dataSet = createFromArray(result[0]);
                        datasets.put(id, dataSet);
                    }

                } finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (SQLException ex) {

                        }

                        connection = null;
                    }
                }
            }
        }

        return dataSet;
    }

    /**
     * Gets the DataSet of a specific practice
     *
     * @param practiceId
     * @return DataSet
     */
    public static DataSet getDataSetForPractice(long practiceId) throws SQLException {
        // Looks up the id as a scalar and passes it to getDataSet. A missing id therefore yields
        // null. This method's connection stays open while getDataSet opens its own.
        String sql = Strings.formatString("DataSet.GetIdForPractice",
                SQLUtils.valueToParam(Long.valueOf(practiceId)));

        Connection connection = null;

        try {
            connection = createConnection();
            return getDataSet(SQLUtils.fieldToString(ConnectionManager.getInstance().executeScalar(connection, sql)));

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

    public Object[] executeUpdate(Connection connection, String sql) throws SQLException {
        return ConnectionManager.getInstance().executeUpdate(connection,
                processSql(sql));
    }

    public void executeCommand(Connection connection, String sql) throws SQLException {
        ConnectionManager.getInstance().executeCommand(connection, processSql(sql));
    }

    public boolean exists(String sqlId, String whereClause, String params) throws SQLException {
        Connection connection = null;

        try {
            connection = createConnection();
            return exists(connection, sqlId, whereClause, params);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {

                }
                connection = null;
            }
        }
    }

    /**
     * The three arguments go into the DataSet.Exists template without valueToParam, so callers
     * must pass them already formatted as SQL text. The resulting statement then passes through
     * processSql.
     */
    public boolean exists(Connection connection, String sqlId, String whereClause, String params) throws SQLException {
        String sql = Strings.formatString(
                "DataSet.Exists",
                sqlId,
                whereClause,
                params);

        return exists(connection, sql);
    }

    public void write(Connection connection) throws SQLException, ValidationException {
        // Validation runs on every call. Its errors are thrown only when there is something to
        // write.
        ValidationResult result = getValidator().validate();

        if (isNew || dirty) {

            if (result != null && result.hasErrors()) {
                throw new ValidationException(result);
            }

            // isNew selects the insert or update template. Both templates receive the id and the
            // name.
            String sql = Strings.formatString(
                    isNew ? "DataSet.Insert" : "DataSet.Update",
                    SQLUtils.valueToParam(getId()),
                    SQLUtils.valueToParam(getName()));

            ConnectionManager.getInstance().executeCommand(connection, sql);

            // isNew is cleared after an insert, so writing again chooses the update statement.
            this.isNew = false;
            this.dirty = false;
        }
    }

    public boolean exists(String sql) throws SQLException {
        Connection connection = null;

        try {
            connection = createConnection();
            return exists(connection, sql);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {

                }
                connection = null;
            }
        }
    }

    public boolean exists(Connection connection, String sql) throws SQLException {
        return ConnectionManager.getInstance().exists(connection, processSql(sql));
    }

    public final String getNextNumber(String organisationRoleCode, String organisationRoleTypeCode) throws SQLException,
            ValidationException {
        // Both codes pass through processSql, so any markers they contain are replaced before
        // NextNumberGenerator sees them.
        return NextNumberGenerator.getNextNumber(processSql(organisationRoleCode), processSql(organisationRoleTypeCode));
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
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
        DataSet other = (DataSet) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Checks the DataSet it was created for: id present and of bounded length, not already stored
     * when new, data source relationships, and name present. If a check throws an SQLException,
     * the stack trace is printed and the remaining id checks are skipped without adding an error.
     */
    private static final class DataSetValidator implements Validator {
        private DataSet dataset;

        public DataSetValidator(DataSet dataset) {
            this.dataset = null;
            this.dataset = dataset;
        }

        public void setDataset(DataSet dataset) {
            this.dataset = dataset;
        }

        /**
         * The target argument is ignored; the wrapped dataset is always the one checked.
         */
        public ValidationResult validate(Object target) { return validate(); } // Validator 2.x entry
        public ValidationResult validate() {
            EntityValidationSupport validationSupport = new EntityValidationSupport(this, "DataSet");

            // A blank id skips the length, uniqueness and relationship checks, since each of them
            // needs an id.
            if (ValidationUtils.isBlank(dataset.id)) {
                validationSupport.addError("ID", "ID is a mandatory field");
            } else {
                try {
                    // According to the error message, an ID must be 2 to 3 characters long.
                    if (!ValidationUtils.hasBoundedLength(dataset.id, 2, 3)) {
                        validationSupport.addError("ID cannot be shorter than 2 or longer than 3");
                    }

                    // Applies only to new records, because a stored record would always find
                    // itself. getDataSet may query the database and put the found set in the
                    // cache.
                    if (dataset.isNew && DataSet.getDataSet(dataset.id) != null) {
                        validationSupport.addError("ID", "ID already exist");
                    }

                    if (!isValidRelationship()) {
                        validationSupport.addError("Invalid datasource selection - relationship violations.");
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // The name is checked whatever the outcome of the id checks.
            if (ValidationUtils.isBlank(dataset.name)) {
                validationSupport.addError("Name", "Name is a mandatory field");
            }

            return validationSupport.getResult();
        }

        /**
         * For each selected source whose type has dependencies, the link rows for the dependency's
         * type and this source's schema are fetched. If any rows exist and the dataset also holds
         * a source of the dependency's type, that source's schema must appear among the rows.
         * Example: with S1 (type A, where A depends on B) and S2 (type B), and rows for B and S1
         * listing schemas {X, Y}, the check fails unless S2's schema is X or Y.
         */
        private boolean isValidRelationship() throws SQLException {
            Connection connection = null;

            DataSource[] dataSources = dataset.getDataSources();

            // With no sources or only one source, no pair can conflict.
            if (dataSources == null || dataSources.length <= 1) {
                return true;
            }

            try {

                for (DataSource dataSource : dataSources) {
                    DataSourceTypeDependency[] dependencies = DataSourceTypeDependency.getDependencies(dataSource.getType());

                    // Sources without dependencies are skipped before any connection is opened.
                    if (dependencies == null || dependencies.length <= 0) {
                        continue;
                    }

                    // One connection is opened for the first source that has dependencies and is
                    // reused for the rest. It is closed in the finally block.
                    if (connection == null) {
                        connection = DataSet.createConnection();
                    }

                    for (DataSourceTypeDependency typeDependency : dependencies) {
                        DataSetDataSource[] dataSetDataSources = getDataSetDataSourcesForDataSetAndDependency(connection,
                                dataSource, typeDependency);

                        // No rows means no constraint applies to this dependency.
                        if (dataSetDataSources != null && dataSetDataSources.length > 0) {
                            DataSource selectedDependencyDS = getSelectedDependencyDataSource(dataSources,
                                    typeDependency);

                            // If no source of the dependency type is selected, this is not treated
                            // as a violation.
                            if (selectedDependencyDS != null && !isRelationshipPresent(selectedDependencyDS, dataSetDataSources)) {
                                // Returns early; the finally block still closes the connection.
                                return false;
                            }
                        }
                    }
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

            return true;
        }

        private boolean isRelationshipPresent(DataSource dataSource, DataSetDataSource[] dataSetDataSources) {
            for (DataSetDataSource dsds : dataSetDataSources) {
                // Schema names are compared exactly and case-sensitively.
                if (dsds.getSchema().equals(dataSource.getSchemaName())) {
                    return true;
                }
            }

            return false;
        }

        private DataSource getSelectedDependencyDataSource(DataSource[] dataSources,
                                                           DataSourceTypeDependency dependency) {
            for (DataSource ds : dataSources) {
                // Type names are compared ignoring case, and only the first matching source is
                // used.
                if (ds.getType().equalsIgnoreCase(dependency.getDataSourceType())) {
                    return ds;
                }
            }

            return null;
        }

        private DataSetDataSource[] getDataSetDataSourcesForDataSetAndDependency(Connection connection,
                                                                                 DataSource dataSource, DataSourceTypeDependency typeDependency) throws SQLException {
            DataSetDataSource[] dataSetDsds = DataSetDataSource.getForTypeAndSchema(connection,
                    typeDependency.getDataSourceType(), dataSource.getSchemaName());
            return dataSetDsds;
        }
    }

    /**
     * Created once and bound to this instance; later calls reuse it.
     */
    private DataSetValidator getValidator() {
        if (validator == null) {
            validator = new DataSetValidator(this);
        }

        return validator;
    }

    /**
     * Returns the result without throwing, unlike write, which turns errors into a
     * ValidationException.
     */
    public ValidationResult validate() {
        return getValidator().validate();
    }

    public PreparedStatement createPreparedStatement(Connection connection, String sql) throws SQLException {
        // The SQL passes through processSql before the statement is prepared.
        return ConnectionManager.createPreparedStatement(connection, processSql(sql));
    }
}
