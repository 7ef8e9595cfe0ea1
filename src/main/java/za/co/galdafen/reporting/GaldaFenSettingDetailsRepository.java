/*
 * Reads and writes saved report setting headers (description, type, subtype and owner) through
 * CacheManager, using SQL templates looked up by name in Strings and filled with SQLUtils
 * parameters. The read methods show and log any CacheException and return an empty list or null
 * instead of throwing. write and delete let the exception reach the caller. write picks an update
 * or an insert from an existence check and, after an insert, stores the generated key back on the
 * details. delete removes the setting values held under the header's key before the header row
 * itself.
 */
package za.co.galdafen.reporting;

import java.sql.Connection;
import java.util.ArrayList;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.User;
import za.co.galdafen.reports.common.ReportSettingDetails;
import za.co.galdafen.reports.common.ReportSettingDetailsRepository;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

public class GaldaFenSettingDetailsRepository implements ReportSettingDetailsRepository
{
	/**
	 * Builds one ReportSettingDetails per result row of the type query, in result order; if the
	 * query itself fails, the list returned is empty.
	 */
	public final ArrayList<ReportSettingDetails> getForType(Connection connection, String type)
	{
		ArrayList<ReportSettingDetails> details = new ArrayList<ReportSettingDetails>();

		Object[][] results = null;

		try
		{
			results = CacheManager.executeQuery(connection, Strings.formatString("SettingDetails.GetForType",
				SQLUtils.valueToParam(type)));
			for(Object[] result : results)
			{
				ReportSettingDetails detail = new ReportSettingDetails();
				detail.readFromArray(result);
				details.add(detail);
			}
		}
		catch(CacheException e)
		{
			GaldaFen.showException(e);
			LogUtils.logException(e);
		}

		return details;
	}

	/**
	 * Returns only the first matching row for the type and subtype, or null when nothing matches
	 * or the query fails.
	 */
	public ReportSettingDetails getForReport(Connection connection, String type, String subtype)
	{
		ReportSettingDetails detail = null;
		
		Object[][] results = null;

		try
		{
			results = CacheManager.executeQuery(connection, Strings.formatString("SettingDetails.GetForTypeAndSubType",
				SQLUtils.valueToParam(type), SQLUtils.valueToParam(subtype)));
			if(results.length > 0)
			{
				detail = new ReportSettingDetails();
				detail.readFromArray(results[0]);
			}
		}
		catch(CacheException e)
		{
			GaldaFen.showException(e);
			LogUtils.logException(e);
		}

		return detail;
	}

	/**
	 * Works like the two-argument lookup but matches on the subtype alone; any rows after the
	 * first are ignored.
	 */
	public ReportSettingDetails getForReport(Connection connection, String subType)
	{
		ReportSettingDetails detail = null;

		Object[][] results = null;

		try
		{
			results = CacheManager.executeQuery(connection, Strings.formatString("SettingDetails.GetForReport",
				SQLUtils.valueToParam(subType)));
			if(results.length > 0)
			{
				detail = new ReportSettingDetails();
				detail.readFromArray(results[0]);
			}
		}
		catch(CacheException e)
		{
			GaldaFen.showException(e);
			LogUtils.logException(e);
		}

		return detail;
	}

	public void write(Connection connection, ReportSettingDetails details)
	{
		// Writes the header as owned by the current user rather than the organisation.
		this.write(connection, details, false);
	}

	/**
	 * With isForOrganisation the owner id passed to every template is -1 instead of the current
	 * user's id.
	 */
	public void write(Connection connection, ReportSettingDetails details, boolean isForOrganisation) throws CacheException
	{
		String where = Strings.formatString("SettingDetails.Exists",
			SQLUtils.valueToParam(details.getDescription()),
			SQLUtils.valueToParam(details.getType()),
			SQLUtils.valueToParam(details.getSubType()),
			SQLUtils.valueToParam(isForOrganisation ? -1L : User.getCurrentUser().getId()));

		// A null or negative key marks details that were never stored, so the existence query is
		// skipped and an insert is chosen.
		boolean exists = details.getKey() != null && details.getKey() >= 0 ? CacheManager.exists(where) : false;

		String sql = exists ? "SettingDetails.Update" : "SettingDetails.Insert";
		sql = Strings.formatString(sql,
			SQLUtils.valueToParam(details.getDescription()),
			SQLUtils.valueToParam(details.getType()),
			SQLUtils.valueToParam(details.getSubType()),
			SQLUtils.valueToParam(isForOrganisation ? -1L : User.getCurrentUser().getId()));

		// The key the command returns is kept only after an insert; an update, or a null key,
		// leaves the details' key as it was.
		Object key = CacheManager.executeCommand(sql);

		if(!exists && key != null)
		{
			details.setKey(SQLUtils.fieldToLong(key));
		}
	}

	public void delete(Connection connection, ReportSettingDetails details) throws CacheException
	{
		// Setting values are keyed by this header's key, so they are removed first, while that key
		// still identifies them.
		GaldaFenSettingsRepository.delete(connection, details);

		String sql = Strings.formatString("SettingDetails.Delete", SQLUtils.valueToParam(details.getKey()));

		CacheManager.executeCommand(sql);
	}

	/**
	 * Loads every stored header, handling rows and errors in the same way as getForType.
	 */
	public ArrayList<ReportSettingDetails> getAll(Connection connection)
	{
		ArrayList<ReportSettingDetails> details = new ArrayList<ReportSettingDetails>();

		Object[][] results = null;

		try
		{
			results = CacheManager.executeQuery(connection, Strings.getString("SettingDetails.GetAll"));
			for(Object[] result : results)
			{
				ReportSettingDetails detail = new ReportSettingDetails();
				detail.readFromArray(result);
				details.add(detail);
			}
		}
		catch(CacheException e)
		{
			GaldaFen.showException(e);
			LogUtils.logException(e);
		}

		return details;
	}
}
