/*
 * Provides one shared manager for database access. start reads the connection and pool settings,
 * loads the JDBC and pooling drivers, and registers a DBCP pool of read-only, read-uncommitted
 * connections. The non-pooled methods open fresh connections straight from DriverManager with
 * auto-commit off. The URL, user name, password and pool fields are filled only by start, so every
 * connection method relies on an earlier successful start. start and shutdown take the same write
 * lock and flip the running flag. The execute helpers run SQL on a connection the caller supplies
 * and turn results into row-by-column arrays through SQLUtils; executeQuery, executeUpdate and
 * executeCommand close the statements they create, and none of the helpers closes the connection.
 */
package za.co.galdafen.datamanager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericObjectPool;

import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.StringEncryptor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Singleton obtained through getInstance; DataManager hands this same object to JMX as the managed
 * bean and to OSGi as a service.
 */
public class ConnectionManager
    implements ConnectionManagerMBean
{
    /**
     * Pool name used both to register the pool with the PoolingDriver and in the dbcp URL that
     * createReadOnlyConnection opens, so the two must match.
     */
    private final static String DBPOOL = "dbpool";
    private final static String CONNECTIONPOOL_MINIDLECONNECTIONS = "connectionpool.minidleconnections";
    private final static String CONNECTIONPOOL_MAXIDLECONNECTIONS = "connectionpool.maxidleconnections";
    private final static String DATABASE_URL = "database.url";
    /**
     * Settings key whose value is an encrypted password; start passes it through
     * StringEncryptor.decrypt before use.
     */
    private final static String DATABASE_PASSWORD = "Cache.passwordhash";
    private final static String DATABASE_USER = "Cache.userName";
    private final static String DATABASE_NAME = "database.name";
    private final static String DRIVER_CLASSNAME = "Cache.LocalServerDriver";
    
    private static Logger logger = Logger.getLogger(ConnectionManager.class.getName());
    
    private static ConnectionManager instance;
    private Settings settings;
    private PoolingDriver poolDriver;
    private int maximumIdleConnections;
    private int minimumIdleConnections;
    private String databaseURL;
    private String userName;
    private String pwd;
    private GenericObjectPool connectionPool;
    /**
     * Only the write lock is ever taken, so start and shutdown exclude each other; the connection
     * and execute methods take no lock.
     */
    private ReentrantReadWriteLock controlLock = new ReentrantReadWriteLock();
    /**
     * Volatile so a start on one thread is seen by the others; start returns early while this is
     * true, which is why a restart must shut down first.
     */
    private transient volatile boolean running;

    private ConnectionManager()
    {
        super();
    }
    
    /**
     * Borrows from the pool that start registered, through the dbcp pooling URL; the pool factory
     * hands out read-only connections with auto-commit off, and the isolation is set again here.
     * Closing the returned connection gives it back to the pool.
     */
    public Connection createReadOnlyConnection() throws SQLException
    {
        Connection connection = DriverManager.getConnection("jdbc:apache:commons:dbcp:" + DBPOOL, userName, pwd);
        
        connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

        return connection;
    }
    
    public Connection createConnection() throws SQLException
    {
        return createNonPooledConnection(Connection.TRANSACTION_READ_COMMITTED);
    }
    
    public Connection createConnection(String database) throws SQLException
    {
        return createNonPooledConnection(database, Connection.TRANSACTION_READ_COMMITTED);
    }
    
    /**
     * Reads the database.name setting, so start must have stored the settings first; otherwise
     * settings is null and this throws a NullPointerException.
     */
    public Connection createNonPooledConnection(int isolationLevel) throws SQLException
    {
        return createNonPooledConnection(settings.getString(DATABASE_NAME, null), isolationLevel);
    }
    
    public Connection createNonPooledConnection(String database, int isolationLevel) throws SQLException
    {
        String databaseUrl = getJdbcUrl(database);
        Connection connection = null;
        
        // Retry once if the first connection attempt fails
        try
        {
            connection = DriverManager.getConnection(databaseUrl, userName, pwd);
        }
        catch (SQLException se)
        {
            // A second failure is not caught, so its SQLException reaches the caller and the first
            // exception is lost.
            connection = DriverManager.getConnection(databaseUrl, userName, pwd);
        }
        
        // With auto-commit off, the caller must commit or roll back and must close the connection.
        connection.setAutoCommit(false);
        
        connection.setTransactionIsolation(isolationLevel);
        
        return connection;
    }
    
    private String getJdbcUrl(String database)
    {
        return settings.getString(DATABASE_URL, settings.getString("Cache.LocalServerAlias", "jdbc:postgresql://localhost:5432") + "/<dbname>").replace("<dbname>", Utils.toNonNullString(database)); 
    }
    
    /**
     * Lazily creates the single instance under the class lock; the instance does nothing until
     * start is called.
     */
    public static synchronized ConnectionManager getInstance()
    {
        if (instance == null)
            instance = new ConnectionManager();
        
        return instance;
    }
    
    /**
     * Loads the configured driver class (default org.postgresql.Driver) and then the dbcp
     * PoolingDriver by name; returns false at the first class that is missing, after logging it.
     */
    private boolean loadDatabaseDrivers()
    {
        String driverName = settings.getString(DRIVER_CLASSNAME, "org.postgresql.Driver");
        
        try
        {
            logger.info("Loading Database Driver : " + driverName);
            Class.forName(driverName);
            String poolingDriverName = "org.apache.commons.dbcp.PoolingDriver";
            logger.info("Loading Pool Driver : " + poolingDriverName);
            Class.forName(poolingDriverName);
            return true;
        }
        catch (ClassNotFoundException e)
        {
            LogUtils.logException(e);
            return false;
        }
    }
    
    /**
     * Reuses the settings from an earlier start; on a fresh instance they are null, so this
     * returns false.
     */
    public boolean start()
    {
        return start(settings);
    }
    
    public boolean start(Settings settings)
    {
        // Stored before the lock and the running check, so the settings are replaced even when the
        // call then returns early.
        this.settings = settings;
        
        try
        {
            controlLock.writeLock().lockInterruptibly();
        }
        catch (InterruptedException e)
        {
            logger.warning("Connection Manager startup was interrupted");
             
            return false;
        }
        
        try
        {
            // A second start while running keeps the existing pool and reports success; new
            // settings take effect only after shutdown.
            if (running)
            {
                logger.warning("Connection Manager allready running");
             
                return true;
            }
            
            if (settings == null)
            {
                return false;
            }
            
            if (!loadDatabaseDrivers())
                return false;
        
            logger.info("Creating Database Connection Pool");
            
            maximumIdleConnections = settings.getInt(CONNECTIONPOOL_MAXIDLECONNECTIONS, 3);
            minimumIdleConnections = settings.getInt(CONNECTIONPOOL_MINIDLECONNECTIONS, 1);
            // The pool is created without a factory; constructing the PoolableConnectionFactory
            // below installs that factory into the pool, which is why the factory object is not
            // kept.
            connectionPool = new GenericObjectPool(null);
            connectionPool.setMaxIdle(maximumIdleConnections);
            connectionPool.setMinIdle(minimumIdleConnections);
            // WHEN_EXHAUSTED_GROW makes the pool open extra connections instead of blocking when
            // all of them are borrowed; only the idle bounds are configured, with defaults of 1
            // minimum and 3 maximum.
            connectionPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_GROW);
            databaseURL = getJdbcUrl(settings.getString(DATABASE_NAME, null));
            userName = settings.getString(DATABASE_USER, settings.getString(DATABASE_USER, "sa"));
            pwd = StringEncryptor.decrypt(settings.getString(DATABASE_PASSWORD, settings.getString(DATABASE_PASSWORD, "NQeSbF3aDGpW65QtVMrjvt==")));
            
            // Create Connection Factory
            DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(databaseURL, userName, pwd);
            
            // Create PoolableConnection Factory containing a link to the Connection Factory
            new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, true, false, Connection.TRANSACTION_READ_UNCOMMITTED);
            
            // Create Driver
            poolDriver = new PoolingDriver();
        
            // Register Pool
            poolDriver.registerPool(DBPOOL, connectionPool);
        
            // Set only after the pool is registered, so an early return or an exception leaves the
            // manager stopped.
            running = true;
        }
        finally
        {
            controlLock.writeLock().unlock();
        }

        return true;
    }
    
    /**
     * Closes the pool if a driver was ever created; running is cleared in the finally block even
     * when closing fails, so a later start builds a new pool.
     */
    public void shutdown()
    {
        try
        {
            controlLock.writeLock().lockInterruptibly();
        }
        catch (InterruptedException e)
        {
            logger.warning("Connection Manager shutdown was interrupted");
             
            return;
        }
        try
        {
            logger.info("Shutting down the Connection Manager");

            if (poolDriver != null)
            {
                logger.info("Closing Database Connection Pools");        
            
                try
                {
                    poolDriver.closePool(DBPOOL);
                }
                catch (SQLException e)
                {
                    logger.severe("Failed to close the Database Pools");
                    LogUtils.logException(e);
                }
            }
        }
        finally
        {
            running = false;
            controlLock.writeLock().unlock();
        }
    }
    
    public Object[][] executeQuery(Connection connection, String command)
        throws SQLException
    {
        return executeQuery(connection, command, 0);
    }
    
    /**
     * Builds a forward-only, read-only statement, and a fetchSize of 0 or less keeps the driver's
     * default. Errors while closing the result set and statement are ignored, so they cannot
     * replace the query's result or its exception.
     */
    public Object[][] executeQuery(Connection connection, String command, int fetchSize)
        throws SQLException
    {
        logger.finer(command);
        Object[][] result = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try
        {
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setFetchDirection(ResultSet.FETCH_FORWARD);
            if (fetchSize > 0)
                statement.setFetchSize(fetchSize);
            resultSet = statement.executeQuery(command);
            result = SQLUtils.resultToArray(resultSet);
        }
        finally
        {
            if (resultSet != null)
            {
                try
                {
                    resultSet.close();
                }
                catch (SQLException e)
                {
                }
            }

            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (SQLException e)
                {
                }
            }
        }

        return result;
    }
    
    /**
     * Returns the first column of the first row, or null when the query yields no rows; for SELECT
     * COUNT(*) this is the single count cell.
     */
    public Object executeScalar(Connection connection, String command)
        throws SQLException
    {
        Object result = null;
        Object[][] indexers = null;

        indexers = executeQuery(connection, command);
        
        if (indexers.length > 0)
            result = indexers[0][0];

        return result;
    }
    
    /**
     * Runs VALUES GENERATE_UUID() as a scalar query, so that function must exist in the connected
     * database, and converts the cell with SQLUtils.fieldToString.
     */
    public String generateUUID(Connection connection) throws SQLException
    {
        return SQLUtils.fieldToString(executeScalar(connection, "VALUES GENERATE_UUID()"));
    }
    
    /**
     * Runs the update and then returns the first column of each generated-key row, or an empty
     * array when the driver gives no key result set; the statement stays open for the caller.
     */
    public Object[] executePreparedStatement(Connection connection, PreparedStatement statement) throws SQLException
    {
        Object[] result = null;
        
        logger.fine(statement.toString());
        
        int count = statement.executeUpdate();
        
        logger.finer(String.format("%d rows updated", count));

        ResultSet resultSet = statement.getGeneratedKeys();
        if (resultSet != null)
        {
            Object[][] rows = SQLUtils.resultToArray(resultSet);
            result = new Object[rows.length];
            
            for (int rowIndex = 0; rowIndex < rows.length; rowIndex++)
            {
                result[rowIndex] = rows[rowIndex][0];
            }
            
            resultSet.close();
        }
        
        return result == null ? new Object[0] : result;
    }
    
    /**
     * Returns every row of the prepared query; the statement is left for the caller to close.
     */
    public Object[][] executePreparedQuery(Connection connection, PreparedStatement statement) throws SQLException
    {
        logger.fine(statement.toString());
        
        return SQLUtils.resultToArray(statement.executeQuery());
    }
    
    
    public Object[] executeUpdate(Connection connection, String command)
        throws SQLException
    {
        Object[] result = null;
        Statement statement = null;
        ResultSet resultSet = null;
        
        logger.finer(command);

        try
        {
            statement = connection.createStatement();
            
            // The regex must match the whole command: INSERT INTO, any text, then RETURNING and a
            // single word at the very end, in any letter case. INSERT INTO t (a) VALUES (1)
            // RETURNING id runs as a query and returns the id values, while RETURNING id, name or
            // a trailing semicolon does not match, so that command runs as a plain update and
            // returns an empty array.
            if (command.matches("(?i)INSERT INTO .*?\\s+RETURNING\\s+\\w+"))
                resultSet = statement.executeQuery(command);
            else
               statement.executeUpdate(command);
            
            if (resultSet != null)
            {
                Object[][] rows = SQLUtils.resultToArray(resultSet);
                result = new Object[rows.length];
                
                for (int rowIndex = 0; rowIndex < rows.length; rowIndex++)
                {
                    result[rowIndex] = rows[rowIndex][0];
                }
                
                resultSet.close();
            }
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
        
        return result == null ? new Object[0] : result;
    }
    
    /**
     * Runs a statement that yields only an update count; unlike executeQuery, this method logs a
     * failure to close the statement.
     */
    public void executeCommand(Connection connection, String command)
        throws SQLException
    {
        logger.finer(command);
        Statement statement = null;
        
        try
        {
            statement = connection.createStatement();
            int count = statement.executeUpdate(command);
            logger.finer(String.format("%d rows updated", count));
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (SQLException e)
                {
                    LogUtils.logException(e);
                }
            }
        }
    }
    
    /**
     * Static, so it works without a started instance; the SQL is logged at fine level before it is
     * prepared.
     */
    public static PreparedStatement createPreparedStatement(Connection connection, String command)
        throws SQLException
    {
        logger.fine(command);
        
        return connection.prepareStatement(command);
    }

    /**
     * True when the scalar result, read as an int, is above zero, so the SQL should return a count
     * or a flag; a count of 0 gives false.
     */
    public boolean exists(Connection connection, String sql) throws SQLException
    {
        return SQLUtils.fieldToInt(executeScalar(connection, sql)) > 0;
    }
    
	/**
	 * Builds the sequence name from the lowercased context plus _seq (Invoice gives invoice_seq),
	 * passes Pg_GetParameter and that name to Strings.formatString, and reads the resulting
	 * query's scalar as a long.
	 */
	public long getNextNumber(String context, Connection connection) throws SQLException
	{
		return SQLUtils.fieldToLong(executeScalar(connection, Strings.formatString("Pg_GetParameter", context.toLowerCase() + "_seq")));
	}
	
	public int getMaximumIdleConnections()
    {
        return maximumIdleConnections;
    }

    public int getMinimumIdleConnections()
    {
        return minimumIdleConnections;
    }

    public String getDatabaseURL()
    {
        return databaseURL;
    }

    public String getUserName()
    {
        return userName;
    }

	/**
	 * Zero before the first start, because no pool exists yet.
	 */
	public int getActiveConnectionCount()
    {
        return connectionPool == null ? 0 : connectionPool.getNumActive();
    }

	public int getIdleConnectionCount()
    {
        return connectionPool == null ? 0 : connectionPool.getNumIdle();
    }
	
	/**
	 * Works like createNonPooledConnection but the connection is read-only and read-uncommitted,
	 * with auto-commit still off.
	 */
	public Connection createNonPooledReadOnlyConnection(String database) throws SQLException
    {
        Connection connection = createNonPooledConnection(database, Connection.TRANSACTION_READ_UNCOMMITTED);
        connection.setReadOnly(true);
        return connection;
    }
}
