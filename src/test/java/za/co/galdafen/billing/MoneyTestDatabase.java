package za.co.galdafen.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Utils;

/**
 * The practice database test_b for the money tests, as the client uses it after logon: created when
 * missing, the schema files applied in order ({@link #SCHEMA_FILES}), the
 * CacheManager pointed at it as GaldaFen.logon does, and the seeded administrator of practice 1
 * logged on.
 */
public final class MoneyTestDatabase {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432";
	private static final String DATABASE = "test_b";
	/**
	 * Set only after the administrator has logged on. A failed open is tried again by the next
	 * call.
	 */
	private static boolean open;

	/**
	 * The schema files of a practice database, as class path resources, in the order
	 * setup/datacenter.sh applies them to the database template: the data manager, services,
	 * DataCenter and Reactor schemas first, then the client's data/sql.
	 */
	public static final String[] SCHEMA_FILES = {
			"/za/co/galdafen/datamanager/sql/schema.sql",
			"/za/co/galdafen/services/sql/schema.sql",
			"/za/co/galdafen/datacenter/sql/schema.sql",
			"/za/co/galdafen/datacenter/sql/reminders.sql",
			"/za/co/pelvito/sql/reaktor.sql",
			"/za/co/galdafen/data/sql/practice.sql",
			"/za/co/galdafen/data/sql/money.sql",
			"/za/co/galdafen/data/sql/supply.sql",
			"/za/co/galdafen/data/sql/seed.sql" };

	public static synchronized void open() throws Exception {
		open(DATABASE);
	}

	private MoneyTestDatabase() {
	}

	/**
	 * As {@link #open()} on the named database; the CacheManager keeps the first database it was
	 * pointed at, so in one JVM every later call shares that one.
	 */
	public static synchronized void open(String database) throws Exception {
		if (open) {
			return;
		}
		// The database is only made ready here. The cache opens its own connections, so this one
		// is closed at once.
		connect(database, false).close();
		// This points the cache at the same server the schema was just applied on, before the
		// cache starts.
		Parameters.putString("Cache.LocalServerAlias", SERVER);
		CacheManager.setServerNumber(database);
		CacheManager.startup();

		// the practice of the seeded administrator, as the practice settings file would give it
		Practice practice = Practice.createNewPractice();
		practice.setPracticeId(1);
		practice.setDefaultPrivatePatientOption("PRIVATE");
		Practice.setInstance(practice);
		// This is the seeded administrator's password as MD5 bytes, the form User.logon compares.
		byte[] hash = Encryptor.hashBytes(Utils.toByteArray("admin".toCharArray()), "MD5");
		if (!User.logon(CacheManager.getConnection(), "ADMIN", hash)) {
			throw new IllegalStateException("the seeded administrator cannot log on to " + database);
		}
		open = true;
	}

	/**
	 * A connection to the named database, created when missing, with the {@link #SCHEMA_FILES}
	 * applied; when fresh, its public schema is dropped and made again first. The caller closes it.
	 */
	public static Connection connect(String database, boolean fresh) throws SQLException {
		try (Connection admin = DriverManager.getConnection(SERVER + "/postgres", "sa", "");
				Statement st = admin.createStatement()) {
			// pg_database lists the server's databases. No row means this one is created.
			ResultSet rs = st.executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + database + "'");
			if (!rs.next()) {
				// CREATE DATABASE cannot run inside a transaction. It runs here on the admin
				// connection in JDBC's default auto-commit mode.
				st.execute("CREATE DATABASE " + database);
			}
		}
		Connection conn = DriverManager.getConnection(SERVER + "/" + database, "sa", "");
		try (Statement st = conn.createStatement()) {
			if (fresh) {
				// CASCADE drops every object in the schema, so the schema files then build on an
				// empty database.
				st.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
			}
			// The schema is applied on every connect, even to an existing database. Every schema
			// file must therefore run again without error.
			applySchema(st);
		} catch (SQLException e) {
			// This connection is handed back only on success. On failure it is closed here,
			// because no caller would ever get it.
			conn.close();
			throw e;
		}
		return conn;
	}

	/**
	 * The client's settings file galdafen.cfg, as ParametersDialog writes it, pointing the cache at
	 * this machine, in a new temporary application folder named from the prefix.
	 */
	public static void settingsFolder(String prefix) throws IOException {
		File home = Files.createTempDirectory(prefix).toFile();
		Properties cfg = new Properties();
		cfg.setProperty("Cache.LocalServerAlias", SERVER);
		cfg.setProperty("Cache.passwordhash", "");
		try (OutputStream out = new FileOutputStream(new File(home, "galdafen.cfg"))) {
			cfg.store(out, null);
		}
		// This is a JVM-wide system property. Every later read of the application folder in this
		// JVM sees the temporary folder.
		System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, home.getPath());
	}

	/** Runs the {@link #SCHEMA_FILES} in order on the statement's database. */
	public static void applySchema(Statement st) throws SQLException {
		for (String file : SCHEMA_FILES) {
			st.execute(resource(file));
		}
	}

	/** The text of a schema file on the class path. */
	public static String resource(String name) {
		InputStream in = MoneyTestDatabase.class.getResourceAsStream(name);
		if (in == null) {
			// Names are absolute class path paths, starting with "/".
			throw new IllegalStateException(name + " is not on the class path");
		}
		try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
			// "\\A" matches only at the start of input, so the one token is the whole file. An
			// empty file makes next() throw NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}
}
