/*
 * Provides database access for cached lists. startup loads the JDBC driver named in Parameters,
 * builds a DBCP object pool registered under a pool name, and borrows a shared default connection
 * from that pool. Query and command methods that use the default connection hand their work to a
 * single-thread executor and block on the Future, so statements on that connection run one at a
 * time; calls that pass any other connection run directly on the caller's thread.
 * getDefaultConnection reopens the default connection when it is missing, closed or fails
 * validation, unless the shutdown flag is set. startup must run before other calls, because the
 * executor and the pool are only created there.
 */
package za.co.galdafen.cache;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericObjectPool;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.StringEncryptor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public final class CacheManager {

    /**
     * Key under which the pool is registered with the PoolingDriver. createDefaultConnection
     * builds its JDBC URL from the same key, so the two must stay identical.
     */
    private static final String GALDAFEN_DBPOOL = "galdafen.dbpool";

    public static final String DB_ENGINE_POSTGRES = "postgres";
    
    private static Logger logger = Logger.getLogger(CacheManager.class.getName());
    /**
     * Appended to the alias as the database name. setServerNumber only accepts a non-null value
     * while no default connection exists.
     */
    private static String serverNumber;
    private static String databaseEngine;
    private static PoolingDriver poolDriver;
    /**
     * Shared connection borrowed from the pool. Several methods compare a connection to it by
     * identity to decide whether work must go through the executor.
     */
    private static Connection defaultConnection = null;    
    /**
     * Per-thread map from a caller-chosen statement name to its PreparedStatement;
     * getPreparedStatement fills it.
     */
    private static final ThreadLocalFactory<Map<String, PreparedStatement>> stmtCacheFactory = new ThreadLocalFactory<Map<String, PreparedStatement>>() {
        @Override
        protected void cleanup(Map<String, PreparedStatement> stmtCache) {
            if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Cleaning up statements");
            }
            for (PreparedStatement stmt : stmtCache.values()) {
                try {
                    if (stmt != null && !stmt.isClosed()) {
                        stmt.close();
                    }
                } catch (Exception e) {
                    LogUtils.logThrowable(Level.WARNING, e);
                }
            }
        }

        @Override
        protected Map<String, PreparedStatement> initialValue() {
            return new HashMap<String, PreparedStatement>();
        }
    };
    /**
     * Pool of physical connections; its live count is logged when connections are created or
     * closed.
     */
    private static GenericObjectPool connectionPool;
    /**
     * Starts true, so getDefaultConnection returns null until startup clears it.
     */
    private static AtomicBoolean shutdown = new AtomicBoolean(true);
    private static PoolableConnectionFactory poolableConnectionFactory;
    // All work on the default connection runs on this single thread
    private static ExecutorService executor = null;

    /**
     * Loads the driver, builds the pool, clears the shutdown flag, resets the statement cache,
     * then creates the executor and the default connection only if they don't exist yet. The pool
     * must exist before createDefaultConnection, which connects through the pool's URL. It always
     * returns true; any failure surfaces as an exception.
     */
    public static synchronized boolean startup() throws ClassNotFoundException, SQLException {

        //Load the driver
        String driverName = getDriverName();

        databaseEngine = Parameters.getString("Cache.DatabaseEngine", DB_ENGINE_POSTGRES);

        if (logger.isLoggable(Level.INFO)) {
                logger.info("Loading JDBC Driver : " + driverName);
        }

        // Loading the class registers the driver with DriverManager; a class missing from the
        // classpath throws ClassNotFoundException.
        Class.forName(driverName);

        //Create Connection Factory
        createConnectionPool();

        // Cleared before the default connection is made, because getDefaultConnection refuses to
        // hand out or reconnect a connection while the flag is set.
        shutdown.set(false);
        
        stmtCacheFactory.reset();

        // shutdown never stops the executor, so a restart after shutdown reuses the same worker
        // thread.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        
        if (defaultConnection == null) {
            createDefaultConnection();
        }

        return true;
    }

    /**
     * Builds the pool without a factory at first. The PoolableConnectionFactory constructor
     * attaches itself to the pool. Pooled connections are validated with "SELECT true", are not
     * read-only, use auto-commit and use read-committed isolation. Between one and three idle
     * connections are kept, and when every connection is in use the pool grows instead of
     * blocking.
     */
    private static void createConnectionPool() {
        
        connectionPool = new GenericObjectPool(null);
        connectionPool.setMaxIdle(3);
        connectionPool.setMinIdle(1);
        connectionPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_GROW);
        
        //Create a Connection Factory
        String userName = Parameters.getString("Cache.userName", "sa");
        // The stored value is decrypted before use; the literal default applies only when the
        // parameter is absent.
        String password = StringEncryptor.decrypt(Parameters.getString("Cache.passwordhash", "NQvRyN0fBFmF65IeGMfpop===="));
        DriverManagerConnectionFactory cpf = new DriverManagerConnectionFactory(getDBAlias(), userName, password);
        poolableConnectionFactory = new PoolableConnectionFactory(cpf, connectionPool, null, "SELECT true", false, true, Connection.TRANSACTION_READ_COMMITTED);
        poolDriver = new PoolingDriver();
        // After registration, DriverManager can reach this pool through the URL prefix
        // "jdbc:apache:commons:dbcp:" followed by the pool key.
        poolDriver.registerPool(GALDAFEN_DBPOOL, connectionPool);

    }

    public static String getDriverName() {
        return Parameters.getString("Cache.LocalServerDriver", "org.postgresql.Driver");
    }

    public static Connection createConnection() throws SQLException {
        return createConnection(getServerNumber());
    }

    public static Connection createConnection(boolean autoCommit) throws SQLException {
        return createConnection(getServerNumber(), autoCommit);
    }

    public static Connection createConnection(String serverNum) throws SQLException {
        return createConnection(serverNum, true);
    }
    
    /**
     * Opens a standalone connection to the server's database without going through the pool. The
     * caller owns it and must close it. Because it is never the default connection, every method
     * that receives it runs its work on the caller's thread. The first connection failure is
     * logged and the attempt is made once more.
     */
    private static Connection createConnection(String serverNum, boolean autoCommit) throws SQLException {

        Connection connection = null;
        String alias = getDBAlias(serverNum);
        logger.info("Creating Connection. Alias = " + alias);

        String userName = Parameters.getString("Cache.userName", "sa");
        String password = StringEncryptor.decrypt(Parameters.getString("Cache.passwordhash", "NQeSbF3aDGpW65QtVMrjvt=="));

        try {
            connection = DriverManager.getConnection(alias, userName, password);
        } catch (Exception e) {
            LogUtils.logThrowable(Level.WARNING, e);
            // A second failure is not caught, so its SQLException reaches the caller.
            connection = DriverManager.getConnection(alias, userName, password);
        }
        
        // Uses the same isolation level as pooled connections, so both kinds of connection see
        // committed data in the same way.
        connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        connection.setAutoCommit(autoCommit);
        return connection;
    }

    /**
     * Borrows a connection from the pool through the pooling driver's URL and installs it as the
     * default connection. The log line shows the underlying database alias, not the pool URL. The
     * statement cache is reset afterwards, because prepared statements belong to the connection
     * that prepared them.
     */
    private static void createDefaultConnection() throws SQLException {
        
        //Create Connection
        String alias = "jdbc:apache:commons:dbcp:" + GALDAFEN_DBPOOL;
        if (logger.isLoggable(Level.INFO)) {
                logger.info("Creating Default Connection. Alias = " + getDBAlias());
        }

        String userName = Parameters.getString("Cache.userName", "sa");
        String password = StringEncryptor.decrypt(Parameters.getString("Cache.passwordhash", "NQeSbF3aDGpW65QtVMrjvt=="));

        Connection connection = null;

        // This fails with SQLException if the pool key was never registered, that is, if startup
        // has not run.
        connection = DriverManager.getConnection(alias, userName, password);

        if (logger.isLoggable(Level.INFO)) {
                logger.info(String.format("%d active connections in pool.", connectionPool.getNumActive()));
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Got connection : " + connection);
        }

        connection.setAutoCommit(true);
        defaultConnection = connection;
        
        stmtCacheFactory.reset();

    }

    public static String getDBAlias(String serverNum) {

        String dbAlias = Parameters.getString("Cache.LocalServerAlias", "jdbc:postgresql://localhost");

        if (serverNum != null && serverNum.length() > 0) {
            return dbAlias + '/' + serverNum;
        }

        return dbAlias;

    }

    /**
     * The pool takes this alias when createConnectionPool runs, so a server number only affects
     * pooled connections if it is set before startup.
     */
    public static String getDBAlias() {
        return getDBAlias(serverNumber);
    }

    /**
     * The flag is set first so that getDefaultConnection stops reconnecting while the connection
     * and pool close. The statement factory is shut down before the connection closes.
     * defaultConnection is nulled in finally, even if closing fails, so the next startup creates a
     * fresh one. Always returns false.
     */
    public static synchronized boolean shutdown() throws CacheException {

        shutdown.set(true);
        
        if (logger.isLoggable(Level.FINE)) {
                logger.fine("Cache Manager Shutting Down");
        }
        
        stmtCacheFactory.shutdown();

        try {
            cleanupConnection(defaultConnection);
            closeConnectionPool();
        } catch (SQLException ex) {
            throw new CacheException(ex);
        } finally {
            defaultConnection = null;
        }
        return false;
    }

    /**
     * Does nothing if startup never registered a pool. A failure while closing is logged and not
     * thrown.
     */
    private static void closeConnectionPool() {
        if (poolDriver != null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Closing Database Connection Pools");
            }
            try {
                poolDriver.closePool(GALDAFEN_DBPOOL);
            } catch (SQLException ex) {
                LogUtils.logThrowable(Level.WARNING, ex);
            }
        }
    }

    /**
     * Calling close on a connection borrowed from the pool returns it to the pool, which is why
     * the active count is logged afterwards. A failure in close is logged; only isClosed can throw
     * to the caller.
     */
    private static void cleanupConnection(Connection connection) throws SQLException {
        
        if (connection != null && !connection.isClosed()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Closing connection " + connection);
            }
            try {
                connection.close();
            } catch (SQLException e) {
                LogUtils.logThrowable(Level.WARNING, e);
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("%d active connections in pool.", connectionPool.getNumActive()));
            }
        }
        
    }

    /**
     * Closes every statement while holding the map's lock, then empties the map. A failure on one
     * statement is logged and the rest are still closed.
     */
    private static void cleanupStatements(Map<String, PreparedStatement> stmtCache) {
        if (stmtCache != null) {
            synchronized(stmtCache) {
                for (PreparedStatement stmt : stmtCache.values()) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                        LogUtils.logThrowable(Level.WARNING, e);
                    }
                }
            }
            stmtCache.clear();
        }
    }

    /**
     * Counts the columns that the column list selects from the table, by fetching at most one row
     * on the executor thread. For example, cols "F0,F1" gives 2. An empty table yields 0 because
     * the count is read only after a row is found. On interruption the error is logged and 0 is
     * returned.
     */
    public static int getCachedDataColumns(final String listName, String cols) throws CacheException {
        try {
            final String columns = cols;
            Callable<Integer> task = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    Statement stmt = null;
                    ResultSet rs = null;
                    Connection conn = getDefaultConnection();
                    try {
                        stmt = conn.createStatement();
                        rs = stmt.executeQuery("SELECT " + columns + " FROM " + listName + " LIMIT 1");
                        if (rs.next()) {
                            return rs.getMetaData().getColumnCount();
                        }
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (SQLException ex) {
                                LogUtils.logThrowable(Level.WARNING, ex);
                            }
                        }
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (SQLException ex) {
                                LogUtils.logThrowable(Level.WARNING, ex);
                            }
                        }
                    }
                    return 0;
                }                
            };
            // get blocks the caller until the executor thread finishes. A failure inside the task
            // arrives as ExecutionException, whose cause is attached to the CacheException.
            Future<Integer> future = executor.submit(task);
            return future.get();
        } catch (ExecutionException ex) {
            throw new CacheException("Failed to get Cached " + listName + " Data Columns", ex.getCause());
        } catch (InterruptedException ex) {
            if (logger.isLoggable(Level.WARNING)) {
                LogUtils.logThrowable(Level.WARNING, ex);
            }
        }
        return 0;
    }

    public static int getCachedDataSize(String listName) throws CacheException {
        return getCachedDataSize(listName, (String) null);
    }

    public static int getCachedDataSize(String listName, String beginsWith) throws CacheException {
        return getCachedDataSize(listName, beginsWith, 0);
    }

    /**
     * Counts rows on the executor thread, optionally filtered to values of column F<sortByCol>
     * that start with beginsWith. For example, list "towns", prefix "Ca" and column 1 build SELECT
     * COUNT (*) FROM towns WHERE F1 LIKE E'Ca%'. Returns 0 when interrupted or when no row comes
     * back.
     */
    public static int getCachedDataSize(final String listName, final String beginsWith, final int sortByCol) throws CacheException {
        
        try {
            Callable<Integer> task = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    Statement stmt = null;
                    ResultSet rs = null;
                    Connection conn = getDefaultConnection();
                    try {
                        stmt = conn.createStatement();
                        String sql = "SELECT COUNT (*) FROM " + listName;
                        if (beginsWith != null && beginsWith.length() > 0) {
                            // E'' is PostgreSQL's escape-string syntax, and the trailing % turns
                            // the LIKE into a prefix match.
                            sql += " WHERE F" + sortByCol + " LIKE E'" + SQLUtils.escapeString(beginsWith) + "%'";
                        }
                        rs = stmt.executeQuery(sql);

                        if (rs.next()) {
                            return rs.getInt(1);
                        }
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (SQLException ex) {
                                LogUtils.logThrowable(Level.WARNING, ex);
                            }
                        }
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (SQLException ex) {
                                LogUtils.logThrowable(Level.WARNING, ex);
                            }
                        }
                    }

                    return 0;
                }                
            };
            Future<Integer> future = executor.submit(task);
            return future.get();
        } catch (ExecutionException ex) {
            throw new CacheException("Failed to get Cached " + listName + " Data Size");
        } catch (InterruptedException ex) {
            if (logger.isLoggable(Level.WARNING)) {
                LogUtils.logThrowable(Level.WARNING, ex);
            }
        }

        return 0;

    }

    public static Object[][] getCachedData(String listName, int sortByCol) throws CacheException {
        return getCachedData(listName, "*", sortByCol);
    }

    public static Object[][] getCachedData(String listName, String cols, int sortByCol) throws CacheException {
        return getCachedData(listName, cols, sortByCol, null);
    }

    public static Object[][] getCachedData(String listName, int sortByCol, String beginsWith) throws CacheException {
        return getCachedData(listName, "*", sortByCol, beginsWith);
    }

    /**
     * sortByCol picks the filter column by name (F<sortByCol>) and the ORDER BY column by position
     * in cols. For example, cols "F0,F1,F2" with sortByCol 2 adds ORDER BY F2. With "*", or with
     * an index past the end of the list, no ORDER BY is added and the database's row order stands.
     */
    public static Object[][] getCachedData(String listName, String cols, int sortByCol, String beginsWith) throws CacheException {
        
        String sql = "SELECT " + cols + " FROM " + listName;
            
        if (beginsWith != null && beginsWith.length() > 0) {
            sql += " WHERE F" + sortByCol + " LIKE E'" + SQLUtils.escapeString(beginsWith) + "%'";
        }
        
        if (!cols.equals("*") && sortByCol >= 0) {
            // Entries are not trimmed, so "F0, F1" yields " F1", which SQL still accepts.
            String[] columns = cols.split(",");
            if (columns != null) {
                if (columns.length > sortByCol) {
                    sql += " ORDER BY " + columns[sortByCol];
                }
            }
        }

        return executeQuery(sql);

    }

    /**
     * Splits the items on '|' and places each part verbatim between the commas, so each part must
     * already be a SQL literal. For example, "1|'Cape'" becomes INSERT INTO list VALUES
     * (1,'Cape').
     */
    public static void addToCache(String listName, String items) throws CacheException {
        String[] parts = items.split("\\|");
        String sql = "INSERT INTO " + listName + " VALUES (";
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sql += ",";
            }
            sql += parts[i];
        }
        sql += ")";

        executeCommand(sql);

    }

    /**
     * A statement prepared on the default connection must run on the executor thread, so it is
     * submitted there; any other statement runs on the caller's thread. Returns the value produced
     * by a RETURNING clause, or null. If interrupted, it returns an empty Object[][] instead.
     */
    public static Object executePreparedCommand(final PreparedStatement stmt) throws CacheException {
        
        try {
            if (stmt.getConnection() == defaultConnection) {
                Callable<Object> task = new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        return _executePreparedCommand(stmt);
                    }
                };
                Future<Object> future = executor.submit(task);
                return future.get();
            } else {
                return _executePreparedCommand(stmt);
            }
        } catch (ExecutionException ex) {
            throw new CacheException(ex.getCause());
        } catch (InterruptedException ex) {
            if (logger.isLoggable(Level.INFO)) {
                LogUtils.logThrowable(Level.INFO, ex);
            }
        } catch (Exception ex) {
            throw new CacheException(ex);
        }

        return new Object[][]{};
    }

    /**
     * Chooses between executeQuery and executeUpdate by matching the statement's toString text, so
     * it depends on the driver rendering the SQL there.
     */
    private static Object _executePreparedCommand(PreparedStatement stmt) throws CacheException {
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(stmt.toString());
        }
    
        try {
            ResultSet rs = null;

            // An INSERT with a RETURNING clause yields a result set holding the returned value
            if (stmt.toString().matches("(?is)INSERT INTO .*?\\s+RETURNING\\s+[\\w_]+\\s*")) {
                // matches must cover the whole text. (?is) makes it case-insensitive and lets .
                // span line breaks. It requires the text to start with INSERT INTO and end with
                // RETURNING plus one identifier. "INSERT INTO t VALUES (1) RETURNING id" matches;
                // "... RETURNING id, name" does not, so it is run as an update and null is
                // returned.
                rs = stmt.executeQuery();
            } else {
                stmt.executeUpdate();
            }

            Object result = null;

            if (rs != null && rs.next()) {
                result = rs.getObject(1);
            }

            return result;
        } catch (SQLException sqle) {
            throw new CacheException(Strings.formatString("FailedToExecuteCommand", stmt.toString()), sqle);
        }
    }

    /**
     * Identity test: only the exact default connection object is routed through the executor.
     */
    public static Object executeCommand(Connection conn, String sql) throws CacheException {
        if (conn == defaultConnection) {
            return executeCommand(sql);
        } else {
            return _executeCommand(conn, sql);
        }
    }
    
    /**
     * Runs on whatever thread calls it. Closing the statement in finally also closes any result
     * set it produced. Returns the RETURNING value, or null for every other command.
     */
    private static Object _executeCommand(Connection conn, String sql) throws CacheException {
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(sql);
        }
    
            Statement stmt = null;

            try {
                stmt = conn.createStatement();
                ResultSet rs = null;

                // An INSERT with a RETURNING clause yields a result set holding the returned value
                if (sql.matches("(?is)INSERT INTO .*?\\s+RETURNING\\s+[\\w_]+\\s*")) {
                    rs = stmt.executeQuery(sql);
                } else {
                    stmt.executeUpdate(sql);
                }

                Object result = null;

                if (rs != null && rs.next()) {
                    result = rs.getObject(1);
                }
                return result;
            } catch (SQLException sqle) {
                throw new CacheException(Strings.formatString("FailedToExecuteCommand", sql), sqle);
            } finally {
                
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException sqle) {
                        LogUtils.logThrowable(Level.WARNING, sqle);
                    }
                }
                
            }
    }
    
    /**
     * getDefaultConnection is called inside the task, so any reconnection also happens on the
     * executor thread. Returns null when interrupted.
     */
    public static Object executeCommand(String sql) throws CacheException {
        
        try {
            final String query = sql;
            Callable<Object> task = new Callable<Object>() {
                public Object call() throws Exception {
                    return _executeCommand(getDefaultConnection(), query);
                }
            };
            Future<Object> future = executor.submit(task);
            return future.get();
        } catch (ExecutionException ex) {
            throw new CacheException(ex.getCause());
        } catch (InterruptedException ex) {
            if (logger.isLoggable(Level.WARNING)) {
                LogUtils.logThrowable(Level.WARNING, ex);
            }
        } catch (Exception ex) {
            throw new CacheException(ex);
        }
    
        return null;
    }

    /**
     * Runs the query on the executor thread and returns an empty array if interrupted.
     */
    public static Object[][] executeQuery(String sql) throws CacheException {
        
        try {
            final String query = sql;
            Callable<Object[][]> task = new Callable<Object[][]>() {
                public Object[][] call() throws Exception {
                    return _executeQuery(getDefaultConnection(), query);
                }
            };
            Future<Object[][]> future = executor.submit(task);
            return future.get();
        } catch (ExecutionException ex) {
            throw new CacheException(ex.getCause());
        } catch (InterruptedException ex) {
            if (logger.isLoggable(Level.FINER)) {
                LogUtils.logThrowable(Level.FINER, ex);
            }
        } catch (Exception ex) {
            throw new CacheException(ex);
        }

        return new Object[][]{};

    }
    
    public static Object[][] executeQuery(Connection conn, String sql) throws CacheException {
        if (conn == defaultConnection) {
            return executeQuery(sql);
        } else {
            return _executeQuery(conn, sql);
        }
    }

    /**
     * Runs on the caller's thread. SQLUtils.resultToArray converts the rows before the result set
     * and statement are closed in finally.
     */
    private static Object[][] _executeQuery(Connection conn, String sql) throws CacheException {
        
        logger.finer(sql);
    
        Object[][] result = null;

        Statement stmt = null;
        ResultSet rs = null;

            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                
                result = SQLUtils.resultToArray(rs);

                return result;
            
            } catch (SQLException sqle) {
                throw new CacheException(Strings.formatString("FailedToExecuteQuery", sql), sqle);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException sqle) {
                        LogUtils.logThrowable(Level.WARNING, sqle);
                    }
                }
                                        
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException sqle) {
                        LogUtils.logThrowable(Level.WARNING, sqle);
                    }
                }
            
            }
            
    }
    
    /**
     * Returns the first column of the first row, or null when the query yields no rows. For
     * example, a result of [[42]] gives 42.
     */
    public static Object executeScalar(Connection conn, String sql) throws CacheException {
        Object[][] result = executeQuery(conn, sql);
        if (result.length > 0) {
            return result[0][0];
        }
        return null;
    }

    public static Object executeScalar(String sql) throws CacheException {
        return executeScalar(getDefaultConnection(), sql);
    }

    public static final long getNextNumber(String tableName) throws CacheException {
        return getNextNumber(tableName, getDefaultConnection());
    }

    /**
     * Lowercases the table name and adds "_seq", so "Orders" becomes "orders_seq", then
     * substitutes that into the "Pg_GetParameter" SQL text and converts the scalar result to long.
     */
    public static long getNextNumber(String tableName, Connection conn) throws CacheException {
        return SQLUtils.fieldToLong(executeScalar(conn, Strings.formatString("Pg_GetParameter", tableName.toLowerCase() + "_seq")));
    }

    public static boolean exists(String table, String keyField, String keyValue) throws CacheException {
        return exists(getDefaultConnection(), table, keyField, keyValue);
    }

    /**
     * keyValue is substituted as given, so callers pass an already formatted value, as
     * setParameter does with SQLUtils.valueToParam.
     */
    public static boolean exists(Connection conn, String table, String keyField, String keyValue) throws CacheException {
        return exists(conn, Strings.formatString("CountRecs", table, keyField, keyValue));
    }

    /**
     * The connection is fetched on the caller's thread before submission. Every failure,
     * interruption included, becomes a CacheException.
     */
    public static boolean exists(final String sql) throws CacheException {

        final Connection connection = getDefaultConnection();
        
        try {
            Callable<Boolean> task = new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return _exists(connection, sql);
                }
            };
            Future<Boolean> future = executor.submit(task);
            return future.get();                   
        } catch (ExecutionException ex) {
            throw new CacheException(ex.getCause());
        } catch (Exception ex) {
            throw new CacheException(ex);
        }

    }
    
    public static boolean exists(Connection conn, String sql) throws CacheException {
        if (conn == defaultConnection) {
            return exists(sql);
        } else {
            return _exists(conn, sql);
        }
    }
    
    /**
     * Reads the first column of each row, so the last row decides the result; no rows gives false.
     */
    private static boolean _exists(Connection conn, String sql) throws CacheException {
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(sql);
        }
    
        boolean result = false;

        Statement stmt = null;
        ResultSet rs = null;

            try {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);

                while (rs.next()) {
                    result = rs.getInt(1) > 0;
                }

            } catch (SQLException sqle) {
                CacheException cex = new CacheException(sqle);
                logger.throwing(CacheManager.class.getName(), "exists", cex);
                throw cex;
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException sqle) {
                        LogUtils.logThrowable(Level.WARNING, sqle);
                    }
                }
                                        
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException sqle) {
                        LogUtils.logThrowable(Level.WARNING, sqle);
                    }
                }
            
            }
            
            return result;
            
    }
    
    /**
     * Connections from createConnection(false) need this call to make their changes permanent.
     * Pooled connections and the default connection run in auto-commit mode.
     */
    public static void commit(Connection conn) throws CacheException {
        try {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Committing");
            }
            conn.commit();
        } catch (SQLException ex) {
            throw new CacheException(ex);
        }
    }
    
    /**
     * Returns the shared default connection, not a new one. Closing it makes the next
     * getDefaultConnection open a replacement.
     */
    public static Connection getConnection() throws CacheException {
        return getDefaultConnection();
    }

    /**
     * Null is always accepted. A non-null value is rejected once a default connection exists,
     * because it would no longer match the database that connection uses.
     */
    public static void setServerNumber(String serverNum) throws CacheException {
        Connection defaultConn = defaultConnection;
        if (serverNum != null && defaultConn != null) {
            throw new CacheException("Cannot change Server. Connection already established.");
        }
        serverNumber = serverNum;
    }

    public static String getParameter(String name) throws CacheException {
        String sql = Strings.formatString("GetParameter", name);
        return SQLUtils.fieldToString(executeScalar(getDefaultConnection(), sql));
    }

    /**
     * Checks whether the name is present, then either inserts or updates. The check and the write
     * are two separate calls through the executor.
     */
    public static void setParameter(String name, String value) throws CacheException {

        boolean exists = exists("PARAMETERS", "NAME", SQLUtils.valueToParam(name));

        Object[] params = new Object[]{SQLUtils.valueToParam(name), SQLUtils.valueToParam(value)};

        if (!exists) {
            executeCommand(Strings.formatString("InsertParameter", params));
        } else {
            executeCommand(Strings.formatString("UpdateParameter", params));
        }

    }

    public static String getServerNumber() {
        return serverNumber;
    }
    
    /**
     * Reads the parameter lazily if startup has not already set it.
     */
    public static String getDatabaseEngine() {
        if (databaseEngine == null) {
            databaseEngine = Parameters.getString("Cache.DatabaseEngine", DB_ENGINE_POSTGRES);
        }
        return databaseEngine;
    }

    /**
     * Returns null while shut down, without reconnecting. Otherwise it replaces a connection that
     * is null, closed or fails the factory's "SELECT true" validation. It runs on both caller
     * threads and the executor thread.
     */
    private static Connection getDefaultConnection() throws CacheException {
        Connection conn = shutdown.get() ? null : defaultConnection;
        try {
            if (!shutdown.get() && (conn == null || conn.isClosed() || !poolableConnectionFactory.validateObject(conn))) {
                if (conn != null) {
                    logger.warning("Default connection is closed. Attempting to reconnect");
                }
                createDefaultConnection();
                conn = defaultConnection;
            }
        } catch (SQLException ex) {
            throw new CacheException(ex);
        }                
        return conn;
    }

    /**
     * Opens the default connection first, then looks the name up in the calling thread's cache. A
     * missing or closed statement is prepared on the executor thread and cached. The name alone is
     * the key, so a second call with the same name but different SQL returns the first statement.
     * An SQLException from isClosed is logged, and the statement found is returned.
     */
    public static PreparedStatement getPreparedStatement(String name, final String sql) throws CacheException {

        getDefaultConnection();
        
        Map<String, PreparedStatement> stmtCache = stmtCacheFactory.get();
        // If the factory yields no map, null is returned instead of a statement.
        if (stmtCache == null) {
            return null;
        }
        
        PreparedStatement stmt = stmtCache.get(name);
        
        try {
            if (stmt == null || stmt.isClosed()) {
                try {
                    Callable<PreparedStatement> task = new Callable<PreparedStatement>() {
                          public PreparedStatement call() throws Exception {                    
                            return getDefaultConnection().prepareStatement(sql);
                          }
                    };
                    Future<PreparedStatement> future = executor.submit(task);
                    stmt = future.get();                   
                    
                    stmtCache.put(name, stmt);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Caching statement {0} : {1}", new Object[]{name, sql});
                    }
                    
                } catch (ExecutionException ex) {
                    throw new CacheException(ex.getCause());
                } catch (Exception ex) {
                    throw new CacheException(ex);
                }
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Retrieved cached statement {0} : {1}", new Object[]{name, sql});
                }
            }
        } catch (SQLException ex) {
            LogUtils.logThrowable(logger, Level.WARNING, ex);
        }
        
        return stmt;

    }

    /**
     * Renders bytes as a PostgreSQL expression, decode('<hex>', 'hex'), that yields the raw bytes.
     * Null becomes the SQL keyword NULL, unquoted.
     */
    public static String byteArrayToParam(byte[] digest) {
        
        if (digest == null) {
            return "NULL";
        }
        return "decode('" + Utils.byteArrayToHexString(digest) + "', 'hex')";
    }

    /**
     * Uses the same routing as executePreparedCommand: statements on the default connection go
     * through the executor. Returns an empty array if interrupted.
     */
    public static Object[][] executePreparedQuery(final PreparedStatement stmt) throws CacheException {
        
        try {
            if (stmt.getConnection() == defaultConnection) {
                Callable<Object[][]> task = new Callable<Object[][]>() {
                    @Override
                    public Object[][] call() throws Exception {
                        return _executePreparedQuery(stmt);
                    }
                };
                Future<Object[][]> future = executor.submit(task);
                return future.get();
            } else {
                return _executePreparedQuery(stmt);
            }
        } catch (ExecutionException ex) {
            throw new CacheException(ex.getCause());
        } catch (InterruptedException ex) {
            if (logger.isLoggable(Level.INFO)) {
                LogUtils.logThrowable(Level.INFO, ex);
            }
        } catch (Exception ex) {
            throw new CacheException(ex);
        }

        return new Object[][]{};
    }

    /**
     * Returns the first column of the first row, or null when there are no rows.
     */
    public static Object executePreparedScalar(PreparedStatement stmt) throws CacheException {
        Object[][] result = executePreparedQuery(stmt);    
        if (result.length > 0) {
            return result[0][0];
        }
        return null;
    }

    /**
     * Converts the scalar with SQLUtils.fieldToBoolean, so the statement should yield one value
     * that it can read as true or false.
     */
    public static boolean existsPrepared(PreparedStatement stmt) throws CacheException {
        return SQLUtils.fieldToBoolean(executePreparedScalar(stmt));
    }

    /**
     * Runs on the calling thread. The statement stays open so that it can be reused from the
     * cache; only the result set is closed.
     */
    private static Object[][] _executePreparedQuery(PreparedStatement stmt) throws CacheException {
        Object[][] result = null;

        ResultSet rs = null;

        try {
            rs = stmt.executeQuery();

            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "Executing Prepared Statement : {0}", new Object[]{stmt});
            }

            result = SQLUtils.resultToArray(rs);
        } catch (SQLException sQLException) {
            CacheException ex = new CacheException(Strings.formatString("FailedToExecuteQuery", stmt), sQLException);
            logger.throwing("CacheManager", "executePreparedQuery", ex);
            throw ex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                }
            }
        }
        
        return result;
    }
}
