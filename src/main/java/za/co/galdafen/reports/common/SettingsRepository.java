package za.co.galdafen.reports.common;

import java.sql.Connection;

/**
 * Stores the values of a saved set of report options under its header.
 */
public interface SettingsRepository {

	/**
	 * Replaces the values stored under the header with those of the settings.
	 */
	void write(Connection connection, ReportSettingDetails details, Settings settings);

	/**
	 * The values stored under the header.
	 */
	Settings getSettings(Connection connection, ReportSettingDetails details);
}
