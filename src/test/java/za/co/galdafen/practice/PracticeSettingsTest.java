package za.co.galdafen.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.Utils;

/** A practice whose address has no post code is read from its settings file. */
public class PracticeSettingsTest {

	@Test
	public void addressWithoutPostCodeIsRead() throws Exception {
		MoneyTestDatabase.open();
		File home = Files.createTempDirectory("practice").toFile();
		// The file is named for practice id 1, the id written below and passed to getPractice.
		Settings settings = new Settings(new File(home, "Practice1.cfg").getPath(), true);
		settings.putString("ID", "1");
		settings.putString("Name", "Practice 1");
		// as Address.writeToString gives it for an address with no second line and no post code
		settings.putString("Address", "1 Main Road||Pretoria|");
		settings.save("Practice Settings");
		// Points the application folder at the temporary folder, so getPractice reads the file
		// written here.
		System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, home.getPath());

		// Clears any practice left by an earlier test, so it is read again from the settings file.
		Practice.setInstance(null);
		Practice practice = Practice.getPractice(1);
		assertNotNull(practice);
		assertEquals("Pretoria", practice.getAddress().getCity());
		// The missing post code reads back as an empty string, not null.
		assertEquals("", practice.getAddress().getPostCode());
	}
}
