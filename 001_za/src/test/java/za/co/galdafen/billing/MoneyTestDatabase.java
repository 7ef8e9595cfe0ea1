package za.co.galdafen.billing;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Utils;

/**
 * The practice database test_b for the money tests, as the client uses it after logon: created when
 * missing, the schema files of data/sql applied in order (practice, money, supply, seed), the
 * CacheManager pointed at it as GaldaFen.logon does, and the seeded administrator of practice 1
 * logged on.
 */
public final class MoneyTestDatabase {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432";
	private static final String DATABASE = "test_b";
	private static boolean open;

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
		try (Connection admin = DriverManager.getConnection(SERVER + "/postgres", "sa", "");
				Statement st = admin.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + database + "'");
			if (!rs.next()) {
				st.execute("CREATE DATABASE " + database);
			}
		}
		try (Connection conn = DriverManager.getConnection(SERVER + "/" + database, "sa", "");
				Statement st = conn.createStatement()) {
			for (String file : new String[] { "practice.sql", "money.sql", "supply.sql", "seed.sql" }) {
				String sql = resource("/za/co/galdafen/data/sql/" + file);
				if (sql != null) {
					st.execute(sql);
				}
			}
		}
		Parameters.putString("Cache.LocalServerAlias", SERVER);
		CacheManager.setServerNumber(database);
		CacheManager.startup();

		// the practice of the seeded administrator, as the practice settings file would give it
		Practice practice = Practice.createNewPractice();
		practice.setPracticeId(1);
		practice.setDefaultPrivatePatientOption("PRIVATE");
		Practice.setInstance(practice);
		byte[] hash = Encryptor.hashBytes(Utils.toByteArray("admin".toCharArray()), "MD5");
		if (!User.logon(CacheManager.getConnection(), "ADMIN", hash)) {
			throw new IllegalStateException("the seeded administrator cannot log on to " + database);
		}
		open = true;
	}

	private static String resource(String name) {
		InputStream in = MoneyTestDatabase.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
			return s.useDelimiter("\\A").next();
		}
	}
}
