package za.co.pelvito.postgres;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * JDBC helpers for PostgreSQL. The connection properties are the driver's own "user" and
 * "password" plus {@link #PGJDBCURL} for the database URL.
 */
public final class PGUtil {

  public static final String user = "user";
  public static final String password = "password";
  public static final String PGJDBCURL = "za.co.pelvito.postgres.jdbcURL";

  private PGUtil() {
  }

  public static Connection GetConnection(Properties props) throws PGException {
    String url = props.getProperty(PGJDBCURL);
    if (url == null)
      throw new PGException("No JDBC URL given (" + PGJDBCURL + ")");
    Properties driverProps = new Properties();
    // Every property except PGJDBCURL, such as user and password, is passed to the driver.
    for (String name : props.stringPropertyNames())
      if (!PGJDBCURL.equals(name))
        driverProps.setProperty(name, props.getProperty(name));
    try {
      return DriverManager.getConnection(url, driverProps);
    } catch (SQLException e) {
      throw new PGException("Unable to connect to " + url, e);
    }
  }

  /**
   * Runs one SQL statement. Returns its result set, or null for a statement that returns none.
   */
  public static ResultSet Execute(Connection connection, String sql) throws PGException {
    try {
      // The statement stays open because the returned result set belongs to it; closing it is left
      // to the caller.
      Statement statement = connection.createStatement();
      // execute is true only when the first result is a result set; update counts give null.
      return statement.execute(sql) ? statement.getResultSet() : null;
    } catch (SQLException e) {
      throw new PGException("Unable to execute: " + sql, e);
    }
  }
}
