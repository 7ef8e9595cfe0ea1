package za.co.galdafen.services.messaging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adapter interface used for converting a data model repository to
 * an sql enabled one
 *
 * @param <T> the generic type
 */
public interface SqlRepositoryAdapter<T> {
	
	/**
	 * Execute query.
	 *
	 * @param sql sql statement to execute
	 * @return Object[][]
	 * @throws Exception the exception
	 */
	Object[][] executeQuery(String sql) throws Exception;

	/**
	 * Execute command.
	 * 		
	 * @param sql sql statement to execute
	 * @throws Exception the exception
	 */
	void executeCommand(String sql) throws Exception;

	/**
	 * Execute prepared query.
	 *
	 * @param ps PreparedStatement to execute
	 * @return Object[][]
	 * @throws Exception the exception
	 */
	public Object[][] executePreparedQuery(PreparedStatement ps) throws Exception;

	/**
	 * Execute prepared command.
	 * 		
	 * @param ps PreparedStatement to execute
	 * @return Object identifying the SQL command successfully executed
	 * @throws Exception the exception
	 */
	public Object executePreparedCommand(PreparedStatement ps) throws Exception;

	/**
	 * Generate PreparedStatement from a given SQL statement.
	 *
	 * @param sql the sql
	 * @return made {@link PreparedStatement}
	 */
	PreparedStatement getStatement(String sql);

	/**
	 * Generate a database connection.
	 * 
	 * @return made database {@link Connection}
	 * @throws SQLException the sQL exception
	 */
	Connection getConnection() throws SQLException;

	/**
	 * Close an existing {@link Connection} to a db.
	 *
	 * @param connection the {@link Connection} to close
	 * @throws SQLException the sQL exception
	 */
	void closeConnection(Connection connection) throws SQLException;
	
	/**
	 * Generate PreparedStatement.
	 *
	 * @param sql the sql
	 * @param where the where
	 * @return made {@link PreparedStatement}
	 */
	PreparedStatement getStatement(String sql, String where);
}
