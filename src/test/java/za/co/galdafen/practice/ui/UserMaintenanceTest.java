package za.co.galdafen.practice.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Utils;

/** The Administrator's user list: a user added with a password, later edited, still logs on. */
public class UserMaintenanceTest {

	@Test
	public void editedUserKeepsPassword() throws Exception {
		MoneyTestDatabase.open();
		// The name changes with the clock, so reruns against the same database do not clash; it is
		// at most 9 characters.
		String name = "U" + System.currentTimeMillis() % 100000000L;
		UsersTableModel model = new UsersTableModel(Practice.getInstance());
		// The new user is entered in the model's last row.
		int row = model.getRowCount() - 1;
		model.setValueAt(name, row, 0);
		model.setValueAt("pw".toCharArray(), row, 2);
		model.setValueAt(Boolean.TRUE, row, 4);
		for (User u : model.getUsers()) u.write();

		// reopened, as the Administrator does, and only the full name changed
		model = new UsersTableModel(Practice.getInstance());
		// If the saved user is not found, this loop runs past the last row and fails with an
		// exception.
		for (row = 0; !name.equals(model.getValueAt(row, 0)); row++);
		model.setValueAt("NEW NAME", row, 1);
		for (User u : model.getUsers()) u.write();

		// logon takes the MD5 hash of the password bytes, not the password itself.
		byte[] hash = Encryptor.hashBytes(Utils.toByteArray("pw".toCharArray()), "MD5");
		assertTrue(User.logon(CacheManager.getConnection(), name, hash));
	}
}
