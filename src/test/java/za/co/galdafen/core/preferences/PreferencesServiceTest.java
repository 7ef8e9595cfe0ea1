/*
 * Builds a fresh schema in PostgreSQL from the schema.sql resource, seeds data source types, data
 * sources and one data set, and then starts the ConnectionManager singleton against that schema
 * for the whole class. Each test reads and writes through PreferencesService and checks that an
 * aliased path (a user root, Site, or a data set's data source) reaches the same node as its
 * direct System path. The tables are built once and the manager is shut down after the last test,
 * so all tests share the stored data.
 */
package za.co.galdafen.core.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.core.practice.Site;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.Settings;

/**
 * The preference tree of the PreferencesService: a user's preferences are kept under
 * System.Users.&lt;name&gt;, the Site node is this site's UUID node, and the DataSources and
 * DataSets nodes are built from the data source tables in PostgreSQL (galdafen_test, through the
 * ConnectionManager).
 */
public class PreferencesServiceTest {

	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/galdafen_test";
	private static final String SCHEMA = "tgap_preferences";

	@BeforeClass
	public static void createTables() throws Exception {
		Connection connection = DriverManager.getConnection(URL, "sa", "");
		try {
			Statement statement = connection.createStatement();
			// Dropping with CASCADE first makes each run start from an empty schema, whatever an
			// earlier run left behind.
			statement.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA);
			// search_path makes the unqualified names in schema.sql and in the inserts land in the
			// test schema.
			statement.execute("SET search_path TO " + SCHEMA);
			InputStream in = PreferencesServiceTest.class
					.getResourceAsStream("/za/co/galdafen/datamanager/sql/schema.sql");
			Scanner scanner = new Scanner(in, "UTF-8");
			try {
				// The \A delimiter makes next return the whole resource as one string, which runs
				// as a single execute.
				statement.execute(scanner.useDelimiter("\\A").next());
			} finally {
				scanner.close();
			}
			// These inserts are positional, so they must follow the column order that schema.sql
			// gives each table.
			statement.execute("INSERT INTO datasourcetype VALUES ('FP', 'Practice data', false), ('FS', 'Shared codes', true)");
			statement.execute("INSERT INTO datasource VALUES ('fp_one', 'FP', 'Practice one'), ('fs_2024', 'FS', 'Codes 2024'),"
					+ " ('fs_2025', 'FS', 'Codes 2025')");
			statement.execute("INSERT INTO dataset VALUES ('ST1', 'Test set')");
			// ST1 links one FP source and one FS source; the last test relies on fs_2025 being its
			// FS source.
			statement.execute("INSERT INTO dataset_datasource VALUES ('ST1', 'fp_one'), ('ST1', 'fs_2025')");
			statement.close();
		} finally {
			connection.close();
		}

		Settings settings = new Settings();
		// currentSchema points the manager's connections at the same schema the tables were
		// created in.
		settings.putString("database.url", "jdbc:postgresql://127.0.0.1:5432/<dbname>?currentSchema=" + SCHEMA);
		settings.putString("database.name", "galdafen_test");
		settings.putString("Cache.userName", "sa");
		settings.putString("Cache.passwordhash", "");
		// start reports failure through its return value, so this check turns a failed start into
		// a class-level error before any test runs.
		if (!ConnectionManager.getInstance().start(settings)) {
			throw new IllegalStateException("connection manager did not start");
		}
	}

	@AfterClass
	public static void stop() {
		ConnectionManager.getInstance().shutdown();
	}

	@Test
	public void userPreferenceIsStoredAndReadUnderSystemUsers() throws Exception {
		PreferencesService service = new PreferencesService();

		// Values written through the user root must show up under System.Users.thandi, and another
		// user sees none of them.
		Preferences user = service.getUserRoot("thandi");
		user.putString("theme", "dark");
		user.node("Reports").putInt("copies", 2);

		assertEquals("dark", service.getSystemPreferences("Users.thandi").getString("theme"));
		assertEquals(Integer.valueOf(2), service.getSystemPreferences("Users.thandi.Reports").getInt("copies"));

		Preferences other = service.getUserRoot("sipho");
		assertNull(other.getString("theme"));
		// The two-argument getString returns the given default when the key is absent.
		assertEquals("light", other.getString("theme", "light"));
		assertEquals("dark", service.getUserRoot("thandi").getString("theme"));
	}

	@Test
	public void siteNodesAreTheSiteUuidNodes() throws Exception {
		PreferencesService service = new PreferencesService();

		service.getSystemPreferences("Site").putString("printer", "Ward A");
		service.getSystemPreferences("Site.Global").putString("vat", "15");

		assertEquals("Ward A", service.getSystemPreferences("UUID." + Site.SITE_UUID).getString("printer"));
		assertEquals("15", service.getSystemPreferences("UUID.504f0210-8d20-4b3e-8d82-88efd0633184").getString("vat"));
	}

	@Test
	public void dataSourceAndDataSetNodesComeFromTheDatabase() throws Exception {
		PreferencesService service = PreferencesService.getInstance();

		// Sorting before comparing keeps the assertion independent of the order childrenNames
		// returns.
		assertArrayEquals(new String[] { "FP", "FS" }, sorted(service.getSystemPreferences("DataSources").childrenNames()));
		assertArrayEquals(new String[] { "fs_2024", "fs_2025" }, sorted(service.getSystemPreferences("DataSources.FS")
				.childrenNames()));

		// a data set's data source is the system node of its schema
		service.getSystemPreferences("DataSources.FS.fs_2025").putString("edition", "2025");
		// A value written at DataSources.FS.fs_2025 and read through DataSets.ST1.DataSources.FS
		// shows that the data set's FS entry resolves to that same node.
		assertEquals("2025", service.getSystemPreferences("DataSets.ST1.DataSources.FS").getString("edition"));
	}

	private static String[] sorted(String[] names) {
		// Sorts the array in place and returns it, so the call can be used inline.
		Arrays.sort(names);
		return names;
	}
}
