/*
 * Writes a new doctor, then sets only the practice number and writes the doctor again on the same
 * connection. It then reads the practice's doctors back through the Practice.GetDoctors query and
 * checks that the new number was stored.
 */
package za.co.galdafen.practice;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;

/** Practice details: a doctor's practice number, changed on its own, is saved. */
public class DoctorTest {

	@Test
	public void changedPracticeNumberIsSaved() throws Exception {
		MoneyTestDatabase.open();
		Doctor doctor = new Doctor();
		doctor.setMpNumber("MP0654321");
		doctor.setSurname("Mokoena");
		doctor.setInitials("T");
		doctor.setActive(true);
		try (Connection con = CacheManager.createConnection()) {
			doctor.write(con);
			doctor.setPracticeNo("0123456");
			doctor.write(con);
		}

		String stored = null;
		for (Object[] row : CacheManager.executeQuery(Strings.formatString("Practice.GetDoctors",
				SQLUtils.valueToParam(Practice.getInstance().getId())))) {
			// Column 0 of each row is matched against the doctor's id, and column 4 of the
			// matching row is taken as the stored practice number.
			if (SQLUtils.fieldToLong(row[0]) == doctor.getId()) {
				stored = SQLUtils.fieldToString(row[4]);
			}
		}
		assertEquals("0123456", stored);
	}
}
