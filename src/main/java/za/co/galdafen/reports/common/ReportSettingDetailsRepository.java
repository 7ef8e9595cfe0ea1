package za.co.galdafen.reports.common;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Stores the headers of saved sets of report options.
 */
public interface ReportSettingDetailsRepository {

	/**
	 * The headers saved for one kind of report run.
	 */
	ArrayList<ReportSettingDetails> getForType(Connection connection, String type);

	/**
	 * The header saved for the report of the given type and sub type, or null.
	 */
	ReportSettingDetails getForReport(Connection connection, String type, String subType);

	/**
	 * The header saved for the report of the given sub type, or null.
	 */
	ReportSettingDetails getForReport(Connection connection, String subType);

	/**
	 * Inserts or updates the header for the current user; a new header gets its key.
	 */
	void write(Connection connection, ReportSettingDetails details);

	/**
	 * Inserts or updates the header, for the whole organisation or for the current user.
	 */
	void write(Connection connection, ReportSettingDetails details, boolean isForOrganisation);

	/**
	 * Deletes the header and the values stored under it.
	 */
	void delete(Connection connection, ReportSettingDetails details);

	/**
	 * Takes no type, unlike getForType, so the caller picks no kind of report run; use getForType
	 * when only one kind is wanted.
	 */
	ArrayList<ReportSettingDetails> getAll(Connection connection);
}
