package za.co.galdafen.reports.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * Saved report options are stored as text, one row per key, and read back from that text.
 */
public class SettingsTest {

	/** What the settings repository does: write each value as text, read the text back. */
	private static Settings storedAndLoaded(Settings settings) {
		Settings loaded = new Settings();
		for (Map.Entry<String, Object> entry : settings.map.entrySet()) {
			// Every value becomes its toString text and null stays null, so each getter below must
			// parse text back.
			loaded.map.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
		}
		return loaded;
	}

	@Test
	public void valuesSurviveBeingStoredAsText() {
		Settings settings = new Settings();
		settings.setBoolean("byDoctorCheck", true);
		settings.setBoolean("phoneCheck", false);
		settings.setInt("printFlaggedCheck", 2);
		settings.setString("accStartField", "100");
		// A comma, a backslash and an empty string inside an element must survive the array's text
		// form unchanged.
		settings.setArray("schemes", new String[] { "DISC", "A,B", "back\\slash", "" });
		settings.setArray("accountIds", new String[0]);

		Settings loaded = storedAndLoaded(settings);

		assertTrue(loaded.getBoolean("byDoctorCheck"));
		assertFalse(loaded.getBoolean("phoneCheck"));
		assertEquals(2, loaded.getInt("printFlaggedCheck"));
		assertEquals("100", loaded.getString("accStartField"));
		ArrayList<String> schemes = loaded.getArrayList("schemes");
		assertEquals(Arrays.asList("DISC", "A,B", "back\\slash", ""), schemes);
		// An empty array reads back as an empty list, not as one empty element.
		assertEquals(0, loaded.getArrayList("accountIds").size());
	}
}
