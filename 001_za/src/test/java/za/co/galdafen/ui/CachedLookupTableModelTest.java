package za.co.galdafen.ui;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;

/**
 * The fixed reason list of Set Stock and Stock Adjustment (lookup STOCK_ADJ_REASON, shown by
 * description, keyed by id): a row's stored reason id selects that reason again.
 */
public class CachedLookupTableModelTest {

	private static final String SCHEMA = "tgap_cachedlookup";

	@BeforeClass
	public static void startCache() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/galdafen_test", "sa", "");
				Statement st = c.createStatement()) {
			st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA);
			// as seeded in supply.sql
			st.execute("CREATE TABLE " + SCHEMA + ".stock_adj_reason (id integer PRIMARY KEY, description varchar(100) NOT NULL)");
			st.execute("INSERT INTO " + SCHEMA + ".stock_adj_reason (id, description) VALUES (0, 'STOCK COUNT'), (1, 'DAMAGED'),"
					+ " (2, 'EXPIRED'), (3, 'LOST OR STOLEN'), (4, 'RETURNED TO SUPPLIER'), (5, 'OWN USE')");
		}
		MoneyTestDatabase.settingsFolder("cachedlookup");
		CacheManager.setServerNumber("galdafen_test?currentSchema=" + SCHEMA);
		CacheManager.startup();
	}

	@AfterClass
	public static void stopCache() throws Exception {
		CacheManager.shutdown();
	}

	@Test
	public void everyReasonIdSelectsItsReason() {
		CachedLookupTableModel model = CachedLookupTableModel.getCachedLookupTableModel("STOCK_ADJ_REASON",
				"DESCRIPTION, ID", 0);
		assertEquals("DAMAGED", model.getValueAt(0, 0));
		String[] reasons = { "STOCK COUNT", "DAMAGED", "EXPIRED", "LOST OR STOLEN", "RETURNED TO SUPPLIER", "OWN USE" };
		for (int id = 0; id < reasons.length; id++) {
			assertEquals(reasons[id], model.getValueAt(model.indexOfKey(Integer.valueOf(id)), 0));
		}
	}
}
