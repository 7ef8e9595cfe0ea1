/*
 * Wraps one JDBC connection, opened lazily from a URL, user and password, together with a cache of
 * prepared statements keyed by their SQL text. Callers prepare through getStatement, run through
 * execute or executeQuery, and bracket transactions with start followed by commit or rollback;
 * release rolls back anything still open. When a statement or the probe query fails,
 * connectionReset closes the connection, drops it and empties the statement cache, so the next
 * getConnection opens a fresh one. The connection and cache are mutable and unsynchronized; the
 * pool in this package lends an idle instance out by taking it off its idle queues.
 */
package za.co.pelvito.base.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.sql.DataSource;

import za.co.pelvito.IConfig;
import za.co.pelvito.base.BaseException;
import za.co.pelvito.util.Log;

/**
 * A single sql connection with a cache of prepared statements.
 */
public class SQLDataSource implements DataSource {

    /**
     * Configuration keys read by the IConfig constructor; the pool also uses the JDBC URL key to
     * group sources by database.
     */
    public static final String SQLBASE_USER = "za.co.pelvito.base.sql.SQLBase.user";
    public static final String SQLBASE_PASSWORD = "za.co.pelvito.base.sql.SQLBase.password";
    public static final String SQLBASE_JDBC_URL = "za.co.pelvito.base.sql.SQLBase.jdbcURL";

    protected final String url;
    protected final String usr;
    protected final String pwd;
    /**
     * Null until the first getConnection, and set back to null by connectionReset.
     */
    protected Connection connection;

    /**
     * Holds only statements prepared on the current connection, because connectionReset clears it
     * whenever that connection is dropped.
     */
    protected HashMap<Object, PreparedStatement> statements = new HashMap<Object, PreparedStatement>();

    // =========================================================================>
    // Properties
    // =========================================================================>

    public SQLDataSource(IConfig config) {
        url = config.get(SQLBASE_JDBC_URL);
        usr = config.get(SQLBASE_USER);
        pwd = config.get(SQLBASE_PASSWORD);
    }

    public SQLDataSource(String url, String usr, String pwd) {
        this.url = url;
        this.usr = usr;
        this.pwd = pwd;
    }

    // =========================================================================>
    // DataSource Methods
    // =========================================================================>

    public SQLDataSource getThreadLocalDataSource() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Connection getConnection() throws BaseException {
        // Opens the connection only on first use or after a reset, then returns the same one on
        // every call; a connect failure surfaces as a BaseException with an empty message and the
        // SQLException as its cause.
        if (connection == null)
            try {
                connection = DriverManager.getConnection(url, usr, pwd);
            } catch (SQLException ex) {
                throw new BaseException("", ex);
            }

        return connection;
    }

    /**
     * On failure the connection is probed with a trivial query and reset if it no longer answers,
     * then the original exception is rethrown so the caller still sees it. After a reset the
     * caller's statement belongs to a closed connection and has to be fetched again through
     * getStatement.
     */
    public boolean execute(PreparedStatement statement) throws SQLException {
        try {
            return statement.execute();
        } catch (SQLException ex) {
            if (!connectionOK())
                connectionReset();
            throw ex;
        }
    }

    /**
     * Same recovery as execute, but returns the ResultSet of a query.
     */
    public ResultSet executeQuery(PreparedStatement statement) throws SQLException {
        try {
            return statement.executeQuery();
        } catch (SQLException ex) {
            if (!connectionOK())
                connectionReset();
            throw ex;
        }
    }

    /**
     * With auto-commit off, later statements on this connection form one transaction until commit
     * or rollback, each of which turns auto-commit back on.
     */
    public void start() throws BaseException {
        try {
            getConnection().setAutoCommit(false);
        } catch (SQLException ex) {
            throw new BaseException("SQLBase: Unable to set auto commit for the current connection!", ex);
        }
    }

    /**
     * Commits, then restores auto-commit; a failure in either step is wrapped in a BaseException.
     */
    public void commit() throws BaseException {
        try {
            getConnection().commit();
            getConnection().setAutoCommit(true);
        } catch (SQLException ex) {
            throw new BaseException("SQLBase: Unable to commit the current transaction!", ex);
        }
    }

