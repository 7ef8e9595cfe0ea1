/*
 * Sets up the database shared by the datamanager tests. start creates the test schema if it is
 * missing, runs the bundled schema.sql inside it, and starts the ConnectionManager singleton with
 * settings pointing at that same schema. connect then gives plain JDBC connections whose
 * unqualified table names resolve there. start must run before connect or any ConnectionManager
 * use.
 */
package za.co.galdafen.datamanager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import za.co.galdafen.utils.Settings;

/**
 * The test database: galdafen_test on this machine, with the part's schema.sql run in a schema of
 * its own, and the ConnectionManager pointed at it.
 */
final class TestDatabase {

	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/galdafen_test";
	static final String SCHEMA = "found_datamanager_test";

	private TestDatabase() {
	}

	static Connection connect() throws SQLException {
		// currentSchema makes unqualified table names resolve in the test schema, as search_path
		// does in start.
		return DriverManager.getConnection(URL + "?currentSchema=" + SCHEMA, "sa", "");
	}

	static void start() throws Exception {
		Connection connection = DriverManager.getConnection(URL, "sa", "");
		try {
			Statement statement = connection.createStatement();
			statement.execute("CREATE SCHEMA IF NOT EXISTS " + SCHEMA);
			// The tables that schema.sql creates without a schema name land in the test schema.
			statement.execute("SET search_path TO " + SCHEMA);
			// The whole file is sent in one execute call.
			statement.execute(readSchema());
			statement.close();
		} finally {
			connection.close();
		}

		Settings settings = new Settings();
		// The URL keeps the <dbname> marker as it stands; the database name is given separately
		// under database.name.
		settings.putString("database.url", "jdbc:postgresql://127.0.0.1:5432/<dbname>?currentSchema=" + SCHEMA);
		settings.putString("database.name", "galdafen_test");
		settings.putString("Cache.userName", "sa");
		settings.putString("Cache.passwordhash", "");
		// A false return becomes an exception, so setup fails here instead of every test failing
		// later.
		if (!ConnectionManager.getInstance().start(settings)) {
			throw new IllegalStateException("connection manager did not start");
		}
	}

	private static String readSchema() throws IOException {
		InputStream in = TestDatabase.class.getResourceAsStream("/za/co/galdafen/datamanager/sql/schema.sql");
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				text.write(buffer, 0, n);
			}
			// The bytes are decoded only after the whole file is read, so a multi-byte UTF-8
			// character split across two 4096-byte reads stays intact.
			return text.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
