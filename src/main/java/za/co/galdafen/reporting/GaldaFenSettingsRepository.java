/*
 * Stores and loads the name/value pairs of a saved report setting, keyed by the key of its
 * ReportSettingDetails header. write replaces the stored pairs by deleting all rows for that key
 * and then updating or inserting one row per map entry, so the header must already have a key.
 * delete is static so the header repository can clear the values before it removes the header.
 */
package za.co.galdafen.reporting;

import java.sql.Connection;
import java.util.Set;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.reports.common.ReportSettingDetails;
import za.co.galdafen.reports.common.Settings;
import za.co.galdafen.reports.common.SettingsRepository;
import za.co.galdafen.utils.SQLUtils;

public class GaldaFenSettingsRepository implements SettingsRepository
{
	public void write(Connection connection, ReportSettingDetails details, Settings setting)
		throws CacheException
	{
		// A null header means there is nothing to save, so the call returns without touching the
		// store.
		if(details == null)
		{
			return;
		}

		delete(connection, details);

		// The raw cast treats every map key as a String.
		for(String key : (Set<String>) (Set) setting.map.keySet())
		{
			String sql = Strings.formatString("Settings.Exists",
				SQLUtils.valueToParam(details.getKey()),
				SQLUtils.valueToParam(key),
				SQLUtils.valueToParam(SQLUtils.fieldToString(setting.map.get(key))));

			// The existence check matches on header key, name and value, and its result picks the
			// update or the insert template.
			sql = CacheManager.exists(sql) ? "Settings.Update" : "Settings.Insert";

			sql = Strings.formatString(sql,
				SQLUtils.valueToParam(details.getKey()),
				SQLUtils.valueToParam(key),
				SQLUtils.valueToParam(SQLUtils.fieldToString(setting.map.get(key))));
			
			CacheManager.executeCommand(sql);
		}
	}

	public Settings getSettings(Connection connection, ReportSettingDetails details) throws CacheException
	{
		Settings settings = new Settings();

		Object results[][] =
			CacheManager.executeQuery(Strings.formatString("Settings.Get", SQLUtils.valueToParam(details.getKey())));

		for(int i = 0; i < results.length; i++)
		{
			// Column 0 is the setting name and column 1 its value.
			settings.map.put((String) results[i][0], results[i][1]);
		}

		return settings;
	}

	public static void delete(Connection connection, ReportSettingDetails details) throws CacheException
	{
		String sql = Strings.formatString("Settings.Delete", SQLUtils.valueToParam(details.getKey()));

		CacheManager.executeCommand(sql);
	}
}
