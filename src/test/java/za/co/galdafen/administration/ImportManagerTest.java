/*
 * Runs the administration importers against the money test database. Class setup opens the
 * database and installs the application instance for the importers' prompt. One test feeds a
 * procedure price through ImportManager and reads the stored price back. The other seeds a charge
 * rate row, then has a dialog helper press the ignore button while getUpdate compares that row.
 * Both tests first delete any 'TIMP' row.
 */
package za.co.galdafen.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.ModalDialogs;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;

/**
 * Administration imports: a record not yet stored is inserted, and a stored one is shown beside the
 * file's row before it is replaced.
 */
public class ImportManagerTest {

	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open();
		// the importers' duplicate prompt belongs to the application's frame
		Method instance = Application.class.getDeclaredMethod("setInstance", Application.class);
		instance.setAccessible(true);
		// Passing null as the receiver works only because setInstance is static.
		instance.invoke(null, GaldaFen.getInstance());
	}

	@Test
	public void aNewProcedurePriceIsInserted() throws Exception {
		try (Connection con = CacheManager.createConnection();
				PreparedStatement delete = con.prepareStatement("DELETE FROM procedure_price WHERE procedure_code = 'TIMP'");
				PreparedStatement select = con.prepareStatement("SELECT price FROM procedure_price WHERE procedure_code = 'TIMP'")) {
			// Without this delete, a price left by an earlier run would be kept under ignoreAll,
			// and the 12.5 check could fail.
			delete.executeUpdate();
			ProcedurePriceImporter importer = new ProcedurePriceImporter();
			// a stored price would be kept, without asking
			importer.ignoreAll = true;
			// The reader holds a title line and one comma-separated record whose fifth field is
			// the code TIMP and whose last field, 12.5, is the price checked below; importData
			// must report success.
			assertTrue(new ImportManager(new BufferedReader(new StringReader("Procedure Prices\n1,,,,TIMP,TPL,TCR,12.5")),
					importer).importData());
			ResultSet rs = select.executeQuery();
			assertTrue(rs.next());
			assertEquals(12.5, rs.getDouble(1), 0.001);
		}
	}

	/**
	 * The timeout ends a run in which the prompt is never dismissed and getUpdate keeps waiting.
	 */
	@Test(timeout = 60000)
	public void aStoredChargeRateIsShownBeforeItIsReplaced() throws Exception {
		try (Connection con = CacheManager.createConnection();
				PreparedStatement delete = con.prepareStatement("DELETE FROM charge_rate WHERE code = 'TIMP'");
				PreparedStatement insert = con.prepareStatement("INSERT INTO charge_rate (code, parent_code, markup, "
						+ "user_defined, description, practiceid, discipline, proclist) VALUES ('TIMP', 'TIMP', 1.1, true, "
						+ "'Imported', 1, ?, 'TPL')")) {
			delete.executeUpdate();
			insert.setString(1, Practice.getInstance().getType().getDiscipline());
			insert.executeUpdate();
			try {
				ChargeRatesImporter importer = new ChargeRatesImporter();
				// The fields are parsed before getExistSQL is called, so the existence query looks
				// for the TIMP record just read.
				importer.formatFields("RATE,TIMP,1970-01-01,9999-12-31,TIMP,20,20,20,Imported,TPL,0".split(","));
				Object[][] existing = CacheManager.executeQuery(importer.getExistSQL());
				// The press is arranged before getUpdate because that call shows the prompt and
				// only returns once it is closed.
				ModalDialogs.pressWhenShown(UpdateDialog.class, "Ignore this record");
				// Ignoring gives false, and existing still holds the seeded row, with the code in
				// column 1 and the description in column 8.
				assertFalse(importer.getUpdate(existing));
				assertEquals("TIMP", SQLUtils.fieldToString(existing[0][1]));
				assertEquals("Imported", SQLUtils.fieldToString(existing[0][8]));
			} finally {
				// Runs even when an assertion fails, so the seeded charge rate never outlives the
				// test.
				delete.executeUpdate();
			}
		}
	}
}
