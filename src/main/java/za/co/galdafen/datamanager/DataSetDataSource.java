package za.co.galdafen.datamanager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import za.co.galdafen.utils.SQLUtils;

/**
 * This class connects data sources to data sets. Inserting records into this
 * table describes the data sources (schemas) that belong to a specific dataset.
 *
 */
class DataSetDataSource {

    // PRIVATE MEMBERS
    /**
     * The related dataset for this datasource
     */
    private DataSet dataSet;
    private ArrayList<DataSource> dataSources;
    private String dataSetId;
    private String schema;

    public DataSetDataSource(DataSet dataSet) {
        super();
        this.dataSet = null;
        this.dataSources = null;
        this.dataSetId = null;
        this.schema = null;

        this.dataSet = dataSet;
    }

    private DataSetDataSource() {
        super();
        this.dataSet = null;
        this.dataSources = null;
        this.dataSetId = null;
        this.schema = null;
    }

    /**
     * Writes datasets - datasource relationships to the database.
     *
     * @param connection
     * @throws SQLException
     */
    public void write(Connection connection) throws SQLException {
        //Remove existing DatasetDataSources first
        if (dataSources != null && dataSources.size() > 0) {
            // This replaces the dataset's links: delete all, then insert one row per source. The
            // dataSet field must be set, and an empty list changes nothing.
            DataSetDataSource.deleteDatasetDataSources(connection, dataSet);

            for (DataSource dataSource : dataSources) {
                String sql = Strings.formatString("DatasetDataSource.Insert",
                        SQLUtils.valueToParam(dataSet.getId()),
                        SQLUtils.valueToParam(dataSource.getSchemaName()));

                ConnectionManager.getInstance().executeCommand(connection, sql);
            }
        }
    }

    /**
     * Deletes the relationships between the specified DataSet and the data
     * sources specified for the DataSet
     *
     * @param connection
     * @param dataSet
     * @throws SQLException
     */
    public static void deleteDatasetDataSources(Connection connection, DataSet dataSet) throws SQLException {
        String sql = Strings.formatString("DatasetDataSource.Delete",
                SQLUtils.valueToParam(dataSet.getId()));

        ConnectionManager.getInstance().executeCommand(connection, sql);
    }

    /**
     * Gets all relationships defined for the specified data source type
     *
     * @param connection
     * @param dataSourceType
     * @return
     * @throws SQLException
     */
    public static DataSetDataSource[] getAllForDataSetType(Connection connection, String dataSourceType) throws SQLException {
        String sql = Strings.formatString("DatasetDataSource.GetForDataSourceType",
                SQLUtils.valueToParam(dataSourceType));
        Object[][] results = ConnectionManager.getInstance().executeQuery(connection, sql);

        return createFromArray(results);
    }

    /**
     * Gets all relationships defined for the specified data source
     *
     * @param connection
     * @param schema
     * @return
     * @throws SQLException
     */
    public static DataSetDataSource[] getAllForSchema(Connection connection, String schema) throws SQLException {
        String sql = Strings.formatString("DatasetDataSource.GetForSchema",
                SQLUtils.valueToParam(schema));
        Object[][] results = ConnectionManager.getInstance().executeQuery(connection, sql);

        return createFromArray(results);
    }

    public static DataSetDataSource[] getForTypeAndSchema(Connection connection, String dataSourceType, String schema) throws SQLException {
        String sql = Strings.formatString("DatasetDataSource.GetForTypeAndSchema",
                SQLUtils.valueToParam(dataSourceType),
                SQLUtils.valueToParam(schema));

        Object[][] results = ConnectionManager.getInstance().executeQuery(connection, sql);

        return createFromArray(results);
    }

    private static DataSetDataSource[] createFromArray(Object[][] array) {
        DataSetDataSource[] result = null;

        // An empty result gives null rather than an empty array, so callers must check for null.
        if (array.length > 0) {
            result = new DataSetDataSource[array.length];

            for (int i = 0; i < array.length; i++) {
                result[i] = new DataSetDataSource();

                result[i].readFromArray(array[i]);
            }
        }

        return result;
    }

    /**
     * Reads the fields of this object from a record that was read from the
     * database
     *
     * @param record
     */
    protected final void readFromArray(Object[] record) {
        int index = 0;

        // Column order is fixed: dataset id, then schema name.
        this.dataSetId = SQLUtils.fieldToString(record[index++]);
        this.schema = SQLUtils.fieldToString(record[index++]);
    }


    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSource[] getDataSources() {
        // Returns null both when nothing was set and when an empty array was set.
        if (dataSources != null && dataSources.size() > 0) {
            DataSource[] result = new DataSource[dataSources.size()];
            return dataSources.toArray(result);
        }

        return null;
    }

    public void setDataSources(DataSource[] dataSources) {
        // Unlike DataSet.setDataSources, null elements are kept here.
        if (dataSources != null) {
            this.dataSources = new ArrayList<DataSource>();
            for (DataSource dataSource : dataSources) {
                this.dataSources.add(dataSource);
            }
        }
    }

    public String getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This calls getId on the linked dataset. Two instances linked to the same dataset id hash
        // alike, even though equals is not overridden.
        result = prime * result + ((dataSet == null) ? 0 : dataSet.getId().hashCode());
        return result;
    }
}