    public void rollback() throws BaseException {
        try {
            getConnection().rollback();
            getConnection().setAutoCommit(true);
        } catch (SQLException ex) {
            throw new BaseException("SQLBase: Unable to rollback the current transaction!", ex);
        }
    }

    /**
     * The pool calls this before a source returns to its idle queues. Auto-commit being off means
     * start was called without a matching commit or rollback, so the open transaction is
     * discarded; a SQLException here leads to a reset instead of passing on a connection in an
     * unknown state.
     */
    public void release() {
        try {
            // Roll back any open transaction
            if (!getConnection().getAutoCommit())
                rollback();
        } catch (SQLException ex) {
            // Kill the connection and move on.
            connectionReset();
            Log.Finest("SQLDataSource.release - " + this + ": Failure during release. Abandoning sql connection and replacing it with a new one.");
        }
    }

    // =========================================================================>
    // Query Methods
    // =========================================================================>

    public HashMap<Object, PreparedStatement> getStatements() throws BaseException {
        return statements;
    }

    /**
     * Looks only in the cache and returns null when the SQL has not been cached; it never
     * prepares.
     */
    public PreparedStatement getCachedStatement(String sql) throws BaseException {
        return getStatements().get(sql);
    }

    /**
     * The probe comes first so a dead connection and its cached statements are discarded before
     * lookup. On a miss the statement is prepared and kept only if its SQL contains a '?' and the
     * driver reports at least one parameter, or it equals one fixed query string; other statements
     * are returned uncached and prepared anew on each call.
     */
    public PreparedStatement getStatement(String sql) throws BaseException {
        // Check that the connection is alive
        if (!connectionOK())
            connectionReset();
        PreparedStatement statement = getStatements().get(sql);
        if (statement == null) {
            statement = createStatement(sql);
            try {
                if ((sql.contains("?") && statement.getParameterMetaData().getParameterCount() > 0) || sql.equals("select reaktor.nextID() as nextkey"))
                    getStatements().put(sql, statement);
            } catch (SQLException ex) {
                throw new BaseException("SQLDataSource: Unable to cache statement: " + sql, ex);
            }
        }
        return statement;
    }

    private PreparedStatement createStatement(String sql) throws BaseException {
        try {
            // A read-only, forward-only cursor.
            return getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        } catch (Exception ex) {
            throw new BaseException("SQLDataSource: Unable to prepare statement: " + sql, ex);
        }
    }

    /**
     * Closes the statement when not null and returns null, so a caller can clear its own reference
     * in the same assignment; the cache is left untouched.
     */
    public PreparedStatement closeStatement(Statement statement) throws BaseException {
        try {
            if (statement != null)
                statement.close();
            return null;
        } catch (Exception ex) {
            throw new BaseException("SQLDataSource: Unable to close statement: " + statement, ex);
        }
    }

    // ****************************************************************************
    // Protected methods
    // ****************************************************************************

    protected boolean connectionOK() {
        // Check that an open connection still responds
        if (connection != null) {
            // A null connection counts as OK because getConnection opens one on demand; only an
            // open connection whose probe throws reports false.
            try (Statement probe = connection.createStatement()) {
                // The probe statement is closed as soon as the check ends.
                probe.execute("select 1");
            } catch (SQLException sqlx) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each step swallows its own SQLException so the connection is dropped and the cache emptied
     * even when rollback or close fails.
     */
    protected void connectionReset() {
        // Close the connection.
        System.out.println("Connection reset");
        if (connection != null)
            try {
                connection.rollback();
            } catch (SQLException sqlx) {}
        if (connection != null)
            try {
                connection.close();
            } catch (SQLException sqlx) {}
        connection = null;
        // Cached statements belong to the dropped connection, so none may be reused on the next
        // one.
        statements.clear();
    }

    // =========================================================================>
    // DataSource Methods
    // =========================================================================>

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // None of the remaining DataSource methods is implemented; each throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String toString() {
        // Shows identity hash, URL and user; the password is left out.
        return "@" + Integer.toHexString(hashCode()) + ", URL: " + url + ", User:" + usr;
    }
}
