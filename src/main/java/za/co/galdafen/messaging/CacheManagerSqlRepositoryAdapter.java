/*
 * Routes the messaging SQL repository calls to CacheManager. Plain query and command calls each
 * open their own connection and close it afterwards. Prepared statements are fetched by key from
 * CacheManager and run without a connection being passed.
 */
package za.co.galdafen.messaging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.services.Strings;
import za.co.galdafen.services.messaging.SqlRepositoryAdapter;

/**
 * An implementation of {@link SqlRepositoryAdapter} using the {@link CacheManager} to access sql data
 */
public class CacheManagerSqlRepositoryAdapter implements SqlRepositoryAdapter<Void> {

    @Override
    public final Connection getConnection() throws SQLException {
        return CacheManager.createConnection();
    }

    @Override
    public final void closeConnection(Connection connection) throws SQLException {
        // Null is accepted, so callers can close without checking first.
        if (connection != null)
            connection.close();
    }

    @Override
    public final Object[][] executeQuery(String query) throws Exception {
        Connection connection = getConnection();
        try {
            return CacheManager.executeQuery(connection, query);
        } finally {
            closeConnection(connection);
        }
    }


    @Override
    public void executeCommand(String command) throws Exception {
        Connection connection = getConnection();
        try {
            CacheManager.executeCommand(connection, command);
        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public Object[][] executePreparedQuery(PreparedStatement statement) throws Exception {
        return CacheManager.executePreparedQuery(statement);
    }

    @Override
    public Object executePreparedCommand(PreparedStatement statement) throws Exception {
        return CacheManager.executePreparedCommand(statement);
    }

    @Override
    public PreparedStatement getStatement(String key) {
        // The key serves both as the lookup for the SQL text in Strings and as the cache key for
        // the prepared statement.
        return getStatement(key, Strings.getString(key));
    }

    @Override
    public PreparedStatement getStatement(String key, String statement) {
        return CacheManager.getPreparedStatement(key, statement);
    }
}
